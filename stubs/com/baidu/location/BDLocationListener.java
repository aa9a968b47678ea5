// Stand-in for the Baidu location SDK (a location device): the listener that a fix is reported to.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);

    void onConnectHotSpotMessage(String wifiMac, int state);
}
