/*
 * Drives the app's family and profile screens under Robolectric against the backend server that
 * Backend.start returns, then checks both what the screens show and what the server stored. The
 * app's own user is created with logIn, or with Backend.home when a test needs the home screen.
 * Other accounts are registered straight on the server by user. Friendships are made with
 * befriend, which posts the request and then accepts it through answerAs using the other account's
 * token. Each test clicks real views, hands results between activities with receiveResult, and
 * polls with until wherever the server answers in the background.
 */
package com.zalvavan.jiajiabang.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zalvavan.jiajiabang.Backend.fill;
import static com.zalvavan.jiajiabang.Backend.loaded;
import static com.zalvavan.jiajiabang.Backend.until;
import static com.zalvavan.jiajiabang.Backend.userId;
import static com.zalvavan.jiajiabang.Backend.waitForActivity;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.robolectric.RuntimeEnvironment;

import com.zalvavan.jiajiabang.Backend;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.login.LoginActivity;
import com.zalvavan.jiajiabang.main.ArchiveFragment;
import com.zalvavan.jiajiabang.bang.MyBangHuoDongActivity;
import com.zalvavan.jiajiabang.goods.MyOrderManagerActivity;
import com.zalvavan.jiajiabang.invite.ApplyecoActivity;
import com.zalvavan.jiajiabang.main.HomeActivity;
import com.zalvavan.jiajiabang.main.MyFriendActivity;
import com.zalvavan.jiajiabang.main.WebViewActivity;
import com.zalvavan.jiajiabang.main.fpWebViewActivity;
import com.zalvavan.jiajiabang.myhome.MyCollectActivity;
import com.zalvavan.jiajiabang.person.MyRedPacketActivity;
import com.zalvavan.jiajiabang.person.MyTopicActivity;
import com.zalvavan.jiajiabang.main.JialirenArchiveFragment;
import com.zalvavan.jiajiabang.messages.MessageGroup;
import com.zalvavan.jiajiabang.messages.MessagesHelper;
import com.zalvavan.jiajiabang.messages.UserMessagesActivity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.person.PersonManagerActivity;
import com.zalvavan.jiajiabang.setting.FamilyNumSettingActivity;
import com.zalvavan.jiajiabang.setting.FeedBackActivity;
import com.zalvavan.jiajiabang.setting.PersonSettingActivity;
import com.zalvavan.jiajiabang.invite.ChooseFamilyActivity;
import com.zalvavan.jiajiabang.invite.InviteContactsActivity;
import com.zalvavan.jiajiabang.invite.InviteSearchActivity;
import com.zalvavan.jiajiabang.invite.InviteSearchResultActivity;
import com.zalvavan.jiajiabang.invite.InviteNavigationActivity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.FileCache;
import com.zalvavan.jiajiabang.utils.HeadImageManager;
import com.zalvavan.jiajiabang.views.CustomLetterListView;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;
import standin.Family;

/** Family and profile through the real screens: address book, invites, friend requests, profile, broker application, family manager, person centre and settings. */
@RunWith(RobolectricTestRunner.class)
public class FamilyJobsTest {

	/**
	 * One password for every account, so answerAs and the later re-logins can sign in any phone
	 * that newPhone handed out.
	 */
	private static final String PWD = "secret1";

	/**
	 * Set by setUp before each test; tests read its accounts and tables to see what the screens
	 * sent, and mutate those records to set up server-side states.
	 */
	private BackendServer server;
	/**
	 * The Robolectric application; its user field is the logged-in user that answer posts as and
	 * that several tests check after a save or logout.
	 */
	private CustomApplication app;

	@Before
	public void setUp() throws Exception {
		// The server is started before app is read, so the screens built afterwards talk to it.
		server = Backend.start();
		app = (CustomApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * The last four digits come from the counter that Backend.next keeps under this key, so phones
	 * differ within a run; a value of 7 gives 13812000007. %04d only pads, so a value above 9999
	 * would make the number longer than eleven digits. Tests use me.substring(7) for those last
	 * four digits.
	 */
	private static String newPhone() {
		return String.format("1381200%04d", Backend.next("familyjobs.phone", 0));
	}

	/** Registers and logs in a new user and starts the chat service, without the home screen; returns the phone. */
	private String logIn() throws Exception {
		// A fresh phone for each call, so every test that logs in gets its own account with no
		// friends yet.
		String me = newPhone();
		Backend.register(me, PWD);
		// The login screen is set up only as the form that Backend.logIn fills; the home screen is
		// never opened here.
		Backend.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), me, PWD);
		// Chat is started after the login, since it needs the logged-in user.
		Backend.startChat();
		return me;
	}

	/** Registers another phone's user with the nickname. */
	private String user(String nickname) throws Exception {
		// The account exists only on the server; the app stays logged in as its own user.
		String phone = newPhone();
		// Must come before register, because server.lastCode(phone) reads the code this request
		// made the server issue for that phone.
		Backend.post("getNewIndentifyCode", "username", phone);
		Backend.post("register", "username", phone, "password", PWD, "nickname", nickname, "num", server.lastCode(phone));
		return phone;
	}


	/** phone asks friend to be friends; friend accepts on its own phone. */
	private void befriend(String phone, String friend) throws Exception {
		// The request goes from phone's user to the account whose phone is given as num.
		Backend.post("addFamilyNew", "userId", userId(phone), "num", friend);
		// The friend accepts with status "1"; 30006 is the code that every answered request in
		// these tests returns.
		assertEquals(30006, answerAs(friend, phone, "1"));
	}

	/** Another phone's user answers a friend request, as the chat screen posts it, with that phone's login. */
	private int answerAs(String phone, String fromPhone, String status) throws Exception {
		// Logs the friend's account in first, so the token read below is the one the server holds
		// for it right now.
		Backend.post("doLogin", "username", phone, "password", PWD);
		// The query is plain concatenation of the two user ids and the status, none of which needs
		// encoding.
		HttpURLConnection http = (HttpURLConnection) new URL(server.url() + "/ibsApp/ibs/verifyFamily?fromId="
				+ userId(fromPhone) + "&status=" + status + "&userId=" + userId(phone)).openConnection();
		// The token goes in X-DJT-TOKEN, the header this request carries the login in.
		http.setRequestProperty("X-DJT-TOKEN", (String) server.accounts.byPhone(phone).get("token"));
		// The stream is closed by try-with-resources; an error status makes getInputStream throw
		// instead of returning a body.
		try (InputStream in = http.getInputStream()) {
			// Only the JSON "code" field is returned, so callers compare numbers and never parse
			// data.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("code");
		}
	}

