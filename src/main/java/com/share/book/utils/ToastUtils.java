/*
 * Shows toasts through one shared Toast object that is created on first use and reused afterwards.
 */
package com.share.book.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.share.book.activity.ShareApplication;

public class ToastUtils {
    private static Context context;
    private static Toast toast;

    public static Toast makeToastFromRes(int resId, int duration){
        String msg = "";
        // makeToastFromRes always passes the application context, so the stored context is set
        // before makeToast runs.
        context = ShareApplication.getAppContext();
        Resources res = context.getResources();
        if(res != null){msg =  res.getString(resId);}
        return makeToast(context, msg, duration);
    }

    @SuppressLint("ShowToast")
    public static Toast makeToast(Context internalContext, String msg, int duration) {
        // A Toast is created only when none exists yet; after that only the text changes, so the
        // duration and context of the first call stick: showLongToast after showToast still shows
        // a short toast.
        if(context == null || toast == null){
            context = internalContext;
            if(context != null){
                toast = Toast.makeText(context, msg, duration);
            }
        }else{
            toast.setText(msg);
        }
        return toast;
    }

    public static void showToastRes(int resId) {
        makeToastFromRes(resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String msg){
        makeToast(ShareApplication.getAppContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(String msg){
        makeToast(ShareApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
    }
}
