/*
 * Binds a chat conversation's message list to row layouts chosen per message type, and handles
 * taps on rows: friend-request answers, news links, avatars, resending failed messages and voice
 * playback. getView inflates one of several layouts from each message's showType and caches its
 * children in a ViewHolder kept as the view tag. It then fills those children, mostly from JSON
 * stored in message.content. Audio and video rows whose JSON has no "time" download the media on a
 * background thread and pass the local file to the Handler. The Handler writes the completed JSON
 * back through XHelperService and broadcasts a groupReceive intent with update extras. Playback,
 * read marks and invite answers also change per-message state and call notifyDataSetChanged so the
 * rows redraw.
 */
package com.zalvavan.jiajiabang.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.archive.PersonalProfileActivity;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.SLog;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter over the UserMessage rows held in the inherited dataSource. Each row's layout is
 * chosen by message.showType, with one view type per enum constant.
 */
public class UserMessagesAdapter extends DataAdapter<UserMessage> {

    /**
     * Owning screen. It supplies the layout inflater, resources, preferences and the current group
     * and user, and is the context for dialogs, broadcasts and activity starts.
     */
    UserMessagesActivity activity;

    /**
     * Sent as the "userId" form field when a friend request is answered.
     */
    String userId;

    /** 字体大小 */
    private int fontSize = 16;

    /**
     * Reads the "word_size" preference only here, so a later change shows only in a newly built
     * adapter. Value 1 gives 18 and 3 gives 14; 2 (the default) or any other value keeps 16. For
     * example, word_size 3 sets every normal text bubble to 14 sp.
     */
    public UserMessagesAdapter(UserMessagesActivity activity, String userId) {
        this.activity = activity;
        this.userId = userId;
        SharedPreferences sharedata = activity.getSharedPreferences("SharedPreferences", 0);
        int wordsize = sharedata.getInt("word_size", 2);
        if (wordsize == 1) {
            fontSize = 18;
        } else if (wordsize == 3) {
            fontSize = 14;
        }
    }

    /**
     * Child views of one inflated row. Only the fields that exist in the row's layout are filled;
     * the rest stay null. getItemViewType returns the showType ordinal, so a recycled view always
     * returns to a row of the same showType, and the fields the bind code uses for that type are
     * present.
     */
    class ViewHolder {

        TextView timeLabel;

        ImageView faceView;

        TextView nickName;

        TextView contentLabel;

        TextView commentLabel;

        ImageView contentImageView;

        /**
         * Four image slots of a news row, paired index by index with textViews.
         */
        ImageView[] imageViews;

        TextView[] textViews;

        /** 失败标志 */
        View failView;

        /** 音频 */
        TextView audioView;

        /**
         * Unread marker on received voice rows. It is set INVISIBLE, keeping its space, once the
         * content JSON has isReaded true.
         */
        ImageView audioReadingView;

        ImageView videoThumb;

        /**
         * Container of the accept and ignore controls. It is shown only on received normal rows
         * whose type is "bfd" or "jin".
         */
        View inviteView;

        View inviteAgreeView;

        View inviteIgnoreView;

        /**
         * Shows the outcome text once an invite's status is "1" or "2".
         */
        Button inviteValidView;
    }

