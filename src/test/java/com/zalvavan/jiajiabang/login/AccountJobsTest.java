/*
 * Drives the account screens (login, three-step registration, password reset and change, version
 * check, logout and forced returns to login) with Robolectric against a BackendServer started
 * before each test. Each test builds its activities, fills fields and clicks buttons, then takes
 * the Intent that Backend.waitForActivity returns to build the next screen, or reads the text that
 * waitForAlert returns. Results are checked on both sides: the server's account records and codes,
 * and the app's CustomApplication user, FileCache entry, XAccount and SharedPreferences. Within
 * one test the same application object carries app.user from a login into the later screens that
 * read it.
 */
package com.zalvavan.jiajiabang.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zalvavan.jiajiabang.Backend.fill;
import static com.zalvavan.jiajiabang.Backend.logIn;
import static com.zalvavan.jiajiabang.Backend.waitForActivity;
import static com.zalvavan.jiajiabang.Backend.waitForAlert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zalvavan.jiajiabang.Backend;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.main.HomeActivity;
import com.zalvavan.jiajiabang.messages.XAccount;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.setting.FeedBackActivity;
import com.zalvavan.jiajiabang.setting.ModifyPwdActivity;
import com.zalvavan.jiajiabang.setting.PersonSettingActivity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.ExitAppUtil;
import com.zalvavan.jiajiabang.utils.FileCache;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** The account jobs through the real screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {


	/**
	 * Server handle from Backend.start; tests read account records, sent codes and the base URL
	 * for uploaded files through it.
	 */
	private BackendServer server;
	/**
	 * The Robolectric application; screens set its user field on login, and the tests expect it to
	 * be cleared on logout or an invalid token.
	 */
	private CustomApplication app;

	/**
	 * Runs before every test, giving each one the server returned by Backend.start and the
	 * application Robolectric set up for that test.
	 */
	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		app = (CustomApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Puts a fixed seven-digit head before whatever Backend.next returns for the key
	 * accountjobs.phone; every test that needs an account takes its phone from here rather than
	 * from a literal.
	 */
	private static String newPhone() {
		return "1390000" + Backend.next("accountjobs.phone", 1000);
	}

	/**
	 * Logs in through Backend.logIn, then checks that the returned intent targets HomeActivity,
	 * that app.user's uid and token match the server record for the phone, that the user was also
	 * cached and the credentials saved in XAccount, that the helper service was started and that
	 * the login screen is finishing.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void logInWithPhoneAndPassword() throws Exception {
		String phone = newPhone();
		Backend.register(phone, "secret1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent home = logIn(login, phone, "secret1");

		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(server.accounts.byPhone(phone).get("userId"), app.user.uid);
		assertEquals(server.accounts.byPhone(phone).get("token"), app.user.token);
		assertEquals(app.user.uid, ((UserEntity) FileCache.load(app, Constants.CACHE_FOLDER_USER, "user")).uid);
		assertEquals(phone, XAccount.load(app).login);
		assertEquals("secret1", XAccount.load(app).pwd);
		assertEquals(XHelperService.SERVICE_ACTION, Shadows.shadowOf(app).getNextStartedService().getAction());
		assertTrue(login.isFinishing());

		// The helper service is created before HomeActivity is set up from the intent logIn
		// returned. The tab count is pinned to 14.
		Robolectric.buildService(XHelperService.class, Shadows.shadowOf(app).getNextStartedService()).create();
		HomeActivity homeScreen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		TabWidget tabs = ((TabHost) homeScreen.findViewById(android.R.id.tabhost)).getTabWidget();
		assertEquals(14, tabs.getTabCount());
		// getChildTabViewAt(3) is the fourth tab; its tabbarTitle view must carry the expected
		// label.
		assertEquals("我家", ((TextView) tabs.getChildTabViewAt(3).findViewById(R.id.tabbarTitle)).getText().toString());
	}

	/**
	 * Fills the fields and clicks by hand rather than calling logIn, so that the refusal alert can
	 * be read with waitForAlert; app.user must still be null afterwards.
	 */
	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		String phone = newPhone();
		Backend.register(phone, "secret1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		fill(login, R.id.phoneEdit, phone);
		fill(login, R.id.pwdEdit, "secret2");
		login.findViewById(R.id.loginbut).performClick();
		assertEquals("手机号或密码错误", waitForAlert());
		assertNull(app.user);
	}

	/**
	 * Walks the three registration screens, building each one from the intent the previous screen
	 * started and entering the code that server.lastCode holds for the phone.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void registerThroughThreeScreensThenLogIn() throws Exception {
		String phone = newPhone();
		RegisterPhoneActivity phoneScreen = Robolectric.buildActivity(RegisterPhoneActivity.class).setup().get();
		fill(phoneScreen, R.id.phoneEdit, phone);
		phoneScreen.findViewById(R.id.nextButton).performClick();
		Intent toCode = waitForActivity(RegisterCodeActivity.class);

		RegisterCodeActivity codeScreen = Robolectric.buildActivity(RegisterCodeActivity.class, toCode).setup().get();
		fill(codeScreen, R.id.codeEdit, server.lastCode(phone));
		codeScreen.findViewById(R.id.nextButton).performClick();
		Intent toPwd = waitForActivity(RegisterPwdActivity.class);

		RegisterPwdActivity pwdScreen = Robolectric.buildActivity(RegisterPwdActivity.class, toPwd).setup().get();
		// the avatar: picked from the gallery, cropped, uploaded through OSS
		pwdScreen.findViewById(R.id.headImg).performClick();
		// Clicking the head image opens a popup window; its choose_pic entry starts the next
		// activity, whose result is supplied by receiveResult below.
		Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.choose_pic).performClick();
		ShadowActivity pwdShadow = Shadows.shadowOf(pwdScreen);
		// The first result returns a content Uri as the picked image; the screen then starts
		// another activity, which is answered with a 150x150 bitmap in the data extra.
		pwdShadow.receiveResult(pwdShadow.getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		// Counts the files under User/ before the bitmap arrives, so that the wait below can tell
		// when one more has been stored.
		long faces = Backend.files("User/");
		pwdShadow.receiveResult(pwdShadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		fill(pwdScreen, R.id.nameEdit, "小明");
		fill(pwdScreen, R.id.pwdEdit, "secret1");
		fill(pwdScreen, R.id.pwdEdit2, "secret1");
		// Backend.until polls this condition; here it holds once the User/ count has grown past
		// faces.
		Backend.until(() -> Backend.files("User/") > faces);
		Thread.sleep(300); // the upload thread hands the key to the screen once the stand-in has answered
		pwdScreen.findViewById(R.id.okBtn).performClick();
		Intent back = waitForActivity(LoginActivity.class);
		// Back on login the restLogin extra is true. The server record must hold the nickname and
		// a face key starting with User/, and fetching server.url() + "/" + key must answer HTTP
		// 200.
		assertTrue(back.getBooleanExtra("restLogin", false));
		assertEquals("小明", server.accounts.byPhone(phone).get("nickname"));
		String faceKey = (String) server.accounts.byPhone(phone).get("face");
		assertTrue(faceKey, faceKey.startsWith("User/"));
		assertEquals(200, ((HttpURLConnection) new URL(server.url() + "/" + faceKey).openConnection()).getResponseCode());

		// the login screen logs the new user in by itself
		Robolectric.buildActivity(LoginActivity.class, back).setup();
		// Setting up LoginActivity from that intent is enough to reach HomeActivity; the nickname
		// and face key then show up in app.user and XAccount.
		waitForActivity(HomeActivity.class);
		assertEquals("小明", app.user.nickname);
		assertEquals(faceKey, XAccount.load(app).face);
	}

	@Test
	public void registerRefusesATakenPhoneAWrongCodeAndUnequalPasswords() throws Exception {
		String taken = newPhone();
		Backend.register(taken, "secret1");
		RegisterPhoneActivity phoneScreen = Robolectric.buildActivity(RegisterPhoneActivity.class).setup().get();
		// The same phone screen is refilled with a fresh number after the taken one is refused.
		fill(phoneScreen, R.id.phoneEdit, taken);
		phoneScreen.findViewById(R.id.nextButton).performClick();
		assertEquals("该手机号已被注册", waitForAlert());

		String phone = newPhone();
		fill(phoneScreen, R.id.phoneEdit, phone);
		phoneScreen.findViewById(R.id.nextButton).performClick();
		Intent toCode = waitForActivity(RegisterCodeActivity.class);
		RegisterCodeActivity codeScreen = Robolectric.buildActivity(RegisterCodeActivity.class, toCode).setup().get();
		String code = server.lastCode(phone);
		// Enters a code that always differs from the one sent: if the sent code is 000000 it types
		// 111111, otherwise 000000.
		fill(codeScreen, R.id.codeEdit, code.equals("000000") ? "111111" : "000000");
		codeScreen.findViewById(R.id.nextButton).performClick();
		assertEquals("验证码错误", waitForAlert());

		// The password screen is built from a hand-made intent with phone_number and
		// identifying_code, since the wrong code stopped the flow. Unequal passwords must raise
		// the pwd_not_same_error alert and create no account for the phone.
		Intent toPwd = new Intent().putExtra("phone_number", phone).putExtra("identifying_code", code);
		RegisterPwdActivity pwdScreen = Robolectric.buildActivity(RegisterPwdActivity.class, toPwd).setup().get();
		fill(pwdScreen, R.id.nameEdit, "小明");
		fill(pwdScreen, R.id.pwdEdit, "secret1");
		fill(pwdScreen, R.id.pwdEdit2, "secret2");
		pwdScreen.findViewById(R.id.okBtn).performClick();
		assertEquals(pwdScreen.getString(R.string.pwd_not_same_error), waitForAlert());
		assertNull(server.accounts.byPhone(phone));
	}

	@Test
	public void resetAForgottenPassword() throws Exception {
		String phone = newPhone();
		Backend.register(phone, "secret1");
		RetrievePwdActivity retrieve = Robolectric.buildActivity(RetrievePwdActivity.class).setup().get();
		fill(retrieve, R.id.phoneEdit, phone);
		retrieve.findViewById(R.id.action).performClick();
		Intent toReset = waitForActivity(ResetPwdActivity.class);

		ResetPwdActivity reset = Robolectric.buildActivity(ResetPwdActivity.class, toReset).setup().get();
		fill(reset, R.id.codeEdit, server.lastCode(phone));
		fill(reset, R.id.pwdEdit, "newpass1");
		fill(reset, R.id.pwdConfirmEdit, "newpass1");
		reset.findViewById(R.id.action).performClick();
		Intent relogin = waitForActivity(LoginActivity.class);

		// the login screen logs in by itself with the saved new password
		Robolectric.buildActivity(LoginActivity.class, relogin).setup();
		waitForActivity(HomeActivity.class);
		assertEquals(server.accounts.byPhone(phone).get("userId"), app.user.uid);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		fill(login, R.id.phoneEdit, phone);
		fill(login, R.id.pwdEdit, "secret1");
		login.findViewById(R.id.loginbut).performClick();
		assertEquals("手机号或密码错误", waitForAlert());
	}

	@Test
	public void changeThePasswordFromTheSettings() throws Exception {
		String phone = newPhone();
		Backend.register(phone, "secret1");
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, "secret1");

		PersonSettingActivity settings = Robolectric.buildActivity(PersonSettingActivity.class).setup().get();
		settings.findViewById(R.id.updatePasswd).performClick();
		Intent toModify = waitForActivity(ModifyPwdActivity.class);
		ModifyPwdActivity modify = Robolectric.buildActivity(ModifyPwdActivity.class, toModify).setup().get();
		fill(modify, R.id.pwdEdit, "secret1");
		fill(modify, R.id.newPwdEdit, "newpass1");
		fill(modify, R.id.pwdConfirmEdit, "newpass2");
		modify.findViewById(R.id.action).performClick();
		assertEquals("输入的两次新密码不相同", ShadowToast.getTextOfLatestToast());

		// Only the old password and the confirmation are refilled. newPwdEdit keeps newpass1 from
		// the first attempt, so the two new passwords now match.
		fill(modify, R.id.pwdEdit, "wrong1");
		fill(modify, R.id.pwdConfirmEdit, "newpass1");
		modify.findViewById(R.id.action).performClick();
		assertEquals("原密码错误", waitForAlert());

		fill(modify, R.id.pwdEdit, "secret1");
		modify.findViewById(R.id.action).performClick();
		assertTrue(waitForActivity(LoginActivity.class).getBooleanExtra("restLogin", false));
		assertEquals("newpass1", server.accounts.byPhone(phone).get("password"));
		assertEquals("newpass1", XAccount.load(app).pwd);
	}

	@Test
	public void checkForANewVersion() throws Exception {
		PersonSettingActivity settings = Robolectric.buildActivity(PersonSettingActivity.class).setup().get();
		settings.findViewById(R.id.updateApk).performClick();
		Backend.until(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()) || ShadowDialog.getLatestDialog() != null);
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logOutClearsTheUserAndReturnsToLogin() throws Exception {
		String phone = newPhone();
		Backend.register(phone, "secret1");
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, "secret1");

		PersonSettingActivity settings = Robolectric.buildActivity(PersonSettingActivity.class).setup().get();
		settings.findViewById(R.id.exitUser).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确定退出当前账号吗?", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
		confirm.findViewById(R.id.positiveButton).performClick();

		Intent login = waitForActivity(LoginActivity.class);
		assertFalse(login.hasExtra("restLogin"));
		assertNull(app.user);
		assertNull(FileCache.load(app, Constants.CACHE_FOLDER_USER, "user"));
		assertFalse(app.getSharedPreferences("SharedPreferences", 0).contains("userToken"));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void aSecondLoginElsewhereReturnsToLoginWithItsMessage() throws Exception {
		// Triggers the conflict exit with USER_CONFLICT directly. The login screen built from the
		// resulting intent must show the conflict alert.
		ExitAppUtil.exitApp(app, ExitAppUtil.USER_CONFLICT);
		Intent conflict = waitForActivity(LoginActivity.class);
		Robolectric.buildActivity(LoginActivity.class, conflict).setup();
		assertEquals("登录异常,您的账号重复登录!", waitForAlert());
	}

	@Test
	public void anInvalidTokenClearsTheUserAndReturnsToLogin() throws Exception {
		String phone = newPhone();
		Backend.register(phone, "secret1");
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, "secret1");
		Backend.post("doLogin", "username", phone, "password", "secret1"); // the same account on another phone

		// The feedback submit is the first request after the second doLogin. Its answer must start
		// login with invalid_user, show a toast, and clear app.user and the userToken preference.
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		fill(feedback, R.id.feedBackEdit, "很好用");
		feedback.findViewById(R.id.actionbar_right).performClick();
		assertTrue(waitForActivity(LoginActivity.class).getBooleanExtra("invalid_user", false));
		assertEquals("登录已失效,请重新登录", ShadowToast.getTextOfLatestToast());
		assertNull(app.user);
		assertFalse(app.getSharedPreferences("SharedPreferences", 0).contains("userToken"));
	}

	@Test
	public void aGuestIsSentToLoginWhenARequestNeedsAUser() throws Exception {
		// An app.user with an empty uid makes the password request start login with regApp set.
		// That login screen then shows the register-first alert.
		app.user = new UserEntity();
		app.user.uid = "";
		ModifyPwdActivity modify = Robolectric.buildActivity(ModifyPwdActivity.class).setup().get();
		fill(modify, R.id.pwdEdit, "secret1");
		fill(modify, R.id.newPwdEdit, "newpass1");
		fill(modify, R.id.pwdConfirmEdit, "newpass1");
		modify.findViewById(R.id.action).performClick();
		Intent login = waitForActivity(LoginActivity.class);
		assertTrue(login.getBooleanExtra("regApp", false));
		Robolectric.buildActivity(LoginActivity.class, login).setup();
		assertEquals("需要注册登录，才能操作!", waitForAlert());
	}

	@Test
	public void aGuestSeesTheGuestHomeTab() throws Exception {
		// With no login, startHomeActivity leaves app.user with an empty uid. After the helper
		// service is created and HomeActivity is set up from the intent it started, the myhome tab
		// must hold a MyHomeFragmentYouKe.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		app.startHomeActivity(login);
		Intent service = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(XHelperService.SERVICE_ACTION, service.getAction());
		Robolectric.buildService(XHelperService.class, service).create();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, waitForActivity(HomeActivity.class)).setup().get();
		assertEquals("", app.user.uid);
		((android.widget.TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("myhome");
		// The fragment is polled for after the tab switch, and its type is checked only once it is
		// found.
		Backend.until(() -> home.getSupportFragmentManager().findFragmentByTag("myhome") != null);
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("myhome") instanceof com.zalvavan.jiajiabang.myhome.MyHomeFragmentYouKe);
	}
}
