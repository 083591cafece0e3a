package com.zalvavan.jiajiabang.room;

import android.app.AlertDialog;
import android.view.View;

/**
 * Delete button of a member row: asks for confirmation, then ConfirmDeleteListener removes the
 * member at this list position from the group.
 */
class DeleteClickListener implements View.OnClickListener {
	final RoomMebActivity.RoomxqAdapter adapter;
	private final int position;

	// The row holder is passed by the adapter but not needed here.
	DeleteClickListener(RoomMebActivity.RoomxqAdapter adapter, RoomMebActivity.RoomxqAdapter.ViewHolder holder, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		new AlertDialog.Builder(adapter.activity).setMessage("确定要删除该成员?")
				.setPositiveButton("确定", new ConfirmDeleteListener(this, position))
				.setNegativeButton("取消", null).show();
	}
}
