package galnolix.games.kids.alphabet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static helper for connectivity checks.
 */
class NetworkUtils {

    /**
     * Tests if device is connected to the Internet
     *
     * @return true if there is Internet, false otherwise
     */
    static boolean isOnline(Context context) {
        // This only reports whether an active network is connected, not whether a server is
        // reachable. A missing service counts as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
            Context.CONNECTIVITY_SERVICE);
        if(cm == null) return false;
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
