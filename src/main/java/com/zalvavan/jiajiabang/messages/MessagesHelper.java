/*
 * Static helpers for the chat screens: they format message times, build chat addresses, open the
 * one-to-one or group chat activity, and send file messages. A file message is stored locally
 * first, then uploaded, then sent over the XMPP connection with the file's remote URL. Actions
 * that change a message group call XHelperService.getSHelper() to update the store, then broadcast
 * "groupReceive" (and sometimes "messageReceive") so open lists can refresh. One MediaPlayer is
 * kept in static fields, so a new clip always stops the one playing before it.
 */
package com.zalvavan.jiajiabang.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.aliyun.mbaas.oss.model.OSSException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.room.RoomChatActivity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.OssHandler;
import com.zalvavan.jiajiabang.utils.OssUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

public class MessagesHelper {

    /**
     * Spans in milliseconds for the relative labels; a month counts as 31 days and a year as 12
     * such months (372 days), so the labels are approximate.
     */
    private static final long day = 1000 * 60 * 60 * 24;
    private static final long month = day * 31;
    private static final long year = month * 12;
    private static final long hour = 1000 * 60 * 60;
    private static final long minute = 1000 * 60;

    public static final String SHOWTYPE = "SHOWTYPE";

    /**
     * Intent extra keys shared by the chat activities and the broadcast receivers that read them;
     * sender and reader must use the same constant.
     */
    public static final String EXTRA_MESSAGE_CONTENT = "EXTRA_MESSAGE_CONTENT";
    public static final String EXTRA_MESSAGE_GROUP = "EXTRA_MESSAGE_GROUP";
    public static final String EXTRA_MESSAGE_USER = "EXTRA_MESSAGE_USER";
    public static final String EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID";
    public static final String EXTRA_MESSAGE_URL = "EXTRA_MESSAGE_URL";
    public static final String EXTRA_MESSAGE_TIME = "EXTRA_MESSAGE_TIME";
    public static final String EXTRA_MESSAGE_CLEAR = "EXTRA_MESSAGE_CLEAR";
    public static final String EXTRA_MESSAGE_NET_FAIL = "EXTRA_MESSAGE_NET_FAIL";
    public static final String EXTRA_MESSAGE_NET_SUCC = "EXTRA_MESSAGE_NET_SUCC";
    public static final String EXTRA_MESSAGE_BG = "EXTRA_MESSAGE_BG";
    public static final String EXTRA_MESSAGE_DELETE = "EXTRA_MESSAGE_DELETE";
    public static final String EXTRA_MESSAGE_LEAVE = "EXTRA_MESSAGE_LEAVE";


    public static final String EXTRA_MESSAGE_PLACED_TOP_POS = "EXTRA_MESSAGE_PLACED_TOP_POS"; //置顶的位置
    public static final String EXTRA_MESSAGE_REMIND = "EXTRA_MESSAGE_REMIND"; //消息提醒
    public static final String EXTRA_MESSAGE_GROUP_EXIT = "EXTRA_MESSAGE_GROUP_EXIT"; //退出群组
    public static final String EXTRA_MESSAGE_GROUP_NAME = "EXTRA_MESSAGE_GROUP_NAME"; //获取群组的name
    public static final String EXTRA_MESSAGE_GROUP_ROOM_NICK = "EXTRA_MESSAGE_GROUP_ROOM_NICK"; //群组中我的昵称
    public static final String EXTRA_MESSAGE_UPDATE = "EXTRA_MESSAGE_UPDATE"; //更新聊天model的组名


    /**
     * Picks the largest unit the elapsed time strictly exceeds and divides by it, truncating. For
     * example, 3 days and 2 hours ago is more than a day but not more than a month, so it gives
     * 259,200,000+ / 86,400,000 = 3 and the days phrase. Exactly one minute, or a time in the
     * future (negative distance), falls through to the "just now" label.
     */
    public static String getMessagesListTime(long time) {
        String timeStr = "";

        long now = new Date().getTime();
        long distance = now - time;
        if (distance > year) {
            long offset = distance / year;

            timeStr = "已有" + offset + "年未联络";
        } else if (distance > month) {
            long offset = distance / month;

            timeStr = "已有" + offset + "月未联络";
        } else if (distance > day) {
            long offset = distance / day;
            timeStr = "已有" + offset + "天未联络";
        } else if (distance > hour) {
            long offset = distance / hour;
            timeStr = offset + "小时前";
        } else if (distance > minute) {
            long offset = distance / minute;
            timeStr = offset + "分钟前";
        } else {
            timeStr = "刚刚";
        }

        return timeStr;
    }

