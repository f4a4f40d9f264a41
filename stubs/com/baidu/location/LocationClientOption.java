// Stand-in for Baidu location SDK's LocationClientOption: the request settings. LocationClient
// reads the scan span and whether GPS may be used; the others are kept as given.
package com.baidu.location;

public class LocationClientOption {

    String prodName;
    boolean openGps;
    int scanSpan;
    boolean isNeedAddress;
    boolean needDeviceDirect;
    boolean isNeedLocationPoiList;

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** Milliseconds between fixes; below 1000 the client reports once per start. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
        this.needDeviceDirect = needDeviceDirect;
    }

    public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) {
        this.isNeedLocationPoiList = isNeedLocationPoiList;
    }
}
