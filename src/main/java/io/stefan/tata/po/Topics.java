/*
 * Names the LeanCloud ForumTopics class and its keys for creator, icon, titles, order and access
 * by role and gender; FOLLOW_STATE and FOLLOW_ID use a snake-case topics_ prefix instead.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，ForumTopics
public class Topics {
    public static String CLASS_NAME					= "ForumTopics";
    public static String CREATER					= "creater";
    public static String ICON					= "icon";
    public static String TITLE					= "title";
    public static String SUB_TITLE					= "subTitle";
    public static String ORDER					= "order";
    public static String ACCESS_ROLES					= "accessRoles";
    public static String ACCESS_GENDER					= "accessGender";
    public static String FOLLOW_STATE = "topics_follow_state";
    public static String FOLLOW_ID = "topics_follow_id";
}
