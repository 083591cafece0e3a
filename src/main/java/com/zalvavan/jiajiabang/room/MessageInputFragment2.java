/*
 * Builds the input bar of a room chat screen: a text box, a mike toggle that swaps the text box
 * for a hold-to-talk button, and a plus button that opens a grid of album, camera, emoji and video
 * actions. Touch events on the talk button drive startRecord, stopRecord and sendRecord, while a
 * Timer counts seconds and posts to the handler so tipView redraws the elapsed time in a
 * translucent dialog. Pictures and videos come back through onActivityResult, are copied or
 * downscaled into the app's external files folder, and go to MessagesHelper.sendFile with the
 * group and user of the hosting RoomChatActivity. The host must be a RoomChatActivity, since
 * several handlers cast getActivity() to it.
 */
package com.zalvavan.jiajiabang.room;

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
import android.os.Message;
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
import android.widget.Toast;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.messages.EmojiFragment;
import com.zalvavan.jiajiabang.messages.InputGreetingsFragment;
import com.zalvavan.jiajiabang.messages.MessageGroup;
import com.zalvavan.jiajiabang.messages.MessageSubject;
import com.zalvavan.jiajiabang.messages.MessageUser;
import com.zalvavan.jiajiabang.messages.MessageVideoRecordActivity;
import com.zalvavan.jiajiabang.messages.MessagesHelper;
import com.zalvavan.jiajiabang.models.UserEntity;

import org.jivesoftware.smack.packet.Message.Type;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 消息输入Fragment
 *         提供输入消息，录音，打招呼等
 */
public class MessageInputFragment2 extends Fragment implements OnClickListener{
 
	
	ImageButton mikeButton,addButton;
	EditText editText;
	
	/**
	 * The recorder, the timer, the counters and the audio file are shared between the UI thread
	 * and the Timer thread; mediaRecorder is only released inside a lock on this fragment.
	 */
	MediaRecorder mediaRecorder;
	Timer timer;
	/**
	 * Written by the Timer thread once per tick and read on the UI thread for the short-recording
	 * check, the time display and the sent duration; startRecord resets both to zero.
	 */
	int second,minute;
	File audioFile;
	
	/**
	 * The tip dialog currently shown; createRecordTipView replaces it and stopRecord dismisses it.
	 */
	Dialog dialog;
	EmojiFragment emojiFragment;
	InputGreetingsFragment greetingsFragment;
	View moreView,recButton,moreContainer;
	GridView moreGridview;
	TextView recText;
	/**
	 * Y positions of the press and of the latest move, in pixels relative to the talk button,
	 * compared to decide whether a release cancels.
	 */
	float downY,curY;
	
