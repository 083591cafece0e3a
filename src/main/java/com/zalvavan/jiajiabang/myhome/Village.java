/*
 * Shows the same paged post list as Friends, fed by "getNeighbourCircleInfoNew", plus a header
 * line about the neighbourhood and a settings button that opens a web page. initData posts user_id
 * and nextCursor; the handler fills the header from the first entity through updateMessage, turns
 * each entity's lcdList JSON into TalkInfoListEntity rows, appends them and stores the next
 * cursor. onRefresh clears the rows and restarts at cursor 0, and onLoadMore continues from the
 * stored cursor. The static isLoad flag decides whether onResume refreshes; this class only ever
 * sets it to true, in onCreateView and getIntent.
 */
package com.zalvavan.jiajiabang.myhome;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.zalvavan.jiajiabang.main.fpWebViewActivity;
import com.zalvavan.jiajiabang.models.TitleUrlEntity;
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

public class Village extends BaseFragment implements XListView.IXListViewListener {

    private View baseView; // 基础视图
    /**
     * Starts as an empty string, so without a user the requests and the settings page get an empty
     * user id.
     */
    private String userId = "";

    private XListView lvMyHome_Village; // 邻里动态列表控件
    private ZainijListAdapter vAdapter; // 邻里动态列表数据绑定适配器
    /**
     * Cursor sent as "nextCursor"; 0 means first page, later the value from the last successful
     * reply.
     */
    private int nextCursor = 0; // 列表下一次加载开始页码
    private TextView home_chang_desc;
    /**
     * Static, so every Village instance shares it; it is public, so other classes can set it to
     * false and stop the next resume from reloading.
     */
    public static boolean isLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated only once and reused, then detached from any old parent below.
        if (null == baseView) {
            baseView = inflater.inflate(R.layout.fragment_myhome_village, container, false);
        }

        CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
        if (customApplication.user != null) {
            userId = customApplication.user.uid;
        }

