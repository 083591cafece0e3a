/*
 * Shows a paged list of posts fetched with the "getFriendsCircleNew" request for the current user.
 * onRefresh empties the adapter, resets the cursor to 0 and calls initData, while onLoadMore calls
 * initData with the cursor kept from the last reply. initData posts user_id and nextCursor, and
 * its handler turns each returned entity's JSON lcdList into TalkInfoListEntity rows, appends them
 * to the adapter and stores the server's next cursor. onResume always calls onRefresh, so each
 * return to this fragment reloads from the first page.
 */
package com.zalvavan.jiajiabang.myhome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.adapter.ZainijListAdapter;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.TalkInfoEntity;
import com.zalvavan.jiajiabang.entity.TalkInfoListEntity;
import com.zalvavan.jiajiabang.utils.Utils;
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

public class Friends extends BaseFragment implements XListView.IXListViewListener {
	
	/**
	 * Kept across onCreateView calls so the same inflated hierarchy is reused when the pager asks
	 * for the view again.
	 */
	private View baseView; // 基础视图
	/**
	 * Stays null when the application has no user, and that null is what initView and initData
	 * pass on.
	 */
	private String userId;
	
	private XListView lvFriends; // 动态列表控件
	private ZainijListAdapter fAdapter; // 动态列表数据绑定适配器
	/**
	 * Sent as the "nextCursor" parameter; 0 asks for the first page, and after each successful
	 * reply it holds the value the server returned.
	 */
	private int nextCursor; // 列表下一次加载开始页码
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (null == baseView) {
			baseView = inflater.inflate(R.layout.fragment_myhome_friends, container, false);
		}
		
		CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
		if(customApplication.user != null){
			userId = customApplication.user.uid;
		}
		
		// A newly created view starts paging from the first page.
		nextCursor = 0;
        initView();
        // Detaches the cached view from any earlier parent, because a view that still has a parent
        // cannot be added to a new container.
        ViewGroup parent = (ViewGroup) baseView.getParent();
        if (null != parent) {
        	parent.removeView(baseView);
        }
		return baseView;
	}

	@Override
	public void onResume() {
		// The refresh is started before super.onResume, on every resume.
		onRefresh();
		super.onResume();
	}
	
	private void initData() {
		
		showProgress();
		HttpClientManager.postRequest(getActivity(), "getFriendsCircleNew", new HttpClientHandler(new TalkInfoEntity()) {
			@SuppressWarnings("unchecked")
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				// Spinner and pull indicators are stopped before the result code is checked, so
				// they end on success and on error alike.
				closeProgress();
				stopLoading();
				switch (message.getResultCode()) {
				case 200:
					// The cast below relies on every element being a TalkInfoEntity, the type
					// given to the handler.
					List<Object> list = message.getData();
					if (null != list) {
						List<Object> data=new ArrayList<Object>();
						TalkInfoEntity e;
						for(int i = 0 ; i < list.size(); i++){
							 e = (TalkInfoEntity) list.get(i);
							 String lcdList = e.getLcdList();
							 // A JSONException stops parsing the rest of this entity's lcdList,
							 // but rows already added for it stay in data and the next entity is
							 // still parsed.
							 try {
								 JSONArray array=new JSONArray(lcdList);
							     for(int j = 0 ; j < array.length(); j++){
							    	 
							    	 TalkInfoListEntity t = new TalkInfoListEntity();
							    	 JSONObject json = array.getJSONObject(j);
							    	 t.setReplyCommentNumber(json.getString("replyCommentNumber"));
							    	 t.setContent(json.getString("content"));
							    	 String phone = json.getString("phone");
							    	 String createTime = json.getString("createTime");
							    	 // createTime is itself a JSON object string; its "time" field
							    	 // is a long that Utils.getStandardDate turns into display
							    	 // text.
							    	 JSONObject timejson=new JSONObject(createTime);
							    	 long time=timejson.getLong("time");
							    	 t.setPhone(phone);
							    	 t.setCreateTime(Utils.getStandardDate(time));
							    	 t.setFace(json.getString("face"));
							    	 t.setLifeCircleId(json.getString("lifeCircleId"));
							    	 t.setLikeNum(json.getString("likeNum"));
							    	 t.setNickname(json.getString("nickname"));
							    	 t.setType(json.getString("type"));
							    	 t.setUserId(json.getString("userId"));
							    	 String images = json.getString("list");
							    	 if(images != null){
							    		 JSONArray imagesArray = new JSONArray(images);
							    		 // Only one to three images are copied, in order; for
							    		 // example two entries fill imagename1 and imagename2,
							    		 // while zero or four or more leave all three unset.
							    		 if(imagesArray.length() == 1){
							    			 t.setImagename1(imagesArray.getJSONObject(0).getString("imagename"));
							    		 }else if(imagesArray.length() == 2){
							    			 t.setImagename1(imagesArray.getJSONObject(0).getString("imagename"));
							    			 t.setImagename2(imagesArray.getJSONObject(1).getString("imagename"));
							    		 }else if(imagesArray.length() == 3){
							    			 t.setImagename1(imagesArray.getJSONObject(0).getString("imagename"));
							    			 t.setImagename2(imagesArray.getJSONObject(1).getString("imagename"));
							    			 t.setImagename3(imagesArray.getJSONObject(2).getString("imagename"));
							    		 }
							    	 }
							    	 data.add(t);
							     }
							 } catch (JSONException e1) {
								 e1.printStackTrace();
							 }
						}
						
						// Rows are appended rather than replacing the list, so load-more extends
						// it; onRefresh clears it beforehand.
						fAdapter.dataSource.addAll(data);
						// The cursor only advances when data came back, so a null list leaves the
						// next request on the same cursor.
						nextCursor = message.getNextCursor();
					}
					fAdapter.notifyDataSetChanged();
					break;
				default:
					// Any code other than 200 shows the server message; the rows and the cursor
					// stay as they were.
					MessageDialog.show(getActivity(), message.getResultMsg());
					break;
				}
			}
		
		}, new String[]{"user_id", userId, "nextCursor", nextCursor + ""});
	}
	
	private void initView() {
		lvFriends = (XListView) baseView.findViewById(R.id.lv_myhome_friends);
		// The adapter gets the userId captured in onCreateView, which is why initView runs after
		// that assignment.
		fAdapter = new ZainijListAdapter(getActivity(),userId);
		lvFriends.setAdapter(fAdapter);
		
		lvFriends.setXListViewListener(this);
		// Enables the pull-up gesture that calls onLoadMore.
		lvFriends.setPullLoadEnable(true);
	}

	@Override
	public void onRefresh() {
		// The old rows are cleared and shown as gone before the new request is sent.
		fAdapter.dataSource.clear();
		fAdapter.notifyDataSetChanged();
		nextCursor = 0;
		initData();
	}

	@Override
	public void onLoadMore() {
		initData();
	}
	
    private void stopLoading() {
        lvFriends.stopRefresh();
        lvFriends.stopLoadMore();
        // The refresh-time label uses a full date, medium time and the Chinese locale.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
                DateFormat.MEDIUM, Locale.CHINA);
        String strDate = df.format(new Date());
        lvFriends.setRefreshTime(strDate);
    }
	
}
