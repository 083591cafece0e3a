/*
 * Builds the personal settings screen and runs each of its actions: clearing caches, signing out,
 * changing the password, checking for updates, and opening the about, family-number and feedback
 * pages. It also keeps a do-not-disturb switch with a start and end time. onCreate reads those
 * three values from a private preferences file, and then calls findView before initView, because
 * initView uses the views that findView binds. Both the checkbox listener and the time picker's
 * confirm listener write back to that same preferences object with commit, so whatever the screen
 * shows is saved as soon as it changes. Clearing the cache goes through a confirmation dialog,
 * then clearWebViewCache, then the recursive deleteFile.
 */
package com.zalvavan.jiajiabang.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.main.WebViewActivity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.ExitAppUtil;
import com.zalvavan.jiajiabang.utils.UpdateVersionManger;
import com.zalvavan.jiajiabang.views.CustomDialog;
import com.zalvavan.jiajiabang.views.CustomTimePicker;

import java.io.File;

/**
 * 个人中心设置
 */
public class PersonSettingActivity extends ActionBarFragmentActivity {
	/**
	 * Clickable rows, all bound in findView; initView attaches a click listener to each one.
	 */
	private LinearLayout updateApk,updatePasswd,clearCache,exitUser;
	private LinearLayout aboutMe;
	/**
	 * Start and end of the quiet period as shown text, "21:00" and "08:00" when nothing is saved
	 * yet; read only in onCreate to fill the two time labels.
	 */
	private String sTime,eTime;
	private CheckBox noDisturbing;
	private LinearLayout startTime,endTime;
	private TextView tvStartTime,tvEndTime;
	/**
	 * Only used to set the checkbox's starting state; after that the checkbox listener writes the
	 * preference directly and this field is never updated.
	 */
	private boolean isNoDisturbing;
	SharedPreferences shared;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_setting, 4);
		// The keys "isNoDisturbing", "startTime" and "endTime" in this file are the only
		// preferences the screen reads and writes.
		shared = getSharedPreferences("aaa", Context.MODE_PRIVATE);
		isNoDisturbing = shared .getBoolean("isNoDisturbing", false);
		sTime = shared .getString("startTime", "21:00");
		eTime = shared .getString("endTime", "08:00");
		
		findView();
		initView();
		
	}
	/**
	 * Besides binding views, fills the version label inside the update row; that label is empty
	 * when the package lookup fails.
	 */
	private void findView() {
		clearCache = (LinearLayout) findViewById(R.id.clearCache);
		exitUser  = (LinearLayout) findViewById(R.id.exitUser);
		updatePasswd = (LinearLayout) findViewById(R.id.updatePasswd);
		updateApk = (LinearLayout) findViewById(R.id.updateApk);
		aboutMe = (LinearLayout) findViewById(R.id.aboutMe);
		noDisturbing = (CheckBox) findViewById(R.id.btn_nodisturbing);
		startTime = (LinearLayout) findViewById(R.id.llayout_starttime);
		tvStartTime	= (TextView) findViewById(R.id.tv_starttime);
		endTime= (LinearLayout) findViewById(R.id.llayout_endtime);
		tvEndTime = (TextView) findViewById(R.id.tv_endtime);
		String versionName = getViersionName();
		TextView version = (TextView)updateApk.findViewById(R.id.versionName);
		version.setText(versionName);
	}

	private void initView(){
		title.setText("设置");
		clearCache.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				clearCache();
			}
		});
		
		exitUser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				exitUser();
			}
		});
		
		updatePasswd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PersonSettingActivity.this,ModifyPwdActivity.class);
				startActivity(intent);
			}
		});
		
		updateApk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				UpdateVersionManger.getUpdateVersionManager().checkVersion(PersonSettingActivity.this, true);
			}
		});
		
		aboutMe.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PersonSettingActivity.this, WebViewActivity.class);
				intent.putExtra("url", "http://203.0.113.10/ibsApp/page/login/aboutMe.html");
				intent.putExtra("title", "关于我们");
				startActivity(intent);
			}
		});
		findViewById(R.id.familyNum).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(PersonSettingActivity.this, FamilyNumSettingActivity.class));
			}
		});

		findViewById(R.id.feedBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(PersonSettingActivity.this, FeedBackActivity.class));
			}
		});
		// Passes the text currently on screen so the picker opens at the shown time; the first
		// argument 0 selects the start time.
		startTime.setOnClickListener(new View.OnClickListener() {// 设置起始时间
			@Override
			public void onClick(View arg0) {
				CharSequence time=tvStartTime.getText() ;
				setTime(0,time.toString());
			}
		});	
		
		endTime.setOnClickListener(new View.OnClickListener() {// 设置结束时间
			@Override
			public void onClick(View arg0) {
				CharSequence time=tvEndTime.getText() ;
				setTime(1,time.toString());
			}
		});
		
		// Both branches set the same two labels, so the times stay correct while the rows are
		// hidden; only the checked state and row visibility differ.
		if(isNoDisturbing){
			noDisturbing.setChecked(true);
			startTime.setVisibility(View.VISIBLE);
			endTime.setVisibility(View.VISIBLE);
			tvStartTime.setText(sTime);
			tvEndTime.setText(eTime);
		}else{
			noDisturbing.setChecked(false);
			startTime.setVisibility(View.GONE);
			endTime.setVisibility(View.GONE);
			tvStartTime.setText(sTime);
			tvEndTime.setText(eTime);
		}
		// This listener is attached after the setChecked calls above, so restoring the saved state
		// does not fire it or write the preference again.
		noDisturbing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					shared.edit().putBoolean("isNoDisturbing", true).commit();
					startTime.setVisibility(View.VISIBLE);
					endTime.setVisibility(View.VISIBLE);
				}else{
					shared.edit().putBoolean("isNoDisturbing", false).commit();
					startTime.setVisibility(View.GONE);
					endTime.setVisibility(View.GONE);
				}
				
			}
		});
	
	}
	
	/**
	 * 设置时间 0 为起始时间，1 为结束时间
	 * @param i
	 */
	private void setTime(final int i, String time) {
		
		// The picker is seeded with the current label text, and nothing is saved unless confirm is
		// pressed; closing it any other way leaves both the label and the preference as they were.
		final CustomTimePicker  timeDialog = new CustomTimePicker(this, time);
		timeDialog .setOnSureListener(new View.OnClickListener() {

			// 点击确认后
			public void onClick(View arg0) {
				String t = timeDialog .getTime();
				// 0 updates the start label and key, and 1 the end label and key; any other value
				// just closes the picker.
				if (i == 0) {
					tvStartTime.setText(t);
					shared.edit().putString("startTime", t).commit(); 
				} else if (i == 1) {
					tvEndTime.setText(timeDialog .getTime());
					shared.edit().putString("endTime", t).commit(); 
				}
				timeDialog.dismiss();
			}
		});
		// Anchored to the screen's root layout so the picker slides in along the bottom edge.
		timeDialog
				.showAtLocation(findViewById(R.id.activity_personsetting),
						Gravity.BOTTOM, 0, 0);
	}
	
	private void clearCache(){
		// The cache is cleared only after the user confirms; cancel just closes the dialog.
		final CustomDialog dialog = new CustomDialog(this,
				"家家帮友情提示", "确定清空缓存吗?","确定","取消");
		dialog.setOnPositiveListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//清除webview缓存
				clearWebViewCache();
				// Clears Universal Image Loader's in-memory and on-disk image caches on top of the
				// WebView files.
				ImageLoader.getInstance().clearMemoryCache();
				ImageLoader.getInstance().clearDiscCache();
				dialog.dismiss();
				Toast.makeText(PersonSettingActivity.this, "清除缓存成功!", Toast.LENGTH_LONG).show();
				
			}
		});
		dialog.setOnNegativeListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
		
		// Applied after show(), once the dialog has a window, so it spans the full screen width.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
	
	public void  clearWebViewCache(){
		
		//清理Webview缓存数据库
		try {
			// Errors from dropping the two WebView databases are caught here, so the directory
			// deletion below still runs.
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//WebView 缓存文件
		File appCacheDir = new File(getFilesDir().getAbsolutePath()+Constants.CACHE_WEBVIEW);
		Log.i("appCacheDir", "appCacheDir path="+appCacheDir.getAbsolutePath());
	
		// This is the app's whole cache directory, not a WebView subfolder, so everything under
		// getCacheDir is removed along with it.
		File webviewCacheDir = new File(getCacheDir().getAbsolutePath());
		Log.i("appCacheDir", "webviewCacheDir path="+webviewCacheDir.getAbsolutePath());
				
		//删除webview 缓存目录
		if(webviewCacheDir.exists()){
			deleteFile(webviewCacheDir);
		}
		//删除webview 缓存 缓存目录
		if(appCacheDir.exists()){
			deleteFile(appCacheDir);
		}
	}
	
	/**
	 * 递归删除 文件/文件夹
	 * 
	 * @param file
	 */
	public void deleteFile(File file) {
	
		
		// Deletes depth-first: each child is removed before its parent, because a directory can
		// only be deleted once it is empty. Return values of delete are ignored, so a failed
		// deletion is not reported.
		Log.i("delete file path", "delete file path="+file.getAbsolutePath());
		
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			}
			// Removes the directory itself after its contents are gone.
			file.delete();
		} else {
			Log.e("delete file no exists", "delete file no exists " + file.getAbsolutePath());
		}
	}
	
	/**
	 * Asks for confirmation; on confirm it hands the application context and flag 1 to
	 * ExitAppUtil.exitApp.
	 */
	private void exitUser(){
		final CustomDialog dialog = new CustomDialog(this,
				"家家帮友情提示", "确定退出当前账号吗?","确定","取消");
		dialog.setOnPositiveListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/**
				 * 退出当前账号
				 */
				ExitAppUtil.exitApp(getApplication(), 1);
			}
		});
		dialog.setOnNegativeListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
		
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Reads versionName from this package's PackageInfo, and returns "" if any exception is
	 * thrown.
	 */
	private String getViersionName(){
		PackageManager packageManager =null;;
		PackageInfo packInfo =null;;
		String version = "";
		try {
			packageManager = getPackageManager();
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			version = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version ;
	}
	

}
