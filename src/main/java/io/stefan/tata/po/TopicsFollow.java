/*
 * Names the LeanCloud ForumTopicsFollow class, whose two keys link a user to a topic.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，ForumTopicsFollow
public class TopicsFollow {
    public static String CLASS_NAME					= "ForumTopicsFollow";
    public static String USER							= "user";
    public static String TOPIC							= "topic";
}
