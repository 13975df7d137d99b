// Stand-in for the platform SDK's log manager logger (com.pelvador.logmanager.VLog): writes to
// android.util.Log.
package com.pelvador.logmanager;

import android.util.Log;

public class VLog {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
