package com.zalvavan.jiajiabang.messages;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;

/**
 * 播放视频消息: EXTRA_MESSAGE_URL 是已下载到本地(或自己发出)的视频文件路径。
 */
public class MessageVideoActivity extends ActionBarFragmentActivity {

	VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_video, 4);
		title.setText("视频");

		videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(getIntent().getStringExtra("EXTRA_MESSAGE_URL"));
		videoView.start();
	}
}
