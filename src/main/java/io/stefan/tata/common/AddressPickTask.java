/*
 * Loads a province, city and county tree from a bundled JSON asset off the main thread, then shows
 * an address picker over the given activity. doInBackground reads and parses the asset, and any
 * read or parse error becomes a null result. onPostExecute treats null the same as an empty list
 * and reports it through onAddressInitFailed. The hide flags and the callback must be set before
 * execute(), because onPostExecute applies them once when it builds the picker.
 */
package io.stefan.tata.common;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import cn.qqtheme.framework.entity.City;
import cn.qqtheme.framework.entity.County;
import cn.qqtheme.framework.entity.Province;
import cn.qqtheme.framework.picker.AddressPicker;

/**
 * 省市区选择：在后台线程读取 assets/area.json，读完后弹出省/市/区选择框。
 * area.json 为省份数组：[{"name": 省, "cities": [{"name": 市, "counties": [区, ...]}]}]
 */
public class AddressPickTask extends AsyncTask<Void, Void, ArrayList<Province>> {

    private static final String TAG = "AddressPickTask";
    private static final String AREA_FILE = "area.json";

    private final Activity activity;
    private Callback callback;
    /**
     * Both flags are copied into the picker only in onPostExecute, so changing them after the task
     * has finished has no effect.
     */
    private boolean hideProvince = false;
    private boolean hideCounty = false;

    public AddressPickTask(Activity activity) {
        this.activity = activity;
    }

    public void setHideProvince(boolean hideProvince) {
        this.hideProvince = hideProvince;
    }

    public void setHideCounty(boolean hideCounty) {
        this.hideCounty = hideCounty;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ArrayList<Province> doInBackground(Void... params) {
        try {
            return parse(readAsset());
        } catch (IOException | JSONException e) {
            // The exception is logged and swallowed, so returning null is the only failure signal
            // that reaches the main thread.
            Log.e(TAG, "load " + AREA_FILE, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Province> provinces) {
        // This runs on the main thread, and if the activity is already finishing, neither the
        // picker nor the failure callback fires.
        if (activity.isFinishing()) return;
        if (provinces == null || provinces.isEmpty()) {
            if (callback != null) callback.onAddressInitFailed();
            return;
        }
        AddressPicker picker = new AddressPicker(activity, provinces);
        picker.setHideProvince(hideProvince);
        picker.setHideCounty(hideCounty);
        picker.setOnAddressPickListener((province, city, county) -> {
            // The callback field is read when the user picks, not when the listener is built, so a
            // null callback simply drops the selection.
            if (callback != null) callback.onAddressPicked(province, city, county);
        });
        picker.show();
    }

    private String readAsset() throws IOException {
        try (InputStream in = activity.getAssets().open(AREA_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding happens once, after all the bytes are collected, so a multi-byte UTF-8
            // character split across two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        }
    }

    /**
     * getString and getJSONArray throw JSONException when a key is missing, so one province
     * without "cities" or one city without "counties" fails the whole file rather than being
     * skipped.
     */
    private static ArrayList<Province> parse(String json) throws JSONException {
        ArrayList<Province> provinces = new ArrayList<>();
        JSONArray provinceArray = new JSONArray(json);
        for (int i = 0; i < provinceArray.length(); i++) {
            JSONObject provinceObject = provinceArray.getJSONObject(i);
            Province province = new Province(provinceObject.getString("name"));
            JSONArray cityArray = provinceObject.getJSONArray("cities");
            for (int j = 0; j < cityArray.length(); j++) {
                JSONObject cityObject = cityArray.getJSONObject(j);
                City city = new City(cityObject.getString("name"));
                JSONArray countyArray = cityObject.getJSONArray("counties");
                for (int k = 0; k < countyArray.length(); k++) {
                    city.getCounties().add(new County(countyArray.getString(k)));
                }
                province.getCities().add(city);
            }
            provinces.add(province);
        }
        return provinces;
    }

    public interface Callback {
        void onAddressInitFailed();

        void onAddressPicked(Province province, City city, County county);
    }
}
