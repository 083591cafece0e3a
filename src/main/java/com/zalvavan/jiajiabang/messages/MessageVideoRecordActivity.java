package com.zalvavan.jiajiabang.messages;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.io.File;

/**
 * 录制视频消息: 预览摄像头, 点按钮开始录制, 再点停止并发给 EXTRA_MESSAGE_GROUP 的会话,
 * 发送方式同 MessageInputFragment2 发送选中的视频(扩展名 "mov", 时长秒数, 缩略图)。
 */
public class MessageVideoRecordActivity extends ActionBarFragmentActivity implements SurfaceHolder.Callback, View.OnClickListener {

	MessageGroup group;
	MessageUser user;

	SurfaceView surfaceView;
	Button recordButton;

	Camera camera;
	MediaRecorder mediaRecorder;
	String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 预览和录像都按竖屏旋转 90 度
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.message_video_record, 4);
		title.setText("视频");

		group = (MessageGroup) getIntent().getSerializableExtra("EXTRA_MESSAGE_GROUP");
		user = (MessageUser) getIntent().getSerializableExtra("EXTRA_MESSAGE_USER");

		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceView.getHolder().addCallback(this);
		recordButton = (Button) findViewById(R.id.video_record_button);
		recordButton.setOnClickListener(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			releaseCamera();
			MessageDialog.show(this, "无法打开摄像头");
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	// 离开页面时放弃正在录制的视频
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopRecord();
		recordButton.setText("开始录制");
		releaseCamera();
	}

	@Override
	public void onClick(View v) {
		if (mediaRecorder == null) {
			startRecord();
		} else {
			recordButton.setText("开始录制");
			if (stopRecord()) {
				sendVideo();
			} else {
				MessageDialog.show(this, "录制时间太短");
			}
		}
	}

	private void startRecord() {
		if (camera == null) {
			return;
		}
		path = getExternalFilesDir(null) + "/" + System.currentTimeMillis() + ".mp4";
		try {
			camera.unlock();
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setCamera(camera);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setVideoSize(640, 480);
			mediaRecorder.setVideoEncodingBitRate(1000000);
			mediaRecorder.setOrientationHint(90);
			mediaRecorder.setOutputFile(path);
			mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
			mediaRecorder.prepare();
			mediaRecorder.start();
			recordButton.setText("停止并发送");
		} catch (Exception e) {
			e.printStackTrace();
			stopRecord();
			MessageDialog.show(this, "录制失败");
		}
	}

	/**
	 * 停止录制并把摄像头交还预览。录得太短时 stop() 抛异常, 返回 false。
	 */
	private boolean stopRecord() {
		boolean ret = false;
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaRecorder.release();
			mediaRecorder = null;
			camera.lock();
			if (!ret) {
				new File(path).delete();
			}
		}
		return ret;
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void sendVideo() {
		try {
			MediaPlayer mp = new MediaPlayer();
			mp.setDataSource(path);
			mp.prepare();
			int time = mp.getDuration() / 1000;
			mp.release();
			// 不足一秒的不发送
			if (time > 0) {
				Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
				String image = MessagesHelper.encodeImage(bitmap);
				MessagesHelper.sendFile(this, group, user, path, "mov", String.valueOf(time), image, -1);
				finish();
			} else {
				MessageDialog.show(this, "录制时间太短");
			}
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.show(this, "发送失败");
		}
	}
}
