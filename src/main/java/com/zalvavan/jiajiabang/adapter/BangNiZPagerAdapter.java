/*
 * Feeds a ViewPager with pages built from BangNiZLBTEntity items. The constructor inflates one
 * page per item up front, sets a placeholder background, starts the image load, and stores each
 * page in views at its item's index. instantiateItem attaches the stored page and returns that
 * View as the page key, which isViewFromObject matches by identity. destroyItem only detaches the
 * page, so the same View can be attached again later.
 */
package com.zalvavan.jiajiabang.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.entity.BangNiZLBTEntity;
import com.zalvavan.jiajiabang.main.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager适配器
 */
public class BangNiZPagerAdapter extends PagerAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<View> views;
	private List<Object> datalist;

	/**
	 * Leaves every field null; only the two-argument constructor prepares the pages and data that
	 * the other methods read.
	 */
	public BangNiZPagerAdapter() {

	}
	
	public BangNiZPagerAdapter(Context context, List<Object> slist) {
		this.context = context;
		this.datalist=slist;
		inflater = LayoutInflater.from(context);
		views = new ArrayList<View>();
		for (int i = 0; i < slist.size(); i++) {
			View view = inflater.inflate(
					R.layout.fragment_bangniz_viewpager_item, null);
			BangNiZLBTEntity  dto = (BangNiZLBTEntity) datalist.get(i);
			String imgUrl = dto.getImgUrl();
			ImageView mImg = (ImageView) view
					.findViewById(R.id.bangniz_viewpager_iv);
			mImg.setBackgroundResource(R.drawable.hdz_sy_pic4);
			ImageLoader.getInstance().displayImage(
					"http://image.app.example/" + imgUrl, mImg);
			views.add(view);
		}
	}

	@Override
	public int getCount() {
		return datalist.size();
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		BangNiZLBTEntity  dto = (BangNiZLBTEntity) datalist.get(position);
		final String  objectId= dto.getObjectId();
		final String  type= dto.getType();

		// A new listener is set each time a page is attached, replacing the one already on the
		// stored view.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Types "4", "2" and "1" each choose a web page and a title, and append objectId
				// as that page's query parameter.
				if ("4".equals(type)) {
					intent.setClass(context, WebViewActivity.class);
					intent.putExtra("url", "http://203.0.113.9/ibsApp/page/fenxiang/fxz_wzxq.html"+ "?share_id="+objectId);
					intent.putExtra("flag", "6");
					intent.putExtra("title", "文章详情");
				}else if ("2".equals(type)) {
					intent.setClass(context, WebViewActivity.class);
					intent.putExtra("url", "http://203.0.113.9/ibsApp/page/activity/hdinfo.html"+ "?act_id="+objectId);
					intent.putExtra("title", "活动详情");
				}else if ("1".equals(type)) {
					intent.setClass(context, WebViewActivity.class);
					intent.putExtra("url", "http://203.0.113.9/ibsApp/page/tjz/tjzinfo.html"+ "?projectId="+objectId);
					intent.putExtra("flag", "7");
					intent.putExtra("title", "推荐详情");
				}
				// For any other type no component was set, so the tap does nothing.
				if (intent.getComponent() != null) {
					context.startActivity(intent);
				}
			}
		});
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}
}
