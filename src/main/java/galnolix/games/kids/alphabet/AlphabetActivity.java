/*
 * Shows a grid of the letters read by name from the string resources letter_1 through letter_33. A
 * tap starts LetterActivity with the exercise tag this screen received and the tapped letter's
 * 1-based number.
 */
package galnolix.games.kids.alphabet;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The alphabet: a tap on a letter opens its card in the exercise this screen was given
 */
public class AlphabetActivity extends AppCompatActivity {

    /**
     * Must match the number of letter_N string resources: a missing name makes getIdentifier
     * return 0, and getString then throws.
     */
    private static final int LETTER_COUNT = 33;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alphabet);
        ImmersiveMode.setImmersive(getWindow().getDecorView());
        // Forwarded unchanged to each letter, including null when the starting intent carries no
        // tag.
        final String exerciseTag = getIntent().getStringExtra("exercise_tag");

        List<String> letters = new ArrayList<>(LETTER_COUNT);
        for (int i = 1; i <= LETTER_COUNT; i++)
            letters.add(getString(getResources().getIdentifier("letter_" + i, "string", getPackageName())));

        GridView grid = findViewById(R.id.gvLetters);
        grid.setAdapter(new ArrayAdapter<>(this, R.layout.item_letter, letters));
        // The grid position is 0-based, so a tap on the fifth cell (position 4) sends letter_tag
        // 5.
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, LetterActivity.class);
            intent.putExtra("exercise_tag", exerciseTag);
            // LetterActivity numbers the letters from 1
            intent.putExtra("letter_tag", position + 1);
            startActivity(intent);
        });
    }
}
