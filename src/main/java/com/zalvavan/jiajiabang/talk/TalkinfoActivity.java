/*
 * Shows one post with its reply comments in a paged pull-to-refresh list, and lets the user add a
 * reply or like the post. onCreate reads the serialized post and the "Flag" extra, then loads the
 * first page of replies through getNewReplyCommentList, passing the cursor held in pageindex. Each
 * successful page is appended to minfoList. The adapter draws the post itself as row 0 and the
 * replies after it. Sending a reply or pulling to refresh clears the list, resets the cursor to 0
 * and reloads; load-more continues from the last cursor.
 */
package com.zalvavan.jiajiabang.talk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.archive.PersonalProfileActivity;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.ReplyCommentEntity;
import com.zalvavan.jiajiabang.entity.TalkInfoListEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements the XListView listener so that pull-to-refresh calls onRefresh and pulling past the
 * end calls onLoadMore; both end up in getTalkreplyList.
 */
public class TalkinfoActivity extends ActionBarFragmentActivity implements com.zalvavan.jiajiabang.views.XListView.IXListViewListener {
    private XListView infolistView;

    private EditText editText;
    private Button sendbtn;
    /**
     * Paging cursor sent as "nextCursor". 0 asks for the first page, and each successful load
     * replaces it with the server's next cursor.
     */
    private int pageindex;
    protected TalkInfoListEntity talkentityinfo;
    /**
     * Holds ReplyCommentEntity objects in load order. Adapter rows are shifted by one because row
     * 0 is the post header.
     */
    List<Object> minfoList = new ArrayList<Object>();
    TalkinfoAdapter adapter;
    String userid;
    /**
     * Derived from Flag ("4" or "5") and sent only with the reply-list request.
     */
    private String flag;
    /**
     * Raw "Flag" extra. It is sent as-is with replyNewComment and decides which like endpoint
     * dianzan uses.
     */
    private String Flag;

