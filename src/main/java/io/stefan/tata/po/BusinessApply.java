/*
 * Names the LeanCloud BusinessApply class and the column keys of a business application: creator,
 * name, area, address, phone, brief, images and state.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，BusinessApply
public class BusinessApply {
    public static String CLASS_NAME					= "BusinessApply";
    public static String CREATER					= "creater";
    public static String NAME									= "name";
    public static String AREA									= "area";
    public static String ADDRESS									= "address";
    public static String PHONE									= "phone";
    public static String BRIEF									= "brief";
    public static String IMAGES						= "images";
    public static String STATE						= "state";
}
