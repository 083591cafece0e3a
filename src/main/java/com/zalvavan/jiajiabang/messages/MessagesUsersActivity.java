/*
 * Shows the user's message groups so one can be picked as the target for forwarding a message,
 * with the message id and an optional image taken from the launching intent. onCreate loads the
 * groups once into `groups`, drops one fixed group name, and fills the adapter. Every edit of the
 * search box reruns query, which refills the adapter from `groups`. Tapping a row hands the group,
 * message id and image to MessagesHelper and closes the screen. The newChat button passes the same
 * extras on to ChooseFamilyActivity. The inner Adapter draws each row's avatar as a single image
 * or as a grid of member faces.
 */
package com.zalvavan.jiajiabang.messages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.invite.ChooseFamilyActivity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesUsersActivity extends ActionBarFragmentActivity implements View.OnClickListener {

	public static final String FOR_WORD = "FOR_WORD";
	public static final String FOR_WORD_IMAGE = "FOR_WORD_IMAGE";

    int msgId;
	private String forwordImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Defaults to -1 when the extra is absent, and is passed on unchanged by both the row tap
        // and the newChat button.
        msgId = getIntent().getIntExtra("EXTRA_MESSAGE_ID", -1);
		forwordImage = getIntent().getStringExtra(FOR_WORD_IMAGE);
		setContentView(R.layout.messages_users, 4);
		title.setText("选择转发对象");
		findViewById(R.id.newChat).setOnClickListener(this);
		adapter = new Adapter();
		// `groups` must stay the full, unfiltered list, because query clears the adapter and
		// rebuilds it from this list on every search change.
		groups = XHelperService.getSHelper().findGroups();
		// The fixed-name group is removed here, before the adapter or query ever read the list, so
		// it is missing from both the plain and the searched views.
		Iterator<MessageGroup> iter = groups.iterator();
		while (iter.hasNext()) {
			MessageGroup group = iter.next();
			if ("13810000001".equals(group.name)) {
				iter.remove();
			}
		}
		adapter.dataSource.addAll(groups);
		ListView listView = (ListView) findViewById(R.id.messages_list);
		listView.setAdapter(adapter);
		noDataView = findViewById(R.id.noDataView);

		clearButton = findViewById(R.id.clearButton);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});
		editText = (EditText) findViewById(R.id.searchEditText);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing through clearButton calls setText(""), which also lands here, so the
				// full list and the hidden clear button come back through the same path.
				query();
			}
		});
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consumes only the release of the Enter key so that it goes no further; key
				// presses and all other keys pass through unhandled.
				return (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes adapter.dataSource, which is the filtered list, so a tap on
				// a search result picks the group shown and not the one at that index in `groups`.
				MessageGroup group = adapter.dataSource.get(position);
				MessagesHelper.startUserMessagesActivityForwordPic(MessagesUsersActivity.this, group, msgId, FOR_WORD, forwordImage);
				finish();
			}
		});
	}

	View clearButton;
	EditText editText;
	Adapter adapter;
	View noDataView;
	List<MessageGroup> groups;

	/**
	 * Matches each group on nick, then roomNick, then content, and the continue stops one group
	 * from being added twice when several fields match. The emptiness test runs before trim, so a
	 * query of only spaces becomes "" and matches every group that has a non-empty field; for
	 * example, "  ab " is trimmed to "ab".
	 */
	private synchronized void query() {
		adapter.dataSource.clear();
		String q = String.valueOf(editText.getText());
		if (!TextUtils.isEmpty(q)) {
			clearButton.setVisibility(View.VISIBLE);
			q = q.trim();
			List<MessageGroup> qList = new ArrayList<MessageGroup>();
			for (MessageGroup g : groups) {
				if (!TextUtils.isEmpty(g.nick) && g.nick.contains(q)) {
					qList.add(g);
					continue;
				}
				if (!TextUtils.isEmpty(g.roomNick) && g.roomNick.contains(q)) {
					qList.add(g);
					continue;
				}
				if (!TextUtils.isEmpty(g.content) && g.content.contains(q)) {
					qList.add(g);
				}
			}
			// The no-data view appears only when a non-empty query finds nothing, and the
			// empty-query branch below always hides it.
			noDataView.setVisibility(qList.size() == 0 ? View.VISIBLE : View.GONE);
			adapter.dataSource.addAll(qList);
		} else {
			clearButton.setVisibility(View.GONE);
			noDataView.setVisibility(View.GONE);
			adapter.dataSource.addAll(groups);
		}
		adapter.notifyDataSetChanged();
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.newChat: {
				Intent intent = new Intent(this, ChooseFamilyActivity.class);
				// Tells ChooseFamilyActivity that it was opened for forwarding; the FOR_WORD extra
				// holds its own key name as its value.
				intent.putExtra("COME_FROM_FORWARD", true);
                intent.putExtra("EXTRA_MESSAGE_ID", msgId);
				intent.putExtra(FOR_WORD, FOR_WORD);
				intent.putExtra(FOR_WORD_IMAGE, forwordImage);
				startActivity(intent);
				break;
			}
		}
	}

	/**
	 * Relies on DataAdapter's dataSource list, which onCreate and query fill and getView reads by
	 * position.
	 */
	private class Adapter extends DataAdapter<MessageGroup> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MessageGroup group = dataSource.get(position);
			ViewHolder holder;
			// Rows are recycled through a ViewHolder kept in the view's tag, so every field the
			// holder touches has to be reset below for each bind.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.messages_users_item, null);
				assert convertView != null;
				holder.faceView = (ImageView) convertView.findViewById(R.id.messages_item_face);
				holder.faceViewBorder = (FlowLayout) convertView.findViewById(R.id.messages_item_face_border);
				holder.nameLabel = (TextView) convertView.findViewById(R.id.messages_item_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			float density = getResources().getDisplayMetrics().density;
			holder.nameLabel.setText(group.getDisplayNick());

			// Resets the visibility, background and child tiles that an earlier group row may have
			// changed on this recycled view.
			holder.faceView.setVisibility(View.VISIBLE);
			holder.faceViewBorder.setBackgroundResource(R.drawable.fangtouxiangxiao);
			holder.faceViewBorder.removeAllViews();
			if (!TextUtils.isEmpty(group.face)) {
				// For a group, face is a JSON array of member faces. A single entry loads a group
				// logo into faceView. Any other count, including zero, hides faceView and lays out
				// tiles in the FlowLayout.
				if ("group".equals(group.type)) {
					try {
						JSONArray ja = new JSONArray(group.face);
						int count = ja.length();
						if (count == 1) {
							JSONObject jsonObject = ja.optJSONObject(0);
							String faceName = jsonObject.optString("face");
							ImageLoader.getInstance().displayImage(Constants.getGroupLogo(faceName), holder.faceView);
						} else {
							holder.faceView.setVisibility(View.GONE);
							holder.faceViewBorder.setVisibility(View.VISIBLE);
							holder.faceViewBorder.setBackgroundResource(R.drawable.fangqunliaotouxiang);

							// Tile size and padding are in dp scaled by density. At density 2:
							// count 2 gives 36px tiles with padding 12 left and 28 top; 3 or 4
							// give 36px with 12/12; 5 or 6 give 24px with 10/22; any other count
							// gives 24px with 10/8.
							int faceSize, paddingLeft, paddingTop;
							if (count == 2) {
								faceSize = Math.round(18 * density);
								paddingLeft = Math.round(6 * density);
								paddingTop = Math.round(14 * density);
							} else if (count == 3 || count == 4) {
								faceSize = Math.round(18 * density);
								paddingLeft = Math.round(6 * density);
								paddingTop = Math.round(6 * density);
							} else if (count == 5 || count == 6) {
								faceSize = Math.round(12 * density);
								paddingLeft = Math.round(5 * density);
								paddingTop = Math.round(11 * density);
							} else {
								faceSize = Math.round(12 * density);
								paddingLeft = Math.round(5 * density);
								paddingTop = Math.round(4 * density);
							}
							for (int i = 0; i < count; i++) {
								JSONObject jsonObject = ja.optJSONObject(i);
								String faceName = jsonObject.optString("face");
								ImageView imageView = groupFace(faceName);
								ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(faceSize, faceSize);
								holder.faceViewBorder.setPadding(paddingLeft, paddingTop, 0, 0);
								holder.faceViewBorder.addView(imageView, p);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// For a single user the photo is fetched by the image loader and rounded by
					// CuttingBitmap once loading completes; if the loaded bitmap is null, the view
					// is left as the loader set it.
					ImageLoader.getInstance().displayImage(Constants.getUserPhoto_xx(group.face), holder.faceView, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							if (loadedImage != null) {
								Bitmap roundBitmap = CuttingBitmap.toRoundBitmap(loadedImage);
								((ImageView) view).setImageBitmap(roundBitmap);
							}
						}
					});
				}
			} else {
				// With no face string, the default avatar drawable is used.
				holder.faceView.setImageResource(R.drawable.zcdl_queshengtouxiang);
			}
			return convertView;
		}

		/**
		 * Builds one member tile: it decodes the face through MessagesHelper, or uses the default
		 * avatar when the string is empty. It then reads the bitmap back from the view and re-sets
		 * it with corners rounded by the message_group_face_corner dimension.
		 */
		private ImageView groupFace(String face) {
			ImageView iv = new ImageView(MessagesUsersActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			if (!TextUtils.isEmpty(face)) {
				iv.setImageBitmap(MessagesHelper.decodedImage(face));
			} else {
				iv.setImageResource(R.drawable.zcdl_queshengtouxiang);
			}
			BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
			assert bd != null;
			Bitmap bm = bd.getBitmap();
			int cornerSize = getResources().getDimensionPixelSize(R.dimen.message_group_face_corner);
			iv.setImageBitmap(RoundedBitmapDisplayer.roundCorners(bm, iv, cornerSize));
			return iv;
		}


		class ViewHolder {
			ImageView faceView;
			FlowLayout faceViewBorder;
			TextView nameLabel;
		}

	}

}
