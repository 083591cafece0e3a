/*
 * Shows two tag clouds for one user: tags the user follows and tags the user does not follow, both
 * fetched in one "getTagsByUserId" request. initData parses the response into attentionTablist and
 * otherTablist, and addTags turns each entry into a clickable label. Tapping a followed label
 * posts a removal request and tapping another label posts an add request; when either succeeds,
 * initData runs again so both clouds are rebuilt from the server. The isLoading flag is shared by
 * all three requests so that only one runs at a time.
 */
package com.zalvavan.jiajiabang.bang;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.AttentionTabEntity;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.WordWrapView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttentionTabActivity extends ActionBarFragmentActivity {
	private WordWrapView mWordWrapAttention;
	private WordWrapView mWordWrapOther;
	/**
	 * Each map holds the string keys "tagsId", "tagsName" and "tagsColor" copied from one JSON
	 * element of the response.
	 */
	ArrayList<HashMap<String,String>> attentionTablist=new ArrayList<HashMap<String,String>>();
	ArrayList<HashMap<String,String>> otherTablist=new ArrayList<HashMap<String,String>>();

	/**
	 * These values match the case labels 0 and 1 in addTags, which choose the target cloud and the
	 * click action.
	 */
	private static int ATTENTION=0;
	private static int OTHER=1;
	
	private String userId;
	/**
	 * Set while a request is pending; the request methods return without doing anything while it
	 * is true.
	 */
	private boolean isLoading = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attentiontab, 4);
		title.setText("关注话题");
		// Sent as the "userId" parameter of every request this screen makes.
		userId=getIntent().getStringExtra("userId");
		initView();
		initData();
	}

	private void initView() {
		mWordWrapAttention = (WordWrapView) findViewById(R.id.view_wordwrap_attention);
		mWordWrapOther = (WordWrapView) findViewById(R.id.view_wordwrap_other);
		action.setVisibility(View.VISIBLE);
		action.setText("确定");
		action.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The confirm button sets the refresh flag to true and the back button sets it to
				// false, so NewTopicFragment can tell which one closed the screen.
				NewTopicFragment.IS_REFRESH = true;
				finish();				
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				NewTopicFragment.IS_REFRESH = false;
				finish();				
			}
		});

	}
	/**
	 * Empties both lists before asking for fresh data, so a reload after an add or remove does not
	 * append duplicates.
	 */
	private void initData(){
		if(attentionTablist!=null&&attentionTablist.size()>0){
			attentionTablist.clear();
		}
		if(otherTablist!=null&&otherTablist.size()>0){
			otherTablist.clear();
		}
		/* 获取关注话题 */
		if (!isLoading) {
			isLoading = true;
			showProgress();
			HttpClientManager.postRequest(AttentionTabActivity.this, "getTagsByUserId", new HttpClientHandler(
					new AttentionTabEntity()) {
				@Override
				protected void handleMessage(HttpHandlerMessageBaseEntity message) {
					closeProgress();
					// Old labels are removed before the result code is checked, so both clouds are
					// empty after a failed load.
					mWordWrapAttention.removeAllViews();
					mWordWrapOther.removeAllViews();
					isLoading = false;
					switch (message.getResultCode()) {
					case 200:
						// Only the first entity in the data list is read; both tag lists arrive
						// inside it as JSON strings.
						AttentionTabEntity object = (AttentionTabEntity) message.getData().get(0);
						String attentionTabString;
						String otherTabString;
						try {
							attentionTabString = object.getAttentionList();
							otherTabString = object.getNoAttentionList();
							JSONArray attentionArray = new JSONArray(attentionTabString);
							for (int i = 0; i < attentionArray.length(); i++) {
								HashMap<String,String> map=new HashMap<String, String>();
								JSONObject attentionObject=attentionArray.getJSONObject(i);
								map.put("tagsId", attentionObject.getString("tagsId"));
								map.put("tagsName", attentionObject.getString("tagsName"));
								map.put("tagsColor", attentionObject.getString("tagsColor"));
								attentionTablist.add(map);
							}
							
							//加入mWordWrapAttention中
							addTags(attentionTablist, ATTENTION);
							
							
							// If this second array fails to parse, the followed cloud built just
							// above stays on screen while the error dialog appears.
							JSONArray recommendArray = new JSONArray(otherTabString);
							for (int i = 0; i < recommendArray.length(); i++) {
								HashMap<String,String> map=new HashMap<String, String>();
								JSONObject attentionObject=recommendArray.getJSONObject(i);
								map.put("tagsId", attentionObject.getString("tagsId"));
								map.put("tagsName", attentionObject.getString("tagsName"));
								map.put("tagsColor", attentionObject.getString("tagsColor"));
								otherTablist.add(map);
							}
							//加入mWordWrapOther中
							addTags(otherTablist, OTHER);
							
						} catch (JSONException e) {
							e.printStackTrace();
							MessageDialog.show(AttentionTabActivity.this, "话题数据解析失败");
						}
						break;
					default:
						MessageDialog.show(AttentionTabActivity.this, message.getResultMsg());
					}
				}
			}, new String[] { "userId", userId });
		}
		
		
	}
	/**
	 * The type picks the container: 0 (ATTENTION) adds labels to the followed cloud with a remove
	 * action, and 1 (OTHER) adds them to the other cloud with an add action. Any other value
	 * inflates a label but never attaches it.
	 */
	private void addTags(ArrayList<HashMap<String,String>> list, int type){
		for (int i = 0; i < list.size(); i++) {
			HashMap<String,String> map=list.get(i);
			final String tagsId =map.get("tagsId");
			String tagsName = map.get("tagsName");
			String tagsColor = map.get("tagsColor");
			View view = LayoutInflater.from(this).inflate(R.layout.tag_item, null);
			TextView tvTag = (TextView) view.findViewById(R.id.tv_tag);
			tvTag.setText("#"+tagsName+"#");
			// 设置颜色
			try {
				// A null or badly formed colour string makes parseColor throw, so the label falls
				// back to the red_title resource colour.
				tvTag.setTextColor(Color.parseColor(tagsColor));
			} catch (Exception e1) {
				tvTag.setTextColor(getResources().getColor(R.color.red_title));
			}
			//item点击增加或减少关注
			switch (type) {
			case 0:
				tvTag.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeAttentionTags(tagsId,v);
						// This runs after the request call has checked the flag, which blocks
						// further taps until the response handler clears it.
						isLoading = true;
					}
				});
				mWordWrapAttention.addView(view);
				
				break;
			case 1:
				tvTag.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						addAttentionTags(tagsId,v);
						isLoading = true;
					}
				});
				mWordWrapOther.addView(view);
				
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Result code 202 means success here. isLoading is cleared before initData is called, because
	 * initData skips its request while the flag is set. The progress indicator is left open and is
	 * closed by the reload's handler.
	 */
	protected void addAttentionTags(String tagsId, View v) {
		if (!isLoading) {
			showProgress();
			HttpClientManager.postRequest(AttentionTabActivity.this, "addUserAttentionTags",
					new HttpClientHandler(
					new HttpHandlerMessageBaseEntity()) {
				@Override
				protected void handleMessage(HttpHandlerMessageBaseEntity message) {
					switch (message.getResultCode()) {
					case 202:
						isLoading = false;
						initData();
						break;
					default:
						closeProgress();
						isLoading = false;
						MessageDialog.show(AttentionTabActivity.this, message.getResultMsg());
					}
				}
			}, new String[] { "userId", userId, "tagsId", tagsId });
		}
	}

	/**
	 * This mirrors addAttentionTags but calls "removeUserAttentionTags" and treats result code 203
	 * as success.
	 */
	protected void removeAttentionTags(String tagsId, View v) {
		if (!isLoading) {
			showProgress();
			HttpClientManager.postRequest(AttentionTabActivity.this, "removeUserAttentionTags",
					new HttpClientHandler(
					new HttpHandlerMessageBaseEntity()) {
				@Override
				protected void handleMessage(HttpHandlerMessageBaseEntity message) {
					switch (message.getResultCode()) {
					case 203:
						isLoading = false;
						initData();
						break;
					default:
						// On failure the flag is cleared and the server message is shown, while
						// the labels already on screen stay unchanged.
						closeProgress();
						isLoading = false;
						MessageDialog.show(AttentionTabActivity.this, message.getResultMsg());
					}
				}
			}, new String[] { "userId", userId, "tagsId", tagsId });
		}
	}
}
