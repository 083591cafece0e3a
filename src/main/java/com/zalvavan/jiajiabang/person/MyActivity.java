/*
 * Shows the signed-in user's activities in a pull-to-refresh list, switched between two tabs
 * labelled not signed in and signed in. CommunityHttpClient.getMyGetRedPacket fetches one page at
 * a time for the current uid. Each JSON record becomes a string map in dataList, and its status is
 * worked out from its begin and end times. ActivityAdapter renders those maps, and tapping a row
 * opens WebViewActivity on that activity's detail page. pageindex and requestSeq are shared by the
 * tab, refresh and load-more paths: a reset clears the list, goes back to page 1 and bumps the
 * sequence so late replies are ignored.
 */
package com.zalvavan.jiajiabang.person;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.main.WebViewActivity;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的活动页面
 */
@Deprecated
public class MyActivity extends ActionBarFragmentActivity implements XListView.IXListViewListener,
        View.OnClickListener {

    private XListView listView;
    private ActivityAdapter adapter;
    private RadioButton fullButton;
    private RadioButton isNewButton;
    private RadioButton fullButtonActivity;
    private RadioButton isNewButtonActivity;
    private int activityType;
    /**
     * Page number sent with each request; starts at 1 after a reset and grows by one per
     * load-more.
     */
    private int pageindex;
    /**
     * Incremented on every reset of the list; each request captures its value so callbacks can
     * tell whether they are stale.
     */
    private int requestSeq;

    /**
     * Shared formatter that turns both begin and end millis into "yyyy-MM-dd HH:mm" text for the
     * rows.
     */
    private SimpleDateFormat format;

    /**
     * Backing store for ActivityAdapter; each map holds string values under actId, imageName,
     * address, money, title, status, beginTime and endTime.
     */
    private List<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();

    private UserEntity user;

    @SuppressLint("SimpleDateFormat")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_redpacket_top);
        
        // Built without a locale, hence the lint suppression; it must exist before initView,
        // because the first load's callback formats times with it.
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Created before initView, which binds it to the list and triggers the first load.
        adapter = new ActivityAdapter();

        CustomApplication customApplication = (CustomApplication) getApplication();
        user = customApplication.user;
        
        initializeTabBar();
        initView();
        initListener();
    }

    private void initView(){
        listView = (XListView) findViewById(R.id.redpacket_list);

        fullButton = (RadioButton) findViewById(R.id.my_redpacket_1);
        isNewButton = (RadioButton) findViewById(R.id.my_redpacket_2);
        
        fullButtonActivity = (RadioButton) findViewById(R.id.my_redpacket_bg1);
        isNewButtonActivity = (RadioButton) findViewById(R.id.my_redpacket_bg2);

        fullButton.setText("未签到");
        isNewButton.setText("已签到");
        
        // Starts on the first tab with its background button checked to match; the first load runs
        // from initView without passing through loadTypeData.
        fullButton.setChecked(true);
        fullButtonActivity.setChecked(true);
        
        listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);

        loadData();
    }
    
    /** 标题栏初始化 */
    private void initializeTabBar() {
        Button btnLeft = (Button) findViewById(R.id.actionbar_left);
        Button btnRight = (Button) findViewById(R.id.actionbar_right);
        TextView tvTitle = (TextView) findViewById(R.id.actionbar_title);

        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setBackgroundResource(R.drawable.back_while);
        btnLeft.setOnClickListener(this);

        btnRight.setVisibility(View.GONE);

        tvTitle.setText("我的活动");
    }

	@Override
    public void onClick(View v) {
        int tag = v.getId();
        switch (tag) {
            case R.id.actionbar_left:
                finish();
                break;
            default:
                break;
        }
    }

    private void initListener(){
        fullButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the checked event acts; the unchecked events raised by rsetButton on the
                // other button fall through. All four buttons are cleared, the list is reloaded,
                // and then this tab and its background are checked again.
                if(isChecked){
                    rsetButton();
                    loadTypeData(0);
                    fullButton.setChecked(isChecked);
                    fullButtonActivity.setChecked(isChecked);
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
                }
            }
        });
    }

    /**
     * Unchecks both tab buttons and both background buttons so the caller can check exactly one
     * pair.
     */
    private void rsetButton() {
        fullButton.setChecked(false);
        isNewButton.setChecked(false);
        fullButtonActivity.setChecked(false);
        isNewButtonActivity.setChecked(false);
    }

    /**
     * Same reset as onRefresh (bump sequence, empty the list, back to page 1) before fetching, so
     * rows from the previous tab never mix with the new ones.
     */
    private void loadTypeData(int type) {
        activityType = type;
        requestSeq++;
        dataList.clear();
        adapter.notifyDataSetChanged();
        pageindex = 1;
        loadData();
    }

	private void loadData(){
        showProgress();
        // Snapshot of the sequence at send time; compared in onSuccess against the current value.
        final int seq = requestSeq;
        CommunityHttpClient.getMyGetRedPacket(this, user.uid, pageindex, 
        		new CommunityHttpResponseHandler<ErrorEntity>() {
            public void onSuccess(JSONObject json) throws JSONException {
                // The progress indicator is closed even for stale replies, so a reply dropped by
                // the check below does not leave it showing.
                closeProgress();
                // A reply to a request made before the list was last emptied is dropped.
                if (seq != requestSeq) {
                    return;
                }
                try
                {
                    // Rows arrive under key "o". If it is absent, optJSONArray yields null and the
                    // exception that follows is caught below, leaving the list unchanged.
                    JSONArray data = json.optJSONArray("o");
                    for (int i = 0; i < data.length(); i++)
                    {
                        JSONObject d = data.getJSONObject(i);
                        if (d != null)
                        {
                            HashMap<String, String> dataMap = new HashMap<>();
                            Long actId = d.getLong("actId");
                            String imageName = d.getString("imageName");
                            String address = d.getString("address");
                            // money is read as an int and kept as text, e.g. 5 becomes "5" and is
                            // later shown as "￥5".
                            String money = d.getInt("money") + "";
                            String title = d.getString("title");

                            JSONObject beginTime = d.getJSONObject("beginTime");
                            JSONObject endTime = d.getJSONObject("endTime");

                            Long btime = beginTime.getLong("time");
                            Long etime = endTime.getLong("time");

                            // Status codes: "1" running, "2" not started, "3" ended. With begin
                            // 1000, end 2000 and now 2500, now > end gives "3"; with now 500, now
                            // < begin gives "2"; anything from 1000 to 2000 stays "1".
                            String status = "1"; // 默认 进行中
                            Long nowTime = System.currentTimeMillis();
                            if (nowTime > etime) {
                                status = "3";// 已结束
                            }else if(nowTime<btime){
                                status = "2"; //未开始
                            }

                            Date bdate = new Date(btime);
                            Date edate = new Date(etime);

                            dataMap.put("actId", actId.toString());
                            dataMap.put("imageName", imageName);
                            dataMap.put("address", address);
                            dataMap.put("money", money);
                            dataMap.put("title", title);
                            dataMap.put("status", status);
                            dataMap.put("beginTime", (format.format(bdate)));
                            dataMap.put("endTime", (format.format(edate)));
                            dataList.add(dataMap);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Runs even after a parsing exception, so records added before the failing one are
                // still shown.
                adapter.notifyDataSetChanged();
            }
			
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
                // Entry point for HTTP replies: it first ends the list's refresh and load-more
                // animations, then uses ErrorEntity to route to the parsing onSuccess or to the
                // error toast.
                try {
                    stopLoading();
                    ErrorEntity errorInfo = new ErrorEntity(response);
                    if (!errorInfo.hasError()) {
                        onSuccess(response);
                    } else {
                        onFailure(errorInfo);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
			
			@Override
			public void onFailure(ErrorEntity errorInfo) {
                closeProgress();
                stopLoading();
                // Shows the server's error message for a reply that ErrorEntity reports as an
                // error.
                Toast.makeText(MyActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();			
			}
			
			@Override
			public void onFailure(Object errorInfo) {
                // Generic failure path: it only clears the progress and loading indicators, with
                // no message to the user.
                closeProgress();
                stopLoading();
			}
        });
    }

	@Override
	public void onRefresh() {
		// Pull-to-refresh resets to page 1 and invalidates in-flight replies, so a late page from
		// before the refresh cannot append to the new list.
		requestSeq++;
		dataList.clear();
		adapter.notifyDataSetChanged();
		pageindex = 1;
		loadData();
	}

	@Override
	public void onLoadMore() {
		// Load-more keeps requestSeq unchanged, so its reply is accepted and appended after the
		// existing rows.
		pageindex++;
		loadData();
	}
	  private void stopLoading() {
			// Ends both indicators, because one helper serves refresh and load-more replies alike,
			// then stamps the current time in full Chinese-locale form as the last refresh time.
			listView.stopRefresh();
			listView.stopLoadMore();
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL,
					Locale.CHINA);
			String strDate = df.format(new Date());
			listView.setRefreshTime(strDate);
		}

    /**
     * View holder cached in each row's tag, so recycled rows skip the findViewById lookups.
     */
    private class Holder {
        TextView title;
        TextView prices;
        TextView time;
        TextView address;
        TextView pricesText;

        ImageView imageName;
        ImageView tip;
    }

    // 适配器代码  起始位置
    private class ActivityAdapter extends BaseAdapter {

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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final HashMap<String, String> dataMap = dataList.get(position);
            Holder holder;

            // A new row is inflated only when there is no recycled view; otherwise the holder
            // stored in the tag is reused.
            if (null == convertView) {
                holder = new Holder();
                convertView = getLayoutInflater().inflate(R.layout.activity_dainiw_item, null);

                holder.imageName = (ImageView) convertView.findViewById(R.id.dnw_image);
                holder.tip = (ImageView) convertView.findViewById(R.id.dnw_tip);

                holder.prices = (TextView) convertView.findViewById(R.id.dnw_prices);
                holder.title = (TextView) convertView.findViewById(R.id.dnw_name);
                holder.time = (TextView) convertView.findViewById(R.id.dnw_time);
                holder.address = (TextView) convertView.findViewById(R.id.dnw_address);
                holder.pricesText = (TextView) convertView.findViewById(R.id.dnw_prices_text);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.prices.setText("￥" + dataMap.get("money"));
            holder.title.setText(dataMap.get("title"));
            holder.time.setText("活动时间：" + dataMap.get("beginTime") +" - "+dataMap.get("endTime"));
            holder.address.setText("活动地址："+dataMap.get("address"));
            holder.pricesText.setText("签到可赚：" + dataMap.get("money") + "帮币");


            final String actId = dataMap.get("actId");
            final String status = dataMap.get("status");

            // The tip is set on every bind because views are recycled. This default image covers
            // status "2", and the branches below replace it for "1" and "3".
            holder.tip.setBackgroundResource(R.drawable.hdz_pic_t3);

            if("1".equals(status)){
                holder.tip.setBackgroundResource(R.drawable.hdz_pic_t);
            }else if("3".equals(status)){
                holder.tip.setBackgroundResource(R.drawable.hdz_pic_t2);
            }

            // The loading placeholder is set first so a recycled row does not keep showing the
            // previous row's picture while the new one loads.
            holder.imageName.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.pircture_loading));

            final Holder finalHolder = holder;
            ImageLoader.getInstance().displayImage(dataMap.get("imageName"), holder.imageName,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The height scales the bitmap to the view's width. For example, a 600
                            // px wide view and a 300x200 bitmap give 600/300*200 = 400 px, capped
                            // at 300 dp (600 px at density 2).
                            int maxHeight = dp2px(300);
                            int height = (int) ((finalHolder.imageName.getWidth() / (float) loadedImage
                                    .getWidth()) * loadedImage.getHeight());
                            // A zero height, as when the view has not been laid out yet and has
                            // width 0, falls back to the cap, as does anything taller than it.
                            if (height > maxHeight || height == 0) {
                                height = maxHeight;
                            }
                            finalHolder.imageName.setLayoutParams(new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT, height));
                            // The loaded bitmap is passed through CuttingBitmap.fillet, and the
                            // result replaces the one the loader delivered.
                            Bitmap bitmap = CuttingBitmap.fillet(getApplicationContext(), 547120, loadedImage,
                                    10);
                            ((ImageView) view).setImageBitmap(bitmap);
                        }
                    });

			// The click listener is re-attached on each bind so the captured actId matches the row
			// currently shown. The detail page is opened in WebViewActivity with a url and a title
			// extra.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    Intent intent = new Intent(MyActivity.this, WebViewActivity.class);
                    String url = "http://203.0.113.10/ibsApp/page/activity/hdinfo.html?act_id=" + actId;
                    intent.putExtra("url", url);
                    intent.putExtra("title", "活动详情");
                    startActivity(intent);
				}
			});
			
            return convertView;
        }
    }
    // 适配器代码  结束位置

    private int dp2px(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating so the result rounds to the nearest pixel, e.g. 300 dp at
        // density 1.5 gives 450.5, which becomes 450.
        int px = (int) (dp * scale + 0.5f);
        return px;
    }

}
