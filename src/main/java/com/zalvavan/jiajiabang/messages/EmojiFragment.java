/*
 * Builds the emoji pages once in the constructor; onCreateView then turns each page into a
 * seven-column grid inside a ViewPager, with one dot per page. The page field tracks the selected
 * page, so a caller can combine it with the grid position to find the emoji in emojis. setListener
 * must be called before the view is created, because each grid receives the listener when it is
 * built.
 */
package com.zalvavan.jiajiabang.messages;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.adapter.BanniGPageAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天表情面板: IConstants.EMOJIS 按顺序分页, 每页一个 GridView。
 * 点击交给 setListener 设置的监听, position 是当前页 page 内的位置。
 * 监听方把每个格子都当作表情插入, 所以这里没有空格子和删除格子。
 */
public class EmojiFragment extends Fragment {

	private static final int PAGE_SIZE = 21;// 一页 3 行 7 列

	public List<List<Map<String, Object>>> emojis = new ArrayList<List<Map<String, Object>>>();// 每一项是一页表情, "image" 图片 id, "text" 表情代码
	public int page;// 当前页

	private OnItemClickListener listener;

	public EmojiFragment() {
		List<Map<String, Object>> list = null;
		for (Map.Entry<String, Integer> entry : IConstants.EMOJIS.entrySet()) {
			// A new page begins on the first entry and whenever the current page holds PAGE_SIZE
			// entries. With 45 emojis this gives pages of 21, 21 and 3, in the map's iteration
			// order.
			if (list == null || list.size() == PAGE_SIZE) {
				list = new ArrayList<Map<String, Object>>();
				emojis.add(list);
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", entry.getValue());
			map.put("text", entry.getKey());
			list.add(map);
		}
	}

	public void setListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_emoji, null);

		// 生成每页的 GridView
		final List<View> pageViews = new ArrayList<View>();
		for (List<Map<String, Object>> list : emojis) {
			GridView gridView = new GridView(getActivity());
			// Only the image key is bound to the cell; the text key stays in the map but is not
			// displayed.
			gridView.setAdapter(new SimpleAdapter(getActivity(), list, R.layout.emoji_item,
					new String[] { "image" }, new int[] { R.id.emoji }));
			// The listener is read at this moment, so one set after the view exists never reaches
			// these grids.
			gridView.setOnItemClickListener(listener);
			gridView.setNumColumns(7);
			gridView.setVerticalSpacing(15);
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			gridView.setCacheColorHint(0);
			gridView.setPadding(5, 15, 5, 0);
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			pageViews.add(gridView);
		}

		// 页码圆点, 当前页为黑点
		LinearLayout pointLayout = (LinearLayout) view.findViewById(R.id.point_layout);
		final List<ImageView> pointViews = new ArrayList<ImageView>();
		for (int i = 0; i < pageViews.size(); i++) {
			ImageView imageView = new ImageView(getActivity());
			// The first dot starts black to match page 0, which the next block sets.
			imageView.setBackgroundResource(i == 0 ? R.drawable.black_dot : R.drawable.white_dot);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(8, 8);
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			pointLayout.addView(imageView, layoutParams);
			pointViews.add(imageView);
		}

		// Reset each time the view is created, because a new ViewPager starts on its first page.
		page = 0;
		ViewPager viewPager = (ViewPager) view.findViewById(R.id.emojiViewPager);
		viewPager.setAdapter(new BanniGPageAdapter(getActivity(), pageViews));
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// For example, swiping to the third page sets page to 2 and turns only dot 2
				// black.
				page = position;
				for (int i = 0; i < pointViews.size(); i++) {
					pointViews.get(i).setBackgroundResource(i == position ? R.drawable.black_dot : R.drawable.white_dot);
				}
			}
		});
		return view;
	}
}
