/*
 * First registration step. It validates a phone number and asks the server, via
 * "getNewIndentifyCode", to send a verification code to it. When the server answers 200, it opens
 * RegisterCodeActivity with the number as the "phone_number" extra. Any other answer shows a
 * dialog and stays on this screen.
 */
package com.zalvavan.jiajiabang.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.utils.RegExpValidator;
import com.zalvavan.jiajiabang.views.MessageDialog;

public class RegisterPhoneActivity extends ActionBarFragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_phone, 4);

		Button nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(this);

		title.setText(R.string.register);
	}

	@Override
	public void onClick(View v) {
		int tag = v.getId();
		switch (tag) {
		case R.id.nextButton:
			onNext();
			break;
		default:
			break;
		}
	}

	/**
	 * An empty field and a malformed number get different messages, and both checks run on the
	 * trimmed text.
	 */
	private void onNext() {
		EditText phoneEdit = (EditText) findViewById(R.id.phoneEdit);
		Editable phoneEditable = phoneEdit.getText();
		assert phoneEditable != null;
		String phone = phoneEditable.toString().trim();
		if (!TextUtils.isEmpty(phone)) {
			if (!RegExpValidator.IsHandset(phone)) {
				MessageDialog.show(this, getResources().getString(R.string.phone_error));
			} else {
				doNext(phone);
			}
		} else {
			MessageDialog.show(this, getResources().getString(R.string.phone_empty_error));
		}
	}

	private void doNext(final String phone) {
		showProgress(R.string.is_get_code);
		HttpClientHandler handler = new HttpClientHandler(
				new HttpHandlerMessageBaseEntity()) {
			@Override
			protected void handleMessage(
                    HttpHandlerMessageBaseEntity message) {
				// The progress dialog is closed before any branch runs.
				closeProgress();

				switch (message.getResultCode()) {
				case 200:
					Intent intent = new Intent(RegisterPhoneActivity.this,
							RegisterCodeActivity.class);
					intent.putExtra("phone_number", phone);
					startActivity(intent);
					break;
				// Code 20015 has its own fixed message. Every other non-200 code shows one shared
				// fixed message rather than the server's text, unlike the other registration
				// steps.
				case 20015:
					MessageDialog.show(RegisterPhoneActivity.this, "该手机号已被注册");
					break;
				default:
					MessageDialog.show(RegisterPhoneActivity.this, "手机号不存在");
					break;
				}
			}
		};
		HttpClientManager.postRequest(this, "getNewIndentifyCode",
				handler, new String[] { "username", phone });
	}
}
