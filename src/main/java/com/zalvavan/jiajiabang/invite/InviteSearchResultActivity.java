/*
 * Shows one search outcome and acts on it. For a found user it can send a friend request followed
 * by a system chat notice; for an unknown number it composes an SMS invitation; in album-invite
 * mode it instead returns the pick to the caller. onCreate reads the intent extras into fields
 * such as user, username, telNumber, bFamily and bOneSelf, and onClick branches on those fields,
 * so onCreate must run before any click. addFamily and doSendMsg each post one request and act
 * only inside its response handler.
 */
package com.zalvavan.jiajiabang.invite;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.YyzRuleEntity;
import com.zalvavan.jiajiabang.messages.MessageSubject;
import com.zalvavan.jiajiabang.messages.MessageUser;
import com.zalvavan.jiajiabang.messages.MessagesHelper;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteSearchResultActivity extends ActionBarFragmentActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_search_result,4);
		title.setText("搜索结果");
		
		TextView name = (TextView) findViewById(R.id.name);
		TextView phone = (TextView) findViewById(R.id.number);
		ImageView headImg = (ImageView) findViewById(R.id.headImg);
		
		// In album-invite mode the button is hidden, but the content area still accepts the pick
		// through onClick.
		bInvitedJoinAlbums = this.getIntent().getBooleanExtra("invited_join_albums", false);
		Button inviteBtn = (Button) findViewById(R.id.inviteBtn);
		inviteBtn.setOnClickListener(this); 
		
		if(bInvitedJoinAlbums) {
			inviteBtn.setVisibility(View.GONE);
		}
		
		CustomApplication customApplication = (CustomApplication)getApplication();
		// The signed-in user's id and nickname are kept for the self check and for the SMS text.
		uid = customApplication.user.uid;
		nickName = customApplication.user.nickname;
		bSeekout = this.getIntent().getBooleanExtra("bSeekout", false);
		user = new UserEntity();
		if(bSeekout){
			JSONObject data = new JSONObject();
			try {
				// The "user" extra is parsed as a JSON string; a missing key throws at that
				// getString, leaving the fields after it unset while earlier ones keep their
				// values.
				data = new JSONObject(this.getIntent().getStringExtra("user"));
				user.setUsername(data.getString("username"));
				user.setNickname(data.getString("nickname"));
				user.setFace(data.getString("face"));
				user.setIsF(this.getIntent().getStringExtra("isFav"));
				user.setCityName(data.getString("cityName"));
				user.setSmallFace(data.getString("face"));
				user.setUid(data.getString("userId"));
				user.setAddress(data.getString("address"));
				user.setSignature(data.getString("signature"));
				user.setTelNumber(data.getString("telephone"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			assert null != user;
			// The default head image is set first, so it stays visible when face is empty or while
			// the remote image loads.
			Bitmap defaultHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang);
			headImg.setImageBitmap(defaultHeadBitmap);
			if(!TextUtils.isEmpty(user.face)) {
				ImageLoader.getInstance().displayImage(Constants.getUserPhoto_x(user.face), headImg);
			}
			
			// An isF value of "1" marks an existing friend; otherwise the user's uid is compared
			// with the signed-in uid, and only a different user gets username set for addFamily.
			if(!TextUtils.isEmpty(user.isF)&&user.isF.equals("1")){
				inviteBtn.setVisibility(View.GONE);
				bFamily=true;
			}else{
				if(uid.equals(user.uid)) {
					inviteBtn.setVisibility(View.GONE);
					bOneSelf = true;
				}else {
					username=user.username;
				}
			}
			if (!TextUtils.isEmpty(user.markName)){
				name.setText(user.markName);
			}else{
				name.setText(user.nickname);
			}
			
			if (!TextUtils.isEmpty(user.telNumber)) {
				phone.setText(user.telNumber);
			}
		}else{
			phone.setVisibility(View.GONE);
			// For a not-found search, the typed number is both the shown name and the SMS target.
			String key = this.getIntent().getStringExtra("seekKey");
			if(!TextUtils.isEmpty(key)){
				name.setText(key);
				telNumber=key;
			}
			inviteBtn.setText("邀请");
			// Clearing the compound drawables leaves a text-only invite button.
			inviteBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			
		}
		findViewById(R.id.content).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final int tag = v.getId();
		switch (tag) {
			case R.id.inviteBtn:
			// Both the button and the content area share this branch.
			case R.id.content:
				// Album-invite mode ends here: the pick is returned and the activity finishes
				// without sending any request.
				if(bInvitedJoinAlbums) {
					Intent toNavigation = new Intent(InviteSearchResultActivity.this, InviteSearchActivity.class);
					if(bSeekout){
						if(bOneSelf){
							//不能选自己
							View layout = getLayoutInflater().inflate(R.layout.alert_dialog_text, null);
							assert null != layout;
							TextView text = (TextView)layout.findViewById(R.id.dialog_text);
							text.setText("不允许选自己");
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setView(layout);
							builder.setPositiveButton("确定", null);
							builder.show();
							return;
						} else {
							// A found user is recorded by username in the no-message list, while
							// an unknown number goes to the need-message list; since the activity
							// finishes after one pick, each list holds at most one entry.
							chosenFamilyNoNeed.add(user.username);
						}
					}else{
						chosenFamilyNeedSendMsg.add(telNumber);
					}
					
					// InviteSearchActivity reads these two extras by the same keys and forwards
					// them to its own caller.
					toNavigation.putExtra("need_to_send_message_user", chosenFamilyNeedSendMsg);
					toNavigation.putExtra("no_need_to_send_message_user", chosenFamilyNoNeed);
					setResult(RESULT_OK, toNavigation);
					finish();
					return;
				}
				if(bSeekout){
					// Existing friends and the signed-in user themself are stopped with a dialog
					// before any request is sent.
					if(bFamily){
						//already family
						View layout = getLayoutInflater().inflate(R.layout.alert_dialog_text, null);
						assert null != layout;
						TextView text = (TextView)layout.findViewById(R.id.dialog_text);
						text.setText("你们已经是好友了");
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setView(layout);
						builder.setPositiveButton("确定", null);
						builder.show();
						return;
					}
					if(bOneSelf) {
						//不能邀请自己
						View layout = getLayoutInflater().inflate(R.layout.alert_dialog_text, null);
						assert null != layout;
						TextView text = (TextView)layout.findViewById(R.id.dialog_text);
						text.setText("不能邀请自己");
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setView(layout);
						builder.setPositiveButton("确定", null);
						builder.show();
						return;
					}
					
					try {
						// username is set in onCreate only for a found user who is neither a
						// friend nor the signed-in user, which is exactly the case that reaches
						// this call.
						addFamily(username);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					// telNumber is the typed number from "seekKey"; it stays unset if that extra
					// was empty.
					doSendMsg(telNumber);
				}
					
				break;
			default:
				break;
		}
	}
	
	/**
	 * Sends a friend request for username on behalf of the signed-in user; the success code
	 * checked for this request is 202, not 200. On success it also sends a chat notice through
	 * XHelperService.xHelper, with a MessageUser and a MessageSubject of type "bfd" built from the
	 * current user and a bfdJson whose temp_id is the target username. Any other code shows the
	 * server message.
	 */
	private void addFamily(final String username) throws JSONException{
		  this.showProgress(R.string.is_commiting);
		  final CustomApplication customApplication = (CustomApplication)getApplication();
		  final UserEntity currentUser = customApplication.user;
		  
		  HttpClientManager.postRequest(this, "addFamilyNew",
				  new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
			  @Override
			  protected void handleMessage(
					  final HttpHandlerMessageBaseEntity data) {
				  InviteSearchResultActivity.this.closeProgress();
				  switch (data.getResultCode()) {
				  case 202:
					  MessageDialog.show(InviteSearchResultActivity.this,
							  InviteSearchResultActivity.this.getString(R.string.send_add_msg_success));
					  
					  // The chat goes to the address MessagesHelper derives from username, and is
					  // sent only after the server has accepted the request.
					  final Message message = new Message(MessagesHelper.getAddress(username), Message.Type.chat);
					  message.setBody("邀请你成为好友");
					  final MessageUser user = new MessageUser();
					  user.uid = currentUser.uid;
					  user.face = currentUser.face;
					  user.name = currentUser.username;
					  final MessageSubject subject = new MessageSubject();
					  subject.uid = currentUser.uid;
					  subject.nick = currentUser.nickname;
					  subject.face = currentUser.smallFace;
					  subject.type = "bfd";//就Type写"bfd"
					  JSONObject json = new JSONObject();
					  // If the put fails, the notice still goes out with an empty bfdJson.
					  try {
						  json.put("temp_id", username);
					  } catch (JSONException e) {
						  e.printStackTrace();
					  }
					  subject.bfdJson = json;
					  XHelperService.xHelper.sendChatBySystem(message, subject, user);
					  break;
				  default:
					  MessageDialog.show(InviteSearchResultActivity.this,
							  data.getResultMsg());
					  break;
				  }
			  }
		  }, new String[] {
			  "userId", currentUser.uid,"num", username});
	  }
		    
	/**
	 * Requests the reward figures and registration link for the signed-in user, then opens the SMS
	 * composer addressed to number with an invitation text built from them and nickName.
	 */
	private void doSendMsg(final String number){
		showProgress(R.string.data_loading);
		HttpClientManager.postRequest(this, "newCountMoney",
				new HttpClientHandler(new YyzRuleEntity()) {
			@Override
			protected void handleMessage(final HttpHandlerMessageBaseEntity message) {
				
				InviteSearchResultActivity.this.closeProgress();
				switch (message.getResultCode()) {
					case 200:
						List<Object> article = message.getData();
						// With no data the progress dialog is already closed and nothing else
						// happens.
						if(article == null) break;
						YyzRuleEntity result = (YyzRuleEntity)article.get(0);
						String mymoney = result.getMyProfit();
						String ymoney = result.getParentProfit();
						String regUrl = result.getRegUrl();
						// The smsto: URI with ACTION_SENDTO opens a messaging app addressed to
						// number; sms_body only prefills the text, which the user still has to
						// send.
						Uri uri = Uri.parse("smsto:"+number);
						Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				        it.putExtra("sms_body", "您好，您的好友"+nickName+"邀请您加入“家家帮”，"+"邀100友，赚100万！点击 "+regUrl+" 链接注册成功即可赚"+mymoney+"帮币，好友"+nickName+"也可赚"+ymoney+"帮币，朋友越多赚的越多，赶快来注册吧！");
						startActivity(it);
						break;
					default:
						MessageDialog.show(InviteSearchResultActivity.this, message.getResultMsg());
						break;
				}
			}
		}, new String[] { "userId", uid });
	}

	/**
	 * uid is the signed-in user; username and telNumber are the targets for addFamily and
	 * doSendMsg respectively.
	 */
	private String uid,username,telNumber;
	private boolean bSeekout;
	private UserEntity user;
	/**
	 * Set in onCreate and read by onClick to choose between a dialog and a request.
	 */
	private boolean bFamily;
	private boolean bOneSelf;
	private boolean bInvitedJoinAlbums;
	private String nickName;
	private ArrayList<String> chosenFamilyNeedSendMsg = new ArrayList<String>();
	private ArrayList<String> chosenFamilyNoNeed = new ArrayList<String>();
}
