package com.zalvavan.jiajiabang.bang;

import static com.zalvavan.jiajiabang.Backend.fill;
import static com.zalvavan.jiajiabang.Backend.until;
import static com.zalvavan.jiajiabang.Backend.waitForActivity;
import static com.zalvavan.jiajiabang.Backend.waitForAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalvavan.jiajiabang.Backend;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.main.HomeActivity;
import com.zalvavan.jiajiabang.main.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

/** The tribe (帮) jobs through the real screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TribeJobsTest {

	private static int nextPhone = 1000;

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
	}

	private static String newPhone() {
		return "1380800" + (nextPhone++);
	}

	/** Opens the bang tab of the home screen and returns its page of the given type once it has loaded. */
	private static <T extends Fragment> T bangPage(HomeActivity home, Class<T> type) throws Exception {
		TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		Object[] page = new Object[1];
		until(() -> {
			Fragment tab = home.getSupportFragmentManager().findFragmentByTag("bang");
			if (tab != null) {
				for (Fragment child : tab.getChildFragmentManager().getFragments()) {
					if (type.isInstance(child) && child.getView() != null) {
						page[0] = child;
					}
				}
			}
			return page[0] != null;
		});
		return type.cast(page[0]);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The number of rows a list shows, headers and footers aside. */
	private static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The bound view of a list row, as the list would show it. */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	private static <T extends Activity> T open(Class<T> type) throws Exception {
		return Robolectric.buildActivity(type, waitForActivity(type)).setup().get();
	}

	/** The tribe home as the bang tab opens it from its recommended list (row 0 is tribe 1). */
	private static BangInfoActivity tribeHome(HomeActivity home, int row) throws Exception {
		BangBangFragment bang = bangPage(home, BangBangFragment.class);
		LinearLayout recommended = (LinearLayout) bang.getView().findViewById(R.id.bang_recommend_content);
		until(() -> recommended.getChildCount() > row);
		recommended.getChildAt(row).performClick();
		BangInfoActivity info = open(BangInfoActivity.class);
		until(() -> text(info.getWindow().getDecorView(), R.id.bang_name).length() > 0);
		return info;
	}

	/** The page of the tribe home's pager of the given type. */
	private static <T extends Fragment> T tribePage(BangInfoActivity info, Class<T> type) throws Exception {
		Object[] page = new Object[1];
		until(() -> {
			for (Fragment fragment : info.getSupportFragmentManager().getFragments()) {
				if (type.isInstance(fragment) && fragment.getView() != null) {
					page[0] = fragment;
				}
			}
			return page[0] != null;
		});
		return type.cast(page[0]);
	}

	@Test
	public void followATribeFromTheBangTab() throws Exception {
		HomeActivity home = Backend.home(newPhone(), "secret1");
		BangBangFragment bang = bangPage(home, BangBangFragment.class);
		View root = bang.getView();
		LinearLayout recommended = (LinearLayout) root.findViewById(R.id.bang_recommend_content);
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
		fill(more, R.id.searchButton, "湖");
		until(() -> rows(list) == 3);
		assertEquals("翡翠湖美食帮", text(row(list, 1), R.id.bang_name));
		int followers = Integer.parseInt(text(row(list, 1), R.id.bang_attentionNum));

		View tribe = row(list, 1);
		tribe.findViewById(R.id.bang_attention_btn).performClick();
		assertEquals("围观成功！", waitForAlert());
		assertEquals(String.valueOf(followers + 1), text(tribe, R.id.bang_attentionNum));
		tribe.findViewById(R.id.bang_attention_btn).performClick();
		assertEquals("取消围观成功！", waitForAlert());
		assertEquals(String.valueOf(followers), text(tribe, R.id.bang_attentionNum));
		tribe.findViewById(R.id.bang_attention_btn).performClick();
		assertEquals("围观成功！", waitForAlert());
		row(list, 2).findViewById(R.id.bang_attention_btn).performClick();
		assertEquals("围观成功！", waitForAlert());

		bang.getView().findViewById(R.id.rlayout_search).performClick();
		Intent toSearch = waitForActivity(SearchActivity.class);
		assertEquals(2, toSearch.getIntExtra("flag", 0));
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, toSearch).setup().get();
		ListView found = (ListView) search.findViewById(R.id.search_list);
		until(() -> rows(found) == 2);
		fill(search, R.id.searchButton, "天鹅");
		until(() -> rows(found) == 1);
		assertEquals("天鹅湖宠物帮", text(row(found, 0), R.id.bang_name));
		row(found, 0).performClick();
		assertEquals("3", waitForActivity(BangInfoActivity.class).getStringExtra("tribeId"));
	}

	@Test
	public void theTribeHomeWithItsPostsGoodsActivitiesAndMembers() throws Exception {
		HomeActivity home = Backend.home(newPhone(), "secret1");
		BangInfoActivity info = tribeHome(home, 0);
		View root = info.getWindow().getDecorView();
		assertEquals("滨湖花园业主帮", text(root, R.id.bang_name));
		int followers = Integer.parseInt(text(root, R.id.bang_tip));
		LinearLayout tags = (LinearLayout) info.findViewById(R.id.tags);
		assertEquals("#物业#", ((TextView) tags.getChildAt(0)).getText().toString());
		assertEquals("#二手#", ((TextView) tags.getChildAt(1)).getText().toString());
		assertEquals("+关注", text(root, R.id.weiguan));
		info.findViewById(R.id.weiguan).performClick();
		assertEquals("关注成功", waitForAlert());
		assertEquals(String.valueOf(followers + 1), text(root, R.id.bang_tip));
		assertEquals("-关注", text(root, R.id.weiguan));

		ListView posts = (ListView) tribePage(info, BangHuDongFragment.class).getView().findViewById(R.id.list);
		until(() -> rows(posts) >= 2);
		assertEquals("小区停车位调整通知", text(row(posts, 0), R.id.hudong_title));
		assertEquals(View.VISIBLE, row(posts, 0).findViewById(R.id.hudong_ding).getVisibility());
		assertEquals(View.GONE, row(posts, 0).findViewById(R.id.set_top).getVisibility());
		row(posts, 1).findViewById(R.id.shoucang).performClick();
		assertEquals("收藏成功", waitForAlert());

		((RadioButton) info.findViewById(R.id.goods)).setChecked(true);
		ListView goods = (ListView) tribePage(info, BangGoodsFragment.class).getView().findViewById(R.id.list);
		until(() -> rows(goods) == 2);
		assertEquals("家政保洁", text(row(goods, 0), R.id.goods_name));
		((RadioButton) info.findViewById(R.id.huodong)).setChecked(true);
		ListView activities = (ListView) tribePage(info, BangHuoDongFragment.class).getView().findViewById(R.id.list);
		until(() -> rows(activities) == 2);
		assertEquals("旧物交换日", text(row(activities, 0), R.id.title));

		info.findViewById(R.id.action).performClick();
		BangDetailActivity detail = open(BangDetailActivity.class);
		assertEquals("合肥市滨湖区徽州大道1号", text(detail.getWindow().getDecorView(), R.id.address));
		info.findViewById(R.id.bang_tip).performClick();
		BangChenYuanActivity members = open(BangChenYuanActivity.class);
		GridView grid = (GridView) members.findViewById(R.id.grid);
		until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == followers + 1);
	}
}
