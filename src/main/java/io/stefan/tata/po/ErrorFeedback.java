/*
 * Names the LeanCloud ErrorFeedback class and its creator and content column keys.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，ErrorFeedback
public class ErrorFeedback {
    public static String CLASS_NAME						= "ErrorFeedback";
    public static String CREATER							= "creater";    // 发起用户 User
    public static String CONTENT							= "content";    // 反馈内容
}
