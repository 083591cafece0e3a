/*
 * Turns each UserMessage of a chat room into a row view for a list, picking a layout by the
 * message's showType and filling it from the message's JSON content. getView inflates a layout and
 * caches its child views in a ViewHolder the first time, then binds data on every call. Click
 * listeners read back the message, position, URL or user stored in view tags to open screens,
 * accept or ignore friend invites, resend failed messages or play voice notes. Audio and video
 * that have no duration yet are downloaded on a background thread and finished by the handler on
 * its looper, which saves the new content and broadcasts an update.
 */
package com.zalvavan.jiajiabang.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.archive.PersonalProfileActivity;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.messages.HttpGet;
import com.zalvavan.jiajiabang.messages.IConstants;
import com.zalvavan.jiajiabang.messages.MessageGroup;
import com.zalvavan.jiajiabang.messages.MessageSubject;
import com.zalvavan.jiajiabang.messages.MessageUser;
import com.zalvavan.jiajiabang.messages.MessagesHelper;
import com.zalvavan.jiajiabang.messages.NewsWebActivity;
import com.zalvavan.jiajiabang.messages.UserMessage;
import com.zalvavan.jiajiabang.messages.UserMessage.ShowType;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.io.File;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are read from the inherited dataSource list, and every listener looks messages up there, so
 * positions must match the list the host view shows.
 */
public class RoomChatAdapter extends DataAdapter<UserMessage> {

	/**
	 * The owning screen, used for inflation, resources, starting activities, broadcasts and its
	 * group, user and input box fields.
	 */
	RoomChatActivity activity;

	/**
	 * Id of the signed-in user, sent as the userId parameter when a family invite is answered.
	 */
	String userId;

	public RoomChatAdapter(RoomChatActivity activity, String userId) {
		this.activity = activity;
		this.userId = userId;
		// 当前聊天记录列表字体大小设置
		SharedPreferences msgSp = activity.getSharedPreferences("SharedPreferences", Activity.MODE_PRIVATE);
		// A stored setting of 1 gives 18sp and 3 gives 14sp; any other value, including the
		// default 2, keeps the 16 set by the field initializer, which runs before this constructor
		// body.
		int wordSize = msgSp.getInt("word_size", 2);
		if (wordSize == 1) {
			fontSize = 18;
		} else if (wordSize == 3) {
			fontSize = 14;
		}
	}

	/**
	 * Text size for message bodies, fixed when the adapter is built; rows already inflated keep
	 * the size they were given.
	 */
	private int fontSize = 16;

