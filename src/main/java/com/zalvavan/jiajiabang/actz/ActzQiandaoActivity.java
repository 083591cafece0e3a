/*
 * Lists the sign records for one activity, fetched page by page through the getActivitySignInfo
 * request with userId, the current cursor and the activityId from the intent. onRefresh clears the
 * list, resets the cursor to 0 and loads again. onLoadMore loads with the cursor from the last
 * successful reply and appends the results. Each reply closes the progress and stops the list's
 * indicators before its result code is checked.
 */
package com.zalvavan.jiajiabang.actz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.BangQianDaoEntity;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActzQiandaoActivity extends ActionBarFragmentActivity implements XListView.IXListViewListener {
    private LayoutInflater inflater;
    private XListView listView;
    private QianDaoAdapter adapter;
    private ArrayList<Object> datas;
    private String userId;
    /**
     * Keeps its last value when a reply has no data or fails, so the next load-more repeats the
     * same request.
     */
    private int nextCursor = 0;// 下次加载的游标
    private String activityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.actz_qiandao_view, 4);
        CustomApplication customApplication = (CustomApplication) getApplication();
        userId = customApplication.user.uid;
        inflater = getLayoutInflater();
        datas = new ArrayList<Object>();
        adapter = new QianDaoAdapter();
        activityId = getIntent().getStringExtra("activityId");
        initView();
        // Starts the first load with an empty list and cursor 0.
        onRefresh();
        super.onCreate(savedInstanceState);
    }

    private void initView() {
        title.setText("签到记录");
        listView = (XListView) findViewById(R.id.list);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setAdapter(adapter);
    }

    private class QianDaoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the record; getView reads datas directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BangQianDaoEntity entity = (BangQianDaoEntity) datas.get(position);
            HolderView holder;
            if (convertView == null) {
                holder = new HolderView();
                convertView = inflater.inflate(R.layout.bang_qiandao_item_layout, null);
                holder.time = (TextView) convertView.findViewById(R.id.content);
                holder.tip = (TextView) convertView.findViewById(R.id.bangbi);
                convertView.setTag(holder);
            } else {
                holder = (HolderView) convertView.getTag();
            }
            holder.time.setText(entity.getSignMessage() + " 签到");
            holder.tip.setVisibility(View.GONE);
            // signPrice may not be numeric, and a parse failure leaves sip at 0. For example, "5"
            // shows "+5帮币", while "0", "-3" or "abc" keep the tip hidden, though its text is still
            // set.
            int sip = 0;
            try {
                sip = Integer.parseInt(entity.getSignPrice());
            } catch (NumberFormatException e) {
            }
            if (sip > 0) {
                holder.tip.setVisibility(View.VISIBLE);
            }
            holder.tip.setText("+" + entity.getSignPrice() + "帮币");
            return convertView;
        }
    }

    private class HolderView {
        TextView time, tip;
    }

    private void loadData() {
        showProgress("加载中..");
        // The cursor is turned into a string when the request is built, so each request carries
        // the cursor as it was at call time.
        HttpClientManager.postRequest(this, "getActivitySignInfo",
                new HttpClientHandler(new BangQianDaoEntity()) {

                    @Override
                    protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                        closeProgress();
                        stopLoading();
                        switch (message.getResultCode()) {
                            case 200:
                                List<Object> list = message.getData();
                                if (list != null) {
                                    // Only a non-null list advances the cursor and appends. New
                                    // rows go after existing ones, so a refresh depends on
                                    // onRefresh having cleared datas first.
                                    nextCursor = message.getNextCursor();
                                    datas.addAll(list);
                                    adapter.notifyDataSetChanged();
                                }
                                break;
                            default:
                                MessageDialog.show(ActzQiandaoActivity.this, message.getResultMsg());
                                break;
                        }
                    }
                }, new String[] { "userId", userId, "nextCursor", nextCursor + "", "activityId", activityId });
    }

    @Override
    public void onRefresh() {
        datas.clear();
        // The adapter is told of the cleared list at once, so the old rows disappear before the
        // new request returns.
        adapter.notifyDataSetChanged();
        nextCursor = 0;
        loadData();
    }

    @Override
    public void onLoadMore() {
        loadData();
    }

    private void stopLoading() {
        // Both indicators are stopped because the same reply ends either a pull refresh or a
        // load-more. The label then gets the current time in full Chinese date and time format.
        listView.stopRefresh();
        listView.stopLoadMore();
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.CHINA);
        String strDate = df.format(new Date());
        listView.setRefreshTime(strDate);
    }
}
