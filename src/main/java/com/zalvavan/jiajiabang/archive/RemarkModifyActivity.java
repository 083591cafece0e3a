/*
 * Lets the user edit either their own name or a remark for someone else, chosen by the bOneSelf
 * extra, and returns the trimmed text to the caller. onCreate fills the field from the matching
 * extra and puts the cursor at its end. Confirm checks the text and finishes with RESULT_OK and a
 * newRemark extra; back finishes without setting a result.
 */
package com.zalvavan.jiajiabang.archive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.views.MessageDialog;

public class RemarkModifyActivity extends ActionBarFragmentActivity implements
		View.OnClickListener {

	private EditText remarkEdit;
	/**
	 * True for name editing, which rejects an empty value; false for remark editing, which accepts
	 * an empty value.
	 */
	private boolean bOneSelf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remark_modify);
		final Button leftBtn = (Button) findViewById(R.id.actionbar_left);
		final Button rightBtn = (Button) findViewById(R.id.actionbar_right);
		final TextView title = (TextView) findViewById(R.id.actionbar_title);
		leftBtn.setText(R.string.back);
		leftBtn.setOnClickListener(this);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText(R.string.confirm);
		rightBtn.setOnClickListener(this);
		remarkEdit = (EditText) findViewById(R.id.remarkEdit);

		final Intent intent = getIntent();
		bOneSelf = intent.getBooleanExtra("bOneSelf", false);
		if (bOneSelf) {
			title.setText("修改名称");
			remarkEdit.setHint(R.string.modify_name);
			final String oldName = intent.getStringExtra("name");
			if (!TextUtils.isEmpty(oldName)) {
				remarkEdit.setText(oldName);
			}
		} else {
			title.setText("备注名");
			remarkEdit.setHint(R.string.new_remarks);
			final String oldRemark = intent.getStringExtra("remark");
			if (!TextUtils.isEmpty(oldRemark)) {
				remarkEdit.setText(oldRemark);
			}
		}

		// Places the cursor after any prefilled text so that typing continues at its end; with no
		// prefill the length is 0.
		final int length = remarkEdit.length();
		final Editable aText = remarkEdit.getText();
		if (aText != null) {
			Selection.setSelection(aText, length);
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		case R.id.actionbar_left:
			// No result is set here, so the caller receives RESULT_CANCELED.
			finish();
			break;
		case R.id.actionbar_right:
			final Editable remarkEditable = remarkEdit.getText();
			assert remarkEditable != null;
			// The text is trimmed, so input of only spaces counts as empty in name mode and is
			// sent back as an empty remark otherwise.
			final String newRemark = remarkEditable.toString().trim();
			if (bOneSelf && TextUtils.isEmpty(newRemark)) {
				MessageDialog.show(this, "新名称不能为空");
				break;
			}
			// The result goes back to whichever activity started this one for a result; the class
			// set on the intent does not choose the receiver.
			Intent intent = new Intent(this, PersonalProfileActivity.class);
			intent.putExtra("newRemark", newRemark);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		}
	}

}
