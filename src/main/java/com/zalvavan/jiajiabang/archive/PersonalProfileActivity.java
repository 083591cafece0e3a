/*
 * Shows one user's profile, loaded from the server, and lets the signed-in user edit and save
 * their own profile, or add another user as a friend or open a chat with them. onCreate decides
 * from the "uid" extra whether the profile is the user's own, builds the views, then loadUserInfo
 * fills the shared InfoEntity. Next, initData writes that data into the views, and getCity fetches
 * the community and city lists that turn InfoEntity's numeric ids into names. Edits come back
 * through onActivityResult, action sheets and dialogs. onSave then reads the views together with
 * the picked cityId and familyId and the uploaded headimgurl, and doSave posts them only when
 * bOneSelf is set.
 */
package com.zalvavan.jiajiabang.archive;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.mbaas.oss.model.OSSException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.CityInfoEntity;
import com.zalvavan.jiajiabang.entity.CommunityInfoEntity;
import com.zalvavan.jiajiabang.entity.EditUserInfoEntity;
import com.zalvavan.jiajiabang.entity.UserIfoEntity;
import com.zalvavan.jiajiabang.main.ArchiveFragment;
import com.zalvavan.jiajiabang.messages.MessagePhotoActivity;
import com.zalvavan.jiajiabang.messages.MessageSubject;
import com.zalvavan.jiajiabang.messages.MessageUser;
import com.zalvavan.jiajiabang.messages.MessagesHelper;
import com.zalvavan.jiajiabang.models.FamilyInfoEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.utils.FileCache;
import com.zalvavan.jiajiabang.utils.HeadImageManager;
import com.zalvavan.jiajiabang.utils.OssHandler;
import com.zalvavan.jiajiabang.utils.OssUtils;
import com.zalvavan.jiajiabang.views.ActionSheetDialog;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.SelectBirthday;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles taps on every profile field as the View.OnClickListener, and gets onHeadImgFinish from
 * HeadImageManager once a new head image has been picked and cropped.
 */
