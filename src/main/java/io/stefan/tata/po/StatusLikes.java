/*
 * Names the LeanCloud UserStatusLikes class, whose two keys link a user to a status.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，UserStatusLikes
public class StatusLikes {
    public static String CLASS_NAME					= "UserStatusLikes";
    public static String USER							= "user";
    public static String STATUS						= "status";
}
