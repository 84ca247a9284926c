/*
 * Logs each message through android.util.Log at error level.
 */
package eyesight.hisense;

import android.util.Log;

class EyeLogger {

    public static void Log(String TAG, String LogMsg){
        Log.e(TAG, LogMsg);
    }
}