        nextCursor = 0;
        initView();
        ViewGroup parent = (ViewGroup) baseView.getParent();
        if (null != parent) {
            parent.removeView(baseView);
        }
        // A new view always gets its first load on the following onResume.
        isLoad = true;
        return baseView;
    }

	@Override
	public void onResume() {
		// When isLoad is false, resuming keeps the current rows and cursor.
		if (isLoad)
		{
			onRefresh();
		}
		super.onResume();
	}

	private void initView() {
		lvMyHome_Village = (XListView) baseView
				.findViewById(R.id.lv_myhome_village);
		vAdapter = new ZainijListAdapter(getActivity(), userId);
		lvMyHome_Village.setAdapter(vAdapter);

        lvMyHome_Village.setXListViewListener(this);
        lvMyHome_Village.setPullLoadEnable(true);

        home_chang_desc = (TextView) baseView.findViewById(R.id.home_chang_desc);
        // The settings page URL carries the userId field as read at click time.
        baseView.findViewById(R.id.home_chang_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                TitleUrlEntity titleUrl=new TitleUrlEntity();
                titleUrl.setTitle("小区设置");
                String url="http://203.0.113.10/ibsApp/page/lifeCircle/llzx_gl.html?userId="+userId;
                titleUrl.setUrl(url);
                getIntent(titleUrl);
            }
        });
    }

    public void getIntent(TitleUrlEntity titleUrl) {
        Intent intent=new Intent(getActivity(), fpWebViewActivity.class);
        String cerrUrl = "";
        if(titleUrl.getUrl().startsWith("http://"))
            cerrUrl = titleUrl.getUrl();
        else
            cerrUrl = "http://203.0.113.10/ibsApp" + titleUrl.getUrl();
        intent.putExtra("url", cerrUrl);
        intent.putExtra("title", titleUrl.getTitle());
        intent.putExtra("flagType", "flagType");
        // The flag is set to "3" just before the check, so the check passes and "flag" is always
        // sent as "3".
        titleUrl.setFlag("3");
        if (titleUrl.getFlag()!=null && titleUrl.getFlag().length() > 0)//传递标记
        {
            intent.putExtra("flag", titleUrl.getFlag());
        }
		// Makes onResume reload the list when this fragment comes back from the web page.
		isLoad = true;
        startActivity(intent);
    }

    private void initData() {
        showProgress();
        HttpClientManager.postRequest(getActivity(), "getNeighbourCircleInfoNew",
                new HttpClientHandler(new TalkInfoEntity()) {
                    @SuppressWarnings("unchecked")
                    @Override
                    protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                        closeProgress();
                        stopLoading();
                        switch (message.getResultCode()) {
                            case 200:
                                List<Object> list = message.getData();
                                if (null != list) {
                                    List<Object> data = new ArrayList<Object>();
                                    // The header is filled from the first entity only, and it is
                                    // rewritten on every successful reply, load-more included.
                                    TalkInfoEntity e = (TalkInfoEntity) list.get(0);
                                    updateMessage(e.getName(), e.getCount());
                                    // The loop starts at 0 again, so the first entity's rows are
                                    // also parsed, not only its header values.
                                    for (int i = 0; i < list.size(); i++) {
                                        e = (TalkInfoEntity) list.get(i);
                                        String lcdList = e.getLcdList();
                                        // A JSONException stops parsing the rest of this entity's
                                        // rows, but rows already added stay and the next entity is
                                        // still parsed.
                                        try {
                                            JSONArray array = new JSONArray(lcdList);
                                            for (int j = 0; j < array.length(); j++) {

                                                TalkInfoListEntity t = new TalkInfoListEntity();
                                                JSONObject json = array.getJSONObject(j);
                                                t.setReplyCommentNumber(json.getString("replyCommentNumber"));
                                                t.setContent(json.getString("content"));
                                                String phone = json.getString("phone");
                                                String createTime = json.getString("createTime");
                                                // createTime is a nested JSON object string whose
                                                // "time" long becomes display text through
                                                // Utils.getStandardDate.
                                                JSONObject timejson = new JSONObject(createTime);
                                                long time = timejson.getLong("time");
                                                t.setPhone(phone);
                                                t.setCreateTime(Utils.getStandardDate(time));
                                                t.setFace(json.getString("face"));
                                                t.setLifeCircleId(json.getString("lifeCircleId"));
                                                t.setLikeNum(json.getString("likeNum"));
                                                t.setNickname(json.getString("nickname"));
                                                t.setType(json.getString("type"));
                                                t.setUserId(json.getString("userId"));
                                                String images = json.getString("list");
                                                if (images != null) {
                                                    JSONArray imagesArray = new JSONArray(images);
                                                    // Only one to three images are copied, in order; two
                                                    // entries fill imagename1 and imagename2, while zero
                                                    // or more than three leave all three unset.
                                                    if (imagesArray.length() == 1) {
                                                        t.setImagename1(imagesArray.getJSONObject(0).getString("imagename"));
                                                    } else if (imagesArray.length() == 2) {
                                                        t.setImagename1(imagesArray.getJSONObject(0).getString("imagename"));
                                                        t.setImagename2(imagesArray.getJSONObject(1).getString("imagename"));
                                                    } else if (imagesArray.length() == 3) {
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

                                    // Appends rather than replaces, so load-more extends the list;
                                    // onRefresh clears it first.
                                    vAdapter.dataSource.addAll(data);

                                    // The cursor only advances when data came back.
                                    nextCursor = message.getNextCursor();
                                }
                                vAdapter.notifyDataSetChanged();
                                break;
                            default:
                                // Any code other than 200 shows the server message; rows, header
                                // and cursor are left unchanged.
                                MessageDialog.show(getActivity(), message.getResultMsg());
                                break;
                        }
                    }

                }, new String[]{"user_id", userId, "nextCursor", nextCursor + ""});
    }

	/**
	 * An empty name or the text "null" gives the fixed no-neighbour message; otherwise the name
	 * and count are joined into one line, so name "A" with count "12" gives "A有 12位邻居".
	 */
	public void updateMessage(String name, String count) {
		String home_chang_info = "";
		if(name.equals("") || name.equals("null")){
			home_chang_info = "你还没有邻居";
		}else{
			home_chang_info = name+"有 "+count+"位邻居";
		}
		home_chang_desc.setText(home_chang_info);
	}

	@Override
    public void onRefresh() {
        // Old rows are removed and shown as gone before the request for page 0 is sent.
        vAdapter.dataSource.clear();
        vAdapter.notifyDataSetChanged();
        nextCursor = 0;
        initData();
    }

    @Override
    public void onLoadMore() {
        initData();
    }

    /**
     * Ends both the refresh and load-more indicators and stamps the label with the current time,
     * full date and medium time in the Chinese locale.
     */
    private void stopLoading() {
        lvMyHome_Village.stopRefresh();
        lvMyHome_Village.stopLoadMore();
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
                DateFormat.MEDIUM, Locale.CHINA);
        String strDate = df.format(new Date());
        lvMyHome_Village.setRefreshTime(strDate);
    }

}
