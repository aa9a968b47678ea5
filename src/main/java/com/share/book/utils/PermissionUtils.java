/*
 * Static helpers around Android runtime permissions: a check before asking, a rationale test, and
 * a check of the grant results returned afterwards. All take varargs, so one call covers a whole
 * group of permissions.
 */
package com.share.book.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime-permission checks; below API 23 every permission counts as granted.
 */
public class PermissionUtils {

    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        for (String permission : permissions) {
            // One missing permission fails the whole set, while an empty argument list passes.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean shouldShowRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            // Returns true as soon as any one permission needs an explanation. An empty list gives
            // false.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    public static boolean verifyPermissions(int... grantResults) {
        // An empty result array, which Android delivers when a request is interrupted, counts as
        // refused rather than granted.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
