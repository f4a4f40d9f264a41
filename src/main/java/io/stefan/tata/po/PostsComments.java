/*
 * Names the LeanCloud ForumComments class and the column keys of a comment: creator, content, its
 * post and its replies.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，ForumComments
public class PostsComments {
    public static String CLASS_NAME					= "ForumComments";
    public static String CREATER					= "creater";
    public static String CONTENT					= "content";
    public static String POST		                = "post";
    public static String REPLIES		            = "replies";

}
