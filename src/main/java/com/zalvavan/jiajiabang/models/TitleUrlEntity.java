/*
 * Carries a title, a URL and a flag string as one object, with plain getters and setters and no
 * checks; every field stays null until it is set.
 */
package com.zalvavan.jiajiabang.models;

/**
 * JS 接口传给界面线程的标题、网址和标志(经 Message.obj)
 */
public class TitleUrlEntity {
    private String title;
    private String url;
    private String flag;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
