/*
 * Lets the user pick one tag from a grid and hands it back to the calling activity. onCreate reads
 * the preselected tag ids, the user id and an optional tribe id from the intent, then initData
 * requests either the user's tags or the tribe's tags and parses the returned JSON array into
 * Tags, marking those whose id is in tagsList. GridViewAdapter draws each tag in its own colour
 * and shows a mark on the selected one; tapping a cell makes it the only selection and replaces
 * the contents of tagsList. The action button stores the selection in shared preferences and
 * returns tagsList and tagName with RESULT_OK.
 */
package com.zalvavan.jiajiabang.bang;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.AttentionTabEntity;
import com.zalvavan.jiajiabang.entity.BangInfoEntity;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.NoScrollGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectHuDongTagsActivity extends ActionBarFragmentActivity{

	/**
	 * Backs the adapter; filled only inside the network callbacks.
	 */
	private ArrayList<Tags> datas;
	/**
	 * Comes from the "tags" extra and must be present, since saveTags and the parsers call methods
	 * on it; taps replace its contents and it is returned to the caller.
	 */
	private ArrayList<String> tagsList;
	private GridViewAdapter adapter;
	private NoScrollGridView gridView;
	private SharedPreferences shared;
	/**
	 * tagName keeps its default when no tag is chosen; if several preselected ids match, the last
	 * match parsed wins.
	 */
	private String tagName = "选择标签", userId, tribeId;
	private LayoutInflater inflater;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.bang_select_tags_layout, 4);
		shared = getSharedPreferences("aaa", Context.MODE_PRIVATE);
		tagsList = getIntent().getStringArrayListExtra("tags");
		userId = getIntent().getStringExtra("userId");
		tribeId = getIntent().getStringExtra("tribeId");
		datas = new ArrayList<SelectHuDongTagsActivity.Tags>();
		// The adapter and inflater are created before initView binds the adapter, because getView
		// needs the inflater.
		adapter = new GridViewAdapter();
		inflater = LayoutInflater.from(this);
		initView();
		initData();
		initListener();
		super.onCreate(savedInstanceState);
	}

	private void initView() {
		gridView = (NoScrollGridView) findViewById(R.id.tags_grid);
		action.setText("确定");
		title.setText("选择标签");
		action.setVisibility(View.VISIBLE);
		gridView.setAdapter(adapter);
	}

	private void initListener() {
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTags();
			}
		});
	}

	private void saveTags() {
		if(tagsList.isEmpty()){
			shared.edit().putString("tags","").commit();
		}else{
			// ArrayList.toString gives "[12, 7]" and the substring strips the brackets, storing
			// "12, 7".
			shared.edit().putString("tags",tagsList.toString().substring(1,tagsList.toString().length()-1)).commit();
		}
		Intent intent = new Intent(SelectHuDongTagsActivity.this,BangAddHuDongActivity.class);
		intent.putStringArrayListExtra("tags", tagsList);
		intent.putExtra("tagName", tagName);
		// Only the extras reach the caller through onActivityResult; the component named in the
		// intent plays no part in routing the result.
		setResult(RESULT_OK,intent);
		finish();
	}
	private void initData() {
		showProgress();
		// A missing tribe id selects the personal tag list; otherwise the tribe's list is fetched.
		if(tribeId == null){
			//获取个人标签
			HttpClientManager.postRequest(this, "getTagsByUserId", new HttpClientHandler(new AttentionTabEntity()) {
				
				@Override
				protected void handleMessage(HttpHandlerMessageBaseEntity message) {
					closeProgress();
					switch (message.getResultCode()) {
					case 200:
						// Takes the first data item as the container of the tag JSON.
						AttentionTabEntity object = (AttentionTabEntity) message.getData().get(0);
						try {
							//关注标签列表
							String attentionTabString = object.getAttentionList();
							// getString throws if a key is missing. That stops parsing, and tags
							// added so far are kept and shown.
							JSONArray attentionArray = new JSONArray(attentionTabString);
							for (int i = 0; i < attentionArray.length(); i++) {
								JSONObject json = attentionArray.getJSONObject(i);
								String tagsId = json.getString("tagsId");
								String tagsName = json.getString("tagsName");
								String tagsColor = json.getString("tagsColor");
								
								Tags tag = new Tags(); 
								tag.tagsId = tagsId;
								tag.tagsName = tagsName;
								tag.isSelect = false;
								tag.tagsColor = tagsColor;
								// Preselection compares ids, so a tag chosen earlier shows as
								// selected when the screen reopens.
								if(tagsList.contains(tagsId)){
									tag.isSelect = true;
									tagName = tag.tagsName;
								}
								datas.add(tag);
							}
							adapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
							adapter.notifyDataSetChanged();
						}
						break;
					default:
						MessageDialog.show(SelectHuDongTagsActivity.this, message.getResultMsg());
						break;
					}
					
				}
			}, new String[]{"userId",userId});
		}else{
			//获取群聊标签
			HttpClientManager.postRequest(this, "getTribeInfo", new HttpClientHandler(new BangInfoEntity()) {
				
				@Override
				protected void handleMessage(HttpHandlerMessageBaseEntity message) {
					closeProgress();
					switch (message.getResultCode()) {
					case 200:
						List<Object> list = message.getData();
						// A null list leaves the grid empty; the progress indicator is already
						// closed above.
						if(list != null){
							BangInfoEntity attr = (BangInfoEntity) list.get(0);
							//群聊标签列表
							String attentionList = attr.getTagsList();
							try {
								JSONArray array = new JSONArray(attentionList);
								for (int i = 0; i < array.length(); i++) {
									JSONObject json = array.getJSONObject(i);
									String tagsId = json.getString("tagsId");
									String tagsName = json.getString("tagsName");
									String tagsColor = json.getString("tagsColor");
									
									Tags tag = new Tags(); 
									tag.tagsId = tagsId;
									tag.tagsName = tagsName;
									tag.isSelect = false;
									tag.tagsColor = tagsColor;
									if(tagsList.contains(tagsId)){
										tag.isSelect = true;
										tagName = tag.tagsName;
									}
									datas.add(tag);
								}
								adapter.notifyDataSetChanged();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						break;
					default:
						MessageDialog.show(SelectHuDongTagsActivity.this, message.getResultMsg());
						break;
					}
					
				}
			}, new String[]{"shopId",tribeId,"userId", userId});
		}
	}


	/**
	 * Plain holder for one parsed tag; isSelect alone decides whether its mark is shown.
	 */
	private static class Tags{
		private String tagsId;
		private String tagsName;
		private String tagsColor;
		private boolean isSelect;
	}
	private class GridViewAdapter extends BaseAdapter{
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
			final Tags tags = datas.get(position);
			HolderView holder;
			// Recycled cells reuse the holder stored in the view tag, so findViewById runs only
			// once per cell.
			if(convertView == null){
				holder = new HolderView();
				convertView = inflater.inflate(R.layout.bang_select_tags_item_layout, null);
				holder.text = (TextView) convertView.findViewById(R.id.tags_item);
				holder.button = (ImageButton) convertView.findViewById(R.id.tags_select);
				convertView.setTag(holder);
			}else{
				holder = (HolderView) convertView.getTag();
			}
			// Color.parseColor accepts forms such as "#FF0000" and throws on any string it cannot
			// read, which would fail while drawing the grid.
			holder.text.setTextColor(Color.parseColor(tags.tagsColor));
			holder.text.setText("#"+tags.tagsName+"#");
			if(tags.isSelect){
				holder.button.setVisibility(View.VISIBLE);
			}else{
				holder.button.setVisibility(View.GONE);
			}
			// The listener is set again on every bind, so a recycled cell always acts on the tag
			// now shown in it.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Enforces a single selection: every flag is cleared, then only the tapped tag
					// is set, leaving tagsList with exactly one id.
					for (Tags tags : datas) {
						tags.isSelect = false;
					}
					tags.isSelect = true;
					tagsList.clear();
					tagsList.add(tags.tagsId);
					tagName = tags.tagsName;
					adapter.notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}
	/**
	 * Caches the two child views of a grid cell.
	 */
	private class HolderView{
		ImageButton button;
		TextView text;
	}
}
