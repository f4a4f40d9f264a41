// Stand-in for Baidu location SDK's BDLocationListener: receives each fix from LocationClient.
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);

    /** Wi-Fi hotspot notice of the real SDK; the stand-in never sends one. */
    void onConnectHotSpotMessage(String connectWifiMac, int hotSpotState);
}
