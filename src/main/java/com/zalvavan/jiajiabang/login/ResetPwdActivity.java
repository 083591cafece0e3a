/*
 * Sets a new password for the phone number passed as the "phone_number" extra, using a
 * verification code the user types. The action-bar button calls onSave, which validates the three
 * fields and then calls doSave. When the server answers 200, the stored account's login and
 * password are replaced, its face is kept, and ExitAppUtil.exitApp is called.
 */
package com.zalvavan.jiajiabang.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.messages.XAccount;
import com.zalvavan.jiajiabang.utils.ExitAppUtil;
import com.zalvavan.jiajiabang.views.MessageDialog;

public class ResetPwdActivity extends ActionBarFragmentActivity {

	String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pwd, 4);

		action.setVisibility(View.VISIBLE);
		action.setText(R.string.done);
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSave();
			}
		});

		title.setText(R.string.reset_pwd);
	}

	/**
	 * When the code and password are both present, the checks are, in order: length 6 to 16, a
	 * non-empty confirmation, then equality. An empty confirmation reuses the length message. If
	 * the code is empty, the code error is shown; otherwise the password was empty and the length
	 * message is shown. For example, "1234" with "secret1" and "secret2" ends with the not-same
	 * error.
	 */
	private void onSave() {
		EditText codeEdit = (EditText) findViewById(R.id.codeEdit);
		EditText pwdEdit = (EditText) findViewById(R.id.pwdEdit);

		EditText pwdConfirmEdit;
		pwdConfirmEdit = (EditText) findViewById(R.id.pwdConfirmEdit);

		Editable codeEditable = codeEdit.getText();
		assert codeEditable != null;
		String code = codeEditable.toString().trim();
		Editable pwdEditable = pwdEdit.getText();
		assert pwdEditable != null;
		String newPwd = pwdEditable.toString().trim();
		Editable pwdConfirmEditable = pwdConfirmEdit.getText();
		assert pwdConfirmEditable != null;
		String pwdConfirm = pwdConfirmEditable.toString().trim();

		if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(newPwd)) {
			if (newPwd.length() < 6 || newPwd.length() > 16) {
				MessageDialog.show(this, getResources().getString(R.string.pwd_length_error));
			} else {
				if (TextUtils.isEmpty(pwdConfirm)) {
					MessageDialog.show(this, getResources().getString(R.string.pwd_length_error));
				} else {
					if (newPwd.equals(pwdConfirm)) {
						String phoneNumber = getIntent().getStringExtra(
								"phone_number");
						doSave(code, newPwd, phoneNumber);
					} else {
						MessageDialog.show(this, getResources().getString(R.string.pwd_not_same_error));
					}
				}
			}
		} else if (TextUtils.isEmpty(code)) {
			MessageDialog.show(this, getResources().getString(R.string.code_error));
		} else {
			MessageDialog.show(this, getResources().getString(R.string.pwd_length_error));
		}
	}

	/**
	 * The username parameter receives the phone number from the Intent and is sent as "username".
	 */
	private void doSave(String code, final String newPwd,
			final String username) {
		showProgress(R.string.is_commiting);
		HttpClientHandler handler = new HttpClientHandler(
				new HttpHandlerMessageBaseEntity()) {
			@Override
			protected void handleMessage(
                    HttpHandlerMessageBaseEntity message) {
				closeProgress();

				switch (message.getResultCode()) {
				case 200:
					// The existing account is loaded only to keep its face key; the login and
					// password are overwritten with the values just sent.
					XAccount acc = XAccount.load(ResetPwdActivity.this);
					XAccount.storage(ResetPwdActivity.this, username, newPwd,
							acc.face);
					ExitAppUtil.exitApp(getApplication(), 2);
					break;
				default:
					// Failures show the server message and keep the typed values for another try.
					MessageDialog.show(ResetPwdActivity.this, message.getResultMsg());
					break;
				}
			}
		};
		HttpClientManager.postRequest(this, "/user/findpass", 
				handler, new String[] { "username", username, "num", code,
						"password", newPwd });
	}
}
