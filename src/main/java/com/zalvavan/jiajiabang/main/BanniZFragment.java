/*
 * Shows the earnings screen: a cached layout whose tiles open detail activities or a web view, a
 * failure banner driven by a connectivity check, and an image carousel filled from a POST request.
 * When the carousel data arrives, the pager gets an adapter and one radio dot per item. An
 * executor created in onStart and shut down in onStop advances currentItem every 3 seconds and
 * messages a Handler, which sets the pager page on that Handler's thread. Manual swipes write back
 * to the same currentItem through the page listener. All click handlers share one static timestamp
 * to throttle repeated taps.
 */
package com.zalvavan.jiajiabang.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.adapter.BangNiZPagerAdapter;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.BangNiZLBTEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.room.RoomlistActivity;
import com.zalvavan.jiajiabang.utils.FixedSpeedScroller;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BanniZFragment extends BaseFragment{
    
    /**
     * 帮你赚 页面
     */
    public static boolean isConnected = true;
    private View mBaseView;
    private LinearLayout fxzLayout,yyzLayout;
    private LinearLayout hdzDetailLayout1,hdzDetailLayout2,ggzLayout,yxzLayout,tzzLayout,hbzMoreLayout;
    private LinearLayout duiHuanQLayout;
    private ViewPager mVPager; //图片轮播
    private RadioGroup mRadioGroup;
    private View bnzNetFail;
    private String actId, userId = null, groupid;
    
    public String getActId() {
        return actId;
    }

    public void setActId(String actId) {
        this.actId = actId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused on later onCreateView calls. It is detached from
        // any old parent first, because Android refuses to add a view that still has a parent.
        if (mBaseView == null)
            mBaseView = inflater.inflate(R.layout.fragment_dynamic, null);
        ViewGroup parent = (ViewGroup) mBaseView.getParent();
        if (parent != null) {
            parent.removeView(mBaseView);
        }
        CustomApplication app = (CustomApplication) getActivity()
                .getApplication();
        UserEntity user = app.user;
        // The application's user must already be set when the view is created. userId is refreshed
        // from it every time, replacing any value given through setUserId.
        userId = user.uid;
        setUserId(userId);
        // findView must run before initClickLintener, which attaches listeners to the views it
        // looks up. The progress shown here is closed by the request callback whatever result code
        // comes back.
        findView();
        initClickLintener();
        showProgress(R.string.loading);
        initLBTData();
        return mBaseView;
    }
    
    @Override
    public void onStart() {
        // A new executor is made on each start because the one shut down in onStop cannot be
        // rescheduled. The first tick comes after 3 seconds, then every 3 seconds.
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 3, 3, TimeUnit.SECONDS);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Shutdown stops further ticks, but a tick already running may still post one message to
        // the Handler.
        scheduledExecutorService.shutdown();
        super.onStop();
    }
    
    private void findView(){
        fxzLayout=(LinearLayout) mBaseView.findViewById(R.id.llayout_fxz);
        yyzLayout=(LinearLayout) mBaseView.findViewById(R.id.llayout_yyz);
        hdzDetailLayout1=(LinearLayout) mBaseView.findViewById(R.id.laylout_hdz_detail1);
        hdzDetailLayout2=(LinearLayout) mBaseView.findViewById(R.id.laylout_hdz_detail2);
        ggzLayout=(LinearLayout) mBaseView.findViewById(R.id.layout_ggz_more);
        yxzLayout=(LinearLayout) mBaseView.findViewById(R.id.llayout_yxz_more);
        tzzLayout=(LinearLayout) mBaseView.findViewById(R.id.layout_tzz_more);
        hbzMoreLayout = (LinearLayout) mBaseView.findViewById(R.id.layout_hbz_more);
        duiHuanQLayout=(LinearLayout) mBaseView.findViewById(R.id.llayout_dhq);
        mVPager = (ViewPager) mBaseView.findViewById(R.id.frg_bnz_viewpager);
        mRadioGroup = (RadioGroup) mBaseView.findViewById(R.id.frg_bnz_radioGroup);
        bnzNetFail = mBaseView.findViewById(R.id.bnz_net_fail);
        bnzNetFail.setVisibility(isConnected ? View.GONE : View.VISIBLE);
    }
    
    private void initClickLintener(){
        fxzLayout.setOnClickListener(fxzOnClickListener); //分享赚
        hbzMoreLayout.setOnClickListener(hbzOnClickListener); //红包赚更多按钮
        yyzLayout.setOnClickListener(yyzOnClickListener); //邀友赚
        hdzDetailLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isFastDoubleClick()){
                    Intent intent=new Intent(getActivity(),ActZActivity.class);
                    getActivity().startActivity(intent);
                }
            }
        });
        hdzDetailLayout2.setOnClickListener(new View.OnClickListener() {
            @Override//开启推荐赚详情
            public void onClick(View v) {
                if(!isFastDoubleClick()){
                    Intent intent=new Intent(getActivity(),TuiJZActivity.class);
                    getActivity().startActivity(intent);
                }
            }
        });
        //兑换券
        duiHuanQLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isFastDoubleClick()){
                    Intent intent=new Intent(getActivity(),WebViewActivity.class);
                          // WebViewActivity receives the page to load, its title and the isInvite
                          // flag as extras.
                          intent.putExtra("url", "http://203.0.113.9//ibsApp/page/bngapp/bng_dhgl.html");
                          intent.putExtra("title", "赚了怎么花");
                          intent.putExtra("isInvite", true);
                          getActivity().startActivity(intent);
                }
            }
        });
        ggzLayout.setOnClickListener(new View.OnClickListener() {//广广赚更多
            @Override
            public void onClick(View v) {
                if(!isFastDoubleClick()){
                    Intent intent=new Intent(getActivity(),GuangGuangZActivity.class);
                    // Passes the userId taken from the application user when the view was created.
                    intent.putExtra("userId", userId);
                    getActivity().startActivity(intent);
                }
            }
        });
        yxzLayout.setOnClickListener(new View.OnClickListener() {//游戏赚更多
            @Override
            public void onClick(View v) {
                if(!isFastDoubleClick()){
                    Intent intent=new Intent(getActivity(),WebViewActivity.class);
                    intent.putExtra("url", "http://203.0.113.9//ibsApp/page/bngapp/game.html");
                    intent.putExtra("title", "游戏赚");
                    intent.putExtra("isInvite", true);
                    getActivity().startActivity(intent);
                }
            }
        });
        tzzLayout.setOnClickListener(new View.OnClickListener() {//投资赚更多
            @Override
            public void onClick(View v) {
                if(!isFastDoubleClick()){
                    Intent intent=new Intent(getActivity(),WebViewActivity.class);
                    intent.putExtra("url", "http://203.0.113.9//ibsApp/page/bngapp/tzz.html");
                    intent.putExtra("title", "投资赚");
                    intent.putExtra("isInvite", true);
                    getActivity().startActivity(intent);
                }
            }
        });
        mVPager.setOnPageChangeListener(mOnPageChangeListener);
        // Replaces the pager's scroller before any adapter is set, so automatic and manual page
        // changes both use the slower animation.
        controlViewPagerSpeed();//设置图片轮播速度
        ConnectivityManager connectMgr = (ConnectivityManager) getActivity() .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only mobile and Wi-Fi are queried. Any other connected network type still counts as
        // disconnected and shows the banner.
        if ((mobNetInfo != null && mobNetInfo.isConnected())
                || (wifiNetInfo != null && wifiNetInfo.isConnected())) {
            isConnected = true;
            bnzNetFail.setVisibility(View.GONE);
        } else {
            isConnected = false;
            bnzNetFail.setVisibility(View.VISIBLE);
        }
    }
    
    static private long lastClickTime;
    /**
     * A rejected tap does not update the timestamp, so taps are blocked only for 500 ms after the
     * last accepted one. Example: an accepted tap at 1000 ms makes a tap at 1300 ms return true,
     * and a tap at 1600 ms returns false and records 1600. A difference of zero or less, such as
     * the same millisecond or a clock moved backwards, is accepted.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;    
        if ( 0 < timeD && timeD < 500) {    
            return true;    
        }    
        lastClickTime = time;    
        return false;    
    }
    
    private OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Keeps the auto-scroll counter in step with manual swipes, so the next tick moves on
            // from the page the user left.
            currentItem = position;
            if (mRadioGroup != null) {
                // The dot at the same index is checked. getChildAt returns null when there are
                // fewer dots than pages, and that case is skipped.
                RadioButton radio = (RadioButton) mRadioGroup.getChildAt(position);
                if (radio != null)
                    radio.setChecked(true);
            }
        }// end method
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };
    
    /**
     * 初始化轮播图片数据
     */
    List<Object> lbtList;
    /**
     * Posts the "helpYouEarnV6" action with one empty-string parameter. On result 200 with a
     * non-null list, it sets the adapter and builds the dots. On any other code, it shows the
     * server's message in a dialog.
     */
    private void initLBTData() {
        HttpClientHandler handler = new HttpClientHandler(
                new BangNiZLBTEntity()) {

            @SuppressWarnings("null")
            @Override
            protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                closeProgress();
                switch (message.getResultCode()) {
                case 200:
                    // Assigned even when null. ScrollTask reads this field and does nothing until
                    // it holds at least one item.
                    lbtList = message.getData();
                    if (lbtList != null) {
                        mVPager.setAdapter(new BangNiZPagerAdapter(
                                getActivity(), lbtList));
                        int count = lbtList.size();
                        initCountOfPoint(count);
                    }
                    break;

                default:
                    MessageDialog
                            .show(getActivity(), message.getResultMsg());
                    break;
                }

            }
        };
        HttpClientManager
                .postRequest(getActivity(), "helpYouEarnV6", handler,
                        new String[] { "" });
    }
    
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Uses whatever value ScrollTask last wrote, and the message's contents are ignored.
            mVPager.setCurrentItem(currentItem);
        }
    };
    
    /**
     * 轮播底部小圆点
     */
    private void initCountOfPoint(int count) {
        // Converts dp to pixels: dots are 8 dp square with 4 dp left and right margins. At density
        // 2.0 that gives 16 px dots with 8 px margins.
        float d = getResources().getDisplayMetrics().density;
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                (int) (d * 8), (int) (d * 8));
        int p = (int) (4 * d);
        params.setMargins(p, 0, p, 0);
        if (mRadioGroup != null) {
            // Clears old dots so a reload does not add a second set.
            mRadioGroup.removeAllViews();
        }
        // One dot per carousel item. None is checked until onPageSelected fires for a page.
        for (int i = 0; i < count; i++) {
            RadioButton mRadioButton = new RadioButton(getActivity());
            mRadioButton.setButtonDrawable(android.R.color.transparent);
            mRadioButton.setBackgroundResource(R.drawable.pager_point);
            mRadioGroup.addView(mRadioButton, params);
        }
    }
    
    /**
     * 设置轮播速度
     */
    FixedSpeedScroller mScroller = null;
    /**
     * Uses reflection to swap ViewPager's private mScroller for a FixedSpeedScroller with a 600 ms
     * duration and an accelerating curve. If the field lookup or assignment throws, the trace is
     * printed and the pager keeps its own scroller.
     */
    private void controlViewPagerSpeed() {
        try {
            Field mField;
            mField = ViewPager.class.getDeclaredField("mScroller");
            mField.setAccessible(true);

            // interpolator即是负责补间的逻辑
            mScroller = new FixedSpeedScroller(mVPager.getContext(),
                    new AccelerateInterpolator());

            mScroller.setmDuration(600);
            mField.set(mVPager, mScroller);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private OnClickListener hbzOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!isFastDoubleClick()){
                Intent intent = new Intent(getActivity(), RoomlistActivity.class);
                getActivity().startActivity(intent);
            }
        }
    };
    
    private OnClickListener fxzOnClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {            
            if(!isFastDoubleClick()){
                Intent intent = new Intent(getActivity(),FenXZActivity.class);
                getActivity().startActivity(intent);
            }
            
        }
    };
    
    private OnClickListener yyzOnClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if(!isFastDoubleClick()){
                Intent intent = new Intent(getActivity(),WebViewActivity.class);
                intent.putExtra("url", "http://203.0.113.9/ibsApp/page/register/gz.html");
                intent.putExtra("title", "邀友赚");
                intent.putExtra("isInvite", true);
                getActivity().startActivity(intent);
            }
        }
    };
    
    private int currentItem = 0;
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Runs on the executor thread and only computes the next index, leaving the page change to the
     * Handler.
     */
    private class ScrollTask implements Runnable {
        @Override
        public void run() {
            synchronized (mVPager) {
                // 数据未加载时跳过，避免异常终止定时任务
                if (lbtList == null || lbtList.isEmpty()) {
                    return;
                }
                // Wraps around at the end. With 3 items, currentItem 2 becomes (2 + 1) % 3 = 0,
                // the first image.
                currentItem = (currentItem + 1) % lbtList.size();
                // The message carries no data, because the Handler reads currentItem directly.
                handler.obtainMessage().sendToTarget(); // 通过Handler切换图片
            }
        }
    }
}
