/*
 * Shows a long toast for a string resource. Each call makes a new toast, so messages queue instead
 * of replacing each other.
 */
package messages;

import android.app.Activity;
import android.widget.Toast;

/**
 * Displays messages to the user
 */
public class Messenger {

    private final Activity activity;

    public Messenger(Activity activity) {
        this.activity = activity;
    }

    public void show(int resId) {
        Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
    }
}
