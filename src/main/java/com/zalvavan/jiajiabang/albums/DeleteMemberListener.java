/*
 * Dialog button handler that asks the given AlbumsDetailActivity to delete this member by uid when
 * the delete confirmation is accepted.
 */
package com.zalvavan.jiajiabang.albums;

import android.content.DialogInterface;

import com.zalvavan.jiajiabang.models.SimpleUserEntityWithUid;

class DeleteMemberListener implements DialogInterface.OnClickListener {
	private final SimpleUserEntityWithUid user;

	DeleteMemberListener(AlbumsDetailActivity activity,
                         SimpleUserEntityWithUid user) {
        this.activity = activity;
		this.user = user;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.doDelMember(user.uid);
	}

	final AlbumsDetailActivity activity;
}
