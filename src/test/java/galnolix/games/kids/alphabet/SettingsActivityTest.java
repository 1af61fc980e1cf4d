/*
 * Drives the settings screen in Robolectric and checks how it reacts to the network and to billing
 * results. The pro categories, the extra play behaviours and the buy entry all follow the extra
 * bundle flag that isExtraBundle reads. Each test calls start, then either clicks the buy
 * preference or calls onPurchasesUpdated directly with results and purchases from
 * MainActivityTest's helpers. The test then reads the latest toast.
 */
package galnolix.games.kids.alphabet;

import static galnolix.games.kids.alphabet.MainActivityTest.isExtraBundle;
import static galnolix.games.kids.alphabet.MainActivityTest.purchase;
import static galnolix.games.kids.alphabet.MainActivityTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Set by start, or directly by a test; preference reads its fragment, so this must be set
     * first.
     */
    private SettingsActivity activity;

    private SettingsActivity start() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs work posted to the main looper during setup, such as billing connection callbacks,
        // before any assertion.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The return type is inferred at each call, so a wrong type fails with ClassCastException at
     * the caller. It is null when the key's preference is absent, as the first test's last
     * assertion expects.
     */
    private <T extends Preference> T preference(int key) {
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager()
            .findFragmentById(android.R.id.content);
        return fragment.findPreference(activity.getString(key));
    }

    private void buy() {
        Preference buy = preference(R.string.pref_buy_pro_key);
        // Calls the click listener directly rather than simulating a touch; idling afterward lets
        // the posted toast appear.
        buy.getOnPreferenceClickListener().onPreferenceClick(buy);
        ShadowLooper.idleMainLooper();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showsTheSettingsWithTheirValuesAndTheProPartOnlyWithTheExtraBundle() throws Exception {
        start();
        assertEquals(activity.getString(R.string.exercise_choice), preference(R.string.pref_play_behaviour_key).getSummary());
        assertEquals("1 секунда", preference(R.string.pref_slideshow_interval_key).getSummary());
        assertFalse(preference(R.string.preferences_category_card_key).isVisible());
        assertFalse(preference(R.string.preferences_category_slideshow_key).isVisible());
        // Without the extra bundle the play behaviour list offers 3 values; after the purchase
        // below it offers 5.
        assertEquals(3, ((ListPreference) preference(R.string.pref_play_behaviour_key)).getEntryValues().length);

        activity.onPurchasesUpdated(result(BillingResponseCode.OK),
            Collections.singletonList(purchase("extrabundle", 0, true)));
        assertTrue(isExtraBundle());
        assertTrue(preference(R.string.preferences_category_card_key).isVisible());
        assertTrue(preference(R.string.preferences_category_slideshow_key).isVisible());
        assertEquals(5, ((ListPreference) preference(R.string.pref_play_behaviour_key)).getEntryValues().length);
        assertNull(preference(R.string.pref_buy_pro_key));
    }

    @Test
    public void buyNeedsTheNetworkThenHandsOnToBilling() {
        start();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Kept so the connection can be restored after simulating offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the buy preference report the missing internet.
        shadowOf(cm).setActiveNetworkInfo(null);
        buy();
        assertEquals(activity.getString(R.string.buy_pro_fail_internet), toast());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Clears the earlier toast so the next assertion sees only the second buy's message.
        ShadowToast.reset();
        buy();
        // no Play Store here: the real billing library answers unavailable
        assertEquals(activity.getString(R.string.buy_pro_fail_google_account), toast());
        assertFalse(isExtraBundle());
    }

    @Test
    public void purchaseResultsShowTheirMessages() throws Exception {
        start();
        // The flag stays off and a pending message is shown, so this purchase does not count as
        // bought.
        activity.onPurchasesUpdated(result(BillingResponseCode.OK),
            Collections.singletonList(purchase("extrabundle", 4, false)));
        assertFalse(isExtraBundle());
        assertEquals(activity.getString(R.string.pending_message), toast());

        activity.onPurchasesUpdated(result(BillingResponseCode.OK),
            Collections.singletonList(purchase("another", 0, true)));
        assertFalse("another product is ignored", isExtraBundle());

        // Failed results are sent without a purchase list.
        activity.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        assertEquals(activity.getString(R.string.buy_pro_fail_user_cancelled), toast());

        activity.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        assertEquals(activity.getString(R.string.buy_pro_fail), toast());
    }

    @Test
    public void aNewPurchaseIsAcknowledged() throws Exception {
        start();
        activity.onPurchasesUpdated(result(BillingResponseCode.OK),
            Collections.singletonList(purchase("extrabundle", 0, false)));
        // the acknowledgement goes to the billing library, which is not connected here: its error
        // clears the flag that an acknowledged purchase keeps (see the first test)
        assertFalse(isExtraBundle());
    }

    @Test
    public void theAppStaysUnpaidWhenBillingIsUnavailable() {
        // Uses create alone, without start and resume, so the flag can be written before the
        // looper delivers the billing setup result. The test expects that result to reset the flag
        // to false.
        activity = Robolectric.buildActivity(SettingsActivity.class).create().get();
        // The flag is written with commit so it is stored before the looper runs.
        activity.getSharedPreferences("PREFS_KIDS_ALPHABET", 0).edit().putBoolean("IS_EXTRA_BUNDLE", true).commit();
        ShadowLooper.idleMainLooper();
        assertFalse(isExtraBundle());
    }
}