public class PersonalProfileActivity extends ActionBarFragmentActivity
		implements View.OnClickListener, HeadImageManager.OnHeadImageManagerFinish {

	private ImageView headImg;
	private TextView nameEdit;
	private TextView birthdayText;
	private TextView ageText;
	private ImageView usex;
	private TextView usercityEdit;
	private TextView usercommunityEdit;
	private TextView signatureEdit;
	private TextView addressEdit;
	private Button gotobutton;

	private String nickname;
	private String username;

	/**
	 * True when the profile shown is the signed-in user's. onCreate sets it when no uid extra is
	 * passed, and initData sets it when the server reports isFav 2. It enables editing and is the
	 * only gate for doSave.
	 */
	private boolean bOneSelf;

	/**
	 * Set by initData when isFav is 0, so that goto_message sends a friend request instead of
	 * opening a chat.
	 */
	boolean bStranger;

	SelectBirthday birth;

	/**
	 * Path returned by a successful OSS upload in onHeadImgFinish, posted as "face" by doSave; it
	 * stays null until an upload succeeds.
	 */
	private String headimgurl = null;
	/**
	 * Parallel arrays in which entry i of the names matches entry i of the ids; both stay null
	 * until getCommunData succeeds, and onsetcommunity does nothing while they are null.
	 */
	private String[] familyData;
	private String[] familyDataId;
	/**
	 * City names and ids, kept in parallel the same way and filled by getCityData.
	 */
	private String[] cityData;
	private String[] cityDataId;
	/**
	 * Ids picked in the community and city action sheets; they stay null until the user picks one
	 * and are sent that way by onSave.
	 */
	private String familyId;
	private String cityId;

	private String userId;
	private String uname;
	private String telNum;
	private String uid;
	/**
	 * Filled by loadUserInfo and then read by initData, both list handlers and the head image tap
	 * for another user's photo.
	 */
	private FamilyInfoEntity InfoEntity = new FamilyInfoEntity();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info, 4);
		CustomApplication ca = (CustomApplication) getApplication();
		UserEntity user = ca.user;
		userId = user.uid;
		uname = user.username;
		
		Intent intent = getIntent();
		// With no uid extra the screen shows the signed-in user's own profile, so uid and telNum
		// fall back to that user's uid and username.
		uid = intent.getStringExtra("uid");
		telNum = intent.getStringExtra("tel_number");
		if (TextUtils.isEmpty(uid)) {
			bOneSelf = true;
			uid = userId;
			telNum = uname;
		} 
		
		// The caller may pass the chat partner; otherwise initData builds one from the loaded
		// profile.
		chatUserEntity = (UserEntity) intent.getSerializableExtra("CLICKED_USER");
		// Restored before initView so that an image pick still in progress survives the activity
		// being recreated.
		headImageManager = HeadImageManager.restore(this, savedInstanceState);
		initView();
		loadUserInfo();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (headImageManager != null) {
			headImageManager.onSaveInstanceState(outState);
		}
	}
	
	/**
	 * Both requests run independently and must start only after InfoEntity.cityName and
	 * communityName are set, because their handlers read those values to choose the name to show.
	 */
	private void getCity() {
		getCommunData();
		getCityData();
	}
	
	@SuppressLint("SimpleDateFormat")
	private void loadUserInfo() {
		showProgress(R.string.loading);
		// Posts the signed-in user's uid as "userId" and the shown profile's telNum as "uid"; the
		// progress dialog is closed in the handler for every result code.
		HttpClientManager.postRequest(PersonalProfileActivity.this,
				"getUserInfoNew", new HttpClientHandler(
						new UserIfoEntity()) {

					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						closeProgress();
						switch (message.getResultCode()) {
						case 200: {
							List<Object> data = message.getData();
							if (data != null) {
								try {
									UserIfoEntity dtoEntity = (UserIfoEntity) data
											.get(0);
									// isFav drives initData: 0 means a stranger, 2 means the
									// user's own profile, and any other value means a friend.
									InfoEntity.isFav = Integer
											.parseInt(dtoEntity.getIsFav());
									
									// The "user" field is itself a JSON string; getString throws
									// JSONException on a missing key, which is caught below and
									// leaves the views unfilled and the lists unrequested.
									JSONObject job = new JSONObject(
											dtoEntity.getUser());
								   
									InfoEntity.uid = job.getString("userId");
									InfoEntity.username = job.getString("username");
									InfoEntity.nickname = job.getString("nickname");
									InfoEntity.face = job.getString("face");
									InfoEntity.userSex = job.getString("sex");
									InfoEntity.signature = job.getString("signature");
									// cityName and communityName hold the server's id values,
									// which the list handlers later use as 1-based positions.
									InfoEntity.cityName = job.getString("cityId");
									InfoEntity.communityName = job.getString("communityId");
									InfoEntity.address = job.getString("address");
									
									// A JSON null reads back as the text "null"; otherwise
									// birthday is an object whose "time" milliseconds are
									// formatted as yyyy-MM-dd in the device time zone.
									String t = job.getString("birthday");
									if (!TextUtils.isEmpty(t) && !"null".equals(t)) {
										String birthdayTime = job.getJSONObject("birthday").getString(
										"time");
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
										InfoEntity.birthday = sdf.format(new Date(Long.valueOf(birthdayTime)));
									}
									
									initData(InfoEntity);
									getCity();
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							break;
						}
						default:
							MessageDialog.show(PersonalProfileActivity.this,
									message.getResultMsg());
							break;
						}
					}
				}, "userId", userId, "uid", telNum);
	}

	/**
	 * Loads every community and, once it is loaded, shows the name matching
	 * InfoEntity.communityName.
	 */
	private void getCommunData() {
		HttpClientManager.postRequest(PersonalProfileActivity.this,
				"getNewAllcommunityInfo", new HttpClientHandler(
						new CommunityInfoEntity()) {

					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						switch (message.getResultCode()) {
						case 200: {
							List<Object> data = message.getData();
							if (data != null) {
								familyData = new String[data.size()];
								familyDataId = new String[data.size()];
								for (int i = 0; i < data.size(); i++) {
									CommunityInfoEntity dtoEntity = (CommunityInfoEntity) data
											.get(i);
									familyData[i] = dtoEntity
											.getCommunityName();
									familyDataId[i] = dtoEntity
											.getCommunityId();
								}
								if (!TextUtils.isEmpty(InfoEntity.communityName) && !"null".equals(InfoEntity.communityName)) {
									// The stored id is taken as a 1-based position, so "3" gives
									// index 2 and shows familyData[2]; an id outside the list
									// clears the text.
									int index = Integer.valueOf(InfoEntity.communityName) - 1;
									if (index > -1 && index < familyData.length) {
										usercommunityEdit.setText(familyData[index]);
									} else {
										usercommunityEdit.setText("");
									}
								}
							}
							
							break;
						}
						default:
							break;
						}
					}
				}, "");
	}

	/**
	 * Loads every city and shows the name matching InfoEntity.cityName, using the same 1-based
	 * lookup as the community list.
	 */
	private void getCityData() {
		HttpClientManager.postRequest(PersonalProfileActivity.this,
				"getNewAllCityInfo", new HttpClientHandler(
						new CityInfoEntity()) {

					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						switch (message.getResultCode()) {
						case 200: {
							List<Object> data = message.getData();
							if (data != null) {
								cityData = new String[data.size()];
								cityDataId = new String[data.size()];
								for (int i = 0; i < data.size(); i++) {
									CityInfoEntity dtoEntity = (CityInfoEntity) data
											.get(i);
									cityData[i] = dtoEntity.getCityName();
									cityDataId[i] = dtoEntity.getCityId();
								}
								if (!TextUtils.isEmpty(InfoEntity.cityName) && !"null".equals(InfoEntity.cityName)) {
									// For example, cityName "1" gives index 0, which is the first
									// city returned; out-of-range ids clear the field.
									int index = Integer.valueOf(InfoEntity.cityName) - 1;
									if (index > -1 && index < cityData.length) {
										usercityEdit.setText(cityData[index]);
									} else {
										usercityEdit.setText("");
									}
								} 
							}
							break;
						}
						default:
							break;
						}
					}
				}, "");
	}

	@Override
	public void onBackPressed() {
		// The result is the same as for the action bar back button. The caller gets uid, bOneSelf,
		// the special-attention state it passed in and "back".
		Intent intent = new Intent(this, ArchiveFragment.class);
		intent.putExtra("uid", uid);
		intent.putExtra("bOneSelf", bOneSelf);
		intent.putExtra("user_is_sign", getIntent().getBooleanExtra("user_is_sign", false));
		
		intent.putExtra("finish_from_which_operate", "back");
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the id of the tapped view.
		int tag = v.getId();
		switch (tag) {
		// Returns uid, bOneSelf and "back" to the caller with RESULT_OK, then finishes.
		case R.id.actionbar_left: {
			Intent intent = new Intent(this, ArchiveFragment.class);
			intent.putExtra("uid", uid);
			intent.putExtra("bOneSelf", bOneSelf);
			
			intent.putExtra("finish_from_which_operate", "back");
			setResult(RESULT_OK, intent);
			finish();
			break;
		}

		case R.id.actionbar_right: {
			// 保存
			onSave();
			break;
		}

		// On the user's own profile this opens the head image picker, created on first use and
		// kept so that onActivityResult can hand it the camera, gallery and crop results. On
		// another user's profile it opens a full photo view of their face.
		case R.id.headImg:
			//头像
			if (bOneSelf) {
				if (headImageManager == null) {
					headImageManager = new HeadImageManager(this);
				}
				headImageManager.showPopupWindow();
			} else {
				Intent intent = new Intent(this,
						MessagePhotoActivity.class);
				intent.putExtra("EXTRA_MESSAGE_URL",
						Constants.getUserPhoto_xxx(InfoEntity.face));
				startActivity(intent);
			}
			break;

		// Request codes 1, 2 and 3 stand for name, address and signature; onActivityResult writes
		// the returned "content" extra back into the matching view.
		case R.id.real_name: {
			Intent intent = new Intent(this, EditActivity.class);
			intent.putExtra("content", nameEdit.getText());
			intent.putExtra("title", "编辑昵称");
			startActivityForResult(intent, 1);
			break;
		}

		case R.id.user_sex: {
			onsetsex();
			break;
		}

		case R.id.user_brithday: {
			onBirthDay();
			break;
		}
		case R.id.user_city: {
			onsetcity();
			break;
		}

		case R.id.user_community: {
			onsetcommunity();
			break;
		}

		case R.id.user_address: {
			Intent intent = new Intent(this, EditActivity.class);
			intent.putExtra("content", addressEdit.getText());
			intent.putExtra("title", "编辑地址");
			startActivityForResult(intent, 2);
			break;
		}
		case R.id.user_signature: {
			Intent intent = new Intent(this, EditActivity.class);
			intent.putExtra("content", signatureEdit.getText());
			intent.putExtra("title", "编辑签名");
			// Caps the signature at 80 characters through EditActivity's limitCount extra.
			intent.putExtra("limitCount", 80);
			startActivityForResult(intent, 3);
			break;
		}
		case R.id.goto_message:
			//加好友
			if (bStranger) {
				// A friend request goes to the chat partner's username when one is known,
				// otherwise to telNum; nothing is sent when both are empty.
				if (chatUserEntity != null && !TextUtils.isEmpty(chatUserEntity.username)) {
					try {
						addFamily(chatUserEntity.username);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (!TextUtils.isEmpty(telNum)) {
						try {
							addFamily(telNum);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				//进入聊天
				if (chatUserEntity != null) {
					// Opens the chat screen with a one-element list holding the profile's user.
					ArrayList<UserEntity> chosenFMList = new ArrayList<UserEntity>();
					chosenFMList.add(chatUserEntity);
					MessagesHelper.startUserMessagesActivity(this, chosenFMList);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Builds one sheet item per community. The listener's which is taken as 1-based, so tapping
	 * the first item gives which 1 and selects index 0. The picked id goes into familyId for
	 * onSave.
	 */
	private void onsetcommunity() {
		// community list not loaded yet
		if (familyData == null) {
			return;
		}
		ActionSheetDialog builder = new ActionSheetDialog(this).builder();
		builder.setTitle("请选择小区").setCancelable(true)
				.setCanceledOnTouchOutside(true);
		final String[] dressSizeArray = familyData;
		for (int i = 0; i < familyData.length; i++) {
			builder.addSheetItem(familyData[i], ActionSheetDialog.SheetItemColor.BAR_TEXT_2,
					new ActionSheetDialog.OnSheetItemClickListener() {

						@Override
						public void onClick(int which) {
							usercommunityEdit.setText(dressSizeArray[which - 1]);
							familyId = familyDataId[which - 1];
						}
					});
		}
		builder.show();
	}

	/**
	 * Works the same way for cities and stores the picked id in cityId.
	 */
	private void onsetcity() {
		// city list not loaded yet
		if (cityData == null) {
			return;
		}
		ActionSheetDialog builder = new ActionSheetDialog(this).builder();
		builder.setTitle("请选择城市").setCancelable(true)
				.setCanceledOnTouchOutside(true);
		final String[] dressSizeArray = cityData;
		for (int i = 0; i < cityData.length; i++) {
			builder.addSheetItem(cityData[i], ActionSheetDialog.SheetItemColor.BAR_TEXT_2,
					new ActionSheetDialog.OnSheetItemClickListener() {

						@Override
						public void onClick(int which) {
							usercityEdit.setText(dressSizeArray[which- 1]);
							cityId = cityDataId[which - 1];
						}
					});
		}
		builder.show();
	}

	private boolean isResume;

	@Override
	protected void onResume() {
		isResume = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isResume = false;
		super.onPause();
	}

	/**
	 * Only RESULT_OK results are used. Code 0 comes from the long-press rename and its "newRemark"
	 * is applied only on the user's own profile; codes 1 to 3 come from EditActivity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String newRemark = bundle
							.getString("newRemark");
					if (bOneSelf) {
						// 呢称
						nickname = newRemark;
						nameEdit.setText(nickname);
					}
				}
			} else if (requestCode == 1) {
				String v = data.getStringExtra("content");
				nameEdit.setText(v);

			} else if (requestCode == 2) {
				String v = data.getStringExtra("content");
				addressEdit.setText(v);

			} else if (requestCode == 3) {
				String v = data.getStringExtra("content");
				signatureEdit.setText(v);
			}  else if (requestCode == HeadImageManager.Intent_Flag_From_Crop
					||requestCode == HeadImageManager.Intent_Flag_From_Camera
					|| requestCode == HeadImageManager.Intent_Flag_From_Gallery) {
				// The crop, camera and gallery results go to headImageManager, which exists
				// because it was created when the head image was tapped, or restored with its file
				// when this screen was recreated meanwhile.
				headImageManager.onActivityResult(requestCode, data);
			}
		}
	}
	
	/**
	 * Posts addFamilyNew with the signed-in uid and the target's number. Code 202 counts as
	 * success: it shows a dialog and sends the target a system chat message announcing the
	 * request. Any other code shows the server's message.
	 */
	private void addFamily(final String username) throws JSONException {

		showProgress(R.string.is_commiting);
		HttpClientManager.postRequest(PersonalProfileActivity.this,
				"addFamilyNew", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {

					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity data) {
						closeProgress();
						switch (data.getResultCode()) {
						case 202: {
							// 信息发送成功！
							MessageDialog
									.show(PersonalProfileActivity.this,
											getResources().getString(R.string.send_add_msg_success));
							
							CustomApplication ca = (CustomApplication) getApplication();
							UserEntity currentUser = ca.user;
							// Addresses the chat message through MessagesHelper.getAddress, built
							// from the target's username.
							Message message = new Message(
									MessagesHelper.getAddress(username),
									Message.Type.chat);
							message.setBody("申请成为您的好友");
							
							//userJson
							MessageUser muser = new MessageUser();
							muser.uid = currentUser.uid;
							muser.face = currentUser.face;
							muser.name = currentUser.username;
							
							//subJson
							MessageSubject msub = new MessageSubject();
							msub.uid = currentUser.uid;
							msub.nick = currentUser.nickname;
							msub.face = currentUser.face;
							msub.type = "bfd";
							
							JSONObject extJson = new JSONObject();
							try {
								extJson.put("temp_id", username);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							msub.bfdJson = extJson;
							XHelperService.xHelper.sendChatBySystem(message, msub, muser);
							break;
						}
						default:
							MessageDialog.show(PersonalProfileActivity.this, data.getResultMsg());
							break;
						}
					}
				}, "userId", userId, "num", username);
	}
	
	/**
	 * Collects the editable values from the views and hands them to doSave; the server call
	 * happens only on the user's own profile.
	 */
	private void onSave() {

		
		CharSequence cs = nameEdit.getText();
		assert cs != null;
		String nickname = cs.toString().trim();

		cs = birthdayText.getText();
		assert cs != null;
		String birthday = cs.toString();

		String user_sex = "";
		Object o = usex.getTag();
		if (o != null && !TextUtils.isEmpty(o.toString())) {
			// The tag is the Integer 1 or 0 set by initData or onsetsex, so "1" maps to 男 and "0"
			// to 女; with no tag the sex is sent empty.
			int se = Integer.parseInt(o.toString());
			if (se == 1) {
				user_sex = "男";
			} else if (se == 0) {
				user_sex = "女";
			}
		}

		cs = user_sex;
		assert cs != null;
		user_sex = cs.toString().trim();

		cs = signatureEdit.getText();
		assert cs != null;
		String signature = cs.toString().trim();

		cs = addressEdit.getText();
		assert cs != null;
		String address = cs.toString().trim();

		cs = usercityEdit.getText();
		assert cs != null;
		String user_city= cs.toString().trim();
		cs = usercommunityEdit.getText();
		assert cs != null;
		String user_community= cs.toString().trim();
		// 发送请求到后台服务器
		if (birthday != null && birthday.trim().length() > 0) {
			birthday = birthday.substring(0, 10);
		}

		// Sends the ids picked in the action sheets, cityId and familyId, rather than the names
		// read into user_city and user_community.
		doSave(uid, nickname, birthday, user_sex, signature, cityId,
				familyId, address);
	}

	/**
	 * Posts completePersonInfoNew only when bOneSelf is set. On code 200 it copies the server's
	 * echoed fields into the application's cached user and stores it; code 30005 invalidates the
	 * signed-in user through CustomApplication; any other code shows the server's message.
	 */
	private void doSave(String uid, final String nickname, String birthday,
			String user_sex, String signature, String user_city,
			String user_community, String address) {
		
		if (bOneSelf) {

			showProgress(R.string.is_commiting);
			HttpClientManager.postRequest(PersonalProfileActivity.this,
					"completePersonInfoNew", new HttpClientHandler(
							new EditUserInfoEntity()) {

						@Override
						protected void handleMessage(
								HttpHandlerMessageBaseEntity message) {
							closeProgress();
							switch (message.getResultCode()) {
							case 200: {
								List<Object> data = message.getData();
								if (data != null) {
									// The first entry echoes the saved profile, and its values
									// rather than the local ones update the cached user.
									EditUserInfoEntity dtoEntity = (EditUserInfoEntity) data.get(0);
									Toast.makeText(PersonalProfileActivity.this,
											"保存成功", Toast.LENGTH_LONG).show();
									CustomApplication ca = (CustomApplication) getApplication();
									UserEntity uEntity = ca.user;
									uEntity.nickname = dtoEntity.getNickname();
									uEntity.face = dtoEntity.getFace();
									uEntity.address = dtoEntity.getAddress();
									uEntity.cityName = dtoEntity.getCityId();
									uEntity.communityName = dtoEntity.getCommunityId();
									uEntity.signature = dtoEntity.getSignature();
									ca.cacheUser(uEntity);
								}
								break;
							}
							case 30005: {
								CustomApplication ca = (CustomApplication) getApplication();
								ca.invalidUser(PersonalProfileActivity.this);
								break;
							}
							default:
								MessageDialog.show(PersonalProfileActivity.this, message.getResultMsg());
								break;
							}
						}
					}, "nickname", nickname, "birthday", birthday, "sex", user_sex,
					"face", headimgurl, "cityId", user_city, "communityId",
					user_community, "signature", signature, "address", address,
					"userId", uid);
		}
	}

	/**
	 * Looks up the field views and routes their taps to onClick. Editing is enabled here only when
	 * bOneSelf is already known; initData repeats this setup when the server reports the profile
	 * as the user's own.
	 */
	private void initView() {
		gotobutton = (Button) findViewById(R.id.goto_message);

		// The save button is shown only on the user's own profile; on other profiles it stays
		// hidden unless initData reveals it.
		if (bOneSelf) {
			title.setText(R.string.profile);
			action.setVisibility(View.VISIBLE);
		} else {
			title.setText(R.string.fm_profile);
		}

		action.setText(R.string.save);
		action.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onSave();
			}
		});

		nameEdit = (TextView) findViewById(R.id.real_name);
		birthdayText = (TextView) findViewById(R.id.user_brithday);
		ageText = (TextView) findViewById(R.id.user_age);
		usex = (ImageView) findViewById(R.id.user_sex);
		usercityEdit = (TextView) findViewById(R.id.user_city);
		signatureEdit = (TextView) findViewById(R.id.user_signature);
		addressEdit = (TextView) findViewById(R.id.user_address);
		usercommunityEdit = (TextView) findViewById(R.id.user_community);

		headImg = (ImageView) findViewById(R.id.headImg);

		gotobutton.setOnClickListener(this);
		nameEdit.setOnClickListener(this);
		birthdayText.setOnClickListener(this);

		headImg.setOnClickListener(this);
		headImg.setOnClickListener(this);
		usercityEdit.setOnClickListener(this);
		signatureEdit.setOnClickListener(this);
		addressEdit.setOnClickListener(this);
		usercommunityEdit.setOnClickListener(this);

		if (bOneSelf) {
			nameEdit.setEnabled(true);
			birthdayText.setEnabled(true);
			usex.setOnClickListener(this);
			headImg.setEnabled(true);
			usercityEdit.setEnabled(true);
			signatureEdit.setEnabled(true);
			addressEdit.setEnabled(true);
			usercommunityEdit.setEnabled(true);
			headImg.setOnClickListener(this);
			// a long press renames through RemarkModifyActivity, whose result onActivityResult reads
			nameEdit.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Intent intent = new Intent(PersonalProfileActivity.this, RemarkModifyActivity.class);
					intent.putExtra("bOneSelf", true);
					intent.putExtra("name", nameEdit.getText().toString());
					startActivityForResult(intent, 0);
					return true;
				}
			});
		}
	}
	
	UserEntity chatUserEntity;
	/**
	 * Picks one of three modes from isFav. 0 shows an add-friend button; 2 turns on the editing
	 * setup for the user's own profile; any other value shows the chat button. It then fills the
	 * head image, birthday, age, sex, signature, address and nickname.
	 */
	private void initData(final FamilyInfoEntity familyInfoEntity) {
		
		if (familyInfoEntity.isFav == 0) {
			bStranger = true;
			//陌生人
			gotobutton.setVisibility(View.VISIBLE);
			gotobutton.setText("加为好友");
		} else if (familyInfoEntity.isFav == 2) {
			//自己
			bOneSelf = true;
			title.setText(R.string.profile);
			action.setVisibility(View.VISIBLE);

			nameEdit.setEnabled(true);
			birthdayText.setEnabled(true);
			usex.setOnClickListener(this);
			usercityEdit.setEnabled(true);
			signatureEdit.setEnabled(true);
			addressEdit.setEnabled(true);
			usercommunityEdit.setEnabled(true);
			headImg.setOnClickListener(this);
			
		} else {
			gotobutton.setVisibility(View.VISIBLE);
		}

		// Shows a round default avatar first, then the cached round bitmap stored under the face
		// key, or else downloads the photo. The download is rounded, shown and saved under that
		// key so the next visit loads it from the cache.
		Bitmap source = BitmapFactory.decodeResource(getResources(),
				R.drawable.zcdl_queshengtouxiang);
		Bitmap result = CuttingBitmap.toRoundBitmap(source);
		headImg.setImageBitmap(result);
		if (!TextUtils.isEmpty(familyInfoEntity.face)) {
			 Object obj = FileCache.load(this, Constants.CACHE_FOLDER_USER,
			 familyInfoEntity.face);
			 if (obj != null) {
				 headImg.setImageBitmap((Bitmap) obj);
			 } else {
				 ImageLoader.getInstance().displayImage(
						 Constants.getUserPhoto_x(familyInfoEntity.face),
						 headImg, new SimpleImageLoadingListener() {
	
							 @Override
							 public void onLoadingComplete(String imageUri,
							 View view, Bitmap loadedImage) {
								 if (loadedImage != null) {
									 Bitmap result = CuttingBitmap
											 .toRoundBitmap(loadedImage);
									 ((ImageView) view)
											 .setImageBitmap(result);
									 FileCache
											 .save(PersonalProfileActivity.this,
													 result,
													 Constants.CACHE_FOLDER_USER,
													 familyInfoEntity.face);
								 }
							 }
						 });
			 }
		}
		
		if (!TextUtils.isEmpty(familyInfoEntity.birthday)) {
			birthdayText.setText(familyInfoEntity.birthday);
			// Age is the current year minus the birth year alone, so month and day are ignored.
			String yearStr = familyInfoEntity.birthday.substring(0, 4);
			int year = Integer.parseInt(yearStr);
			String age = getAge(year);
			ageText = (TextView) findViewById(R.id.user_age);
			ageText.setText(age);
		} else {
			// With no birthday a placeholder is shown and the age is left unset; onSave would send
			// that placeholder.
			birthdayText.setText("1980-01-01");
		}
		
		// Any sex value other than 男 is shown as female, and a missing value defaults to male with
		// tag 1.
		if (!TextUtils.isEmpty(familyInfoEntity.userSex)) {
			if ("男".equals(familyInfoEntity.userSex)) {
				usex.setBackgroundResource(R.drawable.sex_man);
				usex.setTag(1);
			} else {
				usex.setBackgroundResource(R.drawable.sex_female);
				usex.setTag(0);
			}
		} else {
			usex.setBackgroundResource(R.drawable.sex_man);
			usex.setTag(1);
		}
		
		// 签名
		if ("null".equals(familyInfoEntity.signature)) {
			signatureEdit.setText("");
		} else {
			signatureEdit.setText(familyInfoEntity.signature);
		}

		if ("null".equals(familyInfoEntity.address)) {
			addressEdit.setText("");
		} else {
			addressEdit.setText(familyInfoEntity.address);
		}

		// 呢称
		if (!TextUtils.isEmpty(familyInfoEntity.nickname)) {
			nameEdit.setText(familyInfoEntity.nickname);
		}

		nickname = familyInfoEntity.nickname;
		username = familyInfoEntity.username;
		
		// Builds a chat partner from the loaded profile only when the caller passed none.
		// MessagesHelper.updateUser then records that username and nickname.
		if (chatUserEntity == null) {
			chatUserEntity = new UserEntity();
			chatUserEntity.nickname = familyInfoEntity.nickname;
			chatUserEntity.username = familyInfoEntity.username;
		}
		
		MessagesHelper.updateUser(this, chatUserEntity.username, chatUserEntity.nickname);
		
	}

	/**
	 * Returns the age as text with the 岁 suffix.
	 */
	private String getAge(int year) {
		Calendar cal = Calendar.getInstance();
		int y1 = cal.get(Calendar.YEAR);
		int age = y1 - year;
		return String.valueOf(age) + "岁";
	}

	/**
	 * Offers 男 and 女. The choice updates only usex's background and tag, which onSave reads, and
	 * nothing is sent until save.
	 */
	private void onsetsex() {

		View view = getLayoutInflater().inflate(R.layout.alert_dialog_text,
				null);
		assert view != null;
		TextView title = (TextView) view.findViewById(R.id.dialog_text);
		title.setText("请选择性别");

		final String[] dressSizeArray = new String[] { "男", "女" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCustomTitle(view);
		builder.setItems(dressSizeArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if ("男".equals(dressSizeArray[which])) {

					usex.setBackgroundResource(R.drawable.sex_man);
					usex.setTag(1);
				} else {

					usex.setBackgroundResource(R.drawable.sex_female);
					usex.setTag(0);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setCancelable(true);
		builder.show();
	}

	/**
	 * Shows the birthday picker popup at the bottom of the activity root view.
	 */
	private void onBirthDay() {
		 birth = new SelectBirthday(this);
		 birth.showAtLocation(findViewById(R.id.activity_root),
		 Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Null until the user taps their own head image, or restored from saved state by onCreate.
	 */
	private HeadImageManager headImageManager;

	@Override
	public void onHeadImgFinish() {
		Bitmap resultImg = BitmapFactory.decodeFile(headImageManager
				.getmImageFile().getAbsolutePath());
		Bitmap result = CuttingBitmap.toRoundBitmap(resultImg);
		if (resultImg != null) {
			headImg.setImageBitmap(result);
		}

		if (headImageManager != null) {
			OssUtils.upload(headImageManager.getmImageFile().getPath(),
					Constants.ImageType.USER.toString(), new OssHandler() {

						@Override
						public void onFailure(String objectKey, OSSException ossException) {
							// The new face is not saved, and the user is told so on the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MessageDialog.show(PersonalProfileActivity.this, "图片上传失败");
								}
							});
						}

						@Override
						public void onSuccess(String strPath) {
							// Only assigns the field, so the new face reaches the server only when
							// the user saves after the upload has finished.
							headimgurl = strPath;
						}
					});
		}
	}
}
