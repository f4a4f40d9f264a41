/*
 * Checks nicknames against one precompiled pattern anchored at both ends. Null is rejected, "ab_1"
 * passes, and "a" or a name containing a space fails.
 */
package io.stefan.tata.util;

import java.util.regex.Pattern;

public class RegexUtil {
    /**
     * 昵称：2-16 位中文、英文字母、数字或下划线。
     */
    private static final Pattern NICKNAME = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z0-9_]{2,16}$");

    public static boolean checkNickname(String nickname) {
        return nickname != null && NICKNAME.matcher(nickname).matches();
    }
}
