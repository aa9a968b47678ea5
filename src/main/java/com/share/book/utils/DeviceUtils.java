/*
 * Reads screen metrics and converts dp to pixels, builds a device identifier with fallbacks, and
 * probes the camera, WeChat payment support and status bar height. The camera, device id and
 * status bar lookups catch their own exceptions and fall back to false, the next id source or 0.
 */
package com.share.book.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.share.book.activity.ShareApplication;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;
import java.util.UUID;

public class DeviceUtils {
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        return dm.widthPixels;
    }

    public static int getScreenWidthFromContext(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);

        return dm.widthPixels;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10.5 dp at density 1.5 is
        // 15.75, plus 0.5 is 16.25, giving 16.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics()) + 0.5);
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        return dm.heightPixels;
    }

    /**
     * Fallback order: telephony device id, then "mac_" plus the Wi-Fi MAC, then a "uuid_" random
     * id stored under "device_id" so later calls return the same value. A telephony lookup that
     * throws (no phone permission) falls back the same way.
     */
    public static String getDeviceId() {
        String deviceId = null;
        try {
            deviceId = ((TelephonyManager) ShareApplication.getAppContext().getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE))
                    .getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (TextUtils.isEmpty(deviceId)) {
                // get mac
                String macAddr = ((WifiManager) ShareApplication.getAppContext().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()
                        .getMacAddress();
                if (TextUtils.isEmpty(macAddr)) {
                    // get local made deviceId
                    deviceId = SharedPrefs.getString("device_id");
                    if (TextUtils.isEmpty(deviceId)) {
                        deviceId = "uuid_" + UUID.randomUUID().toString();
                        SharedPrefs.putString("device_id", deviceId);
                    }
                } else {
                    deviceId = "mac_" + macAddr;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.w("test", "deviceID:" + deviceId);
        return deviceId;
    }

    // 系统相机是否可用
    public static boolean isCameraAvailable() {
        boolean available = true;
        Camera mCamera = null;
        try {
            // Opening camera 0 throws when it cannot be connected, for instance while another
            // client holds it; a successful open is released at once so the camera stays free.
            mCamera = Camera.open(0);
        } catch (Exception e) {
            available = false;
        }
        if (available && mCamera != null) {
            mCamera.release();
        }
        return available;
    }

    public static boolean isWeixinAvailable(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp("YOUR_WECHAT_APP_ID");
        // True only if WeChat is installed and its supported API level reaches the level the SDK
        // requires for payment.
        return api.isWXAppInstalled() && api.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT;
    }

    public static int getStatusBarHeight(Context mContext) {
        int result = 0;
        try {

            // Reads the status_bar_height resource id from the internal dimen class by reflection
            // and converts it to pixels; any failure leaves the result at 0.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            // An instance is created because Field.get takes one; the field value is the resource
            // id, parsed back through its string form.
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int resourceId = Integer.parseInt(field.get(obj).toString());
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
