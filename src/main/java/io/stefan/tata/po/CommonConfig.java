/*
 * Names the LeanCloud CommonConfig class and its legal-statement and privacy-policy column keys.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，CommonConfig
public class CommonConfig {
    public static String CLASS_NAME					= "CommonConfig";
    public static String LEGAL_STATEMENT							= "legalStatement"; //法律声明，富文本
    public static String PRIVACY_POLICY						= "privacyPolicy";  //隐私政策，富文本
}
