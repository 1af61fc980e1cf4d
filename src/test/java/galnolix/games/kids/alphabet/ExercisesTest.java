/*
 * Robolectric tests of the two screens that lead to a letter card. The exercise choice must hide
 * the slideshow buttons until the extra-bundle flag is set, and it must route plain and slideshow
 * exercises to different screens. The alphabet grid must forward its exercise tag and the tapped
 * letter's number to LetterActivity.
 */
package galnolix.games.kids.alphabet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExercisesTest {

    @Test
    public void theChoiceOffersTheSlideshowsOnlyWithTheExtraBundle() {
        ExercisesActivity activity = Robolectric.buildActivity(ExercisesActivity.class).setup().get();
        // With no flag stored, the default false hides the slideshows.
        assertEquals(View.GONE, activity.findViewById(R.id.btnSlideshowLetters).getVisibility());

        activity.findViewById(R.id.btnLetters).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlphabetActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(activity.getString(R.string.tag_exercise_letters), intent.getStringExtra("exercise_tag"));

        // The flag is read in onResume, so a new activity is built after committing it; commit
        // writes synchronously before that build.
        activity.getSharedPreferences("PREFS_KIDS_ALPHABET", 0).edit().putBoolean("IS_EXTRA_BUNDLE", true).commit();
        activity = Robolectric.buildActivity(ExercisesActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSlideshowSounds).getVisibility());
        activity.findViewById(R.id.btnSlideshowSounds).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LetterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(activity.getString(R.string.tag_exercise_slideshow_sounds), intent.getStringExtra("exercise_tag"));
        // The slideshow buttons skip the alphabet and pass -1 as the letter tag.
        assertEquals(-1, intent.getIntExtra("letter_tag", 0));
    }

    @Test
    public void theAlphabetOpensTheTappedLetterInItsExercise() {
        String sounds = RuntimeEnvironment.getApplication().getString(R.string.tag_exercise_sounds);
        AlphabetActivity alphabet = Robolectric.buildActivity(AlphabetActivity.class,
            new Intent().putExtra("exercise_tag", sounds)).setup().get();
        GridView grid = alphabet.findViewById(R.id.gvLetters);
        // 33 matches LETTER_COUNT, and item 32 is the last entry, read from letter_33.
        assertEquals(33, grid.getAdapter().getCount());
        assertEquals("Я", grid.getAdapter().getItem(32));
        // Position 4 becomes letter_tag 5; the last assertion checks the title that card shows.
        grid.performItemClick(null, 4, 4);

        Intent intent = shadowOf(alphabet).getNextStartedActivity();
        assertEquals(sounds, intent.getStringExtra("exercise_tag"));
        LetterActivity letter = Robolectric.buildActivity(LetterActivity.class, intent).setup().get();
        assertEquals("Дд", ((TextView) letter.findViewById(R.id.tvLetterBig)).getText().toString());
    }
}
