/*
 * Names the LeanCloud VideoAuth class and its keys for creator, video, avatar, state and linked
 * order ID.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，VideoAuth
public class VideoAuth {
    public static String CLASS_NAME					= "VideoAuth";
    public static String CREATER					= "creater";
    public static String VIDEO						= "video";
    public static String AVATAR						= "avatar";
    public static String STATE						= "state";
    public static String ORDER_ID					= "orderId";
}
