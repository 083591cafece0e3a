/*
 * Builds the chat input bar of the messages screen: text entry with emoji, a push-to-talk voice
 * button, and an attachment grid for gallery photos, camera shots, emoji and video.
 * onActivityCreated wires all views and listeners, onClick switches between text, voice and
 * attachment modes, and hideMoreView collapses the panel. Voice recording goes through
 * startRecord, a one-second Timer counting minute and second, a Handler that redraws the tip
 * dialog on the UI thread, and stopRecord, with sendRecord handing the finished AMR file to
 * MessagesHelper.sendFile. Picked or captured media returns through onActivityResult, is copied or
 * re-encoded into the app's external files directory and sent the same way, using the group and
 * user read from the host UserMessagesActivity.
 */
package com.zalvavan.jiajiabang.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.views.MessageDialog;

import org.jivesoftware.smack.packet.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MessageInputFragment extends Fragment implements OnClickListener {

	/**
	 * Panel below the input bar; holds either the attachment grid or the emoji container.
	 */
	View moreView;
	/**
	 * Receives EmojiFragment when the emoji tile is tapped; hidden again whenever the menu button
	 * reopens the grid.
	 */
	View moreContainer;
	GridView moreGridview;

	public EditText editText;
	ImageButton addButton;
	ImageButton mikeButton;
	InputMethodManager imManager;

	EmojiFragment emojiFragment;
	InputGreetingsFragment greetingsFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null root, so the XML root's layout params are not resolved against the
		// parent container.
		return inflater.inflate(R.layout.message_input, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Shows or hides the soft keyboard for editText when the input mode changes.
		imManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		this.mikeButton = (ImageButton) getView().findViewById(
				R.id.message_input_mikeButton);
		this.addButton = (ImageButton) getView().findViewById(
				R.id.message_input_menuButton);

		this.mikeButton.setOnClickListener(this);
		this.addButton.setOnClickListener(this);

		this.editText = (EditText) getView().findViewById(
				R.id.message_input_editText);
		// Tapping the text field closes the attachment panel and deselects the menu button;
		// returning false lets the EditText still handle the touch, so cursor placement and the
		// keyboard work normally.
		editText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				moreView.setVisibility(View.GONE);
				editText.requestFocus();
				addButton.setSelected(false);
				return false;
			}
		});

		this.moreView = getView().findViewById(R.id.message_more);
		this.moreContainer = getView().findViewById(R.id.more_input_container);
		this.recText = (TextView) getView().findViewById(R.id.msg_input_rec_text);
		getView().findViewById(R.id.message_input_menuButton)
				.setOnClickListener(this);
		// Density turns the 60 dp swipe-to-cancel distance below into pixels.
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		final float density = dm.density;

		this.recButton = getView().findViewById(R.id.msg_input_rec_button);
		// Push-to-talk: pressing starts recording, sliding up cancels, releasing sends. Returning
		// true for handled actions keeps the button receiving the gesture's move and up events.
		this.recButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// downY stays at the press point while curY follows the finger, so downY -
					// curY is the upward travel.
					downY = event.getY();
					curY = downY;
					startRecord();
					recText.setText("松开结束");
					recButton.setSelected(true);
					break;
				case MotionEvent.ACTION_UP:
					// The timer first ticks one second after the press, so a release at 1.5 s sees
					// second == 1 and counts as too short; fewer than two ticks is rejected.
					boolean shortTime = (minute == 0 && second < 2);

					stopRecord();
					recText.setText("按住说话");
					recButton.setSelected(false);
					// With density 2.0 the threshold is 120 px: releasing more than 120 px above
					// the press point drops the recording without sending it.
					if ((downY - curY) > 60 * density) {
						// cancel
					} else {
						// stopRecord has just dismissed the tip dialog, so tipView(3) opens a new
						// one for the short-time warning.
						if (shortTime) {
							tipView(3);// 说话时间不足
						} else {
							sendRecord();
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					curY = event.getY();
					// Switches the tip between the recording icon and the cancel icon as the
					// finger crosses the threshold.
					if ((downY - curY) > 60 * density) {
						tipView(1);
					} else {
						tipView(0);
					}
					break;
				// A cancelled gesture stops recording and sends nothing.
				case MotionEvent.ACTION_CANCEL:
					stopRecord();
					recText.setText("按住说话");
					recButton.setSelected(false);
					break;
				default:
					ret = false;
					break;
				}
				return ret;
			}
		});
		this.greetingsFragment = new InputGreetingsFragment();
		// Tapping a preset greeting sends it at once as a message, bypassing the text field.
		this.greetingsFragment.setListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				// Greeting text is read from the fragment's data row at the tapped position under
				// "key".
				String text = (String) greetingsFragment.data.get(pos).get(
						"key");
				UserMessagesActivity activity = (UserMessagesActivity) getActivity();
				CustomApplication customApplication = (CustomApplication) activity.getApplication();
				UserEntity user = customApplication.user;
				MessageGroup group = activity.group;
				MessageUser user2 = activity.user;
				Message m = null;
				// The group type picks the address and Smack message type: a direct address with
				// chat type for "chat", a group address with groupchat type for "group".
				if ("chat".equals(group.type)) {
					m = new Message(MessagesHelper.getAddress(group.name),
							Message.Type.chat);
				} else if ("group".equals(group.type)) {
					m = new Message(MessagesHelper.getGroupAddress(group.name),
							Message.Type.groupchat);
				}
				// Any other group type leaves m null, so nothing is sent and the panel stays open.
				if (m != null) {
					m.setBody(text);
					MessageSubject subject = MessageSubject.fromUserEntity(user);
					// Marks the subject as a greeting.
					subject.type = "hello";
					if ("chat".equals(group.type)) {
						XHelperService.xHelper.sendChat(m, subject, user2);
					} else if ("group".equals(group.type)) {
						// Group messages also carry the group's display nick in the subject.
						subject.groupNick = group.getDisplayNick();
						XHelperService.xHelper.sendGroup(m, subject, group);
					}
					hideMoreView();
				}
			}
		});

		this.emojiFragment = new EmojiFragment();
		this.emojiFragment.setListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// pos only indexes the emoji page currently shown, so the list for
				// emojiFragment.page is looked up first.
				List<Map<String, Object>> data = emojiFragment.emojis
						.get(emojiFragment.page);

				Map<String, Object> map = data.get(pos);
				// The emoji is inserted as a span into editText and goes out later with the rest
				// of the typed text.
				MessagesHelper.insertEmojiSpan(getActivity(), editText,
						(Integer) map.get("image"), (String) map.get("text"));
			}
		});
		// Images and names are matched by index; this order decides which branch of the grid click
		// handler each tile reaches.
		final int[] moreImageResIds = { R.drawable.jgt_fujiantupian, // 图片
				R.drawable.jgt_fujianzhaopian, R.drawable.jgt_fujianbiaoqing,// 表情
				R.drawable.jgt_fujianshipin //视频
		};
		final String[] moreNames = { "相册", "拍照", "表情", "视频" };

		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		// Four tiles, one per entry of the two arrays.
		for (int i = 0; i < 4; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("image", moreImageResIds[i]);
			map.put("text", moreNames[i]);
			data.add(map);
		}

		this.moreGridview = (GridView) getView().findViewById(R.id.gridview);
		this.moreGridview.setAdapter(new SimpleAdapter(getActivity(), data,
				R.layout.input_more_item, new String[] { "image", "text" },
				new int[] { R.id.imageView, R.id.textView }));
		this.moreGridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Gallery pick; the chosen image returns to onActivityResult under request code 1.
				if (pos == 0) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					intent.putExtra("return-data", true);
					startActivityForResult(intent, 1);

					hideMoreView();

				} else if (pos == 1) {
					// Capture needs external storage because the camera writes to msgup.jpg in the
					// external files dir, which request code 2 reads back.
					String status = Environment.getExternalStorageState();
					if (status.equals(Environment.MEDIA_MOUNTED)) {
						Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

						File file = new File(getActivity().getExternalFilesDir(null), "msgup.jpg");
						Uri photoUri = Uri.fromFile(file);
						intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri);
						startActivityForResult(intent, 2);
						hideMoreView();
					} else {
						MessageDialog.show(getActivity(), "内存卡不存在");
					}
				} else if (pos == 2) {
					// The emoji tile swaps the grid for the emoji fragment inside the same panel
					// instead of closing it.
					moreGridview.setVisibility(View.GONE);
					moreContainer.setVisibility(View.VISIBLE);
					getFragmentManager()
							.beginTransaction()
							.replace(R.id.more_input_container, emojiFragment)
							.commit();
				} else if (pos ==3) { //视频
					// The video screen gets the current group and user; it is started without a
					// request code, so no result comes back here.
					String status = Environment.getExternalStorageState();
					if (status.equals(Environment.MEDIA_MOUNTED)) {
						Intent intent = new Intent(getActivity(), MessageVideoRecordActivity.class);
						UserMessagesActivity activity = (UserMessagesActivity) getActivity();
						intent.putExtra("EXTRA_MESSAGE_GROUP", activity.group);
						intent.putExtra("EXTRA_MESSAGE_USER", activity.user);
						startActivity(intent);
						hideMoreView();
					} else {
						MessageDialog.show(getActivity(), "内存卡不存在");
					}
				}
			}
		});
	}

	private void sendRecord() {
		// A timestamped name gives each voice message its own file; the temp file from startRecord
		// is moved there.
		String path = getActivity().getExternalFilesDir(null) + "/" + System.currentTimeMillis()	+ ".amr";
		audioFile.renameTo(new File(path));
		UserMessagesActivity activity = (UserMessagesActivity) getActivity();
		// Duration goes out in whole seconds, e.g. minute 1 and second 5 give "65".
		MessagesHelper.sendFile(activity, activity.group, activity.user, path,
				"aud", String.valueOf(minute * 60 + second), null, -1);
	}

	/**
	 * Temp AMR file of the current recording; replaced on each startRecord.
	 */
	File audioFile;
	MediaRecorder mediaRecorder;
	Timer timer;
	/**
	 * Recording tip dialog; tipView updates its views while it is shown.
	 */
	Dialog dialog;

	/**
	 * Elapsed recording time, advanced by the timer thread and read on the UI thread for display
	 * and the short-time check.
	 */
	int minute;
	int second;

	/**
	 * Created on the thread that builds the fragment, so timer ticks posted here run tipView(2) on
	 * the UI thread, where views may be changed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			tipView(2);
		};
	};

	/**
	 * Returns true only when the recorder started and the tip dialog is showing; any setup failure
	 * tears down what was created via stopRecord and returns false.
	 */
	private boolean startRecord() {
		boolean ret = false;
		second = 0;
		minute = 0;
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			try {
				// Releases any recorder, timer or dialog left from an earlier press before new
				// ones are made.
				stopRecord();
				/* ②创建一个临时的音频输出文件 */
				audioFile = File.createTempFile("au_", ".amr",
						getActivity().getExternalFilesDir(null));

				/* ③初始化录音器 */
				mediaRecorder = new MediaRecorder();
				// Mono AMR narrowband at 8000 Hz.
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 话筒录音
				mediaRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mediaRecorder.setAudioChannels(1);
				mediaRecorder.setAudioSamplingRate(8000);
				// 设置录制文件
				mediaRecorder.setOutputFile(audioFile.getAbsolutePath());

				/* ④准备、开始 */
				mediaRecorder.prepare();
				mediaRecorder.start();

				timer = new Timer();
				second = 0;
				minute = 0;
				// Ticks every second after an initial one-second delay, rolling second into minute
				// at 60.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						second++;
						if (second == 60) {
							second = 0;
							minute++;
						}
						// At two minutes the timer thread stops and releases the recorder itself,
						// locking the fragment, the same monitor stopRecord holds, so the two
						// never release it at once. The tick still posts a display update, and a
						// later release sends what was recorded.
						if (minute == 2) {
							synchronized (MessageInputFragment.this) {
								if (mediaRecorder != null) {
									try {
										mediaRecorder.stop();
									} catch (Exception e) {
										e.printStackTrace();
									}
									mediaRecorder.release();
									mediaRecorder = null;
								}
								if (timer != null) {
									timer.cancel();
								}
							}
						}
						handler.sendEmptyMessage(1);
					}
				}, 1000, 1000);
				createRecordTipView();
				ret = true;
			} catch (Exception e) {
				stopRecord();
				e.printStackTrace();
			}
		} else {
			MessageDialog.show(getActivity(), "请先插入SD卡");
		}
		return ret;
	}

	/**
	 * Each resource is torn down only if present and the recorder and timer fields are cleared, so
	 * repeated calls skip what is already gone.
	 */
	private synchronized void stopRecord() {
		if (mediaRecorder != null) {
			try {
				// stop can throw, for example when no audio was captured yet; the error is logged
				// and reset and release still run.
				mediaRecorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Full-screen translucent dialog without a title bar, holding the timer text and hint.
	 */
	private void createRecordTipView() {
		dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.message_record_show);
		dialog.show();
	}

	/**
	 * type 0 shows the recording hint, 1 the cancel hint, 2 refreshes the mm:ss counter, and 3
	 * opens a fresh dialog with the too-short warning; with no dialog nothing is updated.
	 */
	private void tipView(int type) {
		if (type == 3) {
			createRecordTipView();
		}
		if (dialog != null) {
			TextView timeView = (TextView) dialog.findViewById(R.id.timeView);
			TextView textView = (TextView) dialog.findViewById(R.id.textView);
			
			if (type == 0) {
				timeView.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.msg_rec_icon), null, null);
				textView.setText("手指上滑,取消发送");
				textView.setBackgroundDrawable(null);
			} else if (type == 1) {
				timeView.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.msg_rec_cancel_icon), null, null);
				textView.setText("松开手指,取消发送");
				textView.setBackgroundResource(R.drawable.msg_cancel_bg);
			} else if (type == 2) {// 说话时间
				// Zero-pads both fields, so minute 1 and second 5 read "01:05".
				timeView.setText((minute<10?("0"+minute):minute) + ":" + (second<10?("0"+second):second));
			} else if (type == 3) {
				timeView.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.msg_rec_time_icon), null, null);
				textView.setText("说话时间太短");
				textView.setBackgroundDrawable(null);
				timeView.setText("");
				// Captured locally so the delayed dismiss closes this warning even if dialog is
				// replaced by a new recording within that second.
				final Dialog tipDialog = dialog;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (tipDialog != null) {
							tipDialog.dismiss();
						}
					}
				}, 1000);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored for every request code.
		if (resultCode == Activity.RESULT_OK) {
			if (1 == requestCode) { //选择图片
				if (data != null) {
					Uri originalUri = data.getData();
					if (originalUri != null) {
						try {
							// The picked URI is resolved to a file path through the media DATA
							// column.
							String[] filePathColumn = { MediaStore.Images.Media.DATA };
							Cursor cursor = getActivity().getContentResolver().query(originalUri,
									filePathColumn, null, null, null);
							if (cursor != null) {
								cursor.moveToFirst();
								int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
								String path = cursor.getString(columnIndex);
								cursor.close();
								// Re-encoded to bounded dimensions before sending; a null path
								// means decoding or writing failed and nothing is sent.
								String file = cachePhoto(path);
								if (file != null) {
									UserMessagesActivity activity = (UserMessagesActivity) getActivity();
									MessageGroup group = activity.group;
									MessageUser user = activity.user;
									MessagesHelper.sendFile(activity, group, user, file,
											"pic", null, null, -1);
									hideMoreView();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (2 == requestCode) {
				// The camera wrote the full photo to this fixed path, passed as EXTRA_OUTPUT at
				// launch.
				String path = getActivity().getExternalFilesDir(null) + "/msgup.jpg";
				String file = cachePhoto(path);
				if (file != null) {
					UserMessagesActivity activity = (UserMessagesActivity) getActivity();
					MessageGroup group = activity.group;
					MessageUser user = activity.user;
					MessagesHelper.sendFile(activity, group, user, file,
							"pic", null, null, -1);
					hideMoreView();
					
					// The raw capture is deleted only after a successful re-encode.
					File f = new File(path);
					if (f.exists()) {
						f.delete();
					}
				}
			} else if (3 == requestCode) {
				// Request code 3 resolves a video URI to its file path, copies it to msgup.mp4 and
				// deletes the source entry from the content provider before asking to send.
				Uri uri = data.getData();
				if(uri != null){
					Cursor cursor = getActivity().getContentResolver().query(uri,
							new String[] { MediaStore.Video.Media.DATA }, null,
							null, null);
					if (cursor != null) {
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
						cursor.moveToFirst();
						String tmpfile = cursor.getString(column_index);
						String file = getActivity().getExternalFilesDir(null)+ "/msgup.mp4";
						try {
							MessagesHelper.copyFile(tmpfile, file);
						} catch (IOException e) {
							e.printStackTrace();
						}
						getActivity().getContentResolver().delete(uri, null, null);
						final File videoFile = new File(file);
						new AlertDialog.Builder(getActivity())
								.setTitle("视频")
								.setMessage("视频压缩后大小 " + readableFileSize(videoFile.length()) + " 确认发送吗?")
								.setPositiveButton("确定",new DialogInterface.OnClickListener() {
											@Override
											public void onClick( DialogInterface dialog, int which) {
												dialog.dismiss();
												try {
													// A timestamped name keeps a later video copied to
													// msgup.mp4 from overwriting this one.
													String path = getActivity().getExternalFilesDir(null)+ "/"+ System.currentTimeMillis() + ".mp4";
													// - 修改文件名
													videoFile.renameTo(new File(path));
													// - 时间
													MediaPlayer mp = new MediaPlayer();
													mp.setDataSource(path);
													mp.prepare();
													// Duration in whole seconds; a clip under one second
													// gives 0 and is not sent.
													int time = mp.getDuration()/1000;
													mp.release();
													if (time > 0) {
														UserMessagesActivity activity = (UserMessagesActivity) getActivity();
														// A micro thumbnail is encoded and sent with the
														// file as its preview.
														Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path,MediaStore.Video.Thumbnails.MICRO_KIND);
														String image = MessagesHelper.encodeImage(bitmap);
														MessagesHelper.sendFile(activity, activity.group,activity.user, 
																path, "mov", String.valueOf(time), image, -1);
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).show();
					}
				}
			}
		}
	}

	/**
	 * Decodes the image within 720x1280 bounds via MessagesHelper, writes it as JPEG at quality 90
	 * to a timestamped file and returns that path, or null if any step throws; the stream is
	 * closed in every case.
	 */
	private String cachePhoto(String path) {
		String ret = null;
		FileOutputStream fos = null;
		try {
			// 720 1280
			Bitmap bitmap = MessagesHelper.decodedImage(getActivity(), "file://"+path, 720, 1280);
			String s = getActivity().getExternalFilesDir(null) + "/" + System.currentTimeMillis() + ".jpg";
			File file = new File(s);
			fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			// Recycled right after compressing, since only the written file is used from here on.
			bitmap.recycle();
			ret = s;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IoUtils.closeSilently(fos);
		}
		return ret;
	}

	/**
	 * Formats a byte count in base-1024 units with at most one decimal. digitGroups is the power
	 * of 1024 below size: 1536 gives log10 1536 / log10 1024 ≈ 1.06, so 1 and "1.5 KB"; 500 gives
	 * 0 and "500 B". Zero or negative sizes give "0".
	 */
	public static String readableFileSize(long size) {
		if (size <= 0) {
			return "0";
		} else {
			final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
			int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
			return new DecimalFormat("#,##0.#")
					.format(size / Math.pow(1024, digitGroups)) + " "
					+ units[digitGroups];
		}
	}

	/**
	 * Collapses the attachment panel, deselects the menu button and hides the keyboard; called
	 * once a greeting, photo or video has been chosen.
	 */
	public void hideMoreView() {
		addButton.setSelected(false);
		moreView.setVisibility(View.GONE);
		imManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	/**
	 * Hint on the push-to-talk button, switched between hold-to-talk and release-to-end.
	 */
	TextView recText;
	View recButton;
	/**
	 * Press and current Y of the push-to-talk gesture, in the button's own coordinates.
	 */
	float downY;
	float curY;

	@Override
	public void onClick(View v) {
		// The mike toggles voice mode: selected hides the text field and shows the record button;
		// deselected returns to text with the keyboard up.
		if (v == mikeButton) {
			addButton.setSelected(false);
			mikeButton.setSelected(!mikeButton.isSelected());
			editText.setVisibility(mikeButton.isSelected() ? View.GONE : View.VISIBLE);
			// INVISIBLE rather than GONE keeps the record button's space in the layout.
			recButton.setVisibility(mikeButton.isSelected() ? View.VISIBLE : View.INVISIBLE);

			if (mikeButton.isSelected()) {
				hideMoreView();
			} else {
				editText.requestFocus();
				moreView.setVisibility(View.GONE);
				imManager.showSoftInput(editText, 0);
			}
		} else if (v.getId()==R.id.message_input_menuButton){
			mikeButton.setSelected(false);
			addButton.setSelected(!addButton.isSelected());
			editText.setVisibility(View.VISIBLE);
			recButton.setVisibility(View.INVISIBLE);

			// Emoji and greetings fragments are removed first so reopening starts from the grid,
			// not the last sub-panel.
			if (addButton.isSelected()) {
				// show the more grid and hide the soft keyboard
				getFragmentManager().beginTransaction()
					.remove(emojiFragment)
					.remove(greetingsFragment)
					.commit();
				moreContainer.setVisibility(View.GONE);
				moreGridview.setVisibility(View.VISIBLE);
				moreView.setVisibility(View.VISIBLE);
				imManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			} else {
				hideMoreView();
			}
		}
	}
}
