/*
 * Names the LeanCloud SystemNotice class and its title and content keys.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，SystemNotice
public class SystemNotice {
    public static String CLASS_NAME					= "SystemNotice";
    public static String TITLE							= "title";          //  标题
    public static String CONTENT						= "content";        //  详情
}
