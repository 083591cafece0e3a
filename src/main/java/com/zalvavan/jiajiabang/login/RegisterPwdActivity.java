/*
 * Final registration step. It collects a nickname, a password typed twice and an optional face
 * image, then posts them with the phone number and verification code that RegisterCodeActivity put
 * in the Intent. The face is picked through HeadImageManager, which calls onHeadImgFinish when an
 * image file is ready. That image is shown cut round and uploaded, and the returned path is kept
 * in headimgurl for the register request. On code 202 the account is stored in XAccount and
 * ExitAppUtil.exitApp is called.
 */
package com.zalvavan.jiajiabang.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aliyun.mbaas.oss.model.OSSException;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.messages.XAccount;
import com.zalvavan.jiajiabang.utils.CloseMe;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.utils.ExitAppUtil;
import com.zalvavan.jiajiabang.utils.HeadImageManager;
import com.zalvavan.jiajiabang.utils.OssHandler;
import com.zalvavan.jiajiabang.utils.OssUtils;
import com.zalvavan.jiajiabang.views.MessageDialog;

public class RegisterPwdActivity extends ActionBarFragmentActivity
		implements View.OnClickListener, HeadImageManager.OnHeadImageManagerFinish {

	private ImageView headImg;
	/**
	 * Rebuilt from savedInstanceState in onCreate, and replaced by a new instance each time the
	 * head image is tapped. onActivityResult and onHeadImgFinish both work with whichever instance
	 * is current.
	 */
	private HeadImageManager headImageManager;
	/**
	 * Stays null until an upload succeeds. Whatever value it holds when the request is built is
	 * sent as "face" and stored in XAccount.
	 */
	private String headimgurl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_pwd, 4);

		LinearLayout okBtn = (LinearLayout) findViewById(R.id.okBtn);
		okBtn.setOnClickListener(this);

		title.setText(R.string.register);

		headImg = (ImageView) findViewById(R.id.headImg);
		// A round default picture is shown until the user picks an image.
		Bitmap tempHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang);
		Bitmap defaultHeadBitmap=CuttingBitmap.toRoundBitmap(tempHeadBitmap);
		headImg.setImageBitmap(defaultHeadBitmap);
		headImg.setOnClickListener(this);
		// Passes the saved state so the manager's data written in onSaveInstanceState can be
		// rebuilt after the activity is recreated.
		headImageManager = HeadImageManager.restore(this, savedInstanceState);

		CloseMe.add(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The null check covers the case where no manager exists yet.
		if (headImageManager != null) {
			headImageManager.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onClick(View v) {
		int tag = v.getId();
		switch (tag) {
		case R.id.headImg:
			headImageManager= new HeadImageManager(this);
			headImageManager.showPopupWindow();
			break;
		case R.id.okBtn:
			onFinish();
			break;
		default:
			break;
		}
	}

	/**
	 * When all three fields are filled, the length of the first password (6 to 16) is checked
	 * before the two are compared. So "abc" typed twice shows the length error, while "abcdef"
	 * against "abcdeg" shows the not-same error. When a field is empty, an empty nickname is
	 * reported ahead of an empty password.
	 */
	private void onFinish() {
		EditText name = (EditText) findViewById(R.id.nameEdit);
		EditText pwd = (EditText) findViewById(R.id.pwdEdit);
		EditText pwd2 = (EditText) findViewById(R.id.pwdEdit2);

		Editable nameEditable = name.getText();
		assert nameEditable != null;
		String nickname = nameEditable.toString().trim();
		Editable pwdEditable = pwd.getText();
		assert pwdEditable != null;
		String pwdTxt = pwdEditable.toString().trim();
		Editable pwd2Editable = pwd2.getText();
		assert pwd2Editable != null;
		String pwd2Txt = pwd2Editable.toString().trim();

		if (!TextUtils.isEmpty(nickname)
				&& !TextUtils.isEmpty(pwdTxt)
				&& !TextUtils.isEmpty(pwd2Txt)) {
			if (pwdTxt.length() < 6 || pwdTxt.length() > 16) {
				MessageDialog.show(this, getResources().getString(R.string.pwd_length_error));
			} else if (pwdTxt.equals(pwd2Txt)) {
				// The phone number and code are read from the Intent only after local validation
				// passes.
				String phoneNumber = getIntent().getStringExtra("phone_number");
				String code = getIntent().getStringExtra("identifying_code");
				doFinish(nickname, pwdTxt, phoneNumber, code);
			} else {
				MessageDialog.show(this, getResources().getString(R.string.pwd_not_same_error));
			}
		} else if (TextUtils.isEmpty(nickname)) {
			MessageDialog.show(this, getResources().getString(R.string.real_name_error));
		} else {
			MessageDialog.show(this, getResources().getString(R.string.pwd_empty_error));
		}
	}

	private void doFinish(String nickname, String pwdTxt, String phoneNumber,
            String code) {
		showProgress(R.string.is_register);
		HttpClientHandler handler = new HttpClientHandler(
				new HttpHandlerMessageBaseEntity()) {
			@Override
			protected void handleMessage(
                    HttpHandlerMessageBaseEntity message) {
				closeProgress();

				switch (message.getResultCode()) {
				case 202:
					// Saves the account with the uploaded face path, so LoginActivity can prefill
					// the login and fetch the face.
					XAccount.storage(RegisterPwdActivity.this, phoneNumber, pwdTxt, headimgurl);
					ExitAppUtil.exitApp(getApplication(), 2);
					break;
				default:
					MessageDialog.show(RegisterPwdActivity.this, message.getResultMsg());
					break;
				}
			}
		};
		HttpClientManager.postRequest(this, "register",
				handler, new String[] { "username", phoneNumber, "password",
						pwdTxt, "nickname", nickname,
						"num", code,"face",headimgurl});
	}

	@Override
	public void onHeadImgFinish() {
	    // Decodes the file the manager wrote, shows it cut round, then uploads the same file under
	    // the user image type.
	    Bitmap headimgBitmap = BitmapFactory.decodeFile(headImageManager
	            .getmImageFile().getAbsolutePath());
	    Bitmap finalBitmap = CuttingBitmap.toRoundBitmap(headimgBitmap);

	    if (headimgBitmap != null) {
	        headImg.setImageBitmap(finalBitmap);
	    }

	    if (headImageManager != null) {
	        OssUtils.upload(headImageManager.getmImageFile()
                .getPath(), Constants.ImageType.USER
                .toString(), new OssHandler() {

	            @Override
	            public void onSuccess(final String strPath) {
	                // On success only the stored path changes, and no message is shown.
	                headimgurl = strPath;

	            }

	            // The upload callback may arrive off the UI thread, so the failure dialog is
	            // posted to the UI thread.
	            @Override
	            public void onFailure(String objectKey, OSSException ossException) {
	                // The face is not saved, and the user is told so on the UI thread.
	                runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        MessageDialog.show(RegisterPwdActivity.this, "图片上传失败");
	                    }
	                });
	            }
	        });
	    }

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Results other than RESULT_OK are dropped, so the manager only receives completed picks.
	    if (resultCode == RESULT_OK) {
	         headImageManager.onActivityResult(requestCode, data);
	    }

	}
}