    /**
     * Handles accept and ignore taps on an invite row; the tapped button's tag is the row position
     * set in getView. Only "bfd" messages send a request; for other types the JSON is built and
     * nothing more happens.
     */
    View.OnClickListener inviteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            // The tag holds an Integer; passing it through String.valueOf and Integer.valueOf
            // turns it back into an int position.
            int position = Integer.valueOf(String.valueOf(v.getTag()));
            String st = "";
            // Accept maps to "1" and ignore to "0". Any other view leaves st empty, which the next
            // block treats like ignore.
            if (viewId == R.id.inviteAgreeView) {
                st = "1";
            } else if (viewId == R.id.inviteIgnoreView) {
                st = "0";
            }
            final String status = st;
            String fromUid = "";
            // The position was taken when the row was bound, so it indexes dataSource as it stood
            // at that time.
            final UserMessage message = dataSource.get(position);
            JSONObject json = null;
            try {
                json = new JSONObject();
                fromUid = message.user.uid;
                // The stored JSON uses "2" for ignore, while the request below sends the raw "0";
                // getView renders "2" as the ignored label. Example: tapping ignore posts status
                // "0" and, on result code 30006, stores {"status":"2","isFriends":false}.
                if (status.equals("1")) {
                    json.put("status", "1");
                    json.put("isFriends", true);
                } else {
                    json.put("status", "2");
                    json.put("isFriends", false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final JSONObject jsonObject = json;
            // Posts fromId, status and userId as the verifyFamily request; the handler below
            // branches on the returned result code.
            if ("bfd".equals(message.type)) {
                HttpClientManager.postRequest(activity, "verifyFamily", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {

                    @Override
                    protected void handleMessage(HttpHandlerMessageBaseEntity entity) {
                        switch (entity.getResultCode()) {
                        // Shows the server message, then hands the activity to
                        // MessagesHelper.checkLogout.
                        case 30005:
                            MessageDialog.show(activity, entity.getResultMsg());
                            MessagesHelper.checkLogout(activity, "000001");
                            break;
                        // Writes the new status JSON into both the stored message and the
                        // in-memory message, so the next bind shows the outcome label instead of
                        // the buttons. It then informs the activity and any groupReceive
                        // receivers.
                        case 30006:
                            assert jsonObject != null;
                            String s = jsonObject.toString();
                            // The third argument carries the isFriends flag along with the new
                            // content.
                            XHelperService.getSHelper().updateMessageContent(message.id, s, jsonObject.optBoolean("isFriends"));
                            message.content = s;
                            notifyDataSetChanged();
                            activity.updateGroup(jsonObject.optBoolean("isFriends"));
                            Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
                            activity.sendBroadcast(intent);
                            CustomApplication application = (CustomApplication) activity.getApplication();
                            UserEntity fromUser = application.user;
                            // The chat packet is addressed through MessagesHelper.getAddress from
                            // message.name. It is sent only when the answer was accept, that is
                            // when isFriends is true.
                            org.jivesoftware.smack.packet.Message llmessage = new org.jivesoftware.smack.packet.Message(
                                    MessagesHelper.getAddress(message.name), org.jivesoftware.smack.packet.Message.Type.chat);
                            if (jsonObject.optBoolean("isFriends")) {
                                llmessage.setBody("我俩现在是好友了，现在开始聊聊天吧！");
                                // The sender identity comes from the logged-in user held by
                                // CustomApplication; subject type "yfm" accompanies the fixed
                                // greeting text.
                                MessageUser user = new MessageUser();
                                user.uid = fromUser.uid;
                                user.face = fromUser.face;
                                user.name = fromUser.username;
                                MessageSubject subject = new MessageSubject();
                                subject.uid = fromUser.uid;
                                subject.nick = fromUser.nickname;
                                subject.face = fromUser.smallFace;
                                subject.type = "yfm";
                                XHelperService.xHelper.sendChatBySystem(llmessage, subject, user);
                            }
                            break;
                        // Any other result code only shows the server message. The stored status
                        // stays "0", so the buttons remain on the row.
                        default:
                            MessageDialog.show(activity, entity.getResultMsg());
                            break;
                        }
                    }
                }, new String[] { "fromId", fromUid, "status", status, "userId", userId });
            }
        }
    };

    /**
     * Opens a news link. The URL is the tag set on each news slot's parent view in getView, and it
     * is empty when that slot had no entry.
     */
    View.OnClickListener newsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, NewsWebActivity.class);
            intent.putExtra("EXTRA_MESSAGE_URL", (String) v.getTag());
            activity.startActivity(intent);
        }
    };

    /**
     * Voice bubble tap. The tag is the UserMessage set during binding, so playback toggles for
     * that exact message.
     */
    View.OnClickListener audioListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            UserMessage message = (UserMessage) v.getTag();
            playMessageAudio(message);
        }
    };

    /**
     * Opens the profile screen for the avatar's MessageUser tag, passing uid, the name as
     * "tel_number", and a UserEntity built from the tag. setFaceView sets the tag only for
     * messages not sent by this user; with no tag, the profile screen starts without extras.
     */
    View.OnClickListener faceListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, PersonalProfileActivity.class);
            MessageUser messageUser = (MessageUser) v.getTag();
            if (messageUser != null) {
                intent.putExtra("uid", messageUser.uid);
                intent.putExtra("tel_number", messageUser.name);
                UserEntity user = new UserEntity();
                user.uid = messageUser.uid;
                user.nickname = messageUser.nickname;
                user.markName = messageUser.note;
                user.username = messageUser.name;
                user.smallFace = messageUser.face;
                intent.putExtra("CLICKED_USER", user);
            }
            activity.startActivity(intent);
        }
    };

    /**
     * Resends a failed outgoing message after the user confirms in a dialog. The group and user
     * are read from the activity when the failure mark is tapped, not when "是" is pressed.
     */
    View.OnClickListener failListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final UserMessage userMessage = (UserMessage) v.getTag();
            final MessageGroup group = activity.group;
            final MessageUser user = activity.user;
            new AlertDialog.Builder(activity).setTitle("提示").setMessage("是否重发该消息?")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                CustomApplication application = (CustomApplication) activity.getApplication();
                                UserEntity currentUser = application.user;
                                MessageSubject subject = MessageSubject.fromUserEntity(currentUser);
                                // Text, greeting and location messages are rebuilt as an XMPP
                                // packet and sent directly on the connection. File messages go
                                // through MessagesHelper.sendFile instead.
                                if ("nml".equals(userMessage.type)
                                        || "hello".equals(userMessage.type)
                                        || "gps".equals(userMessage.type)) {
                                    org.jivesoftware.smack.packet.Message message = null;
                                    // A "chat" group sends to a single address with Type.chat. A
                                    // "group" group sends to the group address with Type.groupchat
                                    // and adds the group nick to the subject. Any other group.type
                                    // leaves message null, and nothing is sent.
                                    if ("chat".equals(group.type)) {
                                        message = new org.jivesoftware.smack.packet.Message(MessagesHelper.getAddress(group.name),
                                                org.jivesoftware.smack.packet.Message.Type.chat);
                                    } else if ("group".equals(group.type)) {
                                        message = new org.jivesoftware.smack.packet.Message(MessagesHelper.getGroupAddress(group.name),
                                                org.jivesoftware.smack.packet.Message.Type.groupchat);
                                        subject.groupNick = group.getDisplayNick();
                                    }
                                    if (message != null) {
                                        subject.type = userMessage.type;
                                        // For location messages, the subject JSON gets the stored
                                        // "gps" object and msgId merged in, and the body is the
                                        // stored "content" string. Other types send the content as
                                        // the body and carry msgId inside the subject.
                                        if ("gps".equals(userMessage.type)) {
                                            JSONObject json = new JSONObject(userMessage.content);
                                            JSONObject gpsContent = json.optJSONObject("gps");
                                            String url = json.optString("content", "");
                                            JSONObject object = new JSONObject(subject.toJson());
                                            object.put("gps", gpsContent);
                                            object.put("msgId", userMessage.id);
                                            message.setSubject(object.toString());
                                            message.setBody(url);
                                        } else {
                                            message.setBody(userMessage.content);
                                            subject.msgId = userMessage.id;
                                            message.setSubject(subject.toJson());
                                        }
                                        // The packet gets a fresh id from the current time in
                                        // milliseconds; the stored message id still travels in the
                                        // subject as msgId.
                                        message.setPacketID(String.valueOf(System.currentTimeMillis()));
                                        XHelperService.xHelper.getConnection().sendPacket(message);
                                        // Clears the failure flag as soon as the packet is handed
                                        // to the connection, without waiting for any reply.
                                        XHelperService.xHelper.updateMessageFail(userMessage.id, false);
                                    }
                                } else if ("fil".equals(userMessage.type)) {
                                    JSONObject json = new JSONObject(userMessage.content);
                                    String url = json.optString("url", "");
                                    String ext = json.optString("ext", "");
                                    String time = json.optString("time", "");
                                    String thumbnail = json.optString("thumbnail", "");
                                    if ("pic".equals(ext)) {
                                        MessagesHelper.sendFile(activity, group, user, url.replaceAll("file://", ""), "pic", null, null,
                                                userMessage.id);
                                    } else if ("aud".equals(ext)) {
                                        MessagesHelper.sendFile(activity, group, user, url, "aud", time, null, userMessage.id);
                                    } else if ("mov".equals(ext)) {
                                        MessagesHelper.sendFile(activity, group, user, url, "mov", time, thumbnail, userMessage.id);
                                    }
                                }
                            } catch (Exception e) {
                                // A failure while parsing or sending is only printed; this method
                                // does not clear the failure flag in that case.
                                e.printStackTrace();
                            }
                        }
                    }).setNegativeButton("否", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    };

    /**
     * Receives downloaded media from the background threads started in getView. The Bundle carries
     * "type" ("au" or "av"), the local "file", "msgId" and the message's earlier "content" JSON.
     * That JSON gains url and time (plus a thumbnail for video) and is written back.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                Bundle bd = msg.getData();
                assert bd != null;
                String type = bd.getString("type");
                String file = bd.getString("file");
                int id = bd.getInt("msgId");
                String content = bd.getString("content");
                JSONObject json = new JSONObject(content);
                // For voice, the duration from MessagesHelper.getAmrDuration is divided by 1000
                // with integer division. For example, 4500 is stored as "4".
                if ("au".equals(type)) {
                    long time = MessagesHelper.getAmrDuration(new File(file));
                    json.put("url", file);
                    json.put("time", String.valueOf(time / 1000));
                    XHelperService.getSHelper().updateMessageContent(id, json.toString(), null);
                    // The broadcast names the message id and the activity's group, with
                    // EXTRA_MESSAGE_UPDATE true. The in-memory message is not changed here; the
                    // row only gains its time once the content is read again.
                    Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
                    intent.putExtra("EXTRA_MESSAGE_ID", id);
                    intent.putExtra("EXTRA_MESSAGE_GROUP_NAME", activity.group.name);
                    intent.putExtra("EXTRA_MESSAGE_UPDATE", true);
                    activity.sendBroadcast(intent);
                } else if ("av".equals(type)) {
                    // Video duration comes from preparing a MediaPlayer on the file; getDuration
                    // returns milliseconds. The finally block releases the player even when
                    // preparing throws.
                    MediaPlayer player = new MediaPlayer();
                    int time;
                    try {
                        player.setDataSource(file);
                        player.prepare();
                        time = player.getDuration();
                    } finally {
                        player.release();
                    }
                    // A frame is encoded into the JSON as "thumbnail" through
                    // MessagesHelper.encodeImage. The bitmap is recycled right after encoding, so
                    // it must not be used after this point.
                    Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(file, 3);
                    String thumbnail = MessagesHelper.encodeImage(videoThumbnail);
                    videoThumbnail.recycle();
                    json.put("url", file);
                    json.put("time", String.valueOf(time / 1000));
                    json.put("thumbnail", thumbnail);
                    XHelperService.getSHelper().updateMessageContent(id, json.toString(), null);
                    Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
                    intent.putExtra("EXTRA_MESSAGE_ID", id);
                    intent.putExtra("EXTRA_MESSAGE_GROUP_NAME", activity.group.name);
                    intent.putExtra("EXTRA_MESSAGE_UPDATE", true);
                    activity.sendBroadcast(intent);
                }
            } catch (Exception e) {
                // Any failure here (bad JSON, unreadable file, missing frame) is printed, and the
                // message keeps its missing time. The next bind of that row therefore starts
                // another download.
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds or reuses a row in two phases. If convertView is null, it inflates the layout for the
     * message's showType and gathers that layout's children into a new ViewHolder. It then binds
     * the message's data to those children.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        final UserMessage message = dataSource.get(position);
        final UserMessage.ShowType showType = message.showType;
        if (view == null) {
            viewHolder = new ViewHolder();
            // Time rows carry only a formatted time label.
            if (showType == UserMessage.ShowType.time) {
                view = activity.getLayoutInflater().inflate(R.layout.read_msg_time, null);
                assert view != null;
                viewHolder.timeLabel = (TextView) view.findViewById(R.id.messages_item_time);
            } else if (showType == UserMessage.ShowType.normal || showType == UserMessage.ShowType.normal_my) {
                // Received normal rows have the invite controls, and own rows have the failure
                // mark. The font size read in the constructor is applied only to these two types.
                if (showType == UserMessage.ShowType.normal) {
                    view = activity.getLayoutInflater().inflate(R.layout.read_msg_normal, null);
                    assert view != null;
                    viewHolder.inviteView = view.findViewById(R.id.inviteView);
                    viewHolder.inviteAgreeView = view.findViewById(R.id.inviteAgreeView);
                    viewHolder.inviteIgnoreView = view.findViewById(R.id.inviteIgnoreView);
                    viewHolder.inviteValidView = (Button) view.findViewById(R.id.inviteValidView);
                } else {
                    view = activity.getLayoutInflater().inflate(R.layout.read_msg_normal_my, null);
                    assert view != null;
                    viewHolder.failView = view.findViewById(R.id.messages_item_fail);
                }
                viewHolder.faceView = (ImageView) view.findViewById(R.id.messages_item_face);
                viewHolder.contentLabel = (TextView) view.findViewById(R.id.messages_item_content);
                // 调整字体大小
                viewHolder.contentLabel.setTextSize(fontSize);
            } else if (showType == UserMessage.ShowType.text_tip) {
                view = activity.getLayoutInflater().inflate(R.layout.read_msg_group_addmembers, null);
                assert view != null;
                viewHolder.contentLabel = (TextView) view.findViewById(R.id.messages_item_content);
            } else if (showType == UserMessage.ShowType.news) {
                view = activity.getLayoutInflater().inflate(R.layout.msg_item_news, null);
                // Uses four fixed slots. i advances after each text view, so each image and text
                // pair shares one index.
                viewHolder.imageViews = new ImageView[4];
                viewHolder.textViews = new TextView[4];
                assert view != null;
                int i = 0;
                viewHolder.imageViews[i] = (ImageView) view.findViewById(R.id.imageView1);
                viewHolder.textViews[i++] = (TextView) view.findViewById(R.id.textView1);
                viewHolder.imageViews[i] = (ImageView) view.findViewById(R.id.imageView2);
                viewHolder.textViews[i++] = (TextView) view.findViewById(R.id.textView2);
                viewHolder.imageViews[i] = (ImageView) view.findViewById(R.id.imageView3);
                viewHolder.textViews[i++] = (TextView) view.findViewById(R.id.textView3);
                viewHolder.imageViews[i] = (ImageView) view.findViewById(R.id.imageView4);
                viewHolder.textViews[i++] = (TextView) view.findViewById(R.id.textView4);
            } else if (showType == UserMessage.ShowType.comment) {
                view = activity.getLayoutInflater().inflate(R.layout.msg_item_comment, null);
                assert view != null;
                viewHolder.faceView = (ImageView) view.findViewById(R.id.messages_item_face);
                viewHolder.contentLabel = (TextView) view.findViewById(R.id.messages_item_content);
                viewHolder.commentLabel = (TextView) view.findViewById(R.id.messages_item_comment);
                viewHolder.contentImageView = (ImageView) view.findViewById(R.id.messages_imageView);
            } else if (showType == UserMessage.ShowType.hello || showType == UserMessage.ShowType.hello_my) {
                if (showType == UserMessage.ShowType.hello) {
                    view = activity.getLayoutInflater().inflate(R.layout.msg_hello, null);
                } else {
                    view = activity.getLayoutInflater().inflate(R.layout.msg_hello_my, null);
                    assert view != null;
                    viewHolder.failView = view.findViewById(R.id.messages_item_fail);
                }
                assert view != null;
                viewHolder.faceView = (ImageView) view.findViewById(R.id.messages_item_face);
                viewHolder.contentLabel = (TextView) view.findViewById(R.id.messages_item_content);
            } else if (showType == UserMessage.ShowType.file_pic || showType == UserMessage.ShowType.file_pic_my) {
                if (showType == UserMessage.ShowType.file_pic) {
                    view = activity.getLayoutInflater().inflate(R.layout.msg_file_pic, null);
                } else {
                    view = activity.getLayoutInflater().inflate(R.layout.msg_file_pic_my, null);
                    assert view != null;
                    viewHolder.failView = view.findViewById(R.id.messages_item_fail);
                }
                assert view != null;
                viewHolder.faceView = (ImageView) view.findViewById(R.id.messages_item_face);
                viewHolder.contentImageView = (ImageView) view.findViewById(R.id.messages_imageView);
            } else if (showType == UserMessage.ShowType.gps || showType == UserMessage.ShowType.gps_my) {
                if (showType == UserMessage.ShowType.gps) {
                    view = activity.getLayoutInflater().inflate(R.layout.msg_gps, null);
                } else {
                    view = activity.getLayoutInflater().inflate(R.layout.msg_gps_my, null);
                    assert view != null;
                    viewHolder.failView = view.findViewById(R.id.messages_item_fail);
                }
                assert view != null;
                viewHolder.faceView = (ImageView) view.findViewById(R.id.messages_item_face);
                viewHolder.contentLabel = (TextView) view.findViewById(R.id.messages_item_content);
            } else if (showType == UserMessage.ShowType.file_au || showType == UserMessage.ShowType.file_au_my) {
                if (showType == UserMessage.ShowType.file_au) {
                    view = activity.getLayoutInflater().inflate(R.layout.msg_audio, null);
                    assert view != null;
                    // Only received voice rows have the unread marker.
                    viewHolder.audioReadingView = (ImageView) view.findViewById(R.id.msg_audio_reading);
                } else {
                    view = activity.getLayoutInflater().inflate(R.layout.msg_audio_my, null);
                    assert view != null;
                    viewHolder.failView = view.findViewById(R.id.messages_item_fail);
                }
                viewHolder.audioView = (TextView) view.findViewById(R.id.msg_audio);
                viewHolder.faceView = (ImageView) view.findViewById(R.id.messages_item_face);
                viewHolder.contentLabel = (TextView) view.findViewById(R.id.messages_item_content);
                viewHolder.audioView.setLongClickable(true);
            } else if (showType == UserMessage.ShowType.file_av || showType == UserMessage.ShowType.file_av_my) {
                if (showType == UserMessage.ShowType.file_av) {
                    view = activity.getLayoutInflater().inflate(R.layout.msg_video, null);
                    assert view != null;
                } else {
                    view = activity.getLayoutInflater().inflate(R.layout.msg_video_my, null);
                    assert view != null;
                    viewHolder.failView = view.findViewById(R.id.messages_item_fail);
                }
                viewHolder.videoThumb = (ImageView) view.findViewById(R.id.msg_video_thumb);
                viewHolder.faceView = (ImageView) view.findViewById(R.id.messages_item_face);
                viewHolder.contentLabel = (TextView) view.findViewById(R.id.messages_item_content);
            }
            assert view != null;
            // The holder is stored in the view tag, so a recycled view skips every findViewById
            // call.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Binding phase: each branch reads the same message and uses only the holder fields its
        // layout filled.
        if (showType == UserMessage.ShowType.time) {
            viewHolder.timeLabel.setText(MessagesHelper.getUserMessagesListTime(message.time));
        } else if (showType == UserMessage.ShowType.normal || showType == UserMessage.ShowType.normal_my) {
            if (showType == UserMessage.ShowType.normal_my) {
                // Own text goes through the emoji helper, and the failure mark follows
                // message.isFailure.
                viewHolder.failView.setVisibility(message.isFailure ? View.VISIBLE : View.GONE);
                MessagesHelper.setEmojiTextView(activity, viewHolder.contentLabel, message.content);
            } else {
                // Friend request rows ("bfd") choose their controls from the content JSON's
                // "status". "0" shows accept and ignore, tagged with the row position; "1" and "2"
                // hide them and show the outcome text. Any other status leaves the controls as the
                // recycled view last had them.
                if ("bfd".equals(message.type)) {
                    viewHolder.inviteView.setVisibility(View.VISIBLE);
                    viewHolder.inviteView.setLongClickable(true);
                    String status = "";
                    JSONObject json = null;
                    viewHolder.contentLabel.setText("");
                    try {
                        json = new JSONObject(message.content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The label is fixed text for this type; the JSON supplies only the status.
                    viewHolder.contentLabel.setText("申请成为您的好友");
                    status = json.optString("status", "");
                    if (status.equals("0")) {
                        viewHolder.inviteAgreeView.setTag(position);
                        viewHolder.inviteIgnoreView.setTag(position);
                        viewHolder.inviteAgreeView.setOnClickListener(inviteListener);
                        viewHolder.inviteIgnoreView.setOnClickListener(inviteListener);
                        viewHolder.inviteAgreeView.setVisibility(View.VISIBLE);
                        viewHolder.inviteIgnoreView.setVisibility(View.VISIBLE);
                        viewHolder.inviteValidView.setVisibility(View.GONE);
                    } else if (status.equals("1") || status.equals("2")) {
                        viewHolder.inviteAgreeView.setVisibility(View.GONE);
                        viewHolder.inviteIgnoreView.setVisibility(View.GONE);
                        viewHolder.inviteValidView.setVisibility(View.VISIBLE);
                        viewHolder.inviteValidView.setText((status.equals("1") ? "已通过验证" : "已忽略"));
                    }
                } else if ("jin".equals(message.type)) {
                    viewHolder.inviteView.setVisibility(View.VISIBLE);
                    viewHolder.inviteView.setLongClickable(true);
                    String status = "";
                    JSONObject json = null;
                    viewHolder.contentLabel.setText("");
                    try {
                        json = new JSONObject(message.content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    viewHolder.contentLabel.setText(json.optString("groupcontent"));
                    status = json.optString("status", "");
                    if (status.equals("0")) {
                        viewHolder.inviteAgreeView.setTag(position);
                        viewHolder.inviteIgnoreView.setTag(position);
                        viewHolder.inviteAgreeView.setOnClickListener(inviteListener);
                        viewHolder.inviteIgnoreView.setOnClickListener(inviteListener);
                        viewHolder.inviteAgreeView.setVisibility(View.VISIBLE);
                        viewHolder.inviteIgnoreView.setVisibility(View.VISIBLE);
                        viewHolder.inviteValidView.setVisibility(View.GONE);
                    } else if (status.equals("1") || status.equals("2")) {
                        viewHolder.inviteAgreeView.setVisibility(View.GONE);
                        viewHolder.inviteIgnoreView.setVisibility(View.GONE);
                        viewHolder.inviteValidView.setVisibility(View.VISIBLE);
                        viewHolder.inviteValidView.setText((status.equals("1") ? "已同意" : "已忽略"));
                    }
                } else {
                    // Plain received text hides the invite area, which a recycled invite row may
                    // have left visible.
                    viewHolder.inviteView.setVisibility(View.GONE);
                    MessagesHelper.setEmojiTextView(activity, viewHolder.contentLabel, message.content);
                }
            }
            setFaceView(message, viewHolder.faceView);
        } else if (showType == UserMessage.ShowType.text_tip) {
            viewHolder.contentLabel.setText(message.content);
        } else if (showType == UserMessage.ShowType.news) {
            // Invalid JSON falls back to an empty array, which blanks all four slots.
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(message.content);
            } catch (Exception e) {
                jsonArray = new JSONArray();
                e.printStackTrace();
            }
            int size = jsonArray.length();
            // Slots beyond the array's length get an empty image, title and url, so a recycled row
            // with fewer entries shows blanks instead of old news. Example: a 2-entry array fills
            // slots 0 and 1 and blanks slots 2 and 3.
            for (int i = 0; i < 4; i++) {
                JSONObject json;
                String image = "";
                String title = "";
                String url = "";
                if (size > i) {
                    try {
                        json = jsonArray.getJSONObject(i);
                        image = json.optString("pic", "");
                        title = json.optString("title", "");
                        url = json.optString("url", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ImageLoader.getInstance().displayImage(image, viewHolder.imageViews[i]);
                SLog.i("图片1===", image);
                viewHolder.textViews[i].setText(title);
                // The click target is the image's parent, so tapping anywhere in the slot opens
                // the link.
                View parentView = (View) viewHolder.imageViews[i].getParent();
                assert parentView != null;
                parentView.setClickable(true);
                parentView.setTag(url);
                parentView.setOnClickListener(newsListener);
            }
        } else if (showType == UserMessage.ShowType.comment) {
            // Comment rows read "content" for the main label, and the "alb" object for the comment
            // text and a rounded image from "imgUrl". A JSONException clears the comment text and
            // the image.
            try {
                JSONObject json = new JSONObject(message.content);
                viewHolder.contentLabel.setText(json.optString("content", ""));
                JSONObject commentJson = json.optJSONObject("alb");
                MessagesHelper.setEmojiTextView(activity, viewHolder.commentLabel, commentJson.optString("content", ""));
                int radius = activity.getResources().getDimensionPixelSize(R.dimen.message_face_corner);
                ImageLoader.getInstance().displayImage(commentJson.optString("imgUrl", ""), viewHolder.contentImageView,
                        new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(radius)).build());
            } catch (JSONException e) {
                viewHolder.commentLabel.setText("");
                viewHolder.contentImageView.setImageBitmap(null);
                e.printStackTrace();
            }
            setFaceView(message, viewHolder.faceView);
        } else if (showType == UserMessage.ShowType.hello || showType == UserMessage.ShowType.hello_my) {
            Drawable drawable = null;
            // GREETINGS maps the content key to a pair. Index 0 is a drawable resource id held as
            // text, and index 1 is the greeting text. An unknown key gives an empty label and no
            // drawable.
            String[] values = IConstants.GREETINGS.get(message.content);
            if (values != null) {
                drawable = activity.getResources().getDrawable(Integer.valueOf(values[0]));
                viewHolder.contentLabel.setText(values[1]);
            } else {
                viewHolder.contentLabel.setText("");
            }
            // The greeting icon sits to the right of own bubbles and to the left of received ones.
            if (showType == UserMessage.ShowType.hello_my) {
                viewHolder.failView.setVisibility(message.isFailure ? View.VISIBLE : View.GONE);
                viewHolder.contentLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            } else {
                viewHolder.contentLabel.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
            setFaceView(message, viewHolder.faceView);
        } else if (showType == UserMessage.ShowType.file_pic || showType == UserMessage.ShowType.file_pic_my) {
            try {
                JSONObject json = new JSONObject(message.content);
                // optString without a fallback returns an empty string when "url" is missing.
                String url = json.optString("url");
                if (showType == UserMessage.ShowType.file_pic_my) {
                    viewHolder.failView.setVisibility(message.isFailure ? View.VISIBLE : View.GONE);
                }
                // resetViewBeforeLoading clears a recycled view's old picture while the new one
                // loads. Memory and disc caching avoid fetching again as rows scroll back into
                // view.
                DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true).cacheInMemory(true).resetViewBeforeLoading(true)
                        .build();
                SLog.i("图片2===", url);
                ImageLoader.getInstance().displayImage(url, viewHolder.contentImageView, options, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Rounds the loaded picture's corners. The bitmap is read back from the
                        // ImageView and is skipped when its width or height is zero.
                        ImageView imageView = (ImageView) view;
                        BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();
                        assert bd != null;
                        Bitmap bm = bd.getBitmap();
                        if (bm.getWidth() > 0 && bm.getHeight() > 0) {
                            int radius = activity.getResources().getDimensionPixelSize(R.dimen.message_face_corner2);
                            imageView.setImageBitmap(MessagesHelper.toRoundCorner(bm, radius));
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            setFaceView(message, viewHolder.faceView);
        } else if (showType == UserMessage.ShowType.gps || showType == UserMessage.ShowType.gps_my) {
            try {
                if (showType == UserMessage.ShowType.gps_my) {
                    viewHolder.failView.setVisibility(message.isFailure ? View.VISIBLE : View.GONE);
                }
                // The label shows the location JSON's "content" string.
                JSONObject json = new JSONObject(message.content);
                viewHolder.contentLabel.setText(json.optString("content", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
            setFaceView(message, viewHolder.faceView);
        } else if (showType == UserMessage.ShowType.file_au || showType == UserMessage.ShowType.file_au_my) {
            try {
                final JSONObject json = new JSONObject(message.content);
                if (showType == UserMessage.ShowType.file_au_my) {
                    viewHolder.failView.setVisibility(message.isFailure ? View.VISIBLE : View.GONE);
                } else {
                    // For received voice, the unread marker shows until isReaded is true in the
                    // JSON; playMessageAudio sets that flag.
                    boolean isReaded = json.optBoolean("isReaded", false);
                    viewHolder.audioReadingView.setVisibility(isReaded ? View.INVISIBLE : View.VISIBLE);
                }
                // Widths below are in dp, scaled by screen density into pixels.
                float factor = activity.getResources().getDisplayMetrics().density;
                // This is empty when "time" is absent, which selects the download branch below.
                String time = json.optString("time");
                viewHolder.audioView.setClickable(true);
                viewHolder.audioView.setOnClickListener(audioListener);
                // The message becomes the tag that audioListener reads.
                viewHolder.audioView.setTag(message);
                if (!TextUtils.isEmpty(time)) {
                    // Bubble width grows by 6 dp per second and is kept between 60 and 200 dp.
                    // Example: time "5" gives 30, raised to 60; "20" gives 120; "40" gives 240,
                    // cut to 200. Each result is multiplied by the density.
                    viewHolder.audioView.getLayoutParams().width = (int) (factor * (Math.min(200, Math.max(60, Integer.valueOf(time) * 6))));
                    viewHolder.contentLabel.setText(time + "″");
                    // The selected state follows isPlaying. While selected, the current frame of
                    // the bubble's state-list drawable is an AnimationDrawable, which is started.
                    // Own messages use the right-hand drawable (index 2), received ones the left
                    // (index 0).
                    viewHolder.audioView.setSelected(message.isPlaying);
                    if (viewHolder.audioView.isSelected()) {
                        StateListDrawable drawable;
                        if (message.isSender) {
                            drawable = (StateListDrawable) viewHolder.audioView.getCompoundDrawables()[2];
                        } else {
                            drawable = (StateListDrawable) viewHolder.audioView.getCompoundDrawables()[0];
                        }
                        AnimationDrawable ad = ((AnimationDrawable) drawable.getCurrent());
                        ad.start();
                    }
                } else {
                    // No time means the handler has not yet recorded a downloaded file. The row
                    // shows the minimum width, clears the label, and downloads the .amr on a
                    // background thread for the handler to finish.
                    viewHolder.audioView.getLayoutParams().width = (int) (factor * 60);
                    viewHolder.audioView.setSelected(false);
                    viewHolder.contentLabel.setText("");
                    final String url = json.optString("url");
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // HttpGet.get returns the local path. An empty result posts nothing,
                            // so the row stays without a time. message.id and message.content are
                            // captured from this bind.
                            String file = HttpGet.get(url, "amr", activity);
                            if (!TextUtils.isEmpty(file)) {
                                Message msg = new Message();
                                Bundle bd = new Bundle();
                                bd.putString("file", file);
                                bd.putInt("msgId", message.id);
                                bd.putString("content", message.content);
                                bd.putString("type", "au");
                                msg.setData(bd);
                                handler.sendMessage(msg);
                            }
                        }
                    }).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            setFaceView(message, viewHolder.faceView);
        } else if (showType == UserMessage.ShowType.file_av || showType == UserMessage.ShowType.file_av_my) {
            try {
                final JSONObject json = new JSONObject(message.content);
                if (showType == UserMessage.ShowType.file_av_my) {
                    viewHolder.failView.setVisibility(message.isFailure ? View.VISIBLE : View.GONE);
                }
                String time = json.optString("time");
                if (!TextUtils.isEmpty(time)) {
                    viewHolder.contentLabel.setText(time + "″");
                    int radius = activity.getResources().getDimensionPixelSize(R.dimen.message_face_corner);
                    // The thumbnail is the string the handler stored through encodeImage. If it
                    // cannot be decoded the view is cleared, so a recycled row does not show
                    // another video's frame.
                    Bitmap bitmap = MessagesHelper.decodedImage(json.optString("thumbnail", ""));
                    if (bitmap != null) {
                        viewHolder.videoThumb.setImageBitmap(MessagesHelper.toRoundCorner(bitmap, radius));
                    } else {
                        viewHolder.videoThumb.setImageBitmap(null);
                    }
                } else {
                    // Video uses the same download path with "mp4" and clears any recycled
                    // thumbnail in the meantime.
                    viewHolder.contentLabel.setText("");
                    viewHolder.videoThumb.setImageBitmap(null);
                    final String url = json.optString("url");
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            String file = HttpGet.get(url, "mp4", activity);
                            if (!TextUtils.isEmpty(file)) {
                                Message msg = new Message();
                                Bundle bd = new Bundle();
                                bd.putString("file", file);
                                bd.putInt("msgId", message.id);
                                bd.putString("content", message.content);
                                bd.putString("type", "av");
                                msg.setData(bd);
                                handler.sendMessage(msg);
                            }
                        }
                    }).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            setFaceView(message, viewHolder.faceView);
        }

        // Only layouts with a failure mark fill failView. For those rows, each bind points the tag
        // at the current message, so a resend acts on the right one.
        if (viewHolder.failView != null) {
            viewHolder.failView.setTag(message);
            viewHolder.failView.setOnClickListener(failListener);
        }

        return view;
    }

    /**
     * Shows the sender's avatar for a row and wires its click. The face string comes from
     * message.getFace; an empty string falls back to the default drawable.
     */
    private void setFaceView(UserMessage message, final ImageView faceView) {
        String face = message.getFace(activity);
        if (TextUtils.isEmpty(face)) {
            faceView.setImageResource(R.drawable.zcdl_queshengtouxiang);
        } else {
            SLog.i("图片3", face);
            // The URL is built by Constants.getUserPhoto_xx. Whether the load fails, completes or
            // is cancelled, the corners are rounded again on whatever drawable the view then
            // holds.
            ImageLoader.getInstance().displayImage(Constants.getUserPhoto_xx(face), faceView, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    setFaceCorner(faceView);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    setFaceCorner(faceView);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    setFaceCorner(faceView);
                }
            });
        }
        // Only messages from others get a MessageUser tag. "sys" messages get no click listener;
        // all others open the profile.
        if (!message.isSender) {
            faceView.setTag(message.user);
        }
        if (!"sys".equals(message.type)) {
            faceView.setOnClickListener(faceListener);
        }
        // Rounds the drawable the view holds right now, either the default image or a recycled
        // view's previous one, before any asynchronous load finishes.
        setFaceCorner(faceView);
    }

    /**
     * Replaces the view's image with a rounded copy of its current bitmap, using the
     * message_face_corner1 dimension as the radius. The view must hold a BitmapDrawable at the
     * moment of the call.
     */
    private void setFaceCorner(ImageView faceView) {
        BitmapDrawable bd = (BitmapDrawable) faceView.getDrawable();
        assert bd != null;
        Bitmap bm = bd.getBitmap();
        int radius = activity.getResources().getDimensionPixelSize(R.dimen.message_face_corner1);
        faceView.setImageBitmap(RoundedBitmapDisplayer.roundCorners(bm, faceView, radius));
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the showType ordinal keeps each layout in its own recycling pool, so
        // convertView in getView always matches the message's layout.
        UserMessage message = dataSource.get(position);
        return message.showType.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        // Declares one view type per ShowType constant, which matches getItemViewType's range of 0
        // to the count minus one.
        return UserMessage.ShowType.values().length;
    }

    /**
     * Toggles playback of a voice message. A playing message is stopped. Otherwise, if its JSON
     * has a time, the "url" file is played and the message is marked read; without a time, a
     * waiting notice is shown.
     */
    private void playMessageAudio(final UserMessage message) {
        try {
            if (message.isPlaying) {
                MessagesHelper.stopAudio();
                message.isPlaying = false;
                notifyDataSetChanged();
            } else {
                JSONObject json = new JSONObject(message.content);
                String file = json.optString("url", "");
                String time = json.optString("time", "");
                if (!TextUtils.isEmpty(time)) {
                    MessagesHelper.playAudio(new File(file), new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // isPlaying becomes true only once the player is prepared, so the
                            // bubble animation starts together with the sound.
                            message.isPlaying = true;
                            notifyDataSetChanged();
                            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                            if (am != null) {
                                // The "speaker" flag in the "msg" preferences defaults to true,
                                // which keeps normal mode. When false, the speakerphone is turned
                                // off and the mode switches to in-call, with volume keys set to
                                // the voice-call stream.
                                SharedPreferences perferences = activity.getSharedPreferences("msg", 0);
                                boolean isHeadset = perferences.getBoolean("speaker", true);
                                if (!isHeadset) {
                                    am.setSpeakerphoneOn(false);
                                    activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                                    am.setMode(AudioManager.MODE_IN_CALL);
                                } else {
                                    am.setMode(AudioManager.MODE_NORMAL);
                                }
                            }
                        }
                    }, new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Completion and error both reset isPlaying and return the audio mode
                            // to normal, so the in-call mode set on prepare does not outlast the
                            // clip.
                            message.isPlaying = false;
                            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                            if (am != null) {
                                am.setMode(AudioManager.MODE_NORMAL);
                            }
                            notifyDataSetChanged();
                            // play the next received audio message after this one
                            if (!message.isSender) {
                                boolean isFind = false;
                                for (UserMessage m : dataSource) {
                                    if (isFind) {
                                        if (m.showType == UserMessage.ShowType.file_au) {
                                            playMessageAudio(m);
                                            break;
                                        }
                                    } else if (m.id == message.id) {
                                        isFind = true;
                                    }
                                }
                            }
                        }
                    }, new MediaPlayer.OnErrorListener() {

                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            message.isPlaying = false;
                            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                            if (am != null) {
                                am.setMode(AudioManager.MODE_NORMAL);
                            }
                            notifyDataSetChanged();
                            return false;
                        }
                    });
                    // The first play writes isReaded true into the stored content and broadcasts
                    // an update, which is what hides the unread marker. The in-memory
                    // message.content is not changed here.
                    boolean isReaded = json.optBoolean("isReaded", false);
                    if (!isReaded) {
                        json.put("isReaded", true);
                        XHelperService.getSHelper().updateMessageContent(message.id, json.toString(), null);
                        Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
                        intent.putExtra("EXTRA_MESSAGE_ID", message.id);
                        intent.putExtra("EXTRA_MESSAGE_GROUP_NAME", activity.group.name);
                        intent.putExtra("EXTRA_MESSAGE_UPDATE", true);
                        activity.sendBroadcast(intent);
                    }
                } else {
                    // With no time yet, the method redraws the rows and shows a downloading
                    // notice; the file comes from the download getView starts for such rows.
                    notifyDataSetChanged();
                    MessageDialog.show(activity, "正在下载，请稍等!");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
