// Stand-in for the Baidu location SDK (a location device): one fix. A failed fix has both coordinates at
// Double.MIN_VALUE and no address, as the real SDK reports it.
package com.baidu.location;

public class BDLocation {
    private final double latitude, longitude;
    private final String province, city, district;

    BDLocation(double latitude, double longitude, String province, String city, String district) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.province = province;
        this.city = city;
        this.district = district;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }
}
