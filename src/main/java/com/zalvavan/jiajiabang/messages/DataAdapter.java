/*
 * getCount and getItem read dataSource directly, so a caller that changes the list must call
 * notifyDataSetChanged itself.
 */
package com.zalvavan.jiajiabang.messages;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类: 数据放在公开的 dataSource 里, 子类只需实现 getView。
 */
public abstract class DataAdapter<T> extends BaseAdapter {

    public List<T> dataSource = new ArrayList<T>();

    public DataAdapter() {
    }

    @Override
    public int getCount() {
        return dataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return dataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just its position, so ids are not stable when rows are inserted or
        // removed.
        return position;
    }
}
