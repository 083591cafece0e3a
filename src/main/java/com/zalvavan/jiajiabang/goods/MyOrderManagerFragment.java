/*
 * Shows the user's orders for one payment status as a paged, pull-to-refresh list and lets the
 * user act on each order: pay, cancel, confirm receipt, review, view refund details, request a
 * refund, or delete several at once. Pages come from getMyOrderList using the server's next cursor
 * kept in mid. onRefresh clears the list and resets the cursor, and each successful action calls
 * it. A refund request opens a popup with a reason and a photo grid. Photos are shrunk, rotated by
 * EXIF and saved as JPEG, then uploaded before a Handler submits the refund from stashed fields.
 */
package com.zalvavan.jiajiabang.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.albums.SystemAlbumsListActivity;
import com.zalvavan.jiajiabang.albums.UploadPhraseActivity;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.GoodsEntity;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.models.OMEntity;
import com.zalvavan.jiajiabang.models.Pic;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.shops.ShopsBuyActivity;
import com.zalvavan.jiajiabang.shops.ShopsDetailsActivity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.HeadImageManager;
import com.zalvavan.jiajiabang.utils.OssHandler;
import com.zalvavan.jiajiabang.utils.OssUtils;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.NoScrollGridView;
import com.zalvavan.jiajiabang.views.XListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MyOrderManagerFragment extends BaseFragment implements XListView.IXListViewListener,MyOrderManagerActivity.OrderDeleteListener {

	/**
	 * Holds OMEntity rows typed as Object because the response's getData returns List<Object>; the
	 * adapter casts each item back. Pages are appended, so the list only empties through
	 * onRefresh.
	 */
	List<Object> orderList = new ArrayList<Object>();
	private OMaAdapter omAdapter;
	private String uid;
	private XListView omlistView;
	private View root;
	private LayoutInflater inflater;
	/**
	 * Paging cursor sent as nextCursor. 0 asks for the first page, and each successful load with
	 * data replaces it with the server's next cursor.
	 */
	private int mid;
	/**
	 * Payment-status filter read from the fragment arguments in onCreate and sent with every list
	 * request.
	 */
	private String payStatus;
	private View noDataView;
	/**
	 * reason, id and popupWindow are set by the refund popup's save button so the upload Handler
	 * can submit the refund later without parameters.
	 */
	private String reason;
	private String id;
	private PopupWindow popupWindow;
	/**
	 * Selection mode: while true every row shows its checkbox. It is switched on by onDeleteOrder
	 * and off by the cancel button.
	 */
	private boolean isDelete = false;
	/**
	 * Order numbers (getOrderNum) of checked rows; a set, so checking the same row again adds no
	 * duplicate.
	 */
	private Set<String> deleteIds;
	private LinearLayout deleteView;
	private Button delete;
	private Button cancel;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// uid comes from the application's user object, so a user must be present before this
		// fragment is created.
		CustomApplication app = (CustomApplication) getActivity()
				.getApplication();
		UserEntity user = app.user;
		uid = user.uid;
		deleteIds = new HashSet<String>();
		inflater = LayoutInflater.from(getActivity());
		payStatus = getArguments().getString("payStatus");
		picAdapter = new GridViewAdapter(getActivity());
		// Rebuilds the pending camera picture when the fragment is recreated while the camera is
		// open, so onActivityResult can still read pic.hdImageFile. Both paths were written by
		// onSaveInstanceState.
		if (savedInstanceState != null && savedInstanceState.getString("pendingHdImageFile") != null) {
			pic = new Pic();
			pic.imageFile = new File(savedInstanceState.getString("pendingImageFile"));
			pic.hdImageFile = new File(savedInstanceState.getString("pendingHdImageFile"));
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a pending picture with both files is saved. Once setPic has moved it into picList,
		// pic is null and nothing is written.
		if (pic != null && pic.imageFile != null && pic.hdImageFile != null) {
			outState.putString("pendingImageFile", pic.imageFile.getAbsolutePath());
			outState.putString("pendingHdImageFile", pic.hdImageFile.getAbsolutePath());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The first page is requested as soon as the view exists; the list stays empty until the
		// response arrives.
		root = inflater.inflate(R.layout.bng_goods_viewpage_list, container, false);
		initView();
		loadGoodsData();
		return root;
	}
	private void initView(){
		omlistView = ((XListView) root.findViewById(R.id.bng_goods_list));
		deleteView=(LinearLayout) root.findViewById(R.id.delete_view);
		delete=(Button) root.findViewById(R.id.delete);
		cancel=(Button) root.findViewById(R.id.cancel);
		omAdapter = new OMaAdapter();
		omlistView.setAdapter(omAdapter);
		// Load-more is always enabled; onLoadMore simply requests the next page with the current
		// mid.
		omlistView.setPullLoadEnable(true);
		omlistView.setXListViewListener(this);
		noDataView = root.findViewById(R.id.noDataView);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				deleteOrder();
			}
		});
		// Cancel leaves selection mode but keeps deleteIds, so rows checked earlier show as
		// checked again when the mode is re-entered.
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				deleteView.setVisibility(View.GONE);
				isDelete=false;
				omAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Sends every selected order number as one comma-joined string. For {"A1","B2"} the buffer is
	 * "A1,B2," and the substring drops the last comma to give "A1,B2". HashSet iteration decides
	 * the order.
	 */
	private void deleteOrder(){
		if(!deleteIds.isEmpty()){
			StringBuffer ids=new StringBuffer();
			for(String id:deleteIds){
				ids.append(id);
				ids.append(",");
			}
			showProgress("正在删除..");
			HttpClientManager.postRequest(getActivity(), "deleteMyOrder", new HttpClientHandler<HttpHandlerMessageBaseEntity>(new HttpHandlerMessageBaseEntity()) {
				@Override
				protected void handleMessage(HttpHandlerMessageBaseEntity message) {
					closeProgress();
					switch(message.getResultCode()){
						// Result code 203 is the success case here: the list reloads from the
						// first page and the selection is cleared. Any other code shows the server
						// message and keeps the selection.
						case 203:
							onRefresh();
							deleteIds.clear();
							break;
						default:
							MessageDialog.show(getActivity(), message.getResultMsg());
							break;
					}
				}
			},"orderNum",ids.toString().substring(0,ids.length()-1));
		}else{
			// An empty selection never reaches the server.
			MessageDialog.show(getActivity(), "请选择删除订单");
		}
	}
	/**
	 * Requests one page for the current cursor and status. Pull refresh and load-more both end in
	 * this callback, so stopLoading resets both indicators whichever one started it.
	 */
	private void loadGoodsData() {
		showProgress();
		HttpClientManager.postRequest(getActivity(), "getMyOrderList", new HttpClientHandler<OMEntity>(new OMEntity()) {
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				stopLoading();
				closeProgress();
				switch (message.getResultCode()) {
					case 200:
						List<Object> data = message.getData();
						// A null data list leaves orderList and mid unchanged, so the next
						// load-more sends the same cursor again.
						if(data != null) {
							orderList.addAll(data);
							mid = message.getNextCursor();
						}
						// The empty view depends on the whole accumulated list, not just on this
						// page.
						noDataView.setVisibility(orderList.size() == 0 ? View.VISIBLE : View.GONE);
						omAdapter.notifyDataSetChanged();
						break;
					default:
						MessageDialog.show(getActivity(), message.getResultMsg());
						break;
				}
			}
		}, "userId", uid, "nextCursor", mid + "", "payStatus", payStatus);
	}

	/**
	 * Rebuilds a GoodsEntity from the order so the purchase screen can resume payment for this
	 * existing order; orderNumber identifies which one.
	 */
	private void toShopsBuyActivity(OMEntity omEntity){
		Intent intent = new Intent(getActivity(), ShopsBuyActivity.class);
		GoodsEntity goodsEntity = new GoodsEntity();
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
	 * Confirms receipt by posting status "3" for the order. Code 201 counts as success and
	 * triggers a full reload.
	 */
	private void getGood(OMEntity omEntity) {
		showProgress();
		HttpClientManager.postRequest(getActivity(),
				"updateNewOrderInfo",
				new HttpClientHandler<HttpHandlerMessageBaseEntity>(
						new HttpHandlerMessageBaseEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						closeProgress();
						switch (message.getResultCode()) {
							case 201:
								MessageDialog.show(getActivity(), "确认成功");
								onRefresh();
								break;
							default:
								MessageDialog.show(
										getActivity(),
										message.getResultMsg());
								break;
						}
					}
				}, "orderId", omEntity.getOrderId(), "status", "3");
	}

	/**
	 * Cancels an unpaid order by its order number. As in getGood, 201 means success.
	 */
	private void cancelOrder(OMEntity omEntity) {
		showProgress();
		HttpClientManager.postRequest(getActivity(),
				"cancleOrderV2",
				new HttpClientHandler<HttpHandlerMessageBaseEntity>(
						new HttpHandlerMessageBaseEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						closeProgress();
						switch (message.getResultCode()) {
							case 201:
								MessageDialog.show(getActivity(), "取消成功");
								onRefresh();
								break;
							default:
								MessageDialog.show(
										getActivity(),
										message.getResultMsg());
								break;
						}
					}
				}, "orderNum", omEntity.getOrderNum());
	}

	@Override
	public void onRefresh() {
		orderList.clear();
		omAdapter.notifyDataSetChanged();
		mid = 0;
		loadGoodsData();
	}

	@Override
	public void onLoadMore() {
		loadGoodsData();
	}
	/**
	 * Stops both the refresh and the load-more header and stamps the current time as a full
	 * Chinese date with medium-length time.
	 */
	private void stopLoading() {
		omlistView.stopRefresh();
		omlistView.stopLoadMore();
		DateFormat df = DateFormat.getDateTimeInstance(
				DateFormat.FULL, DateFormat.MEDIUM, Locale.CHINA);
		String strDate = df.format(new Date());
		omlistView.setRefreshTime(strDate);
	}
	/**
	 * Picture waiting for a camera result. startCameraCapture sets it; setPic(String) consumes it,
	 * and a cancelled capture removes it.
	 */
	private Pic pic;
	private GridViewAdapter picAdapter;
	private String hdImageName;
	private String imageName;
	
	/**
	 * Opens a full-screen popup for a refund reason and photos. The grid uses the shared
	 * picAdapter, so pictures added earlier and not yet submitted appear again.
	 */
	private void applayCancel(final String orderId) {
		View view = inflater.inflate(R.layout.bang_hudong_reply_huifu_layout, null);
		final PopupWindow mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.update();
		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
		// The popup sits at the bottom of the decor view and is focusable so the EditText can take
		// input; adjust-resize keeps it above the keyboard.
		mPopupWindow.showAtLocation(getActivity().getWindow().getDecorView(),Gravity.BOTTOM, 0, -30);
		final EditText editText = (EditText) view.findViewById(R.id.huifu_content);
		Button save = (Button) view.findViewById(R.id.save);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		editText.setHint("请输入退款原因");
		NoScrollGridView gridView = (NoScrollGridView) view.findViewById(R.id.pic_layout);
		gridView.setVisibility(View.VISIBLE);
		gridView.setAdapter(picAdapter);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// All spaces are stripped before the checks, so input made only of spaces counts
				// as empty. The stripped text is what gets submitted.
				String content = editText.getText().toString().replaceAll(" ","");
				if(!TextUtils.isEmpty(content)){
					// Text containing any of $ ^ * & is rejected and the popup stays open for
					// editing.
					if(content.contains("$")||content.contains("^")||content.contains("*")||content.contains("&")){
						MessageDialog.show(getActivity(), "存在非法字符，请重新输入！");
					}else{
						reason = content;
						// The qualified this is needed to set the outer id field from inside the
						// listener. These three fields are read later by the Handler.
						MyOrderManagerFragment.this.id = orderId;
						popupWindow = mPopupWindow;
						uploadPic();
					}
				}else{
					MessageDialog.show(getActivity(), "请输入退款原因");
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mPopupWindow.dismiss();
			}
		});
	}

	/**
	 * Posts the refund. On 202 the popup closes and the picture list and images string are reset
	 * for the next refund. On any other code the popup and pictures stay so the user can retry.
	 * closeProgress ends the progress shown in uploadPic.
	 */
	private void applayCancelHandle(String id,final PopupWindow mPopupWindow,String reason){
		HttpClientManager.postRequest(getActivity(), "refund/refundApply", new HttpClientHandler<HttpHandlerMessageBaseEntity>(new HttpHandlerMessageBaseEntity()) {
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				switch (message.getResultCode()) {
					case 202:
						mPopupWindow.dismiss();
						images = "";
						picList.clear();
						picAdapter.notifyDataSetChanged();
						onRefresh();
						break;
					default:
						MessageDialog.show(getActivity(), message.getResultMsg());
						break;
				}
			}
		}, "orderid", id, "reason",reason,"images",images);
	}
	// 图片上传完成后提交退款申请
	private Handler handler=new Handler(){
		// The message content is ignored. The message only moves the submit onto the Handler's
		// thread, where it reads the fields stashed by applayCancel.
		public void handleMessage(Message msg) {
			applayCancelHandle(id,popupWindow,reason);
			super.handleMessage(msg);
		}
	};
	/**
	 * Photos attached to the refund and shown by picAdapter. Each Pic's compressed imageFile is
	 * the file that gets uploaded.
	 */
	private ArrayList<Pic> picList = new ArrayList<Pic>();
	/**
	 * Paths copied from picList when the upload starts, so each callback's index refers to a fixed
	 * list.
	 */
	private ArrayList<String> picFileList=new ArrayList<String>();
	private StringBuffer imgurlBuffer=new StringBuffer();
	/**
	 * Value sent as the images parameter: entries of the form url|index joined by commas.
	 */
	private String images="";
	/**
	 * Each upload success appends "url|index,". With two pictures returning u0 and u1, the buffer
	 * becomes "u0|0,u1|1," and the trailing comma is cut before the Handler submits.
	 */
	private void uploadPic() {
		showProgress("正在处理..");
		// With no pictures the request goes straight out with images reset to "", so no URLs
		// from an earlier attempt are sent.
		if (picList != null && !picList.isEmpty()) {
			// A fresh buffer for each attempt keeps URLs from an earlier submit out of this one.
			imgurlBuffer = new StringBuffer();
			picFileList.clear();
			for (int i = 0; i < picList.size(); i++) {
				picFileList.add(picList.get(i).imageFile.toString());
			}
			for (int index = 0; index < picFileList.size(); index++) {
				String str = picFileList.get(index);
				final int i=index;
				OssUtils.upload(str, Constants.ImageType.MESSAGE.toString(), new OssHandler() {
					@Override
					public void onSuccess(String url) {
						imgurlBuffer.append(url+"|"+i+",");
						// The refund is submitted once the callback for the last index arrives.
						// OssUtils runs the uploads one after another in call order, so it comes
						// last.
						if(i == picFileList.size()-1){
							images = imgurlBuffer.substring(0, imgurlBuffer.toString().length()-1);
							handler.sendEmptyMessage(0);
						}	
					}
				});
			}
		}else{
			images = "";
			applayCancelHandle(id,popupWindow,reason);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Camera result: the camera wrote the full image to pic.hdImageFile, and setPic
			// shrinks it into pic.imageFile.
			if (requestCode == HeadImageManager.Intent_Flag_From_Camera
					|| requestCode == UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera) {
				setPic(pic.hdImageFile.getAbsolutePath());
			} else if (requestCode == HeadImageManager.Intent_Flag_From_Gallery
					|| requestCode == UploadPhraseActivity.This_Activity_Intent_Flag_From_Gallery) {
				// Gallery result: each selected path becomes its own Pic. The original stays as
				// hdImageFile and a compressed copy goes to a new cache temp file. bGallery marks
				// the original as not owned, so removing the tile later does not delete the user's
				// photo.
				ArrayList<String> selectedPhotosPathList = data.getStringArrayListExtra("choose_albums_list");
				assert selectedPhotosPathList != null;
				for(String aSelectedPhotosPathList : selectedPhotosPathList) {
					Pic pic = new Pic();
					pic.hdImageFile = new File(aSelectedPhotosPathList);
					long time = Calendar.getInstance().getTimeInMillis();
					try {
						pic.imageFile = File.createTempFile(imageName + time,
								".jpg", getActivity().getExternalCacheDir());
						setPic(aSelectedPhotosPathList, pic.imageFile.getAbsolutePath());
						pic.bGallery = true;
						picList.add(pic);
					} catch (IOException e) {
						// A temp file that cannot be created is skipped with a toast; the
						// remaining selections are still processed.
						Toast.makeText(getActivity(),
								"存储卡不可用，请检查您是否插好外部存储卡",
								Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
				picAdapter.notifyDataSetChanged();
			}
		} else {
			if (requestCode == HeadImageManager.Intent_Flag_From_Camera
					|| requestCode == UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera) {
				// A cancelled capture deletes both temp files created in startCameraCapture and
				// drops the pending Pic.
				if (pic.imageFile != null) {
					pic.imageFile.delete();
					pic.imageFile = null;
				}
				if (pic.hdImageFile != null) {
					pic.hdImageFile.delete();
					pic.hdImageFile = null;
				}
				pic = null;
			}
			if (requestCode == HeadImageManager.Intent_Flag_From_Gallery
					|| requestCode == HeadImageManager.Intent_Flag_From_Camera) {
				getActivity().finish();
			}
		}
	}

	// 将照片缩放、旋转后重新保存，避免传输文件太大
	private void setPic(String imageFilePath, String destImageFilePath) {
		// Decodes at a reduced sample size, rotates by the EXIF orientation and scales to fit
		// within 768 by 1024. It then writes a JPEG at quality 70 to destImageFilePath; the source
		// file is only read.
		int targetW = 768;
		int targetH = 1024;
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(imageFilePath, bmOptions);
		// Determine how much to scale down the image
		int inSampleSize = calculateInSampleSize(bmOptions, targetH, targetW);
		// Decode the image file into a Bitmap
		bmOptions.inJustDecodeBounds = false;
		// Decodes at 1/inSampleSize of each side, so a large photo is never loaded at full size.
		// The arguments above go in height-first, so reqWidth is 1024 and reqHeight 768.
		bmOptions.inSampleSize = inSampleSize;
		bmOptions.inPurgeable = true;
		bmOptions.inInputShareable = true;
		Bitmap bitmap1 = BitmapFactory.decodeFile(imageFilePath, bmOptions);
		Matrix mix = new Matrix();
		int photoW = bitmap1.getWidth();
		int photoH = bitmap1.getHeight();
		int orientation = getImageOrientation(imageFilePath);
		mix.preRotate(orientation);
		// Takes the smaller ratio so the whole image fits. For a 1000 by 1333 decode, 768/1000 =
		// 0.768 and 1024/1333 ≈ 0.768, giving about 768 by 1024.
		float sx = Math.min((float) targetW / (float) photoW,
				(float) targetH / (float) photoH);
		// A 90 or 270 rotation swaps the sides, so the targets swap too. A 1333 by 1000 bitmap
		// gets min(1024/1333, 768/1000) ≈ 0.768 and ends up 768 wide and 1024 tall after rotation.
		if (orientation == 90 || orientation == 270) {
			sx = Math.min((float) targetH / (float) photoW,
					(float) targetW / (float) photoH);
		}
		mix.preScale(sx, sx);
		final Bitmap correctBmp = Bitmap.createBitmap(bitmap1, 0, 0,
				bitmap1.getWidth(), bitmap1.getHeight(), mix, true);
		// createBitmap may return the source itself when the matrix changes nothing. Recycling
		// only when the two differ keeps the bitmap being compressed valid.
		if (!correctBmp.equals(bitmap1)) {
			bitmap1.recycle();
		}
		try {
			// Write errors are only printed.
			FileOutputStream out = new FileOutputStream(destImageFilePath);
			correctBmp.compress(Bitmap.CompressFormat.JPEG,
					getImageQuality(), out);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shrinks the same way as the two-argument setPic, but writes into the pending pic.imageFile.
	 * After a successful write it moves the pending Pic into picList and clears pic; used for
	 * camera captures.
	 */
	private void setPic(String imageFilePath) {
		int targetW = 768;
		int targetH = 1024;
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFilePath, bmOptions);
		// Determine how much to scale down the image
		int inSampleSize = calculateInSampleSize(bmOptions, targetH, targetW);
		// Decode the image file into a Bitmap
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = inSampleSize;
		bmOptions.inPurgeable = true;
		bmOptions.inInputShareable = true;
		Bitmap bitmap1 = BitmapFactory.decodeFile(imageFilePath, bmOptions);
		Matrix mix = new Matrix();
		int photoW = bitmap1.getWidth();
		int photoH = bitmap1.getHeight();
		int orientation = getImageOrientation(imageFilePath);
		mix.preRotate(orientation);
		float sx = Math.min((float) targetW / (float) photoW,
				(float) targetH / (float) photoH);
		if (orientation == 90 || orientation == 270) {
			sx = Math.min((float) targetH / (float) photoW,
					(float) targetW / (float) photoH);
		}
		mix.preScale(sx, sx);
		final Bitmap correctBmp = Bitmap.createBitmap(bitmap1, 0, 0,
				bitmap1.getWidth(), bitmap1.getHeight(), mix, true);
		if (!correctBmp.equals(bitmap1)) {
			bitmap1.recycle();
		}
		try {
			FileOutputStream out = new FileOutputStream(
					pic.imageFile.getAbsolutePath());
			correctBmp.compress(Bitmap.CompressFormat.JPEG,
					getImageQuality(), out);
			out.close();
			// The Pic is added only after the write completes, so a failed write leaves it pending
			// instead of listed.
			picList.add(pic);
			pic = null;
			picAdapter.notifyDataSetChanged();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 计算图片的缩放值
	private int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// Uses the smaller rounded ratio. With reqWidth 1024 and reqHeight 768, a 3000 by 4000
		// image gives heightRatio round(5.21)=5 and widthRatio round(2.93)=3, so 3 is returned. An
		// image within both limits keeps 1.
		if (height > reqHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			// Choose the smallest ratio as inSampleSize value
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * Fixed JPEG quality used by both setPic methods.
	 */
	private int getImageQuality() {
		return 70;
	}

	private int getImageOrientation(String imageFilePath) {
		// Maps the EXIF orientation tag to degrees of rotation. Mirrored values, a missing tag and
		// an unreadable file all give 0.
		int orientation = 0, radio = 0;
		try {
			ExifInterface intf = new ExifInterface(imageFilePath);
			radio = intf.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			switch (radio) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				orientation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				orientation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				orientation = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return orientation;
	}

	/**
	 * Bottom sheet with camera, album and cancel. Each choice dismisses the sheet first, and both
	 * launchers get false, so results come back under the UploadPhraseActivity request codes.
	 */
	private void showPopupWindow() {
		LayoutInflater layoutInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(
				R.layout.head_img_popupwindow, null);
		final PopupWindow mPopupWindow = new PopupWindow(layout,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.update();
		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
		mPopupWindow.showAtLocation(
				getActivity().getWindow().getDecorView(),
				Gravity.BOTTOM, 0, -30);
		assert layout != null;
		layout.findViewById(R.id.take_pic)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						startCameraCapture(false);
					}
				});
		layout.findViewById(R.id.choose_pic)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mPopupWindow.dismiss();
						startGalleryIntent(false);
					}
				});
		layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
	}

	/**
	 * Creates two cache temp files sharing one timestamp. The camera writes its full-size output
	 * to hdImageFile, and imageFile later receives the compressed copy. If either file cannot be
	 * created, a dialog is shown and no camera starts.
	 */
	private void startCameraCapture(boolean bFromOtherActivity) {
		File imageFile;
		File hdImageFile;
		try {
			long time = Calendar.getInstance().getTimeInMillis();
			imageFile = File.createTempFile(imageName + time, ".jpg",
					getActivity().getExternalCacheDir());
			hdImageFile = File.createTempFile(hdImageName + time, ".jpg",
					getActivity().getExternalCacheDir());
		} catch (IOException e) {
			View alertDialogRoot = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_text, null);
			assert alertDialogRoot != null;
			((TextView) alertDialogRoot.findViewById(R.id.dialog_text)).setText("存储卡不可用，请检查您是否插好外部存储卡");
			new AlertDialog.Builder(getActivity()).setView(alertDialogRoot).setPositiveButton("确定", null).show();
			return;
		}
		// pic must be set before launching, because onActivityResult and onSaveInstanceState read
		// it.
		pic = new Pic();
		pic.imageFile = imageFile;
		pic.hdImageFile = hdImageFile;
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(hdImageFile));
		if (bFromOtherActivity) {
			startActivityForResult(takePictureIntent,
					HeadImageManager.Intent_Flag_From_Camera);
		} else {
			startActivityForResult(takePictureIntent,
					UploadPhraseActivity.This_Activity_Intent_Flag_From_Camera);
		}
	}

	private void startGalleryIntent(boolean bFromOtherActivity) {
		// Opens the album picker only when external storage is mounted, passing the number of
		// pictures already attached.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Intent galleryIntent = new Intent(getActivity(),
					SystemAlbumsListActivity.class);
			galleryIntent.putExtra("has_choose_num",
					picList.size());
			if (bFromOtherActivity) {
				startActivityForResult(galleryIntent,
						HeadImageManager.Intent_Flag_From_Gallery);
			} else {
				startActivityForResult(galleryIntent,
						UploadPhraseActivity.This_Activity_Intent_Flag_From_Gallery);
			}
		} else {
			Toast.makeText(getActivity(), "存储卡不可用，请检查您是否插好外部存储卡",
					Toast.LENGTH_LONG).show();
		}
	}

	// 每4位插入一个空格
	private String formatCheckCode(String checkCode) {
		// Groups the code in fours: "1234567890" becomes "1234 5678 90", with no space before the
		// first group or after the last.
		StringBuffer sb = new StringBuffer();
		char[] codes = checkCode.toCharArray();
		for (int i = 0; i < codes.length; i++) {
			if (i % 4 == 0 && i > 0) {
				sb.append(" ");
			}
			sb.append(codes[i]);
		}
		return sb.toString();
	}

	/**
	 * Binds each order row from orderList. Labels, buttons and listeners depend on payStatus. Each
	 * matched status sets the visibility of all three buttons, because rows are recycled.
	 */
	class OMaAdapter extends DataAdapter<OMEntity> {

		@Override
		public int getCount() {
			return orderList.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			View view = convertView;
			ViewHolder holder;
			// A holder is created once per inflated row and kept in the tag, so recycled rows skip
			// findViewById.
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.activity_goods_om_item, null);
				holder = new ViewHolder();
				assert view != null;
				holder.ordernum = (TextView) view.findViewById(R.id.om_ordernum);
				holder.status = (TextView) view.findViewById(R.id.om_status);
				holder.name = (TextView) view.findViewById(R.id.om_name);
				holder.yanse = (TextView) view.findViewById(R.id.om_yanse);
				holder.ommid = (LinearLayout) view.findViewById(R.id.om_mid);
				holder.bangbinum = (TextView) view.findViewById(R.id.order_usebangbi);
				holder.danjia = (TextView) view.findViewById(R.id.om_shifk);
				holder.oldprice = (TextView) view.findViewById(R.id.tv_oldprice);
				holder.newprice = (TextView) view.findViewById(R.id.tv_newprice);
				holder.img = (ImageView) view.findViewById(R.id.om_img);
				holder.qbut = (Button) view.findViewById(R.id.order_queren_but);
				holder.cancel = (Button) view.findViewById(R.id.order_cancel_but);
				holder.commentBtn = (Button) view.findViewById(R.id.order_comment_but);
				holder.checkCodeLinearLayout = (LinearLayout) view.findViewById(R.id.check_code_lin);
				holder.checkCode = (TextView) view.findViewById(R.id.om_check_code);
				holder.delete=(CheckBox) view.findViewById(R.id.delete);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			final OMEntity omEntity = (OMEntity) orderList.get(position);
			System.out.println("=========omEntity============="+omEntity.toString());
			// Hidden by default; only statuses "2" and "1" show the check code.
			holder.checkCodeLinearLayout.setVisibility(View.GONE);
			holder.ordernum.setText(omEntity.getOrderNum());

			// The listener is replaced before setChecked. On a recycled row the old listener
			// belongs to another order, and calling setChecked first would add or remove that
			// order's number in deleteIds.
			holder.delete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					if(arg1){
						deleteIds.add(omEntity.getOrderNum());
					}else{
						deleteIds.remove(omEntity.getOrderNum());
					}
				}
			});
			if(deleteIds.contains(omEntity.getOrderNum())){
				holder.delete.setChecked(true);
			}else{
				holder.delete.setChecked(false);
			}
			holder.delete.setVisibility(View.GONE);
			
			
			// The checkbox is visible only in selection mode.
			if(isDelete){
				holder.delete.setVisibility(View.VISIBLE);
			}
			
			// Status "2", shipped: qbut confirms receipt through getGood. cancel becomes the
			// refund button and appears only when couldReturn is "1".
			if (omEntity.getPayStatus().equals("2")) {
				holder.status.setText("已发货");
				holder.qbut.setVisibility(View.VISIBLE);
				holder.qbut.setText("确定收货");
				holder.qbut.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						getGood(omEntity);
					}
				});
				holder.commentBtn.setVisibility(View.GONE);
				holder.checkCodeLinearLayout.setVisibility(View.VISIBLE);
				holder.checkCode.setText(formatCheckCode(omEntity.getCheckCode()));
				if("1".equals(omEntity.getCouldReturn())){
					holder.cancel.setVisibility(View.VISIBLE);	
				}else{
					holder.cancel.setVisibility(View.GONE);
				}
				holder.bangbinum.setText("使用了"
						+ Utils.formatFloat(omEntity
								.getBuyBbTotal()) + "帮币");
				holder.cancel.setText("申请退款");
				holder.cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						applayCancel(omEntity.getOrderId());
					}
				});
			} else if (omEntity.getPayStatus().equals("3") || omEntity.getPayStatus().equals("9")
					|| "8".equals(omEntity.getPayStatus())||"10".equals(omEntity.getPayStatus())) {
				// Statuses 3, 8, 9 and 10 show as completed. Refund is offered for "9", and for
				// "3" only when couldReturn is "1"; for "8" and "10" qbut stays hidden.
				holder.status.setText("交易完成");
				holder.qbut.setVisibility(View.GONE);
				holder.cancel.setVisibility(View.GONE);
				if("3".equals(omEntity.getPayStatus())&&"1".equals(omEntity.getCouldReturn())){
					holder.qbut.setVisibility(View.VISIBLE);
				}
				if("9".equals(omEntity.getPayStatus())){
					holder.qbut.setVisibility(View.VISIBLE);
				}
				holder.commentBtn.setVisibility(View.VISIBLE);
				holder.bangbinum.setText("使用了"
						+ Utils.formatFloat(omEntity
								.getBuyBbTotal()) + "帮币");
				holder.qbut.setText("申请退款");
				holder.qbut
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								applayCancel(omEntity.getOrderId());
							}
						});
				// The review button is enabled only for iscomment "0" and opens
				// GoodCommentActivity with the order and goods data; "1" disables it.
				if (omEntity.getIscomment().equals("1")) {
					holder.commentBtn.setText("已评价");
					holder.commentBtn.setEnabled(false);
				} else if (omEntity.getIscomment().equals("0")) {
					holder.commentBtn.setText("去评价");
					holder.commentBtn.setEnabled(true);
					holder.commentBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(),
									GoodCommentActivity.class);
							intent.putExtra("userId", uid);
							intent.putExtra("goodId",
									omEntity.getGoodsId());
							intent.putExtra("shopId",omEntity.getShopId());
							intent.putExtra("orderId",omEntity.getOrderId());
							intent.putExtra("imagename",omEntity.getImagename());
							intent.putExtra("goodname",omEntity.getGoodsname());
							intent.putExtra("goodsTitle",omEntity.getGoodsTitle());
							intent.putExtra("originalPrice",omEntity.getOriginalPrice());
							intent.putExtra("goodsPrice",omEntity.getGoodsPrice());
							startActivity(intent);
						}
					});
				}
			} else if (omEntity.getPayStatus().equals("1")) {
				// Status "1", not yet used: shows the check code, plus a refund button when
				// couldReturn is "1".
				holder.status.setText("待消费");
				holder.checkCodeLinearLayout.setVisibility(View.VISIBLE);
				holder.checkCode.setText(formatCheckCode(omEntity.getCheckCode()));
				holder.qbut.setVisibility(View.GONE);
				holder.commentBtn.setVisibility(View.GONE);
				holder.cancel.setVisibility(View.GONE);
				if("1".equals(omEntity.getCouldReturn())){
					holder.qbut.setVisibility(View.VISIBLE);
				}else{
					holder.qbut.setVisibility(View.GONE);
				}
				holder.qbut.setText("申请退款");
				holder.bangbinum.setText("使用了"
						+ Utils.formatFloat(omEntity
								.getBuyBbTotal()) + "帮币");
				holder.qbut.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						applayCancel(omEntity.getOrderId());
					}
				});
			} else if (omEntity.getPayStatus().equals("4")|| omEntity.getPayStatus().equals("5")) {
				// Statuses "4" and "5", unpaid: qbut resumes payment and cancel cancels the order.
				holder.status.setText("待付款");
				holder.qbut.setVisibility(View.VISIBLE);
				holder.cancel.setVisibility(View.VISIBLE);
				holder.commentBtn.setVisibility(View.GONE);
				holder.qbut.setText("去支付");
				holder.bangbinum.setText("使用了"
						+ Utils.formatFloat(omEntity
								.getBuyBbTotal()) + "帮币");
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
			}else if (omEntity.getPayStatus().equals("6")) {
				// Status "6" works like 4 and 5, but always shows 0.00 coins used instead of the
				// order's total.
				holder.status.setText("待付款");
				holder.qbut.setVisibility(View.VISIBLE);
				holder.commentBtn.setVisibility(View.GONE);
				holder.cancel.setVisibility(View.VISIBLE);
				holder.qbut.setText("去支付");
				holder.bangbinum.setText("使用了"
						+ "0.00" + "帮币");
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
			} else if (omEntity.getPayStatus().equals("7")) {
				// Status "7", cancelled: no actions are shown.
				holder.status.setText("已取消");
				holder.qbut.setVisibility(View.GONE);
				holder.commentBtn.setVisibility(View.GONE);
				holder.cancel.setVisibility(View.GONE);
				holder.bangbinum.setText("使用了"
						+ "0.00"+ "帮币");
			} else if (omEntity.getPayStatus().equals("11")) {
				// Status "11", refund in progress: qbut opens OrderCancelInfoActivity for this
				// order.
				holder.status.setText("退款中");
				holder.qbut.setVisibility(View.VISIBLE);
				holder.commentBtn.setVisibility(View.GONE);
				holder.cancel.setVisibility(View.GONE);
				holder.bangbinum.setText("使用了"
						+ Utils.formatFloat(omEntity
						.getBuyBbTotal()) + "帮币");
				holder.qbut.setText("退款详情");
				holder.qbut.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent=new Intent(getActivity(),OrderCancelInfoActivity.class);
						intent.putExtra("orderId",omEntity.getOrderId());
						startActivity(intent);
					}
				});
			} else if (omEntity.getPayStatus().equals("12")||"13".equals(omEntity.getPayStatus())
					||"14".equals(omEntity.getPayStatus())||"15".equals(omEntity.getPayStatus())) {
				// Statuses 12 to 15, refunded: same details button as "11".
				holder.status.setText("已退款");
				holder.qbut.setVisibility(View.VISIBLE);
				holder.commentBtn.setVisibility(View.GONE);
				holder.cancel.setVisibility(View.GONE);
				holder.bangbinum.setText("使用了"
						+ Utils.formatFloat(omEntity
						.getBuyBbTotal()) + "帮币");
				holder.qbut.setText("退款详情");
				holder.qbut.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent=new Intent(getActivity(),OrderCancelInfoActivity.class);
						intent.putExtra("orderId",omEntity.getOrderId());
						startActivity(intent);
					}
				});
			}
			holder.name.setText(omEntity.getGoodsname());
			holder.yanse.setText(omEntity.getLeaveWords());
			holder.danjia.setText("¥" + omEntity.getGoodsPrice());
			holder.oldprice
					.setText("¥" + omEntity.getOriginalPrice());
			// setFlags replaces every paint flag with strikethrough alone.
			holder.oldprice.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG);
			holder.newprice.setText("¥"
					+ omEntity.getGoodsPrice());
			// The placeholder is set first, so a recycled row never shows the previous order's
			// image while the new one loads or when the order has no image name.
			Bitmap defaultHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.normalbj1);
			holder.img.setImageBitmap(defaultHeadBitmap);
			if (!TextUtils.isEmpty(omEntity.getImagename())) {
				ImageLoader.getInstance().displayImage(Constants.getMessageImage(omEntity.getImagename()), holder.img,
						options, new SimpleImageLoadingListener() {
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
			// Tapping the middle of the row opens the goods detail screen, built from the order's
			// fields.
			holder.ommid.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getActivity(),
							ShopsDetailsActivity.class);
					GoodsEntity goodsEntity = new GoodsEntity();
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
	 * Views of one order row, found once in getView and reused for recycled rows.
	 */
	class ViewHolder {
		TextView ordernum;
		TextView status;
		TextView voucher_vilidate;
		RelativeLayout voucher_tuikuanLayout;
		TextView name;
		TextView yanse;
		TextView bangbinum;
		TextView danjia;
		TextView oldprice;
		TextView newprice;
		TextView checkCode;
		LinearLayout checkCodeLinearLayout;
		LinearLayout ommid;
		TextView shopName;
		ImageView img;
		Button qbut;
		Button cancel;
		Button commentBtn;
		CheckBox delete;
	}
	
	DisplayImageOptions options;
	
	/**
	 * Grid of refund photos from picList, followed by an add tile.
	 */
	public class GridViewAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		public GridViewAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		private class PicViewHolder {
			ImageView headImg;
			ImageView deleteBtn;
			RelativeLayout root_layout;
			TextView name;
		}

		@Override
		public int getCount() {
			// Every branch adds one, so the count is always picList.size() + 1 and the last
			// position is the add tile. Two pictures give 3 cells: positions 0 and 1 are pictures
			// and 2 is the add tile.
			int size = picList.size();
			if (size == 3) {
				size += 1;
			} else if (size == 0) {
				size += 1;
			} else {
				size += 1;
			}
			return size;
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			PicViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.albums_detail_gridview_item, null);
				holder = new PicViewHolder();
				assert view != null;
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.headImg = (ImageView) view.findViewById(R.id.headImg);
				holder.deleteBtn = (ImageView) view.findViewById(R.id.deleteBtn);
				holder.root_layout = (RelativeLayout) view.findViewById(R.id.root_layout);
				view.setTag(holder);
			} else {
				holder = (PicViewHolder) view.getTag();
			}
			holder.name.setVisibility(View.GONE);
			holder.root_layout.setVisibility(View.VISIBLE);
			int size = picList.size();
			// The position equal to size is the add tile; with size 0, only position 0 exists.
			if (i - size == 0 || size == 0) {
				holder.deleteBtn.setVisibility(View.GONE);
				final Bitmap addBitmap = BitmapFactory.decodeResource(MyOrderManagerFragment.this.getResources(),R.drawable.bb_fb_tjpic);
				holder.headImg.setImageBitmap(addBitmap);
				holder.root_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Opens the chooser and hides any keyboard raised by the reason field.
						showPopupWindow();
						View focusView = getActivity().getCurrentFocus();
						if (focusView != null) {
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									focusView.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				});
				// With three pictures the add tile sits at position 3 and is hidden, so camera and
				// album are no longer offered.
				if(i == 3){
					holder.root_layout.setVisibility(View.GONE);
				}
			} else {
				final Pic pic = (Pic) picList.get(i);
				holder.deleteBtn.setVisibility(View.VISIBLE);
				final Bitmap bitmap = BitmapFactory.decodeFile(pic.imageFile.getAbsolutePath());
				holder.headImg.setImageBitmap(bitmap);
				// Tapping anywhere on a picture tile removes it. The compressed imageFile is
				// always deleted. hdImageFile is deleted only for camera shots (bGallery false),
				// since for gallery picks it is the user's own photo.
				holder.root_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (pic.hdImageFile != null) {
							if (pic.bGallery == false) {
								pic.hdImageFile.delete();
								pic.hdImageFile = null;
							} else {
								pic.hdImageFile = null;
							}
						}
						if (pic.imageFile != null) {
							pic.imageFile.delete();
							pic.imageFile = null;
						}
						picList.remove(pic);
						picAdapter.notifyDataSetChanged();
					}
				});
			}
			return view;
		}

	}

	@Override
	public void onDeleteOrder() {
		// Called by the host activity to enter selection mode: the delete and cancel bar appears,
		// and the rebind shows every row's checkbox.
		deleteView.setVisibility(View.VISIBLE);
		isDelete=true;
		omAdapter.notifyDataSetChanged();
	}

}
