/*
 * Robolectric tests that drive the app's real activities against the BackendServer that Backend
 * starts, covering household bills, family albums and the older home tabs. Each test logs in a
 * fresh user whose phone number comes from a counter kept in a system property, so accounts never
 * collide across tests or sandboxes. The helpers click views, poll with Backend.until while idling
 * the main looper, and hand each closed child's result to its parent by hand. The fields server,
 * home and ownerPhone carry state within one test, so setUp must run first and home must be
 * assigned before tab, addBill or returnTo a home screen is used.
 */
package com.zalvavan.jiajiabang.albums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalvavan.jiajiabang.Backend.fill;
import static com.zalvavan.jiajiabang.Backend.open;
import static com.zalvavan.jiajiabang.Backend.row;
import static com.zalvavan.jiajiabang.Backend.rows;
import static com.zalvavan.jiajiabang.Backend.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.Backend;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.archive.GiftActivity;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.housekeeper.AddBillActivity;
import com.zalvavan.jiajiabang.housekeeper.BillDetailActivity;
import com.zalvavan.jiajiabang.housekeeper.ModifyBillItemActivity;
import com.zalvavan.jiajiabang.housekeeper.SetBudgetActivity;
import com.zalvavan.jiajiabang.housekeeper.YearBillDetailActivity;
import com.zalvavan.jiajiabang.invite.InviteNavigationActivity;
import com.zalvavan.jiajiabang.login.LoginActivity;
import com.zalvavan.jiajiabang.main.BanniGActivity;
import com.zalvavan.jiajiabang.main.BanniGFragment;
import com.zalvavan.jiajiabang.main.BanniZFragment;
import com.zalvavan.jiajiabang.main.DainiWActivity;
import com.zalvavan.jiajiabang.main.DainiWFragment;
import com.zalvavan.jiajiabang.main.GuangGuangZActivity;
import com.zalvavan.jiajiabang.main.HomeActivity;
import com.zalvavan.jiajiabang.main.HouseKeeperFragment;
import com.zalvavan.jiajiabang.main.VouCherActivity;
import com.zalvavan.jiajiabang.main.WebViewActivity;
import com.zalvavan.jiajiabang.main.ZainijFragment;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.person.MyActivity;
import com.zalvavan.jiajiabang.person.MyTopicFragment;
import com.zalvavan.jiajiabang.person.PersonManagerActivity;
import com.zalvavan.jiajiabang.room.RoomlistQyqActivity;
import com.zalvavan.jiajiabang.setting.PersonalAlbumsSettingActivity;
import com.zalvavan.jiajiabang.setting.PhotoSlidingActivity;
import com.zalvavan.jiajiabang.timewidget.WheelView;
import com.zalvavan.jiajiabang.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** Household bills, family albums and the screens that no other test class covers, through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsAndBillsJobsTest {

	/**
	 * The home TabHost's tab index. Old-tab indexes start at 4, and 4 + 6 lands on
	 * HouseKeeperFragment in the list that theOldTabsAndTheOtherScreensOpenFromHome checks.
	 */
	private static final int HOUSEKEEPER_TAB = 10;

	/**
	 * Set in every setUp; the tests read its stored file keys and edit its accounts directly.
	 */
	private BackendServer server;
	/**
	 * The home screen of whoever logged in last; tab(), addBill and returnTo rely on it being the
	 * current user's.
	 */
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		// Within one sandbox, later calls return the same server and rewrite the address property.
		server = Backend.start();
		UploadService.needUploadData.clear(); // originals that earlier tests left without a running service
	}

	/**
	 * With the counter at 1000 this gives "13813001000", then "13813001001". listsPhone shares the
	 * counter, so the two prefixes never reuse a suffix.
	 */
	private static String newPhone() {
		return "1381300" + Backend.next("albumsjobs.phone", 1000);
	}

	/** Clicks the home screen's tab and returns its fragment once it is there. */
	private Fragment tab(int index) throws Exception {
		// The tab's view is clicked rather than calling setCurrentTab, so the tab widget's own
		// listener switches tabs as it would for a tap.
		TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
		tabs.getTabWidget().getChildTabViewAt(index).performClick();
		String tag = tabs.getCurrentTabTag();
		// The fragment is attached through a transaction that runs on the main looper, so until
		// idles the looper until the manager finds it under the new tag. It fails with "timed out"
		// after its limit.
		until(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return home.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The screen that the last click started, with the intent it was started with. */
	/** Waits for the screen to close with a result and hands the result to the screen below. */
	private static void returnTo(Activity parent, Activity child) throws Exception {
		// Robolectric does not pass a finished child's result to its caller. So the child's result
		// code and intent are read from its shadow and given to the parent, with the child's start
		// intent identifying the request.
		until(child::isFinishing);
		Shadows.shadowOf(parent).receiveResult(child.getIntent(), Shadows.shadowOf(child).getResultCode(),
				Shadows.shadowOf(child).getResultIntent());
		// Runs whatever the parent's onActivityResult posted, such as list refreshes, before the
		// caller asserts.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The getText().toString() call throws if the id is not a TextView or is missing from this
	 * tree.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the whole window, including the action bar views, not just the content view.
	 */
	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** Enters a bill through the add screen: amount, category button, and a day picked on the wheel. */
	private void addBill(Activity parent, String money, int category, LocalDate day) throws Exception {
		// The home screen has its own add button; other callers, such as detail screens, add
		// through the action bar's right button.
		parent.findViewById(parent instanceof HomeActivity ? R.id.addBillBtn : R.id.actionbar_right).performClick();
		AddBillActivity add = open(AddBillActivity.class);
		fill(add, R.id.editText, money);
		add.findViewById(category).performClick();
		// No picker is opened for today. The add screen is then expected to start on today's date.
		if (!day.equals(LocalDate.now())) {
			add.findViewById(R.id.actionbar_title).performClick();
			// The picker is taken as the latest alert dialog, so it must be the last dialog shown.
			// Month and day wheels are zero-based: March 15 sets items 2 and 14. The year wheel
			// moves relative to its current item, so a day last year moves it one item back.
			AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
			((WheelView) picker.findViewById(R.id.month)).setCurrentItem(day.getMonthValue() - 1);
			((WheelView) picker.findViewById(R.id.day)).setCurrentItem(day.getDayOfMonth() - 1);
			((WheelView) picker.findViewById(R.id.year)).setCurrentItem(
					((WheelView) picker.findViewById(R.id.year)).getCurrentItem() + day.getYear() - LocalDate.now().getYear());
			// The positive button applies the wheels; idling lets its click listener update the
			// add screen before saving.
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		// Saves the bill; returnTo then passes the result so the parent reloads its totals.
		add.findViewById(R.id.actionbar_right).performClick();
		returnTo(parent, add);
	}

	@Test
	public void householdBillsAreEnteredViewedAndCorrected() throws Exception {
		home = Backend.home(newPhone(), "secret1");
		View housekeeper = tab(HOUSEKEEPER_TAB).getView();
		// A brand-new user starts at zero; waiting for it also proves that the tab's first load
		// has finished.
		until(() -> text(housekeeper, R.id.dayPay).equals("-0.00"));
		home.findViewById(R.id.addBillBtn).performClick();
		AddBillActivity nothing = open(AddBillActivity.class);
		// An amount of 0 is rejected with an alert, and the screen stays open.
		fill(nothing, R.id.editText, "0");
		nothing.findViewById(R.id.actionbar_right).performClick();
		assertEquals("请输入正确的金额", Backend.waitForAlert());

		// Both bills fall today: 30 as food and 200 as income. Expenses show with a minus sign,
		// and income shows as "+200.00" in the day total.
		addBill(home, "30", R.id.food, LocalDate.now());
		addBill(home, "200", R.id.income, LocalDate.now());
		until(() -> text(housekeeper, R.id.dayGet).equals("+200.00"));
		assertEquals("-30.00", text(housekeeper, R.id.dayPay));
		assertEquals("-30.00", text(housekeeper, R.id.yearPay));
		assertEquals("200.00", text(housekeeper, R.id.income));
		// The month label holds the current month's number, for example "7" for July.
		assertEquals(LocalDate.now().getMonthValue(), Integer.parseInt(text(housekeeper, R.id.month)));

		housekeeper.findViewById(R.id.today_layout).performClick();
		BillDetailActivity today = open(BillDetailActivity.class);
		ExpandableListView list = (ExpandableListView) today.findViewById(R.id.expandableListView);
		// One group, today's, holding the two bills; the pay total counts only the expense.
		until(() -> list.getExpandableListAdapter().getGroupCount() == 1);
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("30.00元", text(today, R.id.payValue));

		// the meal becomes 45: its row opens the amount screen
		int meal = list.getExpandableListAdapter().getChild(0, 0) instanceof com.zalvavan.jiajiabang.models.BillItemDetailEntity
				&& ((com.zalvavan.jiajiabang.models.BillItemDetailEntity) list.getExpandableListAdapter().getChild(0, 0)).name.equals("餐饮") ? 0 : 1;
		// The group must be expanded for its children to have flat positions. With group 0
		// expanded, the group sits at flat position 0 and its children at 1 and 2, so meal index 0
		// clicks position 1.
		list.expandGroup(0);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, meal)), 0);
		// The meal row opens the amount screen; the 30 is replaced by 45.
		ModifyBillItemActivity modify = open(ModifyBillItemActivity.class);
		fill(modify, R.id.moneyEdit, "45");
		modify.findViewById(R.id.actionbar_right).performClick();
		// The day detail gets the edit's result first, then it reloads to 45.
		returnTo(today, modify);
		until(() -> text(today, R.id.payValue).equals("45.00元"));
		// Closing the detail with the left button hands its result to home, which then reloads the
		// month total.
		today.findViewById(R.id.actionbar_left).performClick();
		returnTo(home, today);
		until(() -> text(housekeeper, R.id.monthPay).equals("-45.00"));

		housekeeper.findViewById(R.id.year_layout).performClick();
		YearBillDetailActivity year = open(YearBillDetailActivity.class);
		// The year detail counts the corrected 45, not the original 30.
		until(() -> text(year, R.id.payValue).equals("45.00元"));
		ListView months = (ListView) year.findViewById(R.id.listView);
		// Three of the list's rows are not months; the remaining twelve are one per month.
		assertEquals(12, months.getAdapter().getCount() - 3);
		assertEquals("200.00元", text(year, R.id.getValue));
	}

	@Test
	public void weekAndMonthTotalsCountOnlyTheirOwnDays() throws Exception {
		home = Backend.home(newPhone(), "secret1");
		View housekeeper = tab(HOUSEKEEPER_TAB).getView();
		LocalDate today = LocalDate.now();
		// Seven days back is always in the previous week, since a week spans seven days. The first
		// of last month is never in this month.
		LocalDate weekAgo = today.minusDays(7), lastMonth = today.minusMonths(1).withDayOfMonth(1);
		// The four bills, in order: 5 traffic a week ago, 100 shopping last month, 8 income a week
		// ago, and 10 food today.
		addBill(home, "5", R.id.traffic, weekAgo);
		addBill(home, "100", R.id.shopping, lastMonth);
		addBill(home, "8", R.id.income, weekAgo);
		addBill(home, "10", R.id.food, today);

		// On the 20th, a week ago is the 13th of the same month, so the month pays 5 + 10 = 15. On
		// the 3rd, a week ago falls in last month, so only today's 10 counts. The 100 is never in
		// this month.
		boolean weekAgoThisMonth = weekAgo.getMonth() == today.getMonth();
		String monthPay = weekAgoThisMonth ? "-15.00" : "-10.00";
		until(() -> text(housekeeper, R.id.dayPay).equals("-10.00"));
		assertEquals(monthPay, text(housekeeper, R.id.monthPay));
		// Only today's 10 falls in this week; the bills from seven days back are in the previous
		// one.
		assertEquals("-10.00", text(housekeeper, R.id.weekPay));
		// The only income, 8, was entered a week ago, so this week has none.
		assertEquals("+0.00", text(housekeeper, R.id.weekGet));
		assertEquals(weekAgoThisMonth ? "+8.00" : "+0.00", text(housekeeper, R.id.monthGet));

		housekeeper.findViewById(R.id.week_layout).performClick();
		BillDetailActivity week = open(BillDetailActivity.class);
		until(() -> text(week, R.id.payValue).equals("10.00元"));
		assertEquals("本周总支出", text(week, R.id.payText));
		assertEquals(1, ((ExpandableListView) week.findViewById(R.id.expandableListView)).getExpandableListAdapter().getGroupCount());

		housekeeper.findViewById(R.id.month_layout).performClick();
		BillDetailActivity month = open(BillDetailActivity.class);
		// substring(1) drops the sign, so "-15.00" becomes "15.00元".
		until(() -> text(month, R.id.payValue).equals(monthPay.substring(1) + "元"));
		// The month detail gains a second group only when the bills from a week ago fall in this
		// month.
		assertEquals(weekAgoThisMonth ? 2 : 1,
				((ExpandableListView) month.findViewById(R.id.expandableListView)).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void aBudgetExceededShowsTheOverspentBar() throws Exception {
		home = Backend.home(newPhone(), "secret1");
		View housekeeper = tab(HOUSEKEEPER_TAB).getView();
		// A new user has a zero budget; the indicator text is shown in that state.
		until(() -> text(housekeeper, R.id.budgetRemainder).equals("0.00"));
		assertEquals(View.VISIBLE, housekeeper.findViewById(R.id.indicateText).getVisibility());

		// The budget container opens the budget screen; the new budget comes back through
		// returnTo.
		housekeeper.findViewById(R.id.container).performClick();
		SetBudgetActivity budget = open(SetBudgetActivity.class);
		fill(budget, R.id.budgetEdit, "50");
		budget.findViewById(R.id.actionbar_right).performClick();
		returnTo(home, budget);
		until(() -> text(housekeeper, R.id.budgetRemainder).equals("50.00"));

		addBill(home, "30", R.id.food, LocalDate.now());
		// 50 - 30 = 20 left, so the normal-month drawable is shown.
		until(() -> text(housekeeper, R.id.budgetRemainder).equals("20.00"));
		assertEquals(R.drawable.gj_zhengchangyue,
				Shadows.shadowOf(housekeeper.findViewById(R.id.indicateImg).getBackground()).getCreatedFromResId());

		addBill(home, "50", R.id.shopping, LocalDate.now());
		// 20 - 50 = -30, so the overspent drawable replaces it. getCreatedFromResId identifies the
		// drawable by its resource.
		until(() -> text(housekeeper, R.id.budgetRemainder).equals("-30.00"));
		assertEquals(R.drawable.gj_chaozhiyue,
				Shadows.shadowOf(housekeeper.findViewById(R.id.indicateImg).getBackground()).getCreatedFromResId());
		assertTrue(housekeeper.findViewById(R.id.indicateImg).getVisibility() == View.VISIBLE);
	}

	// ---- family albums ----

	private static final int ALBUMS_TAB = 11, JOINED_ALBUMS_TAB = 12;

	/**
	 * Set by familyOfTwo so a test can log in as the member and later return to the owner.
	 */
	private String ownerPhone;

	/** Registers a family member and logs a new album owner in; returns the member's phone. */
	private String familyOfTwo() throws Exception {
		// The member is registered only and never logged in here. The owner logs in last, so home
		// is the owner's.
		String member = newPhone();
		Backend.register(member, "secret1");
		ownerPhone = newPhone();
		home = Backend.home(ownerPhone, "secret1");
		return member;
	}

	/** Logs a registered user in again (the other family member on this phone). */
	private void logInAs(String phone) throws Exception {
		// Same steps as Backend.home without registering. startChat ends the previous user's chat
		// connection before the next one starts.
		Intent toHome = Backend.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, "secret1");
		Backend.startChat();
		home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();
	}

	/**
	 * The album tabs' fragments hold their list under the same view id.
	 */
	private static ListView list(Fragment fragment) {
		return (ListView) fragment.getView().findViewById(R.id.listView);
	}

	/** Creates an album from the created-albums tab, with family members that the invite screen hands back. */
	private Fragment createAlbum(String name, String member, String notYetAMember) throws Exception {
		Fragment albums = tab(ALBUMS_TAB);
		// The list counts two rows besides the albums, which is why the footer is at count - 2.
		ListView list = list(albums);
		until(() -> list.getAdapter().getCount() >= 2); // the albums, the footer that creates one, a spacer
		// With no albums the count is 2, so position 0 is the create footer; with one album the
		// count is 3 and the footer is at 1.
		list.performItemClick(null, list.getAdapter().getCount() - 2, 0);
		CreateAlbumsActivity create = open(CreateAlbumsActivity.class);
		fill(create, R.id.nameEdit, name);
		create.findViewById(R.id.add_btn_layout).performClick();
		// The add button starts the invite screen. Its result is built here: one list for the
		// registered member and one for a number still to be messaged.
		Intent invite = Shadows.shadowOf(create).getNextStartedActivity();
		assertEquals(InviteNavigationActivity.class.getName(), invite.getComponent().getClassName());
		Shadows.shadowOf(create).receiveResult(invite, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra("no_need_to_send_message_user", new ArrayList<>(Arrays.asList(member)))
				.putStringArrayListExtra("need_to_send_message_user", new ArrayList<>(Arrays.asList(notYetAMember))));
		// The count covers both lists, one member each.
		assertEquals("2", text(create, R.id.num));
		create.findViewById(R.id.createBtn).performClick();
		// Creating closes the screen; home receives its result and reloads the album lists.
		returnTo(home, create);
		return albums;
	}

	/** A new owner with two albums, each with a family member who has not registered yet. */
	private Fragment twoAlbums(String older, String newer) throws Exception {
		// Each album gets a fresh unregistered number and a fixed one. The newer album is created
		// second and is expected at row 0 of the list.
		home = Backend.home(newPhone(), "secret1");
		createAlbum(older, newPhone(), "13913139994");
		return createAlbum(newer, newPhone(), "13913139993");
	}

	/** Opens the album in the list's row. */
	private AlbumsPhotoListActivity openAlbum(Fragment albums, int row) throws Exception {
		ListView list = list(albums);
		// The two extra rows beyond the albums must be loaded too; row 1 needs at least four rows.
		until(() -> list.getAdapter().getCount() > row + 2);
		list.performItemClick(null, row, 0);
		return open(AlbumsPhotoListActivity.class);
	}

	/** A real photo, as a gallery would hand it over. */
	private static File photo(String name, int color) throws Exception {
		// A 320x240 solid-color JPEG at quality 90 in the app's cache folder, passed on as a file
		// path as a gallery pick would be.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Uploads a photo from the album's camera button: choose from the gallery, write a line, publish. */
	private void uploadPhoto(AlbumsPhotoListActivity album, String content, File photo) throws Exception {
		// The camera button opens a popup; its choose_pic item opens the post screen.
		album.findViewById(R.id.take_picture).performClick();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.choose_pic)
				.performClick();
		publish(album, open(UploadPhraseActivity.class), content, photo);
	}

	/** The post screen: a photo from the gallery, a line of text, publish. */
	private void publish(Activity parent, UploadPhraseActivity upload, String content, File photo) throws Exception {
		// The external storage state is set to mounted, standing in for the phone's memory card,
		// before the picture is picked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GridView pics = (GridView) upload.findViewById(R.id.pic_layout);
		// With nothing chosen yet, the grid holds only its add tile, so position 0 is the same as
		// count - 1 in Backend.addPhoto.
		pics.getAdapter().getView(0, null, pics).findViewById(R.id.root_layout).performClick();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.choose_pic)
				.performClick();
		// getNextStartedActivity removes the intent from the queue, so each start is checked once.
		Intent gallery = Shadows.shadowOf(upload).getNextStartedActivity();
		assertEquals(SystemAlbumsListActivity.class.getName(), gallery.getComponent().getClassName());
		// The gallery's answer: one file path under "choose_albums_list".
		Shadows.shadowOf(upload).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("choose_albums_list", new ArrayList<>(Arrays.asList(photo.getPath()))));
		fill(upload, R.id.phrase_edit, content);
		// Publishing closes the post screen; returnTo gives its result to the screen it was opened
		// from.
		upload.findViewById(R.id.action).performClick();
		returnTo(parent, upload);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void createAnAlbumWithFamilyAndUploadAPhotoWithItsOriginal() throws Exception {
		String member = familyOfTwo();
		Fragment albums = createAlbum("我们家", member, "13913139999");
		ListView list = list(albums);
		// One album plus the two extra rows.
		until(() -> list.getAdapter().getCount() == 3);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("我们家", text(row, R.id.name));
		assertEquals("2人", text(row, R.id.peopleNum));

		AlbumsPhotoListActivity album = openAlbum(albums, 0);
		assertEquals("我们家", text(album, R.id.actionbar_title));
		// The network is set to connected WiFi before uploading, since the original upload only
		// proceeds on WiFi.
		ConnectivityManager network = (ConnectivityManager) album.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		uploadPhoto(album, "今天的晚饭", photo("dinner.jpg", Color.RED));
		ListView homeTime = (ListView) album.homeTimeFragment.getView().findViewById(R.id.listview);
		until(() -> homeTime.getAdapter().getCount() == 3); // header, the new record, footer
		assertEquals("今天的晚饭", text(homeTime.getAdapter().getView(1, null, homeTime), R.id.content));

		// the original follows in the background: the upload service sends it once on WiFi
		Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(UploadService.class, service).create();
		// The pending originals drain as the service sends them. Then the server must hold a key
		// under album/hd.
		until(() -> UploadService.needUploadData.isEmpty());
		until(() -> server.fileKeys().stream().anyMatch(key -> key.startsWith("album/hd")));

		// Position 1 is the new record, right after the header.
		homeTime.performItemClick(null, 1, 0);
		PhotoDetailActivity detail = open(PhotoDetailActivity.class);
		until(() -> text(detail, R.id.content).equals("今天的晚饭"));
		assertTrue(detail.findViewById(R.id.develop_photo_pic).isEnabled());
	}

	/** The photo detail of the album's newest record, from the album's home time. */
	private PhotoDetailActivity openNewestPhoto(AlbumsPhotoListActivity album) throws Exception {
		ListView homeTime = (ListView) album.homeTimeFragment.getView().findViewById(R.id.listview);
		// More than two rows means at least one record besides the header and footer. Position 1
		// is taken as the newest.
		until(() -> homeTime.getAdapter().getCount() > 2);
		homeTime.performItemClick(null, 1, 0);
		PhotoDetailActivity detail = open(PhotoDetailActivity.class);
		// A non-empty content means the detail has loaded its record.
		until(() -> text(detail, R.id.content).length() > 0);
		return detail;
	}

	private static void comment(PhotoDetailActivity detail, String words) throws Exception {
		// The comment button shows the input box that editText and sendBtn belong to.
		detail.findViewById(R.id.comment).performClick();
		fill(detail, R.id.editText, words);
		detail.findViewById(R.id.sendBtn).performClick();
	}

	@Test
	public void likesAndCommentsLeaveMessagesForThePhotosOwner() throws Exception {
		String member = familyOfTwo(), owner = ownerPhone;
		uploadPhoto(openAlbum(createAlbum("外婆家", member, "13913139998"), 0), "外婆的生日", photo("cake.jpg", Color.YELLOW));

		// the member likes the photo and comments twice, then takes one comment back
		logInAs(member);
		// The member reaches the album through the joined tab; it is the only joined album, so it
		// is row 0.
		PhotoDetailActivity detail = openNewestPhoto(openAlbum(tab(JOINED_ALBUMS_TAB), 0));
		detail.findViewById(R.id.praise).performClick();
		// The like is counted once the server has accepted it and the button turns selected.
		until(() -> detail.findViewById(R.id.praise).isSelected());
		ListView comments = (ListView) detail.findViewById(R.id.listView);
		comment(detail, "生日快乐");
		until(() -> comments.getAdapter().getCount() == 3); // two headers and the comment
		comment(detail, "写错了");
		// Two headers and two comments; the newer comment sits first, at position 2.
		until(() -> comments.getAdapter().getCount() == 4);
		assertEquals("写错了", text(comments.getAdapter().getView(2, null, comments), R.id.content));
		// Tapping one's own comment opens a popup whose dialBtn item deletes it, leaving three
		// rows.
		comments.getAdapter().getView(2, null, comments).performClick();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.dialBtn)
				.performClick();
		until(() -> comments.getAdapter().getCount() == 3);
		assertEquals("评论(2)", text(detail, R.id.comment_text)); // one comment, one like

		// the owner sees two new messages: on the album's row, over home time, and in the list
		logInAs(owner);
		Fragment albums = tab(ALBUMS_TAB);
		ListView list = list(albums);
		until(() -> list.getAdapter().getCount() == 3);
		// The album row counts both new messages, the like and the comment.
		assertEquals("2", text(list.getAdapter().getView(0, null, list), R.id.commentNum));
		AlbumsPhotoListActivity album = openAlbum(albums, 0);
		View tip = album.homeTimeFragment.getView().findViewById(R.id.msg_tip_layout);
		// The tip appears once the album's unread messages have loaded.
		until(() -> tip.getVisibility() == View.VISIBLE);
		assertEquals("您有2条新消息", text(album.homeTimeFragment.getView(), R.id.msgNum));
		((View) tip.getParent()).performClick();
		AlbumsMsgActivity messages = open(AlbumsMsgActivity.class);
		ListView rows = (ListView) messages.findViewById(R.id.listview);
		until(() -> rows.getAdapter().getCount() == 3); // two messages and the "more" footer
		assertEquals("生日快乐", text(rows.getAdapter().getView(0, null, rows), R.id.content));
		// Row 1 is the like, shown with its praise mark.
		assertEquals(View.VISIBLE, rows.getAdapter().getView(1, null, rows).findViewById(R.id.praise).getVisibility());
		// Deleting the like's message leaves one message and the footer.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.delBtn).performClick();
		until(() -> rows.getAdapter().getCount() == 2);

		// read once, the messages are no longer new; the owner's detail shows the like and the comment
		AlbumsPhotoListActivity again = openAlbum(albums, 0);
		PhotoDetailActivity mine = openNewestPhoto(again);
		// The detail still shows the like and the remaining comment, 2 in all.
		until(() -> text(mine, R.id.comment_text).equals("评论(2)"));
		assertEquals(View.GONE, again.homeTimeFragment.getView().findViewById(R.id.msg_tip_layout).getVisibility());
	}

	@Test
	public void deletingAnAlbumOneDoesNotOwnOnlyLeavesIt() throws Exception {
		String member = familyOfTwo(), owner = ownerPhone;
		createAlbum("爷爷家", member, "13913139997");
		logInAs(member);
		Fragment joined = tab(JOINED_ALBUMS_TAB);
		AlbumsPhotoListActivity album = openAlbum(joined, 0);
		album.findViewById(R.id.actionbar_right).performClick();
		AlbumsDetailActivity settings = open(AlbumsDetailActivity.class);
		// the layout's button already reads 退出相册: the album's info has come once the button listens
		until(() -> settings.findViewById(R.id.button).hasOnClickListeners()
				&& text(settings, R.id.button).equals(settings.getString(R.string.quit_albums)));
		// The name field is disabled for someone who does not own the album.
		assertTrue(!settings.findViewById(R.id.nameEdit).isEnabled());
		settings.findViewById(R.id.button).performClick();
		confirm("确定要退出本相册?");
		// Settings hands its result to the album, then the album hands its own to home, in that
		// order.
		returnTo(album, settings);
		returnTo(home, album);
		until(() -> list(joined).getAdapter().getCount() == 2); // only the footers are left

		// the album is still the owner's, now without the member
		logInAs(owner);
		ListView list = list(tab(ALBUMS_TAB));
		until(() -> list.getAdapter().getCount() == 3);
		// The member's leaving drops the count from 2 to 1.
		assertEquals("1人", text(list.getAdapter().getView(0, null, list), R.id.peopleNum));
	}

	/** Answers yes to the confirmation with this text. */
	private static void confirm(String question) throws Exception {
		// The question is read from the dialog's dialog_text view, so the wait holds until that
		// view exists, not just until the dialog shows.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.dialog_text) != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, text(dialog.getWindow().getDecorView(), R.id.dialog_text));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the positive button's listener posted before the caller checks its effect.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a row of a waterfall list, as a finger would. */
	private static void tap(View list, View row) {
		// Runs main-looper tasks due in the next 100 ms, so pending layout and scroll work settle
		// before the row's position is read.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		// The row's coordinates are in the list's content, so the scroll is subtracted. For a row
		// at left 0, width 360, top 400, height 200 and a scroll of 100, the tap lands at (180,
		// 400).
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f - list.getScrollY();
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same time and place form a tap, not a drag or a long press.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theCreatorRenamesPinsRecoversAndTrimsTheAlbum() throws Exception {
		String member = familyOfTwo();
		Fragment albums = createAlbum("老房子", member, "13913139996");
		createAlbum("新房子", member, "13913139995");
		ListView list = list(albums);
		// Two albums plus the two extra rows; the newer one is listed first.
		until(() -> list.getAdapter().getCount() == 4);
		assertEquals("新房子", text(list.getAdapter().getView(0, null, list), R.id.name));

		// Row 1 is the older album, owned here, so its settings offer delete rather than quit.
		AlbumsPhotoListActivity album = openAlbum(albums, 1);
		album.findViewById(R.id.actionbar_right).performClick();
		AlbumsDetailActivity settings = open(AlbumsDetailActivity.class);
		GridView members = (GridView) settings.findViewById(R.id.member_layout);
		until(() -> members.getAdapter().getCount() == 4); // two members, add, delete
		assertEquals(settings.getString(R.string.delete_albums), text(settings, R.id.button));

		EditText name = (EditText) settings.findViewById(R.id.nameEdit);
		// The text is replaced in place, then Enter submits the new name.
		name.getText().replace(0, name.length(), "老屋");
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		until(() -> "修改相册名称成功".equals(ShadowToast.getTextOfLatestToast()));
		// In settings the right action-bar button pins the album.
		settings.findViewById(R.id.actionbar_right).performClick();
		until(() -> "置顶成功".equals(ShadowToast.getTextOfLatestToast()));

		// a new cover, picked from the gallery and cropped
		long covers = server.fileKeys().stream().filter(key -> key.startsWith("album/cover")).count();
		settings.findViewById(R.id.cover_layout).performClick();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.choose_pic)
				.performClick();
		Intent gallery = Shadows.shadowOf(settings).getNextStartedActivity();
		// The gallery answers with a content URI; the screen then starts a crop, whose result
		// carries the bitmap under "data".
		Shadows.shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = Shadows.shadowOf(settings).getNextStartedActivity();
		Bitmap cropped = Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.BLUE);
		Shadows.shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		until(() -> "修改相册封面成功".equals(ShadowToast.getTextOfLatestToast()));
		// Exactly one new cover file reaches the server.
		assertEquals(covers + 1, server.fileKeys().stream().filter(key -> key.startsWith("album/cover")).count());

		// the delete cell, then the member's cell and the confirmation
		members.getAdapter().getView(3, null, members).findViewById(R.id.root_layout).performClick();
		until(() -> members.getAdapter().getCount() == 2);
		// Position 1 is the invited member; the positive button confirms removing them.
		members.getAdapter().getView(1, null, members).findViewById(R.id.root_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		until(() -> members.getAdapter().getCount() == 1);

		settings.findViewById(R.id.actionbar_left).performClick();
		returnTo(album, settings);
		// The album screen shows the new name once settings returns.
		assertEquals("老屋", text(album, R.id.actionbar_title));
		album.findViewById(R.id.actionbar_left).performClick();
		returnTo(home, album);
		assertEquals("老屋", text(list.getAdapter().getView(0, null, list), R.id.name)); // renamed and pinned

		// the member is no longer in it
		logInAs(member);
		ListView joined = list(tab(JOINED_ALBUMS_TAB));
		// One album plus the two extra rows: the renamed album is gone from the member's list.
		until(() -> joined.getAdapter().getCount() == 3);
		assertEquals("新房子", text(joined.getAdapter().getView(0, null, joined), R.id.name));
	}

	@Test
	public void aRenameIsKeptWhenTheSettingsAreOpenedAgainToPin() throws Exception {
		Fragment albums = twoAlbums("老房子", "新房子");
		AlbumsPhotoListActivity album = openAlbum(albums, 1);
		album.findViewById(R.id.actionbar_right).performClick();
		AlbumsDetailActivity settings = open(AlbumsDetailActivity.class);
		EditText name = (EditText) settings.findViewById(R.id.nameEdit);
		// Waits for the album's info to fill the field before editing, so the loaded name does not
		// land on top of the edit.
		until(() -> name.getText().toString().equals("老房子"));
		name.getText().replace(0, name.length(), "老屋");
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		until(() -> "修改相册名称成功".equals(ShadowToast.getTextOfLatestToast()));
		settings.findViewById(R.id.actionbar_left).performClick();
		returnTo(album, settings);

		// A second settings screen, opened after the rename, does the pinning.
		album.findViewById(R.id.actionbar_right).performClick();
		AlbumsDetailActivity again = open(AlbumsDetailActivity.class);
		again.findViewById(R.id.actionbar_right).performClick();
		until(() -> "置顶成功".equals(ShadowToast.getTextOfLatestToast()));
		again.findViewById(R.id.actionbar_left).performClick();
		returnTo(album, again);
		album.findViewById(R.id.actionbar_left).performClick();
		returnTo(home, album);
		ListView list = list(albums);
		// Pinned first, and still under the new name.
		assertEquals("老屋", text(list.getAdapter().getView(0, null, list), R.id.name));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoIsForwardedSavedToTheGalleryAndDeleted() throws Exception {
		// Row 1 is the older album, which receives the photo; row 0 is the forwarding target.
		Fragment albums = twoAlbums("春节", "元宵");
		AlbumsPhotoListActivity album = openAlbum(albums, 1);
		File photo = photo("lanterns.jpg", Color.GREEN);
		uploadPhoto(album, "放烟花", photo);
		PhotoDetailActivity detail = openNewestPhoto(album);

		detail.findViewById(R.id.actionbar_right).performClick();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.retransmission)
				.performClick();
		RetransmissionActivity forward = open(RetransmissionActivity.class);
		ListView others = (ListView) forward.findViewById(R.id.retransmission_list_view);
		// The forward list shows only the other album.
		until(() -> others.getAdapter().getCount() == 1);
		assertEquals("元宵", text(others.getAdapter().getView(0, null, others), R.id.name));
		others.performItemClick(others.getAdapter().getView(0, null, others), 0, 0);
		// Confirming forwards to the chosen album and closes the screen.
		forward.findViewById(R.id.confirmBtn).performClick();
		until(forward::isFinishing);

		// saved from the big picture that the detail has loaded
		String url = "http://image.app.example/" + server.fileKeys().stream().filter(key -> key.matches("album/\\d+_0\\.jpg"))
				.findFirst().get();
		// Save copies the picture the detail loaded, so the test waits until it is in the disc
		// cache.
		until(() -> ImageLoader.getInstance().getDiscCache().get(url).exists());
		detail.findViewById(R.id.actionbar_right).performClick();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.save)
				.performClick();
		String saved = ShadowToast.getTextOfLatestToast();
		// The toast's first seven characters are the success text with its colon; what follows is
		// the saved file's path.
		assertTrue(saved, saved.startsWith("图片保存成功:"));
		try (InputStream served = new URL(Constants.server(url)).openStream()) {
			// The saved file must match, byte for byte, what Constants.server(url) serves.
			assertArrayEquals(served.readAllBytes(), Files.readAllBytes(new File(saved.substring(7)).toPath()));
		}

		detail.findViewById(R.id.actionbar_right).performClick();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.delete)
				.performClick();
		confirm("确定删除照片?");
		returnTo(album, detail);
		ListView homeTime = (ListView) album.homeTimeFragment.getView().findViewById(R.id.listview);
		// The record is gone from this album.
		until(() -> homeTime.getAdapter().getCount() == 2); // header and the empty footer

		// the forwarded copy stays in the other album
		album.findViewById(R.id.actionbar_left).performClick();
		// Row 0 is the album that received the forward; its newest record is the copy.
		assertEquals("放烟花", text(openNewestPhoto(openAlbum(albums, 0)), R.id.content));
	}

	// ---- the old tabs and the other screens that nothing started ----

	@Test
	public void theOldTabsAndTheOtherScreensOpenFromHome() throws Exception {
		home = Backend.home(newPhone(), "secret1");
		Class<?>[] tabs = { ZainijFragment.class, BanniZFragment.class, BanniGActivity.class, BanniGFragment.class,
				DainiWActivity.class, DainiWFragment.class, HouseKeeperFragment.class, CreatedAlbumsListFragment.class,
				JoinedAlbumsListFragment.class, MyTopicFragment.class };
		// Tab indexes 4 to 13 hold these ten classes in order.
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(tabs[i], tab(4 + i).getClass());
		}
		assertEquals("在你家", text(((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(4),
				R.id.tabbarTitle));

		// the community pages send the user back to the circles with "index" "4"
		HomeActivity back = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("index", "4")).setup().get();
		// A string index "4" in the start intent selects the first old tab, tagged "zainij".
		assertEquals("zainij", ((TabHost) back.findViewById(android.R.id.tabhost)).getCurrentTabTag());

		PersonManagerActivity person = Robolectric.buildActivity(PersonManagerActivity.class).setup().get();
		((GridView) person.findViewById(R.id.gridView1)).performItemClick(null, 13, 13);
		// Grid item 13 of the person screen opens the group list.
		RoomlistQyqActivity groups = open(RoomlistQyqActivity.class);
		assertEquals("亲友群", text(groups, R.id.title));
	}

	@Test
	public void giftsMyActivitiesAndBrowsingEarnings() throws Exception {
		home = Backend.home(newPhone(), "secret1");
		PersonManagerActivity person = Robolectric.buildActivity(PersonManagerActivity.class).setup().get();
		GridView grid = (GridView) person.findViewById(R.id.gridView1);
		// Grid item 15 opens the gifts screen, whose four gifts come from the server.
		grid.performItemClick(null, 15, 15);
		GiftActivity gifts = open(GiftActivity.class);
		GridView giftGrid = (GridView) gifts.findViewById(R.id.gridView);
		until(() -> giftGrid.getAdapter().getCount() == 4);
		assertEquals("礼品", text(gifts, R.id.actionbar_title));
		// The third gift's price, as the grid formats it.
		assertEquals("￥ 258.5", text(giftGrid.getAdapter().getView(2, null, giftGrid), R.id.price));

		// a new user has checked in at no activity and browsed nowhere
		grid.performItemClick(null, 12, 12);
		ListView noActivities = (ListView) open(MyActivity.class).findViewById(R.id.redpacket_list);
		// Waits for the loading dialog to close, so the zero row count is read after the load has
		// finished.
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, rows(noActivities));
		// Tab 5's more link opens the browsing earnings screen.
		tab(5).getView().findViewById(R.id.layout_ggz_more).performClick();
		GuangGuangZActivity noBrowsing = open(GuangGuangZActivity.class);
		until(() -> text(noBrowsing, R.id.ggz_money).equals("0.00帮币") && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, rows((ListView) noBrowsing.findViewById(R.id.ggz_list)));

		// 老王 (a fixture user) checked in at 环巢湖健步走 and browsed twice at the 滨湖花园便利店
		Intent loggedIn = Backend.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "13811000003", "member3");
		// A fixture account already on the server, with one check-in and two browsing records.
		Backend.startChat();
		home = Robolectric.buildActivity(HomeActivity.class, loggedIn).setup().get();
		((GridView) Robolectric.buildActivity(PersonManagerActivity.class).setup().get().findViewById(R.id.gridView1))
				.performItemClick(null, 12, 12);
		ListView activityList = (ListView) open(MyActivity.class).findViewById(R.id.redpacket_list);
		until(() -> rows(activityList) == 1);
		assertEquals("环巢湖健步走", text(row(activityList, 0), R.id.dnw_name));
		assertEquals("签到可赚：10帮币", text(row(activityList, 0), R.id.dnw_prices_text));
		Thread.sleep(500); // the earn tab drops a tap within 500 ms of the last
		tab(5).getView().findViewById(R.id.layout_ggz_more).performClick();
		GuangGuangZActivity ggz = open(GuangGuangZActivity.class);
		until(() -> text(ggz, R.id.ggz_money).equals("3.50帮币"));
		assertEquals("累计在线：85分钟", text(ggz, R.id.ggz_total_time));
		assertEquals("滨湖花园便利店", text(ggz, R.id.ggz_market_name));
		// The two browsing records load after the totals, so they get their own wait.
		until(() -> rows((ListView) ggz.findViewById(R.id.ggz_list)) == 2);
	}

	@Test
	public void anExpiredLoginOnTheLegacyApiReturnsToLogin() throws Exception {
		String phone = newPhone();
		home = Backend.home(phone, "secret1");
		Backend.post("doLogin", "username", phone, "password", "secret1"); // the same account on another phone
		// Opening the tab sends a request with the now-replaced session. The app then starts the
		// login screen with invalid_user set and shows a toast.
		tab(HOUSEKEEPER_TAB);
		assertTrue(Backend.waitForActivity(LoginActivity.class).getBooleanExtra("invalid_user", false));
		assertEquals("登录已失效,请重新登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void thePersonalAlbumShowsMyPhotosAndAddsToChosenAlbums() throws Exception {
		Fragment albums = twoAlbums("中秋", "国庆");
		// Row 1 is the older album; its photo is this user's first.
		uploadPhoto(openAlbum(albums, 1), "月饼", photo("mooncake.jpg", Color.MAGENTA));

		PersonManagerActivity person = Robolectric.buildActivity(PersonManagerActivity.class).setup().get();
		((GridView) person.findViewById(R.id.gridView1)).performItemClick(null, 14, 14);
		// Grid item 14 of the person screen opens the personal album wall.
		PersonalAlbumsSettingActivity personal = open(PersonalAlbumsSettingActivity.class);
		ViewGroup wall = (ViewGroup) personal.findViewById(R.id.listView);
		until(() -> wall.getChildCount() == 4); // three header rows and the photo

		// add: a new photo for both albums, chosen in the album list
		personal.findViewById(R.id.actionbar_right).performClick();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.choose_pic)
				.performClick();
		UploadPhraseActivity upload = open(UploadPhraseActivity.class);
		upload.findViewById(R.id.albums_name).performClick();
		RetransmissionActivity choose = open(RetransmissionActivity.class);
		ListView all = (ListView) choose.findViewById(R.id.retransmission_list_view);
		// The chooser offers both albums, and clicking each row selects it.
		until(() -> all.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++) {
			all.performItemClick(all.getAdapter().getView(i, null, all), i, i);
		}
		choose.findViewById(R.id.confirmBtn).performClick();
		returnTo(upload, choose);
		// The chosen names are joined with "、", newer album first.
		assertEquals("国庆、中秋", text(upload, R.id.albums_name));
		publish(personal, upload, "赏月", photo("moon.jpg", Color.WHITE));
		// Two more children than before, for the second publish.
		until(() -> wall.getChildCount() == 6);

		// Child 3 is the first photo after the three header rows. The wall is tapped through touch
		// events, so its own touch handling picks the child.
		tap(wall, wall.getChildAt(3));
		PhotoSlidingActivity sliding = open(PhotoSlidingActivity.class);
		// The pager shows all three of this user's photos.
		assertEquals(3, ((ViewPager) sliding.findViewById(R.id.viewpager)).getAdapter().getCount());
	}

	// ---- the lists of the old tabs ----

	private static final int CIRCLES_TAB = 4, SHOPPING_TAB = 6, INTERACTION_TAB = 13;

	/** The phone numbers of the old tabs' lists. */
	private static String listsPhone() {
		// Same counter as newPhone but another prefix; with the counter at 1005 this gives
		// "13813501005".
		return "1381350" + Backend.next("albumsjobs.phone", 1000);
	}

	private UserEntity me() {
		// The user the app holds after the last login.
		return ((CustomApplication) home.getApplication()).user;
	}

	/** A user of another phone, living in the city and community (ids of the stand-in's places). */
	private String resident(String cityId, String communityId) throws Exception {
		String phone = listsPhone();
		Backend.register(phone, "secret1");
		// The account is edited directly on the server, so the user's next requests see the new
		// city and community.
		server.accounts.byPhone(phone).put("cityId", cityId);
		server.accounts.byPhone(phone).put("communityId", communityId);
		return Backend.userId(phone);
	}

	private static void lifePost(String userId, String lifeType, String text) throws Exception {
		// The circle tests post type "0" for the family circle, "1" for the community and "2" for
		// the city.
		Backend.post("addLifeCircleInfo", "userId", userId, "content", text, "imageUrl", "", "life_type", lifeType);
	}

	/** The other user asks to be family; the app's user agrees, the way the chat screen's agree button posts it. */
	private void agreeToFamily(String otherId) throws Exception {
		// The request carries the other user's id and the app user's username, so the app user
		// receives it.
		Backend.post("addFamilyNew", "userId", otherId, "num", me().username);
		// A one-element array, because the anonymous handler can only capture effectively final
		// locals but must report its reply code.
		int[] code = new int[1];
		// Sent through the app's own HTTP client with home as context; the handler runs on the
		// main looper, which until idles.
		HttpClientManager.postRequest(home, "verifyFamily", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				code[0] = message.getResultCode();
			}
		}, "fromId", otherId, "status", "1", "userId", me().uid);
		until(() -> code[0] == 30006);
	}

	@Test
	public void theCirclesListTheFamilyNeighboursAndCityPostsAndTakeLikes() throws Exception {
		// city 3 and community 1381350 are this test's own (no other test places a user there); the
		// stranger shares the community but lives in another city
		String family = resident("2", "2"), neighbour = resident("1", "1381350"), townsman = resident("3", "2");
		// Same community as the app user but another city, so its city post must not appear in the
		// city circle.
		String stranger = resident("2", "1381350");
		lifePost(family, "0", "全家去爬山");
		lifePost(neighbour, "1", "电梯修好了");
		lifePost(townsman, "2", "地铁三号线开通");
		lifePost(stranger, "2", "外地新闻");
		home = Backend.home(listsPhone(), "secret1");
		String me = me().uid;
		// The app user is moved after logging in; the circles read the place with each request.
		server.accounts.byId(me).put("cityId", "3");
		server.accounts.byId(me).put("communityId", "1381350");
		lifePost(me, "2", "周末去湖边");
		// Makes the family resident the only family member, as the family circle's line then
		// shows.
		agreeToFamily(family);

		View circles = tab(CIRCLES_TAB).getView();
		ListView list = (ListView) circles.findViewById(R.id.lv_talk_home);
		until(() -> !text(circles, R.id.home_chang_desc).isEmpty()); // the circle the tab opens with
		circles.findViewById(R.id.btn_home1).performClick();
		// The family circle holds only the family member's post.
		until(() -> Backend.rows(list) == 1 && text(Backend.row(list, 0), R.id.message_info).equals("全家去爬山"));
		assertEquals("我有1位家人", text(circles, R.id.home_chang_desc));
		circles.findViewById(R.id.btn_common1).performClick();
		// The community circle holds only the neighbour's post; the stranger's post is a city one.
		until(() -> Backend.rows(list) == 1 && text(Backend.row(list, 0), R.id.message_info).equals("电梯修好了"));

		circles.findViewById(R.id.btn_city1).performClick();
		// The city circle holds the app user's post and the townsman's; the stranger lives
		// elsewhere. The app user's own post is first.
		until(() -> Backend.rows(list) == 2);
		assertEquals("蚌埠有 1位同城好友", text(circles, R.id.home_chang_desc));
		assertEquals("周末去湖边", text(Backend.row(list, 0), R.id.message_info));
		View subway = Backend.row(list, 1);
		assertEquals("地铁三号线开通", text(subway, R.id.message_info));
		// A like is answered with an alert, and the count updates in the same row view. A second
		// like on that post is refused.
		subway.findViewById(R.id.dianzanLinearLayout).performClick();
		assertEquals("点赞成功!", Backend.waitForAlert());
		assertEquals("1", text(subway, R.id.hit_num));
		subway.findViewById(R.id.dianzanLinearLayout).performClick();
		assertEquals("您已经点过赞了", Backend.waitForAlert());
	}

	@Test
	public void theShoppingTabListsNewGoodsGiftsAndShopVouchers() throws Exception {
		home = Backend.home(listsPhone(), "secret1");
		View shopping = tab(SHOPPING_TAB).getView();
		ListView goods = (ListView) shopping.findViewById(R.id.bng_list);
		// Five goods, newest first; tapping one opens its web page with the goods id in the
		// address.
		until(() -> Backend.rows(goods) == 5);
		View newest = Backend.row(goods, 0);
		assertEquals("宠物洗澡", text(newest, R.id.goods_name));
		assertEquals("天鹅湖宠物帮", text(newest, R.id.shop_name));
		newest.performClick();
		assertTrue(Backend.waitForActivity(WebViewActivity.class).getStringExtra("url").endsWith("bngxq.html?goodsId=5"));

		shopping.findViewById(R.id.bng_goosd_lp).performClick(); // 礼品兑换: the best discounts first
		// The gift list is built only on switching, so its view may be absent at first.
		until(() -> shopping.findViewById(R.id.bng_list_2) != null && Backend.rows((ListView) shopping.findViewById(R.id.bng_list_2)) == 5);
		assertEquals("家政保洁", text(Backend.row((ListView) shopping.findViewById(R.id.bng_list_2), 0), R.id.goods_name));

		shopping.findViewById(R.id.bng_voucher).performClick(); // 代金券: the shops, each with two of its vouchers
		// Two shops, each listing two vouchers at first.
		until(() -> shopping.findViewById(R.id.bng_voucher_list) != null
				&& Backend.rows((ListView) shopping.findViewById(R.id.bng_voucher_list)) == 2);
		View food = Backend.row((ListView) shopping.findViewById(R.id.bng_voucher_list), 1);
		ViewGroup vouchers = (ViewGroup) food.findViewById(R.id.bng_list);
		assertEquals(2, vouchers.getChildCount());
		food.findViewById(R.id.voucherNumber).performClick(); // 查看其它1个代金券
		// The voucher-number link adds the shop's remaining voucher as a third child.
		until(() -> vouchers.getChildCount() == 3);
		assertEquals("下午茶双人券", text(vouchers.getChildAt(2), R.id.shop_detail_shopname));
		vouchers.getChildAt(2).performClick();
		// Tapping a voucher opens its screen with the voucher's goods id.
		assertEquals("103", Backend.waitForActivity(VouCherActivity.class).getStringExtra("goodsId"));
	}

	@Test
	public void theInteractionTabListsMyOwnTopics() throws Exception {
		// A user with no city or community, whose topic must not show in the app user's list.
		String other = resident("", "");
		Backend.post("publishInterAction", "userId", other, "tribeId", "1", "typeId", "1", "topic", "别人的话题", "content", "",
				"tags", "", "images", "");
		home = Backend.home(listsPhone(), "secret1");
		String me = me().uid;
		Backend.post("publishInterAction", "userId", me, "tribeId", "1", "typeId", "1", "topic", "周末拼车去黄山",
				"content", "还有两个座位", "tags", "", "images", "");
		Backend.post("publishInterAction", "userId", me, "tribeId", "1", "typeId", "1", "topic", "求推荐火锅店",
				"content", "要能订包间", "tags", "", "images", "Message/a.jpg|1,Message/b.jpg|2");

		ListView topics = (ListView) tab(INTERACTION_TAB).getView().findViewById(R.id.xqroom_list);
		// Only the app user's two topics are listed.
		until(() -> Backend.rows(topics) == 2);
		// in either order: the two may be published within one millisecond
		int hotpot = text(Backend.row(topics, 0), R.id.title).equals("求推荐火锅店") ? 0 : 1;
		View withPhotos = Backend.row(topics, hotpot);
		assertEquals("求推荐火锅店", text(withPhotos, R.id.title));
		assertEquals("要能订包间", text(withPhotos, R.id.introduce));
		assertEquals("回复（0）", text(withPhotos, R.id.count));
		// The images field lists two entries separated by a comma, so the second image slot shows
		// and the third is hidden.
		assertEquals(View.VISIBLE, withPhotos.findViewById(R.id.image_view2).getVisibility());
		assertEquals(View.INVISIBLE, withPhotos.findViewById(R.id.image_view3).getVisibility());
		assertEquals("周末拼车去黄山", text(Backend.row(topics, 1 - hotpot), R.id.title));
	}
}
