/*
 * Names the LeanCloud ConversationBlackList class and its keys for creator, conversation ID and
 * user ID.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，ConversationBlackList
public class ConversationBlackList {
    public static String CLASS_NAME					= "ConversationBlackList";
    public static String CREATER					= "creater";
    public static String CONV_ID					= "convId";
    public static String USER_ID					= "userId";
}