    /**
     * These locals shadow the static span constants inside this method. Calendar.MONTH is
     * zero-based, so it is shifted by one when printed.
     */
    public static String getUserMessagesListTime(long time) {
        String timeStr = "";

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        c.setTimeInMillis(System.currentTimeMillis());
        int nowYear = c.get(Calendar.YEAR);
        int nowMonth = c.get(Calendar.MONTH);
        int nowDay = c.get(Calendar.DAY_OF_MONTH);
        // Same calendar day shows only HH:mm, with values under 10 padded by a leading zero (9:05
        // becomes "09:05").
        if (year == nowYear && month == nowMonth && day == nowDay) {
            timeStr = (hour < 10 ? "0" + hour : hour) + ":" + (min < 10 ? "0" + min : min);
        } else {
            // Stepping the calendar back one day rolls the month and year over correctly, so the
            // first of a month still finds the last day of the month before as yesterday.
            c.add(Calendar.DAY_OF_MONTH, -1);
            int yYear = c.get(Calendar.YEAR);
            int yMonth = c.get(Calendar.MONTH);
            int yDay = c.get(Calendar.DAY_OF_MONTH);
            if (year == yYear && month == yMonth && day == yDay) {
                timeStr = "昨天 " + (hour < 10 ? "0" + hour : hour) + ":" + (min < 10 ? "0" + min : min);
            } else {
                // Older messages in the current year show MM-dd HH:mm; messages from another year
                // also get the four-digit year in front.
                if (year == nowYear) {
                    timeStr = (month + 1 < 10 ? "0" + (month + 1) : month + 1) + "-" + (day < 10 ? "0" + day : day) + " " + (hour < 10 ? "0" + hour : hour) + ":" + (min < 10 ? "0" + min : min);
                } else {
                    timeStr = year + "-" + (month + 1 < 10 ? "0" + (month + 1) : month + 1) + "-" + (day < 10 ? "0" + day : day) + " " + (hour < 10 ? "0" + hour : hour) + ":" + (min < 10 ? "0" + min : min);
                }
            }
        }
        return timeStr;
    }

    /**
     * Shared by playAudio and stopAudio, which both lock on the class; at most one player is live
     * at a time.
     */
    static MediaPlayer player;
    static MediaPlayer.OnErrorListener playerErrorListener;

    /**
     * Inverse of encodeImage: the Base64 text becomes raw bytes, which BitmapFactory decodes; it
     * yields null when the bytes are not a decodable image.
     */
    public static Bitmap decodedImage(String imageString) {

        byte[] decodedString = Base64.decode(imageString, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
                decodedString.length);

        return decodedByte;
    }

