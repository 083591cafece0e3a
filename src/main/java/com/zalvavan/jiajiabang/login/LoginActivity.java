/*
 * Signs a user in with a phone number and password. onCreate binds the views and reads three
 * boolean extras from the launching Intent. Two of them only show a dialog, while "restLogin"
 * makes the next onResume log in automatically. onResume refills the fields and the face image
 * from the stored XAccount. onLogin validates the input, and doLoginV6 posts it together with the
 * device id. On success the user is cached in CustomApplication, the credentials are written back
 * to XAccount for the next visit, and the home screen replaces this activity.
 */
package com.zalvavan.jiajiabang.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.UserInfoEntity;
import com.zalvavan.jiajiabang.messages.XAccount;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.CloseMe;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.utils.FileCache;
import com.zalvavan.jiajiabang.utils.RegExpValidator;
import com.zalvavan.jiajiabang.utils.SystemMethod;
import com.zalvavan.jiajiabang.views.CustomProgress;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.List;

public class LoginActivity extends Activity implements View.OnClickListener {

	EditText phoneEdit, pwdEdit;
	ImageView faceView;

	/**
	 * Read once in onCreate from TelephonyManager and sent as the "deviceId" field of every login
	 * request.
	 */
	private String deviceId;
	/**
	 * Set from the "restLogin" extra. onResume clears it before calling onLogin, so the automatic
	 * login runs once even if the activity resumes again.
	 */
	boolean isResetLogin;
	private Button loginbut, claerButton, xlButton;

	private CustomProgress mCustomProgress;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismissing here keeps the progress dialog from staying open when the activity is
		// destroyed while a request is pending.
		closeProgress();
		// Undoes the CloseMe.add made in onCreate.
		CloseMe.remove(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = tm.getDeviceId();
		System.out.println(deviceId);

		phoneEdit = (EditText) findViewById(R.id.phoneEdit);
		pwdEdit = (EditText) findViewById(R.id.pwdEdit);
		loginbut = (Button) findViewById(R.id.loginbut);
		claerButton = (Button) findViewById(R.id.clearButton);
		xlButton = (Button) findViewById(R.id.xlButton);
		faceView = (ImageView) findViewById(R.id.user_face);

		loginbut.setOnClickListener(this);
		claerButton.setOnClickListener(this);
		xlButton.setOnClickListener(this);
		findViewById(R.id.registerBtn).setOnClickListener(this);
		CloseMe.add(this);

		/**
		 * 意外重复登录，会踢该用户下线。用于通知用户重新登录
		 */
		Intent intent = this.getIntent();
		boolean bInvalidUser = intent.getBooleanExtra("conflict", false);
		isResetLogin = intent.getBooleanExtra("restLogin", false);
		boolean regApp = intent.getBooleanExtra("regApp", false);
		if (bInvalidUser) {
			MessageDialog.show(this, "登录异常,您的账号重复登录!");
		}
		if (regApp) {
			MessageDialog.show(this, "需要注册登录，才能操作!");
		}
		findViewById(R.id.retrievePwd).setOnClickListener(this);

		phoneEdit.setOnClickListener(this);

		mCustomProgress = CustomProgress.createCustomProgress(this);
	}

	@Override
	protected void onResume() {
		// The fields are refilled on every resume, so credentials saved by XAccount.storage in
		// other screens appear when the user comes back here.
		XAccount acc = XAccount.load(this);
		loadUserInfo(acc);

		if (isResetLogin) {
			isResetLogin = false;
			onLogin();
		}
		super.onResume();
	}

