/*
 * Boots LoginActivity under Robolectric and checks three things: the application is a
 * CustomApplication and the phone, password and login controls are visible; the form refuses a bad
 * phone or password with an alert message; and a user saved with FileCache in the user cache
 * folder is read back when the application's onCreate runs. messageAfterLogin fills both fields,
 * clicks login and returns the message of the latest alert.
 */
package com.zalvavan.jiajiabang.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.FileCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The manifest's launcher: the application starts, LoginActivity shows its form and checks it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void appStartsToTheLoginForm() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(login.getApplication() instanceof CustomApplication);
		assertEquals(View.VISIBLE, login.findViewById(R.id.phoneEdit).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.pwdEdit).getVisibility());
		assertTrue(login.findViewById(R.id.loginbut).isShown());
	}

	@Test
	public void theFormChecksPhoneAndPasswordBeforeAnyRequest() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The phone is checked before the password: with a six-character password, an empty phone
		// and a ten-digit phone each still give phone_error.
		assertEquals(login.getString(R.string.phone_error), messageAfterLogin(login, "", "123456"));
		assertEquals(login.getString(R.string.phone_error), messageAfterLogin(login, "1380013800", "123456"));
		// With an eleven-digit phone, passwords of 0, 5 and 17 characters are each refused with
		// pwd_length_error.
		assertEquals(login.getString(R.string.pwd_length_error), messageAfterLogin(login, "13800138000", ""));
		assertEquals(login.getString(R.string.pwd_length_error), messageAfterLogin(login, "13800138000", "12345"));
		assertEquals(login.getString(R.string.pwd_length_error), messageAfterLogin(login, "13800138000", "12345678901234567"));
	}

	private String messageAfterLogin(LoginActivity login, String phone, String pwd) {
		// Clearing the recorded dialogs first means the alert read below comes from this click and
		// not from an earlier call. If the click shows no alert, the method returns null.
		ShadowDialog.reset();
		((EditText) login.findViewById(R.id.phoneEdit)).setText(phone);
		((EditText) login.findViewById(R.id.pwdEdit)).setText(pwd);
		login.findViewById(R.id.loginbut).performClick();
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aCachedUserIsRestoredAtStart() {
		CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
		UserEntity user = new UserEntity();
		user.uid = "007";
		user.nickname = "阿明";
		// The user is written to the cache before onCreate is called again, so the assertions see
		// what onCreate restores from the cache.
		FileCache.save(app, user, Constants.CACHE_FOLDER_USER, "user");
		app.onCreate();
		assertEquals("7", app.user.uid);
		assertEquals("阿明", app.user.nickname);
	}
}
