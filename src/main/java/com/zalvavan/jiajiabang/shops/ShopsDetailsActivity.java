/*
 * Hosts the goods page. It takes the GoodsEntity, shopname and shopId from the intent and the user
 * id from the application, then puts a ShopsDetailFragment and a ShopCommentFragment in a
 * ViewPager. Two title-bar tabs stay in step with the pages. It also loads the usable coin count
 * for the goods. Buying posts an order request and opens ShopsBuyActivity with the returned order
 * number and total. In onCreate the order is findview, loaddata, init (which creates the adapter
 * over fragmentList), then the fragments are added and the adapter is notified.
 */
package com.zalvavan.jiajiabang.shops;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.entity.GoodsEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.TitleBarView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopsDetailsActivity extends ActionBarFragmentActivity{
	
	private TitleBarView mTitleBarView;// 自定义的标题
	private GoodsEntity goodsentity;
	 /**
	  * Created in init over the same fragmentList instance, so fragments added to the list
	  * afterwards show up once notifyDataSetChanged is called.
	  */
	 MyPagerAdapter viewpageradapter;
	private ViewPager mViewPager;
	private ShopsDetailFragment shopsDetailFragment;
	private ShopCommentFragment shopCommentFragment;
	private Button gobuy;
	private TextView counttv,goodsPrice;
	private String shopId;
	private String shopname;
	private String userId;
	/**
	 * count, orderNumber and totalPrice are filled only from server responses.
	 */
	private String count;
	private String orderNumber;
	private String totalPrice;
	private ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_detail);
		// The entity must be passed as a Serializable extra; loaddata and init both read it
		// straight away.
		goodsentity=(GoodsEntity) getIntent().getSerializableExtra("GoodsEntity");
		shopname=getIntent().getStringExtra("shopname");
		shopId=getIntent().getStringExtra("shopId");
		CustomApplication cuApplication=(CustomApplication)getApplication();
		   UserEntity userendtity=cuApplication.user; 
		   userId=userendtity.uid;
		findview();
		loaddata();
		// init must run before notifyDataSetChanged below, because that is where viewpageradapter
		// is created.
		init();
		
		// 先清理已有的 Fragment
		if (fragmentList != null && fragmentList.size() > 0) {
			fragmentList.clear();
		}
		// Both fragments share one bundle. goodsId is stored as a string because
		// ShopsDetailFragment reads it with getString.
		Bundle bundle=new Bundle();
		bundle.putString("goodsId",String.valueOf(goodsentity.getGoodsId()));
		bundle.putString("shopname",shopname);
		bundle.putString("shopId",shopId);
		shopsDetailFragment = new ShopsDetailFragment();
		shopsDetailFragment.setArguments(bundle);
		fragmentList.add(shopsDetailFragment);
		
		shopCommentFragment = new ShopCommentFragment();
		shopCommentFragment.setArguments(bundle);
		fragmentList.add(shopCommentFragment);
		viewpageradapter.notifyDataSetChanged();
	}
	public void findview(){
		mTitleBarView = (TitleBarView) findViewById(R.id.title_bar);
		gobuy=(Button) findViewById(R.id.gobuy);
		goodsPrice= (TextView) findViewById(R.id.goodsPrice);
		
		counttv= (TextView) findViewById(R.id.count);
		mViewPager = (ViewPager) findViewById(R.id.activity_shop_detail_content);
	}
	/**
	 * Each tab handler acts only while its own tab is enabled, then disables itself and enables
	 * the other one. The disabled tab therefore marks the current page, and clicking it again does
	 * nothing.
	 */
	public void init(){
		mTitleBarView.setCommonTitle(View.VISIBLE,
				View.VISIBLE, View.VISIBLE,
				View.GONE);
		mTitleBarView.setTitleLeft("详情");
		mTitleBarView.setTitleRight("评论");
		mTitleBarView.setTitleBarBackground(R.drawable.top_bar_03);
		mTitleBarView.setBtnLeft(R.drawable.back, 0);
		mTitleBarView.getTitleLeft().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mTitleBarView.getTitleLeft().isEnabled()) {
					mTitleBarView.getTitleLeft().setEnabled(false);
					mTitleBarView.getTitleRight().setEnabled(true);
					mViewPager.setCurrentItem(0);
				}
			}
		});
		mTitleBarView.getTitleRight().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mTitleBarView.getTitleRight().isEnabled()) {
					mTitleBarView.getTitleLeft().setEnabled(true);
					mTitleBarView.getTitleRight().setEnabled(false);
					mViewPager.setCurrentItem(1);
				}
			}
		});
		mTitleBarView.setBtnLeftOnclickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				
			}
		});
		// The price is shown through Utils.formatFloat with a ￥ prefix.
		goodsPrice.setText("￥"+Utils.formatFloat(goodsentity.getGoodsPrice()));
        viewpageradapter=new MyPagerAdapter(getSupportFragmentManager(),fragmentList);
		mViewPager.setAdapter(viewpageradapter);
		// The simulated click puts the title bar into the detail-page state before the page
		// listener is attached.
		mTitleBarView.getTitleLeft().performClick();
		mViewPager.setCurrentItem(0);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		gobuy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buygoods();
				
			}
		});
	}
	@SuppressWarnings("deprecation")
	public void loaddata() {
		 // closeProgress is called from onSuccess, onFailure and onFinish, so the dialog is closed
		 // on any outcome.
		 showProgress(); 
		HttpClientManager.postRequest(this,
				"getCouldUseBangBiCountV2", new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String arg0) {
						closeProgress();
						try {
							JSONObject jsonObject = new JSONObject(arg0);
							JSONArray jsonArray = jsonObject.getJSONArray("data");
							// Each data element overwrites count and the label, so the last
							// element is the one shown.
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject2= jsonArray.getJSONObject(i);
								count = jsonObject2.optString("count");
								counttv.setText("可以使用帮币"+Utils.formatFloat(count));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(Throwable arg0) {
						closeProgress(); 
					}
					@Override
					public void onFinish() {
						closeProgress();
					}
				},"goodsId",String.valueOf(goodsentity.getGoodsId()),"userId",userId);
	}
	@SuppressWarnings("deprecation")
	public void buygoods() {
		showProgress(); 
		HttpClientManager.postRequest(this,
				"saveGoodsOrderFormInfo", new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String arg0) {
						closeProgress();
						try {
							JSONObject jsonObject = new JSONObject(arg0);
							String code1= jsonObject.optString("code");
							if (code1.equals("200")) {
								JSONArray jsonArray = jsonObject.getJSONArray("data");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject2= jsonArray.getJSONObject(i);
									orderNumber=jsonObject2.optString("orderNum");
									totalPrice=jsonObject2.optString("totalPrice");
								}
								Intent intent=new Intent(ShopsDetailsActivity.this,ShopsBuyActivity.class);
								intent.putExtra("shopname", shopname);
								intent.putExtra("orderNumber", orderNumber);
								intent.putExtra("totalPrice", totalPrice);
								intent.putExtra("GoodsEntity", goodsentity);
								startActivity(intent);
							}else if (code1.equals("20004")) {
								String reuslt=jsonObject.optString("error");
								MessageDialog.show(ShopsDetailsActivity.this, reuslt);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(Throwable arg0) {
						closeProgress(); 
					}
					@Override
					public void onFinish() {
						closeProgress();
					}
				},"shopId",shopId,"goodsId",goodsentity.getGoodsId(),"userId",userId);
	}
	/**
	 * Reads the list live, so getCount follows later additions. FragmentPagerAdapter asks getItem
	 * only for positions it has not yet created.
	 */
	class MyPagerAdapter extends FragmentPagerAdapter {
		ArrayList<Fragment> list;

		public MyPagerAdapter(FragmentManager fm,ArrayList<Fragment> fragmentList) {
			super(fm);
			list=fragmentList;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Fragment getItem(int arg0) {
			return list.get(arg0);
		}
	}
	// 监听滑动事件
		public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				// A swipe clicks the matching tab so the title bar follows the page. That tab's
				// setCurrentItem targets the page already shown, which does not fire
				// onPageSelected again.
				switch (arg0) {
				case 0:
					mTitleBarView.getTitleLeft().performClick();
					break;
				case 1:
					mTitleBarView.getTitleRight().performClick();
					break;
				}
			}
		}
}
