/*
 * Robolectric tests of LetterActivity covering card content, the recordings played on each
 * trigger, the per-trigger settings, wrap-around navigation, the paid slideshow and its timing,
 * back handling and recreation. A media info provider makes every MediaPlayer record its data
 * source in played and last 200 ms, so idling the main looper by a set number of milliseconds
 * reaches a known point in the sound schedule. Settings go into the default shared preferences,
 * keyed and valued by string resources. The extra bundle is bought by setting its flag directly.
 */
package galnolix.games.kids.alphabet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LetterActivityTest {

    /**
     * Resolves resource ids to strings and supplies the package name for the recording URIs.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    // The recordings that the players were made for, in order; each plays for 200 ms
    private final List<String> played = new ArrayList<>();

    @Before
    public void recordPlayers() {
        // The provider is called once for each data source a player is given, so the order of
        // played is the order in which recordings were set.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source.toString());
            // 200 ms duration and no preparation delay, so a recording completes 200 ms after it
            // starts.
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
    }

    private String recording(String name) {
        int id = app.getResources().getIdentifier(name, "raw", app.getPackageName());
        return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id).toString();
    }

    private String text(int id) {
        return app.getString(id);
    }

    /**
     * Writes the string value of one resource as the value of another resource's key, just as a
     * preference screen stores a list choice.
     */
    private void set(int key, int value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(text(key), text(value)).commit();
    }

    private void buyExtraBundle() {
        app.getSharedPreferences("PREFS_KIDS_ALPHABET", 0).edit().putBoolean("IS_EXTRA_BUNDLE", true).commit();
    }

    /**
     * setup runs create, start, resume and the visibility steps, so sounds scheduled on the first
     * display are already pending on the main looper when this returns.
     */
    private ActivityController<LetterActivity> controller(int exercise, int letter) {
        Intent intent = new Intent(app, LetterActivity.class)
            .putExtra("exercise_tag", text(exercise)).putExtra("letter_tag", letter);
        return Robolectric.buildActivity(LetterActivity.class, intent).setup();
    }

    private LetterActivity open(int exercise, int letter) {
        return controller(exercise, letter).get();
    }

    /**
     * Advances the paused main looper clock and runs everything scheduled up to that time,
     * including the delayed sound and slideshow steps.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static String title(LetterActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvLetterBig)).getText().toString();
    }

    /**
     * Covers a vowel, a consonant, two letters with their own colour, and words whose highlighted
     * letter is not the first one.
     */
    @Test
    public void showsTheLetterColouredByTypeAndTheWordHighlighted() {
        // letter, title, colour, word, highlighted index
        Object[][] cards = {
            {1, "Аа", R.color.letter_vowel, "АРБУЗ", 0},
            {2, "Бб", R.color.letter_consonant, "БАНАН", 0},
            {28, "Ъъ", R.color.letter_other, "ПОДЪЕЗД", 3},
            {29, "Ыы", R.color.letter_vowel, "СЫР", 1},
            {30, "Ьь", R.color.letter_other, "КОНЬ", 3}};
        for (Object[] card : cards) {
            LetterActivity activity = open(R.string.tag_exercise_letters, (int) card[0]);
            TextView letter = activity.findViewById(R.id.tvLetterBig);
            assertEquals(card[1], letter.getText().toString());
            int colour = app.getColor((int) card[2]);
            assertEquals(colour, letter.getCurrentTextColor());
            Spanned word = (Spanned) ((TextView) activity.findViewById(R.id.tvWord)).getText();
            assertEquals(card[3], word.toString());
            // The first colour span marks the letter inside the word; its start index and its
            // colour must match the card.
            ForegroundColorSpan highlight = word.getSpans(0, word.length(), ForegroundColorSpan.class)[0];
            assertEquals(card[4], word.getSpanStart(highlight));
            assertEquals(colour, highlight.getForegroundColor());
            // The photo's content description is the word in lower case.
            assertEquals(word.toString().toLowerCase(), activity.findViewById(R.id.ivWordPhoto).getContentDescription());
        }
    }

    @Test
    public void showingALetterPlaysTheLetterThenTheWord() {
        open(R.string.tag_exercise_letters, 5);
        idle(2000);
        // Under the default start setting the letter recording (_1) plays first, then the word
        // recording (_2), both named by the letter number 5.
        assertEquals(Arrays.asList(recording("letter_5_1"), recording("letter_5_2")), played);
    }

    @Test
    public void soundsExercisesPlayTheSoundRecordings() {
        open(R.string.tag_exercise_sounds, 7);
        idle(2000);
        // Sounds exercises use the sound_N_M recordings instead of letter_N_M, with the same
        // numbering.
        assertEquals(Arrays.asList(recording("sound_7_1"), recording("sound_7_2")), played);
    }

    @Test
    public void aSoundDueWhenTheScreenIsLeftPlaysOnItsReturn() {
        ActivityController<LetterActivity> controller = controller(R.string.tag_exercise_letters, 5);
        // Stopping before the delayed sound is due must hold it back; returning must then play
        // both recordings in their usual order.
        controller.pause().stop();
        idle(2000);
        assertTrue("nothing plays in the background", played.isEmpty());
        controller.start().resume();
        idle(2000);
        assertEquals(Arrays.asList(recording("letter_5_1"), recording("letter_5_2")), played);
    }

    /**
     * Start plays nothing, the speak button plays only the letter, and a card tap plays only the
     * word. The card tap must also not close the screen under this setting.
     */
    @Test
    public void eachTriggerReadsItsOwnSetting() {
        set(R.string.pref_pronunciation_start_behaviour_key, R.string.tag_pronunciation_start_nothing);
        set(R.string.pref_pronunciation_play_behaviour_key, R.string.tag_pronunciation_play_letter);
        set(R.string.pref_card_click_behaviour_key, R.string.tag_card_click_pronunciation_word);
        LetterActivity activity = open(R.string.tag_exercise_letters, 3);
        idle(2000);
        assertTrue("nothing plays nothing", played.isEmpty());

        activity.findViewById(R.id.fabSpeak).performClick();
        idle(2000);
        assertEquals(Arrays.asList(recording("letter_3_1")), played);

        // Cleared so the card tap's recording is checked alone.
        played.clear();
        activity.findViewById(R.id.cvLetter).performClick();
        idle(2000);
        assertEquals(Arrays.asList(recording("letter_3_2")), played);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void speakIsHiddenWhenItsSettingIsNothing() {
        set(R.string.pref_pronunciation_play_behaviour_key, R.string.tag_pronunciation_play_nothing);
        // The speak button is hidden altogether rather than left to do nothing.
        assertEquals(View.GONE, open(R.string.tag_exercise_letters, 1).findViewById(R.id.fabSpeak).getVisibility());
    }

    /**
     * Starting at the last letter, 33, right wraps to letter 1 and left wraps back to 33. Under
     * the default setting a card tap closes the screen, as does home.
     */
    @Test
    public void navigationWrapsAndHomeOrACardTapCloses() {
        LetterActivity activity = open(R.string.tag_exercise_letters, 33);
        activity.findViewById(R.id.fabRight).performClick();
        assertEquals("Аа", title(activity));
        activity.findViewById(R.id.fabLeft).performClick();
        assertEquals("Яя", title(activity));
        activity.findViewById(R.id.cvLetter).performClick();
        assertTrue(activity.isFinishing());

        activity = open(R.string.tag_exercise_letters, 1);
        activity.findViewById(R.id.fabHome).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Without the flag, a tap shows the paid hint and a long press leaves the play button showing.
     * With the flag, a long press starts the slideshow: stop shows and the right arrow hides. A
     * second long press stops it and the arrow returns.
     */
    @Test
    public void theSlideshowIsPaidFor() {
        LetterActivity activity = open(R.string.tag_exercise_letters, 1);
        View slideshow = activity.findViewById(R.id.fabPlaySlideShow);
        slideshow.performClick();
        assertEquals(text(R.string.slideshow_paid_hint), ShadowToast.getTextOfLatestToast());
        slideshow.performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabPlaySlideShowPlay).getVisibility());

        // The flag is read at the time of the click, not when the screen was built.
        buyExtraBundle();
        slideshow.performClick();
        assertEquals(text(R.string.slideshow_play_hint), ShadowToast.getTextOfLatestToast());
        slideshow.performLongClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fabPlaySlideShowPlay).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabPlaySlideShowStop).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fabRight).getVisibility());
        slideshow.performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabRight).getVisibility());
    }

    /**
     * Worked timing: the letter starts at 300 ms and ends at 500, the word starts 500 ms later at
     * 1000 and ends at 1200, and the 1000 ms interval moves to the next card at 2200. So at 2100
     * both sounds have played and the title is unchanged, and at 2300 the second card shows. Ten
     * seconds paused must not advance it; after resume the same 2300 ms cycle reaches the third
     * card.
     */
    @Test
    public void theSlideshowStepsAfterTheSoundsAndTheIntervalAndPausesWithTheActivity() {
        buyExtraBundle();
        ActivityController<LetterActivity> controller = controller(R.string.tag_exercise_slideshow_letters, -1);
        LetterActivity activity = controller.get();
        assertEquals("Аа", title(activity));
        // letter at 300 ms, word 500 ms after its end, then 1000 ms after the word
        idle(2100);
        assertEquals(2, played.size());
        assertEquals("Аа", title(activity));
        idle(200);
        assertEquals("Бб", title(activity));

        controller.pause();
        // The paused slideshow must not move however long the clock runs.
        idle(10000);
        assertEquals("Бб", title(activity));
        controller.resume();
        idle(2300);
        assertEquals("Вв", title(activity));
    }

    /**
     * With letter-only pronunciation each step takes 1500 ms: letter at 300, ends at 500, then the
     * 1000 ms interval. Sampling 33 steps must give 33 different titles, so a random round repeats
     * no letter.
     */
    @Test
    public void aRandomSlideshowShowsEachLetterOnceARound() {
        buyExtraBundle();
        set(R.string.pref_slideshow_order_key, R.string.tag_slideshow_order_value_random);
        set(R.string.pref_pronunciation_slideshow_behaviour_key, R.string.tag_pronunciation_slideshow_letter);
        LetterActivity activity = open(R.string.tag_exercise_slideshow_letters, -1);
        Set<String> round = new HashSet<>();
        for (int i = 0; i < 33; i++) {
            idle(1500); // letter at 300 ms, 200 ms long, then the interval
            round.add(title(activity));
        }
        assertEquals(33, round.size());
    }

    /**
     * By default home is hidden and back only shows a hint during a slideshow. Once the
     * display-home setting is on, home shows and back closes the screen.
     */
    @Test
    public void backIsRefusedDuringTheSlideshowUnlessHomeIsAllowed() {
        buyExtraBundle();
        LetterActivity activity = open(R.string.tag_exercise_slideshow_sounds, -1);
        assertEquals(View.GONE, activity.findViewById(R.id.fabHome).getVisibility());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(text(R.string.slideshow_back_hint), ShadowToast.getTextOfLatestToast());

        set(R.string.pref_slideshow_display_home_key, R.string.tag_slideshow_display_home_value_on);
        activity = open(R.string.tag_exercise_slideshow_sounds, -1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabHome).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Letter 12 and a slideshow started by a long press must both still be in place after the
     * activity is destroyed and recreated.
     */
    @Test
    public void theLetterAndTheSlideshowSurviveRecreation() {
        buyExtraBundle();
        ActivityController<LetterActivity> controller = controller(R.string.tag_exercise_letters, 12);
        controller.get().findViewById(R.id.fabPlaySlideShow).performLongClick();
        LetterActivity recreated = controller.recreate().get();
        assertEquals("Кк", title(recreated));
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.fabPlaySlideShowStop).getVisibility());
    }
}
