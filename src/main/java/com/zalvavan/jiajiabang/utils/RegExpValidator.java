/*
 * Whole-string pattern checks; both reject an empty string, and a null argument throws instead of
 * returning false.
 */
package com.zalvavan.jiajiabang.utils;

import java.util.regex.Pattern;

public class RegExpValidator {

    /**
     * 手机号: 1 开头的 11 位数字
     */
    public static boolean IsHandset(String str) {
        return Pattern.matches("^1\\d{10}$", str);
    }

    /**
     * 只含数字或字母
     */
    public static boolean IsNumOrLetter(String str) {
        return Pattern.matches("^[A-Za-z0-9]+$", str);
    }
}
