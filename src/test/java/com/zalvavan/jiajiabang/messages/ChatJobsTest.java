/*
 * Robolectric tests that drive the app's chat screens against a backend started before each test.
 * A Peer, a second XMPP connection logged in as another registered user, plays the other phone: it
 * sends chat, room and file messages and queues everything it receives for the test to read. The
 * helpers register users, log the app in and wait until its chat connection has sent its presence.
 * They then walk from the home tab to the conversation list, the room list, room info and
 * settings. Tests share the server, the app's SharedPreferences file "aaa", and the static
 * connection and SQLite helper reached through XHelperService.
 */
package com.zalvavan.jiajiabang.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalvavan.jiajiabang.Backend.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalvavan.jiajiabang.Backend;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.invite.ChooseFamilyActivity;
import com.zalvavan.jiajiabang.login.LoginActivity;
import com.zalvavan.jiajiabang.main.ActZActivity;
import com.zalvavan.jiajiabang.main.HomeActivity;
import com.zalvavan.jiajiabang.main.WebViewActivity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.person.MyRedPacketActivity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.room.GroupDescriptionActivity;
import com.zalvavan.jiajiabang.room.RedPacketActivity;
import com.zalvavan.jiajiabang.room.RoomChatActivity;
import com.zalvavan.jiajiabang.room.RoomMebActivity;
import com.zalvavan.jiajiabang.room.RoomMebShActivity;
import com.zalvavan.jiajiabang.room.RoominfoActivity;
import com.zalvavan.jiajiabang.room.RoomlistActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** The chat jobs: two users, the app on one side and a second XMPP connection on the other. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	/**
	 * Set by setUp before every test. Tests read its accounts, tables and stored file keys, and
	 * lock it with synchronized to hold back its request handling.
	 */
	private BackendServer server;
	/**
	 * The Robolectric application. Tests use it for the preferences file "aaa" and for the
	 * notification, clipboard and connectivity services.
	 */
	private CustomApplication app;

	/**
	 * Runs before each test, so every test sees the server and app set here.
	 */
	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		app = (CustomApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * The prefix is seven characters, so phone.substring(7) elsewhere yields exactly the counter
	 * part. That suffix is what the nicknames "用户" + suffix are built from.
	 */
	private static String newPhone() {
		return "1381100" + Backend.next("chatjobs.phone", 1000);
	}

	/** The other side: a user logged in to the chat server on a second connection. */
	static class Peer {
		/**
		 * The peer's login name. The app shows the peer's nickname from its last seven-and-on
		 * characters.
		 */
		final String phone;
		/**
		 * The peer's own XMPP connection, separate from the app's connection in XHelperService.
		 */
		final XMPPConnection connection;
		/**
		 * Every Message packet the listener sees, from anyone, including invitations, room history
		 * and own echoes. next() filters these, while the owner test polls this queue directly to
		 * catch the invitation.
		 */
		final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<>();

		/**
		 * Connects to the host named by the system property "jiajiabang.server" on port 5222. The
		 * listener is attached before login, so messages the server delivers right after login are
		 * already queued.
		 */
		Peer(String phone, String pwd) throws Exception {
			this.phone = phone;
			connection = new XMPPConnection(new AndroidConnectionConfiguration(
					Uri.parse(System.getProperty("jiajiabang.server")).getHost(), 5222, "im.example"));
			connection.connect();
			// The filter passes only Message packets, so the cast holds.
			connection.addPacketListener(p -> received.add((Message) p), new PacketTypeFilter(Message.class));
			// Logs in with resource "djt". Callers pass the password the account was registered
			// with, "secret1" in these tests.
			connection.login(phone, pwd, "djt");
		}

		/**
		 * Builds the sender as the app would describe it: backend uid, nickname "用户" plus the
		 * phone's suffix, and the phone as username. MessageSubject.fromUserEntity turns this into
		 * the JSON subject that names the sender.
		 */
		UserEntity me() throws Exception {
			UserEntity me = new UserEntity();
			me.uid = Backend.userId(phone);
			me.nickname = "用户" + phone.substring(7);
			me.username = phone;
			return me;
		}

		/** A file message as the app sends one: the file's address in the subject and the body. */
		void sayFile(String to, String url, String ext) throws Exception {
			// The receiver is the XMPP address MessagesHelper derives from the phone.
			Message message = new Message(MessagesHelper.getAddress(to), Message.Type.chat);
			message.setBody(url);
			MessageSubject subject = MessageSubject.fromUserEntity(me());
			// The type "fil" plus a "fil" object holding file_url and file_ext is what the app
			// reads as a file message. The tests use "aud" and "pic" as ext.
			subject.type = "fil";
			// The subject JSON is parsed again so the extra "fil" object can be added next to the
			// fields fromUserEntity wrote.
			message.setSubject(new JSONObject(subject.toJson())
					.put("fil", new JSONObject().put("file_url", url).put("file_ext", ext)).toString());
			connection.sendPacket(message);
		}

		/**
		 * A plain text message whose subject identifies this peer, so the app can name the
		 * conversation after it.
		 */
		void say(String to, String body) throws Exception {
			Message message = new Message(MessagesHelper.getAddress(to), Message.Type.chat);
			message.setBody(body);
			message.setSubject(MessageSubject.fromUserEntity(me()).toJson());
			connection.sendPacket(message);
		}

		/**
		 * Joins with the connection's full user as the room nickname. Messages sent to the room
		 * are queued only after this join.
		 */
		MultiUserChat join(String room) throws Exception {
			MultiUserChat muc = new MultiUserChat(connection, MessagesHelper.getGroupAddress(room));
			muc.join(connection.getUser());
			return muc;
		}

		/**
		 * A room message carries the sender's subject with groupNick set to "群". The body is the
		 * shown text.
		 */
		void sayInRoom(MultiUserChat room, String body) throws Exception {
			Message message = room.createMessage();
			message.setBody(body);
			MessageSubject subject = MessageSubject.fromUserEntity(me());
			subject.groupNick = "群";
			message.setSubject(subject.toJson());
			room.sendMessage(message);
		}

		/**
		 * The next chat or room message from someone else (room invitations, subjects, a room's
		 * history and own echoes are skipped).
		 */
		Message next() throws InterruptedException {
			// Each poll waits up to ten seconds afresh, so skipped messages lengthen the total
			// wait. A null result means ten seconds passed with no message that qualifies, and
			// callers then fail when they read it.
			Message next;
			do {
				next = received.poll(10, TimeUnit.SECONDS);
			} while (next != null && (next.getType() == Message.Type.normal || next.getBody() == null
					|| next.getExtension("delay", "urn:xmpp:delay") != null
					|| next.getSubject().contains("\"login\":\"" + phone + "\"")));
			// Own echoes are recognised by the subject's "login" field holding this peer's phone,
			// which is the form the app's reply subject is checked for in the first test.
			return next;
		}
	}

	/** Tab 我家, page 消息: the conversation list. */
	private static MessagesFragment messagesPage(HomeActivity home) throws Exception {
		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("myhome");
		// The tab's fragment is created after the tab switch, so it is waited for before its view
		// is used.
		Backend.until(() -> home.getSupportFragmentManager().findFragmentByTag("myhome") != null);
		// Looked up again because the lambda above only tested for it.
		Fragment myhome = home.getSupportFragmentManager().findFragmentByTag("myhome");
		// The action bar button swaps a child fragment into the tab's fragment. That child is only
		// usable once its view exists.
		myhome.getView().findViewById(R.id.myhome_actionbar_message).performClick();
		// A one-element array because the lambda can only capture effectively final locals.
		MessagesFragment[] page = new MessagesFragment[1];
		// Several child fragments can exist. The last MessagesFragment with a view wins.
		Backend.until(() -> {
			for (Fragment f : myhome.getChildFragmentManager().getFragments()) {
				if (f instanceof MessagesFragment && f.getView() != null) {
					page[0] = (MessagesFragment) f;
				}
			}
			return page[0] != null;
		});
		return page[0];
	}

	/** The list's row at the position, laid out as on the screen. */
	static View row(ListView list, int position) throws Exception {
		// Running the main looper first lets pending layout and posted work finish, so children
		// reflect the adapter's current rows.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// A ListView has children only for laid-out rows. Waiting on the child count makes the
		// returned view a real on-screen row whose touch and click listeners work.
		Backend.until(() -> list.getChildCount() > position);
		return list.getChildAt(position);
	}

	/** A finger tap (down, up) or swipe (down, move sideways, up) on a view with a touch listener. */
	static void touch(View view, float fromX, float toX) {
		// Both events are at y = 10. Equal fromX and toX (10, 10) act as a tap, while 10 to 200
		// moves 190 pixels sideways and acts as a swipe.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		// The up event is stamped 10 ms after the down, with the same metaState 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	/** The text of the list's last message, as its row shows it. */
	static String lastText(ListView list) {
		// Unlike row(), this builds a fresh row from the adapter with no recycled view, so it
		// works even when the last row is not laid out on screen.
		ListAdapter rows = list.getAdapter();
		TextView last = (TextView) rows.getView(rows.getCount() - 1, null, list).findViewById(R.id.messages_item_content);
		// Null when the last row's layout has no content text view, so callers comparing with
		// equals stay false until a text row is last.
		return last == null ? null : last.getText().toString();
	}

	@Test
	public void aMessageArrivesInTheListAndTheChatAndAReplyGoesBack() throws Exception {
		// A's phone is only generated here. home(phoneA) registers it below.
		String phoneA = newPhone();
		// The peer is registered and online before A logs in, so its message later goes to a live
		// session.
		Peer b = peer();
		HomeActivity home = home(phoneA);
		MessagesFragment page = messagesPage(home);
		// Sent after the conversation list is shown, so the list and badge must update live rather
		// than on load.
		b.say(phoneA, "你好");

		// the tab's badge and the conversation list
		View badge = ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3)
				.findViewById(R.id.msgNum);
		Backend.until(() -> badge.getVisibility() == View.VISIBLE);
		ListView list = (ListView) page.getView().findViewById(R.id.messages_list);
		// The only conversation, since A has talked to no one else.
		View conversation = row(list, 0);
		assertEquals("用户" + b.phone.substring(7), text(conversation, R.id.messages_item_name));
		assertEquals("你好", text(conversation, R.id.messages_item_content));
		// One unread message.
		assertEquals("1", text(conversation, R.id.messages_item_num));

		// the chat shows it; a reply typed there goes to the other phone and into SQLite
		touch(conversation, 10, 10);
		UserMessagesActivity chat = Backend.open(UserMessagesActivity.class);
		ListView messages = (ListView) chat.findViewById(R.id.user_messages_listView);
		// The chat's last row is the message that arrived before it opened.
		assertEquals("你好", lastText(messages));
		Backend.fill(chat, R.id.message_input_editText, "在的");
		chat.findViewById(R.id.message_input_sendButton).performClick();
		// next() skips anything A's own connection echoes back, so this is the message B received.
		Message reply = b.next();
		assertEquals("在的", reply.getBody());
		// The reply's subject names A as the sender by phone.
		assertEquals(phoneA, new JSONObject(reply.getSubject()).getString("login"));
		// The conversation with B is stored under B's phone. The arguments -1, null, -1 and false
		// are passed the same way wherever this file reads a full history.
		List<UserMessage> stored = XHelperService.getSHelper().findMessages(b.phone, -1, null, -1, false);
		assertEquals("在的", stored.get(stored.size() - 1).content);
		// isSender marks the row as A's own.
		assertTrue(stored.get(stored.size() - 1).isSender);

		// an emoji from the 表情 panel goes as its code and shows as its picture
		chat.findViewById(R.id.message_input_menuButton).performClick();
		((GridView) chat.findViewById(R.id.gridview)).performItemClick(null, 2, 2);
		// Running the looper lets the panel's ViewPager create its pages before they are looked
		// for.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ViewPager pages = (ViewPager) chat.findViewById(R.id.emojiViewPager);
		Backend.until(() -> pages.getChildCount() > 0);
		Backend.fill(chat, R.id.message_input_editText, "好");
		((EditText) chat.findViewById(R.id.message_input_editText)).setSelection(1);
		((GridView) pages.getChildAt(0)).performItemClick(null, 0, 0);
		chat.findViewById(R.id.message_input_sendButton).performClick();
		assertEquals("好[/baoquan]", b.next().getBody());
		// "好[/baoquan]" is 1 + 10 = 11 characters. The range 0 to 12 covers all of it, and exactly
		// one ImageSpan means the code is drawn as a single picture.
		Backend.until(() -> ((Spanned) ((TextView) last(messages).findViewById(R.id.messages_item_content)).getText())
				.getSpans(0, 12, ImageSpan.class).length == 1);

		// while the chat is open, the next message shows at once
		b.say(phoneA, "晚上见");
		// With the chat open, a new message appears in it without reopening.
		Backend.until(() -> "晚上见".equals(lastText(messages)));
		// The open chat keeps the conversation's unread count at 0. get(0) is the conversation
		// with B, the only one A has.
		assertEquals(0, XHelperService.getSHelper().findGroups().get(0).num);
	}

	/** A user of the app who joins the room, the way another phone would: asks, and the owner agrees. */
	private String member(String room, String roomId) throws Exception {
		// A fresh user for each call, so two calls give two distinct members of the same room.
		String phone = newPhone();
		Backend.register(phone, "secret1");
		String uid = Backend.userId(phone);
		// The user's own join request for the room id, with a reason.
		Backend.post("user/AskForRoom", "roomId", roomId, "reason", "邻居", "userId", uid);
		// The owner's side of the same request, sent with status "2" and the room's name, which
		// ends the request with the user in the room.
		Backend.post("user/ManagerRoomMember", "roomId", roomId, "roomname", room, "roomUserId", uid, "status", "2");
		return phone;
	}

	/** The other side: a new user, logged in to the chat server on a second connection. */
	private static Peer peer() throws Exception {
		// Registered with "secret1", the password the Peer then logs in with.
		String phone = newPhone();
		Backend.register(phone, "secret1");
		return new Peer(phone, "secret1");
	}

	/** Registers the user, logs in and returns the home screen once the chat service is online. */
	private HomeActivity home(String phone) throws Exception {
		// Registration happens here, so callers pass only a phone that has not been registered.
		Backend.register(phone, "secret1");
		return homeAs(phone, "secret1");
	}

	/**
	 * Logs an existing user in and returns the home screen once the chat service is online: it has
	 * fetched its offline messages (joining the rooms they invite it to) and sent its presence.
	 */
	private HomeActivity homeAs(String phone, String pwd) throws Exception {
		// Backend.logIn drives the login screen and yields the Intent that screen would start for
		// the home screen.
		Intent home = Backend.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, pwd);
		Backend.startChat();
		// Counted down once by the first presence the app's connection sends with no addressee.
		CountDownLatch online = new CountDownLatch(1);
		// The listener is attached before the home screen is built. If it were attached after the
		// presence had gone out, the latch would wait the full 20 seconds and the assertion would
		// fail.
		XHelperService.xHelper.getConnection().addPacketSendingListener(presence -> online.countDown(),
				packet -> packet instanceof Presence && packet.getTo() == null);
		HomeActivity screen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		// The 20-second limit turns a chat service that never comes online into a test failure
		// rather than a hang.
		assertTrue(online.await(20, TimeUnit.SECONDS));
		return screen;
	}

	@Test
	public void aRoomMessageReachesAMemberAndAMembersMessageShowsInTheRoom() throws Exception {
		// A and C are both members of room 11001, called "binhuhuayuan" on the chat server.
		String phoneA = member("binhuhuayuan", "11001");
		Peer c = new Peer(member("binhuhuayuan", "11001"), "secret1");
		// C joins on its own connection before A logs in, so C is in the room when A's message is
		// sent.
		MultiUserChat room = c.join("binhuhuayuan");
		HomeActivity home = homeAs(phoneA, "secret1");

		// 消息 → 小区群 → the room: a member goes straight into its chat
		messagesPage(home).getView().findViewById(R.id.xqroom).performClick();
		RoomlistActivity rooms = Backend.open(RoomlistActivity.class);
		ListView roomList = (ListView) rooms.findViewById(R.id.xqroom_list);
		// Waits for the room list to load from the backend. Row 1 is this room.
		Backend.until(() -> roomList.getAdapter().getCount() >= 3);
		View binhu = row(roomList, 1);
		assertEquals("滨湖花园邻里群", text(binhu, R.id.naturalName));
		// A is a member, so the row opens the room's chat directly rather than its info.
		binhu.performClick();
		RoomChatActivity chat = Backend.open(RoomChatActivity.class);
		assertEquals("滨湖花园邻里群", text(chat.getWindow().getDecorView(), R.id.title));

		Backend.fill(chat, R.id.message_input_editText, "今晚小区停水");
		chat.findViewById(R.id.message_input_sendButton).performClick();
		// C's next() skips the room's delayed history and its own echoes, so this is A's message.
		Message heard = c.next();
		assertEquals("今晚小区停水", heard.getBody());
		assertEquals(Message.Type.groupchat, heard.getType());
		String creator = conversation("binhuhuayuan").creator; // the room's owner, 13811000001, created it
		// The stored conversation's creator is neither A's uid nor A's phone.
		assertTrue(creator, !Backend.userId(phoneA).equals(creator) && !phoneA.equals(creator));

		// The reply comes from C's connection, so A's screen must show a message it did not send.
		c.sayInRoom(room, "收到，谢谢");
		ListView messages = (ListView) chat.findViewById(R.id.user_messages_listView);
		Backend.until(() -> "收到，谢谢".equals(lastText(messages)));
		// Room messages are stored under the room's name.
		List<UserMessage> stored = XHelperService.getSHelper().findMessages("binhuhuayuan", -1, null, -1, false);
		assertEquals("收到，谢谢", stored.get(stored.size() - 1).content);
		// A room message is stored with the sender's phone as its name, not the nickname.
		assertEquals(c.phone, stored.get(stored.size() - 1).name);
		// a room message without the room's face fetches its member list, which names the owner
		Backend.until(() -> "13811000001".equals(conversation("binhuhuayuan").creator));
	}

	/** 消息 → 小区群: the room list, laid out. */
	private static ListView roomList(HomeActivity home) throws Exception {
		// Walks the same path as the room test: the conversation page's room button, then the
		// started room list.
		messagesPage(home).getView().findViewById(R.id.xqroom).performClick();
		RoomlistActivity rooms = Backend.open(RoomlistActivity.class);
		ListView list = (ListView) rooms.findViewById(R.id.xqroom_list);
		// The tests use rows up to index 4, so at least four adapter rows are waited for.
		Backend.until(() -> list.getAdapter().getCount() >= 4);
		return list;
	}

	@Test
	public void aNonMemberOpensTheRoomInfoAndAsksToJoin() throws Exception {
		String phone = newPhone();
		// A brand-new user, a member of no room.
		HomeActivity home = home(phone);
		// Row 4 is the room with id 11004.
		View yuanqu = row(roomList(home), 4);
		assertEquals("高新园区创业群", text(yuanqu, R.id.naturalName));
		// The count column shows the room's member count.
		assertEquals("2", text(yuanqu, R.id.count));
		yuanqu.performClick();
		RoominfoActivity info = Backend.open(RoominfoActivity.class);
		// The room info loads after the screen opens. The owner's nickname showing means it has
		// come.
		Backend.until(() -> "翡翠湖业委会".equals(text(info.getWindow().getDecorView(), R.id.nickname)));
		assertEquals("园区里的创业者交流", text(info.getWindow().getDecorView(), R.id.description));
		assertEquals("2人", text(info.getWindow().getDecorView(), R.id.memberNumber));
		// For a non-member the action button is hidden and the apply button is shown.
		Backend.until(() -> info.findViewById(R.id.action).getVisibility() == View.INVISIBLE); // not a member
		assertEquals(View.VISIBLE, info.findViewById(R.id.sqbut).getVisibility());

		// the group's red packets are for members only
		info.findViewById(R.id.toroomred).performClick();
		// The red packet entry refuses non-members with a toast instead of opening.
		assertEquals("还不是群成员，不能查看哦！！！", ShadowToast.getTextOfLatestToast());

		info.findViewById(R.id.sqbut).performClick();
		// Clears the recorded alerts, so the alert read next can only be one shown after the OK
		// tap. The plain apply Dialog is still found by getLatestDialog.
		ShadowAlertDialog.reset();
		Dialog ask = ShadowDialog.getLatestDialog();
		((EditText) ask.getWindow().findViewById(R.id.editText1)).setText("我是12栋的业主");
		// OK sends the request with the typed reason.
		ask.getWindow().findViewById(R.id.btn_ok).performClick();
		assertEquals("申请成功,等待管理员审核..", Backend.waitForAlert());
		// The room's pending requests. Index 0 is this user's, since the user asked only here.
		JSONObject request = new JSONObject(Backend.post("user/GetAskMemberList", "roomId", "11004"))
				.getJSONArray("data").getJSONObject(0);
		// The request is stored under the backend's userId for the phone.
		assertEquals(server.accounts.byPhone(phone).get("userId"), request.getString("userid"));
		assertEquals("我是12栋的业主", request.getString("reason"));
	}

	@Test
	public void aNonMemberTapsApplyBeforeTheRoomInfoHasComeAndAsksToJoin() throws Exception {
		String phone = newPhone();
		HomeActivity home = home(phone);
		View yuanqu = row(roomList(home), 4);
		assertEquals("高新园区创业群", text(yuanqu, R.id.naturalName));
		yuanqu.performClick();
		// Only the Intent is taken. The screen is built below, inside the lock.
		Intent toInfo = Backend.waitForActivity(RoominfoActivity.class);
		RoominfoActivity info;
		synchronized (server) { // the stand-in answers one request at a time: the screen's requests wait till the tap
			// Setup starts the screen's requests. The held lock delays their answers until after
			// the tap, so the tap happens before any room info has come.
			info = Robolectric.buildActivity(RoominfoActivity.class, toInfo).setup().get();
			info.findViewById(R.id.sqbut).performClick(); // 申请加入, shown from the start
		}
		ShadowAlertDialog.reset();
		Dialog ask = ShadowDialog.getLatestDialog();
		// The apply dialog opens even without room info.
		assertTrue(ask.isShowing());
		// The info is waited for before OK, so the request goes out from a screen that has its
		// room data.
		Backend.until(() -> "翡翠湖业委会".equals(text(info.getWindow().getDecorView(), R.id.nickname)));
		((EditText) ask.getWindow().findViewById(R.id.editText1)).setText("我在园区上班");
		ask.getWindow().findViewById(R.id.btn_ok).performClick();
		assertEquals("申请成功,等待管理员审核..", Backend.waitForAlert());
	}


	@Test
	public void theOwnerAgreesToARequestAndRemovesTheMemberAgain() throws Exception {
		// The peer will become the new member. It stays online to catch the invitation and the
		// removal.
		Peer p = peer();
		String phoneP = p.phone;
		// A pending request for room 11002, made directly on the backend as the peer's phone
		// would.
		Backend.post("user/AskForRoom", "roomId", "11002", "reason", "新搬来的", "userId", Backend.userId(phoneP));

		// the owner: the room → 群资料 → 入群申请 → 同意
		HomeActivity home = homeAs("13811000002", "owner2");
		// Row 2 is the owner's room, 11002.
		row(roomList(home), 2).performClick();
		RoomChatActivity chat = Backend.open(RoomChatActivity.class);
		chat.findViewById(R.id.action).performClick();
		RoominfoActivity info = Backend.open(RoominfoActivity.class);
		// One pending request is counted on the room info. Waiting for it means the info has
		// loaded.
		Backend.until(() -> "1".equals(text(info.getWindow().getDecorView(), R.id.tomeb_count)));
		info.findViewById(R.id.ll_toroommeb).performClick();
		RoomMebShActivity review = Backend.open(RoomMebShActivity.class);
		ListView asks = (ListView) review.findViewById(R.id.xqroom_list);
		Backend.until(() -> asks.getAdapter().getCount() == 4); // the two headers, the request, the footer
		// Row 2 is the request, after the two headers.
		View ask = row(asks, 2);
		assertEquals("用户" + phoneP.substring(7), text(ask, R.id.ask_tv_name));
		assertEquals("新搬来的", text(ask, R.id.ask_tv_reason));
		// Taken before agreeing, so the shrink by one row shows the request was handled.
		int rows = asks.getAdapter().getCount();
		ask.findViewById(R.id.ask_tv_agree).performClick();
		Backend.until(() -> asks.getAdapter().getCount() == rows - 1);

		// the new member's phone is invited into the room and joins it
		Message invite;
		// Polls the raw queue because next() skips normal-type messages, which is what the room
		// invitation is. Packets are discarded until one carries the muc#user "x" extension.
		do {
			invite = p.received.poll(10, TimeUnit.SECONDS);
		} while (invite.getExtension("x", "http://jabber.org/protocol/muc#user") == null);
		// The invitation comes from the address of room "feicuihu", the chat-server name of 11002.
		assertEquals(MessagesHelper.getGroupAddress("feicuihu"), invite.getFrom());
		// Joining lets the peer receive the room's removal message below.
		p.join("feicuihu");

		// 群成员: the owner and the new member; swiping the member's row offers 删除
		info.findViewById(R.id.toroommeb).performClick();
		RoomMebActivity members = Backend.open(RoomMebActivity.class);
		ListView list = (ListView) members.findViewById(R.id.xqroom_list);
		// Rows 2 and 4 are the owner and the member, each under its own title row.
		View owner = row(list, 2), member = row(list, 4);
		assertEquals("翡翠湖业委会", text(owner, R.id.addexam_list_item_text));
		assertEquals("用户" + phoneP.substring(7), text(member, R.id.addexam_list_item_text));
		// A 190-pixel swipe shows the row's delete button.
		touch(member, 10, 200);
		assertEquals(View.VISIBLE, member.findViewById(R.id.deleteFM).getVisibility());
		member.findViewById(R.id.deleteFM).performClick();
		// Deleting asks first. The latest alert dialog is that confirmation.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除该成员?", Shadows.shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the confirmation posted, which kicks the member and sends the notice.
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		// Everyone left in the room is told who was removed.
		Message removed = p.next();
		assertEquals(Message.Type.groupchat, removed.getType());
		JSONObject subject = new JSONObject(removed.getSubject());
		assertEquals("groupDel", subject.getString("type"));
		assertEquals(phoneP, subject.getString("delUser"));
		Backend.until(() -> {
			try {
				// Backend.post throws checked exceptions, which this lambda cannot declare, so
				// they are rethrown as AssertionError.
				return Backend.post("user/CheckIsRoomMember", "name", "feicuihu", "userId", Backend.userId(phoneP)).contains("false");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// the confirm reloaded the list at once, maybe before the kick had reached the server: it is loaded again
		members.onRefresh();
		Backend.until(() -> list.getAdapter().getCount() == 4); // the members' title and row have gone

		// they become friends (the chat's friend request); 邀请 → ChooseFamilyActivity → the friend is invited again
		ListView conversations = (ListView) messagesPage(home).getView().findViewById(R.id.messages_list);
		// The peer's request, addressed to the owner's phone.
		askToBeFriends(p, "13811000002");
		UserMessagesActivity withP = openChat(conversations, p);
		ListView fromP = (ListView) withP.findViewById(R.id.user_messages_listView);
		// The request's row is the last one in the chat with the peer.
		Backend.until(() -> "申请成为您的好友".equals(text(last(fromP), R.id.messages_item_content))); // the request has come
		last(fromP).findViewById(R.id.inviteAgreeView).performClick();
		Backend.until(() -> answered(fromP, "已通过验证"));
		// Consumes the acceptance message the agree sends, so the next next() returns the room
		// invitation.
		p.next();
		members.findViewById(R.id.action).performClick();
		// The members screen's action starts the family chooser for a result.
		Intent choose = Shadows.shadowOf(members).getNextStartedActivity();
		// Built by hand from the started Intent. Its result is then handed back to the members
		// screen below, since Robolectric does not link separately built activities.
		ChooseFamilyActivity family = Robolectric.buildActivity(ChooseFamilyActivity.class, choose).setup().get();
		ListView people = (ListView) family.findViewById(R.id.listview);
		// Row 0 is the only friend, the peer.
		people.performItemClick(row(people, 0), 0, 0);
		family.findViewById(R.id.action).performClick();
		Shadows.shadowOf(members).receiveResult(choose, Activity.RESULT_OK, Shadows.shadowOf(family).getResultIntent());
		// Inviting a friend sends a chat message rather than a room invitation.
		Message invitation = p.next();
		assertEquals("邀请你加入翡翠湖业主群", invitation.getBody());
		JSONObject jin = new JSONObject(invitation.getSubject());
		assertEquals("jin", jin.getString("type"));
		// The invite's "bfd" object names the room by its chat-server name.
		assertEquals("feicuihu", jin.getJSONObject("bfd").getString("temp_id"));
	}

	/** The room of the list's row, as its owner or member sees it: the chat, then 群资料. */
	private static RoominfoActivity roomInfo(HomeActivity home, int row) throws Exception {
		// The owner or member goes straight into the chat. Its action button then opens the room's
		// info.
		row(roomList(home), row).performClick();
		RoomChatActivity chat = Backend.open(RoomChatActivity.class);
		chat.findViewById(R.id.action).performClick();
		return Backend.open(RoominfoActivity.class);
	}

	@Test
	public void theOwnerEditsTheIntroductionAndTheLogo() throws Exception {
		// The owner of room 11003, chat name "tianehu", which is row 3.
		HomeActivity home = homeAs("13811000001", "owner1");
		RoominfoActivity info = roomInfo(home, 3);
		// The current introduction has loaded.
		Backend.until(() -> "育儿经验分享".equals(text(info.getWindow().getDecorView(), R.id.description)));

		info.findViewById(R.id.roominfo_llayout_editdes).performClick();
		ShadowActivity infoShadow = Shadows.shadowOf(info);
		// The edit screen is started for a result, and its Intent is kept to hand the result back.
		Intent toEdit = infoShadow.getNextStartedActivity();
		GroupDescriptionActivity edit = Robolectric.buildActivity(GroupDescriptionActivity.class, toEdit).setup().get();
		// The edit screen starts filled with the current introduction.
		assertEquals("育儿经验分享", ((EditText) edit.findViewById(R.id.edit_groupdescription)).getText().toString());
		Backend.fill(edit, R.id.edit_groupdescription, "育儿经验分享，周末一起遛娃");
		edit.findViewById(R.id.actionbar_right).performClick();
		// Cleared before the result is delivered, so the alert waited for is the one saving shows.
		ShadowAlertDialog.reset();
		// Delivering the edit's result makes the info screen send the new introduction.
		infoShadow.receiveResult(toEdit, Activity.RESULT_OK, Shadows.shadowOf(edit).getResultIntent());
		assertEquals("保存成功", Backend.waitForAlert());
		// The server's room list now carries the new text.
		assertEquals("育儿经验分享，周末一起遛娃", roomField("tianehu", "description"));

		// the logo: picked from the gallery, cropped, uploaded through OSS
		info.findViewById(R.id.groupLogo).performClick();
		// The logo's popup offers picking a picture.
		Backend.latestPopup().findViewById(R.id.choose_pic).performClick();
		// The first started activity is the gallery. Its result is a content URI.
		infoShadow.receiveResult(infoShadow.getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// The next started activity is the crop. Its result is a 150×150 bitmap under the extra
		// "data".
		infoShadow.receiveResult(infoShadow.getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		assertEquals("保存成功", Backend.waitForAlert());
		String logo = roomField("tianehu", "groupLogo");
		// Uploaded logos are stored under keys starting "Chat/Group/".
		assertTrue(logo, logo.startsWith("Chat/Group/"));
		assertTrue(server.fileKeys().contains(logo));

		// another logo while the network is down: its upload fails, and the user is told
		Backend.offline(() -> {
			info.findViewById(R.id.groupLogo).performClick();
			Backend.latestPopup().findViewById(R.id.choose_pic).performClick();
			infoShadow.receiveResult(infoShadow.getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://media/external/images/media/2")));
			infoShadow.receiveResult(infoShadow.getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
			// The failure shows as an AlertDialog with that message. Every shown dialog is
			// searched, since other dialogs may be shown too.
			Backend.until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
					&& "图片上传失败".equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getMessage()))));
		});
		// The failed upload leaves the room's logo as it was.
		assertEquals(logo, roomField("tianehu", "groupLogo"));
	}

	@Test
	public void anIntroductionTheServerRefusesIsNotShownAsSaved() throws Exception {
		HomeActivity home = homeAs("13811000001", "owner1");
		RoominfoActivity info = roomInfo(home, 3);
		// The members entry shows only once the owner's room info has loaded, so saving below
		// starts from a loaded screen.
		Backend.until(() -> info.findViewById(R.id.ll_toroommeb).getVisibility() == View.VISIBLE); // the owner's info has come
		info.findViewById(R.id.roominfo_llayout_editdes).performClick();
		ShadowActivity infoShadow = Shadows.shadowOf(info);
		Intent toEdit = infoShadow.getNextStartedActivity();
		GroupDescriptionActivity edit = Robolectric.buildActivity(GroupDescriptionActivity.class, toEdit).setup().get();
		Backend.fill(edit, R.id.edit_groupdescription, "宝妈们周末见");
		edit.findViewById(R.id.actionbar_right).performClick();
		// Cleared so the alert after the save is the server's answer.
		ShadowAlertDialog.reset();
		// meanwhile the room has gone from the server, which refuses the update
		List<Map<String, Object>> rooms = server.table("rooms");
		Map<String, Object> tianehu;
		int at;
		// The lock keeps the server from answering while its table is changed.
		synchronized (server) {
			tianehu = rooms.stream().filter(r -> "tianehu".equals(r.get("name"))).findFirst().get();
			// The index is kept so the room goes back in the same place.
			at = rooms.indexOf(tianehu);
			rooms.remove(at);
		}
		try {
			infoShadow.receiveResult(toEdit, Activity.RESULT_OK, Shadows.shadowOf(edit).getResultIntent());
			// The app shows the server's refusal instead of "保存成功".
			assertEquals("群不存在", Backend.waitForAlert());
		} finally {
			// Restored in finally, so the table is whole again even when the assertion fails.
			synchronized (server) {
				rooms.add(at, tianehu);
			}
		}
	}

	/** A field of the room as the room list gives it. */
	private static String roomField(String room, String field) throws Exception {
		// sorttype "2", mid "0" and an empty keyword ask for the full room list.
		JSONArray rooms = new JSONObject(Backend.post("getGroupListV6", "sorttype", "2", "mid", "0", "keyword", ""))
				.getJSONArray("data");
		// A linear scan by chat name. getString throws if the room lacks the field.
		for (int i = 0; i < rooms.length(); i++) {
			if (room.equals(rooms.getJSONObject(i).getString("name"))) {
				return rooms.getJSONObject(i).getString(field);
			}
		}
		// No room of that name.
		return null;
	}

	/** The stored messages of the conversation, time rows left out. */
	private static List<UserMessage> history(String group) {
		// The whole history of the conversation, in the form the app stores it.
		List<UserMessage> messages = XHelperService.getSHelper().findMessages(group, -1, null, -1, false);
		// Time separator rows are dropped. For example, three messages said in the room give size
		// 3, however many time rows the app added.
		messages.removeIf(m -> m.showType == UserMessage.ShowType.time);
		return messages;
	}

	private static MessageGroup conversation(String name) {
		// The first stored conversation whose name matches exactly.
		for (MessageGroup group : XHelperService.getSHelper().findGroups()) {
			if (group.name.equals(name)) {
				return group;
			}
		}
		// Null when the conversation is gone, which the leave test relies on.
		return null;
	}

	/** A member's room settings: the room → 群资料 → 设置. */
	private static MessageSettingsActivity roomSettings(HomeActivity home, int row) throws Exception {
		RoominfoActivity info = roomInfo(home, row);
		// The apply button hides once the info shows the user as a member. The action button then
		// opens the settings rather than nothing.
		Backend.until(() -> info.findViewById(R.id.sqbut).getVisibility() == View.INVISIBLE);
		info.findViewById(R.id.action).performClick();
		return Backend.open(MessageSettingsActivity.class);
	}

	@Test
	public void aMemberPinsMutesDecoratesSearchesAndClearsTheRoom() throws Exception {
		String phoneA = member("binhuhuayuan", "11001");
		Peer c = new Peer(member("binhuhuayuan", "11001"), "secret1");
		MultiUserChat room = c.join("binhuhuayuan");
		HomeActivity home = homeAs(phoneA, "secret1");
		// Three room messages from C, two of which contain "停电".
		for (String said : new String[] {"明天上午停电", "停电通知已贴在电梯", "好的"}) {
			c.sayInRoom(room, said);
		}
		// All three must be stored before the settings and search are used.
		Backend.until(() -> history("binhuhuayuan").size() == 3);
		MessageSettingsActivity settings = roomSettings(home, 1);
		ShadowActivity shadow = Shadows.shadowOf(settings);

		settings.findViewById(R.id.placedTopBox).performClick();
		// Pinning gives the conversation a positive position.
		assertTrue(conversation("binhuhuayuan").pos > 0);
		settings.findViewById(R.id.newMsgBox).performClick();
		// Muting is kept in preferences "aaa" under the room name followed by
		// "isGroupNoDisturbing".
		assertTrue(app.getSharedPreferences("aaa", 0).getBoolean("binhuhuayuanisGroupNoDisturbing", false));

		settings.findViewById(R.id.bgView).performClick();
		Intent toBackground = shadow.getNextStartedActivity();
		MessageGroupBackgroundActivity backgrounds = Robolectric.buildActivity(MessageGroupBackgroundActivity.class,
				toBackground).setup().get();
		GridView grid = (GridView) backgrounds.findViewById(R.id.gridView);
		// Background 2 of the grid is picked.
		grid.performItemClick(null, 2, 2);
		shadow.receiveResult(toBackground, Activity.RESULT_OK, Shadows.shadowOf(backgrounds).getResultIntent());
		// The pick is stored on the conversation as msgBg 2.
		assertEquals(2, conversation("binhuhuayuan").msgBg);

		// 查找聊天记录: left without a pick, the settings stay open
		settings.findViewById(R.id.search_record).performClick();
		Intent toSearch = shadow.getNextStartedActivity();
		MessageRecordSearchActivity left = Robolectric.buildActivity(MessageRecordSearchActivity.class, toSearch).setup().get();
		left.findViewById(R.id.actionbar_left).performClick();
		// The search's own result code is handed back with no data, as leaving without a pick
		// would.
		shadow.receiveResult(toSearch, Shadows.shadowOf(left).getResultCode(), null);
		// Without a pick the settings screen does not close.
		assertTrue(!settings.isFinishing());

		// 查找聊天记录: the hits, and the history from the picked one on
		settings.findViewById(R.id.search_record).performClick();
		MessageRecordSearchActivity search = Robolectric.buildActivity(MessageRecordSearchActivity.class,
				shadow.getNextStartedActivity()).setup().get();
		EditText key = (EditText) search.findViewById(R.id.searchEditText);
		key.setText("停电");
		// Enter runs the search.
		key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		ListView hits = (ListView) search.findViewById(R.id.messages_list);
		// "停电" matches "明天上午停电" and "停电通知已贴在电梯", but not "好的".
		assertEquals(2, hits.getAdapter().getCount());
		// Picks the second hit.
		hits.performItemClick(null, 1, 1);
		UserMessagesShowActivity shown = Robolectric.buildActivity(UserMessagesShowActivity.class,
				Shadows.shadowOf(search).getNextStartedActivity()).setup().get();
		ListView from = (ListView) shown.findViewById(R.id.user_messages_listView);
		// The history shown runs from the pick to the end, so "好的", sent last, is its last row.
		assertEquals("好的", lastText(from));
		// The history view hides the input.
		assertTrue(shown.getSupportFragmentManager().findFragmentById(R.id.message_input).isHidden());

		settings.findViewById(R.id.clear_record).performClick();
		// Clearing asks first, then deletes on the positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// Every stored message of the room has gone.
		assertEquals(0, history("binhuhuayuan").size());
	}

	@Test
	public void aMemberLeavesTheRoom() throws Exception {
		// A and C are members of room 11003, chat name "tianehu", row 3.
		String phoneA = member("tianehu", "11003");
		Peer c = new Peer(member("tianehu", "11003"), "secret1");
		// C joins so it receives the leave notice.
		c.join("tianehu");
		HomeActivity home = homeAs(phoneA, "secret1");
		MessageSettingsActivity settings = roomSettings(home, 3);
		settings.findViewById(R.id.exitButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Exiting closes the settings screen once the leave has run.
		Backend.until(settings::isFinishing);

		Message left = c.next();
		// Leaving sends the same "groupDel" notice as a removal, naming the leaver.
		assertEquals("groupDel", new JSONObject(left.getSubject()).getString("type"));
		assertEquals(phoneA, new JSONObject(left.getSubject()).getString("delUser"));
		// The backend no longer counts A as a member.
		assertTrue(Backend.post("user/CheckIsRoomMember", "name", "tianehu", "userId", Backend.userId(phoneA)).contains("false"));
		// The room's conversation is deleted locally.
		assertEquals(null, conversation("tianehu"));
	}

	/** A page of the stand-in as a web view gets it: GET, or POST with a filled-in form. */
	private static String web(String url, String form) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		// A form makes this a POST, since setDoOutput switches HttpURLConnection to POST. Without
		// one the request is a GET.
		if (form != null) {
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = http.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// getInputStream throws on an error status, so a refused request fails the test.
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The page's form sent, as the user would in the web view; the reply page's call to the app, made. */
	private static void packRedPacket(WebViewActivity page, String total, String num, String wish) throws Exception {
		WebView webView = (WebView) page.findViewById(R.id.webView);
		// The page's address is the last URL loaded into the web view.
		String url = Shadows.shadowOf(webView).getLastLoadedUrl();
		// Only the wish is URL-encoded. The callers' total and count are plain digits.
		String reply = web(url, "total=" + total + "&num=" + num + "&desc=" + URLEncoder.encode(wish, "UTF-8"));
		// The reply page calls JsBaohongbaoSuccess with two double-quoted string literals,
		// captured with their quotes.
		Matcher call = Pattern.compile("JsBaohongbaoSuccess\\((\"[^\"]*\"),(\"[^\"]*\")\\)").matcher(reply);
		// Robolectric's WebView does not run page scripts, so the call the reply would make is
		// made here on the interface object registered as "myJsAndroid".
		if (call.find()) {
			((WebViewActivity.JavaScriptObject) Shadows.shadowOf(webView).getJavascriptInterface("myJsAndroid"))
					.JsBaohongbaoSuccess(new JSONArray("[" + call.group(1) + "]").getString(0),
							new JSONArray("[" + call.group(2) + "]").getString(0));
		} else {
			// The reply carries the page, so a failed packing shows why.
			throw new AssertionError(reply);
		}
	}

	@Test
	public void aMemberSendsARedPacketToTheRoomAndAnotherMemberOpensIt() throws Exception {
		String phoneA = member("binhuhuayuan", "11001");
		// A starts with 100 coins so the 30-coin packet can be paid.
		server.accounts.addCoins(Backend.userId(phoneA), BigDecimal.valueOf(100), "充值");
		Peer c = new Peer(member("binhuhuayuan", "11001"), "secret1");
		// C joins so it receives the packet message.
		c.join("binhuhuayuan");
		HomeActivity home = homeAs(phoneA, "secret1");
		row(roomList(home), 1).performClick();
		RoomChatActivity chat = Backend.open(RoomChatActivity.class);

		// 抢红包: none yet; 发红包 opens the page that packs one
		chat.findViewById(R.id.qiangrebbut).performClick();
		ActivityController<RedPacketActivity> packets = Robolectric.buildActivity(RedPacketActivity.class,
				Backend.waitForActivity(RedPacketActivity.class)).setup();
		ListView list = (ListView) packets.get().findViewById(R.id.room_redpacket_list);
		packets.get().findViewById(R.id.action).performClick();
		WebViewActivity page = Backend.open(WebViewActivity.class);
		// 30 coins split into 3 packets, with the wish "邻里和睦".
		packRedPacket(page, "30", "3", "邻里和睦");
		// The page closes once the app has handled the success call.
		Backend.until(page::isFinishing);
		// 100 - 30 = 70 coins left.
		assertEquals(70, server.accounts.coins(Backend.userId(phoneA)).intValue());

		// the room gets it, and the sender's chat shows it
		Message red = c.next();
		JSONObject subject = new JSONObject(red.getSubject());
		// The room message's subject is of type "red" and carries the packet's link.
		assertEquals("red", subject.getString("type"));
		String link = subject.getString("urlLink");
		assertTrue(subject.getString("redContent").endsWith("邻里和睦"));
		ListView messages = (ListView) chat.findViewById(R.id.user_messages_listView);
		// The sender's chat shows the packet with the wish at the end.
		Backend.until(() -> lastText(messages) != null && lastText(messages).endsWith("邻里和睦"));

		// another member opens it once
		String opened = web(Constants.server(link) + "&userId=" + Backend.userId(c.phone), null);
		// The page's "抢到N帮币" gives the prize. If it is absent, replaceAll leaves the whole page
		// and parseInt fails.
		int prize = Integer.parseInt(opened.replaceAll("(?s).*抢到(\\d+)帮币.*", "$1"));
		// C's balance equals what C won.
		assertEquals(prize, server.accounts.coins(Backend.userId(c.phone)).intValue());
		// A second open by the same member is refused.
		assertTrue(web(Constants.server(link) + "&userId=" + Backend.userId(c.phone), null).contains("您已抢过"));

		// the room's packets: one, with two of three left
		packets.pause().resume();
		Backend.until(() -> list.getAdapter().getCount() > 2);
		View row = list.getAdapter().getView(1, null, list);
		// Row 1 is the packet: its total, 30 coins.
		assertEquals("30帮币", text(row, R.id.qhb_tv_money));
		assertEquals("1个", text(row, R.id.qhb_tv_num));
		assertEquals("1个", text(packets.get().getWindow().getDecorView(), R.id.qhb_sumredpacket));

		// tapping it in the chat opens it for this member
		messages.performItemClick(null, messages.getAdapter().getCount() - 1, messages.getAdapter().getCount() - 2);
		Intent open = Backend.waitForActivity(WebViewActivity.class);
		// The chat opens the packet's own link, unchanged.
		assertEquals(link, open.getStringExtra("url"));
		WebViewActivity openPage = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
		// The open page's URL is fetched as the web view would fetch it. That makes A the one who
		// opens it.
		String mine = web(Shadows.shadowOf((WebView) openPage.findViewById(R.id.webView)).getLastLoadedUrl(), null);
		int myPrize = Integer.parseInt(mine.replaceAll("(?s).*抢到(\\d+)帮币.*", "$1"));

		// 我的红包: received, then sent
		MyRedPacketActivity my = Robolectric.buildActivity(MyRedPacketActivity.class).setup().get();
		ListView mineList = (ListView) my.findViewById(R.id.redpacket_list);
		// Three rows, with the received packet at row 1.
		Backend.until(() -> mineList.getAdapter().getCount() == 3);
		assertEquals(myPrize + "帮币", text(mineList.getAdapter().getView(1, null, mineList), R.id.mrp_tv_money));
		// Switches to the sent packets. The same row then shows the 30-coin packet.
		my.findViewById(R.id.my_redpacket_2).performClick();
		Backend.until(() -> mineList.getAdapter().getCount() == 3
				&& "30帮币".equals(text(mineList.getAdapter().getView(1, null, mineList), R.id.mrp_tv_money)));
	}

	@Test
	public void anOfflineMessageArrivesAtTheNextLogin() throws Exception {
		String phoneA = newPhone();
		// A is registered but not logged in, so B's message waits on the chat server.
		Backend.register(phoneA, "secret1");
		Peer b = peer();
		b.say(phoneA, "明天一起买菜吗");

		// Logging in fetches the waiting message.
		HomeActivity home = homeAs(phoneA, "secret1");
		View conversation = row((ListView) messagesPage(home).getView().findViewById(R.id.messages_list), 0);
		assertEquals("明天一起买菜吗", text(conversation, R.id.messages_item_content));
		// A message fetched at login still counts as unread.
		assertEquals("1", text(conversation, R.id.messages_item_num));
		// Stored as the first message of the conversation with B.
		assertEquals("明天一起买菜吗", history(b.phone).get(0).content);
	}

	/** The app in the background: the home screen left with two presses of back. */
	private static void leave(HomeActivity home) {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// Sent straight to onKeyUp, twice, with the same event.
		home.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		home.onKeyUp(KeyEvent.KEYCODE_BACK, back);
	}

	/** The notification the next message posts (id 0), waited for. */
	private Notification notification() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Backend.until(() -> Shadows.shadowOf(manager).getNotification(0) != null);
		Notification shown = Shadows.shadowOf(manager).getNotification(0);
		// Cancelling means the next call waits for a newly posted notification instead of
		// returning this one.
		manager.cancel(0);
		return shown;
	}

	private static Intent opens(Notification notification) {
		// The Intent inside the notification's PendingIntent, as Robolectric saved it.
		return Shadows.shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void messagesNotifyInTheBackgroundQuietlyInTheDoNotDisturbHours() throws Exception {
		String phoneA = newPhone();
		Peer b = peer();
		HomeActivity home = home(phoneA);
		// The app is left, so arriving messages notify instead of showing.
		leave(home);

		b.say(phoneA, "下楼拿快递");
		Notification chat = notification();
		// The ticker names the sender by nickname.
		assertEquals("用户" + b.phone.substring(7), chat.tickerText.toString());
		assertEquals(HomeActivity.class.getName(), opens(chat).getComponent().getClassName());
		// A chat notification opens the home screen at index "3", the tab of the messages badge.
		assertEquals("3", opens(chat).getStringExtra("index"));
		assertTrue((chat.defaults & Notification.DEFAULT_SOUND) != 0);

		// 免打扰 from an hour ago to in an hour: still shown, without sound or vibration
		Calendar now = Calendar.getInstance();
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.CHINA);
		// Moving back one hour and then forward two leaves the window from an hour ago to an hour
		// ahead. For example, at 14:30 it is 13:30 to 15:30.
		now.add(Calendar.HOUR_OF_DAY, -1);
		String start = hhmm.format(now.getTime());
		now.add(Calendar.HOUR_OF_DAY, 2);
		// commit writes synchronously, so the next message already sees the hours.
		app.getSharedPreferences("aaa", 0).edit().putBoolean("isNoDisturbing", true).putString("startTime", start)
				.putString("endTime", hhmm.format(now.getTime())).commit();
		b.say(phoneA, "快递放门口了");
		Notification quiet = notification();
		// Within the hours the notification still posts, but neither sound nor vibration is set.
		assertEquals(0, quiet.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));

		// a notice ("title|type") opens the screen of its type: 2 活动赚, 0 the home tab
		Message notice = new Message(MessagesHelper.getAddress(phoneA), Message.Type.chat);
		notice.setSubject("新活动|2");
		notice.setBody("周末亲子活动报名啦");
		b.connection.sendPacket(notice);
		Notification activity = notification();
		assertEquals("新活动", activity.tickerText.toString());
		// Type 2 opens ActZActivity, and the ticker is the title before the bar.
		assertEquals(ActZActivity.class.getName(), opens(activity).getComponent().getClassName());
		notice.setSubject("首页推荐|0");
		b.connection.sendPacket(notice);
		// Type 0 opens the home screen at index "0".
		assertEquals("0", opens(notification()).getStringExtra("index"));
	}

	@Test
	public void aMutedRoomGivesNoNotification() throws Exception {
		String phoneA = member("tianehu", "11003");
		Peer c = new Peer(member("tianehu", "11003"), "secret1");
		MultiUserChat room = c.join("tianehu");
		HomeActivity home = homeAs(phoneA, "secret1");
		leave(home);
		c.sayInRoom(room, "有人拼车去幼儿园吗");
		// A room notification's text is the sender's nickname, a colon and the message.
		assertEquals("用户" + c.phone.substring(7) + ":有人拼车去幼儿园吗",
				Shadows.shadowOf(notification()).getContentText().toString());

		// Mutes this room only, under the key the settings screen writes.
		app.getSharedPreferences("aaa", 0).edit().putBoolean("tianehuisGroupNoDisturbing", true).commit();
		c.sayInRoom(room, "我可以");
		// The muted message still arrives and is stored.
		Backend.until(() -> history("tianehu").size() == 2);
		// A margin for a notification posted late.
		Thread.sleep(300);
		// notification() cancelled the earlier one, so any notification at id 0 would be from the
		// muted message.
		assertEquals(null, Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(0));
	}

	/** The phone's network: both Wi-Fi and mobile up or down, as the system announces it. */
	private void network(boolean up) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both Wi-Fi and mobile are set, so no connection of either kind is left up or down.
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			// Available with subtype 0. Only the state changes between up and down.
			Shadows.shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(up ? DetailedState.CONNECTED
					: DetailedState.DISCONNECTED, type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		}
		// The broadcast is what the app's receivers react to. Changing the shadow alone announces
		// nothing.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Running the looper delivers the broadcast before this returns, so callers can check the
		// banner at once.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The chat connection's socket dies with the network; smack reconnects some seconds later. */
	private static void dropChatConnection() throws Exception {
		// Smack keeps the socket in a private field of XMPPConnection, reached here by reflection.
		Field socket = XMPPConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		((Socket) socket.get(XHelperService.xHelper.getConnection())).close();
		// Waits until smack has noticed the closed socket.
		Backend.until(() -> !XHelperService.xHelper.getConnection().isConnected());
	}

	@Test
	public void sendingWithoutNetworkFailsAndTheMessageIsResent() throws Exception {
		String phoneA = newPhone();
		Peer b = peer();
		HomeActivity home = home(phoneA);
		MessagesFragment page = messagesPage(home);
		b.say(phoneA, "在吗");
		View conversation = row((ListView) page.getView().findViewById(R.id.messages_list), 0);
		View banner = page.getView().findViewById(R.id.msg_net_fail);
		// No network banner while online.
		assertEquals(View.GONE, banner.getVisibility());
		touch(conversation, 10, 10);
		UserMessagesActivity chat = Backend.open(UserMessagesActivity.class);
		ListView messages = (ListView) chat.findViewById(R.id.user_messages_listView);

		network(false);
		dropChatConnection();
		// The down broadcast shows the banner on the conversation page.
		assertEquals(View.VISIBLE, banner.getVisibility());
		Backend.fill(chat, R.id.message_input_editText, "在的");
		chat.findViewById(R.id.message_input_sendButton).performClick();
		// Entry 0 is B's "在吗". Entry 1 is the reply, stored and marked failed.
		Backend.until(() -> history(b.phone).get(1).isFailure);
		// The chat shows the reply as failed.
		Backend.until(() -> failed(messages));

		// the network is back: the banner goes, smack logs in again, the failed message is sent again
		network(true);
		// The up broadcast hides the banner.
		assertEquals(View.GONE, banner.getVisibility());
		// Up to 300 waits of 100 ms, 30 seconds in all, for smack's reconnect to log in again. It
		// stops early once authenticated.
		for (int tries = 0; tries < 300 && !XHelperService.xHelper.getConnection().isAuthenticated(); tries++) {
			Thread.sleep(100);
		}
		// Tapping the failed icon asks to resend. The positive button sends again.
		last(messages).findViewById(R.id.messages_item_fail).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals("在的", b.next().getBody());
		// A resent message loses its failure mark.
		Backend.until(() -> !history(b.phone).get(1).isFailure);
	}

	/** Whether the list's last row is an own message marked as failed. */
	private static boolean failed(ListView messages) {
		// Rows of received messages may have no fail view, hence the null check.
		View fail = last(messages).findViewById(R.id.messages_item_fail);
		return fail != null && fail.getVisibility() == View.VISIBLE;
	}

	/** The list's last row, as its adapter makes it. */
	private static View last(ListView list) {
		// A fresh row from the adapter, not the on-screen child, so the state set by getView is
		// what gets checked.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	@Test
	public void theConversationListFiltersAndASwipeDeletesAConversation() throws Exception {
		String phoneA = newPhone();
		// Two peers give two conversations.
		Peer b = peer(), c = peer();
		HomeActivity home = home(phoneA);
		MessagesFragment page = messagesPage(home);
		b.say(phoneA, "周六去买菜");
		c.say(phoneA, "电梯修好了");
		ListView list = (ListView) page.getView().findViewById(R.id.messages_list);
		// Both conversations have arrived.
		Backend.until(() -> list.getAdapter().getCount() == 2);

		EditText filter = (EditText) page.getView().findViewById(R.id.searchButton);
		// The filter reacts to setText, so no key event is needed. "买菜" matches only B's message.
		filter.setText("买菜");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("周六去买菜", text(row(list, 0), R.id.messages_item_content));
		filter.setText("停车");
		assertEquals(0, list.getAdapter().getCount());
		// An empty result shows the no-data view.
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.noDataView).getVisibility());
		// Clearing the filter brings back both conversations.
		page.getView().findViewById(R.id.clearButton).performClick();
		assertEquals(2, list.getAdapter().getCount());

		View first = row(list, 0);
		// Whichever conversation sits first is the one deleted. Its text is kept to check it has
		// gone.
		String gone = text(first, R.id.messages_item_content);
		touch(first, 10, 200);
		first.findViewById(R.id.messages_item_delete).performClick();
		// Deleting asks first. The positive button deletes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, XHelperService.getSHelper().findGroups().size());
		// The conversation left is the other one.
		assertTrue(!gone.equals(XHelperService.getSHelper().findGroups().get(0).content));
	}

	/** 1:1 chat with a second phone that has said something first: A's open chat screen. */
	private UserMessagesActivity chatWith(Peer b, String phoneA) throws Exception {
		// A must be online before B speaks, so the message opens a live conversation.
		HomeActivity home = home(phoneA);
		MessagesFragment page = messagesPage(home);
		b.say(phoneA, "你好");
		// Row 0 is the only conversation, B's.
		touch(row((ListView) page.getView().findViewById(R.id.messages_list), 0), 10, 10);
		return Backend.open(UserMessagesActivity.class);
	}

	/** A voice clip as the phone records it: AMR narrowband, 150 frames of 20 ms. */
	private static byte[] amr() {
		// A 6-byte header plus 150 frames of 32 bytes each makes 6 + 4800 = 4806 bytes.
		byte[] clip = new byte[6 + 150 * 32];
		// The header is the six ASCII bytes "#!AMR\n".
		System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, clip, 0, 6);
		for (int frame = 0; frame < 150; frame++) {
			// Only each frame's first byte is set. The other 31 stay zero.
			clip[6 + frame * 32] = 0x3C;
		}
		return clip;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photosAndVoiceGoThroughTheFileStoreBothWays() throws Exception {
		// Every media file reports 3000 ms. That is why the fetched voice shows a "time" of "3".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Media needs mounted external storage to be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's SD card
		String phoneA = newPhone();
		Peer b = peer();
		UserMessagesActivity chat = chatWith(b, phoneA);
		ShadowActivity shadow = Shadows.shadowOf(chat);
		ListView messages = (ListView) chat.findViewById(R.id.user_messages_listView);

		// 相册: a photo of the gallery goes up to the file store and out as a "fil" message
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A real 64×48 JPEG at quality 90, reused below as the peer's photo.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		ContentValues inGallery = new ContentValues();
		inGallery.put(MediaStore.Images.Media.DISPLAY_NAME, "gallery.jpg");
		inGallery.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// Put into the MediaStore, so the picked URI can be opened by the app.
		Uri picked = chat.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inGallery);
		try (OutputStream out = chat.getContentResolver().openOutputStream(picked)) {
			out.write(jpeg.toByteArray());
		}
		chat.findViewById(R.id.message_input_menuButton).performClick();
		((GridView) chat.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		// The gallery's result is the picked photo's URI.
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
		JSONObject sentPhoto = new JSONObject(b.next().getSubject()).getJSONObject("fil");
		assertEquals("pic", sentPhoto.getString("file_ext"));
		// The file store key is the file URL without the IMAGE_SERVER prefix.
		String photoKey = sentPhoto.getString("file_url").replace(Constants.IMAGE_SERVER, "");
		assertTrue(server.fileKeys().contains(photoKey));

		// 按住说话: two seconds of voice go the same way
		chat.findViewById(R.id.message_input_mikeButton).performClick();
		View talk = chat.findViewById(R.id.msg_input_rec_button);
		// Holding down starts recording and shows the dialog whose timer counts.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// two ticks of the recording's timer, a thread of its own that a loaded machine may hold up
		Backend.until(() -> "00:02".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.timeView)).getText().toString()));
		// Release is stamped at 2300 ms, past the two seconds counted.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 2300, MotionEvent.ACTION_UP, 10, 10, 0));
		JSONObject sentVoice = new JSONObject(b.next().getSubject()).getJSONObject("fil");
		assertEquals("aud", sentVoice.getString("file_ext"));
		// Voice URLs carry the File_URL prefix instead of IMAGE_SERVER.
		assertTrue(server.fileKeys().contains(sentVoice.getString("file_url").replace(Constants.File_URL, "")));

		// a voice from the other phone is fetched, then plays with its animation
		server.putFile("Message/hello.amr", amr());
		b.sayFile(phoneA, Constants.getFileURL("Message/hello.amr"), "aud");
		Backend.until(() -> {
			UserMessage voice = (UserMessage) messages.getAdapter().getItem(messages.getAdapter().getCount() - 1);
			// The voice counts as fetched once the last row is an audio file whose content holds
			// the 3-second duration.
			return voice.showType == UserMessage.ShowType.file_au && voice.content.contains("\"time\":\"3\"");
		});
		last(messages).findViewById(R.id.msg_audio).performClick();
		// Playing marks the voice view selected.
		Backend.until(() -> last(messages).findViewById(R.id.msg_audio).isSelected());
		TextView playing = (TextView) last(messages).findViewById(R.id.msg_audio);
		// The first compound drawable's current state is the frame animation.
		AnimationDrawable frames = (AnimationDrawable) playing.getCompoundDrawables()[0].getCurrent();
		assertTrue(frames.isRunning());

		// a photo from the other phone opens full screen
		server.putFile("Message/view.jpg", jpeg.toByteArray());
		// The photo's URL is the original-image URL, which the full-screen view receives
		// unchanged.
		b.sayFile(phoneA, Constants.getOriginalImage("Message/view.jpg"), "pic");
		Backend.until(() -> ((UserMessage) messages.getAdapter().getItem(messages.getAdapter().getCount() - 1)).showType
				== UserMessage.ShowType.file_pic);
		int end = messages.getAdapter().getCount() - 1;
		// The id passed is one less than the position, as in the red packet test.
		messages.performItemClick(null, end, end - 1);
		Intent full = Backend.waitForActivity(MessagePhotoActivity.class);
		assertEquals(Constants.getOriginalImage("Message/view.jpg"), full.getStringExtra("EXTRA_MESSAGE_URL"));
		MessagePhotoActivity viewer = Robolectric.buildActivity(MessagePhotoActivity.class, full).setup().get();
		// The full-size photo has been fetched and drawn.
		Backend.until(() -> ((ImageView) viewer.findViewById(R.id.imageView)).getDrawable() != null);
		// a long press offers 保存: the photo goes to the 家家帮 album
		ShadowAlertDialog.reset();
		viewer.findViewById(R.id.imageView).performLongClick();
		Backend.latestPopup().findViewById(R.id.message_popupwindows_save)
				.performClick();
		String saved = Backend.waitForAlert();
		// The saved message names the 家家帮 album.
		assertTrue(saved, saved.startsWith("存储照片成功:") && saved.contains("家家帮"));
	}

	/** A long press on the list's last row, then the menu item. */
	private static void longPressLast(ListView messages, String item) {
		// The listener is called directly with no view. The id is one less than the position, as
		// the other item clicks in this file pass it.
		int end = messages.getAdapter().getCount() - 1;
		messages.getOnItemLongClickListener().onItemLongClick(messages, null, end, end - 1);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog items = Shadows.shadowOf(menu);
		// Finds the menu item by its label, so the menu order does not matter.
		for (int i = 0; i < items.getItems().length; i++) {
			if (item.equals(items.getItems()[i].toString())) {
				items.clickOnItem(i);
				return;
			}
		}
		// The label was not in the menu.
		throw new AssertionError(item);
	}

	@Test
	public void aMessageIsCopiedForwardedToAnotherChatAndDeleted() throws Exception {
		String phoneA = newPhone();
		Peer b = peer(), c = peer();
		UserMessagesActivity chat = chatWith(b, phoneA);
		ListView messages = (ListView) chat.findViewById(R.id.user_messages_listView);
		// C's message comes first, giving a second recent chat to forward to.
		c.say(phoneA, "晚上好");
		b.say(phoneA, "周末一起打球");
		// B's message is last in the open chat.
		Backend.until(() -> "周末一起打球".equals(lastText(messages)));

		longPressLast(messages, "复制");
		// Copying puts the message text on the clipboard.
		assertEquals("周末一起打球", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		// 转发: the recent chats to choose from; the chosen one asks, then sends it
		longPressLast(messages, "转发");
		MessagesUsersActivity targets = Backend.open(MessagesUsersActivity.class);
		ListView recent = (ListView) targets.findViewById(R.id.messages_list);
		// The recent chats are B's and C's.
		assertEquals(2, recent.getAdapter().getCount());
		// The order of the two is not fixed, so C's row is found by its name.
		int toC = text(recent.getAdapter().getView(0, null, recent), R.id.messages_item_name).equals("用户" + c.phone.substring(7))
				? 0 : 1;
		recent.performItemClick(null, toC, toC);
		UserMessagesActivity withC = Backend.open(UserMessagesActivity.class);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Opening the target chat asks whether to forward there.
		assertEquals("转发到当前聊天吗?", Shadows.shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// The forwarded message reaches C with the same body.
		assertEquals("周末一起打球", c.next().getBody());

		longPressLast(messages, "删除");
		// Deleting the last message leaves "你好" as the last row.
		Backend.until(() -> "你好".equals(lastText(messages)));
		// The deleted message is gone from storage too.
		assertTrue(history(b.phone).stream().noneMatch(m -> "周末一起打球".equals(m.content)));
	}

	/** A friend request from the phone, as the invite screens make one: addFamilyNew, then "bfd" in the chat. */
	private void askToBeFriends(Peer asker, String phone) throws Exception {
		// The backend answers a friend request with "code":202, which the test requires.
		assertTrue(Backend.post("addFamilyNew", "userId", Backend.userId(asker.phone), "num", phone).contains("\"code\":202"));
		Message request = new Message(MessagesHelper.getAddress(phone), Message.Type.chat);
		MessageSubject subject = MessageSubject.fromUserEntity(asker.me());
		subject.type = "bfd";
		// The "bfd" object names the phone being asked.
		subject.bfdJson = new JSONObject().put("temp_id", phone);
		request.setSubject(subject.toJson());
		request.setBody("邀请你成为好友");
		asker.connection.sendPacket(request);
	}

	/** The chat of the conversation list's row whose name is the peer's. */
	private static UserMessagesActivity openChat(ListView conversations, Peer with) throws Exception {
		View[] found = new View[1];
		// Scans the laid-out rows. If several match, the last one wins.
		Backend.until(() -> {
			for (int i = 0; i < conversations.getChildCount(); i++) {
				if (("用户" + with.phone.substring(7)).equals(text(conversations.getChildAt(i), R.id.messages_item_name))) {
					found[0] = conversations.getChildAt(i);
				}
			}
			return found[0] != null;
		});
		// A tap opens the conversation's chat.
		touch(found[0], 10, 10);
		return Backend.open(UserMessagesActivity.class);
	}

	/** Whether the chat's last row is a friend request answered so. */
	private static boolean answered(ListView chat, String answer) {
		View result = last(chat).findViewById(R.id.inviteValidView);
		// The answer view is visible only once the request is answered.
		return result.getVisibility() == View.VISIBLE && answer.equals(((TextView) result).getText().toString());
	}

	@Test
	public void aFriendRequestIsAcceptedOrIgnoredAndTheNewFriendIsANewChatToForwardTo() throws Exception {
		String phoneA = newPhone();
		Peer b = peer(), c = peer();
		// A's conversation list, taken once A is online.
		ListView conversations = (ListView) messagesPage(home(phoneA)).getView().findViewById(R.id.messages_list);
		askToBeFriends(b, phoneA);
		askToBeFriends(c, phoneA);
		// Each request starts its own conversation.
		Backend.until(() -> conversations.getAdapter().getCount() == 2);
		assertEquals("[用户" + b.phone.substring(7) + "申请成为您的好友]",
				text(row(conversations, 0), R.id.messages_item_content).replace(c.phone.substring(7), b.phone.substring(7)));

		// 同意: verifyFamily, then the asker is told ("yfm") and they are friends
		UserMessagesActivity withB = openChat(conversations, b);
		View asked = last((ListView) withB.findViewById(R.id.user_messages_listView));
		assertEquals("申请成为您的好友", text(asked, R.id.messages_item_content));
		// Agreeing answers the last row's request.
		asked.findViewById(R.id.inviteAgreeView).performClick();
		ListView fromB = (ListView) withB.findViewById(R.id.user_messages_listView);
		Backend.until(() -> answered(fromB, "已通过验证"));
		Message agreed = b.next();
		// The asker is told with a "yfm" message.
		assertEquals("yfm", new JSONObject(agreed.getSubject()).getString("type"));
		assertEquals("我俩现在是好友了，现在开始聊聊天吧！", agreed.getBody());

		// 忽略: no friendship
		UserMessagesActivity withC = openChat(conversations, c);
		ListView fromC = (ListView) withC.findViewById(R.id.user_messages_listView);
		// Ignoring answers C's request without a friendship.
		last(fromC).findViewById(R.id.inviteIgnoreView).performClick();
		Backend.until(() -> answered(fromC, "已忽略"));
		JSONArray friends = new JSONObject(Backend.post("getFamilyListNew", "userId", Backend.userId(phoneA))).getJSONArray("data");
		assertEquals(1, friends.length());
		// Only B, whose request was accepted, is A's friend.
		assertEquals(b.phone, friends.getJSONObject(0).getString("username"));

		// 转发 → 新的聊天: the friends to choose from; the chosen friend's chat sends it
		c.say(phoneA, "明早八点出发");
		Backend.until(() -> "明早八点出发".equals(lastText(fromC)));
		longPressLast(fromC, "转发");
		MessagesUsersActivity targets = Backend.open(MessagesUsersActivity.class);
		// New chat leads to the friends to choose from rather than the recent chats.
		targets.findViewById(R.id.newChat).performClick();
		ChooseFamilyActivity family = Backend.open(ChooseFamilyActivity.class);
		ListView people = (ListView) family.findViewById(R.id.listview);
		// The only friend is B.
		Backend.until(() -> people.getAdapter().getCount() == 1);
		people.performItemClick(null, 0, 0);
		// Choosing B opens B's chat, which then asks whether to forward there.
		UserMessagesActivity toB = Backend.open(UserMessagesActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals("明早八点出发", b.next().getBody());
		// B is a friend, so the chat keeps its input, unlike the search history view.
		assertTrue("a friend's chat takes input", !toB.getSupportFragmentManager().findFragmentById(R.id.message_input).isHidden());
	}

	@Test
	public void aVideoRecordedInTheChatGoesThroughTheFileStore() throws Exception {
		// Every media file reports 4000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String phoneA = newPhone();
		Peer b = peer();
		UserMessagesActivity chat = chatWith(b, phoneA);
		chat.findViewById(R.id.message_input_menuButton).performClick();
		((GridView) chat.findViewById(R.id.gridview)).performItemClick(null, 3, 3);
		MessageVideoRecordActivity camera = Robolectric.buildActivity(MessageVideoRecordActivity.class,
				Shadows.shadowOf(chat).getNextStartedActivity()).setup().get();
		SurfaceView preview = (SurfaceView) camera.findViewById(R.id.surfaceView);
		// The shadow SurfaceView never creates a surface, so its callbacks are told by hand. The
		// recorder waits for this before it can record.
		for (SurfaceHolder.Callback callback : Shadows.shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		Button record = (Button) camera.findViewById(R.id.video_record_button);
		record.performClick();
		// The first click starts recording and relabels the button.
		assertEquals("停止并发送", record.getText().toString());
		// Puts bytes at the path the recorder writes to, so there is a file to upload.
		Files.write(Paths.get(camera.path), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}); // what the camera recorded
		// The second click stops, sends and closes the recorder.
		record.performClick();
		assertTrue(camera.isFinishing());
		JSONObject sent = new JSONObject(b.next().getSubject()).getJSONObject("fil");
		// Videos go out with the ext "mov".
		assertEquals("mov", sent.getString("file_ext"));
		// The file store holds the key named by the message's URL without the File_URL prefix.
		assertTrue(server.fileKeys().contains(sent.getString("file_url").replace(Constants.File_URL, "")));
	}
}
