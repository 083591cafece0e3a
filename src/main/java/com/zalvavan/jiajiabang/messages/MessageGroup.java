package com.zalvavan.jiajiabang.messages;

import android.content.Context;
import android.text.TextUtils;

import com.zalvavan.jiajiabang.R;

import java.io.Serializable;

/**
 * groups 表的一行: 一个会话(单聊 chat 或群聊 group)
 */
public class MessageGroup implements Serializable {

    // SQLHelper 读取的列, 顺序同读取顺序
    public static final String[] fields = new String[]{"id", "name", "nick", "room_nick", "face", "content", "time",
            "type", "is_failure", "num", "position", "creator", "is_exit", "is_remind", "is_friends", "msg_type", "msg_bg"};

    public int id;

    public String name;// 对方或群的 JID 中 @ 前的部分

    public String nick;

    public String roomNick;// 群名称

    public String face;

    public String content;// 最后一条消息

    public long time;

    public String type;// chat 或 group

    public String msgType;// 最后一条消息的类型

    public int num;// 未读数

    public int pos;// 置顶位置

    public String creator;

    public boolean isFailure;

    public boolean isExit;

    public boolean isRemind;

    public boolean isFriends;

    public int msgBg;// 聊天背景, 0 为无

    // 显示的标题: 群名称, 其次昵称, 再次 name
    public String getDisplayNick() {
        if (!TextUtils.isEmpty(roomNick)) {
            return roomNick;
        }
        if (!TextUtils.isEmpty(nick)) {
            return nick;
        }
        return name;
    }

    // 系统消息或新闻会话
    public boolean isSys() {
        return UserMessage.UserMessageTypeSys.equals(msgType) || UserMessage.UserMessageTypeNews.equals(msgType);
    }

    // 可选的聊天背景, 下标即 msgBg, 0 为无背景
    public static final int[] BG_RES_IDS = new int[]{0, R.drawable.chat_bg_1, R.drawable.chat_bg_2, R.drawable.chat_bg_3, R.drawable.chat_bg_4};

    // 聊天背景的图片, 未知的 msgBg 为 0(无背景)
    public int getBgResId(Context context) {
        return msgBg > 0 && msgBg < BG_RES_IDS.length ? BG_RES_IDS[msgBg] : 0;
    }
}
