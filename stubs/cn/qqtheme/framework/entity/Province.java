// Stand-in for AndroidPicker's Province: a named province with its cities.
package cn.qqtheme.framework.entity;

import java.util.ArrayList;
import java.util.List;

public class Province extends Area {

    private final List<City> cities = new ArrayList<>();

    public Province(String areaName) {
        super(areaName);
    }

    /** The province's cities; add to it to fill the province. */
    public List<City> getCities() {
        return cities;
    }
}
