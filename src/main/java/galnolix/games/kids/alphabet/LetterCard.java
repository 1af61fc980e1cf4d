package galnolix.games.kids.alphabet;

import android.net.Uri;
import android.text.SpannableString;

class LetterCard {
    int index;
    String soundName;
    Uri imageUri;
    String title;
    SpannableString styledLabel;
    int colorRes;
    int iconRes;
}