    /**
     * Uses Universal Image Loader's decoder directly, skipping its caches. IN_SAMPLE_INT
     * downsamples by a power-of-two factor so the image fits inside width x height. RGB_565 uses 2
     * bytes per pixel instead of 4, at the cost of alpha.
     */
    public static Bitmap decodedImage(Context context, String imageUri, int width, int height) throws IOException{

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisc(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageDecodingInfo imageDecodingInfo = new ImageDecodingInfo("", imageUri, new ImageSize(width, height), ViewScaleType.FIT_INSIDE, new BaseImageDownloader(context), options);
        BaseImageDecoder decoder = new BaseImageDecoder();
        Bitmap bitmap = decoder.decode(imageDecodingInfo);

        return bitmap;
    }

    /**
     * Compresses to JPEG at quality 100, so any transparency is lost. Returns null for a null
     * bitmap or on an IOException; the stream is closed again in finally, which closeSilently
     * tolerates.
     */
    public static String encodeImage(Bitmap imagePath) {
        String encodedImage = null;
        ByteArrayOutputStream baos = null;
        if (imagePath != null) {
            try {
                baos = new ByteArrayOutputStream();
                imagePath.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();

                encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeSilently(baos);
            }
        }

        return encodedImage;
    }

    public static String getAddress(String userName) {
        return new StringBuilder(String.valueOf(userName)).append("@").append("im.example").append("/")
                .append("djt").toString();
    }

    public static String getGroupAddress(String groupName) {
        return new StringBuilder(String.valueOf(groupName)).append("@conference.")
                .append("im.example").toString();
    }

    /**
     * The contact's mark name wins when set; otherwise the nickname is shown. u must not be null.
     */
    public static String getDisplayName(UserEntity u) {
        return TextUtils.isEmpty(u.markName) ? u.nickname : u.markName;
    }

    /**
     * optString returns "" for a missing key, so a JSON object with neither "note" nor "nick"
     * yields an empty string, not null.
     */
    public static String getDisplayName(JSONObject u) {
        String disp = u.optString("note");
        if (TextUtils.isEmpty(disp)) {
            disp = u.optString("nick");
        }
        return disp;
    }

    /**
     * Returns a time-separator row only when the message is at least one minute after lastTime,
     * otherwise null, so callers must check for null. With lastTime 1,000 ms, a message at 61,000
     * gets a separator; one at 60,999 does not.
     */
    public static UserMessage timeUserMessage(UserMessage message, long lastTime) {
        UserMessage um = null;
        if (message.time >= lastTime + minute) {
            um = new UserMessage();
            um.time = message.time;
            um.showType = UserMessage.ShowType.time;
        }

        return um;
    }

    /**
     * Converts the contact into the MessageUser and "chat"-type MessageGroup that
     * UserMessagesActivity reads from its extras; the group name is the contact's username, so it
     * matches the address used by sendFile.
     */
    public static void startUserMessagesActivity(FragmentActivity activity, UserEntity u, final int mId) {

        MessageUser user = new MessageUser();
        user.uid = u.uid;
        user.nickname = u.nickname;
        user.note = u.markName;
        user.face = u.smallFace;
        user.name = u.username;

        MessageGroup group = new MessageGroup();
        group.name = u.username;
        group.type = "chat";
        group.isFriends = true;// 好友(通讯录、亲友)的会话, 可以输入

        Intent in = new Intent(activity, UserMessagesActivity.class);
        in.putExtra(MessagesHelper.EXTRA_MESSAGE_GROUP, group);
        in.putExtra(MessagesHelper.EXTRA_MESSAGE_USER, user);
        in.putExtra(MessagesHelper.EXTRA_MESSAGE_ID, mId);

        activity.startActivity(in);
    }

    /**
     * Same intent as startUserMessagesActivity, plus the text and image path to forward, under the
     * "FOR_WORD" and "FOR_WORD_IMAGE" keys.
     */
    public static void startUserMessagesActivityForWordImage(FragmentActivity activity, UserEntity u, final int mId, String text, String path) {
        MessageUser user = new MessageUser();
        user.uid = u.uid;
        user.nickname = u.nickname;
        user.note = u.markName;
        user.face = u.smallFace;
        user.name = u.username;

        MessageGroup group = new MessageGroup();
        group.name = u.username;
        group.type = "chat";
        group.isFriends = true;// 好友(通讯录、亲友)的会话, 可以输入

        Intent in = new Intent(activity, UserMessagesActivity.class);
        in.putExtra(MessagesHelper.EXTRA_MESSAGE_GROUP, group);
        in.putExtra(MessagesHelper.EXTRA_MESSAGE_USER, user);
        in.putExtra(MessagesHelper.EXTRA_MESSAGE_ID, mId);
        in.putExtra("FOR_WORD", text);
        in.putExtra("FOR_WORD_IMAGE", path);

        activity.startActivity(in);
    }


    public static void startUserMessagesActivity(FragmentActivity activity, UserEntity u) {

        // -1 means no particular message id; sendFile treats any mId <= 0 as "create a new
        // message".
        startUserMessagesActivity(activity, u, -1);
    }

    public static void startUserMessagesActivity(FragmentActivity activity, List<UserEntity> users) {

        // Acts only when exactly one user is given; a null, empty or multi-user list leaves the
        // caller open and starts nothing.
        if (users != null) {
            if (users.size() == 1) {
                startUserMessagesActivity(activity, users.get(0));

                // The calling screen is closed once the chat opens, so Back returns past it.
                activity.finish();
            }
        }
    }

    /**
     * Routes by group.type: "group" opens RoomChatActivity, and every other type opens
     * UserMessagesActivity. In both cases the MessageUser is looked up by group.name. A null group
     * does nothing.
     */
    public static void startUserMessagesActivity(Context activity, MessageGroup group, final int mId) {

        if (group != null) {
            if ("group".equals(group.type)) {

                Intent in = new Intent(activity, RoomChatActivity.class);

                MessageUser u = XHelperService.getSHelper().findMessageUser(group.name);

                in.putExtra(MessagesHelper.EXTRA_MESSAGE_USER, u);
                in.putExtra(MessagesHelper.EXTRA_MESSAGE_GROUP, group);
                in.putExtra(MessagesHelper.EXTRA_MESSAGE_ID, mId);

                activity.startActivity(in);
            } else {
                Intent in = new Intent(activity, UserMessagesActivity.class);

                MessageUser u = XHelperService.getSHelper().findMessageUser(group.name);

                in.putExtra(MessagesHelper.EXTRA_MESSAGE_USER, u);
                in.putExtra(MessagesHelper.EXTRA_MESSAGE_GROUP, group);
                in.putExtra(MessagesHelper.EXTRA_MESSAGE_ID, mId);

                activity.startActivity(in);
            }
        }
    }

    /**
     * Always opens UserMessagesActivity, whatever the group type, and carries the forwarded text
     * and image path.
     */
    public static void startUserMessagesActivityForwordPic(Context activity, MessageGroup group, final int mId, String text, String path) {

        if (group != null) {
            Intent in = new Intent(activity, UserMessagesActivity.class);

            MessageUser u = XHelperService.getSHelper().findMessageUser(group.name);

            in.putExtra(MessagesHelper.EXTRA_MESSAGE_USER, u);
            in.putExtra(MessagesHelper.EXTRA_MESSAGE_GROUP, group);
            in.putExtra(MessagesHelper.EXTRA_MESSAGE_ID, mId);
            in.putExtra("FOR_WORD", text);
            in.putExtra("FOR_WORD_IMAGE", path);

            activity.startActivity(in);
        }
    }

    /**
     * Both overloads reduce to the error-code check; a JSON object without "errCode" gives "" and
     * so never logs out.
     */
    public static boolean checkLogout(ActionBarFragmentActivity activity, ErrorEntity e) {
        return checkLogout(activity, e.errCode);
    }

    public static boolean checkLogout(ActionBarFragmentActivity activity, JSONObject obj) {
        return checkLogout(activity, obj.optString("errCode"));
    }

    /**
     * Only this exact code invalidates the user through the application and returns true; any
     * other code, including null, returns false and leaves the session alone.
     */
    public static boolean checkLogout(ActionBarFragmentActivity activity, String errCode) {

        boolean isLogout = false;
        if ("000001".equals(errCode)) {
            //登录失效 重新登录
            CustomApplication app = (CustomApplication) activity.getApplication();
            app.invalidUser(activity);
            isLogout = true;
        }

        return isLogout;
    }

    //清除消息组消息数量
    public static void clearMessageGroupNum(Activity ctx, String groupName) {

        XHelperService.getSHelper().clearMessageGroupNum(groupName);

        Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
        ctx.sendBroadcast(intent);
    }

    //消息置顶 参数:消息组的名字 和是否置顶true 置顶 false取消
    public static int messageGroupPlacedTop(Activity ctx, String groupName, boolean isPlacedTop) {

        int maxPlaced = 0;
        if (isPlacedTop) {
            maxPlaced = XHelperService.getSHelper().messageGroupPlacedTop(groupName);
        } else {
            XHelperService.getSHelper().clearMessageGroupPlacedTop(groupName);
        }

        Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
        ctx.sendBroadcast(intent);

        //发送广播 通知置顶的位置
        Intent intent1 = new Intent("com.zalvavan.jiajiabang.message.messageReceive");
        intent1.putExtra(MessagesHelper.EXTRA_MESSAGE_GROUP_NAME, groupName);
        intent1.putExtra(MessagesHelper.EXTRA_MESSAGE_PLACED_TOP_POS, String.valueOf(maxPlaced));
        ctx.sendBroadcast(intent1);

        return maxPlaced;
    }

    //消息 提醒 参数:组名和是否需要提醒 true 代表打开 false代表取消
    public static void messageRemind(Activity activity, String groupName, boolean isRemind) {

        XHelperService.getSHelper().messageRemind(groupName, isRemind);

        Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
        activity.sendBroadcast(intent);

        //发送广播 代表需要更新 消息提醒
        Intent intentRemind = new Intent("com.zalvavan.jiajiabang.message.messageReceive");
        intentRemind.putExtra(MessagesHelper.EXTRA_MESSAGE_GROUP_NAME, groupName);
        intentRemind.putExtra(MessagesHelper.EXTRA_MESSAGE_REMIND, isRemind ? "1" : "0");
        activity.sendBroadcast(intentRemind);
    }

    /**
     * Sends a file (picture, voice and so on) in three stages: the message is stored locally, the
     * file is uploaded to OSS, and the final packet is sent from the upload callback. A positive
     * mId marks a resend of a message already stored, so the insert and the list broadcast are
     * skipped. A group type other than "chat" or "group" builds no message and does nothing.
     */
    public static void sendFile(final ActionBarFragmentActivity activity, MessageGroup group, MessageUser messageUser,
                                String fPath, String fType, String duration, String thumbnailUri, final int mId) {

        if (!TextUtils.isEmpty(fPath)) {
            final String fileType = fType;
            String fileName;
            if ("group".equals(group.type)) {
                fileName = group.name;
            } else {
                fileName = group.name;
            }
            final CustomApplication application = (CustomApplication) activity.getApplication();
            final UserEntity user = application.user;
            int msgId = -1;
            Message msg = null;
            if ("chat".equals(group.type)) {
                msg = new Message(MessagesHelper.getAddress(group.name), Message.Type.chat);
            } else if ("group".equals(group.type)) {
                msg = new Message(MessagesHelper.getGroupAddress(group.name), Message.Type.groupchat);
            }
            if (msg != null) {
                try {
                    JSONObject body = new JSONObject();

                    body.put("url", "pic".equals(fileType) ? "file://" + fPath : fPath);
                    body.put("ext", fileType);
                    if (!TextUtils.isEmpty(duration)) {
                        body.put("time", duration);
                    }
                    if (!TextUtils.isEmpty(thumbnailUri)) {
                        body.put("thumbnail", thumbnailUri);
                    }

                    msg.setBody(body.toString());

                    MessageSubject subject = MessageSubject.fromUserEntity(user);

                    subject.type = "fil";

                    if ("chat".equals(group.type)) {
                        msg.setSubject(subject.toJson());
                        if (mId > 0) {

                        } else {
                            msgId = XHelperService
                                    .getSHelper().receiveChatMessage(msg, messageUser); //插入聊天中
                        }
                    } else {
                        subject.groupNick = group.roomNick;
                        msg.setSubject(subject.toJson());
                        if (mId > 0) {

                        } else {
                            msgId = XHelperService.getSHelper()
                                    .receiveGroupChatMessage(null, group, msg);
                        }
                    }

                    // Uploads only when there is a message id, either a new one or the resend id;
                    // a failed insert (id <= 0) sends nothing.
                    if (msgId > 0 || mId > 0) {
                        if (msgId > 0) {
                            //更新消息组
                            Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
                            intent.putExtra(MessagesHelper.EXTRA_MESSAGE_ID, msgId);
                            intent.putExtra(MessagesHelper.EXTRA_MESSAGE_GROUP_NAME,
                                    group.name);
                            activity.sendBroadcast(intent);
                        }
                        final Message sendMessage = msg;
                        // The id passed to the callbacks: the new row when one was inserted,
                        // otherwise the resend id.
                        final int messageId = msgId > 0 ? msgId : mId;
                        OssUtils.upload(fPath, Constants.ImageType.MESSAGE.toString(),
                                new OssHandler() {
                                    @Override
                                    public void onSuccess(String strPath) {

                                        try {
                                            JSONObject obj = new JSONObject();

                                            String url = "pic".equals(fileType) ? Constants
                                                    .getOriginalImage(strPath)
                                                    : Constants.getFileURL(strPath);
                                            obj.put("file_url", url);
                                            obj.put("file_ext", fileType);

                                            // Rewrites the stored subject JSON: adds the remote
                                            // file info under "fil" and the local msgId, so the
                                            // receiver gets the URL and the id that ties the
                                            // message to its row.
                                            JSONObject tmpObj = new JSONObject(sendMessage.getSubject());
                                            tmpObj.put("fil", obj);
                                            tmpObj.put("msgId", messageId);
                                            sendMessage.setSubject(null);
                                            sendMessage.setSubject(tmpObj.toString());

                                            sendMessage.setBody(null);
                                            // The body is replaced by the remote URL; the local
                                            // JSON body was only for the stored copy. A fresh
                                            // packet id from the current time is set before
                                            // sending.
                                            sendMessage.setBody(url);
                                            sendMessage.setPacketID(String
                                                    .valueOf(System.currentTimeMillis()));

                                            XHelperService.xHelper.getConnection().sendPacket(sendMessage);

                                            // The row is marked sent only after sendPacket returns
                                            // without throwing.
                                            XHelperService.xHelper.updateMessageFail(messageId, false); //更新发送成功
                                        } catch (Exception e) {
                                            // When this send throws, the row is marked failed only
                                            // for a new message; a resend leaves its state as it
                                            // was.
                                            if (mId > 0) {

                                            } else {
                                                XHelperService.xHelper.updateMessageFail(messageId);
                                            }

                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailure(String strPath, OSSException e) {
                                        // A failed upload marks the row failed for both new
                                        // messages and resends.
                                        XHelperService.xHelper.updateMessageFail(messageId);
                                    }
                                });

                    }
                } catch (Exception e) {
                    // Errors while building or storing the message mark the row failed only if an
                    // id was already assigned.
                    if (msgId > 0) {
                        XHelperService.xHelper.updateMessageFail(msgId);
                    }

                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 将图片变圆角
     */
    public static Bitmap toRoundCorner(Bitmap pDrawableBitmap, float pixels) {
        // The output must be ARGB_8888 so the clipped corners can be transparent.
        Bitmap output = Bitmap.createBitmap(pDrawableBitmap.getWidth(), pDrawableBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = 0xffeeeeee;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, pDrawableBitmap.getWidth(), pDrawableBitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // Paints an opaque rounded rectangle. With SRC_IN, the next draw keeps source pixels only
        // where this shape has alpha, so only its alpha matters, not its colour, and the corners
        // stay clear.
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(pDrawableBitmap, rect, rect, paint);
        return output;
    }

    /**
     * 插入 组件 @param context  @param editText @param resId 组件为表情
     */
    public static void insertEmojiSpan(Context context, EditText editText, int resId, String key) {
        // The key text itself goes into the Editable with an image span over it, so the field
        // shows the emoji while getText().toString() still yields the key.
        ImageSpan span = new ImageSpan(context, resId);

        SpannableString spanText = new SpannableString(key);
        spanText.setSpan(span, 0, spanText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Selection offsets can be -1 when there is no cursor, and start can exceed end for a
        // backwards selection; clamping and min/max turn both into a valid range that is replaced
        // by the emoji.
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        editText.getText().replace(Math.min(start, end), Math.max(start, end), spanText, 0, spanText.length());
    }

    /**
     * 解析成聊天内的表情@param context @param view 要显示的组件 @param text  内容
     */
    public static void setEmojiTextView(Context context, TextView view, String text) {
        // Matches tokens of the form "[/...]" with no closing bracket inside, such as "[/smile]".
        // Tokens not found in IConstants.EMOJIS stay as plain text.
        String pattern = "(\\[/[^\\]]+\\])";
        Pattern reg = Pattern.compile(pattern);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        Matcher matcher = reg.matcher(text);
        int start;
        int end;
        while (matcher.find()) {
            String key = matcher.group();
            start = matcher.start();
            end = matcher.end();
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            Integer resId = IConstants.EMOJIS.get(key);
            if (resId == null) {
                continue;
            }
            ImageSpan imageSpan = new ImageSpan(context, resId);
            builder.setSpan(imageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(builder);
    }

    /**
     * 获取语音的时长
     */
    public static long getAmrDuration(File file) throws IOException {
        // Returns -1 if the file is shorter than 6 bytes, because the loop never runs then.
        long duration = -1;
        // Indexed by the 4-bit field taken from each frame's first byte; each frame takes its
        // table size plus one byte.
        int[] packedSize = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(file, "rw");
            long length = file.length();//文件的长度
            int pos = 6;//设置初始位置
            int frameCount = 0;//初始帧数
            int packedPos = -1;

            byte[] datas = new byte[1];//初始数据值
            // Walks frame by frame. For example, a byte 0x3C at offset 6 gives (0x3C >> 3) & 0x0F
            // = 7, so the next frame is read at 6 + 31 + 1 = 38. Masking with 0x0F keeps the index
            // in 0..15 even when the byte is negative and the shift extends the sign.
            while (pos <= length) {
                randomAccessFile.seek(pos);
                if (randomAccessFile.read(datas, 0, 1) != 1) {
                    // This fallback estimate from file size survives only when no frame was
                    // counted; otherwise the frame count below overrides it. A file of exactly 6
                    // bytes gives 0.
                    duration = length > 0 ? ((length - 6) / 650) : 0;
                    break;
                }
                packedPos = (datas[0] >> 3) & 0x0F;
                pos += packedSize[packedPos] + 1;
                frameCount++;
            }
            if (frameCount > 0)
                duration = frameCount * 20;//帧数*20 为该语音长的ms数
        } finally {
            if (randomAccessFile != null)
                randomAccessFile.close();
        }
        return duration;
    }

    /**
     * Calls the current error listener first so its owner (for example, a playing-state icon) can
     * reset, and clears it so it fires only once. The player is then stopped and released.
     */
    public static synchronized void stopAudio() {
        if (playerErrorListener != null) {
            playerErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNKNOWN);
            playerErrorListener = null;
        }

        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Synchronized with stopAudio, so starting a clip always ends the previous one first and the
     * static fields never hold two players. prepare() runs synchronously, so the prepared listener
     * fires before start(). Only IOException is handled here; other exceptions propagate.
     */
    public static synchronized void playAudio(File file,
                                              final MediaPlayer.OnPreparedListener preparedListener, final MediaPlayer.OnCompletionListener completionListener, final MediaPlayer.OnErrorListener errorListener) {
        FileInputStream fis = null;
        try {
            stopAudio();

            player = new MediaPlayer();
            playerErrorListener = errorListener;

            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);

            fis = new FileInputStream(file);
            player.reset();
            player.setDataSource(fis.getFD());
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            if (playerErrorListener != null) {
                playerErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNKNOWN);
                playerErrorListener = null;
            }
            if (player != null) {
                player.release();
                player = null;
            }
        } finally {
            // The stream is closed as soon as setDataSource has taken the descriptor; playback
            // does not depend on fis.
            if (fis != null) {
                IoUtils.closeSilently(fis);
            }
        }
    }

    public static UserMessage deleteMessage(int msgId) {
        UserMessage msg = XHelperService.getSHelper().removeMessage(msgId);

        try {
            if (msg != null && "fil".equals(msg.type)) {
                JSONObject obj = new JSONObject(msg.content);

                String fileUrl = obj.optString("url");
                if (null != fileUrl && !fileUrl.startsWith("http://")) {
                    File f = new File(fileUrl);

                    f.delete();
                }

                String fileType = obj.optString("ext", "");
                if ("pic".equals(fileType)) {//删除缓存的图片
                    ImageLoader.getInstance().getDiscCache().get(fileUrl).delete();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * Copies the file at the first path to the second, overwriting any existing destination. Both
     * streams are closed even when the copy throws, and the IOException still reaches the caller.
     */
    public static void copyFile(String sampleImgDir, String mUri) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(sampleImgDir);
            out = new FileOutputStream(mUri);

            IoUtils.copyStream(in, out);
        } finally {
            IoUtils.closeSilently(in);
            IoUtils.closeSilently(out);
        }
    }

    /**
     * Removes the message group for this id, then broadcasts so group lists drop it.
     */
    public static void deleteUser(Context context, String id) {
        XHelperService.getSHelper().removeGroup(id);//用户删除

        Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
        context.sendBroadcast(intent);
    }

    /**
     * Saves the new mark name, then broadcasts so the lists show the new name.
     */
    public static void updateUser(Context context, String id, String markName) {

        XHelperService.getSHelper().updateUser(id, markName);//消息组名

        Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
        context.sendBroadcast(intent);
    }

}
