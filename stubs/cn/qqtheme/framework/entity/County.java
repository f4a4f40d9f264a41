// Stand-in for AndroidPicker's County: a named county (district).
package cn.qqtheme.framework.entity;

public class County extends Area {

    public County(String areaName) {
        super(areaName);
    }
}
