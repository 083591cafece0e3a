package com.zalvavan.jiajiabang;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavan.jiajiabang.albums.SystemAlbumsListActivity;
import com.zalvavan.jiajiabang.login.LoginActivity;
import com.zalvavan.jiajiabang.main.HomeActivity;
import com.zalvavan.jiajiabang.messages.XHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.BackendServer;

/** The backend stand-in, started once in each Robolectric sandbox; the app's addresses point at the current one. */
public class Backend {

	private static BackendServer server;

	public static synchronized BackendServer start() throws Exception {
		if (server == null) {
			server = BackendServer.start(0);
		}
		// each Robolectric sandbox (one per graphics mode) loads this class, and so a stand-in, of its own
		System.setProperty("jiajiabang.server", server.url());
		return server;
	}

	/**
	 * The next value of a counter kept in a system property, as each Robolectric sandbox (one per graphics mode)
	 * has statics of its own: new phones stay new across sandboxes, and no two apps log in to chat as one user.
	 */
	public static synchronized int next(String counter, int first) {
		int next = Integer.getInteger(counter, first);
		System.setProperty(counter, String.valueOf(next + 1));
		return next;
	}

	/** The stand-in's user id of a registered phone. */
	public static String userId(String phone) {
		return (String) server.accounts.byPhone(phone).get("userId");
	}

	/** Registers a user the way another phone would, through the stand-in's own API. */
	public static void register(String phone, String password) throws Exception {
		post("getNewIndentifyCode", "username", phone);
		post("register", "username", phone, "password", password, "nickname", "用户" + phone.substring(7), "num",
				start().lastCode(phone));
	}

	/** Posts to the stand-in's main API the way the app does; returns the reply. */
	public static String post(String method, String... params) throws Exception {
		return send((HttpURLConnection) new URL(start().url() + "/ibsApp/ibs/" + method).openConnection(), params);
	}

	/** The address that the screen's web view (R.id.webView) loaded last. */
	public static String loaded(Activity screen) {
		return Shadows.shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/** Reads a page the app loaded, with the session cookie the app synced for it; posts the form's fields when given. */
	public static String readPage(String url, String... form) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
		return send(http, form);
	}

	/** Sends the fields (name, value…) as a urlencoded form, or nothing when there are none; returns the reply. */
	private static String send(HttpURLConnection http, String... fields) throws Exception {
		if (fields.length > 0) {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < fields.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			}
			http.setDoOutput(true);
			try (OutputStream out = http.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			http.disconnect();
		}
	}

	/** Lets background HTTP finish and the main looper run its replies, until the condition holds. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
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
		startChat();
		return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
	}

	/**
	 * Starts the chat service that the login asked for. The previous login's chat connection ends first,
	 * as the logout before it would have ended it on a phone (else the same user's two chat logins throw
	 * each other out); it ends on a thread of its own, as smack's disconnect can wait on a pending read.
	 */
	public static void startChat() {
		XHelper previous = XHelperService.xHelper;
		if (previous != null) {
			new Thread(previous::disConnetionXmpp).start();
		}
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildService(XHelperService.class, Shadows.shadowOf(app).getNextStartedService()).create();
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

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The number of rows a list shows, headers and footers aside. */
	public static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The bound view of a list row, as the list would show it. */
	public static View row(ListView list, int position) {
		return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	/** The activity of the type once it is started, created from the intent that started it. */
	public static <T extends Activity> T open(Class<T> type) throws Exception {
		return Robolectric.buildActivity(type, waitForActivity(type)).setup().get();
	}

	public static View latestPopup() {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Taps the add-photo tile of a photo grid and picks a picture from the gallery. */
	public static void addPhoto(Activity screen, GridView pictures) throws Exception {
		int addTile = pictures.getAdapter().getCount() - 1;
		pictures.getAdapter().getView(addTile, null, pictures).findViewById(R.id.root_layout).performClick();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's memory card
		latestPopup().findViewById(R.id.choose_pic).performClick();
		ShadowActivity shadow = Shadows.shadowOf(screen);
		ShadowActivity.IntentForResult gallery;
		do {
			gallery = shadow.getNextStartedActivityForResult();
		} while (!gallery.intent.getComponent().getClassName().equals(SystemAlbumsListActivity.class.getName()));
		File file = File.createTempFile("photo", ".jpg");
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadow.receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("choose_albums_list", new ArrayList<>(List.of(file.getPath()))));
	}

	/** How many files the stand-in holds under the folder, other tests' included. */
	public static long files(String folder) {
		return server.fileKeys().stream().filter(key -> key.startsWith(folder)).count();
	}

	/** Steps that may throw, as offline runs them. */
	public interface Steps {
		void run() throws Exception;
	}

	/** Runs the steps while the app's servers can't be reached, then points the app back at the stand-in. */
	public static void offline(Steps steps) throws Exception {
		String url = System.getProperty("jiajiabang.server");
		System.setProperty("jiajiabang.server", "http://127.0.0.1:1");
		try {
			steps.run();
		} finally {
			System.setProperty("jiajiabang.server", url);
		}
	}

	/** Waits for an alert dialog and returns its message. */
	public static String waitForAlert() throws Exception {
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		String message = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		ShadowAlertDialog.reset();
		return message;
	}

	/** A stand-in for one of the phone's content providers that only answers queries. */
	public abstract static class QueryProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
