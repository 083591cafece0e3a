/*
 * Second registration step. It takes the phone number that RegisterPhoneActivity passed as
 * "phone_number" and checks the typed verification code with the server through "checkNumNew". On
 * success it opens RegisterPwdActivity, passing both the number and the code.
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
import com.zalvavan.jiajiabang.views.MessageDialog;

public class RegisterCodeActivity extends ActionBarFragmentActivity implements View.OnClickListener {

	/**
	 * Read from the Intent in onCreate and sent as "username" along with the code.
	 */
	private String phoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_code, 4);

		Button nextBtn = (Button) findViewById(R.id.nextButton);

		phoneNumber = getIntent().getStringExtra("phone_number");

		nextBtn.setVisibility(View.VISIBLE);
		nextBtn.setText(R.string.next);
		nextBtn.setOnClickListener(this);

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
	 * The only local check is that the trimmed code is not empty. Format and correctness are left
	 * to the server.
	 */
	private void onNext() {
		EditText codeEdit = (EditText) findViewById(R.id.codeEdit);
		Editable codeEditable = codeEdit.getText();
		assert codeEditable != null;
		String code = codeEditable.toString().trim();
		if (!TextUtils.isEmpty(code)) {
			doNext(code);
		} else {
			MessageDialog.show(this, getResources().getString(R.string.code_error));
		}
	}

	private void doNext(final String code) {
		showProgress(R.string.is_checking);
		HttpClientHandler handler = new HttpClientHandler(
				new HttpHandlerMessageBaseEntity()) {
			@Override
			protected void handleMessage(
                    HttpHandlerMessageBaseEntity message) {
				closeProgress();

				switch (message.getResultCode()) {
				// Code 202 is the only one treated as accepted. This activity is not finished, so
				// it stays on the back stack beneath the password step.
				case 202:
					Intent intent = new Intent(RegisterCodeActivity.this, RegisterPwdActivity.class);
					intent.putExtra("phone_number", phoneNumber);
					intent.putExtra("identifying_code", code);
					startActivity(intent);
					break;
				default:
					// Any other code shows the server message and keeps the user on this screen to
					// retype the code.
					MessageDialog.show(RegisterCodeActivity.this, message.getResultMsg());
					break;
				}
			}
		};
		HttpClientManager.postRequest(this, "checkNumNew",
				handler, new String[] {"username", phoneNumber, "num", code});
	}
}
