/*
 * Names the LeanCloud ForumPostsLikes class, whose two keys link a user to a post.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，ForumPostsLikes
public class PostsLikes {
    public static String CLASS_NAME					= "ForumPostsLikes";
    public static String USER					    = "user";
    public static String POST		                = "post";
}
