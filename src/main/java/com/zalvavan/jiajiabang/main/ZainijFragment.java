package com.zalvavan.jiajiabang.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.adapter.ZainijListAdapter;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.TalkInfoEntity;
import com.zalvavan.jiajiabang.entity.TalkInfoListEntity;
import com.zalvavan.jiajiabang.models.LiftCirclenumEntity;
import com.zalvavan.jiajiabang.models.TalkListEntity;
import com.zalvavan.jiajiabang.models.TitleUrlEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.Constants.CenterType;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社交里面家家帮
 * 
 */
public class ZainijFragment extends BaseFragment implements
		XListView.IXListViewListener {

	private View mBaseView;
	LinearLayout nodataLinearLayout;// 无数据
	XListView customListView;
	String userId;
	GridView imageGridView;
	ListView listView;
	HomeActivity activity;
	Button commButton_2;
	Button homeButton_1;
	Button cityButton_3;
	public int pageindex;
	TextView msgNumText1, msgNumText2, msgNumText3;
	LiftCirclenumEntity oldlentity;
	TextView home_chang_desc;
	String home_chang_info;
	private static String CENTER_TYPE = "CENTER_TYPE";
	Button home_chang_set;
	private ZainijListAdapter adapter;
	private int centerType = 1;

	View.OnClickListener clicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The tag is the Integer 1, 2 or 3 set in onCreateView; it is read back through
			// toString, so it must be set before any click arrives.
			int type = Integer.valueOf(((View) arg0).getTag().toString());
			// Kept here so onPause can persist the last chosen tab under CENTER_TYPE.
			centerType = type;
			switch (type) {
			case 1:
				Constants.centerType = CenterType.Family;
				home_chang_set.setBackgroundResource(R.drawable.but_bottom_1);

				homeButton_1.setBackgroundResource(R.drawable.homebutton_1_1);
				commButton_2.setBackgroundResource(R.drawable.commbutton_2_2);
				cityButton_3.setBackgroundResource(R.drawable.citybutton_3_2);
				oldlentity.family_num = 0;
				msgNumText1.setVisibility(View.GONE);
				break;
			case 2:
				Constants.centerType = CenterType.Near;
				home_chang_set.setBackgroundResource(R.drawable.but_bottom_2);
				homeButton_1.setBackgroundResource(R.drawable.homebutton_1_2);
				commButton_2.setBackgroundResource(R.drawable.commbutton_2_1);
				cityButton_3.setBackgroundResource(R.drawable.citybutton_3_2);
				oldlentity.community_num = 0;
				msgNumText2.setVisibility(View.GONE);
				break;
			case 3:
				Constants.centerType = CenterType.City;
				home_chang_set.setBackgroundResource(R.drawable.but_bottom_3);
				homeButton_1.setBackgroundResource(R.drawable.homebutton_1_2);
				commButton_2.setBackgroundResource(R.drawable.commbutton_2_2);
				cityButton_3.setBackgroundResource(R.drawable.citybutton_3_1);
				oldlentity.city_num = 0;
				msgNumText3.setVisibility(View.GONE);
				break;
			}

			// Save the zeroed counter for the tab just opened before checking the total, so the
			// stored value and the badge agree.
			activity.sqlhelp.updateLiftCirclenum(oldlentity);
			// The badge on tab 3 of the home activity is cleared only when all three unread counts
			// are zero; opening one tab while another still has messages leaves it showing.
			if ((oldlentity.community_num + oldlentity.city_num
					+ oldlentity.family_num) == 0) {
				activity.updateTabMsg(3, 0);
			}
			// Start again from the first page with an empty list; without the clear, the new tab's
			// posts would be appended to the previous tab's.
			pageindex = 0;
			adapter.dataSource.clear();
			// Each tab switch registers a new listener on the settings button, replacing the
			// previous one.
			initSetting();
			getDataList();

		}
	};
	List<TalkListEntity> mList = new ArrayList<TalkListEntity>();
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * 更新小区或家庭或城市的头部信息
	 * 
	 * @param name
	 * @param count
	 */
	public void updateMessage(String name, String count) {
		switch (Constants.centerType) {
		case Family:
			home_chang_info = ("我有" + count + "位家人");
			home_chang_desc.setText(home_chang_info);
			break;
		case Near:
			// An empty name or the literal text "null" means no community is chosen yet, and the
			// shared flag is set so other screens know.
			if (!name.equals("") && !name.equals("null")) {
				home_chang_info = name + "有 " + count + "位邻居";
				Constants.isSelect_cityOrcommi = false;
			} else {
				home_chang_info = "你还没有邻居";
				Constants.isSelect_cityOrcommi = true;
			}
			home_chang_desc.setText(home_chang_info);
			break;
		case City:
			// Same rule as the community case, applied to the city name.
			if (!name.equals("") && !name.equals("null")) {
				home_chang_info = name + "有 " + count + "位同城好友";
				Constants.isSelect_cityOrcommi = false;
			} else {
				home_chang_info = "你还没有选择城市";
				Constants.isSelect_cityOrcommi = true;
			}
			home_chang_desc.setText(home_chang_info);
			break;

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mBaseView = inflater.inflate(R.layout.fragment_constact_father, null);
		findView();
		userId = ((CustomApplication) getActivity().getApplication()).user.uid;
		activity = (HomeActivity) getActivity();
		oldlentity = activity.sqlhelp.findLiftCirclenum(userId);
		adapter = new ZainijListAdapter(getActivity(), userId);
		customListView.setAdapter(adapter);
		customListView.setPullLoadEnable(true);
		customListView.setXListViewListener(this);
		if (oldlentity.family_num > 0) {
			msgNumText1.setVisibility(View.VISIBLE);
			msgNumText1.setText(oldlentity.family_num + "");
		}
		if (oldlentity.community_num > 0) {
			msgNumText2.setVisibility(View.VISIBLE);
			msgNumText2.setText(oldlentity.community_num + "");
		}
		if (oldlentity.city_num > 0) {
			msgNumText3.setVisibility(View.VISIBLE);
			msgNumText3.setText(oldlentity.city_num + "");
		}
		homeButton_1.setOnClickListener(clicklistener);
		homeButton_1.setTag(1);
		commButton_2.setOnClickListener(clicklistener);
		commButton_2.setTag(2);
		cityButton_3.setOnClickListener(clicklistener);
		cityButton_3.setTag(3);
		super.getSharedPreferences();
		// A stored 0 means no saved choice, and Constants.centerType keeps whatever value it
		// already holds.
		int type = sharedPreferences.getInt(CENTER_TYPE, 0);
		if (type > 0) {
			if (type == 1) {
				Constants.centerType = CenterType.Family;
			} else if (type == 2) {
				Constants.centerType = CenterType.Near;
			} else if (type == 3) {
				Constants.centerType = CenterType.City;
			}
		}
		return mBaseView;
	}

	private void findView() {
		customListView = (XListView) mBaseView.findViewById(R.id.lv_talk_home);
		homeButton_1 = (Button) mBaseView.findViewById(R.id.btn_home1);
		cityButton_3 = (Button) mBaseView.findViewById(R.id.btn_city1);
		commButton_2 = (Button) mBaseView.findViewById(R.id.btn_common1);
		msgNumText1 = (TextView) mBaseView.findViewById(R.id.mes_num1);
		msgNumText2 = (TextView) mBaseView.findViewById(R.id.mes_num2);
		msgNumText3 = (TextView) mBaseView.findViewById(R.id.mes_num3);

		home_chang_set = (Button) mBaseView.findViewById(R.id.home_chang_set);
		home_chang_desc = (TextView) mBaseView
				.findViewById(R.id.home_chang_desc);
	}

	private void initSetting() {
		home_chang_set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				initSwitch();
			}

		});
	}

	public void initSwitch() {
		switch (Constants.centerType) {
		case Family:
			Intent intent = new Intent(getActivity(),
					JialirenArchiveFragment.class);
			startActivity(intent);
			break;
		case Near:
			home_chang_set.setBackgroundResource(R.drawable.but_bottom_2);
			TitleUrlEntity titleUrlnear = new TitleUrlEntity();
			titleUrlnear.setTitle("设置小区");
			titleUrlnear
					.setUrl("http://203.0.113.10/ibsApp/page/lifeCircle/llzx_gl.html");
			getIntent(titleUrlnear);
			// The host activity is closed after the settings page is opened.
			getActivity().finish();
			break;
		case City:
			home_chang_set.setBackgroundResource(R.drawable.but_bottom_3);
			TitleUrlEntity titleUrlcity = new TitleUrlEntity();
			titleUrlcity.setTitle("设置城市");
			titleUrlcity
					.setUrl("http://203.0.113.10/ibsApp/page/lifeCircle/cszx_gl.html");
			getIntent(titleUrlcity);
			getActivity().finish();
			break;

		}
	}

	public void getIntent(TitleUrlEntity myitem) {
		Intent i = new Intent(getActivity(), fpWebViewActivity.class);
		String stringURL = "";
		if (myitem.getUrl().startsWith("http://")) {
			stringURL = myitem.getUrl();
		} else {
			stringURL = "http://203.0.113.10/ibsApp" + myitem.getUrl();
		}

		i.putExtra("url", stringURL); // 传递过去web地址
		i.putExtra("title", myitem.getTitle()); // 传递过去标题
		i.putExtra("flagType", "flagType");
		// The flag is always "3" at this point, so the check below always passes.
		myitem.setFlag("3");
		if (myitem.getFlag() != null && myitem.getFlag().length() > 0) {
			i.putExtra("flag", myitem.getFlag());
		}
		startActivity(i);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-clicking the current tab runs the full switch path, so each resume resets paging and
		// reloads the first page.
		switch (Constants.centerType) {
		case Family:
			homeButton_1.performClick();
			break;
		case Near:
			commButton_2.performClick();
			break;
		case City:
			cityButton_3.performClick();
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// commit writes synchronously, so the saved tab is on disk before the fragment is paused.
		sharedPreferences.edit().putInt(CENTER_TYPE, centerType).commit();
	}

	/**
	 * 获取动态列表
	 */
	private void getDataList() {
		// The progress dialog is closed at the start of every response, success or error.
		showProgress();
		String cerType = "";
		switch (Constants.centerType) {
		case Family:
			cerType = "getFamilyCircleInfoNew";
			break;
		case Near:
			cerType = "getNeighbourCircleInfoNew";
			break;
		case City:
			cerType = "getCityCircleInfoNew";
			break;
		default:
			cerType = "getFamilyCircleInfoNew";
			break;
		}
		HttpClientManager.postRequest(getActivity(), cerType,
				new HttpClientHandler(new TalkInfoEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						closeProgress();
						stopLoading();
						switch (message.getResultCode()) {
						case 200:
							List<Object> talks = message.getData();
							if (talks == null) {
								return;
							}
							// The cursor returned by the server is sent back as nextCursor on the
							// next load-more; refresh and tab switches reset it to 0.
							pageindex = message.getNextCursor();
							// The header text comes from the name and count on the first returned
							// item only.
							if (!talks.isEmpty()) {
								TalkInfoEntity entity2 = (TalkInfoEntity) talks.get(0);
								updateMessage(entity2.getName(), entity2.getCount());
							}
							List<Object> list = new ArrayList<Object>();
							for (int i = 0; i < talks.size(); i++) {
								TalkInfoEntity mmEntity = (TalkInfoEntity) talks.get(i);
								String mlist = mmEntity.getLcdList();
								try {
									// Each item carries its posts as a JSON array string; a
									// JSONException drops the rest of that item's posts but keeps
									// those already parsed and the other items.
									JSONArray jsonArray=new JSONArray(mlist);
									for(int j=0;j<jsonArray.length();j++){
										TalkInfoListEntity entity1=new TalkInfoListEntity();
										JSONObject json1=jsonArray.getJSONObject(j);
										String content=json1.getString("content");
										entity1.setContent(content);
										String phone=json1.getString("phone");
										String createTime=json1.getString("createTime");
										// createTime is itself a JSON object string whose "time"
										// field holds the timestamp as a long.
										JSONObject TimeOj=new JSONObject(createTime);
										long time=TimeOj.getLong("time");
										entity1.setPhone(phone);
										entity1.setCreateTime(Utils.getStandardDate(time));
										entity1.setFace(json1.getString("face"));
										entity1.setLifeCircleId(json1.getString("lifeCircleId"));
										entity1.setLikeNum(json1.getString("likeNum"));
										entity1.setNickname(json1.getString("nickname"));
										entity1.setType(json1.getString("type"));
										entity1.setUserId(json1.getString("userId"));
										String imagesStr=json1.getString("list");
										if(imagesStr!=null){
											JSONArray imagesArray=new JSONArray(imagesStr);
											// Only arrays of exactly one, two or three images fill
											// the image names; any other length leaves all three
											// unset.
											if(imagesArray.length()==1){
												entity1.setImagename1(imagesArray.getJSONObject(0).getString("imagename"));
											}else if(imagesArray.length()==2){
												entity1.setImagename1(imagesArray.getJSONObject(0).getString("imagename"));
												entity1.setImagename2(imagesArray.getJSONObject(1).getString("imagename"));
											}else if(imagesArray.length()==3){
												entity1.setImagename1(imagesArray.getJSONObject(0).getString("imagename"));
												entity1.setImagename2(imagesArray.getJSONObject(1).getString("imagename"));
												entity1.setImagename3(imagesArray.getJSONObject(2).getString("imagename"));
											}
										}
										list.add(entity1);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							adapter.dataSource.addAll(list);
							adapter.notifyDataSetChanged();
							pageindex = message.getNextCursor();
							break;
						default:
							MessageDialog.show(getActivity(),
									message.getResultMsg());
							break;
						}
					}
				}, "user_id", userId, "nextCursor", pageindex + "");
	}

	@Override
	public void onRefresh() {
		adapter.dataSource.clear();
		adapter.notifyDataSetChanged();
		pageindex = 0;
		getDataList();
	}

	@Override
	public void onLoadMore() {
		getDataList();
	}

	private void noData() {
		customListView.noData();
	}

	/**
	 * Both the refresh and the load-more indicators are stopped, whichever one started the
	 * request.
	 */
	private void stopLoading() {
		customListView.stopRefresh();
		customListView.stopLoadMore();
		// 设置最新刷新时间
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.FULL, Locale.CHINA);
		String strDate = df.format(new Date());
		customListView.setRefreshTime(strDate);
	}

}
