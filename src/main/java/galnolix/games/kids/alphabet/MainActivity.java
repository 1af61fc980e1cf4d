/*
 * Runs the main menu: it keeps the window in sticky immersive mode and wires long clicks on six
 * floating buttons to settings, exit, review, share and the child and parent modes, while
 * mainClick only shows a hint for a clicked button. The child-mode flag lives under
 * "is_child_mode" in default shared preferences, and applyModeUi reads it back to start or stop
 * lock task mode and to toggle button visibility. The activity also tracks the extra bundle
 * purchase. onResume asks BillingManager to query purchases, and the two billing callbacks clear
 * or set IS_EXTRA_BUNDLE in the "PREFS_KIDS_ALPHABET" file, which SettingsFragment also reads.
 * playClick picks the next activity from the stored play behaviour.
 */
package galnolix.games.kids.alphabet;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import billing.BillingManager;
import messages.Messenger;
import purchases.PurchaseListener;
import rating.InAppReviewHelper;

/**
 * Passed to BillingManager in onCreate as both the purchase listener and the error listener, so
 * both callbacks write the same extra-bundle flag.
 */
public class MainActivity extends AppCompatActivity
    implements PurchaseListener, BillingManager.BillingErrorListener {

    /**
     * Created in onCreate and released in onDestroy; queryPurchases checks it for null because it
     * is unset before onCreate.
     */
    private BillingManager billingManager;

    // Messenger that allows MainActivity display messages to the user
    private Messenger messenger;

    // Firebase Analytics instance
    private FirebaseAnalytics analytics;

    // Firebase Crashlytics instance
    private FirebaseCrashlytics crashlytics;

    // Root view used for re applying the sticky immersive mode
    private View rootView;

    // SharedPreferences that stores if user has bought the extra bundle
    private SharedPreferences extraBundlePrefs = null;

    /**
     * Default shared preferences; they hold the child-mode flag and the play behaviour value that
     * playClick reads.
     */
    private SharedPreferences prefs;
    /**
     * Looked up in onCreate before the first applyModeUi call, which dereferences all six without
     * null checks.
     */
    private FloatingActionButton reviewButton, shareButton, exitButton, settingsButton, childModeButton, parentModeButton;

    // Handles the long click event for the main menu
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Dispatches on the view id, so each long-pressed button performs its real action
            // here. Ids not matched below fall through and do nothing.
            int id = v.getId();
            if(id == R.id.fabSettings) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            } else if (id == R.id.fabExit) {
                // Finishes the activity, running the shared-element return transition where one
                // applies.
                supportFinishAfterTransition();
            } else if(id == R.id.fabReview) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Tries the first review link, then the second one, and shows a message when
                // neither resolves, because startActivity throws ActivityNotFoundException when no
                // activity matches.
                i.setData(Uri.parse(getString(R.string.google_play_review_link)));
                // First, try Google play
                if(canResolveIntent(i))
                    startActivity(i);
                else {
                    i.setData(Uri.parse(getString(R.string.google_play_review_link_2)));
                    // try another browser
                    if(canResolveIntent(i))
                        startActivity(i);
                    else // nothing works
                        messenger.show(R.string.no_app_for_review);
                }
            } else if(id == R.id.fabShare) {
                // Builds a plain-text share intent; the chooser starts only if some activity can
                // handle the underlying intent.
                ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(MainActivity.this)
                        .setChooserTitle(getString(R.string.share_title))
                        .setSubject(getString(R.string.share_subject))
                        .setText(getString(R.string.share_message))
                        .setType("text/plain");
                if(canResolveIntent(builder.getIntent())) {
                    builder.startChooser();
                }
                else
                    messenger.show(R.string.share_no_app);
            } else if(id == R.id.fabChildMode) {
                // The flag is written before applyModeUi because that method reads it back from
                // prefs, and apply() updates the in-memory value at once, so the read sees the new
                // mode.
                prefs.edit().putBoolean("is_child_mode", true).apply();
                applyModeUi();
            } else if(id == R.id.fabParentMode) {
                prefs.edit().putBoolean("is_child_mode", false).apply();
                applyModeUi();
            }
            // Returning true consumes the long click for every view, including ids not matched
            // above.
            return true;
        }
    };

    /**
     * Queries the billing library for purchased items
     */
    private void queryPurchases() {
        // Does nothing when called before onCreate has created the manager.
        if(getBillingManager() != null) {
            getBillingManager().queryPurchases();
        }
    }

    /**
     * Resets this activity's extra bundle flag to false
     */
    private void resetExtraBundleFlag() {
        // The null check is needed because the prefs are only assigned in onCreate.
        if(extraBundlePrefs != null)
            extraBundlePrefs.edit().putBoolean("IS_EXTRA_BUNDLE", false).apply();
    }

    /**
     * Only purchases that list the "extrabundle" product count. PURCHASED sets the flag, writing
     * it only when it is not already true, and acknowledges the purchase if needed. PENDING leaves
     * the flag as the caller last set it and tells the user. Any other state is ignored.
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
            // A pending purchase is also recorded as a non-fatal exception, so it appears in
            // Crashlytics next to the analytics event.
            crashlytics.recordException(new Exception("handlePurchase"));
            messenger.show(R.string.pending_message);
        }
    }

    /**
     * Reports whether the task is pinned or in lock task mode. A missing ActivityManager counts as
     * not locked.
     */
    private boolean isLockTaskActive() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am == null)
            return false;

        // getLockTaskModeState exists from API 23 (M); older devices use isInLockTaskMode instead.
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;

        // For API < 23
        return am.isInLockTaskMode();
    }

    /**
     * Defaults to false, so without a stored value the app starts in parent mode.
     */
    private boolean isChildMode() {
        return prefs.getBoolean("is_child_mode", false);
    }

    /**
     * True when at least one activity matches with MATCH_DEFAULT_ONLY, meaning it accepts implicit
     * intents in the default category. The review and share actions call it before starting their
     * implicit intents.
     */
    private boolean canResolveIntent(Intent intent) {
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    /**
     * Sends Firebase event
     *
     * @param eventId - event to send
     */
    private void logEvent(String eventId) {
        // Events carry only their name, with no parameter bundle.
        analytics.logEvent(eventId, null);
    }

    /**
     * Brings lock task state and button visibility in line with the stored mode. startLockTask and
     * stopLockTask run only when the current state differs, so calling this again with the mode
     * unchanged leaves pinning as it is.
     */
    private void applyModeUi() {
        // Child mode: start lock task
        if (isChildMode()) {
            if(!isLockTaskActive()) {
                startLockTask();
            }
        } else {
            // Parent mode: unpin
            if(isLockTaskActive()) {
                stopLockTask();
            }
        }

        // In child mode the four action buttons become INVISIBLE and keep their layout space,
        // while the two mode buttons swap using GONE so only one of them shows. For example, with
        // is_child_mode true: review, share, exit and settings are INVISIBLE, childMode is GONE
        // and parentMode is VISIBLE.
        reviewButton.setVisibility(isChildMode() ? View.INVISIBLE : View.VISIBLE);
        shareButton.setVisibility(isChildMode() ? View.INVISIBLE : View.VISIBLE);
        exitButton.setVisibility(isChildMode() ? View.INVISIBLE : View.VISIBLE);
        settingsButton.setVisibility(isChildMode() ? View.INVISIBLE : View.VISIBLE);

        childModeButton.setVisibility(isChildMode() ? View.GONE : View.VISIBLE);
        parentModeButton.setVisibility(isChildMode() ? View.VISIBLE : View.GONE);
    }

    /**
     * Also used by handlePurchase to acknowledge purchases, so it must be non-null by the time
     * purchase results arrive.
     */
    public BillingManager getBillingManager() {
        return this.billingManager;
    }

    @Override
    public void onBillingError(BillingResult billingResult) {
        resetExtraBundleFlag();
        int responseCode = billingResult.getResponseCode();
        crashlytics.setCustomKey("debugMessage", billingResult.getDebugMessage());
        // When billing is not available
        if(responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            logEvent("in_app_billing_unavailable");
            crashlytics.recordException(new Exception("onBillingFailed"));
            // Do nothing here
        // When user somehow managed to buy the item twice
        } else if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            logEvent("in_app_user_already_own");
            crashlytics.setCustomKey("activity", "MainActivity");
            crashlytics.setCustomKey("responseCode", responseCode);
            crashlytics.recordException(new Exception("onPurchasesUpdated"));
            // Load all purchases for this user
            queryPurchases();
        } else {
            crashlytics.setCustomKey("activity", "MainActivity");
            crashlytics.setCustomKey("responseCode", responseCode);
            crashlytics.recordException(new Exception("onBillingFailed"));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        // Handle an error caused by buying an item that is already owned
        if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            logEvent("in_app_user_already_own");
            crashlytics.setCustomKey("debugMessage", result.getDebugMessage());
            crashlytics.setCustomKey("activity", "MainActivity");
            crashlytics.setCustomKey("responseCode", responseCode);
            crashlytics.recordException(new Exception("onPurchasesUpdated"));
            // Load all purchases for this user
            queryPurchases();
        }
        // Purchase Successful
        else if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null
                 && purchases.size() != 0) {
            // Clearing before the loop means the flag ends true only if handlePurchase finds a
            // PURCHASED extrabundle in this list; with only a PENDING one it stays false.
            resetExtraBundleFlag();
            for (Purchase purchase : purchases)
                handlePurchase(purchase);
        }
        // The user cancelled the purchase flow
        else if(responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            logEvent("in_app_user_canceled");
        }
        // Handle any other error
        else {
            crashlytics.setCustomKey("debugMessage", result.getDebugMessage());
            crashlytics.setCustomKey("activity", "MainActivity");
            crashlytics.setCustomKey("responseCode", responseCode);
            // A null list gets an extra key, so the report tells it apart from an empty list.
            if(purchases == null)
                crashlytics.setCustomKey("message", "No purchases yet");
            crashlytics.recordException(new Exception("onPurchasesUpdated"));
            resetExtraBundleFlag();
        }
    }

    /**
     * Displays a hint for the clicked button
     *
     * @param view - clicked button
     */
    public void mainClick(View view) {
        int id = view.getId();
        // Stays 0 for any id not listed below and is passed to messenger.show unchanged.
        int textId = 0;

        if(id == R.id.fabReview) {
            textId = R.string.review_hint;
        } else if(id == R.id.fabShare) {
            textId = R.string.share_hint;
        } else if(id == R.id.fabChildMode) {
            textId = R.string.child_mode_with_block_hint;
        } else if(id == R.id.fabParentMode) {
            textId = R.string.parent_mode_with_block_hint;
        } else if(id == R.id.fabExit) {
            textId = R.string.exit_hint;
        } else if(id == R.id.fabSettings) {
            textId = R.string.settings_hint;
        }
        messenger.show(textId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        rootView = getWindow().getDecorView();
        // Applies the immersive flags at start; onWindowFocusChanged applies them again after
        // focus returns.
        ImmersiveMode.setImmersive(rootView);

        // Initialize the object that interfaces with Google Play to handle in-app payments
        billingManager = new BillingManager(this, this, this);

        // Initialize the utility that displays messages to the user
        messenger = new Messenger(this);

        // Initialize Firebase
        analytics = FirebaseAnalytics.getInstance(this);
        crashlytics = FirebaseCrashlytics.getInstance();

        // Initialize InAppReviewHelper
        InAppReviewHelper.init(this);
        // Each rating answer from the listener below is logged as its own event and gets its own
        // message.
        InAppReviewHelper.initRating(this);
        InAppReviewHelper.setup(new InAppReviewHelper.RatingListener() {
            @Override
            public void onLater() {
                logEvent("rating_later");
                messenger.show(R.string.rating_user_later);
            }

            @Override
            public void onYes() {
                logEvent("rating_yes");
                messenger.show(R.string.rating_user_yes);
            }

            @Override
            public void onNo() {
                logEvent("rating_no");
                messenger.show(R.string.rating_user_no);
            }
        });

        // Same file and key that SettingsActivity writes and SettingsFragment reads, so the flag
        // set here unlocks the pro options in settings.
        extraBundlePrefs = this.getSharedPreferences("PREFS_KIDS_ALPHABET", Context.MODE_PRIVATE);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        reviewButton = findViewById(R.id.fabReview);
        shareButton = findViewById(R.id.fabShare);
        exitButton = findViewById(R.id.fabExit);
        settingsButton = findViewById(R.id.fabSettings);
        childModeButton = findViewById(R.id.fabChildMode);
        parentModeButton = findViewById(R.id.fabParentMode);

        // All six buttons share one long-click listener that branches on the view id.
        reviewButton.setOnLongClickListener(longClickListener);
        shareButton.setOnLongClickListener(longClickListener);
        exitButton.setOnLongClickListener(longClickListener);
        settingsButton.setOnLongClickListener(longClickListener);
        childModeButton.setOnLongClickListener(longClickListener);
        parentModeButton.setOnLongClickListener(longClickListener);

        // Restores the saved mode on every create, which can start lock task right away.
        applyModeUi();
    }

    @Override
    public void onDestroy() {
        // The null check covers the case where the manager was never created.
        if (billingManager != null) {
            billingManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-queries on every resume, so the extra-bundle flag is refreshed each time the menu
        // comes back to the foreground.
        queryPurchases();
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Re-apply immersive mode when the window regains focus
            ImmersiveMode.setImmersive(rootView);
        }
    }

    /**
     * Callback for when the play button is clicked that uses {@link SharedPreferences} to start
     * the appropriate activity
     *
     * @param view - Button clicked
     */
    public void playClick(View view) {
        Intent intent;

        // get the exercise type
        String exerciseChoiceTag = getString(R.string.tag_exercise_choice);
        String playBehaviourPrefTag = getString(R.string.pref_play_behaviour_key);
        // An unset preference falls back to the exercise-choice tag, so the exercise chooser opens
        // by default.
        String playBehaviour = prefs.getString(playBehaviourPrefTag, exerciseChoiceTag);

        // Show the appropriate activity based on the exercise type saved in SharedPreferences
        if(playBehaviour.equals(exerciseChoiceTag)) {
            intent = new Intent(MainActivity.this, ExercisesActivity.class);
        } else if(playBehaviour.equals(getString(R.string.tag_exercise_letters)) ||
                  playBehaviour.equals(getString(R.string.tag_exercise_sounds))) {
            intent = new Intent(MainActivity.this, AlphabetActivity.class);
            intent.putExtra("exercise_tag", playBehaviour);
        } else if(playBehaviour.equals(getString(R.string.tag_exercise_slideshow_letters)) ||
                  playBehaviour.equals(getString(R.string.tag_exercise_slideshow_sounds))) {
            intent = new Intent(MainActivity.this, LetterActivity.class);
            intent.putExtra("exercise_tag", playBehaviour);
            intent.putExtra("letter_tag", -1);
        } else {
            intent = null;
        }
        // Starts the chosen activity with a scene transition animation built from this activity.
        ContextCompat.startActivity(this, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
    }
}
