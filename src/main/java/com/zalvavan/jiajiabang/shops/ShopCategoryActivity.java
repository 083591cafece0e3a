/*
 * Shows the shop categories as a grid under a title bar whose back button closes the screen.
 * loaddata posts a getTribeCategory request with no extra parameters. Its handler empties list,
 * then either refills it from a 200 reply and refreshes the adapter, or shows the reply's message
 * in a dialog for any other code. The adapter reads list directly, casts each entry to
 * ShopsCategoryEntity and shows only its tribe name.
 */
package com.zalvavan.jiajiabang.shops;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.ShopsCategoryEntity;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.TitleBarView;

import java.util.ArrayList;
import java.util.List;

public class ShopCategoryActivity extends Activity {
	private TitleBarView mTitleBarView;
	private ShopsCategoryAdapater shopscategoryadapter;
	private GridView shopcategory;

	/**
	 * Holds parsed category entries typed as Object; the adapter casts each one to
	 * ShopsCategoryEntity when drawing a cell.
	 */
	private List<Object> list = new ArrayList<Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_shops_category);
		// The request is sent before initview creates the adapter; the handler calls
		// notifyDataSetChanged on that adapter when the reply comes back.
		loaddata();
		initview();
	}

	private void initview() {
		mTitleBarView = (TitleBarView) findViewById(R.id.title_bar);//对标题信息
		mTitleBarView.setCommonTitle(0, 0, 8, 8);
		mTitleBarView.setTitleText("商家分类");
		mTitleBarView.setBtnLeft(R.string.back);
		mTitleBarView.setBtnLeftOnclickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShopCategoryActivity.this.finish();
			}
		});
		shopcategory = (GridView) findViewById(R.id.shopgategorylist);
		shopscategoryadapter = new ShopsCategoryAdapater();

		shopcategory.setAdapter(shopscategoryadapter);

	}

	public void loaddata() {
		HttpClientManager.postRequest(ShopCategoryActivity.this,
				"getTribeCategory", new HttpClientHandler(
						new ShopsCategoryEntity()) {
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						// Because the list is cleared first, every reply, success or error,
						// replaces the old contents instead of adding to them.
						list.clear();
						switch (message.getResultCode()) {
						case 200: {
							List<Object> ll = message.getData();
							// A 200 reply with null data leaves the list empty and does not
							// refresh the grid.
							if (ll != null) {
								list.addAll(ll);
								shopscategoryadapter.notifyDataSetChanged();
							}
						}
						break;
						default:
							MessageDialog.show(ShopCategoryActivity.this,
									message.getResultMsg());

							break;
						}
					}
				}, new String[0]);

	}

	public class ShopsCategoryAdapater extends BaseAdapter {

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
		public View getView(int position, View convertview, ViewGroup parent) {
			ShopsCategoryEntity dataMap = (ShopsCategoryEntity) list
					.get(position);
			ViewHolder holder;
			// A new row is inflated and tagged with a holder. A recycled row reuses its holder, so
			// findViewById runs once per view.
			if (convertview == null) {
				convertview = getLayoutInflater().inflate(
						R.layout.activity_shops_gategory_item, null);
				holder = new ViewHolder();
				assert convertview != null;
				holder.tribeName = (TextView) convertview
						.findViewById(R.id.tribename);
				convertview.setTag(holder);
			} else {
				holder = (ViewHolder) convertview.getTag();
			}
			String tribeName = dataMap.getTribeName();
			// An empty name clears the text, so a recycled row does not keep its previous label.
			if (!TextUtils.isEmpty(tribeName)) {
			holder.tribeName.setText(tribeName);
			} else {
			holder.tribeName.setText("");
			}

			return convertview;
		}

		class ViewHolder {
			TextView tribeName;
			TextView tribeNum;
		}

	}
}
