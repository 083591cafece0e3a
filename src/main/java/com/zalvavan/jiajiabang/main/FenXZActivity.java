/*
 * Shows a paged list of share items for the logged-in user and opens the tapped item's detail page
 * in a web view. initData posts one page request tagged with the user id and the current cursor.
 * Its handler appends the returned rows to the shared list, refreshes the adapter and stores the
 * next cursor. Pull-to-refresh clears the list and restarts from cursor 0, while load-more
 * requests the next page with the stored cursor. The inner adapter turns each row into a card.
 */
package com.zalvavan.jiajiabang.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.FenXZEntity;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.models.ShareEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class FenXZActivity extends ActionBarFragmentActivity implements XListView.IXListViewListener {
	private Button leftBtn;
	private XListView customListView;
	/**
	 * Holds the rows appended from every successful page; the adapter reads them by position and
	 * casts each to FenXZEntity.
	 */
	private List<Object> list = new ArrayList<Object>();
	private FenXZAdapter adapter;
	private String uid;
	DisplayImageOptions options;
    /**
     * Cursor sent as "mid". It starts at 0 and is replaced by the server's next cursor after each
     * successful page that carries data.
     */
    private int pageindex = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_xq, 0);
		CustomApplication customApplication =(CustomApplication)getApplication();
		UserEntity user = customApplication.user;
		// Assumes the application already holds a user object; its uid is sent with every page
		// request.
		uid = user.uid; 
		initTitleView();
		findview();
		initData();

		// init universal image loader
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();

		adapter = new FenXZAdapter();
		customListView.setAdapter(adapter);
		customListView.setXListViewListener(this);
		// Enables pull-up loading, so XListView calls onLoadMore at the end of the list.
		customListView.setPullLoadEnable(true);
		
	}

	private void initTitleView() {
		title.setText("分享赚");
	}

	private void findview() {
		customListView = (XListView) findViewById(R.id.xqroom_list);

	}

	/**
	 * Requests one page. Whatever the result code, the handler first stops both list indicators
	 * and the progress dialog. A null data list on code 200 leaves the list and cursor unchanged,
	 * so the next load-more asks for the same cursor again.
	 */
	private void initData() {		
		showProgress("载入中");
		HttpClientHandler handler = new HttpClientHandler(new FenXZEntity()) {
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				stopLoading();
				closeProgress();
				switch(message.getResultCode()){
				case 200:
					List<Object> data = message.getData();
					if(data != null){
						list.addAll(data);
						adapter.notifyDataSetChanged();
						pageindex = message.getNextCursor();
					}
					break;
				default:
					MessageDialog.show(FenXZActivity.this,message.getResultMsg()); 
					break;
				}	
			}
		};
		// Parameters go as alternating key/value pairs, and pageindex is read when the call is
		// made; for example it is "0" right after a refresh.
		HttpClientManager.postRequest(this, "getShareListV6", handler, new String[]{"user_id",uid,"mid",pageindex+""});
	}

	@Override
	public void onRefresh() {
		// Clearing before the cursor resets keeps the fresh first page from being appended after
		// stale rows.
		list.clear();
		adapter.notifyDataSetChanged();
		pageindex = 0;
		initData();	
	}

	@Override
	public void onLoadMore() {
		// Reuses the cursor stored by the last successful response.
		initData();	
	}
	  
	/**
	 * Both states are stopped because either a refresh or a load-more may have started the
	 * request. The refresh label then shows the current time as a full Chinese-locale date and
	 * time.
	 */
	private void stopLoading() {
		customListView.stopRefresh();
		customListView.stopLoadMore();

		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL, Locale.CHINA);
		String strDate = df.format(new Date());
		customListView.setRefreshTime(strDate);
	}
	
	class FenXZAdapter extends DataAdapter<ShareEntity>{

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			// A holder is built only when a row is first inflated and is kept in the view's tag
			// for recycled rows.
			if (view == null){
				view = getLayoutInflater().inflate(R.layout.fenxz_item, null);
				holder = new ViewHolder();
				//赚
				holder.shareMoney = (TextView) view.findViewById(R.id.fxz_tv_fxmoney);
				//一次
				holder.shareOnceMoney = (TextView) view.findViewById(R.id.fxz_tv_fxoncemoney);
				//累计
				holder.sumMoney = (TextView) view.findViewById(R.id.fxz_tv_summoney);
				//结束时间
				holder.endTime = (TextView) view.findViewById(R.id.fxz_tv_endtime);
				//阅读
				holder.readMoney = (TextView) view.findViewById(R.id.fxz_tv_readmoney);
				//标题
				holder.title = (TextView) view.findViewById(R.id.fxz_tv_title);
				//图片
				holder.img = (ImageView) view.findViewById(R.id.fxz_img);
				//最多次数
				holder.shareNumber = (TextView) view.findViewById(R.id.fxz_tv_fxnumber);
				view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}
			// The handler was built with a FenXZEntity, and this cast expects every list item to
			// be one.
			final FenXZEntity listEntity=(FenXZEntity) list.get(position);
			System.out.println(";;;;;;;;;;;;;;;;;;;;"+listEntity);
			
			//赚
			holder.shareMoney.setText(listEntity.getMyCent());
			//1次
			holder.shareOnceMoney.setText(listEntity.getMyCentMoney()+"帮币");
			//累计
			holder.sumMoney.setText(listEntity.getSumMoney()+"帮币");
			//最多N次，共发
			holder.shareNumber.setText("最多"+listEntity.getLimitNum()+"次,"+"共发");
			//结束时间
			holder.endTime.setText(listEntity.getEndTimeStr());
			//阅读
			holder.readMoney.setText(listEntity.getReaderCentMoney()+"帮币");
			//标题
			holder.title.setText(listEntity.getTitle());

		

			String url = listEntity.getLogoImg();  
			// A non-empty logo URL is loaded through ImageLoader with the memory and disc caching
			// options, and the bitmap is rounded once loading completes. Without a URL, a bundled
			// drawable is rounded the same way.
			if(!TextUtils.isEmpty(url)){
				ImageLoader.getInstance().displayImage(url, holder.img, options, new SimpleImageLoadingListener() {
					final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (loadedImage != null) {
							// The listener records each URI it has rounded and skips URIs already
							// recorded.
							boolean firstDisplay = !displayedImages.contains(imageUri);
							if (firstDisplay) {
								Bitmap alter_bitmap=CuttingBitmap.fillet(getApplicationContext(),847120, loadedImage, 9); 
								((ImageView) view).setImageBitmap(alter_bitmap);
								displayedImages.add(imageUri);
							}
						}
					}
				});
			}else{
				Bitmap decodeResource = BitmapFactory.decodeResource(FenXZActivity.this.getResources(), R.drawable.hdz_sy_pic4); 
				Bitmap bitmap = CuttingBitmap.fillet(FenXZActivity.this.getApplicationContext(),847120, decodeResource, 9); 
				holder.img.setImageBitmap(bitmap);
			}
			// Captured as final so the click listener can append it as the share_id query value of
			// the detail page it opens, with flag "6" and a fixed title.
			final String shareId = listEntity.getShareId();
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(FenXZActivity.this, WebViewActivity.class);
					intent.putExtra("url", "http://203.0.113.9/ibsApp/page/fenxiang/fxz_wzxq.html?share_id=" + shareId);
					intent.putExtra("flag", "6");
					intent.putExtra("title", "文章详情");
					startActivity(intent);
				}
			});

			return view;
		}
		
		/**
		 * Caches the row's child views so findViewById runs only when a row is inflated.
		 */
		class ViewHolder {
			TextView sumMoney;
			TextView title;
			TextView endTime;
			TextView shareMoney;
			TextView readMoney;
			TextView shareOnceMoney;
			TextView shareNumber;
			ImageView img;

		}
		
	}
	
	
}
