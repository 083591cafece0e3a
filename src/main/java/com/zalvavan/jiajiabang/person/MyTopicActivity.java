/*
 * Shows a searchable, pull-to-refresh list of interaction posts for the user whose id arrives in
 * the launching intent, paged from the server with a cursor. Typing in the search box triggers
 * onRefresh, which clears the list, resets the cursor and calls initData; a pull-up calls initData
 * again with the saved cursor, so results append. Each request is tagged with requestSeq, so only
 * the newest response updates the shared list, the cursor and the empty-state view. MyAdapter
 * binds rows from that list and opens the detail screen on tap, and stopLoading ends whichever
 * list indicator was running.
 */
package com.zalvavan.jiajiabang.person;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.bang.BangHuDongDetailActivity;
import com.zalvavan.jiajiabang.entity.MyTopicEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的话题列表
 */
public class MyTopicActivity extends ActionBarFragmentActivity  implements XListView.IXListViewListener{
	/**
	 * Read once from the intent extra "userId"; it is sent as the query's user and also passed
	 * unchanged to the detail screen.
	 */
	private String userId;
	/**
	 * Paging position sent with every request. onRefresh resets it to 0, and it is replaced only
	 * when a 200 response carries at least one item. An empty page therefore leaves it unchanged,
	 * and the next load-more asks for the same page again.
	 */
	private int nextCursor=0;
	/**
	 * Incremented for every request; only the response to the latest request is applied.
	 */
	private int requestSeq=0;
	private XListView mListView;
	private MyAdapter adapter;
	/**
	 * Accumulated items shared by initData, which appends to it, and MyAdapter, which reads it by
	 * position; onRefresh is the only place it is emptied.
	 */
	private List<Object> list=new ArrayList<Object>();
	private View noDataView;
	private EditText editText;
	private View netFailView;
	/**
	 * Static, so the last connectivity result is shared by every instance; initView applies the
	 * previous value to netFailView before judgeNet refreshes it.
	 */
	public static boolean isConnected=true;
	private View clearButton;
	private ImageView imgSearch;
	/**
	 * Trimmed search text, sent as the "title" parameter; an empty string means no filter.
	 */
	private String searchStr="";
	/**
	 * 搜索输入框文字改变监听
	 */
	private TextWatcher mTextWatcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			searchStr=s.toString().trim();
			if(!TextUtils.isEmpty(searchStr)&&searchStr.length()>0){
				imgSearch.setVisibility(View.GONE);
				clearButton.setVisibility(View.VISIBLE);
			}else{
				imgSearch.setVisibility(View.VISIBLE);
				clearButton.setVisibility(View.GONE);
			}
			// Every change, including the clear button's setText(""), restarts the query from the
			// first page. Rapid typing issues many requests, and requestSeq discards all but the
			// last response.
			onRefresh();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_morebang, 4);
		Intent intent=getIntent();
		userId=intent.getStringExtra("userId");
		title.setText("我的互动");
		initView();
		// The progress indicator stays up until the response to the latest request calls
		// closeProgress.
		showProgress();
		initData();
	}
	private void initView() {
		mListView=(XListView)findViewById(R.id.morebang_list);
		adapter=new MyAdapter();
		mListView.setAdapter(adapter);
		mListView.setXListViewListener(this);
		mListView.setPullLoadEnable(true);
		noDataView=findViewById(R.id.noDataView);
		editText=(EditText)findViewById(R.id.searchButton);//获得搜索输入框
		netFailView=findViewById(R.id.net_fail);//获得无网络提示界面
		netFailView.setVisibility(isConnected ? View.GONE: View.VISIBLE);
		clearButton=findViewById(R.id.clearButton);//获得清除按钮
		imgSearch=(ImageView)findViewById(R.id.img_search);//搜索图标
		judgeNet();//判断有无网络
		
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text also fires mTextWatcher, which reloads the unfiltered list.
				editText.setText("");//点击清除按钮清除文字
				//隐藏键盘
				View localView=getCurrentFocus();//获得点击或获得焦点的控件
				if(localView!=null){
					InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(localView.getWindowToken(), 2);
				}
			}
		});
		editText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {//监听键盘事件
				boolean flag=false;
				// Returning true consumes the Enter key release; the search itself runs from the
				// text watcher, not from this key.
				if(KeyEvent.KEYCODE_ENTER==keyCode&&event.getAction()==KeyEvent.ACTION_UP){//点击了回车键
					flag=true;
				}
				return flag;
			}
		});
		editText.addTextChangedListener(mTextWatcher);
	}
	/**
	 * 判断有无网络
	 */
	private void judgeNet(){
		ConnectivityManager manager=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo=manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo=manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// The device counts as online when either the mobile or the Wi-Fi network reports
		// connected; no other network type is checked. While offline the search box is hidden, so
		// no search can be typed.
		if((mobNetInfo!=null&&mobNetInfo.isConnected())||(wifiNetInfo!=null&&wifiNetInfo.isConnected())){//有网络
			isConnected=true;
			if(netFailView!=null){
				netFailView.setVisibility(View.GONE);
			}
			editText.setVisibility(View.VISIBLE);//显示输入框
		}else{//无网络
			isConnected=false;
			if(netFailView!=null){
				netFailView.setVisibility(View.VISIBLE);//显示无网络界面
			}
			editText.setVisibility(View.GONE);//隐藏输入框
		}
	}
	private void initData() {
		// The search box cannot take focus while a request is pending; it is re-enabled and
		// focused only when the latest response arrives.
		editText.setFocusable(false);
		// Capture this request's number. A later call bumps requestSeq, so a response carrying seq
		// 3 that arrives after requestSeq has reached 4 returns early, without touching the list,
		// the cursor or the progress state.
		final int seq=++requestSeq;
		HttpClientManager.postRequest(this,"getTribeInterActionByUserId", new HttpClientHandler(new MyTopicEntity()) {
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				if(seq!=requestSeq){
					return;
				}
				closeProgress();
				stopLoading();
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
				editText.requestFocus();
				switch(message.getResultCode()){
				case 200:
					List<Object> data=message.getData();
					if(data!=null&&data.size()>0){
						// Appends rather than replaces. After onRefresh the list is already empty,
						// so the same path serves both the first page and later load-more pages.
						list.addAll(data);
						nextCursor=message.getNextCursor();
					}
					// The empty-state view depends on the whole list, so an empty load-more page
					// after earlier results keeps it hidden.
					noDataView.setVisibility(list.size()==0 ? View.VISIBLE : View.GONE);
					adapter.notifyDataSetChanged();
					break;
					default:
						// Errors leave the list and cursor as they were.
						MessageDialog.show(MyTopicActivity.this, message.getResultMsg());
						break;
				}
			}
		}, new String[]{"userId",userId,"typeId","1","title",searchStr,"nextCursor",nextCursor+""});
	}
	@Override
	public void onRefresh() {
		list.clear();
		// Notify before the request so the old rows disappear at once, instead of staying until
		// the response arrives.
		adapter.notifyDataSetChanged();
		nextCursor=0;//重置光标
		initData();
	}
	@Override
	public void onLoadMore() {
		initData();
	}
	/**
	 * Binds rows straight from the shared list; getItem and getItemId both return the row
	 * position.
	 */
	class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return list.size();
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
			final MyTopicEntity data=(MyTopicEntity)list.get(position);
			Holder holder=null;
			if(convertView==null){
				holder=new Holder();
				convertView=LayoutInflater.from(MyTopicActivity.this).inflate(R.layout.bang_hudong_item_view, null);
				holder.face=(ImageView)convertView.findViewById(R.id.hudong_face);
				holder.ding=(ImageView)convertView.findViewById(R.id.hudong_ding);
				holder.time=(TextView)convertView.findViewById(R.id.hudong_time);
				holder.zan=(TextView)convertView.findViewById(R.id.hudong_zan);
				holder.title=(TextView)convertView.findViewById(R.id.hudong_title);
				holder.pinlun=(TextView)convertView.findViewById(R.id.hudong_pinglun);
				holder.jing=(Button)convertView.findViewById(R.id.hudong_jing);
				holder.shoucang=(Button)convertView.findViewById(R.id.shoucang);
				holder.jubao=(Button)convertView.findViewById(R.id.jubao);
				convertView.setTag(holder);
			}else{
				holder=(Holder)convertView.getTag();
			}
			final String face=data.getFace();
			// The default avatar is set before any async load, so a recycled row never keeps the
			// previous row's face while the new one loads or when the face is empty.
			Bitmap defalutFace =BitmapFactory.decodeResource(getResources(), R.drawable.bb_mrtx);//加载默认的
			holder.face.setImageBitmap(defalutFace);//设置显示图片
			if(!TextUtils.isEmpty(face)){//存在头像图片
				ImageLoader.getInstance().displayImage(Constants.getUserPhoto_xxx(face),holder.face,new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {//加载完成
						if(loadedImage!=null){
							((ImageView)view).setImageBitmap(loadedImage);
						}
					}
				});
			}
			String timeStr="";
			// The favourite and report buttons in the shared row layout are always hidden on this
			// screen.
			holder.shoucang.setVisibility(View.GONE);
			holder.jubao.setVisibility(View.GONE);
			try {
				// createTime holds a JSON object whose "time" field is a long; if it does not
				// parse, the row shows an empty time.
				JSONObject timejson=new JSONObject(data.getCreateTime());
				timeStr=Utils.getStandardDate(timejson.getLong("time"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			holder.pinlun.setText(data.getReplyNum());
			holder.time.setText(timeStr);
			final String title=data.getTopic();
			holder.zan.setText(data.getHitNum());
			holder.title.setText(title);
			String isTop=data.getIsTop();
			String isEssence=data.getIsEssence();
			final String hudongId=data.getPublishId();
			final String tarGetUId=data.getUserId();
			final String tribeId=data.getTribeId();
			// Only the exact string "1" shows the pinned marker. Null or any other value hides it,
			// which also resets recycled rows.
			if("1".equals(isTop)){
				holder.ding.setVisibility(View.VISIBLE);
			}else{
				holder.ding.setVisibility(View.GONE);
			}
			if("1".equals(isEssence)){
				holder.jing.setVisibility(View.VISIBLE);
			}else{
				holder.jing.setVisibility(View.GONE);
			}
			// The listener is replaced on every bind, so the captured ids match the row currently
			// shown rather than the one the view was created for.
			convertView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(MyTopicActivity.this,BangHuDongDetailActivity.class);
					intent.putExtra("hudongId", hudongId);
					intent.putExtra("userId", userId);
					intent.putExtra("tarGetUid",tarGetUId );
					intent.putExtra("tribeId", tribeId);
					intent.putExtra("titleContent", title);
					// typeId "1" matches the value sent in the list query.
					intent.putExtra("typeId", "1");
					startActivity(intent);
				}
			});
			return convertView;
		}
	}
	private class Holder{
		ImageView face;
		ImageView ding;
		TextView time;
		TextView zan;
		TextView title;
		TextView pinlun;
		Button jing;
		Button shoucang;
		Button jubao;
	}
	 /**
	  * Ends both the refresh and load-more indicators whichever one started the request, then
	  * stamps the header with the current time in the Chinese locale's full-date, medium-time
	  * format.
	  */
	 private void stopLoading() {
	        mListView.stopRefresh();
	   mListView.stopLoadMore();
	        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
	                DateFormat.MEDIUM, Locale.CHINA);
	        String strDate = df.format(new Date());
	        mListView.setRefreshTime(strDate);
	    }
}
