/*
 * Names the conversation class, with CLASS_NAME taken from the Java simple name "_Conversation",
 * and its short column keys c, m and lm.
 */
package io.stefan.tata.po;

public class _Conversation {
    public static String CLASS_NAME					= _Conversation.class.getSimpleName();
    public static final String UPDATED_AT							= "updatedAt"; 		//修改时间
    public static final String CREATER            							= "c";
    public static final String MEMBER            							= "m";
    public static final String LAST_MESSAGE_AT          					= "lm";				//最后一条消息发送的时间
}
