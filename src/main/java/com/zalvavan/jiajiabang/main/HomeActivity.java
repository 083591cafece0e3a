/*
 * Main tabbed home screen. onCreate reads the current user id from CustomApplication, starts Baidu
 * location updates that write coordinates onto the application object, builds the tabs, and
 * registers a receiver for group-message and system broadcasts. It then loads message groups from
 * SQLHelper to set the "myhome" badge and asks the server for life-circle counts. Those counts are
 * compared with a stored snapshot, and the same badge is raised when any count has grown. userId
 * must be set before initTabBar, because it decides which fragment fills the "myhome" tab and
 * whether badges change at all.
 */
package com.zalvavan.jiajiabang.main;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.albums.CreatedAlbumsListFragment;
import com.zalvavan.jiajiabang.albums.JoinedAlbumsListFragment;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.bang.BangAndTopicFragment;
import com.zalvavan.jiajiabang.entity.LiftCircleNumEntity;
import com.zalvavan.jiajiabang.messages.MessageGroup;
import com.zalvavan.jiajiabang.messages.MessagesHelper;
import com.zalvavan.jiajiabang.messages.SQLHelper;
import com.zalvavan.jiajiabang.models.LiftCirclenumEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.myhome.MyHomeFragment;
import com.zalvavan.jiajiabang.myhome.MyHomeFragmentYouKe;
import com.zalvavan.jiajiabang.person.MyTopicFragment;
import com.zalvavan.jiajiabang.shops.ShopHomeActivity;
import com.zalvavan.jiajiabang.utils.CloseMe;
import com.zalvavan.jiajiabang.utils.ExitAppUtil;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.List;

import org.jivesoftware.smack.SmackAndroid;

@SuppressLint("ResourceAsColor")
public class HomeActivity extends FragmentActivity {
	/**
	 * Position of the "myhome" tab, which is the fourth tab added in initTabBar. updateBarNum uses
	 * this constant, while getdata and the tab-change listener pass the literal 3 for the same
	 * tab.
	 */
	public static final int MY_HOME_INDEX = 3;
	public static final String receiveAction = "com.zalvavan.jiajiabang.message.groupReceive";
	FragmentTabHost tabHost;
	/**
	 * Loaded in onCreate and replaced by findGroups on every receiveAction broadcast; updateBarNum
	 * sums the num field of each group.
	 */
	List<MessageGroup> groups;
	private BroadcastReceiver messageReceiver;
	/**
	 * Static, so it is shared by every instance. It starts true and is flipped only by the
	 * NET_FAIL and NET_SUCC extras of receiveAction broadcasts.
	 */
	public static boolean isConnected = true;
	private SmackAndroid smackAndroid;
	private CustomApplication customApplication;
	private String userId;
	SQLHelper sqlhelp;
   	ProgressDialog pBar;
    /**
     * lentity holds the latest server counts plus how much each one grew; oldlentity is the stored
     * snapshot they are compared against. lentity stays null until the first 200 response in
     * getdata, which the tab listener checks for.
     */
    LiftCirclenumEntity lentity,oldlentity;
	public LocationClient mLocationClient;
	/**
	 * True means the next back press only shows the prompt; onResume sets it back to true.
	 */
	private boolean isExit = true;
	
	/**
	 * 定位模式
	 */
	private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
	/**
	 * 坐标系别
	 */
	private String tempcoor="gcj02";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		customApplication = (CustomApplication) getApplication();
		// With no logged-in user, an empty-uid UserEntity is installed so userId is "" rather than
		// null. That empty id selects the guest "myhome" fragment and makes updateTabMsg do
		// nothing.
		if (customApplication.user == null) {
			customApplication.user=new UserEntity();
			customApplication.user.uid="";
		}
		userId = customApplication.user.uid;
		mLocationClient = new LocationClient(this);  //声明LocationClient类
		mLocationClient.registerLocationListener( new MyLocationListener()); //注册监听函数
		//设置定位的相关配置项
		InitLocation();
		mLocationClient.start(); 
		
