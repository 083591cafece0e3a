/*
 * Keeps one Smack XMPP connection for a single account, sends one-to-one and group chat messages
 * while recording them through SQLHelper, manages multi-user chat rooms, and turns incoming
 * packets into stored rows, broadcasts and status-bar notifications. The constructor only builds
 * the configuration; openConnection connects on the calling thread and hands listener setup, login
 * and offline-message replay to conXmpp on a new thread, retrying on timers after xmppSpace
 * milliseconds. Incoming Message packets reach XmppacketListener, which routes them to
 * showBroadcastMessage (notification only) or showMessage (parses the subject JSON, stores and
 * notifies). UI state is pushed through the groupReceive and messageReceive broadcast actions,
 * whose extras carry the message id and group name.
 */
package com.zalvavan.jiajiabang.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.main.ActZActivity;
import com.zalvavan.jiajiabang.main.FenXZActivity;
import com.zalvavan.jiajiabang.main.HomeActivity;
import com.zalvavan.jiajiabang.main.TuiJZActivity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.ExitAppUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpStatus;
import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.MUCUser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XHelper {
	private final static String TAG = XHelper.class.getName();

	static {
		// Runs once when the class loads, before any connection exists: server replies time out
		// after 3 * 1000 = 3000 ms, a ping interval of 60 is set, and entity capabilities are
		// switched off.
		SmackConfiguration.setPacketReplyTimeout(3 * 1000);
		SmackConfiguration.setDefaultPingInterval(60);
		SmackConfiguration.setAutoEnableEntityCaps(false);

	}

	/**
	 * Retry timer for openConnection and conXmpp; each retry replaces it, and disconnect cancels
	 * whichever one is pending.
	 */
	private Timer tExit;
	/**
	 * Retry timer for connection(), created on its first failure and then reused; disconnect
	 * cancels it and sets it to null, because a cancelled Timer cannot schedule again.
	 */
	Timer timer;
	private final Context context;
	private String user;
	private String pwd;
	/**
	 * Taken from the application at construction; sendChat and sendMessage copy its face into
	 * every outgoing subject.
	 */
	private UserEntity cacheUser;
	private ConnectionConfiguration config;
	private XMPPConnection connection;
	PacketFilter filter;
	/**
	 * The store is opened per login name, so each account's history stays separate.
	 */
	private final SQLHelper sqlHelper;
	Notification notification;
	/**
	 * Reports link state to the UI through the NET_SUCC and NET_FAIL extras on groupReceive. Both
	 * failure callbacks funnel into connectionClosed, so receivers see one failure signal.
	 * connection() and disconnect() call it directly.
	 */
	ConnectionListener connectionListener = new ConnectionListener() {

		public void reconnectionSuccessful() {
			Log.i("ConnectionListener:", "reconnectionSuccessful");
			Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
			intent.putExtra("EXTRA_MESSAGE_NET_SUCC", true);
			context.sendBroadcast(intent);
		}

		public void reconnectionFailed(Exception e) {
			connectionClosed();
		}

		public void reconnectingIn(int seconds) {
		}

		public void connectionClosedOnError(Exception e) {
			connectionClosed();
		}

		@Override
		public void connectionClosed() {
			Log.i("ConnectionListener:", "connectionClosed");
			Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
			intent.putExtra("EXTRA_MESSAGE_NET_FAIL", true);
			context.sendBroadcast(intent);
		}
	};

	/**
	 * The context must be the CustomApplication, or the cast throws ClassCastException. The
	 * connection is built here but not opened; openConnection or connection() has to be called
	 * afterwards.
	 */
	public XHelper(Context context, XAccount acc) {
		this.context = context;
		this.user = acc.login;
		this.pwd = acc.pwd;

		CustomApplication application = ((CustomApplication) context);
		this.cacheUser = application.user;

		this.sqlHelper = new SQLHelper(this.context, user);

		initConnection();
	}

	/**
	 * Does nothing when the login or password is empty. It connects if needed, reports success,
	 * then logs in if not yet authenticated. On an XMPPException it schedules one retry 1000 ms
	 * later on the shared timer, and that retry only runs when the link is still down. A connected
	 * but unauthenticated failure is therefore not retried by the timer. Any other exception is
	 * reported as closed and not retried.
	 */
	public synchronized void connection() {
		if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pwd)) {
			try {
				Log.i(TAG, "xmppConnection");
				config.setReconnectionAllowed(true);

				if (!connection.isConnected()) {
					connection.connect();
					// connect can return without throwing and still leave the link down; raising
					// XMPPException here sends that case into the retry branch below.
					if (!connection.isConnected()) {
						throw new XMPPException("reconnect");
					} else {
						connectionListener.reconnectionSuccessful();
					}
				}
				if (!connection.isAuthenticated()) {
					connection.login(user + "@" + "xmpp-server.example", pwd, "djt");
					if (!connection.isAuthenticated()) {
						throw new XMPPException("reconnect");
					}
				}
			} catch (XMPPException e) {
				if (timer == null) {
					timer = new Timer();
				}
				// The task starts a separate thread, so the timer thread is not blocked while
				// connection() waits for this object's lock.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (!connection.isConnected()) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									connection();
								}
							}).start();
						}
					}
				}, 1000);
				// The UI is told the link is down while the retry is pending; it only sees
				// NET_SUCC again once a later connect succeeds.
				connectionListener.connectionClosed();
			} catch (Exception e1) {
				connectionListener.connectionClosed();
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Writes the id into the subject object and re-serialises it, so the sent subject carries
	 * msgId; showMessage reads msgId back from error bounces to mark the row failed.
	 */
	public static void setMessageId(Message message, MessageSubject messageSubject, int messageId) {
		messageSubject.msgId = messageId;
		message.setSubject(null);
		message.setSubject(messageSubject.toJson());
	}

	/**
	 * The order matters: stamp the face, save locally to get an id, write that id into the
	 * subject, broadcast so the UI shows the row at once, then send. If saving throws, messageId
	 * stays -1 and updateMessageFail ignores it; if sending throws, the saved row is marked
	 * failed.
	 */
	public void sendChat(Message message, MessageSubject messageSubject, MessageUser messageUser) {
		int messageId = -1;
		try {
			messageSubject.face = this.cacheUser.face;
			message.setSubject(messageSubject.toJson());
			messageId = this.sqlHelper.receiveChatMessage(message, messageUser);

			setMessageId(message, messageSubject, messageId);
			Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
			intent.putExtra("EXTRA_MESSAGE_ID", messageId);
			intent.putExtra("EXTRA_MESSAGE_GROUP_NAME", messageUser.name);
			this.context.sendBroadcast(intent);
			// The packet id is the current time in milliseconds, so two sends in the same
			// millisecond get the same id.
			message.setPacketID(String.valueOf(System.currentTimeMillis()));
			this.connection.sendPacket(message);
		} catch (Exception e) {
			this.updateMessageFail(messageId);
			e.printStackTrace();
		}
	}

	/**
	 * Unlike sendChat, nothing is saved locally and the caller's face is kept. The id written into
	 * the subject and the broadcast is -1, and because updateMessageFail ignores ids of zero or
	 * less, a send failure here is only logged.
	 */
	public void sendChatBySystem(Message message, MessageSubject messageSubject, MessageUser messageUser) {
		int messageId = -1;
		try {
			message.setSubject(messageSubject.toJson());
			setMessageId(message, messageSubject, messageId);
			Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
			intent.putExtra("EXTRA_MESSAGE_ID", messageId);
			intent.putExtra("EXTRA_MESSAGE_GROUP_NAME", messageUser.name);
			this.context.sendBroadcast(intent);
			message.setPacketID(String.valueOf(System.currentTimeMillis()));
			this.connection.sendPacket(message);
		} catch (Exception e) {
			this.updateMessageFail(messageId);
			e.printStackTrace();
		}
	}

	/**
	 * Treats the failure as a send failure.
	 */
	public void updateMessageFail(int messageId) {
		updateMessageFail(messageId, true);
	}

	/**
	 * Ids of zero or less mean no local row exists and are ignored. SQLHelper returns the row's
	 * group name; an empty name means there is nothing to refresh. The EXTRA_MESSAGE_UPDATE flag
	 * tells receivers to redraw an existing row rather than add one.
	 */
	public void updateMessageFail(int messageId, boolean isSendFail) {
		if (messageId > 0) {
			String groupName = this.sqlHelper.updateMessageFail(messageId, isSendFail);

			if (!TextUtils.isEmpty(groupName)) {
				Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
				intent.putExtra("EXTRA_MESSAGE_ID", messageId);
				intent.putExtra("EXTRA_MESSAGE_GROUP_NAME", groupName);
				intent.putExtra("EXTRA_MESSAGE_UPDATE", true);
				this.context.sendBroadcast(intent);
			}
		}
	}

	/**
	 * 群聊
	 * 
	 * @param message
	 * @param messageSubject
	 * @param messageGroup
	 */
	public void sendGroup(Message message, MessageSubject messageSubject, MessageGroup messageGroup) {
		// If insertGroup failed it returns -1, and sendMessage then sends the subject as it is,
		// without msgId or face.
		int messageId = this.insertGroup(message, messageSubject, messageGroup);

		this.sendMessage(message, messageId);
	}
	
	/**
	 * 群聊中发送红包
	 * @param message
	 * @param messageSubject
	 * @param messageGroup
	 */
	public void sendGroupRedPacket(Message message, MessageSubject messageSubject, MessageGroup messageGroup) {
		// Same two steps as sendGroup; the red-packet details travel entirely in the subject the
		// caller built.
		int messageId = this.insertGroup(message, messageSubject, messageGroup);
		this.sendMessage(message, messageId);
	}

	/**
	 * Saves the outgoing group message and broadcasts it, returning the new row id. The id is only
	 * set on the subject object; the message subject gains msgId later, when sendMessage re-parses
	 * it. Returns -1 if saving fails.
	 */
	public int insertGroup(Message message, MessageSubject messageSubject, MessageGroup messageGroup) {
		/** --------------- 往本地数据库插入一条数据 --------------- **/
		int messageId = -1;
		try {
			message.setSubject(messageSubject.toJson());
			messageId = this.sqlHelper.receiveGroupChatMessage(null, messageGroup, message);

			messageSubject.msgId = messageId;

			Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
			intent.putExtra("EXTRA_MESSAGE_ID", messageId);
			intent.putExtra("EXTRA_MESSAGE_GROUP_NAME", messageGroup.name);
			this.context.sendBroadcast(intent);
		} catch (Exception e) {
			this.updateMessageFail(messageId);
			e.printStackTrace();
		}
		return messageId;
	}

	/**
	 * With a positive id, the current subject must be valid JSON: msgId and face are added to it
	 * and written back before sending. A parse or send error marks that row failed. With an id of
	 * zero or less, the subject is sent unchanged and errors are only logged.
	 */
	public void sendMessage(Message message, int messageId) {
		try {
			if (messageId > 0) {
				JSONObject jsonObject = new JSONObject(message.getSubject());
				jsonObject.put("msgId", messageId);
				jsonObject.put("face", this.cacheUser.face);
				message.setSubject(null);
				message.setSubject(jsonObject.toString());
			}

			message.setPacketID(String.valueOf(System.currentTimeMillis()));

			this.connection.sendPacket(message);
		} catch (Exception e) {
			if (messageId > 0) {
				this.updateMessageFail(messageId);
			}

			e.printStackTrace();
		}
	}

	/**
	 * Sends with no local row, so the subject is not stamped.
	 */
	public void sendMessage(Message message) {
		this.sendMessage(message, -1);
	}

	/**
	 * Saves a local removal notice first. The same Message is then reused for the network copy:
	 * delUser is added to the subject and the body becomes the removed user's nickname, which
	 * receivers in showMessage turn into their own text. Finally the user is kicked. Returns true
	 * only if every step passes, and steps already done are not undone.
	 */
	public boolean removeRoomUser(MessageUser messageUser, MessageGroup messageGroup) {
		boolean result = false;

		try {
			CustomApplication application = ((CustomApplication) context);
			UserEntity currentEntity = application.user;

		
			messageGroup.content = "你将" + messageUser.getDisplayName() + "移出群聊"; 
			
			Message message = new Message(MessagesHelper.getGroupAddress(messageGroup.name), Message.Type.groupchat);

			/** --------------- 需要入库的消息内容 --------------- **/
			MessageSubject messageSubject = MessageSubject.fromUserEntity(currentEntity);

			messageSubject.type = "groupDel";
			message.setBody(messageGroup.content);
			messageSubject.groupNick = messageGroup.roomNick;
			// The insertGroup result is not needed here because the network copy is re-serialised
			// below and sent without a row id.
			insertGroup(message, messageSubject, messageGroup);

			messageSubject.delUser = messageUser.name;
			message.setSubject(messageSubject.toJson());

			message.setBody(messageUser.nickname);

			this.sendMessage(message);

			/** --------------- 移除群成员 --------------- **/
			MultiUserChat muc = new MultiUserChat(this.connection, MessagesHelper.getGroupAddress(messageGroup.name));
			muc.kickParticipant(messageUser.name, "踢人");

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Members are not added to the room directly. Each user gets a one-to-one "jin" chat whose
	 * bfdJson carries temp_id set to the group name. An empty list sends nothing and returns true.
	 */
	public boolean addRoomUsers(List<UserEntity> userEntitys, MessageGroup messageGroup) {
		boolean result = false;
		try {
			CustomApplication application = ((CustomApplication) context);
			UserEntity currentEntity = application.user;

			StringBuilder userNick = new StringBuilder("");

			StringBuilder message = new StringBuilder("你邀请");
			StringBuilder messageS = new StringBuilder(currentEntity.nickname + "邀请");

			/** --------------- 邀请群成员 --------------- **/
			MultiUserChat muc = new MultiUserChat(this.connection, MessagesHelper.getGroupAddress(messageGroup.name));
			for (UserEntity userEntity : userEntitys) {
				Message messageR = new Message(MessagesHelper.getAddress(userEntity.username), Message.Type.chat);
				messageR.setBody("邀请你加入" + messageGroup.roomNick);
				MessageUser messageUser = new MessageUser();
				messageUser.uid = currentEntity.uid;
				messageUser.face = currentEntity.face;
				messageUser.name = currentEntity.username;

				MessageSubject messageSubject = new MessageSubject();
				messageSubject.uid = currentEntity.uid;
				messageSubject.nick = currentEntity.nickname;
				messageSubject.face = currentEntity.smallFace;
				messageSubject.groupNick = messageGroup.roomNick;
				messageSubject.type = "jin";

				org.json.JSONObject bfdJson=new  org.json.JSONObject();
				try {
					bfdJson.put("temp_id", messageGroup.name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				messageSubject.bfdJson=bfdJson;
				
					
				// Goes through the static XHelperService.xHelper, not this instance;
				// sendChatBySystem catches its own errors, so a failed invitation does not change
				// the result.
				XHelperService.xHelper.sendChatBySystem(messageR, messageSubject, messageUser);
			

			}
			return result = true;
		} catch (Exception e) {
			// The rethrow is caught at once, so the effect is only logging; result stays false.
			try {
				throw e;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return result;

	}

	/**
	 * Two independent blocks. First a groupDel notice with delUser set to this login and the own
	 * nickname as body is sent, so receivers show a "left" line. Then the room is destroyed, or
	 * membership is revoked. A failed notice does not stop the leave, and the result reflects only
	 * the second block.
	 */
	public boolean leaveRoom(MessageGroup messageGroup, boolean destroy) {
		boolean result = false;

		try {
			CustomApplication application = ((CustomApplication) context);
			UserEntity currentEntity = application.user;

			StringBuilder userNick = new StringBuilder("");
			
			userNick.append(messageGroup.nick).append(",");
			userNick.deleteCharAt(userNick.length() - 1);

			Message message = new Message(MessagesHelper.getGroupAddress(messageGroup.name), Message.Type.groupchat);

			MessageSubject messageSubject = MessageSubject.fromUserEntity(currentEntity);
			messageSubject.type = "groupDel";
			messageSubject.groupNick = messageGroup.roomNick;
			messageSubject.groupFace = messageGroup.face;

			messageSubject.delUser = this.user;
			message.setSubject(messageSubject.toJson());

			message.setBody(currentEntity.nickname);

			this.sendMessage(message);

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			MultiUserChat muc = new MultiUserChat(this.connection, MessagesHelper.getGroupAddress(messageGroup.name));
			if (destroy) {
				muc.destroy("destroy", null);
			} else {
				// Membership is revoked for the full JID, then an unavailable presence addressed
				// to the room ends this client's presence in it.
				muc.revokeMembership(this.connection.getUser());
				Presence destoryPresence = new Presence(Presence.Type.unavailable);
				destoryPresence.setTo(MessagesHelper.getGroupAddress(messageGroup.name));
				connection.sendPacket(destoryPresence);// 发送不可用
			}

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean joinRoom(MessageGroup messageGroup) {
		boolean result = false;
		try {
			MultiUserChat muc = new MultiUserChat(this.connection, MessagesHelper.getGroupAddress(messageGroup.name));
			// The full JID of this connection is used as the room nickname; showMessage joins
			// invited rooms the same way.
			muc.join(this.connection.getUser());

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean joinRoom2(MessageGroup messageGroup, MessageUser messageUser) {
		boolean result = false;
		try {
			MultiUserChat muc = new MultiUserChat(this.connection, MessagesHelper.getGroupAddress(messageGroup.name));
			// If the invite throws, grantAdmin is skipped and false is returned.
			muc.invite(MessagesHelper.getAddress(messageUser.name), "");
			muc.grantAdmin(MessagesHelper.getAddress(messageUser.name));

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns false when creating or querying the room object throws.
	 */
	public boolean isJoined(MessageGroup messageGroup) {
		boolean result = false;
		try {
			MultiUserChat muc = new MultiUserChat(this.connection, MessagesHelper.getGroupAddress(messageGroup.name));
			return muc.isJoined();// 是否已加入
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Renames the room on the server, then updates the model and the local store, saves a local
	 * notice, sends a differently worded copy to the room, and broadcasts to both UI actions. Any
	 * exception stops the remaining steps and returns false, and steps already done stay done.
	 */
	public boolean modifyGroupName(MessageGroup messageGroup, String roomNick) {
		boolean result = false;
		try {
			// 修改群名
			MultiUserChat muc = new MultiUserChat(this.connection, MessagesHelper.getGroupAddress(messageGroup.name));
			Form answerForm = null;

			Form configForm = muc.getConfigurationForm();
			answerForm = configForm.createAnswerForm();
			for (Iterator<FormField> fields = configForm.getFields(); fields.hasNext();) {
				FormField field = fields.next();
				// Every visible field is filled with its current default, so submitting the answer
				// form keeps the other room settings and only the name changes.
				if (!"hidden".equals(field.getType()) && field.getVariable() != null) {
					// 设置表单的默认值
					answerForm.setDefaultAnswer(field.getVariable());
				}
			}
			answerForm.setAnswer("muc#roomconfig_roomname", roomNick);
			muc.sendConfigurationForm(answerForm);
			messageGroup.roomNick = roomNick;

			sqlHelper.updateGroup(messageGroup.name, null, roomNick, null, null, null);

			CustomApplication application = ((CustomApplication) context);
			UserEntity currentEntity = application.user;

			StringBuilder userInput = new StringBuilder("");// 显示名
			StringBuilder userNick = new StringBuilder("");// 昵称

			if (!TextUtils.isEmpty(messageGroup.face)) {
				JSONArray jsonArray = new JSONArray(messageGroup.face);
				// Rebuilds the member list from the face array that updateGroup writes, skipping
				// the current user; e.g. [{"id":"1","nick":"A"},{"id":"2","nick":"B"}] with uid
				// "1" gives userNick "B".
				for (int i = 0, count = jsonArray.length(); i < count; i++) {
					JSONObject object = jsonArray.optJSONObject(i);
					String uid = object.optString("id", "");
					if (!uid.equals(currentEntity.uid)) {
						userInput.append(MessagesHelper.getDisplayName(object)).append(",");
						userNick.append(object.optString("nick")).append(",");
					}
				}
			}
			if (userNick.length() > 0) {
				userNick.deleteCharAt(userNick.length() - 1);
			}
			if (userInput.length() > 0) {
				userInput.deleteCharAt(userInput.length() - 1);
			}

			messageGroup.nick = userInput.toString();

			messageGroup.content = "你修改群名为“" + roomNick + "”";
			Message message = new Message(MessagesHelper.getGroupAddress(messageGroup.name), Message.Type.groupchat);

			/** --------------- 需要入库的消息内容 --------------- **/
			MessageSubject messageSubject = MessageSubject.fromUserEntity(currentEntity);
			messageSubject.type = "groupMod";
			message.setBody(messageGroup.content);
			messageSubject.groupNick = messageGroup.getDisplayNick();
			insertGroup(message, messageSubject, messageGroup);

			/** --------------- 需要发送的动态消息内容 --------------- **/
			messageGroup.nick = new StringBuilder(String.valueOf(currentEntity.nickname)).append(",").append(userNick.toString()).toString();
			messageSubject.groupNick = messageGroup.getDisplayNick();
			message.setSubject(null);
			message.setSubject(messageSubject.toJson());
			// The sent body names the sender by nickname, while the local copy saved above uses
			// the second-person wording.
			messageGroup.content = new StringBuilder(String.valueOf(currentEntity.nickname)).append("修改群名为“").append(roomNick).append("”").toString();
			message.setBody(null);
			message.setBody(messageGroup.content);

			this.sendMessage(message);

			/** --------------- 更新群聊列表UI --------------- **/
			Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
			intent.putExtra("EXTRA_MESSAGE_GROUP_NAME", messageGroup.name);
			this.context.sendBroadcast(intent);
			/** --------------- 更新群聊详情UI --------------- **/
			Intent intent2 = new Intent("com.zalvavan.jiajiabang.message.messageReceive");
			intent2.putExtra("EXTRA_MESSAGE_GROUP_ROOM_NICK", roomNick);
			intent2.putExtra("EXTRA_MESSAGE_GROUP_NAME", messageGroup.name);
			this.context.sendBroadcast(intent2);

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 退出能停止所有线程
	 */
	public synchronized void disconnect() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer.purge();
			this.timer = null;
		}
		if (this.tExit != null) {
			this.tExit.cancel();
			this.tExit = null;
		}
		// The teardown runs on its own thread. Reconnection is switched off and the restart
		// listener removed before disconnecting; otherwise the close would trigger openConnection
		// again.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "xmppDisconnect");
				config.setReconnectionAllowed(false);
				connection.removeConnectionListener(xmppConnecionListener);
				connection.disconnect();
				connectionListener.connectionClosed();
			}
		}).start();
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	public String getUser() {
		return user;
	}

	public SQLHelper getSqlHelper() {
		return sqlHelper;
	}

	/**
	 * Returns an empty list when the response is null or has no "members". Each member becomes a
	 * MessageUser, and a member whose admin is "Y" becomes the creator; with several such members
	 * the last one wins. The joined nick string, room_name, face array and creator are stored, and
	 * a plain groupReceive broadcast follows. An exception part-way returns the users parsed so
	 * far and skips the store.
	 */
	public List<MessageUser> updateGroup(MessageGroup group, JSONObject jsonObject) {
		List<MessageUser> messageUsers = new ArrayList<MessageUser>(0);
		if (jsonObject == null || !jsonObject.has("members"))
			return messageUsers;

		try {
			StringBuilder nickStr = new StringBuilder("");// 昵称

			JSONArray jsonArray = jsonObject.optJSONArray("members");
			JSONArray memberFaceJsonArray = new JSONArray();

			for (int i = 0, size = jsonArray.length(); i < size; i++) {
				MessageUser messageUser = new MessageUser();

				JSONObject member = jsonArray.getJSONObject(i);
				messageUser.name = member.optString("username");
				if ("Y".equals(member.optString("admin"))) {
					group.creator = messageUser.name;
				}
				messageUser.uid = member.optString("uid");
				messageUser.note = member.optString("markname");
				messageUser.nickname = member.optString("nickname");
				messageUser.face = member.optString("face");

				// 群昵称和头像中不显示自己，除非群里只有自己
				if ((!this.user.equals(messageUser.name) || size == 1) && memberFaceJsonArray.length() < 9) {
					nickStr.append(messageUser.getDisplayName()).append(",");

					JSONObject engine = new JSONObject();
					engine.put("id", messageUser.uid);
					engine.put("nick", messageUser.nickname);
					engine.put("note", messageUser.note);
					engine.put("face", messageUser.face);
					memberFaceJsonArray.put(engine);
					
				}
				messageUsers.add(messageUser);
			}

			if (nickStr.length() > 0) {
				nickStr.deleteCharAt(nickStr.length() - 1);
			}

			String roomName = jsonObject.optString("room_name");

			group.nick = nickStr.toString();
			sqlHelper.updateGroup(group.name, group.nick, roomName, memberFaceJsonArray.toString(), group.creator, null);
			Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
			this.context.sendBroadcast(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return messageUsers;
	}

	public Context getContext() {
		return context;
	}

	@SuppressWarnings("deprecation")
	private void addNotificaction(String title1, String smsContent, boolean isOffline) {
		SharedPreferences isexit = PreferenceManager.getDefaultSharedPreferences(this.context);

		SharedPreferences spf = this.context.getSharedPreferences("aaa", 0);
		boolean exit = isexit.getBoolean("exit", true);// 是否有通知
		boolean isv = spf.getBoolean("isNoDisturbing", false);
		String stime = spf.getString("startTime", "21:00");
		String etime = spf.getString("endTime", "08:00");
		// Example: "News|2" gives the title "News" and type "2", which opens ActZActivity; a title
		// without "|" is used whole.
		String[] title = title1.split("\\|");
		String title2 = title[0];
		if (exit || isOffline) {// 如果是离线消息也提示
			NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
			notification = new Notification();
			notification.icon = R.drawable.ic_launcher;

			notification.tickerText = title2;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			notification.when = System.currentTimeMillis();
			if (!isv || !isInNoDisturbingTime(stime, etime)) {
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_VIBRATE;// 添加声音和振动提示
			}
			PendingIntent contentIntent = null;
			if (!isOffline) {// 离线消息不需要跳转
				// indexOf must be above 0, so "|2" takes the else branch. A non-numeric type makes
				// Integer.valueOf throw, and nothing in this method catches it; an unknown number
				// leaves contentIntent null.
				if (title1.indexOf("|") > 0) {
					String type = title[1];
					switch (Integer.valueOf(type)) {
					case 0:
						contentIntent = PendingIntent.getActivity(this.context, 0, new Intent(this.context, HomeActivity.class).putExtra("index", "0"), PendingIntent.FLAG_UPDATE_CURRENT);
						break;
					case 1:
						contentIntent = PendingIntent.getActivity(this.context, 0, new Intent(this.context, FenXZActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
						break;
					case 2:
						contentIntent = PendingIntent.getActivity(this.context, 0, new Intent(this.context, ActZActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
						break;
					case 3:
						contentIntent = PendingIntent.getActivity(this.context, 0, new Intent(this.context, HomeActivity.class).putExtra("index", "2"), PendingIntent.FLAG_UPDATE_CURRENT);
						break;
					case 4:
						contentIntent = PendingIntent.getActivity(this.context, 0, new Intent(this.context, TuiJZActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
						break;
					case 5:
						// Types 5 to 7 all open home tab 3, after storing CENTER_TYPE 1, 2 or 3 in
						// the default preferences for that screen to read.
						isexit.edit().putInt("CENTER_TYPE", 1).commit();
						contentIntent = PendingIntent.getActivity(this.context, 0, new Intent(this.context, HomeActivity.class).putExtra("index", "3"), PendingIntent.FLAG_UPDATE_CURRENT);
						break;
					case 6:
						isexit.edit().putInt("CENTER_TYPE", 2).commit();
						contentIntent = PendingIntent.getActivity(this.context, 0, new Intent(this.context, HomeActivity.class).putExtra("index", "3"), PendingIntent.FLAG_UPDATE_CURRENT);
						break;
					case 7:
						isexit.edit().putInt("CENTER_TYPE", 3).commit();
						contentIntent = PendingIntent.getActivity(this.context, 0, new Intent(this.context, HomeActivity.class).putExtra("index", "3"), PendingIntent.FLAG_UPDATE_CURRENT);
						break;
					default:
						break;
					}
				} else {// 通知消息
					contentIntent = PendingIntent.getActivity(this.context, 0, new Intent(this.context, HomeActivity.class).putExtra("index", "3"), PendingIntent.FLAG_UPDATE_CURRENT);
				}
			}
			
			
			notification.setLatestEventInfo(this.context, title2, smsContent, contentIntent);
			
			// Every notification uses id 0, so each one replaces the previous.
			notificationManager.notify(0, notification);

		}
	}

	// 当前时间是否在免打扰时段内
	private boolean isInNoDisturbingTime(String startTime, String endTime) {
		boolean flag = false;

		String[] stime = startTime.split(":");
		int hour0 = Integer.valueOf(stime[0]);
		int minute0 = Integer.valueOf(stime[1]);
		String[] etime = endTime.split(":");
		int hour1 = Integer.valueOf(etime[0]);
		int minute1 = Integer.valueOf(etime[1]);

		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		if (hour0 < hour1 || (hour0 == hour1 && minute0 < minute1)) {
			if (hour0 <= hour && hour <= hour1 && !(hour0 == hour && minute0 > minute) && !(hour1 == hour && minute1 < minute)) {
				flag = true;
			}
		} else {
			// 跨天的时段
			if ((hour0 <= hour && hour < 24) || (hour >= 0 && hour <= hour1)) {
				if ((hour0 <= hour && hour < 24)) {
					if (!(hour0 == hour && minute0 > minute)) {
						flag = true;
					}
				} else {
					if (!(hour1 == hour && minute1 < minute)) {
						flag = true;
					}
				}
			}
		}
		return flag;
	}

	/********************************
	 * TCP长连接 ，接收广播消息
	 ******************************/
	private XmppConnecionListener xmppConnecionListener;
	PacketListener packet;
	/**
	 * Delay in milliseconds before openConnection or conXmpp retries.
	 */
	private int xmppSpace = 1000;
	/**
	 * Bound to the connection built in initConnection; it is only read after login in
	 * showOfflineMessage.
	 */
	OfflineMessageManager offlineMessage;

	// 初始化长连接
	private void initConnection() {
		try {
			// Forces the class's static initialisation before the connection below is created, so
			// automatic reconnection can attach to it.
			Class.forName("org.jivesoftware.smack.ReconnectionManager");// 加载重连对象，开启重连功能
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only the host part of the configured server URL is used; 5222 is the standard XMPP
		// client port.
		config = new AndroidConnectionConfiguration(Uri.parse(Constants.server("http://xmpp-server.example")).getHost(), 5222, "im.example");
		config.setReconnectionAllowed(true);// 启用自动连接
		// Login does not announce availability. showOfflineMessage sends the available presence
		// itself after fetching offline messages, because the server would otherwise deliver them
		// as ordinary traffic.
		config.setSendPresence(false);
		config.setDebuggerEnabled(true);
		config.setRosterLoadedAtLogin(false);
		connection = new XMPPConnection(config);

		// Only Message packets reach the packet listener.
		filter = new PacketTypeFilter(Message.class);// 接收所有消息
		xmppConnecionListener = new XmppConnecionListener();
		packet = new XmppacketListener();
		offlineMessage = new OfflineMessageManager(connection);

	}

	/**
	 * 连接socket
	 */
	public void openConnection() {
		// Connects on the calling thread. On success conXmpp runs on a new thread; on failure a
		// fresh one-shot Timer in tExit calls openConnection again after xmppSpace ms. This loops
		// without limit until a connect succeeds or disconnect cancels tExit.
		try {
			if (!connection.isConnected()) {
				connection.connect();

			}

			try {
				new Thread() {
					public void run() {
						try {
							conXmpp();
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				}.start();
			} catch (Exception e1) {
				Log.i("connetionXmpp", e1.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			final Timer retry = new Timer();
			tExit = retry;
			retry.schedule(new TimerTask() {
				@Override
				public void run() {
					// Cancelling inside the task ends this timer's thread; the next failure
					// creates a new Timer.
					retry.cancel();
					openConnection();
				}
			}, xmppSpace);
		}

	}

	private synchronized void conXmpp() {
		/**
		 * 
		 * 开始连接指定服务器
		 */

		try {
			// Listeners are registered before login so that packets arriving during login are
			// caught. If the link is down, XmppTimetask reruns this method after xmppSpace ms.
			if (connection.isConnected()) {
				connection.addConnectionListener(xmppConnecionListener);
				connection.addPacketListener(packet, filter);

				Log.i(TAG, "xmppConnection packetListener success");

				// Skips login when connection() already authenticated this link.
				if (!connection.isAuthenticated()) {
					connection.login(user + "@" + "xmpp-server.example", pwd, "djt");// 用户名，密码，资源
				}
				Log.i(TAG, "xmppConnection.login success");
				// 展示xmpp 离线接收到的消息

				showOfflineMessage();

			} else {
				tExit = new Timer();
				tExit.schedule(new XmppTimetask(), xmppSpace);
			}
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}

	}

	/**
	 * Fetches every stored offline message and routes it with the same rule as live packets,
	 * flagged offline so notifications get no tap action. It then deletes the messages on the
	 * server and announces availability. An exception skips both, leaving the messages on the
	 * server for the next login.
	 */
	private void showOfflineMessage() {
		try {
			Iterator<org.jivesoftware.smack.packet.Message> it = offlineMessage.getMessages();
			while (it.hasNext()) {
				Message message = it.next();
				String to = message.getTo();// 消息的目标地址
				String subject = message.getSubject();
				
				// Example: a subject such as "News|3", or any address containing "broadcast", is
				// treated as a broadcast notification rather than a chat message.
				if (to.contains("broadcast") || (subject != null && subject.indexOf("|") > 0)) {
					showBroadcastMessage(message, true);
				} else {
					showMessage(message);
				}

				Log.i(TAG, message.toXML());// 输出离线消息

			}
			offlineMessage.deleteMessages();// 删除服务器上的离线消息

			Presence presence = new Presence(Presence.Type.available);
			connection.sendPacket(presence);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the caller's thread and does not broadcast, unlike disconnect(). The restart
	 * listener is removed so this close does not reopen the connection.
	 */
	public void disConnetionXmpp() {
		if (connection != null) {
			// 主动断开: 不再重连
			config.setReconnectionAllowed(false);
			connection.removeConnectionListener(xmppConnecionListener);
			connection.disconnect();
			Log.i(TAG, "XMPP connection  disconnect ");
		}
	}

	/**
	 * Registered in conXmpp. A normal close restarts the link in the background. A close whose
	 * error text contains "conflict", which XMPP uses when the same account signs in elsewhere,
	 * exits the app. Other events are only logged.
	 */
	private class XmppConnecionListener implements ConnectionListener {

		@Override
		public void connectionClosed() {
			try {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// disConnetionXmpp removes this listener; conXmpp adds it again once
						// openConnection reconnects.
						disConnetionXmpp();
						openConnection();
					}
				}).start();
			} catch (Exception e) {
				Log.i("connectionClosed", e.toString());
			}
			Log.i(TAG, " connectionClosed ");// 消息通道关闭
		}

		@Override
		public void connectionClosedOnError(Exception arg0) {
			Log.i(TAG, "connectionClosedOnError");
			Log.i(TAG, arg0.toString());
			if (arg0.getMessage() != null && arg0.getMessage().contains("conflict")) {// 被挤下线
				ExitAppUtil.exitApp(XHelper.this.context, 0);
			}

		}

		@Override
		public void reconnectingIn(int arg0) {
			Log.i(TAG, "reconnectingIn:" + arg0);
		}

		@Override
		public void reconnectionFailed(Exception arg0) {
			Log.i(TAG, "reconnectionFailed");
		}

		@Override
		public void reconnectionSuccessful() {
			Log.i(TAG, "reconnectionSuccessful");
		}
	}

	/**
	 * Scheduled only by conXmpp. Since conXmpp never connects by itself, the loop ends only when
	 * something else connects the link or disconnect cancels tExit.
	 */
	private class XmppTimetask extends TimerTask {
		@Override
		public void run() {
			try {
				conXmpp();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class XmppacketListener implements PacketListener {

		@Override
		public void processPacket(Packet arg0) {
			// The cast holds because the listener is registered only with the Message-type filter.
			Message message = (Message) arg0;// 转换成消息
			if (message.getExtension("offline", "http://jabber.org/protocol/offline") != null) {
				return;// 离线消息由 showOfflineMessage 处理
			}
			String to = message.getTo();// 消息的目标地址
			String subject = message.getSubject();
			if (to.contains("broadcast") || (subject != null && subject.indexOf("|") > 0)) {
				showBroadcastMessage(message, false);
			} else {
				showMessage(message);
			}
		}

	}

	/**
	 * The subject, including any "|type" suffix, becomes the notification title and the body its
	 * text; a null subject becomes "".
	 */
	private void showBroadcastMessage(Message message, boolean isOffline) {
		String date = message.getSubject();
		String smsContent = message.getBody();

		addNotificaction(date != null ? date : "", smsContent, isOffline);// 消息提示动态显示
	}

	/**
	 * A room-invitation extension makes this client join that room and stop. Delayed group
	 * messages, such as history replayed on join, are dropped. Otherwise the subject must be JSON
	 * whose "login" names the sender. Own messages only matter when bounced as errors; others are
	 * normalised, stored, broadcast and notified.
	 */
	private void showMessage(Message message) {
		Log.i("panther", "进来的数据：：" + message.toXML());

		Iterator<org.jivesoftware.smack.packet.PacketExtension> iterator = message.getExtensions().iterator();
		while (iterator.hasNext()) {
			org.jivesoftware.smack.packet.PacketExtension packetExtension = iterator.next();

			if (packetExtension instanceof MUCUser) {
				MultiUserChat muc = new MultiUserChat(connection, message.getFrom());
				try {
					muc.join(this.connection.getUser());
				} catch (Exception e) {
					e.printStackTrace();
				}

				return;
			} else if (packetExtension instanceof DelayInformation) {
				// 延迟送达的群聊消息不处理
				if (Message.Type.groupchat.equals(message.getType()))
					return;
			}
		}

		String json = message.getSubject();
		if (TextUtils.isEmpty(json))
			return;

		JSONObject messageJsonObject = null;
		try {
			messageJsonObject = new JSONObject(message.getSubject());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		assert messageJsonObject != null;
		String from = messageJsonObject.optString("login");
		boolean needUpdate = false;

		if (this.user.equals(from)) {// 这个是自己发给自己的，收到的消息，表明这个消息发送失败
			if (Message.Type.error.equals(message.getType())) {
				// The bounce carries the subject stamped by sendMessage, so msgId identifies the
				// local row to mark as failed.
				int messageId = messageJsonObject.optInt("msgId", -1);

				if (messageId > 0) {
					this.updateMessageFail(messageId, true);
				}
			}
		} else {

			if (Message.Type.chat.equals(message.getType()) && messageJsonObject.has("room")) {// 如果外部发起的单聊消息是群聊消息，就修改
				message.setType(Message.Type.groupchat);
				// The sender becomes the bare room name, e.g. "room1", so the split on "@" below
				// still yields the group name.
				message.setFrom(messageJsonObject.optJSONObject("room").optString("name", ""));
			}
			/** --------------- 聊天内容 --------------- **/
			String type = messageJsonObject.optString("type", "");
			try {
				// Example: {"type":"fil","fil":{"file_url":"u","file_ext":"jpg"}} becomes the body
				// {"url":"u","ext":"jpg","isReceive":true}. The gps and red branches likewise wrap
				// their subject objects together with the original text.
				if ("fil".equals(type)) {
					message.setBody(null);
					JSONObject json1 = new JSONObject();
					JSONObject fil = messageJsonObject.getJSONObject("fil");

					json1.put("url", fil.optString("file_url", ""));
					json1.put("ext", fil.optString("file_ext", ""));
					json1.put("isReceive", true);// 表示是接受消息的图片

					message.setBody(json1.toString());
				} else if ("gps".equals(type)) {
					String content = message.getBody();

					message.setBody(null);
					JSONObject json1 = new JSONObject();
					json1.put("gps", messageJsonObject.getJSONObject("gps"));
					json1.put("content", content);

					message.setBody(json1.toString());
				}else if("red".equals(type)){//新加红包
					String content = message.getBody();
					
					message.setBody(null);
					JSONObject json1 = new JSONObject(); 
					
					json1.put("redContent", messageJsonObject.getJSONObject("redContent"));//红包内容
					json1.put("urlLink", messageJsonObject.getJSONObject("urlLink"));//链接
				
					json1.put("content", content);//固定模板
					
					message.setBody(json1.toString());
				
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (Message.Type.chat.equals(message.getType())) {
				int messageId = this.sqlHelper.receiveChatMessage(message, null);
				// The group name is the local part of the sender's address, e.g. "alice@host/res"
				// gives "alice". Chat notifications ignore the per-group mute, and their title has
				// no "|", so tapping opens home tab 3.
				String groupName = message.getFrom().split("@")[0];
				Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
				intent.putExtra("EXTRA_MESSAGE_ID", messageId);
				intent.putExtra("EXTRA_MESSAGE_GROUP_NAME", groupName);
				this.context.sendBroadcast(intent);

				addNotificaction(messageJsonObject.optString("name"), message.getBody(), false);
			} else if (Message.Type.groupchat.equals(message.getType())) {
				String groupName = message.getFrom().split("@")[0];
				SharedPreferences spf = this.context.getSharedPreferences("aaa", 0);
				// Each group has its own mute key, the group name followed by
				// "isGroupNoDisturbing". Muting only suppresses the notification; the message is
				// still stored and broadcast.
				boolean isGroupNoDisturbing = spf.getBoolean(groupName + "isGroupNoDisturbing", false);
				String content = message.getBody();
				if ("groupDel".equals(type)) {
					message.setBody(null);

					// When this user is the removed one, the group is marked exited, an
					// unavailable presence leaves the room, and the detail screen is told to
					// close. Otherwise the body is the nickname sent by the remover or leaver,
					// followed by the left text.
					if (this.user.equals(messageJsonObject.optString("delUser"))) {
						message.setBody(messageJsonObject.optString("sendName", "") + "将你移除群聊");
						sqlHelper.updateGroupExit(groupName);

						Presence destoryPresence = new Presence(Presence.Type.unavailable);
						destoryPresence.setTo(MessagesHelper.getGroupAddress(groupName));
						connection.sendPacket(destoryPresence);// 发送不可用

						Intent intent = new Intent("com.zalvavan.jiajiabang.message.messageReceive");
						intent.putExtra("EXTRA_MESSAGE_GROUP_EXIT", true);
						intent.putExtra("EXTRA_MESSAGE_GROUP_NAME", groupName);
						this.context.sendBroadcast(intent);
					} else {
						message.setBody(content + "退出了群聊");
					}

					needUpdate = true;
				}
				// The message is saved after the body rewrites, so the stored row holds the final
				// text.
				int messageId = this.sqlHelper.receiveGroupChatMessage(null, null, message);

				Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
				intent.putExtra("EXTRA_MESSAGE_ID", messageId);
				intent.putExtra("EXTRA_MESSAGE_GROUP_NAME", groupName);
				this.context.sendBroadcast(intent);

				if ("red".equals(type)) {
					if (!isGroupNoDisturbing) {
						addNotificaction(messageJsonObject.optString("naturalname"), messageJsonObject.optString("name") + ":" + "[群里发了红包,大家快来抢吧！] ", false);
					}
				} else if ("fil".equals(type)) {
					if (!isGroupNoDisturbing) {
						addNotificaction(messageJsonObject.optString("naturalname"), messageJsonObject.optString("name") + ":" + "[发了图片文件!]", false);
					}
				} else if ("gps".equals(type)) {
					if (!isGroupNoDisturbing) {
						addNotificaction(messageJsonObject.optString("naturalname"), messageJsonObject.optString("name") + ":" + "[发了地理位置!]", false);
					}
				} else {
					if (!isGroupNoDisturbing) {
						addNotificaction(messageJsonObject.optString("naturalname"), messageJsonObject.optString("name") + ":" + content, false);
					}
				}

				// A groupDel always forces a member refresh; otherwise the store decides whether
				// this group's members are stale.
				if (!needUpdate) {
					needUpdate = sqlHelper.needUpdateGroup(groupName);
				}

				if (needUpdate) {
					// Runs asynchronously. A 204 response is ignored. Otherwise a fresh
					// MessageGroup carrying only the name is filled by updateGroup, but only after
					// checkLogout passes when the context is an ActionBarFragmentActivity.
					CommunityHttpClient.groupMembers(this.context, groupName, new AsyncHttpResponseHandler() {
						@Override
						protected void sendSuccessMessage(int statusCode, String responseBody) {
							if (statusCode != HttpStatus.SC_NO_CONTENT) {
								try {
									JSONObject json = new JSONObject(responseBody);

									MessageGroup group = new MessageGroup();
									group.name = groupName;

									if (XHelper.this.context instanceof ActionBarFragmentActivity) {
										ActionBarFragmentActivity actionBarFragmentActivity = ((ActionBarFragmentActivity) context);
										if (!MessagesHelper.checkLogout(actionBarFragmentActivity, json)) {
											XHelper.this.updateGroup(group, json);
										}
									} else {
										XHelper.this.updateGroup(group, json);
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			}
		}
	}
}
