/*
 * Shows one text field with back and confirm buttons. Confirm returns the text with RESULT_OK.
 * Back finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.zalvavan.jiajiabang.archive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;

/**
 * One-field editor (nickname, address, signature), same screen as RemarkModifyActivity. Takes
 * "title", "content" and an optional "limitCount", and returns the trimmed text as "content".
 */
public class EditActivity extends ActionBarFragmentActivity implements
		View.OnClickListener {

	private EditText contentEdit;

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
		contentEdit = (EditText) findViewById(R.id.remarkEdit);

		final Intent intent = getIntent();
		title.setText(intent.getStringExtra("title"));
		// A missing or non-positive limitCount leaves the field unlimited.
		final int limitCount = intent.getIntExtra("limitCount", 0);
		if (limitCount > 0) {
			// The filter is set before setText, so prefilled content longer than the limit is cut;
			// for example, 30 characters with a limit of 20 show only the first 20.
			contentEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limitCount) });
		}
		contentEdit.setText(intent.getCharSequenceExtra("content"));
		final Editable aText = contentEdit.getText();
		// Puts the cursor after the prefilled text, so typing appends to it.
		if (aText != null) {
			Selection.setSelection(aText, aText.length());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_left:
			finish();
			break;
		case R.id.actionbar_right:
			Intent intent = new Intent();
			// Leading and trailing spaces are dropped, so input made only of spaces returns an
			// empty string.
			intent.putExtra("content", contentEdit.getText().toString().trim());
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		}
	}

}
