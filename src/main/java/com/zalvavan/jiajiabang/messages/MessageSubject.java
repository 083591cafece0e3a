package com.zalvavan.jiajiabang.messages;

import android.text.TextUtils;

import com.zalvavan.jiajiabang.models.UserEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每条 XMPP 消息的 subject: 发送者信息与消息类型, 以 JSON 传输
 */
public class MessageSubject {

    public String type = UserMessage.UserMessageTypeNormal;

    public String uid;

    public String nick;

    public String face;

    public String login;// 发送者的 XMPP 用户名

    public String groupNick;

    public String groupFace;

    public String news;

    public String delUser;// 被移出群的用户名

    public int msgId;

    public JSONObject bfdJson;// 好友/入群邀请的附加信息, 如 temp_id

    private String redContent;

    private String urlLink;

    public void setRedContent(String redContent) {
        this.redContent = redContent;
    }

    public void setUrlLink(String urlLink) {
        this.urlLink = urlLink;
    }

    public static MessageSubject fromUserEntity(UserEntity u) {
        MessageSubject subject = new MessageSubject();
        subject.uid = u.uid;
        subject.nick = u.nickname;
        subject.face = TextUtils.isEmpty(u.smallFace) ? u.face : u.smallFace;
        subject.login = u.username;
        return subject;
    }

    public static MessageSubject fromJson(String json) {
        MessageSubject subject = new MessageSubject();
        try {
            JSONObject jo = new JSONObject(json);
            subject.type = jo.optString("type", UserMessage.UserMessageTypeNormal);
            subject.uid = jo.optString("uid");
            subject.nick = jo.optString("nick");
            subject.face = jo.optString("face");
            subject.login = jo.optString("login");
            subject.groupNick = jo.optString("groupNick");
            subject.groupFace = jo.optString("groupFace");
            subject.news = jo.optString("news");
            subject.delUser = jo.optString("delUser");
            subject.msgId = jo.optInt("msgId");
            subject.bfdJson = jo.optJSONObject("bfd");
            subject.redContent = jo.optString("redContent");
            subject.urlLink = jo.optString("urlLink");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return subject;
    }

    // name、sendName 为发送者昵称, naturalname 为群名称, 接收方用于通知标题
    public String toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", type);
            jo.put("uid", uid);
            jo.put("nick", nick);
            jo.put("name", nick);
            jo.put("sendName", nick);
            jo.put("face", face);
            jo.put("login", login);
            jo.put("groupNick", groupNick);
            jo.put("naturalname", groupNick);
            jo.put("groupFace", groupFace);
            jo.put("news", news);
            jo.put("delUser", delUser);
            jo.put("msgId", msgId);
            jo.put("bfd", bfdJson);
            jo.put("redContent", redContent);
            jo.put("urlLink", urlLink);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }
}
