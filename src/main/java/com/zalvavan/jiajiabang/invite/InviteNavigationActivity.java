/*
 * Offers the invite entry screen, routing to contact-based or number-search invitation and, when
 * opened for album invitations, also to a family picker. The "invited_join_albums" extra read in
 * onCreate decides whether the child screens are started for a result. onActivityResult then
 * passes any RESULT_OK data back to this screen's own caller and finishes, so the selected users
 * travel up the chain unchanged.
 */
package com.zalvavan.jiajiabang.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;

import java.util.ArrayList;

public class InviteNavigationActivity extends ActionBarFragmentActivity implements
		View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_navigation,4);
		title.setText(R.string.invite);
		findViewById(R.id.item1).setOnClickListener(this);
		findViewById(R.id.item2).setOnClickListener(this);
		
		// Read once here; onClick relies on it to choose between a plain start and a
		// start-for-result.
		bInvitedJoinAlbums = this.getIntent().getBooleanExtra("invited_join_albums", false);
		if(bInvitedJoinAlbums) {
			RelativeLayout selectFamilyItem = (RelativeLayout)findViewById(R.id.item3);
			selectFamilyItem.setVisibility(View.VISIBLE);
			selectFamilyItem.setOnClickListener(this);
			// Only an origin of 2001 makes the member list from the intent available for
			// preselection in the picker.
			from = this.getIntent().getIntExtra("invite_from_where", 0);
			if(from == 2001) {
				members = this.getIntent().getStringArrayListExtra("albums_member_except_oneself");
			}
		}
	}

	@Override
	public void onClick(View v) {
		final int tag = v.getId();
		switch (tag) {
			case R.id.item1:
				if(bInvitedJoinAlbums) {
					Intent toContacts = new Intent(this, InviteContactsActivity.class);
					toContacts.putExtra("invited_join_albums", true);
					startActivityForResult(toContacts, 0);
				}else {
					Intent toContacts= new Intent(this, InviteContactsActivity.class);
					startActivity(toContacts);
				}
				break;
			case R.id.item2:
				if(bInvitedJoinAlbums) {
					Intent toSearch = new Intent(this, InviteSearchActivity.class);
					toSearch.putExtra("invited_join_albums", true);
					startActivityForResult(toSearch, 0);
				}else {
					Intent toSearch= new Intent(this, InviteSearchActivity.class);
					startActivity(toSearch);
				}
				
				break;
			case R.id.item3 :
				Intent toChooseFamily= new Intent(this, ChooseFamilyActivity.class);
				// Preselected users are passed only when the list is non-empty, so an empty or
				// absent list opens the picker with nothing selected.
				if(from == 2001 && members != null && members.size() > 0){
					toChooseFamily.putExtra("selected_users", members);
				}
				startActivityForResult(toChooseFamily, 0);
			default:
				break;
		}
	}
	
	private boolean bInvitedJoinAlbums;
	private ArrayList<String> albumsMemberList = new ArrayList<String>();
	int from;
	ArrayList<String> members = new ArrayList<String>();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled child leaves this screen open; only a confirmed pick closes it and forwards
		// the child's data unchanged.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
