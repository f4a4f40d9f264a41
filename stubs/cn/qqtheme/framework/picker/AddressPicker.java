// Stand-in for AndroidPicker's AddressPicker: province, city and county wheels over the given
// lists, each wheel showing the areas of the one before it; 确定 reports the chosen three. A
// hidden province wheel keeps the first province; a hidden county wheel reports a null county,
// as does a city with no counties.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.view.View;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.qqtheme.framework.entity.Area;
import cn.qqtheme.framework.entity.City;
import cn.qqtheme.framework.entity.County;
import cn.qqtheme.framework.entity.Province;

/**
 * Province, city and county wheels are linked: turning a wheel refills the wheels after it from
 * the chosen province or city. The wheels here are platform NumberPickers, while AndroidPicker's
 * AddressPicker draws its own WheelView. 确定 reports the chosen areas to the listener, with the
 * county null when that wheel is hidden.
 */
public class AddressPicker extends ConfirmPicker {

    public interface OnAddressPickListener {
        void onAddressPicked(Province province, City city, County county);
    }

    private final List<Province> provinces;
    private boolean hideProvince;
    private boolean hideCounty;
    private OnAddressPickListener listener;
    private NumberPicker provinceWheel;
    private NumberPicker cityWheel;
    private NumberPicker countyWheel;

    public AddressPicker(Activity activity, ArrayList<Province> provinces) {
        super(activity);
        this.provinces = provinces;
    }

    public void setHideProvince(boolean hideProvince) {
        this.hideProvince = hideProvince;
    }

    public void setHideCounty(boolean hideCounty) {
        this.hideCounty = hideCounty;
    }

    public void setOnAddressPickListener(OnAddressPickListener listener) {
        this.listener = listener;
    }

    @Override
    protected View[] makeWheels() {
        provinceWheel = numberWheel();
        cityWheel = numberWheel();
        countyWheel = numberWheel();
        fill(provinceWheel, provinces);
        fill(cityWheel, cities());
        fill(countyWheel, counties());
        provinceWheel.setOnValueChangedListener((picker, oldVal, newVal) -> {
            fill(cityWheel, cities());
            fill(countyWheel, counties());
        });
        cityWheel.setOnValueChangedListener((picker, oldVal, newVal) -> fill(countyWheel, counties()));
        provinceWheel.setVisibility(hideProvince ? View.GONE : View.VISIBLE);
        countyWheel.setVisibility(hideCounty ? View.GONE : View.VISIBLE);
        return new View[]{provinceWheel, cityWheel, countyWheel};
    }

    /** Shows the names of areas on wheel, starting at the first. */
    private static void fill(NumberPicker wheel, List<? extends Area> areas) {
        String[] names = new String[Math.max(1, areas.size())];
        names[0] = "";
        for (int i = 0; i < areas.size(); i++) {
            names[i] = areas.get(i).getAreaName();
        }
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(names.length - 1);
        wheel.setDisplayedValues(names);
        wheel.setValue(0);
    }

    private static <T> T at(List<T> list, NumberPicker wheel) {
        return list.isEmpty() ? null : list.get(Math.min(wheel.getValue(), list.size() - 1));
    }

    private Province province() {
        return hideProvince ? (provinces.isEmpty() ? null : provinces.get(0)) : at(provinces, provinceWheel);
    }

    private List<City> cities() {
        Province province = province();
        return province != null ? province.getCities() : Collections.<City>emptyList();
    }

    private City city() {
        return at(cities(), cityWheel);
    }

    private List<County> counties() {
        City city = city();
        return city != null ? city.getCounties() : Collections.<County>emptyList();
    }

    @Override
    protected void onSubmit() {
        if (listener != null) {
            listener.onAddressPicked(province(), city(), hideCounty ? null : at(counties(), countyWheel));
        }
    }
}
