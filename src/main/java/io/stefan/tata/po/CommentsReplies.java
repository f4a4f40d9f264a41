/*
 * Names the LeanCloud ForumCommentReplies class and the column keys of a reply: creator, content,
 * name and comment.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，ForumCommentReplies
public class CommentsReplies {
    public static String CLASS_NAME					= "ForumCommentReplies";
    public static String CREATER					= "creater";
    public static String CONTENT					= "content";
    public static String NAME					= "name";
    public static String COMMENT					= "comment";

}
