/*
 * Settings screen for one message group: pin-to-top and new-message-reminder switches, clearing
 * history, leaving the group, searching records and choosing a background. Changes go through
 * MessagesHelper and XHelperService and are announced on the groupReceive and messageReceive
 * broadcast actions. onActivityResult folds results from child screens back into the group object
 * or closes this screen. The reminder state is also stored in private preferences under the group
 * name followed by "isGroupNoDisturbing".
 */
package com.zalvavan.jiajiabang.messages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.ArrayList;

public class MessageSettingsActivity extends ActionBarFragmentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String TAG = MessageSettingsActivity.class.getName();
	
	private String userId;
	private MessageGroup group;
	private boolean isOwner;
	private boolean isRelationGroup;
	private boolean isAdmin;
	
	CheckBox newMsgView;
	CheckBox placedTopView;
	private SharedPreferences shared;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		group = (MessageGroup)getIntent().getSerializableExtra("EXTRA_MESSAGE_GROUP");
		isOwner = getIntent().getBooleanExtra("isOwner", false);
		isRelationGroup = getIntent().getBooleanExtra("isRelationGroup", false);
		setContentView(R.layout.message_settings, 4);
		title.setText("群组设置");
				
		findViewById(R.id.clear_record).setOnClickListener(this);
		findViewById(R.id.bgView).setOnClickListener(this);
		findViewById(R.id.search_record).setOnClickListener(this);
		
		CustomApplication app = (CustomApplication)getApplication();
		userId = app.user.uid;
		
		placedTopView = (CheckBox)findViewById(R.id.placedTopBox);
		placedTopView.setOnCheckedChangeListener(this);
		// A positive pos means pinned. The listener is already attached, so this setChecked(true)
		// calls messageGroupPlacedTop again, and pos is replaced by its return value.
		if(group.pos > 0) {
			placedTopView.setChecked(true);
		}
		
		shared = getSharedPreferences("aaa", MODE_PRIVATE);
		newMsgView = (CheckBox)findViewById(R.id.newMsgBox);
		newMsgView.setOnCheckedChangeListener(this);
		newMsgView.setChecked(group.isRemind);
		// The stored preference wins over group.isRemind. For example, with isRemind true and the
		// preference false, the first setChecked(true) reaches the listener as a no-op. The second
		// setChecked(false) then calls messageRemind(false), clears isRemind and rewrites the
		// preference.
		newMsgView.setChecked(shared.getBoolean(group.name + "isGroupNoDisturbing", false));
		curUser  = XHelperService.xHelper.getUser();
		
		findViewById(R.id.message_staff_root).setOnClickListener(this);

		// The exit button gets a listener only for type "group" when the user is neither owner nor
		// in a relation group. In every other case it is hidden.
		if("group".equals(group.type)){
			if(isOwner || isRelationGroup){
				findViewById(R.id.exitButton).setVisibility(View.GONE); 
			}else{
				findViewById(R.id.exitButton).setOnClickListener(this);
			}
		}else{
			findViewById(R.id.exitButton).setVisibility(View.GONE);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(buttonView == placedTopView) {
			group.pos = MessagesHelper.messageGroupPlacedTop(this, group.name, isChecked);
		} else if(buttonView == newMsgView) {
			// This guard keeps programmatic setChecked calls that match the current state from
			// re-sending the remind setting and rewriting preferences.
			if(group.isRemind != isChecked) {
				MessagesHelper.messageRemind(this, group.name, isChecked);
				group.isRemind = isChecked;
				shared.edit().putBoolean(group.name + "isGroupNoDisturbing", isChecked).commit();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.clear_record) {
			new AlertDialog.Builder(this).setTitle("清空聊天记录").setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// After clearing local records, two broadcasts go out: a bare groupReceive,
					// and a messageReceive carrying the group name and the clear flag.
					XHelperService.getSHelper().clearMessageRecord(group.name);
					
					Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
					sendBroadcast(intent);
					
					Intent intent2 = new Intent("com.zalvavan.jiajiabang.message.messageReceive");
					intent2.putExtra("EXTRA_MESSAGE_GROUP_NAME", group.name);
					intent2.putExtra("EXTRA_MESSAGE_CLEAR", true);
					sendBroadcast(intent2);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		} else if(id == R.id.exitButton) {
			new AlertDialog.Builder(this).setTitle("是否退出群组?").setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showProgress();
					// The room is left first. Only on success are the local group removed, the
					// broadcasts sent and the server told. A false result closes the progress
					// indicator and shows an error.
					boolean res = XHelperService.xHelper.leaveRoom(group, false);
					if(res) {
						XHelperService.getSHelper().removeGroup(group.name);
						
						Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
						sendBroadcast(intent);
						
						Intent intent2 = new Intent("com.zalvavan.jiajiabang.message.messageReceive");
						intent2.putExtra("EXTRA_MESSAGE_LEAVE", true);
						sendBroadcast(intent2);
						
						HttpClientManager.postRequest(MessageSettingsActivity.this, "xmpp/leaveroom", new HttpClientHandler(new HttpHandlerMessageBaseEntity()){

							@Override
							protected void handleMessage(HttpHandlerMessageBaseEntity message) {
								closeProgress();
								// Only result code 201 closes the screen. Any other code shows the
								// server's message and leaves the screen open.
								switch (message.getResultCode()) {
								case 201:
									finish();
									break;
								default:
									MessageDialog.show(MessageSettingsActivity.this, message.getResultMsg());
									break;
								}
							}
						}, new String[]{"name", group.name, "userId", userId});
					} else {
						closeProgress();
						MessageDialog.show(MessageSettingsActivity.this, "退出失败");
					}
					dialog.dismiss();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		} else if(id == R.id.search_record) {
			Intent intent = new Intent(this, MessageRecordSearchActivity.class);
			intent.putExtra("EXTRA_MESSAGE_GROUP", group);
			// Request code 1: when the search screen returns RESULT_OK, meaning a message was
			// opened, onActivityResult finishes this screen as well.
			startActivityForResult(intent, 1);
		} else if(id == R.id.bgView) {
			Intent intent = new Intent(this, MessageGroupBackgroundActivity.class);
			intent.putExtra("EXTRA_MESSAGE_GROUP", group);
			startActivityForResult(intent, 3);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			if(requestCode == 1) {
				finish();
			} else if(requestCode == 2) {
				String nick = data.getStringExtra("EXTRA_MESSAGE_GROUP_ROOM_NICK");
				group.roomNick = nick;
			} else if(requestCode == 3) {
				// Falls back to 0 when the background screen returns no value.
				group.msgBg = data.getIntExtra("EXTRA_MESSAGE_BG", 0);
			} else {
				// Any request code other than 1, 2 or 3 is treated as a member pick, and its USERS
				// list is added to the room.
				@SuppressWarnings("unchecked")
				ArrayList<UserEntity> users = (ArrayList<UserEntity>)data.getSerializableExtra("USERS");
				XHelperService.xHelper.addRoomUsers(users, group);
			}
		}
	}
	
	private String curUser;
}
