/*
 * Shows one album, identified by the "gid" intent extra, as two fragments that share one frame and
 * are switched with hide/show transactions driven by a three-item bottom menu. When the activity
 * is created, a polling loop starts: it fetches the new-message count, passes it to both
 * fragments, and queues the next request 30 seconds after each reply. The settings screen (request
 * 1004) and the upload screen (request 1003) are started for a result. Change flags returned by
 * settings are accumulated across visits, and doBack hands them back to the calling list when the
 * user leaves.
 */
package com.zalvavan.jiajiabang.albums;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.models.AlbumsPicHomeTimeEntity;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.models.MsgNumEntity;

public class AlbumsPhotoListActivity extends ActionBarFragmentActivity implements View.OnClickListener {

	public HomeTimeFragment homeTimeFragment;
	public PhotoWallFragment photoWallFragment;
	/**
	 * True while the home-time fragment is the visible one; it is sent to the upload screen and
	 * decides how an upload result is merged into the fragments.
	 */
	private boolean bShowHomeTime;
	private int gid;
	/**
	 * Each flag can only be switched on by onActivityResult and is never reset, so if any one is
	 * true, doBack returns a result instead of finishing plainly.
	 */
	boolean bSetTop = false, bModifyName = false, bAddMember = false, bDeleteMember = false,
	bModifyCover = false;
	boolean bFromCreatedAlbumsList;
	/**
	 * Set in onDestroy; the network callback and the handler both read it so the polling loop
	 * stops once the screen is gone.
	 */
	private boolean bDestroyed;
	String newAlbumsName;
	int memberNum;
	
	// 获取最新消息数，每次请求结束后 30 秒再次请求
	Runnable newMsgNumRunnable = new Runnable() {
		@Override
		public void run() {
			CommunityHttpClient.newmesnum(AlbumsPhotoListActivity.this, gid,
					new CommunityHttpResponseHandler<MsgNumEntity>() {
						@Override
						public void onSuccess(MsgNumEntity response) {
							// A reply that arrives after destruction touches no fragment and sends
							// no message, so the loop ends here.
							if (bDestroyed)
								return;
							homeTimeFragment.updateNewMsgTip(response);
							photoWallFragment.updateNewMsgTip(response);
							newMsgNumHandler.sendEmptyMessage(0);
						}

						@Override
						public void onFailure(ErrorEntity errorInfo) {
							newMsgNumHandler.sendEmptyMessage(0);
						}
						
						@Override
						public void onFailure(Object errorInfo) {
							newMsgNumHandler.sendEmptyMessage(0);
						}
					});
		}
	};

