package io.stefan.tata.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /**
     * 根据时间戳,输出指定格式的时间
     * @param timestamp 时间戳
     * @param strDateFormat 指定格式,如yyyy-MM-dd
     * @return 指定格式的时间
     */
    public static String getFormatTime(long timestamp, String strDateFormat) {
        // A new formatter is built on each call, so callers on different threads share no
        // formatter state.
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat, Locale.getDefault());
        Date date = new Date(timestamp);
        return sdf.format(date);
    }

    /**
     * 转换时间,返回与现在相比的时间描述
     * @param timestamp 时间戳
     * @return 时间描述
     */
    public static String convertTime(long timestamp) {
        String timeStr;
        // This value is in milliseconds. The gap below is divided by 1000 to get seconds.
        long currentMillis = System.currentTimeMillis();
        // A timestamp in the future gives a negative gap, which ends in "刚刚".
        long timeGap = (currentMillis - timestamp) / 1000;//与现在时间相差秒数
        // 31536000 is 365 days, 604800 is 7 days and 86400 is 1 day. The checks run from largest
        // to smallest and round down to a fixed label. For example, 4000s gives "1小时前" and exactly
        // 600s gives "刚刚".
        if (timeGap >= 31536000) {//当时间差大于等于1年,获得年月日
            timeStr = getFormatTime(timestamp, "yyyy年M月dd日 HH:mm");
        } else if (timeGap > 604800) {//当时间差大于1周,称1周前
            timeStr = "1周前";
        } else if (timeGap > 86400) {//当前时间差大于1天,称1天前
            timeStr = "1天前";
        } else if (timeGap > 21600) {//当前时间差大于6小时,称6小时前
            timeStr = "6小时前";
        } else if (timeGap > 10800) {//当前时间差大于3小时,称3小时前
            timeStr = "3小时前";
        } else if (timeGap > 7200) {//当前时间差大于2小时,称2小时前
            timeStr = "2小时前";
        } else if (timeGap > 3600) {//当前时间差大于1小时,称1小时前
            timeStr = "1小时前";
        } else if (timeGap > 1800) {//当前时间差大于30分钟,称30分钟前
            timeStr = "30分钟前";
        } else if (timeGap > 600) {//当前时间差大于10分钟,称10分钟前
            timeStr = "10分钟前";
        } else {//当前时间差少于10分钟,称刚刚
            timeStr = "刚刚";
        }
        return timeStr;
    }


    /**
     * 根据生日时间,获得年龄
     * @param birthDate 生日
     * @return 年龄
     */
    public static int getAge(Date birthDate) {
        Calendar cldBirth = Calendar.getInstance();
        cldBirth.setTimeInMillis(birthDate.getTime());

        Calendar cld = Calendar.getInstance();
        // Full years: one less while this year's birthday has not yet come. A null birthDate throws.
        int year = cld.get(Calendar.YEAR) - cldBirth.get(Calendar.YEAR);
        int month = cld.get(Calendar.MONTH) - cldBirth.get(Calendar.MONTH);
        if (month < 0 || month == 0 && cld.get(Calendar.DAY_OF_MONTH) < cldBirth.get(Calendar.DAY_OF_MONTH)) {
            year--;
        }
        return year;
    }
}
