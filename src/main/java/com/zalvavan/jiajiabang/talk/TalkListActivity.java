/*
 * Shows a paged list of talk posts from the server in an XListView with pull-to-refresh and
 * load-more. onResume calls onRefresh, which empties the adapter, resets the cursor pageindex to 0
 * and calls getTalkList. getTalkList posts "getNewTalkList" with that cursor. Its handler turns
 * each TalkListEntity into a TalkInfoListEntity, formatting the creation time and copying up to
 * three image names, then appends the rows and stores the server's next cursor for onLoadMore. One
 * progress dialog, mCustomProgress, is created lazily and set back to null when it closes.
 */
package com.zalvavan.jiajiabang.talk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.adapter.TalkListAdapter;
import com.zalvavan.jiajiabang.albums.UploadPhraseActivity;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.TalkInfoListEntity;
import com.zalvavan.jiajiabang.entity.TalkListEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.CustomProgress;
import com.zalvavan.jiajiabang.views.MessageDialog;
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
 * 大家聊列表页面
 */
public class TalkListActivity extends ActionBarFragmentActivity implements
		XListView.IXListViewListener {
	XListView customListView;
	GridView imageGridView;
	String userId;
	private TalkListAdapter adapter;

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs after onCreate, so the first load happens here. Coming back from the
		// publish screen reloads the list from the first page.
		onRefresh();//刷新数据
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_list, 4);
		findView();// 关联控件
		initTitleView();
		// getTalkList shows progress again, and showProgress(String) reuses this dialog and only
		// changes its message.
		showProgress(R.string.loading);
		userId = ((CustomApplication) getApplication()).user.uid;
		adapter = new TalkListAdapter(this, this,userId);//初始化adapter
		customListView.setAdapter(adapter);//绑定adpater
		customListView.setXListViewListener(this);//设置listview状态监听
		customListView.setPullLoadEnable(true);//设置是否可以加载更多信息
	}

	/**
	 * Sent as "nextCursor". 0 asks for the first page, and after each successful page it holds the
	 * cursor the server returned.
	 */
	private int pageindex = 0;
	private CustomProgress mCustomProgress;

	/**
	 * 获取大家聊列表
	 */
	private void getTalkList() {
		showProgress("载入中");
		HttpClientManager.postRequest(TalkListActivity.this, "getNewTalkList",
				new HttpClientHandler(new TalkListEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						// 停止刷新
						stopLoading();
						closeProgress();
						switch (message.getResultCode()) {
						case 200:
							List<Object> data = message.getData();
							// A null data list leaves both the rows and the cursor unchanged.
							if (data != null) {
								// 请求成功，暂存本次请求的游标，并拼接数据
								pageindex = message.getNextCursor();
								List<Object> datas = new ArrayList<Object>();
								for (Object o : data) {
									TalkListEntity e = (TalkListEntity) o;
									TalkInfoListEntity t = new TalkInfoListEntity();
									t.setContent(e.getMessageInfo());//大家聊内容
									t.setFace(e.getUserLogo());//头像
									t.setLifeCircleId(e.getTalkId());//talkID
									t.setReplyCommentNumber(e
											.getReplyCommentNumber());//评论数
									t.setLikeNum(e.getHitNu());//赞个数
									t.setNickname(e.getNickname());//nickname 昵称
									t.setPhone(e.getUserName());//用户名
									
                                    //发布时间需要处理
									JSONArray imageArray = null;
									// If parsing fails, createtime keeps the raw server string. An
									// image error after the time was parsed still keeps the
									// formatted date.
									String createtime = e.getCreateTime();
									String images = e.getImage();
									long time = 0;
									try {
										// createTime arrives as a JSON object whose "time" field
										// holds the long value passed to Utils.getStandardDate.
										time = new JSONObject(createtime).getLong("time");
										createtime = Utils.getStandardDate(time);
										imageArray = new JSONArray(images);
										// Only arrays of one, two or three entries set image
										// names; for example, two entries fill imagename1 and
										// imagename2 from indexes 0 and 1.
										if (imageArray != null && imageArray.length() > 0) {
											int imageSize = imageArray.length();;
											if (imageSize == 1) {
												t.setImagename1(imageArray.getJSONObject(0).getString("imageName"));
											}else if (imageSize == 2) {
												t.setImagename1(imageArray.getJSONObject(0).getString("imageName"));
												t.setImagename2(imageArray.getJSONObject(1).getString("imageName"));
											}else if (imageSize == 3) {
												t.setImagename1(imageArray.getJSONObject(0).getString("imageName"));
												t.setImagename2(imageArray.getJSONObject(1).getString("imageName"));
												t.setImagename3(imageArray.getJSONObject(2).getString("imageName"));
											}
										}
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
									t.setCreateTime(createtime);
									datas.add(t);
								}
								// Rows are appended, not replaced, so load-more extends the list;
								// onRefresh empties it before the first page.
								adapter.dataSource.addAll(datas);
								adapter.notifyDataSetChanged();
							}
							break;
						default:
							MessageDialog.show(TalkListActivity.this,
									message.getResultMsg());
							break;
						}
					}
				}, "nextCursor", pageindex + "");
	}

	/**
	 * 关联id
	 */
	private void findView() {
		customListView = (XListView) findViewById(R.id.lv_talk);
		// onCreate sets the same two options again after the adapter is attached.
		customListView.setPullLoadEnable(true);
		customListView.setXListViewListener(this);
	}

	/**
	 * 配制标题栏
	 */
	private void initTitleView() {
		action.setVisibility(View.VISIBLE);
		action.setText("发布");
		title.setText("大家聊");
		action.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// 增加大家聊
				Intent intent = new Intent(TalkListActivity.this,
						UploadPhraseActivity.class);
				Bundle bundle = new Bundle();  
				bundle.putString("flag", "1");  
				// Stored in a shared static field before the publish screen starts.
				Constants.targetActivity = "talk";
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	/**********************************************************
	 * 停止刷新
	 **********************************************************/
	private void stopLoading() {
		customListView.stopRefresh();
		customListView.stopLoadMore();
		// The current date and time, in full Chinese-locale format, is shown as the last refresh
		// time.
		DateFormat df = DateFormat
				.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL,
						Locale.CHINA);
		String strDate = df.format(new Date());
		customListView.setRefreshTime(strDate);
	}

	@Override
	public void onRefresh() {
		// The list stays empty until the response arrives.
		adapter.dataSource.clear();
		adapter.notifyDataSetChanged();
		pageindex = 0;
		getTalkList();
	}

	@Override
	public void onLoadMore() {
		// Reuses the cursor from the last successful page, so after a failed request the same page
		// is asked for again.
		getTalkList();
	}

	/**
	 * 开始加载
	 */
	@Override
	public void showProgress() {
		// Unlike showProgress(String), this does not re-show or update a dialog that already
		// exists.
		if (mCustomProgress == null) {
			mCustomProgress = CustomProgress.show(this, null, false, null);
		}
	}

	@Override
	public void showProgress(String msg) {
		if (mCustomProgress == null) {
			mCustomProgress = CustomProgress.show(this, msg, false, null);
		} else {
			mCustomProgress.setMessage(msg);
			mCustomProgress.show();
		}
	}

	@Override
	public void showProgress(int resId) {
		String msg = getString(resId);
		this.showProgress(msg);
	}

	/**
	 * 关闭加载
	 */
	@Override
	public void closeProgress() {
		if (mCustomProgress != null) {
			mCustomProgress.dismiss();
			// Set back to null so the next showProgress call builds a fresh dialog.
			mCustomProgress = null;
		}
	}

}
