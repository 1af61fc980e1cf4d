package hints;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows hints as short toasts; a new hint replaces the one still on screen so that taps don't queue
 */
public class HintToaster {

    private final Activity activity;

    /**
     * Null until the first hint is shown.
     */
    private Toast toast;

    public HintToaster(Activity activity) {
        this.activity = activity;
    }

    public void show(int resId) {
        // Cancelling first makes the new hint appear at once instead of after the old one runs
        // out.
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(activity, resId, Toast.LENGTH_SHORT);
        toast.show();
    }
}
