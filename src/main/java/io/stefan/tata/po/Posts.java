/*
 * Names the LeanCloud ForumPosts class and its column keys for creator, images, title, content,
 * topic, praise, comment count, show type and active flag; IS_PRAISE is snake case, unlike the
 * rest.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，ForumPosts
public class Posts {
    public static String CLASS_NAME					= "ForumPosts";
    public static String CREATER					= "creater";
    public static String IMAGES						= "images";
    public static String TITLE						= "title";
    public static String CONTENT					= "content";
    public static String TOPIC					= "topic";
    public static String PRAISE					= "praise";
    public static String COMMENT_COUNT					= "commentCount";
    public static String SHOW_TYPE					= "showType";
    public static String ACTIVE					    = "active";
    public static String IS_PRAISE	        = "is_praise";

}
