/*
 * Shows tribe rows stored as string maps keyed by shopName, attentionNum, contentNum, isattention,
 * shopImages and shopId, with a ViewHolder cached on each recycled row. Each row has two click
 * paths. The button posts an attention request for the current user, and when the server returns
 * code 202 it raises the shown count and marks the row as attended, both on screen and in the
 * backing map. Tapping elsewhere opens BangInfoActivity with the tribe id, user id and shop name.
 */
package com.zalvavan.jiajiabang.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.bang.BangInfoActivity;
import com.zalvavan.jiajiabang.models.UserEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BangAdapter extends BaseAdapter {
	private Context mcontext;
	private LayoutInflater inflater;
	/**
	 * The constructor replaces this with the caller's list, so the adapter shares that list rather
	 * than owning a copy.
	 */
	List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	public BangAdapter(Context context, List<HashMap<String, String>> tribelist) {
		mcontext = context;
		list = tribelist;
		inflater = LayoutInflater.from(mcontext);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CustomApplication customApplication = (CustomApplication) mcontext
				.getApplicationContext();
		// The user held by CustomApplication must be set before any row is drawn, because uid is
		// read from it on every getView call with no null check.
		UserEntity user = customApplication.user;
		final String userId = user.uid;
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_mainhomebang_item,
					null);
			holder = new ViewHolder();
			assert convertView != null;
			holder.addattentionbut = (Button) convertView
					.findViewById(R.id.addattentionbut);
			holder.shopname = (TextView) convertView.findViewById(R.id.shopname);
			holder.attentionNum = (TextView) convertView
					.findViewById(R.id.attentionNum);
			holder.contentNum = (TextView) convertView
					.findViewById(R.id.contentNum);
			holder.shopimage = (ImageView) convertView
					.findViewById(R.id.shopimage);
			holder.fengexian = (ImageView) convertView
					.findViewById(R.id.fengexian);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String tagsname = list.get(position).get("shopName");
		if (!TextUtils.isEmpty(tagsname)) {
			holder.shopname.setText(tagsname);
		}
		final String attentionNum = list.get(position).get("attentionNum");
		if (!TextUtils.isEmpty(attentionNum)) {
			holder.attentionNum.setText("关注 " + attentionNum);
		}
		String contentNum = list.get(position).get("contentNum");
		if (!TextUtils.isEmpty(contentNum)) {
			holder.contentNum.setText("话题 " + contentNum);
		}

		// Each row map must carry isattention, because equals is called on the value. "1" gives
		// the gray button and any other value gives the red one.
		if (list.get(position).get("isattention").equals("1")) {
			holder.addattentionbut
					.setBackgroundResource(R.drawable.gray_button_bg);
		} else {
			holder.addattentionbut
					.setBackgroundResource(R.drawable.red_button_bg);
		}
		// The default picture is set first, so a row without shopImages, or one whose remote image
		// is still loading, shows it instead of a recycled row's picture.
		Bitmap defaultHeadBitmap = BitmapFactory.decodeResource(
				mcontext.getResources(), R.drawable.normalbj1);
		holder.shopimage.setImageBitmap(defaultHeadBitmap);
		if (!TextUtils.isEmpty(list.get(position).get("shopImages"))) {
			ImageLoader.getInstance().displayImage(
					"http://image.app.example/"
							+ list.get(position).get("shopImages"),
					holder.shopimage);
		}

		final ViewHolder holderCopy = holder;
		holder.addattentionbut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "addUserAttentionTribe";
				// The row is captured at click time so the success branch can write the new count
				// and attention flag back into the same map the adapter reads.
				final HashMap<String, String> row = list.get(position);
				HttpClientManager.postRequest(mcontext, url,
						new HttpClientHandler(
								new HttpHandlerMessageBaseEntity()) {
							@Override
							protected void handleMessage(
									HttpHandlerMessageBaseEntity message) {
								switch (message.getResultCode()) {
								case 202:
									// num stays 0 when attentionNum is missing or not a number,
									// because parseInt throws and the empty catch leaves num
									// untouched; "7" becomes 8.
									int num = 0;
									try {
										num = Integer.parseInt(attentionNum) + 1;
									} catch (Exception e) {
									}
									holderCopy.attentionNum.setText("关注 " + num);
									holderCopy.addattentionbut
											.setBackgroundResource(R.drawable.gray_button_bg);
									row.put("attentionNum", String.valueOf(num));
									row.put("isattention", "1");
									// Rebinding from the updated map keeps the new count and the
									// gray button after the row is recycled.
									BangAdapter.this.notifyDataSetChanged();
									Toast.makeText(mcontext, "围观成功",
											Toast.LENGTH_SHORT).show();
									break;
								// Any result code other than 202 only shows a toast and leaves the
								// row and its map unchanged.
								default:
									Toast.makeText(mcontext, "您已经围观过了",
											Toast.LENGTH_SHORT).show();
									break;
								}
							}
						}, new String[] { "userId", userId, "tribeId",
								list.get(position).get("shopId") });
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mcontext, BangInfoActivity.class);
				intent.putExtra("tribeId", list.get(position).get("shopId"));
				intent.putExtra("userId", userId);
				intent.putExtra("shopName", list.get(position).get("shopName"));
				mcontext.startActivity(intent);
			}
		});
		return convertView;
	}

	class ViewHolder {
		Button addattentionbut;
		TextView shopname;
		TextView attentionNum;
		TextView contentNum;
		ImageView shopimage;
		ImageView fengexian;
	}
}
