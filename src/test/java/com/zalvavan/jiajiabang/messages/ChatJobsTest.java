package com.zalvavan.jiajiabang.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalvavan.jiajiabang.Backend;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.login.LoginActivity;
import com.zalvavan.jiajiabang.main.HomeActivity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.room.RoomChatActivity;
import com.zalvavan.jiajiabang.room.RoomlistActivity;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.BackendServer;

/** The chat jobs: two users, the app on one side and a second XMPP connection on the other. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	private static int nextPhone = 1000;

	private BackendServer server;
	private CustomApplication app;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		app = (CustomApplication) RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	private static String newPhone() {
		return "1381100" + (nextPhone++);
	}

	/** The other side: a user logged in to the chat server on a second connection. */
	static class Peer {
		final String phone;
		final XMPPConnection connection;
		final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<>();

		Peer(String phone, String pwd) throws Exception {
			this.phone = phone;
			connection = new XMPPConnection(new AndroidConnectionConfiguration(
					Uri.parse(System.getProperty("jiajiabang.server")).getHost(), 5222, "im.example"));
			connection.connect();
			connection.addPacketListener(p -> received.add((Message) p), new PacketTypeFilter(Message.class));
			connection.login(phone, pwd, "djt");
		}

		UserEntity me() {
			UserEntity me = new UserEntity();
			me.uid = "0";
			me.nickname = "用户" + phone.substring(7);
			me.username = phone;
			return me;
		}

		void say(String to, String body) {
			Message message = new Message(MessagesHelper.getAddress(to), Message.Type.chat);
			message.setBody(body);
			message.setSubject(MessageSubject.fromUserEntity(me()).toJson());
			connection.sendPacket(message);
		}

		MultiUserChat join(String room) throws Exception {
			MultiUserChat muc = new MultiUserChat(connection, MessagesHelper.getGroupAddress(room));
			muc.join(connection.getUser());
			return muc;
		}

		void sayInRoom(MultiUserChat room, String body) throws Exception {
			Message message = room.createMessage();
			message.setBody(body);
			MessageSubject subject = MessageSubject.fromUserEntity(me());
			subject.groupNick = "群";
			message.setSubject(subject.toJson());
			room.sendMessage(message);
		}

		/** The next chat or room message from someone else (room invitations, subjects and own echoes are skipped). */
		Message next() throws InterruptedException {
			Message next;
			do {
				next = received.poll(10, TimeUnit.SECONDS);
			} while (next != null && (next.getType() == Message.Type.normal || next.getBody() == null
					|| next.getSubject().contains("\"login\":\"" + phone + "\"")));
			return next;
		}
	}

	/** Tab 我家, page 消息: the conversation list. */
	private static MessagesFragment messagesPage(HomeActivity home) throws Exception {
		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("myhome");
		Backend.until(() -> home.getSupportFragmentManager().findFragmentByTag("myhome") != null);
		Fragment myhome = home.getSupportFragmentManager().findFragmentByTag("myhome");
		myhome.getView().findViewById(R.id.myhome_actionbar_message).performClick();
		MessagesFragment[] page = new MessagesFragment[1];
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
		Backend.until(() -> list.getChildCount() > position);
		return list.getChildAt(position);
	}

	/** A finger tap (down, up) or swipe (down, move sideways, up) on a view with a touch listener. */
	static void touch(View view, float fromX, float toX) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	/** The text of the list's last message, as its row shows it. */
	static String lastText(ListView list) {
		ListAdapter rows = list.getAdapter();
		TextView last = (TextView) rows.getView(rows.getCount() - 1, null, list).findViewById(R.id.messages_item_content);
		return last == null ? null : last.getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void aMessageArrivesInTheListAndTheChatAndAReplyGoesBack() throws Exception {
		String phoneA = newPhone(), phoneB = newPhone();
		Backend.register(phoneB, "secretB");
		Peer b = new Peer(phoneB, "secretB");
		HomeActivity home = Backend.home(phoneA, "secretA");
		Backend.until(() -> XHelperService.xHelper.getConnection().isAuthenticated());
		MessagesFragment page = messagesPage(home);
		b.say(phoneA, "你好");

		// the tab's badge and the conversation list
		View badge = ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3)
				.findViewById(R.id.msgNum);
		Backend.until(() -> badge.getVisibility() == View.VISIBLE);
		ListView list = (ListView) page.getView().findViewById(R.id.messages_list);
		View conversation = row(list, 0);
		assertEquals("用户" + phoneB.substring(7), text(conversation, R.id.messages_item_name));
		assertEquals("你好", text(conversation, R.id.messages_item_content));
		assertEquals("1", text(conversation, R.id.messages_item_num));

		// the chat shows it; a reply typed there goes to the other phone and into SQLite
		touch(conversation, 10, 10);
		UserMessagesActivity chat = Robolectric.buildActivity(UserMessagesActivity.class,
				Backend.waitForActivity(UserMessagesActivity.class)).setup().get();
		ListView messages = (ListView) chat.findViewById(R.id.user_messages_listView);
		assertEquals("你好", lastText(messages));
		Backend.fill(chat, R.id.message_input_editText, "在的");
		chat.findViewById(R.id.message_input_sendButton).performClick();
		Message reply = b.next();
		assertEquals("在的", reply.getBody());
		assertEquals(phoneA, new JSONObject(reply.getSubject()).getString("login"));
		List<UserMessage> stored = XHelperService.getSHelper().findMessages(phoneB, -1, null, -1, false);
		assertEquals("在的", stored.get(stored.size() - 1).content);
		assertTrue(stored.get(stored.size() - 1).isSender);

		// while the chat is open, the next message shows at once
		b.say(phoneA, "晚上见");
		Backend.until(() -> "晚上见".equals(lastText(messages)));
		assertEquals(0, XHelperService.getSHelper().findGroups().get(0).num);
	}

	/** A user of the app who joins the room, the way another phone would: asks, and the owner agrees. */
	private String member(String room, String roomId) throws Exception {
		String phone = newPhone();
		Backend.register(phone, "secret1");
		String uid = (String) server.accounts.byPhone(phone).get("userId");
		Backend.post("user/AskForRoom", "roomId", roomId, "reason", "邻居", "userId", uid);
		Backend.post("user/ManagerRoomMember", "roomId", roomId, "roomname", room, "roomUserId", uid, "status", "2");
		return phone;
	}

	/** Logs an existing user in and returns the home screen, the chat service started. */
	private HomeActivity homeAs(String phone, String pwd) throws Exception {
		Intent home = Backend.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, pwd);
		Robolectric.buildService(XHelperService.class, Shadows.shadowOf(app).getNextStartedService()).create();
		HomeActivity screen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		Backend.until(() -> XHelperService.xHelper.getConnection().isAuthenticated());
		return screen;
	}

	@Test
	public void aRoomMessageReachesAMemberAndAMembersMessageShowsInTheRoom() throws Exception {
		String phoneA = member("binhuhuayuan", "11001");
		Peer c = new Peer(member("binhuhuayuan", "11001"), "secret1");
		MultiUserChat room = c.join("binhuhuayuan");
		HomeActivity home = homeAs(phoneA, "secret1");

		// 消息 → 小区群 → the room: a member goes straight into its chat
		messagesPage(home).getView().findViewById(R.id.xqroom).performClick();
		RoomlistActivity rooms = Robolectric.buildActivity(RoomlistActivity.class,
				Backend.waitForActivity(RoomlistActivity.class)).setup().get();
		ListView roomList = (ListView) rooms.findViewById(R.id.xqroom_list);
		Backend.until(() -> roomList.getAdapter().getCount() >= 3);
		View binhu = row(roomList, 1);
		assertEquals("滨湖花园邻里群", text(binhu, R.id.naturalName));
		binhu.performClick();
		RoomChatActivity chat = Robolectric.buildActivity(RoomChatActivity.class,
				Backend.waitForActivity(RoomChatActivity.class)).setup().get();
		assertEquals("滨湖花园邻里群", text(chat.getWindow().getDecorView(), R.id.title));

		Backend.fill(chat, R.id.message_input_editText, "今晚小区停水");
		chat.findViewById(R.id.message_input_sendButton).performClick();
		Message heard = c.next();
		assertEquals("今晚小区停水", heard.getBody());
		assertEquals(Message.Type.groupchat, heard.getType());

		c.sayInRoom(room, "收到，谢谢");
		ListView messages = (ListView) chat.findViewById(R.id.user_messages_listView);
		Backend.until(() -> "收到，谢谢".equals(lastText(messages)));
		List<UserMessage> stored = XHelperService.getSHelper().findMessages("binhuhuayuan", -1, null, -1, false);
		assertEquals("收到，谢谢", stored.get(stored.size() - 1).content);
		assertEquals(c.phone, stored.get(stored.size() - 1).name);
	}
}