	/**
	 * Created while the activity's fields are initialised, so it runs on the main thread's looper,
	 * where the fragments can be updated.
	 */
	Handler newMsgNumHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The delay is measured from the end of the previous request. For example, a reply at
			// t=5s schedules the next request at t=35s, so requests never overlap.
			if (!bDestroyed)
				newMsgNumHandler.postDelayed(newMsgNumRunnable, 30000);
		}

	};

	@Override
	protected void onDestroy() {
		bDestroyed = true;
		// Clears any queued runnable or message; a request already in flight can still return,
		// which is why the success callback also checks bDestroyed.
		newMsgNumHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_albums_list);
		Button leftBtn, rightBtn;
		TextView title;
		/*
		 * 开始初始化actionBar
		 */
		leftBtn = (Button) findViewById(R.id.actionbar_left);
		rightBtn = (Button) findViewById(R.id.actionbar_right);
		title = (TextView) findViewById(R.id.actionbar_title);

		leftBtn.setText(R.string.back);
		leftBtn.setOnClickListener(this);

		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText(R.string.settings);
		rightBtn.setOnClickListener(this);

		String albumsName = getIntent().getStringExtra("albums_name");
		if (!TextUtils.isEmpty(albumsName))
			title.setText(albumsName);

		// Defaults to 0 when the extra is missing, and that 0 is then used in every request and
		// result.
		gid = getIntent().getIntExtra("gid", 0);
		/*
		 * 初始化actionBar结束
		 */
		LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menu_layout);
		// 设置menuLayout的背景图片横向平铺
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.jxc_jiashiguangzhaopianqiangqiehuandilan);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
		// Only horizontal tiling is set, so the bar image repeats across the width of menuLayout.
		bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
		menuLayout.setBackgroundDrawable(bitmapDrawable);

		findViewById(R.id.photo_wall).setOnClickListener(this);
		findViewById(R.id.take_picture).setOnClickListener(this);
		RelativeLayout homeTime = (RelativeLayout) findViewById(R.id.home_time);
		homeTime.setSelected(true);
		homeTime.setOnClickListener(this);

		homeTimeFragment = new HomeTimeFragment();
		photoWallFragment = new PhotoWallFragment();
		// Both fragments are added once to the same container. Later switching only hides and
		// shows them, so each keeps its views and loaded data.
		getSupportFragmentManager().beginTransaction().add(R.id.albums_list_frame, homeTimeFragment)
				.add(R.id.albums_list_frame, photoWallFragment).commit();

		// The hide and show transactions are committed in this order, so the home-time fragment
		// ends up as the only visible one.
		hideAllFragment();
		getSupportFragmentManager().beginTransaction().show(homeTimeFragment).commit();
		bShowHomeTime = true;
		// The first poll runs right away; each later one runs 30 seconds after the previous reply.
		newMsgNumHandler.post(newMsgNumRunnable);

	}

	@Override
	public void onBackPressed() {
		doBack();
	}

	@Override
	public void onClick(View v) {
		int tag = v.getId();
		switch (tag) {
			case R.id.actionbar_left: {
				doBack();
			}
				break;
			case R.id.actionbar_right: {
				Intent it = new Intent(AlbumsPhotoListActivity.this, AlbumsDetailActivity.class);
				it.putExtra("gid", gid);
				// Request code 1004 routes the reply to the settings branch of onActivityResult.
				startActivityForResult(it, 1004);
			}
				break;
			case R.id.home_time:
				updateMenuState(R.id.home_time);
				break;
			case R.id.take_picture:
				updateMenuState(R.id.take_picture);
				// Take-picture marks itself as selected but does not switch fragments, so the
				// fragment that was showing stays visible and bShowHomeTime is unchanged.
				showPopupWindow();
				break;
			case R.id.photo_wall:
				updateMenuState(R.id.photo_wall);
				break;
			default:
				break;
		}
	}

	/**
	 * Sets the selected state of all three menu items. The fragment shown changes only for
	 * home_time and photo_wall.
	 */
	private void updateMenuState(int selectedId) {
		RelativeLayout homeTime = (RelativeLayout) findViewById(R.id.home_time);
		RelativeLayout takePicture = (RelativeLayout) findViewById(R.id.take_picture);
		RelativeLayout photoWall = (RelativeLayout) findViewById(R.id.photo_wall);

		if (selectedId == R.id.home_time) {
			homeTime.setSelected(true);
			takePicture.setSelected(false);
			photoWall.setSelected(false);

			hideAllFragment();
			getSupportFragmentManager().beginTransaction().show(homeTimeFragment).commit();
			bShowHomeTime = true;
		} else if (selectedId == R.id.photo_wall) {
			homeTime.setSelected(false);
			takePicture.setSelected(false);
			photoWall.setSelected(true);

			hideAllFragment();
			getSupportFragmentManager().beginTransaction().show(photoWallFragment).commit();
			bShowHomeTime = false;
		} else if (selectedId == R.id.take_picture) {
			homeTime.setSelected(false);
			takePicture.setSelected(true);
			photoWall.setSelected(false);
		}
	}

	private void hideAllFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.hide(homeTimeFragment);
		ft.hide(photoWallFragment);
		ft.commit();

	}

	private void showPopupWindow() {
		View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.head_img_popupwindow, null);
		final PopupWindow mPopupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.update();
		// Setting a background drawable lets the outside-touchable popup close when the user taps
		// outside it.
		mPopupWindow.setBackgroundDrawable(new PaintDrawable());
		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
		mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		assert layout != null;

		layout.findViewById(R.id.take_pic).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The camera and gallery buttons build the same intent except for the
				// "from_gallery_of_camera" value, and both use request code 1003.
				Intent it = new Intent(AlbumsPhotoListActivity.this, UploadPhraseActivity.class);
				it.putExtra("upload_to_this_albums", true);
				it.putExtra("home_time_state", bShowHomeTime);
				it.putExtra("from_gallery_of_camera", true);
				it.putExtra("albums_gid", gid);
				it.putExtra("upload_from_where", 2003);
				startActivityForResult(it, 1003);
				mPopupWindow.dismiss();
			}
		});
		layout.findViewById(R.id.choose_pic).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(AlbumsPhotoListActivity.this, UploadPhraseActivity.class);
				it.putExtra("upload_to_this_albums", true);
				it.putExtra("home_time_state", bShowHomeTime);
				it.putExtra("from_gallery_of_camera", false);
				it.putExtra("albums_gid", gid);
				it.putExtra("upload_from_where", 2003);
				startActivityForResult(it, 1003);
				mPopupWindow.dismiss();
			}
		});
		layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK are ignored for every request code.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1004) {// 相册设置
				// A missing "back_mode" reads as 0, which falls through to merging the change
				// flags.
				int backMode = data.getIntExtra("back_mode", 0);
				// 相册已解散，返回已创建相册列表
				if (backMode == 1010) {
					// Passes the outcome straight to the caller and finishes, so any flags
					// gathered earlier are not sent.
					Intent it = new Intent(this, CreatedAlbumsListFragment.class);
					it.putExtra("back_mode", 1010);
					it.putExtra("albums_gid", data.getIntExtra("albums_gid", 0));
					setResult(RESULT_OK, it);
					finish();
					// 已退出相册，返回已加入相册列表
				} else if (backMode == 1011) {
					Intent it = new Intent(this, JoinedAlbumsListFragment.class);
					it.putExtra("back_mode", 1011);
					it.putExtra("albums_gid", data.getIntExtra("albums_gid", 0));
					setResult(RESULT_OK, it);
					finish();
				} else {
					// 判断进入AlbumsDetailActivity后是否进行了修改相册名称操作
					if (data.getBooleanExtra("b_modify_name", false)) {
						bModifyName = true;
						newAlbumsName = data.getStringExtra("modify_name");
						TextView title = (TextView) findViewById(R.id.actionbar_title);
						title.setText(newAlbumsName);
					}
					// 判断进入AlbumsDetailActivity后是否进行了设置置顶操作
					bSetTop |= data.getBooleanExtra("b_set_top", false);
					// 判断进入AlbumsDetailActivity后是否进行了邀请成员操作
					bAddMember |= data.getBooleanExtra("b_add_member", false);
					// 判断进入AlbumsDetailActivity后是否进行了删除成员操作
					bDeleteMember |= data.getBooleanExtra("b_delete_member", false);
					// Falls back to the current memberNum, so a reply without "member_num" keeps
					// the last known count.
					memberNum = data.getIntExtra("member_num", memberNum);
					bModifyCover |= data.getBooleanExtra("b_modify_cover", false);
				}
			} else if (requestCode == 1003) {// 读取UploadPhraseActivity返回值
				// On home time, the new entry is inserted at position 0 and the photo wall is
				// refreshed. A null entry leaves both fragments untouched. From the photo wall,
				// both fragments reload.
				if (bShowHomeTime) {
					AlbumsPicHomeTimeEntity albumsPicHomeTimeEntity = (AlbumsPicHomeTimeEntity) data
							.getSerializableExtra("upload_to_home_time_data");
					if (albumsPicHomeTimeEntity != null) {
						homeTimeFragment.addData(0, albumsPicHomeTimeEntity);
						photoWallFragment.doRefresh();
					}
				} else {
					photoWallFragment.doRefresh();
					homeTimeFragment.doRefresh();
				}
			} else {// 读取照片点赞、评论、删除的返回信息
				// 不管哪个fragment删除图片，homeTimeFragment都要删除
				boolean bModifyPraise = data.getBooleanExtra("b_modify_praise", false),
						bModifyComment = data.getBooleanExtra("b_modify_comment", false),
						bDeletePhoto = data.getBooleanExtra("b_delete_photo", false);
				// Defaults to 0 when absent, and is passed on to the fragment methods as is.
				int record_id = data.getIntExtra("record_id", 0);

				// A deletion takes precedence: praise and comment counts in the same reply are
				// then not applied.
				if (bDeletePhoto) {
					photoWallFragment.doRefresh();
					homeTimeFragment.delData(record_id);
				} else {
					if (bModifyPraise) {
						int praiseNum = data.getIntExtra("praise_num", 0);
						homeTimeFragment.modifyPraise(record_id, praiseNum);
					}
					if (bModifyComment) {
						int commentNum = data.getIntExtra("comment_num", 0);
						homeTimeFragment.modifyCommentNum(record_id, commentNum);
					}
				}
			}
		}
	}

	private void doBack() {
		// With no flags set, the activity finishes without setResult, so the caller receives the
		// default canceled result.
		if (!bSetTop && !bModifyName && !bAddMember && !bDeleteMember && !bModifyCover) {
			finish();
		} else {
			Intent it = new Intent();
			// The class only labels the result intent; the flag that chooses it is read here and
			// not changed anywhere in this activity.
			if (bFromCreatedAlbumsList)
				it.setClass(this, CreatedAlbumsListFragment.class);
			else
				it.setClass(this, JoinedAlbumsListFragment.class);
			if (bSetTop)
				it.putExtra("b_set_top", true);
			if (bModifyName) {
				it.putExtra("b_modify_name", true);
				it.putExtra("modify_name", newAlbumsName);
			}
			if (bDeleteMember) {
				it.putExtra("b_delete_member", true);
				it.putExtra("member_num", memberNum);
			}
			if (bAddMember)
				it.putExtra("b_add_member", true);
			if (bModifyCover)
				it.putExtra("b_modify_cover", true);
			// The gid is always included so the caller can find which album the flags refer to.
			it.putExtra("albums_gid", gid);
			setResult(RESULT_OK, it);
			finish();
		}
	}
}
