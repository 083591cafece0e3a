/*
 * Shows a household ledger home screen. After the view is created, it binds the summary widgets,
 * fetches the summary entity from the server, and fills in day, week, month and year totals plus a
 * budget indicator. Taps on the budget area, the add button and each period row open other screens
 * for a result, and a RESULT_OK back from any of those request codes triggers a silent refetch.
 * The fetched entity is kept in a field shared by the click handler, which passes the budget on,
 * and by setData, which also parses the day's date into the year, month and day fields that later
 * clicks send. A help overlay is shown only on the first visit, tracked in shared preferences.
 */
package com.zalvavan.jiajiabang.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.housekeeper.AddBillActivity;
import com.zalvavan.jiajiabang.housekeeper.BillDetailActivity;
import com.zalvavan.jiajiabang.housekeeper.SetBudgetActivity;
import com.zalvavan.jiajiabang.housekeeper.YearBillDetailActivity;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.models.HouseKeeperEntity;

public class HouseKeeperFragment extends BaseFragment implements View.OnClickListener{

	TextView incomeText,expendText;
	TextView budgetRemainderText;
	TextView dayDatelineText,dayGetText,dayPayText;
	TextView weekDatelineText,weekGetText,weekPayText;
	TextView monthDatelineText,monthGetText,monthPayText;
	TextView yearDatelineText,yearGetText,yearPayText;
	ImageView indicateImgView;
	TextView indicateText;
	RelativeLayout container;
	/**
	 * Last server response; it is null until the first fetch succeeds, so a budget click before
	 * then sends no current budget.
	 */
	HouseKeeperEntity data;
	/**
	 * Parsed from the day dateline in setData and 0 until such a dateline has been parsed; they
	 * are sent with the today and month detail requests.
	 */
	int year,month,day;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_housekeeper, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initView must run before the request, because the response callback calls setData, which
		// writes to the views bound there.
		initView();
		doRequestData(true);
		
