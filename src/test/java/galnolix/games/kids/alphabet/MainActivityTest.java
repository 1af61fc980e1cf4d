/*
 * Robolectric tests of MainActivity: parent-mode buttons and immersive flags at start, where Play
 * leads for each setting, hints on short taps and actions on long presses, review and share
 * fallbacks, child-mode lock task, the rating question's schedule, and the extra-bundle flag
 * driven by purchase updates. Helpers build purchases and billing results directly and read the
 * flag from PREFS_KIDS_ALPHABET, so purchase handling is tested without a Play connection.
 */
package galnolix.games.kids.alphabet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Idles the main looper after setup so tasks posted during startup have run before any
     * assertion.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Builds a purchase from JSON holding the product id, the raw purchase state, the acknowledged
     * flag and a fixed token.
     */
    static Purchase purchase(String product, int state, boolean acknowledged) throws Exception {
        return new Purchase("{\"productId\":\"" + product + "\",\"purchaseState\":" + state
            + ",\"acknowledged\":" + acknowledged + ",\"purchaseToken\":\"token\"}", "signature");
    }

    /**
     * Reads the flag the activity keeps for the bundle, defaulting to false when it was never
     * written.
     */
    static boolean isExtraBundle() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_KIDS_ALPHABET", 0)
            .getBoolean("IS_EXTRA_BUNDLE", false);
    }

    /**
     * A result carrying only a response code, enough to drive onPurchasesUpdated.
     */
    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Every parent-mode button shows and the parent-mode button is hidden. Clearing the system UI
     * flags and regaining focus must bring hide-navigation back.
     */
    @Test
    public void startsInParentModeImmersive() {
        MainActivity activity = start();
        for (int id : new int[]{R.id.fabReview, R.id.fabShare, R.id.fabExit, R.id.fabSettings, R.id.fabChildMode})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fabParentMode).getVisibility());
        View decor = activity.getWindow().getDecorView();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    /**
     * The default Play setting opens the exercise choice. A plain exercise tag opens the alphabet
     * with that tag, and a slideshow tag opens the card directly with letter tag -1.
     */
    @Test
    public void playOpensWhatTheSettingNames() {
        MainActivity activity = start();
        activity.findViewById(R.id.btnPlay).performClick();
        assertEquals(ExercisesActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString(text(R.string.pref_play_behaviour_key), text(R.string.tag_exercise_sounds)).commit();
        activity.findViewById(R.id.btnPlay).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlphabetActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(text(R.string.tag_exercise_sounds), intent.getStringExtra("exercise_tag"));

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString(text(R.string.pref_play_behaviour_key), text(R.string.tag_exercise_slideshow_letters)).commit();
        activity.findViewById(R.id.btnPlay).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LetterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(text(R.string.tag_exercise_slideshow_letters), intent.getStringExtra("exercise_tag"));
        assertEquals(-1, intent.getIntExtra("letter_tag", 0));
    }

    /**
     * performClick fires a listener even on a hidden view, so the parent-mode hint is checked
     * while that button is gone.
     */
    @Test
    public void shortTapsShowHints() {
        MainActivity activity = start();
        int[][] hints = {{R.id.fabReview, R.string.review_hint}, {R.id.fabShare, R.string.share_hint},
            {R.id.fabChildMode, R.string.child_mode_with_block_hint}, {R.id.fabExit, R.string.exit_hint},
            {R.id.fabSettings, R.string.settings_hint}, {R.id.fabParentMode, R.string.parent_mode_with_block_hint}};
        for (int[] hint : hints) {
            activity.findViewById(hint[0]).performClick();
            assertEquals(text(hint[1]), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Long presses act where short taps only hint: settings opens its screen and exit finishes the
     * activity.
     */
    @Test
    public void longPressOpensSettingsAndExits() {
        MainActivity activity = start();
        activity.findViewById(R.id.fabSettings).performLongClick();
        assertEquals(SettingsActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.fabExit).performLongClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * With nothing to handle any review intent, the no-app message shows. Once only the web review
     * link resolves, that link is the one started.
     */
    @Test
    public void reviewFallsBackToTheWebLinkThenToAMessage() {
        MainActivity activity = start();
        activity.findViewById(R.id.fabReview).performLongClick();
        assertEquals(text(R.string.no_app_for_review), ShadowToast.getTextOfLatestToast());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(text(R.string.google_play_review_link_2)));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        activity.findViewById(R.id.fabReview).performLongClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * With no app for text/plain sends, a message shows. Once one resolves, a chooser opens that
     * wraps a send intent carrying the share message.
     */
    @Test
    public void shareOpensTheChooserElseAMessage() {
        MainActivity activity = start();
        activity.findViewById(R.id.fabShare).performLongClick();
        assertEquals(text(R.string.share_no_app), ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_SEND).setType("text/plain"), new ResolveInfo());
        activity.findViewById(R.id.fabShare).performLongClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text(R.string.share_message), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Child mode stores is_child_mode, enters lock task mode, makes settings invisible and swaps
     * child for parent mode. Parent mode clears the flag, leaves lock task and shows settings
     * again.
     */
    @Test
    public void childModeLocksAndParentModeUnlocks() {
        MainActivity activity = start();
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        activity.findViewById(R.id.fabChildMode).performLongClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_child_mode", false));
        assertNotEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fabSettings).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fabChildMode).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabParentMode).getVisibility());

        activity.findViewById(R.id.fabParentMode).performLongClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_child_mode", true));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabSettings).getVisibility());
    }

    private static SharedPreferences ratingPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_RATING", 0);
    }

    /**
     * Resets the dialog record so a null result proves this start showed no dialog.
     */
    private static Dialog startAndGetDialog() {
        ShadowDialog.reset();
        start();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clearing the rating preferences and storing 2 starts means the next start counts 3, which
     * reaches the default threshold of 3, so the question is due. The listener's answer must show
     * the given toast.
     */
    private static void answerRating(int button, int message) {
        ratingPrefs().edit().clear().putInt("starts", 2).commit();
        ((AlertDialog) startAndGetDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(text(message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Worked trace. The first start counts 1, below 3, so no dialog. Later stores ask_at = 3 + 3 =
     * 6, so the next start counts 4 and no dialog shows. No marks the question answered, so even
     * at 11 starts it stays away. The final answerRating clears that mark, and yes is then offered
     * and shown.
     */
    @Test
    public void ratingAsksWhenDueAndKeepsTheAnswer() {
        assertNull("not on the first start", startAndGetDialog());
        answerRating(AlertDialog.BUTTON_NEUTRAL, R.string.rating_user_later);
        assertNull("later asks again after a few more starts", startAndGetDialog());
        answerRating(AlertDialog.BUTTON_NEGATIVE, R.string.rating_user_no);
        ratingPrefs().edit().putInt("starts", 10).commit();
        assertNull("no is final", startAndGetDialog());
        answerRating(AlertDialog.BUTTON_POSITIVE, R.string.rating_user_yes);
    }

    /**
     * State 0 with acknowledged true sets the flag. State 4 clears it and shows the pending
     * message. An empty purchase list leaves it cleared.
     */
    @Test
    public void purchasesSetOrClearTheExtraBundle() throws Exception {
        MainActivity activity = start();
        assertFalse("the billing library answers unavailable here", isExtraBundle());

        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
            Collections.singletonList(purchase("extrabundle", 0, true)));
        assertTrue(isExtraBundle());

        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
            Collections.singletonList(purchase("extrabundle", 4, false)));
        assertFalse(isExtraBundle());
        assertEquals(text(R.string.pending_message), ShadowToast.getTextOfLatestToast());

        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.emptyList());
        assertFalse(isExtraBundle());
    }
}
