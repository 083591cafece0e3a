/*
 * Models one chat message stored in the messages table: its type codes, column names and fields.
 * setShowType turns type, isSender and, for files, the "ext" value inside the JSON content into
 * the ShowType used for display. It must run after those fields are set, or showType stays at its
 * default. getFace picks the avatar string, from the app's current user for sent messages and from
 * `user` otherwise.
 */
package com.zalvavan.jiajiabang.messages;

import android.app.Activity;
import android.text.TextUtils;

import com.zalvavan.jiajiabang.CustomApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMessage {

    /**
     * The _my variants are for messages the local user sent. setShowType does not produce time or
     * sys.
     */
    public enum ShowType {
        time, text_tip, normal, normal_my, file_pic, file_pic_my, file_au, file_au_my, file_av, file_av_my, gps, gps_my, hello, hello_my, red, red_my, comment, news, sys
    }

    public static final String TABLE_NAME = "messages";

    public static final String UserMessageTypeNormal = "nml";
    public static final String UserMessageTypeRedPacket = "red";
    public static final String UserMessageTypeGroupAddMembers = "groupAdd";
    public static final String UserMessageTypeGroupDelMembers = "groupDel";
    public static final String UserMessageTypeGroupModifyName = "groupMod";
    public static final String UserMessageTypeInviteFriends = "bfd";
    public static final String UserMessageTypeInviteFriendsAgree = "yfm";
    public static final String UserMessageTypeInviteAlbum = "jin";
    public static final String UserMessageTypeInviteAlbumAgree = "ybm";
    public static final String UserMessageTypeComment = "alb";
    public static final String UserMessageTypeFile = "fil";
    public static final String UserMessageTypeNews = "new";
    public static final String UserMessageTypeGps = "gps";
    public static final String UserMessageTypeHello = "hello";
    public static final String UserMessageTypeSys = "sys";


    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_GROUP_NAME = "group_name";
    public static final String FIELD_IS_SENDER = "is_sender";//是否是发送者
    public static final String FIELD_TIME = "time";//消息时间
    public static final String FIELD_TYPE = "type";//消息类型
    public static final String FIELD_CONTENT = "content";
    public static final String FIELD_IS_FAILURE = "is_failure";//是否发送fail
    public static final String FIELD_OWNER = "owner";
    /**
     * Holds only five column names; is_sender, time, is_failure and owner are not in it.
     */
    public static final String[] fields = new String[]{FIELD_ID, FIELD_NAME, FIELD_CONTENT, FIELD_GROUP_NAME, FIELD_TYPE};

    public int id;// 消息 ID

    public String name;

    public String groupName;

    public boolean isSender;

    public long time;

    public String type = UserMessageTypeNormal;

    public String content;

    public boolean isFailure;

    public boolean isPlaying;//是否播放

    public MessageUser user;

    /**
     * Keeps its previous value whenever setShowType finds no matching case, for example for the
     * invite types bfd, yfm, jin and ybm, or for sys.
     */
    public ShowType showType = ShowType.normal;

    /**
     * Only assigns and never resets, so an unknown type, an unknown file ext or unparseable file
     * content leaves showType as it was.
     */
    public void setShowType() {
        if (UserMessageTypeNormal.equals(type)) {
            if (isSender) {
                showType = ShowType.normal_my;
            } else {
                showType = ShowType.normal;
            }
        } else if (UserMessageTypeGroupAddMembers.equals(type) ||
                UserMessageTypeGroupDelMembers.equals(type) ||
                UserMessageTypeGroupModifyName.equals(type)) {
            showType = ShowType.text_tip;
        } else if (UserMessageTypeNews.equals(type)) {
            showType = ShowType.news;
        } else if (UserMessageTypeRedPacket.equals(type)) {
            if (isSender) {
                showType = ShowType.red_my;
            } else {
                showType = ShowType.red;
            }
        } else if (UserMessageTypeComment.equals(type)) {
            showType = ShowType.comment;
        } else if (UserMessageTypeHello.equals(type)) {
            if (isSender) {
                showType = ShowType.hello_my;
            } else {
                showType = ShowType.hello;
            }
        } else if (UserMessageTypeFile.equals(type)) {
            // File content is a JSON object whose "ext" picks the kind. For example, {"ext":"aud"}
            // on a sent message gives file_au_my. Any other ext leaves showType unchanged.
            try {
                JSONObject jo = new JSONObject(content);
                String ext = jo.optString("ext", "");
                if ("pic".equals(ext)) {
                    if (isSender) {
                        showType = ShowType.file_pic_my;
                    } else {
                        showType = ShowType.file_pic;
                    }
                } else if ("aud".equals(ext)) {
                    if (isSender) {
                        showType = ShowType.file_au_my;
                    } else {
                        showType = ShowType.file_au;
                    }
                } else if ("mov".equals(ext)) {
                    if (isSender) {
                        showType = ShowType.file_av_my;
                    } else {
                        showType = ShowType.file_av;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (UserMessageTypeGps.equals(type)) {
            if (isSender) {
                showType = ShowType.gps_my;
            } else {
                showType = ShowType.gps;
            }
        }
    }

    /**
     * For a sent message, the app user's small face is used, falling back to the full face when
     * the small one is empty. For a received message, `user` must already be set, or the lookup
     * fails.
     */
    public String getFace(Activity act) {
        String faceStr;
        if (isSender) {
            CustomApplication app = (CustomApplication) act.getApplication();
            faceStr = app.user.smallFace;// 对外显示小头像
            if (TextUtils.isEmpty(faceStr))
                faceStr = app.user.face;
        } else {
            faceStr = user.face; // 消息对方的（外观）头像
        }
        return faceStr;
    }
}