		// The flag is stored before the dialog appears, so the help overlay is shown only the
		// first time this view is created with an unset preference.
		SharedPreferences sp = getActivity().getSharedPreferences("help", Context.MODE_PRIVATE);
		boolean showHelp = sp.getBoolean("houseKeeper", false);
		if (!showHelp) {
			sp.edit().putBoolean("houseKeeper", true).commit();
			final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.housekeeper_help_dialog);
			// Tapping anywhere on the translucent overlay's root closes it.
			dialog.findViewById(R.id.rootView).setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The container and the remaining-budget text both open budget setup with request 2007;
		// the current budget is passed only once data has loaded.
		case R.id.container:
		case R.id.budgetRemainder://预算 
			Intent intent = new Intent(getActivity(),SetBudgetActivity.class);
			if(data != null){
				intent.putExtra("CURRENT_BUDGET", data.budget);
			}
			startActivityForResult(intent,2007);
			break;
		case R.id.addBillBtn://添加记录 
			intent = new Intent(getActivity(),AddBillActivity.class);
			intent.putExtra("FROM_WHERE_INTO_ADD_BILL",2008);
			startActivityForResult(intent, 2008);
			break;
		// Today's details get the parsed year, month and day, the week view sends only its mode,
		// and the month view sends year and month; all three share request code 2009.
		case R.id.today_layout://今日记录 
			intent = new Intent(getActivity(),BillDetailActivity.class);
			intent.putExtra("FROM_WHERE_INTO_BILL_DETAIL", 2010);
			intent.putExtra("year", year);
			intent.putExtra("month", month);
			intent.putExtra("day", day);
			startActivityForResult(intent,2009);
			break;
		case R.id.week_layout://本周记录 
			intent = new Intent(getActivity(),BillDetailActivity.class);
			intent.putExtra("FROM_WHERE_INTO_BILL_DETAIL", 2011);
			startActivityForResult(intent,2009);
			break;
		case R.id.month_layout://本月记录 
			intent = new Intent(getActivity(),BillDetailActivity.class);
			intent.putExtra("FROM_WHERE_INTO_BILL_DETAIL", 2012);
			intent.putExtra("year", year);
			intent.putExtra("month", month);
			startActivityForResult(intent,2009);
			break;
		case R.id.year_layout:  //一年概览
			intent = new Intent(getActivity(),YearBillDetailActivity.class);
			startActivityForResult(intent,2016);
			break;
		}
		
	}
	
	/**
	 * bShowProgress is true only for the first load; refetches after returning from child screens
	 * pass false, so they neither show nor close the spinner.
	 */
	private void doRequestData(final boolean bShowProgress) {
		if(bShowProgress){
			showProgress(R.string.loading);
		}
		CommunityHttpClient.indexinfo(getActivity(), new CommunityHttpResponseHandler<HouseKeeperEntity>() {

			@Override
			public void onSuccess(HouseKeeperEntity response) {
				if(bShowProgress){
					closeProgress();
				}
				// The response is stored even when the view is gone, but setData runs only while
				// the view exists because it looks views up through getView.
				data = response;
				if(getView() != null){
					setData();
				}
			}

			@Override
			public void onFailure(ErrorEntity errorInfo) {
				if(bShowProgress){
					closeProgress();
				}
				// A detached fragment has no activity to show a toast or reach the application
				// through, so the failure goes no further.
				if(getActivity() == null){
					return;
				}
				Toast.makeText(getActivity(), errorInfo.errMsg, Toast.LENGTH_LONG).show();
				// On error code 000001 the application's invalidUser is called with this activity
				// after the message is shown.
				if (errorInfo.errCode.equals("000001")) {
					CustomApplication application = (CustomApplication) getActivity().getApplication();
					application.invalidUser(getActivity());
				}
			}
			@Override
			public void onFailure(Object errorInfo) {
				if(bShowProgress){
					closeProgress();
				}
			}
		});
	}	
	
	private void initView() {
		// container is both a click target here and a field bound below for background changes.
		getView().findViewById(R.id.container).setOnClickListener(this);
		getView().findViewById(R.id.addBillBtn).setOnClickListener(this);
		
		incomeText = (TextView) getView().findViewById(R.id.income);
		expendText = (TextView) getView().findViewById(R.id.expend);
		budgetRemainderText = (TextView) getView().findViewById(R.id.budgetRemainder);
		dayDatelineText = (TextView) getView().findViewById(R.id.dayDateline);
		dayGetText = (TextView) getView().findViewById(R.id.dayGet);
		dayPayText = (TextView) getView().findViewById(R.id.dayPay);
		weekDatelineText = (TextView) getView().findViewById(R.id.weekDateline);
		weekGetText = (TextView) getView().findViewById(R.id.weekGet);
		weekPayText = (TextView) getView().findViewById(R.id.weekPay);
		monthDatelineText = (TextView) getView().findViewById(R.id.monthDateline);
		monthGetText = (TextView) getView().findViewById(R.id.monthGet);
		monthPayText = (TextView) getView().findViewById(R.id.monthPay);
		yearDatelineText = (TextView) getView().findViewById(R.id.yearDateline);
		yearGetText = (TextView) getView().findViewById(R.id.yearGet);
		yearPayText = (TextView) getView().findViewById(R.id.yearPay);
		indicateImgView = (ImageView) getView().findViewById(R.id.indicateImg);
		indicateText = (TextView) getView().findViewById(R.id.indicateText);
		container = (RelativeLayout) getView().findViewById(R.id.container);

		getView().findViewById(R.id.today_layout).setOnClickListener(this);
		getView().findViewById(R.id.week_layout).setOnClickListener(this);
		getView().findViewById(R.id.month_layout).setOnClickListener(this);
		getView().findViewById(R.id.year_layout).setOnClickListener(this);
		budgetRemainderText.setOnClickListener(this);
		
	}
	
	private void setData(){
		if(data != null){
			if(!TextUtils.isEmpty(data.dayDateline)){
				dayDatelineText.setText(data.dayDateline);
				TextView yearText = (TextView) getView().findViewById(R.id.year);
				TextView monthText = (TextView) getView().findViewById(R.id.month);
				
				//日期格式为 yyyy年MM月dd日
				int index = data.dayDateline.indexOf("年");
				// The year is the text before 年, the month the text between 年 and 月, and the day
				// the text between 月 and 日; each step runs only if the earlier marker was found,
				// and Integer.valueOf throws on any non-digit text in a part.
				if(index != -1){
					String yearStr = data.dayDateline.substring(0,index);
					year = Integer.valueOf(yearStr);
					// The year label gets a leading slash, while the month label shows the month
					// text as parsed, so 05 stays 05 on screen but becomes 5 in the month field.
					yearText.setText("/"+yearStr);
					
					int index2 = data.dayDateline.indexOf("月");
					if(index2 != -1){
						String monthStr = data.dayDateline.substring(index+1,index2);
						month = Integer.valueOf(monthStr);
						monthText.setText(monthStr);
						
						int index3 = data.dayDateline.indexOf("日");
						if(index3 != -1){
							String dayStr = data.dayDateline.substring(index2+1,index3);
							day = Integer.valueOf(dayStr);
						}
					}
				}
			}
			if(!TextUtils.isEmpty(data.weekDateline)) weekDatelineText.setText(data.weekDateline);
			if(!TextUtils.isEmpty(data.monthDateline)){
				monthDatelineText.setText(data.monthDateline);
			}
			
			if(!TextUtils.isEmpty(data.yearDateline)){
				yearDatelineText.setText(data.yearDateline);
			}
			
			// Pay amounts are prefixed with minus and income with plus; the header income and
			// expense figures repeat the month totals without signs.
			dayPayText.setText("-"+data.dayPay);
			dayGetText.setText("+"+data.dayGet);
			
			weekPayText.setText("-"+data.weekPay);
			weekGetText.setText("+"+data.weekGet);
			
			monthPayText.setText("-"+data.monthPay);
			monthGetText.setText("+"+data.monthGet);
			
			incomeText.setText(data.monthGet+"");
			expendText.setText(data.monthPay+"");
			budgetRemainderText.setText(data.budget_over+"");
			
			yearPayText.setText("-"+data.yearPay);
			yearGetText.setText("+"+data.yearGet);
			
			// Runs last so the indicator reflects the budget fields of the same response.
			modifyBalanceIndicate();
		}
	}
	
	/**
	 * 修改理家指数小图标 
	 */
	private void modifyBalanceIndicate() {
		// Both values are text that may carry comma grouping; for example, 1,200.50 becomes
		// 1200.50 before Double.valueOf.
		String budgetStr = data.budget;
		String budgetOverStr = data.budget_over;
		
		String newBudgetStr = budgetStr.replaceAll(",", "");
		String newBudgetOverStr = budgetOverStr.replaceAll(",", "");
		
		double bugetOver = Double.valueOf(newBudgetOverStr);
		double budget = Double.valueOf(newBudgetStr);
		if (bugetOver > 0) {// 正常，图示高度按当月剩余/总预算计算
			int height = getResources().getDimensionPixelSize(R.dimen.dp110);
			// Height scales by remaining over budget: with 300 left of 1200 and a dp110 size of,
			// say, 330 px, 0.25 × 330 truncates to 82 px; a remainder larger than the budget makes
			// the bar taller than the full size.
			final int curHeight = (int) ((bugetOver / budget) * height);
			ViewGroup.LayoutParams params = indicateImgView.getLayoutParams();
			assert(params != null);
			params.height = curHeight;
			indicateImgView.setVisibility(View.VISIBLE);
			indicateText.setVisibility(View.GONE);
			indicateImgView.setLayoutParams(params);
			indicateImgView.setBackgroundResource(R.drawable.gj_zhengchangyue);
			container.setBackgroundResource(R.drawable.gj_zhengchangkuang);
		} else if (bugetOver < 0){//已超支，显示固定高度的图
			// Overspent months use a fixed short bar and the overspent drawables, however far over
			// they are.
			int height = getResources().getDimensionPixelSize(R.dimen.dp15);
			ViewGroup.LayoutParams params = indicateImgView.getLayoutParams();
			assert(params != null);
			params.height = height;
			indicateImgView.setVisibility(View.VISIBLE);
			indicateText.setVisibility(View.GONE);
			indicateImgView.setLayoutParams(params);
			indicateImgView.setBackgroundResource(R.drawable.gj_chaozhiyue);
			container.setBackgroundResource(R.drawable.gj_chaozhikuang);
		} else {
			// A zero remainder with a zero budget is taken as no budget set and shows the hint
			// text; a zero remainder with a budget set shows the bar with no drawable.
			if(budget == 0){//未设置预算，显示提示文字
				indicateImgView.setVisibility(View.GONE);
				indicateText.setVisibility(View.VISIBLE);
				container.setBackgroundResource(R.drawable.gj_zhengchangkuang);
			} else{//其他情况 
				indicateImgView.setBackgroundDrawable(null);
				indicateImgView.setVisibility(View.VISIBLE);
				indicateText.setVisibility(View.GONE);
				container.setBackgroundResource(R.drawable.gj_zhengchangkuang);
			}
		}
		
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK){
			// Only RESULT_OK from the four request codes started in onClick refreshes, without a
			// spinner; code 2009 covers all three detail views.
			if(requestCode == 2008 || requestCode == 2016 || requestCode == 2009 || requestCode == 2007){
				doRequestData(false);
			}
		}
	}
	
}
