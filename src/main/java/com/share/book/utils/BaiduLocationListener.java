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
        // Without getCity() the address is "未知". When getProvince() equals getCity(), it is
        // getCity() plus getDistrict(); otherwise it is getProvince() plus getCity(), joined by a space.
        if (TextUtils.isEmpty(location.getCity())) {
            ShareApplication.address = "未知";
        } else {
            if (location.getProvince().equals(location.getCity())) {
                ShareApplication.address = location.getCity() + " " + location.getDistrict();
            } else {
                ShareApplication.address = location.getProvince() + " " + location.getCity();
            }
        }
    }

    @Override
    public void onConnectHotSpotMessage(String s, int i) {

    }
}
