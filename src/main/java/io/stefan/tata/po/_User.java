/*
 * Names the LeanCloud _User class, with CLASS_NAME taken from the Java simple name, and its user
 * column keys; CreateAccountActivity stores the new UserDetail object under DETAIL.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，_User
public class _User {
    public static String CLASS_NAME					= _User.class.getSimpleName();

    public static String DETAIL							= "detail";			//详情
    public static String CLIENT_TYPE					= "clientType";		//	移动客户端
    public static String ACTIVE							= "active";		//	是否为活动会员
    public static String AUTH_LEVEL						= "authLevel";		//	认证状态, 0=未认证 1=身份认证 2=视频认证 3=商家认证
    public static String INVITATION_CODE				= "invitationCode";				//	邀请码，用于商家认证时填写
    public static String PERSON_AUTH_CODE				= "personAuth";
    public static String APP_VERSION					= "appVersion";
}
