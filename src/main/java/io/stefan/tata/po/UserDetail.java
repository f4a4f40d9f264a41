/*
 * Names the LeanCloud UserDetail class and its profile column keys; CreateAccountActivity fills
 * avatar, gender, name, birthday and userId, and queries name to reject a nickname already taken.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，UserDetail
public class UserDetail {
    public static String CLASS_NAME					= "UserDetail";
    public static String AVATAR							= "avatar";	//	头像
    public static String NAME								= "name";	//	昵称
    public static String GENDER						= "gender";	//	male或者female
    public static String ADDRESS						= "address";	//	出生地
    public static String ADDRESS2						= "address2";	//	出生地
    public static String BRIEF						    = "brief";	//	标签，文本信息
    public static String BIRTHDAY							= "birthday";	//		出生日期
    public static String USER_ID							= "userId";
    public static String PHONE								= "phone";

}
