// Stand-in for the debug log helper the app calls; no registry serves it. Writes to android.util.Log.
package lib.debug.log;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