		// Must run after userId is set, since the choice of "myhome" fragment depends on it.
		initTabBar();
		// Released again in onDestroy.
		smackAndroid = SmackAndroid.init(this);
		// 添加广播接收器来接受离线消息及在线新消息的通知
		messageReceiver = new MessageReceiver();
		// One receiver handles the app's own group action together with the connectivity,
		// screen-off, unlock and close-system-dialogs broadcasts.
		IntentFilter filter = new IntentFilter();
		filter.addAction(receiveAction); // 添加action名
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(messageReceiver, filter); // 注册广播接收器
		sqlhelp=XHelperService.getSHelper();
		// Without a helper the app is exited with code 2; getdata is still called afterwards.
		if(sqlhelp!=null){
		groups = sqlhelp.findGroups(); // 查找群组
		updateBarNum();
		}else{
			ExitAppUtil.exitApp(getApplication(),2);
		}
		getdata();
		CloseMe.add(this);
	}

	private void initTabBar() {
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		tabHost.setup(HomeActivity.this, getSupportFragmentManager(),
				R.id.tabcontent);
		// Each tab change restyles the titles. Opening "myhome" while any grown life-circle count
		// is pending hides its badge.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				updateTab(tabHost);
				if("myhome".equals(tabId) && lentity!=null){
					if(lentity.community_num>0 || lentity.family_num>0 || lentity.city_num>0){
						updateTabMsg(3, 0);
					}
				}
			}
		});

		// Insertion order fixes the indices: mainhome 0, bang 1, shops 2, myhome 3. Both the badge
		// code and the "index" extra depend on them.
		tabHost.addTab(tabHost.newTabSpec("mainhome").setIndicator(
				getIndicator(tabWidget, R.drawable.bar_bnz, R.string.mainhome)),
				MainHomeFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("bang").setIndicator(
						getIndicator(tabWidget, R.drawable.bar_dnw, R.string.bang)), BangAndTopicFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("shops").setIndicator(
						getIndicator(tabWidget, R.drawable.bar_bng, R.string.shops)),
				ShopHomeActivity.class, null);
			// A logged-in user gets MyHomeFragment and a guest gets MyHomeFragmentYouKe, under the
			// same tab tag, so listeners keyed on "myhome" work for both.
			if (!TextUtils.isEmpty(userId)) {
				tabHost.addTab(
						tabHost.newTabSpec("myhome").setIndicator(
								getIndicator(tabWidget, R.drawable.bar_znj,
										R.string.myhome)), MyHomeFragment.class,
						null);
			}else{
				tabHost.addTab(
						tabHost.newTabSpec("myhome").setIndicator(
								getIndicator(tabWidget, R.drawable.bar_znj,
										R.string.myhome)), MyHomeFragmentYouKe.class,
						null);
			}
			// The old tabs and the screens only a tab can hold follow; the circles are index 4, which
			// the post screen and the community pages open with "index" "4".
			tabHost.addTab(tabHost.newTabSpec("zainij").setIndicator(getIndicator(tabWidget, R.drawable.bar_znj, R.string.zainij)), ZainijFragment.class, null);
			tabHost.addTab(tabHost.newTabSpec("banniz").setIndicator(getIndicator(tabWidget, R.drawable.bar_bnz, R.string.banniz)), BanniZFragment.class, null);
			tabHost.addTab(tabHost.newTabSpec("bannig").setIndicator(getIndicator(tabWidget, R.drawable.bar_bng, R.string.bannig)), BanniGActivity.class, null);
			tabHost.addTab(tabHost.newTabSpec("bannigweb").setIndicator(getIndicator(tabWidget, R.drawable.bar_bng, R.string.bannig_web)), BanniGFragment.class, null);
			tabHost.addTab(tabHost.newTabSpec("dainiw").setIndicator(getIndicator(tabWidget, R.drawable.bar_dnw, R.string.dainiw)), DainiWActivity.class, null);
			tabHost.addTab(tabHost.newTabSpec("dainiwweb").setIndicator(getIndicator(tabWidget, R.drawable.bar_dnw, R.string.dainiw_web)), DainiWFragment.class, null);
			tabHost.addTab(tabHost.newTabSpec("housekeeper").setIndicator(getIndicator(tabWidget, R.drawable.gj_xiaoxin, R.string.housekeeper)), HouseKeeperFragment.class, null);
			tabHost.addTab(tabHost.newTabSpec("albums").setIndicator(getIndicator(tabWidget, R.drawable.jxc_morenfengmian1, R.string.created_albums)), CreatedAlbumsListFragment.class, null);
			tabHost.addTab(tabHost.newTabSpec("joinedalbums").setIndicator(getIndicator(tabWidget, R.drawable.jxc_morenfengmian1, R.string.joined_albums)), JoinedAlbumsListFragment.class, null);
			// The user id reaches MyTopicFragment as its fragment arguments.
			Bundle myTopic = new Bundle();
			myTopic.putString("userId", userId);
			tabHost.addTab(tabHost.newTabSpec("mytopic").setIndicator(getIndicator(tabWidget, R.drawable.interaction, R.string.my_topic)), MyTopicFragment.class, myTopic);
			// A caller picks the starting tab by passing its position as a string, parsed with
			// Integer.valueOf. Without the extra the first tab stays selected.
			String indexStr = getIntent().getStringExtra("index");
			if (indexStr != null) {
				tabHost.setCurrentTab(Integer.valueOf(indexStr));
			}
			// Styles the titles once for the starting tab, since the change listener may not have
			// fired.
			updateTab(tabHost);
		}
	
	/**
	 * Inflated with tabWidget only for layout params and not attached; the tab host attaches the
	 * view when the tab is added.
	 */
	private View getIndicator(TabWidget tabWidget, int icon_id, int title_id) {
		View tabIndicator = getLayoutInflater().inflate(R.layout.tab_indicator,
				tabWidget, false);
		assert tabIndicator != null;
		ImageView icon = (ImageView) tabIndicator
				.findViewById(R.id.tabbarIcon);
		icon.setImageResource(icon_id);
		TextView title = (TextView) tabIndicator
				.findViewById(R.id.tabbarTitle);
		title.setText(title_id);
		return tabIndicator;
	}

	/**
	 * The selected title gets no shadow. Every other title gets a 1px shadow offset 0.5px downward
	 * in translucent white.
	 */
	private void updateTab(FragmentTabHost tabHost) {
		TabWidget widget = tabHost.getTabWidget();
		assert widget != null;
		for (int i = 0; i < widget.getChildCount(); i++) {
			View view = widget.getChildAt(i);
			assert view != null;
			TextView title = (TextView) view.findViewById(R.id.tabbarTitle);
			if (title != null) {
				if (tabHost.getCurrentTab() == i) {
					title.setShadowLayer(0, 0, 0, 0);
				} else {
					title.setShadowLayer(1, 0, .5f, Color.parseColor("#e0ffffff"));
				}
			}
		}
	}

	/**
	 * Only visibility is set: msgnum 0 hides the badge and any other value shows it, but the
	 * number itself is never written. Guests, whose userId is empty, never see badge changes.
	 */
	public void updateTabMsg(int index, int msgnum) {
		if (!TextUtils.isEmpty(userId)) {
			FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
			if (tabHost != null) {
				TabWidget widget = tabHost.getTabWidget();
				View view = widget.getChildAt(index);
				assert view != null;
				TextView msgnumview = (TextView) view.findViewById(R.id.msgNum);
				if(msgnum==0){
					msgnumview.setVisibility(View.GONE);
				}else{
					msgnumview.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	@Override
	public void recreate() {
		Log.d("recreate=====", "recreate");
		super.recreate();
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request code 0 returns the users picked under "chosen_user_list", and a message screen
		// is opened for them.
		if (resultCode == RESULT_OK && requestCode == 0) {
			List<UserEntity> users = (List<UserEntity>) data
					.getSerializableExtra("chosen_user_list");
			MessagesHelper.startUserMessagesActivity(this, users);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		Log.d("onPause=====", "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d("onResume=====", "onResume");
		// Returning to the screen restarts the two-press back sequence, writes exit=false and
		// cancels notification id 0.
		isExit = true;
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("exit", false).commit();
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(0);
		super.onResume();
	}

	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// NET_SUCC is read after NET_FAIL, so an intent carrying both leaves isConnected true.
			if (receiveAction.equals(action)) {
				boolean netFail = intent.getBooleanExtra(
						"EXTRA_MESSAGE_NET_FAIL", false);
				if (netFail) {
					HomeActivity.isConnected = false;
				}
				boolean netSucc = intent.getBooleanExtra(
						"EXTRA_MESSAGE_NET_SUCC", false);
				if (netSucc) {
					HomeActivity.isConnected = true;
				}

				int id = intent.getIntExtra(
						"EXTRA_MESSAGE_ID", -1);
				String groupName = intent
						.getStringExtra("EXTRA_MESSAGE_GROUP_NAME");
				// Groups and the badge are refreshed on every such broadcast, even when no message
				// id is attached.
				findGroups();
				// The default id of -1 means no message. The chat screen is notified only for a
				// positive id with a non-empty group name, and the update flag is passed through
				// unchanged.
				if (id > 0 && !TextUtils.isEmpty(groupName)) {
					Intent updateChat = new Intent(
							"com.zalvavan.jiajiabang.message.messageReceive");
					updateChat.putExtra("EXTRA_MESSAGE_ID",
							id); // 接收消息id
					updateChat.putExtra(
							"EXTRA_MESSAGE_GROUP_NAME",
							groupName); // 接收消息所在组
					boolean update = intent.getBooleanExtra(
							"EXTRA_MESSAGE_UPDATE", false);
					updateChat.putExtra(
							"EXTRA_MESSAGE_UPDATE", update); // 更新聊天记录界面
					sendBroadcast(updateChat);
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			} 
			else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {     
				// Screen-off, unlock, connectivity and close-dialog broadcasts currently change
				// nothing.
				String reason = intent.getStringExtra("reason");     
				if (reason != null) {     
					if (reason.equals("homekey")) {     
						// 短按Home键     
						HomeActivity activity;
					}         
					else if (reason.equals("recentapps")) {   
						// 最近任务键     
					}     
				}   
				}
			else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
			} 
		}
	}

	
	/**
	 * Posts "countLifeCircleNew" with the user id and handles only result code 200, using the
	 * first list item. The three string counts are parsed and summed, for example 12+3+5=20. With
	 * no stored snapshot the counts are saved with zero growth. Otherwise each growth is new minus
	 * stored; stored 10,3,5 gives community_num 2, which shows the badge and saves the new
	 * snapshot.
	 */
	public void getdata() {
		HttpClientManager.postRequest(this,
				"countLifeCircleNew",
				new HttpClientHandler(
						new LiftCircleNumEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						switch (message.getResultCode()) {
						case 200: {
							List<Object> list=message.getData();
							if(list!=null){
							LiftCircleNumEntity Cnews = (LiftCircleNumEntity)list.get(0);
							lentity=new LiftCirclenumEntity();
							oldlentity=new LiftCirclenumEntity();
							String community_count=Cnews.getCommunity_count();
							String family_count=Cnews.getFamily_count();
							String city_count=Cnews.getCity_count();
							lentity.userId=userId;
							lentity.community_count=community_count;
							lentity.family_count=family_count;
							lentity.city_count=city_count;
							lentity.sum_count=Integer.parseInt(lentity.community_count)+Integer.parseInt(lentity.family_count)
							+Integer.parseInt(lentity.city_count);
							//关于之前有无用户相关存储
							oldlentity=sqlhelp.findLiftCirclenum(userId);
							// An empty userId on the returned entity is treated as "nothing stored
							// for this user yet".
							if(TextUtils.isEmpty(oldlentity.userId)){
								sqlhelp.saveLiftCirclenum(lentity);
							}else{
								lentity.community_num=Integer.parseInt(lentity.community_count)-Integer.parseInt(oldlentity.community_count);
								lentity.family_num=Integer.parseInt(lentity.family_count)-Integer.parseInt(oldlentity.family_count);
								lentity.city_num=Integer.parseInt(lentity.city_count)-Integer.parseInt(oldlentity.city_count);
								// Only increases count. If every count stayed the same or dropped,
								// the stored snapshot is left as it was, so later growth is still
								// measured from the older values.
								if(lentity.community_num>0 || lentity.family_num>0 || lentity.city_num>0){
									updateTabMsg(3, 1);
									sqlhelp.updateLiftCirclenum(lentity);
								}
							}
							}
						}
						}
					}
				}, new String[] { "userId", userId });
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// The Home key only records "home"=true in the default preferences.
			case KeyEvent.KEYCODE_HOME:{
        	PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("home",
				true).commit();
        	}break;
			case KeyEvent.KEYCODE_BACK:{
				// The first back press shows "press again to exit", consumes the event and arms
				// the exit. The second clears all default preferences, including "home", sets
				// exit=true and falls through to the default back handling.
				if(isExit){
	        		MessageDialog.show(this,"再按一次退出程序");
	        		isExit=false;
	        		return true;
	        	}else{
	        		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().clear().commit();
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("exit",
							true).commit();

	        	}
        	}break;
			default:break;
		}
		return super.onKeyUp(keyCode, event);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sums the unread counts of all groups, so groups must already be loaded; a total of 0 hides
	 * the badge.
	 */
	public void updateBarNum() {
		int num = 0;
		for (MessageGroup g : groups) {
			num += g.num;
		}
		updateTabMsg(HomeActivity.MY_HOME_INDEX, num);
	}

	@Override
	public void onDestroy() {
		// 注销广播接收器
		unregisterReceiver(messageReceiver); 
		smackAndroid.onDestroy();
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Location was started in onCreate; this restarts it when onStop has stopped it.
		if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		}
	}

	@Override
    protected void onStop() {
        // 停止定位服务
       mLocationClient.stop();
        super.onStop();
   }
	
	/**
	 * Synchronized because it replaces the shared groups list. It fetches a fresh helper through
	 * XHelperService rather than using the cached sqlhelp field.
	 */
	private synchronized void findGroups() {
		groups = XHelperService.getSHelper().findGroups(); // 查找群组
		updateBarNum();
	}
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored, so the last known coordinates stay on the application object
			// as strings.
			if (location != null){
				customApplication.Latitude=String.valueOf(location.getLatitude());
				customApplication.Longitude=String.valueOf(location.getLongitude());
			}
		}
	}
  
	private void InitLocation(){
		// Requests high-accuracy fixes in the gcj02 coordinate system, repeated every 1000 ms,
		// with address details included.
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);//设置定位模式
		option.setCoorType(tempcoor);//设置返回的定位结果坐标系
		int span=1000;
		option.setScanSpan(span);//设置发起定位请求的间隔时间为1000ms
		option.setIsNeedAddress(true);//返回的定位结果包含地址信息
		mLocationClient.setLocOption(option);
	}
	
}
