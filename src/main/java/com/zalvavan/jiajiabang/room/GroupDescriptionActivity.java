/*
 * Edits a group description on an Android screen. The text is pre-filled from the "description"
 * intent extra, a counter shows how much weighted length is left, and a text watcher truncates
 * input so that length stays within 80. The right action-bar button returns the text as the "des"
 * extra with RESULT_OK. The left button finishes without setting a result.
 */
package com.zalvavan.jiajiabang.room;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;

public class GroupDescriptionActivity extends ActionBarFragmentActivity
		implements View.OnClickListener {

	/**
	 * Measured in calculateLength units, so the limit is 160 characters in the 1–126 range or 80
	 * other characters.
	 */
	private static final int MAX_COUNT = 80;
	private EditText editDescription;
	private String description;
	private Button leftButton;
	private Button rightButton;

	private TextView titleView;
	private String des;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groupdescription);
		description = getIntent().getStringExtra("description");
		initTitileBar();
		editDescription = (EditText) findViewById(R.id.edit_groupdescription);

		if (!TextUtils.isEmpty(description)) {
			editDescription.setText(description);
		}

		// The watcher is attached only after the pre-filled text is set, so it does not run before
		// tvCount is looked up.
		editDescription.addTextChangedListener(mTextWatcher);
		// Puts the cursor at the end of any pre-filled text.
		editDescription.setSelection(editDescription.length());
		tvCount = (TextView) findViewById(R.id.groupdes_tv_count);
		setLeftCount();
	}

	private void initTitileBar() {
		leftButton = (Button) findViewById(R.id.actionbar_left);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setBackgroundResource(R.drawable.selector_back2);
		leftButton.setOnClickListener(this);
		rightButton = (Button) findViewById(R.id.actionbar_right);
		rightButton.setText("完成");
		rightButton.setTextColor(Color.rgb(222, 76, 62));
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.actionbar_title);
		titleView.setText("编辑群介绍");
		titleView.setTextColor(Color.rgb(222, 76, 62));
		this.findViewById(R.id.actionbar).setBackgroundResource(
				R.drawable.top_view_while);

	}

	// ASCII characters count as half, all others as one; the sum is rounded
	private long calculateLength(CharSequence c) {
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}
		// Math.round rounds halves up, so "a中" gives 1.5 and becomes 2, and "ab中" gives 2.
		return Math.round(len);
	}

	private void setLeftCount() {
		tvCount.setText(String.valueOf((getLeftCount())));
	}

	private long getLeftCount() {
		return MAX_COUNT - calculateLength(editDescription.getText());
	}

	private TextWatcher mTextWatcher = new TextWatcher() {
		private int editStart;
		private int editEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			// The selection is read before truncation because the loop deletes backwards from the
			// cursor. For example, text pasted past the limit is trimmed one character at a time
			// until the length is within 80 or the cursor reaches 0.
			editStart = editDescription.getSelectionStart();
			editEnd = editDescription.getSelectionEnd();

			// 先去掉监听器，否则会出现栈溢出
			editDescription.removeTextChangedListener(mTextWatcher);

			// 注意这里只能每次都对整个EditText的内容求长度，不能对删除的单个字符求长度
			// 因为是中英文混合，单个字符而言，calculateLength函数都会返回1
			while (calculateLength(s) > MAX_COUNT && editStart > 0) { // 当输入字符个数超过限制的大小时，进行截断操作
				// Removes the character before the cursor together with any selected span, then
				// shifts both ends left by one.
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			// Leaves the cursor where the truncation stopped.
			editDescription.setSelection(editStart);

			// 恢复监听器
			editDescription.addTextChangedListener(mTextWatcher);

			// Refreshes the counter after every edit, whether or not anything was cut.
			setLeftCount();
		}
	};
	/**
	 * Assigned in onCreate and read by the watcher through setLeftCount.
	 */
	private TextView tvCount;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_left:
			finish();
			break;
		case R.id.actionbar_right:
			// The text is returned as typed, without trimming, under a different key from the
			// incoming "description" extra.
			des = editDescription.getText().toString();
			Intent intent = new Intent(GroupDescriptionActivity.this,
					RoominfoActivity.class);
			intent.putExtra("des", des);// 将des作为键值对存入intent，以被下一个Activity获取
			setResult(Activity.RESULT_OK, intent);// 执行此方法后执行onActivityResult
			finish();

			break;

		}
	}

}
