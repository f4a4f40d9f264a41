/*
 * Keeps one shared Baidu location client that, once init has started it, reports a fix every five
 * seconds to an inner listener. The first accepted fix is stored as a LatLng in DataUtil's shared
 * instance, and a later accepted fix stops the client. close unregisters the listener and drops
 * the client, so a new init builds a fresh one.
 */
package io.stefan.tata.util;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;

public class BDLocationUtil {

    /**
     * Null before init and after close; close checks it, so calling close before init does
     * nothing.
     */
    private LocationClient mLocationClient;
    private BaiDuLocationListener mLocationListener;
    /**
     * Set by the first accepted fix and never reset here, so every later accepted fix, even after
     * a new init, only stops the client.
     */
    private boolean isLocationComplete;

    private static class SingletonHolder {
        private static final BDLocationUtil INSTANCE = new BDLocationUtil();
    }

    public static BDLocationUtil getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void init(Context context) {
        mLocationClient = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setProdName("io.stefan.tata");
        option.setOpenGps(true);
        // Interval between fixes in milliseconds, 5000 here; fixes keep arriving until the
        // listener or close stops the client.
        option.setScanSpan(5 * 1000);
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(true);
        option.setIsNeedLocationPoiList(true);

        mLocationClient.setLocOption(option);
        mLocationListener = new BaiDuLocationListener();
        mLocationClient.registerLocationListener(mLocationListener);
        mLocationClient.start();
    }

    public void close() {
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.unRegisterLocationListener(mLocationListener);
            mLocationClient.stop();
            mLocationListener = null;
            mLocationClient = null;
        }
    }

    private class BaiDuLocationListener implements BDLocationListener {

        /**
         * 定位成功或失败调用
         * @param location
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            int locType = location.getLocType();
            // Only these two location types count as a fix; any other type is ignored and the
            // client keeps running.
            if (locType == 161 || locType == 61) {
                if (!isLocationComplete) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    LatLng latLng = new LatLng(latitude, longitude);
                    DataUtil.getInstance().setLatLng(latLng);
                    isLocationComplete = true;
                } else {
                    // Reached on the second accepted fix, about one scan span after the first,
                    // which ends the periodic updates.
                    mLocationClient.stop();
                }
            }
        }

        /**
         * 连接WIFI热点且有认证方式时，回调此方法
         * @param connectWifiMac 要连接的点wifi热点的mac
         * @param hotSpotState BDLocation.BDLOCATION_AP_OFFLINE, 掉线 , BDLocation.BDLOCATION_AP_NO_AUTHENTICATION 无认证方式 ,BDLocation.BDLOCATION_AP_NEED_AUTHENTICATED 需要认证.
         */
        @Override
        public void onConnectHotSpotMessage(String connectWifiMac, int hotSpotState) {
        }

    }
}
