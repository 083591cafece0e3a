/*
 * Shows the signed-in user's goods orders and vouchers as two swipeable pages, each a
 * pull-to-refresh list that pages through results from the server. A tab radio button and the
 * ViewPager keep each other in sync, and checking a tab clears that list and loads it again from
 * the first cursor. Both lists share one paging cursor, and goodsType decides which list's refresh
 * and load-more state is changed when a response arrives. From a row the user can confirm receipt
 * of an order or open its comment screen. On a voucher row the user can ask for a refund or open
 * the voucher review screen, and a refund answer updates the row through mHandler.
 */
package com.zalvavan.jiajiabang.goods;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.adapter.BanniGPageAdapter;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.MyVoucherEntity;
import com.zalvavan.jiajiabang.main.VoucherDiscussActivity;
import com.zalvavan.jiajiabang.main.WebViewActivity;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.models.OMEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;
import com.zalvavan.jiajiabang.views.XListView.IXListViewListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 *	邦尼购 订单界面
 */
public class OrderManagerActivity extends ActionBarFragmentActivity implements OnClickListener, IXListViewListener{
	DisplayImageOptions options;
	private LayoutInflater inflater;
	private ArrayList<View> views;
	private RadioButton goodsButton;
	private RadioButton voucherButton;
	private ViewPager viewPage;
	private BanniGPageAdapter pageAdapter;
	
	/**
	 * Marker buttons under the two tabs: rsetButton hides both, then the checked tab shows and
	 * checks its own marker.
	 */
	private RadioButton goods_1, goods_4;
	private RelativeLayout voucher_tuikuan;
	/**
	 * Status views of the voucher row whose refund is pending; voucher_tuikuan stores them and
	 * mHandler rewrites them once the refund succeeds.
	 */
	private TextView status3, status4;
	
	// 填充listview的数据适配器
	private OMaAdapter omAdapter;
	private XListView omlistView;
	/**
	 * Paging cursor shared by both lists: it is reset to 0 on a tab switch or refresh, sent as
	 * "nextCursor", and replaced by the server's next cursor only if the response's list is still
	 * the current tab.
	 */
	private int mid = 0;
	/**
	 * User id from the launching intent, sent with every list request and passed to the comment
	 * screen.
	 */
	private String uid;
	
	private WebView web;
	
	/**
	 * Refund outcome read by mHandler: "true" shows the refunded state, "false" only a failure
	 * toast.
	 */
	private String result_str;
	private static final int GOODS = 1;
	private static final int VOU_CHER = 2;
	/**
	 * The tab on screen (GOODS or VOU_CHER). It selects which XListView stopLoading and
	 * showLoadMore act on, and whether a response may move mid.
	 */
	private int goodsType = GOODS;
	private VoucherAdapter voucherAdapter;
	private XListView voucherListView;
	private List<Object> voucherList = new ArrayList<Object>();

	/**
	 * Goods order rows (OMEntity), filled page by page by loadGoodsData and read by OMaAdapter.
	 */
	List<Object> orderList = new ArrayList<Object>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The caller must pass "userId"; without it, uid stays null and is sent as such in every
		// request.
		Intent intent = getIntent();
		uid = intent.getStringExtra("userId");
		setContentView(R.layout.bng_goods_voucher_viewpage);
		
