/*
 * Drives the shops tab, goods detail, order and payment, my orders, collection and voucher screens
 * under Robolectric against a BackendServer that setUp gets before each test. Tests seed users, 帮币
 * balances, orders, collections and vouchers through Backend.post and the server's accounts and
 * tables, walk the screens with open, row, latestPopup and fill, and then check both the screen
 * texts and the stored rows, such as an order's payStatus or a user's balance. The helpers build
 * on one another: shopsTab waits for the three shops, goodsDetail and buy go on from it, and
 * myOrders and orderPage reach one page of the orders pager and wait on it. PaidPayTask replaces
 * PayTask.pay only in the tests that list it in @Config, and settle gives late replies time after
 * each test.
 */
package com.zalvavan.jiajiabang.shops;

import static com.zalvavan.jiajiabang.Backend.addPhoto;
import static com.zalvavan.jiajiabang.Backend.fill;
import static com.zalvavan.jiajiabang.Backend.latestPopup;
import static com.zalvavan.jiajiabang.Backend.open;
import static com.zalvavan.jiajiabang.Backend.row;
import static com.zalvavan.jiajiabang.Backend.rows;
import static com.zalvavan.jiajiabang.Backend.text;
import static com.zalvavan.jiajiabang.Backend.until;
import static com.zalvavan.jiajiabang.Backend.userId;
import static com.zalvavan.jiajiabang.Backend.waitForActivity;
import static com.zalvavan.jiajiabang.Backend.waitForAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TabHost;

