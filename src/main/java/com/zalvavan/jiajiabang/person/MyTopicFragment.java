/*
 * Shows the interaction topics of the user whose id arrives in the fragment arguments, as a
 * pull-to-refresh list paged with a server cursor. onCreateView builds the list and sends the
 * first request. onRefresh empties the shared list and resets the cursor before requesting again,
 * while onLoadMore requests with the stored cursor so results append. Every response is applied as
 * it arrives, and MyAdapter renders avatar, text fields, reply count, time and up to three images
 * per row from that list.
 */
package com.zalvavan.jiajiabang.person;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.MyTopicEntity;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTopicFragment extends BaseFragment implements XListView.IXListViewListener {
	/**
	 * Inflated once and kept across onCreateView calls, so the same view tree is returned whenever
	 * the fragment's view is recreated.
	 */
	private View mBaseView;
	private String userId;
	private XListView mListView;
	private MyAdapter adapter;
	private List<Object> list = new ArrayList<Object>();
	private int nextCursor = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mBaseView == null)
			mBaseView = inflater.inflate(R.layout.activity_room_xq, null);

		// A view can have only one parent, so the cached view is detached from its previous
		// container before it is returned again.
		ViewGroup parent = (ViewGroup) mBaseView.getParent();
		if (parent != null)
			parent.removeView(mBaseView);
		// getArguments() must hold a "userId" string; it is read again on each onCreateView.
		userId = getArguments().getString("userId");
		// Each call builds a new adapter over the same list field and sends a request with the
		// current cursor.
		initView();
		initData();
		return mBaseView;
	}

	private void initView() {
		mListView = (XListView) mBaseView.findViewById(R.id.xqroom_list);
		adapter = new MyAdapter();
		mListView.setAdapter(adapter);
		mListView.setXListViewListener(this);
		mListView.setPullLoadEnable(true);

	}

	private void initData() {
		// Progress is shown for every request and closed by its response, whether it succeeds or
		// fails.
		showProgress();
		HttpClientManager.postRequest(getActivity(),"getTribeInterActionByUserId", new HttpClientHandler(new MyTopicEntity()) {
			
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				stopLoading();
				
				switch (message.getResultCode()) {
				case 200:
					List<Object> data = message.getData();
					
					if (data != null && data.size() > 0) {
						list.addAll(data);
						// The cursor moves only when a non-empty page arrives, so a load-more past
						// the end repeats the same cursor.
						nextCursor = message.getNextCursor();
					}
					adapter.notifyDataSetChanged();
					
					break;
				default:
					MessageDialog.show(getActivity(), message.getResultMsg());
					break;
				}
			}
		}, new String[] { "userId", userId, "typeId", "1", "nextCursor",nextCursor + "" });
	}

	@Override
	public void onRefresh() {
		list.clear();
		adapter.notifyDataSetChanged();
		nextCursor = 0;// 重置光标
		initData();
	}

	@Override
	public void onLoadMore() {
		initData();
	}

	private void stopLoading() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
				DateFormat.MEDIUM, Locale.CHINA);
		String strDate = df.format(new Date());
		mListView.setRefreshTime(strDate);
	}

	class MyAdapter extends BaseAdapter {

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
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_mytopic_item, null);
				holder.face = (ImageView) convertView.findViewById(R.id.user_image);
				holder.img1 = (ImageView) convertView.findViewById(R.id.image_view1);
				holder.img2 = (ImageView) convertView.findViewById(R.id.image_view2);
				holder.img3 = (ImageView) convertView.findViewById(R.id.image_view3);
				holder.name = (TextView) convertView.findViewById(R.id.user_name);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.introduce = (TextView) convertView.findViewById(R.id.introduce);
				holder.count = (TextView) convertView.findViewById(R.id.count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MyTopicEntity object = (MyTopicEntity) list.get(position);
			String face = object.getFace();
			String nickname = object.getNickname();
			String createTime = object.getCreateTime();
			String topic = object.getTopic();
			String contentInfo = object.getContentInfo();
			String replyNum = object.getReplyNum();
			String images = object.getImages();
			// 头像
			if (!"null".equals(face) && !TextUtils.isEmpty(face)) {
				ImageLoader.getInstance().displayImage("http://image.photohost.example/"+face,holder.face,new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// The loaded avatar is cropped to a round bitmap before display.
								Bitmap b = CuttingBitmap.toRoundBitmap(loadedImage);
								((ImageView) view).setImageBitmap(b);
							}
						});
			} else {
				// Cancel any load still running for this recycled view, so it cannot later replace
				// the default avatar.
				ImageLoader.getInstance().cancelDisplayTask(holder.face);
				holder.face.setImageResource(R.drawable.zcdl_queshengtouxiang);
			}
			// 话题
			if (!"null".equals(topic) && !TextUtils.isEmpty(topic)) {
				holder.title.setText(topic);
			} else {
				holder.title.setText("");
			}
			// 话题介绍
			if (!"null".equals(contentInfo) && !TextUtils.isEmpty(contentInfo)) {
				holder.introduce.setText(contentInfo);
			} else {
				holder.introduce.setText("");
			}
			// 名字
			if (!"null".equals(nickname) && !TextUtils.isEmpty(nickname)) {
				holder.name.setText(nickname);
			} else {
				holder.name.setText("");
			}
			// 评论数
			if (!"null".equals(replyNum) && !TextUtils.isEmpty(replyNum)) {
				// For example, replyNum "5" shows 回复（5）, and a missing count shows 回复（0）.
				holder.count.setText("回复（" + replyNum + "）");
			} else {
				holder.count.setText("回复（0）");
			}
			// 时间
			if (!"null".equals(createTime) && !TextUtils.isEmpty(createTime)) {
				try {
					// 对时间进行处理
					// 转换为正常时间
					Long t = new JSONObject(createTime).getLong("time");
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm", Locale.CHINA);
					String time = formatter.format(new Date(t));
					// 设置时间
					holder.time.setText(time);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				holder.time.setText("");
			}
			// 图片
			holder.img1.setVisibility(View.INVISIBLE);// 初始化
			holder.img2.setVisibility(View.INVISIBLE);
			holder.img3.setVisibility(View.INVISIBLE);

			ArrayList<ImageView> arrayList = new ArrayList<ImageView>();
			arrayList.add(holder.img1);
			arrayList.add(holder.img2);
			arrayList.add(holder.img3);

			if (!"null".equals(images) && !TextUtils.isEmpty(images)) {
				// images is a comma-separated list of names. For example, "a,b,c,d" fills img1 to
				// img3 with a, b and c and drops d, while "a" fills only img1.
				String[] imgs = images.split(",");
				// 只显示能放下的图片
				for (int i = 0; i < imgs.length && i < arrayList.size(); i++) {
					ImageView imageView = arrayList.get(i);
					imageView.setVisibility(View.VISIBLE);
					// 添加图片资源
					String imgurl = imgs[i];
					// Each name is appended to the fixed image host base to form its URL.
					ImageLoader.getInstance().displayImage("http://image.photohost.example/"+imgurl,imageView);
				}
			}
			//设置监听事件
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
				}
			});
			return convertView;
		}

	}

	class ViewHolder {
		ImageView face;
		ImageView img1;
		ImageView img2;
		ImageView img3;
		TextView name;
		TextView time;
		TextView title;
		TextView introduce;
		TextView count;
	}
}
