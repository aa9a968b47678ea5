// Stand-in for Baidu Mobstat (analytics): the app reads nothing back, so each call does nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    /**
     * Records nothing here; Mobstat itself logs page visits.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(Context context, String pageName) {
    }

    public static void onPageEnd(Context context, String pageName) {
    }
}
