/*
 * Shows the signed-in user's orders in a pull-to-refresh list that pages through results with a
 * server cursor. Resuming the screen or pulling down calls onRefresh, which invalidates any
 * pending request, clears the list, resets the cursor to 0 and calls loadGoodsData. Pulling up
 * calls loadGoodsData with the cursor the server last returned. Each successful page is appended
 * to orderList, which the inner adapter reads directly for both its count and its rows. The
 * buttons on each row depend on its payStatus and lead to confirming receipt, cancelling, paying,
 * commenting or the goods detail page. A confirm or cancel that succeeds triggers a full refresh.
 */
package com.zalvavan.jiajiabang.goods;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.zalvavan.jiajiabang.entity.GoodsEntity;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.models.OMEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.shops.ShopsBuyActivity;
import com.zalvavan.jiajiabang.shops.ShopsDetailsActivity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the XListView listener so that pull-down and pull-up gestures arrive here as
 * onRefresh and onLoadMore.
 */
public class OrderManagerNewActivity extends ActionBarFragmentActivity implements XListView.IXListViewListener{
	private XListView omlistView;
	private OMaAdapter omAdapter;
	/**
	 * Paging cursor, sent as nextCursor with every list request. onRefresh resets it to 0, and
	 * each successful page that carries data replaces it with the server's next cursor.
	 */
	private int mid;
	DisplayImageOptions options;
	private String uid;
	/**
	 * Holds OMEntity items typed as Object and is shared by the loader, which appends to it, and
	 * the adapter, which casts each entry back to OMEntity.
	 */
	List<Object> orderList = new ArrayList<Object>();
	private View noDataView;
	/**
	 * Incremented on every refresh. Each request captures the value at send time, and a response
	 * whose captured value no longer matches is discarded, so a page from before a refresh is
	 * never appended to the cleared list.
	 */
	private int loadGeneration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bng_goods_viewpage_list, 4);
		CustomApplication customApplication = (CustomApplication) getApplication();
		UserEntity user = customApplication.user;
		// Read once at creation and reused as userId for every list request and for the comment
		// screen, so a user must already be set on the application.
		uid=user.uid;
		title.setText("我的购");
		initView();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from the first page every time the activity comes to the front, including the
		// first start. This relies on onCreate having already run initView, because onRefresh uses
		// omAdapter.
		onRefresh();
	}


	private void initView() {
		omlistView = (XListView) findViewById(R.id.bng_goods_list);
		omAdapter = new OMaAdapter();
		omlistView.setAdapter(omAdapter);
		// Enables pull-up paging; each pull-up reaches onLoadMore.
		omlistView.setPullLoadEnable(true);
		omlistView.setXListViewListener(this);
		
		noDataView = findViewById(R.id.noDataView);
	}
	/**
	 * Requests one page for the current user, using the current mid as the cursor. For example,
	 * after a refresh it posts nextCursor "0"; if that reply carries a next cursor of 20, the
	 * following pull-up posts "20".
	 */
	private void loadGoodsData() {
		final int generation = loadGeneration;
		showProgress();
		HttpClientManager.postRequest(this, "getMyOrderList", new HttpClientHandler(new OMEntity()) {
			@Override
			
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				// Runs before the result code and generation checks, so stale and failed responses
				// still end the list's loading indicators and the progress dialog.
				stopLoading();
				closeProgress();
				switch(message.getResultCode()){
				case 200:
					// Example: request A is sent with generation 1, and the user refreshes before
					// it returns, raising loadGeneration to 2. A's data is then skipped and only
					// the new request fills the list.
					if (generation != loadGeneration) {
						break;
					}
					List<Object> data = message.getData();
					// When a reply has no data, both the list and mid stay unchanged, so the next
					// pull-up asks for the same cursor again.
					if(data != null){
						orderList.addAll(data);
						mid = message.getNextCursor();
					}
					// The empty view is only updated after a successful reply; an error reply
					// leaves its visibility as it was.
					noDataView.setVisibility(orderList.size() == 0 ? View.VISIBLE : View.GONE);
					omAdapter.notifyDataSetChanged();
					break;
				default:
					MessageDialog.show(OrderManagerNewActivity.this, message.getResultMsg());
				}
			}
		}, "userId", uid,"nextCursor",mid+"");
	}
	
	/**
	 * Rebuilds a GoodsEntity from the order's fields so the payment screen gets the goods together
	 * with the order number, shop name and totals as intent extras.
	 */
	private void toShopsBuyActivity(OMEntity omEntity) {
		Intent intent=new Intent(OrderManagerNewActivity.this,ShopsBuyActivity.class);
		GoodsEntity goodsEntity=new GoodsEntity();
		goodsEntity.setGoodsId(omEntity.getGoodsId());
		goodsEntity.setGoodsTitle(omEntity.getGoodsTitle());
		goodsEntity.setGoodsPrice(omEntity.getGoodsPrice());
		goodsEntity.setOriginalPrice(omEntity.getOriginalPrice());
		goodsEntity.setImageUrl(omEntity.getImagename());
		goodsEntity.setGoodsName(omEntity.getGoodsname());
        intent.putExtra("GoodsEntity", goodsEntity);
		intent.putExtra("count",omEntity.getBuyBbTotal());
		intent.putExtra("shopname",omEntity.getShopname());
		intent.putExtra("totalPrice",omEntity.getTotalPrice());
		intent.putExtra("orderNumber",omEntity.getOrderNum());

		startActivity(intent);
	}

	/**
	 * 获取商品订单确认
	 * @param omEntity
	 */
	private void getGood(final OMEntity omEntity) {
		// Posts the order id with status "3". Only result code 201 counts as success, and the list
		// is then reloaded so the row shows the status from the server. Any other code shows the
		// server's message.
		showProgress();
		HttpClientManager.postRequest(this, "updateNewOrderInfo", new HttpClientHandler(
				new HttpHandlerMessageBaseEntity()) {
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				switch (message.getResultCode()) {
				case 201:// 已确定成功
					MessageDialog.show(OrderManagerNewActivity.this, "确认成功");
					onRefresh();
					break;
		
				default:
					MessageDialog.show(OrderManagerNewActivity.this, message.getResultMsg());

				}
			}
		}, "orderId",omEntity.getOrderId(),"status","3");
	}
	/**
	 * 取消订单
	 * @param omEntity
	 */
	private void cancelOrder(OMEntity omEntity) {
		// Identifies the order by its order number, not its id. As with confirmation, only 201
		// counts as success and leads to a full reload.
		showProgress();
		HttpClientManager.postRequest(this, "cancleOrderV2", new HttpClientHandler(
				new HttpHandlerMessageBaseEntity()) {
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				switch (message.getResultCode()) {
				case 201:
					MessageDialog.show(OrderManagerNewActivity.this, "取消成功");
					onRefresh();
					break;
		
				default:
					MessageDialog.show(OrderManagerNewActivity.this, message.getResultMsg());

				}
			}
		}, "orderNum",omEntity.getOrderNum());
		
	}
	@Override
	public void onRefresh() {
		// The order of steps matters. Bumping the generation first invalidates any page still in
		// flight, clearing and notifying empties the list on screen at once, and resetting mid
		// makes the request ask for the first page.
		loadGeneration++;
		orderList.clear();
		omAdapter.notifyDataSetChanged();
		mid = 0;
		loadGoodsData();
	}
	@Override
	public void onLoadMore() {
		// Does not change the generation or clear anything; it only appends the page after the
		// current cursor.
		loadGoodsData();
	}
	private void stopLoading() {
		omlistView.stopRefresh();
		omlistView.stopLoadMore();
		
		// Labels the refresh time with the full date and medium time in Chinese locale format.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM, Locale.CHINA);
		String strDate = df.format(new Date());
		
		omlistView.setRefreshTime(strDate);
	}

	/**
	 * Binds rows from the activity's orderList; getCount also reads that list, so its size is the
	 * row count.
	 */
	class OMaAdapter extends DataAdapter<OMEntity> {
		@Override
		public int getCount() {
			return orderList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			View view = convertView;
			// Inflates a row only when none is recycled, and caches its child views in the tag. A
			// recycled row keeps the previous row's texts, visibility and listeners, so each
			// payStatus branch below sets all three buttons' visibility again.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.activity_goods_om_item, null);
				holder = new ViewHolder();
				assert view != null;
				holder.ordernum = (TextView) view.findViewById(R.id.om_ordernum);
				holder.status = (TextView) view.findViewById(R.id.om_status);
				holder.name = (TextView) view.findViewById(R.id.om_name);
				holder.yanse = (TextView) view.findViewById(R.id.om_yanse);
				holder.ommid=(LinearLayout) view.findViewById(R.id.om_mid);
				holder.bangbinum = (TextView) view.findViewById(R.id.order_usebangbi);
				holder.danjia = (TextView) view.findViewById(R.id.om_shifk);
				holder.oldprice = (TextView) view.findViewById(R.id.tv_oldprice);
				holder.newprice = (TextView) view.findViewById(R.id.tv_newprice);
				holder.img = (ImageView) view.findViewById(R.id.om_img);
				holder.qbut=(Button) view.findViewById(R.id.order_queren_but);
				holder.cancel=(Button) view.findViewById(R.id.order_cancel_but);
				holder.commentBtn=(Button) view.findViewById(R.id.order_comment_but);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			final OMEntity omEntity = (OMEntity) orderList.get(position);
			System.out.println("========="+"omEntity"+"============="+omEntity.toString());
			holder.ordernum.setText(omEntity.getOrderNum());
			  String payStatus= omEntity.getPayStatus();
		        // payStatus must be non-null, since equals is called on it directly. A value
		        // matching none of the branches leaves the status text and buttons exactly as the
		        // recycled row had them.
		        if(payStatus.equals("2")){
		        	 holder.status.setText("已发货");
		        	 holder.qbut.setText("确定收货");
		        	 holder.qbut.setVisibility(View.VISIBLE);
		        	 holder.commentBtn.setVisibility(View.GONE);
		        	 holder.cancel.setVisibility(View.GONE);
		        	 holder.bangbinum.setText("使用了"+Utils.formatFloat(omEntity.getBuyBbTotal())+"帮币");
		        	 holder.qbut.setOnClickListener(new View.OnClickListener() {
		     			@Override
		     			public void onClick(View arg0) {
		     				// Confirms receipt only when the order has a goods id and is still at
		     				// status "2"; otherwise nothing is sent to the server.
		     				if(omEntity.getGoodsId()!=null&&omEntity.getPayStatus()!=null&&omEntity.getPayStatus().equals("2")){
		     					getGood(omEntity);
		     				}else if(omEntity.getPayStatus().equals("1")){
		     					MessageDialog.show(OrderManagerNewActivity.this, "请到指定地点领取！");
		     				}
		     			}
		     		});
		        }else if(payStatus.equals("3")){//交易完成
		        	 holder.status.setText("交易完成");
		        	 holder.qbut.setVisibility(View.GONE);
		        	 holder.cancel.setVisibility(View.GONE);
		        	 holder.commentBtn.setVisibility(View.VISIBLE);
		        	 holder.bangbinum.setText("使用了"+Utils.formatFloat(omEntity.getBuyBbTotal())+"帮币");
		        	// An iscomment of "1" disables the button and "0" enables it with a listener.
		        	// Any other value leaves the text, enabled state and listener from the row
		        	// this view last showed.
		        	if(omEntity.getIscomment().equals("1")) {
		        		 holder.commentBtn.setText("已评价");
	        			 holder.commentBtn.setEnabled(false);
		        	}else if (omEntity.getIscomment().equals("0")) {
		        		holder.commentBtn.setText("去评价");
		        		holder.commentBtn.setEnabled(true);			
		        		holder.commentBtn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								 Intent goodCommentIntent=new Intent(OrderManagerNewActivity.this, GoodCommentActivity.class);
									goodCommentIntent.putExtra("userId", uid);
									goodCommentIntent.putExtra("goodId", omEntity.getGoodsId());
									goodCommentIntent.putExtra("shopId", omEntity.getShopId());
									goodCommentIntent.putExtra("orderId", omEntity.getOrderId());
									goodCommentIntent.putExtra("imagename", omEntity.getImagename());
									goodCommentIntent.putExtra("goodname", omEntity.getGoodsname());
									goodCommentIntent.putExtra("goodsTitle", omEntity.getGoodsTitle());
									goodCommentIntent.putExtra("originalPrice", omEntity.getOriginalPrice());
									goodCommentIntent.putExtra("goodsPrice", omEntity.getGoodsPrice());
									startActivity(goodCommentIntent);
							}
						});
		        	}
		        	 
		        }else if(payStatus.equals("1")){
			        	 holder.status.setText("待发货");
			        	 holder.qbut.setText("等待发货");
			        	 holder.qbut.setVisibility(View.VISIBLE);
			        	 holder.commentBtn.setVisibility(View.GONE);
			        	 holder.cancel.setVisibility(View.GONE);
			        	 holder.bangbinum.setText("使用了"+Utils.formatFloat(omEntity.getBuyBbTotal())+"帮币");
			        	 holder.qbut.setOnClickListener(new View.OnClickListener() {
			     			@Override
			     			public void onClick(View v) {
			     					MessageDialog.show(OrderManagerNewActivity.this, "请到指定地点领取！");
			     				
			     			}
			     		});
			        	
			        }else if(payStatus.equals("6")){
			        	
			        	 // Shows a fixed 0.00 coin figure. Statuses "4" and "5" below show the
			        	 // same buttons but format the order's coin total instead.
			        	 holder.status.setText("待付款");
			        	 holder.qbut.setVisibility(View.VISIBLE);
			        	 holder.commentBtn.setVisibility(View.GONE);
			        	 holder.cancel.setVisibility(View.VISIBLE);
			        	 holder.qbut.setText("去支付");
			        	 holder.bangbinum.setText("使用了0.00帮币");
			        	 holder.qbut.setOnClickListener(new View.OnClickListener() {
			     			@Override
			     			public void onClick(View v) {
			     					toShopsBuyActivity(omEntity);

			     				
			     			}
			     		});
			        	 holder.cancel.setOnClickListener(new View.OnClickListener() {
			     			@Override
			     			public void onClick(View v) {
			     				cancelOrder(omEntity);
			     				
			     			}
			     		});
			        }else if(payStatus.equals("4")||payStatus.equals("5")){
			        	 holder.status.setText("待付款");
			        	 holder.qbut.setVisibility(View.VISIBLE);
			        	 holder.cancel.setVisibility(View.VISIBLE);
			        	 holder.commentBtn.setVisibility(View.GONE);
			        	 holder.qbut.setText("去支付");
			        	 holder.bangbinum.setText("使用了"+Utils.formatFloat(omEntity.getBuyBbTotal())+"帮币");
			        	 holder.qbut.setOnClickListener(new View.OnClickListener() {
			     			@Override
			     			public void onClick(View v) {
			     				toShopsBuyActivity(omEntity);

			     				
			     			}
			     		});
			        	 holder.cancel.setOnClickListener(new View.OnClickListener() {
			     			@Override
			     			public void onClick(View v) {
			     				cancelOrder(omEntity);
			     				
			     			}
			     		});
			        }else if(payStatus.equals("7")){
			        	 // Cancelled orders get no action buttons at all.
			        	 holder.status.setText("已取消");
			        	 holder.qbut.setVisibility(View.GONE);
			        	 holder.commentBtn.setVisibility(View.GONE);
			        	 holder.cancel.setVisibility(View.GONE);
			        	 holder.bangbinum.setText("使用了0.00帮币");
			        }
		       
			holder.name.setText(omEntity.getGoodsname());
			holder.yanse.setText(omEntity.getLeaveWords());
			
	        
			holder.danjia.setText("¥"+omEntity.getGoodsPrice());
			holder.oldprice.setText("¥"+omEntity.getOriginalPrice());
			// setFlags replaces all of the paint's flags with strike-through alone, rather than
			// adding it to the existing ones.
			holder.oldprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			holder.newprice.setText("¥"+omEntity.getGoodsPrice());
			// The placeholder is decoded and set on every bind, so a recycled row never keeps the
			// previous order's picture while a new one loads or when there is no image name.
			Bitmap defaultHeadBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.normalbj1);
			
			holder.img.setImageBitmap(defaultHeadBitmap);

			if (!TextUtils.isEmpty(omEntity.getImagename())) {
				
				// Only orders with a non-empty image name are loaded, from a URL that
				// Constants.getMessageImage builds from that name.
				ImageLoader.getInstance().displayImage(Constants.getMessageImage(omEntity.getImagename()),
						holder.img, options, new SimpleImageLoadingListener() {

							final List<String> displayedImages = Collections
									.synchronizedList(new LinkedList<String>());

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								if (loadedImage != null) {
									boolean firstDisplay = !displayedImages
											.contains(imageUri);
									if (firstDisplay) {
										displayedImages.add(imageUri);
									}
								}
							}
						});
			}
			// Opens the goods detail page with the order's goods title.
			holder.ommid.setOnClickListener(new View.OnClickListener() {
	   			
				@Override
				public void onClick(View arg0) {
					// Unlike the payment path, this passes the shop id and leaves out the goods
					// name.
					Intent intent=new Intent(OrderManagerNewActivity.this,ShopsDetailsActivity.class);
					GoodsEntity goodsEntity=new GoodsEntity();
					goodsEntity.setGoodsId(omEntity.getGoodsId());
					goodsEntity.setGoodsTitle(omEntity.getGoodsTitle());
					goodsEntity.setGoodsPrice(omEntity.getGoodsPrice());
					goodsEntity.setOriginalPrice(omEntity.getOriginalPrice());
					goodsEntity.setImageUrl(omEntity.getImagename());
					intent.putExtra("GoodsEntity", goodsEntity);
					intent.putExtra("shopId",omEntity.getShopId());
					intent.putExtra("shopname",omEntity.getShopname());
					 startActivity(intent);
				}
			});
			 
			return view;
		}
	}


/**
 * Holds the row's child views found at inflation, so rebinding a recycled row skips the view
 * lookups.
 */
class ViewHolder {
	TextView ordernum;
	TextView status;
	TextView shopName;
	TextView name;
	TextView yanse;
	TextView bangbinum;
	 TextView danjia;
	 TextView oldprice;
	 TextView newprice;
	ImageView img;
	LinearLayout ommid;
	Button qbut;
	Button commentBtn;
	Button cancel;
	TextView voucher_vilidate;
	RelativeLayout voucher_tuikuanLayout;
}

}
