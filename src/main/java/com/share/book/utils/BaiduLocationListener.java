package com.share.book.utils;

import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.share.book.activity.ShareApplication;

public class BaiduLocationListener implements BDLocationListener {
    @Override
    public void onReceiveLocation(BDLocation location) {
        ShareApplication.latitude = location.d();
        ShareApplication.longitude = location.c();
        // Without n() the key is "未知". When m() equals n(), the key is n() plus o(); otherwise it
        // is m() plus n(), joined by a space.
        if (TextUtils.isEmpty(location.n())) {
            ShareApplication.sessionKey = "未知";
        } else {
            if (location.m().equals(location.n())) {
                ShareApplication.sessionKey = location.n() + " " + location.o();
            } else {
                ShareApplication.sessionKey = location.m() + " " + location.n();
            }
        }
    }

    @Override
    public void onConnectHotSpotMessage(String s, int i) {

    }
}
