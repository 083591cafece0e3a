/*
 * Shows a paged list of comments for one object, fetched from the "getCommentInfoListV2" endpoint.
 * Users can pull to refresh, load more, open a comment's images in a viewer, and report a comment.
 * onCreateView inflates or reuses the root view, wires the XListView to CommentAdapter with this
 * fragment as listener, then starts a load. loaddata appends parsed comments to commententitylist,
 * which the adapter reads directly. nextCursor, requestSeq, refreshSeq and isRefreshed are shared
 * between onRefresh and the load callbacks to page the list and stop a second refresh while one is
 * pending; reporting runs juBao's popup, then saveJuBao's POST to "addInformAgainst".
 */
package com.zalvavan.jiajiabang.shops;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.bang.SearchImagesActivity;
import com.zalvavan.jiajiabang.entity.CommentEntity;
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

/**
 * Implements the XListView listener so the list's pull-down and load-more gestures call onRefresh
 * and onLoadMore here.
 */
public class ShopCommentFragment extends BaseFragment implements XListView.IXListViewListener {
	private View mBaseView;
	private XListView comentlistview;
	private CommentAdapter commentdatper;
	private Resources resources;
	private LayoutInflater inflater;
	private String objectId;
	/**
	 * Sent as the "type" parameter of every load; nothing in this class assigns it again.
	 */
	private String type = "1";
	private String shopName;
	private LinearLayout noDataView;
	/**
	 * Shared with CommentAdapter, which reads it by position. Loads only append to it, and only
	 * onRefresh clears it.
	 */
	List<CommentEntity> commententitylist = new ArrayList<CommentEntity>();
	/**
	 * Paging cursor sent with each load. It is 0 for the first page and after a refresh, then
	 * replaced by the response's "nextCursor"; optInt yields 0 when that key is absent.
	 */
	private int nextCursor = 0;
	/**
	 * Blocks a second clear-and-reload while one is pending. Only the end of the refresh's own
	 * request sets it back to false.
	 */
	private boolean isRefreshed = false; // 是否刷新过
	/**
	 * Incremented by every loaddata call; each request's callbacks keep their own copy as seq.
	 */
	private int requestSeq = 0;
	/**
	 * Holds the seq of the latest refresh request, so only that request's completion releases
	 * isRefreshed. For example, if a refresh is seq 5 and a load-more is seq 6, seq 6 finishing
	 * first leaves isRefreshed true.
	 */
	private int refreshSeq = 0;
	private String tribeId;
	private String userId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The arguments bundle must be present. "goodsId" becomes the objectId sent when loading,
		// and "shopId" becomes tribeId, sent as "triberId" in reports.
		Bundle bundle = getArguments();
		this.objectId = bundle.getString("goodsId");
		this.shopName = bundle.getString("shopname");
		this.tribeId = bundle.getString("shopId");
		commentdatper = new CommentAdapter();
		resources = getResources();
		CustomApplication customApplication = (CustomApplication) getActivity()
				.getApplication();
		// With no logged-in user, userId stays null and is passed unchanged in report requests.
		if (customApplication.user != null) {
			userId = customApplication.user.uid;
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		// The root view is inflated only once and cached for later onCreateView calls.
		if (mBaseView == null) {
			mBaseView = inflater.inflate(R.layout.fragment_shopscoment,
					container, false);
		}
		// 缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
		ViewGroup p = (ViewGroup) mBaseView.getParent();
		if (p != null) {
			p.removeView(mBaseView);
		}
		// findview must run before init because init uses comentlistview. loaddata runs on every
		// view creation and requests the page at the current nextCursor.
		findview();
		init();
		loaddata();
		return mBaseView;
	}

