/* Stand-in for AndroidPicker's Province entity (cn.qqtheme.framework.entity): a named province with its cities. */
package cn.qqtheme.framework.entity;

import java.util.ArrayList;

public class Province {

    private final String areaName;
    private final ArrayList<City> cities = new ArrayList<>();

    public Province(String areaName) {
        this.areaName = areaName;
    }

    public String getAreaName() {
        return areaName;
    }

    public ArrayList<City> getCities() {
        return cities;
    }
}
