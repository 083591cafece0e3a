/*
 * Shows one album's timeline of posts in a pull-to-refresh list, loaded page by page from the
 * community server, with a header that announces new messages and a footer shown only while the
 * list is empty. onCreateView reads gid from the host intent, builds the header, footer, adapter
 * and listeners, then makes the first doRequestData call. A pull-down sets bRefresh so the next
 * request starts from id 0 and replaces the list, while stopping at the end of the list requests
 * the page after id_min, the record_id of the last loaded post. The adapter reads homeTimeList
 * directly, so every change to that list is followed by notifyDataSetChanged. addData, delData,
 * modifyPraise, modifyCommentNum and updateNewMsgTip let other code edit rows or the tip in place;
 * they use views and the adapter built in onCreateView, so they must run only after it.
 */
package com.zalvavan.jiajiabang.albums;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.models.AlbumsPicHomeTimeEntity;
import com.zalvavan.jiajiabang.models.AlbumsPicListEntity;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.models.MsgNumEntity;
import com.zalvavan.jiajiabang.models.PicEntity;
import com.zalvavan.jiajiabang.models.SimpleUserEntity;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.PullDownViewForListView;

import java.util.ArrayList;

public class HomeTimeFragment extends BaseFragment {
    /**
     * Backing list of the adapter; the list view's header sits at position 0, so list position i
     * shows element i - 1.
     */
    private ArrayList<AlbumsPicHomeTimeEntity> homeTimeList = new ArrayList<>();
    private PullDownViewForListView pullDownViewForListView;
    private AlbumsListAdapter adapter;
    /**
     * Album id taken from the host intent; -1 means the extra was absent.
     */
    private int gid;
    /**
     * Set only by doRefresh and cleared when that refresh's response or failure arrives.
     */
    private boolean bRefresh;
    private TextView msgNum;
    private ImageView msgHeadImg;
    private RelativeLayout msg_tip_layout;

