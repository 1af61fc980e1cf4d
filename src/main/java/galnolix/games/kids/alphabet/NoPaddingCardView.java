/*
 * A CardView that turns on compat padding and then pulls each margin in by the extra padding it
 * adds, so the card's visible edge stays where the layout put it. The constructor configures the
 * card, and setLayoutParams shifts the margins whenever params are assigned.
 */
package galnolix.games.kids.alphabet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewGroupCompat;

/*-
 * CardView that compensates its compat padding with negative margins
 */
public class NoPaddingCardView extends CardView {

    public NoPaddingCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupCard();
    }

    private void setupCard() {
        // Lets activity transitions move the card as one unit.
        ViewGroupCompat.setTransitionGroup(this, true);
        setPreventCornerOverlap(false);
        setUseCompatPadding(true);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) params;
            // Padding minus content padding is the space compat padding adds. For example, padding
            // 12 and content padding 4 subtract 8, so a margin of 0 becomes -8.
            layoutParams.bottomMargin -= getPaddingBottom() - getContentPaddingBottom();
            layoutParams.leftMargin -= getPaddingLeft() - getContentPaddingLeft();
            layoutParams.rightMargin -= getPaddingRight() - getContentPaddingRight();
            layoutParams.topMargin -= getPaddingTop() - getContentPaddingTop();
        }
        super.setLayoutParams(params);
    }
}
