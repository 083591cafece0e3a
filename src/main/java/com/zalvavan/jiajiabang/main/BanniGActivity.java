/*
 * Shows four swipeable tabs: a paged list of recommended goods, a web page, a paged list of gift
 * items, and a list of shops, each with its vouchers. Tab radio buttons and the ViewPager drive
 * each other, and either path ends in loadTypeData, which records goodsType, resets the shared
 * cursor mid, empties that tab's list and requests the first page. Replies from the server append
 * to whichever list goodsType names when the reply arrives, advance mid and notify that list's
 * adapter. The web page can call into Java through a script interface, which posts to a Handler
 * that exits the app on the main thread.
 */
package com.zalvavan.jiajiabang.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.adapter.BanniGPageAdapter;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.GoodsInfoEntity;
import com.zalvavan.jiajiabang.entity.VoucherItemEntity;
import com.zalvavan.jiajiabang.entity.VoucherListEntity;
import com.zalvavan.jiajiabang.utils.ExitAppUtil;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;
import com.zalvavan.jiajiabang.utils.Constants;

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
 * A fragment, despite its name. Adapters and backing lists are built once in onCreate, while the
 * page views are rebuilt on every onCreateView.
 */
public class BanniGActivity extends BaseFragment{
	private XListView goodsListView ,goodsLPListView,voucherListView;
	private GoodaAdapter goodsAdapter;
	private GoodLPaAdapter goodLPaAdapter;
	private VoucherAdapter voucherAdapter;
	private RadioButton goodsButton,shopinfoButton,goodsLPButton,voucherButton;
	private ViewPager viewPage;
	private BanniGPageAdapter pageAdapter;
	private ArrayList<View> views;
	private View rootView;
	/**
	 * Paging cursor shared by all three lists. It is sent as "mid" or "nextCursor", reset to 0 on
	 * a tab switch or refresh, and replaced by getNextCursor() after each successful page.
	 */
	private int mid = 0;
	private LayoutInflater inflater;
	private WebView web;
	private static final int GOODS = 1;//精品推荐
	private static final int GOODS_LP = 2;//礼品兑换
	private static final int SHOP_INFO = 3;//商家资讯
	private static final int VOU_CHER = 4;//代金券
	/**
	 * The selected tab. loadDataV6, stopLoading, showLoadMore and noData read it to pick the
	 * request parameter and the target list view.
	 */
	private int goodsType = GOODS;
	private RadioButton goods_1,goods_2,goods_3,goods_4;
	/**
	 * Maps for the vouchers fetched when a shop is expanded; cleared each time a "more vouchers"
	 * link is tapped.
	 */
	List<HashMap<String, Object>> voucherItemList = new ArrayList<HashMap<String, Object>>();
	private String webUrl = "http://203.0.113.9//ibsApp/page/bngapp/businessList.html";
	/**
	 * Backing lists for GoodaAdapter, GoodLPaAdapter and VoucherAdapter. Their getView methods
	 * cast the elements to GoodsInfoEntity or VoucherListEntity.
	 */
	private List<Object> newList,duiHuanList,daiJinList;
	/**
	 * Stays true only until the first onCreateView, so the first tab is auto-selected and loaded
	 * once. Later view rebuilds keep the lists already held.
	 */
	private boolean isInit = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created here rather than in onCreateView, so the loaded rows and the adapters survive a
		// rebuild of the fragment's view.
		newList = new ArrayList<Object>();
		duiHuanList = new ArrayList<Object>();
		daiJinList = new ArrayList<Object>();
		goodsAdapter = new GoodaAdapter();
		goodLPaAdapter = new GoodLPaAdapter();
		voucherAdapter = new VoucherAdapter();
		views = new ArrayList<View>();
		super.onCreate(savedInstanceState);
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// addViewList appends four pages on every call; clearing first stops a rebuilt view from
		// also carrying the old pages into the pager adapter.
		views.clear();
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.activity_bng_viewpage, null);
		// Must precede initListener, because addViewList, called from initView, creates the three
		// list views that the listeners attach to.
		initView();
		initListener();
		if(isInit){
			// Checking the button fires its listener, which loads the first page of the goods tab.
			goodsButton.setChecked(true);
			isInit = false;
		}
		return rootView;
	}
	/**
	 * Point at the views of the most recently built voucher row; each getVouCherItemView call
	 * overwrites them.
	 */
	private TextView voucher_name,voucher_goodsPrice,voucher_originalPrice;
	/**
	 * goods_1 to goods_4 are indicator buttons. Only the one under the selected tab is made
	 * visible.
	 */
	private void initView() {
		viewPage = (ViewPager)rootView.findViewById(R.id.bng_viewpage);
		goodsButton = (RadioButton)rootView.findViewById(R.id.bng_goods);
		goodsLPButton = (RadioButton)rootView.findViewById(R.id.bng_goosd_lp);
		shopinfoButton = (RadioButton)rootView.findViewById(R.id.bng_shopinfo);
		voucherButton = (RadioButton)rootView.findViewById(R.id.bng_voucher);
		goods_1 = (RadioButton)rootView.findViewById(R.id.bng_goods_activity);
		goods_2 = (RadioButton)rootView.findViewById(R.id.bng_shopinfo_activity);
		goods_3 = (RadioButton)rootView.findViewById(R.id.bng_goods_lp_activity);
		goods_4 = (RadioButton)rootView.findViewById(R.id.bng_voucher_activity);
		addViewList();
	}
	
	
	/**
	 * Each tab listener follows the same sequence: clear every tab, load that tab's data, move the
	 * pager to its page, then re-check itself and show its indicator.
	 */
	private void initListener() {
		//精品推荐
		goodsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only checks are acted on. The unchecks that rsetButton triggers on the other
				// tabs reach their listeners with false and are ignored.
				if(isChecked){
					rsetButton();
					loadTypeData(GOODS);//设置数据
					viewPage.setCurrentItem(0);
					// rsetButton has just unchecked this button. CompoundButton does not call the
					// listener again from inside its own callback, so re-checking it here does not
					// recurse.
					goodsButton.setChecked(isChecked);
					goods_1.setVisibility(View.VISIBLE);
					goods_1.setChecked(true);
				}
			}
		});
		//礼品兑换
		goodsLPButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					rsetButton();
					loadTypeData(GOODS_LP);//设置数据
					// The gift tab is page 2 and shop info is page 1, which matches the order of
					// the views list built in addViewList.
					viewPage.setCurrentItem(2);
					goodsLPButton.setChecked(isChecked);
					goods_3.setVisibility(View.VISIBLE);
					goods_3.setChecked(true);
				}
			}
		});
		//商家资讯
		shopinfoButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					rsetButton();
					loadTypeData(SHOP_INFO);//设置数据
					viewPage.setCurrentItem(1);
					shopinfoButton.setChecked(isChecked);
					goods_2.setVisibility(View.VISIBLE);
					goods_2.setChecked(true);
				}
			}
		});
		//代金券
		voucherButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(arg1){
					rsetButton();
					loadTypeData(VOU_CHER);//设置数据
					viewPage.setCurrentItem(3);
					voucherButton.setChecked(arg1);
					goods_4.setVisibility(View.VISIBLE);
					goods_4.setChecked(true);
				}
			}
		});
		// Swiping to a page checks the matching tab, which runs the same load path as a tap. When
		// the page change came from a tap, the button is already checked, so nothing fires twice.
		viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				if(arg0 == 0){
					goodsButton.setChecked(true);
				}else if(arg0 == 1){
					shopinfoButton.setChecked(true);
				}else if(arg0 == 2){
					goodsLPButton.setChecked(true);
				}else if(arg0 == 3){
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
		// Refresh empties the list and restarts from cursor 0; load-more requests the next page
		// with the current mid. loadDataV6 picks its parameter and target list from goodsType, not
		// from which list was pulled.
		goodsListView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				newList.clear();
				// Notifying right after clearing makes the list drop its old rows before the reply
				// arrives.
				goodsAdapter.notifyDataSetChanged();
				mid = 0;
				showLoadMore();
				loadDataV6();
			}
			
			@Override
			public void onLoadMore() {
				loadDataV6();
			}
		});
		goodsLPListView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				duiHuanList.clear();
				goodLPaAdapter.notifyDataSetChanged();
				mid = 0;
				showLoadMore();
				loadDataV6();
			}
			
			@Override
			public void onLoadMore() {
				loadDataV6();
			}
		});
		voucherListView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				daiJinList.clear();
				voucherAdapter.notifyDataSetChanged();
				mid = 0;
				showLoadMore();
				loadVoucherDataV6();
			}
			
			@Override
			public void onLoadMore() {
				loadVoucherDataV6();
			}
		});
		
	}
	
	
	/**
	 * Leaves every tab unchecked and every indicator hidden, so the caller can then check and show
	 * exactly one.
	 */
	private void rsetButton() {
		goods_1.setVisibility(View.INVISIBLE);
		goods_2.setVisibility(View.INVISIBLE);
		goods_3.setVisibility(View.INVISIBLE);
		goods_4.setVisibility(View.INVISIBLE);
		goodsButton.setChecked(false);
		goodsLPButton.setChecked(false);
		shopinfoButton.setChecked(false);
		voucherButton.setChecked(false);
	}
	
	/**
	 * 根据按钮类型加载数据
	 * @param goodsType 商品类型
	 */
	private void loadTypeData(int goodsType){
		// Every tab except shop info restarts at cursor 0 with an emptied list, so returning to a
		// tab reloads only its first page. The web tab keeps no list or cursor.
		this.goodsType = goodsType;
		if(this.goodsType == GOODS){//精品推荐
			mid = 0;
			newList.clear();
			loadDataV6();
		}else if(this.goodsType == GOODS_LP){
			mid = 0;
			duiHuanList.clear();
			loadDataV6();
		}else if(this.goodsType == SHOP_INFO){
			loadWebUrl();
		}else if(this.goodsType == VOU_CHER){
			mid = 0;
			daiJinList.clear();
			loadVoucherDataV6();
		}
	}
	
	/**
	 * Exposed to the page under the name "myJsAndroid". Script calls arrive off the main thread,
	 * so relogin only posts a message rather than touching the app directly.
	 */
	public class JavaScriptObject {
		@JavascriptInterface
		public void relogin() {
			Message message = new Message();
			message.what = 30005;
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Bound to the looper of the thread that creates the fragment. It ignores msg.what and treats
	 * any message as a request to exit the app.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ExitAppUtil.exitApp(getActivity().getApplication(), 2);
		}
	};
	
	
	
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void addViewList(){
		View goodsView = inflater.inflate(R.layout.activity_bng_viewpage_item, null);
		goodsListView = (XListView)goodsView.findViewById(R.id.bng_list);
		goodsListView.setAdapter(goodsAdapter);
		goodsListView.setPullLoadEnable(true);
		
		View goodsLPView = inflater.inflate(R.layout.activity_bng_viewpage_item_2, null);
		goodsLPListView = (XListView)goodsLPView.findViewById(R.id.bng_list_2);
		goodsLPListView.setAdapter(goodLPaAdapter);
		goodsLPListView.setPullLoadEnable(true);
		
		View voucherView = inflater.inflate(R.layout.activity_bng_viewpage_item_3, null);
		voucherListView = (XListView)voucherView.findViewById(R.id.bng_voucher_list);
		voucherListView.setAdapter(voucherAdapter);
		voucherListView.setPullLoadEnable(true);
		
		View webView = inflater.inflate(R.layout.activity_bng_viewpage_web, null);
		web = (WebView)webView.findViewById(R.id.webView); 
		web.getSettings().setPluginState(WebSettings.PluginState.ON);
		//设置默认显示的字体编码
		web.getSettings().setDefaultTextEncodingName("utf-8"); 
		web.getSettings().setSupportZoom(true);
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setJavaScriptEnabled(true);
		JavaScriptObject jsObject=new JavaScriptObject();
        web.addJavascriptInterface(jsObject, "myJsAndroid");//第二个参数必须与HTML定义的JS名一致
        initWebUrl();
		
		// Page order 0 goods, 1 web, 2 gifts, 3 vouchers; the tab listeners and onPageSelected
		// depend on these indexes.
		views.add(goodsView);
		views.add(webView);
		views.add(goodsLPView);
		views.add(voucherView);
		pageAdapter = new BanniGPageAdapter(getActivity(),views);
		viewPage.setAdapter(pageAdapter);
	}
	
	private void initWebUrl(){
		// Keeps server pages inside the WebView and sends every other link to the external
		// browser. Both branches return true, so the WebView never loads the URL a second time
		// itself.
		web.setWebViewClient(new WebViewClient(){
			@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
				// Resends form data without asking when a page that was posted is reloaded.
				resend.sendToTarget();
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!Constants.isServerUrl(url)) {
					Constants.openInBrowser(getActivity(), url);
					return true;
				}
				view.loadUrl(url);
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// Closes the progress dialog that loadWebUrl opened; the error callback closes it
				// too, so a failed load does not leave it showing.
				closeProgress();
				super.onPageFinished(view, url);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				closeProgress();
			}
		});
	}
	
	/**
	 * Cookies are synced for webUrl before the load, so the page request carries the app's
	 * session. The URL passes through Constants.server before it is loaded.
	 */
	private void loadWebUrl(){
		showProgress();
		HttpClientManager.synCookies(getActivity(), webUrl);
		web.loadUrl(Constants.server(webUrl));
	}
	

	/**
	 * Builds the request as alternating name and value strings. For example, on the goods tab with
	 * mid 0 it sends {"mid","0","is_new","1"}, and on the gift tab "is_discount" replaces
	 * "is_new".
	 */
	private void loadDataV6() {
		showProgress();
		showLoadMore();
		String para = "";
		if(goodsType == GOODS){
			para = "is_new";
		}else if(goodsType == GOODS_LP){
			para = "is_discount";
		}
		HttpClientManager.postRequest(getActivity(),  "getAppBngListV6", new HttpClientHandler(new GoodsInfoEntity()) {
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				// Both the spinner and the list's refresh state are closed before the result code
				// is checked, so they end on success and on error alike.
				closeProgress(); //关闭progressDialog
				stopLoading();
				switch (message.getResultCode()) {
				case 200:
					List<Object> data = message.getData();
					// A reply without data leaves the list and the cursor as they were.
					if(data!=null){
						mid = message.getNextCursor();
						if(goodsType == GOODS){
							newList.addAll(data);
							goodsAdapter.notifyDataSetChanged();
						}else if(goodsType == GOODS_LP){
							duiHuanList.addAll(data);
							goodLPaAdapter.notifyDataSetChanged();
						}
							
					}
					
					break;
				default:
					MessageDialog.show(getActivity(), message.getResultMsg());
					break;
				}
			}
		}, new String[] {"mid", mid+"",para,"1"});
	}
	
	/**
	 * Works like loadDataV6, but names the cursor "nextCursor" and always appends to the voucher
	 * list, whatever goodsType says.
	 */
	private void loadVoucherDataV6() {
		showProgress();
		showLoadMore();
		HttpClientManager.postRequest(getActivity(),  "getAppGoodsListNew", new HttpClientHandler(new VoucherListEntity()) {
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress(); //关闭progressDialog
				stopLoading();
				switch (message.getResultCode()) {
				case 200:
					List<Object> data = message.getData();
					if(data!=null){
						daiJinList.addAll(data);
						voucherAdapter.notifyDataSetChanged();
						mid = message.getNextCursor();
					}
					break;
				default:
					MessageDialog.show(getActivity(), message.getResultMsg());
					break;
				}
			}
		}, new String[] { "nextCursor",mid+""});
	}

	/**
	 * Fetches every voucher of one shop in a single request: the cursor is "0" and pageSize is the
	 * row's vouchercount. For example, a shop with vouchercount 5 sends pageSize "5". Each voucher
	 * becomes a map with the same six keys that VoucherAdapter builds from JSON, and its row view
	 * is appended to the given container.
	 */
	private void getApponeShopAllGoods(final HashMap<String,Object> voucherData,final LinearLayout voucherList){
		HttpClientManager.postRequest(getActivity(),  "getApponeShopAllGoodsNew", new HttpClientHandler(new VoucherItemEntity()) {
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				// Unlike the list loads, no progress dialog is opened or closed here; non-200
				// results only show the server message.
				switch (message.getResultCode()) {
				case 200:
					List<Object> data = message.getData();
					if(data!=null){
						for(int i=0; i<data.size();i++){
							VoucherItemEntity voucher = (VoucherItemEntity) data.get(i);
							HashMap<String, Object> voucherMap = new HashMap<String, Object>();
							String imageUrl = voucher.getImageUrl();
							String goodsName = voucher.getGoodsName();
							String goodsPrice = voucher.getGoodsPrice();
							String original_Price = voucher.getOriginal_Price();
							String sellNum = voucher.getSellNum();
							String goodsId = voucher.getGoodsId();
							voucherMap.put("imageUrl", imageUrl);
							voucherMap.put("goodsName", goodsName);
							voucherMap.put("goodsPrice", goodsPrice);
							voucherMap.put("original_Price", original_Price);
							voucherMap.put("sellNum", sellNum);
							voucherMap.put("goodsId", goodsId);
							voucherItemList.add(voucherMap);
							View vouCherItemView = getVouCherItemView(voucherMap);
							voucherList.addView(vouCherItemView);
						}
					}
					
					break;
				default:
					MessageDialog.show(getActivity(), message.getResultMsg());
					break;
				}
			}
		},new String[] { "shopId",voucherData.get("shopId").toString(),"nextCursor","0","pageSize",voucherData.get("vouchercount").toString()});
		
	}
	
	/**
	 * Fills one voucher row from the map keys imageUrl, goodsName, goodsPrice, original_Price,
	 * sellNum and goodsId, and stores the map as the row's tag for the click handler.
	 */
	private View getVouCherItemView(HashMap<String,Object> data){
		
		View view =  inflater.inflate(R.layout.shop_detail_voucher_item, null);
		ImageView shop_detail_imageurl = (ImageView)view.findViewById(R.id.shop_detail_imageurl);
		voucher_name = (TextView)view.findViewById(R.id.shop_detail_shopname);
		voucher_goodsPrice = (TextView)view.findViewById(R.id.shop_detail_goodsprice);
		voucher_originalPrice = (TextView)view.findViewById(R.id.shop_detail_originalprice);
		TextView shop_detail_number = (TextView)view.findViewById(R.id.shop_detail_number);
		// The placeholder is set as a bitmap first, because setFaceCorner casts the current
		// drawable to BitmapDrawable and rounds it straight away, before the remote image arrives.
		shop_detail_imageurl.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pircture_loading));
		ImageLoader.getInstance().displayImage("http://img.example/" + data.get("imageUrl"), shop_detail_imageurl, new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.message_face_corner))).build());
		setFaceCorner(shop_detail_imageurl);
		voucher_name.setText(data.get("goodsName").toString());
		voucher_goodsPrice.setText("￥"+data.get("goodsPrice"));
		voucher_originalPrice.setText("￥"+data.get("original_Price"));
		// Strikes through the original price so it reads as the price before the discount.
		voucher_originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		shop_detail_number.setText("已售"+data.get("sellNum"));
		view.setTag(data);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the map back from the tag instead of capturing it, so the handler opens
				// VouCherActivity for the data bound to this view.
				HashMap<String, Object> items = (HashMap<String, Object>) v.getTag();
				String goodsId = (String) items.get("goodsId");
				Intent intent = new Intent(getActivity(),VouCherActivity.class);
				intent.putExtra("goodsId", goodsId);
				getActivity().startActivity(intent);
			}
		});
		return view;
	}

	/**
	 * Replaces the bitmap currently shown with a rounded-corner copy, using the same radius
	 * dimension that the image loader's displayer uses.
	 */
	private void setFaceCorner(ImageView faceView) {
		BitmapDrawable bd = (BitmapDrawable) faceView.getDrawable();
		assert bd != null;
		Bitmap bm = bd.getBitmap();
		int cornerSize = getResources().getDimensionPixelSize(
				R.dimen.message_face_corner);
		faceView.setImageBitmap(RoundedBitmapDisplayer.roundCorners(bm, faceView,
				cornerSize));
	}
	
	/**
	 * One holder type shared by all three adapters. Each adapter fills only the fields its layout
	 * has; goodsTip and bb are set only by the gift adapter.
	 */
	private class Holder {
		ImageView goodsImage,goodsTip;
		TextView goodsName,shopName,goodsPrice,bb ;
		TextView shop_detail_fenshu,shop_detail_peoplenum,voucherNumber;
		RatingBar shop_detail_ratingBar1;
		LinearLayout voucherList;
		LinearLayout shop_detail,bng_list_all,moreVoucher;
	}
	
	
	/**
	 * 精品推荐列表
	 * 
	 */
	private class GoodaAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return newList.size();
		}
		@Override
		public Object getItem(int position) {
			return newList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GoodsInfoEntity dataMap = (GoodsInfoEntity)newList.get(position);
			Holder holder ;
			if(convertView==null){
				holder = new Holder();
				convertView = inflater.inflate(R.layout.activity_bng_item, null);
				holder.goodsImage = (ImageView)convertView.findViewById(R.id.goods_image);
				holder.goodsName = (TextView)convertView.findViewById(R.id.goods_name);
				holder.shopName = (TextView)convertView.findViewById(R.id.shop_name);
				holder.goodsPrice = (TextView)convertView.findViewById(R.id.discount_pire);
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}
			holder.goodsName.setText(dataMap.getGoodsName());
			holder.shopName.setText(dataMap.getShopName());
			holder.goodsPrice.setText(dataMap.getGoodsPrice());
			// Copied into a final local so the click listener opens the detail page for this row's
			// item, with title "商品详情" and flag "5".
			final String goodsId = dataMap.getGoodsId();
			holder.goodsImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.pircture_loading));
			ImageLoader.getInstance().displayImage(dataMap.getImageUrl(), holder.goodsImage);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getActivity(),WebViewActivity.class);
					intent.putExtra("url", "http://203.0.113.9"+
							"/ibsApp/page/bngapp/bngxq.html?goodsId="+goodsId);
					intent.putExtra("title", "商品详情");
					intent.putExtra("flag", "5");
					intent.putExtra("goodsId", goodsId);
					getActivity().startActivity(intent);
				}
			});
			return convertView;
		}
	}
	
	/**
	 * 礼品兑换列表
	 * 
	 */
	private class GoodLPaAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return duiHuanList.size();
		}
		@Override
		public Object getItem(int position) {
			return duiHuanList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GoodsInfoEntity dataMap = (GoodsInfoEntity)duiHuanList.get(position);
			Holder holder ;
			if(convertView==null){
				holder = new Holder();
				convertView = inflater.inflate(R.layout.activity_bng_item, null);
				holder.goodsImage = (ImageView)convertView.findViewById(R.id.goods_image);
				holder.goodsName = (TextView)convertView.findViewById(R.id.goods_name);
				holder.shopName = (TextView)convertView.findViewById(R.id.shop_name);
				holder.goodsPrice = (TextView)convertView.findViewById(R.id.discount_pire);
				holder.goodsTip = (ImageView) convertView.findViewById(R.id.goods_tip);
				holder.bb = (TextView) convertView.findViewById(R.id.bb);
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}
			// These visibility changes run on every bind, because this adapter shows bb and hides
			// the shop name, which the goods adapter's layout does not.
			holder.bb.setVisibility(View.VISIBLE);
			holder.shopName.setVisibility(View.GONE);
			String goodsPrice = dataMap.getGoodsPrice();
			String goodsName = dataMap.getGoodsName();
			holder.goodsName.setText(goodsName);
			holder.goodsPrice.setText(goodsPrice);
			// The price must be numeric text. A value such as "50000.00" parses to 50000.0, which
			// matches the second case below.
			double parsedPrice = Double.parseDouble(goodsPrice);
			// Hidden before the checks so a recycled row does not keep a badge from its previous
			// item. Only the four exact prices, together with "购房券" in the name, show a badge.
			holder.goodsTip.setVisibility(View.GONE);
			if(parsedPrice==10000&&goodsName.contains("购房券")){
				holder.goodsTip.setImageBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.bng_1w));
				holder.goodsTip.setVisibility(View.VISIBLE);
			}else if(parsedPrice==50000&&goodsName.contains("购房券")){
				holder.goodsTip.setImageBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.bng_5w));
				holder.goodsTip.setVisibility(View.VISIBLE);
			}else if(parsedPrice==100000&&goodsName.contains("购房券")){
				
				holder.goodsTip.setImageBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.bng_10w));
				holder.goodsTip.setVisibility(View.VISIBLE);
			}else if(parsedPrice==500000&&goodsName.contains("购房券")){
				holder.goodsTip.setImageBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.bng50w));
				holder.goodsTip.setVisibility(View.VISIBLE);
			}
			final String goodsId = dataMap.getGoodsId();
			holder.goodsImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.pircture_loading));
			ImageLoader.getInstance().displayImage(dataMap.getImageUrl(), holder.goodsImage);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getActivity(),WebViewActivity.class);
					intent.putExtra("url", "http://203.0.113.9"+
							"/ibsApp/page/bngapp/bngxq.html?goodsId="+goodsId);
					intent.putExtra("title", "礼品详情");
					intent.putExtra("flag", "5");
					intent.putExtra("goodsId", goodsId);
					getActivity().startActivity(intent);
				}
			});
			return convertView;
		}
	}
	
	private class VoucherAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return daiJinList.size();
		}
		@Override
		public Object getItem(int position) {
			return daiJinList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final VoucherListEntity dataMap = (VoucherListEntity)daiJinList.get(position);
			List<HashMap<String,Object>> dataItemList = new ArrayList<HashMap<String,Object>>();
			Holder holder ;
			if(convertView==null){
				holder = new Holder();
				convertView = inflater.inflate(R.layout.activity_bng_voucher_item, null);
				holder.shopName = (TextView)convertView.findViewById(R.id.voucher_shop_name);
				holder.shop_detail_fenshu = (TextView)convertView.findViewById(R.id.shop_detail_fenshu);
				holder.shop_detail_peoplenum = (TextView)convertView.findViewById(R.id.shop_detail_peoplenum);
				holder.shop_detail_ratingBar1 = (RatingBar)convertView.findViewById(R.id.shop_detail_ratingBar1);
				holder.voucherList = (LinearLayout)convertView.findViewById(R.id.bng_list);
				holder.bng_list_all = (LinearLayout)convertView.findViewById(R.id.bng_list_all);
				holder.voucherNumber = (TextView)convertView.findViewById(R.id.voucherNumber);
				holder.moreVoucher = (LinearLayout)convertView.findViewById(R.id.moreVoucher);
				holder.shop_detail = (LinearLayout)convertView.findViewById(R.id.shop_detail);
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}
			// The star text is parsed as a float. The 0.1 step lets the bar show fractional
			// ratings, so "4.5" shows 4.5 stars and the text "4.5分".
			holder.shop_detail_ratingBar1.setRating(Float.parseFloat(dataMap.getStar().toString()));
			holder.shop_detail_ratingBar1.setStepSize(0.1f);
			holder.shop_detail_fenshu.setText(dataMap.getStar().toString()+"分");
			holder.shop_detail_peoplenum.setText("("+dataMap.getCount().toString()+"人)");
			holder.shopName.setText(dataMap.getShopname().toString());
			// A JSONException is logged and stops parsing, leaving only the maps built before the
			// bad entry.
			try {
				JSONArray array = new JSONArray(dataMap.getGoods());
				for (int i=0;i<array.length();i++) { 
				    JSONObject object = array.getJSONObject(i); 
				    HashMap<String,Object> map = new HashMap<String, Object>();
				    String imageUrl = object.getString("imageUrl"); 
				    String goodsName = object.getString("goodsName"); 
				    String goodsPrice = object.getString("goodsPrice"); 
				    String original_Price = object.getString("original_Price"); 
				    String sellNum = object.getString("sellNum"); 
				    String goodsId = object.getString("goodsId");
				    map.put("imageUrl", imageUrl);
				    map.put("goodsName", goodsName);
				    map.put("goodsPrice", goodsPrice);
				    map.put("original_Price", original_Price);
				    map.put("sellNum", sellNum);
				    map.put("goodsId", goodsId);
				    dataItemList.add(map);
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
			int vouchercount = Integer.parseInt(dataMap.getVouchercount().toString());
			HashMap<String,Object> data = new HashMap<String,Object>();
			data.put("shopId",dataMap.getShopid().toString());
			data.put("vouchercount", dataMap.getVouchercount().toString());
			// The shop id and total count ride on the "more" link's tag, and its click handler
			// reads them back for getApponeShopAllGoods.
			holder.voucherNumber.setTag(data);
			// A recycled row still holds the previous shop's voucher views, so they are removed
			// before new ones are added.
			holder.voucherList.removeAllViews();
			if(dataItemList!=null&&dataItemList.size()>0){
				// With more than two vouchers, only indexes 0 and 1 are shown, so the goods array
				// must hold at least two entries. For example, vouchercount 5 shows 2 previews and
				// the link text "查看其它3个代金券".
				if(vouchercount>2){
					for(int i=0;i<2;i++){
						HashMap<String,Object> cage = new HashMap<String,Object>();
						cage = dataItemList.get(i);
						View vouCherItemView = getVouCherItemView(cage);
						holder.voucherList.addView(vouCherItemView);
					}
				}else{
					for(int i=0;i<dataItemList.size();i++){
						HashMap<String,Object> cage = new HashMap<String,Object>();
						cage = dataItemList.get(i);
						View vouCherItemView = getVouCherItemView(cage);
						holder.voucherList.addView(vouCherItemView);
					}
				}
			if(vouchercount>2){
				int num = vouchercount-2;
				holder.voucherNumber.setText("查看其它"+num+"个代金券");
			holder.moreVoucher.setVisibility(View.VISIBLE);
			}else if(vouchercount<=2){
				holder.moreVoucher.setVisibility(View.GONE);
			}
		}
			// A final copy of the holder for the listener below, so it fills the container of this
			// row.
			final Holder holder1 = holder;
			holder.voucherNumber.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Expanding replaces the previews with the full list fetched for the shop, and
					// hides the link so it cannot be tapped again for this row.
					HashMap<String,Object> data = (HashMap<String, Object>) v.getTag();
					voucherItemList.clear();
					holder1.voucherList.removeAllViews();
					getApponeShopAllGoods(data,holder1.voucherList);
					holder1.moreVoucher.setVisibility(View.GONE);
				}
			});	
			// The shop id is kept as a tag, and the listener reads it to open ShopDetailActivity.
			holder.shop_detail.setTag(dataMap.getShopid());
			holder.shop_detail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String shopId = (String) v.getTag();
					Intent intent = new Intent(getActivity(),ShopDetailActivity.class);
					intent.putExtra("shopId", shopId);
					startActivity(intent);
				}
			});	
			// Row taps are consumed with no action; only the shop header and the "more" link
			// navigate.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
			return convertView;
		}
	}
	
	/**
	 * Ends the refresh and load-more indicators on the list for goodsType and stamps the refresh
	 * time as a full date and time in the Chinese locale. For the web tab nothing happens.
	 */
	private void stopLoading(){
		if(goodsType == GOODS){
			goodsListView.stopRefresh();
			goodsListView.stopLoadMore();
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL,Locale.CHINA);
			String strDate = df.format(new Date());
			goodsListView.setRefreshTime(strDate);
		}else if(goodsType == GOODS_LP){
			goodsLPListView.stopRefresh();
			goodsLPListView.stopLoadMore();
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL,Locale.CHINA);
			String strDate = df.format(new Date());
			goodsLPListView.setRefreshTime(strDate);
		}else if(goodsType == VOU_CHER){
			voucherListView.stopRefresh();
			voucherListView.stopLoadMore();
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL,Locale.CHINA);
			String strDate = df.format(new Date());
			voucherListView.setRefreshTime(strDate);
		}
	}
	
	/**
	 * Turns off the load-more footer on the current tab's list.
	 */
	private void noData(){
		if(goodsType == GOODS){
			goodsListView.setLoadMore(false);
		}else if(goodsType == GOODS_LP){
			goodsLPListView.setLoadMore(false);
		}else if(goodsType == VOU_CHER){
			voucherListView.setLoadMore(false);
		}
	}
	
	/**
	 * Called before every list request and on refresh, so a footer turned off by noData is enabled
	 * again when paging restarts.
	 */
	private void showLoadMore(){
		if(goodsType == GOODS){
			goodsListView.setLoadMore(true);
		}else if(goodsType == GOODS_LP){
			goodsLPListView.setLoadMore(true);
		}else if(goodsType == VOU_CHER){
			voucherListView.setLoadMore(true);
		}
	}
}
