package com.zalvavan.jiajiabang.messages;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.main.HomeActivity;
import com.zalvavan.jiajiabang.room.RoomlistActivity;
import com.zalvavan.jiajiabang.talk.TalkListActivity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.views.RoundCornerImageView;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackAndroid;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists one row per message group. Rows support tap-to-open, swipe-to-delete and text search, and
 * the network banner follows connectivity broadcasts.
 */
public class MessagesFragment extends Fragment {

    public static final String receiveAction = "com.zalvavan.jiajiabang.message.groupReceive";
    private ListView listView;
    List<MessageGroup> groups;
    SQLHelper sqlhelp;
    private SmackAndroid smackAndroid;
    Adapter adapter;
    private BroadcastReceiver messageReceiver;
    LinearLayout dajialbtn;
    LinearLayout xqroombtn;
    /**
     * 搜索输入框
     */
    EditText editText;
    View noDataView;
    private ImageView imgSearch;
    View clearButton;//清空搜索文字按钮
    /**
     * Static, so the last known connection state outlives this fragment. It is read when the view
     * is created to set the failure banner.
     */
    public static boolean isConnected = true;
    View netFailView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.messages, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with smackAndroid.onDestroy() in onDestroy.
        smackAndroid = SmackAndroid.init(getActivity());
        messageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(receiveAction);
        //注册网络连接变化监听
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        //注册屏幕变化监听
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        //注册屏幕变化监听
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registered in onCreate, before any view exists, so every handler null-checks
        // netFailView. onDestroy unregisters it.
        getActivity().registerReceiver(messageReceiver, filter);
        adapter = new Adapter();
        // groups holds every stored group, and dataSource holds the rows shown, which are groups
        // after any search filter.
        sqlhelp = XHelperService.getSHelper();
        if (sqlhelp != null) {
            groups = sqlhelp.findGroups();
            adapter.dataSource.addAll(groups);
            updateBarNum();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) getView().findViewById(R.id.messages_list);
        dajialbtn = (LinearLayout) getView().findViewById(R.id.dajial);
        xqroombtn = (LinearLayout) getView().findViewById(R.id.xqroom);
        noDataView = getView().findViewById(R.id.noDataView);
        netFailView = getView().findViewById(R.id.msg_net_fail);
        // Restores the banner from the last state the receiver saw.
        netFailView.setVisibility(isConnected ? View.GONE : View.VISIBLE);
        clearButton = getView().findViewById(R.id.clearButton);
        listView.setAdapter(adapter);

