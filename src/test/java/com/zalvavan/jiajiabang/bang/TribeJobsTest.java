/*
 * Drives the tribe screens under Robolectric against a backend server started before each test,
 * clicking real views and polling with until() while the asynchronous replies are bound. The
 * helpers chain navigation: bangPage opens the home screen's second tab, tribeHome clicks a
 * recommended tribe, postDetail and tribeActivity go one screen deeper, and page and pageList find
 * a pager's fragment once its view exists. Each test makes its account from a phone number drawn
 * in newPhone, and many then compare what the screens show with the server's tables, stored file
 * keys or coin balances. The last tests hold the server's lock so that replies arrive only after a
 * screen has been switched or destroyed.
 */
package com.zalvavan.jiajiabang.bang;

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
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalvavan.jiajiabang.Backend;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.actz.ActzAddReplyActivity;
import com.zalvavan.jiajiabang.actz.ActzDetailActivity;
import com.zalvavan.jiajiabang.actz.ActzDetailFrament;
import com.zalvavan.jiajiabang.actz.ActzQiandaoActivity;
import com.zalvavan.jiajiabang.actz.ActzReplyFrament;
import com.zalvavan.jiajiabang.login.LoginActivity;
import com.zalvavan.jiajiabang.main.HomeActivity;
import com.zalvavan.jiajiabang.main.MoreHuDongActivity;
import com.zalvavan.jiajiabang.main.SearchActivity;
import com.zalvavan.jiajiabang.person.MyActivity;
import com.zalvavan.jiajiabang.person.PersonManagerActivity;
import com.zbar.lib.CaptureActivity;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import standin.BackendServer;

