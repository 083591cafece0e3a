/*
 * Sign-in screen for one tribe: it shows a reward summary, a paged list of sign-in records and a
 * button to sign in. userId comes from the application's user and tribeId from the intent. Records
 * come from "getSignInfoB" in pages keyed by nextCursor. Each successful load appends its rows and
 * stores the cursor the server returns; a pull refresh resets the cursor to 0 and clears the list,
 * and load-more reuses the stored cursor. A successful sign-in greys the button and triggers that
 * refresh.
 */
package com.zalvavan.jiajiabang.bang;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.BangQianDaoEntity;
import com.zalvavan.jiajiabang.entity.BangQianDaoTipEntity;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BangQianDaoActivity extends ActionBarFragmentActivity implements XListView.IXListViewListener{
	private String tribeId;
	private String userId;
	private XListView listView;
	private QianDaoAdapter adapter;
	private LayoutInflater inflater;
	private ArrayList<Object> datas;
	private TextView titleTip;
	private Button qiandaoButton;
	/**
	 * Flag from the summary response; the summary handler compares it with "false".
	 */
	private String flag;
	/**
	 * Cursor sent with the next getSignInfoB request; 0 asks for the first page.
	 */
	private int nextCursor=0;
	/**
	 * The adapter is created before initView, which attaches it to the list; then the summary and
	 * the first page of records are requested.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.bang_qiandao_layout, 4);
		title.setText("签到");
		tribeId=getIntent().getStringExtra("tribeId");
		CustomApplication customApplication=(CustomApplication) getApplication();
		userId=customApplication.user.uid;
		inflater=getLayoutInflater();
		datas=new ArrayList<Object>();
		adapter=new QianDaoAdapter();
		initView();
		initData();
		loadData();
		super.onCreate(savedInstanceState);
	}
	
	
	
	private void initView() {
		titleTip=(TextView) findViewById(R.id.title_tip);
		listView=(XListView) findViewById(R.id.list);
		// Enables pull-up load-more; this activity receives both onRefresh and onLoadMore.
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setAdapter(adapter);
		qiandaoButton=(Button) findViewById(R.id.qiandao);
		qiandaoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				qianDao();
			}
		});
	}

	/**
	 * Only code 200 is handled; any other result leaves the summary text and the button as they
	 * are, with no message.
	 */
	private void initData() {
		HttpClientManager.postRequest(this, "getSignInfoA", new HttpClientHandler(new BangQianDaoTipEntity()){

			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity msg) {
				switch (msg.getResultCode()) {
				case 200:
					List<Object> datas=msg.getData();
					if(datas!=null){
						BangQianDaoTipEntity d=(BangQianDaoTipEntity) datas.get(0);
						// Empty values or the literal "null" fall back to "0.0". For example,
						// signMoney "5" with an empty priceTotal gives "每签到1天，送帮币5枚，共发放帮币0.0枚！".
						String signMoney="0.0";
						String priceTotal="0.0";
						if(!TextUtils.isEmpty(d.getSignMoney())&&!"null".equals(d.getSignMoney()))
							signMoney=d.getSignMoney();
						if(!TextUtils.isEmpty(d.getPriceTotal())&&!"null".equals(d.getPriceTotal()))
							priceTotal=d.getPriceTotal();
						String info="每签到1天，送帮币"+signMoney+"枚，共发放帮币"+priceTotal+"枚！";
						flag=d.getFlag();
						titleTip.setText(info);
						// "false" means the user has already signed in today
						if("false".equals(flag)){
							qiandaoButton.setText("已签到");
							qiandaoButton.setBackgroundResource(R.drawable.shape_bg_gray);
						}
					}
					break;

				default:
					break;
				}
				
			}
			
		}, new String[]{"bangId",tribeId,"userId",userId});
	}



	private class HolderView{
		TextView time;	
		TextView tip;
	}
	
	private class QianDaoAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the entity; getView reads datas directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BangQianDaoEntity entity=(BangQianDaoEntity)datas.get(position);
			HolderView holder;
			// Recycled rows reuse the holder stored in their tag, while new rows inflate the
			// layout and store a fresh holder.
			if(convertView==null){
				holder=new HolderView();
				convertView=inflater.inflate(R.layout.bang_qiandao_item_layout, null);
				holder.time=(TextView) convertView.findViewById(R.id.content);
				holder.tip=(TextView) convertView.findViewById(R.id.bangbi);
				
				convertView.setTag(holder);
			}else{
				holder=(HolderView) convertView.getTag();
			}
			
			holder.time.setText(entity.getSignMessage()+" 签到");
			// The reward stays hidden unless signPrice parses to a positive int. "5" shows "+5帮币",
			// while "0", "2.5" or non-numeric text stays hidden. The text is still set either way.
			holder.tip.setVisibility(View.GONE);
			int sip=0;
			try {
				sip=Integer.parseInt(entity.getSignPrice());
			} catch (NumberFormatException e) {
			}
			if(sip>0)
				holder.tip.setVisibility(View.VISIBLE);
			holder.tip.setText("+"+entity.getSignPrice()+"帮币");
			return convertView;
		}
		
	}

	private void loadData() {
		showProgress("加载中..");
		HttpClientManager.postRequest(this, "getSignInfoB", new HttpClientHandler(new BangQianDaoEntity()){

			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity msg) {
				closeProgress();
				// Stops both the refresh and the load-more indicators whatever the result.
				stopLoading();
				switch (msg.getResultCode()) {
				case 200:
					List<Object> list=msg.getData();
					if(list!=null){
						// The cursor changes only when a non-null list arrives, so a failed load
						// keeps the old cursor and the next load-more asks for the same page.
						nextCursor=msg.getNextCursor();
						datas.addAll(list);
						adapter.notifyDataSetChanged();
					}
					break;

				default:
					MessageDialog.show(BangQianDaoActivity.this, msg.getResultMsg());
					break;
				}
				
			}
			
		}, new String[]{"bangId",tribeId,"userId",userId,"nextCursor",nextCursor+""});
	
	}
	
	
	private void qianDao() {
		showProgress("签到中..");
		HttpClientManager.postRequest(this, "bangSignIn", new HttpClientHandler(new BangQianDaoEntity()){

			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity msg) {
				closeProgress();
				switch (msg.getResultCode()) {
				// 20106 means the sign-in succeeded: the button greys and the list reloads from
				// the first page. 20108 means the user must follow the tribe first.
				case 20106:
					qiandaoButton.setText("已签到");
					qiandaoButton.setBackgroundResource(R.drawable.shape_bg_gray);
					onRefresh();
					break;
				case 20108:
					MessageDialog.show(BangQianDaoActivity.this, "请先关注帮！");
					break;
				default:
					MessageDialog.show(BangQianDaoActivity.this, msg.getResultMsg());
					break;
				}
				
			}
			
		}, new String[]{"bangId",tribeId,"userId",userId});
	}
	@Override
	public void onRefresh() {
		// Clears the list before the request, so it stays empty while loading; cursor 0 fetches
		// the first page.
		nextCursor=0;
		datas.clear();
		adapter.notifyDataSetChanged();
		 loadData();
	}

	@Override
	public void onLoadMore() {
		loadData();
	}
	
	private void stopLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// The refresh time is the full date and time in the Chinese locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.CHINA);
		String strDate = df.format(new Date());
		listView.setRefreshTime(strDate);
	}
}
