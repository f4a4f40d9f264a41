/*
 * Stand-in for AndroidPicker's AddressPicker (cn.qqtheme.framework.picker): a dialog with a province, a city and
 * a county list side by side over the given provinces. Tapping a province or city refills the lists after it
 * (first entry chosen); "确定" reports the chosen province, city and county (county null when hidden or when
 * the city has none).
 */
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import cn.qqtheme.framework.entity.City;
import cn.qqtheme.framework.entity.County;
import cn.qqtheme.framework.entity.Province;

public class AddressPicker {

    public interface OnAddressPickListener {
        void onAddressPicked(Province province, City city, County county);
    }

    private final Activity activity;
    private final ArrayList<Province> provinces;
    private boolean hideProvince;
    private boolean hideCounty;
    private OnAddressPickListener onAddressPickListener;

    private ListView provinceList;
    private ListView cityList;
    private ListView countyList;

    public AddressPicker(Activity activity, ArrayList<Province> provinces) {
        this.activity = activity;
        this.provinces = provinces;
    }

    /** Hides the province list; the first province's cities are offered. */
    public void setHideProvince(boolean hideProvince) {
        this.hideProvince = hideProvince;
    }

    /** Hides the county list; the picked county is null. */
    public void setHideCounty(boolean hideCounty) {
        this.hideCounty = hideCounty;
    }

    public void setOnAddressPickListener(OnAddressPickListener listener) {
        this.onAddressPickListener = listener;
    }

    public void show() {
        LinearLayout lists = new LinearLayout(activity);
        lists.setOrientation(LinearLayout.HORIZONTAL);
        provinceList = addList(lists, !hideProvince);
        cityList = addList(lists, true);
        countyList = addList(lists, !hideCounty);

        provinceList.setOnItemClickListener((parent, view, position, id) -> fillCities());
        cityList.setOnItemClickListener((parent, view, position, id) -> fillCounties());
        List<String> names = new ArrayList<>();
        for (Province province : provinces) names.add(province.getAreaName());
        fill(provinceList, names);
        fillCities();

        new AlertDialog.Builder(activity)
                .setView(lists)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> pick())
                .show();
    }

    private ListView addList(LinearLayout parent, boolean visible) {
        ListView list = new ListView(activity);
        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        list.setVisibility(visible ? View.VISIBLE : View.GONE);
        int height = (int) (240 * activity.getResources().getDisplayMetrics().density);
        parent.addView(list, new LinearLayout.LayoutParams(0, height, 1));
        return list;
    }

    private static <T> T checked(ListView list, List<T> items) {
        int position = list.getCheckedItemPosition();
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    private Province selectedProvince() {
        return checked(provinceList, provinces);
    }

    private City selectedCity() {
        Province province = selectedProvince();
        return province == null ? null : checked(cityList, province.getCities());
    }

    private County selectedCounty() {
        City city = selectedCity();
        return hideCounty || city == null ? null : checked(countyList, city.getCounties());
    }

    private void fillCities() {
        List<String> names = new ArrayList<>();
        Province province = selectedProvince();
        if (province != null) {
            for (City city : province.getCities()) names.add(city.getAreaName());
        }
        fill(cityList, names);
        fillCounties();
    }

    private void fillCounties() {
        List<String> names = new ArrayList<>();
        City city = selectedCity();
        if (city != null) {
            for (County county : city.getCounties()) names.add(county.getAreaName());
        }
        fill(countyList, names);
    }

    /** Replaces a list's entries and chooses the first. */
    private void fill(ListView list, List<String> names) {
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, names));
        list.clearChoices();
        if (!names.isEmpty()) list.setItemChecked(0, true);
    }

    private void pick() {
        if (onAddressPickListener != null) {
            onAddressPickListener.onAddressPicked(selectedProvince(), selectedCity(), selectedCounty());
        }
    }
}