	/** The app's user answers a friend request the way the chat screen's agree and ignore buttons post it. */
	private int answer(Activity screen, String fromPhone, String status) throws Exception {
		// A one-element array because the anonymous handler can only write to an effectively final
		// variable.
		int[] code = new int[1];
		// The request goes through the app's own client with the given activity as context, so it
		// carries the app's current login.
		HttpClientManager.postRequest(screen, "verifyFamily", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				// Runs when the answer arrives, not during postRequest, hence the wait below.
				code[0] = message.getResultCode();
			}
		}, "fromId", userId(fromPhone), "status", status, "userId", app.user.uid);
		// 0 is the array's starting value, so the wait ends only once a nonzero code has come
		// back.
		until(() -> code[0] != 0);
		return code[0];
	}

	/** The home screen's my-home tab, its messages page, then the address book button. */
	private ArchiveFragment addressBook(HomeActivity home) throws Exception {
		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("myhome");
		// The click targets below are looked up in the home activity, so they are found only once
		// the tab has put its content into the hierarchy.
		until(() -> home.findViewById(R.id.btn_right) != null);
		// The messages page is opened first; btn_right is then clicked on it to reach the address
		// book.
		home.findViewById(R.id.myhome_actionbar_message).performClick();
		home.findViewById(R.id.btn_right).performClick();
		// waitForActivity gives the intent that the click started, and the address book is built
		// from it just as the system would.
		return Robolectric.buildActivity(ArchiveFragment.class, waitForActivity(ArchiveFragment.class)).setup().get();
	}

	/** The next activity that the app starts. */
	private Intent nextStarted() throws Exception {
		// peek leaves the intent in the queue, so polling does not consume it.
		until(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
		// get removes it, so the next call waits for the activity started after this one.
		return Shadows.shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Reads the nicknames shown by an address-book-style list, in display order.
	 */
	private static ArrayList<String> names(ListView list) {
		ArrayList<String> names = new ArrayList<>();
		// Footer rows sit at the end and are not data, so they are skipped; in the address book a
		// count of 4 gives 3 names, one per friend.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			// Each item is a HashMap, and its "nickname" entry is the shown name.
			names.add(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("nickname").toString());
		}
		return names;
	}

	/**
	 * Sends a down and an up at one point and one time, which the row reads as a tap rather than a
	 * swipe.
	 */
	private static void tap(View row) {
		long now = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/**
	 * Sends a down at x 300 and an up at x 10 100 ms later, a 290-pixel move to the left that
	 * makes the row show its actions.
	 */
	private static void swipe(View row) {
		long now = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 10, 0));
		// No move events are sent between the two; only the two ends of the gesture are given.
		row.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/**
	 * Three friends in the address book: sorted by letter, opened, called, deleted, then the add
	 * button.
	 */
	@Test
	public void theAddressBookListsFriendsByLetterDeletesCallsAndAdds() throws Exception {
		String me = newPhone();
		// Backend.home gives the home screen that the address book is reached from.
		HomeActivity home = Backend.home(me, PWD);
		String zhang = user("张三"), anna = user("Anna"), li = user("李四");
		befriend(me, zhang);
		befriend(me, anna);
		befriend(me, li);
		ArchiveFragment book = addressBook(home);
		ListView list = book.findViewById(R.id.listview);
		// Four rows for three friends, one being the footer that names leaves out.
		until(() -> list.getAdapter().getCount() == 4);
		// Ordered by the letters A, L and Z that the side index below shows, not by insertion.
		assertEquals("[Anna, 李四, 张三]", names(list).toString());
		assertEquals("[A, L, Z]", ((CustomLetterListView) book.findViewById(R.id.letter_list_view)).letters.toString());
		// Loading the list also saved the three friends in the file cache under the phone as key.
		assertEquals(3, ((ArrayList<?>) FileCache.load(app, Constants.CACHE_FOLDER, me)).size());

		// a tap opens the friend's profile
		tap(list.getAdapter().getView(0, null, list));
		// The tap on row 0 opens Anna's profile with her user id and phone as extras.
		Intent profile = Shadows.shadowOf(book).getNextStartedActivity();
		assertEquals(PersonalProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(userId(anna), profile.getStringExtra("uid"));
		assertEquals(anna, profile.getStringExtra("tel_number"));

		// a swipe shows the row's actions: call, then delete
		View second = list.getAdapter().getView(1, null, list);
		// Row 1 is 李四; the swipe reveals the call and delete buttons.
		swipe(second);
		assertEquals(View.VISIBLE, second.findViewById(R.id.telFM).getVisibility());
		second.findViewById(R.id.telFM).performClick();
		// The call button opens a popup naming the contact before dialling.
		View popup = Shadows.shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals("手机联系人：李四", ((TextView) popup.findViewById(R.id.contactName)).getText().toString());
		popup.findViewById(R.id.dialBtn).performClick();
		// Dialling starts ACTION_CALL with a tel: URI holding the friend's phone.
		Intent call = Shadows.shadowOf(book).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + li, call.getDataString());

		// Swiped again to reveal the row's actions before deleting.
		swipe(second);
		second.findViewById(R.id.deleteFM).performClick();
		// Deleting asks first; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Three rows now: two friends and the footer.
		until(() -> list.getAdapter().getCount() == 3);
		assertEquals("[Anna, 张三]", names(list).toString());
		// The delete reached the server: the friendship is gone there, not just from the list.
		assertFalse(Family.areFriends(server, userId(me), userId(li)));

		// The action button leads to the invite screen.
		book.findViewById(R.id.action).performClick();
		assertEquals(InviteNavigationActivity.class.getName(),
				Shadows.shadowOf(book).getNextStartedActivity().getComponent().getClassName());
	}

	/** The phone's address book: rows of display_name, data1 (the number) and sort_key. */
	public static class Contacts extends Backend.QueryProvider {
		/**
		 * Static, so the rows outlive a test; tests clear and refill them before registering the
		 * provider.
		 */
		static final List<String[]> rows = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor takes the caller's projection, which has to name exactly four columns,
			// since MatrixCursor.addRow throws when a row's length differs from the column count.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 0; i < rows.size(); i++) {
				// The row index fills the first column, then name, number and sort key; a row
				// array needs at least three entries.
				cursor.addRow(new Object[] {i, rows.get(i)[0], rows.get(i)[1], rows.get(i)[2]});
			}
			// The cursor ignores selection, arguments and order, so the screen gets every row in
			// insertion order.
			return cursor;
		}
	}

	/**
	 * Builds a fresh view for the position and reads the text of one child, so the result does not
	 * depend on what is on screen.
	 */
	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Contacts from the phone's address book: registered ones get an add button, others an SMS
	 * invite, and friends are left out.
	 */
	@Test
	public void inviteFromThePhonesContactsAddsRegisteredUsersAndTextsTheOthers() throws Exception {
		String me = logIn();
		// stranger is never registered, so the server knows no user with that number.
		String friend = user("王五"), rose = user("Rose"), stranger = newPhone();
		befriend(me, friend);
		Contacts.rows.clear();
		// Rose's number carries a +86 prefix, yet the assertions below treat her as a registered
		// user.
		Contacts.rows.add(new String[] {"Rose", "+86" + rose, "Rose"});
		Contacts.rows.add(new String[] {"Uncle", stranger, "Uncle"});
		Contacts.rows.add(new String[] {"王五", friend, "wang wu"});
		// A landline that no user has; it ends in the "#" group at the bottom.
		Contacts.rows.add(new String[] {"座机", "0551 1234567", "座机"});
		// The provider answers queries to the contacts authority while this test runs.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");

		InviteNavigationActivity navigation = Robolectric.buildActivity(InviteNavigationActivity.class).setup().get();
		// item1 is the phone-contacts entry of the invite screen.
		navigation.findViewById(R.id.item1).performClick();
		InviteContactsActivity contacts = Robolectric.buildActivity(InviteContactsActivity.class,
				waitForActivity(InviteContactsActivity.class)).setup().get();
		ListView list = contacts.findViewById(R.id.listview);
		// Three rows from four contacts, because 王五 is already a friend.
		until(() -> list.getAdapter().getCount() == 3);
		// the registered stranger comes first with "添加", the friend is left out, the others get "邀请"
		assertEquals("Rose", row(list, 0, R.id.name));
		assertEquals("*", row(list, 0, R.id.alpha));
		assertEquals("添加", row(list, 0, R.id.inviteBtn));
		assertEquals("Uncle", row(list, 1, R.id.name));
		assertEquals("邀请", row(list, 1, R.id.inviteBtn));
		assertEquals("#", row(list, 2, R.id.alpha));

		// Adding Rose sends a friend request: the server gets a "request" row, not a friendship.
		list.getAdapter().getView(0, null, list).findViewById(R.id.inviteBtn).performClick();
		assertEquals("信息发送成功！", Backend.waitForAlert());
		assertTrue(server.table("friendships").stream().anyMatch(f -> f.get("userId").equals(userId(me))
				&& f.get("friendId").equals(userId(rose)) && f.get("status").equals("request")));

		// Uncle is not registered, so his button starts an SMS instead of a request.
		list.getAdapter().getView(1, null, list).findViewById(R.id.inviteBtn).performClick();
		Intent sms = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:" + stranger, sms.getDataString());
		// The SMS body carries the registration page link with the inviting user's id.
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains(
				server.url() + "/ibsApp/page/register/yyzc.html?userId=" + userId(me)));
	}

	/**
	 * Searching a number: a malformed one is refused, a registered user can be asked, a friend
	 * cannot, and an unknown number gets an SMS.
	 */
	@Test
	public void searchANumberThenAddTheUserOrTextAnInvite() throws Exception {
		String me = logIn();
		String friend = user("王五"), rose = user("Rose"), stranger = newPhone();
		befriend(me, friend);
		InviteNavigationActivity navigation = Robolectric.buildActivity(InviteNavigationActivity.class).setup().get();
		navigation.findViewById(R.id.item2).performClick();
		InviteSearchActivity search = Robolectric.buildActivity(InviteSearchActivity.class,
				waitForActivity(InviteSearchActivity.class)).setup().get();

		// Five digits are rejected before any search.
		fill(search, R.id.edit, "12345");
		search.findViewById(R.id.action).performClick();
		assertEquals("请输入正确的手机号", Backend.waitForAlert());

		// a registered stranger: add as a friend
		fill(search, R.id.edit, rose);
		// One search screen serves all three searches; fill replaces the field's text each time.
		search.findViewById(R.id.action).performClick();
		InviteSearchResultActivity result = Robolectric.buildActivity(InviteSearchResultActivity.class,
				waitForActivity(InviteSearchResultActivity.class)).setup().get();
		assertEquals("Rose", ((TextView) result.findViewById(R.id.name)).getText().toString());
		assertEquals(rose, ((TextView) result.findViewById(R.id.number)).getText().toString());
		result.findViewById(R.id.inviteBtn).performClick();
		// The alert confirms the request, but as the next line shows the two are not friends until
		// Rose answers.
		assertEquals("信息发送成功！", Backend.waitForAlert());
		assertFalse(Family.areFriends(server, userId(me), userId(rose)));

		// already a friend: no request
		fill(search, R.id.edit, friend);
		search.findViewById(R.id.action).performClick();
		result = Robolectric.buildActivity(InviteSearchResultActivity.class,
				waitForActivity(InviteSearchResultActivity.class)).setup().get();
		// For a friend there is no invite button; tapping the result explains why in a dialog.
		assertEquals(View.GONE, result.findViewById(R.id.inviteBtn).getVisibility());
		result.findViewById(R.id.content).performClick();
		assertEquals("你们已经是好友了", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_text))
				.getText().toString());

		// not registered: an SMS invite with the registration link
		fill(search, R.id.edit, stranger);
		search.findViewById(R.id.action).performClick();
		result = Robolectric.buildActivity(InviteSearchResultActivity.class,
				waitForActivity(InviteSearchResultActivity.class)).setup().get();
		// An unregistered number has no nickname, so the number itself is shown as the name.
		assertEquals(stranger, ((TextView) result.findViewById(R.id.name)).getText().toString());
		result.findViewById(R.id.inviteBtn).performClick();
		Intent sms = nextStarted();
		assertEquals("smsto:" + stranger, sms.getDataString());
		// The SMS names the inviter by the last four digits of the phone: for 13812000007,
		// substring(7) gives "0007".
		assertTrue(sms.getStringExtra("sms_body").contains("赚10帮币，好友用户" + me.substring(7) + "也可赚5帮币"));
	}

	/**
	 * Choosing friends for an album: members already in it are pre-checked, and the choice goes
	 * back through the invite screen.
	 */
	@Test
	public void chooseFamilyForAnAlbumFromTheAddressBook() throws Exception {
		String me = logIn();
		String anna = user("Anna"), bob = user("Bob"), carl = user("Carl");
		befriend(me, anna);
		befriend(me, bob);
		befriend(me, carl);
		// as the album screen asks: Anna is a member already
		Intent fromAlbum = new Intent().putExtra("invited_join_albums", true).putExtra("invite_from_where", 2001)
				.putStringArrayListExtra("albums_member_except_oneself", new ArrayList<>(List.of(userId(anna))));
		// The invite screen is built with the album's extras, which it passes on to the chooser.
		InviteNavigationActivity navigation = Robolectric.buildActivity(InviteNavigationActivity.class, fromAlbum).setup().get();
		navigation.findViewById(R.id.item3).performClick();
		// The intent item3 started carries those extras, and the chooser is built from it.
		Intent toChoose = Shadows.shadowOf(navigation).getNextStartedActivity();
		ChooseFamilyActivity choose = Robolectric.buildActivity(ChooseFamilyActivity.class, toChoose).setup().get();
		ListView list = choose.findViewById(R.id.listview);
		// Three rows and no footer, so the count equals the number of friends.
		until(() -> list.getAdapter().getCount() == 3);
		assertEquals("[Anna, Bob, Carl]", names(list).toString());
		// Anna's box starts checked because her id is in albums_member_except_oneself.
		assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox)).isChecked());

		for (int i : new int[] {0, 2}) {
			// Clicks rows 0 and 2, Anna and Carl.
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		}
		choose.findViewById(R.id.action).performClick();
		// The result lists only Carl's phone, not Anna, who was already a member; values are
		// phones, not user ids.
		assertEquals(List.of(carl), Shadows.shadowOf(choose).getResultIntent().getStringArrayListExtra("no_need_to_send_message_user"));

		// the navigation screen hands the choice back to the album
		Shadows.shadowOf(navigation).receiveResult(toChoose, Activity.RESULT_OK, Shadows.shadowOf(choose).getResultIntent());
		assertTrue(navigation.isFinishing());
		// The invite screen forwards the same list unchanged as its own result.
		assertEquals(List.of(carl), Shadows.shadowOf(navigation).getResultIntent().getStringArrayListExtra("no_need_to_send_message_user"));
	}

	/** The person centre (as the home screen opens it), then its top button to one's own profile. */
	private PersonalProfileActivity ownProfile() throws Exception {
		// The person centre is built directly, not from the home screen, and its info button opens
		// the user's own profile.
		PersonManagerActivity centre = Robolectric.buildActivity(PersonManagerActivity.class).setup().get();
		centre.findViewById(R.id.info).performClick();
		return Robolectric.buildActivity(PersonalProfileActivity.class, Shadows.shadowOf(centre).getNextStartedActivity())
				.setup().get();
	}

	/**
	 * Reads a TextView's current text by id.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks the view until its action sheet opens (once the list has come), then the item. */
	private static void pick(Activity activity, int id, int item) throws Exception {
		// Each poll clicks again, so the view may be clicked several times before the sheet shows;
		// the check needs a showing dialog that has the sheet's content layout.
		until(() -> {
			activity.findViewById(id).performClick();
			Dialog sheet = ShadowDialog.getLatestDialog();
			return sheet != null && sheet.isShowing() && sheet.findViewById(R.id.lLayout_content) != null;
		});
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content)).getChildAt(item).performClick();
	}

	/**
	 * Edits every profile field, uploads an avatar, saves, and checks the server, the app's user
	 * and a reopened profile.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void editOnesOwnProfile() throws Exception {
		String me = logIn();
		PersonalProfileActivity profile = ownProfile();
		// Waits for the server's default nickname, 用户 plus the last four digits, which shows the
		// profile has loaded.
		until(() -> text(profile, R.id.real_name).equals("用户" + me.substring(7)));
		// The birthday the server gives a new account.
		assertEquals("1980-01-01", text(profile, R.id.user_brithday));

		// nickname, address and signature through the editor
		ShadowActivity shadow = Shadows.shadowOf(profile);
		// View ids are kept as strings in the pairs and parsed back at the click.
		String[][] edits = {{"" + R.id.real_name, "小明"}, {"" + R.id.user_address, "滨湖路1号"}, {"" + R.id.user_signature, "你好"}};
		for (String[] edit : edits) {
			profile.findViewById(Integer.parseInt(edit[0])).performClick();
			// The editor's intent is taken from the profile and later returned with receiveResult,
			// so the profile gets the result for the request it made.
			Intent toEdit = shadow.getNextStartedActivity();
			EditActivity editor = Robolectric.buildActivity(EditActivity.class, toEdit).setup().get();
			fill(editor, R.id.remarkEdit, edit[1]);
			editor.findViewById(R.id.actionbar_right).performClick();
			// The profile only takes the edited value once the editor's result is delivered.
			shadow.receiveResult(toEdit, Activity.RESULT_OK, Shadows.shadowOf(editor).getResultIntent());
		}
		// sex, birthday on the date wheel, city and community from the server's lists
		profile.findViewById(R.id.user_sex).performClick();
		// Item 1 of the sex dialog; the server then stores 女, and a reopened profile tags it 0.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		profile.findViewById(R.id.user_brithday).performClick();
		View birthday = Shadows.shadowOf(app).getLatestPopupWindow().getContentView();
		((DatePicker) birthday.findViewById(R.id.datePicker)).updateDate(1990, 4, 20);
		// DatePicker months count from 0, so updateDate(1990, 4, 20) is stored as 1990-05-20.
		birthday.findViewById(R.id.surebtn).performClick();
		pick(profile, R.id.user_city, 1);
		pick(profile, R.id.user_community, 2);
		// the avatar: from the gallery, cropped, uploaded
		profile.findViewById(R.id.headImg).performClick();
		// choose_pic in the avatar popup starts the gallery pick.
		Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.choose_pic).performClick();
		// The gallery result is a content URI; the profile then starts cropping.
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// Counted before the crop, so the wait below sees only this upload.
		long faces = Backend.files("User/");
		// The crop result carries a 150 by 150 bitmap in "data", which the profile uploads.
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		until(() -> Backend.files("User/") > faces);
		Thread.sleep(300); // the upload thread hands the key to the screen once the stand-in has answered

		// The save sends all fields at once; nothing reaches the server before it.
		profile.findViewById(R.id.action).performClick();
		until(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		// The stored account record, read straight from the server.
		Map<String, Object> stored = server.accounts.byPhone(me);
		assertEquals("小明", stored.get("nickname"));
		assertEquals("女", stored.get("sex"));
		assertEquals("1990-05-20", stored.get("birthday"));
		assertEquals("2", stored.get("cityId"));
		assertEquals("3", stored.get("communityId"));
		assertEquals("滨湖路1号", stored.get("address"));
		assertEquals("你好", stored.get("signature"));
		// The face is the key of the uploaded file, under User/.
		assertTrue(((String) stored.get("face")).startsWith("User/"));
		// A successful save also updates the app's logged-in user.
		assertEquals("小明", app.user.nickname);
		assertEquals(stored.get("face"), app.user.face);

		// opened again, the profile shows what was saved
		PersonalProfileActivity again = Robolectric.buildActivity(PersonalProfileActivity.class).setup().get();
		// Built with no extras, so it loads the logged-in user; it waits for names from the
		// server's city and community lists.
		until(() -> text(again, R.id.user_community).equals("天鹅湖公寓") && text(again, R.id.user_city).equals("芜湖"));
		assertEquals("1990-05-20", text(again, R.id.user_brithday));
		// Tag 0 matches the 女 chosen by item 1 above.
		assertEquals(0, again.findViewById(R.id.user_sex).getTag());
		assertEquals("滨湖路1号", text(again, R.id.user_address));
	}

	/**
	 * A face picked while the profile was recreated still uploads, and an upload that fails raises
	 * an alert.
	 */
	@Test
	public void aFacePickedWhileTheProfileWasRecreatedIsUploadedAndAFailedUploadIsTold() throws Exception {
		logIn();
		// Kept as a controller so the activity can be recreated mid-flow.
		ActivityController<PersonalProfileActivity> profile = Robolectric.buildActivity(PersonalProfileActivity.class).setup();
		profile.get().findViewById(R.id.headImg).performClick();
		Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.choose_pic).performClick();
		// the system recreates the screen while the gallery is open
		ShadowActivity again = Shadows.shadowOf(profile.recreate().get());
		// The request codes are the ones HeadImageManager defines for gallery and crop.
		again.callOnActivityResult(HeadImageManager.Intent_Flag_From_Gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		long faces = Backend.files("User/");
		again.callOnActivityResult(HeadImageManager.Intent_Flag_From_Crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		// The upload arrives even though the pick began in the old activity.
		until(() -> Backend.files("User/") > faces);

		// another face while the network is down: its upload fails, and the user is told
		Backend.offline(() -> {
			// Only a crop result this time; it triggers an upload on its own, and the upload fails
			// while offline.
			again.callOnActivityResult(HeadImageManager.Intent_Flag_From_Crop, Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
			assertEquals("图片上传失败", Backend.waitForAlert());
		});
	}

	/**
	 * A profile whose account has no city or community still loads and saves both.
	 */
	@Test
	public void aProfileWithoutCityOrCommunityOpensAndTakesThem() throws Exception {
		String me = logIn();
		// The server's live account record: changes here are what the server returns, and the save
		// writes back into it.
		Map<String, Object> user = server.accounts.byPhone(me);
		user.put("cityId", null); // none chosen yet: the profile gives them as JSON null
		user.put("communityId", null);
		PersonalProfileActivity profile = ownProfile();
		until(() -> text(profile, R.id.real_name).equals("用户" + me.substring(7)));
		// The sheets open even though the profile started with no city or community.
		pick(profile, R.id.user_city, 1);
		pick(profile, R.id.user_community, 2);
		profile.findViewById(R.id.action).performClick();
		until(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		// Read from the same record, which the save updated.
		assertEquals("2", user.get("cityId"));
		assertEquals("3", user.get("communityId"));
	}

	/**
	 * Another user's profile: a stranger's offers a friend request, a friend's opens the chat.
	 */
	@Test
	public void aStrangersProfileAsksForFriendshipAFriendsProfileOpensTheChat() throws Exception {
		String me = logIn();
		String rose = user("Rose");
		// the profile as the chat screen opens it from a face
		UserEntity clicked = new UserEntity();
		// Filled as the chat screen fills the user it passes from a face.
		clicked.uid = userId(rose);
		clicked.username = rose;
		clicked.nickname = "Rose";
		Intent toProfile = new Intent().putExtra("uid", userId(rose)).putExtra("tel_number", rose).putExtra("CLICKED_USER", clicked);
		PersonalProfileActivity profile = Robolectric.buildActivity(PersonalProfileActivity.class, toProfile).setup().get();
		Button button = profile.findViewById(R.id.goto_message);
		// The button turns visible once the profile has learned whether the two are friends.
		until(() -> button.getVisibility() == View.VISIBLE);
		assertEquals("加为好友", button.getText().toString());
		// The save action is hidden, since this is not one's own profile.
		assertFalse(profile.findViewById(R.id.action).isShown());
		button.performClick();
		assertEquals("信息发送成功！", Backend.waitForAlert());

		// Rose accepts from her own phone.
		assertEquals(30006, answerAs(rose, me, "1"));
		// opened from a talk's face, with no clicked user: the chat goes to the loaded profile's user
		PersonalProfileActivity friends = Robolectric.buildActivity(PersonalProfileActivity.class,
				new Intent().putExtra("uid", userId(rose)).putExtra("tel_number", rose)).setup().get();
		// No CLICKED_USER this time, so the chat must use the loaded profile's user.
		until(() -> friends.findViewById(R.id.goto_message).getVisibility() == View.VISIBLE);
		assertEquals("发消息", ((Button) friends.findViewById(R.id.goto_message)).getText().toString());
		friends.findViewById(R.id.goto_message).performClick();
		Intent chat = Shadows.shadowOf(friends).getNextStartedActivity();
		assertEquals(UserMessagesActivity.class.getName(), chat.getComponent().getClassName());
		// The chat's message group is named by Rose's phone.
		assertEquals(rose, ((MessageGroup) chat.getSerializableExtra(MessagesHelper.EXTRA_MESSAGE_GROUP)).name);
	}

	/**
	 * Answers to friend requests: each counts once, and an answer with an outdated login is
	 * refused.
	 */
	@Test
	public void aFriendRequestIsAcceptedOrRefusedOnceAndNeedsTheCurrentLogin() throws Exception {
		String me = logIn();
		String anna = user("Anna"), bob = user("Bob");
		// Anna and Bob each ask the app's user.
		Backend.post("addFamilyNew", "userId", userId(anna), "num", me);
		Backend.post("addFamilyNew", "userId", userId(bob), "num", me);
		PersonalProfileActivity profile = Robolectric.buildActivity(PersonalProfileActivity.class,
				new Intent().putExtra("uid", userId(anna)).putExtra("tel_number", anna)).setup().get();
		// The profile gives answer an activity to post from once it has loaded.
		until(() -> profile.findViewById(R.id.goto_message).getVisibility() == View.VISIBLE);

		// Accepting and refusing return the same code; the friendship below tells them apart.
		assertEquals(30006, answer(profile, anna, "1"));
		assertEquals(30006, answer(profile, bob, "0"));
		// Accepting makes the friendship hold in both directions.
		assertTrue(Family.areFriends(server, userId(me), userId(anna)));
		assertTrue(Family.areFriends(server, userId(anna), userId(me)));
		assertFalse(Family.areFriends(server, userId(me), userId(bob)));
		// A second answer to a request already handled gets 20000, whether it accepts or refuses.
		assertEquals(20000, answer(profile, bob, "1"));
		assertEquals(20000, answer(profile, anna, "1"));
		// the profile opened before: asking a friend is refused
		profile.findViewById(R.id.goto_message).performClick();
		// The profile still shows the old request button, but the app answers that they are
		// already friends.
		assertEquals("你们已经是好友了", Backend.waitForAlert());

		// Bob asks again so a pending request exists.
		Backend.post("addFamilyNew", "userId", userId(bob), "num", me);
		Backend.post("doLogin", "username", me, "password", PWD); // the same account on another phone
		// The app's token dates from before the login above, so the answer is refused with 30005
		// and nothing changes.
		assertEquals(30005, answer(profile, bob, "1"));
		assertFalse(Family.areFriends(server, userId(me), userId(bob)));
	}

	/**
	 * The family manager marks a friend as family; the address book then shows that friend at the
	 * top under 特别关注.
	 */
	@Test
	public void theFamilyManagerMarksFriendsAsFamilyWhomTheAddressBookPinsToTheTop() throws Exception {
		String me = newPhone();
		HomeActivity home = Backend.home(me, PWD);
		String anna = user("Anna"), bob = user("Bob");
		befriend(me, anna);
		// Bob asks the app's user, the other direction from Anna, and both end as friends.
		befriend(bob, me);
		// the 在你家 tab: its family circle, then the circle's settings button
		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("zainij");
		// The circle's settings button exists only once the 在你家 tab has loaded.
		until(() -> home.findViewById(R.id.home_chang_set) != null);
		home.findViewById(R.id.btn_home1).performClick();
		home.findViewById(R.id.home_chang_set).performClick();
		JialirenArchiveFragment manager = Robolectric.buildActivity(JialirenArchiveFragment.class,
				waitForActivity(JialirenArchiveFragment.class)).setup().get();
		ListView list = manager.findViewById(R.id.listview);
		// Three rows for two friends, the last being the footer that names skips.
		until(() -> list.getAdapter().getCount() == 3);
		assertEquals("[Anna, Bob]", names(list).toString());
		ToggleButton bobIsFamily = list.getAdapter().getView(1, null, list).findViewById(R.id.delRadio);
		assertFalse(bobIsFamily.isChecked());
		// One click marks Bob; the server records him as family of the app's user.
		bobIsFamily.performClick();
		until(() -> Family.familyIds(server, userId(me)).contains(userId(bob)));

		ArchiveFragment book = addressBook(home);
		ListView contacts = book.findViewById(R.id.listview);
		// Bob comes first despite his letter, under the 特别关注 heading.
		until(() -> contacts.getAdapter().getCount() == 3 && names(contacts).get(0).equals("Bob"));
		assertEquals("特别关注", row(contacts, 0, R.id.alpha));
		// back from Bob's profile he stays on top
		tap(contacts.getAdapter().getView(0, null, contacts));
		Intent toProfile = Shadows.shadowOf(book).getNextStartedActivity();
		// The tap tells the profile that Bob is marked.
		assertTrue(toProfile.getBooleanExtra("user_is_sign", false));
		PersonalProfileActivity profile = Robolectric.buildActivity(PersonalProfileActivity.class, toProfile).setup().get();
		// The profile returns on back, and the address book keeps Bob on top after reading its
		// result.
		profile.onBackPressed();
		Shadows.shadowOf(book).receiveResult(toProfile, Activity.RESULT_OK, Shadows.shadowOf(profile).getResultIntent());
		assertEquals("特别关注", row(contacts, 0, R.id.alpha));
		assertEquals("Bob", names(contacts).get(0));

		JialirenArchiveFragment again = Robolectric.buildActivity(JialirenArchiveFragment.class).setup().get();
		ListView members = again.findViewById(R.id.listview);
		// the cache that the address book saved last (Bob pinned first) shows until the server's list comes
		until(() -> names(members).toString().equals("[Anna, Bob]"));
		// Row 1 is Bob, shown as marked from what the address book cached.
		ToggleButton switchBack = members.getAdapter().getView(1, null, members).findViewById(R.id.delRadio);
		assertTrue(switchBack.isChecked());
		switchBack.performClick();
		// The unmark reaches the server and leaves no family member.
		until(() -> Family.familyIds(server, userId(me)).isEmpty());
		// The right action is showing and leads to the invite screen.
		assertTrue(again.findViewById(R.id.actionbar_right).isShown());
		again.findViewById(R.id.actionbar_right).performClick();
		assertEquals(InviteNavigationActivity.class.getName(),
				Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		// back from Bob's profile, no longer marked, he takes his letter's place after Anna
		tap(contacts.getAdapter().getView(0, null, contacts));
		Intent toBob = Shadows.shadowOf(book).getNextStartedActivity();
		// The result says he is no longer marked and that the profile was left by going back.
		Shadows.shadowOf(book).receiveResult(toBob, Activity.RESULT_OK, new Intent().putExtra("uid", userId(bob))
				.putExtra("user_is_sign", false).putExtra("finish_from_which_operate", "back"));
		// Bob moves back after Anna, where his letter puts him.
		assertEquals("[Anna, Bob]", names(contacts).toString());
	}

	/**
	 * Every entry of the person centre grid starts its screen, and the web pages load with the
	 * user's id.
	 */
	@Test
	public void eachEntryOfThePersonCentreOpensItsScreenOrPage() throws Exception {
		String me = newPhone();
		// Logs in through the home screen and opens the person centre from its 我家 tab.
		PersonManagerActivity centre = personCentre(me);
		assertEquals("用户" + me.substring(7), text(centre, R.id.nickname));
		GridView grid = centre.findViewById(R.id.gridView1);
		String page = "http://127.0.0.1:" + new URL(server.url()).getPort() + "/ibsApp/page/";
		// One row per grid entry: title, screen class, and page path, or null for native screens.
		Object[][] entries = {
				{"我的余额", fpWebViewActivity.class, "hongbao/mybalance.html"},
				{"我的账单", fpWebViewActivity.class, "grzx/zhangdan.html"},
				{"我的互动", MyTopicActivity.class, null},
				{"我的活动赚", WebViewActivity.class, "activity/myindex.html"},
				{"经纪人认证", ApplyecoActivity.class, null},
				{"我的客户", fpWebViewActivity.class, "tjz/tjzwdkh.html"},
				{"我的购", MyOrderManagerActivity.class, null},
				{"我的邀友", MyFriendActivity.class, null},
				{"我的红包", MyRedPacketActivity.class, null},
				{"我的收藏", MyCollectActivity.class, null},
				{"我的帮活动", MyBangHuoDongActivity.class, null},
				{"关于我们", fpWebViewActivity.class, "login/aboutMe.html"}};
		// Twelve entries, in grid order.
		for (int i = 0; i < entries.length; i++) {
			View item = grid.getAdapter().getView(i, null, grid);
			assertEquals(entries[i][0], ((TextView) item.findViewById(R.id.person_textView)).getText().toString());
			grid.performItemClick(item, i, i);
			// Each click's intent is taken and then built into its screen.
			Intent started = Shadows.shadowOf(centre).getNextStartedActivity();
			assertEquals(((Class<?>) entries[i][1]).getName(), started.getComponent().getClassName());
			// The cast is unchecked; each class in the table is an Activity.
			Activity screen = Robolectric.buildActivity(((Class<? extends Activity>) entries[i][1]), started).setup().get();
			if (entries[i][2] != null) {
				// Web screens must already have loaded their page with the user's id appended.
				WebView web = screen.findViewById(R.id.webView);
				assertEquals(page + entries[i][2] + "?userId=" + userId(me), Shadows.shadowOf(web).getLastLoadedUrl());
			}
		}
		// the pages get the login's session
		assertEquals("JSESSIONID=" + server.accounts.byPhone(me).get("sessionId"),
				CookieManager.getInstance().getCookie(page + "login/aboutMe.html"));
	}

	/**
	 * Logged out, the centre shows a guest name; the balance opens nothing and 关于我们 still opens
	 * its page.
	 */
	@Test
	public void aLoggedOutPersonCentreOpensAboutUsAndNoAccountPage() throws Exception {
		// With no user, the centre builds itself for a guest.
		app.user = null;
		PersonManagerActivity centre = Robolectric.buildActivity(PersonManagerActivity.class).setup().get();
		assertEquals("未登录用户", text(centre, R.id.nickname));
		GridView grid = centre.findViewById(R.id.gridView1);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		// Entry 0, the balance, starts nothing without a login.
		assertNull(Shadows.shadowOf(centre).getNextStartedActivity());
		grid.performItemClick(grid.getAdapter().getView(11, null, grid), 11, 11);
		// Entry 11's url extra ends with an empty userId because there is no user.
		assertEquals("http://203.0.113.9/ibsApp/page/login/aboutMe.html?userId=",
				Shadows.shadowOf(centre).getNextStartedActivity().getStringExtra("url"));
	}

	/** Registers and logs in the phone's user, then opens the user centre from the home screen's 我家 tab. */
	private static PersonManagerActivity personCentre(String me) throws Exception {
		// Registers, logs in and opens the home screen.
		HomeActivity home = Backend.home(me, PWD);
		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("myhome");
		// The user-centre button exists only once the 我家 tab is loaded.
		until(() -> home.findViewById(R.id.ibtn_usercenter) != null);
		home.findViewById(R.id.ibtn_usercenter).performClick();
		return Robolectric.buildActivity(PersonManagerActivity.class, waitForActivity(PersonManagerActivity.class)).setup().get();
	}

	/**
	 * A broker application: checked fields, a valid ID number accepted, then a refused application
	 * edited and resubmitted.
	 */
	@Test
	public void applyAsBrokerWithAValidIdNumberThenEditTheRefusedApplication() throws Exception {
		String me = logIn();
		// The centre passes the user id in the "userId" extra.
		Intent fromCentre = new Intent().putExtra("userId", userId(me));
		ApplyecoActivity apply = Robolectric.buildActivity(ApplyecoActivity.class, fromCentre).setup().get();
		// Empty fields are checked in order: the name first, then the number.
		apply.findViewById(R.id.apply_button).performClick();
		assertEquals("请输入真实姓名", Backend.waitForAlert());
		fill(apply, R.id.apply_name, "王小明");
		apply.findViewById(R.id.apply_button).performClick();
		assertEquals("请输入身份证号码", Backend.waitForAlert());
		// The first is one character short of the accepted 18-character number below, the second
		// differs from it only in the last character, and the third differs in its middle digits.
		for (String malformed : new String[] {"34010419900520123", "340104199005201233", "340104199013201238"}) {
			fill(apply, R.id.apply_num, malformed);
			apply.findViewById(R.id.apply_button).performClick();
			assertEquals("请输入正确的身份证号码", Backend.waitForAlert());
		}
		// None of the refused submissions reached the server.
		assertTrue(server.table("brokers").stream().noneMatch(b -> b.get("userId").equals(userId(me))));

		fill(apply, R.id.apply_num, "340104199005201232");
		apply.findViewById(R.id.apply_button).performClick();
		assertEquals("提交成功，请耐心等待审核", Backend.waitForAlert());
		// Once submitted, the form shows the applying state and hides its button.
		until(() -> apply.findViewById(R.id.aeco_applying).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, apply.findViewById(R.id.apply_button).getVisibility());
		// The application's stored record, kept so later checks see the server's changes.
		Map<String, Object> application = server.table("brokers").stream().filter(b -> b.get("userId").equals(userId(me)))
				.findFirst().get();
		assertEquals("王小明", application.get("brokerName"));
		// The broker phone is the account's phone; the form never asked for it.
		assertEquals(me, application.get("brokerPhone"));

		application.put("status", "2"); // the review refuses it
		// Reopened after refusal, the form loads the stored number and offers the button again.
		ApplyecoActivity again = Robolectric.buildActivity(ApplyecoActivity.class, fromCentre).setup().get();
		until(() -> text(again, R.id.apply_num).equals("340104199005201232"));
		assertEquals(View.VISIBLE, again.findViewById(R.id.apply_button).getVisibility());
		// A number ending in X is also accepted.
		fill(again, R.id.apply_num, "11010519491231002X");
		again.findViewById(R.id.apply_button).performClick();
		assertEquals("修改成功，请耐心等待审核", Backend.waitForAlert());
		// The edit rewrites the card number and sets status back to "0".
		assertEquals("11010519491231002X", application.get("cardId"));
		assertEquals("0", application.get("status"));
	}

	/**
	 * Invited friends counted by level: A and B are direct, C is second level once although both
	 * invited it, D is third, and E, who asked, counts nowhere.
	 */
	@Test
	public void myInvitedFriendsAreCountedByLevel() throws Exception {
		String me = logIn();
		// Requests go from the first user to the second, so befriend(me, a) makes A the app user's
		// invitee.
		String a = user("A"), b = user("B"), c = user("C"), d = user("D"), e = user("E");
		befriend(me, a);
		befriend(me, b);
		befriend(a, c);
		befriend(b, c);
		befriend(c, d);
		Backend.post("addFamilyNew", "userId", userId(e), "num", me);
		// A screen that answer can post from, created before E is accepted.
		MyFriendActivity friends = Robolectric.buildActivity(MyFriendActivity.class).setup().get();
		assertEquals(30006, answer(friends, e, "1")); // E asked me: not my invitee

		// Created after all friendships exist, so it shows the final counts.
		MyFriendActivity counts = Robolectric.buildActivity(MyFriendActivity.class).setup().get();
		int[] levels = {R.id.oneFriend_tasks_view, R.id.twoFriend_tasks_view, R.id.threeFriend_tasks_view};
		// Levels one to three expect 2 (A, B), 1 (C) and 1 (D).
		String[] expected = {"2", "1", "1"};
		for (int i = 0; i < 3; i++) {
			View ring = counts.findViewById(levels[i]);
			String count = expected[i];
			// Each count is drawn as text, not set on a TextView, so it is read back from a
			// drawing.
			until(() -> count.equals(drawnText(ring)));
		}
	}

	private static String drawnText(View view) {
		// Draws the view onto a 200 by 200 bitmap canvas, whose shadow records every text drawn.
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas shadow = Shadows.shadowOf(canvas);
		// Only the first text drawn is returned, and null if nothing was drawn.
		return shadow.getTextHistoryCount() == 0 ? null : shadow.getDrawnTextEvent(0).text.toString();
	}

	/**
	 * A long press renames oneself; saving after the same account logged in elsewhere ends the
	 * session and changes nothing.
	 */
	@Test
	public void renameOneselfWithALongPressAndALoginElsewhereEndsTheSessionOnSave() throws Exception {
		String me = logIn();
		PersonalProfileActivity profile = Robolectric.buildActivity(PersonalProfileActivity.class).setup().get();
		until(() -> text(profile, R.id.real_name).equals("用户" + me.substring(7)));
		// The long press opens the rename screen prefilled with the current name.
		profile.findViewById(R.id.real_name).performLongClick();
		Intent toRename = Shadows.shadowOf(profile).getNextStartedActivity();
		RemarkModifyActivity rename = Robolectric.buildActivity(RemarkModifyActivity.class, toRename).setup().get();
		assertEquals("用户" + me.substring(7), text(rename, R.id.remarkEdit));
		// A name of only spaces counts as empty.
		fill(rename, R.id.remarkEdit, " ");
		rename.findViewById(R.id.actionbar_right).performClick();
		assertEquals("新名称不能为空", Backend.waitForAlert());
		fill(rename, R.id.remarkEdit, "大明");
		rename.findViewById(R.id.actionbar_right).performClick();
		// The new name shows at once, though it is not yet saved.
		Shadows.shadowOf(profile).receiveResult(toRename, Activity.RESULT_OK, Shadows.shadowOf(rename).getResultIntent());
		assertEquals("大明", text(profile, R.id.real_name));

		Backend.post("doLogin", "username", me, "password", PWD); // the same account on another phone
		// The stale login sends the user to the login screen marked invalid_user and clears the
		// app's user.
		profile.findViewById(R.id.action).performClick();
		assertTrue(waitForActivity(LoginActivity.class).getBooleanExtra("invalid_user", false));
		assertNull(app.user);
		// The server kept the old nickname, so the rename was never stored.
		assertEquals("用户" + me.substring(7), server.accounts.byPhone(me).get("nickname"));
	}

	/**
	 * Settings: clearing the cache deletes its files, and the do-not-disturb times persist across
	 * screens.
	 */
	@Test
	public void settingsClearTheCacheAndKeepTheDoNotDisturbTimes() throws Exception {
		logIn();
		PersonManagerActivity centre = Robolectric.buildActivity(PersonManagerActivity.class).setup().get();
		centre.findViewById(R.id.action).performClick();
		Intent toSettings = Shadows.shadowOf(centre).getNextStartedActivity();
		PersonSettingActivity settings = Robolectric.buildActivity(PersonSettingActivity.class, toSettings).setup().get();

		// A file in the app cache directory, so clearing has something to delete.
		File cached = new File(app.getCacheDir(), "page.html");
		assertTrue(cached.createNewFile());
		settings.findViewById(R.id.clearCache).performClick();
		// Clearing asks first in a custom dialog; positiveButton confirms.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals("清除缓存成功!", ShadowToast.getTextOfLatestToast());
		assertFalse(cached.exists());

		// The time rows are hidden until do-not-disturb is switched on.
		assertFalse(settings.findViewById(R.id.llayout_starttime).isShown());
		settings.findViewById(R.id.btn_nodisturbing).performClick();
		assertTrue(settings.findViewById(R.id.llayout_starttime).isShown());
		// Each row with the hour and minute to set; 7 and 5 are stored zero-padded as 07:05.
		int[][] times = {{R.id.llayout_starttime, 22, 30}, {R.id.llayout_endtime, 7, 5}};
		for (int[] time : times) {
			settings.findViewById(time[0]).performClick();
			View picker = Shadows.shadowOf(app).getLatestPopupWindow().getContentView();
			((TimePicker) picker.findViewById(R.id.timePicker1)).setCurrentHour(time[1]);
			((TimePicker) picker.findViewById(R.id.timePicker1)).setCurrentMinute(time[2]);
			// The time is saved when the picker's confirm button is clicked.
			picker.findViewById(R.id.surebtn).performClick();
		}
		// The settings are stored in the "aaa" preferences in private mode.
		SharedPreferences prefs = app.getSharedPreferences("aaa", 0);
		assertTrue(prefs.getBoolean("isNoDisturbing", false));
		assertEquals("22:30", prefs.getString("startTime", null));
		assertEquals("07:05", prefs.getString("endTime", null));
		// A new settings screen reads the stored values back.
		PersonSettingActivity again = Robolectric.buildActivity(PersonSettingActivity.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.btn_nodisturbing)).isChecked());
		assertEquals("22:30", text(again, R.id.tv_starttime));
		assertEquals("07:05", text(again, R.id.tv_endtime));

		again.findViewById(R.id.aboutMe).performClick();
		Intent about = Shadows.shadowOf(again).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
		// This page is opened from the fixed base in the url extra, not from the local server.
		assertEquals("http://203.0.113.10/ibsApp/page/login/aboutMe.html", about.getStringExtra("url"));
	}

	/** The settings screen, then its row that opens the screen. */
	private static <T extends Activity> T fromSettings(int row, Class<T> type) {
		// Builds a settings screen, clicks one row, and builds the screen that row started.
		PersonSettingActivity settings = Robolectric.buildActivity(PersonSettingActivity.class).setup().get();
		settings.findViewById(row).performClick();
		return Robolectric.buildActivity(type, Shadows.shadowOf(settings).getNextStartedActivity()).setup().get();
	}

	/**
	 * The family number is set once: the field locks, the app reminds on reopen, and the server
	 * refuses a second value even after a new login.
	 */
	@Test
	public void theFamilyNumberIsSetOnlyOnce() throws Exception {
		String me = logIn();
		FamilyNumSettingActivity number = fromSettings(R.id.familyNum, FamilyNumSettingActivity.class);
		// Empty input is rejected before any request.
		number.findViewById(R.id.actionbar_right).performClick();
		assertEquals("请输入家人号", ShadowToast.getTextOfLatestToast());
		// The hyphen is rejected: only digits and letters are allowed.
		fill(number, R.id.numEdit, "wang-1");
		number.findViewById(R.id.actionbar_right).performClick();
		assertEquals("家人号只能由数字或字母组成", ShadowToast.getTextOfLatestToast());
		fill(number, R.id.numEdit, "wang1");
		number.findViewById(R.id.actionbar_right).performClick();
		until(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("wang1", server.accounts.byPhone(me).get("num"));
		// After success the field is disabled.
		assertFalse(number.findViewById(R.id.numEdit).isEnabled());

		// Reopened, the screen shows the stored number and a dialog saying it cannot be changed.
		FamilyNumSettingActivity shown = Robolectric.buildActivity(FamilyNumSettingActivity.class).setup().get();
		assertEquals("wang1", text(shown, R.id.numEdit));
		assertEquals("家人号只能设置一次，不能再次进行修改", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(R.id.dialog_text)).getText().toString());

		// logged in again the app has forgotten it, the server has not
		Backend.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), me, PWD);
		// After the new login the screen takes input again, but the server refuses it with the
		// same message.
		FamilyNumSettingActivity twice = Robolectric.buildActivity(FamilyNumSettingActivity.class).setup().get();
		fill(twice, R.id.numEdit, "li2");
		twice.findViewById(R.id.actionbar_right).performClick();
		until(() -> "家人号只能设置一次，不能再次进行修改".equals(ShadowToast.getTextOfLatestToast()));
		// The server still holds the first number.
		assertEquals("wang1", server.accounts.byPhone(me).get("num"));
	}

	@Test
	public void feedbackMustNotBeEmpty() throws Exception {
		logIn();
		FeedBackActivity feedback = fromSettings(R.id.feedBack, FeedBackActivity.class);
		fill(feedback, R.id.feedBackEdit, "  ");
		feedback.findViewById(R.id.actionbar_right).performClick();
		assertEquals("反馈内容不能为空!", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		fill(feedback, R.id.feedBackEdit, "通讯录很好用");
		feedback.findViewById(R.id.actionbar_right).performClick();
		until(feedback::isFinishing);
		assertEquals("感谢您的反馈，我们会尽快处理!", ShadowToast.getTextOfLatestToast());
	}

	/** The web screen that the activity started, created as it starts. */
	private static fpWebViewActivity opened(Activity from) {
		// Builds the web screen from the activity's next started intent, so each call takes the
		// newest one.
		return Robolectric.buildActivity(fpWebViewActivity.class, Shadows.shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/**
	 * The balance page shows the coins, and its details list each change with the newest first.
	 */
	@Test
	public void theBalanceShowsTheCoinsAndItsDetailsListTheirChangesNewestFirst() throws Exception {
		String me = newPhone();
		PersonManagerActivity centre = personCentre(me);
		String id = userId(me), page = "http://127.0.0.1:" + new URL(server.url()).getPort() + "/ibsApp/page/";
		Backend.post("addUserAttentionTribe", "userId", id, "tribeId", "1");
		Backend.post("bangSignIn", "bangId", "1", "userId", id); // the tribe's 5 帮币
		// The two rewards take 2 and 9; the test expects a balance of 5 minus 2, giving 3.
		Backend.post("onlyAReward", "user_id", id, "object_id", "1", "tip_prise", "2", "type_id", "1", "target_user_id", "");
		Backend.post("onlyAReward", "user_id", id, "object_id", "1", "tip_prise", "9", "type_id", "1", "target_user_id", "");

		GridView grid = centre.findViewById(R.id.gridView1);
		// Entry 0 opens the balance page with the user's id.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		fpWebViewActivity balance = opened(centre);
		assertEquals(page + "hongbao/mybalance.html?userId=" + id, loaded(balance));
		// The page is fetched again to read the text it shows.
		assertTrue(Backend.readPage(loaded(balance)), Backend.readPage(loaded(balance)).contains("<p>帮币余额：3</p>"));

		balance.findViewById(R.id.action).performClick(); // 明细
		fpWebViewActivity details = opened(balance);
		assertEquals(page + "activity/myzqjl.html?userId=" + id, loaded(details));
		String html = Backend.readPage(loaded(details));
		// The pattern requires exactly two lines before </body>: the -2 reward and then the +5
		// sign-in, so the 9 reward is not listed.
		assertTrue(html, html.matches(".*<h1>[^<]*</h1><p>[-0-9: ]+ -2 打赏</p><p>[-0-9: ]+ \\+5 帮签到</p></body>.*"));
	}

	/**
	 * The bill lists only what the user paid: a top-up and an unpaid order are absent, and each
	 * kind of payment shows afterwards.
	 */
	@Test
	public void theBillListsWhatTheUserPaidAndNothingUnpaid() throws Exception {
		String me = newPhone();
		PersonManagerActivity centre = personCentre(me);
		String id = userId(me);
		// Coins added to the account do not appear in the bill.
		server.accounts.addCoins(id, new BigDecimal("100"), "充值");
		// The order's number comes from the first entry of data and is used to pay it below.
		String unpaid = new JSONObject(Backend.post("saveGoodsOrderFormInfo", "userId", id, "goodsId", "3"))
				.getJSONArray("data").getJSONObject(0).getString("orderNum");
		GridView grid = centre.findViewById(R.id.gridView1);
		// Entry 1 opens the bill page.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		String bill = loaded(opened(centre));
		assertEquals("http://127.0.0.1:" + new URL(server.url()).getPort() + "/ibsApp/page/grzx/zhangdan.html?userId=" + id, bill);
		// Before any payment the page shows 暂无账单.
		assertTrue(Backend.readPage(bill), Backend.readPage(bill).contains("<p>暂无账单</p>"));

		// The order is paid with 2 coins, and the payment result below sets its cash part to 23.
		Backend.post("payGoodsOrderForm", "orderNum", unpaid, "userId", id, "payType", "1", "isBb", "1", "buyBbTotal", "2",
				"leaveWords", "");
		Backend.post("writePayInfoIntoMySql", "orderNum", unpaid, "payflag", "1", "resultCode", "9000", "totalfee", "23");
		Backend.post("addNewOneOrder", "userId", id, "goodsId", "5", "goodsName", "宠物洗澡", "totalPrice", "45");
		Backend.post("", "userId", id, "goodsId", "103", "goodsPrice", "30");
		// The page is read again after the payments, at the same URL.
		String html = Backend.readPage(bill);
		for (String paid : new String[] {"订单 牛肉面套餐 23元 + 2帮币", "帮币兑换 宠物洗澡 45帮币", "购买代金券 下午茶双人券 30帮币"}) {
			// Each paid line must appear between a space and </p>.
			assertTrue(html, html.contains(" " + paid + "</p>"));
		}
	}
}
