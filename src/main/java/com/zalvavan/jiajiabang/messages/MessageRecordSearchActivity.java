/*
 * Searches one group's chat history by keyword and lists the matches. Pressing Enter with
 * non-empty text queries XHelperService for that group, replaces the list contents and refreshes
 * the adapter. Tapping a result opens UserMessagesShowActivity at that message's time and records
 * RESULT_OK. The settings screen uses that result to close itself when this screen returns.
 */
package com.zalvavan.jiajiabang.messages;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.utils.Constants;

import java.util.List;

public class MessageRecordSearchActivity extends ActionBarFragmentActivity implements View.OnClickListener {
	/**
	 * Read from the intent in onCreate and required: both search and item taps use it without a
	 * null check.
	 */
	private MessageGroup group;
	Adapter adapter;
	EditText searchEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		group = (MessageGroup)getIntent().getSerializableExtra("EXTRA_MESSAGE_GROUP");
		setContentView(R.layout.message_record_search);
		
		Button leftButton = (Button)findViewById(R.id.actionbar_left);
		leftButton.setText(R.string.back);
		leftButton.setOnClickListener(this);
		
		TextView titleLabel = (TextView)findViewById(R.id.actionbar_title);
		titleLabel.setText("查找聊天记录");
		
		adapter = new Adapter();
		ListView listView = (ListView)findViewById(R.id.messages_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UserMessage msg = adapter.dataSource.get(position);
				
				Intent intent = new Intent(MessageRecordSearchActivity.this, UserMessagesShowActivity.class);
				intent.putExtra("EXTRA_MESSAGE_TIME", msg.time);
				intent.putExtra("EXTRA_MESSAGE_GROUP", group);
				startActivity(intent);
				
				// The result reaches the caller only when this activity finishes; here it just
				// marks that a message was opened.
				setResult(RESULT_OK);
			}
		});
		listView.setAdapter(adapter);
		
		searchEditText = (EditText)findViewById(R.id.searchEditText);
		searchEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only the key-up of Enter runs a search, so one press queries once. Empty text
				// still consumes the key-up but searches nothing.
				if(KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
					Editable ed = searchEditText.getText();
					if(!TextUtils.isEmpty(ed)) {
						assert ed != null;
						search(ed.toString());
					}
					handled = true;
				}
				return handled;
			}
		});
	}

	private void search(String key) {
		List<UserMessage> messages = XHelperService.getSHelper().findMessages(group.name, -1, key, 1000000, false);
		// Results replace the previous list rather than appending, so each search shows only its
		// own matches.
		adapter.dataSource.clear();
		adapter.dataSource.addAll(messages);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.actionbar_left) {
			// Leaving through the back button reports RESULT_OK only if a message was picked.
			finish();
		}
	}

	/**
	 * Rows reuse recycled views, with a ViewHolder kept in the view tag to avoid repeated
	 * findViewById lookups.
	 */
	private class Adapter extends DataAdapter<UserMessage> {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserMessage msg = dataSource.get(position);
			
			ViewHolder holder;
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.message_record_search_item, null);
				assert convertView != null;
				holder.faceView = (ImageView)convertView.findViewById(R.id.face);
				holder.nameLabel  = (TextView)convertView.findViewById(R.id.name);
				holder.timeLabel = (TextView)convertView.findViewById(R.id.time);
				holder.contentLabel = (TextView)convertView.findViewById(R.id.content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.nameLabel.setText(msg.user.getDisplayName());
			holder.timeLabel.setText(MessagesHelper.getMessagesListTime(msg.time));
			holder.contentLabel.setText(msg.content);
			// Recycled rows keep their old image, so the default avatar must be set explicitly
			// when the sender has no face URL.
			if (!TextUtils.isEmpty(msg.user.face)) {
				ImageLoader.getInstance().displayImage(Constants.getUserPhoto_xx(msg.user.face), holder.faceView);
			}else{
				holder.faceView.setImageResource(R.drawable.zcdl_queshengtouxiang);
			}
			
			return convertView;
		}
		
		class ViewHolder {
			ImageView faceView;
			TextView nameLabel;
			TextView timeLabel;
			TextView contentLabel;
		}
	}
}