	/**
	 * Works in two phases: when no recycled view is given it inflates the layout for the showType
	 * and stores only the views that layout has in a new ViewHolder; then it binds the message to
	 * those views. Holder fields a layout lacks stay null, so the bind phase must only touch views
	 * of the same showType.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The position is used as given; it must be a valid index into dataSource.
		UserMessage message = dataSource.get(position);

		ShowType showType = message.showType;

		ViewHolder vHolder = null;
		// A recycled view always has the same showType as this row, because getItemViewType
		// returns the showType ordinal, so its cached holder fits the bind code below.
		if (convertView == null) {

			vHolder = new ViewHolder();

			// Received and sent variants share one branch; the received layout adds a nickname
			// label, and sent layouts add the fail marker instead.
			if (showType == ShowType.time) {
				convertView = activity.getLayoutInflater().inflate(R.layout.read_msg_time, null);
				assert convertView != null;
				vHolder.timeLabel = (TextView) convertView.findViewById(R.id.messages_item_time);

			} else if (showType == ShowType.normal || showType == ShowType.normal_my) {
				if (showType == UserMessage.ShowType.normal) {
					convertView = activity.getLayoutInflater().inflate(R.layout.read_msg_normal, null);
					assert convertView != null;
					vHolder.inviteView = convertView.findViewById(R.id.inviteView);
					vHolder.inviteAgreeView = convertView.findViewById(R.id.inviteAgreeView);
					vHolder.inviteIgnoreView = convertView.findViewById(R.id.inviteIgnoreView);
					vHolder.inviteValidView = (Button) convertView.findViewById(R.id.inviteValidView);
					vHolder.nickNameLabel = (TextView) convertView.findViewById(R.id.message_item_nickname);
				} else {
					convertView = activity.getLayoutInflater().inflate(R.layout.read_msg_normal_my, null);
					assert convertView != null;
					vHolder.failView = convertView.findViewById(R.id.messages_item_fail);
				}
				vHolder.faceView = (ImageView) convertView.findViewById(R.id.messages_item_face);
				vHolder.contentLabel = (TextView) convertView.findViewById(R.id.messages_item_content);
				// The font size is applied only on inflation, for normal and red packet bodies.
				vHolder.contentLabel.setTextSize(fontSize);
			} else if (showType == ShowType.text_tip) {
				convertView = activity.getLayoutInflater().inflate(R.layout.read_msg_group_addmembers, null);
				assert convertView != null;
				vHolder.contentLabel = (TextView) convertView.findViewById(R.id.messages_item_content);
			} else if (showType == ShowType.news) {
				convertView = activity.getLayoutInflater().inflate(R.layout.msg_item_news, null);
				// The news layout has exactly four fixed slots, each an image and a title, indexed
				// 0 to 3 in the order of the four ids below.
				vHolder.imageViews = new ImageView[4];
				vHolder.textViews = new TextView[4];
				int i = 0;
				assert convertView != null;
				vHolder.imageViews[i] = (ImageView) convertView.findViewById(R.id.imageView1);
				vHolder.textViews[i++] = (TextView) convertView.findViewById(R.id.textView1);
				vHolder.imageViews[i] = (ImageView) convertView.findViewById(R.id.imageView2);
				vHolder.textViews[i++] = (TextView) convertView.findViewById(R.id.textView2);
				vHolder.imageViews[i] = (ImageView) convertView.findViewById(R.id.imageView3);
				vHolder.textViews[i++] = (TextView) convertView.findViewById(R.id.textView3);
				vHolder.imageViews[i] = (ImageView) convertView.findViewById(R.id.imageView4);
				vHolder.textViews[i++] = (TextView) convertView.findViewById(R.id.textView4);
			} else if (showType == ShowType.red || showType == ShowType.red_my) {
				if (showType == ShowType.red) {
					convertView = activity.getLayoutInflater().inflate(R.layout.msg_item_redpacket, null);
					assert convertView != null;
					vHolder.nickNameLabel = (TextView) convertView.findViewById(R.id.message_item_nickname);
				} else {
					convertView = activity.getLayoutInflater().inflate(R.layout.msg_item_redpacket_my, null);
					assert convertView != null;
				}
				vHolder.faceView = (ImageView) convertView.findViewById(R.id.messages_item_face);
				vHolder.contentLabel = (TextView) convertView.findViewById(R.id.messages_item_content);
				vHolder.contentLabel.setTextSize(fontSize);
			} else if (showType == ShowType.comment) {
				convertView = activity.getLayoutInflater().inflate(R.layout.msg_item_comment, null);
				assert convertView != null;
				vHolder.faceView = (ImageView) convertView.findViewById(R.id.messages_item_face);
				vHolder.contentLabel = (TextView) convertView.findViewById(R.id.messages_item_content);
				vHolder.commentLabel = (TextView) convertView.findViewById(R.id.messages_item_comment);
				vHolder.contentImageView = (ImageView) convertView.findViewById(R.id.messages_imageView);
			} else if (showType == ShowType.hello || showType == ShowType.hello_my) {
				if (showType == ShowType.hello) {
					convertView = activity.getLayoutInflater().inflate(R.layout.msg_hello, null);
				} else {
					convertView = activity.getLayoutInflater().inflate(R.layout.msg_hello_my, null);
					assert convertView != null;
					vHolder.failView = convertView.findViewById(R.id.messages_item_fail);
				}
				assert convertView != null;
				vHolder.faceView = (ImageView) convertView.findViewById(R.id.messages_item_face);
				vHolder.contentLabel = (TextView) convertView.findViewById(R.id.messages_item_content);
			} else if (showType == ShowType.file_pic || showType == ShowType.file_pic_my) {

				if (showType == ShowType.file_pic) {// 接受的图片
					convertView = activity.getLayoutInflater().inflate(R.layout.msg_file_pic, null);
					vHolder.nickNameLabel = (TextView) convertView.findViewById(R.id.message_item_nickname);
				} else {
					convertView = activity.getLayoutInflater().inflate(R.layout.msg_file_pic_my, null);
					assert convertView != null;
					vHolder.failView = convertView.findViewById(R.id.messages_item_fail);
				}
				assert convertView != null;
				vHolder.faceView = (ImageView) convertView.findViewById(R.id.messages_item_face);
				vHolder.contentImageView = (ImageView) convertView.findViewById(R.id.messages_imageView);
			} else if (showType == ShowType.gps || showType == ShowType.gps_my) {

				if (showType == ShowType.gps) {
					convertView = activity.getLayoutInflater().inflate(R.layout.msg_gps, null);
				} else {
					convertView = activity.getLayoutInflater().inflate(R.layout.msg_gps_my, null);
					assert convertView != null;
					vHolder.failView = convertView.findViewById(R.id.messages_item_fail);
				}

				assert convertView != null;
				vHolder.faceView = (ImageView) convertView.findViewById(R.id.messages_item_face);
				vHolder.contentLabel = (TextView) convertView.findViewById(R.id.messages_item_content);

			} else if (showType == ShowType.file_au || showType == ShowType.file_au_my) {
				if (showType == ShowType.file_au) {// 接受的音频
					convertView = activity.getLayoutInflater().inflate(R.layout.msg_audio, null);
					assert convertView != null;
					vHolder.audioReadingView = (ImageView) convertView.findViewById(R.id.msg_audio_reading);
					vHolder.nickNameLabel = (TextView) convertView.findViewById(R.id.message_item_nickname);
				} else {
					convertView = activity.getLayoutInflater().inflate(R.layout.msg_audio_my, null);
					assert convertView != null;
					vHolder.failView = convertView.findViewById(R.id.messages_item_fail);
				}
				vHolder.audioView = (TextView) convertView.findViewById(R.id.msg_audio);
				vHolder.faceView = (ImageView) convertView.findViewById(R.id.messages_item_face);
				vHolder.contentLabel = (TextView) convertView.findViewById(R.id.messages_item_content);
				// The audio bubble is made long-clickable so a long press can reach it, while the
				// click listener is set at bind time.
				vHolder.audioView.setLongClickable(true);

			} else if (showType == ShowType.file_av || showType == ShowType.file_av_my) {

				if (showType == ShowType.file_av) {// 接受的视频
					convertView = activity.getLayoutInflater().inflate(R.layout.msg_video, null);
					assert convertView != null;
					vHolder.nickNameLabel = (TextView) convertView.findViewById(R.id.message_item_nickname);
				} else {
					convertView = activity.getLayoutInflater().inflate(R.layout.msg_video_my, null);
					assert convertView != null;
					vHolder.failView = convertView.findViewById(R.id.messages_item_fail);
				}
				vHolder.videoThumb = (ImageView) convertView.findViewById(R.id.msg_video_thumb);
				vHolder.faceView = (ImageView) convertView.findViewById(R.id.messages_item_face);
				vHolder.contentLabel = (TextView) convertView.findViewById(R.id.messages_item_content);
			}
			assert convertView != null;
			// The holder is kept on the row view so later calls for a recycled view can skip every
			// findViewById lookup.
			convertView.setTag(vHolder);
		} else {
			// Reuse path: only the views found when this row type was first inflated are available
			// here.
			vHolder = (ViewHolder) convertView.getTag();
		}

		// Bind phase: every branch must set or clear each view it owns, since a recycled row still
		// shows the previous message's values.
		if (showType == ShowType.time) {
			vHolder.timeLabel.setText(MessagesHelper.getUserMessagesListTime(message.time));
		} else if (showType == ShowType.normal || showType == ShowType.normal_my) {
			if (showType == ShowType.normal_my) {
				vHolder.failView.setVisibility(message.isFailure ? View.VISIBLE : View.GONE);
				MessagesHelper.setEmojiTextView(activity, vHolder.contentLabel, message.content);

			} else if ("bfd".equals(message.type) || "jin".equals(message.type)) {
				vHolder.inviteView.setVisibility(View.VISIBLE);
				vHolder.inviteView.setLongClickable(true);
				vHolder.contentLabel.setText("");
				JSONObject json = null;
				try {
					json = new JSONObject(message.content);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				vHolder.contentLabel.setText("邀请你成为好友");

				// A missing status falls back to an empty string, which matches none of the cases
				// below and leaves the buttons as they were.
				String status = json.optString("status", "");
				// Status 0 means unanswered: both buttons show and carry the row position in their
				// tags, which inviteListener parses back to find the message.
				if (status.equals("0")) {
					vHolder.inviteAgreeView.setTag(position);
					vHolder.inviteIgnoreView.setTag(position);
					vHolder.inviteAgreeView.setOnClickListener(inviteListener);
					vHolder.inviteIgnoreView.setOnClickListener(inviteListener);
					vHolder.inviteAgreeView.setVisibility(View.VISIBLE);
					vHolder.inviteIgnoreView.setVisibility(View.VISIBLE);
					vHolder.inviteValidView.setVisibility(View.GONE);
				} else if (status.equals("1") || status.equals("2")) {
					vHolder.inviteAgreeView.setVisibility(View.GONE);
					vHolder.inviteIgnoreView.setVisibility(View.GONE);
					vHolder.inviteValidView.setVisibility(View.VISIBLE);
					vHolder.inviteValidView.setText(status.equals("1") ? "已通过验证" : "已忽略");
				}
			} else {
				// Plain received messages hide the invite panel that a recycled invite row may
				// still show.
				vHolder.inviteView.setVisibility(View.GONE);
				MessagesHelper.setEmojiTextView(activity, vHolder.contentLabel, message.content);

			}
			setFaceView(message, vHolder.faceView);
			setNicknNameView(message, vHolder.nickNameLabel);
		} else if (showType == ShowType.text_tip) {
			vHolder.contentLabel.setText(message.content);
		} else if (showType == ShowType.news) {
			// Content that is not a JSON array is treated as an empty array, so all four slots are
			// blanked.
			JSONArray jarray;
			try {
				jarray = new JSONArray(message.content);
			} catch (Exception e) {
				jarray = new JSONArray();
				e.printStackTrace();
			}
			int len = jarray.length();
			// All four slots are always bound; for example an array of two items fills slots 0 and
			// 1 and gives slots 2 and 3 empty image, title and URL.
			for (int i = 0; i < 4; i++) {
				String pic = "";
				String title = "";
				String url = "";

				// A slot whose entry is not an object keeps the empty strings set above.
				if (len > i) {
					try {
						JSONObject json = jarray.getJSONObject(i);
						pic = json.optString("pic", "");
						title = json.optString("title", "");
						url = json.optString("url", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				ImageLoader.getInstance().displayImage(pic, vHolder.imageViews[i]);
				vHolder.textViews[i].setText(title);

				// The click target is the slot's parent view, and its tag holds the URL that
				// newsListener opens.
				View parentView = (View) vHolder.imageViews[i].getParent();
				assert parentView != null;
				parentView.setClickable(true);
				parentView.setTag(url);
				parentView.setOnClickListener(newsListener);
			}
		} else if (showType == ShowType.red || showType == ShowType.red_my) {
			// Unparsable red packet content becomes an empty object, so the label shows an empty
			// string.
			JSONObject json;
			try {
				json = new JSONObject(message.content);
			} catch (Exception e) {
				json = new JSONObject();
				e.printStackTrace();
			}
			// Only the redContent field is shown; other fields of the red packet JSON are not read
			// here.
			String redContent = json.optString("redContent", "");
			vHolder.contentLabel.setText(redContent);
			setNicknNameView(message, vHolder.nickNameLabel);
			setFaceView(message, vHolder.faceView);
		} else if (showType == ShowType.comment) {
			// Comment content holds the original text under content and the commented item under
			// alb, whose content and imgUrl fill the comment text and the picture.
			try {
				JSONObject json = new JSONObject(message.content);
				String orgContent = json.optString("content", "");
				vHolder.contentLabel.setText(orgContent);
				JSONObject commentJson = json.optJSONObject("alb");
				MessagesHelper.setEmojiTextView(activity, vHolder.commentLabel,
						commentJson.optString("content", ""));
				// The picture is shown with rounded corners of the message_face_corner2 dimension.
				int cornerSize = activity.getResources().getDimensionPixelSize(R.dimen.message_face_corner2);
				ImageLoader.getInstance().displayImage(commentJson.optString("imgUrl", ""),
						vHolder.contentImageView,
						new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().displayer(
								new RoundedBitmapDisplayer(cornerSize)).build());
			} catch (JSONException e) {
				// On bad JSON the comment text and picture are cleared so a recycled row does not
				// keep another message's data.
				vHolder.commentLabel.setText("");
				vHolder.contentImageView.setImageBitmap(null);
				e.printStackTrace();
			}
			setFaceView(message, vHolder.faceView);
		} else if (showType == ShowType.hello || showType == ShowType.hello_my) {
			// The drawable stays null when the greeting is unknown, which also removes any icon
			// left from a recycled row.
			Drawable hDrawale = null;
			// The message content is a key into the greetings table; the looked-up array holds a
			// drawable resource id as text at index 0 and the label at index 1.
			String[] dz = IConstants.GREETINGS.get(message.content);
			if (dz != null) {
				hDrawale = activity.getResources().getDrawable(Integer.valueOf(dz[0]));
				vHolder.contentLabel.setText(dz[1]);
			} else {
				vHolder.contentLabel.setText("");
			}
			// Sent greetings put the icon on the right of the text and received ones on the left.
			if (showType == ShowType.hello_my) {
				vHolder.failView.setVisibility(message.isFailure ? View.VISIBLE : View.GONE);
				vHolder.contentLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, hDrawale, null);
			} else {
				vHolder.contentLabel.setCompoundDrawablesWithIntrinsicBounds(hDrawale, null, null, null);
			}
			setFaceView(message, vHolder.faceView);
			setNicknNameView(message, vHolder.nickNameLabel);
		} else if (showType == ShowType.file_pic || showType == ShowType.file_pic_my) {
			// Picture content is JSON whose url field is given to the image loader.
			try {
				JSONObject json = new JSONObject(message.content);
				String url = json.optString("url");
				if (showType == ShowType.file_pic_my) {
					vHolder.failView.setVisibility(message.isFailure ? View.VISIBLE : View.GONE);
				} else {
					setNicknNameView(message, vHolder.nickNameLabel);
				}

				setNicknNameView(message, vHolder.nickNameLabel);

				// resetViewBeforeLoading clears the recycled picture while the new one loads, and
				// disc and memory caching avoid reloading it on every scroll.
				DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true)
						.cacheInMemory(true).resetViewBeforeLoading(true).build();
				ImageLoader.getInstance().displayImage(url, vHolder.contentImageView, options,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								// Once loaded, the shown bitmap is replaced by a rounded copy
								// using the message_face_corner2 radius; zero-sized bitmaps are
								// left as they are.
								ImageView imageView = (ImageView) view;
								BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();
								assert bd != null;
								Bitmap bm = bd.getBitmap();
								if (bm.getWidth() > 0 && bm.getHeight() > 0) {
									int cornerSize = activity.getResources().getDimensionPixelSize(
											R.dimen.message_face_corner2);
									imageView.setImageBitmap(MessagesHelper.toRoundCorner(bm, cornerSize));
								}
							}
						});

			} catch (Exception e) {
				e.printStackTrace();
			}

			setFaceView(message, vHolder.faceView);
		} else if (showType == ShowType.gps || showType == ShowType.gps_my) {
			try {
				if (showType == ShowType.gps_my) {
					vHolder.failView.setVisibility(message.isFailure ? View.VISIBLE : View.GONE);
				}
				JSONObject json = new JSONObject(message.content);
				vHolder.contentLabel.setText(json.optString("content", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}

			setFaceView(message, vHolder.faceView);

		} else if (showType == ShowType.file_au || showType == ShowType.file_au_my) {
			// Voice content is JSON; a non-empty time field means the local file is ready, and an
			// empty one means it still has to be fetched.
			try {
				JSONObject json = new JSONObject(message.content);
				if (showType == ShowType.file_au_my) {
					vHolder.failView.setVisibility(message.isFailure ? View.VISIBLE : View.GONE);
				} else {
					// The unread dot shows on received voice notes until their isReaded flag is
					// true, which playMessageAudio sets on first play.
					vHolder.audioReadingView.setVisibility(json.optBoolean("isReaded", false) ? View.INVISIBLE : View.VISIBLE);
					setNicknNameView(message, vHolder.nickNameLabel);
				}

				// Screen density turns the dp width computed below into pixels.
				Resources resources = activity.getResources();
				DisplayMetrics metrics = resources.getDisplayMetrics();
				float density = metrics.density;

				// The click listener and the message tag are set on every bind, so the bubble
				// always plays the message this row now shows.
				String time = json.optString("time");
				vHolder.audioView.setClickable(true);
				vHolder.audioView.setOnClickListener(audioListener);
				vHolder.audioView.setTag(message);
				setNicknNameView(message, vHolder.nickNameLabel);
				if (!TextUtils.isEmpty(time)) {
					// The bubble width grows at 6dp per second, clamped between 60 and 200; for
					// example 5 seconds gives 60, 20 seconds gives 120, and 40 seconds gives 200,
					// which at density 2 is 400 pixels.
					int length = Math.min(200, Math.max(60, Integer.valueOf(time) * 6));
					vHolder.audioView.getLayoutParams().width = (int) (length * density);
					vHolder.contentLabel.setText(time + "″");
					vHolder.audioView.setSelected(message.isPlaying);

					// While a message is playing, its bubble is selected, and the animation of the
					// selected state's drawable is started so it keeps running after a rebind.
					if (vHolder.audioView.isSelected()) {
						StateListDrawable drawable;
						// Sent bubbles carry the drawable on the right, index 2 of the compound
						// drawables, and received ones on the left, index 0.
						if (message.isSender) {
							drawable = (StateListDrawable) vHolder.audioView.getCompoundDrawables()[2];
						} else {
							drawable = (StateListDrawable) vHolder.audioView.getCompoundDrawables()[0];
						}
						((AnimationDrawable) drawable.getCurrent()).start();
					}

				} else {
					// Without a time the bubble gets the 60dp minimum width, is deselected and
					// shows no duration until the download below completes.
					vHolder.audioView.getLayoutParams().width = (int) (60 * density);
					vHolder.audioView.setSelected(false);
					vHolder.contentLabel.setText("");
					// The remote url is captured before the thread starts; the download runs off
					// the UI thread and only reports back through the handler.
					final String url = json.optString("url");
					// 以下代码需要在后台线程中执行
					new Thread(new Runnable() {
						// HttpGet.get is given the url and the amr extension and returns a local
						// path; an empty result sends nothing, so the row stays without a time.
						public void run() {
							String amrFile = HttpGet.get(url, "amr", activity);
							if (!TextUtils.isEmpty(amrFile)) {
								android.os.Message msg = new android.os.Message();
								Bundle bundle = new Bundle();
								bundle.putString("file", amrFile);
								bundle.putInt("msgId", message.id);
								bundle.putString("content", message.content);
								bundle.putString("type", "au");
								msg.setData(bundle);
								// The bundle carries the file path, message id, original content
								// and a type tag of au so the handler can finish the message.
								handler.sendMessage(msg);
							}
						}
					}).start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			setFaceView(message, vHolder.faceView);
		} else if (showType == ShowType.file_av || showType == ShowType.file_av_my) {
			// Video content follows the same scheme as voice: a time field marks a processed local
			// file and an empty one starts a download.
			try {
				JSONObject json = new JSONObject(message.content);
				if (showType == ShowType.file_av_my) {
					vHolder.failView.setVisibility(message.isFailure ? View.VISIBLE : View.GONE);
				} else {
					setNicknNameView(message, vHolder.nickNameLabel);
				}

				String time = json.optString("time");
				// The thumbnail is read from the JSON as an encoded image string and decoded; a
				// null result clears the view.
				if (!TextUtils.isEmpty(time)) {
					vHolder.contentLabel.setText(time + "″");
					int cornerSize = activity.getResources().getDimensionPixelSize(
							R.dimen.message_face_corner2);
					Bitmap bitmap = MessagesHelper.decodedImage(json.optString("thumbnail", ""));
					if (bitmap != null) {
						vHolder.videoThumb.setImageBitmap(MessagesHelper.toRoundCorner(bitmap, cornerSize));
					} else {
						vHolder.videoThumb.setImageBitmap(null);
					}
				} else {
					// Until the video is fetched the row shows no duration and no thumbnail.
					vHolder.contentLabel.setText("");
					vHolder.videoThumb.setImageBitmap(null);
					final String url = json.optString("url");
					// 以下代码需要在后台线程中执行
					new Thread(new Runnable() {
						// Same download pattern as for audio, but with the mp4 extension and the
						// av type tag, which makes the handler also read the duration and make a
						// thumbnail.
						public void run() {
							String videoFile = HttpGet.get(url, "mp4", activity);
							if (!TextUtils.isEmpty(videoFile)) {
								android.os.Message msg = new android.os.Message();
								Bundle bundle = new Bundle();
								bundle.putString("file", videoFile);
								bundle.putInt("msgId", message.id);
								bundle.putString("content", message.content);
								bundle.putString("type", "av");
								msg.setData(bundle);
								handler.sendMessage(msg);
							}
						}
					}).start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			setFaceView(message, vHolder.faceView);
		}
		// Only sent layouts have a fail marker; tapping it opens the resend dialog for the message
		// kept in its tag.
		if (vHolder.failView != null) {
			vHolder.failView.setTag(message);
			vHolder.failView.setOnClickListener(failListener);
		}
		// The content view also keeps the message in its tag for any handler that later reads it.
		if (vHolder.contentLabel != null) {
			vHolder.contentLabel.setTag(message);
		}
		return convertView;
	}

	/**
	 * Handles both invite buttons; the row position is read from the tag set in getView, and the
	 * button id decides the answer.
	 */
	OnClickListener inviteListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			// The tag is an Integer, converted through its string form back to an int.
			int pos = Integer.valueOf(String.valueOf(view.getTag()));
			String st = "";
			// Agree sends status 1; ignore sends 0 to the server, while the stored content is
			// marked 2 as shown in getView.
			if (id == R.id.inviteAgreeView) {
				st = "1";
			} else if (id == R.id.inviteIgnoreView) {
				st = "0";
			}
			String userId = "";
			// The message is fetched from dataSource by the tagged position, so the list must not
			// have changed since the row was bound.
			final UserMessage message = dataSource.get(pos);
			final JSONObject jsonObject;
			JSONObject json = null;
			try {
				json = new JSONObject();
				userId = message.user.uid;
				// This JSON becomes the new stored content, carrying the status shown by getView
				// and the isFriends flag passed on to storage and the screen.
				if (st.equals("1")) {
					json.put("status", "1");
					json.put("isFriends", true);
				} else {
					json.put("status", "2");
					json.put("isFriends", false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonObject = json;
			// Only bfd invites send a verifyFamily request, with fromId, status and userId
			// parameters.
			if ("bfd".equals(message.type)) {
				HttpClientManager.postRequest(activity, "verifyFamily", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
					@Override
					protected void handleMessage(HttpHandlerMessageBaseEntity data) {
						// The result code selects the outcome; 30006 runs the update path, 30005
						// shows the message and calls checkLogout, and any other code only shows
						// the message.
						switch (data.getResultCode()) {
						// The new content is first stored, then copied into the in-memory message,
						// so the notifyDataSetChanged below redraws the row without the buttons.
						case 30006:
							assert jsonObject != null;
							String content = jsonObject.toString();
							XHelperService.getSHelper().updateMessageContent(message.id, content, jsonObject.optBoolean("isFriends"));
							message.content = content;

							notifyDataSetChanged();

							// The screen is told the new friend state, and a broadcast tells other
							// receivers that group messages changed.
							activity.updateGroup(jsonObject.optBoolean("isFriends"));

							Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
							activity.sendBroadcast(intent);

							// 发送消息给客人
							CustomApplication mApplication = (CustomApplication) activity.getApplication();
							UserEntity selfInfo = mApplication.user;
							// A chat message is sent to the inviter's address on behalf of the
							// current user, with a subject of type yfm built from the signed-in
							// user's profile.
							Message llmessage = new Message(MessagesHelper.getAddress(message.name),
									org.jivesoftware.smack.packet.Message.Type.chat);
							llmessage.setBody("我俩现在是好友了，现在开始聊聊天吧！");
							MessageUser user = new MessageUser();
							user.uid = selfInfo.uid;
							user.face = selfInfo.face;
							user.name = selfInfo.username;
							MessageSubject subject = new MessageSubject();
							subject.uid = selfInfo.uid;
							subject.nick = selfInfo.nickname;
							subject.face = selfInfo.smallFace;
							subject.type = "yfm";
							XHelperService.xHelper.sendChatBySystem(llmessage, subject, user);
							break;
						case 30005:
							MessageDialog.show(activity, data.getResultMsg());
							MessagesHelper.checkLogout(activity, "000001");
							break;
						default:
							MessageDialog.show(activity, data.getResultMsg());
						}
					}
				}, new String[] { "fromId", userId, "status", st, "userId", RoomChatAdapter.this.userId });
			}
		}
	};

