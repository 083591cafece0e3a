/*
 * Started service that keeps one shared XHelper, stored in a static field, for the current
 * account. It opens the helper's connection on a background thread and disconnects in onDestroy.
 * getSHelper reaches the helper's SQL helper from anywhere and returns null before the service has
 * been created.
 */
package com.zalvavan.jiajiabang;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalvavan.jiajiabang.messages.SQLHelper;
import com.zalvavan.jiajiabang.messages.XAccount;
import com.zalvavan.jiajiabang.messages.XHelper;

public class XHelperService extends Service {

	public static final String SERVICE_ACTION = "com.zalvavan.jiajiabang.XHelperService";
	/**
	 * Never reset to null, so getSHelper keeps returning this helper after a disconnect.
	 */
	public static XHelper xHelper;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		xHelper = new XHelper(getApplication(), XAccount.load(getApplication()));
		// The connection is opened on a separate thread, so onCreate returns without waiting for
		// it.
		new ConnXMPPThread().start();
	}

	@Override
	public void onDestroy() {
		stopXmpp();
	}

	public synchronized void stopXmpp() {
		if (xHelper != null) {
			xHelper.disConnetionXmpp();
		}
	}

	public static SQLHelper getSHelper() {
		return xHelper == null ? null : xHelper.getSqlHelper();
	}

	private class ConnXMPPThread extends Thread {

		@Override
		public void run() {
			// Runs on the worker thread. xHelper is assigned before the thread starts, so it is
			// not null here.
			xHelper.openConnection();
			super.run();
		}

	}
}
