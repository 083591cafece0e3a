/*
 * Shows the replies to one activity in a pull-to-refresh list and lets the user like, comment on
 * and report each reply. onRefresh clears the shared datas list and resets nextCursor, then
 * initData posts that cursor and appends the page it gets back. So each resume and each successful
 * comment reload from the first page, while onLoadMore appends the next page. ReplayAdapter draws
 * each reply and wires its buttons to addHit, addHuifu and juBao, which post to the server through
 * HttpClientManager and act on the result code in their handlers. The inflater saved in
 * onCreateView is used by the adapter and the popups, so they work only after the view exists.
 */
package com.zalvavan.jiajiabang.actz;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.bang.SearchImagesActivity;
import com.zalvavan.jiajiabang.entity.BangHuoDongReplyEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.NoScrollGridView;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActzReplyFrament extends BaseFragment implements XListView.IXListViewListener {

	private View root;

	/**
	 * Reply entities in display order; cleared by onRefresh, appended by each successful page load
	 * and read directly by the adapter.
	 */
	private ArrayList<Object> datas;

	/**
	 * Placeholder avatar shown on a row until its face image loads.
	 */
	private Bitmap defalutFace;

	/**
	 * Placeholder put into each visible thumbnail before its image loads.
	 */
	private Bitmap defaultImage;

	private ReplayAdapter adapter;

	private LayoutInflater inflater;

	private String activityId;

	private XListView listView;

	/**
	 * Stays null when the application has no user, and is then sent as is with like, comment and
	 * report requests.
	 */
	private String userId;

	/**
	 * Cursor sent with the next page request; 0 asks for the first page, and each successful load
	 * stores the value the server returns, e.g. 0 and then 10 if the server answers 10.
	 */
	private int nextCursor = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requires an arguments bundle carrying "activityId"; if there is no bundle, this line
		// throws.
		activityId = getArguments().getString("activityId");
		defalutFace = BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang);
		defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.normalbj1);
		datas = new ArrayList<Object>();
		adapter = new ReplayAdapter();
		CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
		if (customApplication.user != null) {
			userId = customApplication.user.uid;
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		root = inflater.inflate(R.layout.bang_huodong_reply_list_layout, container, false);
		initView();
		return root;
	}

	@Override
	public void onResume() {
		// Every resume reloads from the first page, so coming back from the image viewer drops any
		// pages loaded by scrolling.
		onRefresh();
		super.onResume();
	}

	private void initView() {
		listView = (XListView) root.findViewById(R.id.list);
		// Enables the footer that triggers onLoadMore.
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setAdapter(adapter);
	}

	private void initData() {
		showProgress();
		// Params are flat key, value pairs; the cursor becomes text when the request is built, so
		// it holds the value at call time.
		HttpClientManager.postRequest(getActivity(), "getActivityReplyList", new HttpClientHandler(new BangHuoDongReplyEntity()) {

			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				// Both indicators stop whatever the result code is, so a failed load does not
				// leave the header or footer spinning.
				stopLoading();
				switch (message.getResultCode()) {
				case 200:
					List<Object> data = message.getData();
					// A 200 with no data leaves nextCursor and the list unchanged.
					if (data != null) {
						nextCursor = message.getNextCursor();
						// Appends rather than replaces: onRefresh has already cleared the list for
						// a reload, while load more keeps the earlier pages.
						datas.addAll(data);
						adapter.notifyDataSetChanged();
					}
					break;
				default:
					MessageDialog.show(getActivity(), message.getResultMsg());
					break;
				}
			}
		}, new String[] { "activityId", activityId, "nextCursor", nextCursor + "", "type", "1" });
	}

	private void addHit(final Button button, final BangHuoDongReplyEntity data) {
		final String id = data.getReplyId();
		showProgress();
		HttpClientManager.postRequest(getActivity(), "priseActivityReply", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {

			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				switch (message.getResultCode()) {
				case 202:
					// The new count is written back to the entity as well as to the button, so a
					// row redrawn by getView shows it; e.g. "5" becomes "6". The count must be
					// numeric text for the parse.
					Integer hitNum = Integer.parseInt(data.getHitNum());
					data.setHitNum((++hitNum) + "");
					button.setText(hitNum + "");
					MessageDialog.show(getActivity(), "点赞成功");
					break;
				default:
					MessageDialog.show(getActivity(), message.getResultMsg());
					break;
				}
			}
		}, new String[] { "userId", userId, "objectId", id, "type", "1" });
	}

	private void addHuifu(final String id) {
		View view = inflater.inflate(R.layout.bang_hudong_reply_huifu_layout, null);
		// -1 is MATCH_PARENT for both width and height, so the popup covers the window and its
		// layout places the input.
		final PopupWindow mPopupWindow = new PopupWindow(view, -1, -1);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// A background drawable, here fully transparent, is what lets outside touches and the back
		// key dismiss the popup.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.update();
		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);

		// Shown at the bottom of the activity's decor view, shifted by -30 pixels on the y axis.
		mPopupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, -30);

		final EditText editText = (EditText) view.findViewById(R.id.huifu_content);
		Button save = (Button) view.findViewById(R.id.save);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		NoScrollGridView noScrollGridView = (NoScrollGridView) view.findViewById(R.id.pic_layout);
		// The shared layout has a picture grid that replies and reports do not use.
		noScrollGridView.setVisibility(View.GONE);
		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = editText.getText().toString();
				// Empty text keeps the popup open and shows a prompt instead of posting.
				if (!TextUtils.isEmpty(content)) {
					saveHuifu(id, mPopupWindow, content);
				} else {
					MessageDialog.show(getActivity(), "请输入回复内容");
				}
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
	}

	private void saveHuifu(final String id, final PopupWindow mPopupWindow, final String content) {
		showProgress();
		HttpClientManager.postRequest(getActivity(), "commentActivityReply", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {

			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				switch (message.getResultCode()) {
				case 202:
					mPopupWindow.dismiss();
					// Reloads from the first page so the new comment, which comes back inside the
					// reply's comment list, appears.
					onRefresh();
					break;
				default:
					MessageDialog.show(getActivity(), message.getResultMsg());
					break;
				}
			}
		}, new String[] { "userId", userId, "replyId", id, "content", content, "type", "1" });
	}

	private void showImage(ArrayList<String> list, String path) {
		Intent intent = new Intent(getActivity(), SearchImagesActivity.class);
		// Extra keys must match what SearchImagesActivity reads; path marks the image that was
		// tapped within the list.
		intent.putStringArrayListExtra("iamgeList", list);
		intent.putExtra("imagePath", path);
		startActivity(intent);
	}

	private void juBao(final String id) {
		// Same popup setup and layout as addHuifu; only the prompt and the save action differ.
		View view = inflater.inflate(R.layout.bang_hudong_reply_huifu_layout, null);
		final PopupWindow mPopupWindow = new PopupWindow(view, -1, -1);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.update();
		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);

		mPopupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, -30);

		final EditText editText = (EditText) view.findViewById(R.id.huifu_content);
		Button save = (Button) view.findViewById(R.id.save);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		NoScrollGridView noScrollGridView = (NoScrollGridView) view.findViewById(R.id.pic_layout);
		noScrollGridView.setVisibility(View.GONE);
		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = editText.getText().toString();
				if (!TextUtils.isEmpty(content)) {
					saveJuBao(id, mPopupWindow, content);
				} else {
					MessageDialog.show(getActivity(), "请输入举报内容");
				}
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
	}

	/**
	 * Posts the report against the reply id; unlike a comment, success only dismisses the popup
	 * and does not reload.
	 */
	private void saveJuBao(String id, final PopupWindow mPopupWindow, final String content) {
		showProgress();
		HttpClientManager.postRequest(getActivity(), "addInformAgainst", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {

			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				switch (message.getResultCode()) {
				case 202:
					mPopupWindow.dismiss();
					MessageDialog.show(getActivity(), "举报成功");
					break;
				default:
					MessageDialog.show(getActivity(), message.getResultMsg());
					break;
				}
			}
		}, new String[] { "userId", userId, "objectType", "4", "objectId", id, "content", content });
	}

	private class ReplayAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every item is cast to the reply entity, so datas may hold only those.
			final BangHuoDongReplyEntity data = (BangHuoDongReplyEntity) datas.get(position);
			ViewHolder viewHolder = null;
			// Built fresh for each row and shared by its three thumbnail listeners, so tapping any
			// thumbnail opens the viewer with all of this row's images.
			final ArrayList<String> images = new ArrayList<String>();
			// Child views are looked up once per inflated row and then reused through the row's
			// tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.bang_huodong_reply_list_item_layout, null);
				viewHolder = new ViewHolder();
				viewHolder.face = (ImageView) convertView.findViewById(R.id.face);
				viewHolder.nickName = (TextView) convertView.findViewById(R.id.nickname);
				viewHolder.time = (TextView) convertView.findViewById(R.id.time);
				viewHolder.content = (TextView) convertView.findViewById(R.id.content);
				viewHolder.image1 = (ImageView) convertView.findViewById(R.id.image1);
				viewHolder.image2 = (ImageView) convertView.findViewById(R.id.image2);
				viewHolder.image3 = (ImageView) convertView.findViewById(R.id.image3);
				viewHolder.huifuList = (LinearLayout) convertView.findViewById(R.id.huifulist);

				viewHolder.replay = (Button) convertView.findViewById(R.id.huifu);
				viewHolder.hit = (Button) convertView.findViewById(R.id.zan);
				viewHolder.jubao = (Button) convertView.findViewById(R.id.jubao);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			String face = data.getFace();
			// Reset before loading, so a recycled row never shows the previous reply's avatar
			// while the new one downloads.
			viewHolder.face.setImageBitmap(defalutFace);
			if (!TextUtils.isEmpty(face)) {
				ImageLoader.getInstance().displayImage(Constants.getOriginalImage(face), viewHolder.face, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (loadedImage != null) {
							// The loaded avatar is cropped to a circle before display.
							Bitmap roundBitmap = CuttingBitmap.toRoundBitmap(loadedImage);
							((ImageView) view).setImageBitmap(roundBitmap);
						}
					}
				});
			}
			viewHolder.nickName.setText(data.getNickname());
			String timeStr = "";
			try {
				// Creation time arrives as JSON object text with a numeric "time" field; if
				// parsing fails, the row shows an empty time.
				JSONObject timejson = new JSONObject(data.getCreateTime());
				timeStr = Utils.getStandardDate(timejson.getLong("time"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			viewHolder.time.setText(timeStr);
			viewHolder.content.setText(data.getReplyContent());
			// Resets all thumbnails while keeping their space; only slots with a usable name are
			// made visible below.
			viewHolder.image1.setVisibility(View.INVISIBLE);
			viewHolder.image2.setVisibility(View.INVISIBLE);
			viewHolder.image3.setVisibility(View.INVISIBLE);
			final String id = data.getReplyId();
			// The report button is hidden on every row; its listener opens the report popup for
			// this reply.
			viewHolder.jubao.setVisibility(View.GONE);
			viewHolder.jubao.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					juBao(id);
				}
			});
			String imagesList = data.getImageList();
			// A trimmed length over 3 skips an empty JSON array "[]", which then takes the else
			// branch and collapses all three thumbnails.
			if (!TextUtils.isEmpty(imagesList) && imagesList.trim().length() > 3) {
				try {
					JSONArray array = new JSONArray(imagesList);
					// Only the first three entries get a thumbnail; later entries are parsed but
					// neither shown nor added to images. An empty name or the text "null" leaves
					// that slot hidden.
					for (int i = 0; i < array.length(); i++) {
						final JSONObject json = array.getJSONObject(i);
						final String image = json.getString("imageName");
						if (i == 0) {
							if (!TextUtils.isEmpty(image) && !"null".equals(image)) {
								viewHolder.image1.setVisibility(View.VISIBLE);
								viewHolder.image1.setImageBitmap(defaultImage);
								ImageLoader.getInstance().displayImage(Constants.getOriginalImage(image), viewHolder.image1, new SimpleImageLoadingListener() {
									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										if (loadedImage != null) {
											((ImageView) view).setImageBitmap(loadedImage);
										}
									}
								});
								images.add(image);
								viewHolder.image1.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										showImage(images, image);
									}
								});
							}
						} else if (i == 1) {
							if (!TextUtils.isEmpty(image) && !"null".equals(image)) {
								viewHolder.image2.setVisibility(View.VISIBLE);
								viewHolder.image2.setImageBitmap(defaultImage);
								ImageLoader.getInstance().displayImage(Constants.getOriginalImage(image), viewHolder.image2, new SimpleImageLoadingListener() {
									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										if (loadedImage != null) {
											((ImageView) view).setImageBitmap(loadedImage);
										}
									}
								});
								images.add(image);
								viewHolder.image2.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										showImage(images, image);
									}
								});
							}
						} else if (i == 2) {
							if (!TextUtils.isEmpty(image) && !"null".equals(image)) {
								viewHolder.image3.setVisibility(View.VISIBLE);
								viewHolder.image3.setImageBitmap(defaultImage);
								ImageLoader.getInstance().displayImage(Constants.getOriginalImage(image), viewHolder.image3, new SimpleImageLoadingListener() {
									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										if (loadedImage != null) {
											((ImageView) view).setImageBitmap(loadedImage);
										}
									}
								});
								images.add(image);
								viewHolder.image3.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										showImage(images, image);
									}
								});
							}
						}
					}
				} catch (JSONException e) {
					// A malformed entry ends the loop; thumbnails filled before it stay shown.
					e.printStackTrace();
				}
			} else {
				viewHolder.image1.setVisibility(View.GONE);
				viewHolder.image2.setVisibility(View.GONE);
				viewHolder.image3.setVisibility(View.GONE);
			}

			// Comment and like counts are shown as the button labels.
			viewHolder.replay.setText(data.getCommentNum());
			viewHolder.hit.setText(data.getHitNum());
			viewHolder.replay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					addHuifu(id);
				}
			});
			viewHolder.hit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The clicked button is passed so addHit can update its label directly.
					addHit((Button) v, data);
				}
			});
			String huifuList = data.getCommentList();
			// recycled rows must not keep the comments of a previous item
			viewHolder.huifuList.removeAllViews();
			// Each comment becomes one inflated line: the nickname followed by a full-width colon,
			// then the content.
			if (!TextUtils.isEmpty(huifuList)) {
				try {
					JSONArray array = new JSONArray(huifuList);
					for (int i = 0; i < array.length(); i++) {
						View v = inflater.inflate(R.layout.bang_huodong_reply_huifu_item_layout, null);
						TextView nick = (TextView) v.findViewById(R.id.nickname);
						TextView content = (TextView) v.findViewById(R.id.content);
						JSONObject json = array.getJSONObject(i);
						nick.setText(json.getString("commentNickName") + "：");
						content.setText(json.getString("commentContent"));
						viewHolder.huifuList.addView(v);
					}
				} catch (JSONException e) {
					// A parse error keeps the comment lines already added.
					e.printStackTrace();
				}
			}
			return convertView;
		}
	}

	/**
	 * Caches one row's child views; stored in the row's tag.
	 */
	private class ViewHolder {
		ImageView face;
		TextView nickName;
		TextView time;
		TextView content;
		ImageView image1;
		ImageView image2;
		ImageView image3;

		Button replay;
		Button hit;
		Button jubao;

		LinearLayout huifuList;
	}

	@Override
	public void onRefresh() {
		// Cursor and list are reset and the adapter notified before the request, so the first page
		// is not appended after old rows.
		nextCursor = 0;
		datas.clear();
		adapter.notifyDataSetChanged();
		initData();
	}

	@Override
	public void onLoadMore() {
		// Sends the cursor stored by the last successful load.
		initData();
	}

	private void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Shows the refresh time as the full date and time in the Chinese locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.CHINA);
		String strDate = df.format(new Date());
		listView.setRefreshTime(strDate);
	}
}
