/*
 * Holds a circle's name, a count kept as a String, and the lcdList text, all read-only; parsing
 * lcdList into posts is up to whoever reads it.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

/**
 * 一个圈子(小区或家人)及其说说; lcdList 为 JSON 数组文本
 */
public class TalkInfoEntity extends HttpHandlerMessageBaseEntity {
    private String name;
    private String count;
    private String lcdList;

    public String getName() {
        return name;
    }

    public String getCount() {
        return count;
    }

    public String getLcdList() {
        return lcdList;
    }
}
