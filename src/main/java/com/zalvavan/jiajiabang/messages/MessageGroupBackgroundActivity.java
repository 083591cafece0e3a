package com.zalvavan.jiajiabang.messages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择会话的聊天背景(MessageGroup.BG_RES_IDS, 下标即 msgBg)。
 * 保存到 groups 表, 广播给聊天页面, 并以 EXTRA_MESSAGE_BG 返回给 MessageSettingsActivity。
 */
public class MessageGroupBackgroundActivity extends ActionBarFragmentActivity {

	// 与 MessageGroup.BG_RES_IDS 一一对应
	private static final String[] BG_NAMES = { "无背景", "浅蓝", "浅绿", "浅粉", "浅黄" };

	private MessageGroup group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_group_background, 4);
		title.setText("聊天背景");

		group = (MessageGroup) getIntent().getSerializableExtra("EXTRA_MESSAGE_GROUP");

		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < MessageGroup.BG_RES_IDS.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", MessageGroup.BG_RES_IDS[i]);
			map.put("text", i == group.msgBg ? BG_NAMES[i] + "(当前)" : BG_NAMES[i]);
			data.add(map);
		}

		GridView gridView = (GridView) findViewById(R.id.gridView);
		gridView.setAdapter(new SimpleAdapter(this, data, R.layout.input_more_item,
				new String[] { "image", "text" }, new int[] { R.id.imageView, R.id.textView }));
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				XHelperService.getSHelper().updateGroup(group.name, null, null, null, null, String.valueOf(pos));

				// 打开中的聊天页面据此更换背景
				Intent intent = new Intent("com.zalvavan.jiajiabang.message.messageReceive");
				intent.putExtra("EXTRA_MESSAGE_GROUP_NAME", group.name);
				intent.putExtra("EXTRA_MESSAGE_BG", String.valueOf(pos));
				sendBroadcast(intent);

				Intent result = new Intent();
				result.putExtra("EXTRA_MESSAGE_BG", pos);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}
