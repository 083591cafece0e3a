/*
 * Runs one group chat screen. The screen loads the stored messages of the MessageGroup passed in
 * its intent into the adapter's dataSource, and it shows or hides the input fragment according to
 * history mode and the group's exit flag. It can also forward an earlier message into this chat
 * after the user confirms. Outgoing text goes through send(), which sends a groupchat packet
 * through the XMPP helper. A receiver registered in onCreate and unregistered in onDestroy changes
 * the shared group fields and dataSource when messageReceive broadcasts arrive. onRefresh adds
 * older messages at the top, and the item tap and long-press handlers open viewers or a per-type
 * action menu.
 */
package com.zalvavan.jiajiabang.room;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.main.WebViewActivity;
import com.zalvavan.jiajiabang.messages.MessageGroup;
import com.zalvavan.jiajiabang.messages.MessagePhotoActivity;
import com.zalvavan.jiajiabang.messages.MessageSubject;
import com.zalvavan.jiajiabang.messages.MessageUser;
import com.zalvavan.jiajiabang.messages.MessageVideoActivity;
import com.zalvavan.jiajiabang.messages.MessagesHelper;
import com.zalvavan.jiajiabang.messages.MessagesUsersActivity;
import com.zalvavan.jiajiabang.messages.UserMessage;
import com.zalvavan.jiajiabang.messages.UserMessagesListView;
import com.zalvavan.jiajiabang.models.SimpleUserEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.AlbumStorageDirFactory;
import com.zalvavan.jiajiabang.utils.BaseAlbumDirFactory;
import com.zalvavan.jiajiabang.utils.FroyoAlbumDirFactory;
import com.zalvavan.jiajiabang.utils.SLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class RoomChatActivity extends ActionBarFragmentActivity implements
		View.OnClickListener, UserMessagesListView.OnRefreshListener {
	/**
	 * Rebuilds the list and the input state from the current intent. onCreate calls it after the
	 * adapter, list view and input fragment exist, and onNewIntent calls it again, so every step
	 * here has to be safe to repeat.
	 */
	protected void initData() {
		boolean isHideInput = false;
		this.title.setText(this.group.roomNick);
		List<UserMessage> dataList;
		long time = getIntent().getLongExtra(
				"EXTRA_MESSAGE_TIME", -1);
		// The time extra defaults to -1, so only a positive time selects history mode, which hides
		// the header action and the input and passes that time and a limit of 1000000 to the
		// store. Any other value loads with -1 arguments and keeps the action visible.
		if (time > 0) {
			isHideInput = true;
			this.action.setVisibility(View.INVISIBLE);
			dataList = XHelperService.getSHelper().findMessages(
					this.group.name, time, null, 1000000, true);
		} else {
			this.action.setVisibility(View.VISIBLE);
			dataList = XHelperService.getSHelper().findMessages(
					this.group.name, -1, null, -1, false);
		}
		// One fixed group name always has its header action hidden. This check does not touch the
		// input visibility.
		if ("13810000001".equals(this.group.name)) {
			this.action.setVisibility(View.INVISIBLE);
		}

		// An exited group is read-only, even when it is opened outside history mode.
		if (this.group.isExit) {
			isHideInput = true;
			this.action.setVisibility(View.INVISIBLE);
		}
		// Clearing before addAll makes a second run, from onNewIntent, replace the rows instead of
		// adding duplicates.
		this.adapter.dataSource.clear();
		this.adapter.dataSource.addAll(dataList);
		this.adapter.notifyDataSetChanged();
		// Jumps to the last row. For example, with 20 loaded rows this selects index 19.
		if (this.isScrollBottom) {
			this.listView.setSelection(this.adapter.getCount() - 1);
		}
		// Opening the chat resets this group's unread counter.
		MessagesHelper.clearMessageGroupNum(this, this.group.name);
		// commitAllowingStateLoss lets the transaction commit even if this runs after the activity
		// state has been saved, for example from onNewIntent.
		if (isHideInput) {
			getSupportFragmentManager().beginTransaction()
					.hide(this.messageInput).commitAllowingStateLoss();
		} else {
			getSupportFragmentManager().beginTransaction()
					.show(this.messageInput).commitAllowingStateLoss();
		}

		// The background comes from the group's setting. The receiver repeats this call when an
		// EXTRA_MESSAGE_BG broadcast changes msgBg.
		this.rootView.setBackgroundResource(this.group.getBgResId(this));
		final int msgId = getIntent().getIntExtra("EXTRA_MESSAGE_ID", -1);
		// A positive EXTRA_MESSAGE_ID asks to forward that stored message into this chat. Nothing
		// is sent until the user taps the positive button.
		if (msgId > 0) {
			new AlertDialog.Builder(this).setTitle("转发").setMessage("转发到当前聊天吗?")
					.setPositiveButton("是", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The message is read again from the store by id, and a null result
							// ends the forward without any notice.
							UserMessage msg = XHelperService.getSHelper()
									.findMessageToList(null, msgId);
							if (msg != null) {
								try {
									// File message content is JSON with ext, url, time and
									// thumbnail keys. Each supported file is copied into the app's
									// external files directory under a millisecond-timestamp name,
									// and the copy is then sent as a new file message.
									if ("fil".equals(msg.type)) {// 文件消息，则要获取缓存文件地址
										JSONObject json = new JSONObject(
												msg.content);
										String ext = json.optString("ext", "");
										final String url = json
												.optString("url", "");
										String time = json.optString("time", "");
										String thumbnail = json.optString(
												"thumbnail", "");
										if ("pic".equals(ext)) {// 图片
											if (!TextUtils.isEmpty(url)) {
												File file;
												if (url.startsWith("file://")) {
													file = new File(url
															.replaceAll(
																	"file://",
																	""));
												} else {
													file = ImageLoader
															.getInstance()
															.getDiscCache()
															.get(url);
												}
												// If the image has no local file, nothing is copied
												// or sent.
												if (file != null
														&& file.exists()) {
													String toPath = getExternalFilesDir(null)
															+ "/"
															+ System
																	.currentTimeMillis()
															+ ".jpg";
													MessagesHelper.copyFile(
															file.getAbsolutePath(),
															toPath);
													MessagesHelper.sendFile(
															RoomChatActivity.this,
															RoomChatActivity.this.group,
															RoomChatActivity.this.user,
															toPath, "pic",
															null, null, -1);
												}
											}
										} else if ("aud".equals(ext)) {// 声音
											// Audio is forwarded only when url is a local path, so
											// an http url that was never downloaded is skipped.
											// The original duration string is passed along.
											if (!url.startsWith("http")) {
												File file = new File(url);
												if (file.exists()) {
													String toPath = getExternalFilesDir(null)
															+ "/"
															+ System
																	.currentTimeMillis()
															+ ".amr";
													MessagesHelper.copyFile(
															file.getAbsolutePath(),
															toPath);
													MessagesHelper.sendFile(
															RoomChatActivity.this,
															RoomChatActivity.this.group,
															RoomChatActivity.this.user,
															toPath, "aud", time,
															null, -1);
												}
											}
										} else if ("mov".equals(ext)) {// 视频
											// Video follows the same local-path rule as audio and
											// also passes on the thumbnail value.
											if (!url.startsWith("http")) {
												File file = new File(url);
												if (file.exists()) {
													String toPath = getExternalFilesDir(null)
															+ "/"
															+ System
																	.currentTimeMillis()
															+ ".mp4";
													MessagesHelper.copyFile(
															file.getAbsolutePath(),
															toPath);
													MessagesHelper
															.sendFile(
																	RoomChatActivity.this,
																	RoomChatActivity.this.group,
																	RoomChatActivity.this.user,
																	toPath,
																	"mov",
																	time,
																	thumbnail,
																	-1);
												}
											}
										}
									} else if ("gps".equals(msg.type)) {
										// 定位
										Message message = null;
										// A location message is built by hand, addressed as chat
										// or groupchat by group type. Any other group type leaves
										// message null, and nothing is stored or sent.
										if ("chat"
												.equals(RoomChatActivity.this.group.type)) {
											message = new Message(
													MessagesHelper
															.getAddress(RoomChatActivity.this.group.name),
													Message.Type.chat);
										} else if ("group"
												.equals(RoomChatActivity.this.group.type)) {
											message = new Message(
													MessagesHelper
															.getGroupAddress(RoomChatActivity.this.group.name),
													Message.Type.groupchat);
										}
										if (message != null) {
											message.setBody(msg.content);
											// The subject is built from the application's
											// logged-in user and tagged as gps.
											MessageSubject subject = MessageSubject
													.fromUserEntity(((CustomApplication) RoomChatActivity.this
															.getApplication()).user);
											subject.type = "gps";
											// The packet is first stored locally as a received
											// message. The positive id that comes back links the
											// local row to the outgoing send.
											int id = -1;
											if ("chat"
													.equals(RoomChatActivity.this.group.type)) {
												message.setSubject(subject
														.toJson());
												id = XHelperService
														.getSHelper()
														.receiveChatMessage(
																message,
																RoomChatActivity.this.user);
											} else {
												subject.groupNick = RoomChatActivity.this.group.roomNick;
												message.setSubject(subject
														.toJson());
												id = XHelperService
														.getSHelper()
														.receiveGroupChatMessage(
																null,
																RoomChatActivity.this.group,
																message);
											}
											// Only after a successful store is a groupReceive
											// broadcast sent with the new id and the group name.
											if (id > 0) {
												Intent intent = new Intent(
														"com.zalvavan.jiajiabang.message.groupReceive");
												intent.putExtra(
														"EXTRA_MESSAGE_ID", id);
												intent.putExtra(
														"EXTRA_MESSAGE_GROUP_NAME",
														RoomChatActivity.this.group.name);
												sendBroadcast(intent);

												// The outgoing packet is rewritten from the original
												// content. The subject gains the gps object and
												// msgId, and the body becomes only the plain
												// "content" text.
												JSONObject json = new JSONObject(
														msg.content);
												JSONObject loc = json
														.optJSONObject("gps");
												String content = json
														.optString("content",
																"");
												json = new JSONObject(message
														.getSubject());
												json.put("gps", loc);
												json.put("msgId", id);
												message.setSubject(null);
												message.setSubject(json
														.toString());
												message.setBody(null);
												message.setBody(content);
												// The packet is sent together with the local id that
												// was just stored.
												XHelperService.xHelper
														.sendMessage(message,
																id);
											}
										}
									} else if ("yfm".equals(msg.type)
											|| "ybm".equals(msg.type)) {
										// yfm and ybm messages are forwarded as normal "nml" text.
										// send() does nothing unless the group type is "group".
										RoomChatActivity.this.send(
												msg.content, "nml");
									} else {// 文本类
										// Other text-like types keep their type. As in the branch
										// above, send() acts only for group-type chats.
										RoomChatActivity.this.send(
												msg.content, msg.type);
									}

								} catch (Exception e) {
									// Any JSON or copy failure is only printed, and the forward is
									// dropped.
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
	 * A custom list with pull-to-refresh. It reports to onRefresh, which calls stopRefresh when
	 * done.
	 */
	UserMessagesListView listView;
	/**
	 * Its dataSource is changed directly by initData, onRefresh, both item menus and the receiver,
	 * each of which then calls notifyDataSetChanged.
	 */
	RoomChatAdapter adapter;
	/**
	 * The input fragment. It is hidden or shown through fragment transactions, and its editText is
	 * read in onClick.
	 */
	MessageInputFragment2 messageInput;
	String userId;
	/**
	 * Read from the intent in onCreate and treated as non-null everywhere. The receiver and
	 * updateGroup change its roomNick, pos, isRemind, msgBg, isExit and isFriends in place.
	 */
	MessageGroup group;
	/**
	 * Passed to MessagesHelper.sendFile and receiveChatMessage. Nothing in this class assigns it.
	 */
	MessageUser user;
	UserEntity currentUser;
	View rootView;
	/**
	 * Copied into the list view in onCreate. initData reads it to decide whether to jump to the
	 * last row.
	 */
	boolean isScrollBottom = true;
	/**
	 * The red packet button. Its taps go to onClick through the activity's listener.
	 */
	private LinearLayout qxbBut;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room_messages, 4);

		// The group extra is required, because initData and every handler use group.name without a
		// null check.
		this.group = (MessageGroup) getIntent().getSerializableExtra(
				"EXTRA_MESSAGE_GROUP");
		CustomApplication customApplication = (CustomApplication) getApplication();
		this.currentUser = customApplication.user;
		this.rootView = findViewById(R.id.rootView);
		this.listView = (UserMessagesListView) findViewById(R.id.user_messages_listView);

		qxbBut = (LinearLayout) findViewById(R.id.qiangrebbut);

		intitleview();

		// A fresh input fragment replaces the message_input container. initData then hides or
		// shows it.
		this.messageInput = new MessageInputFragment2();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.message_input, this.messageInput).commit();

		// The adapter is given the logged-in user's uid.
		this.userId = ((CustomApplication) getApplication()).user.uid;
		this.adapter = new RoomChatAdapter(this, this.userId);

		this.listView.isScrollBottom = this.isScrollBottom;
		this.listView.setAdapter(this.adapter);
		this.listView.setOnRefreshListener(this);

		// The receiver is registered before initData runs and stays registered until onDestroy.
		this.messageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zalvavan.jiajiabang.message.messageReceive");
		registerReceiver(this.messageReceiver, filter);

		// Must run after the adapter, list view and input fragment are set up, because initData
		// uses all three.
		initData();

		this.listView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The row id is used as an index into dataSource. Only ids of 0 or more
						// are real messages.
						if (id > -1) {
							try {
								UserMessage msg = adapter.dataSource
										.get((int) id);
								UserMessage.ShowType type = msg.showType;
								if (type == UserMessage.ShowType.comment) {
									JSONObject json = new JSONObject(
											msg.content);
									json = json.optJSONObject("alb");
									json = json.optJSONObject("albumMes");
									JSONObject userJson = json
											.optJSONObject("user");
									json = json.optJSONObject("comment");
									SimpleUserEntity user = new SimpleUserEntity();
									user.nickname = userJson.optString(
											"nickname", "");
									user.mark_name = userJson.optString(
											"mark_name", "");

								} else if (type == UserMessage.ShowType.gps
										|| type == UserMessage.ShowType.gps_my) {
									// 定位消息点击不做处理
								} else if (type == UserMessage.ShowType.file_av
										|| type == UserMessage.ShowType.file_av_my) {/* 视频 */
									// An empty "time" field means the video is not ready yet. In
									// that case the list is refreshed and a downloading toast is
									// shown instead of opening the player.
									JSONObject json = new JSONObject(
											msg.content);
									String time = json.optString("time");
									if (!TextUtils.isEmpty(time)) {
										Intent intent = new Intent(
												RoomChatActivity.this,
												MessageVideoActivity.class);
										intent.putExtra(
												"EXTRA_MESSAGE_URL",
												json.optString("url"));
										startActivity(intent);
									} else {
										RoomChatActivity.this.adapter
												.notifyDataSetChanged();
										Toast.makeText(RoomChatActivity.this,
												"正在下载，请稍等!", Toast.LENGTH_SHORT)
												.show();
									}
								} else if (type == UserMessage.ShowType.red
										|| type == UserMessage.ShowType.red_my) {
									/* 群组红包 */
									JSONObject json = new JSONObject(
											msg.content);
									// A red packet opens WebViewActivity with urlLink from the
									// content, the group name and the group object.
									String urlLink = json.optString("urlLink");

									Intent intent = new Intent(RoomChatActivity.this,
											WebViewActivity.class);
									intent.putExtra("url", urlLink);
									intent.putExtra("title", "群红包");
									intent.putExtra("name",
											String.valueOf(group.name));
									intent.putExtra("group", group);
									startActivity(intent);
								} else if (type == UserMessage.ShowType.file_pic
										|| type == UserMessage.ShowType.file_pic_my) {/*
																		 * 图片
																		 */
									JSONObject json = new JSONObject(
											msg.content);
									final String url = json.optString("url");
									// A picture opens the photo viewer only when its url is
									// non-empty.
									if (!TextUtils.isEmpty(url)) {
										mList.clear();
										mList.add(url);
										Intent intent = new Intent(
												RoomChatActivity.this,
												MessagePhotoActivity.class);
										intent.putExtra("EXTRA_MESSAGE_URL",
												url);
										startActivity(intent);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				});
		// Any touch on the list collapses the input's extra panel. Returning false lets the list
		// still scroll and receive clicks.
		this.listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				RoomChatActivity.this.messageInput.hideMoreView();

				return false;
			}
		});
		this.listView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int pos, long id) {
						// id -1 is a header/footer row without a message
						if (id > -1) {
							final UserMessage message = RoomChatActivity.this.adapter.dataSource
									.get((int) id);
							String nick = "";
							if (message.user != null) {
								nick = message.user.getDisplayName();
							}

							// 时间戳和提示不能长按操作
							String[] items = null;
							try {
								// Time stamps and tip rows get no menu. Text types get forward,
								// copy and delete, hello and gps get forward and delete, fil
								// depends on ext, and any other type gets delete only. A fil row
								// with an unknown ext leaves items null, so no dialog appears.
								if (message.showType != UserMessage.ShowType.time
										&& message.showType != UserMessage.ShowType.text_tip) {
									if ("nml".equals(message.type)
											|| "yfm".equals(message.type)
											|| "ybm".equals(message.type)) {
										items = new String[] { "转发", "复制", "删除" };
									} else if ("hello".equals(message.type)
											|| "gps".equals(message.type)) {
										items = new String[] { "转发", "删除" };
									} else if ("fil".equals(message.type)) {
										// 文件消息
										JSONObject json = new JSONObject(
												message.content);
										String ext = json.optString("ext", "");
										if ("pic".equals(ext)) {
											items = new String[] { "转发", "保存",
													"删除" };
										} else if ("aud".equals(ext)) {
											// The first audio item names the mode to switch to.
											// The "speaker" preference defaults to true, so the
											// label offers earpiece mode by default.
											boolean isSpeaker = getSharedPreferences(
													"msg", Context.MODE_PRIVATE)
													.getBoolean("speaker", true);
											items = new String[] {
													(isSpeaker ? "切换到听筒模式"
															: "切换到扬声器模式"),
													"转发", "删除" };
										} else if ("mov".equals(ext)) {
											items = new String[] { "转发", "删除" };
										}
									} else {
										items = new String[] { "删除" };
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							// The dialog title is the sender's display name, or empty when the
							// message has no user.
							if (items != null) {
								// The handler works by the tapped label's text, because the
								// position of each action changes between menu variants.
								final String[] showItems = items;
								new AlertDialog.Builder(RoomChatActivity.this)
										.setTitle(nick)
										.setItems(items,
												new DialogInterface.OnClickListener() {

													@TargetApi(11)
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														try {
															String text = showItems[which];
															if ("复制"
																	.equals(text)) {
																String content = message.content;
																// From API 11 (HONEYCOMB) the content
																// ClipboardManager is used, and older systems use
																// the text one. @TargetApi(11) matches this check.
																if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
																	ClipboardManager clipboardManager = (ClipboardManager) RoomChatActivity.this
																			.getSystemService(Context.CLIPBOARD_SERVICE);
																	clipboardManager
																			.setText(content);
																} else {
																	android.text.ClipboardManager clipboard = (android.text.ClipboardManager) RoomChatActivity.this
																			.getSystemService(Context.CLIPBOARD_SERVICE);
																	clipboard
																			.setText(content);
																}
															} else if ("转发"
																	.equals(text)) {
																// Forwarding opens the user picker with this
																// message's id.
																Intent intent = new Intent(
																		RoomChatActivity.this,
																		MessagesUsersActivity.class);
																intent.putExtra(
																		"EXTRA_MESSAGE_ID",
																		message.id);
																startActivity(intent);
															} else if ("删除"
																	.equals(text)) {
																// The row is removed from the store first. A
																// broadcast is sent only when the delete returns the
																// message, and this screen's receiver removes the
																// row when that broadcast arrives.
																UserMessage msg = MessagesHelper
																		.deleteMessage(message.id);
																if (msg != null) {// 发送广播，同页面的同一用户删除消息都要处理
																	Intent intent = new Intent(
																			"com.zalvavan.jiajiabang.message.messageReceive");
																	intent.putExtra(
																			"EXTRA_MESSAGE_DELETE",
																			true);
																	intent.putExtra(
																			"EXTRA_MESSAGE_ID",
																			message.id);
																	intent.putExtra(
																			"EXTRA_MESSAGE_GROUP_NAME",
																			RoomChatActivity.this.group.name);
																	sendBroadcast(intent);
																}
															} else if ("保存"
																	.equals(text)) {
																try {
																	JSONObject json = new JSONObject(
																			message.content);
																	String url = json
																			.optString(
																					"url",
																					"");
																	// Saving copies the image loader's cached file into
																	// the album folder under a temp file name, then
																	// sends a media scan broadcast so the gallery sees
																	// the file.
																	File dirs = getAlbumDir();
																	String timeStamp = DateFormat.format(
																			"yyyyMMdd_hhmmss",
																			System.currentTimeMillis())
																			.toString();
																	// If getAlbumDir returned null, File.createTempFile
																	// falls back to the default temporary directory. A
																	// random part is added between the timestamp prefix
																	// and ".jpg".
																	File albumF = File.createTempFile(
																			timeStamp, ".jpg",
																			dirs);
																	File copyTo = ImageLoader
																			.getInstance()
																			.getDiscCache()
																			.get(url);
																	// Any exception in this block, including a missing
																	// cached file, shows the failure toast instead of
																	// the success toast.
																	MessagesHelper.copyFile(copyTo.getAbsolutePath(),albumF.getAbsolutePath());
																	Uri contentUri = Uri.fromFile(albumF);
																	Intent mediaScanIntent = new Intent(
																			Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
																	mediaScanIntent
																			.setData(contentUri);
																	sendBroadcast(mediaScanIntent);

																	String path = // 取得图片路径
																			albumF.getAbsolutePath();
																	Toast.makeText(
																			RoomChatActivity.this,
																			"存储照片成功:"
																					+ path,
																			Toast.LENGTH_LONG)
																			.show();
																} catch (Exception e) {
																	Toast.makeText(
																			RoomChatActivity.this,
																			"存储照片失败",
																			Toast.LENGTH_SHORT)
																			.show();
																	e.printStackTrace();
																}
															} else if ("切换到听筒模式"
																	.equals(text)) {
																// 切换到听筒模式
																SharedPreferences pref = getSharedPreferences(
																		"msg",
																		Context.MODE_PRIVATE);
																// commit writes the preference synchronously, so the
																// next long-press builds its label from the new
																// value.
																pref.edit()
																		.putBoolean(
																				"speaker",
																				false)
																		.commit();
															} else if ("切换到扬声器模式"
																	.equals(text)) {
																// 切换到扬声器模式
																SharedPreferences pref = getSharedPreferences(
																		"msg",
																		Context.MODE_PRIVATE);
																pref.edit()
																		.putBoolean(
																				"speaker",
																				true)
																		.commit();
															}

														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												}).show()
										.setCanceledOnTouchOutside(true);
							}
						}
						// Returns true on every path, so a long press is never also handled as a
						// click.
						return true;
					}
				});

		qxbBut.setOnClickListener(this);
	}

	/**
	 * Sets the header action label and makes it open RoominfoActivity with the current group.
	 */
	private void intitleview() {
		action.setText("群资料");
		action.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(RoomChatActivity.this,
						RoominfoActivity.class);
				intent.putExtra("EXTRA_MESSAGE_GROUP", group);
				SLog.i("group.id==============", group.id + "============");
				startActivity(intent);

			}

		});
	}

	/**
	 * Picks the directory factory by SDK level 8, then asks for the app's named album folder.
	 * Returns null when external storage is not mounted or when the folder can neither be created
	 * nor already exists.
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
			storageDir = mAlbumStorageDirFactory
					.getAlbumStorageDir("家家帮");
			if (storageDir != null) {
				// mkdirs returns false when the folder already exists, so exists() is checked
				// before returning null.
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()) {
						return null;
					}
				}
			}

		}

		return storageDir;
	}

	/**
	 * Handles the send button and the red packet button. Any other view id is ignored.
	 */
	public void onClick(View v) {
		int resId = v.getId();
		if (resId == R.id.message_input_sendButton) {
			Editable s = this.messageInput.editText.getText();
			// Sends only while the edit text is visible and holds non-blank text. Text of only
			// spaces, such as "   ", is neither sent nor cleared.
			if (!TextUtils.isEmpty(s)
					&& this.messageInput.editText.getVisibility() == View.VISIBLE) {
				assert s != null;
				String content = s.toString();
				if (!TextUtils.isEmpty(content.trim())) {
					send(content, null);
					this.messageInput.editText.setText("");
				}
			}
		} else if (resId == R.id.qiangrebbut) {// 抢红包
			// The red packet screen receives the group name as an extra and the group object in a
			// bundle.
			Intent intent = new Intent(this, RedPacketActivity.class);
			intent.putExtra("name", group.name);
			Bundle bundle = new Bundle();
			bundle.putSerializable("group", group);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	private ArrayList<String> mList = new ArrayList<String>();


	/**
	 * Sends content to the group's groupchat address with a subject built from the current user.
	 * It does nothing for empty content or for any group whose type is not "group".
	 */
	private void send(String content, String type) {
		if (!TextUtils.isEmpty(content) && "group".equals(this.group.type)) {
			Message message = new Message(
					MessagesHelper.getGroupAddress(this.group.name),
					Message.Type.groupchat);
			message.setBody(content);
			MessageSubject subject = MessageSubject.fromUserEntity(this.currentUser);
			// A null or empty type keeps the default type set by MessageSubject.fromUserEntity.
			// The forward path passes an explicit type such as "nml".
			if (!TextUtils.isEmpty(type)) {
				subject.type = type;
			}
			// Every group send carries the room nickname and face, so receivers get the group's
			// display data with the message.
			subject.groupNick = this.group.roomNick;
			subject.groupFace = this.group.face;
			XHelperService.xHelper.sendGroup(message, subject, this.group);
		}
	}

	/**
	 * Loads messages stored before the time of the current first row and adds them at the top.
	 * stopRefresh runs on every path, including an empty list or no older messages.
	 */
	@Override
	public void onRefresh() {
		if (this.adapter.dataSource.size() > 0) {
			UserMessage msg = this.adapter.dataSource.get(0);
			List<UserMessage> list = XHelperService.getSHelper().findMessages(
					this.group.name, msg.time, null, -1, false);
			if (list.size() > 0) {
				UserMessage lastMessage = list.get(list.size() - 1);
				// timeUserMessage is given the first visible row and the time of the newest loaded
				// message. A null result drops the current first row before the older rows are
				// inserted.
				msg = MessagesHelper.timeUserMessage(msg, lastMessage.time);
				if (msg == null) {
					this.adapter.dataSource.remove(0);
				}
				this.adapter.dataSource.addAll(0, list);
				this.adapter.notifyDataSetChanged();
				// Keeps the view near where the user was reading. For example, with 10 older rows
				// loaded this selects index 8.
				this.listView.setSelection(list.size() - 2);
			}
		}
		this.listView.stopRefresh();
	}

	/**
	 * The same action string the receiver is registered for in onCreate.
	 */
	public static final String receiveAction = "com.zalvavan.jiajiabang.message.messageReceive";
	private BroadcastReceiver messageReceiver;

	/**
	 * Undoes the registration from onCreate and stops any audio that is playing before teardown.
	 */
	protected void onDestroy() {
		unregisterReceiver(this.messageReceiver);
		MessagesHelper.stopAudio();
		super.onDestroy();
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is needed so that initData reads the new extras. Without it, getIntent would
		// return the original intent.
		setIntent(intent);
		initData();
	}

	/**
	 * Handles each messageReceive broadcast through a chain where the first extra present wins.
	 * The order is: leave, then, only for this group's name, nickname, top position, remind,
	 * background, clear, exit, and finally a message id with delete, update or new-message
	 * handling.
	 */
	private class MessageReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			boolean isLeave = intent.getBooleanExtra("EXTRA_MESSAGE_LEAVE",
					false);
			// A leave broadcast closes the screen whatever group it names.
			if (isLeave) {// 简单的关闭当前页面，退出群成功后的处理
				finish();
			} else {
				String groupName = intent
						.getStringExtra("EXTRA_MESSAGE_GROUP_NAME");
				// A broadcast without a group name, or for another group, is ignored.
				if (RoomChatActivity.this.group.name.equals(groupName)) {
					String roomNick = intent
							.getStringExtra("EXTRA_MESSAGE_GROUP_ROOM_NICK");
					if (!TextUtils.isEmpty(roomNick)) {
						RoomChatActivity.this.group.roomNick = roomNick;
						RoomChatActivity.this.title
								.setText(RoomChatActivity.this.group.roomNick);
					} else {
						String posStr = intent
								.getStringExtra("EXTRA_MESSAGE_PLACED_TOP_POS");
						if (!TextUtils.isEmpty(posStr)) {
							// The position extra has to be a decimal integer string.
							RoomChatActivity.this.group.pos = Integer.valueOf(
									posStr).intValue();
						} else {
							String remind = intent
									.getStringExtra("EXTRA_MESSAGE_REMIND");
							if (!TextUtils.isEmpty(remind)) {
								// Only "1" turns reminders on, and any other non-empty value turns
								// them off.
								RoomChatActivity.this.group.isRemind = ("1"
										.equals(remind));
							} else {
								String bg = intent
										.getStringExtra("EXTRA_MESSAGE_BG");
								if (!TextUtils.isEmpty(bg)) {
									// The background extra is parsed as an integer and applied at
									// once through getBgResId.
									RoomChatActivity.this.group.msgBg = Integer
											.valueOf(bg);
									RoomChatActivity.this.rootView
											.setBackgroundResource(RoomChatActivity.this.group
													.getBgResId(RoomChatActivity.this));
								} else {
									boolean isClear = intent
											.getBooleanExtra(
													"EXTRA_MESSAGE_CLEAR",
													false);
									// Clearing empties only the visible rows.
									if (isClear) {
										RoomChatActivity.this.adapter.dataSource
												.clear();
										RoomChatActivity.this.adapter
												.notifyDataSetChanged();
									} else {
										boolean isExit = intent
												.getBooleanExtra(
														"EXTRA_MESSAGE_GROUP_EXIT",
														false);
										// An exit broadcast makes the screen read-only, like
										// initData does for exited groups, but it does not set
										// group.isExit.
										if (isExit) {

											RoomChatActivity.this
													.getSupportFragmentManager()
													.beginTransaction()
													.hide(RoomChatActivity.this.messageInput)
													.commitAllowingStateLoss();
											RoomChatActivity.this.action
													.setVisibility(View.INVISIBLE);
										} else {
											int msgId = intent
													.getIntExtra(
															"EXTRA_MESSAGE_ID",
															-1);
											if (msgId > 0) {
												boolean isDelete = intent
														.getBooleanExtra(
																"EXTRA_MESSAGE_DELETE",
																false);
												if (isDelete) {
													// Finds the row by id while remembering the row
													// before it, and removes a time row that came right
													// before it. For example, in [time, A, time, B],
													// deleting B also removes the second time row.
													Iterator<UserMessage> iter = RoomChatActivity.this.adapter.dataSource
															.iterator();
													UserMessage preMsg = null;
													while (iter.hasNext()) {
														UserMessage msg = (UserMessage) iter
																.next();
														if (msgId == msg.id) {
															iter.remove();
															break;
														}
														preMsg = msg;
													}
													if ((preMsg != null)
															&& (preMsg.showType == UserMessage.ShowType.time)) {
														RoomChatActivity.this.adapter.dataSource
																.remove(preMsg);
													}

													RoomChatActivity.this.adapter
															.notifyDataSetChanged();
													// Returning here skips the scroll to the end and the
													// unread reset below.
													return;
												}
												boolean isUpdate = intent
														.getBooleanExtra(
																"EXTRA_MESSAGE_UPDATE",
																false);
												// An update copies only isFailure and content from
												// the stored copy into the matching visible row.
												if (isUpdate) {// 更新消息

													UserMessage msg = XHelperService
															.getSHelper()
															.findMessageToList(
																	null, msgId);
													if (msg != null) {
														Iterator<UserMessage> iter = RoomChatActivity.this.adapter.dataSource
																.iterator();
														while (iter.hasNext()) {
															UserMessage message = (UserMessage) iter
																	.next();
															if (msg.id == message.id) {
																message.isFailure = msg.isFailure;
																message.content = msg.content;
																RoomChatActivity.this.adapter
																		.notifyDataSetChanged();
																break;
															}
														}
													}
												} else {
													// Any other positive id is treated as a new message,
													// looked up with the adapter's list passed to the
													// store helper.
													UserMessage msg = XHelperService
															.getSHelper()
															.findMessageToList(
																	RoomChatActivity.this.adapter.dataSource,
																	msgId);
													if (msg != null) {
														if (("yfm"
																.equals(msg.type))
																|| ("ybm"
																		.equals(msg.type))) {
															// yfm marks every "bfd" row, and ybm every "jin"
															// row, as status "1" with isFriends true. Each match
															// also calls updateGroup(true), which shows the
															// input.
															boolean isY = "yfm"
																	.equals(msg.type);
															try {
																String type;
																if (isY) {
																	type = "bfd";
																} else {
																	type = "jin";
																}
																for (UserMessage message : RoomChatActivity.this.adapter.dataSource) {
																	if (type.equals(message.type)) {
																		JSONObject json = new JSONObject(
																				message.content);
																		json.put(
																				"status",
																				"1");
																		json.put(
																				"isFriends",
																				true);
																		message.content = json
																				.toString();
																		RoomChatActivity.this
																				.updateGroup(true);
																	}
																}
															} catch (JSONException e) {
																e.printStackTrace();
															}
														} else if ("red"
																.equals(msg.type)) {
															try {
																// A red message marks every red row the same way.
																for (UserMessage message : RoomChatActivity.this.adapter.dataSource)
																	if (msg.type
																			.equals(message.type)) {
																		JSONObject json = new JSONObject(
																				message.content);
																		json.put(
																				"status",
																				"1");
																		json.put(
																				"isFriends",
																				true);
																		message.content = json
																				.toString();
																		RoomChatActivity.this
																				.updateGroup(true);
																	}
															} catch (JSONException e) {
																e.printStackTrace();
															}
														} else {
															// Any other message type re-reads the group from the
															// store. For a group-type group it clears the exit
															// flag in the store and in memory.
															MessageGroup messageGroup = XHelperService
																	.getSHelper()
																	.findGroup(
																			RoomChatActivity.this.group.id);
															if ((messageGroup != null)
																	&& ("group"
																			.equals(messageGroup.type))) {
																XHelperService
																		.getSHelper()
																		.updateGroupExit(
																				messageGroup.name,
																				false);
																RoomChatActivity.this.group.isExit = false;
															}
															// groupMod refreshes the title from the stored
															// nickname, and groupAdd always shows the input.
															// Other types show the input only if the group is
															// still not exited.
															if ("groupMod"
																	.equals(msg.type)) {
																if (messageGroup != null) {
																	RoomChatActivity.this.group.roomNick = messageGroup.roomNick;
																	RoomChatActivity.this.title
																			.setText(RoomChatActivity.this.group.roomNick);
																}
															} else if ("groupAdd"
																	.equals(msg.type)) {
																RoomChatActivity.this
																		.getSupportFragmentManager()
																		.beginTransaction()
																		.show(RoomChatActivity.this.messageInput)
																		.commitAllowingStateLoss();
															} else if (!RoomChatActivity.this.group.isExit) {
																RoomChatActivity.this
																		.getSupportFragmentManager()
																		.beginTransaction()
																		.show(RoomChatActivity.this.messageInput)
																		.commitAllowingStateLoss();
															}
														}
													}
													RoomChatActivity.this.adapter
															.notifyDataSetChanged();
													RoomChatActivity.this.listView
															.setSelection(RoomChatActivity.this.adapter
																	.getCount() - 1);
													// If the last row was not sent by this user, the
													// unread counter is reset, since the user has the
													// chat open.
													if (RoomChatActivity.this.adapter.dataSource
															.size() > 0) {
														UserMessage message = (UserMessage) RoomChatActivity.this.adapter.dataSource
																.get(RoomChatActivity.this.adapter.dataSource
																		.size() - 1);
														if (!message.isSender) {
															MessagesHelper
																	.clearMessageGroupNum(
																			RoomChatActivity.this,
																			RoomChatActivity.this.group.name);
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
	}

	/**
	 * Records the friend flag on the shared group. It only ever shows the input: passing false
	 * does not hide it.
	 */
	public void updateGroup(boolean isFriends) {
		this.group.isFriends = isFriends;
		if (isFriends) {
			getSupportFragmentManager().beginTransaction()
					.show(this.messageInput).commitAllowingStateLoss();
		}
	}

}
