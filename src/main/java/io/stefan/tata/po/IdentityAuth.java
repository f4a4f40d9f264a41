/*
 * Names the LeanCloud IdentityAuth class and its column keys for creator, name, ID number, state
 * and linked order ID.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，IdentityAuth
public class IdentityAuth {
    public static String CLASS_NAME					= "IdentityAuth";
    public static String CREATER					= "creater";
    public static String NAME						= "name";
    public static String ID_NUMBER					= "idNumber"; //身份证号
    public static String STATE					= "state";
    public static String ORDER_ID					= "orderId";
}
