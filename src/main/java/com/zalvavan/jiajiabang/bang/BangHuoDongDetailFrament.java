/*
 * Shows the detail of one activity chosen by the activityId argument. onCreate reads that
 * argument, the host intent's isHome flag and the logged-in user id. onCreateView binds the views
 * and posts a getBangActivityDetail request, whose handler passes the first returned entity to
 * addData to fill text, images, an HTML body and a row of participant avatars. Buttons and
 * listeners send joinBangActivity, priseBangActivity and addMyCollect requests with userId and
 * activityId, and a successful join or praise reloads the detail. activityStatus is stored by
 * addData and read by addHuoDong, which refuses to join while it is "2".
 */
package com.zalvavan.jiajiabang.bang;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.BangHuoDongDetailEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BangHuoDongDetailFrament extends BaseFragment {

    private View root;

    private ImageView status;

    private ImageView image;
    private TextView titleView;
    private TextView shopName;

    private TextView zan;
    private TextView num;
    private LinearLayout chengyuan;
    private TextView startTime;
    private TextView endTime;
    private TextView address;
    private TextView tel;
    private WebView content;

    /**
     * Read from the fragment arguments in onCreate and sent with every request; getArguments()
     * must be non-null by then or onCreate throws.
     */
    private String activityId;

    /**
     * Stays null when CustomApplication has no user, and is then passed as null in the join,
     * praise and collect request parameters.
     */
    private String userId;

    private Button add;
    private Button shoucang;

    private Resources resources;

    private ImageView zanImage;

    private ImageView shopDetail;
    private ImageView shopImage;

    /**
     * Read from the host activity's intent extra with default false; when true the shop detail
     * icon is shown and tapping the shop name opens BangInfoActivity and finishes the host.
     */
    private boolean isHome;
    /**
     * Screen width from Utils.getScreenWidth, used to scale the cover image to full width.
     */
    private int w;

    /**
     * Decoded once in onCreate and reused for every participant without a usable face URL.
     */
    private Bitmap defalutFace;

    /**
     * Copied from the last loaded entity; it is null until the first detail response arrives, so a
     * join tap before that sends the request.
     */
    private String activityStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These fields are filled before super.onCreate and all rely on getActivity(), so the
        // fragment must already be attached to its activity.
        w = Utils.getScreenWidth(getActivity());
        activityId = getArguments().getString("activityId");
        isHome = getActivity().getIntent().getBooleanExtra("isHome", false);
        resources = getResources();
        defalutFace = BitmapFactory.decodeResource(resources, R.drawable.zcdl_queshengtouxiang);
        CustomApplication customApplication = (CustomApplication) getActivity().getApplication();
        if (customApplication.user != null) {
            userId = customApplication.user.uid;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before initData because the response handler writes into the views
        // that initView binds.
        root = inflater.inflate(R.layout.bang_huodong_detail_tab1_layout, container, false);
        initView();
        initData();
        return root;
    }

    private void initView() {
        status = (ImageView) root.findViewById(R.id.status);
        image = (ImageView) root.findViewById(R.id.image);
        shopDetail = (ImageView) root.findViewById(R.id.shop_detail);
        shopImage = (ImageView) root.findViewById(R.id.shop_image);
        titleView = (TextView) root.findViewById(R.id.title);
        shopName = (TextView) root.findViewById(R.id.shop_name);
        zan = (TextView) root.findViewById(R.id.zan);
        zanImage = (ImageView) root.findViewById(R.id.zan_image);
        num = (TextView) root.findViewById(R.id.num);
        chengyuan = (LinearLayout) root.findViewById(R.id.chengyuan);
        startTime = (TextView) root.findViewById(R.id.start_time);
        endTime = (TextView) root.findViewById(R.id.end_time);
        address = (TextView) root.findViewById(R.id.address);
        tel = (TextView) root.findViewById(R.id.tel);
        content = (WebView) root.findViewById(R.id.conent);
        add = (Button) root.findViewById(R.id.add);
        shoucang = (Button) root.findViewById(R.id.shoucang);
        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addHuoDong();
            }
        });

        // The collect button sends the fragment's activityId, not an id taken from the loaded
        // entity.
        shoucang.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shouCang(activityId);
            }
        });
    }

    /**
     * Shows progress and posts activityId; it is also called again after a successful join or
     * praise, so addData runs once per response and must cope with repeated calls.
     */
    private void initData() {
        showProgress();
        HttpClientManager.postRequest(getActivity(), "getBangActivityDetail",
                new HttpClientHandler(new BangHuoDongDetailEntity()) {

                    @Override
                    protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                        closeProgress();
                        // Code 200 with data fills the views, 200 with a null list only hides
                        // progress, and any other code shows the server message in a dialog.
                        switch (message.getResultCode()) {
                        case 200:
                            List<Object> data = message.getData();
                            if (data != null) {
                                // Only the first element of the returned list is used; the list is
                                // expected to hold at least one entity.
                                final BangHuoDongDetailEntity entity = (BangHuoDongDetailEntity) data.get(0);
                                addData(entity);
                            }
                            break;

                        default:
                            MessageDialog.show(getActivity(), message.getResultMsg());
                            break;
                        }
                    }
                }, new String[] { "activityId", activityId });
    }

    /**
     * Refreshes every view from the entity on each detail response; listeners are set again each
     * time, replacing the earlier ones.
     */
    private void addData(final BangHuoDongDetailEntity entity) {

        activityStatus = entity.getActivityStatus();

        // Status "2" greys the join button; no other status resets the background, so once grey it
        // stays grey for this view.
        if ("2".equals(activityStatus)) {
            add.setBackgroundResource(R.drawable.round_gray_button_bg);
        }

        statusImage(entity.getActivityStatus());

        // The cover is loaded only when an image path is present; otherwise the ImageView keeps
        // what the layout gives it.
        if (!TextUtils.isEmpty(entity.getImage())) {
            ImageLoader.getInstance().displayImage(Constants.getOriginalImage(entity.getImage()), image,
                    new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage != null) {

                                int width = loadedImage.getWidth();
                                int height = loadedImage.getHeight();

                                // Keeps the bitmap's aspect ratio at full width: with w 1080 and a
                                // 600×400 bitmap, h = 1080*400/600 = 720. Multiplying before
                                // dividing avoids losing the fraction in integer math.
                                int h = w * height / width;

                                ViewGroup.LayoutParams params = ((ImageView) view).getLayoutParams();
                                params.height = h;
                                params.width = w;
                                ((ImageView) view).setLayoutParams(params);

                                ((ImageView) view).setImageBitmap(loadedImage);
                            }
                        }
                    });
        }

        titleView.setText(entity.getTitle());
        zan.setText(entity.getHitNum());
        // Join count followed by 人, so a count of 12 shows as "12人".
        num.setText(new StringBuilder(String.valueOf(entity.getJoinNum())).append("人").toString());
        startTime.setText("开始时间：" + entity.getStartTime());
        endTime.setText("截止时间：" + entity.getEndTime());
        address.setText(entity.getAddress());
        tel.setText(entity.getPhone());

        // The activity content is inserted unescaped as HTML inside two styled div wrappers, and
        // the stylesheet is linked by a relative path.
        String shopInfoHtml = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no'/><link href='css/bng.css' rel='stylesheet' type='text/css' /></head><body >"
                + "<div class='bng_index_box5'><div class='bng_index_right_t12'>" + entity.getContent()
                + "</div></div></body></html>";

        // The base URL is what resolves the relative css/bng.css link and any relative resources
        // inside the content.
        content.loadDataWithBaseURL("http://203.0.113.10/ibsApp/page/bngapp/", shopInfoHtml, "text/html", "utf-8", null);

        final String shopimage = entity.getShopImages();
        final String shopname = entity.getShopName();
        final String shopId = entity.getShopId();

        shopName.setText(shopname);

        // The shop detail icon is only made visible here and never hidden, so it keeps its layout
        // visibility when isHome is false.
        if (isHome) {
            shopDetail.setVisibility(View.VISIBLE);
        }

        // The listener is always attached but acts only when isHome; it sends shopId as tribeId
        // and finishes the current activity so the shop page replaces it.
        shopName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isHome) {
                    Intent intent = new Intent(getActivity(), BangInfoActivity.class);
                    intent.putExtra("tribeId", shopId);
                    intent.putExtra("userId", userId);
                    intent.putExtra("shopName", shopname);
                    startActivity(intent);
                    getActivity().finish();
                }
            }
        });

        // Both an empty value and the literal text "null" are treated as no shop image.
        if (!TextUtils.isEmpty(shopimage) && !"null".equals(shopimage)) {
            ImageLoader.getInstance().displayImage(Constants.getOriginalImage(shopimage), shopImage,
                    new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage != null) {
                                // Only a non-null loaded bitmap is rounded with
                                // CuttingBitmap.toRoundBitmap before display.
                                Bitmap roundBitmap = CuttingBitmap.toRoundBitmap(loadedImage);
                                ((ImageView) view).setImageBitmap(roundBitmap);
                            }
                        }
                    });
        }

        // Clearing first keeps repeated addData calls from stacking avatars and extra 更多 buttons.
        chengyuan.removeAllViews();
        try {
            // getActivityApplyList is parsed as a JSON array string; a JSONException stops adding
            // avatars, but the 更多 button below is still added.
            JSONArray array = new JSONArray(entity.getActivityApplyList());
            for (int i = 0; i < array.length(); i++) {
                ImageView image = new ImageView(getActivity());
                // Each avatar is 70×70 with a 15 left margin on every item but the first;
                // LayoutParams takes these values as raw pixels.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(70, 70);
                if (i > 0) {
                    params.leftMargin = 15;
                }
                image.setLayoutParams(params);
                JSONObject item = array.optJSONObject(i);
                // A non-object entry or a missing face key leads to defalutFace, since optString
                // returns an empty string for an absent key.
                String faceStr = item == null ? null : item.optString("face");
                if (!TextUtils.isEmpty(faceStr) && !"null".equals(faceStr)) {
                    ImageLoader.getInstance().displayImage(Constants.getOriginalImage(faceStr), image,
                            new SimpleImageLoadingListener() {

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    if (loadedImage != null) {
                                        Bitmap roundBitmap = CuttingBitmap.toRoundBitmap(loadedImage);
                                        ((ImageView) view).setImageBitmap(roundBitmap);
                                    }
                                }
                            });
                } else {
                    image.setImageBitmap(defalutFace);
                }
                chengyuan.addView(image);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

            // Appended after the avatars whatever their number and even after a parse failure; it
            // opens JoinMoreListActivity for this activityId.
            Button more = new Button(getActivity());
            more.setBackgroundResource(R.drawable.round_blue_button_bg);
            more.setText("更多");
            more.setTextColor(getResources().getColor(R.color.white));
            more.setTextSize(12);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(70, 70);
            params.leftMargin = 15;
            more.setLayoutParams(params);
            more.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), JoinMoreListActivity.class);
                    intent.putExtra("activityId", activityId);
                    startActivity(intent);
                }
            });

            chengyuan.addView(more);

        // Praise is triggered from zanImage, not from the zan count text.
        zanImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addZan();
            }
        });

        // Captured on each addData call; with an empty phone the tap does nothing.
        final String telStr = entity.getPhone();

        tel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(telStr)) {
                    // ACTION_DIAL only opens the dialer with the number filled in, so no call
                    // permission is needed.
                    Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + telStr));
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * Decodes hdz_pic_t3 as the default and replaces it with hdz_pic_t for "1" or hdz_pic_t2 for
     * "2"; null and any other value keep the default.
     */
    private void statusImage(String status) {

        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.hdz_pic_t3);

        if ("1".equals(status)) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.hdz_pic_t);
        } else if ("2".equals(status)) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.hdz_pic_t2);
        }

        this.status.setImageBitmap(bitmap);
    }

    /**
     * 点赞
     */
    private void addZan() {
        // Sends userId and activityId as objectId; code 202 reloads the detail and marks the
        // praise icon selected, while 20014 and every other code show the server message.
        showProgress();
        HttpClientManager.postRequest(getActivity(), "priseBangActivity", new HttpClientHandler(
                new HttpHandlerMessageBaseEntity()) {

            @Override
            protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                closeProgress();
                switch (message.getResultCode()) {
                case 202:
                    // The reload runs addData, which resets the listener on zanImage but not its
                    // bitmap, so the selected icon set next stays.
                    initData();
                    zanImage.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.ic_zan_selected));
                    break;
                case 20014:
                    MessageDialog.show(getActivity(), message.getResultMsg());
                    break;
                default:
                    MessageDialog.show(getActivity(), message.getResultMsg());
                    break;
                }
            }
        }, new String[] { "userId", userId, "objectId", activityId });
    }

    private void addHuoDong() {
        // Checked locally before any request, using the status from the last loaded detail.
        if ("2".equals(activityStatus)) {
            MessageDialog.show(getActivity(), "活动已经结束");
        } else {
            showProgress();
            HttpClientManager.postRequest(getActivity(), "joinBangActivity", new HttpClientHandler(
                    new HttpHandlerMessageBaseEntity()) {

                @Override
                protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                    closeProgress();
                    switch (message.getResultCode()) {
                    // Only code 20024 counts as joined: the button turns grey and the detail
                    // reloads to pick up the new join count and avatar list.
                    case 20024:

                        MessageDialog.show(getActivity(), "报名成功");
                        add.setBackgroundResource(R.drawable.round_gray_button_bg);
                        initData();
                        break;

                    default:
                        MessageDialog.show(getActivity(), message.getResultMsg());
                        break;
                    }
                }
            }, new String[] { "userId", userId, "activityId", activityId });
        }
    }

    /**
     * Sends type "2" with the given id as objectId; only code 202 shows the success message, any
     * other code shows the server message.
     */
    private void shouCang(String id) {
        showProgress();
        HttpClientManager.postRequest(getActivity(), "addMyCollect", new HttpClientHandler(
                new HttpHandlerMessageBaseEntity()) {

            @Override
            protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                closeProgress();
                switch (message.getResultCode()) {
                case 202:

                    MessageDialog.show(getActivity(), "收藏成功");
                    break;

                default:
                    MessageDialog.show(getActivity(), message.getResultMsg());
                    break;
                }
            }
        }, new String[] { "userId", userId, "type", "2", "objectId", id });
    }
}