	private void loaddata() {
		// Captured so the callbacks below can tell whether they belong to the latest refresh.
		final int seq = ++requestSeq;
		// Posts objectId, type and nextCursor (as text) as name/value pairs.
		HttpClientManager.postRequest(getActivity(), "getCommentInfoListV2",
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						// Stops the header and footer indicators before parsing, so they end even
						// if parsing throws.
						stopLoading();
						try {
							JSONObject pdoj = new JSONObject(response);
							JSONArray array = pdoj.getJSONArray("data");
							// Set before the entries are parsed; the next load-more asks for the
							// page from this cursor.
							nextCursor = pdoj.optInt("nextCursor");
							int i = 0;
							String commentId;
							for (i = 0; i < array.length(); i++) {
								JSONObject commalobj = array.getJSONObject(i);
								String content = commalobj.optString("content");
								JSONObject createtimeobj = commalobj
										.optJSONObject("createTime");
								String createtime = createtimeobj
										.optString("time");
								String face = commalobj.optString("face");
								String nickname = commalobj
										.optString("nickname");
								String myuserId = commalobj
										.optString("userId");
								String comobjectId = commalobj
										.optString("objectId");
								commentId = commalobj.optString("commentId");
								JSONArray imgurl = null;
								// optJSONArray returns null when "imgurl" is missing or not an
								// array, so imgurl stays null and the image list stays empty.
								if (commalobj.optJSONArray("imgurl")!= null){
									imgurl = commalobj.optJSONArray("imgurl");
								}
								ArrayList<String> imgurllist = new ArrayList<String>();
								if (imgurl != null) {
									for (int k = 0; k < imgurl.length(); k++) {
										String imag = imgurl.getString(k);
										// org.json returns a JSON null element from getString as
										// the text "null", so that text and empty strings are both
										// skipped.
										if (!TextUtils.isEmpty(imag) && !"null".equals(imag))
											imgurllist.add(imag);
									}
								}
								JSONArray childcommentlist = null;
								if (commalobj.optJSONArray("childCommentList") != null){
									childcommentlist = commalobj
											.optJSONArray("childCommentList");
								}
								List<CommentEntity> chlidcommentlist = new ArrayList<CommentEntity>();

								// Each reply becomes its own CommentEntity in chlidcommentlist.
								// The adapter shows only each reply's content.
								if (childcommentlist != null) {
									for (int j = 0; j < childcommentlist
											.length(); j++) {
										JSONObject childcommalobj = childcommentlist
												.getJSONObject(j);
										String childcontent = childcommalobj
												.optString("content");
										JSONObject childcreatetimeobj = commalobj
												.optJSONObject("createTime");
										String childcreatetime = childcreatetimeobj
												.optString("time");
										String childface = commalobj
												.optString("face");
										String childnickname = commalobj
												.optString("nickname");
										String childuserId = commalobj
												.optString("userId");
										CommentEntity childcommententity = new CommentEntity();
										childcommententity
												.setContent(childcontent);
										childcommententity
												.setCreateTime(childcreatetime);
										childcommententity.setFace(childface);
										childcommententity
												.setNickname(childnickname);
										childcommententity
												.setUserId(childuserId);
										chlidcommentlist
												.add(childcommententity);
										
									}
								}
								CommentEntity commententity = new CommentEntity();
								commententity.setContent(content);
								commententity.setCreateTime(createtime);
								commententity.setFace(face);
								commententity
										.setChildCommentList(chlidcommentlist);
								commententity.setImgurl(imgurllist);
								commententity.setNickname(nickname);
								commententity.setUserId(myuserId);
								commententity.setObjectId(comobjectId);
								commententity.setCommentId(commentId);
								// Pages accumulate in arrival order; only onRefresh empties the
								// list beforehand.
								commententitylist.add(commententity);
							}
							// The empty-state view appears only when the whole list, not just this
							// page, has no comments.
							noDataView
									.setVisibility(commententitylist.size() == 0 ? View.VISIBLE
											: View.GONE);
							commentdatper.notifyDataSetChanged();
							// Only the completion of the refresh's own request clears the guard. A
							// load-more finishing in between does not.
							if (seq == refreshSeq) isRefreshed = false;
						} catch (JSONException e) {
							// On a malformed response the guard is still released, so a later pull
							// can refresh again.
							e.printStackTrace();
							if (seq == refreshSeq) isRefreshed = false;
						}
					}

					@Override
					public void onFailure(Throwable arg0) {
						stopLoading();
						// A failed request also stops the indicators and releases the refresh
						// guard, so the user can retry.
						if (seq == refreshSeq) isRefreshed = false;
					}

					@Override
					public void onFinish() {
						
					}
				}, "objectId", objectId, "type", type, "nextCursor",
				nextCursor + "");
	}

	private void init() {
		comentlistview.setXListViewListener(this);
		// The load-more footer is always enabled, whatever cursor the server returns.
		comentlistview.setPullLoadEnable(true);
		comentlistview.setAdapter(commentdatper);
	}

	private void findview() {
		noDataView = (LinearLayout) mBaseView.findViewById(R.id.noDataView);
		comentlistview = (XListView) mBaseView.findViewById(R.id.shopcommentlv);
	}

	@Override
	public void onRefresh() {
		// A refresh is ignored while a previous refresh's request is still outstanding.
		if (!isRefreshed) {
			// Clearing and notifying first removes the old rows at once, instead of when the new
			// page arrives.
			commententitylist.clear();
			commentdatper.notifyDataSetChanged();
			nextCursor = 0;
			loaddata();
			// Must come after loaddata, which increments requestSeq. With requestSeq at 3,
			// loaddata sends seq 4 and refreshSeq becomes 4; assigning it first would record 3,
			// and the refresh's completion would never clear the guard.
			refreshSeq = requestSeq;
			isRefreshed = true;
		}
	}

	@Override
	public void onLoadMore() {
		// Not guarded, so a load-more can run alongside a pending refresh; both append to the same
		// list.
		loaddata();
	}

	public class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return commententitylist.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CommentEntity commententity = commententitylist
					.get(position);
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view; its child views are
			// cached in a ViewHolder stored as the tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.fragment_shopcomment_item, null);
				holder = new ViewHolder();
				assert convertView != null;
				holder.nickname = (TextView) convertView
						.findViewById(R.id.nickname);
				holder.createtime = (TextView) convertView
						.findViewById(R.id.createtime);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.ll_huifu = (LinearLayout) convertView
						.findViewById(R.id.ll_huifu);
				holder.face = (ImageView) convertView.findViewById(R.id.face);
				holder.img1 = (ImageView) convertView.findViewById(R.id.img1);
				holder.img2 = (ImageView) convertView.findViewById(R.id.img2);
				holder.img3 = (ImageView) convertView.findViewById(R.id.img3);
				holder.jubao = (Button)convertView.findViewById(R.id.jubao);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.nickname.setText(commententity.getNickname());
			// createTime is the text from the "time" field and must be numeric, because
			// Long.valueOf throws on anything else.
			holder.createtime.setText(Utils.jsonTimeToString(Long
					.valueOf(commententity.getCreateTime())));
			holder.content.setText(commententity.getContent());

			// Replies are rebuilt on every bind. removeAllViews drops the rows a recycled view
			// held for another comment, and every reply is labelled with shopName.
			if (commententity.getChildCommentList().size() > 0) {
				holder.ll_huifu.setVisibility(View.VISIBLE);
				holder.ll_huifu.removeAllViews();
				List<CommentEntity> childCommList = commententity
						.getChildCommentList();
				for (int i = 0; i < childCommList.size(); i++) {
					View v = inflater.inflate(
							R.layout.bang_huodong_reply_huifu_item_layout,
							null);
					TextView nickname = (TextView) v.findViewById(R.id.nickname);
					TextView content = (TextView) v.findViewById(R.id.content);
					nickname.setText(shopName+"：");
					content.setText(childCommList.get(i).getContent());
					holder.ll_huifu.addView(v);
				}
			}else{
				holder.ll_huifu.setVisibility(View.GONE);
			}
			
			
			// The comment id is captured per bind, and the listener is replaced each time, so a
			// recycled row reports the comment it now shows.
			final String id = commententity.getCommentId();
			holder.jubao.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					juBao(id);
					
				}
			});

			// The default avatar is set before the async load so a recycled row never keeps the
			// previous author's face. A loaded face is cut to a round bitmap.
			Bitmap btm = BitmapFactory.decodeResource(getResources(),
					R.drawable.zcdl_queshengtouxiang);
			holder.face.setImageBitmap(btm);
			if (!TextUtils.isEmpty(commententity.getFace())) {
				ImageLoader.getInstance().displayImage(
				Constants.getGroupLogo(commententity.getFace()), holder.face,
						new SimpleImageLoadingListener() {

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								if (loadedImage != null) {
									Bitmap roundBitmap = CuttingBitmap
											.toRoundBitmap(loadedImage);
									((ImageView) view)
											.setImageBitmap(roundBitmap);
								}
							}
						});
			}
			// All three image slots get a placeholder first; the loader replaces it for slots that
			// have a URL.
			Bitmap btm2 = BitmapFactory.decodeResource(getResources(),
					R.drawable.normalbj1);
			holder.img1.setImageBitmap(btm2);
			holder.img2.setImageBitmap(btm2);
			holder.img3.setImageBitmap(btm2);
			// recycled rows may have hidden image views
			holder.img1.setVisibility(View.VISIBLE);
			holder.img2.setVisibility(View.VISIBLE);
			holder.img3.setVisibility(View.VISIBLE);
			// The number of visible slots is the smaller of the URL count and three. With 2 URLs,
			// img1 and img2 load and img3 is GONE; URLs past the third are not shown here but
			// still go to the viewer.
			if (commententity.getImgurl().size() > 0) {
				ImageLoader.getInstance().displayImage(
						Constants.getOriginalImage(commententity.getImgurl()
								.get(0)), holder.img1);
				if (commententity.getImgurl().size() > 1) {
					ImageLoader.getInstance().displayImage(
							Constants.getOriginalImage(commententity.getImgurl()
									.get(1)), holder.img2);
					if (commententity.getImgurl().size() > 2) {
						ImageLoader.getInstance().displayImage(
								Constants.getOriginalImage(commententity
										.getImgurl().get(2)), holder.img3);
					} else {
						holder.img3.setVisibility(View.GONE);
					}
				} else {
					holder.img2.setVisibility(View.GONE);
					holder.img3.setVisibility(View.GONE);
				}
			} else {
				holder.img1.setVisibility(View.GONE);
				holder.img2.setVisibility(View.GONE);
				holder.img3.setVisibility(View.GONE);
			}
			// All three slots get listeners, but a GONE slot receives no taps, so each index used
			// below exists whenever its slot is visible. The full URL list is passed along with
			// the tapped one.
			holder.img1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					displayPhoto(commententity.getImgurl(), commententity
							.getImgurl().get(0));
				}
			});
			holder.img2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					displayPhoto(commententity.getImgurl(), commententity
							.getImgurl().get(1));
				}
			});
			holder.img3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					displayPhoto(commententity.getImgurl(), commententity
							.getImgurl().get(2));
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView nickname;
			TextView createtime;
			TextView content;
			LinearLayout ll_huifu;
			ImageView face;
			ImageView img1;
			ImageView img2;
			ImageView img3;
			Button jubao;
		}
	}

	/**
	 * Ends both the refresh and the load-more indicators whichever one started, and stamps the
	 * current time in China-locale default date-time format as the last refresh time.
	 */
	private void stopLoading() {
		comentlistview.stopRefresh();
		comentlistview.stopLoadMore();
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.DEFAULT,
				DateFormat.DEFAULT, Locale.CHINA);
		String strDate = df.format(new Date());
		comentlistview.setRefreshTime(strDate);
	}
	
	/**
	 * Opens SearchImagesActivity with the whole list under "iamgeList" and the tapped URL under
	 * "imagePath", keyed exactly as spelled here.
	 */
	void displayPhoto(ArrayList<String> list, String url) {
		Intent intent = new Intent(getActivity(), SearchImagesActivity.class);
		intent.putExtra("iamgeList", list);
		intent.putExtra("imagePath", url);
		getActivity().startActivity(intent);
	}
	
	/**
	 * Shows a full-screen popup built from the reply layout with its picture grid hidden. Save
	 * sends the typed text as a report for this comment id, and cancel just dismisses.
	 */
	private void juBao(final String id) {
		View v = inflater.inflate(R.layout.bang_hudong_reply_huifu_layout, null);
		final PopupWindow mPopupWindow;
		mPopupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		/** 解决底部输入框无法顶出问题 **/
		mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		ColorDrawable dw = new ColorDrawable(0000000000);
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.update();
		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
		// Anchored to the activity's decor view and placed at the bottom of the screen.
		mPopupWindow.showAtLocation(getActivity().getWindow().getDecorView(),Gravity.BOTTOM, 0, -30);
		final EditText editText = (EditText) v
				.findViewById(R.id.huifu_content);
		Button save = (Button) v.findViewById(R.id.save);
		Button cancel = (Button) v.findViewById(R.id.cancel);
		NoScrollGridView piclayout = (NoScrollGridView) v
				.findViewById(R.id.pic_layout);
		piclayout.setVisibility(View.GONE);
		
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String content = editText.getText().toString();
				// Empty text only shows a prompt and leaves the popup open.
				if (!TextUtils.isEmpty(content)) {
					saveJuBao(id, mPopupWindow, content);
				} else {
					MessageDialog.show(getActivity(), "请输入举报内容");
				}
				
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					mPopupWindow.dismiss();
			}
		});

	}
	
	private void saveJuBao(String id, final PopupWindow mPopupWindow, String content) {
		// Progress is shown before the request and closed first in the handler, whatever the
		// result code.
		showProgress();
		// Reports always use objectType "3" with the comment id as objectId, plus the current
		// userId, the typed content and the shop's tribeId.
		HttpClientManager.postRequest(getActivity(), "addInformAgainst",
				new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						closeProgress();
						// Only result code 202 is treated as success and dismisses the popup. Any
						// other code shows the server's message and keeps the popup open so the
						// user can edit and resend.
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
				},
				new String[] { "userId", userId ,"objectType", "3","objectId", id, "content", content, "triberId", tribeId });
	}

}
