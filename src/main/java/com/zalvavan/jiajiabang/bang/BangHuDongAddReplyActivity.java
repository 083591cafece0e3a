/*
 * Lets the user write a reply to one item and posts it to "discussInterAction" with the user,
 * item, tribe and type ids read from the launching Intent. onCreate reads the extras, and initView
 * wires the action-bar button to saveData. saveData rejects empty text with a dialog and otherwise
 * sends the request. A 202 result code returns RESULT_OK and closes the screen, and any other code
 * shows the server's message.
 */
package com.zalvavan.jiajiabang.bang;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.views.MessageDialog;

public class BangHuDongAddReplyActivity extends ActionBarFragmentActivity {

	private EditText content;

	private String userId;
	private String hudongId;
	private String tribeId;
	private String typeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.bang_hudong_add_reply_layout, 0);
		userId = getIntent().getStringExtra("userId");
		hudongId = getIntent().getStringExtra("hudongId");
		tribeId = getIntent().getStringExtra("tribeId");
		typeId = getIntent().getStringExtra("typeId");
		// A typeId of "2" is sent as "3"; every other value is sent unchanged.
		if (typeId.equals("2")) {
			typeId = "3";
		}
		initView();
		super.onCreate(savedInstanceState);
	}

	private void initView() {
		content = (EditText) findViewById(R.id.reply_content);
		// action and title are not declared here; they come from ActionBarFragmentActivity.
		action.setVisibility(View.VISIBLE);
		action.setText("发布");
		title.setText("发布评论");
		action.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				saveData();
			}
		});
	}

	/**
	 * 保存数据
	 */
	private void saveData() {
		String contentStr = content.getText().toString();
		// TextUtils.isEmpty only rejects a zero-length string, so text made only of spaces is
		// still posted.
		if (TextUtils.isEmpty(contentStr)) {
			MessageDialog.show(this, "评论不能为空,说点什么");
		} else {
			showProgress();
			HttpClientManager.postRequest(this, "discussInterAction",
					new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {

						@Override
						protected void handleMessage(
								HttpHandlerMessageBaseEntity message) {
							// The progress dialog is closed before the switch, so it is dismissed
							// for every result code.
							closeProgress();
							switch (message.getResultCode()) {
							case 202:
								Intent intent = new Intent(
										BangHuDongAddReplyActivity.this,
										BangHuDongReplyActivity.class);
								// The result Intent carries no extras, so the caller learns only
								// that a reply was posted.
								setResult(RESULT_OK, intent);
								finish();
								break;

							default:
								MessageDialog.show(
										BangHuDongAddReplyActivity.this,
										message.getResultMsg());
								break;
							}
						}
					}, new String[] { "userId", userId, "hudongId", hudongId,
							"content", contentStr, "tribeId", tribeId,
							"typeId", typeId });
		}
	}
}
