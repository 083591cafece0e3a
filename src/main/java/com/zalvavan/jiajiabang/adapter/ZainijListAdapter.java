/*
 * Renders each life-circle post in a list row and wires the row's taps. getView reuses row views
 * through a Holder cached in the view's tag. Each call fills the text, avatar and up to three
 * images, and builds a per-row list of image names that the photo viewer receives. Tapping the
 * like area posts a "priseLifeCircle" request and shows the adapter's single shared progress
 * dialog until the reply arrives. The like count is then raised in the entity. Taps elsewhere open
 * the profile, photo viewer or detail screens.
 */
package com.zalvavan.jiajiabang.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.archive.PersonalProfileActivity;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.bang.SearchImagesActivity;
import com.zalvavan.jiajiabang.entity.TalkInfoListEntity;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.myhome.Village;
import com.zalvavan.jiajiabang.talk.TalkinfoActivity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.views.CustomProgress;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.ArrayList;

/**
 * Rows are cast to TalkInfoListEntity, so every item in dataSource must be of that type even
 * though the adapter is declared over Object.
 */
public class ZainijListAdapter extends DataAdapter<Object> {
	protected static final String TAG = "TalkListAdapter";
	private String userid;
	private CustomProgress mCustomProgress;
	private Activity mContext;

	public ZainijListAdapter(Activity context, String userid) {
		super();
		this.mContext = context;
		this.userid = userid;
	}

