// Stand-in for the Baidu location SDK (a location device). start() reports, on the main looper, the fix given by the
// system properties location.lat, location.lng, location.province, location.city and location.district; without
// them it reports a failed fix, as the real SDK does when it cannot locate.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option;

    /**
     * The context is ignored in this stub, unlike the Baidu SDK, which uses it.
     */
    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    /**
     * Each call posts one fix read from system properties, not from any positioning source.
     */
    public void start() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BDLocation location = currentFix();
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    private BDLocation currentFix() {
        String lat = System.getProperty("location.lat"), lng = System.getProperty("location.lng");
        if (lat == null || lng == null) {
            return new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, null, null, null);
        }
        boolean address = option == null || option.needAddress;
        return new BDLocation(Double.parseDouble(lat), Double.parseDouble(lng),
                address ? System.getProperty("location.province") : null,
                address ? System.getProperty("location.city") : null,
                address ? System.getProperty("location.district") : null);
    }
}
