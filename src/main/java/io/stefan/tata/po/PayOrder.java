/*
 * Names the LeanCloud PayOrder class and its column keys: creator, type, total, count, unit price,
 * order ID and order status.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，PayOrder
public class PayOrder {
    public static String CLASS_NAME					= "PayOrder";
    public static String CREATER					= "creater";
    public static String TYPE						= "type"; //1=商家认证
    public static String TOTAL						= "total"; //支付总价，单位为分（0.01元）
    public static String COUNT						= "count";
    public static String UNIT_PRICE					= "unitPrice";
    public static String ORDER_ID					= "orderId";
    public static String ORDER_STATUS				= "orderStatus";
}