        //搜索框
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
        //搜索框的图片
        imgSearch = (ImageView) getView().findViewById(R.id.pnl_img_search);
        editText = (EditText) getView().findViewById(R.id.searchButton);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, including clearing the text, re-runs the filter.
                query();
            }
        });

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of Enter is consumed, and the press still reaches the EditText.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                return false;
            }
        });

        dajialbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MessagesFragment.this.getActivity(), TalkListActivity.class);
                MessagesFragment.this.startActivity(intent);
            }
        });

        xqroombtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MessagesFragment.this.getActivity(), RoomlistActivity.class);
                MessagesFragment.this.startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding re-reads the per-group preferences and refreshes the rows after returning from
        // another screen.
        adapter.notifyDataSetChanged();
    }

    private class Adapter extends DataAdapter<MessageGroup> {

        private TextView delButton;
        /**
         * downX and upX are shared by all rows because one gesture is handled at a time. delButton
         * points to the single delete button currently shown, or is null, so at most one row shows
         * a delete button.
         */
        private float downX, upX;

        class ViewHolder {
            RelativeLayout layout; //点击背景色
            ImageView faceView;
            RoundCornerImageView groupLogo;
            TextView numView;
            TextView nameLabel;
            TextView timeLabel;
            TextView contentLabel;
            View failView;
            TextView delButton;
            ImageView silence;
        }

        @Override
        @SuppressLint("NewApi")
        public View getView(final int position, View convertView, ViewGroup viewGroup) {

            MessageGroup group = dataSource.get(position);
            final ViewHolder viewHolder;
            //如果convertView为空即表示第一次创建，没有缓存
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater(null).inflate(R.layout.messages_item, null);
                assert convertView != null;
                viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.msglist_item_layout);
                viewHolder.faceView = (ImageView) convertView.findViewById(R.id.messages_item_face);
                viewHolder.groupLogo = (RoundCornerImageView) convertView.findViewById(R.id.messages_item_groupLogo);
                viewHolder.numView = (TextView) convertView.findViewById(R.id.messages_item_num);
                viewHolder.nameLabel = (TextView) convertView.findViewById(R.id.messages_item_name);
                viewHolder.timeLabel = (TextView) convertView.findViewById(R.id.messages_item_time);
                viewHolder.contentLabel = (TextView) convertView.findViewById(R.id.messages_item_content);
                viewHolder.failView = convertView.findViewById(R.id.messages_item_fail);
                viewHolder.delButton = (TextView) convertView.findViewById(R.id.messages_item_delete);
                viewHolder.silence = (ImageView) convertView.findViewById(R.id.message_item_silence);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Converts the 30dp swipe threshold to pixels. For example, at density 2.0 the finger
            // must move more than 60px horizontally.
            final float density = getResources().getDisplayMetrics().density;

            //是否群组免打扰
            boolean isGroupNoDisturbing = getActivity().getSharedPreferences("aaa", 0).getBoolean(group.name + "isGroupNoDisturbing", false);
            if (isGroupNoDisturbing) {
                viewHolder.silence.setVisibility(View.VISIBLE);
            } else {
                viewHolder.silence.setVisibility(View.GONE);
            }

            // Every touch on a row is consumed here (the listener always returns true), so this
            // listener handles both taps and swipes for the row. On release or cancel, any delete
            // button already showing is hidden first. A horizontal move of more than 30dp then
            // reveals this row's delete button. A short tap opens the conversation only if it did
            // not just dismiss an open delete button, so the first tap after a swipe only closes
            // it.
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        viewHolder.layout.setBackgroundResource(R.color.layout_gray);
                        downX = event.getX();
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        viewHolder.layout.setBackgroundResource(R.color.whites);
                        upX = event.getX();
                        boolean hasDel = false;
                        if (delButton != null) {
                            delButton.setVisibility(View.GONE);
                            delButton = null;
                            hasDel = true;
                        }
                        if (Math.abs(downX - upX) > 30 * density) {
                            viewHolder.layout.setBackgroundResource(R.color.whites);
                            viewHolder.delButton.setVisibility(View.VISIBLE);
                            delButton = holder.delButton;
                            viewHolder.delButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                        } else if (event.getAction() == MotionEvent.ACTION_UP && !hasDel) {
                            viewHolder.layout.setBackgroundResource(R.color.whites);
                            MessagesHelper.startUserMessagesActivity(getActivity(), group, -1);
                        }
                    }
                    return true;
                }
            });
            viewHolder.delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delButton != null) {
                        delButton.setVisibility(View.GONE);
                        delButton = null;
                    }
                    new AlertDialog.Builder(getActivity()).setTitle("是否删除此消息?").setMessage("删除将清除聊天记录")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {

                                @Override

                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                    // The group bound to this row is removed from the database by
                                    // name, and from dataSource and groups by object, so both
                                    // lists and the store stay in step.
                                    XHelperService.getSHelper().removeGroup(group.name);
                                    dataSource.remove(group);
                                    groups.remove(group);
                                    notifyDataSetChanged();
                                }

                            })

                            .setNegativeButton("否", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });
            // Group conversations are titled by roomNick, and others by nick.
            if ("group".equals(group.type)) {
                viewHolder.nameLabel.setText(group.roomNick);
            } else {
                viewHolder.nameLabel.setText(group.nick);
            }
            viewHolder.timeLabel.setText(MessagesHelper.getMessagesListTime(group.time));

            // The label is cleared first so that a parse failure, or a missing isFriends key
            // (getBoolean throws), leaves it empty instead of keeping text from a recycled row.
            // When isFriends is false, the "content" field is shown, falling back to the generated
            // request text.
            if ("bfd".equals(group.msgType)
                    || "alb".equals(group.msgType)) {
                viewHolder.contentLabel.setText("");
                try {
                    JSONObject json = new JSONObject(group.content);
                    boolean isFriends = json.getBoolean("isFriends");
                    if (isFriends) {
                        viewHolder.contentLabel.setText("[" + group.getDisplayNick() + "申请成为您的好友]");
                    } else {
                        String title = "[" + group.getDisplayNick() + "申请成为您的好友]";
                        viewHolder.contentLabel.setText(json.optString("content", title));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("jin".equals(group.msgType)) {//邀请加入群聊
                viewHolder.contentLabel.setText("");
                try {
                    JSONObject json = new JSONObject(group.content);
                    boolean isFriends = json.getBoolean("isFriends");
                    if (isFriends) {
                        viewHolder.contentLabel.setText("[" + json.optString("groupcontent") + "]");
                    } else {
                        viewHolder.contentLabel.setText("[" + json.optString("groupcontent") + "]");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("fil".equals(group.msgType)) {//文件类型
                // Starts empty so that an unknown ext or unparseable JSON shows nothing. The
                // result goes through Html.fromHtml so the font tag can colour the audio marker.
                String content = "";
                try {
                    JSONObject json = new JSONObject(group.content);
                    String ext = json.optString("ext", "");
                    if ("pic".equals(ext)) {//图片
                        if ("group".equals(group.type)) {
                            content = group.nick + ": [图片]";
                        } else {
                            content = "[图片]";
                        }
                    } else if ("aud".equals(ext)) {//音频
                        boolean isReceive = json.optBoolean("isReceive", false);
                        boolean isReaded = json.optBoolean("isReaded", false);
                        if ("group".equals(group.type)) {
                            // Only audio that was received and not yet read is highlighted.
                            if (!isReaded && isReceive) {
                                content = group.nick + "<font color='#DB624A'>: [音频]</font>";
                            } else {
                                content = group.nick + ": [音频]";
                            }
                        } else {
                            if (!isReaded && isReceive) {
                                content = "<font color='#DB624A'>[音频]</font>";
                            } else {
                                content = "[音频]";
                            }
                        }
                    } else if ("mov".equals(ext)) {//视频
                        if ("group".equals(group.type)) {
                            content = group.nick + ": [视频]";
                        } else {
                            content = "[视频]";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                viewHolder.contentLabel.setText(Html.fromHtml(content));
            } else if ("gps".equals(group.msgType)) {//位置
                viewHolder.contentLabel.setText("[位置]");
            } else if ("red".equals(group.msgType)) {//红包
                viewHolder.contentLabel.setText(group.nick + ": [群里发了红包,大家快来抢吧！" + "]");
            } else {
                // In group conversations, the sender's nick prefixes the message text.
                if ("group".equals(group.type)) {
                    viewHolder.contentLabel.setText(group.nick + ": " + group.content);
                } else {
                    viewHolder.contentLabel.setText(group.content);
                }
            }

            viewHolder.failView.setVisibility(group.isFailure ? View.VISIBLE : View.GONE);
            viewHolder.numView.setText(String.valueOf(group.num));
            // Badge text is set even when the badge is hidden. System groups never show a count.
            // The padding values are raw pixels, not dp.
            if (group.num > 0) {
                boolean isSys = group.isSys();
                viewHolder.numView.setVisibility(isSys ? View.GONE : View.VISIBLE);
                if (!isSys) {
                    // Single-digit counts use the dot background, centred at wrap-content size.
                    if (group.num < 10) {
                        viewHolder.numView.setBackgroundResource(R.drawable.xiaoxishuliang_1); // 点
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER;
                        viewHolder.numView.setPadding(3, 0, 3, 5);
                        viewHolder.numView.setLayoutParams(layoutParams);
                    }
                }
            } else {
                viewHolder.numView.setVisibility(View.GONE);
            }
            viewHolder.faceView.setVisibility(View.VISIBLE);
            //头像
            if (!TextUtils.isEmpty(group.face)) {
                // Tags are set before loading starts so the completion callback can compare them
                // with the loaded URI.
                viewHolder.groupLogo.setTag(Constants.getGroupLogo(group.face));
                if ("group".equals(group.type)) {
                    viewHolder.faceView.setVisibility(View.VISIBLE);
                    // A group row shows its logo in groupLogo. faceView is emptied so it keeps no
                    // image from a recycled row.
                    viewHolder.faceView.setImageBitmap(null);
                    viewHolder.groupLogo.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(Constants.getGroupLogo(group.face), viewHolder.groupLogo,
                            new SimpleImageLoadingListener() {
                                public void onLoadingComplete(String imageUri, View view,
                                                              Bitmap loadedImage) {
                                    if (loadedImage != null) {
                                        // The tag holds the URL this view was last bound to. If
                                        // the row was recycled for another URL before loading
                                        // finished, the image is cleared rather than shown on the
                                        // wrong row.
                                        if (view.getTag().equals(imageUri)) {
                                            Bitmap roundBitmap = CuttingBitmap.toRoundBitmap(loadedImage);
                                            ((ImageView) view).setImageBitmap(null);
                                            ((ImageView) view).setImageBitmap(roundBitmap);
                                        } else {
                                            ((ImageView) view).setImageBitmap(null);
                                        }
                                    }
                                }
                            });
                } else {
                    viewHolder.faceView.setTag(Constants.getUserPhoto_xx(group.face));
                    viewHolder.faceView.setVisibility(View.VISIBLE);
                    viewHolder.groupLogo.setVisibility(View.VISIBLE);
                    // A user row loads into faceView. groupLogo is emptied for the same reason.
                    viewHolder.groupLogo.setImageBitmap(null);
                    ImageLoader.getInstance().displayImage(Constants.getUserPhoto_xx(group.face), viewHolder.faceView,
                            new SimpleImageLoadingListener() {
                                public void onLoadingComplete(String imageUri, View view,
                                                              Bitmap loadedImage) {
                                    if (loadedImage != null) {
                                        if (view.getTag().equals(imageUri)) {
                                            Bitmap roundBitmap = CuttingBitmap.toRoundBitmap(loadedImage);
                                            ((ImageView) view).setImageBitmap(null);
                                            ((ImageView) view).setImageBitmap(roundBitmap);
                                        } else {
                                            ((ImageView) view).setImageBitmap(null);
                                        }
                                    }
                                }
                            });
                }
            } else {
                // Without a face, a group gets the bundled default logo. A user gets the default
                // photo, with groupLogo left INVISIBLE so the layout keeps its space.
                if ("group".equals(group.type)) {
                    viewHolder.faceView.setVisibility(View.INVISIBLE);
                    viewHolder.groupLogo.setVisibility(View.VISIBLE);
                    Bitmap defaultHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.group_default);
                    Bitmap roundBitmap = defaultHeadBitmap;
                    viewHolder.groupLogo.setImageBitmap(roundBitmap);
                    loadGroupFace(viewHolder.groupLogo, group.name);
                } else {
                    viewHolder.faceView.setVisibility(View.VISIBLE);
                    viewHolder.groupLogo.setVisibility(View.INVISIBLE);
                    viewHolder.faceView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang));
                }
            }
            return convertView;
        }


        /**
         * 显示群头像
         *
         * @param face 图片
         */
        private ImageView groupFace(String face) {
            ImageView iv = new ImageView(getActivity());
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            if (!TextUtils.isEmpty(face)) {
                ImageLoader.getInstance().displayImage(Constants.getUserPhoto_xx(face), iv);
            }
            // The drawable is read right after displayImage returns. If no bitmap is present yet,
            // the default photo is used instead, and its corners are rounded by the dimension's
            // pixel size.
            BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
            if (bd == null || bd.getBitmap() == null) {
                iv.setImageResource(R.drawable.zcdl_queshengtouxiang);
                bd = (BitmapDrawable) iv.getDrawable();
            }
            Bitmap bm = bd.getBitmap();
            int cornerSize = getResources().getDimensionPixelSize(R.dimen.message_group_face_corner);
            iv.setImageBitmap(RoundedBitmapDisplayer.roundCorners(bm, iv, cornerSize));
            return iv;
        }
    }

    /**
     * Rebuilds dataSource from groups on every text change. Non-empty text filters the list, and
     * empty text restores the full list and hides the keyboard.
     */
    private synchronized void query() {
        if (groups == null) {
            groups = new ArrayList<MessageGroup>();
        }
        adapter.dataSource.clear();
        String text = String.valueOf(editText.getText());
        if (!TextUtils.isEmpty(text)) {
            imgSearch.setVisibility(View.GONE);
            clearButton.setVisibility(View.VISIBLE);
            View view = getActivity().getCurrentFocus();
            // Emptiness is checked before trimming. Input of only spaces therefore trims to "",
            // which every non-empty nick, roomNick or content contains, so all such groups match.
            text = text.trim();
            List<MessageGroup> qList = new ArrayList<MessageGroup>();
            // The match is a case-sensitive substring check on nick, then roomNick, then content.
            // The else-if chain adds each group at most once, in the order of groups.
            for (MessageGroup group : groups) {
                if (!TextUtils.isEmpty(group.nick) && group.nick.contains(text)) {
                    qList.add(group);
                } else if (!TextUtils.isEmpty(group.roomNick) && group.roomNick.contains(text)) {
                    qList.add(group);
                } else if (!TextUtils.isEmpty(group.content) && group.content.contains(text)) {
                    qList.add(group);
                }
            }
            noDataView.setVisibility(qList.size() == 0 ? View.VISIBLE : View.GONE);
            adapter.dataSource.addAll(qList);
        } else {
            //关闭虚拟输入键盘
            View view2 = getActivity().getCurrentFocus();
            if (view2 != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view2.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            imgSearch.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
            adapter.dataSource.addAll(groups);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 重新获取表的头部信息，包含每个模块最后聊天记录
     */
    private synchronized void findGroups() {
        groups = XHelperService.getSHelper().findGroups();
        adapter.dataSource.clear();
        adapter.dataSource.addAll(groups);
        // When a search is active, query() clears dataSource again and reapplies the filter to the
        // reloaded groups.
        if (!TextUtils.isEmpty(editText.getText())) {
            query();
        } else {
            adapter.notifyDataSetChanged();
        }
        updateBarNum();
    }


    private void loadGroupFace(final RoundCornerImageView groupLogo, String name) {
    }

    @Override
    public void onDestroy() {
        // Undoes the two registrations made in onCreate.
        getActivity().unregisterReceiver(messageReceiver);
        smackAndroid.onDestroy();
        super.onDestroy();
    }

    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This action carries three cases, checked in order: network failure, network
            // recovery, and otherwise a message change that reloads the groups. If both flags are
            // set, failure wins.
            if (receiveAction.equals(action)) {
                boolean isNetFail = intent.getBooleanExtra("EXTRA_MESSAGE_NET_FAIL", false);
                if (isNetFail) {
                    isConnected = false;
                    if (netFailView != null) {
                        netFailView.setVisibility(View.VISIBLE);
                    }
                } else {
                    boolean isNetSucc = intent.getBooleanExtra("EXTRA_MESSAGE_NET_SUCC", false);
                    if (isNetSucc) {
                        isConnected = true;
                        if (netFailView != null) {
                            netFailView.setVisibility(View.GONE);
                        }
                    } else {
                        int messageid = intent.getIntExtra("EXTRA_MESSAGE_ID", -1);
                        String groupName = intent.getStringExtra("EXTRA_MESSAGE_GROUP_NAME");
                        //重新查询每个模块最后一条聊天记录
                        findGroups();
                        if (messageid > 0 && !TextUtils.isEmpty(groupName)) {
                            Intent msgIntent = new Intent("com.zalvavan.jiajiabang.message.messageReceive");
                            msgIntent.putExtra("EXTRA_MESSAGE_ID", messageid);
                            msgIntent.putExtra("EXTRA_MESSAGE_GROUP_NAME", groupName);
                            boolean isUpdate = intent.getBooleanExtra("EXTRA_MESSAGE_UPDATE", false);
                            msgIntent.putExtra("EXTRA_MESSAGE_UPDATE", isUpdate);
                        }
                    }
                }
            } else if ("android.intent.action.SCREEN_OFF".equals(action) || "android.intent.action.USER_PRESENT".equals(action)) {
                // 关灭屏幕
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    if (!reason.equals("homekey")) {
                        if (reason.equals("recentapps")) {
                        }
                    }
                }
                // 按home或最近应用
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Only mobile and Wi-Fi are checked. Any other network type counts as
                // disconnected.
                ConnectivityManager connectMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if ((mobNetInfo != null && mobNetInfo.isConnected())
                        || (wifiNetInfo != null && wifiNetInfo.isConnected())) {
                    isConnected = true;
                    if (netFailView != null) {
                        netFailView.setVisibility(View.GONE);
                    }
                } else {
                    isConnected = false;
                    if (netFailView != null) {
                        netFailView.setVisibility(View.VISIBLE);
                    }
                }

            }//网络变化

        }
    }

    /**
     * Sums num over all groups, not just the filtered rows, and includes system groups whose badge
     * is hidden. The host activity must be HomeActivity. Tab index 3 receives the total.
     */
    public void updateBarNum() {
        int num = 0;
        for (int i = 0; i < groups.size(); i++) {
            num += groups.get(i).num;
        }
        HomeActivity a = (HomeActivity) getActivity();
        a.updateTabMsg(3, num);
    }
}
