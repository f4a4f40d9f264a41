/*
 * Names the ModuleConfig storage class and its idCardAppCode column key.
 */
package io.stefan.tata.po;

public class ModuleConfig {
    public static String CLASS_NAME					= "ModuleConfig";
    public static String ID_CARD_APP_CODE					= "idCardAppCode";

}