		// 初始化标题栏按钮
		Button leftBtn = (Button) this.findViewById(R.id.actionbar_left);
		Button rightBtn = (Button) this.findViewById(R.id.actionbar_right);
		TextView title = (TextView) this.findViewById(R.id.actionbar_title);
		leftBtn.setOnClickListener(this);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.back_while);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("");
		title.setText("我的订单");
		
		omAdapter = new OMaAdapter();
		voucherAdapter = new VoucherAdapter();
		views = new ArrayList<View>();
		views.clear();
		inflater = LayoutInflater.from(this);
		
		// initView must run before initListener, because addViewList creates the two XListViews
		// that initListener gives listeners to.
		initView();
		initListener();
		// Checking the goods tab fires its listener, which makes the first goods request. The
		// isInit field is already true here because field initializers run before onCreate.
		if(isInit){
			goodsButton.setChecked(true);
			isInit = false;
		}
		
		super.onCreate(savedInstanceState);
	}
	
	private void initView(){
		viewPage = (ViewPager)findViewById(R.id.bng_goods_voucher_viewpage);
		
		goodsButton = (RadioButton)findViewById(R.id.bng_goods_voucher_goods);
		voucherButton = (RadioButton)findViewById(R.id.bng_goods_voucher_voucher);
		
		goods_1 = (RadioButton)findViewById(R.id.bng_goods_voucher_goods_activity);
		goods_4 = (RadioButton)findViewById(R.id.bng_goods_voucher_voucher_activity);
		addViewList();
	}
	
	private boolean isInit = true;
	private void initListener(){
		goodsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Only the check event (true) does work; the uncheck events caused by rsetButton
				// fall through.
				if(arg1){
					rsetButton();
					loadTypeData(GOODS);
					viewPage.setCurrentItem(0);
					// rsetButton has just unchecked this button, so it is checked again here to
					// stay the selected tab.
					goodsButton.setChecked(arg1);
					goods_1.setVisibility(View.VISIBLE);
					goods_1.setChecked(true);
				}
			}
		});
		
		voucherButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(arg1){
					rsetButton();
					loadTypeData(VOU_CHER);
					viewPage.setCurrentItem(1);
					voucherButton.setChecked(arg1);
					goods_4.setVisibility(View.VISIBLE);
					goods_4.setChecked(true);
				}
			}
		});
		
		// A swipe checks the matching tab, which reloads that list. When the tab was already
		// checked, for example after the tab itself called setCurrentItem, setChecked(true)
		// changes nothing and no second load starts.
		viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(final int arg0) {
				if(arg0==0){
					goodsButton.setChecked(true);
				}else if(arg0==1){
					voucherButton.setChecked(true);
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// Pull-down starts the goods list over: rows are cleared at once, the cursor goes back to
		// 0 and load-more is enabled again before page one is fetched. Pull-up fetches the page
		// after mid.
		omlistView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				orderList.clear();
				omAdapter.notifyDataSetChanged();
				mid = 0;
				showLoadMore();
				loadGoodsData();
			}
			@Override
			public void onLoadMore() {
				loadGoodsData();
			}
		});
		// Same refresh and load-more rules as the goods list, applied to the voucher list.
		voucherListView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				voucherList.clear();
				voucherAdapter.notifyDataSetChanged();
				mid = 0;
				showLoadMore();
				loadVoucherData();
			}
			@Override
			public void onLoadMore() {
				loadVoucherData();
			}
		});
	}
	
	/**
	 * Clears both tab checks and hides both markers, so the tab listener can then show only the
	 * selected one.
	 */
	private void rsetButton(){
		goods_1.setVisibility(View.INVISIBLE);
		goods_4.setVisibility(View.INVISIBLE);
		
		goodsButton.setChecked(false);
		voucherButton.setChecked(false);
	}
	
	/**
	 * Switches the current tab, resets the shared cursor to 0 and empties that tab's list before
	 * asking for its first page. The emptied list is only redrawn once the response's
	 * notifyDataSetChanged runs.
	 */
	private void loadTypeData(int type){
		goodsType = type;
		if(goodsType == GOODS){
			mid = 0;
			orderList.clear();
			loadGoodsData();
		}else if(goodsType == VOU_CHER){
			mid = 0;
			voucherList.clear();
			loadVoucherData();
		}
	}
	
	// 初始化商品和消费券两个列表页及其适配器
	@SuppressLint("SetJavaScriptEnabled")
	private void addViewList(){
		// The pages go into views in order, goods first and vouchers second, which matches the
		// indexes 0 and 1 used by the tab listeners and onPageSelected.
		View goodsView = inflater.inflate(R.layout.bng_goods_viewpage_list, null);
		
		omlistView = (XListView) goodsView.findViewById(R.id.bng_goods_list);
		omlistView.setAdapter(omAdapter);
		
		omlistView.setPullLoadEnable(true);
		
		View voucherView = inflater.inflate(R.layout.bng_voucher_viewpage_list, null);
		voucherListView = (XListView) voucherView.findViewById(R.id.bng_voucher_list);
		voucherListView.setAdapter(voucherAdapter);
		
		voucherListView.setPullLoadEnable(true);
		
		// The WebView is inflated and set up here, but only goodsView and voucherView are added to
		// the pager.
		View webview = inflater.inflate(R.layout.activity_bng_viewpage_web, null);
		web = (WebView) webview.findViewById(R.id.webView);
		
        web.getSettings().setPluginState(WebSettings.PluginState.ON);
        web.getSettings().setDefaultTextEncodingName("utf-8");
        web.getSettings().setSupportZoom(true);
        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setJavaScriptEnabled(true);
		
		views.add(goodsView);
		views.add(voucherView);
		
		pageAdapter = new BanniGPageAdapter(this,views);
		viewPage.setAdapter(pageAdapter);
	}
	
	/**
	 * 网络加载商品数据
	 */
	private void loadGoodsData() {
		// Parameters go as key/value pairs: userId, then nextCursor taken from mid when the
		// request is made. A response with code 200 appends its rows and advances mid; any other
		// code shows the server message in a dialog.
		showProgress();
		HttpClientManager.postRequest(this, "getMyOrderList",
				new HttpClientHandler(new OMEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						stopLoading();
						closeProgress();
						switch (message.getResultCode()) {
						case 200:
							List<Object> data = message.getData();
							if (data != null) {
								// Rows are appended, not replaced, so each load-more extends the
								// list; a null data list leaves both the rows and the cursor
								// unchanged.
								orderList.addAll(data);
								omAdapter.notifyDataSetChanged();
								// If the user has switched to vouchers while this request ran, the
								// rows are still appended but the shared cursor keeps the voucher
								// tab's value.
								if (goodsType == GOODS) {
									mid = message.getNextCursor();
								}
							}
							break;
						default:
							MessageDialog.show(OrderManagerActivity.this,
									message.getResultMsg());
							break;

						}
					}
				}, new String[] { "userId", uid, "nextCursor", mid + "" });
	}
	
	/**
	 * 网络加载消费券数据
	 */
	private void loadVoucherData() {
		// Works like loadGoodsData, with rows parsed as MyVoucherEntity; it also enables load-more
		// on the current tab's list before it sends.
		showProgress();
		showLoadMore();
		HttpClientManager.postRequest(this, "getMyVoucherListNew",
				new HttpClientHandler(new MyVoucherEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						stopLoading();
						closeProgress();
						switch (message.getResultCode()) {
						case 200:
							List<Object> data = message.getData();
							if (data != null) {
								voucherList.addAll(data);
								voucherAdapter.notifyDataSetChanged();
								if (goodsType == VOU_CHER) {
									mid = message.getNextCursor();
								}
							}
							break;
						default:
							MessageDialog.show(OrderManagerActivity.this,
									message.getResultMsg());
							break;
							
						}
					}
				}, new String[] { "nextCursor", mid+"" , "userId", uid});
	}
	
	/**
	 * Sends a refund request for one voucher number. The two status views of the row that was
	 * tapped are kept in fields so mHandler can change them after the reply.
	 */
	private void voucher_tuikuan(final String voucherNum, TextView status1, TextView status2) {
		status3 = status1;
		status4 = status2;
		showProgress();
		showLoadMore();
		HttpClientManager.postRequest(this, "",
				new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						stopLoading();
						closeProgress();
						switch (message.getResultCode()) {
						case 200:
							List<Object> data = message.getData();
							// Only a code 200 reply with a non-null data list counts as success; a
							// null list gives no toast and no change.
							if (data != null) {
								result_str = "true";
								// The voucher itself turns refunded, so its row stays so when bound again.
								for (Object voucher : voucherList) {
									// Each item in voucherList came from a MyVoucherEntity
									// response, so the cast holds; every entry whose number
									// matches is marked "4", which VoucherAdapter shows as
									// refunded.
									if (voucherNum.equals(((MyVoucherEntity) voucher).getVoucherNum())) {
										((MyVoucherEntity) voucher).setStatus("4");
									}
								}
								// The on-screen change goes through mHandler with what = 1, the
								// only code it handles.
								Message message1 = new Message();
								message1.what = 1;
								mHandler.sendMessage(message1);
							}
							break;
						default:
							MessageDialog.show(OrderManagerActivity.this,
									message.getResultMsg());
							break;
							
						}
					}
				}, new String[] { "voucherNum", voucherNum});
	}

	/**
	 * 加载订单信息的适配器
	 */
	class OMaAdapter extends DataAdapter<OMEntity> {
		
		@Override
		public int getCount() {
			// Row count follows orderList directly, so any change to the list needs
			// notifyDataSetChanged before the ListView reads it again.
			return orderList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			View view = convertView;
			ViewHolder holder;
			// A new row view is inflated only when there is no recycled one; the ViewHolder in its
			// tag keeps the child views so later binds need no lookups.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.activity_goods_om_item, null);
				holder = new ViewHolder();
				assert view != null;
				holder.ordernum = (TextView) view.findViewById(R.id.om_ordernum);
				holder.status = (TextView) view.findViewById(R.id.om_status);
				holder.name = (TextView) view.findViewById(R.id.om_name);
				holder.yanse = (TextView) view.findViewById(R.id.om_yanse);
				holder.ommid = (LinearLayout) view.findViewById(R.id.om_mid);
				holder.danjia = (TextView) view.findViewById(R.id.om_shifk);
				holder.img = (ImageView) view.findViewById(R.id.om_img);
				
				// 订单确认
				holder.qbut = (Button) view.findViewById(R.id.order_queren_but);
				
				// 去点评
				holder.commentBtn = (Button) view.findViewById(R.id.order_comment_but);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			// 为每条记录设置数据
			final OMEntity omEntity = (OMEntity) orderList.get(position);
			System.out.println("========="+"omEntity============="+omEntity.toString());
			holder.ordernum.setText(omEntity.getOrderNum());
			// Pay status "2" (shipped) and "1" (pick up in person) show the confirm button; "3"
			// (done) shows the comment button instead. The comment button is disabled once
			// iscomment is "1" and enabled when it is "0".
			if(omEntity.getPayStatus().equals("2")){
				holder.status.setText("已发货");
				holder.status.setTextColor(getResources().getColor(R.color.bar_text_selected));
				holder.qbut.setVisibility(View.VISIBLE);
				holder.commentBtn.setVisibility(View.GONE);
			}
			else if(omEntity.getPayStatus().equals("3")){
				holder.status.setText("交易完成");
				holder.status.setTextColor(getResources().getColor(R.color.blue2));
				holder.qbut.setVisibility(View.GONE);
				holder.commentBtn.setVisibility(View.VISIBLE);
				if(omEntity.getIscomment().equals("1")) {
					holder.commentBtn.setText("已评价");
					holder.commentBtn.setEnabled(false);
				}else if(omEntity.getIscomment().equals("0")){
					holder.commentBtn.setText("评价");
					holder.commentBtn.setEnabled(true);
				}
			}
			else if(omEntity.getPayStatus().equals("1")){
				holder.status.setText("请到指定地点领取");
				holder.status.setTextColor(getResources().getColor(R.color.bar_text_selected));
				holder.qbut.setVisibility(View.VISIBLE);
				holder.commentBtn.setVisibility(View.GONE);
			}
			
			holder.name.setText(omEntity.getGoodsname());
			holder.yanse.setText(omEntity.getLeaveWords());
			holder.danjia.setText(omEntity.getGoodsPrice());
			
			// An order with an image name loads it through ImageLoader; one without gets the
			// bundled picture with its corners cut by CuttingBitmap.fillet.
			if(!TextUtils.isEmpty(omEntity.getImagename())){
				ImageLoader.getInstance().displayImage(Constants.getMessageImage(omEntity.getImagename()), 
						holder.img, options, new SimpleImageLoadingListener() {
					// Records each URI that loaded to a non-null bitmap, once only. The list is
					// created per listener, so it holds at most the one image of this bind.
					final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (loadedImage != null) {
							if(!displayedImages.contains(imageUri)){
								displayedImages.add(imageUri);
							}
						}
					}
				});
			}else{
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.bng_ddpic);
				int i = 847120;
				Bitmap cfbm = CuttingBitmap.fillet(OrderManagerActivity.this, i, bm, 9);
				holder.img.setImageBitmap(cfbm);
			}
			
			// Tapping the goods area opens WebViewActivity on the goods detail page for this
			// order's goodsId, with flag "5" and the goodsId as extras.
			holder.ommid.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(OrderManagerActivity.this,
							WebViewActivity.class);
					intent.putExtra("url", "http://203.0.113.9/ibsApp/page/bngapp/bngxq.html?goodsId=" + omEntity.getGoodsId());
					intent.putExtra("title", "商品商情");
					intent.putExtra("flag", "5");
					intent.putExtra("goodsId", omEntity.getGoodsId());
					startActivity(intent);
				}
			});
			
			holder.qbut.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Confirming receipt asks the server to move the order to status "3", and is
					// sent only when goodsId is set and the pay status is "2". For status "1" the
					// user only gets the pick-up hint.
					if(omEntity.getGoodsId()!=null && omEntity.getPayStatus()!=null
							&& omEntity.getPayStatus().equals("2")){
						showProgress("载入中");
						HttpClientManager.postRequest(OrderManagerActivity.this, "updateNewOrderInfo",
								new HttpClientHandler(new HttpHandlerMessageBaseEntity() ) {
									@Override
									protected void handleMessage(
											final HttpHandlerMessageBaseEntity message) {
										closeProgress();
										// Code 201 means the order was confirmed: the goods list
										// is reloaded from cursor 0 so the row shows its new
										// status.
										switch (message.getResultCode()) {
										case 201:
											MessageDialog.show(OrderManagerActivity.this, "确认成功");
											loadTypeData(GOODS);
											break;
										}
										// This follows the switch, so the server message is shown
										// for every result code, including after the 201 success
										// dialog.
										MessageDialog.show(OrderManagerActivity.this, message.getResultMsg());
									}
								}, new String[] { "orderId", omEntity.getOrderId(), "status", "3" });
					}
					else if(omEntity.getPayStatus().equals("1")){
						MessageDialog.show(OrderManagerActivity.this, "请到指定地点领取！");
					}
				}
			});
			
			holder.commentBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent =new Intent(OrderManagerActivity.this,GoodCommentActivity.class);
					intent.putExtra("userId", uid);
					intent.putExtra("goodId", omEntity.getGoodsId());
					intent.putExtra("shopId", omEntity.getShopId());
					intent.putExtra("orderId", omEntity.getOrderId());
					intent.putExtra("imagename", omEntity.getImagename());
					intent.putExtra("goodname", omEntity.getGoodsname());
					intent.putExtra("leaveWords", omEntity.getLeaveWords());
					intent.putExtra("originalPrice", omEntity.getOriginalPrice());
					intent.putExtra("goodsPrice",omEntity.getGoodsPrice());
					// Request code 0 is the one onActivityResult checks to reload the goods list
					// after a comment is sent.
					startActivityForResult(intent, 0);
				}
			});
			
			return view;
		}
		
	}
	/**
	 * Shared by both adapters: order rows use ordernum, status, name, yanse, ommid, danjia, img,
	 * qbut and commentBtn. Voucher rows use img, shopName, ordernum, name, voucher_vilidate,
	 * danjia, status and status1, where status1 is the action button.
	 */
	class ViewHolder {
		TextView shopName;// 商家名称
		ImageView img;
		TextView name;
		TextView danjia;
		TextView voucher_vilidate;
		TextView status1;
		TextView ordernum;
		TextView yanse;
		LinearLayout ommid;
		TextView status;
		Button qbut;
		Button commentBtn;
		RelativeLayout voucher_tuikuanLayout;
	}
	
	private class VoucherAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return voucherList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return voucherList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return (long) arg0;
		}

		@Override
		public View getView(int arg0, View view, ViewGroup arg2) {
			// The row's voucher is read before the view is bound, and every field is set again on
			// each call, so recycled rows show no stale text.
			MyVoucherEntity dataMap = (MyVoucherEntity) voucherList.get(arg0);
			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.bng_voucher_viewpage_item, null);
				holder.img  = (ImageView) view.findViewById(R.id.bng_voucher_img);
				holder.shopName = (TextView) view.findViewById(R.id.bng_voucher_shopname);
				holder.ordernum = (TextView) view.findViewById(R.id.bng_voucher_ordernum);
				holder.name = (TextView) view.findViewById(R.id.bng_voucher_goodname);
				holder.voucher_vilidate = (TextView) view.findViewById(R.id.bng_voucher_voucherPwd);
				holder.danjia = (TextView)view.findViewById(R.id.bng_voucher_goodsPrice);
				
				holder.status = (TextView)view.findViewById(R.id.om_status1);
				holder.status1 = (TextView)view.findViewById(R.id.om_status2);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			String imgUrl = dataMap.getImageUrl();
			String shopName = dataMap.getShopName();
			final String voucherNum = dataMap.getVoucherNum();
			String goodsName = dataMap.getGoodsName();
			String voucherPwd = dataMap.getVoucherPwd();
			final String goodsPrice = dataMap.getGoodsPrice();
			final String status = dataMap.getStatus();
			
			// The loading picture is set first so setFaceCorner has a BitmapDrawable to round
			// while the server image loads; that image is rounded with the same corner size by
			// RoundedBitmapDisplayer.
			holder.img.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pircture_loading));
			ImageLoader.getInstance().displayImage("http://image.shop.example/" + imgUrl, holder.img, new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.message_face_corner))).build());
			setFaceCorner(holder.img);
			
			holder.shopName.setText(shopName);
			holder.ordernum.setText(voucherNum);
			holder.name.setText(goodsName);
			holder.voucher_vilidate.setText(voucherPwd);
			holder.danjia.setText(goodsPrice);
			
			// Status "0" (unused) offers a refund, "1" (used) offers a review, and "2" expired and
			// "3" used show no action. Any other value, including "4" set after a refund and a
			// null status, shows as refunded.
			if("0".equals(status)){
				holder.status.setTextColor(getResources().getColor(R.color.bar_text_2));
				holder.status.setText("未使用");
				holder.status1.setVisibility(View.VISIBLE);
				holder.status1.setText("申请退款");
				// The voucher number is kept in the button's tag, so the click handler reads the
				// number of the row the button belongs to at click time.
				holder.status1.setTag(voucherNum);
				// The holder is captured so that, on confirm, voucher_tuikuan gets this row's two
				// status views.
				final ViewHolder holder1 = holder;
				holder.status1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						final String voucherNum = (String) view.getTag();
						AlertDialog.Builder builder=new AlertDialog.Builder(OrderManagerActivity.this);
						 builder.setTitle("确定要退款吗?");
						 // The dialog cannot be cancelled by Back, so it closes only through one
						 // of its two buttons.
						 builder.setCancelable(false);
						 builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								showProgress("正在退款,请稍后...");
								voucher_tuikuan(voucherNum, holder1.status, holder1.status1);
							 }
						 });
						 builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							 @Override
							 public void onClick(DialogInterface arg0, int arg1) {
							 }
						 });
						 builder.create().show();
					}
				});
				
			}else if("1".equals(status)){
				holder.status.setTextColor(getResources().getColor(R.color.shenhui));
				holder.status.setText("已使用");
				holder.status1.setVisibility(View.VISIBLE);
				holder.status1.setText("去评价");
				// Here the tag is the whole voucher, because the review screen needs its image,
				// name and price.
				holder.status1.setTag(dataMap);
				holder.status1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// The tag is the row's voucher. It carries no goods id or original price, and its
						// voucher number is the voucher id.
						MyVoucherEntity dataMap = (MyVoucherEntity) view.getTag();
						String imgUrl = dataMap.getImageUrl();
						String goodsName = dataMap.getGoodsName();
						String goodsPrice = dataMap.getGoodsPrice();
						String goodsId = null;
						String originalPrice = null;
						String voucherId = dataMap.getVoucherNum();
						Intent intent = new Intent(OrderManagerActivity.this, VoucherDiscussActivity.class);
						intent.putExtra("imgUrl", imgUrl);
						intent.putExtra("goodsName", goodsName);
						intent.putExtra("goodsPrice", goodsPrice);
						intent.putExtra("goodsId", goodsId);
						intent.putExtra("originalPrice", originalPrice);
						intent.putExtra("voucherId", voucherId);
						startActivity(intent);
					}
				});
				
			}else if("2".equals(status)){
				holder.status.setTextColor(getResources().getColor(R.color.shenhui));
				holder.status.setText("已过期");
				holder.status1.setVisibility(View.GONE);
				
			}else if("3".equals(status)){
				holder.status.setTextColor(getResources().getColor(R.color.shenhui));
				holder.status.setText("已使用");
				holder.status1.setVisibility(View.GONE);
				
			}else{
				holder.status.setTextColor(getResources().getColor(R.color.shenhui));
				holder.status.setText("已退款");
				holder.status1.setVisibility(View.GONE);
				
			}
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
				}
			});
			return view;
		}
		
	}

	/**
	 * Rounds the bitmap now shown in the view, using the same corner size as the list images. The
	 * drawable must be a BitmapDrawable, or the cast fails.
	 */
	private void setFaceCorner(ImageView faceView) {
		BitmapDrawable bd = (BitmapDrawable) faceView.getDrawable();
		assert bd != null;
		Bitmap bm = bd.getBitmap();
		int cornerSize = this.getResources().getDimensionPixelSize(R.dimen.message_face_corner);
		faceView.setImageBitmap(RoundedBitmapDisplayer.roundCorners(bm, faceView, cornerSize));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the comment screen (request code 0) reloads the goods list, so
		// its iscomment flag and button are read again.
		if(resultCode == RESULT_OK){
			if(requestCode == 0){
				loadTypeData(GOODS);
			}
		}
	}
	

	/**
	 * 当停止刷新的时候，更新刷新时间
	 */
	private void stopLoading() {
		// Ends the pull-down and pull-up animations of the current tab's list only, and stamps its
		// header with the current time in full Chinese date-time format.
		if(goodsType == GOODS){
			omlistView.stopRefresh();
			omlistView.stopLoadMore();
			DateFormat df = DateFormat.getDateTimeInstance(
					DateFormat.FULL, DateFormat.FULL,
					Locale.CHINA);
			String strDate = df.format(new Date());
			omlistView.setRefreshTime(strDate);
		}else if(goodsType == VOU_CHER){
			voucherListView.stopRefresh();
			voucherListView.stopLoadMore();
			DateFormat df = DateFormat.getDateTimeInstance(
					DateFormat.FULL, DateFormat.FULL,
					Locale.CHINA);
			String strDate = df.format(new Date());
			voucherListView.setRefreshTime(strDate);
		}
		
	}
	
	/**
	 * Turns off load-more for the current tab's list; showLoadMore turns it back on.
	 */
	private void noData(){
		if(goodsType == GOODS){
			omlistView.setLoadMore(false);
		}else if(goodsType == VOU_CHER){
			voucherListView.setLoadMore(false);
		}
	}
	
	private void showLoadMore(){
		if(goodsType == GOODS){
			omlistView.setLoadMore(true);
		}else if(goodsType == VOU_CHER){
			voucherListView.setLoadMore(true);
		}
	}

	/**
	 * Each list gets its own listener in initListener, so these interface methods are not the ones
	 * registered with either list here.
	 */
	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		
	}
	/**
	 * Only the action-bar back button is handled, and it closes the screen.
	 */
	@Override
	public void onClick(View v) {
		int i = v.getId();
		switch (i) {
		case R.id.actionbar_left:
			this.finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Created with the activity on the main thread, so it runs the refund reply's view changes on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Marks the stored row as refunded and hides its action button. If the row view
				// has since been reused for another voucher, the next bind resets it from that
				// voucher's own status.
				if("true".equals(result_str)){
					status3.setText("已退款");
					status3.setTextColor(getResources().getColor(R.color.bar_text_normal));
					status4.setVisibility(View.GONE);
					Toast.makeText(OrderManagerActivity.this, "退款成功!", Toast.LENGTH_SHORT).show();
				}else if("false".equals(result_str)){
					Toast.makeText(OrderManagerActivity.this, "退款失败!", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
}
