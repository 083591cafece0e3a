/*
 * Shows GoodsEntity items in list rows. getView reuses rows through a ViewHolder tag, writes the
 * name, the current price and a struck-through original price, and sizes the picture from the
 * screen width. A tap opens ShopsDetailsActivity with the item's shop name, the whole entity and
 * its shop id. The caller's list is read directly, so changes need notifyDataSetChanged.
 */
package com.zalvavan.jiajiabang.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.entity.GoodsEntity;
import com.zalvavan.jiajiabang.shops.ShopsDetailsActivity;
import com.zalvavan.jiajiabang.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class GoodAdapter extends BaseAdapter {
	private Context mcontext;
	private LayoutInflater inflater;
	List<GoodsEntity> list = new ArrayList<GoodsEntity>();

	public GoodAdapter(Context context, List<GoodsEntity> listgoods) {

		mcontext = context;
		list = listgoods;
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.avtivity_mainhomegoods_item, null);
			holder = new ViewHolder();
			assert convertView != null;
			holder.goodsname = (TextView) convertView
					.findViewById(R.id.goodsname);
			holder.goodsPrice = (TextView) convertView
					.findViewById(R.id.goodsPrice);
			holder.originalPrice = (TextView) convertView
					.findViewById(R.id.originalPrice);
			holder.goodsimg = (ImageView) convertView
					.findViewById(R.id.goodsimg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String goodsname = list.get(position).getGoodsName();
		if (!TextUtils.isEmpty(goodsname)) {
			holder.goodsname.setText(goodsname);
		}

		String goodsPrice = list.get(position).getGoodsPrice();
		// The price text is cleared when empty so a recycled row does not keep the previous item's
		// price.
		if (!TextUtils.isEmpty(goodsPrice)) {
			holder.goodsPrice.setText("￥" + goodsPrice);
		} else {
			holder.goodsPrice.setText("");
		}
		String originalPrice = list.get(position).getOriginalPrice();
		if (!TextUtils.isEmpty(originalPrice)) {
			holder.originalPrice.setText("￥" + originalPrice);
			// The strike-through flag is ORed into the existing paint flags so the other flags on
			// the text stay set.
			holder.originalPrice.getPaint().setFlags(
					holder.originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			holder.originalPrice.setText("");
		}

		// The width is the screen width minus dp2px(32), halved, and the height is 1.5 times the
		// width. With a 1080 px screen and dp2px returning 96, w = (1080 - 96) / 2 = 492 and h =
		// 738.
		int w = (Utils.getScreenWidth(mcontext) - Utils.dp2px(mcontext, 10 * 3 + 2)) / 2;
		int h = (int) (1.5 * w);
		ViewGroup.LayoutParams params = holder.goodsimg.getLayoutParams();
		params.height = h;
		params.width = w;
		holder.goodsimg.setLayoutParams(params);
		if (!TextUtils.isEmpty(list.get(position).getImageUrl())) {
			ImageLoader.getInstance().displayImage(
					"http://image.app.example/"
							+ list.get(position).getImageUrl(), holder.goodsimg);
		} else {
			// Without a URL, any pending load for this recycled ImageView is cancelled and its
			// image cleared, so a late download for an earlier row cannot fill it.
			ImageLoader.getInstance().cancelDisplayTask(holder.goodsimg);
			holder.goodsimg.setImageDrawable(null);
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mcontext, ShopsDetailsActivity.class);
				intent.putExtra("shopname", list.get(position)
						.getShopName());
				// Passing the whole entity as an extra requires GoodsEntity to be Serializable or
				// Parcelable for a putExtra overload to accept it.
				intent.putExtra("GoodsEntity", list.get(position));
				intent.putExtra("shopId", list.get(position).getShopId());
				mcontext.startActivity(intent);
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView goodsname;
		TextView goodsPrice;
		TextView originalPrice;
		ImageView goodsimg;
	}
}
