/*
 * Collects a phone number, checks it locally, and asks the server to send a reset code to it. The
 * next button in the action bar runs onRetrieve, which validates the trimmed input and hands it to
 * doRetrieve. On a 200 result, doRetrieve forwards the same number to ResetPwdActivity under the
 * phone_number extra.
 */
package com.zalvavan.jiajiabang.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.utils.RegExpValidator;
import com.zalvavan.jiajiabang.views.MessageDialog;

public class RetrievePwdActivity extends ActionBarFragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_retrieve_pwd, 4);

		action.setVisibility(View.VISIBLE);
		action.setText(R.string.next);
		action.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onRetrieve();
			}

		});

		title.setText(R.string.forget_pwd);
	}

	private void onRetrieve()
	{
		EditText phoneEdit = (EditText) findViewById(R.id.phoneEdit);

		Editable editable = phoneEdit.getText();
		assert (editable != null);
		String phone = editable.toString().trim();

		// An empty string and a number rejected by RegExpValidator.IsHandset both show the same
		// phone_error dialog, so the user is not told which check failed.
		if (TextUtils.isEmpty(phone))
		{
			MessageDialog.show(RetrievePwdActivity.this, RetrievePwdActivity.this.getResources().getString(R.string.phone_error));
		}
		else
		{
			if (!RegExpValidator.IsHandset(phone))
				MessageDialog.show(RetrievePwdActivity.this, RetrievePwdActivity.this.getResources().getString(R.string.phone_error));
			else
			{
				doRetrieve(phone);
			}
		}
	}

	private void doRetrieve(final String phone)
	{
		// The progress indicator opened here is closed first thing in the response handler, before
		// either branch, so it is dismissed on success and on any error code.
		showProgress(R.string.is_get_code);

		// The phone number is posted as the username field. The handler below runs once the server
		// replies.
		HttpClientManager.postRequest(RetrievePwdActivity.this, "/user/getResetCode", new HttpClientHandler(new HttpHandlerMessageBaseEntity())
		{
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message)
			{
				closeProgress();

				switch (message.getResultCode())
				{
					case 200:
						Toast.makeText(RetrievePwdActivity.this, "验证码已发送，请注意查收", Toast.LENGTH_LONG).show();

						// This activity is not finished, so backing out of ResetPwdActivity
						// returns to the phone entry screen.
						Intent intent = new Intent(RetrievePwdActivity.this, ResetPwdActivity.class);
						intent.putExtra("phone_number", phone);
						startActivity(intent);
						break;
					default:
						MessageDialog.show(RetrievePwdActivity.this, message.getResultMsg());
						break;
				}
			}
		}, new String[]{"username", phone});
	}
}