	/**
	 * Opens the news page whose URL was stored in the tapped slot's tag.
	 */
	OnClickListener newsListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(activity, NewsWebActivity.class);
			intent.putExtra("EXTRA_MESSAGE_URL", (String) view.getTag());
			activity.startActivity(intent);
		}
	};

	/**
	 * The bubble's tag holds the UserMessage bound in getView, so a tap toggles playback of that
	 * message.
	 */
	OnClickListener audioListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			UserMessage message = (UserMessage) v.getTag();
			playMessageAudio(message);

		}
	};

	/**
	 * Opens the profile screen; the user in the tag is copied into a UserEntity passed as
	 * CLICKED_USER.
	 */
	OnClickListener faceListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, PersonalProfileActivity.class);
			MessageUser user = (MessageUser) v.getTag();
			// With no user in the tag, as for sent messages whose face view never got one, the
			// profile screen starts without these extras.
			if (user != null) {
				intent.putExtra("uid", user.uid);
				intent.putExtra("tel_number", user.name);
				UserEntity userEntity = new UserEntity();
				userEntity.uid = user.uid;
				userEntity.nickname = user.nickname;
				userEntity.markName = user.note;
				userEntity.username = user.name;
				userEntity.smallFace = user.face;
				intent.putExtra("CLICKED_USER", userEntity);
			}
			activity.startActivity(intent);
		}
	};

	OnLongClickListener facelongListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			MessageUser user = (MessageUser) v.getTag();
			if (user != null) {
				// The input text is replaced, not appended to, so any draft in the box is lost.
				activity.messageInput.editText.setText("@" + user.nickname + " ");
			}
			// Returning true consumes the long press so no click follows it.
			return true;
		}
	};

	/**
	 * Shows a yes or no dialog and, on yes, resends the message from the fail marker's tag using
	 * the screen's group and user.
	 */
	OnClickListener failListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final UserMessage message = (UserMessage) v.getTag();
			final MessageGroup group = activity.group;
			final MessageUser user = activity.user;
			new AlertDialog.Builder(activity)
					.setTitle("提示")
					.setMessage("是否重发该消息?")
					.setPositiveButton("是", new android.content.DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int which) {
							dialog.dismiss();
							try {
								CustomApplication mApplication = (CustomApplication) activity.getApplication();
								UserEntity selfInfo = mApplication.user;
								MessageSubject subject = MessageSubject.fromUserEntity(selfInfo);

								// Text, greeting and location messages are rebuilt as XMPP
								// packets; file messages go back through MessagesHelper.sendFile.
								if ("nml".equals(message.type) || "hello".equals(message.type) || "gps".equals(message.type)) {
									Message llmessage = null;
									// A chat group is sent to the peer's address as a chat packet;
									// a group room is sent as groupchat and its nick and face are
									// added to the subject.
									if ("chat".equals(group.type)) {
										llmessage = new Message(MessagesHelper.getAddress(group.name),
												org.jivesoftware.smack.packet.Message.Type.chat);
									} else if ("group".equals(group.type)) {
										llmessage = new Message(MessagesHelper.getGroupAddress(group.name),
												org.jivesoftware.smack.packet.Message.Type.groupchat);
										subject.groupNick = group.roomNick;
										subject.groupFace = group.face;
									}

									// If the group type is neither chat nor group, no packet is
									// built and nothing is sent.
									if (llmessage != null) {
										subject.type = message.type;
										// For locations the body is only the text, and the gps
										// object and message id are merged into the subject JSON;
										// other types send the stored content as the body with the
										// id in the subject.
										if ("gps".equals(message.type)) {
											JSONObject json = new JSONObject(message.content);
											JSONObject gpsJson = json.optJSONObject("gps");
											String contentString = json.optString("content", "");
											JSONObject jsonObject = new JSONObject(subject.toJson());
											jsonObject.put("gps", gpsJson);
											jsonObject.put("msgId", message.id);
											llmessage.setSubject(jsonObject.toString());
											llmessage.setBody(contentString);
										} else {
											llmessage.setBody(message.content);
											subject.msgId = message.id;
											llmessage.setSubject(subject.toJson());
										}
										// The current time in milliseconds is used as the packet
										// id.
										llmessage.setPacketID(String.valueOf(System.currentTimeMillis()));
										XHelperService.xHelper.getConnection().sendPacket(llmessage);
										// The failure flag is cleared right after sendPacket
										// returns; any exception before it skips this and only
										// prints the trace.
										XHelperService.xHelper.updateMessageFail(message.id, false);
									}
								} else if ("fil".equals(message.type)) {// 语音、图片、视频

									// File content carries ext, which picks the kind: pic, aud or
									// mov, each passed with the existing message id.
									JSONObject json = new JSONObject(message.content);
									String url = json.optString("url", "");

									String ext = json.optString("ext", "");
									String time = json.optString("time", "");
									String thumbnail = json.optString("thumbnail", "");

									if ("pic".equals(ext)) {
										MessagesHelper.sendFile(activity, group, user, url.replaceAll("file://", ""),
												"pic", null, null, message.id);
									} else if ("aud".equals(ext)) {
										MessagesHelper.sendFile(activity, group, user, url, "aud", time, null,
												message.id);
									} else if ("mov".equals(ext)) {
										MessagesHelper.sendFile(activity, group, user, url, "mov", time, thumbnail,
												message.id);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}).setNegativeButton("否", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	};

	/**
	 * Shows the sender's nickname or clears the label; layouts without a nickname label pass null
	 * and are skipped.
	 */
	private void setNicknNameView(UserMessage message, TextView nickNameView) {
		if (nickNameView != null) {
			String nickname = message.user.nickname;
			if (TextUtils.isEmpty(nickname)) {
				nickNameView.setText("");
			} else {
				nickNameView.setText(nickname);
			}
		}
	}

	/**
	 * Loads the avatar, wires the profile and mention listeners, and rounds the avatar's corners.
	 */
	private void setFaceView(final UserMessage message, final ImageView faceView) {
		if (faceView != null) {
			String face = message.getFace(activity);
			// With no face the default avatar resource is shown.
			if (TextUtils.isEmpty(face)) {
				faceView.setImageResource(R.drawable.zcdl_queshengtouxiang);
			} else {
				// The face value is turned into a URL by Constants.getUserPhoto_xx; whether
				// loading succeeds or fails, the drawable then shown is rounded again.
				ImageLoader.getInstance().displayImage(Constants.getUserPhoto_xx(face),
						faceView, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String arg0, View arg1) {
							}

							@Override
							public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
								setFaceCorner(faceView);
							}

							@Override
							public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
								setFaceCorner(faceView);
							}

							@Override
							public void onLoadingCancelled(String arg0, View arg1) {
							}
						});
			}
			// The user is put in the tag only for received messages, and faceListener and
			// facelongListener read it back.
			if (!message.isSender) {
				faceView.setTag(message.user);
			}
			// Messages of type sys get no avatar listeners.
			if (!"sys".equals(message.type)) {
				faceView.setOnClickListener(faceListener);
				faceView.setOnLongClickListener(facelongListener);
			}
			// The drawable current at this moment is rounded straight away, before any load above
			// finishes.
			setFaceCorner(faceView);
		}
	}

	/**
	 * Replaces the view's current bitmap with a copy rounded at the message_face_corner1 radius;
	 * the view must hold a BitmapDrawable, since it is cast to one.
	 */
	private void setFaceCorner(ImageView faceView) {
		BitmapDrawable bd = (BitmapDrawable) faceView.getDrawable();
		assert bd != null;
		Bitmap bm = bd.getBitmap();
		int cornerSize = activity.getResources().getDimensionPixelSize(R.dimen.message_face_corner1);
		faceView.setImageBitmap(RoundedBitmapDisplayer.roundCorners(bm, faceView, cornerSize));
	}

	/**
	 * Cached child views of one row; each layout fills only some of these fields and leaves the
	 * rest null.
	 */
	class ViewHolder {
		TextView nickNameLabel;
		ImageView videoThumb;
		View failView;
		TextView timeLabel;
		TextView contentLabel;
		TextView commentLabel;
		ImageView faceView;
		ImageView contentImageView;
		ImageView[] imageViews;
		TextView[] textViews;
		TextView audioView;
		ImageView audioReadingView;
		View inviteView;
		View inviteAgreeView;
		View inviteIgnoreView;
		Button inviteValidView;
	}

	/**
	 * One view type per ShowType value, so the list recycles a row only into a row of the same
	 * layout.
	 */
	@Override
	public int getItemViewType(int position) {
		UserMessage message = dataSource.get(position);
		return message.showType.ordinal();
	}

	/**
	 * Must equal the number of distinct values getItemViewType can return, which is every ShowType
	 * ordinal.
	 */
	@Override
	public int getViewTypeCount() {
		return UserMessage.ShowType.values().length;
	}

	/**
	 * Created with no looper given, the handler runs on the looper of the thread that builds the
	 * adapter, where it finishes downloads posted by the background threads.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				Bundle bundle = msg.getData();
				assert bundle != null;
				String type = bundle.getString("type");
				String audioFile = bundle.getString("file");
				int msgId = bundle.getInt("msgId");
				String content = bundle.getString("content");
				JSONObject json = new JSONObject(content);
				// For audio the duration comes from the AMR file, in milliseconds, and is stored
				// in whole seconds, so 7350 ms becomes "7".
				if ("au".equals(type)) {
					File file = new File(audioFile);
					long time = MessagesHelper.getAmrDuration(file);
					json.put("url", audioFile);
					// Writing url and time makes getView treat the message as ready on its next
					// bind; the broadcast carries the id, group name and update flag.
					json.put("time", String.valueOf(time / 1000));
					XHelperService.getSHelper().updateMessageContent(msgId, json.toString(), null);
					Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
					intent.putExtra("EXTRA_MESSAGE_ID", msgId);
					intent.putExtra("EXTRA_MESSAGE_GROUP_NAME", activity.group.name);
					intent.putExtra("EXTRA_MESSAGE_UPDATE", true);
					activity.sendBroadcast(intent);
				} else if ("av".equals(type)) {
					// For video the duration is read by preparing a MediaPlayer on the local file.
					MediaPlayer mediaPlayer = new MediaPlayer();
					int duration;
					try {
						mediaPlayer.setDataSource(audioFile);
						mediaPlayer.prepare();
						duration = mediaPlayer.getDuration();
					} finally {
						// The player is released even when setDataSource or prepare throws, and
						// that exception then skips the rest of this branch.
						mediaPlayer.release();
					}
					// A micro thumbnail is encoded to a string for the JSON and the bitmap is
					// recycled once encoded.
					Bitmap fileThumbnail = ThumbnailUtils.createVideoThumbnail(audioFile, MediaStore.Video.Thumbnails.MICRO_KIND);
					String img = MessagesHelper.encodeImage(fileThumbnail);
					fileThumbnail.recycle();
					json.put("url", audioFile);
					// Duration is stored in whole seconds, like the audio case, together with the
					// local path and the thumbnail.
					json.put("time", String.valueOf(duration / 1000));
					json.put("thumbnail", img);
					XHelperService.getSHelper().updateMessageContent(msgId, json.toString(), null);
					Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
					intent.putExtra("EXTRA_MESSAGE_ID", msgId);
					intent.putExtra("EXTRA_MESSAGE_GROUP_NAME", activity.group.name);
					intent.putExtra("EXTRA_MESSAGE_UPDATE", true);
					activity.sendBroadcast(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Toggles playback of one voice note; the UI follows message.isPlaying through
	 * notifyDataSetChanged, which getView uses to select and animate the bubble.
	 */
	private void playMessageAudio(final UserMessage message) {
		try {
			// A second tap on the playing message stops audio and clears its flag.
			if (message.isPlaying) {
				MessagesHelper.stopAudio();
				message.isPlaying = false;
				notifyDataSetChanged();
			} else {
				JSONObject json = new JSONObject(message.content);
				String url = json.optString("url", "");
				String time = json.optString("time", "");
				// Only a message with a time has a local file to play; otherwise a toast asks the
				// user to wait for the download.
				if (!TextUtils.isEmpty(time)) {
					MessagesHelper.playAudio(new File(url), new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mMediaPlayer) {
							message.isPlaying = true;
							notifyDataSetChanged();

							// When prepared, the saved speaker preference, true by default, picks
							// the output: false routes sound to the earpiece by turning the
							// speakerphone off, using the voice call stream and in-call mode.
							AudioManager audioManager = (AudioManager) activity
									.getSystemService(Context.AUDIO_SERVICE);
							if (audioManager != null) {
								SharedPreferences sp = activity.getSharedPreferences(
										"msg",
										Context.MODE_PRIVATE);
								boolean speaker = sp.getBoolean("speaker", true);
								// In-call mode set here is reset to normal by the completion and
								// error listeners below.
								if (!speaker) {
									audioManager.setSpeakerphoneOn(false);
									activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
									audioManager.setMode(AudioManager.MODE_IN_CALL);
								} else {
									audioManager.setMode(AudioManager.MODE_NORMAL);
								}

							}
						}
					}, new MediaPlayer.OnCompletionListener() {
						// On completion the flag is cleared, the audio mode is reset and the list
						// is redrawn.
						@Override
						public void onCompletion(MediaPlayer mp) {
							message.isPlaying = false;
							AudioManager audioManager = (AudioManager) activity
									.getSystemService(Context.AUDIO_SERVICE);
							if (audioManager != null) {
								audioManager.setMode(AudioManager.MODE_NORMAL);
							}
							notifyDataSetChanged();

							// For a received note, the loop finds this message by id in dataSource
							// and plays the next received voice note after it, so unread notes
							// play one after another.
							if (!message.isSender) {
								boolean isFind = false;
								// A sent message's completion does not start another note.
								for (UserMessage m : dataSource) {
									if (isFind) {
										if (m.showType == ShowType.file_au) {
											playMessageAudio(m);
											break;
										}
									} else if (m.id == message.id) {
										isFind = true;
									}
								}
							}
						}
					}, new MediaPlayer.OnErrorListener() {
						// On error the state is reset as on completion, but no next note is
						// started.
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							message.isPlaying = false;
							AudioManager audioManager = (AudioManager) activity
									.getSystemService(Context.AUDIO_SERVICE);
							if (audioManager != null) {
								audioManager.setMode(AudioManager.MODE_NORMAL);
							}
							notifyDataSetChanged();
							return false;
						}
					});

					boolean isReaded = json.optBoolean("isReaded", false);
					if (!isReaded) {
						json.put("isReaded", true);
						XHelperService.getSHelper().updateMessageContent(message.id, json.toString(), null);
						Intent intent = new Intent("com.zalvavan.jiajiabang.message.groupReceive");
						intent.putExtra("EXTRA_MESSAGE_ID", message.id);
						intent.putExtra("EXTRA_MESSAGE_GROUP_NAME", activity.group.name);
						intent.putExtra("EXTRA_MESSAGE_UPDATE", true);
						activity.sendBroadcast(intent);
					}
				} else {
					notifyDataSetChanged();
					Toast.makeText(activity, "正在下载，请稍等!", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
