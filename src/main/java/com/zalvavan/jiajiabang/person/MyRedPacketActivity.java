/*
 * Lists the current user's red packets, with two tabs for received (goodsType 0) and sent
 * (goodsType 1). Pages come from HttpClientManager.postRequest as MyRedPacketInfoEntity objects
 * and are appended to dataList. The server's next cursor is kept in pageindex and sent with the
 * following request, so load-more continues from it and tab switches and refresh start over at 0.
 * GoodaAdapter reads goodsType at render time to choose which amount to show. Tapping a row opens
 * the red packet's detail page in WebViewActivity.
 */
package com.zalvavan.jiajiabang.person;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.MyRedPacketInfoEntity;
import com.zalvavan.jiajiabang.main.WebViewActivity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 我的红包页面
 *
 */
public class MyRedPacketActivity extends ActionBarFragmentActivity implements XListView.IXListViewListener {

    private XListView listView;
    private GoodaAdapter goodsAdapter;
    private RadioButton fullButton;
    private RadioButton isNewButton;
    private RadioButton fullButtonActivity;
    private RadioButton isNewButtonActivity;
    private int goodsType;
    /**
     * A server-supplied cursor rather than a page count: reset to 0 and otherwise only overwritten
     * from a successful reply.
     */
    private int pageindex;

    /**
     * Holds MyRedPacketInfoEntity objects; getView casts each element to that type.
     */
    private List<Object> dataList = new ArrayList<Object>();
    private UserEntity currentUser;

    /**
     * Entry times are shown as a date only, in the Chinese locale.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before initView, which attaches it to the list and starts the first load.
        goodsAdapter = new GoodaAdapter();
        setContentView(R.layout.my_redpacket_top, 4);
        
        CustomApplication customApplication = (CustomApplication) getApplication();
        currentUser = customApplication.user;
        
        initView();
        initializeTabBar();
        initListener();
        super.onCreate(savedInstanceState);
    }

    private void initView() {
        listView = (XListView) findViewById(R.id.redpacket_list);

        fullButton = (RadioButton) findViewById(R.id.my_redpacket_1);
        isNewButton = (RadioButton) findViewById(R.id.my_redpacket_2);

        fullButtonActivity = (RadioButton) findViewById(R.id.my_redpacket_bg1);
        isNewButtonActivity = (RadioButton) findViewById(R.id.my_redpacket_bg2);

        // Hides both backgrounds before showing the first tab's, so the screen opens on received
        // packets.
        rsetButton();
        fullButton.setChecked(true);
        fullButtonActivity.setChecked(true);
        fullButtonActivity.setVisibility(View.VISIBLE);

        listView.setAdapter(goodsAdapter);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(true);

        loadData();
    }
    
    /** 标题栏初始化 */
    private void initializeTabBar() {
        // Sets the inherited title view; no buttons are configured here.
        title.setText("我的红包");
    }
    
