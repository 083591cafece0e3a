/*
 * Shows the user's albums as a paged, pull-to-refresh list and routes taps to album or
 * album-creation screens. doRequestData fetches a page through CommunityHttpClient.albumlist into
 * albumsList, which CreatedAlbumsAdapter renders; bRefresh, id_min and bLoadingMore are shared
 * state deciding whether a response replaces or extends that list. A pull-down, getNewMsg or a
 * newly created album sets bRefresh before calling doRequestData; reaching the list end when the
 * row count is a non-zero multiple of 20 requests the next page. Results of the opened activities
 * come back to onActivityResult, which patches, reorders or removes entries in place, and may
 * start SMS invites through doSendMsg.
 */
package com.zalvavan.jiajiabang.albums;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.InviteInfoSMSEntity;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.models.AlbumsEntity;
import com.zalvavan.jiajiabang.models.AlbumsInfoEntity;
import com.zalvavan.jiajiabang.models.AlbumsListEntity;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.PullDownViewForListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CreatedAlbumsListFragment extends BaseFragment {

    /**
     * Request codes that let onActivityResult tell a return from the album-creation screen apart
     * from a return from an album's photo list.
     */
    private static final int REQUEST_FROM_CREATED_ALBUMS_LIST_TO_CREATE_ALBUM = 1006;
    private static final int REQUEST_FROM_CREATED_ALBUMS_LIST_TO_ALBUM_LIST = 1007;

    private PullDownViewForListView pullDownViewForListView;
    /**
     * Backing list read directly by the adapter and the click handler; entries are mutated in
     * place, so every change must be followed by notifyDataSetChanged.
     */
    private ArrayList<AlbumsEntity> albumsList = new ArrayList<AlbumsEntity>();
    private CreatedAlbumsAdapter adapter;

    String userId;
    /**
     * While true, the next doRequestData asks from id 0 and its success callback clears the list
     * before adding the new page.
     */
    private boolean bRefresh;    //是否是刷新列表

    /**
     * Forces a reload from the first page, replacing the current rows once the response arrives.
     */
    public void getNewMsg() {
        bRefresh = true;
        doRequestData();
    }

    /**
     * 跟新默认相册消息数 [相册默认传0]
     */
    public void updateMsgNum(int gid) {
        if (null != albumsList) {
            // A gid of 0 clears the message count on every album; any other gid clears only albums
            // with that gid.
            if (gid == 0) {
                for (AlbumsEntity list : albumsList) {
                    list.countMes = 0;
                }
                adapter.notifyDataSetChanged();
                return;
            }
            // Records whether any entry matched so the list is redrawn only when a count actually
            // changed.
            boolean bSeekout = false;
            for (AlbumsEntity list : albumsList) {
                if (list.gid == gid) {
                    bSeekout = true;
                    list.countMes = 0;
                }
            }
            if (bSeekout) {
                adapter.notifyDataSetChanged();
            }
         }
     }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The user id is cached for the invite request in doSendMsg; if the application is null it
        // stays null.
        CustomApplication app = (CustomApplication) getActivity().getApplication();
        if (app != null) {
               userId = app.user.uid;
           }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_created_albums, container, false);
        assert view != null;

        pullDownViewForListView = (PullDownViewForListView) view.findViewById(R.id.pull_down_view);
        // A pull-down sets the refresh flag so the response replaces the list, and the callbacks
        // call endUpdate to close the pull-down indicator.
        pullDownViewForListView.setUpdateHandle(new PullDownViewForListView.UpdateHandle() {
            @Override
            public void onUpdate() {
                bRefresh = true;
                doRequestData();
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.listView);
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_created_albums_listview_rooter, null);
        View footerView2 = LayoutInflater.from(getActivity()).inflate(R.layout.space_view, null);
        // Footers follow the adapter rows, so the first footer sits at position albumsList.size(),
        // which the click handler treats as "create album"; the second footer falls at size + 1
        // and matches neither branch.
        listView.addFooterView(footerView);
        listView.addFooterView(footerView2);
        adapter = new CreatedAlbumsAdapter(getActivity());

        listView.setAdapter(adapter);
        listView.setOnScrollListener(lvScrollListener);
        listView.setOnItemClickListener(new OnItemClickListener() {   //侦听点击事件

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions below the list size are album rows; clearing countDyns removes its
                // part of the badge before the album screen opens.
                if (position < albumsList.size()) {
                    albumsList.get(position).countDyns = 0;
                    adapter.notifyDataSetChanged();

                    Intent intent = new Intent(getActivity(), AlbumsPhotoListActivity.class);
                    intent.putExtra("gid", albumsList.get(position).gid);
                    intent.putExtra("albums_name", albumsList.get(position).name);
                    intent.putExtra("b_from_created_albums_list", true);
                    startActivityForResult(intent, REQUEST_FROM_CREATED_ALBUMS_LIST_TO_ALBUM_LIST);

                } else if (position == albumsList.size()) {
                    Intent intent = new Intent(getActivity(), CreateAlbumsActivity.class);
                    startActivityForResult(intent, REQUEST_FROM_CREATED_ALBUMS_LIST_TO_CREATE_ALBUM);
                }
            }

        });

        // First load: bRefresh is false and id_min is still 0, so the first page is requested and
        // appended to the empty list.
        doRequestData();
        return view;
    }

    void showHelp() {
        // The "albums" flag in the "help" preferences is written before the dialog is shown, so
        // the help appears only the first time an empty list is seen.
        SharedPreferences sp = getActivity().getSharedPreferences("help", Context.MODE_PRIVATE);
        boolean showHelp = sp.getBoolean("albums", false);
        if (!showHelp) {
            sp.edit().putBoolean("albums", true).commit();
            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(R.layout.albums_help_dialog);
            // A tap anywhere on the dialog's root view dismisses it.
            dialog.findViewById(R.id.rootView).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * id_min is the gid of the last album loaded and serves as the paging cursor; bLoadingMore
     * blocks another load-more while one is pending and is cleared in every callback.
     */
    private int id_min;
    private boolean bLoadingMore;

    private void doRequestData() {
        int id;
        if (bRefresh) {
            id = 0;
        } else {
            id = id_min;
        }
        // Captured at call time so the success callback clears or appends according to the mode
        // the request started in, even if bRefresh changes before the response arrives.
        final boolean refreshing = bRefresh;
        CommunityHttpClient.albumlist(getActivity(), 0, id, null, 0, new CommunityHttpResponseHandler<AlbumsListEntity>() {

            @Override
            public void onSuccess(AlbumsListEntity response) {
                bLoadingMore = false;
                // The list is cleared only when new data arrives, so the old rows stay visible
                // during a refresh.
                if (refreshing) {
                    albumsList.clear();
                    id_min = 0;
                    bRefresh = false;
                    pullDownViewForListView.endUpdate();

                }
                if (response != null) {
                    // An empty page leaves id_min unchanged; a page with gids 50, 42, 37 sets
                    // id_min to 37, which the next load-more sends as id.
                    if (response.albumsList != null && response.albumsList.size() > 0) {
                        albumsList.addAll(response.albumsList);
                        int size = response.albumsList.size();
                        id_min = response.albumsList.get(size - 1).gid;
                    }
                }
                adapter.notifyDataSetChanged();
                // An empty list after loading triggers the help dialog, which itself shows only
                // once.
                if (albumsList.isEmpty()) {
                    showHelp();
                }
            }

            @Override
            public void onFailure(ErrorEntity errorInfo) {
                bLoadingMore = false;
                if (bRefresh) {
                    bRefresh = false;
                    pullDownViewForListView.endUpdate();
                }
                // Error code "000001" hands the user to invalidUser on the application.
                if (errorInfo.errCode.equals("000001")) {
                    CustomApplication application = (CustomApplication) getActivity().getApplication();
                    application.invalidUser(getActivity());    //重新登陆
                }
                if (albumsList.isEmpty()) {
                    showHelp();
                }

            }

            @Override
            public void onFailure(Object errorInfo) {
                bLoadingMore = false;
                if (bRefresh) {
                    pullDownViewForListView.endUpdate();
                    bRefresh = false;
                }
                if (albumsList.isEmpty()) {
                    showHelp();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with RESULT_OK are acted on; others leave the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_FROM_CREATED_ALBUMS_LIST_TO_CREATE_ALBUM) {
                // A newly created album triggers a full reload, then SMS invites for any
                // recipients returned under "need_to_send_message_user".
                bRefresh = true;
                doRequestData();
                Bundle bundle = data.getExtras();
                if (null != bundle) {
                    ArrayList<String> needSendMsgUser = bundle.getStringArrayList("need_to_send_message_user");
                    if (null != needSendMsgUser && needSendMsgUser.size() > 0) {
                        doSendMsg(needSendMsgUser);
                    }
                }
                return;
            }
            if (requestCode == REQUEST_FROM_CREATED_ALBUMS_LIST_TO_ALBUM_LIST) {
                int backMode = data.getIntExtra("back_mode", 0); //1、 退出群相册后需要刷新相册列表
                // A back_mode of 1010 removes the returned album locally instead of reloading the
                // list.
                if (backMode == 1010) {
                    int gid = data.getIntExtra("albums_gid", 0);
                    if (gid != 0) {
                        AlbumsEntity groupInfo = null;
                        // The loop keeps the last entry with a matching gid, so with duplicate
                        // gids only that one is removed.
                        for (AlbumsEntity group : albumsList) {
                            if (group.gid == gid) {
                                groupInfo = group;
                            }
                        }
                        if (groupInfo != null) {
                            albumsList.remove(groupInfo);
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                } else {  //2、 设置置顶/修改聊天相册名字/增加相册成员后需要刷新相册列表
                    // Any other back mode patches the matching entry according to the boolean
                    // flags in the result.
                    final int gid = data.getIntExtra("albums_gid", 0);
                    if (gid != 0) {
                        AlbumsEntity groupInfo = null;
                        for (AlbumsEntity group : albumsList) {
                            if (group.gid == gid) {
                                groupInfo = group;
                            }
                        }

                        if (groupInfo != null) {

                            boolean bSetTop = data.getBooleanExtra("b_set_top", false);
                            boolean bModifyName = data.getBooleanExtra("b_modify_name", false);
                            final boolean bAddMember = data.getBooleanExtra("b_add_member", false);
                            boolean bDeleteMember = data.getBooleanExtra("b_delete_member", false);
                            final boolean bModifyCover = data.getBooleanExtra("b_modify_cover", false);
                            int member_num = data.getIntExtra("member_num", 0);

                            if (bModifyName) {
                                groupInfo.name = data.getStringExtra("modify_name");
                            }

                            // Setting the album to top moves the entry to index 0 so it renders
                            // first.
                            if (bSetTop) {
                                albumsList.remove(groupInfo);
                                albumsList.add(0, groupInfo);
                            }

                            // Member count and cover need server data, so they are fetched with
                            // albuminfo and applied after this method has already redrawn the
                            // list; a deleted member uses member_num from the result without a
                            // request.
                            if (bAddMember || bModifyCover) {
                                CommunityHttpClient.albuminfo(getActivity(), gid, new CommunityHttpResponseHandler<AlbumsInfoEntity>() {

                                    @Override
                                    public void onSuccess(AlbumsInfoEntity response) {
                                        if (null != response) {
                                            if (null != response.userList && response.userList.size() > 0) {
                                                // The entry is looked up again by gid when the
                                                // response arrives, and it is updated only when the
                                                // returned user list is non-empty; the member count
                                                // becomes that list's size.
                                                for (AlbumsEntity group : albumsList) {
                                                    if (group.gid == gid) {
                                                        if (bAddMember) {
                                                            group.countMems = response.userList.size();
                                                        }
                                                        if (bModifyCover) {
                                                            group.cover = response.cover;
                                                        }
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(ErrorEntity errorInfo) {
                                        if (errorInfo.errCode.equals("000001")) {
                                            CustomApplication application = (CustomApplication) getActivity().getApplication();
                                            application.invalidUser(getActivity());    //重新登陆
                                        }
                                    }
                                });
                            } else if (bDeleteMember) {
                                groupInfo.countMems = member_num;
                            }

                            // One redraw covers the name change, the move to top and the
                            // member-count update made above.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the next page when scrolling stops with the last row on screen.
     */
    private OnScrollListener lvScrollListener = new OnScrollListener() {
        boolean isEnd = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                if (isEnd) {
                    // A non-zero multiple of 20 implies the last page was full: 40 rows requests
                    // more, 37 does not.
                    if (null != albumsList && albumsList.size()!=0  && albumsList.size() % 20 == 0 && !bLoadingMore) {
                        bLoadingMore = true;
                        doRequestData();
                    }
                }

            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // totalItemCount includes both footers, so isEnd holds only when the last footer is
            // visible.
            isEnd = (firstVisibleItem + visibleItemCount == totalItemCount);
        }
    };

    /* 创建相册adapter
     */
    public class CreatedAlbumsAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public CreatedAlbumsAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Only album rows are counted; the footers are added by the ListView itself.
            return albumsList.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId are placeholders; callers read albumsList by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row view caches its child views in a ViewHolder tag; recycled rows reuse that
            // tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.albums_listview_item, null);
                holder = new ViewHolder();
                assert convertView != null;
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.dateline = (TextView) convertView.findViewById(R.id.time);
                holder.cover = (ImageView) convertView.findViewById(R.id.cover);
                holder.peopleNum = (TextView) convertView.findViewById(R.id.peopleNum);
                holder.commentNum = (TextView) convertView.findViewById(R.id.commentNum);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 绑定数据
            AlbumsEntity albumsEntity = albumsList.get(position);

            if (!TextUtils.isEmpty(albumsEntity.name)) {  //名称
                holder.name.setText(albumsEntity.name);
            } else {
                holder.name.setText("");
            }

            // dateline is in seconds; the long literal makes the multiplication to milliseconds
            // long arithmetic so it cannot overflow int.
            if (albumsEntity.dateline > 0) {   //创建日期
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                String time = simpleDateFormat.format(new Date(albumsEntity.dateline * 1000L));
                holder.dateline.setText(time);
            } else {
                holder.dateline.setText("");
            }

            // The badge adds countDyns and countMes, so 3 and 2 show 5; a row tap clears the first
            // and updateMsgNum the second.
            int commentNum = albumsEntity.countDyns + albumsEntity.countMes;   //相册未读消息条数
            holder.commentNum.setText(commentNum + "");
            holder.peopleNum.setText(albumsEntity.countMems + "人");

            // The default cover is set first so a recycled row never keeps the previous album's
            // image while loading or when the cover is empty.
            Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.jxc_morenfengmian1);
            holder.cover.setImageBitmap(defaultBitmap);
            if (!TextUtils.isEmpty(albumsEntity.cover)) {   //相册封面
                ImageLoader.getInstance().displayImage(albumsEntity.cover, holder.cover);
            }

            return convertView;
        }
    }

    /**
     * Caches a row's child views so getView avoids repeated findViewById calls.
     */
    private class ViewHolder {
        TextView name;
        TextView dateline;
        ImageView cover;
        TextView peopleNum;
        TextView commentNum;
    }


    /**
     * 发送短信
     */
    private void doSendMsg(final ArrayList<String> needSendMsgList) {
        // The progress indicator opened here is closed in the handler for every result code.
        showProgress(R.string.data_loading);
        HttpClientManager.postRequest(getActivity(), "/family/inviteinfo", new HttpClientHandler(new InviteInfoSMSEntity()) {
            @Override
            protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                closeProgress();
                switch (message.getResultCode()) {
                    case 200: {
                        List<Object> data = message.getData();
                        if (data != null) {
                            // The first element of the returned data is taken as the invite
                            // content.
                            InviteInfoSMSEntity e = (InviteInfoSMSEntity) data.get(0);
                            StringBuilder builder = new StringBuilder();
                            // Recipients are joined with a trailing ";", so ["a", "b"] gives
                            // "smsto:a;b;", and the SMS screen opens with that body.
                            for (String aChosenFamily : needSendMsgList) {
                                builder.append(aChosenFamily).append(";");
                            }
                            Uri uri = Uri.parse("smsto:" + builder);
                            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                            it.putExtra("sms_body", e.getContent());
                            startActivity(it);
                        }
                    }
                    break;
                    default:
                        // Any result code other than 200 shows the server's message in a dialog.
                        MessageDialog.show(getActivity(), message.getResultMsg());
                        break;
                }
            }
        }, new String[]{
                "userId", userId
        });
    }
}