	/**
	 * Puts the saved login and password into the fields and shows the face image. It first looks
	 * in the file cache under the acc.face key. If nothing is cached and acc.face is non-empty, it
	 * downloads the image, cuts it round, shows it and saves it under the same key, so the next
	 * call uses the cache.
	 */
	public void loadUserInfo(final XAccount acc) {
		phoneEdit.setText(acc.login);
		pwdEdit.setText(acc.pwd);
		Object object = FileCache
				.load(this, Constants.CACHE_FOLDER_USER, acc.face);
		if (object != null) {
			faceView.setImageBitmap((Bitmap) object);
		} else if (!acc.face.equals("")) {
			ImageLoader.getInstance().displayImage(
					Constants.getUserPhoto_xxx(acc.face), faceView,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (loadedImage != null) {
								Bitmap roundBitmap = CuttingBitmap
										.toRoundBitmap(loadedImage);
								((ImageView) view).setImageBitmap(roundBitmap);
								FileCache.save(LoginActivity.this, roundBitmap,
										Constants.CACHE_FOLDER_USER, acc.face);
							}
						}
					});
		}
	}

	/**
	 * Sets icon as the left compound drawable, scaled to 27dp high with its aspect ratio kept. For
	 * example, with a 40x20 px icon and dip2px returning 54, the width is 40 * 54 / 20 = 108 px.
	 * Integer division drops any fraction.
	 */
	public void setBtnLeft(Button leftBtn, int icon, int txtRes) {
		Drawable img = getResources().getDrawable(icon);
		int height = SystemMethod.dip2px(this, 27);
		int width = (img.getIntrinsicWidth() * height)
				/ img.getIntrinsicHeight();
		img.setBounds(0, 0, width, height);
		leftBtn.setCompoundDrawables(img, null, null, null);
	}

	@Override
	public void onClick(View v) {
		int tag = v.getId();

		switch (tag) {
		case R.id.actionbar_left:
			finish();
			break;
		case R.id.clearButton:
			phoneEdit.setText("");
			pwdEdit.setText("");
			break;
		case R.id.phoneEdit:
			// Tapping the phone field makes the clear button visible, and nothing in this class
			// hides it again.
			claerButton.setVisibility(View.VISIBLE);
			break;
		case R.id.loginbut:
			onLogin();
			break;
		case R.id.retrievePwd: {
			Intent intent = new Intent(this, RetrievePwdActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.registerBtn: {
			Intent intent = new Intent(this, RegisterPhoneActivity.class);
			startActivity(intent);
			break;
		}

		default:
			break;
		}
	}

	/**
	 * The checks run in order and stop at the first failure: empty phone, phone rejected by
	 * RegExpValidator.IsHandset, empty password, then a trimmed password length outside 6 to 16.
	 * For example, "abc12" has 5 characters, so it shows the length error and no request is sent.
	 */
	private void onLogin() {
		Editable phoneEditable = phoneEdit.getText();
		assert phoneEditable != null;
		String phone = phoneEditable.toString().trim();
		Editable pwdEditable = pwdEdit.getText();
		assert pwdEditable != null;
		String pwd = pwdEditable.toString().trim();
		if (TextUtils.isEmpty(phone)) {
			MessageDialog.show(this, getResources().getString(R.string.phone_error));
		} else if (!RegExpValidator.IsHandset(phone)) {
			MessageDialog.show(this, getResources().getString(R.string.phone_error));
		} else if (TextUtils.isEmpty(pwd)) {
			MessageDialog.show(this, getResources().getString(R.string.pwd_length_error));
		} else if (pwd.length() < 6 || pwd.length() > 16) {
			MessageDialog.show(this, getResources().getString(R.string.pwd_length_error));
		} else {
			doLoginV6(phone, pwd);
		}
	}

	/**
	 * The dialog opened here is closed at the top of the handler, whatever the result code.
	 */
	private void doLoginV6(final String phone, final String pwd) {
		showProgress(R.string.is_login);
		HttpClientHandler handler = new HttpClientHandler(
				new UserInfoEntity()) {
			@Override
			protected void handleMessage(
                    HttpHandlerMessageBaseEntity message) {
				closeProgress();

				switch (message.getResultCode()) {
				// Only code 200 with a non-null data list counts as success, and its first element
				// is read as the UserInfoEntity. If the code is 200 but data is null, nothing
				// further happens.
				case 200:
					List<Object> data = message.getData();
					if (data != null) {
						UserInfoEntity d = (UserInfoEntity) data.get(0);

						// The fields are copied one by one from the response entity into the
						// UserEntity that the application caches.
						UserEntity userEntity = new UserEntity();
						userEntity.uid = d.getUserId();
						userEntity.face = d.getFace();
						userEntity.nickname = d.getNickname();
						userEntity.telNumber = d.getTelNumber();
						userEntity.token = d.getToken();
						userEntity.username = d.getUsername();
						userEntity.sessionId = d.getSessionId();
						userEntity.signature = d.getSignature();
						userEntity.isShopManage = d.getIsShopManage();
						userEntity.shopId = d.getShopId();

						CustomApplication customApplication = (CustomApplication) getApplication();
						customApplication.cacheUser(userEntity);

						// Stores the phone and password as typed, not values from the response,
						// together with the returned face key. loadUserInfo later uses that key
						// for its cache lookup and download.
						XAccount.storage(LoginActivity.this, phone, pwd,
								userEntity.face);

						customApplication
								.startHomeActivity(LoginActivity.this);
						finish();
					}
					break;
				default:
					// Any other code shows the server's message and leaves the fields as typed, so
					// the user can retry.
					MessageDialog.show(LoginActivity.this, message.getResultMsg());
					break;
				}
			}
		};
		// The parameters are a flat array of alternating name and value entries.
		HttpClientManager.postRequest(this, "doLogin", handler,new String[] {
				"username", phone, "password", pwd, "deviceId",
				deviceId });
	}




	/**
	 * Uses the single CustomProgress created in onCreate, so it can only be called after onCreate
	 * has run.
	 */
	public void showProgress(int resId) {
		String str = getString(resId);
		mCustomProgress.setMessage(str);
		mCustomProgress.show();
	}

	public void closeProgress() {
		mCustomProgress.dismiss();
	}
}
