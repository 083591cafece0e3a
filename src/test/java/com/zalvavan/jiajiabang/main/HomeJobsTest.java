package com.zalvavan.jiajiabang.main;

import static com.zalvavan.jiajiabang.Backend.until;
import static com.zalvavan.jiajiabang.Backend.waitForActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalvavan.jiajiabang.Backend;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.actz.ActzDetailActivity;
import com.zalvavan.jiajiabang.bang.BangBangFragment;
import com.zalvavan.jiajiabang.bang.BangHuDongDetailActivity;
import com.zalvavan.jiajiabang.bang.BangHuoDongDetailActivity;
import com.zalvavan.jiajiabang.bang.BangInfoActivity;
import com.zalvavan.jiajiabang.invite.ApplyecoActivity;
import com.zalvavan.jiajiabang.invite.InviteNavigationActivity;
import com.zalvavan.jiajiabang.invite.InviteyyzActivity;
import com.zalvavan.jiajiabang.login.LoginActivity;
import com.zalvavan.jiajiabang.myhome.MyHomeFragment;
import com.zalvavan.jiajiabang.shops.ShopHomeActivity;
import com.zalvavan.jiajiabang.shops.ShopsDetailsActivity;
import com.zalvavan.jiajiabang.views.MyPagerGalleryView;
import com.zbar.lib.CaptureActivity;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

	private static int nextPhone = 1000;

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
	}

	private static String newPhone() {
		return "1380700" + (nextPhone++);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static <T extends Activity> T open(Class<T> type) throws Exception {
		return Robolectric.buildActivity(type, waitForActivity(type)).setup().get();
	}

	/** The bound view of a grid or list row. */
	private static View row(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The number of rows of an XListView, its header and footer aside. */
	private static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static WebView web(Activity screen) {
		return (WebView) screen.findViewById(R.id.webView);
	}

	private static String loaded(Activity screen) {
		return Shadows.shadowOf(web(screen)).getLastLoadedUrl();
	}

	/** Does what the page's button does: calls the myJsAndroid method with the arguments the page gives it. */
	private static void tapPage(WebView web, String page, String method) throws Exception {
		String html = new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8);
		Matcher call = Pattern.compile("myJsAndroid\\." + method + "\\(([^)]*)\\)").matcher(html);
		assertTrue(method + " in " + html, call.find());
		List<Object> args = new ArrayList<>();
		for (Matcher arg = Pattern.compile("'([^']*)'").matcher(call.group(1)); arg.find();) {
			args.add(arg.group(1));
		}
		bridge(web, method, args.toArray());
	}

	/** Calls a method of the page's myJsAndroid object, as the page's script would. */
	private static void bridge(WebView web, String method, Object... args) throws Exception {
		Object bridge = Shadows.shadowOf(web).getJavascriptInterface("myJsAndroid");
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.invoke(bridge, args);
				return;
			}
		}
		throw new AssertionError("no " + method);
	}

	private static View tab(HomeActivity home, int index) {
		return ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index);
	}

	private static Fragment tabFragment(HomeActivity home, int index, String tag) throws Exception {
		tab(home, index).performClick();
		until(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& home.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		return home.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static void clickPositive() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.positiveButton).performClick();
	}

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
		until(() -> app.Latitude != null);
		assertEquals("31.82", app.Latitude);
		assertEquals("117.23", app.Longitude);

		View mainHome = tabFragment(home, 0, "mainhome").getView();
		until(() -> ((GridView) mainHome.findViewById(R.id.gridView_bang)).getCount() == 2);
		Fragment bang = tabFragment(home, 1, "bang");
		until(() -> bang.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BangBangFragment
				&& f.getView() != null && ((LinearLayout) f.getView().findViewById(R.id.bang_recommend_content)).getChildCount() == 4));
		assertTrue(tabFragment(home, 2, "shops") instanceof ShopHomeActivity);
		assertTrue(tabFragment(home, 3, "myhome") instanceof MyHomeFragment);
	}

	@Test
	public void theHomePageAndWhereEachTileLeads() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		String userId = (String) server.accounts.byPhone(phone).get("userId");
		GridView tribes = (GridView) home.findViewById(R.id.gridView_bang);
		GridView goods = (GridView) home.findViewById(R.id.gridView_goods);
		GridView activities = (GridView) home.findViewById(R.id.gridView_activity);
		until(() -> tribes.getCount() == 2 && goods.getCount() == 5 && activities.getCount() == 3);
		View root = home.getWindow().getDecorView();

		// three hot posts, each opening its own
		home.findViewById(R.id.interaction2).performClick();
		Intent post = waitForActivity(BangHuDongDetailActivity.class);
		Map<String, Object> shown = server.table("topics").stream()
				.filter(p -> p.get("publishId").equals(post.getStringExtra("hudongId"))).findFirst().get();
		assertEquals(shown.get("topic"), text(root, R.id.interaction2_tv));
		assertEquals(shown.get("tribeId"), post.getStringExtra("tribeId"));

		// tribes: follow one, the next batch, open one
		assertEquals("滨湖花园业主帮", text(row(tribes, 0), R.id.shopname));
		View first = row(tribes, 0);
		int followers = Integer.parseInt(text(first, R.id.attentionNum).substring(3));
		first.findViewById(R.id.addattentionbut).performClick();
		until(() -> "围观成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("关注 " + (followers + 1), text(first, R.id.attentionNum));
		home.findViewById(R.id.changetribll).performClick();
		until(() -> text(row(tribes, 0), R.id.shopname).equals("天鹅湖宠物帮"));
		assertEquals("合肥骑行帮", text(row(tribes, 1), R.id.shopname));
		home.findViewById(R.id.changetribll).performClick();
		until(() -> text(row(tribes, 0), R.id.shopname).equals("滨湖花园业主帮"));
		assertEquals("关注 " + (followers + 1), text(row(tribes, 0), R.id.attentionNum));
		row(tribes, 1).performClick();
		Intent tribe = waitForActivity(BangInfoActivity.class);
		assertEquals("2", tribe.getStringExtra("tribeId"));
		assertEquals(userId, tribe.getStringExtra("userId"));

		// goods and tribe activities
		View noodles = row(goods, 2);
		assertEquals("牛肉面套餐", text(noodles, R.id.goodsname));
		assertEquals("￥25", text(noodles, R.id.goodsPrice));
		noodles.performClick();
		Intent goodsIntent = waitForActivity(ShopsDetailsActivity.class);
		assertEquals("2", goodsIntent.getStringExtra("shopId"));
		assertEquals("翡翠湖美食帮", goodsIntent.getStringExtra("shopname"));
		assertEquals("旧物交换日", text(row(activities, 0), R.id.topic));
		row(activities, 2).performClick();
		assertEquals("4", waitForActivity(BangHuoDongDetailActivity.class).getStringExtra("activityId"));

		// the carousel: a platform activity, an article, a project, a tribe activity
		MyPagerGalleryView carousel = (MyPagerGalleryView) home.findViewById(R.id.adgallery);
		int at = carousel.getSelectedItemPosition();
		carousel.performItemClick(null, at, 0);
		assertEquals("2", waitForActivity(ActzDetailActivity.class).getStringExtra("activityId"));
		carousel.performItemClick(null, at + 1, 0);
		Intent article = waitForActivity(WebViewActivity.class);
		assertEquals("http://203.0.113.10/ibsApp/page/fenxiang/fxz_wzxq.html?share_id=1", article.getStringExtra("url"));
		assertEquals("6", article.getStringExtra("flag"));
		carousel.performItemClick(null, at + 2, 0);
		assertEquals("http://203.0.113.10/ibsApp/page/tjz/tjzinfo.html?projectId=1", waitForActivity(WebViewActivity.class).getStringExtra("url"));
		carousel.performItemClick(null, at + 3, 0);
		assertEquals("2", waitForActivity(BangHuoDongDetailActivity.class).getStringExtra("activityId"));
	}

	@Test
	public void aGuestIsSentToLoginFromTheLoginOnlyTiles() throws Exception {
		CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
		app.user = null;
		app.startHomeActivity(Robolectric.buildActivity(LoginActivity.class).setup().get());
		Robolectric.buildService(com.zalvavan.jiajiabang.XHelperService.class,
				Shadows.shadowOf(app).getNextStartedService()).create();
		HomeActivity home = open(HomeActivity.class);
		GridView tribes = (GridView) home.findViewById(R.id.gridView_bang);
		until(() -> tribes.getCount() == 2);

		row(tribes, 0).findViewById(R.id.addattentionbut).performClick();
		assertTrue(waitForActivity(LoginActivity.class).getBooleanExtra("regApp", false));
		home.findViewById(R.id.yaoyou_ll).performClick();
		open(InviteyyzActivity.class);
		assertTrue(waitForActivity(LoginActivity.class).getBooleanExtra("regApp", false));
		home.findViewById(R.id.title_btn_left).performClick();
		assertTrue(waitForActivity(LoginActivity.class).getBooleanExtra("regApp", false));
	}

	@Test
	public void earnAtActivitiesTheListItsRulesAndTheEndOfTheList() throws Exception {
		HomeActivity home = Backend.home(newPhone(), "secret1");
		home.findViewById(R.id.huodong_ll).performClick();
		ActZActivity earn = open(ActZActivity.class);
		ListView list = (ListView) earn.findViewById(R.id.bng_list);
		until(() -> rows(list) == 3);
		View walk = row(list, 1 + list.getHeaderViewsCount());
		assertEquals("环巢湖健步走", text(walk, R.id.dnw_name));
		assertEquals("活动时间：2024-06-08 07:30 - 2099-12-31 18:00", text(walk, R.id.dnw_time));
		assertEquals("签到可赚：10帮币", text(walk, R.id.dnw_prices_text));
		walk.performClick();
		assertEquals("2", waitForActivity(ActzDetailActivity.class).getStringExtra("activityId"));

		earn.onLoadMore(); // pulled up past the last one: an empty page, nothing repeated
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, rows(list));

		earn.findViewById(R.id.title_btn_right).performClick();
		Intent rules = waitForActivity(WebViewActivity.class);
		assertEquals("活动赚攻略", rules.getStringExtra("title"));
		assertEquals("http://203.0.113.9/ibsApp/page/activity/hdz_gl.html?userId=", rules.getStringExtra("url"));
	}
}
