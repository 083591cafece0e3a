/*
 * Builds a personal-center screen that shows the current user's nickname, signature and
 * round-cropped avatar above a grid of entries, each opening another screen. onCreate sets up the
 * title bar and views, then fills the grid once. onResume re-reads the user from the application
 * object each time the screen comes back, so the header and the shared user field follow the
 * latest state. The grid's click handler maps each position to a screen, so its switch must keep
 * the same order as the rows added to the list. Both click handlers read the user field set in
 * onResume.
 */
package com.zalvavan.jiajiabang.person;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.archive.GiftActivity;
import com.zalvavan.jiajiabang.archive.PersonalProfileActivity;
import com.zalvavan.jiajiabang.bang.MyBangHuoDongActivity;
import com.zalvavan.jiajiabang.goods.MyOrderManagerActivity;
import com.zalvavan.jiajiabang.goods.OrderManagerActivity;
import com.zalvavan.jiajiabang.invite.ApplyecoActivity;
import com.zalvavan.jiajiabang.main.MyFriendActivity;
import com.zalvavan.jiajiabang.main.WebViewActivity;
import com.zalvavan.jiajiabang.main.fpWebViewActivity;
import com.zalvavan.jiajiabang.messages.MessagePhotoActivity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.myhome.MyCollectActivity;
import com.zalvavan.jiajiabang.room.RoomlistQyqActivity;
import com.zalvavan.jiajiabang.setting.PersonalAlbumsSettingActivity;
import com.zalvavan.jiajiabang.setting.PersonSettingActivity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;

import java.util.ArrayList;
import java.util.HashMap;