    LinearLayout dianzanLinearLayout;
    TextView hit_num;
    ImageView image_view1;
    ImageView image_view2;
    ImageView image_view3;
    GridView images_GridView;
    TextView message_info;
    LinearLayout replyLinearLayout;
    TextView reply_num;
    TextView time;
    ImageView user_image;
    TextView user_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talk_info, 4);
        talkentityinfo = (TalkInfoListEntity) getIntent()
                .getSerializableExtra("talkentity");
        Flag = getIntent().getStringExtra("Flag");
        // Uid of the logged-in user, sent as the author of replies and likes.
        userid = ((CustomApplication) getApplication()).user.uid;
        // Only the exact value "talk" maps to "4"; any other value maps to "5".
        if (Flag.equals("talk")) {
            flag = "4";
        } else {
            flag = "5";
        }

        // Views must be bound before the first load, because the response handler calls
        // stopLoading on infolistView.
        findview();

        // The adapter is attached before getTalkreplyList runs so the handler's
        // notifyDataSetChanged has something to update.
        adapter = new TalkinfoAdapter();
        infolistView.setAdapter(adapter);
        pageindex = 0;
        initTitleView();
        getTalkreplyList();

    }

    public void initTitleView() {
        title.setText(R.string.talk_info);
    }

    public void findview() {
        infolistView = (XListView) findViewById(R.id.lv_talkinfo);
        editText = (EditText) findViewById(R.id.editText);
        sendbtn = (Button) findViewById(R.id.sendBtn);
        sendbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                send();
            }
        });
        infolistView.setXListViewListener(this);
        // Turns on the load-more footer, which triggers onLoadMore with whatever cursor the last
        // load left in pageindex.
        infolistView.setPullLoadEnable(true);
    }

    private void getTalkreplyList() {
        // The progress dialog opened here is closed in the response handler.
        showProgress("载入中");

        HttpClientManager.postRequest(this, "getNewReplyCommentList",
                new HttpClientHandler(new ReplyCommentEntity()) {

                    @Override
                    protected void handleMessage(
                            HttpHandlerMessageBaseEntity message) {
                        // Progress and the list's refresh/load-more indicators are stopped for
                        // every result code, so a failed request does not leave a spinner running.
                        closeProgress();
                        stopLoading();
                        switch (message.getResultCode()) {

                            case 200:

                                List<Object> data = message.getData();
                                if (data != null) {
                                    // The cursor advances only when data came back. Otherwise the
                                    // next load-more repeats the same cursor.
                                    pageindex = message.getNextCursor();
                                    // Pages are appended, not replaced, so any caller wanting a
                                    // fresh list must clear minfoList and reset pageindex first.
                                    minfoList.addAll(data);
                                    adapter.notifyDataSetChanged();
                                }
                                break;
                        }
                    }

                    // Parameters are a flat key/value array. pageindex is read when the array is
                    // built, so the request uses the cursor as it stands at call time.
                    ;
                }, new String[]{"nextCursor", pageindex + "", "comment_id",
                        talkentityinfo.getLifeCircleId(), "flag", flag});

    };

    @Override
    public void onRefresh() {
        // Clearing and notifying before the reload leaves only the header row visible while the
        // first page is fetched again.
        minfoList.clear();
        adapter.notifyDataSetChanged();
        pageindex = 0;
        getTalkreplyList();
    }

    @Override
    public void onLoadMore() {
        // No reset here: the request continues from the cursor of the last successful load.
        getTalkreplyList();
    }

    private void stopLoading() {
        infolistView.stopRefresh();
        infolistView.stopLoadMore();
        // The current moment, in full Chinese-locale date-time form, is shown as the list's
        // last-refresh label.
        DateFormat format = DateFormat.getDateTimeInstance(
                DateFormat.FULL, DateFormat.FULL, Locale.CHINA);
        String strDate = format.format(new Date());
        infolistView.setRefreshTime(strDate);
    }

    private void send() {
        Editable editable = editText.getText();
        assert editable != null;
        String commentStr = editable.toString().trim();
        // Blank or whitespace-only input sends nothing and shows no progress.
        if (!TextUtils.isEmpty(commentStr)) {
            showProgress(R.string.is_commiting);
            HttpClientManager.postRequest(this, "replyNewComment",
                    new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {

                        @Override
                        protected void handleMessage(
                                HttpHandlerMessageBaseEntity message) {
                            closeProgress();
                            switch (message.getResultCode()) {
                                // On 202 the input is cleared and the replies are reloaded from
                                // cursor 0, so the new reply appears in the list. Any other code
                                // shows the server's message and keeps the typed text.
                                case 202:
                                    MessageDialog.show(TalkinfoActivity.this,
                                            "发布评论成功");
                                    editText.setText("");
                                    minfoList.clear();
                                    adapter.notifyDataSetChanged();
                                    pageindex = 0;
                                    getTalkreplyList();
                                    break;

                                default:
                                    MessageDialog.show(TalkinfoActivity.this,
                                            message.getResultMsg());
                                    break;
                            }
                        }
                    },
                    new String[]{"comment_id", talkentityinfo.getLifeCircleId(),
                            "content", commentStr, "flag", Flag, "userId",
                            userid});
        }
    }

    ;

    /**
     * Row view references filled by getView. A new Holder is made for every row and is not stored
     * on the view.
     */
    private static class Holder {
        ImageView user_image, image_view1, image_view2, image_view3;
        TextView user_name, message_info, time, hit_num;
        LinearLayout dianzanLinearLayout;
    }

    /**
     * Every getView call inflates a fresh layout; convertView is ignored, so each row is rebuilt
     * from the data each time it is shown.
     */
    private class TalkinfoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra row for the post header. For example, 3 loaded replies give 4 rows.
            return minfoList == null ? 0 : minfoList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the entity; rows read minfoList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View view = null;

            // Row 0 is the post, built entirely from talkentityinfo.
            if (position == 0) {
                view = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.talk_info_item2, null);// 加载xml布局文件;
                final Holder holder = new Holder();
                assert view != null;
                holder.user_image = (ImageView) view.findViewById(R.id.user_image);
                holder.user_name = (TextView) view.findViewById(R.id.user_name);
                holder.time = (TextView) view.findViewById(R.id.time);
                holder.hit_num = (TextView) view.findViewById(R.id.hit_num);
                holder.message_info = (TextView) view
                        .findViewById(R.id.message_info);
                holder.image_view1 = (ImageView) view
                        .findViewById(R.id.image_view1);
                holder.image_view2 = (ImageView) view
                        .findViewById(R.id.image_view2);
                holder.image_view3 = (ImageView) view
                        .findViewById(R.id.image_view3);
                holder.dianzanLinearLayout = (LinearLayout) view
                        .findViewById(R.id.dianzanLinearLayout);

                String talk_time = talkentityinfo.getCreateTime();
                // The like count is shown as the entity's string. The like handlers later parse
                // this text back as an integer to increment it.
                holder.hit_num.setText(talkentityinfo.getLikeNum());
                holder.user_name.setText(talkentityinfo.getNickname());
                holder.time.setText(talk_time);

                // A null or empty body hides the text view instead of showing a blank line.
                if (talkentityinfo.getContent() != null
                        && !"".equals(talkentityinfo.getContent())) {
                    holder.message_info.setVisibility(View.VISIBLE);
                    holder.message_info.setText(talkentityinfo.getContent());
                } else holder.message_info.setVisibility(View.GONE);

                // Each of the three image slots is shown only when its name is non-empty, with the
                // URL built by Constants.getMessageImage; otherwise the slot is hidden.
                if (talkentityinfo.getImagename1() != null
                        && !"".equals(talkentityinfo.getImagename1())) {
                    holder.image_view1.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(Constants.getMessageImage(talkentityinfo.getImagename1()), holder.image_view1);

                } else holder.image_view1.setVisibility(View.GONE);
                if (talkentityinfo.getImagename2() != null
                        && !"".equals(talkentityinfo.getImagename2())) {
                    holder.image_view2.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(Constants.getMessageImage(talkentityinfo.getImagename2()), holder.image_view2);
                } else holder.image_view2.setVisibility(View.GONE);
                if (talkentityinfo.getImagename3() != null && !"".equals(talkentityinfo.getImagename3())) {
                    holder.image_view3.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(Constants.getMessageImage(talkentityinfo.getImagename3()), holder.image_view3);
                } else
                    holder.image_view3.setVisibility(View.GONE);
                if (talkentityinfo.getFace() != null && !"".equals(talkentityinfo.getFace())) {
                    // The avatar is loaded asynchronously and swapped for a round-cropped copy
                    // once loading completes. If the loaded bitmap is null, the view is left as
                    // the loader set it.
                    ImageLoader.getInstance().displayImage(Constants.getUserPhoto_x(talkentityinfo.getFace()), holder.user_image, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage != null) {
                                Bitmap roundbBitmap = CuttingBitmap.toRoundBitmap(loadedImage);
                                ((ImageView) view).setImageBitmap(roundbBitmap);
                            }
                        }
                    });

                } else {
                    // With no face set, the bundled default avatar is decoded and shown instead.
                    Bitmap tempHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang);
                    holder.user_image = (ImageView) view.findViewById(R.id.user_image);
                    holder.user_image.setImageBitmap(tempHeadBitmap);
                }
                // Tapping the like area calls talkDianzan when Flag is "talk" and dianZan
                // otherwise, passing the header's count view so it can be bumped on success.
                holder.dianzanLinearLayout
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                if (Flag.equals("talk")) {
                                    talkDianzan(holder.hit_num);
                                } else {
                                    dianZan(holder.hit_num);
                                }


                            }
                        });

            } else {
                // Rows after the header show one reply each.
                view = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.talk_info_item, null);// 加载xml布局文件;
                final Holder holder = new Holder();
                assert view != null;
                holder.user_image = (ImageView) view.findViewById(R.id.user_image);
                holder.user_name = (TextView) view.findViewById(R.id.user_name);
                holder.time = (TextView) view.findViewById(R.id.time);
                holder.message_info = (TextView) view
                        .findViewById(R.id.message_info);
                // Row positions are one ahead of list indexes: row 1 shows minfoList.get(0).
                final ReplyCommentEntity talk = (ReplyCommentEntity) minfoList
                        .get(position - 1);
                String talk_time = talk.getCommentTime();
                try {
                    // commentTime is parsed as a JSON object whose "time" field holds epoch
                    // milliseconds, then formatted as "yyyy-MM-dd HH:mm" in the device's default
                    // time zone.
                    JSONObject timeJSOn = new JSONObject(talk_time);
                    Date d = new Date(timeJSOn.getLong("time"));

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    talk_time = sdf.format(d);
                } catch (Exception e) {
                    // Any parse failure, including a null or non-JSON value, shows an empty time
                    // instead of crashing the row.
                    talk_time = "";

                }
                holder.user_name.setText(talk.getNickName());
                holder.time.setText(talk_time);
                if (talk.getContent() != null
                        && !"".equals(talk.getContent())) {
                    holder.message_info.setVisibility(View.VISIBLE);
                    holder.message_info.setText(talk.getContent());
                } else holder.message_info.setVisibility(View.GONE);
                // Same round-cropped avatar handling as the header, using the reply author's face.
                if (talk.getFace() != null && !"".equals(talk.getFace())) {
                    ImageLoader.getInstance().displayImage(Constants.getUserPhoto_x(talk.getFace()), holder.user_image, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage != null) {
                                Bitmap roundbBitmap = CuttingBitmap.toRoundBitmap(loadedImage);
                                ((ImageView) view).setImageBitmap(roundbBitmap);
                            }
                        }
                    });

                } else {
                    Bitmap tempHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang);
                    holder.user_image = (ImageView) view.findViewById(R.id.user_image);
                    holder.user_image.setImageBitmap(tempHeadBitmap);
                }

                // 点击头像
                holder.user_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the reply author's profile, passing the uid, the username under
                        // "tel_number", and a UserEntity built from the reply's fields under
                        // "CLICKED_USER".
                        Intent intent = new Intent(TalkinfoActivity.this, PersonalProfileActivity.class);
                        intent.putExtra("uid", String.valueOf(talk.getUserId()));
                        intent.putExtra("tel_number", String.valueOf(talk.getUserName()));
                        UserEntity chatUserEntity = new UserEntity();
                        chatUserEntity.face = talk.getFace();
                        chatUserEntity.uid = talk.getUserId();
                        chatUserEntity.nickname = talk.getNickName();
                        // The reply carries no separate remark name, so the nickname is used for
                        // markName.
                        chatUserEntity.markName = talk.getNickName();
                        chatUserEntity.username = talk.getUserName();
                        chatUserEntity.smallFace = talk.getFace();
                        intent.putExtra("CLICKED_USER", chatUserEntity);
                        startActivity(intent);
                    }
                });

            }

            return view;
        }
    }

    ;

    /**
     * Likes a post through praiseNewTalk. On success, the header's count view and the stored
     * entity are both incremented.
     */
    private void talkDianzan(final TextView hit_num) {
        showProgress(R.string.dianzan_loading);

        HttpClientManager
                .postRequest(this, "praiseNewTalk",
                        new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {

                            @Override
                            protected void handleMessage(
                                    HttpHandlerMessageBaseEntity message) {
                                closeProgress();
                                switch (message.getResultCode()) {

                                    // The entity's count is incremented as well as the label,
                                    // because the header row is rebuilt from talkentityinfo
                                    // whenever it is redrawn. For example, "7" becomes "8" in
                                    // both.
                                    case 202:
                                        // '点赞数'
                                        int hitMum = Integer
                                                .valueOf(talkentityinfo
                                                        .getLikeNum()) + 1;
                                        talkentityinfo.setLikeNum(hitMum + "");
                                        // The visible count is parsed from the label text rather
                                        // than copied from the entity, so the two are each
                                        // incremented by one.
                                        int count = Integer.valueOf(hit_num
                                                .getText().toString());
                                        count++;
                                        hit_num.setText(String.valueOf(count));
                                        MessageDialog.show(
                                                TalkinfoActivity.this, "点赞成功!");
                                        break;

                                    // Failure leaves both counts unchanged and shows the server's
                                    // message.
                                    default:
                                        MessageDialog.show(
                                                TalkinfoActivity.this,
                                                message.getResultMsg());
                                        break;
                                }
                            }

                            ;
                        }, new String[]{"userId", userid, "talkId",
                                talkentityinfo.getLifeCircleId()});
    }

    /**
     * Likes a post through priseLifeCircle, sending a type code chosen from the current
     * Constants.centerType.
     */
    private void dianZan(final TextView hit_num) {
        // The default is "0". Family maps to "3", Near to "4" and City to "5"; any other
        // centerType keeps "0".
        String type = "0";
        switch (Constants.centerType) {
            case Family:
                type = "3";
                break;
            case Near:
                type = "4";
                break;
            case City:
                type = "5";
                break;
        }
        // The progress dialog is opened only after the type is chosen and is closed in the
        // response handler.
        showProgress(R.string.dianzan_loading);
        HttpClientManager
                .postRequest(this, "priseLifeCircle", new HttpClientHandler(
                        new HttpHandlerMessageBaseEntity()) {

                    @Override
                    protected void handleMessage(
                            HttpHandlerMessageBaseEntity message) {
                        closeProgress();
                        switch (message.getResultCode()) {

                            // On 202 the same double increment as in talkDianzan updates both the
                            // entity and the visible label.
                            case 202:
                                // '点赞数'
                                int hitMum = Integer.valueOf(talkentityinfo
                                        .getLikeNum()) + 1;
                                talkentityinfo.setLikeNum(hitMum + "");
                                int count = Integer.valueOf(hit_num.getText()
                                        .toString());
                                count++;
                                hit_num.setText(String.valueOf(count));
                                MessageDialog.show(TalkinfoActivity.this,
                                        "点赞成功!");
                                break;

                            // Any non-202 code shows the server's message and leaves the counts as
                            // they were.
                            default:
                                MessageDialog.show(TalkinfoActivity.this,
                                        message.getResultMsg());
                                break;
                        }
                    }

                    ;
                }, new String[]{"user_id", userid, "life_circle_id",
                        talkentityinfo.getLifeCircleId(), "type", type});
    }

    ;

}
