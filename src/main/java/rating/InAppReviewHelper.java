package rating;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import galnolix.games.kids.alphabet.R;

/**
 * Counts the app's starts and, every few starts until the user answers yes or no, asks whether
 * the app is liked; yes hands on to the Play In-App Review flow
 */
public class InAppReviewHelper {

    public interface RatingListener {
        void onLater();
        void onYes();
        void onNo();
    }

    private static final String PREFS_NAME = "PREFS_RATING";
    private static final String KEY_STARTS = "starts";
    private static final String KEY_ASK_AT = "ask_at";
    private static final String KEY_ANSWERED = "answered";

    // How many starts pass before the question, and again after "later"
    private static final int STARTS_BETWEEN_ASKS = 3;

    /**
     * Static and replaced on each init; setup shows its dialog on the activity from the latest
     * init.
     */
    private static Activity activity;
    private static SharedPreferences prefs;
    private static boolean ratingDue;

    /**
     * Counts this start of the app
     */
    public static void init(Activity activity) {
        InAppReviewHelper.activity = activity;
        prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes in the background, but the new count is readable at once, so initRating
        // sees this start.
        prefs.edit().putInt(KEY_STARTS, prefs.getInt(KEY_STARTS, 0) + 1).apply();
    }

    /**
     * Decides whether the rating is due on this start
     */
    public static void initRating(Activity activity) {
        // Call after init. With no ask_at stored the question is due from the third start on;
        // "later" on start 3 moves it to start 6.
        ratingDue = !prefs.getBoolean(KEY_ANSWERED, false)
            && prefs.getInt(KEY_STARTS, 0) >= prefs.getInt(KEY_ASK_AT, STARTS_BETWEEN_ASKS);
    }

    /**
     * Asks for the rating when it is due
     */
    public static void setup(final RatingListener listener) {
        if (!ratingDue)
            return;
        // Cleared before the dialog opens, so a second setup on the same start shows nothing.
        ratingDue = false;
        final Activity host = activity;
        new AlertDialog.Builder(host)
            .setMessage(R.string.rating_question)
            .setPositiveButton(R.string.rating_yes, (dialog, which) -> {
                prefs.edit().putBoolean(KEY_ANSWERED, true).apply();
                // The listener runs before the review flow is requested; a failed request is
                // ignored and nothing further is shown.
                listener.onYes();
                final ReviewManager manager = ReviewManagerFactory.create(host);
                manager.requestReviewFlow().addOnCompleteListener(task -> {
                    if (task.isSuccessful())
                        manager.launchReviewFlow(host, task.getResult());
                });
            })
            .setNegativeButton(R.string.rating_no, (dialog, which) -> {
                prefs.edit().putBoolean(KEY_ANSWERED, true).apply();
                listener.onNo();
            })
            .setNeutralButton(R.string.rating_later, (dialog, which) -> {
                // The next ask is counted from the current start, for example starts 3 gives
                // ask_at 6.
                prefs.edit().putInt(KEY_ASK_AT, prefs.getInt(KEY_STARTS, 0) + STARTS_BETWEEN_ASKS).apply();
                listener.onLater();
            })
            .show();
    }
}
