/*
 * Runs when the delete confirmation dialog is answered: it turns the stored list position back
 * into a room member, builds a MessageUser from that member, asks XHelperService to remove it from
 * the activity's group, then reloads the member list through onRefresh.
 */
package com.zalvavan.jiajiabang.room;

import android.content.DialogInterface;

import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.messages.MessageUser;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
	final DeleteClickListener deleteListener;
	private final int position;

	ConfirmDeleteListener(DeleteClickListener o,int i) {
		deleteListener = o;
		position = i;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
			MessageUser messageUser = new MessageUser();
			// Rows 0 to 2 are the owner header, the owner row and the member header, so position 3
			// is member index 0.
			messageUser.uid = deleteListener.adapter.activity.RoomListMember.get(position-3).getUser_id();
			messageUser.nickname = deleteListener.adapter.activity.RoomListMember.get(position-3).getNickname();
			messageUser.name = deleteListener.adapter.activity.RoomListMember.get(position-3).getUsername();
			XHelperService.xHelper.removeRoomUser(messageUser,deleteListener.adapter.activity.group);
			deleteListener.adapter.activity.onRefresh();
	}
	
}
