// Stand-in for the Baidu location SDK: settings of a LocationClient.
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    String coorType = "gcj02";
    int scanSpan;
    boolean needAddress;

    /** true: GPS and network providers; false: network provider only. */
    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** Recorded only; the stand-in passes platform coordinates through unchanged. */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** Milliseconds between fixes; below 1000 means a single fix. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    /** Recorded only; the stand-in's BDLocation carries no address. */
    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}
