/*
 * Looks up another user by mobile number and shows the outcome on a result screen. onSearch
 * validates the typed number, and doSearch posts it together with the signed-in user's id. The
 * response code then picks between a found-user result, a not-found result carrying the typed
 * number, or an error dialog. When this screen was started for album invitations, the result
 * screen is opened for a result, and onActivityResult hands its two user lists back to the caller.
 */
package com.zalvavan.jiajiabang.invite;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.UserIfoEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.RegExpValidator;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.List;

public class InviteSearchActivity extends ActionBarFragmentActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_search,4);
		action.setVisibility(View.VISIBLE);
		action.setText("确定");
		action.setOnClickListener(this);
		title.setText("搜号码");
		
		// Requires a signed-in user on the application object; its uid goes into every search
		// request.
		CustomApplication customApplication = (CustomApplication)getApplication();
		UserEntity user = customApplication.user;
		userId = user.uid;
		bInvitedJoinAlbums = this.getIntent().getBooleanExtra("invited_join_albums", false);
	}

	@Override
	public void onClick(View v) {
		final int tag = v.getId();
		switch (tag) {
			case R.id.action:
				onSearch();
				break;
			default:
				break;
		}
	}
	
	private String userId;
	private boolean bInvitedJoinAlbums;
	private boolean isActivity;
	
	@Override
	protected void onResume() {
		// isActivity is true only between onResume and onPause.
		isActivity = true;
		super.onResume();

	}

	@Override
	protected void onPause() {
		isActivity = false;
		super.onPause();

	}
	

	private void onSearch() {
		final EditText keyEdit = (EditText) this.findViewById(R.id.edit);
		final Editable keyEditable = keyEdit.getText();
		assert null != keyEditable;
		// Trimmed so that surrounding spaces neither count as input nor fail the phone-number
		// check; an empty result shows a prompt instead of sending a request.
		final String key = keyEditable.toString().trim();
		if (TextUtils.isEmpty(key)) {
			MessageDialog.show(this, "请输入手机号");
		} else if (RegExpValidator.IsHandset(key)) {
			//搜索
			doSearch(key,1);
		} else {
			MessageDialog.show(this,"请输入正确的手机号");
		}
	}
	/**
	 * uid here is the searched phone number, not a user id; state is sent as text, so onSearch's 1
	 * becomes "1".
	 */
	private void doSearch(final String uid,int state) {
		this.showProgress(R.string.is_commiting);
		// The string array is read as name/value pairs: userId, uid and state.
		HttpClientManager.postRequest(this, "getUserInfoNew",
				new HttpClientHandler(new UserIfoEntity()) {
			@Override
			protected void handleMessage(
					final HttpHandlerMessageBaseEntity message) {
				// The progress dialog is closed first, so every response code, including errors,
				// dismisses it.
				InviteSearchActivity.this.closeProgress();
				switch (message.getResultCode()) {
					case 200:
						List<Object> objs = message.getData();
						// On 200 the first parsed entity supplies the found user as the "user"
						// extra, which the result screen parses as JSON, together with the "isFav"
						// flag.
						UserIfoEntity userentity = (UserIfoEntity)objs.get(0);
						Intent toSearch = new Intent(InviteSearchActivity.this,InviteSearchResultActivity.class);
						toSearch.putExtra("bSeekout", true);
						toSearch.putExtra("user", userentity.getUser());
						toSearch.putExtra("isFav", userentity.getIsFav());
						toSearch.putExtra("invited_join_albums", bInvitedJoinAlbums);
						if(bInvitedJoinAlbums) {
							startActivityForResult(toSearch,0);
						}else {
							startActivity(toSearch);
						}
						break;
						
					default:
						// 20000 is the only non-200 code that still opens the result screen,
						// marked not found with the typed number as "seekKey" so that screen can
						// offer an SMS invite.
						if(message.getResultCode()==20000){
							//发送短信邀请好友把
							Intent toResult = new Intent(InviteSearchActivity.this,InviteSearchResultActivity.class);
							toResult.putExtra("bSeekout", false);
							toResult.putExtra("seekKey", uid);
							toResult.putExtra("invited_join_albums", bInvitedJoinAlbums);
							if(bInvitedJoinAlbums) {
								startActivityForResult(toResult,0);
							}else {
								startActivity(toResult);
							}
						}else{
							MessageDialog.show(InviteSearchActivity.this,
									message.getResultMsg());
						}
						break;
						
				}
			}
		}, new String[] { "userId",userId,"uid", uid,"state",""+state });
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Copies only the two list extras into a fresh intent; a cancelled result leaves this
		// screen open for another search.
		if(resultCode == RESULT_OK) {
			Intent toNavigation = new Intent(this, InviteNavigationActivity.class);
			toNavigation.putExtra("need_to_send_message_user", data.getStringArrayListExtra("need_to_send_message_user"));
			toNavigation.putExtra("no_need_to_send_message_user", data.getStringArrayListExtra("no_need_to_send_message_user"));
			setResult(RESULT_OK, toNavigation);
			finish();
		
		}
	}
}
