package galnolix.games.kids.alphabet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The exercise choice: letters and sounds, and the slideshows with the extra bundle
 */
public class ExercisesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercises);
        ImmersiveMode.setImmersive(getWindow().getDecorView());
    }

    /**
     * Read on every resume, so a bundle bought while another screen was open shows the buttons on
     * return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // the slideshows are the paid part of the app
        boolean isExtraBundle = getSharedPreferences("PREFS_KIDS_ALPHABET", Context.MODE_PRIVATE)
            .getBoolean("IS_EXTRA_BUNDLE", false);
        // The flag defaults to false, so without a recorded purchase both slideshow buttons are
        // hidden.
        findViewById(R.id.btnSlideshowLetters).setVisibility(isExtraBundle ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnSlideshowSounds).setVisibility(isExtraBundle ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the exercise that the clicked button's tag names
     *
     * @param view - clicked button
     */
    public void exerciseClick(View view) {
        // Every button wired to this must carry a string tag: a null tag throws on equals.
        String exerciseTag = (String) view.getTag();
        Intent intent;
        if (exerciseTag.equals(getString(R.string.tag_exercise_slideshow_letters)) ||
            exerciseTag.equals(getString(R.string.tag_exercise_slideshow_sounds))) {
            intent = new Intent(this, LetterActivity.class);
            // -1 means no chosen letter; the slideshow starts from the first one.
            intent.putExtra("letter_tag", -1);
        } else {
            // The other exercises go through the alphabet so that a letter is chosen first.
            intent = new Intent(this, AlphabetActivity.class);
        }
        intent.putExtra("exercise_tag", exerciseTag);
        startActivity(intent);
    }
}
