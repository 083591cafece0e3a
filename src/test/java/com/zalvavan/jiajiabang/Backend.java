package com.zalvavan.jiajiabang;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

import standin.BackendServer;

/** The backend stand-in, started once in this JVM; the app's addresses point at it. */
public class Backend {

	private static BackendServer server;

	public static synchronized BackendServer start() throws Exception {
		if (server == null) {
			server = BackendServer.start(0);
			System.setProperty("jiajiabang.server", server.url());
		}
		return server;
	}

	/** Registers a user the way another phone would, through the stand-in's own API. */
	public static void register(String phone, String password) throws Exception {
		post("getNewIndentifyCode", "username", phone);
		post("register", "username", phone, "password", password, "nickname", "用户" + phone.substring(7), "num",
				start().lastCode(phone));
	}

	public static void post(String method, String... params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection http = (HttpURLConnection) new URL(start().url() + "/ibsApp/ibs/" + method).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		http.getResponseCode();
		http.disconnect();
	}

	/** Lets background HTTP finish and the main looper run its replies, until the condition holds. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
