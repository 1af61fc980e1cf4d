package galnolix.games.kids.alphabet;

import android.annotation.SuppressLint;
import android.view.View;

/**
 * Helper class used for putting an activity's window into sticky immersive mode
 */
class ImmersiveMode {
    /**
     * InlinedApi is suppressed because these flag constants are compiled in as plain ints, so the
     * call still builds for older API levels.
     */
    @SuppressLint("InlinedApi")
    static void setImmersive(View rootView) {
        // With no root view there is nothing to apply the flags to, so the UI is left unchanged.
        if (rootView == null) {
            return;
        }
        rootView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY        // sticky immersive mode so changes do not get cleared
                        | View.SYSTEM_UI_FLAG_FULLSCREEN              // hide status bar
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION         // hide nav bar
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );
    }
}
