/*
 * Shows one goods item's details as a pager page. onCreateView reads the current user id from the
 * application object and goodsId, shopname and shopId from the arguments, binds the views with
 * findview, then calls loaddata to post a getGoodsInfoV2 request. The success callback builds
 * goodsentity and its tag list from the JSON and only then calls init, which fills the views,
 * wires the click listeners and renders the intro HTML. init reads goodsentity without null
 * checks, so it must run only from that callback. love and shouCang post like and collect requests
 * and update the like button and count from the result code.
 */
package com.zalvavan.jiajiabang.shops;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.bang.BangInfoActivity;
import com.zalvavan.jiajiabang.entity.GoodsEntity;
import com.zalvavan.jiajiabang.entity.TagEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopsDetailFragment extends BaseFragment{
	private View mBaseView;
	private TextView goodtitle,sellnum,likenum,shopname,price,grePrice,tribeMemberCount,tag1,tag2,shopadrss;
	private ImageView shopimg,goodsimg;
	private ImageButton lovebut;
	private Button shoucang;
	private LinearLayout shopll;
	private WebView goodsinfowebview;
	/**
	 * Screen width in pixels, set in onCreate and used as the target width when the goods image is
	 * rescaled.
	 */
	private int w;
	private String shopId;
	private String Shopname;
	private String goodsId;
	private String userId;
     /**
      * Rebuilt only for data elements that carry a tags array; otherwise it keeps the previous
      * list, or null before the first one.
      */
     private List<TagEntity> tagslist;
    /**
     * Null until getGoodsInfoV2 succeeds; init and the like handler both read it.
     */
    GoodsEntity goodsentity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only the attached activity is needed here, so reading the width before super.onCreate
		// works.
		w = Utils.getScreenWidth(getActivity());
		super.onCreate(savedInstanceState);
	}
	
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		
		// The inflated view is cached, so a fragment whose view is recreated by the pager reuses
		// the same widgets.
		if (mBaseView == null)  
			mBaseView = inflater.inflate(R.layout.fragment_shopdetail, null); 
		// A reused view can still be attached to its previous container, and Android refuses to
		// add a view that already has a parent, so it is detached first.
		ViewGroup parent = (ViewGroup) mBaseView.getParent();  
		if (parent != null) {  
			parent.removeView(mBaseView);  
		}
		// userId comes from the application-wide user object and is sent with every request this
		// fragment makes.
		CustomApplication cuApplication=(CustomApplication)getActivity().getApplication();
		   UserEntity userendtity=cuApplication.user; 
		   userId=userendtity.uid;
		   // These keys must match the ones ShopsDetailsActivity puts into the bundle.
		   Bundle bundle=getArguments();
		   goodsId=bundle.getString("goodsId");
		   Shopname=bundle.getString("shopname");
		   shopId=bundle.getString("shopId");
		// findview has to run before loaddata, because the response callback calls init, which
		// writes into these views; each onCreateView issues the request again.
		findview();
		loaddata();
	    return mBaseView;
	}
	private void init() {
		// Tapping the shop row opens BangInfoActivity, passing shopId as tribeId and marking the
		// source with flagfrom "shop".
		shopll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(getActivity(), BangInfoActivity.class);
				intent.putExtra("tribeId", shopId);
				intent.putExtra("userId", userId);
				intent.putExtra("shopName", Shopname);
				intent.putExtra("flagfrom", "shop");
				startActivity(intent);
			}
		});
		
		lovebut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				love();
				
			}
		});
		shoucang.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				shouCang();
				
			}
		});
		// Android's optString turns a JSON null into the text "null", so the title is skipped in
		// that case; the other text fields only skip empty strings.
		if (!goodsentity.getGoodsTitle().equals("null")) {
			goodtitle.setText(goodsentity.getGoodsTitle());
		}
		if (!TextUtils.isEmpty(goodsentity.getSellnum())) {
			sellnum.setText(goodsentity.getSellnum());
		}
		if (!TextUtils.isEmpty(goodsentity.getLikenum())) {
			likenum.setText(goodsentity.getLikenum());
		}
		// Only "1" switches to the selected heart; any other value leaves the layout's default
		// image.
		if (goodsentity.getIslike().equals("1")) {
			lovebut.setImageResource(R.drawable.table_btn_love_selected);
		}
		shopname.setText(Shopname);
		if (!TextUtils.isEmpty(goodsentity.getTribeMemberCount())) {
			// The count is wrapped in label text; for example "12" is shown as 人数：12人.
			tribeMemberCount.setText("人数："+goodsentity.getTribeMemberCount()+"人");
		}
		// At most the first two tags are shown, each coloured by parsing its tagsColor string with
		// Color.parseColor, for example "#FF0000".
		if (goodsentity.getTags()!=null) {
			if (goodsentity.getTags().size()>0) {
				tag1.setText(goodsentity.getTags().get(0).getTagsName());
				tag1.setTextColor(Color.parseColor(goodsentity.getTags().get(0).getTagsColor()));
			}
			if (goodsentity.getTags().size()>1) {
				tag2.setText(goodsentity.getTags().get(1).getTagsName());
				tag2.setTextColor(Color.parseColor(goodsentity.getTags().get(1).getTagsColor()));
			}
		}
		if (!TextUtils.isEmpty(goodsentity.getShopAddress())) {
			shopadrss.setText(goodsentity.getShopAddress());
		}
		// Both prices are shown as received, prefixed with ￥; grePrice holds the current price and
		// price holds the original one.
		grePrice.setText("￥"+goodsentity.getGoodsPrice());
		// setFlags replaces all paint flags, so anti-aliasing is set again together with the
		// strikethrough.
		price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		price.setText("￥"+goodsentity.getOriginalPrice());
		String shopimgUrl=goodsentity.getShopimage();
		String faceUrl=goodsentity.getImageUrl();
		if (faceUrl!=null) {
			// The goods image is not shown by the loader directly: the listener resizes the
			// ImageView to the bitmap's aspect ratio before setting it.
			ImageLoader.getInstance().displayImage(Constants.getOriginalImage(faceUrl),goodsimg,new SimpleImageLoadingListener(){

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					if (loadedImage!=null) {
						// 根据原始图片宽高比例,重新调整其在界面上的显示大小
						int w1 = 0, h = 0;
						w1 = loadedImage.getWidth();
						h = loadedImage.getHeight();
						// Height scales with the screen width and keeps the ratio. For w 1080 and
						// an 800x600 bitmap, h = 1080*600/800 = 810. Multiplying before dividing
						// keeps integer precision.
						h = w * h / w1;
						android.view.ViewGroup.LayoutParams layoutParams = ((ImageView)view)
								.getLayoutParams();
						layoutParams.height = h;
						layoutParams.width = w;
						((ImageView)view).setLayoutParams(layoutParams);
						((ImageView) view).setImageBitmap(loadedImage);
					}
				}
				
			});
			
		}
		// The shop logo goes through a different URL helper and keeps its layout size.
		if (shopimgUrl!=null) {
			ImageLoader.getInstance().displayImage(Constants.getGroupLogo(shopimgUrl),shopimg);
		}

		String goodsIntro1=goodsentity.getGoodsIntro();
		// The intro HTML is wrapped in a page whose viewport is fixed to the device width with
		// zoom disabled, inside classes from a stylesheet linked by a relative path.
		String goodsIntro2="<html><head><meta name='viewport' content='width=device-width,initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no'/><link href='css/bng.css' rel='stylesheet' type='text/css' /></head><body >"
				+"<div class='bng_index_box5'>"
				+"<div class='bng_index_right_t12'>"
				+ goodsIntro1
				+"</div>"
				+"</div>"
				+"</body></html>";
		// The base URL makes the relative css/bng.css link resolve against the server's page
		// directory.
		goodsinfowebview.loadDataWithBaseURL("http://203.0.113.9/ibsApp/page/bngapp/", goodsIntro2,
				"text/html", "utf-8", null);
	}
	/**
	 * Caches the widget references from mBaseView; these fields are what init and love write to.
	 */
	private void findview() {
		goodtitle = (TextView) mBaseView.findViewById(R.id.goodstitle);
		sellnum = (TextView) mBaseView.findViewById(R.id.sellnum);
		likenum = (TextView) mBaseView.findViewById(R.id.likenum);
		shopname = (TextView) mBaseView.findViewById(R.id.shopname);
		lovebut = (ImageButton) mBaseView.findViewById(R.id.shoplove);
		shopll = (LinearLayout) mBaseView.findViewById(R.id.shopll);
		tribeMemberCount = (TextView) mBaseView.findViewById(R.id.tribeMemberCount);
		tag1= (TextView) mBaseView.findViewById(R.id.tag1);
		tag2= (TextView) mBaseView.findViewById(R.id.tag2);
		shopadrss= (TextView) mBaseView.findViewById(R.id.shopAddress);
		goodsimg= (ImageView) mBaseView.findViewById(R.id.goodsimage);
		shopimg= (ImageView) mBaseView.findViewById(R.id.shopimage);
		goodsinfowebview = (WebView) mBaseView.findViewById(R.id.goodsinfo);
		grePrice= (TextView) mBaseView.findViewById(R.id.gre_price);
		price= (TextView) mBaseView.findViewById(R.id.price);
		shoucang= (Button) mBaseView.findViewById(R.id.shoucang);
	}
	
	/**
	 * Shows the progress dialog, then posts addMyCollect with the user, type "3" and the goods id.
	 * Result code 202 shows a fixed success message and any other code shows the server's message.
	 * The dialog is closed when a response is handled.
	 */
	@SuppressWarnings("deprecation")
	private void shouCang() {
		showProgress();
		HttpClientManager.postRequest(getActivity(), "addMyCollect", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				switch (message.getResultCode()) {
				case 202:
					MessageDialog.show(getActivity(), "收藏成功");
					break;
				default:
					MessageDialog.show(getActivity(), message.getResultMsg());
					break;
				}
			}
		}, new String[] { "userId", userId, "type","3","objectId",goodsId});
	}
	
	/**
	 * 获取商品详情
	 */
	@SuppressWarnings("deprecation")
	private void loaddata() {
		// No progress dialog is shown for this request, so the empty onFailure and onFinish have
		// nothing to close, and a failed request leaves the page unfilled.
		HttpClientManager.postRequest(getActivity(),
				"getGoodsInfoV2", new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String arg0) {
						try {
							JSONObject jsonObject = new JSONObject(arg0);

							JSONArray jsonArray = jsonObject
									.getJSONArray("data");

							// Every element of data builds a new goodsentity and runs init again,
							// so the values of the last element are the ones left on screen.
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject2 = jsonArray
										.getJSONObject(i);
								// optString returns an empty string for a missing key, which the
								// TextUtils.isEmpty checks in init then skip.
								String islikeString=jsonObject2.optString("islike");
								String shopAddress = jsonObject2
										.optString("shopAddress");
								String sellnum = jsonObject2
										.optString("sellnum");
								String likenum = jsonObject2
										.optString("likeCount");
								String originalPrice = jsonObject2
										.optString("originalPrice");
								String shopimage = jsonObject2
										.optString("shopimage");
								String goodstitle = jsonObject2
										.optString("goodstitle");
								String goodsimage = jsonObject2
										.optString("goodsimage");
								String tribeMemberCount = jsonObject2
										.optString("tribeMemberCount");
								String goodsPrice = jsonObject2
										.optString("goodsPrice");
								String goodsIntro = jsonObject2
										.optString("goodsIntro");
								JSONArray tagarray = null;
								if (jsonObject2.optJSONArray("tags")!= null) {
									tagarray = jsonObject2.optJSONArray("tags");
									
								}
								 if (tagarray != null) {
										tagslist=new ArrayList<TagEntity>();
										for (int j = 0; j < tagarray.length(); j++) {
											JSONObject jsonObject3 = tagarray
													.getJSONObject(j);
											String tagsId=jsonObject3.optString("tagsId");
											String tagsName=jsonObject3.optString("tagsName");
											String tagsColor=jsonObject3.optString("tagsColor");
											TagEntity tagentity=new TagEntity();
											tagentity.setTagsId(tagsId);
											tagentity.setTagsColor(tagsColor);
											tagentity.setTagsName(tagsName);
											tagslist.add(tagentity);
										}
								 }
								 goodsentity = new GoodsEntity();
								goodsentity.setIslike(islikeString);
								goodsentity.setImageUrl(goodsimage);
								goodsentity.setGoodsTitle(goodstitle);
								goodsentity.setGoodsPrice(goodsPrice);
								goodsentity.setOriginalPrice(originalPrice);
								goodsentity.setSellnum(sellnum);
								goodsentity.setLikenum(likenum);
								goodsentity.setShopAddress(shopAddress);
								goodsentity.setShopimage(shopimage);
								goodsentity.setGoodsIntro(goodsIntro);
								goodsentity.setTribeMemberCount(tribeMemberCount);
								goodsentity.setTags(tagslist);
								// init is called here rather than in onCreateView so that the
								// views are filled only once the data exists.
								init();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// The response can arrive after the fragment has been detached, when
							// getActivity returns null, so the toast is shown only while it is
							// attached.
							if (getActivity() != null) {
								Toast.makeText(getActivity(), "加载失败", Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void onFailure(Throwable arg0) {
					}

					@Override
					public void onFinish() {
					}
				}, "goodsId",goodsId, "userId",userId);
	}
	/**
	 * Posts objectAddLikeV2 with type "8". Code 201 means the like was removed: normal icon, count
	 * minus one. Code 202 means a like was added: selected icon, count plus one. Any other code
	 * changes nothing.
	 */
	private void love() {
		HttpClientManager.postRequest(getActivity(), "objectAddLikeV2", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				switch (message.getResultCode()) {
				case 201:
					Toast.makeText(getActivity(), "您取消了喜欢", Toast.LENGTH_SHORT).show();
					lovebut.setImageResource(R.drawable.table_btn_love_normal);
					// The count is adjusted only when likenum holds an integer string.
					try {
					int l = Integer.parseInt(goodsentity.getLikenum());
					
					// The entity is updated together with the text, so repeated toggles count from
					// the latest value; for example "5" becomes 4, and then 5 again after liking
					// once more.
					goodsentity.setLikenum(String.valueOf(l-1));
					l=l-1;
					likenum.setText(String.valueOf(l));
					} catch (NumberFormatException e) {
					}
					break;
				case 202:
					Toast.makeText(getActivity(), "您喜欢了该商品", Toast.LENGTH_SHORT).show();
					lovebut.setImageResource(R.drawable.table_btn_love_selected);
					try {
					int l2 = Integer.parseInt(goodsentity.getLikenum());
					goodsentity.setLikenum(String.valueOf(l2+1));
					l2=l2+1;
					likenum.setText(String.valueOf(l2));
					} catch (NumberFormatException e) {
					}
					break;

				default:
					break;
				}
			}
		}, new String[] {
			"userId",userId,
			"objectId",goodsId,
			"type","8"
		});
	}
 
}
