/*
 * Converts Chinese text to toneless lowercase pinyin with the pinyin4j library. It offers four
 * forms: the full spelling of a trimmed string, one uppercase index letter, the full spelling of
 * an untrimmed string, and a three-part array of full spelling, initials and a grouping letter.
 * Each method builds its own HanyuPinyinOutputFormat and, for a character with several readings,
 * keeps only the first reading returned. Characters that are not converted pass through unchanged,
 * and no state is shared between calls.
 */
package io.stefan.tata.util;

import android.text.TextUtils;

import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 功能描述： 拼音工具窜 <br>
 */

public class PinYinUtil {

    /**
     * @param inputString 输入的字符窜
     * @return 相对应的拼音小写
     */
    public static String getPingYin(String inputString) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        // 小写
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        // 无音标
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // v用v表示
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        // Leading and trailing whitespace is dropped before conversion; a null inputString throws
        // here.
        char[] input = inputString.trim().toCharArray();
        String output = "";

        try {
            for (char curChar : input) {
                // Only characters in U+4E00..U+9FA5 are looked up; digits, Latin letters and
                // punctuation are copied as they are, so "a张1" gives "azhang1".
                if (java.lang.Character.toString(curChar).matches("[\\u4E00-\\u9FA5]+")) {
                    String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(curChar, format);
                    output += pinyins[0];
                } else
                    output += java.lang.Character.toString(curChar);
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // On a format error the loop stops and the partly built output is still returned.
            e.printStackTrace();
        }
        return output;
    }

    /**
     * @param chinese 汉字
     * @return 首字母大写
     */
    public static String getFirstSpell(String chinese) {
        // Null and empty input both give an empty string without touching the library.
        if (TextUtils.isEmpty(chinese)) {
            return "";
        }
        StringBuilder pyBuilder = new StringBuilder();
        char[] array = chinese.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (char curChar : array) {
            // Any character above 128 goes to the library, and its first pinyin letter is appended
            // only when the lookup returns an array; ASCII characters are kept whole for the
            // filter below.
            if (curChar > 128) {
                try {
                    String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(curChar, defaultFormat);
                    if (pinyins != null) {
                        pyBuilder.append(pinyins[0].charAt(0));
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
            } else {
                pyBuilder.append(curChar);
            }
        }

        // \W strips everything except ASCII letters, digits and underscore, so "  ,b" becomes "b"
        // and the result is "B", while "1b" yields "1".
        String letters = pyBuilder.toString().replaceAll("\\W", "").trim();
        if (letters.isEmpty()) {
            return "";
        }
        return letters.substring(0, 1).
                toUpperCase(Locale.getDefault());
    }


    /**
     * 汉字转换全拼
     * @param chinese 汉字
     * @return 全拼
     */
    public static String getFullSpell(String chinese) {
        StringBuilder pyBuilder = new StringBuilder();
        // Unlike getPingYin, the input is not trimmed and the above-128 test replaces the CJK
        // range check; null input throws.
        char[] array = chinese.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (char curChar : array) {
            if (curChar > 128) {
                try {
                    String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(curChar, defaultFormat);
                    if (pinyins != null) {
                        pyBuilder.append(pinyins[0]);
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
            } else {
                pyBuilder.append(curChar);
            }
        }
        return pyBuilder.toString();
    }

    /**
     *
     * @param inputString 输入的字符窜
     * @return 小写拼音
     * @return [0]=全拼
     * @return [1]=简拼
     * @return [2]=首字母
     */
    public static String[] getHybridPinYinArray(String inputString) {
        // All three slots start empty so the += appends below build on "" rather than on "null".
        String[] pinyinArray = new String[3];
        for (int i = 0; i < pinyinArray.length; i++) {
            pinyinArray[i] = "";
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        // 小写
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        // 无音标
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // v用v表示
        format.setVCharType(HanyuPinyinVCharType.WITH_V);

        char[] input = inputString.trim().toCharArray();
        try {
            for (int i = 0; i < input.length; i++) {
                String strInput = java.lang.Character.toString(input[i]);
                // 中文
                if (strInput.matches("[\\u4E00-\\u9FA5]+")) {
                    String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(input[i], format);
                    pinyinArray[0] += pinyins[0];
                    // 汉字的第一个拼音的首字母
                    pinyinArray[1] += pinyins[0].charAt(0);
                    // Slot 2 is only written for the character at index 0, so it holds at most one
                    // character.
                    if (i == 0) {
                        pinyinArray[2] += pinyins[0].charAt(0);
                    }
                } else {//非中文
                    // Non-Chinese characters go into the full spelling but never into the
                    // initials, so "A张" gives "Azhang", "z" and "A".
                    pinyinArray[0] += strInput;
                    if (i == 0) {
                        pinyinArray[2] += strInput.charAt(0);
                    }
                }
            }

        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }

        // 首字母不是英文字母(或为空)时归为"#"
        int firstChar = pinyinArray[2].isEmpty() ? 0 : pinyinArray[2].charAt(0);
        // 65..90 and 97..122 are A–Z and a–z; an empty slot gives 0 and "1张" gives '1' (49), and
        // both become "#".
        if (firstChar < 65 || (firstChar > 90 && firstChar < 97) || firstChar > 122) {
            pinyinArray[2] = "#";
        }
        return pinyinArray;
    }

}
