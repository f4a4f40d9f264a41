/*
 * Names the LeanCloud SystemHelp class and its question and answer keys.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，SystemHelp
public class SystemHelp {
    public static String CLASS_NAME					= "SystemHelp";
    public static String QUESTION							= "question"; // 问题
    public static String ANSWER								= "answer";		//		回答
}
