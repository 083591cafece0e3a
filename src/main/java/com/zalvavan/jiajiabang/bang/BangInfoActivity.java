/*
 * Shows one tribe's detail page: a header filled from the "getTribeInfo" response, a
 * follow/unfollow button, and three tabs backed by a ViewPager of fragments. The radio buttons and
 * the pager drive each other. A checked tab moves the pager, and a swiped page checks the matching
 * tab; both record the current index in item, which routes the action bar's search text to the
 * visible fragment. The follow state in isWeiGuan is seeded from the loaded data and flipped after
 * each successful follow or unfollow request, which also adjusts the shown follower count.
 */
package com.zalvavan.jiajiabang.bang;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.BangInfoEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BangInfoActivity extends ActionBarFragmentActivity{
	/**
	 * The "1" defaults of tribeId and userId are overwritten in onCreate by intent extras, which
	 * are null when the extra is missing.
	 */
	private String tribeId="1";
	private ViewPager viewPage;
	private ArrayList<Fragment> datas;
	private BangHuDongFragment bangHuDong;
	private BangHuoDongFragment bangHuodong;
	private BangGoodsFragment bangGoods;
	/**
	 * Index of the shown tab, from 0 to 2, in the same order as datas; read by the search
	 * listener.
	 */
	private int item;
	private ImageView bangImage;
	private TextView bangName,bangTip;
	private ImageView bangLogo;
	private RadioButton hudong,goods,huodong;
	private Button weiguan,qiandao;
	private LinearLayout tags;
	private ImageView huodongActicity,goodsActivity,hudongActivity;
	/**
	 * Null until getTribeInfo returns code 200 with at least one element; the follow handler and
	 * the detail button both read it.
	 */
	private BangInfoEntity bangInfo;
	private String userId="1";
	/**
	 * True while the user follows this tribe; it picks both the request name and the button label.
	 */
	private boolean isWeiGuan=false;
	/**
	 * When it is "shop", initTab opens the goods tab instead of the hudong tab.
	 */
	private String flagfrom=null;
	/**
	 * Fragments are added in tab order hudong, goods, huodong, so a list index equals the tab
	 * index used by the listeners and by onPageSelected. initListener must run after initView,
	 * which finds the views it attaches to. initTab runs after initListener, so checking the start
	 * tab also fires that tab's listener and moves the pager.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.bang_info_layout, 3);
		tribeId=getIntent().getStringExtra("tribeId");
		userId=getIntent().getStringExtra("userId");
		flagfrom=getIntent().getStringExtra("flagfrom");
		datas=new ArrayList<Fragment>();
		bangHuDong=new BangHuDongFragment();
		bangGoods=new BangGoodsFragment();
		bangHuodong=new BangHuoDongFragment();
		datas.add(bangHuDong);
		datas.add(bangGoods);
		datas.add(bangHuodong);
		initView();
		initListener();
		initData();
		initTab();
		setActionBarBackground(R.color.white);
		// Shows a rounded placeholder logo, which initData's image loader replaces with the remote
		// logo once it has loaded.
		setDefalutLOGO();
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * When setChecked changes the check state it fires the tab listener from initListener, which
	 * also hides the other indicators and moves the pager; the explicit visibility and item
	 * assignments give the same result.
	 */
	private void initTab() {
		if("shop".equals(flagfrom)){
			goods.setChecked(true);
			goodsActivity.setVisibility(View.VISIBLE);
			item=GOODS;	
		}else{
			hudong.setChecked(true);
			hudongActivity.setVisibility(View.VISIBLE);
			item=HUDONG;
		}
	}
	/**
	 * Tab indices in datas order; index 2 is named CHENGYUAN but holds the bangHuodong fragment.
	 */
	private static final int HUDONG=0;
	private static final int GOODS=1;
	private static final int CHENGYUAN=2;
	private void initView() {
		bangName=(TextView) findViewById(R.id.bang_name);
		bangImage=(ImageView) findViewById(R.id.bang_image);
		bangLogo=(ImageView) findViewById(R.id.bang_logo);
		bangTip=(TextView) findViewById(R.id.bang_tip);
		viewPage=(ViewPager) findViewById(R.id.view_page);
		hudong=(RadioButton) findViewById(R.id.hudong);
		goods=(RadioButton) findViewById(R.id.goods);
		huodong=(RadioButton) findViewById(R.id.huodong);
		huodongActicity=(ImageView) findViewById(R.id.huodong_activity);
		
		goodsActivity=(ImageView) findViewById(R.id.goods_activity);
		hudongActivity=(ImageView) findViewById(R.id.hudong_activity);
		weiguan=(Button) findViewById(R.id.weiguan);
		qiandao=(Button) findViewById(R.id.qiandao);
		
		tags=(LinearLayout) findViewById(R.id.tags);
		
		action.setText("详情");
		// Back sets the static BangBangFragment.isRefresh flag before closing this screen.
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BangBangFragment.isRefresh=true;
				BangInfoActivity.this.finish();
			}

			
		});
		
		qiandao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplication(),BangQianDaoActivity.class);
				intent.putExtra("tribeId", tribeId);
				startActivity(intent);
			}
		});
		
		
		// The adapter serves the fragments already built in datas.
		viewPage.setAdapter(new MyFragmentPagerAdapter(this.getSupportFragmentManager()));
		
		viewPage.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	
	/**
	 * The label names the next action: "+关注" to follow while not following, "-关注" to unfollow
	 * while following.
	 */
	private void initWeiguan(){
		String info="+关注";
		if(isWeiGuan)
			info="-关注";
		weiguan.setText(info);
	}
	/**
	 * Hides all three tab indicators so that each tab listener can then show only its own.
	 */
	private void initTabActivity(){
		huodongActicity.setVisibility(View.INVISIBLE);
		goodsActivity.setVisibility(View.INVISIBLE);
		hudongActivity.setVisibility(View.INVISIBLE);
	}
	private void initListener(){
		// Each tab listener acts only when its button becomes checked and ignores the unchecked
		// callback.
		hudong.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					initTabActivity();
					item=0;
					hudongActivity.setVisibility(View.VISIBLE);
					viewPage.setCurrentItem(0);
				}
			}
		});
		goods.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					initTabActivity();
					item=1;
					goodsActivity.setVisibility(View.VISIBLE);
					viewPage.setCurrentItem(1);
				}
			}
		});
		huodong.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					initTabActivity();
					item=2;
					huodongActicity.setVisibility(View.VISIBLE);
					viewPage.setCurrentItem(2);
				}
			}
		});
		
		bangTip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(BangInfoActivity.this,BangChenYuanActivity.class);
				intent.putExtra("tribeId", tribeId);
				startActivity(intent);
			}
		});
		// Routes search text by item to the fragment on the visible tab; item 2 goes to
		// bangHuodong.
		setSearchListener(new SearchListener() {
			
			@Override
			public void search(String content) {
				switch (item) {
				case HUDONG:
					bangHuDong.search(content);
					break;
				case CHENGYUAN:
					bangHuodong.search(content);
					break;
				case GOODS:
					bangGoods.search(content);
					break;
				default:
					break;
				}
			}
		});
		
		action.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(BangInfoActivity.this, BangDetailActivity.class);
				// bangInfo is still null here if the tribe data has not loaded yet.
				intent.putExtra("bangInfo", bangInfo);
				startActivity(intent);
			}
		});
		
		weiguan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showProgress();
				// The current state picks the request: follow when not following, unfollow when
				// following.
				String url="addUserAttentionTribe";
				if(isWeiGuan)
					url="removeUserAttentionTribe";
				HttpClientManager.postRequest(BangInfoActivity.this, url, new HttpClientHandler(new HttpHandlerMessageBaseEntity()){

					@Override
					protected void handleMessage(HttpHandlerMessageBaseEntity msg) {
						closeProgress();
						switch (msg.getResultCode()) {
						// 202 means a successful follow. The count rises by one only when
						// attentionNum is non-empty and all digits, so "12" becomes "13" on both
						// the entity and bangTip. The state flips in every case, so the next click
						// sends the opposite request.
						case 202:
							if(bangInfo!=null&&!TextUtils.isEmpty(bangInfo.getAttentionNum())&&TextUtils.isDigitsOnly(bangInfo.getAttentionNum())){
								int num=Integer.parseInt(bangInfo.getAttentionNum())+1;
								bangInfo.setAttentionNum(""+num);
								bangTip.setText(""+num);
							}
							isWeiGuan=isWeiGuan?false:true;
							initWeiguan();
							MessageDialog.show(BangInfoActivity.this, "关注成功");
							break;
						// 203 means a successful unfollow. It uses the same guard but lowers the
						// count, so "13" becomes "12".
						case 203:
							if(bangInfo!=null&&!TextUtils.isEmpty(bangInfo.getAttentionNum())&&TextUtils.isDigitsOnly(bangInfo.getAttentionNum())){
								int num=Integer.parseInt(bangInfo.getAttentionNum())-1;
								bangInfo.setAttentionNum(""+num);
								bangTip.setText(""+num);
							}
							isWeiGuan=isWeiGuan?false:true;
							initWeiguan();
							MessageDialog.show(BangInfoActivity.this, "已取消关注");
							break;

						// Any other code leaves isWeiGuan and the count unchanged and shows the
						// server's message.
						default:
							MessageDialog.show(BangInfoActivity.this, msg.getResultMsg());
							break;
						}
						
					}
					
				}, new String[]{"userId",userId,"tribeId",tribeId});
			}
		});
		 
	}
	
	private void initData() {
		showProgress();
		HttpClientManager.postRequest(this, "getTribeInfo", new HttpClientHandler(new BangInfoEntity()){

			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity msg) {
				closeProgress();
				switch (msg.getResultCode()) {
				case 200:
					// Only the first element is used as the tribe entity; a 200 response with a
					// null or empty list leaves the header unchanged.
					List<Object> datas=msg.getData();
					if(datas!=null&&!datas.isEmpty()){
						bangInfo=(BangInfoEntity) datas.get(0);
						bangName.setText(bangInfo.getShopName());
						bangTip.setText(bangInfo.getAttentionNum());
						// Only "1" marks the user as following; any other value leaves isWeiGuan
						// as it was, which is false at start.
						if("1".equals(bangInfo.getIsattention())){
							isWeiGuan=true;
						}
						initWeiguan();
						// tagsList is a JSON array string of objects with tagsName and tagsColor.
						// Each object becomes a one-line "#name#" tag appended to tags.
						String tgess=bangInfo.getTagsList();
						try {
							JSONArray tagsArray=new JSONArray(tgess);
							// A JSONException stops at the failing entry, and the tags already
							// added stay.
							for(int i=0;i<tagsArray.length();i++){
								JSONObject json=tagsArray.getJSONObject(i);
								String tagName=json.getString("tagsName");
								String color=json.getString("tagsColor");
								TextView tagText=new TextView(BangInfoActivity.this);
								LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
								// A left margin of 10 separates each tag from the one before it;
								// the first tag sits flush.
								if(i>0)
									params.leftMargin=10;
								tagText.setLayoutParams(params);
								tagText.setText("#"+tagName+"#");
								tagText.setTextSize(12);
								tagText.setMaxLines(1);
								tagText.setEllipsize(TextUtils.TruncateAt.END);
								try {
									tagText.setTextColor(Color.parseColor(color));
								} catch (Exception e) {
									// unparsable color falls back to the default tag color
									tagText.setTextColor(getResources().getColor(R.color.red_title));
								}
								tags.addView(tagText);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(!TextUtils.isEmpty(bangInfo.getShopLogo())){
							// On completion the bitmap is rounded with the same
							// CuttingBitmap.fillet arguments as the placeholder, so both logos get
							// the same corners.
							ImageLoader.getInstance().displayImage(Constants.getOriginalImage(bangInfo.getShopLogo()), bangLogo,new SimpleImageLoadingListener(){
								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									if(loadedImage!=null){
										Bitmap roundBitmap = CuttingBitmap.fillet(BangInfoActivity.this,347120, loadedImage,6);
										((ImageView) view).setImageBitmap(roundBitmap);
									}
									
								}
							} );
						}
					}
					break;

				// A non-200 response shows the server's message and leaves the placeholder logo in
				// place.
				default:
					MessageDialog.show(BangInfoActivity.this, msg.getResultMsg());
					break;
				}
				
			}
			
		}, new String[]{"shopId",tribeId,"userId",userId});

	}
	
	
	/**
	 * Decodes the normalbj1 drawable and rounds it for the logo view.
	 */
	private void setDefalutLOGO(){
		Bitmap defalutImage = BitmapFactory.decodeResource(getResources(), R.drawable.normalbj1);
		Bitmap roundBitmap = CuttingBitmap.fillet(this,347120, defalutImage,6);
		bangLogo.setImageBitmap(roundBitmap);
	}
	public interface BangSearchListener{
		void search(String content);
	}
	/**
	 * getItem returns the existing instance at each position, so the pager shows the same fragment
	 * objects that the search listener calls.
	 */
	private class MyFragmentPagerAdapter extends FragmentPagerAdapter{

		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int item) {
			return  datas.get(item);
		}

		@Override
		public int getCount() {
			return datas.size();
		}
		
	}

	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		/**
		 * Syncs item and the tab with a swipe. Checking the tab triggers its listener, which calls
		 * setCurrentItem on the page already selected. Any position other than 0 or 1 checks
		 * huodong.
		 */
		@Override
		public void onPageSelected(int position) {
			item=position;
			if(position==0){
				hudong.setChecked(true);
			}else if(position==1){
				goods.setChecked(true);
			}else{
				huodong.setChecked(true);
			}
		}
		
	}

}
