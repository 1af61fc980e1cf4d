package galnolix.games.kids.alphabet;

import static org.junit.Assert.*;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void main() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(a.findViewById(R.id.fabReview));
    }
    @Test public void letter() {
        Intent i = new Intent().putExtra("exercise_tag", "exercise_letters").putExtra("letter_tag", 5);
        LetterActivity a = Robolectric.buildActivity(LetterActivity.class, i).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Дд", ((android.widget.TextView) a.findViewById(R.id.tvLetterBig)).getText().toString());
    }
    @Test public void settings() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }
}
