/*
 * Shows the user's counts of first-, second- and third-level invited friends as three progress
 * views that count up. onCreate fetches the counts with one post request; on code 200 the callback
 * stores them and sends message 1 to handler, otherwise a message with what 0, which shows a
 * network error toast. Message 1 runs the three counting runnables one after another on a single
 * background thread, each stepping its view from its current value to its target every 200 ms. The
 * progress dialog methods are overridden to reuse one dialog instance.
 */
package com.zalvavan.jiajiabang.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.MyFriendNumEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.views.CustomProgress;
import com.zalvavan.jiajiabang.views.TasksCompletedView;
import com.zalvavan.jiajiabang.views.TitleBarView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
           * 我的邀友展示界面
 *
 */
public class MyFriendActivity extends ActionBarFragmentActivity{

	

	private TitleBarView mTitleBarView;
	private TasksCompletedView oneFriendTasksView;
	private TasksCompletedView twoFriendTasksView;
	private TasksCompletedView threeFriendTasksView;
	private int mTotalProgress;
	private int mCurrentProgress;
	private String userId;
	private CustomProgress mCustomProgress;
	
	/**
	 * Copied from the friend numbers in initVariable, which runs before the fetch, while they are
	 * still 0.
	 */
	private int oneFriendTotalProgress ;
	private int twoFriendTotalProgress ;
	private int threeFriendTotalProgress ;
	/**
	 * Counters the runnables advance; they are kept, so a second run continues from where the
	 * first stopped.
	 */
	private int oneFriendCurrentProgress = 0;
	private int twoFriendCurrentProgress = 0;
	private int threeFriendCurrentProgress = 0;
	private int oneFriendNumber = 0;
	private int twoFriendNumber = 0;
	private int threeFriendNumber = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_friend, 4);
		title.setText("我的邀友");
		CustomApplication customApplication = (CustomApplication) getApplication();
		UserEntity user = customApplication.user;
		userId=user.uid;
		initVariable();
		initView();
		getfriendNumberV6();
	}
	
	/* 
     * 设置默认进度条及总进度
     */  
    private void initVariable() {
    	oneFriendTotalProgress = oneFriendNumber; 
    	twoFriendTotalProgress = twoFriendNumber; 
    	threeFriendTotalProgress = threeFriendNumber; 
    	mCurrentProgress = 0;  
	}  
    
    private void initView() {
    	oneFriendTasksView = (TasksCompletedView) findViewById(R.id.oneFriend_tasks_view);
    	twoFriendTasksView = (TasksCompletedView) findViewById(R.id.twoFriend_tasks_view);
    	threeFriendTasksView = (TasksCompletedView) findViewById(R.id.threeFriend_tasks_view);

    } 
    
    /* 
     *一二三级邀友进度条显示运行
     */  
    class oneFriendProgressRunable implements Runnable {  
		@Override
		public void run() {
			// Runs while the counter is below the target, so it ends at the target. A target of 3
			// calls setProgress with 1, 2, 3, about 600 ms in all.
			while (oneFriendCurrentProgress < oneFriendNumber) {  //一级邀友
				oneFriendCurrentProgress += 1;  
				//更新界面  
				oneFriendTasksView.setProgress(oneFriendCurrentProgress,oneFriendNumber);  
	            try {                              
	            	//睡眠200毫秒  
	                Thread.sleep(200);  
	            } catch (Exception e) {  
	                e.printStackTrace();  
	            }  
	        } 
		}  
    }  
    
    class twoFriendProgressRunable implements Runnable {  
		@Override
		public void run() {
			while (twoFriendCurrentProgress < twoFriendNumber) { //二级邀友
				twoFriendCurrentProgress += 1;  
				//更新界面  
				twoFriendTasksView.setProgress(twoFriendCurrentProgress,twoFriendNumber); 
	            try {                              
	            	//睡眠200毫秒  
	                Thread.sleep(200);  
	            } catch (Exception e) {  
	                e.printStackTrace();  
	            }  
	        }
		}  
    } 
    
    class threeFriendProgressRunable implements Runnable {  
		@Override
		public void run() {
			while (threeFriendCurrentProgress < threeFriendNumber) {  //三级邀友
				threeFriendCurrentProgress += 1;  
				//更新界面  
				threeFriendTasksView.setProgress(threeFriendCurrentProgress,threeFriendNumber);              
	            try {                              
	            	//睡眠200毫秒  
	                Thread.sleep(200);  
	            } catch (Exception e) {  
	                e.printStackTrace();  
	            }  
	        }		
		}  
    }   
    
    Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(), "网络异常!",
						Toast.LENGTH_SHORT).show(); 
				break;
			case 1:
				// A single-thread executor runs the runnables in order, so each count starts after
				// the previous one ends; shutdown lets queued tasks finish and then ends the
				// thread. E.g. counts 2, 1, 0 take about 600 ms in all.
				ExecutorService pool = Executors.newSingleThreadExecutor();  
				pool.execute(new oneFriendProgressRunable());  
				pool.execute(new twoFriendProgressRunable());  
				pool.execute(new threeFriendProgressRunable());  
				pool.shutdown();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Requests the three counts for userId; the first entity of the response data holds them as
	 * strings, parsed with Integer.valueOf.
	 */
	private void getfriendNumberV6() {
		showProgress("载入中...");
		HttpClientManager.postRequest(MyFriendActivity.this,
				"getNewOneFriend", new HttpClientHandler(
				new MyFriendNumEntity()) {

			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				// Created before the switch so a non-200 result is still sent, with what left at
				// 0, which the handler turns into the error toast.
				Message msg = new Message(); // handler传消息
				switch (message.getResultCode()) {
				case 200:
					MyFriendNumEntity myFriendNum = (MyFriendNumEntity) message.getData().get(0);
					oneFriendNumber = Integer.valueOf(myFriendNum.getOneFriendNumber());
					twoFriendNumber = Integer.valueOf(myFriendNum.getTwoFriendNumber());
					threeFriendNumber = Integer.valueOf(myFriendNum.getThreeFriendNumber());
					msg.what = 1;
					break;
				default:
					break;
				}
				// Hands control to handler, which starts the counting thread only for what 1.
				handler.sendMessage(msg);
			}
		}, new String[] {"userId", userId });
	}
    
    
    /**
     * Shows a dialog only if none exists; an existing one is left as it is.
     */
    @Override  
    public void showProgress() {  
    	if (mCustomProgress == null)  
    		mCustomProgress = CustomProgress.show(this, null, false, null); 
    }  
  
    @Override  
    public void showProgress(String message) {  
    	// Reuses the existing dialog, updating its message and showing it again.
    	if (mCustomProgress == null)  
    		mCustomProgress = CustomProgress.show(this, message, false, null);
    	else {  
    		mCustomProgress.setMessage(message);  
    		mCustomProgress.show();  
    	}  
    }  
  
    @Override  
    public void showProgress(int resId) {  
    	String message = getString(resId);  
    	showProgress(message);  
    }  
  
    @Override  
    public void closeProgress() {  
    	// Dismisses the dialog and drops the reference, so the next showProgress creates a new
    	// one.
    	if (mCustomProgress != null) {  
    		mCustomProgress.dismiss();  
    		mCustomProgress = null;  
    	}  
    }  
	
}
