package galnolix.games.kids.alphabet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import billing.BillingManager;
import messages.Messenger;
import purchases.PurchaseListener;

/**
 * Hosts SettingsFragment and runs the purchase flow. Every change to the extra-bundle flag is
 * followed by refreshFragment so the fragment can reveal the pro options.
 */
public class SettingsActivity extends AppCompatActivity
    implements SettingsFragment.BuyProListener, PurchaseListener,
        BillingManager.BillingErrorListener   {

    private BillingManager billingManager;

    // Messenger that allows SettingsActivity display messages to the user
    private Messenger messenger;

    // Firebase Analytics instance
    private FirebaseAnalytics analytics;

    // Firebase Crashlytics instance
    private FirebaseCrashlytics crashlytics;

    // SharedPreferences that stores if user has bought the extra bundle
    private SharedPreferences extraBundlePrefs = null;

    /**
     * Queries the billing library for purchased items
     */
    private void queryPurchases() {
        if(getBillingManager() != null)
            getBillingManager().queryPurchases();
    }

    /**
     * Resets this activity's extra bundle flag to false
     */
    private void resetExtraBundleFlag() {
        if(extraBundlePrefs != null)
            extraBundlePrefs.edit().putBoolean("IS_EXTRA_BUNDLE", false).apply();
    }

    /**
     * Same rules as in MainActivity: only "extrabundle" counts, PURCHASED sets the flag and
     * acknowledges, and PENDING leaves it unset and tells the user.
     */
    private void handlePurchase(Purchase purchase) {
        // if the purchase is not for extra bundle, ignore
        if (!purchase.getProducts().contains("extrabundle"))
            return;
        if (purchase.getPurchaseState() ==  Purchase.PurchaseState.PURCHASED) {
            // set the extra bundle flag to true once we know that the purchase exists beyond a doubt
            if (extraBundlePrefs != null && !extraBundlePrefs.getBoolean("IS_EXTRA_BUNDLE", false))
                extraBundlePrefs.edit().putBoolean("IS_EXTRA_BUNDLE", true).apply();
            // acknowledge purchase if not yet acknowledged
            if (!purchase.isAcknowledged())
                getBillingManager().acknowledgePurchase(purchase);
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // keep the flag set to false and notify the user that the purchase is pending
            logEvent("in_app_billing_purchase_is_pending");
            crashlytics.recordException(new Exception("handlePurchase"));
            messenger.show(R.string.pending_message);
        }
    }

    /**
     * Sends Firebase event
     *
     * @param eventId - event to send
     */
    private void logEvent(String eventId) { analytics.logEvent(eventId, null); }

    /**
     * If the fragment in this activity is visually initialized,
     * reinitializes the fragment UI based on the new SettingsActivity status
     */
    private void refreshFragment() {
        // onCreate places the fragment in android.R.id.content. Before that transaction commits,
        // the lookup returns null and the refresh is skipped.
        SettingsFragment fragment = (SettingsFragment)getSupportFragmentManager()
            .findFragmentById(android.R.id.content);
        if(fragment != null)
            fragment.refreshPreferences();
    }

    public BillingManager getBillingManager() {
        return this.billingManager;
    }

    /**
     * The flag is cleared first. Only ITEM_ALREADY_OWNED re-queries purchases; the other branches
     * refresh the fragment so its options match the cleared flag.
     */
    @Override
    public void onBillingError(BillingResult billingResult) {
        resetExtraBundleFlag();
        int responseCode = billingResult.getResponseCode();
        crashlytics.setCustomKey("debugMessage", billingResult.getDebugMessage());
        // When billing is not available
        if(responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            logEvent("in_app_billing_unavailable");
            crashlytics.recordException(new Exception("onBillingFailed"));
            // Refresh the fragment to make sure the options are synchronized
            refreshFragment();
            messenger.show(R.string.buy_pro_fail_google_account);
        // When user somehow managed to buy the item twice
        } else if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            logEvent("in_app_user_already_own");
            crashlytics.setCustomKey("activity", "SettingsActivity");
            crashlytics.setCustomKey("responseCode", responseCode);
            crashlytics.recordException(new Exception("onBillingFailed"));
            // Load all purchases for this user
            queryPurchases();
        } else {
            crashlytics.setCustomKey("activity", "SettingsActivity");
            crashlytics.setCustomKey("responseCode", responseCode);
            crashlytics.recordException(new Exception("onBillingFailed"));
            // Refresh the fragment to make sure the options are synchronized
            refreshFragment();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {

        // The activity key is set before branching so every exception recorded below is tagged
        // with this screen.
        int responseCode = result.getResponseCode();
        crashlytics.setCustomKey("activity", "SettingsActivity");

        // The flag is cleared on every update before branching. After a cancel it stays false
        // until queryPurchases runs again, for example in onResume.
        resetExtraBundleFlag();

        // Handle an error caused by buying an item that is already owned
        if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            logEvent("in_app_user_already_own");
            crashlytics.setCustomKey("debugMessage", result.getDebugMessage());
            crashlytics.setCustomKey("activity", "SettingsActivity");
            crashlytics.setCustomKey("responseCode", responseCode);
            crashlytics.recordException(new Exception("onPurchasesUpdated"));
            // Load all purchases for this user
            queryPurchases();
        }
        // The user cancelled the purchase flow
        else if(responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            logEvent("in_app_user_canceled");
            refreshFragment();
            messenger.show(R.string.buy_pro_fail_user_cancelled);
        }
        // Purchase Successful
        else if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Unlike MainActivity, an OK result with an empty list is handled here: the flag stays
            // false and the fragment is still refreshed.
            resetExtraBundleFlag();
            for (Purchase purchase : purchases)
                handlePurchase(purchase);
            refreshFragment();
        } else {
            crashlytics.setCustomKey("debugMessage", result.getDebugMessage());
            crashlytics.setCustomKey("activity", "SettingsActivity");
            crashlytics.setCustomKey("responseCode", responseCode);
            if(purchases == null)
                crashlytics.setCustomKey("message", "No purchases yet");
            crashlytics.recordException(new Exception("onPurchasesUpdated"));
            resetExtraBundleFlag();
            // Refresh the fragment to make sure the options are synchronized
            refreshFragment();
            messenger.show(R.string.buy_pro_fail);
        }
    }

    @Override
    public void startPurchase() {
        // Without a connection, a message is shown instead of starting the purchase flow.
        if(!NetworkUtils.isOnline(this)) {
            messenger.show(R.string.buy_pro_fail_internet);
        }
        else {
            getBillingManager().startPurchaseFlow();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the screen from going off when the user is in the settings menu
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Initialize the object that interfaces with Google Play to handle in-app payments
        billingManager = new BillingManager(this, this, this);

        // Initialize the utility that displays messages to the user
        messenger = new Messenger(this);

        extraBundlePrefs = this.getSharedPreferences("PREFS_KIDS_ALPHABET", Context.MODE_PRIVATE);

        // Initialize Firebase
        analytics = FirebaseAnalytics.getInstance(this);
        crashlytics = FirebaseCrashlytics.getInstance();

        // Display the SettingsFragment to the user
        getSupportFragmentManager().beginTransaction().replace(
            android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public void onDestroy() {
        if (billingManager != null) {
            billingManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-querying on resume restores the flag from purchases already owned.
        queryPurchases();
    }
}
