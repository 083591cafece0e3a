/*
 * Binds a list of HomeBangHuoDongEntity items to list rows. getView inflates a row or reuses one,
 * and caches its child views in a ViewHolder tag. It then fills the status icon through
 * statusImage, the title text and the remote image, and makes the whole row open
 * BangHuoDongDetailActivity for that item. The list is held by reference, so the caller must call
 * notifyDataSetChanged after changing it.
 */
package com.zalvavan.jiajiabang.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.bang.BangHuoDongDetailActivity;
import com.zalvavan.jiajiabang.entity.HomeBangHuoDongEntity;

import java.util.ArrayList;

public class ActivityAdapter extends BaseAdapter {
	private Context mcontext;
	private LayoutInflater inflater;
	/**
	 * Elements are typed Object, but getView casts each one to HomeBangHuoDongEntity, so any other
	 * element type throws ClassCastException when its row is drawn.
	 */
	private ArrayList<Object> list = null;
	private Resources resources;

	public ActivityAdapter(Context context, ArrayList<Object> activitylist) {
		mcontext = context;
		list = activitylist;
		inflater = LayoutInflater.from(mcontext);
		resources = mcontext.getResources();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		HomeBangHuoDongEntity data = (HomeBangHuoDongEntity) list.get(position);
		ViewHolder holder;
		// Only a fresh row is inflated and searched with findViewById; a recycled row brings its
		// ViewHolder back through the tag set below.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.activity_mainhomeactivity_item, null);
			holder = new ViewHolder();
			assert convertView != null;
			holder.status = (ImageView) convertView.findViewById(R.id.status);
			holder.topic = (TextView) convertView.findViewById(R.id.topic);
			holder.iconUrl = (ImageView) convertView
					.findViewById(R.id.iconUrl);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String statusStr = data.getActivityStatus();
		statusImage(holder.status, statusStr);
		// Kept final so the click listener created below can capture this row's id.
		final String  activityId=data.getActivityId();
		String topic = data.getTitle();
		if (!TextUtils.isEmpty(topic)) {
			holder.topic.setText(topic);
		} else {
			// Clearing the text keeps a recycled row from showing the previous item's title.
			holder.topic.setText("");
		}
		
		// The image path is appended to a fixed host prefix, and Universal Image Loader fetches
		// and sets the image asynchronously.
		ImageLoader.getInstance().displayImage(
				"http://image.app.example/" + data.getImage(), holder.iconUrl);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mcontext,
						BangHuoDongDetailActivity.class);
				intent.putExtra("activityId", activityId);
				intent.putExtra("isHome", true);
				mcontext.startActivity(intent);
			}
		});
		return convertView;
	}


	private class ViewHolder {
		TextView topic;
		ImageView iconUrl;// 活动图片
		ImageView status;// 状态
	}

	// 活动状态
	private void statusImage(ImageView image, String status) {
		// Status "1" and "2" select their own drawables, and any other value, including null,
		// keeps this default; a bitmap is decoded on every call.
		Bitmap bitmap = BitmapFactory.decodeResource(resources,
				R.drawable.hdz_pic_t3);
		if ("1".equals(status)) { 
			bitmap = BitmapFactory.decodeResource(resources,
					R.drawable.hdz_pic_t);
		} else if ("2".equals(status)) {
			bitmap = BitmapFactory.decodeResource(resources,
					R.drawable.hdz_pic_t2);
		}
		image.setImageBitmap(bitmap);
	}
}
