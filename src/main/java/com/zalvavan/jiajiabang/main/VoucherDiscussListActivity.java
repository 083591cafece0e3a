/*
 * Shows a paged, pull-to-refresh list of reviews for the goodsId passed in the Intent.
 * getVoucherDiscussListV6 posts objectId together with the current cursor. It turns each returned
 * VoucherDiscussEntity into a HashMap whose keys the adapter reads, appends it to commentList, and
 * stores the server's next cursor in pageindex for the following call. Refresh clears the list and
 * resets the cursor to 1, while load-more simply calls again with the stored cursor. The adapter
 * renders each map through a recycled Holder and loads avatars from a file cache or from the
 * network.
 */
package com.zalvavan.jiajiabang.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.VoucherDiscussEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.utils.FileCache;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.CustomProgress;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评价
 *
 */
public class VoucherDiscussListActivity extends ActionBarFragmentActivity {
	
	/**
	 * Sent as nextCursor. It starts at 1 and refresh resets it to 1. After every response,
	 * whatever its result code, it is replaced with message.getNextCursor().
	 */
	private int pageindex=1;
	private XListView voucherDiscussList;
	private LayoutInflater inflater;
	/** 自定义进度对话框  */
	private CustomProgress mCustomProgress;
	private VoucherDiscussAdapter adapter;
	private String goodsId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voucher_discuss_list);
		Button leftBtn =(Button) findViewById(R.id.actionbar_left);
		TextView title =(TextView) findViewById(R.id.actionbar_title);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.back_while);
		title.setText( "评论列表");
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// initView must come first, because the request started by initData calls back into the
		// adapter and list view that initView creates.
		initView();
		initData();
	}

	private void initData() {
		goodsId = getIntent().getStringExtra("goodsId");
		getVoucherDiscussListV6();
	}
	
	/**
	 * Shared by the adapter and the request callback. getView calls toString on small_image_url,
	 * nickname, create_time, star_num and content, so every map needs those values to be non-null.
	 */
	private List<HashMap<String, Object>> commentList=new ArrayList<HashMap<String, Object>>();
	
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
		}
		
	};

	private class VoucherDiscussAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			
			return commentList.size();
		}

		@Override
		public Object getItem(int position) {
			
			return commentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// The Holder stored in the row's tag caches the child views, so a recycled row skips
			// the findViewById lookups.
			final HashMap<String,Object> commentMap = commentList.get(position);
			
			final Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.discuss, null);
				holder.user_logo = (ImageView) convertView.findViewById(R.id.discuss_userlogo);
				holder.nick_name = (TextView) convertView.findViewById(R.id.discuss_nickname);
				holder.discuss_date = (TextView) convertView.findViewById(R.id.discuss_date);
				holder.discuss_ratingBar1 = (RatingBar) convertView.findViewById(R.id.discuss_ratingBar1);
				holder.discuss_content = (TextView) convertView.findViewById(R.id.discuss_content);
				holder.fengexian = (ImageView) convertView.findViewById(R.id.fengexian);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
		    }
			
			// With a non-empty avatar path, the full URL is looked up in the file cache under
			// CACHE_FOLDER_USER. On a miss, ImageLoader fetches the Constants.getUserPhoto_x form
			// of that URL. With an empty path, the default avatar is rounded and shown instead.
			if(commentMap.get("small_image_url").toString()!=null&&
					!"".equals(commentMap.get("small_image_url").toString())){
				final String small_image_url ="http://images.shop.example/"+commentMap.get("small_image_url").toString();
				Object object = FileCache.load(VoucherDiscussListActivity.this,Constants.CACHE_FOLDER_USER,small_image_url);
				if (object != null) {
					holder.user_logo.setImageBitmap((Bitmap)object);
				}else{
					//真实图片资源
					ImageLoader.getInstance().displayImage(Constants.getUserPhoto_x(small_image_url),
							holder.user_logo, new SimpleImageLoadingListener() {

								@Override
								public void onLoadingComplete(String imageUri, View view,
										Bitmap loadedImage) {
									if (loadedImage != null) {
										Bitmap roundBitmap =CuttingBitmap.toRoundBitmap(loadedImage);
										ImageView imageView = (ImageView) view;
										imageView.setImageBitmap(roundBitmap);
										FileCache.save(VoucherDiscussListActivity.this, roundBitmap, Constants.CACHE_FOLDER_USER,small_image_url);
									}
								}
							});
				}
			}else {
				Bitmap tempHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang);
				Bitmap defaultHeadBitmap = CuttingBitmap.toRoundBitmap(tempHeadBitmap);
				holder.user_logo.setImageBitmap(defaultHeadBitmap);
			}
			holder.nick_name.setText(commentMap.get("nickname").toString());
			holder.discuss_date.setText(commentMap.get("create_time").toString());
			// The string form of star_num must parse as a float: "4" becomes 4.0f, and a
			// non-numeric value throws NumberFormatException while the row is being drawn.
			holder.discuss_ratingBar1.setRating(Float.parseFloat((commentMap.get("star_num").toString())));
			holder.discuss_content.setText(commentMap.get("content").toString());
			
			// The divider is hidden on every row.
			holder.fengexian.setVisibility(View.GONE);

			return convertView;
		}
		
	}
	
	private class Holder{
		ImageView user_logo;
		TextView nick_name;
		TextView discuss_date;
		RatingBar discuss_ratingBar1;
		TextView discuss_content;
		ImageView fengexian;
	}
	
	
	private void initView() {
		inflater = getLayoutInflater();
		adapter = new VoucherDiscussAdapter();
		voucherDiscussList = (XListView) findViewById(R.id.voucher_discuss_list);
		// Load-more stays enabled until noData turns it off after an empty page; showLoadMore
		// switches it back on at the start of each request.
		voucherDiscussList.setPullLoadEnable(true);
		voucherDiscussList.setAdapter(adapter);  
		voucherDiscussList.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				
				// The list is cleared and the adapter notified right away, so the view never shows
				// stale rows while the first page is reloading.
				commentList.clear();
				adapter.notifyDataSetChanged();
				pageindex=1;
				showLoadMore();
				getVoucherDiscussListV6();
			}
			
			@Override
			public void onLoadMore() {
								
				// Uses the cursor stored from the previous response, so pages are appended in
				// server order.
				getVoucherDiscussListV6();
			}
		});
	}
	
	/**
	 * 显示提示框
	 */
	public void showProgress() {
		if (mCustomProgress == null) {
			mCustomProgress = CustomProgress.show(VoucherDiscussListActivity.this,null,false,null);
		}
	}
	
	/**
	 * 显示提示框
	 */
	public void showProgress(String text) {
		if (mCustomProgress == null) {
			mCustomProgress = CustomProgress.show(VoucherDiscussListActivity.this,text,false,null);
		} else {
			mCustomProgress.setMessage(text);
			mCustomProgress.show();
		}
	}
	
	/**
	 * 显示提示框
	 */
	public void showProgress(int resId) {
		String text = getString(resId);
		showProgress(text);
	}

	/**
	 * 关闭提示框
	 */
	public void closeProgress() {
		if (mCustomProgress != null) {
			mCustomProgress.dismiss();
			mCustomProgress = null;
		}
	}
	
	private void getVoucherDiscussListV6() {
		// Re-enabling load-more here lets a list that noData had stopped page again after a
		// refresh.
		showProgress();
		showLoadMore();
		HttpClientManager.postRequest(
				this, "", new HttpClientHandler(new VoucherDiscussEntity()) {
					
					@Override
					protected void handleMessage(HttpHandlerMessageBaseEntity message) { 
						
						// Ends both the refresh and the load-more animations and stamps the
						// refresh time before the result is examined, so the spinners stop even on
						// error codes.
						stopLoading();
						closeProgress();
						switch (message.getResultCode()) {
						case 200:
							List<Object> data = message.getData();
							if (data != null) {
								for (int i = 0; i < data.size(); i++) {
									
									HashMap<String, Object> comment_map = new HashMap<String, Object>();
									
									// Each item is cast to VoucherDiscussEntity, which matches the
									// entity passed to the HttpClientHandler.
									VoucherDiscussEntity commentJson = (VoucherDiscussEntity) data.get(i);
									
									try {
										comment_map.put("content", commentJson.getContent());
										comment_map.put("comment_id", commentJson.getCommentId());//评论id
										comment_map.put("star_num", commentJson.getStarNum());//评论分数
										comment_map.put("nickname", commentJson.getNickname());//评论人昵称
										comment_map.put("object_id", commentJson.getObjectId());//关联Object（目标）ID 
										comment_map.put("small_image_url", commentJson.getSmallImageUrl());//用户图像
										comment_map.put("type", commentJson.getType());//评论类型 1代金券
										
										// create_time arrives as JSON object text whose "time"
										// field holds epoch milliseconds, and
										// Utils.jsonTimeToString formats it. If this or the image
										// array fails to parse, the JSONException skips the whole
										// comment, so it is never added.
										JSONObject json_image_url = new JSONObject(commentJson.getCreateTime());
										long milliseconds = json_image_url.getLong("time");
										comment_map.put("create_time", Utils.jsonTimeToString(milliseconds));
										// The image field is parsed as a JSON array of strings
										// into the list stored under imgUrlMap; getView does not
										// read this key.
										JSONArray imgUrlArray = new JSONArray(commentJson.getImageUrl());
										List<String> imgList=new ArrayList<String>();
										if (imgUrlArray!=null) {
											for (int k = 0; k < imgUrlArray.length(); k++) {
												String img = (String) imgUrlArray.get(k);
												imgList.add(img);
											}
										}
										comment_map.put("imgUrlMap",imgList);
										commentList.add(comment_map);
										
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								// The adapter is notified once after the whole page is appended,
								// not once per row.
								adapter.notifyDataSetChanged();
							}
							// A null or empty page disables further load-more; any rows that were
							// returned stay appended.
							if (data == null || data.isEmpty()) {
								noData();
							}
							break;
							
						default:
							MessageDialog.show(VoucherDiscussListActivity.this, message.getResultMsg());
							break;
						}
						
						pageindex = message.getNextCursor();
					}
				},  
				new String[]{
						"objectId",goodsId,
						"nextCursor",pageindex+"",
						}
		);
	}
	
	private void showLoadMore() {
		voucherDiscussList.setLoadMore(true);
	}

	private void noData() {
		voucherDiscussList.setLoadMore(false);
	}

	private void stopLoading() {
		voucherDiscussList.stopRefresh();
		voucherDiscussList.stopLoadMore();
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.FULL, Locale.CHINA);
		String strDate = df.format(new Date());
		voucherDiscussList.setRefreshTime(strDate);
	}
}
