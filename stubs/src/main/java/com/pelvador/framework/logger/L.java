// Stand-in for the platform SDK's logger (com.pelvador.framework.logger.L): writes to
// android.util.Log.
package com.pelvador.framework.logger;

import android.util.Log;

public class L {
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
