/*
 * Uploads queued high-resolution pictures one at a time on a background thread and stops itself
 * when the queue is empty. Other code fills the static needUploadData queue with maps holding
 * "gid", "hdpic_file" and "bGallery". The worker takes the head item, starts its upload, and waits
 * until a callback removes that item and clears bUpload. Non-gallery files are deleted after each
 * attempt, whether it succeeded or failed.
 */
package com.zalvavan.jiajiabang.albums;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class UploadService extends Service {
	/**
	 * The item being uploaded stays at index 0 until its callback removes it, so the head of the
	 * queue must not change while an upload runs.
	 */
	public static ArrayList<HashMap<String, Object>> needUploadData = new ArrayList<HashMap<String, Object>>();
	// read by the worker thread while callbacks reset it
	private volatile boolean bUpload;
	// set in onDestroy so the worker thread of this instance ends
	private volatile boolean bDestroyed;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("UploadService onCreate", "UploadService onCreate");
		Thread thread = new Thread(new MyRunable());
		thread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("UploadService onStartCommand", "UploadService onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.e("UploadService onDestroy", "UploadService onDestroy");
		bDestroyed = true;
		super.onDestroy();
	}

	/**
	 * Sets bUpload before the request so the worker waits. Every outcome, including a missing
	 * file, drops the head item and clears the flag, which lets the queue advance.
	 */
	private void doUploadHDPic(int gid, final File hdFile, final boolean bGallery) {
		try {
			bUpload = true;
			CommunityHttpClient.uploadhdpic(getApplicationContext(), gid, hdFile, new CommunityHttpResponseHandler<ErrorEntity>() {
				
				@Override
				public void onSuccess(ErrorEntity response) {
					if (!bGallery) {
						hdFile.delete();
					}
					needUploadData.remove(0);
					bUpload = false;
				}
				
				@Override
				public void onFailure(ErrorEntity errorInfo) {
					if (!bGallery) {
						hdFile.delete();
					}
					needUploadData.remove(0);
					bUpload = false;
				}
				
				@Override
				public void onFailure(Object errorInfo) {
					if (!bGallery) {
						hdFile.delete();
					}
					needUploadData.remove(0);
					bUpload = false;
				}
			});
			
		} catch (FileNotFoundException e) {
			if (!bGallery) {
				hdFile.delete();
			}
			needUploadData.remove(0);
			bUpload = false;
		}
	}
	
    class MyRunable implements Runnable {

		@Override
		public void run() {
			// Spins while an upload runs, and uploads the head only when the network check returns
			// 1.0F; otherwise it tries again. Once the queue is empty it stops the service and
			// ends the thread.
			while(!bDestroyed){
				if (bUpload) {
					continue;
				}
				if (needUploadData.size() > 0) {
					if (Utils.checkNetworkState2ScaleNumber(getApplicationContext()) == 1.0F) {
						HashMap<String, Object> map = needUploadData.get(0);
						int gid_tmp = (Integer)map.get("gid");
						File hdFile_tmp = (File)map.get("hdpic_file");
						boolean bGallery_tmp = (Boolean)map.get("bGallery");
						doUploadHDPic(gid_tmp, hdFile_tmp, bGallery_tmp);
					}
				}else{
					stopSelf();
					break;
				}
			}
    	
        }
    }
}