    private void initListener(){
        fullButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On a check, every tab is cleared, the received list is reloaded, and then this
                // tab and its background are checked and shown again; the unchecked event from
                // rsetButton does nothing.
                if(isChecked){
                    rsetButton();
                    loadTypeData(0);
                    fullButton.setChecked(isChecked);
                    fullButtonActivity.setChecked(isChecked);
                    fullButtonActivity.setVisibility(View.VISIBLE);
                }
            }
        });

        isNewButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    rsetButton();
                    loadTypeData(1);
                    isNewButton.setChecked(isChecked);
                    isNewButtonActivity.setChecked(isChecked);
                    isNewButtonActivity.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Unlike the tab buttons, the background buttons are hidden rather than unchecked.
     */
    private void rsetButton() {
        fullButton.setChecked(false);
        isNewButton.setChecked(false);
        fullButtonActivity.setVisibility(View.INVISIBLE);
        isNewButtonActivity.setVisibility(View.INVISIBLE);
    }

    private void loadTypeData(int type) {
        goodsType = type;
        dataList.clear();
        goodsAdapter.notifyDataSetChanged();
        // Cursor 0 asks for the first page of the newly chosen type.
        pageindex = 0;
        loadData();
    }

    private void loadData() {
        showProgress();
        // The endpoint depends on goodsType: 0 selects the received-packets call, any other value
        // the sent-packets call.
        String url = "getNewMyFaSongRedPacket";
        if (goodsType == 0) {
            // 领取红包
            url = "getNewMyGetRedPacket";
        }
        
        HttpClientManager.postRequest(this, url, new HttpClientHandler(new MyRedPacketInfoEntity()) {

            @Override
            protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                closeProgress();
                stopLoading();
                // Progress and refresh indicators are cleared for every reply before the result
                // code is checked. A 200 reply with null data changes nothing, not even the
                // cursor.
                switch (message.getResultCode()) {
                    case 200: {
                        List<Object> data = message.getData();
                        if (data != null) {
                            // Stores the next cursor from the server so the following load-more
                            // fetches the next page.
                            pageindex = message.getNextCursor();
                            dataList.addAll(data);
                            goodsAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    // Any code other than 200 shows the server's result message in a dialog, and
                    // the list stays as it was.
                    default:
                        MessageDialog.show(MyRedPacketActivity.this, message.getResultMsg());
                    break;
                }
            }
        }, new String[] {
                "user_id",currentUser.uid,
                "nextCursor", pageindex+""
        });
    }

    @Override
    public void onRefresh() {
        // Starts over from cursor 0 without touching goodsType, so the current tab is reloaded.
        dataList.clear();
        goodsAdapter.notifyDataSetChanged();
        pageindex = 0;
        loadData();
    }

    @Override
    public void onLoadMore() {
        // The cursor is not advanced here; the request sends whatever the last successful reply
        // stored.
        loadData();
    }

    /**
     * Shared by both reply paths: stops the refresh and load-more animations and records the
     * current time, in full Chinese-locale form, as the last refresh.
     */
    private void stopLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL,
                Locale.CHINA);
        String strDate = df.format(new Date());
        listView.setRefreshTime(strDate);
    }

    private class Holder {
        TextView name;
        TextView money;
        TextView time;
    }

    private class GoodaAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("SimpleDateFormat")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused through the Holder stored in the view's tag; only a row with no
            // recycled view is inflated.
            MyRedPacketInfoEntity info = (MyRedPacketInfoEntity) dataList.get(position);
            Holder holder;

            if (null == convertView) {
                holder = new Holder();
                convertView = getLayoutInflater().inflate(R.layout.activity_myredpacket_item, null);

                holder.name = (TextView) convertView.findViewById(R.id.mrp_tv_name);
                holder.money = (TextView) convertView.findViewById(R.id.mrp_tv_money);
                holder.time = (TextView) convertView.findViewById(R.id.mrp_tv_time);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // The entry time arrives as JSON text with a millisecond "time" field and is
            // reformatted as yyyy-MM-dd. Any parse or number failure leaves the cell empty instead
            // of showing raw text.
            String time = info.getEntryTime();
            try {
                time = new JSONObject(time).getString("time");
                time = format.format(new Date(Long.valueOf(time)));
            } catch (Exception e) {
                time = "";
            }
            holder.time.setText(time);
            holder.name.setText(info.getNickName());

            // Received packets show the user's own prize, and sent packets show the total prize.
            if (goodsType == 0) {
                holder.money.setText(info.getPrize() + "帮币");
            }else{
                holder.money.setText(info.getTotalPrize() + "帮币");
            }
            final String redPacketId = info.getRedPacketId();
            info.getUserId();
            // The detail page is opened in WebViewActivity with the packet id and the current
            // user's uid in its url.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MyRedPacketActivity.this,WebViewActivity.class);
                    String url = "http://203.0.113.10/ibsApp/page/hongbao/hb_xq.html?red_packet_id=" + redPacketId + "&userId=" + currentUser.uid;
                    intent.putExtra("url", url);
                    intent.putExtra("title", "红包详情");
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

}
