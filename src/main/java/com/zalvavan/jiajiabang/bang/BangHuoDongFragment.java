/*
 * Lists one shop's activities in a pull-to-refresh XListView and filters them by text. onCreate
 * takes tribeId from the host intent, and initData posts getBangActivityList with it as shopId
 * plus the current nextCursor. Each successful page is appended to both datas, which the adapter
 * shows, and allDatas, which search filters. onRefresh resets the cursor and both lists before
 * reloading, onLoadMore asks for the next page, and search swaps datas for the matches or
 * refreshes on empty text. Tapping a row opens BangHuoDongDetailActivity with that row's
 * activityId and the tribeId.
 */
package com.zalvavan.jiajiabang.bang;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.zalvavan.jiajiabang.entity.BangHuoDongEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the list's refresh and load-more callbacks and BangInfoActivity's search callback, so
 * the host activity can pass search text here.
 */
public class BangHuoDongFragment extends BaseFragment implements XListView.IXListViewListener,
        BangInfoActivity.BangSearchListener {

    /**
     * Status values compared by statusImage; only "1" and "2" change the icon, and "0" shares the
     * default with any unknown value.
     */
    public final static String HUODONG_NO_START = "0";
    public final static String HUODONG_ING = "1";
    public final static String HUODONG_END = "2";

    private View root;

    private XListView listView;

    private LayoutInflater inflater;

    /**
     * Backing list for the adapter; search can point it at a new filtered list, and later pages
     * are appended to whichever list it then holds.
     */
    private ArrayList<Object> datas;

    /**
     * Every loaded item, unfiltered; search always filters from this list.
     */
    private ArrayList<Object> allDatas = new ArrayList<Object>();

    private BangHuDongAdapter adapter;

    /**
     * The "1" default is overwritten in onCreate by the intent extra, which is null if the extra
     * is absent.
     */
    private String tribeId = "1";

    /**
     * Cursor from the last successful page, sent with the next request; 0 asks for the first page.
     */
    private int nextCursor = 0;

    private Resources resources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        datas = new ArrayList<Object>();
        // The adapter is created here so that setAdapter in initView already has it.
        adapter = new BangHuDongAdapter();
        tribeId = getActivity().getIntent().getStringExtra("tribeId");
        resources = getResources();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the adapter's getView, which inflates rows with it.
        this.inflater = inflater;
        root = inflater.inflate(R.layout.bang_huodong_layout, container, false);
        initView();
        initListener();
        initData();
        return root;
    }

    private void initView() {

        listView = (XListView) root.findViewById(R.id.list);
        // Load-more stays enabled no matter how many items a page returns.
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setAdapter(adapter);
    }

    private void initListener() {

    }

    private void initData() {
        HttpClientManager.postRequest(getActivity(), "getBangActivityList", new HttpClientHandler(
                new BangHuoDongEntity()) {

            @Override
            protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                // stopLoading runs on every response, success or error, so the refresh and
                // load-more indicators always stop.
                stopLoading();
                switch (message.getResultCode()) {
                case 200:
                    List<Object> data = message.getData();
                    if (data != null) {
                        // The cursor advances only when data comes back; after a null list the
                        // next load-more repeats the same cursor.
                        nextCursor = message.getNextCursor();
                        datas.addAll(data);
                        allDatas.addAll(data);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    MessageDialog.show(getActivity(), message.getResultMsg());
                    break;
                }
            }
        }, new String[] { "shopId", tribeId, "nextCursor", "" + nextCursor });
    }

    private class BangHuDongAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the Holder stored in a recycled row's tag and resets each field for the new
         * position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            BangHuoDongEntity data = (BangHuoDongEntity) datas.get(position);

            Holder holder = null;
            if (convertView == null) {
                holder = new Holder();
                convertView = inflater.inflate(R.layout.bang_hudong_item_layout, null);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.pinlun = (TextView) convertView.findViewById(R.id.pinglun);
                holder.dianzan = (TextView) convertView.findViewById(R.id.dianzan);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.status = (ImageView) convertView.findViewById(R.id.status);
                holder.top = (ImageView) convertView.findViewById(R.id.huodong_top);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            holder.dianzan.setText(data.getHitNum());

            String image = data.getImage();

            // The placeholder is decoded on every call and set before any load, so a recycled row
            // whose item has no image does not keep the previous item's picture.
            Bitmap defaultImage = BitmapFactory.decodeResource(resources, R.drawable.normalbj1);
            holder.image.setImageBitmap(defaultImage);

            if (!TextUtils.isEmpty(image)) {
                ImageLoader.getInstance().displayImage(Constants.getOriginalImage(image), holder.image,
                        new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (loadedImage != null) {
                                    ((ImageView) view).setImageBitmap(loadedImage);
                                }
                            }
                        });
            }

            // Hidden first and shown only when isTop is "1", since a recycled row may still carry
            // the badge.
            holder.top.setVisibility(View.GONE);

            holder.title.setText(data.getTitle());
            holder.pinlun.setText(data.getReplyNum());

            statusImage(holder.status, data.getActivityStatus());

            if ("1".equals(data.getIsTop())) {
                holder.top.setVisibility(View.VISIBLE);
            }

            // Captured per row so the click opens the activity of this row.
            final String activityId = data.getActivityId();

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BangHuoDongDetailActivity.class);
                    intent.putExtra("activityId", activityId);
                    intent.putExtra("tribeId", tribeId);
                    startActivity(intent);
                }
            });

            return convertView;
        }

    }

    private class Holder {
        public ImageView top;
        public ImageView image;
        public ImageView status;
        public TextView title;
        public TextView dianzan;
        public TextView pinlun;
    }

    /**
     * Same mapping as the detail screen: hdz_pic_t for HUODONG_ING, hdz_pic_t2 for HUODONG_END,
     * hdz_pic_t3 for anything else including null.
     */
    private void statusImage(ImageView imageView, String status) {

        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.hdz_pic_t3);

        if (HUODONG_ING.equals(status)) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.hdz_pic_t);
        } else if (HUODONG_END.equals(status)) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.hdz_pic_t2);
        }

        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onRefresh() {
        // Resets the cursor and clears both lists before asking for page 0; notifying first
        // empties the list on screen while the request runs.
        nextCursor = 0;
        datas.clear();
        allDatas.clear();
        adapter.notifyDataSetChanged();
        initData();
    }

    @Override
    public void onLoadMore() {
        // Sends the stored nextCursor, so each page is appended after the ones already loaded.
        initData();
    }

    private void stopLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();

        // The refresh time label shows the current date and time in full format for the China
        // locale.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.CHINA);
        String strDate = df.format(new Date());
        listView.setRefreshTime(strDate);

    }

    @Override
    public void search(String text) {
        // Null or empty text falls back to onRefresh, reloading from the server instead of
        // restoring allDatas.
        if (!TextUtils.isEmpty(text)) {

            ArrayList<Object> ds = new ArrayList<Object>();

            for (Object o : allDatas) {
                BangHuoDongEntity d = (BangHuoDongEntity) o;
                // Case-sensitive substring match on title or content; matches go into a new list,
                // so allDatas stays whole for the next search.
                if (d.getTitle().contains(text) || d.getContent().contains(text)) {
                    ds.add(d);
                }
            }

            datas = ds;
            adapter.notifyDataSetChanged();

        } else {
            onRefresh();
        }
    }

}
