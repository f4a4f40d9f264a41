/* Stand-in for AndroidPicker's City entity (cn.qqtheme.framework.entity): a named city with its counties. */
package cn.qqtheme.framework.entity;

import java.util.ArrayList;

public class City {

    private final String areaName;
    private final ArrayList<County> counties = new ArrayList<>();

    public City(String areaName) {
        this.areaName = areaName;
    }

    public String getAreaName() {
        return areaName;
    }

    public ArrayList<County> getCounties() {
        return counties;
    }
}
