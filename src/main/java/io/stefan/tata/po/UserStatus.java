/*
 * Names the LeanCloud UserStatus class and its column keys for a status: creator, content, images,
 * location, push title and date, category, date type, merchant type, praise, state and active
 * flag.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，UserStatus
public class UserStatus {
    public static String CLASS_NAME					= "UserStatus";
    public static String CREATER					= "creater";
    public static String CONTENT					= "content"; //动态内容
    public static String IMAGES						= "images";
    public static String GEO						= "geo";
    public static String PUSH_TITLE						= "pushTitle";
    public static String PUSH_DATE						= "pushDate";
    public static String CATEGORY						= "category"; //服务类型，1=案件信息，2=服务信息，3=产业信息，4=解忧信息
    public static String DATE_TYPE						= "dateType";  // 1:签到/单笔；2:套餐；3:多次服务
    public static String MERCHANT_TYPE						= "merchantType"; //try：去色   first：红色
    public static String PRAISE						= "praise";
    public static String STATE						= "state";
    public static String ACTIVE						= "active";
    /**
     * Snake case, unlike the camel-case keys above; it holds the same string as Posts.IS_PRAISE.
     */
    public static String IS_PRAISE	                    = "is_praise";

}
