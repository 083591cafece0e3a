/*
 * Shows one conversation, either a one-to-one chat or a group, as a message list with an input
 * fragment, and sends typed text, forwarded items and locations through the XHelperService
 * helpers. onCreate builds the adapter, list view and input fragment and registers
 * MessageReceiver, then calls initData. initData reads the group and peer from the intent, loads
 * the stored messages and decides whether input is shown; onNewIntent reruns it for a new intent.
 * Long-press menus copy, forward, delete or save messages. Deletions and other changes arrive as
 * broadcasts on receiveAction, which MessageReceiver applies to the shared group object and the
 * adapter list.
 */
package com.zalvavan.jiajiabang.messages;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.models.SimpleUserEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.AlbumStorageDirFactory;
import com.zalvavan.jiajiabang.utils.BaseAlbumDirFactory;
import com.zalvavan.jiajiabang.utils.FroyoAlbumDirFactory;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMessagesActivity extends ActionBarFragmentActivity implements
		View.OnClickListener, UserMessagesListView.OnRefreshListener {

	/**
	 * The conversation on screen. initData reads group.type right away without a null check, so
	 * the launching intent has to carry EXTRA_MESSAGE_GROUP; MessageReceiver later changes its
	 * fields in place.
	 */
	MessageGroup group;
	/**
	 * The peer of a one-to-one chat, taken from the intent or looked up by the group's name; for a
	 * group conversation it can stay null, and send then only reads group fields.
	 */
	MessageUser user;
	String userId;
	View rootView;
	TextView titleView;
	Button rightButton;
	/**
	 * Copied to the list view in onCreate; initData also checks it to jump to the last row after
	 * loading.
	 */
	boolean isScrollBottom = true;

	/**
	 * MessageReceiver listens for this action. This class also sends it after a local delete, so
	 * the row removal happens in one place.
	 */
	public static final String receiveAction = "com.zalvavan.jiajiabang.message.messageReceive";
	private BroadcastReceiver messageReceiver;
	UserMessagesAdapter adapter;
	UserMessagesListView listView;
	MessageInputFragment messageInput;

	/**
	 * Called from onCreate after adapter, listView and messageInput exist, and again from
	 * onNewIntent, so it has to be safe to repeat. isHideInput collects every reason to hide
	 * input: a "new" or "sys" chat, a chat where the users are not friends, a jump to a search
	 * hit, or a group that was left.
	 */
	protected void initData() {
		group = (MessageGroup) getIntent().getSerializableExtra(
				"EXTRA_MESSAGE_GROUP");
		user = (MessageUser) getIntent().getSerializableExtra(
				"EXTRA_MESSAGE_USER");
		// Only non-group conversations need a peer; when none was passed, it is found by the
		// group's name.
		if (user == null && !"group".equals(group.type)) {
			user = XHelperService.getSHelper().findMessageUser(group.name);
		}

		boolean isHideInput = false;
		if ("group".equals(group.type)) {
			title.setText(group.getDisplayNick());
		} else {
			if ("new".equals(group.msgType) || "sys".equals(group.msgType)
					|| !group.isFriends) {
				isHideInput = true;
			}
			title.setText(user.getDisplayName());
		}
		List<UserMessage> messages;
		// A positive EXTRA_MESSAGE_TIME opens the conversation at a search hit. Messages are
		// loaded with that time, 1000000 and true, and input is hidden. Otherwise the -1 arguments
		// load the default set.
		long searchTime = getIntent().getLongExtra("EXTRA_MESSAGE_TIME", -1);
		if (searchTime > 0) {
			isHideInput = true;
			action.setVisibility(View.INVISIBLE);
			messages = XHelperService.getSHelper().findMessages(group.name,
					searchTime, null, 1000000, true);
		} else {
			action.setVisibility(View.INVISIBLE);
			messages = XHelperService.getSHelper().findMessages(group.name, -1,
					null, -1, false);
		}
		// The conversation whose name equals this fixed value also keeps the action view hidden.
		if ("13810000001".equals(group.name)) {
			action.setVisibility(View.INVISIBLE);
		}

		if (group.isExit) {
			isHideInput = true;
			action.setVisibility(View.INVISIBLE);
		}

		// The list is cleared before it is filled, so a second run from onNewIntent does not
		// duplicate rows.
		adapter.dataSource.clear();
		adapter.dataSource.addAll(messages);
		adapter.notifyDataSetChanged();
		if (isScrollBottom) {
			// With 20 rows this selects index 19, the newest message.
			listView.setSelection(adapter.getCount() - 1);
		}
		// Opening the conversation resets its unread counter.
		MessagesHelper.clearMessageGroupNum(this, group.name);

		// commitAllowingStateLoss lets this run from onNewIntent after the state is saved without
		// throwing.
		if (isHideInput) {
			getSupportFragmentManager().beginTransaction()
					.hide(messageInput).commitAllowingStateLoss();
		} else {
			getSupportFragmentManager().beginTransaction()
					.show(messageInput).commitAllowingStateLoss();
		}

		rootView.setBackgroundResource(group.getBgResId(this));
		
		// A positive EXTRA_MESSAGE_ID means the screen was opened as a forward target; the
		// long-press forward option passes a message id under this key to MessagesUsersActivity.
		// Nothing is sent until the user confirms.
		final int msgId = getIntent().getIntExtra("EXTRA_MESSAGE_ID", -1);
		if(msgId > 0){//来自转发
			//默认转发给当前用户将消息保存到数据库
			new AlertDialog.Builder(this).setTitle("转发").setMessage("转发到当前聊天吗?").setPositiveButton("是", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Reloads the message being forwarded by its id; if it is no longer stored,
					// nothing happens.
					UserMessage message = XHelperService.getSHelper().findMessageToList(null,msgId);
					if(message != null){//取出数据
						try
						{
							// File messages are sent again as new files. The source is copied to
							// the app's external files dir under the current millis, so the
							// forward owns its own copy; for example, a voice note becomes
							// <dir>/<millis>.amr and keeps its original time value. Audio and
							// video are forwarded only when url does not start with "http".
							if("fil".equals(message.type)){
								JSONObject filJson = new JSONObject(message.content);
								String ext = filJson.optString("ext","");
								String url = filJson.optString("url","");
								String time = filJson.optString("time","");
								String thumbnail = filJson.optString("thumbnail","");
								if("pic".equals(ext)){
									if(!TextUtils.isEmpty(url)){
										File file;
										if(url.startsWith("file://")){
											file = new File(url.replaceAll("file://", ""));
										}else{
											file = ImageLoader.getInstance().getDiscCache().get(url);
										}
										if(file != null && file.exists()){
											String cacheFilePath = getExternalFilesDir(null) + "/" + System.currentTimeMillis() + ".jpg";
											MessagesHelper.copyFile(file.getAbsolutePath(), cacheFilePath);
											MessagesHelper.sendFile(UserMessagesActivity.this,group,user, cacheFilePath, "pic", null, null, -1);
										}
									}
								}else if("aud".equals(ext)){
									if(!url.startsWith("http")){
										File file = new File(url);
										if(file.exists()){
											String cacheFilePath = getExternalFilesDir(null) + "/" + System.currentTimeMillis() + ".amr";
											MessagesHelper.copyFile(file.getAbsolutePath(), cacheFilePath);
											MessagesHelper.sendFile(UserMessagesActivity.this, group, user, cacheFilePath, "aud", time, null, -1);
										}
									}
								}else if("mov".equals(ext)){
									if(!url.startsWith("http")){
										File file = new File(url);
										if(file.exists()){
											String cacheFilePath = getExternalFilesDir(null) + "/" + System.currentTimeMillis() + ".mp4";
											MessagesHelper.copyFile(file.getAbsolutePath(), cacheFilePath);
											MessagesHelper.sendFile(UserMessagesActivity.this, group, user, cacheFilePath, "mov", time, thumbnail, -1);
										}
									}
								}
							}else if("gps".equals(message.type)){
								// Locations are built by hand as chat or groupchat messages. Any
								// other group type leaves gpsMessage null, and nothing is
								// forwarded.
								Message gpsMessage = null;
								if("chat".equals(group.type)){
									gpsMessage = new Message(MessagesHelper.getAddress(group.name), Message.Type.chat);
								}else if("group".equals(group.type)){
									gpsMessage = new Message(MessagesHelper.getGroupAddress(group.name), Message.Type.groupchat);
								}
								if(gpsMessage != null){
									gpsMessage.setBody(message.content);
									MessageSubject ms = MessageSubject.fromUserEntity(((CustomApplication)getApplication()).user);
									ms.type = "gps";
									int savedMsgId = -1;
									if("chat".equals(group.type)){
										gpsMessage.setSubject(ms.toJson());
										// The message is first stored locally with the full JSON
										// as its body, to get the id it is sent under.
										savedMsgId = XHelperService.getSHelper().receiveChatMessage(gpsMessage,user);
									}else{
										ms.groupNick = group.getDisplayNick();
										gpsMessage.setSubject(ms.toJson());
										savedMsgId = XHelperService.getSHelper().receiveGroupChatMessage(null,group,gpsMessage);
									}
									// Only a positive stored id leads to the broadcast and the
									// send; otherwise the forward stops here.
									if(savedMsgId > 0){
										Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
										intent.putExtra("EXTRA_MESSAGE_ID", savedMsgId);
										intent.putExtra("EXTRA_MESSAGE_GROUP_NAME", group.name);
										sendBroadcast(intent);
										// The stored content holds a "gps" object and a "content"
										// string. These are split: the coordinates and msgId move
										// into the subject, and the body becomes plain text.
										JSONObject gpsJson = new JSONObject(message.content);
										JSONObject gps = gpsJson.optJSONObject("gps");
										String content = gpsJson.optString("content","");
										JSONObject subject = new JSONObject(gpsMessage.getSubject());
										subject.put("gps", gps);
										subject.put("msgId", savedMsgId);
										gpsMessage.setSubject(null);
										gpsMessage.setSubject(subject.toString());
										gpsMessage.setBody(null);
										gpsMessage.setBody(content);
										XHelperService.xHelper.sendMessage(gpsMessage,savedMsgId);
									}
								}
							}else if("yfm".equals(message.type) || "ybm".equals(message.type)){
								//好友消息只转发吧，重新编辑下
								send(message.content,"nml");
							}else{
								// Any other type is sent again as text with its own type, which
								// send writes into the subject.
								send(message.content,message.type);
							}
						}catch(Exception e){
							// Bad JSON or a failed copy is only logged; the user gets no message.
							e.printStackTrace();
						}
					}
				}
			}).setNegativeButton("否", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	}
	
	/**
	 * Sends the path in FOR_WORD_IMAGE as a picture. onCreate calls this only on first creation,
	 * so a recreated activity does not send it twice.
	 */
	private void forwordImage(){
		String imagepath = getIntent().getStringExtra("FOR_WORD_IMAGE");
		MessagesHelper.sendFile(this, group, user, imagepath, "pic", null,null,-1);
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_messages, 4);
		rootView = findViewById(R.id.rootView);

		// The fragment is created before initData, because initData shows or hides it.
		messageInput = new MessageInputFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.message_input, messageInput).commit();

		userId = ((CustomApplication) getApplication()).user.uid;
		adapter = new UserMessagesAdapter(this, userId);
		listView = (UserMessagesListView) findViewById(R.id.user_messages_listView);
		listView.isScrollBottom = isScrollBottom;
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);

		// Registered here and unregistered in onDestroy, so it also receives broadcasts while the
		// activity is in the background.
		messageReceiver = new MessageReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(receiveAction);
		registerReceiver(messageReceiver, intentFilter);

		initData();
		
		String forword = getIntent().getStringExtra("FOR_WORD");
		// The check on savedInstanceState keeps a restored activity from forwarding again.
		if(savedInstanceState == null && !TextUtils.isEmpty(forword)){
			forwordImage();
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row id, not the position, indexes dataSource, so any extra rows the list
				// view adds do not shift the lookup; negative ids are ignored.
				if(id > -1){
					UserMessage message = adapter.dataSource.get((int)id);
					UserMessage.ShowType type = message.showType;
					try
					{
						if(type == UserMessage.ShowType.comment){
							JSONObject json = new JSONObject(message.content);
							JSONObject alb = json.optJSONObject("alb");
							JSONObject albumMes = alb.optJSONObject("albumMes");
							JSONObject userJson = albumMes.optJSONObject("user");
							albumMes.optJSONObject("comment");
							
							SimpleUserEntity user = new SimpleUserEntity();
							user.nickname = userJson.optString("nickname","");
							user.mark_name = userJson.optString("mark_name","");
						}else if(type == UserMessage.ShowType.gps || type == UserMessage.ShowType.gps_my){
							// location messages open nothing
						}else if(type == UserMessage.ShowType.file_av || type == UserMessage.ShowType.file_av_my){
							// A video row with a non-empty "time" opens MessageVideoActivity with
							// its url. Without it, the row is redrawn and a "downloading, please
							// wait" dialog shows.
							JSONObject json = new JSONObject(message.content);
							String time = json.optString("time");
							if(!TextUtils.isEmpty(time)){
								Intent intent = new Intent(UserMessagesActivity.this, MessageVideoActivity.class);
								intent.putExtra("EXTRA_MESSAGE_URL", json.optString("url"));
								startActivity(intent);
							}else{
								adapter.notifyDataSetChanged();
								MessageDialog.show(UserMessagesActivity.this, "正在下载，请稍等!");
							}
						}else if(type == UserMessage.ShowType.file_pic 
								|| type == UserMessage.ShowType.file_pic_my){
							// A picture row opens MessagePhotoActivity only when its content has a
							// url.
							JSONObject json = new JSONObject(message.content);
							String url = json.optString("url");
							
							if(!TextUtils.isEmpty(url)){
								mList.clear();
								mList.add(url);
								Intent intent = new Intent(UserMessagesActivity.this,MessagePhotoActivity.class);
								intent.putExtra("EXTRA_MESSAGE_URL", url);
								startActivity(intent);
							}
							
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		});
		
		// Any touch on the list collapses the input's extra panel. Returning false leaves the
		// touch to the list, so scrolling and clicks still work.
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				messageInput.hideMoreView();
				return false;
			}
		});

		//长按监听
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
					long id) {
				if(id > -1){
					final UserMessage message = adapter.dataSource.get((int)id);
					String nick = "";
					if(message.user != null){
						nick = message.user.getDisplayName();
					}
					// Time and tip rows get no menu. Text-like types get forward, copy and delete.
					// "hello" and "gps" get forward and delete. Files depend on ext: pictures add
					// save; audio adds a toggle labelled from the "speaker" preference, which
					// defaults to true; video gets forward and delete. A "fil" row with another
					// ext leaves items null, so no menu appears.
					String[] items = null;
					try
					{
						if(message.showType == UserMessage.ShowType.time || message.showType == UserMessage.ShowType.text_tip){
							// no menu for time and tip rows
						}else if("nml".equals(message.type) || "yfm".equals(message.type) || "ybm".equals(message.type)){
							items = new String[]{"转发","复制","删除"};
						}else if("hello".equals(message.type)
								|| "gps".equals(message.type)){
							items = new String[]{"转发","删除"};
						}else if("fil".equals(message.type)){
							JSONObject filJson = new JSONObject(message.content);
							String ext = filJson.optString("ext","");
							
							if("pic".equals(ext)){
								items = new String[]{"转发","保存","删除"};
							}else if("aud".equals(ext)){
								SharedPreferences pref = getSharedPreferences("msg", 0);
								boolean speaker = pref.getBoolean("speaker", true);
								items = new String[]{ speaker ? "切换到听筒模式" : "切换到扬声器模式","转发","删除"};
							}else if("mov".equals(ext)){
								items = new String[]{"转发","删除"};
							}
						}else{
							items = new String[]{"删除"};
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					if(items != null){
						// The listener matches the chosen label text, so the order of items in
						// each menu does not matter.
						final String[] showItems = items;
						new AlertDialog.Builder(UserMessagesActivity.this).setTitle(nick).setItems(items,new DialogInterface.OnClickListener() {
							
							@SuppressWarnings("deprecation")
							@TargetApi(Build.VERSION_CODES.HONEYCOMB)
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try
								{
									String item = showItems[which];
									if("复制".equals(item)){
										String c = message.content;
										// Picks the content clipboard on Honeycomb and later, and
										// the older text clipboard before that.
										if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
											ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
											clipboardManager.setText(c);
										}else{
											android.text.ClipboardManager cmb = (android.text.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
											cmb.setText(c);
										}
									}else if("转发".equals(item)){
										Intent intent = new Intent(UserMessagesActivity.this,MessagesUsersActivity.class);
										intent.putExtra("EXTRA_MESSAGE_ID", message.id);
										startActivity(intent);
									}else if("删除".equals(item)){
										// After a successful delete in storage, this broadcast
										// asks MessageReceiver to remove the row and any time row
										// left without a message.
										if(MessagesHelper.deleteMessage(message.id) != null){
											Intent intent = new Intent(UserMessagesActivity.receiveAction);
											intent.putExtra("EXTRA_MESSAGE_DELETE",true);
											intent.putExtra("EXTRA_MESSAGE_ID", message.id);
											intent.putExtra("EXTRA_MESSAGE_GROUP_NAME", group.name);
											sendBroadcast(intent);
										}
									}else if("分享".equals(item)){
										JSONObject json = new JSONObject(message.content);
										String url = json.optString("url", "");
										
										overridePendingTransition(R.anim.popup_middle_small2big, R.anim.popup_middle_big2small);
									}else if("保存".equals(item)){
										try
										{
											JSONObject json = new JSONObject(message.content);
											String url = json.optString("url", "");
											
											// The file name comes from the current time in
											// yyyyMMdd_hhmmss form (12-hour hh) plus a temp
											// suffix. If getAlbumDir returns null, createTempFile
											// uses the default temp dir. The media-scan broadcast
											// makes the copy visible to other apps, and any
											// exception shows the failure dialog.
											String photoName = DateFormat.format("yyyyMMdd_hhmmss",
													System.currentTimeMillis()).toString();
											File albumDir = getAlbumDir();
											
											File contentFile = File.createTempFile(photoName, ".jpg",albumDir);
											File sourceFile = ImageLoader.getInstance().getDiscCache().get(url);
											
											MessagesHelper.copyFile(sourceFile.getAbsolutePath(), contentFile.getAbsolutePath());
											
											Uri contentUri = Uri.fromFile(contentFile);
											Intent mediaScanIntent = new Intent(
													"android.intent.action.MEDIA_SCANNER_SCAN_FILE");
											mediaScanIntent.setData(contentUri);
											
											sendBroadcast(mediaScanIntent); // 发送广播更新文件列表
											String path = contentFile.getAbsolutePath();
											MessageDialog.show(UserMessagesActivity.this, "存储照片成功:" + path);
										}catch(Exception e){
											MessageDialog.show(UserMessagesActivity.this, "存储照片失败");
											e.printStackTrace();
										}
									}else if("切换到听筒模式".equals(item)){
										SharedPreferences pref = getSharedPreferences("msg", 0);
										// The next long-press menu reads this flag to label the
										// toggle; commit writes it synchronously.
										pref.edit().putBoolean("speaker", false).commit();
									}else if("切换到扬声器模式".equals(item)){
										SharedPreferences pref = getSharedPreferences("msg", 0);
										pref.edit().putBoolean("speaker", true).commit();
									}
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						}).show().setCanceledOnTouchOutside(true);
					}
				}
				return true;
			}
		});

	}
	
	/**
	 * Styles the action bar: a visible back button wired to onClick, a hidden right button and a
	 * red title.
	 */
	private void intitleview()
	{
		Button left = (Button) findViewById(R.id.actionbar_left);
		left.setBackgroundResource(R.drawable.back_chat);
		left.setVisibility(View.VISIBLE);
		left.setOnClickListener(this);

		rightButton = (Button) findViewById(R.id.actionbar_right);
		rightButton.setVisibility(View.GONE);

		titleView = (TextView) findViewById(R.id.actionbar_title);
		titleView.setTextColor(Color.rgb(222, 76, 62));

		View actionBar = findViewById(R.id.actionbar);
		actionBar.setBackgroundResource(R.drawable.top_view_while);
	}
	
	/**
	 * Chooses the album factory by SDK level. Returns the "家家帮" folder only when external storage
	 * is mounted and the folder exists or can be created, otherwise null. mkdirs returns false for
	 * a folder that already exists, hence the second check.
	 */
	private File getAlbumDir() {
		File storageDir = null;
		AlbumStorageDirFactory mAlbumStorageDirFactory;
		if (Build.VERSION.SDK_INT >= 8) {
			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		} else {
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();
		}

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			storageDir = mAlbumStorageDirFactory.getAlbumStorageDir("家家帮");
			if (storageDir != null) {
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()) {
						storageDir = null;
					}
				}
			}
		} 
		return storageDir;
	}

	/**
	 * Back finishes the activity, and the right button opens the settings for this group and peer.
	 * The send button sends only when the edit text is visible and its text is not blank after
	 * trimming; the text is sent untrimmed and then cleared.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.actionbar_left) {
			finish();
		} else if (id == R.id.actionbar_right) {
			Intent intent = new Intent(this, MessageSettingsActivity.class);
			intent.putExtra("EXTRA_MESSAGE_GROUP", group);
			intent.putExtra("EXTRA_MESSAGE_USER", user);
			startActivity(intent);
		} else if (id == R.id.message_input_sendButton) {
			Editable editable = messageInput.editText.getText();
			if (!TextUtils.isEmpty(editable)
					&& messageInput.editText.getVisibility() == View.VISIBLE) {
				assert editable != null;
				String content = editable.toString();
				if (!TextUtils.isEmpty(content.trim())) {
					send(content, null);
					messageInput.editText.setText("");
				}
			}
		}
	}

	/**
	 * 文本消息
	 * 
	 * @param content
	 */
	private void send(String content, String type) {
		// The local user is the signed-in account used for the subject, and this.user is the peer
		// used for the chat address. The type overrides the subject's type only when given. Group
		// sends also carry the group nick. A group type other than "chat" or "group" sends
		// nothing.
		if (!TextUtils.isEmpty(content)) {
			CustomApplication application = (CustomApplication) getApplication();
			UserEntity user = application.user;
			if ("chat".equals(group.type)) {
				Message message = new Message(
						MessagesHelper.getAddress(this.user.name),
						Message.Type.chat);
				
				message.setBody(content);
				MessageSubject ms = MessageSubject.fromUserEntity(user);
				if (!TextUtils.isEmpty(type))
					ms.type = type;
				XHelperService.xHelper.sendChat(message, ms,this.user);
			} else if ("group".equals(group.type)) {
				Message message = new Message(
						MessagesHelper.getGroupAddress(group.name),
						Message.Type.groupchat);
				
				message.setBody(content);
				MessageSubject ms = MessageSubject.fromUserEntity(user);
				if (!TextUtils.isEmpty(type))
					ms.type = type;
				ms.groupNick = group.getDisplayNick();
				XHelperService.xHelper.sendGroup(message, ms, group);
			}
		}
	}

	private ArrayList<String> mList = new ArrayList<String>();

	@Override
	public void onRefresh() {
		// The time of the current top row is the cut-off for loading earlier messages. When
		// MessagesHelper.timeUserMessage returns null for that row against the newest loaded time,
		// the top row is dropped before the older batch is inserted in front.
		if (adapter.dataSource.size() > 0) {
			UserMessage msg = adapter.dataSource.get(0);
			List<UserMessage> messages = XHelperService.getSHelper()
					.findMessages(group.name, msg.time, null, -1, false);
			if (messages.size() > 0) {
				UserMessage last = messages.get(messages.size() - 1);
				UserMessage timeMsg = MessagesHelper.timeUserMessage(msg,
						last.time);
				if (timeMsg == null) {
					adapter.dataSource.remove(0);
				}
				adapter.dataSource.addAll(0, messages);
				adapter.notifyDataSetChanged();
				// With 15 older messages loaded this selects index 13, near the join between the
				// old and new rows.
				listView.setSelection(messages.size() - 2);
			}
		}
		// Called on every path, including an empty list or no older messages, so the refresh
		// indicator always ends.
		listView.stopRefresh();
	}

	/**
	 * Checks the extras in a fixed order, and the first match returns. A leave request finishes
	 * the activity for any group. Everything else applies only when EXTRA_MESSAGE_GROUP_NAME
	 * matches this group. After that come room nick, pinned position, reminder, background, clear
	 * and exit, then handling by message id.
	 */
	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			boolean mLeave = intent.getBooleanExtra("EXTRA_MESSAGE_LEAVE",false);
			if(mLeave){
				finish();
				return;
			}

			String groupName = intent.getStringExtra("EXTRA_MESSAGE_GROUP_NAME");
			if(!group.name.equals(groupName)){
				return;
			}
			String nickname = intent.getStringExtra("EXTRA_MESSAGE_GROUP_ROOM_NICK");
			if (!TextUtils.isEmpty(nickname)) {//更新群名称
				group.roomNick = nickname;
				title.setText(group.getDisplayNick());
				return;
			}else {
				String placedTopPos = intent.getStringExtra("EXTRA_MESSAGE_PLACED_TOP_POS");
				if(!TextUtils.isEmpty(placedTopPos)){//更新置顶
					// The pinned position and background extras are parsed as decimal strings with
					// Integer.valueOf.
					group.pos = Integer.valueOf(placedTopPos);
					return;
				}else{
					String remindStr = intent.getStringExtra("EXTRA_MESSAGE_REMIND");
					if(!TextUtils.isEmpty(remindStr)){//更新新消息提醒
						// Only "1" turns reminders on; any other non-empty value turns them off.
						group.isRemind = "1".equals(remindStr);
						return;
					}else{
						String bgId = intent.getStringExtra("EXTRA_MESSAGE_BG");
						if(!TextUtils.isEmpty(bgId)){//更新群消息背景
							group.msgBg = Integer.valueOf(bgId);
							rootView.setBackgroundResource(group.getBgResId(UserMessagesActivity.this));
							return;
						}else{
							boolean isClear = intent.getBooleanExtra("EXTRA_MESSAGE_CLEAR", false);
							if(isClear){
								adapter.dataSource.clear();
								adapter.notifyDataSetChanged();
								return;
							}else{
								
								boolean isExit = intent.getBooleanExtra("EXTRA_MESSAGE_GROUP_EXIT",false);
								if(isExit){
									getSupportFragmentManager().beginTransaction()
									.hide(messageInput).commitAllowingStateLoss();
									action.setVisibility(View.INVISIBLE);
									return;
								}else{
									int id = intent.getIntExtra("EXTRA_MESSAGE_ID", -1);
									if(id > 0){
										boolean isDelete = intent.getBooleanExtra("EXTRA_MESSAGE_DELETE",false);
										if(isDelete){//删除本地消息记录
											// Removes the matching row and looks at the row after
											// it. If the row before is a time row and the next row
											// is missing or also a time row, that time row is
											// removed too. In [timeA, msg5, timeB, msg6], deleting
											// msg5 leaves timeA next to timeB, so timeA goes;
											// deleting msg6 leaves timeB last, so timeB goes.
											Iterator<UserMessage> iter = adapter.dataSource.iterator();
											UserMessage lastMsg = null;
											UserMessage nextMsg = null;
											while(iter.hasNext()){
												UserMessage message = iter.next();
												if(id == message.id){
													iter.remove();
													nextMsg = iter.hasNext() ? iter.next() : null;
													break;
												}
												lastMsg = message;
											}
											if(lastMsg != null && lastMsg.showType == UserMessage.ShowType.time
													&& (nextMsg == null || nextMsg.showType == UserMessage.ShowType.time)){
												adapter.dataSource.remove(lastMsg);
											}
											adapter.notifyDataSetChanged();
											return;
										}else{
											boolean isUpdate = intent.getBooleanExtra("EXTRA_MESSAGE_UPDATE", false);
											
											if(isUpdate){
												// Reloads the message from storage and copies only
												// its isFailure flag and content into the matching
												// row.
												UserMessage msg = XHelperService.getSHelper().findMessageToList(null,id);
												if(msg != null){
													for(UserMessage message : adapter.dataSource){
														if(msg.id == message.id){
															message.isFailure = msg.isFailure;
															message.content = msg.content;
															adapter.notifyDataSetChanged();
															break;
														}
													}
												}
											}else{
												// Any other positive id is handled as a newly
												// arrived message and looked up with the adapter
												// list passed in. The list is then redrawn and
												// scrolled to the end.
												UserMessage msg = XHelperService.getSHelper().findMessageToList(adapter.dataSource,id);
												if(msg != null){
													// For "yfm", every "bfd" row is marked with status
													// "1" and isFriends true; for "ybm" the same is done
													// to "jin" rows. updateGroup(true) then shows the
													// input.
													if("yfm".equals(msg.type) || "ybm".equals(msg.type)){										
														boolean isBFD = "yfm".equals(msg.type);
														try
														{
															String type = isBFD ? "bfd" : "jin";
															Iterator<UserMessage> iterator = adapter.dataSource.iterator();
															while(iterator.hasNext()){
																UserMessage dataPerson = iterator.next();
																if(type.equals(dataPerson.type)){
																	JSONObject json = new JSONObject(dataPerson.content);
																	json.put("status", "1");
																	json.put("isFriends", true);
																	dataPerson.content = json.toString();
																	updateGroup(true);
																}
															}
														}catch(JSONException e){
															e.printStackTrace();
														}
													}else{
														// For other types, the group is reloaded by id, and
														// a group-type conversation is marked as not exited.
														// "groupMod" refreshes the title; "groupAdd", or any
														// group that is still active, shows the input.
														MessageGroup mGroup = XHelperService.getSHelper().findGroup(group.id);
														if(mGroup != null){
															if("group".equals(mGroup.type)){
																XHelperService.getSHelper().updateGroupExit(mGroup.name,false);
																group.isExit = mGroup.isExit;
															}
														}
														if("groupMod".equals(msg.type)){
															if(mGroup != null){
																group.roomNick = mGroup.roomNick;
																title.setText(group.getDisplayNick());
															}
														}else if("groupAdd".equals(msg.type) || ("group".equals(group.type) && !group.isExit)){
															getSupportFragmentManager().beginTransaction().show(messageInput).commitAllowingStateLoss();
														}

													}
												}
												adapter.notifyDataSetChanged();
												listView.setSelection(adapter.getCount() - 1);
												if(adapter.dataSource.size() > 0){
													UserMessage lastMessage = adapter.dataSource.get(adapter.dataSource.size() - 1);
													if(!lastMessage.isSender){//最后一条消息是对方发送，则清除未读提示
														MessagesHelper.clearMessageGroupNum(UserMessagesActivity.this, group.name);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate; the audio the helper plays is stopped.
		unregisterReceiver(messageReceiver);
		MessagesHelper.stopAudio();
		super.onDestroy();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes initData read the new extras; the FOR_WORD image forward in onCreate
		// does not run again here.
		setIntent(intent);

		initData();
	}

	/**
	 * Only true shows the input. false just records the flag and leaves the input as it is.
	 */
	public void updateGroup(boolean isFriends){
		group.isFriends = isFriends;
		if(isFriends){
			getSupportFragmentManager().beginTransaction().show(messageInput).commitAllowingStateLoss();
		}
	}
}
