/*
 * Holds one letter card's color, word, image, title, styled label and sound resource ids.
 */
package galnolix.games.kids.alphabet;

import android.net.Uri;
import android.text.SpannableString;

class LetterCard {
    int letterColor;
    String word;
    Uri imageUri;
    String title;
    SpannableString styledLabel;
    int wordSoundRes;
    int letterSoundRes;
}