import com.alipay.sdk.app.PayTask;
import com.zalvavan.jiajiabang.Backend;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.entity.GoodsEntity;
import com.zalvavan.jiajiabang.goods.GoodCommentActivity;
import com.zalvavan.jiajiabang.goods.MyOrderManagerActivity;
import com.zalvavan.jiajiabang.goods.MyOrderManagerFragment;
import com.zalvavan.jiajiabang.goods.OrderCancelInfoActivity;
import com.zalvavan.jiajiabang.goods.OrderManagerActivity;
import com.zalvavan.jiajiabang.main.BanniGActivity;
import com.zalvavan.jiajiabang.main.CommitOrderActivity;
import com.zalvavan.jiajiabang.main.HomeActivity;
import com.zalvavan.jiajiabang.main.PayOrderActivity;
import com.zalvavan.jiajiabang.main.PaySuccessActivity;
import com.zalvavan.jiajiabang.main.ShopDetailActivity;
import com.zalvavan.jiajiabang.main.VouCherActivity;
import com.zalvavan.jiajiabang.main.VoucherDiscussActivity;
import com.zalvavan.jiajiabang.main.VoucherDiscussListActivity;
import com.zalvavan.jiajiabang.myhome.MyCollectActivity;
import com.zalvavan.jiajiabang.person.PersonManagerActivity;
import com.zalvavan.jiajiabang.views.TitleBarView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** The shop, order, payment, collection and voucher jobs through the real screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

	/** Test code alone makes the Alipay stand-in answer paid, for the tests that name it in @Config. */
	@Implements(PayTask.class)
	public static class PaidPayTask {
		@Implementation
		protected String pay(String orderInfo) {
			// Echoes orderInfo inside a result string whose resultStatus is 9000, the same result
			// code that order() writes for a paid order.
			return "resultStatus={9000};memo={};result={" + orderInfo + "}";
		}
	}


	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// Each test starts from the server returned here; the helpers below read its tables and
		// accounts.
		server = Backend.start();
	}

	/** Lets the replies still on their way (pages that load beside the one shown) arrive before the next test. */
	@After
	public void settle() throws Exception {
		// The deadline is fixed once, before the wait, so every test ends with 300 ms spent inside
		// until.
		long end = System.currentTimeMillis() + 300;
		until(() -> System.currentTimeMillis() > end);
	}

	private static String newPhone() {
		// The prefix differs from the one FeedsJobsTest uses, and the suffix comes from
		// Backend.next under this class's own key.
		return "1380900" + Backend.next("shopjobs.phone", 1000);
	}


	/** The address a web view loaded last. */
	private static String loaded(View webView) {
		// Robolectric's WebView shadow records the last address passed to loadUrl; the tests hand
		// it to Backend.readPage to check the page text.
		return Shadows.shadowOf((WebView) webView).getLastLoadedUrl();
	}

	/** The user's 帮币 balance, as plain as it reads. */
	private String coins(String phone) {
		// stripTrailingZeros followed by toPlainString turns 20.00 into 2E+1 and then prints it as
		// 20, so balances compare as plain strings.
		return server.accounts.coins(userId(phone)).stripTrailingZeros().toPlainString();
	}

	/** The shops tab of the home screen, once its first list has come. */
	private static View shopsTab(HomeActivity home) throws Exception {
		TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
		// Tab 2 is clicked as a user would; the shops fragment is created and given its view only
		// afterwards, so both are waited for.
		tabs.getTabWidget().getChildTabViewAt(2).performClick();
		until(() -> home.getSupportFragmentManager().findFragmentByTag("shops") != null
				&& home.getSupportFragmentManager().findFragmentByTag("shops").getView() != null);
		View root = home.getSupportFragmentManager().findFragmentByTag("shops").getView();
		// The seeded data has three shops, and the helper returns only once all three rows are
		// there.
		until(() -> rows((ListView) root.findViewById(R.id.shops_list)) == 3);
		return root;
	}

	private static List<String> shopNames(ListView shops) {
		List<String> names = new ArrayList<>();
		// Reads the names in row order, which lets a test compare the whole sort order at once.
		for (int i = 0; i < rows(shops); i++) {
			names.add(text(row(shops, i), R.id.shopname));
		}
		return names;
	}

	/** The detail screen of a goods of a shop in the shops tab, once both of its pages have loaded. */
	private static ShopsDetailsActivity goodsDetail(HomeActivity home, int shop, int goods) throws Exception {
		ListView shops = (ListView) shopsTab(home).findViewById(R.id.shops_list);
		((ViewGroup) row(shops, shop).findViewById(R.id.goodsll)).getChildAt(goods).performClick();
		// The helper taps the goods-th child of the shop row's goods strip. The screen is ready
		// only once the 帮币 count and the shop address both have text, one from each of its two
		// pages.
		ShopsDetailsActivity detail = open(ShopsDetailsActivity.class);
		until(() -> text(detail.getWindow().getDecorView(), R.id.count).length() > 0
				&& text(detail.getWindow().getDecorView(), R.id.shopAddress).length() > 0);
		return detail;
	}

	/** The order screen that 立即购买 opens, once the usable 帮币 have come. */
	private static ShopsBuyActivity buy(ShopsDetailsActivity detail) throws Exception {
		detail.findViewById(R.id.gobuy).performClick();
		ShopsBuyActivity buy = open(ShopsBuyActivity.class);
		// The order screen fetches the usable 帮币 after it opens; countv2 having text is the sign
		// that it is ready.
		until(() -> text(buy.getWindow().getDecorView(), R.id.countv2).length() > 0);
		return buy;
	}

	/** The page of a pager that shows, once it has its view. */
	private static <T extends Fragment> T page(FragmentActivity screen, Class<T> type, Predicate<Fragment> which) throws Exception {
		Object[] page = new Object[1];
		// Each check scans every fragment and keeps the last one that has the type, passes which
		// and already has a view; a match found on an earlier check stays in the one-element
		// array.
		until(() -> {
			for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
				page[0] = type.isInstance(fragment) && which.test(fragment) && fragment.getView() != null ? fragment : page[0];
			}
			return page[0] != null;
		});
		return type.cast(page[0]);
	}

	/** 我的购 from the person centre, which the shops tab's title opens. */
	private static MyOrderManagerActivity myOrders(HomeActivity home) throws Exception {
		shopsTab(home).findViewById(R.id.title_btn_left).performClick();
		// title_btn_left of the shops tab opens the person centre, where grid item 6 opens
		// MyOrderManagerActivity.
		PersonManagerActivity person = open(PersonManagerActivity.class);
		((GridView) person.findViewById(R.id.gridView1)).performItemClick(null, 6, 6);
		return open(MyOrderManagerActivity.class);
	}

	/**
	 * The order list of one of the five pages of 我的购 (tab 1 to 5), once it shows the given number of orders;
	 * pulled down first where the page was made before the orders changed.
	 */
	private static ListView orderPage(MyOrderManagerActivity orders, int tab, int count, boolean pull) throws Exception {
		int[] tabs = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5 };
		((RadioButton) orders.findViewById(tabs[tab - 1])).setChecked(true);
		// Tab numbers 1 to 5 map to tab1 to tab5, and the page is matched by its payStatus
		// argument, which is the tab number as a string: tab 3 finds the page with payStatus "3".
		MyOrderManagerFragment page = page(orders, MyOrderManagerFragment.class,
				f -> String.valueOf(tab).equals(f.getArguments().getString("payStatus")));
		if (pull) {
			page.onRefresh();
		}
		ListView list = (ListView) page.getView().findViewById(R.id.bng_goods_list);
		View none = page.getView().findViewById(R.id.noDataView);
		// An empty page passes only once its noDataView shows, so a count of 0 is not met by a
		// list that has simply not loaded yet.
		until(() -> rows(list) == count && (count > 0 || none.getVisibility() == View.VISIBLE));
		return list;
	}

	/** An order made the way the app makes it: created, then paid in cash (isBb 0) unless unpaid. */
	private String order(String userId, String goodsId, boolean paid) throws Exception {
		Map<String, Object> goods = server.table("goods").stream().filter(g -> g.get("goodsId").equals(goodsId)).findFirst().get();
		// The order is created through saveGoodsOrderFormInfo, and the last row of the orders
		// table is taken as the new one, so no other order may be added in between.
		Backend.post("saveGoodsOrderFormInfo", "shopId", (String) goods.get("shopId"), "goodsId", goodsId, "userId", userId);
		Map<String, Object> order = server.table("orders").get(server.table("orders").size() - 1);
		String orderNum = (String) order.get("orderNum");
		if (paid) {
			// A paid order is paid at its full goods price with no 帮币 (buyBbTotal 0), and then the
			// payment result is written with code 9000.
			Backend.post("payGoodsOrderForm", "orderNum", orderNum, "payMoney", (String) goods.get("goodsPrice"), "isBb", "0",
					"buyBbTotal", "0", "leaveWords", "", "userId", userId, "payType", "3");
			Backend.post("writePayInfoIntoMySql", "orderNum", orderNum, "payflag", "3", "totalfee", (String) goods.get("goodsPrice"),
					"resultCode", "9000", "sellerId", "", "partner", "");
		}
		return orderNum;
	}

	private Map<String, Object> stored(String orderNum) {
		// get() fails the test when no order has the number.
		return server.table("orders").stream().filter(o -> o.get("orderNum").equals(orderNum)).findFirst().get();
	}

	// ---- job 23: the shops tab ----

	@Test
	public void browseTheShopsNearestFirstByCategoryAndName() throws Exception {
		// The location is set as a system property and cleared in finally, so later tests run
		// without it.
		System.setProperty("jiajiabang.location", "31.8100,117.2200"); // 1.1 km south of the pet shop
		try {
			HomeActivity home = Backend.home(newPhone(), "secret1");
			View tab = shopsTab(home);
			ListView shops = (ListView) tab.findViewById(R.id.shops_list);
			// The first order lists all three shops; the second goods of the first shop is 家电清洗.
			assertEquals(List.of("滨湖花园业主帮", "翡翠湖美食帮", "天鹅湖宠物帮"), shopNames(shops));
			assertEquals("家电清洗", text(((ViewGroup) row(shops, 0).findViewById(R.id.goodsll)).getChildAt(1), R.id.goodsname));

			tab.findViewById(R.id.title_btn_right).performClick();
			latestPopup().findViewById(R.id.zuijin).performClick(); // 最近
			// 最近 sorts by distance, which puts the pet shop first at 1.1km.
			until(() -> rows(shops) == 3 && text(row(shops, 0), R.id.shopname).equals("天鹅湖宠物帮"));
			assertEquals("1.1km", text(row(shops, 0), R.id.distance));

			tab.findViewById(R.id.title_btn_right).performClick();
			GridView categories = (GridView) latestPopup().findViewById(R.id.shopgategorylist);
			until(() -> categories.getAdapter().getCount() == 5);
			// The popup's category grid loads five entries; entry 2, 美食餐饮, leaves only the food
			// shop.
			assertEquals("美食餐饮", text(categories.getAdapter().getView(2, null, categories), R.id.tribename));
			categories.getAdapter().getView(2, null, categories).performClick();
			until(() -> rows(shops) == 1);
			assertEquals("翡翠湖美食帮", text(row(shops, 0), R.id.shopname));

			tab.findViewById(R.id.title_btn_right).performClick();
			GridView again = (GridView) latestPopup().findViewById(R.id.shopgategorylist);
			until(() -> again.getAdapter().getCount() == 5);
			// The same popup is opened again, and entry 0 brings back all three shops.
			again.getAdapter().getView(0, null, again).performClick(); // 全部
			until(() -> rows(shops) == 3);
			((EditText) tab.findViewById(R.id.searchButton)).setText("宠物");
			// The search field filters as it is typed in, with no button; 宠物 matches one shop.
			until(() -> rows(shops) == 1);
			assertEquals("天鹅湖宠物帮", text(row(shops, 0), R.id.shopname));
		} finally {
			System.clearProperty("jiajiabang.location");
		}

		ShopCategoryActivity grid = Robolectric.buildActivity(ShopCategoryActivity.class).setup().get();
		GridView all = (GridView) grid.findViewById(R.id.shopgategorylist);
		// ShopCategoryActivity's own grid holds four categories, one fewer than the popup, with
		// 家政服务 first.
		until(() -> all.getAdapter().getCount() == 4);
		assertEquals("家政服务", text(all.getAdapter().getView(0, null, all), R.id.tribename));
	}

	@Test
	public void aSearchTypedOnWhileTheFirstIsPendingShowsTheLastText() throws Exception {
		View tab = shopsTab(Backend.home(newPhone(), "secret1"));
		ListView shops = (ListView) tab.findViewById(R.id.shops_list);
		((EditText) tab.findViewById(R.id.searchButton)).setText("湖");
		((EditText) tab.findViewById(R.id.searchButton)).setText("宠物");
		// 湖 is in all three shop names and would leave three rows, so a single row shows that the
		// later text, 宠物, decided the list.
		until(() -> rows(shops) == 1);
		assertEquals("天鹅湖宠物帮", text(row(shops, 0), R.id.shopname));
	}

	// ---- job 24: goods detail and comments ----

	@Test
	public void goodsDetailLikeCollectAndReportAComment() throws Exception {
		HomeActivity home = Backend.home(newPhone(), "secret1");
		ShopsDetailsActivity detail = goodsDetail(home, 0, 0);
		View root = detail.getWindow().getDecorView();
		assertEquals("两小时深度保洁", text(root, R.id.goodstitle));
		// The first goods allows 10 帮币 and has no likes yet.
		assertEquals("可以使用帮币10.00", text(root, R.id.count));
		assertEquals("物业", text(root, R.id.tag1));
		assertEquals("合肥市滨湖区徽州大道1号", text(root, R.id.shopAddress));
		assertEquals("0", text(root, R.id.likenum));

		root.findViewById(R.id.shoplove).performClick();
		// 喜欢 toggles: the first tap raises the count to 1, and the second takes the like back to
		// 0.
		until(() -> text(root, R.id.likenum).equals("1"));
		assertEquals("您喜欢了该商品", ShadowToast.getTextOfLatestToast());
		root.findViewById(R.id.shoplove).performClick();
		until(() -> text(root, R.id.likenum).equals("0"));
		root.findViewById(R.id.shoucang).performClick();
		assertEquals("收藏成功", waitForAlert());
		root.findViewById(R.id.shoucang).performClick();
		// 收藏 does not toggle; a second tap is refused with an alert.
		assertEquals("您已经收藏过了", waitForAlert());

		((TitleBarView) detail.findViewById(R.id.title_bar)).getTitleRight().performClick(); // 评论
		// The title bar's right button switches to the comments page, found as the
		// ShopCommentFragment that has a view.
		ListView comments = (ListView) page(detail, ShopCommentFragment.class, f -> true).getView().findViewById(R.id.shopcommentlv);
		until(() -> rows(comments) == 2);
		assertEquals("准时到，就是时间有点紧。", text(row(comments, 0), R.id.content));
		View answered = row(comments, 1);
		assertEquals("张阿姨", text(answered, R.id.nickname));
		// The second comment carries a shop reply, shown as the first child of ll_huifu.
		assertEquals("谢谢您的认可，欢迎再次预约。", text(((ViewGroup) answered.findViewById(R.id.ll_huifu)).getChildAt(0), R.id.content));

		row(comments, 0).findViewById(R.id.jubao).performClick();
		View report = latestPopup();
		((EditText) report.findViewById(R.id.huifu_content)).setText("与事实不符");
		report.findViewById(R.id.save).performClick();
		assertEquals("举报成功", waitForAlert());
		// Reporting the first comment stores a report with objectType 3 and objectId 2.
		assertTrue(server.table("reports").stream().anyMatch(r -> r.get("objectType").equals("3") && r.get("objectId").equals("2")));
	}

	// ---- job 25: order and pay ----

	@Test
	public void orderAndPayByAlipayWhichAnswersUnpaid() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		// 20 帮币 are credited. The goods costs 99 in all and allows 10 帮币, so the cash part shown
		// is 99 - 10 = 89.
		server.accounts.addCoins(userId(phone), new BigDecimal("20"), "充值");
		ShopsBuyActivity buy = buy(goodsDetail(home, 0, 0));
		View root = buy.getWindow().getDecorView();
		assertEquals("¥20.00帮币", text(root, R.id.mybanlance));
		assertEquals("帮币10.00", text(root, R.id.countv2));
		assertEquals("¥89.00", text(root, R.id.buyprice));

		buy.findViewById(R.id.alipay).performClick();
		fill(buy, R.id.liuyan, "周六上午");
		buy.findViewById(R.id.buybutton).performClick();
		until(buy::isFinishing);
		// Without PaidPayTask the payment reply makes the screen finish with 您取消了支付.
		assertEquals("您取消了支付", ShadowToast.getTextOfLatestToast());
		Map<String, Object> order = server.table("orders").stream().filter(o -> o.get("userId").equals(userId(phone))).findFirst().get();
		// The order keeps the message and the unpaid status, and the balance stays at 20, so no 帮币
		// are taken.
		assertEquals("6", order.get("payStatus")); // unpaid
		assertEquals("周六上午", order.get("leaveWords"));
		assertEquals("20", coins(phone));
	}

	@Test
	@Config(shadows = PaidPayTask.class)
	public void alipaySetToPaidByTheTestLeadsToThePaidPageAndTheOrder() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		server.accounts.addCoins(userId(phone), new BigDecimal("20"), "充值");
		ShopsBuyActivity buy = buy(goodsDetail(home, 0, 0));
		buy.findViewById(R.id.alipay).performClick();
		buy.findViewById(R.id.buybutton).performClick();
		ShopsPaySucActivity paid = open(ShopsPaySucActivity.class);
		Map<String, Object> order = server.table("orders").stream().filter(o -> o.get("userId").equals(userId(phone))).findFirst().get();
		// With PaidPayTask the paid page shows the order number and 99 in all.
		assertEquals(order.get("orderNum"), text(paid.getWindow().getDecorView(), R.id.orderNumbertv));
		assertEquals("99", text(paid.getWindow().getDecorView(), R.id.payprice));
		assertEquals("1", order.get("payStatus"));
		// The order is marked paid, and 10 of the 20 帮币 have been spent.
		assertEquals("10", coins(phone));

		paid.findViewById(R.id.lookorder).performClick();
		MyOrderManagerActivity orders = open(MyOrderManagerActivity.class);
		// The paged list is reached without a pull; tab 3 holds the one paid order, still to be
		// consumed, with its 10 帮币 shown.
		ListView unused = orderPage(orders, 3, 1, false);
		assertEquals("待消费", text(row(unused, 0), R.id.om_status));
		assertEquals("使用了10.00帮币", text(row(unused, 0), R.id.order_usebangbi));
		assertEquals(12 + 2, text(row(unused, 0), R.id.om_check_code).length());
	}

	@Test
	public void aBalanceTooLowForThe帮币AskedIsRefusedAndCashWithoutThemPasses() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		server.accounts.addCoins(userId(phone), new BigDecimal("3"), "充值");
		// 家电清洗 asks 5 帮币 toward its 60, but the user holds only 3.
		ShopsBuyActivity buy = buy(goodsDetail(home, 0, 1)); // 家电清洗: 5 帮币 of 60
		buy.findViewById(R.id.xianjinpay).performClick();
		buy.findViewById(R.id.buybutton).performClick();
		// Paying in cash while still using the 帮币 is refused, and the balance stays at 3.
		assertEquals("帮币余额不足，请先充值", waitForAlert());
		assertEquals("3", coins(phone));

		buy.findViewById(R.id.shopbuybut).performClick(); // no 帮币
		// shopbuybut drops the 帮币, so the price shown is the full 60.00.
		assertEquals("¥60.00", text(buy.getWindow().getDecorView(), R.id.buyprice));
		buy.findViewById(R.id.buybutton).performClick();
		open(ShopsPaySucActivity.class);
		Map<String, Object> order = server.table("orders").stream().filter(o -> o.get("userId").equals(userId(phone))).findFirst().get();
		assertEquals("1", order.get("payStatus"));
		assertEquals("3", order.get("payType"));
		// The cash payment passes with payType 3 and leaves the balance at 3.
		assertEquals("3", coins(phone));
	}

	// ---- job 26: my orders ----

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void myOrdersPagesConfirmAReceiptAndRateItWithAPhoto() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		// Three orders: goods 2 unpaid, goods 1 paid, and goods 3 paid and then set to payStatus 2
		// on the server.
		String unpaid = order(userId(phone), "2", false);
		order(userId(phone), "1", true);
		String shipped = order(userId(phone), "3", true);
		stored(shipped).put("payStatus", "2"); // the shop sends it

		MyOrderManagerActivity orders = myOrders(home);
		// Page 1 holds all three orders, page 2 only the unpaid one, and page 3 the two paid ones,
		// with the shipped one in row 0.
		orderPage(orders, 1, 3, false);
		ListView toPay = orderPage(orders, 2, 1, false);
		assertEquals(unpaid, text(row(toPay, 0), R.id.om_ordernum));
		assertEquals("去支付", text(row(toPay, 0), R.id.order_queren_but));
		ListView toUse = orderPage(orders, 3, 2, false);
		assertEquals("已发货", text(row(toUse, 0), R.id.om_status));
		assertEquals("待消费", text(row(toUse, 1), R.id.om_status));

		row(toUse, 0).findViewById(R.id.order_queren_but).performClick(); // 确定收货
		assertEquals("确认成功", waitForAlert());
		// Confirming receipt takes the shipped order off page 3, leaving one row there.
		until(() -> rows(toUse) == 1);
		// Page 4 is pulled down so that the order just confirmed appears there as complete.
		ListView toRate = orderPage(orders, 4, 1, true);
		assertEquals("交易完成", text(row(toRate, 0), R.id.om_status));
		row(toRate, 0).findViewById(R.id.order_comment_but).performClick();
		GoodCommentActivity rate = open(GoodCommentActivity.class);
		assertEquals("牛肉面套餐", text(rate.getWindow().getDecorView(), R.id.tv_goodname));
		((RatingBar) rate.findViewById(R.id.goods_comment_ratingBar)).setRating(4);
		fill(rate, R.id.edit_goodcomment, "面很筋道");
		// The photo is added through Backend.addPhoto, which works on the rating screen's own
		// grid.
		addPhoto(rate, (GridView) rate.findViewById(R.id.pic_layout));
		rate.findViewById(R.id.submitbtn).performClick();
		until(rate::isFinishing);
		// The newest goodsComments row is taken as this rating; it holds the text, the 4 stars and
		// an uploaded image name.
		Map<String, Object> comment = server.table("goodsComments").get(server.table("goodsComments").size() - 1);
		assertEquals("面很筋道", comment.get("content"));
		assertEquals("4", comment.get("starNum"));
		assertTrue(((List<?>) comment.get("images")).get(0).toString().startsWith("Message/"));
		// Once rated, the order leaves page 4, which shows as empty after a pull.
		orderPage(orders, 4, 0, true);
	}

	@Test
	public void anOrderOpensItsGoodsUnderTheGoodsTitle() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		stored(order(userId(phone), "1", true)).put("leaveWords", "周六上午");
		// om_mid on the order row opens the goods detail; the test checks the intent's GoodsEntity
		// without building that screen.
		row(orderPage(myOrders(home), 1, 1, false), 0).findViewById(R.id.om_mid).performClick();
		GoodsEntity goods = (GoodsEntity) waitForActivity(ShopsDetailsActivity.class).getSerializableExtra("GoodsEntity");
		assertEquals("两小时深度保洁", goods.getGoodsTitle());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void askARefundWithAPhotoAndFollowIt() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		String orderNum = order(userId(phone), "1", true);
		// Two paid orders; page 3 lists the newer one first, so the goods 1 order is row 1.
		order(userId(phone), "2", true);

		MyOrderManagerActivity orders = myOrders(home);
		ListView toUse = orderPage(orders, 3, 2, false);
		row(toUse, 1).findViewById(R.id.order_queren_but).performClick(); // 申请退款
		View refund = latestPopup();
		((EditText) refund.findViewById(R.id.huifu_content)).setText("临时有事去不了");
		// The refund popup is taken over by orders, which is passed as the host for adding its
		// photo.
		addPhoto(orders, (GridView) refund.findViewById(R.id.pic_layout));
		refund.findViewById(R.id.save).performClick();
		until(() -> rows(toUse) == 1);
		// After the request the order holds payStatus 11 and leaves page 3.
		assertEquals("11", stored(orderNum).get("payStatus"));

		ListView refunds = orderPage(orders, 5, 1, false);
		// Page 5 lists the refund, and its detail shows the order's goods, payment type, phone and
		// reason.
		assertEquals("退款中", text(row(refunds, 0), R.id.om_status));
		row(refunds, 0).findViewById(R.id.order_queren_but).performClick(); // 退款详情
		OrderCancelInfoActivity info = open(OrderCancelInfoActivity.class);
		View root = info.getWindow().getDecorView();
		until(() -> text(root, R.id.order_code).equals(orderNum));
		assertEquals("家政保洁", text(root, R.id.goodname));
		assertEquals("现金支付", text(root, R.id.pay_type));
		assertEquals("055160000001", text(root, R.id.tel));
		assertEquals("临时有事去不了", text(root, R.id.notes));
		// The newest refunds row holds the uploaded image name.
		Map<String, Object> asked = server.table("refunds").get(server.table("refunds").size() - 1);
		assertTrue(((List<?>) asked.get("images")).get(0).toString().startsWith("Message/"));
	}

	@Test
	public void cancellingAnOrderGivesItsHeld帮币BackAndThenItCanBeDeleted() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		// 20 帮币 are credited, and then an unpaid order is created for the goods that allows 10.
		server.accounts.addCoins(userId(phone), new BigDecimal("20"), "充值");
		String orderNum = order(userId(phone), "1", false);
		// the Alipay app was left with the 帮币 held
		Backend.post("payGoodsOrderForm", "orderNum", orderNum, "payMoney", "89", "isBb", "1", "buyBbTotal", "10",
				"leaveWords", "", "userId", userId(phone), "payType", "1");
		// The payment request with isBb 1 holds 10 帮币 on the unpaid order, leaving 10.
		assertEquals("10", coins(phone));

		MyOrderManagerActivity orders = myOrders(home);
		ListView toPay = orderPage(orders, 2, 1, false);
		assertEquals("使用了10.00帮币", text(row(toPay, 0), R.id.order_usebangbi));
		row(toPay, 0).findViewById(R.id.order_cancel_but).performClick();
		assertEquals("取消成功", waitForAlert());
		until(() -> rows(toPay) == 0);
		// Cancelling gives back the 10 held, so the balance returns to 20.
		assertEquals("20", coins(phone));

		// Page 1 is pulled down to list the cancelled order.
		ListView all = orderPage(orders, 1, 1, true);
		assertEquals("已取消", text(row(all, 0), R.id.om_status));
		// The 编辑 action puts the list into delete mode; the row's delete box is checked, and then
		// the screen's delete bar is pressed.
		orders.findViewById(R.id.action).performClick(); // 编辑
		View cancelled = row(all, 0);
		cancelled.findViewById(R.id.delete).performClick();
		((ViewGroup) all.getParent()).getRootView().findViewById(R.id.delete_view).findViewById(R.id.delete).performClick();
		until(() -> rows(all) == 0);
		// The order leaves the list, but the server keeps it and marks it with a deleted key.
		assertTrue(stored(orderNum).containsKey("deleted"));
	}

	@Test
	public void aRefundForAnUnpaidOrderIsRefused() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		String orderNum = order(userId(phone), "1", false);
		MyOrderManagerActivity orders = myOrders(home);
		View unpaid = row(orderPage(orders, 1, 1, false), 0);
		assertEquals("去支付", text(unpaid, R.id.order_queren_but));
		assertEquals("取消订单", text(unpaid, R.id.order_cancel_but));

		// The refund endpoint is called directly with the unpaid order's id, since its row offers
		// only 去支付 and 取消订单.
		String reply = Backend.post("refund/refundApply", "orderid", (String) stored(orderNum).get("orderId"), "reason", "不想要了",
				"images", "");
		// The reply carries code 20005 and its message, and payStatus stays at 6.
		assertTrue(reply, reply.contains("\"code\":20005") && reply.contains("订单未付款，不能退款"));
		assertEquals("6", stored(orderNum).get("payStatus"));
		// Page 5, the refunds, stays empty.
		orderPage(orders, 5, 0, false);
	}

	// ---- job 27: my collection ----

	@Test
	public void myCollectionShowsTheCollectedGoodsOpensAndDeletesThem() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		// Goods 3 and goods 5 are collected with type 3; the later one, goods 5, is row 0.
		Backend.post("addMyCollect", "userId", userId(phone), "type", "3", "objectId", "3");
		Backend.post("addMyCollect", "userId", userId(phone), "type", "3", "objectId", "5");
		shopsTab(home).findViewById(R.id.title_btn_left).performClick();
		PersonManagerActivity person = open(PersonManagerActivity.class);
		((GridView) person.findViewById(R.id.gridView1)).performItemClick(null, 9, 9);
		// Grid item 9 of the person centre opens MyCollectActivity.
		MyCollectActivity collect = open(MyCollectActivity.class);
		collect.findViewById(R.id.action).performClick(); // 分类
		// The 分类 popup's mygoods entry switches the list to the collected goods.
		latestPopup().findViewById(R.id.mygoods).performClick();
		ListView list = (ListView) collect.findViewById(R.id.mycollect_list);
		until(() -> rows(list) == 2);
		View newest = row(list, 0);
		assertEquals("宠物洗澡", text(newest, R.id.goodsname));
		assertEquals("天鹅湖宠物帮", text(newest, R.id.shopname));
		assertEquals("￥45", text(newest, R.id.goodsprice));

		newest.performClick();
		Intent detail = waitForActivity(ShopsDetailsActivity.class);
		// Tapping a row opens the goods detail with its goods and its shop id in the intent.
		assertEquals("5", ((GoodsEntity) detail.getSerializableExtra("GoodsEntity")).getGoodsId());
		assertEquals("3", detail.getStringExtra("shopId"));

		// A long press enters selection mode; the row is built again to reach its check box, and
		// delete then leaves only the other goods.
		newest.performLongClick();
		View selected = row(list, 0);
		selected.findViewById(R.id.check).performClick();
		collect.findViewById(R.id.delete).performClick();
		until(() -> rows(list) == 1);
		assertEquals("牛肉面套餐", text(row(list, 0), R.id.goodsname));
	}

	// ---- job 28: the old 帮你购 tab and the voucher chain ----

	/** 个人中心 → 我的订单 → the voucher tab: its list. */
	private static ListView myVouchers() throws Exception {
		PersonManagerActivity centre = Robolectric.buildActivity(PersonManagerActivity.class).setup().get();
		GridView entries = (GridView) centre.findViewById(R.id.gridView1);
		// Entry 16 of the person centre grid is checked to read 我的订单 before it is clicked.
		assertEquals("我的订单", text(entries.getAdapter().getView(16, null, entries), R.id.person_textView));
		entries.performItemClick(null, 16, 16);
		OrderManagerActivity mine = open(OrderManagerActivity.class);
		((RadioButton) mine.findViewById(R.id.bng_goods_voucher_voucher)).setChecked(true);
		return (ListView) mine.findViewById(R.id.bng_voucher_list);
	}

	@Test
	public void buyVouchersFromTheShopDetailAndReturnOne() throws Exception {
		String phone = newPhone();
		Backend.home(phone, "secret1");
		server.accounts.addCoins(userId(phone), new BigDecimal("100"), "充值");
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// BanniGActivity is added as a fragment to a bare FragmentActivity and committed at once
		// with commitNow.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new BanniGActivity()).commitNow();
		((RadioButton) host.findViewById(R.id.bng_shopinfo)).setChecked(true); // 商家资讯: the merchant list
		until(() -> host.findViewById(R.id.webView) != null); // its page of the pager, once laid out
		// The merchant page lists the three shops in this order.
		String merchants = Backend.readPage(loaded(host.findViewById(R.id.webView)));
		assertTrue(merchants, merchants.matches("(?s).*>滨湖花园业主帮</a>.*>翡翠湖美食帮</a>.*>天鹅湖宠物帮</a>.*"));
		((RadioButton) host.findViewById(R.id.bng_voucher)).setChecked(true); // 代金券
		// The voucher page lists two shops; row 1 is the food shop, with one more voucher beyond
		// the one shown.
		until(() -> host.findViewById(R.id.bng_voucher_list) != null && rows((ListView) host.findViewById(R.id.bng_voucher_list)) == 2);
		ListView shops = (ListView) host.findViewById(R.id.bng_voucher_list);
		View food = row(shops, 1);
		assertEquals("查看其它1个代金券", text(food, R.id.voucherNumber));
		food.findViewById(R.id.shop_detail).performClick();

		ShopDetailActivity shop = open(ShopDetailActivity.class);
		View root = shop.getWindow().getDecorView();
		until(() -> text(root, R.id.shop_detail_name).equals("翡翠湖美食帮"));
		assertTrue(Backend.readPage(loaded(root.findViewById(R.id.shop_detail_description))).contains("<p>翡翠湖周边的好吃的都在这里。</p>"));
		// The shop detail lists its three vouchers and two discussions.
		assertEquals("代金券(3)", text(root, R.id.shop_detail_vouchernum));
		ViewGroup vouchers = (ViewGroup) root.findViewById(R.id.shop_detail_voucherlist);
		assertEquals(3, vouchers.getChildCount());
		assertEquals(2, ((ViewGroup) root.findViewById(R.id.shop_detail_discusslist)).getChildCount());
		vouchers.getChildAt(0).findViewById(R.id.shop_detail_voucher_id).performClick();

		VouCherActivity voucher = open(VouCherActivity.class);
		View detail = voucher.getWindow().getDecorView();
		// The first voucher costs 45.00 and has three ratings; 加载更多 opens their full list of
		// three.
		until(() -> text(detail, R.id.voucher_detail_goodsName).equals("50元代金券"));
		assertEquals("￥:45.00", text(detail, R.id.voucher_detail_goodsPrice));
		assertEquals("3人评价", text(detail, R.id.voucher_detail_peoplenum2));
		assertTrue(Backend.readPage(loaded(detail.findViewById(R.id.voucher_detail_webview))).contains("<p>全场通用，周末可用。</p>"));
		voucher.findViewById(R.id.load_more_comment).performClick();
		VoucherDiscussListActivity all = open(VoucherDiscussListActivity.class);
		until(() -> rows((ListView) all.findViewById(R.id.voucher_discuss_list)) == 3);

		voucher.findViewById(R.id.voucher_detail_buyNow).performClick();
		CommitOrderActivity commit = open(CommitOrderActivity.class);
		commit.findViewById(R.id.commit_order_jia).performClick();
		// One tap on 加 makes two vouchers at 45.00 each, giving a sum of 90.00.
		assertEquals("90.00", text(commit.getWindow().getDecorView(), R.id.commit_order_sumprice));
		commit.findViewById(R.id.commit_order).performClick();
		PayOrderActivity pay = open(PayOrderActivity.class);
		pay.findViewById(R.id.pay).performClick();
		waitForActivity(PaySuccessActivity.class);
		// Paying 90 out of 100 leaves 10.
		assertEquals("10", coins(phone));

		ListView bought = myVouchers();
		// Both vouchers bought are listed as unused.
		until(() -> rows(bought) == 2);
		View first = row(bought, 0);
		assertEquals("未使用", text(first, R.id.om_status1));
		first.findViewById(R.id.om_status2).performClick();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 确定
		until(() -> "退款成功!".equals(ShadowToast.getTextOfLatestToast()));
		// Returning one voucher refunds its 45, so 10 + 45 = 55.
		assertEquals("55", coins(phone));
		assertEquals("已退款", text(row(bought, 0), R.id.om_status1)); // bound again, as after a scroll
	}

	@Test
	public void aUsedVoucherOpensItsReview() throws Exception {
		String phone = newPhone();
		Backend.home(phone, "secret1");
		server.accounts.addCoins(userId(phone), new BigDecimal("50"), "充值");
		Backend.post("", "goodsId", "101", "goodsPrice", "45", "userId", userId(phone));
		// The post adds a myVouchers row for goods 101 and this user; the test finds that row and
		// marks it used.
		Map<String, Object> bought = server.table("myVouchers").stream().filter(v -> v.get("userId").equals(userId(phone)))
				.findFirst().get();
		bought.put("status", "1"); // used at the shop

		ListView vouchers = myVouchers();
		until(() -> rows(vouchers) == 1);
		View used = row(vouchers, 0);
		assertEquals("已使用", text(used, R.id.om_status1));
		// A used voucher reads 已使用, and its button offers 去评价.
		assertEquals("去评价", text(used, R.id.om_status2));
		used.findViewById(R.id.om_status2).performClick();
		Intent review = waitForActivity(VoucherDiscussActivity.class);
		assertEquals("50元代金券", review.getStringExtra("goodsName"));
		assertEquals("45", review.getStringExtra("goodsPrice"));
		// The review intent carries the voucher's name, its price and its stored voucher number.
		assertEquals(bought.get("voucherNum"), review.getStringExtra("voucherId"));
	}

	@Test
	public void aVoucherBeyondTheBalanceIsRefused() throws Exception {
		String phone = newPhone();
		Backend.home(phone, "secret1");
		server.accounts.addCoins(userId(phone), new BigDecimal("40"), "充值");
		// PayOrderActivity is built straight from an intent asking 45.00 of a user who holds 40.
		PayOrderActivity pay = Robolectric.buildActivity(PayOrderActivity.class, new Intent().putExtra("goodsName", "50元代金券")
				.putExtra("sumPrice", "45.00").putExtra("userId", userId(phone)).putExtra("goodsId", "101").putExtra("shopId", "2"))
				.setup().get();
		pay.findViewById(R.id.pay).performClick();
		assertEquals("余额不足，请先充值", waitForAlert());
		assertEquals("40", coins(phone));
		// The payment is refused, the balance stays at 40 and no voucher row is stored.
		assertFalse(server.table("myVouchers").stream().anyMatch(v -> v.get("userId").equals(userId(phone))));
	}

	@Test
	public void rateAVoucherAndSeeItInItsComments() throws Exception {
		String phone = newPhone();
		Backend.home(phone, "secret1");
		// The rating screen is built straight from an intent for goods 102, with no voucher id.
		VoucherDiscussActivity rate = Robolectric.buildActivity(VoucherDiscussActivity.class, new Intent()
				.putExtra("imgUrl", "").putExtra("goodsName", "100元代金券").putExtra("goodsPrice", "88").putExtra("goodsId", "102")
				.putExtra("originalPrice", "100").putExtra("voucherId", "")).setup().get();
		((RatingBar) rate.findViewById(R.id.goods_discuss_ratingBar)).setRating(4);
		fill(rate, R.id.goods_discuss_content, "量足好吃");
		rate.findViewById(R.id.goods_discuss_commit).performClick();
		// Submitting opens the comment list of the goods and shows the success toast.
		VoucherDiscussListActivity list = open(VoucherDiscussListActivity.class);
		assertEquals("评价成功！", ShadowToast.getTextOfLatestToast());
		ListView comments = (ListView) list.findViewById(R.id.voucher_discuss_list);
		until(() -> rows(comments) == 2);
		// The new comment is row 0 of two.
		assertEquals("量足好吃", text(row(comments, 0), R.id.discuss_content));
	}
}
