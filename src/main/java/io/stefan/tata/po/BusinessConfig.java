/*
 * Names the LeanCloud BusinessConfig class and its column keys, tied to one user through userId.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，BusinessConfig
public class BusinessConfig {
    public static String CLASS_NAME					= "BusinessConfig";
    public static String USER_ID								= "userId";
    public static String INVITATION_CODE					= "invitationCode";								//邀请码，用于商家认证时填写的邀请
    public static String VALID_UNTIL							= "validUntil"; //邀请码到期时间
    public static String PUSH_TIMES									= "pushTimes"; //邀请码使用的次数
}
