/*
 * Names the LeanCloud PriceConfig class and its price keys for business service, video
 * authentication and ID-card authentication.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，PriceConfig
public class PriceConfig {
    public static String CLASS_NAME					= "PriceConfig";
    public static String BUSINESS_SERVICE			= "businessService";//	商家服务，单位为分（0.01元）
    public static String VIDEO_AUTH					= "videoAuth";		//	视频认证
    public static String ID_AUTH					= "idAuth";			//	身份证认证

}
