package com.share.book.utils;

import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.share.book.activity.ShareApplication;

public class BaiduLocationListener implements BDLocationListener {
    @Override
    public void onReceiveLocation(BDLocation location) {
        ShareApplication.latitude = location.getLatitude();
        ShareApplication.longitude = location.getLongitude();
        // Without getCity() the key is "未知". When getProvince() equals getCity(), the key is
        // getCity() plus getDistrict(); otherwise it is getProvince() plus getCity(), joined by a space.
        if (TextUtils.isEmpty(location.getCity())) {
            ShareApplication.sessionKey = "未知";
        } else {
            if (location.getProvince().equals(location.getCity())) {
                ShareApplication.sessionKey = location.getCity() + " " + location.getDistrict();
            } else {
                ShareApplication.sessionKey = location.getProvince() + " " + location.getCity();
            }
        }
    }

    @Override
    public void onConnectHotSpotMessage(String s, int i) {

    }
}