	InputMethodManager imManager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null parent, the layout's root keeps no layout params from the container.
		return inflater.inflate(R.layout.message_input, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Views are looked up here because getView() only returns the inflated layout after
		// onCreateView.
		imManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mikeButton = (ImageButton)getView().findViewById(R.id.message_input_mikeButton);
		addButton = (ImageButton)getView().findViewById(R.id.message_input_menuButton);
		mikeButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		editText = (EditText)getView().findViewById(R.id.message_input_editText);
		
		// moreView is assigned below, but this listener only runs after setup has finished.
		// Returning false lets the EditText still handle the touch, so the cursor and keyboard
		// behave as usual.
		editText.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				moreView.setVisibility(View.GONE);
				addButton.setSelected(false);
				editText.requestFocus();
				return false;
			}
		});
		
		moreView = getView().findViewById(R.id.message_more);
		
		moreContainer = getView().findViewById(R.id.more_input_container);
		
		//初始化Rec按钮
		recText = (TextView)getView().findViewById(R.id.msg_input_rec_text);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        final float density = dm.density;
        recButton = getView().findViewById(R.id.msg_input_rec_button);
        recButton.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for ACTION_DOWN is what makes the button receive the following
                // MOVE and UP events.
                boolean b=true;
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                    	downY = event.getY();
                    	curY = downY;
                        startRecord();
                    	recText.setText("松开结束");
                    	recButton.setSelected(true);
                    	break;
                    case MotionEvent.ACTION_UP:
                    	// Read before stopRecord, since the Timer counts only whole ticks. For
                    	// example, a press held 1.9 s has had one tick, so second is 1 and the
                    	// recording is short.
                    	boolean isShort = (minute == 0 && second < 2);
                    	stopRecord();
                    	recText.setText("按住说话");
                    	recButton.setSelected(false);
                    	// A drag up of more than 60 dp from the press point discards the recording
                    	// without sending. At density 2.0 that is 120 px. curY starts at the press
                    	// point and follows ACTION_MOVE.
                    	if(downY - curY > 60f * density)
                    		break;//放弃
                       	// A short recording shows tip 3 and sends nothing; the temp file stays in
                       	// the folder.
                       	if(isShort)
                    		tipView(3);
                    	else sendRecord();
                    	break;
                    // As the finger crosses the 60 dp line, the tip switches between style 0 and
                    // style 1.
                    case MotionEvent.ACTION_MOVE:
                    	curY = event.getY();
                    	if(downY - curY > 60f * density)
                    		tipView(1);
                    	else tipView(0);
                    	break;
                    // A cancelled gesture stops the recording and sends nothing.
                    case MotionEvent.ACTION_CANCEL:
                    	stopRecord();
                    	recText.setText("按住说话");
                    	recButton.setSelected(false);
                    	break;
                    default:
                    	b = false;
                    	break;
                }
                return b;
            }
        });
        
        // A picked greeting is sent at once as its own message, marked with subject type "hello",
        // bypassing the text box.
        greetingsFragment = new InputGreetingsFragment();
        greetingsFragment.setListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				String body = (String)greetingsFragment.data.get(pos).get("key");
				
				RoomChatActivity chatActivity = (RoomChatActivity) getActivity();
				CustomApplication application = (CustomApplication)chatActivity.getApplication();
				
				UserEntity currentUser = application.user; //消息发送者,当前用户
				MessageGroup messageGroup = chatActivity.group; //消息群组
				MessageUser messageUser = chatActivity.user;//消息接收对象
								
				org.jivesoftware.smack.packet.Message message = null;
		        // Type "chat" sends to one user's address, and "group" sends a groupchat to the
		        // group's address. Any other type leaves message null, so nothing is sent.
		        if("chat".equals(messageGroup.type)){
		        	message = new org.jivesoftware.smack.packet.Message(MessagesHelper.getAddress(messageGroup.name), Type.chat);
		        }else if("group".equals(messageGroup.type)){
		        	message = new org.jivesoftware.smack.packet.Message(MessagesHelper.getGroupAddress(messageGroup.name), Type.groupchat);
		        }
		        if(message != null){
		            message.setBody(body);
		            
		            MessageSubject subject = MessageSubject.fromUserEntity(currentUser);
		            subject.type = "hello";
		           
		            if("chat".equals(messageGroup.type)){
		            	XHelperService.xHelper.sendChat(message, subject, messageUser);
		            }else if("group".equals(messageGroup.type)){
		            	// Group messages also carry the sender's room nickname.
		            	subject.groupNick = messageGroup.roomNick;
		            	XHelperService.xHelper.sendGroup(message, subject, messageGroup);
		            }
		            
		            hideMoreView();
		        }
			}
    	});
        
        // A picked emoji is inserted into the text box as a span rather than sent; page selects
        // which emoji page pos indexes into.
        emojiFragment = new EmojiFragment();
        emojiFragment.setListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				Map<String,Object> map = emojiFragment.emojis.get(emojiFragment.page).get(pos);
				MessagesHelper.insertEmojiSpan(getActivity(), editText, (Integer)map.get("image"), (String)map.get("text"));
			}
		});
        
        // The two arrays are parallel, and grid positions 0 to 3 map to album, camera, emoji and
        // video in the click handler below.
        int[] moreImageResIds = new int[]{R.drawable.jgt_fujiantupian,R.drawable.jgt_fujianzhaopian,R.drawable.jgt_fujianbiaoqing,R.drawable.jgt_fujianshipin};
        String[] moreNames = new String[]{"相册","拍照","表情","视频"};
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String,Object>>();
        for(int i = 0;i <4;i++){
        	HashMap<String, Object> map = new HashMap<String, Object>();
        	map.put("image", moreImageResIds[i]);
        	map.put("text", moreNames[i]);
        	data.add(map);
        }
        moreGridview = (GridView)getView().findViewById(R.id.gridview);
        // SimpleAdapter binds the "image" key to imageView and the "text" key to textView in each
        // cell.
        moreGridview.setAdapter(new SimpleAdapter(getActivity(), data, R.layout.input_more_item, new String[]{"image","text"}, new int[]{R.id.imageView,R.id.textView}));
        moreGridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long arg3) {
				if(pos == 0){
					// Request code 1 brings the picked image back to onActivityResult.
					Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
					getIntent.setType("image/*");
					getIntent.putExtra("return-data", true);
					startActivityForResult(getIntent, 1);
					hideMoreView();
				}else if(pos == 1){
					String state = Environment.getExternalStorageState();
					if(state.equals(Environment.MEDIA_MOUNTED)){
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes to the fixed msgup.jpg; the request-code-2 branch of
						// onActivityResult reads the same path, so the two names must match.
						Uri imageUri = Uri.fromFile(new File(getActivity().getExternalFilesDir(null),"msgup.jpg"));
						intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
						startActivityForResult(intent, 2);
						hideMoreView();
					}else{
						Toast.makeText(getActivity(), "内存卡不存在", Toast.LENGTH_LONG).show();;
					}
					
				}else if(pos == 2){
					// Emoji swaps the grid for the container holding emojiFragment and keeps the
					// panel open.
					moreGridview.setVisibility(View.GONE);
					moreContainer.setVisibility(View.VISIBLE);
					getFragmentManager().beginTransaction().replace(R.id.more_input_container, emojiFragment).commit();
				}else if(pos == 3){
					String state = Environment.getExternalStorageState();
					if(state.equals(Environment.MEDIA_MOUNTED)){
						// Video is recorded and sent by its own activity, which gets the group and
						// user as extras; no result comes back here.
						Intent intent = new Intent(getActivity(),MessageVideoRecordActivity.class);
						RoomChatActivity chatActivity = (RoomChatActivity) getActivity(); 
						intent.putExtra("EXTRA_MESSAGE_GROUP", chatActivity.group);
						intent.putExtra("EXTRA_MESSAGE_USER", chatActivity.user);
						startActivity(intent);
						hideMoreView();
					}else{
						Toast.makeText(getActivity(), "内存卡不存在", Toast.LENGTH_LONG).show();;
					}
				}
			}
		});
	}
	

	/**
	 * Renames the finished temp file to a timestamped .amr name and sends it as "aud" with the
	 * length in seconds, e.g. minute 1 and second 5 give "65". It must run after stopRecord so the
	 * file is complete.
	 */
	private void sendRecord(){
		String fileName = getActivity().getExternalFilesDir(null) + "/" + System.currentTimeMillis() + ".amr";
		audioFile.renameTo(new File(fileName));
	    RoomChatActivity chatActivity = (RoomChatActivity) getActivity(); 
		MessagesHelper.sendFile(chatActivity, chatActivity.group, chatActivity.user, fileName, "aud", String.valueOf( minute * 60 + second), null, -1);
	}
	
	/**
	 * Returns false when external storage is not mounted or recorder setup throws; either way a
	 * toast explains why.
	 */
	private boolean startRecord(){
		boolean b = true;
	    String state = Environment.getExternalStorageState();
	    
	    if(state.equals(Environment.MEDIA_MOUNTED)){
		    try {
		    	
		    	// Releases any recorder, timer and dialog left from an earlier press before new
		    	// ones are made.
		    	stopRecord();
		    	second = 0;
		    	minute = 0;
		    	
		    	audioFile = File.createTempFile("au_", ".amr", getActivity().getExternalFilesDir(null));	
		        mediaRecorder = new MediaRecorder();
		        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		        // Records AMR narrowband, mono, at 8000 Hz. MediaRecorder requires source, then
		        // format, then encoder, then output file, then prepare and start; a different
		        // order throws.
		        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		        mediaRecorder.setAudioChannels(1);
		        mediaRecorder.setAudioSamplingRate(8000);
		        mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
		        mediaRecorder.prepare();
		        mediaRecorder.start();
		        
		        timer = new Timer();
		        second = 0;
		        minute = 0;
		        // Runs on the Timer thread every 1000 ms after a 1000 ms delay. On the 120th tick,
		        // second wraps from 60 to 0 and minute becomes 2, so the task stops the recorder
		        // under the same lock as stopRecord and cancels itself, which caps voice messages
		        // at two minutes.
		        timer.schedule(new TimerTask(){
					@Override
					public void run() {
						second++;
						if(second == 60){
							second = 0;
							minute++;
						}
						if(minute == 2){
							synchronized(MessageInputFragment2.this){
								if(mediaRecorder != null){
									try{
										mediaRecorder.stop();
									}catch (Exception e) {
										e.printStackTrace();
									}
									mediaRecorder.release();
									mediaRecorder = null;
								}
							}
							cancel();
						}
						// Views cannot be touched from the Timer thread, so each tick, including
						// the last one, posts to the handler to redraw the time.
						handler.sendEmptyMessage(1);
					}
		        },1000,1000);
		        // The dialog is made only after recording has started; on failure, stopRecord
		        // dismisses any earlier dialog.
		        createRecordTipView();
		    } catch (Exception e) {
		    	stopRecord();
		        e.printStackTrace();
	    	    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
	    	    b = false;
		    }
	    }else{
	    	Toast.makeText(getActivity(), "请先插入SD卡", Toast.LENGTH_LONG).show();
	    	b = false;
	    }
	    
	    return b;
	}
	
	/**
	 * Handler() binds to the Looper of the thread that constructs the fragment; each message only
	 * refreshes the time display with style 2.
	 */
	Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        	tipView(2);
        }
	};
	
	/**
	 * Can be called repeatedly, since each resource is checked for null and then cleared.
	 * MediaRecorder.stop throws when no valid audio was captured, such as on a very quick release;
	 * catching that lets reset and release still run.
	 */
	private void stopRecord(){
		synchronized(this){
		if(mediaRecorder != null){
			try{
				mediaRecorder.stop();
			}catch(Exception e){
				e.printStackTrace();
			}
	        
	        mediaRecorder.reset();
	        mediaRecorder.release();
	        mediaRecorder = null;
		}
		}
	    if(timer != null){
	    	timer.cancel();
	    	timer = null;
	    }
	    if(dialog != null) dialog.dismiss();
	}
	
	private void createRecordTipView(){
		// A full-screen, translucent, titleless dialog that overlays the chat while recording.
		dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.message_record_show);
		dialog.show();
	}
	
	private void tipView(int style){
		//type 0 上滑取消 1 松开取消 2 时间 3 时长太短
		if(style == 3) createRecordTipView();
		if(dialog == null) return;
		TextView timeView = (TextView) dialog.findViewById(R.id.timeView);
		TextView textView = (TextView) dialog.findViewById(R.id.textView);
		if(style == 0){
			timeView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.msg_rec_icon), null, null);
			textView.setText("手指上滑,取消发送");
			textView.setBackgroundDrawable(null);
		}else if(style == 1){
			timeView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.msg_rec_cancel_icon), null, null);
			textView.setText("松开手指,取消发送");
			textView.setBackgroundResource(R.drawable.msg_cancel_bg);
		}else if(style == 2){
			// Zero-pads both fields as mm:ss, e.g. minute 1 and second 5 show "01:05".
			timeView.setText((minute<10 ? "0"+minute : minute)+":"+(second<10 ? "0"+second : second));
		}else if(style == 3){
			timeView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.msg_rec_time_icon), null, null);
			textView.setText("说话时间太短");
			textView.setBackgroundDrawable(null);
			timeView.setText("");
			// The delayed dismiss keeps this dialog instance, so it closes this tip after 1000 ms
			// even if the field later points to a newer dialog.
			final Dialog tipDialog = dialog;
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					tipDialog.dismiss();
				}
	        }, 1000);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for every request code.
		if(resultCode != Activity.RESULT_OK) return;
		
		if(1 == requestCode){
			if(data != null){
				Uri uri = data.getData();
				if(uri == null) return;
				try{
					// Turns the content Uri into a file path through the DATA column; the cursor
					// is closed in finally before the image is decoded.
					String[] proj = {MediaStore.Images.Media.DATA};
					Cursor cursor = getActivity().getContentResolver().query(uri, proj,null, null, null);
					if(cursor != null){
						String imagePath;
						try{
							cursor.moveToFirst();
							int column_index = cursor.getColumnIndex(proj[0]);
							imagePath = cursor.getString(column_index); 
						}finally{
							cursor.close();
						}
						String cachePath = cachePhoto(imagePath);
						if(cachePath != null){
							RoomChatActivity chatActivity = (RoomChatActivity) getActivity();
							MessageGroup messageGroup = chatActivity.group;
							MessageUser messageUser = chatActivity.user;
							MessagesHelper.sendFile(chatActivity, messageGroup, messageUser, cachePath, "pic", null, null, -1);
							hideMoreView();
						}
					}
				}catch(Exception e){
					Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();;
					e.printStackTrace();
				}
				
			}
		}else if(2 == requestCode){
			// The camera result carries no data, so the photo is read from the file given as
			// EXTRA_OUTPUT; that file is deleted only once cachePhoto has produced a copy.
			String imagePath = getActivity().getExternalFilesDir(null)+"/msgup.jpg";
			String cachePath = cachePhoto(imagePath);
			if(cachePath != null){
				RoomChatActivity chatActivity = (RoomChatActivity) getActivity();
				MessageGroup messageGroup = chatActivity.group;
				MessageUser messageUser = chatActivity.user;
				MessagesHelper.sendFile(chatActivity, messageGroup, messageUser, cachePath, "pic", null, null, -1);
				hideMoreView();
				
				File f = new File(imagePath);
				if(f.exists()) f.delete();
			}
			
		}else if(3 == requestCode){
			
			// A picked video is copied into msgup.mp4, its source entry is deleted through the
			// content resolver, and a dialog shows the copy's size and asks before sending.
			Uri uri = data.getData();
			if(uri == null) return;
			
			Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if(cursor == null) return;
			// Images.Media.DATA and Video.Media.DATA both name the _data column, so this index
			// matches the projection above.
			int idx = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
			cursor.moveToFirst();
			String videoPath = cursor.getString(idx);
			
				String videoPathInApp = getActivity().getExternalFilesDir(null)+ "/msgup.mp4";
				try{
					MessagesHelper.copyFile(videoPath, videoPathInApp);
				}catch (IOException e) {
					e.printStackTrace();
				}
				getActivity().getContentResolver().delete(uri, null, null);
				
				final File videoFile = new File(videoPathInApp);
				new AlertDialog.Builder(getActivity()).setTitle("视频").setMessage("视频压缩后大小 "+readableFileSize(videoFile.length())+" 确认发送吗?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							try{
								// Renaming to a timestamped name keeps a later pick from
								// overwriting msgup.mp4 while this file is sent. The duration is
								// whole seconds, e.g. 4500 ms gives 4, so clips under one second
								// give 0 and are not sent.
								String cachePath = getActivity().getExternalFilesDir(null)+ "/" + System.currentTimeMillis() + ".mp4";
								videoFile.renameTo(new File(cachePath));
								
								MediaPlayer mediaPlayer = new MediaPlayer();
								mediaPlayer.setDataSource(cachePath);
								mediaPlayer.prepare();
								int duration = mediaPlayer.getDuration() / 1000;
								mediaPlayer.release();
								
								if(duration > 0){
									RoomChatActivity chatActivity = (RoomChatActivity) getActivity();
									// A micro-size frame from the video is encoded to a string by
									// MessagesHelper and sent along as the thumbnail.
									Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(cachePath, MediaStore.Video.Thumbnails.MICRO_KIND);
									String thumb = MessagesHelper.encodeImage(bitmap);
									MessagesHelper.sendFile(chatActivity, chatActivity.group, chatActivity.user, cachePath, "mov", String.valueOf(duration), thumb, -1);
								}
							}catch(Exception e){
								e.printStackTrace();
							}
							
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				    	@Override
				    	public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
				    	}
					}).show();
			
		}
	}
	
	/**
	 * Downscales the image through MessagesHelper to fit 720x1280. It then writes it as JPEG at
	 * quality 90 to a timestamped file in the app folder. Returns null if decoding or writing
	 * fails.
	 */
	private String cachePhoto(String imagePath){
		imagePath = "file://" + imagePath;
		Bitmap photo = null;
		String cachePath = null;
		FileOutputStream fos = null;
		try{
			photo = MessagesHelper.decodedImage(getActivity(), imagePath, 720, 1280);
			cachePath = getActivity().getExternalFilesDir(null) + "/" + System.currentTimeMillis() + ".jpg";
			File file = new File(cachePath);
			fos = new FileOutputStream(file);
			if(!photo.compress(Bitmap.CompressFormat.JPEG, 90, fos)) cachePath = null;
			photo.recycle();
		}catch(Exception e){
			e.printStackTrace();
			cachePath = null;
		}finally{
			 IoUtils.closeSilently(fos);
		}
		return cachePath;
	}
	
	/**
	 * Picks the unit by taking the whole part of the size's base-1024 log. For 1536 bytes,
	 * 3.186/3.010 is about 1.058, giving 1, so 1536/1024 shows "1.5 KB". For 500 bytes, the group
	 * is 0 and the result is "500 B". Zero or negative sizes return "0".
	 */
	public static String readableFileSize(long size) {
	    if(size <= 0) return "0";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	
	/**
	 * Closes the more panel, clears the plus button's selected state and hides the keyboard; each
	 * action that sends or launches something calls it.
	 */
	public void hideMoreView(){
		addButton.setSelected(false);
		moreView.setVisibility(View.GONE);
		imManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	@Override
	public void onClick(View view) {
		// The mike button is matched by reference and the menu button by id; selecting either one
		// deselects the other.
		if(view == mikeButton){
			addButton.setSelected(false);
			mikeButton.setSelected(!mikeButton.isSelected());
			editText.setVisibility(mikeButton.isSelected() ? View.GONE : View.VISIBLE);
			// INVISIBLE, unlike GONE, keeps the talk button's space in the layout while text mode
			// is shown.
			recButton.setVisibility(mikeButton.isSelected() ? View.VISIBLE : View.INVISIBLE);
			if(mikeButton.isSelected()){
				hideMoreView();
			}else{
				editText.requestFocus();
				moreView.setVisibility(View.GONE);
				imManager.showSoftInput(editText, 0);
			}
		}else if(view.getId() == R.id.message_input_menuButton){
			mikeButton.setSelected(false);
			addButton.setSelected(!addButton.isSelected());
			editText.setVisibility(View.VISIBLE);
			recButton.setVisibility(View.INVISIBLE);
			if(addButton.isSelected()){
				// Opening the panel removes the emoji and greeting fragments, so it always starts
				// on the action grid.
				getFragmentManager().beginTransaction().remove(emojiFragment).remove(greetingsFragment).commit();
				moreContainer.setVisibility(View.GONE);
				moreGridview.setVisibility(View.VISIBLE);
				moreView.setVisibility(View.VISIBLE);
				imManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}else{
				hideMoreView();
			}
		}
	}
	
}