	@Override
	public int getCount() {
		// A null dataSource is treated as an empty list rather than failing.
		return dataSource != null ? dataSource.size() : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final TalkInfoListEntity talk = (TalkInfoListEntity) dataSource
				.get(position);
		// Built anew on every call and filled below, in slot order, with only the non-empty image
		// names. For example, if slots 1 and 3 hold images, it is [name1, name3]. The click
		// listeners capture this list, so the viewer sees only this row's images.
		final ArrayList<String> iamgesList = new ArrayList<String>();
		Holder holder;
		// Views are inflated and looked up once per recycled row. Later calls reuse the Holder
		// stored in the tag, so every field below must be reset on each call to clear the previous
		// row's values.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.talk_list_item, null);
			holder = new Holder();
			holder.user_image = (ImageView) convertView
					.findViewById(R.id.user_image);
			holder.user_name = (TextView) convertView
					.findViewById(R.id.user_name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.hit_num = (TextView) convertView.findViewById(R.id.hit_num);
			holder.reply_num = (TextView) convertView.findViewById(R.id.reply);
			holder.message_info = (TextView) convertView
					.findViewById(R.id.message_info);
			holder.image_view1 = (ImageView) convertView
					.findViewById(R.id.image_view1);
			holder.image_view2 = (ImageView) convertView
					.findViewById(R.id.image_view2);
			holder.image_view3 = (ImageView) convertView
					.findViewById(R.id.image_view3);
			holder.dianzanLinearLayout = (LinearLayout) convertView
					.findViewById(R.id.dianzanLinearLayout);
			holder.replyLinearLayout = (LinearLayout) convertView
					.findViewById(R.id.replyLinearLayout);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Each image tap passes the whole row list plus the tapped name, so the viewer can start
		// at that image.
		holder.image_view1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				displayPhoto(iamgesList, talk.getImagename1());
			}
		});
		holder.image_view2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				displayPhoto(iamgesList, talk.getImagename2());
			}
		});
		holder.image_view3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				displayPhoto(iamgesList, talk.getImagename3());
			}
		});
		holder.user_image.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {//头像监听
				Intent intent = new Intent(mContext, PersonalProfileActivity.class);
				intent.putExtra("uid", String.valueOf(talk.getUserId()));
				intent.putExtra("tel_number", String.valueOf(talk.getPhone()));
				mContext.startActivity(intent);
			}
		});
		holder.dianzanLinearLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {//点赞监听
				// The count view is looked up inside the tapped like layout. Its tag, set further
				// down, identifies which entity the row currently shows.
				final TextView hit_num = (TextView) view.findViewById(R.id.hit_num);
				showProgress(R.string.dianzan_loading);
				String type = "0";
				// The server type code follows the current center: Family sends "3", Near "4",
				// City "5", and any other value keeps "0".
				switch (Constants.centerType) {
				case Family:
					type = "3";
					break;
				case Near:
					type = "4";
					break;
				case City:
					type = "5";
					break;
				default:
					break;
				}
				HttpClientManager
						.postRequest(
								mContext,
								"priseLifeCircle",
								new HttpClientHandler(
										new HttpHandlerMessageBaseEntity()) {
									@Override
									protected void handleMessage(
											HttpHandlerMessageBaseEntity message) {
										// The dialog is dismissed before the result is handled,
										// whatever the result code.
										closeProgress();
										switch (message.getResultCode()) {//点赞提示信息
										// 202 means success. The count is raised on the entity as
										// well as on screen, so a recycled row still shows the new
										// number. The entity's value must be numeric text, or
										// Integer.valueOf throws.
										case 202:
											int hitMum = Integer.valueOf(talk
													.getLikeNum()) + 1;
											talk.setLikeNum(hitMum + "");
											// The row may have been recycled for another post
											// while the request was in flight. Only a view still
											// tagged with this entity gets the new text.
											if (hit_num.getTag() == talk) {
												hit_num.setText(talk.getLikeNum());
											}
											MessageDialog.show(mContext,
													"点赞成功!");
											break;

										default:
											MessageDialog.show(mContext,
													message.getResultMsg());
											break;
										}
									}
								},
								"user_id",
								userid,
								"life_circle_id",
								talk.getLifeCircleId(),//id标识,用来区别哪一条信息
								"type",
								type);
			}
		});
		String talk_time = talk.getCreateTime();//发布时间
		holder.hit_num.setText(talk.getLikeNum());//点赞数量
		// Tagging the count view with its entity lets the like callback tell whether this view
		// still shows the same post.
		holder.hit_num.setTag(talk);
		holder.reply_num.setText(talk.getReplyCommentNumber());//评论数量
		holder.user_name.setText(talk.getNickname());
		holder.time.setText(talk_time);

		// Null or empty content hides the text view with GONE, so the row takes no space for it.
		// Otherwise a recycled row keeps the old visibility.
		if (talk.getContent() != null && !"".equals(talk.getContent())) {
			holder.message_info.setVisibility(View.VISIBLE);
			holder.message_info.setText(talk.getContent());
		} else {
			holder.message_info.setVisibility(View.GONE);
		}

		// Each image slot sets its visibility in both branches, so a recycled row never shows a
		// previous post's picture. Only non-empty names go into the viewer list.
		if (talk.getImagename1() != null && !"".equals(talk.getImagename1())) {
			holder.image_view1.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(
					Constants.getMessageImage(talk.getImagename1()),
					holder.image_view1);
			iamgesList.add(talk.getImagename1());
		} else {
			holder.image_view1.setVisibility(View.GONE);
		}

		if (talk.getImagename2() != null && !"".equals(talk.getImagename2())) {
			holder.image_view2.setVisibility(View.VISIBLE);
			iamgesList.add(talk.getImagename2());
			ImageLoader.getInstance().displayImage(
					Constants.getMessageImage(talk.getImagename2()),
					holder.image_view2);
		} else {
			holder.image_view2.setVisibility(View.GONE);
		}

		if (talk.getImagename3() != null && !"".equals(talk.getImagename3())) {
			holder.image_view3.setVisibility(View.VISIBLE);
			iamgesList.add(talk.getImagename3());
			ImageLoader.getInstance().displayImage(
					Constants.getMessageImage(talk.getImagename3()),
					holder.image_view3);
		} else {
			holder.image_view3.setVisibility(View.GONE);
		}

		// When the avatar finishes loading, it is cut to a round bitmap. Without a face name, the
		// default head drawable is decoded and shown instead.
		if (talk.getFace() != null && !"".equals(talk.getFace())) {
			ImageLoader.getInstance().displayImage(
					Constants.getUserPhoto_x(talk.getFace()),
					holder.user_image,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (loadedImage != null) {
								loadedImage = CuttingBitmap
										.toRoundBitmap(loadedImage);
								((ImageView) view)
										.setImageBitmap(loadedImage);
							}
						}
					});
		} else {
			Bitmap tempHeadBitmap = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.zcdl_queshengtouxiang);
			holder.user_image.setImageBitmap(tempHeadBitmap);
		}

		// The profile screen receives the id and phone as strings, plus a UserEntity built from
		// the post. The nickname serves as both nickname and mark name, and the face serves as
		// both face and small face.
		holder.user_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext,
						PersonalProfileActivity.class);
				intent.putExtra("uid", String.valueOf(talk.getUserId()));
				intent.putExtra("tel_number", String.valueOf(talk.getPhone()));
				UserEntity chatUserEntity = new UserEntity();
				chatUserEntity.face = talk.getFace();
				chatUserEntity.uid = talk.getUserId();
				chatUserEntity.nickname = talk.getNickname();
				chatUserEntity.markName = talk.getNickname();
				chatUserEntity.username = talk.getPhone();
				chatUserEntity.smallFace = talk.getFace();
				intent.putExtra("CLICKED_USER", chatUserEntity);
				mContext.startActivity(intent);
				// The static Village.isLoad flag is cleared after launching, as displayPhoto also
				// does.
				Village.isLoad = false;
			}
		});

		// Tapping anywhere else on the row opens the detail screen, with the whole entity and the
		// "famliy" flag passed as extras.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, TalkinfoActivity.class);//点击整条信息，到相关界面
				intent.putExtra("Flag", "famliy");
				intent.putExtra("talkentity", talk);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	class Holder {
		ImageView user_image;
		TextView user_name;
		TextView time;
		TextView hit_num;
		TextView reply_num;
		TextView message_info;
		ImageView image_view1;
		ImageView image_view2;
		ImageView image_view3;
		GridView images_GridView;
		LinearLayout dianzanLinearLayout;
		LinearLayout replyLinearLayout;
	}

	/**
	 * The list is passed under the key "iamgeList" and the tapped name under "imagePath". The
	 * receiving screen must read the same spellings.
	 */
	void displayPhoto(ArrayList<String> list, String url) {
		Intent intent = new Intent(mContext, SearchImagesActivity.class);
		intent.putExtra("iamgeList", list);
		intent.putExtra("imagePath", url);
		mContext.startActivity(intent);
		Village.isLoad = false;
	}

	/**
	 * When a dialog already exists, this overload does nothing and keeps the existing message.
	 */
	public void showProgress() {
		if (mCustomProgress == null) {
			mCustomProgress = CustomProgress.show(mContext, null, false, null);
		}
	}

	/**
	 * One dialog is shared by the whole adapter. If one is already open, only its message is
	 * replaced and it is shown again, so overlapping like requests share a single dialog.
	 */
	public void showProgress(String str) {
		if (mCustomProgress == null) {
			mCustomProgress = CustomProgress.show(mContext, str, false, null);
		} else {
			mCustomProgress.setMessage(str);
			mCustomProgress.show();
		}

	}

	public void showProgress(int resId) {
		String str = mContext.getString(resId);
		showProgress(str);
	}

	/**
	 * Nulling the field after dismissing makes the next showProgress create a fresh dialog, and
	 * makes repeated calls harmless.
	 */
	public void closeProgress() {
		if (mCustomProgress != null) {
			mCustomProgress.dismiss();
			mCustomProgress = null;
		}
	}
}
