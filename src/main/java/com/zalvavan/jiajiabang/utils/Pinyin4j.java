package com.zalvavan.jiajiabang.utils;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 取名字的拼音首字母, 用作通讯录的排序键。
 */
public class Pinyin4j {

    /**
     * Returns the upper-case first letter of the name's pinyin ("A" to "Z"). A name that does not
     * start with a letter or a Chinese character gets "~", which sorts after the letters and is
     * shown as "#".
     */
    public static String getAlpha(String name) {
        if (name == null || name.trim().length() == 0) {
            return "~";
        }
        char c = name.trim().charAt(0);
        String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
        if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
            c = pinyins[0].charAt(0);
        }
        c = Character.toUpperCase(c);
        if (c >= 'A' && c <= 'Z') {
            return String.valueOf(c);
        }
        return "~";
    }
}
