package com.zalvavan.jiajiabang.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager适配器: 页面是事先建好的一组 View, 翻页时只加入和移出。
 */
public class BanniGPageAdapter extends PagerAdapter {

    private List<View> views;

    public BanniGPageAdapter(Context context, List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    /**
     * instantiateItem returns the page view itself, so an identity comparison is enough.
     */
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pages are built once by the caller; the pager only attaches and detaches them.
        container.addView(views.get(position));
        return views.get(position);
    }
}
