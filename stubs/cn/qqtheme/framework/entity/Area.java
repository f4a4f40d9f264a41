// Stand-in for AndroidPicker's area entity base: a named province, city or county.
package cn.qqtheme.framework.entity;

public abstract class Area {

    private final String areaName;

    protected Area(String areaName) {
        this.areaName = areaName;
    }

    public String getAreaName() {
        return areaName;
    }

    @Override
    public String toString() {
        return areaName;
    }
}