    /**
     * Accepts any index from 0 through size inclusive, so index == size appends; an out-of-range
     * index is ignored without notice. After a successful insert the list has items, so the
     * empty-state footer is hidden.
     */
    public void addData(int index, AlbumsPicHomeTimeEntity albumsPicHomeTimeEntity){
        if(homeTimeList != null && index >= 0 && index <= homeTimeList.size()) {
            homeTimeList.add(index, albumsPicHomeTimeEntity);
            adapter.notifyDataSetChanged();
            if(homeTimeList.size() > 0)
                footerView.setVisibility(View.GONE);
            else
                footerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Matches are collected first and removed afterwards with removeAll, because removing inside
     * the for-each loop would throw ConcurrentModificationException. Every entry with the given
     * record_id is removed, duplicates included; nothing is redrawn when none match.
     */
    public void delData(int record_id){
        if(homeTimeList != null && homeTimeList.size() > 0){
            ArrayList<AlbumsPicHomeTimeEntity> tempList = new ArrayList<AlbumsPicHomeTimeEntity>();
            for(AlbumsPicHomeTimeEntity albumsPicHomeTimeEntity : homeTimeList){
                if(albumsPicHomeTimeEntity.record_id == record_id){
                    tempList.add(albumsPicHomeTimeEntity);
                }
            }
            if(tempList.size() > 0) {
                homeTimeList.removeAll(tempList);
                adapter.notifyDataSetChanged();
                footerView.setVisibility(homeTimeList.size() > 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Sets likeNum on every entry with this record_id and redraws even when none matched; an empty
     * list returns without redrawing.
     */
    public void modifyPraise(int record_id, int praiseNum){
        if(homeTimeList != null && homeTimeList.size() > 0){
            for(AlbumsPicHomeTimeEntity albumsPicHomeTimeEntity : homeTimeList){
                if(albumsPicHomeTimeEntity.record_id == record_id){
                    albumsPicHomeTimeEntity.likeNum = praiseNum;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same pattern as modifyPraise, but for commentNum.
     */
    public void modifyCommentNum(int record_id, int commentNum){
        if(homeTimeList != null && homeTimeList.size() > 0){
            for(AlbumsPicHomeTimeEntity albumsPicHomeTimeEntity : homeTimeList){
                if(albumsPicHomeTimeEntity.record_id == record_id){
                    albumsPicHomeTimeEntity.commentNum = commentNum;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * With bRefresh set, doRequestData asks from id 0 and its success handler clears the list
     * before adding the new page.
     */
    public void doRefresh(){
        bRefresh = true;
        doRequestData();
    }

    /**
     * Paging cursor sent with load-more requests: the record_id of the last post in the latest
     * non-empty page, reset to 0 by a refresh.
     */
    private int id_min;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_time, container, false);
        assert view != null;
        // A missing gid closes the host activity.
        gid = getActivity().getIntent().getIntExtra("gid", -1);
        if(gid == -1)
            getActivity().finish();
        pullDownViewForListView = (PullDownViewForListView)view.findViewById(R.id.pull_down_view);
        // A pull-down gesture on the custom view triggers the same path as a programmatic
        // doRefresh.
        pullDownViewForListView.setUpdateHandle(new PullDownViewForListView.UpdateHandle() {
            @Override
            public void onUpdate() {
                doRefresh();
            }
        });
        ListView listView = (ListView)view.findViewById(R.id.listview);
        //添加头部
        View headView = LayoutInflater.from(getActivity()).inflate(R.layout.new_msg_tip_layout, null);
        assert headView != null;
        msgNum = (TextView)headView.findViewById(R.id.msgNum);
        msgHeadImg = (ImageView)headView.findViewById(R.id.msgHeadImg);
        msg_tip_layout = (RelativeLayout) headView.findViewById(R.id.msg_tip_layout);
        msg_tip_layout.setVisibility(View.GONE);
        // Tapping the tip hides it here and, through the host activity, in the photo wall
        // fragment, so the host must be an AlbumsPhotoListActivity or the cast fails. It then
        // records the request flag and gid on the application object before opening the message
        // screen for this album.
        headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                msg_tip_layout.setVisibility(View.GONE);
                AlbumsPhotoListActivity albumsPhotoListActivity = (AlbumsPhotoListActivity)getActivity();
                albumsPhotoListActivity.photoWallFragment.updateNewMsgTip(null);
                CustomApplication application = (CustomApplication) getActivity().getApplication();
                application.bNewMsgRequest = true;
                application.gid = gid;
                Intent intent = new Intent(getActivity(), AlbumsMsgActivity.class);
                intent.putExtra("gid", gid);
                startActivity(intent);
            }
        });
        // Header and footer are added before setAdapter, which older Android versions require for
        // header and footer views.
        listView.addHeaderView(headView);
        //添加底部
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_home_time_rooter, null);
        assert footerView != null;
        // Kept hidden until the first response shows whether the list is empty.
        footerView.setVisibility(View.GONE);
        listView.addFooterView(footerView);

        adapter = new AlbumsListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnScrollListener(lvScrollListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the header and position size + 1 is the footer, so only 1..size
                // map to posts; e.g. a tap at position 3 opens homeTimeList.get(2). The detail
                // screen is started for a result under request code 2005.
                if(i > 0 && i <= homeTimeList.size()){
                    Intent intent = new Intent(getActivity(), PhotoDetailActivity.class);
                    intent.putExtra("record_id", homeTimeList.get(i - 1).record_id);
                    intent.putExtra("gid", gid);
                    startActivityForResult(intent, 2005);
                }
            }
        });
        doRequestData();
        return view;
    }

    /**
     * bFirstTime limits the blocking progress dialog to the initial load. bLoadingMore is set by
     * the scroll listener before a page request and cleared by every response, so a second page
     * request is not started while one is pending.
     */
    boolean bFirstTime = true;
    boolean bLoadingMore;

    /**
     * Builds one page request: id 0 for a refresh, otherwise id_min for the page after the last
     * loaded post.
     */
    private void doRequestData(){
        int id;
        if(bRefresh){
            id = 0;
        }else{
            id = id_min;
        }
        if(bFirstTime)showProgress(R.string.loading);
        // Snapshot of the refresh flag at request time; the success handler uses it, so a
        // load-more response that lands after a pull-down began still appends instead of clearing
        // the list.
        final boolean refreshing = bRefresh;
        CommunityHttpClient.piclist(getActivity(), gid, 1, id, new CommunityHttpResponseHandler<AlbumsPicListEntity>() {
            @Override
            public void onSuccess(AlbumsPicListEntity response) {
                bLoadingMore = false;
                if(refreshing){
                    // A refresh drops the old rows and cursor first, so the returned page becomes
                    // the whole list.
                    homeTimeList.clear();
                    id_min = 0;
                    pullDownViewForListView.endUpdate();
                    bRefresh = false;
                }
                if(bFirstTime) {
                    closeProgress();
                    bFirstTime = false;
                }
                if(response != null && response.homeTimeList != null && response.homeTimeList.size() > 0){
                    homeTimeList.addAll(response.homeTimeList);
                    int size = response.homeTimeList.size();
                    // The last element of the page sets the next cursor; e.g. a page whose last
                    // post has record_id 101 makes the next load-more request send 101. An empty
                    // page leaves id_min unchanged.
                    id_min = response.homeTimeList.get(size-1).record_id;
                }
                // The footer is shown only when no posts are loaded at all, after either a refresh
                // or a load.
                if(homeTimeList.size() > 0)
                    footerView.setVisibility(View.GONE);
                else
                    footerView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }

            // Failure handlers check the live bRefresh rather than the snapshot, so any pending
            // pull-down animation is ended here.
            @Override
            public void onFailure(ErrorEntity errorInfo) {
                bLoadingMore = false;
                if(bRefresh) {
                    bRefresh = false;
                    pullDownViewForListView.endUpdate();
                }
                if(bFirstTime){
                    closeProgress();
                    bFirstTime = false;
                }
                if(homeTimeList.size() > 0)
                    footerView.setVisibility(View.GONE);
                else
                    footerView.setVisibility(View.VISIBLE);
                // The error code "000001" is passed to the application's invalidUser handling for
                // this activity.
                if (errorInfo.errCode.equals("000001")) {
                    CustomApplication application = (CustomApplication) getActivity().getApplication();
                    application.invalidUser(getActivity());
                }
            }

            // Failure without a structured error body: the same cleanup, but no user check.
            @Override
            public void onFailure(Object errorInfo) {
                bLoadingMore = false;
                if(bRefresh) {
                    bRefresh = false;
                    pullDownViewForListView.endUpdate();
                }
                if(bFirstTime){
                    closeProgress();
                    bFirstTime = false;
                }
                if(homeTimeList.size() > 0)
                    footerView.setVisibility(View.GONE);
                else
                    footerView.setVisibility(View.VISIBLE);
            }
        });
    }

    View footerView;

    /**
     * Loads the next page when scrolling stops with the last row visible. isEnd is kept between
     * calls so that onScrollStateChanged can use the value recorded by the most recent onScroll.
     */
    private AbsListView.OnScrollListener lvScrollListener = new AbsListView.OnScrollListener() {
        boolean isEnd = false;
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if(scrollState == SCROLL_STATE_IDLE){
                // A nonzero multiple of 20 loaded posts is treated as a sign that more may exist,
                // while any other count stops paging; e.g. 40 posts load another page, 37 do not,
                // and 0 never pages, leaving an empty list to the pull-down.
                if(!bLoadingMore && isEnd && homeTimeList != null && homeTimeList.size() != 0 && homeTimeList.size() % 20 == 0){
                    bLoadingMore = true;
                    doRequestData();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // totalItemCount counts header and footer too, so this is true once the footer row is
            // on screen.
            isEnd = firstVisibleItem + visibleItemCount == totalItemCount;
        }
    };

    /**
     * Inner adapter that reads homeTimeList from the fragment; getItem and getItemId both return
     * the position itself, not the post.
     */
    public class AlbumsListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public AlbumsListAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return homeTimeList.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Recycled rows carry their ViewHolder as the view tag, so findViewById runs only when a
         * row is first inflated.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if(view == null){
                view = inflater.inflate(R.layout.activity_albums_list_item, null);
                holder = new ViewHolder();
                assert view != null;
                holder.headImg = (ImageView)view.findViewById(R.id.headImg);
                holder.name = (TextView)view.findViewById(R.id.name);
                holder.content = (TextView)view.findViewById(R.id.content);
                holder.time = (TextView)view.findViewById(R.id.time);
                holder.commentNum = (TextView)view.findViewById(R.id.commentNum);
                holder.likeNum = (TextView)view.findViewById(R.id.likeNum);
                holder.oneImg = (ImageView)view.findViewById(R.id.oneImg);
                holder.img1 = (ImageView)view.findViewById(R.id.img1);
                holder.img2 = (ImageView)view.findViewById(R.id.img2);
                holder.img3 = (ImageView)view.findViewById(R.id.img3);
                holder.img4 = (ImageView)view.findViewById(R.id.img4);
                holder.dotted_line = (ImageView) view.findViewById(R.id.dotted_line);
                view.setTag(holder);
            }else{
                holder = (ViewHolder)view.getTag();
            }
            //最后一项不显示点线
            if(i == homeTimeList.size() - 1){
                holder.dotted_line.setVisibility(View.GONE);
            }else{
                holder.dotted_line.setVisibility(View.VISIBLE);
                Drawable bg = holder.dotted_line.getBackground();
                if(bg != null && bg instanceof BitmapDrawable){
                    BitmapDrawable b = (BitmapDrawable)bg;
                    // mutate gives this drawable its own state, so changing the tile mode does not
                    // alter other views that share the same background resource.
                    b.mutate(); //make sure that we aren't sharing state anymore
                    // Repeat tiling lets the dotted bitmap fill the separator instead of
                    // stretching.
                    b.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                }
            }
            final AlbumsPicHomeTimeEntity homeTimeEntity = homeTimeList.get(i);
            // Recycled rows always get text set, even empty, so a previous post's content never
            // remains on screen.
            if(!TextUtils.isEmpty(homeTimeEntity.content)){
                //更换文字为表情图片
                SpannableString spannableString = EmojiHelper.getInstance(getActivity().getApplicationContext()).getExpressionString(homeTimeEntity.content);
                holder.content.setText(spannableString);
            }else{
                holder.content.setText("");
            }
            if(homeTimeEntity.dateline != 0){
                // A dateline of 0 is shown as no time at all; any other value is formatted by
                // Utils.getStandardDate.
                holder.time.setText(Utils.getStandardDate(homeTimeEntity.dateline));
            }else{
                holder.time.setText("");
            }
            holder.commentNum.setText(homeTimeEntity.commentNum + "");
            holder.likeNum.setText(homeTimeEntity.likeNum + "");
            //图片
            ArrayList<PicEntity> picList = homeTimeEntity.picData;
            if(picList != null && picList.size() > 0){
                int length = picList.size();
                if(length == 1){
                    holder.img1.setVisibility(View.GONE);
                    holder.img2.setVisibility(View.GONE);
                    holder.img3.setVisibility(View.GONE);
                    holder.img4.setVisibility(View.GONE);
                    holder.oneImg.setVisibility(View.VISIBLE);
                    holder.oneImg.setImageBitmap(null);
                    ImageLoader.getInstance().displayImage(picList.get(0).imgUrl, holder.oneImg);
                }else if(length == 2){
                    holder.img1.setVisibility(View.VISIBLE);
                    holder.img2.setVisibility(View.VISIBLE);
                    holder.img3.setVisibility(View.GONE);
                    holder.img4.setVisibility(View.GONE);
                    holder.oneImg.setVisibility(View.GONE);
                    holder.img1.setImageBitmap(null);
                    holder.img2.setImageBitmap(null);
                    ImageLoader.getInstance().displayImage(picList.get(0).imgUrl, holder.img1);
                    ImageLoader.getInstance().displayImage(picList.get(1).imgUrl, holder.img2);
                    // Listeners are reattached on every bind so they capture this row's post; each
                    // slot passes its picture's position as "index" to the detail screen, e.g. the
                    // third slot sends 2.
                    holder.img1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), PhotoDetailActivity.class);
                            intent.putExtra("record_id", homeTimeEntity.record_id);
                            intent.putExtra("index", 0);
                            intent.putExtra("gid", gid);
                            startActivity(intent);
                        }
                    });
                    holder.img2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), PhotoDetailActivity.class);
                            intent.putExtra("record_id", homeTimeEntity.record_id);
                            intent.putExtra("index", 1);
                            intent.putExtra("gid", gid);
                            startActivity(intent);
                        }
                    });
                }else if(length == 3){
                    holder.img1.setVisibility(View.VISIBLE);
                    holder.img2.setVisibility(View.VISIBLE);
                    holder.img3.setVisibility(View.VISIBLE);
                    holder.img4.setVisibility(View.GONE);
                    holder.oneImg.setVisibility(View.GONE);
                    holder.img1.setImageBitmap(null);
                    holder.img2.setImageBitmap(null);
                    holder.img3.setImageBitmap(null);
                    ImageLoader.getInstance().displayImage(picList.get(0).imgUrl, holder.img1);
                    ImageLoader.getInstance().displayImage(picList.get(1).imgUrl, holder.img2);
                    ImageLoader.getInstance().displayImage(picList.get(2).imgUrl, holder.img3);
                    holder.img1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), PhotoDetailActivity.class);
                            intent.putExtra("record_id", homeTimeEntity.record_id);
                            intent.putExtra("index", 0);
                            intent.putExtra("gid", gid);
                            startActivity(intent);
                        }
                    });
                    holder.img2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), PhotoDetailActivity.class);
                            intent.putExtra("record_id", homeTimeEntity.record_id);
                            intent.putExtra("index", 1);
                            intent.putExtra("gid", gid);
                            startActivity(intent);
                        }
                    });
                    holder.img3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), PhotoDetailActivity.class);
                            intent.putExtra("record_id", homeTimeEntity.record_id);
                            intent.putExtra("index", 2);
                            intent.putExtra("gid", gid);
                            startActivity(intent);
                        }
                    });
                }else if(length == 4){
                    holder.img1.setVisibility(View.VISIBLE);
                    holder.img2.setVisibility(View.VISIBLE);
                    holder.img3.setVisibility(View.VISIBLE);
                    holder.img4.setVisibility(View.VISIBLE);
                    holder.oneImg.setVisibility(View.GONE);
                    holder.img1.setImageBitmap(null);
                    holder.img2.setImageBitmap(null);
                    holder.img3.setImageBitmap(null);
                    holder.img4.setImageBitmap(null);
                    ImageLoader.getInstance().displayImage(picList.get(0).imgUrl, holder.img1);
                    ImageLoader.getInstance().displayImage(picList.get(1).imgUrl, holder.img2);
                    ImageLoader.getInstance().displayImage(picList.get(2).imgUrl, holder.img3);
                    ImageLoader.getInstance().displayImage(picList.get(3).imgUrl, holder.img4);
                    holder.img1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), PhotoDetailActivity.class);
                            intent.putExtra("record_id", homeTimeEntity.record_id);
                            intent.putExtra("index", 0);
                            intent.putExtra("gid", gid);
                            startActivity(intent);
                        }
                    });
                    holder.img2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), PhotoDetailActivity.class);
                            intent.putExtra("record_id", homeTimeEntity.record_id);
                            intent.putExtra("index", 1);
                            intent.putExtra("gid", gid);
                            startActivity(intent);
                        }
                    });
                    holder.img3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), PhotoDetailActivity.class);
                            intent.putExtra("record_id", homeTimeEntity.record_id);
                            intent.putExtra("index", 2);
                            intent.putExtra("gid", gid);
                            startActivity(intent);
                        }
                    });
                    holder.img4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), PhotoDetailActivity.class);
                            intent.putExtra("record_id", homeTimeEntity.record_id);
                            intent.putExtra("index", 3);
                            intent.putExtra("gid", gid);
                            startActivity(intent);
                        }
                    });
                }
            }else{
                // A post with no pictures hides all five image views.
                holder.img1.setVisibility(View.GONE);
                holder.img2.setVisibility(View.GONE);
                holder.img3.setVisibility(View.GONE);
                holder.img4.setVisibility(View.GONE);
                holder.oneImg.setVisibility(View.GONE);
            }
            SimpleUserEntity user = homeTimeEntity.simpleUser;
            // The display name prefers mark_name, then nickname, and falls back to empty text; the
            // avatar is loaded only when face is non-empty.
            if(user != null){
                if(!TextUtils.isEmpty(user.face)) {
                    ImageLoader.getInstance().displayImage(user.face, holder.headImg);
                }
                if(!TextUtils.isEmpty(user.mark_name)){
                    holder.name.setText(user.mark_name);
                }else if(!TextUtils.isEmpty(user.nickname)){
                    holder.name.setText(user.nickname);
                }else{
                    holder.name.setText("");
                }
            }else{
                holder.name.setText("");
            }
            return view;
        }
    }

    /**
     * Per-row cache of the child views found when a row is first inflated.
     */
    private class ViewHolder{
        ImageView headImg;
        TextView name;
        TextView content;
        TextView time;
        TextView commentNum;
        TextView likeNum;
        ImageView oneImg;
        ImageView img1;
        ImageView img2;
        ImageView img3;
        ImageView img4;
        ImageView dotted_line;
    }

    /**
     * A null entity or a count of 0 hides the tip. Otherwise the count is formatted into the
     * msg_num_tip string, and the characters after the first "有" up to the first "条" are coloured
     * orange-red; e.g. with "有" at index 3 and "条" at index 5, only index 4 is coloured. When
     * either character is missing the plain text is shown instead.
     */
    public void updateNewMsgTip(MsgNumEntity msgNumEntity){
        if(msgNumEntity != null){
            if(msgNumEntity.num != 0){
                msg_tip_layout.setVisibility(View.VISIBLE);
                //设置消息数
                String tipFormat = getResources().getString(R.string.msg_num_tip);
                String tip = String.format(tipFormat, msgNumEntity.num);
                int start = tip.indexOf("有");
                int end = tip.indexOf("条");
                if(start != -1 && end != -1){
                    SpannableString spannableString = new SpannableString(tip);
                    spannableString.setSpan(new ForegroundColorSpan(Color.rgb(238,93,61)), start + 1, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    msgNum.setText(spannableString);
                }else{
                    msgNum.setText(tip);
                }
                //设置头像
                if(!TextUtils.isEmpty(msgNumEntity.face)){
                    ImageLoader.getInstance().displayImage(msgNumEntity.face, msgHeadImg);
                }
            }else{
                msg_tip_layout.setVisibility(View.GONE);
            }
        }else{
            msg_tip_layout.setVisibility(View.GONE);
        }
    }
}
