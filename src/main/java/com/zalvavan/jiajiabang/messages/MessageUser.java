package com.zalvavan.jiajiabang.messages;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * users 表的一行: 一个聊天对象
 */
public class MessageUser implements Serializable {

    // SQLHelper 读取的列, 顺序同读取顺序
    public static final String[] fields = new String[]{"name", "uid", "nick", "note", "face"};

    public String name;// 用户名(JID 中 @ 前的部分)

    public String uid;

    public String nickname;

    public String note;// 备注名

    public String face;

    // 显示名: 备注名, 其次昵称, 再次用户名
    public String getDisplayName() {
        if (!TextUtils.isEmpty(note)) {
            return note;
        }
        if (!TextUtils.isEmpty(nickname)) {
            return nickname;
        }
        return name;
    }
}
