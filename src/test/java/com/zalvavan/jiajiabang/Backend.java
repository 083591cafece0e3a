package com.zalvavan.jiajiabang;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zalvavan.jiajiabang.login.LoginActivity;
import com.zalvavan.jiajiabang.main.HomeActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BackendServer;

/** The backend stand-in, started once in this JVM; the app's addresses point at it. */
public class Backend {

	private static BackendServer server;

	/** The stand-in of this Robolectric sandbox (each has its own statics); the app's addresses point at it. */
	public static synchronized BackendServer start() throws Exception {
		if (server == null) {
			server = BackendServer.start(0);
		}
		System.setProperty("jiajiabang.server", server.url());
		return server;
	}

	/** Registers a user the way another phone would, through the stand-in's own API. */
	public static void register(String phone, String password) throws Exception {
		post("getNewIndentifyCode", "username", phone);
		post("register", "username", phone, "password", password, "nickname", "用户" + phone.substring(7), "num",
				start().lastCode(phone));
	}

	/** Posts to the stand-in's main API as another phone would; returns the reply. */
	public static String post(String method, String... params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection http = (HttpURLConnection) new URL(start().url() + "/ibsApp/ibs/" + method).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (java.io.InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			http.disconnect();
		}
	}

	/** Lets background HTTP finish and the main looper run its replies, until the condition holds. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Fills the form and logs in; returns the HomeActivity intent the login starts. */
	public static Intent logIn(LoginActivity login, String phone, String pwd) throws Exception {
		fill(login, R.id.phoneEdit, phone);
		fill(login, R.id.pwdEdit, pwd);
		login.findViewById(R.id.loginbut).performClick();
		return waitForActivity(HomeActivity.class);
	}

	/** Registers and logs in a new user, starts the chat service and returns the home screen. */
	public static HomeActivity home(String phone, String pwd) throws Exception {
		register(phone, pwd);
		Intent home = logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, pwd);
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildService(XHelperService.class, Shadows.shadowOf(app).getNextStartedService()).create();
		return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
	}

	public static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits until an activity of the type is started and returns its intent (earlier ones are dropped). */
	public static Intent waitForActivity(Class<? extends Activity> type) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] started = new Intent[1];
		until(() -> {
			Intent next;
			while ((next = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
					started[0] = next;
				}
			}
			return started[0] != null;
		});
		return started[0];
	}

	/** Waits for an alert dialog and returns its message. */
	public static String waitForAlert() throws Exception {
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		String message = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		ShadowAlertDialog.reset();
		return message;
	}
}
