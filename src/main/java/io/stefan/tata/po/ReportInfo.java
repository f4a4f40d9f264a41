/*
 * Names the LeanCloud ReportInfo class and its keys for the reporter, report type, status and the
 * reported post or user.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，ReportInfo
public class ReportInfo {
    public static String CLASS_NAME						= "ReportInfo";
    public static String CREATER							= "creater";    // 发起用户 User
    public static String TYPE							= "type";    // 已举报类型
    public static String STATUS							= "status";    // 状态：发出中，处理中，成功，无效
    public static String POST							= "post";    // 已举报动态
    public static String USER							= "user";    // 已举报用户
}
