/*
 * Reports whether an active network is connected, by asking the ConnectivityManager of the given
 * context or of the application context.
 */
package com.share.book.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.share.book.activity.ShareApplication;

/**
 * Connectivity check. Fragments may call it before their context is set: a null context falls back to the application's.
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            context = ShareApplication.appContext;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both count as offline, so the method returns
        // false rather than throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
