// Replacement of the Hyphenate (Easemob) IM SDK 3.2: the SDK's log helper, over android.util.Log.
package com.hyphenate.util;

import android.util.Log;

public class EMLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