/** The tribe (帮) jobs through the real screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TribeJobsTest {


	/**
	 * Replaced before every test; tests read its accounts, tables and file keys to check what the
	 * screens actually sent.
	 */
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
	}

	private static String newPhone() {
		// Joins the value Backend.next returns for this key to a fixed seven-character prefix;
		// tests that check default nicknames expect the part after those seven characters,
		// phone.substring(7), to follow "用户".
		return "1380800" + Backend.next("tribejobs.phone", 1000);
	}

	/** Opens the bang tab of the home screen and returns its page of the given type once it has loaded. */
	private static <T extends Fragment> T bangPage(HomeActivity home, Class<T> type) throws Exception {
		TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
		// Tab 1 of the home TabHost holds the bang pages; the "bang" fragment is attached only
		// after the click has been processed, so its lookup waits in until().
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		until(() -> home.getSupportFragmentManager().findFragmentByTag("bang") != null);
		return page(home.getSupportFragmentManager().findFragmentByTag("bang").getChildFragmentManager(), type);
	}

	/** A page of a pager (the bang tab, the tribe home, an activity), once it shows. */
	private static <T extends Fragment> T page(FragmentManager pages, Class<T> type) throws Exception {
		// A one-element array lets the lambda keep its match between polls; the loop takes the
		// last fragment of the type whose view is non-null, so a page that is added but not yet
		// laid out is passed over until its view exists.
		Object[] page = new Object[1];
		until(() -> {
			for (Fragment fragment : pages.getFragments()) {
				page[0] = type.isInstance(fragment) && fragment.getView() != null ? fragment : page[0];
			}
			return page[0] != null;
		});
		return type.cast(page[0]);
	}

	/** The list (R.id.list) of a page of the screen's pager. */
	private static ListView pageList(FragmentActivity screen, Class<? extends Fragment> type) throws Exception {
		// getView() cannot be null here, because page only returns a fragment once its view
		// exists.
		return (ListView) page(screen.getSupportFragmentManager(), type).getView().findViewById(R.id.list);
	}

	/** The tribe home as the bang tab opens it from its recommended list (row 0 is tribe 1). */
	private static BangInfoActivity tribeHome(HomeActivity home, int row) throws Exception {
		BangBangFragment bang = bangPage(home, BangBangFragment.class);
		LinearLayout recommended = (LinearLayout) bang.getView().findViewById(R.id.bang_recommend_content);
		// The recommended rows are inflated when the reply arrives, so the wait runs until the
		// requested index exists before clicking it.
		until(() -> recommended.getChildCount() > row);
		recommended.getChildAt(row).performClick();
		BangInfoActivity info = open(BangInfoActivity.class);
		// A non-empty tribe name shows that the tribe's detail reply has been bound, so callers
		// can read the header fields at once.
		until(() -> text(info.getWindow().getDecorView(), R.id.bang_name).length() > 0);
		return info;
	}

	/** The tag chips of a tag cloud, as text. */
	private static List<String> tagTexts(ViewGroup cloud) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < cloud.getChildCount(); i++) {
			texts.add(text(cloud.getChildAt(i), R.id.tv_tag));
		}
		return texts;
	}

	private static void clickTag(ViewGroup cloud, String tag) {
		// The tag must already be in the cloud; indexOf gives -1 otherwise and getChildAt has no
		// child to click.
		cloud.getChildAt(tagTexts(cloud).indexOf(tag)).findViewById(R.id.tv_tag).performClick();
	}

	/** A post's detail screen, opened from the post list of the tribe home. */
	private static BangHuDongDetailActivity postDetail(BangInfoActivity info, String title) throws Exception {
		ListView posts = pageList(info, BangHuDongFragment.class);
		// Starts at -1 and takes the last row whose title matches, so the wait keeps polling until
		// the post list has loaded a row with that title.
		int[] at = { -1 };
		until(() -> {
			for (int i = 0; i < rows(posts); i++) {
				at[0] = text(row(posts, i), R.id.hudong_title).equals(title) ? i : at[0];
			}
			return at[0] >= 0;
		});
		row(posts, at[0]).performClick();
		BangHuDongDetailActivity detail = open(BangHuDongDetailActivity.class);
		// The detail list gains its first row (the post itself) only after the reply, so callers
		// can read row 0 right away.
		until(() -> rows((ListView) detail.findViewById(R.id.list)) > 0);
		return detail;
	}

	/** Picks the tag in a SelectHuDongTagsActivity started for a result and hands the result back. */
	private static void pickTag(Activity screen, String tag) throws Exception {
		ShadowActivity shadow = Shadows.shadowOf(screen);
		// Robolectric records a started activity instead of launching it, so the tag screen is
		// built by hand from the recorded intent.
		ShadowActivity.IntentForResult toTags = shadow.getNextStartedActivityForResult();
		SelectHuDongTagsActivity select = Robolectric.buildActivity(SelectHuDongTagsActivity.class, toTags.intent).setup().get();
		GridView grid = (GridView) select.findViewById(R.id.tags_grid);
		int[] at = { -1 };
		until(() -> {
			// Item views are taken from the adapter, not from the grid's laid-out children, so the
			// lookup works whether or not the grid has been measured; the null check covers the
			// adapter not being set yet.
			for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
				at[0] = text(grid.getAdapter().getView(i, null, grid), R.id.tags_item).equals(tag) ? i : at[0];
			}
			return at[0] >= 0;
		});
		grid.getAdapter().getView(at[0], null, grid).performClick();
		select.findViewById(R.id.action).performClick();
		// The confirm button must finish the tag screen; its result code and intent are then
		// passed to the caller with receiveResult, which delivers them to its onActivityResult.
		assertTrue(select.isFinishing());
		shadow.receiveResult(toTags.intent, Shadows.shadowOf(select).getResultCode(), Shadows.shadowOf(select).getResultIntent());
	}

	/** The tribe activity in row 0 (running) or 1 (ended) of tribe 1's activity page. */
	private static BangHuoDongDetailActivity tribeActivity(HomeActivity home, int row) throws Exception {
		BangInfoActivity info = tribeHome(home, 0);
		((RadioButton) info.findViewById(R.id.huodong)).setChecked(true);
		ListView activities = pageList(info, BangHuoDongFragment.class);
		// Both rows must be bound before the row is clicked, or index 1 would not exist yet.
		until(() -> rows(activities) == 2);
		row(activities, row).performClick();
		return open(BangHuoDongDetailActivity.class);
	}

	@Test
	public void followATribeFromTheBangTab() throws Exception {
		HomeActivity home = Backend.home(newPhone(), "secret1");
		BangBangFragment bang = bangPage(home, BangBangFragment.class);
		View root = bang.getView();
		LinearLayout recommended = (LinearLayout) root.findViewById(R.id.bang_recommend_content);
		// Four tribes are recommended before any is followed; following row 1 moves it into the
		// followed list, which the checks below expect to leave three recommended.
		until(() -> recommended.getChildCount() == 4);
		assertEquals("已关注0个帮", text(root, R.id.bang_attention_count));
		assertEquals("滨湖花园业主帮", text(recommended.getChildAt(0), R.id.bang_name));

		recommended.getChildAt(1).findViewById(R.id.bang_attention_btn).performClick();
		LinearLayout followed = (LinearLayout) root.findViewById(R.id.bang_attention_content);
		until(() -> followed.getChildCount() == 1);
		assertEquals("翡翠湖美食帮", text(followed.getChildAt(0), R.id.bang_name));
		assertEquals("家常红烧肉做法", text(followed.getChildAt(0), R.id.bang_content));
		assertEquals("已关注1个帮", text(root, R.id.bang_attention_count));
		assertEquals(3, recommended.getChildCount());
	}

	@Test
	public void moreTribesFollowAndUnfollowThenSearchTheFollowedOnes() throws Exception {
		HomeActivity home = Backend.home(newPhone(), "secret1");
		BangBangFragment bang = bangPage(home, BangBangFragment.class);
		bang.getView().findViewById(R.id.bang_more).performClick();
		MoreBangActivity more = open(MoreBangActivity.class);
		ListView list = (ListView) more.findViewById(R.id.morebang_list);
		until(() -> rows(list) == 4);
		// Filtering by "湖" narrows the four tribes to three, with the tribe checked below at row
		// 1.
		fill(more, R.id.searchButton, "湖");
		until(() -> rows(list) == 3);
		assertEquals("翡翠湖美食帮", text(row(list, 1), R.id.bang_name));
		// The follower count is read before the click so later counts can be derived: if the row
		// shows 5, following must show 6 and unfollowing 5 again.
		int followers = Integer.parseInt(text(row(list, 1), R.id.bang_attentionNum));

		View tribe = row(list, 1);
		tribe.findViewById(R.id.bang_attention_btn).performClick();
		assertEquals("围观成功！", waitForAlert());
		assertEquals(String.valueOf(followers + 1), text(tribe, R.id.bang_attentionNum));
		// each row bound again, as after a scroll, keeps the new state, and its tap takes it back
		View rebound = row(list, 1);
		assertEquals(String.valueOf(followers + 1), text(rebound, R.id.bang_attentionNum));
		rebound.findViewById(R.id.bang_attention_btn).performClick();
		assertEquals("取消围观成功！", waitForAlert());
		assertEquals(String.valueOf(followers), text(row(list, 1), R.id.bang_attentionNum));
		row(list, 1).findViewById(R.id.bang_attention_btn).performClick();
		assertEquals("围观成功！", waitForAlert());
		// Row 2 is followed as well, so the search of followed tribes below starts with exactly
		// two results.
		row(list, 2).findViewById(R.id.bang_attention_btn).performClick();
		assertEquals("围观成功！", waitForAlert());

		bang.getView().findViewById(R.id.rlayout_search).performClick();
		Intent toSearch = waitForActivity(SearchActivity.class);
		// The bang tab's search opens SearchActivity with flag 2, the same extra that
		// loadMoreOfTheFollowedTribesSearchStopsAndAddsNoCopies uses to list followed tribes.
		assertEquals(2, toSearch.getIntExtra("flag", 0));
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, toSearch).setup().get();
		ListView found = (ListView) search.findViewById(R.id.search_list);
		until(() -> rows(found) == 2);
		fill(search, R.id.searchButton, "天鹅");
		until(() -> rows(found) == 1);
		assertEquals("天鹅湖宠物帮", text(row(found, 0), R.id.bang_name));
		row(found, 0).performClick();
		// Tapping a result opens the tribe home with the tribe id as a string extra; the "天鹅"
		// tribe is expected to have id "3".
		assertEquals("3", waitForActivity(BangInfoActivity.class).getStringExtra("tribeId"));
	}

	@Test
	public void theTribeHomeWithItsPostsGoodsActivitiesAndMembers() throws Exception {
		HomeActivity home = Backend.home(newPhone(), "secret1");
		BangInfoActivity info = tribeHome(home, 0);
		View root = info.getWindow().getDecorView();
		assertEquals("滨湖花园业主帮", text(root, R.id.bang_name));
		// The follower count comes from bang_tip; after following, both this text and the member
		// grid opened below are expected to show followers + 1.
		int followers = Integer.parseInt(text(root, R.id.bang_tip));
		LinearLayout tags = (LinearLayout) info.findViewById(R.id.tags);
		assertEquals("#物业#", ((TextView) tags.getChildAt(0)).getText().toString());
		assertEquals("#二手#", ((TextView) tags.getChildAt(1)).getText().toString());
		assertEquals("+关注", text(root, R.id.weiguan));
		info.findViewById(R.id.weiguan).performClick();
		assertEquals("关注成功", waitForAlert());
		assertEquals(String.valueOf(followers + 1), text(root, R.id.bang_tip));
		assertEquals("-关注", text(root, R.id.weiguan));

		ListView posts = pageList(info, BangHuDongFragment.class);
		until(() -> rows(posts) >= 2);
		assertEquals("小区停车位调整通知", text(row(posts, 0), R.id.hudong_title));
		// Row 0 is expected to be a pinned post (its pin marker visible) while the set_top button
		// stays hidden, because this user is not a shop manager.
		assertEquals(View.VISIBLE, row(posts, 0).findViewById(R.id.hudong_ding).getVisibility());
		assertEquals(View.GONE, row(posts, 0).findViewById(R.id.set_top).getVisibility());
		row(posts, 1).findViewById(R.id.shoucang).performClick();
		assertEquals("收藏成功", waitForAlert());

		((RadioButton) info.findViewById(R.id.goods)).setChecked(true);
		ListView goods = pageList(info, BangGoodsFragment.class);
		until(() -> rows(goods) == 2);
		assertEquals("家政保洁", text(row(goods, 0), R.id.goods_name));
		// No until() follows fill, so the filtering of the goods list has to happen at once, on
		// the goods already loaded.
		fill(info, R.id.search, "家政");
		assertEquals(1, rows(goods));
		fill(info, R.id.search, "家电"); // searches all the goods, not the last matches
		assertEquals(1, rows(goods));
		assertEquals("家电清洗", text(row(goods, 0), R.id.goods_name));
		((RadioButton) info.findViewById(R.id.huodong)).setChecked(true);
		ListView activities = pageList(info, BangHuoDongFragment.class);
		until(() -> rows(activities) == 2);
		assertEquals("旧物交换日", text(row(activities, 0), R.id.title));

		// The action button opens the tribe's detail screen, and tapping the follower count opens
		// the member grid.
		info.findViewById(R.id.action).performClick();
		BangDetailActivity detail = open(BangDetailActivity.class);
		assertEquals("合肥市滨湖区徽州大道1号", text(detail.getWindow().getDecorView(), R.id.address));
		info.findViewById(R.id.bang_tip).performClick();
		BangChenYuanActivity members = open(BangChenYuanActivity.class);
		GridView grid = (GridView) members.findViewById(R.id.grid);
		until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == followers + 1);
	}

	@Test
	public void followTopicsAndReadTheirPosts() throws Exception {
		HomeActivity home = Backend.home(newPhone(), "secret1");
		NewTopicFragment topics = bangPage(home, NewTopicFragment.class);
		home.findViewById(R.id.bang_actionbar_topic).performClick();
		ListView list = (ListView) topics.getView().findViewById(R.id.newtopic_list);
		// No topic is followed yet, so the topic page is expected to show its empty view before
		// any tags are picked.
		until(() -> topics.getView().findViewById(R.id.noDataView).getVisibility() == View.VISIBLE);

		home.findViewById(R.id.btn_right).performClick();
		AttentionTabActivity tabs = open(AttentionTabActivity.class);
		ViewGroup followed = (ViewGroup) tabs.findViewById(R.id.view_wordwrap_attention);
		ViewGroup others = (ViewGroup) tabs.findViewById(R.id.view_wordwrap_other);
		// Six tags are offered; tapping one in the other cloud adds it to the followed cloud, and
		// tapping a followed one removes it again, leaving only "#萌宠#".
		until(() -> others.getChildCount() == 6);
		clickTag(others, "#探店#");
		until(() -> followed.getChildCount() == 1);
		clickTag(others, "#萌宠#");
		until(() -> followed.getChildCount() == 2);
		clickTag(followed, "#探店#");
		until(() -> followed.getChildCount() == 1);
		assertEquals(List.of("#萌宠#"), tagTexts(followed));
		tabs.findViewById(R.id.action).performClick();
		assertTrue(tabs.isFinishing());

		topics.onResume(); // back on the home screen
		until(() -> rows(list) == 1);
		View post = row(list, 0);
		assertEquals("秋季驱虫提醒", text(post, R.id.newtopic_title));
		assertEquals("#萌宠#", text(post, R.id.newtopic_tab));
		assertEquals("天鹅湖宠物帮", text(post, R.id.newtopic_bang));
		assertEquals("已关注1个话题", text(topics.getView(), R.id.topic_attention_count));
		post.performClick();
		Intent detail = waitForActivity(BangHuDongDetailActivity.class);
		assertEquals("5", detail.getStringExtra("hudongId"));
		assertEquals("3", detail.getStringExtra("tribeId"));
	}

	@Test
	public void theShopManagerPinsAPostOfItsTribe() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		// The shop-manager flags are set on the server account after registration, and logging in
		// again lets the app take them up before the tribe home is opened.
		server.accounts.byPhone(phone).put("isShopManage", "1");
		server.accounts.byPhone(phone).put("shopId", "2");
		Backend.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, "secret1");
		BangInfoActivity info = tribeHome(home, 1);
		ListView posts = pageList(info, BangHuDongFragment.class);
		until(() -> rows(posts) >= 2);
		// The last row is expected to be an unpinned post; pinning it must move it to row 0 with
		// its pin marker visible.
		int last = rows(posts) - 1;
		String title = text(row(posts, last), R.id.hudong_title);
		assertEquals(View.GONE, row(posts, last).findViewById(R.id.hudong_ding).getVisibility());
		row(posts, last).findViewById(R.id.set_top).performClick();
		until(() -> rows(posts) > 0 && text(row(posts, 0), R.id.hudong_title).equals(title));
		assertEquals(View.VISIBLE, row(posts, 0).findViewById(R.id.hudong_ding).getVisibility());
	}

	@Test
	public void signInOnceADayForCoins() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		String userId = userId(phone);
		BangInfoActivity info = tribeHome(home, 3);
		// The tribe is followed first, since signing in to an unfollowed tribe is refused (see
		// signingInWithoutFollowingIsRefused).
		info.findViewById(R.id.weiguan).performClick();
		assertEquals("关注成功", waitForAlert());
		info.findViewById(R.id.qiandao).performClick();
		BangQianDaoActivity signIn = open(BangQianDaoActivity.class);
		View root = signIn.getWindow().getDecorView();
		// The tip announces 4 coins per sign-in, so the balance is expected to go from 0 to 4
		// after one sign-in and stay 4 after a refused second one.
		until(() -> text(root, R.id.title_tip).startsWith("每签到1天，送帮币4枚"));
		assertEquals(new BigDecimal("0"), server.accounts.coins(userId));

		signIn.findViewById(R.id.qiandao).performClick();
		ListView history = (ListView) signIn.findViewById(R.id.list);
		until(() -> rows(history) == 1);
		assertEquals("已签到", text(root, R.id.qiandao));
		assertEquals("+4帮币", text(row(history, 0), R.id.bangbi));
		assertEquals(new BigDecimal("4"), server.accounts.coins(userId));

		signIn.findViewById(R.id.qiandao).performClick();
		assertEquals("今天已经签到过了", waitForAlert());
		assertEquals(new BigDecimal("4"), server.accounts.coins(userId));
		// A new sign-in screen built from the same intent must still show "已签到", so that state has
		// to come from the server and not from the first screen.
		BangQianDaoActivity again = Robolectric.buildActivity(BangQianDaoActivity.class, signIn.getIntent()).setup().get();
		until(() -> text(again.getWindow().getDecorView(), R.id.qiandao).equals("已签到"));
	}

	@Test
	public void signingInWithoutFollowingIsRefused() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		// Tribe row 2 is not followed by this new account, so the sign-in must be refused and no
		// coins granted.
		BangInfoActivity info = tribeHome(home, 2);
		info.findViewById(R.id.qiandao).performClick();
		BangQianDaoActivity signIn = open(BangQianDaoActivity.class);
		signIn.findViewById(R.id.qiandao).performClick();
		assertEquals("请先关注帮！", waitForAlert());
		assertEquals(new BigDecimal("0"), server.accounts.coins(userId(phone)));
	}

	@Test
	public void readAPostLikeItOnceAndCollectIt() throws Exception {
		HomeActivity home = Backend.home(newPhone(), "secret1");
		BangHuDongDetailActivity detail = postDetail(tribeHome(home, 1), "翡翠路新开的面馆怎么样");
		View post = row((ListView) detail.findViewById(R.id.list), 0);
		assertEquals("牛肉面分量足，汤头一般。", text(post, R.id.content));
		assertEquals("李大厨", text(post, R.id.nickname));
		post.findViewById(R.id.dianzan).performClick();
		assertEquals("点赞成功", waitForAlert());
		// A second like on the same post is refused, so each user counts once per post.
		post.findViewById(R.id.dianzan).performClick();
		assertEquals("您已经赞过了", waitForAlert());
		detail.findViewById(R.id.shoucang).performClick();
		assertEquals("收藏成功", waitForAlert());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void commentOnAPostWithAPhotoReplyAndReport() throws Exception {
		HomeActivity home = Backend.home(newPhone(), "secret1");
		BangHuDongDetailActivity detail = postDetail(tribeHome(home, 2), "秋季驱虫提醒");
		ListView floors = (ListView) detail.findViewById(R.id.list);
		// The comment button of row 0 (the post itself) opens a popup; latestPopup returns its
		// content view.
		row(floors, 0).findViewById(R.id.pinglun).performClick();
		View comment = latestPopup();
		((EditText) comment.findViewById(R.id.huifu_content)).setText("按时驱虫，猫狗都要");
		addPhoto(detail, (GridView) comment.findViewById(R.id.pic_layout));
		comment.findViewById(R.id.save).performClick();
		// The new comment becomes the second floor with index "2", and its upload is stored under
		// a key starting with "Message/".
		until(() -> rows(floors) == 2);
		View floor = row(floors, 1);
		assertEquals("按时驱虫，猫狗都要", text(floor, R.id.content));
		assertEquals("2", text(floor, R.id.index));
		assertEquals(View.VISIBLE, floor.findViewById(R.id.image_content).getVisibility());
		assertTrue(server.fileKeys().stream().anyMatch(key -> key.startsWith("Message/")));

		floor.findViewById(R.id.pinglun).performClick();
		View reply = latestPopup();
		((EditText) reply.findViewById(R.id.huifu_content)).setText("谢谢医生");
		reply.findViewById(R.id.save).performClick();
		// A reply is nested in the floor it answers rather than added as a row, so the row count
		// stays 2 and the reply list becomes visible; it takes index "3", continuing the numbering
		// after the floors.
		until(() -> rows(floors) == 2 && row(floors, 1).findViewById(R.id.hifulist).getVisibility() == View.VISIBLE);
		LinearLayout replies = (LinearLayout) row(floors, 1).findViewById(R.id.hifulist);
		assertEquals("谢谢医生", text(replies.getChildAt(0), R.id.content));
		assertEquals("3", text(replies.getChildAt(0), R.id.index));

		row(floors, 1).findViewById(R.id.jubao).performClick();
		View report = latestPopup();
		((EditText) report.findViewById(R.id.huifu_content)).setText("广告");
		report.findViewById(R.id.save).performClick();
		assertEquals("举报成功", waitForAlert());
		// The report must reach the server's reports table with the typed text as its content.
		assertTrue(server.table("reports").stream().anyMatch(r -> r.get("content").equals("广告")));
		detail.findViewById(R.id.action).performClick(); // 筛选: only the poster's floors
		latestPopup().findViewById(R.id.defalut).performClick();
		// After the filter only the poster's own floor, the post in row 0, is expected to remain.
		until(() -> rows(floors) == 1);
	}

	@Test
	public void tipAPostOnlyWithinTheBalance() throws Exception {
		String author = newPhone();
		// The author registers and posts straight through the API, so the tipper below pays
		// someone other than themselves.
		Backend.register(author, "secret1");
		String authorId = userId(author);
		Backend.post("publishInterAction", "userId", authorId, "tribeId", "1", "typeId", "1", "topic", "谁家的猫走丢了",
				"content", "橘猫，很胖", "tags", "", "images", "");
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		String userId = userId(phone);
		// The tipper is given 10 coins; a tip of 2.5 must leave 7.5 and give the author 2.5.
		server.accounts.addCoins(userId, BigDecimal.TEN, "充值");
		BangHuDongDetailActivity detail = postDetail(tribeHome(home, 0), "谁家的猫走丢了");
		View post = row((ListView) detail.findViewById(R.id.list), 0);
		// No tip has been made yet, so the button shows 0 coins.
		assertEquals("打赏(0帮币)", text(post, R.id.dashang));

		post.findViewById(R.id.dashang).performClick();
		View pay = latestPopup();
		until(() -> text(pay, R.id.money).equals("10"));
		((EditText) pay.findViewById(R.id.pay_money)).setText("2.5");
		pay.findViewById(R.id.save).performClick();
		assertEquals("打赏成功", waitForAlert());
		assertEquals("打赏(2.5)", text(post, R.id.dashang));
		assertEquals(new BigDecimal("7.5"), server.accounts.coins(userId));
		assertEquals(new BigDecimal("2.5"), server.accounts.coins(authorId));

		post.findViewById(R.id.dashang).performClick();
		View again = latestPopup();
		// The popup shows the current balance, 7.5 after the first tip, and 8 exceeds it, so the
		// tip must be refused with both balances unchanged.
		until(() -> text(again, R.id.money).equals("7.5"));
		((EditText) again.findViewById(R.id.pay_money)).setText("8");
		again.findViewById(R.id.save).performClick();
		assertEquals("余额不足，请先充值", waitForAlert());
		assertEquals(new BigDecimal("7.5"), server.accounts.coins(userId));
		assertEquals(new BigDecimal("2.5"), server.accounts.coins(authorId));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void publishAPostWithATagAndAPhoto() throws Exception {
		HomeActivity home = Backend.home(newPhone(), "secret1");
		BangInfoActivity info = tribeHome(home, 3);
		BangHuDongFragment posts = page(info.getSupportFragmentManager(), BangHuDongFragment.class);
		ListView list = (ListView) posts.getView().findViewById(R.id.list);
		until(() -> rows(list) > 0);
		posts.getView().findViewById(R.id.add).performClick();
		BangAddHuDongActivity add = open(BangAddHuDongActivity.class);
		add.findViewById(R.id.tags).performClick();
		pickTag(add, "#骑行#");
		// The picked tag "#骑行#" is shown without its surrounding '#' characters.
		assertEquals("骑行", text(add.getWindow().getDecorView(), R.id.tag_name));
		fill(add, R.id.bang_title, "夜骑滨湖");
		fill(add, R.id.bang_content, "周三晚上八点出发");
		addPhoto(add, (GridView) add.findViewById(R.id.pic_layout));
		add.findViewById(R.id.action).performClick();
		// The add screen finishes only once publishing has succeeded, so the refresh below can
		// expect the new post.
		until(add::isFinishing);

		posts.onRefresh(); // pulled down
		until(() -> rows(list) > 0 && text(row(list, 0), R.id.hudong_title).equals("夜骑滨湖"));
		Map<String, Object> post = server.table("topics").stream().filter(p -> p.get("topic").equals("夜骑滨湖")).findFirst().get();
		// The server stores the tag as its id, "6", and the photo as an uploaded key under
		// "Message/".
		assertEquals(List.of("6"), post.get("tags"));
		assertTrue(((List<?>) post.get("images")).get(0).toString().startsWith("Message/"));
	}

	@Test
	public void theCommentListOfAPostTakesCommentsAndReplies() throws Exception {
		String phone = newPhone();
		Backend.register(phone, "secret1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Backend.logIn(login, phone, "secret1");
		// The comment list is opened directly with the extras a post screen would pass: post 2 of
		// tribe 1.
		Intent toComments = new Intent().putExtra("hudongId", "2").putExtra("tribeId", "1").putExtra("typeId", "1")
				.putExtra("userId", userId(phone));
		BangHuDongReplyActivity comments = Robolectric.buildActivity(BangHuDongReplyActivity.class, toComments).setup().get();
		ListView list = (ListView) comments.findViewById(R.id.list);
		comments.findViewById(R.id.action).performClick();
		ShadowActivity.IntentForResult toAdd = Shadows.shadowOf(comments).getNextStartedActivityForResult();
		BangHuDongAddReplyActivity add = Robolectric.buildActivity(BangHuDongAddReplyActivity.class, toAdd.intent).setup().get();
		add.findViewById(R.id.action).performClick();
		// An empty comment is refused with an alert and the add screen stays open.
		assertEquals("评论不能为空,说点什么", waitForAlert());
		fill(add, R.id.reply_content, "还在吗？");
		add.findViewById(R.id.action).performClick();
		until(add::isFinishing);
		// The add screen's result is handed back by hand, as in pickTag, which makes the list
		// reload and show the new comment.
		Shadows.shadowOf(comments).receiveResult(toAdd.intent, Shadows.shadowOf(add).getResultCode(), Shadows.shadowOf(add).getResultIntent());
		until(() -> rows(list) == 1);
		assertEquals("还在吗？", text(row(list, 0), R.id.content));

		row(list, 0).findViewById(R.id.huifu).performClick();
		View reply = latestPopup();
		((EditText) reply.findViewById(R.id.huifu_content)).setText("在的");
		reply.findViewById(R.id.save).performClick();
		// A reply is nested under its comment in the huifus container, so the list keeps one row.
		until(() -> rows(list) == 1 && ((ViewGroup) row(list, 0).findViewById(R.id.huifus)).getChildCount() == 1);
		assertEquals("在的", text(row(list, 0).findViewById(R.id.huifus), R.id.content));
	}

	@Test
	public void moreInteractionsByTitleAndTagAndTheTribeActivities() throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		String userId = userId(phone);
		// The account follows tag 4 through the API before the list opens.
		Backend.post("addUserAttentionTags", "userId", userId, "tagsId", "4");
		home.findViewById(R.id.morehudong).performClick();
		MoreHuDongActivity more = open(MoreHuDongActivity.class);
		ListView list = (ListView) more.findViewById(R.id.morebang_list);
		until(() -> rows(list) >= 6);
		fill(more, R.id.searchButton, "巢湖");
		until(() -> rows(list) == 1);
		assertEquals("周六环巢湖骑行招募", text(row(list, 0), R.id.hudong_title));
		fill(more, R.id.searchButton, "");
		until(() -> rows(list) >= 6); // the cleared search's list has come before the tag's is asked for
		more.findViewById(R.id.action).performClick();
		pickTag(more, "#菜谱#");
		// Picking "#菜谱#" is expected to narrow the list to a single post.
		until(() -> rows(list) == 1 && text(row(list, 0), R.id.hudong_title).equals("家常红烧肉做法"));
		row(list, 0).performClick();
		Intent toDetail = waitForActivity(BangHuDongDetailActivity.class);
		assertEquals("4", toDetail.getStringExtra("hudongId"));
		// Posts opened from this list carry isHome true, and the detail's action button then opens
		// the post's tribe, tribe 2.
		assertTrue(toDetail.getBooleanExtra("isHome", false));
		BangHuDongDetailActivity detail = Robolectric.buildActivity(BangHuDongDetailActivity.class, toDetail).setup().get();
		detail.findViewById(R.id.action).performClick(); // 帮主页
		assertEquals("2", waitForActivity(BangInfoActivity.class).getStringExtra("tribeId"));

		home.findViewById(R.id.morehuodong).performClick();
		MoreBangHuoDongActivity activities = open(MoreBangHuoDongActivity.class);
		ListView all = (ListView) activities.findViewById(R.id.list);
		until(() -> rows(all) == 4);
		fill(activities, R.id.searchButton, "骑行");
		until(() -> rows(all) == 1);
		// The title includes the start year, "2099".
		assertEquals("2099 环巢湖骑行", text(row(all, 0), R.id.title));

		// The account joins activity 3 through the API, so the personal "my activities" list below
		// should show exactly that one.
		Backend.post("joinBangActivity", "userId", userId, "activityId", "3");
		home.findViewById(R.id.title_btn_left).performClick();
		PersonManagerActivity person = open(PersonManagerActivity.class);
		GridView grid = (GridView) person.findViewById(R.id.gridView1);
		// Grid position 10 of the personal page is the entry that opens MyBangHuoDongActivity.
		grid.performItemClick(null, 10, 10);
		MyBangHuoDongActivity mine = open(MyBangHuoDongActivity.class);
		ListView joined = (ListView) mine.findViewById(R.id.list);
		until(() -> rows(joined) == 1);
		assertEquals("美食探店团", text(row(joined, 0), R.id.title));
	}

	@Test
	public void joinAndLikeATribeActivity() throws Exception {
		String phone = newPhone();
		BangHuoDongDetailActivity detail = tribeActivity(Backend.home(phone, "secret1"), 0);
		View root = page(detail.getSupportFragmentManager(), BangHuoDongDetailFrament.class).getView();
		until(() -> text(root, R.id.title).equals("旧物交换日"));
		// The running activity starts with no participants, so each count below grows from zero.
		assertEquals("开始时间：2024-01-01 09:00", text(root, R.id.start_time));
		assertEquals("0人", text(root, R.id.num));
		root.findViewById(R.id.zan_image).performClick();
		until(() -> text(root, R.id.zan).equals("1"));
		// A second like is refused and the like count stays 1.
		root.findViewById(R.id.zan_image).performClick();
		assertEquals("您已经赞过了", waitForAlert());
		assertEquals("1", text(root, R.id.zan));

		root.findViewById(R.id.add).performClick();
		assertEquals("报名成功", waitForAlert());
		until(() -> text(root, R.id.num).equals("1人"));
		ViewGroup joined = (ViewGroup) root.findViewById(R.id.chengyuan);
		// After joining, the participant strip has two children, and the second opens the full
		// member list.
		assertEquals(2, joined.getChildCount());
		joined.getChildAt(1).performClick();
		JoinMoreListActivity members = open(JoinMoreListActivity.class);
		ListView list = (ListView) members.findViewById(R.id.list);
		until(() -> rows(list) == 1);
		// The member list shows the default nickname built from the phone number's tail.
		assertEquals("用户" + phone.substring(7), text(row(list, 0), R.id.nickname));
	}

	@Test
	public void anEndedActivityCannotBeJoined() throws Exception {
		BangHuoDongDetailActivity detail = tribeActivity(Backend.home(newPhone(), "secret1"), 1);
		View root = page(detail.getSupportFragmentManager(), BangHuoDongDetailFrament.class).getView();
		until(() -> text(root, R.id.title).equals("业主中秋游园会"));
		// Row 1 is the ended activity; joining it must be refused and the participant count must
		// stay "0人".
		root.findViewById(R.id.add).performClick();
		assertEquals("活动已经结束", waitForAlert());
		assertEquals("0人", text(root, R.id.num));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void reviewATribeActivityWithThreePhotos() throws Exception {
		String phone = newPhone();
		BangHuoDongDetailActivity detail = tribeActivity(Backend.home(phone, "secret1"), 0);
		((RadioButton) detail.findViewById(R.id.tab2)).setChecked(true);
		BangHuoDongReplyFrament reviews = page(detail.getSupportFragmentManager(), BangHuoDongReplyFrament.class);
		ListView list = (ListView) reviews.getView().findViewById(R.id.list);
		detail.findViewById(R.id.action).performClick();
		BangAddHuoDongReplyActivity add = open(BangAddHuoDongReplyActivity.class);
		fill(add, R.id.bang_content, "换到了一本好书");
		add.findViewById(R.id.action).performClick();
		// A review without photos is refused, so three photos are added before submitting again.
		assertEquals("请增加照片", waitForAlert());
		for (int i = 0; i < 3; i++) {
			addPhoto(add, (GridView) add.findViewById(R.id.pic_layout));
		}
		add.findViewById(R.id.action).performClick();
		until(add::isFinishing);

		reviews.onRefresh(); // pulled down
		until(() -> rows(list) == 1);
		View review = row(list, 0);
		assertEquals("换到了一本好书", text(review, R.id.content));
		review.findViewById(R.id.zan).performClick();
		assertEquals("点赞成功", waitForAlert());
		assertEquals("1", text(review, R.id.zan));
		review.findViewById(R.id.huifu).performClick();
		View comment = latestPopup();
		((EditText) comment.findViewById(R.id.huifu_content)).setText("什么书？");
		comment.findViewById(R.id.save).performClick();
		until(() -> rows(list) == 1 && ((ViewGroup) row(list, 0).findViewById(R.id.huifulist)).getChildCount() == 1);
		// The comment is nested under the review, with the commenter's nickname followed by a
		// full-width colon.
		assertEquals("用户" + phone.substring(7) + "：", text(row(list, 0).findViewById(R.id.huifulist), R.id.nickname));

		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.image1).getVisibility());
		row(list, 0).findViewById(R.id.image1).performClick();
		SearchImagesActivity images = open(SearchImagesActivity.class);
		// Opening the first photo shows the image viewer at "1/3", and its fragment's image path
		// is an uploaded key under "Message/".
		assertEquals("1/3", text(images.getWindow().getDecorView(), R.id.image_size));
		assertTrue(page(images.getSupportFragmentManager(), SearchImagesFragment.class).getArguments().getString("imagePath").startsWith("Message/"));
	}

	@Test
	public void aPlatformActivityItsPageCheckInsAndReviews() throws Exception {
		String phone = newPhone();
		Backend.register(phone, "secret1");
		Backend.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, "secret1");
		String userId = userId(phone);
		Intent fromList = new Intent(RuntimeEnvironment.getApplication(), ActzDetailActivity.class).putExtra("activityId", "1");
		ActzDetailActivity detail = Robolectric.buildActivity(ActzDetailActivity.class, fromList).setup().get();
		WebView web = (WebView) page(detail.getSupportFragmentManager(), ActzDetailFrament.class).getView().findViewById(R.id.webView);
		String url = Shadows.shadowOf(web).getLastLoadedUrl();
		// The page URL is expected to carry the activity id and the logged-in user's id as query
		// parameters.
		assertEquals(server.url() + "/ibsApp/page/activity/hdinfo.html?act_id=1&userId=" + userId, url);
		assertTrue(Backend.readPage(url).contains("<h1>五一社区义诊</h1>"));

		// The web page's JavaScript bridge is fetched by the name "myJsAndroid", and its methods
		// are invoked by reflection as the page's script would call them; setAccessible lets
		// invoke reach them even when the bridge class is not public.
		Object page = Shadows.shadowOf(web).getJavascriptInterface("myJsAndroid");
		Method checkIns = page.getClass().getMethod("searchQiandao");
		checkIns.setAccessible(true);
		checkIns.invoke(page);
		ActzQiandaoActivity signIns = open(ActzQiandaoActivity.class);
		ListView list = (ListView) signIns.findViewById(R.id.list);
		until(() -> rows(list) == 2);
		// The check-in list shows the activity's two check-ins, the first worth 5 coins.
		assertEquals("张阿姨 2024-05-01 09:12 签到", text(row(list, 0), R.id.content));
		assertEquals("+5帮币", text(row(list, 0), R.id.bangbi));
		Method scan = page.getClass().getMethod("openWebViewJsSysLoading");
		scan.setAccessible(true);
		scan.invoke(page);
		// The scan call must open CaptureActivity with come_from_community set to true.
		assertTrue(waitForActivity(CaptureActivity.class).getBooleanExtra("come_from_community", false));

		((RadioButton) detail.findViewById(R.id.tab2)).setChecked(true);
		ActzReplyFrament reviews = page(detail.getSupportFragmentManager(), ActzReplyFrament.class);
		detail.findViewById(R.id.action).performClick();
		ActzAddReplyActivity add = open(ActzAddReplyActivity.class);
		fill(add, R.id.bang_content, "现场很热闹");
		add.findViewById(R.id.action).performClick();
		until(add::isFinishing);
		reviews.onRefresh(); // pulled down
		ListView reviewList = (ListView) reviews.getView().findViewById(R.id.list);
		until(() -> rows(reviewList) == 1);
		View review = row(reviewList, 0);
		assertEquals("现场很热闹", text(review, R.id.content));
		review.findViewById(R.id.zan).performClick();
		assertEquals("点赞成功", waitForAlert());
		review.findViewById(R.id.jubao).performClick();
		View report = latestPopup();
		((EditText) report.findViewById(R.id.huifu_content)).setText("刷屏");
		report.findViewById(R.id.save).performClick();
		assertEquals("举报成功", waitForAlert());
		// The review report must be stored with objectType "4" and the typed text.
		assertTrue(server.table("reports").stream().anyMatch(r -> r.get("objectType").equals("4") && r.get("content").equals("刷屏")));
	}

	/** Lets the stand-in answer what is in flight and the main thread handle the replies. */
	private static void settle() throws Exception {
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void loadMoreOfTheFollowedTribesSearchStopsAndAddsNoCopies() throws Exception {
		String phone = newPhone();
		Backend.register(phone, "secret1");
		Backend.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, "secret1");
		// Two tribes are followed through the API, so the search of followed tribes starts with
		// two rows.
		Backend.post("addUserAttentionTribe", "userId", userId(phone), "tribeId", "2");
		Backend.post("addUserAttentionTribe", "userId", userId(phone), "tribeId", "3");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("flag", 2)).setup().get();
		ListView found = (ListView) search.findViewById(R.id.search_list);
		until(() -> rows(found) == 2);
		// The footer is the adapter's last item; its view is built from the adapter and clicked to
		// ask for the next page.
		View more = found.getAdapter().getView(found.getAdapter().getCount() - 1, null, found);
		more.performClick(); // 查看更多
		// Once loading ends the footer text goes back to "查看更多", and the row count must still be
		// 2, so an empty next page adds no copies.
		until(() -> text(more, R.id.tv_loading).equals("查看更多"));
		assertEquals(2, rows(found));
	}

	@Test
	public void theBangTabLeftBeforeItsRepliesArriveDoesNotCrash() throws Exception {
		String phone = newPhone();
		Backend.register(phone, "secret1");
		Intent loggedIn = Backend.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, "secret1");
		// The chat part is started too, so the home screen is created as it would be after a real
		// login.
		Backend.startChat();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, loggedIn).setup();
		BangBangFragment bang = bangPage(home.get(), BangBangFragment.class);
		LinearLayout recommended = (LinearLayout) bang.getView().findViewById(R.id.bang_recommend_content);
		until(() -> recommended.getChildCount() == 4);
		// While this thread holds the server's lock, the search typed into the bang tab and the
		// follow click send requests that cannot be answered until after the home screen has been
		// destroyed.
		synchronized (server) { // the stand-in answers (its handler holds this lock) once the home screen is gone
			((EditText) bang.getView().findViewById(R.id.searchButton)).setText("湖");
			recommended.getChildAt(1).findViewById(R.id.bang_attention_btn).performClick();
			home.pause().stop().destroy();
		}
		// settle then delivers those replies to the destroyed screen; the test passes if handling
		// them throws nothing.
		settle();
	}

	@Test
	public void myActivitiesSwitchedToTheOtherTabWhileLoadingShowEachOnce() throws Exception {
		String phone = newPhone();
		Backend.register(phone, "secret1");
		Backend.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, "secret1");
		// One check-in row is added for activity 2 under this account's phone number, so the
		// signed-in tab has exactly one entry.
		server.table("activitySignIns").add(BackendServer.obj("activityId", "2", "username", phone, "nickname", "新邻居",
				"signTime", "2024-06-01 08:00", "signPrice", "10"));
		ListView list;
		// Holding the server's lock delays the reply to the first tab's request until after the
		// tab is switched, so both replies arrive once the screen shows the signed-in tab.
		synchronized (server) { // the stand-in answers (its handler holds this lock) after the tab is switched
			MyActivity mine = Robolectric.buildActivity(MyActivity.class).setup().get();
			list = (ListView) mine.findViewById(R.id.redpacket_list);
			mine.findViewById(R.id.my_redpacket_2).performClick(); // 已签到
		}
		until(() -> rows(list) > 0);
		// settle lets any late reply from the first tab arrive too, so the checks below see the
		// list after every reply has been handled.
		settle();
		// Exactly one row must remain: the late reply of the first tab must not add to or replace
		// the signed-in tab's list.
		assertEquals(1, rows(list));
		assertEquals("环巢湖健步走", text(row(list, 0), R.id.dnw_name));
	}
}