public class PersonManagerActivity extends ActionBarFragmentActivity implements
		View.OnClickListener {
	
	/**
	 * Backing rows for the grid, each a map with an ItemImage drawable id and an ItemText label; a
	 * row's index in this list is the position the item click handler switches on.
	 */
	ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	
	private TextView nickname; // 昵称
	private TextView signature; // 签名
	private ImageView headImg; // 头像
	/**
	 * 顶部按钮，打开个人资料
	 */
	private Button layoutTop;
	
	/**
	 * 用户对象
	 */
	UserEntity user = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before initView and initializeManagerItems because both look up views
		// by id inside it.
		setContentView(R.layout.my_person_info, 4);
		initView();
		// The grid is filled only here, once per creation, while the header text is filled later
		// in onResume.
		initializeManagerItems();
	}
	
	private void initView(){
		// title and action are not declared in this class, so they come from the base activity;
		// action is turned into a settings button here.
		title.setText("个人中心");
		action.setVisibility(View.VISIBLE);
		action.setText("设置");
		action.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(PersonManagerActivity.this,PersonSettingActivity.class);
				startActivity(intent);
				
			}
		});
		
		nickname = (TextView) findViewById(R.id.nickname);
		signature = (TextView) findViewById(R.id.signature);
		headImg = (ImageView) findViewById(R.id.headImg);
		layoutTop = (Button) findViewById(R.id.info);
		// Taps on the top button go to this activity's onClick, which opens the profile only for a
		// logged-in user.
		layoutTop.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		// Re-read on every resume, so a user value changed while another screen was in front shows
		// up when this one returns.
		initializePersonData();
		super.onResume();
	}
	
	private void initializePersonData(){
		CustomApplication customApplication = (CustomApplication) getApplication();
		//获取当前用户，用户未登录，该值为空
		user = customApplication.user; 
		// A user object with an empty uid counts as logged out, the same as null, and the avatar
		// tap handler is removed so tapping it opens nothing.
		if (user == null || TextUtils.isEmpty(user.uid)) {
			headImg.setOnClickListener(null);
			nickname.setText("未登录用户");
			signature.setText("你还没有个性签名哦");	
		}else{
			nickname.setText(user.nickname);
			// The literal string "null" is handled like a missing signature and gets the
			// placeholder text.
			if ("null".equals(user.signature)) {
				signature.setText("你还没有个性签名哦");	
			}else{
				signature.setText(user.signature);	
			}
		
			// 没有头像时不加载
			if ("null".equals(user.face)||TextUtils.isEmpty(user.face)){
				// Leaves the method before any image load or avatar tap handler is set up.
				return ;
			}else{
				
				// Loads the photo URL built by Constants.getUserPhoto_x and, once the bitmap
				// arrives, replaces what is shown with a round-cropped copy from CuttingBitmap.
				ImageLoader.getInstance().displayImage(
						Constants.getUserPhoto_x(user.face), headImg, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								Bitmap bitmap = CuttingBitmap.toRoundBitmap(loadedImage);
								((ImageView) view).setImageBitmap(bitmap);
							}
						});
				
				final ArrayList<String> iamgesList = new ArrayList<String>();
				iamgesList.add(user.face);
				
				headImg.setOnClickListener(new View.OnClickListener() {// 设置点击事件
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PersonManagerActivity.this,
								MessagePhotoActivity.class);
						// The tap opens the photo viewer with the URL from getUserPhoto_xxx, a
						// different builder from the one used for the header image.
						intent.putExtra("EXTRA_MESSAGE_URL",Constants.getUserPhoto_xxx(user.face));
						startActivity(intent);
					}
				});
			}
		}
	}
	
	// 个人中心管理项
	private void initializeManagerItems() {
		// 第一个图片加文字
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Twelve fixed entries take positions 0 to 11 in the order they are added; the map
		// variable names do not follow that order, so go by the add calls.
		map.put("ItemImage", R.drawable.individual_balance);
		map.put("ItemText", "我的余额");
		dataList.add(map);
		
		// 第二个图片加文字
		HashMap<String, Object> map10 = new HashMap<String, Object>();
		map10.put("ItemImage", R.drawable.individual_bill);
		map10.put("ItemText", "我的账单");
		dataList.add(map10);

		// 第三个图片加文字
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("ItemImage", R.drawable.interaction);
		map1.put("ItemText", "我的互动");
		dataList.add(map1);
		
		// 第四个图片加文字
		HashMap<String, Object> map4 = new HashMap<String, Object>();
		map4.put("ItemImage", R.drawable.individual_activity);
		map4.put("ItemText", "我的活动赚");
		dataList.add(map4);
		
		// 第五个图片加文字
		HashMap<String, Object> map5 = new HashMap<String, Object>();
		map5.put("ItemImage", R.drawable.individual_attestation);
		map5.put("ItemText", "经纪人认证");
		dataList.add(map5);
		
		// 第六个图片加文字
		HashMap<String, Object> map6 = new HashMap<String, Object>();
		map6.put("ItemImage", R.drawable.individual_client);
		map6.put("ItemText", "我的客户");
		dataList.add(map6);
		
		// 第七个图片加文字
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("ItemImage", R.drawable.individual_shopping);
		map2.put("ItemText", "我的购");
		dataList.add(map2);
		
		// 第八个图片加文字
		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("ItemImage", R.drawable.individual_friends);
		map3.put("ItemText", "我的邀友");
		dataList.add(map3);
		
		// 第九个图片加文字
		HashMap<String, Object> map9 = new HashMap<String, Object>();
		map9.put("ItemImage", R.drawable.red_packet);
		map9.put("ItemText", "我的红包");
		dataList.add(map9);
		
		// 第十个图片加文字
		HashMap<String, Object> map11 = new HashMap<String, Object>();
		map11.put("ItemImage", R.drawable.individual_collect);
		map11.put("ItemText", "我的收藏");
		dataList.add(map11);
		
		// 第十一个图片加文字
		HashMap<String, Object> map12 = new HashMap<String, Object>();
		map12.put("ItemImage", R.drawable.individual_banghd);
		map12.put("ItemText", "我的帮活动");
		dataList.add(map12);
		
		// 第十二个图片加文字
		HashMap<String, Object> map7 = new HashMap<String, Object>();
		map7.put("ItemImage", R.drawable.individual_aboutus);
		map7.put("ItemText", "关于我们");
		dataList.add(map7);

		// 我的活动、亲友群、个人相册、礼品、我的订单 (代金券)
		String[] moreTexts = { "我的活动", "亲友群", "个人相册", "礼品", "我的订单" };
		// moreImages must be as long as moreTexts because the loop indexes both with i; these five
		// rows become positions 12 to 16, so 我的订单 at index 4 lands at 12 + 4 = 16.
		int[] moreImages = { R.drawable.individual_activity, R.drawable.individual_friends, R.drawable.jxc_morenfengmian1,
				R.drawable.red_packet, R.drawable.individual_shopping };
		for (int i = 0; i < moreTexts.length; i++) {
			HashMap<String, Object> more = new HashMap<String, Object>();
			more.put("ItemImage", moreImages[i]);
			more.put("ItemText", moreTexts[i]);
			dataList.add(more);
		}
		
		GridView gridView = (GridView) findViewById(R.id.gridView1);
		// SimpleAdapter binds each row's ItemImage to person_imageView and ItemText to
		// person_textView in my_person_manager_item, pairing keys and ids by their order in the
		// two arrays.
		SimpleAdapter simpleAdapter = new SimpleAdapter(this,
				dataList, R.layout.my_person_manager_item, new String[] {
						"ItemImage", "ItemText" }, new int[] { R.id.person_imageView,
						R.id.person_textView });
		gridView.setAdapter(simpleAdapter);
		gridView.setOnItemClickListener(new ItemClickListener());
	}
	
	/**
	 * Turns a tapped grid position into a screen launch; positions refer to dataList order, so
	 * adding or reordering rows needs the same change in this switch.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long rowid) {
			// With no user, taps on positions 0 to 6 and 16 are ignored because those cases read
			// user.uid; for example position 3 returns here, while position 11 goes on and sends
			// an empty userId.
			if (user == null && (position <= 6 || position == 16)) {
				return;
			}
			switch (position) {
			case 0:{
					Intent intent1=new Intent(PersonManagerActivity.this,fpWebViewActivity.class);
					// Web entries pass the user id as a query parameter and a title extra to the
					// hosting web screen.
					intent1.putExtra("url", "http://203.0.113.9/ibsApp/page/hongbao/mybalance.html?userId="+user.uid);
					intent1.putExtra("title", "我的余额");
					intent1.putExtra("Flag", "zqmx");
					startActivity(intent1);
				}
				break;
			case 1:
				Intent intent8=new Intent(PersonManagerActivity.this,fpWebViewActivity.class);
				intent8.putExtra("url", "http://203.0.113.9/ibsApp/page/grzx/zhangdan.html?userId="+user.uid);
				intent8.putExtra("title", "我的账单");
				startActivity(intent8);
				break;
			case 2:
					Intent intent2 = new Intent(PersonManagerActivity.this,MyTopicActivity.class);
					intent2.putExtra("userId", user.uid);
					startActivity(intent2);
				break;
			case 3:
				Intent intent3=new Intent(PersonManagerActivity.this,WebViewActivity.class);
				intent3.putExtra("url", "http://203.0.113.9/ibsApp/page/activity/myindex.html?userId="+user.uid);
				intent3.putExtra("title", "我的活动赚");
				startActivity(intent3);
			    break;
				
			case 4:
				Intent intent4=new Intent(PersonManagerActivity.this,ApplyecoActivity.class);
				intent4.putExtra("userId", user.uid);
				startActivity(intent4);
			    break;
			case 5:
				Intent intent5=new Intent(PersonManagerActivity.this,fpWebViewActivity.class);
				intent5.putExtra("url", "http://203.0.113.9/ibsApp/page/tjz/tjzwdkh.html?userId="+user.uid);
				intent5.putExtra("title", "我的客户");
				startActivity(intent5);
			    break;
			case 6:
						Intent intent6 = new Intent(PersonManagerActivity.this,MyOrderManagerActivity.class);
						intent6.putExtra("userId", user.uid);
						startActivity(intent6);
				break;
			case 7:
					// Positions 7 to 10 start their screens without passing any user data.
					Intent intent = new Intent(PersonManagerActivity.this,
							MyFriendActivity.class);
					startActivity(intent);
				break;
			case 8:Intent intent9=new Intent(PersonManagerActivity.this,MyRedPacketActivity.class);
						startActivity(intent9);
			    break;
				
			case 9://我的收藏
				Intent intent10=new Intent(PersonManagerActivity.this,MyCollectActivity.class);
				startActivity(intent10);
			    break;
			    
			case 10://我的帮活动
				Intent myBangHuoDong=new Intent(PersonManagerActivity.this,MyBangHuoDongActivity.class);
				startActivity(myBangHuoDong);
			    break;	
			case 11:
				Intent intent1=new Intent(PersonManagerActivity.this,fpWebViewActivity.class);
				// About us can be opened while logged out, so the id falls back to an empty string
				// instead of reading user.uid.
				intent1.putExtra("url", "http://203.0.113.9/ibsApp/page/login/aboutMe.html?userId="+(user == null ? "" : user.uid));
				intent1.putExtra("title", "关于我们");
				startActivity(intent1);
				break;	
			case 12:
				// Positions 12 to 15 carry no user data, so the null guard leaves them open to
				// logged-out users.
				startActivity(new Intent(PersonManagerActivity.this, MyActivity.class));
				break;
			case 13:
				startActivity(new Intent(PersonManagerActivity.this, RoomlistQyqActivity.class));
				break;
			case 14:
				startActivity(new Intent(PersonManagerActivity.this, PersonalAlbumsSettingActivity.class));
				break;
			case 15:
				startActivity(new Intent(PersonManagerActivity.this, GiftActivity.class).putExtra("name", "礼品"));
				break;
			case 16:
				// The null guard above covers position 16, so user is set when this line runs.
				startActivity(new Intent(PersonManagerActivity.this, OrderManagerActivity.class).putExtra("userId", user.uid));
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the top info button is registered with this listener; any other id falls to default
		// and does nothing.
		int tag = v.getId();
		switch (tag) {
			case R.id.info:// 打开个人资料
			// Uses the same logged-in test as initializePersonData: a non-null user with a
			// non-empty uid.
			if (user != null && !TextUtils.isEmpty(user.uid)) {
				Intent intent = new Intent(this, PersonalProfileActivity.class);
				startActivity(intent);
			}
			break;
			default:
				break;
		}
	}

}
