// Stand-in for AndroidPicker's City: a named city with its counties.
package cn.qqtheme.framework.entity;

import java.util.ArrayList;
import java.util.List;

public class City extends Area {

    private final List<County> counties = new ArrayList<>();

    public City(String areaName) {
        super(areaName);
    }

    /** The city's counties; add to it to fill the city. */
    public List<County> getCounties() {
        return counties;
    }
}
