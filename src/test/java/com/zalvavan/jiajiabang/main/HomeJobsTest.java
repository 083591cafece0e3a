/*
 * Drives the logged-in home screen, and the screens it leads to, against a BackendServer started
 * before each test. Most tests log in with a phone from newPhone through Backend.home and click a
 * view. They then pick up the next screen with open, or the Intent that started it with
 * waitForActivity. Outcomes are checked against shown text, toasts, dialogs, or the server's
 * tables and accounts. Web pages are driven by fetching their HTML, finding the myJsAndroid call
 * one of the page's buttons makes, and invoking that method on the JavaScript interface registered
 * with the WebView. The scan screen is fed text through its form instead of a camera.
 */
package com.zalvavan.jiajiabang.main;

import static com.zalvavan.jiajiabang.Backend.loaded;
import static com.zalvavan.jiajiabang.Backend.open;
import static com.zalvavan.jiajiabang.Backend.row;
import static com.zalvavan.jiajiabang.Backend.rows;
import static com.zalvavan.jiajiabang.Backend.text;
import static com.zalvavan.jiajiabang.Backend.until;
import static com.zalvavan.jiajiabang.Backend.userId;
import static com.zalvavan.jiajiabang.Backend.waitForActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zalvavan.jiajiabang.Backend;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.actz.ActzDetailActivity;
import com.zalvavan.jiajiabang.actz.ActzDetailFrament;
import com.zalvavan.jiajiabang.actz.ActzQiandaoActivity;
import com.zalvavan.jiajiabang.adapter.BangNiZPagerAdapter;
import com.zalvavan.jiajiabang.bang.BangBangFragment;
import com.zalvavan.jiajiabang.bang.BangHuDongDetailActivity;
import com.zalvavan.jiajiabang.bang.BangHuoDongDetailActivity;
import com.zalvavan.jiajiabang.bang.BangInfoActivity;
import com.zalvavan.jiajiabang.invite.ApplyecoActivity;
import com.zalvavan.jiajiabang.invite.InviteContactsActivity;
import com.zalvavan.jiajiabang.invite.InviteNavigationActivity;
import com.zalvavan.jiajiabang.invite.InviteyyzActivity;
import com.zalvavan.jiajiabang.login.LoginActivity;
import com.zalvavan.jiajiabang.myhome.MyHomeFragment;
import com.zalvavan.jiajiabang.person.PersonManagerActivity;
import com.zalvavan.jiajiabang.shops.ShopHomeActivity;
import com.zalvavan.jiajiabang.shops.ShopsDetailsActivity;
import com.zalvavan.jiajiabang.views.MyPagerGalleryView;
import com.zbar.lib.CaptureActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** The home page, earn programmes, invite, 帮币 exchange, scan and web-view jobs through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {


	/**
	 * Reassigned in setUp before each test; tests read its tables, its accounts and its base url
	 * to check what the screens did.
	 */
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
	}

	private static String newPhone() {
		// Appends Backend.next's value for the homejobs.phone key to a fixed seven-character
		// prefix. Tests use phone.substring(7) to get the appended part, which the app shows after
		// 用户.
		return "1380700" + Backend.next("homejobs.phone", 1000);
	}

	/** The bound view of a grid cell. */
	private static View cell(GridView grid, int position) {
		// Passing a null convertView makes the adapter build and bind a new view on each call. A
		// view kept in a variable therefore shows only what that view was changed to, while a new
		// call shows what the adapter's data now holds.
		return grid.getAdapter().getView(position, null, grid);
	}

	private static WebView web(Activity screen) {
		return (WebView) screen.findViewById(R.id.webView);
	}

	/** Does what the page's button does: calls the myJsAndroid method with the arguments the page gives it (the first call that names {@code with}). */
	private static void tapPage(WebView web, String page, String method, String with) throws Exception {
		// Fetches the page's HTML so the arguments come from the page itself and are not written
		// into the test.
		String html = new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8);
		// The argument group is optional, so an empty with also matches a call with empty
		// parentheses. Arguments may not contain a closing parenthesis. For example, with
		// "goodsId=2" the first call whose arguments contain goodsId=2 is taken.
		Matcher call = Pattern.compile("myJsAndroid\\." + method + "\\(([^)]*" + Pattern.quote(with) + "[^)]*)?\\)").matcher(html);
		assertTrue(method + " " + with + " in " + html, call.find());
		List<Object> args = new ArrayList<>();
		// Only single-quoted literals become arguments, in their order. A call written as
		// shareDetail() leaves group 1 null, so no arguments are passed.
		for (Matcher arg = Pattern.compile("'([^']*)'").matcher(call.group(1) == null ? "" : call.group(1)); arg.find();) {
			args.add(arg.group(1));
		}
		bridge(web, method, args.toArray());
	}

	/** Calls a method of the page's myJsAndroid object, as the page's script would. */
	private static void bridge(WebView web, String method, Object... args) throws Exception {
		// The object registered under the name myJsAndroid is the one the page's script would
		// reach.
		Object bridge = Shadows.shadowOf(web).getJavascriptInterface("myJsAndroid");
		// getMethods lists public methods only. The first one with a matching name and argument
		// count is invoked, so two overloads with the same count would be told apart only by that
		// listing's order.
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true); // a fragment's bridge may be a private class
				m.invoke(bridge, args);
				return;
			}
		}
		// Reached only when no public method matches by name and argument count.
		throw new AssertionError("no " + method);
	}

	/** The page of a tab of the home screen, once it shows (by tag: other areas may add tabs). */
	private static Fragment tabFragment(HomeActivity home, String tag) throws Exception {
		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		// The tab's fragment is added and its view created only after the tab is switched, so the
		// lookup waits for both before returning the fragment.
		until(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& home.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		return home.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Taps a home tile that opens a list screen and returns its list once the three rows show. */
	private static ListView earnList(HomeActivity home, int tile, Class<? extends Activity> type, int list) throws Exception {
		// Callers rely on the list holding exactly three rows. A tile whose screen shows a
		// different count would keep the until call waiting.
		home.findViewById(tile).performClick();
		ListView rows = (ListView) open(type).findViewById(list);
		until(() -> rows(rows) == 3);
		return rows;
	}


	/**
	 * Requires a dialog showing a positiveButton to be the latest one shown; it clicks that
	 * button.
	 */
	private static void clickPositive() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.positiveButton).performClick();
	}

	/**
	 * The location is passed through a system property during login. It is cleared in finally so
	 * that later tests, and a failed login, do not leave it set.
	 */
	@Test
	public void theFourTabsShowTheirPagesAndTheLocationReachesTheApp() throws Exception {
		System.setProperty("jiajiabang.location", "31.82,117.23");
		HomeActivity home;
		try {
			home = Backend.home(newPhone(), "secret1");
		} finally {
			System.clearProperty("jiajiabang.location");
		}
		CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
		// The location arrives after login, so the test waits until the application's Latitude is
		// filled before comparing both values.
		until(() -> app.Latitude != null);
		assertEquals("31.82", app.Latitude);
		assertEquals("117.23", app.Longitude);

		View mainHome = tabFragment(home, "mainhome").getView();
		until(() -> ((GridView) mainHome.findViewById(R.id.gridView_bang)).getCount() == 2);
		Fragment bang = tabFragment(home, "bang");
		// The bang tab's page holds its own child fragments. The test waits until one of them is a
		// BangBangFragment whose recommendation area shows four children.
		until(() -> bang.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BangBangFragment
				&& f.getView() != null && ((LinearLayout) f.getView().findViewById(R.id.bang_recommend_content)).getChildCount() == 4));
		assertTrue(tabFragment(home, "shops") instanceof ShopHomeActivity);
		assertTrue(tabFragment(home, "myhome") instanceof MyHomeFragment);
	}

	@Test
	public void theHomePageAndWhereEachTileLeads() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		String userId = userId(phone);
		GridView tribes = (GridView) home.findViewById(R.id.gridView_bang);
		GridView goods = (GridView) home.findViewById(R.id.gridView_goods);
		GridView activities = (GridView) home.findViewById(R.id.gridView_activity);
		until(() -> tribes.getCount() == 2 && goods.getCount() == 5 && activities.getCount() == 3);
		View root = home.getWindow().getDecorView();

		// three hot posts, each opening its own
		home.findViewById(R.id.interaction2).performClick();
		Intent post = waitForActivity(BangHuDongDetailActivity.class);
		// The post opened is looked up in the topics table by the hudongId extra, so the shown
		// topic and the tribeId are checked against the server's row.
		Map<String, Object> shown = server.table("topics").stream()
				.filter(p -> p.get("publishId").equals(post.getStringExtra("hudongId"))).findFirst().get();
		assertEquals(shown.get("topic"), text(root, R.id.interaction2_tv));
		assertEquals(shown.get("tribeId"), post.getStringExtra("tribeId"));

		// tribes: follow one, the next batch, open one
		assertEquals("滨湖花园业主帮", text(cell(tribes, 0), R.id.shopname));
		View first = cell(tribes, 0);
		// substring(3) drops the label 关注 and the space after it, three characters in all; for
		// example, "关注 12" gives 12.
		int followers = Integer.parseInt(text(first, R.id.attentionNum).substring(3));
		first.findViewById(R.id.addattentionbut).performClick();
		until(() -> "围观成功".equals(ShadowToast.getTextOfLatestToast()));
		// The count is read from the same view that was clicked, so this checks the view updated
		// itself after the follow succeeded.
		assertEquals("关注 " + (followers + 1), text(first, R.id.attentionNum));
		home.findViewById(R.id.changetribll).performClick();
		// Each click on changetribll shows the next pair of tribes. Two clicks bring back the
		// first pair, and the re-bound cell at 282 shows that the follow is kept in the data.
		until(() -> text(cell(tribes, 0), R.id.shopname).equals("天鹅湖宠物帮"));
		assertEquals("合肥骑行帮", text(cell(tribes, 1), R.id.shopname));
		home.findViewById(R.id.changetribll).performClick();
		until(() -> text(cell(tribes, 0), R.id.shopname).equals("滨湖花园业主帮"));
		assertEquals("关注 " + (followers + 1), text(cell(tribes, 0), R.id.attentionNum));
		cell(tribes, 1).performClick();
		Intent tribe = waitForActivity(BangInfoActivity.class);
		assertEquals("2", tribe.getStringExtra("tribeId"));
		assertEquals(userId, tribe.getStringExtra("userId"));

		// goods and tribe activities
		View noodles = cell(goods, 2);
		assertEquals("牛肉面套餐", text(noodles, R.id.goodsname));
		assertEquals("￥25", text(noodles, R.id.goodsPrice));
		noodles.performClick();
		Intent goodsIntent = waitForActivity(ShopsDetailsActivity.class);
		assertEquals("2", goodsIntent.getStringExtra("shopId"));
		assertEquals("翡翠湖美食帮", goodsIntent.getStringExtra("shopname"));
		assertEquals("旧物交换日", text(cell(activities, 0), R.id.topic));
		cell(activities, 2).performClick();
		assertEquals("4", waitForActivity(BangHuoDongDetailActivity.class).getStringExtra("activityId"));

		// the carousel: a platform activity, an article, a project, a tribe activity
		MyPagerGalleryView carousel = (MyPagerGalleryView) home.findViewById(R.id.adgallery);
		// The carousel's items are clicked relative to the current position, so the order it shows
		// from there on is a platform activity, an article, a project and a tribe activity.
		int at = carousel.getSelectedItemPosition();
		carousel.performItemClick(null, at, 0);
		assertEquals("2", waitForActivity(ActzDetailActivity.class).getStringExtra("activityId"));
		carousel.performItemClick(null, at + 1, 0);
		Intent article = waitForActivity(WebViewActivity.class);
		assertEquals("http://203.0.113.10/ibsApp/page/fenxiang/fxz_wzxq.html?share_id=1", article.getStringExtra("url"));
		// flag 6 is what the article slide passes to WebViewActivity; the earn tab's carousel at
		// 537 gives the same flag.
		assertEquals("6", article.getStringExtra("flag"));
		carousel.performItemClick(null, at + 2, 0);
		assertEquals("http://203.0.113.10/ibsApp/page/tjz/tjzinfo.html?projectId=1", waitForActivity(WebViewActivity.class).getStringExtra("url"));
		carousel.performItemClick(null, at + 3, 0);
		assertEquals("2", waitForActivity(BangHuoDongDetailActivity.class).getStringExtra("activityId"));
	}

	@Test
	public void aGuestIsSentToLoginFromTheLoginOnlyTiles() throws Exception {
		CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
		// With no user, startHomeActivity opens the home screen as a guest. The service it starts
		// is created by hand, because Robolectric records started services without running them.
		app.user = null;
		app.startHomeActivity(Robolectric.buildActivity(LoginActivity.class).setup().get());
		Robolectric.buildService(com.zalvavan.jiajiabang.XHelperService.class,
				Shadows.shadowOf(app).getNextStartedService()).create();
		HomeActivity home = open(HomeActivity.class);
		GridView tribes = (GridView) home.findViewById(R.id.gridView_bang);
		until(() -> tribes.getCount() == 2);

		// Each login-only tile starts LoginActivity with regApp set to true instead of doing its
		// job.
		cell(tribes, 0).findViewById(R.id.addattentionbut).performClick();
		assertTrue(waitForActivity(LoginActivity.class).getBooleanExtra("regApp", false));
		home.findViewById(R.id.yaoyou_ll).performClick();
		open(InviteyyzActivity.class);
		assertTrue(waitForActivity(LoginActivity.class).getBooleanExtra("regApp", false));
		home.findViewById(R.id.title_btn_left).performClick();
		assertTrue(waitForActivity(LoginActivity.class).getBooleanExtra("regApp", false));
		home.findViewById(R.id.title_btn_right).performClick(); // the scan button: the login, and no scanner
		// The scan button starts the login screen and nothing after it: the second read of the
		// next started activity is null, so no scanner was queued.
		assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(Shadows.shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void earnAtActivitiesTheListItsRulesAndTheEndOfTheList() throws Exception {
		String phone = newPhone();
		ListView list = earnList(Backend.home(phone, "secret1"), R.id.huodong_ll, ActZActivity.class, R.id.bng_list);
		ActZActivity earn = (ActZActivity) list.getContext();
		View walk = row(list, 1);
		assertEquals("环巢湖健步走", text(walk, R.id.dnw_name));
		assertEquals("活动时间：2024-06-08 07:30 - 2099-12-31 18:00", text(walk, R.id.dnw_time));
		assertEquals("签到可赚：10帮币", text(walk, R.id.dnw_prices_text));
		walk.performClick();
		assertEquals("2", waitForActivity(ActzDetailActivity.class).getStringExtra("activityId"));

		// Loading past the last row must end with the loading dialog closed and the row count
		// still three, so an empty page adds no rows.
		earn.onLoadMore(); // pulled up past the last one: an empty page, nothing repeated
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, rows(list));

		earn.findViewById(R.id.title_btn_right).performClick();
		Intent rules = waitForActivity(WebViewActivity.class);
		assertEquals("活动赚攻略", rules.getStringExtra("title"));
		// The rules page address carries the logged-in user's id.
		assertEquals("http://203.0.113.9/ibsApp/page/activity/hdz_gl.html?userId=" + userId(phone), rules.getStringExtra("url"));
	}

	@Test
	public void earnByRecommendingTheProjectsTheirPagesAndMyClients() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		String userId = userId(phone);
		ListView list = earnList(home, R.id.tuijian_ll, TuiJZActivity.class, R.id.xqroom_list);
		View project = row(list, 2);
		assertEquals("天鹅湖花园", text(project, R.id.tjz_item_project));
		assertEquals("推荐佣金 5000元", text(project, R.id.tjz_item_money));
		((Activity) list.getContext()).findViewById(R.id.action).performClick();
		assertEquals("http://203.0.113.9/ibsApp/page/tjz/tjz.html?userId=" + userId, waitForActivity(WebViewActivity.class).getStringExtra("url"));

		project.performClick();
		WebViewActivity page = open(WebViewActivity.class);
		// The project page address has the user's id added to the project's own query.
		assertEquals(server.url() + "/ibsApp/page/tjz/tjzinfo.html?projectId=3&userId=" + userId, loaded(page));
		assertEquals("推荐详情", text(page.getWindow().getDecorView(), R.id.title_txt));
		// the page's form takes two clients and refuses a wrong phone
		assertTrue(Backend.readPage(loaded(page), "name", "李先生", "phone", "13912345678").contains("推荐成功"));
		assertTrue(Backend.readPage(loaded(page), "name", "赵先生", "phone", "23912345678").contains("请输入正确的手机号"));
		assertTrue(Backend.readPage(loaded(page), "name", "王女士", "phone", "13987654321").contains("推荐成功"));
		page.findViewById(R.id.title_btn_right).performClick(); // 我的客户
		fpWebViewActivity clients = open(fpWebViewActivity.class);
		assertEquals(server.url() + "/ibsApp/page/tjz/tjzwdkh.html?userId=" + userId, loaded(clients));
		String mine = Backend.readPage(loaded(clients));
		// The client list shows the most recent client first, and each entry ends with a
		// ten-character date-like field matched loosely by the pattern.
		assertTrue(mine, mine.matches("(?s).*<p>王女士 13987654321 天鹅湖花园 [-0-9]{10}</p><p>李先生 13912345678 天鹅湖花园 .*"));
		assertTrue(!mine.contains("赵先生"));
	}

	@Test
	public void earnBySharingAnArticleThroughTheShareSheet() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		String userId = userId(phone);
		ListView list = earnList(home, R.id.fenxiang_ll, FenXZActivity.class, R.id.xqroom_list);
		View article = row(list, 0);
		assertEquals("夏季家庭用电安全指南", text(article, R.id.fxz_tv_title));
		assertEquals("最多10次,共发", text(article, R.id.fxz_tv_fxnumber));
		assertEquals("500帮币", text(article, R.id.fxz_tv_summoney));
		article.performClick();
		WebViewActivity page = open(WebViewActivity.class);
		String url = loaded(page);
		assertEquals(server.url() + "/ibsApp/page/fenxiang/fxz_wzxq.html?share_id=1&userId=" + userId, url);

		page.findViewById(R.id.title_btn_right).performClick(); // share: the page's shareTo() hands the article to the app
		// The share button only makes the page run its shareTo script; the test then makes the
		// shareDetail call the page's own button makes.
		assertEquals("javascript:shareTo()", loaded(page));
		tapPage(web(page), url, "shareDetail", "");
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	/** The goods page of the 帮你购 tab, its exchange button and the order screen it opens. */
	private static BngOrderActivity exchange(HomeActivity home, String goodsId) throws Exception {
		// The 帮你购 tab's page lists the goods. The goods link is found by its goodsId, and the
		// goods page's order button opens BngOrderActivity.
		WebView shop = (WebView) tabFragment(home, "bannigweb").getView().findViewById(R.id.bng_content);
		tapPage(shop, Shadows.shadowOf(shop).getLastLoadedUrl(), "openWebViewJsStopLoading", "goodsId=" + goodsId);
		WebViewActivity page = open(WebViewActivity.class);
		tapPage(web(page), loaded(page), "openOrderInfoViewJsStopLoading", "");
		BngOrderActivity order = open(BngOrderActivity.class);
		// The order screen fills its title after loading, so an empty title means the goods are
		// not shown yet.
		until(() -> text(order.getWindow().getDecorView(), R.id.goodsTitle).length() > 0);
		return order;
	}

	@Test
	public void exchangeGoodsForCoinsOnlyWithinTheBalance() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		String userId = userId(phone);
		BngOrderActivity order = exchange(home, "2");
		View root = order.getWindow().getDecorView();
		assertEquals("家电清洗", text(root, R.id.goodsTitle));
		assertEquals("单价￥:60.00", text(root, R.id.goodsPrice1));
		// A new user starts with no coins, so a 60.00 item fails and the pay button stays enabled
		// for a later try.
		assertEquals("￥:0", text(root, R.id.mybalance));
		assertEquals(phone, text(root, R.id.phoneText));
		order.findViewById(R.id.payMoney).performClick();
		clickPositive();
		PayFailActivity fail = open(PayFailActivity.class);
		assertEquals("您的金额不足,请充值", text(fail.getWindow().getDecorView(), R.id.textView1));
		assertTrue(order.findViewById(R.id.payMoney).isEnabled()); // to try again once charged

		// The coins are added on the server directly. A fresh exchange then reads the new balance
		// of 100.00.
		server.accounts.addCoins(userId, new BigDecimal("100"), "充值");
		order = exchange(home, "2");
		assertEquals("￥:100.00", text(order.getWindow().getDecorView(), R.id.mybalance));
		((EditText) order.findViewById(R.id.contentText)).setText("周末送货");
		order.findViewById(R.id.payMoney).performClick();
		clickPositive();
		PaySuccessActivity success = open(PaySuccessActivity.class);
		// compareTo is used because BigDecimal.equals also compares scale, and 40 and 40.00 differ
		// there. The value comes from 100 minus the 60.00 price.
		assertEquals(0, server.accounts.coins(userId).compareTo(new BigDecimal("40")));
		assertTrue(server.table("bngOrders").stream().anyMatch(o -> o.get("userId").equals(userId)
				&& o.get("goodsId").equals("2") && o.get("leaveWords").equals("周末送货")));
		success.findViewById(R.id.paySuccess).performClick();
		// Finishing the payment returns to the home screen with index 3.
		assertEquals("3", waitForActivity(HomeActivity.class).getStringExtra("index"));
	}

	@Test
	public void aScanOpensItsTextInTheScanPage() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		home.findViewById(R.id.title_btn_right).performClick();
		CaptureActivity scan = open(CaptureActivity.class);
		// The scan screen's content holds a form whose first child takes the scanned text and
		// whose second child submits it, in place of a camera.
		ViewGroup form = (ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText("http://203.0.113.9/ibsApp/page/activity/hdinfo.html?act_id=2");
		form.getChildAt(1).performClick();
		scanWebViewActivity page = open(scanWebViewActivity.class);
		// The scanned address is loaded with the server's base in front of its /ibsApp path and
		// query.
		assertEquals(server.url() + "/ibsApp/page/activity/hdinfo.html?act_id=2", loaded(page));

		// a page that the scanned page opens loads too
		bridge(web(page), "funJsFromAndroid", "活动赚攻略", "/page/activity/hdz_gl.html");
		scanWebViewActivity next = open(scanWebViewActivity.class);
		assertEquals(server.url() + "/ibsApp/page/activity/hdz_gl.html", loaded(next));
		assertEquals("活动赚攻略", text(next.getWindow().getDecorView(), R.id.title_txt));

		// the page's own scan button scans again
		tapPage(web(page), loaded(page), "openWebViewJsSysLoading", "");
		assertTrue(waitForActivity(CaptureActivity.class).getBooleanExtra("come_from_community", false));
	}

	@Test
	public void thePagesCallTheApp() throws Exception {
		HomeActivity home = Backend.home(newPhone(), "secret1");
		// the 带你玩 tab's page lists the platform activities; one opens in a WebViewActivity
		WebView activities = (WebView) tabFragment(home, "dainiwweb").getView().findViewById(R.id.bng_content);
		tapPage(activities, Shadows.shadowOf(activities).getLastLoadedUrl(), "funJsFromAndroid", "act_id=2");
		Intent toPage = waitForActivity(WebViewActivity.class);
		assertEquals("http://203.0.113.10/ibsApp/page/activity/hdinfo.html?act_id=2", toPage.getStringExtra("url"));
		assertEquals("活动详情", toPage.getStringExtra("title"));
		// waitForActivity yields only the Intent, so the page is built from it to get a live
		// WebView whose bridge can be called.
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, toPage).setup().get();
		WebView web = web(page);
		tapPage(web, loaded(page), "openWebViewJsSysLoading", ""); // 扫码签到
		assertTrue(waitForActivity(CaptureActivity.class).getBooleanExtra("come_from_community", false));

		// An activity page address handed to openWebViewJsStopLoading opens the native detail
		// screen, with act_id=3 passed as activityId 3.
		bridge(web, "openWebViewJsStopLoading", "活动", "http://203.0.113.9/ibsApp/page/activity/hdinfo.html?act_id=3&userId=1");
		assertEquals("3", waitForActivity(ActzDetailActivity.class).getStringExtra("activityId"));
		bridge(web, "funJsFromAndroid", "活动赚攻略", "/page/activity/hdz_gl.html");
		Intent next = waitForActivity(WebViewActivity.class);
		assertEquals("http://203.0.113.9/ibsApp/page/activity/hdz_gl.html", next.getStringExtra("url"));
		assertEquals("活动赚攻略", next.getStringExtra("title"));
		bridge(web, "openPersonFriendsStopLoading");
		waitForActivity(InviteNavigationActivity.class);
		bridge(web, "jsStartApplyecoActivity");
		waitForActivity(ApplyecoActivity.class);
		bridge(web, "closeActivityJs");
		until(page::isFinishing);

		// an invalid user is sent back to log in
		page = Robolectric.buildActivity(WebViewActivity.class, toPage).setup().get();
		bridge(web(page), "illegalUser");
		waitForActivity(LoginActivity.class);
		assertTrue(page.isFinishing());
	}

	@Test
	public void aLinkToAnotherSiteOpensInTheBrowserAndThePagesOwnLinksInTheView() throws Exception {
		ListView list = earnList(Backend.home(newPhone(), "secret1"), R.id.huodong_ll, ActZActivity.class, R.id.bng_list);
		((Activity) list.getContext()).findViewById(R.id.title_btn_right).performClick(); // 活动赚攻略
		WebViewActivity page = open(WebViewActivity.class);
		String rules = loaded(page);
		WebViewClient client = Shadows.shadowOf(web(page)).getWebViewClient();

		// A link to another host is handed to the browser with ACTION_VIEW, and
		// shouldOverrideUrlLoading returns true so the view does not load it.
		assertTrue(client.shouldOverrideUrlLoading(web(page), "http://other.example/page.html"));
		Intent browser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://other.example/page.html", browser.getDataString());
		assertEquals(rules, loaded(page)); // not loaded where its script could call myJsAndroid

		String own = server.url() + "/ibsApp/page/activity/index.html";
		// A link under the server's own address also returns true, but it is loaded in the view
		// itself.
		assertTrue(client.shouldOverrideUrlLoading(web(page), own));
		assertEquals(own, loaded(page));
	}

	@Test
	public void theEarnTabCarouselAndItsInvitePage() throws Exception {
		HomeActivity home = Backend.home(newPhone(), "secret1");
		BanniZFragment earn = (BanniZFragment) tabFragment(home, "banniz");
		// The carousel list arrives after the tab shows, so the test waits for it; the radio group
		// holds one indicator per slide, three here.
		until(() -> earn.lbtList != null);
		assertEquals(3, ((ViewGroup) earn.getView().findViewById(R.id.frg_bnz_radioGroup)).getChildCount());
		BangNiZPagerAdapter slides = new BangNiZPagerAdapter(home, earn.lbtList); // the slides as the pager shows them
		((View) slides.instantiateItem(new FrameLayout(home), 0)).performClick();
		assertEquals("http://203.0.113.9/ibsApp/page/activity/hdinfo.html?act_id=2", waitForActivity(WebViewActivity.class).getStringExtra("url"));
		((View) slides.instantiateItem(new FrameLayout(home), 1)).performClick();
		assertEquals("6", waitForActivity(WebViewActivity.class).getStringExtra("flag"));
		((View) slides.instantiateItem(new FrameLayout(home), 2)).performClick();
		assertEquals("http://203.0.113.9/ibsApp/page/tjz/tjzinfo.html?projectId=1", waitForActivity(WebViewActivity.class).getStringExtra("url"));

		// 邀友赚: the rules page's invite button opens the invite screen
		earn.getView().findViewById(R.id.llayout_yyz).performClick();
		WebViewActivity rules = open(WebViewActivity.class);
		// The rules page's shareDetail call opens the invite screen here, not a share.
		tapPage(web(rules), loaded(rules), "shareDetail", "");
		waitForActivity(InviteyyzActivity.class);
	}

	@Test
	public void inviteFriendsByCopyShareSmsAndTheQrPage() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		String userId = userId(phone);
		home.findViewById(R.id.yaoyou_ll).performClick();
		InviteyyzActivity invite = open(InviteyyzActivity.class);

		// the invite text carries the registration link the stand-in gives for this user
		String link = server.url() + "/ibsApp/page/register/yyzc.html?userId=" + userId;
		// The invite text is a static value filled after loading, so the test waits until it
		// carries this user's registration link.
		until(() -> InviteyyzActivity.getsmstext() != null && InviteyyzActivity.getsmstext().contains(link));
		invite.findViewById(R.id.itemqq).performClick();
		assertEquals("复制成功，去邀友赚钱吧", Backend.waitForAlert());
		ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(InviteyyzActivity.getsmstext(), clipboard.getText().toString());
		// The text names the inviter by the part of the phone after its seven-character prefix.
		assertTrue(clipboard.getText().toString().startsWith("您好，您的好友用户" + phone.substring(7) + "邀请您加入"));

		invite.findViewById(R.id.itemsan).performClick();
		fpWebViewActivity qr = open(fpWebViewActivity.class);
		assertEquals(server.url() + "/ibsApp/page/qrcode/yycode.html?userId=" + userId, loaded(qr));
		String page = Backend.readPage(loaded(qr));
		assertTrue(page.contains("<p>" + link + "</p>"));
		// The QR image is embedded in the page as a base64 PNG. It is decoded with ImageIO, and
		// its ARGB pixels are read by ZXing to check that it encodes the same link.
		Matcher png = Pattern.compile("data:image/png;base64,([^\"]+)").matcher(page);
		assertTrue(png.find());
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png.group(1))));
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText());
		invite.findViewById(R.id.itemsms).performClick();
		assertEquals("shareFriend", waitForActivity(InviteContactsActivity.class).getStringExtra("shareFriend"));
		invite.findViewById(R.id.title_btn_right).performClick(); // 我的邀友
		waitForActivity(MyFriendActivity.class);
		invite.findViewById(R.id.itemweibo).performClick();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		// itemweibo only shows a toast, while itemweixinf finishes the invite screen.
		invite.findViewById(R.id.itemweixinf).performClick(); // a share that went through closes the screen
		until(invite::isFinishing);
	}

	/** Types the code into the scan screen that was started and reads the page the scan opened. */
	private static String scan(String code) throws Exception {
		// Requires a CaptureActivity to have been started. It returns the HTML of the page the
		// scan opens.
		CaptureActivity scan = open(CaptureActivity.class);
		ViewGroup form = (ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(code);
		form.getChildAt(1).performClick();
		return Backend.readPage(loaded(open(scanWebViewActivity.class)));
	}

	@Test
	public void checkInAtAnActivityByScanCreditsItsCoinsOnceAndNotOnceItHasEnded() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		String userId = userId(phone);
		row(earnList(home, R.id.huodong_ll, ActZActivity.class, R.id.bng_list), 1).performClick(); // 环巢湖健步走
		ActzDetailActivity detail = open(ActzDetailActivity.class);
		Fragment[] info = new Fragment[1];
		// The detail screen adds its info fragment after loading. The array holds the fragment
		// found inside the lambda, which can only assign to an array slot or a field.
		until(() -> (info[0] = detail.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof ActzDetailFrament && f.getView() != null).findFirst().orElse(null)) != null);
		WebView web = (WebView) info[0].getView().findViewById(R.id.webView);
		String url = Shadows.shadowOf(web).getLastLoadedUrl();
		// The detail page prints the check-in code after 签到码：, up to the next tag; that text is
		// what the scanned code carries.
		Matcher code = Pattern.compile("签到码：([^<]+)").matcher(Backend.readPage(url)); // what the venue's code carries
		assertTrue(code.find());

		tapPage(web, url, "openWebViewJsSysLoading", ""); // 扫码签到
		// Each scan needs the page's scan button tapped first, because scan expects a newly
		// started CaptureActivity. The first scan credits 10 coins and the second is refused.
		assertTrue(scan(code.group(1)).contains("签到成功，获得 10 帮币"));
		tapPage(web, url, "openWebViewJsSysLoading", "");
		assertTrue(scan(code.group(1)).contains("您已经签到过了"));
		tapPage(web, url, "openWebViewJsSysLoading", "");
		// Changing act_id=2 to act_id=1 points the code at an activity that has ended, which is
		// refused.
		assertTrue(scan(code.group(1).replace("act_id=2", "act_id=1")).contains("活动已经结束")); // 五一社区义诊
		// The balance is exactly 10, so only the first check-in was credited.
		assertEquals(0, server.accounts.coins(userId).compareTo(BigDecimal.TEN));

		tapPage(web, url, "searchQiandao", ""); // 签到记录
		ListView signIns = (ListView) open(ActzQiandaoActivity.class).findViewById(R.id.list);
		until(() -> rows(signIns) > 0);
		// The user's own check-in is expected in the last row of the record list.
		View mine = row(signIns, rows(signIns) - 1);
		assertTrue(text(mine, R.id.content).startsWith("用户" + phone.substring(7) + " "));
		assertEquals("+10帮币", text(mine, R.id.bangbi));
	}

	@Test
	public void myActivityEarningsListTheActivitiesCheckedInAtWithTheirCoins() throws Exception {
		HomeActivity home = Backend.home(newPhone(), "secret1");
		GridView grid = (GridView) Robolectric.buildActivity(PersonManagerActivity.class).setup().get().findViewById(R.id.gridView1);
		// Position 3 of the personal grid opens the activity earnings page, which starts with no
		// check-ins.
		grid.performItemClick(null, 3, 3); // 我的活动赚
		assertTrue(Backend.readPage(loaded(open(WebViewActivity.class))).contains("还没有签到过活动"));

		home.findViewById(R.id.title_btn_right).performClick(); // the home screen's scan
		// A check-in code scanned from the home screen credits the user, so the same page then
		// lists that activity with +10 帮币.
		scan("http://203.0.113.9/ibsApp/page/activity/qiandao.html?act_id=2");
		grid.performItemClick(null, 3, 3);
		String page = Backend.readPage(loaded(open(WebViewActivity.class)));
		assertTrue(page, page.contains("<p>环巢湖健步走 ") && page.contains(" 签到 +10 帮币</p>"));
	}
}
