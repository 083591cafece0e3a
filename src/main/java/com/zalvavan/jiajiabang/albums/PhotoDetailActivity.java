/*
 * Shows one photo record: a pager of its pictures inside a list header, the owner's name and text,
 * the avatars of users who liked it, and a paged comment list below. onCreate reads record_id and
 * the other extras, builds both list headers, and starts requestPicInfo and requestCommentData in
 * parallel. Their callbacks fill picList, praiseLayout and commentList, which the pager adapter,
 * the dot indicator and the comment Adapter all read. Liking, commenting and deleting go through
 * CommunityHttpClient, and on success they patch these shared lists and the combined count text
 * locally. doBack hands the changed like and comment counts back to the caller through setResult.
 */
package com.zalvavan.jiajiabang.albums;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.models.CommentEntity;
import com.zalvavan.jiajiabang.models.CommentListEntity;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.models.PicEntity;
import com.zalvavan.jiajiabang.models.PicInfoEntity;
import com.zalvavan.jiajiabang.models.SimpleUserEntity;
import com.zalvavan.jiajiabang.setting.OnePhotoFragment;
import com.zalvavan.jiajiabang.utils.AlbumStorageDirFactory;
import com.zalvavan.jiajiabang.utils.BaseAlbumDirFactory;
import com.zalvavan.jiajiabang.utils.FroyoAlbumDirFactory;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.MyListView;
import com.zalvavan.jiajiabang.views.PullDownViewForListView;
import com.zalvavan.jiajiabang.views.PullDownViewForListView.UpdateHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Implements OnClickListener for the action bar buttons and the comment entry views; every other
 * view gets its own anonymous listener.
 */
public class PhotoDetailActivity extends ActionBarFragmentActivity implements OnClickListener
{
	MyListView listView;
	View headView;
	/**
	 * Comment list adapter whose dataSource is rebuilt from commentList after every change, so
	 * both lists hold the same entries in the same order.
	 */
	Adapter adapter;
	ViewPager viewPager;
	RelativeLayout oneselfLayout;                   //点赞、评论、图片处理三项总布局
	LinearLayout menuLayout;                //赞，评论，修图三项
	LinearLayout praiseLayout;              //头像展示层
	TextView commentNumText;
	RelativeLayout praise;
	Button praise_pic;                      //点赞按钮
	private CommentView commentInputView;      //评论输入栏
	private PullDownViewForListView pullDownViewForListView;
	private ArrayList<ImageView> mPointViews = null;        //小圆圈View数组
	/**
	 * Screen height minus the action bar margin and the status bar height, set once in onCreate;
	 * the pager is sized to it so one photo fills the visible area.
	 */
	int exactHeight;	                    //整个界面的有效高度
	/**
	 * Set in requestPicInfo when the record owner's uid equals the logged-in uid; only then does
	 * the more popup show its delete entry.
	 */
	private boolean bOneSelf=false;         //是否是自己
	private int record_id = 0;              //记录id
	/**
	 * Page to show. It starts from the intent and is overwritten with the current page on
	 * pull-to-refresh, so a refresh returns to the same photo.
	 */
	private int index=0;
    //需要赋值的变量
    int oneselfHeight=0;              //点赞、评论、图片处理三项总布局的高度
    int menuHeight=0;                 //赞，评论，修图三项的高度
    /**
     * Count of comments only; the text shown adds the number of like avatars, e.g. 5 comments and
     * 3 likers are displayed as 8.
     */
    int commentNum;                   //评论数量

	int gid = 0;
	/**
	 * When set, the first comment load scrolls to the comments and opens the reply input for this
	 * user, then clears it so this happens once.
	 */
	SimpleUserEntity msgUser;                   //跳到评论栏用的用户信息
	int msgCommentId;                           //跳到评论栏用的评论信息

	/**
	 * Cursor for paging: the id of the last comment received, sent as the start id of the next
	 * page request and reset to 0 on refresh.
	 */
	private int id_min;                         //已加载评论中最后一条的id，用于分页
	boolean bRefresh = false;           //是否在刷新
	/**
	 * Guards scroll-triggered paging so that only one next-page request is outstanding at a time.
	 */
	boolean bLoadingMore;

	/**
	 * Set after a like or comment change succeeds; doBack returns a result to the caller only if
	 * one of these flags is true.
	 */
	boolean bModifyPraise = false;
	boolean bModifyComment = false;
	/**
	 * Shared by the pager adapter, the dot indicator, handleHDAndDevelopPicState and
	 * SavePicToGallery; pager page i is always picList entry i.
	 */
	private ArrayList<PicEntity> picList = new ArrayList<PicEntity>();
	/**
	 * Master comment list: comments sent here are inserted at index 0, and loaded pages are
	 * appended at the end.
	 */
	ArrayList<CommentEntity> commentList = new ArrayList<CommentEntity>();
	/**
	 * 返回menuLayout的真实高用于评论编辑框显示（其他控件都gone掉其余部分的高）
	 * @return menuLayout的真实高，用于评论编辑框显示（其他控件都gone掉其余部分的高）
	 */
	public int getExactHeight()
	{
		// Reads the heights of laid-out views, so the result is only meaningful after layout;
		// before it both heights are 0 and exactHeight comes back unchanged.
		oneselfHeight=oneselfLayout.getHeight();
		menuHeight=menuLayout.getHeight();
		
		// Example: exactHeight 1700, oneselfLayout 120 and menuLayout 100 give 1480 pixels for the
		// comment editor.
		return exactHeight-oneselfHeight-menuHeight;
	}
	/**
	 * 返回评论栏之下高
	 * @return 评论栏之下高
	 */
	public int getBottomHeight()
	{
		// Complement of getExactHeight: the two results add up to exactHeight once layout has
		// happened.
		return oneselfLayout.getHeight()+menuLayout.getHeight();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albums_photo_detail);

        Button leftBtn=(Button)findViewById(R.id.actionbar_left);
        Button rightBtn=(Button)findViewById(R.id.actionbar_right);
        TextView title=(TextView)findViewById(R.id.actionbar_title);

        leftBtn.setText(R.string.back);
        leftBtn.setOnClickListener(this);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText(R.string.more);
        rightBtn.setOnClickListener(this);
        title.setText(R.string.photo);

        Intent intent=getIntent();
        // A record id of 0 means there is nothing to request, so the activity is closed.
        record_id = intent.getIntExtra("record_id", 0);
        if(0 == record_id)
        {
        	finish();
        }		
		gid = intent.getIntExtra("gid", 0);
		// Optional reply target carried by the intent; it is null when the screen is opened
		// without one.
		msgUser = (SimpleUserEntity)intent.getSerializableExtra("msg_user");
		msgCommentId = intent.getIntExtra("msg_comment_id", 0);
		index = intent.getIntExtra("index",0);

		pullDownViewForListView = (PullDownViewForListView) findViewById(R.id.pull_down_view);
		pullDownViewForListView.setUpdateHandle(new UpdateHandle() 
		{
			@Override
			public void onUpdate() 
			{
				// bRefresh is set before both requests so that requestCommentData asks from id 0
				// and its success callback drops the old comments.
				bRefresh = true;
				// Remembers the current page so the picinfo callback can move the pager back to it
				// after the pictures are replaced.
				index = viewPager.getCurrentItem();
				requestPicInfo();
				requestCommentData();
			}
		});
        
		listView=(MyListView)findViewById(R.id.listView);
        headView=LayoutInflater.from(this).inflate(R.layout.albums_photo_detail_head,null);
        assert headView != null;

		// headView becomes list position 0 and commentView position 1, so the first comment row is
		// position 2, which the comment callback relies on.
		listView.addHeaderView(headView);
        viewPager=(ViewPager)headView.findViewById(R.id.viewpager);
        
        //获取屏幕完整高
		DisplayMetrics dm = new DisplayMetrics();    
		getWindowManager().getDefaultDisplay().getMetrics(dm);    
		int height = dm.heightPixels;
		int actionbarHeight=getResources().getDimensionPixelSize(R.dimen.content_margin_top);
        // Example: heightPixels 1920, an action bar margin of 144 and a status bar of 75 leave
        // 1701 pixels.
        exactHeight=height-actionbarHeight-getBarHeight();
		viewPager.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,exactHeight));

		// picList is still empty here, so the pager shows no pages until picinfo succeeds and
		// notifies the adapter.
		viewPager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager()));

		oneselfLayout=(RelativeLayout) headView.findViewById(R.id.oneself_layout);
		// Setting even a null click listener makes an Android view clickable, so taps on this area
		// are consumed instead of reaching the list row underneath.
		oneselfLayout.setOnClickListener(null);
		menuLayout=(LinearLayout)headView.findViewById(R.id.menu_layout);
		View developBtn=headView.findViewById(R.id.develop_photo);
		developBtn.setOnClickListener(null);
		praise=(RelativeLayout) headView.findViewById(R.id.praise);
		praise_pic = (Button)headView.findViewById(R.id.praise_pic);
		commentNumText=(TextView) headView.findViewById(R.id.comment_text);
		String confirmFormat = getResources().getString(R.string.comments);
		// Shows 0 until picinfo returns the real comment and like counts.
		commentNumText.setText(String.format(confirmFormat,0));
		RelativeLayout comment=(RelativeLayout) headView.findViewById(R.id.comment);
		comment.setOnClickListener(this);
		View commentBtn=headView.findViewById(R.id.comment_pic);
		commentBtn.setOnClickListener(this);
	
		View commentView=LayoutInflater.from(this).inflate(R.layout.albums_photo_detail_head2,null);
		assert commentView != null;
		listView.addHeaderView(commentView);
		praiseLayout = (LinearLayout)commentView.findViewById(R.id.praiseLayout);

		adapter = new Adapter();
		listView.setAdapter(adapter);
		listView.setOnScrollListener(lvScrollListener);
		// The two requests run at the same time and may answer in either order; each callback
		// updates only its own views and lists.
		requestCommentData();
		requestPicInfo();

		commentInputView=(CommentView)findViewById(R.id.commentView);
		// After a comment is sent, a non-null result is put first in commentList, the count goes
		// up by one, and the adapter data is rebuilt from the list; a null result changes nothing.
		commentInputView.setOnCommentSendSuccess(new CommentView.onCommentSendSuccessListener() 
		{
			@Override
			public void onSendSuccess(CommentEntity result) 
			{
				if(null != result)
				{
					commentList.add(0, result);
					String confirmFormat = getResources().getString(R.string.comments);
					commentNum++;
					// The number shown is comments plus like avatars, the same sum used everywhere
					// the count text is set.
					commentNumText.setText(String.format(confirmFormat,commentNum+praiseLayout.getChildCount()));
					bModifyComment = true;

						adapter.dataSource.clear();
						adapter.dataSource.addAll(commentList);
						adapter.notifyDataSetChanged();
				}
			}
			
		});
    }

	/**
	 * 请求图片信息
	 * <p/>
	 */
	private void requestPicInfo()
	{
		// Loads the record, then rebuilds the like avatars, the pictures, the owner header, the
		// like state, the count text, the page listener and the dots, in that order.
		CommunityHttpClient.picinfo(this,record_id,new CommunityHttpResponseHandler<PicInfoEntity>()
		{
			@Override
			public void onSuccess(final PicInfoEntity response)
			{
				if (null != response) {
					// All avatars are added again below, so clearing first keeps a refresh from
					// duplicating them.
					praiseLayout.removeAllViews();

					// picList is replaced only when the response has pictures; a missing or empty
					// list keeps the pictures already shown.
					if (null != response.picList && response.picList.size() > 0) {
						picList.clear();
						picList.addAll(response.picList);
						// The adapter must learn the new page count before setCurrentItem,
						// otherwise the pager clamps index to the old count.
						viewPager.getAdapter().notifyDataSetChanged();
						viewPager.setCurrentItem(index);
					}

					SimpleUserEntity user = response.user;
					if(null != user)
					{
						CustomApplication mApp = (CustomApplication)getApplication();
						String uid = mApp.user.uid;
						// The owner counts as oneself only when the owner uid equals the logged-in
						// uid parsed to an int.
						bOneSelf = (user.uid == Integer.valueOf(uid).intValue())?true:false;

						TextView nameText = (TextView) headView.findViewById(R.id.name);
						TextView content = (TextView) headView.findViewById(R.id.content);
						ImageView headImg = (ImageView) headView.findViewById(R.id.headImg);

						// The mark name wins when present and the nickname is the fallback; the
						// same rule is used for every user name on this screen.
						if (!TextUtils.isEmpty(user.mark_name))
							nameText.setText(user.mark_name);
						else
							nameText.setText(user.nickname);

						if (!TextUtils.isEmpty(response.content)) {
							SpannableString str = EmojiHelper.getInstance(PhotoDetailActivity.this).getExpressionString(response.content);
							content.setText(str);
						}
						
						if(!TextUtils.isEmpty(user.face))
						{
							ImageLoader.getInstance().displayImage(user.face, headImg);
						}
					}
					
					//点赞
					if (!TextUtils.isEmpty(response.is_like)&& response.is_like.equals("Y")) 
					{
						praise.setSelected(true);
					} 
					else 
					{
						praise.setSelected(false);
					}
					// Both the praise area and its button call doPraise with the record id from
					// this response; each refresh installs new listeners.
					praise.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							doPraise(response.record_id);
						}
					});
					praise_pic.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							doPraise(response.record_id);
						}
					});

					// Each liker gets one avatar view; the logged-in user's avatar is given the
					// uid as its view id so doPraise can find it again when unliking.
					if (null != response.likeUserList) {
						int length = response.likeUserList.size();
						for (int i = 0; i < length; i++) {
							View view = LayoutInflater.from(PhotoDetailActivity.this).inflate(R.layout.praise_layout, null);
							assert view != null;
							ImageView headImg = (ImageView) view.findViewById(R.id.headImg);
							SimpleUserEntity userEntity = response.likeUserList.get(i);
							CustomApplication mApp = (CustomApplication)getApplication();
							int uid = Integer.valueOf(mApp.user.uid);
							if (userEntity.uid == uid)
								view.setId(uid);

							ImageLoader.getInstance().displayImage(response.likeUserList.get(i).face, headImg);
							praiseLayout.addView(view);
						}
					}
					String confirmFormat = getResources().getString(R.string.comments);
					// The server count replaces any local count, and the text adds the avatars
					// just built.
					commentNum = response.commentNum;
					commentNumText.setText(String.format(confirmFormat,response.commentNum+praiseLayout.getChildCount()));
					// Every page change recolors the dots and updates the HD button for the newly
					// selected picture.
					viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
					{
						@Override
						public void onPageScrolled(int i, float v, int i2) {

						}

						@Override
						public void onPageSelected(int i) 
						{
							handleHDAndDevelopPicState(i);
						}

						@Override
						public void onPageScrollStateChanged(int i) {

						}
					});
					// The dots are rebuilt after picList has changed so that there is one dot per
					// page.
					setPointViews(viewPager);
					viewPager.setCurrentItem(index);
					// The listener reacts only to page changes. The pager was already moved to the
					// target page above, so no change event comes, and the state is applied
					// directly.
					if(index == 0 || viewPager.getCurrentItem() == index)
					{
						handleHDAndDevelopPicState(index);
					}
				}
			}

			@Override
			public void onFailure(ErrorEntity errorInfo) 
			{
				// The error message is always shown. "000001" also invalidates the user, two other
				// specific codes close the screen, and any other code leaves it open.
				Toast.makeText(PhotoDetailActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
				if(errorInfo.errCode.equals("000001"))    //登录失效
				{
					CustomApplication mApp = (CustomApplication)getApplication();
					mApp.invalidUser(PhotoDetailActivity.this);
				}
				else if(errorInfo.errCode.equals("031301"))
				{
					finish();
				}
				else if(errorInfo.errCode.equals("000103"))
				{
					finish();
				}
			}
		});
	}
	 /**
     * 请求评论数据
     *
     */
    private void requestCommentData() 
    {
		// A refresh asks from id 0; a normal call continues from the last loaded comment.
		int id = bRefresh?0:id_min;
		// Captured at call time so the callback knows whether this reply belongs to a refresh,
		// whatever the field holds by then.
		final boolean refreshing = bRefresh;
		CommunityHttpClient.commentlist(this, record_id, id,new CommunityHttpResponseHandler<CommentListEntity>()
		{
			@Override
			public void onSuccess(CommentListEntity response) 
			{
				bLoadingMore = false;
				// On refresh the lists and cursor are emptied before the new page is appended, so
				// the first page replaces the old comments instead of extending them.
				if(refreshing)
				{
					pullDownViewForListView.endUpdate();
					commentList.clear();
					adapter.dataSource.clear();
					id_min = 0;
					bRefresh = false;
				}

				if (null != response && null != response.commentList && response.commentList.size() > 0) 
				{
					int size = response.commentList.size();

					// The last entry of the page becomes the cursor, e.g. a page with ids 58 down
					// to 39 makes the next request start at 39.
					id_min = response.commentList.get(size -1).id;
					commentList.addAll(response.commentList);
					adapter.dataSource.clear();
					adapter.dataSource.addAll(commentList);
				}
				// Called even when the page is empty, so a refresh that returns nothing still
				// clears the rows on screen.
				adapter.notifyDataSetChanged();
				if(null != msgUser)
				{
					// Position 2 is the first comment row after the two headers.
					listView.setSelection(2);
					String replyName;
					if(!TextUtils.isEmpty(msgUser.mark_name))
					{
						replyName = msgUser.mark_name;
					}
					else
					{
						replyName = msgUser.nickname;
					}
					// Opens the reply input for the comment id from the intent; msgUser is then
					// set to null so later pages do not reopen it.
					commentInputView.showCommentView(replyName, record_id, msgCommentId, false);
					msgUser = null;
				}
			}

			@Override
			public void onFailure(ErrorEntity errorInfo) 
			{
				bLoadingMore = false;
				// Unlike onSuccess, this reads the current bRefresh field rather than the captured
				// value.
				if(bRefresh)
				{
					bRefresh = false;
					pullDownViewForListView.endUpdate();
				}
				if(errorInfo.errCode.equals("000001"))    //登录失效
				{
					CustomApplication mApp = (CustomApplication)getApplication();
					mApp.invalidUser(PhotoDetailActivity.this);
				}
			}

			// For this kind of failure only the loading and refresh states are reset, with no
			// message.
			@Override
			public void onFailure(Object errorInfo) 
			{
				bLoadingMore = false;
				if(bRefresh)
				{
					bRefresh = false;
					pullDownViewForListView.endUpdate();
				}
			}
		});
    }

	/**
	 * 更新小圆圈，并处理“高清”和“恢复原来”按钮状态
	 * @param position 当前页
	 */
	private void handleHDAndDevelopPicState(int position)
	{
		// Needs setPointViews to have run and position to be below picList.size(); dot i belongs
		// to page i, and only the current one is black.
		for(int i=0;i<mPointViews.size();i++)
		{
			if(position != i)
			{
				mPointViews.get(i).setBackgroundResource(R.drawable.white_dot);
			}
			else
			{
				mPointViews.get(i).setBackgroundResource(R.drawable.black_dot);
			}
		}

		final PicEntity picEntity = picList.get(position);
		final Button developPhotoPic = (Button)headView.findViewById(R.id.develop_photo_pic);

		// The develop button is enabled only for pictures with an HD version, and its selected
		// state shows whether isDev is "Y".
		if(!TextUtils.isEmpty(picEntity.have_HD) && picEntity.have_HD.equals("Y"))//有高清图
		{
			developPhotoPic.setEnabled(true);
			if(!TextUtils.isEmpty(picEntity.isDev) && picEntity.isDev.equals("Y"))
			{
				developPhotoPic.setSelected(true);
			}
			else
			{
				developPhotoPic.setSelected(false);
			}

			developPhotoPic.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					showProgress(R.string.is_commiting);
					// Sends the request for this picture's pic_id; on success the button's
					// selected state is flipped locally rather than reloaded.
					CommunityHttpClient.developPhoto(PhotoDetailActivity.this,picEntity.pic_id,new CommunityHttpResponseHandler<ErrorEntity>()
					{
						@Override
						public void onSuccess(ErrorEntity response)
						{
							closeProgress();
							Toast.makeText(PhotoDetailActivity.this,"操作成功",Toast.LENGTH_LONG).show();
	                		developPhotoPic.setSelected(!developPhotoPic.isSelected());
						}

						@Override
						public void onFailure(ErrorEntity errorInfo)
						{
							closeProgress();
							Toast.makeText(PhotoDetailActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
							if(errorInfo.errCode.equals("000001"))    //登录失效
							{
								CustomApplication mApp = (CustomApplication)getApplication();
								mApp.invalidUser(PhotoDetailActivity.this);
							}
						}

						@Override
						public void onFailure(Object errorInfo) 
						{
							closeProgress();
						}
					});
				}
			});
		}
		else
		{
			// Pictures without an HD version get a disabled button.
			developPhotoPic.setEnabled(false);
		}
	}

    /**
     * 设置小圆圈
     * @param viewPager viewPager
     */
    private void setPointViews(ViewPager viewPager)
    {
        // Removes the old dots, then adds one dot per picture with the current page in black, e.g.
        // 3 pictures on page 1 give white, black, white.
        ViewGroup pointGroup = (ViewGroup) headView.findViewById(R.id.indicatorLayout);
        if (null != mPointViews) 
        {
            pointGroup.removeAllViews();
            mPointViews.clear();
        }
        // This local index is the pager's current page, not the activity field of the same name.
        int index = viewPager.getCurrentItem();

        mPointViews = new ArrayList<ImageView>();
        for (int i = 0; i < picList.size(); i++) {
            ImageView img = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(10, 0, 10, 0);
            img.setLayoutParams(params);

            if (i == index)
            {
                img.setBackgroundResource(R.drawable.black_dot);
            } 
            else
            {
                img.setBackgroundResource(R.drawable.white_dot);
            }
            // Adding at i keeps dot index equal to page index, which handleHDAndDevelopPicState
            // depends on.
            mPointViews.add(i, img);
            pointGroup.addView(mPointViews.get(i));
        }

        // A single picture, or none, hides the indicator; two or more show it.
        if(mPointViews.size()<2)
        {
            pointGroup.setVisibility(View.GONE);
        }
        else
        {
            pointGroup.setVisibility(View.VISIBLE);
        }
    }

    private void doBack()
    {
        // A result is set only when a like or comment changed. praise_num is the avatar count,
        // comment_num is commentNum, and record_id lets the caller find the item.
        if(bModifyComment || bModifyPraise)
        {
        	Intent intent = new Intent();

			intent.setClass(this, AlbumsPhotoListActivity.class);
			if(bModifyPraise)
			{
				intent.putExtra("b_modify_praise", true);//修改了点赞,返回对应的点赞数目
				int praiseNum = praiseLayout.getChildCount();
				intent.putExtra("praise_num", praiseNum);//点赞数
			}
			if(bModifyComment)
			{
				intent.putExtra("b_modify_comment", true);//修改了评论,返回对应的评论数目
				intent.putExtra("comment_num", commentNum);//评论数
			}
			intent.putExtra("record_id", record_id);
			
			setResult(RESULT_OK,intent);
			finish();
        }
        else
        {
        	finish();
        }
    }

	@Override
	public void onBackPressed() 
	{
		// A visible comment input is closed first, so a second back press is needed to leave the
		// screen.
		if(commentInputView.getVisibility() == View.VISIBLE)
	    {
			commentInputView.hideCommmentView();
	    }
		else
		{
			doBack();
		}
	}

	@Override
	public void onClick(View v) 
	{
	    int tag = v.getId();
		switch (tag) 
	    {
		case R.id.actionbar_left://返回键
			doBack();
			break;

		case R.id.actionbar_right://右上角更多
			// The comment input is hidden before the popup opens so the two do not overlap.
			if(commentInputView.getVisibility() == View.VISIBLE)
		    {
				commentInputView.hideCommmentView();
		    }
			showMorePopupWindow(v);
			break;

		case R.id.comment:
		case R.id.comment_pic:
	    	//评论
	    	if(commentInputView.getVisibility() != View.VISIBLE)
	    	{
	    		// A null name and comment id 0 open the input for a plain comment on the record
	    		// instead of a reply.
	    		commentInputView.showCommentView(null, record_id, 0, true);
	    	}
	    	break;
		default:
			break;
		}
	}

	/**
	 * 显示底部删除评论pop
	 */
	private void showDelCommentPopupWindow(final CommentEntity commentEntity)
	{
		// Bottom popup confirming deletion of one comment; cancel only dismisses it, delete
		// dismisses it and calls delcomment.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.fragment_archive_popmenu, null);
		final PopupWindow mPopupWindow = new PopupWindow(contentView,
				 LayoutParams.MATCH_PARENT,
				 LayoutParams.WRAP_CONTENT);

		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.update();
		// A background drawable is set so the focusable popup can close on an outside touch.
		mPopupWindow.setBackgroundDrawable(new PaintDrawable());

		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
		mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

		assert contentView != null;
		TextView title=(TextView)contentView.findViewById(R.id.contactName);
		title.setText("删除我的评论");
		TextView cancelBtn=(TextView)contentView.findViewById(R.id.cancelBtn);
		cancelBtn.setText(R.string.cancel_with_space);
		cancelBtn.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mPopupWindow.dismiss();
			}
		});

		TextView delBtn=(TextView)contentView.findViewById(R.id.dialBtn);
		delBtn.setText("删\t\t除");
		delBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				mPopupWindow.dismiss();
				
				showProgress(R.string.is_commiting);
				CommunityHttpClient.delcomment(PhotoDetailActivity.this,commentEntity.id,new CommunityHttpResponseHandler<ErrorEntity>()
				{
					@Override
					public void onSuccess(ErrorEntity response) 
					{
						closeProgress();

						// The entity came from the adapter's data, which holds the same objects as
						// commentList, so remove finds and drops it.
						commentList.remove(commentEntity);
						adapter.dataSource.clear();
						adapter.dataSource.addAll(commentList);
						adapter.notifyDataSetChanged();
						
						String confirmFormat = getResources().getString(R.string.comments);
						// The local count goes down by one instead of reloading, and the text
						// again adds the like avatars.
						commentNum--;
						commentNumText.setText(String.format(confirmFormat,commentNum+praiseLayout.getChildCount()));
						bModifyComment = true;
					}

					@Override
					public void onFailure(ErrorEntity errorInfo) 
					{
						closeProgress();
						Toast.makeText(PhotoDetailActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
						if(errorInfo.errCode.equals("000001"))    //登录失效
						{
							CustomApplication mApp = (CustomApplication)getApplication();
							mApp.invalidUser(PhotoDetailActivity.this);
						}
					}

					@Override
					public void onFailure(Object errorInfo) 
					{
						closeProgress();
					}
					});
			}
		});
	}
	
	/**
	 * 更多
	 */
	public void showMorePopupWindow(View clickView)
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.albums_photo_more_popup_window, null);
		// Drop-down menu under the clicked button, shifted 10 pixels left and up, with forward,
		// share, save and, for the owner, delete.
		final PopupWindow mPopupWindow = new PopupWindow(contentView,
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.update();
		// A fully transparent background lets outside touches close the popup without drawing
		// anything behind it.
		ColorDrawable cd = new ColorDrawable(Color.argb(0, 0, 0, 0));
        mPopupWindow.setBackgroundDrawable(cd);
		
		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
		mPopupWindow.showAsDropDown(clickView,-10, -10);
		
		assert contentView != null;

		//删除
		TextView deleteTV = (TextView)contentView.findViewById(R.id.delete);
		ImageView line3 = (ImageView)contentView.findViewById(R.id.line3);
		// For other users the delete entry and its divider keep their visibility from the layout.
		if(bOneSelf)
		{
			deleteTV.setVisibility(View.VISIBLE);
			line3.setVisibility(View.VISIBLE);
		}
		//转发
		View retransmissionLayout = contentView.findViewById(R.id.retransmission);
		retransmissionLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPopupWindow.dismiss();

				// Opens the forward screen for this record and group with a scale animation.
				Intent intent = new Intent(PhotoDetailActivity.this,RetransmissionActivity.class);
				intent.putExtra("record_id",record_id);
				intent.putExtra("gid",gid);
				startActivity(intent);
				overridePendingTransition(R.anim.popup_middle_small2big, R.anim.popup_middle_big2small);
			}
		});

		//分享
		View shareLayout = contentView.findViewById(R.id.share);
		shareLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				showSharePopupWindow();
			}
		});
		//保存
		View saveLayout = contentView.findViewById(R.id.save);
		saveLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();

				SavePicToGallery();
			}
		});
		//删除
		deleteTV.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPopupWindow.dismiss();

				View alertDialogRoot = getLayoutInflater().inflate(R.layout.alert_dialog_text, null);
				assert alertDialogRoot != null;
				TextView textView=(TextView)alertDialogRoot.findViewById(R.id.dialog_text);
				textView.setText("确定删除照片?");
				AlertDialog.Builder builder = new AlertDialog.Builder(PhotoDetailActivity.this);
				builder.setView(alertDialogRoot);
				// Deletion runs only after confirmation. On success the caller receives
				// b_delete_photo and the record id, and this screen closes.
				builder.setPositiveButton("确定",new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showProgress(R.string.is_commiting);
						CommunityHttpClient.delrecord(PhotoDetailActivity.this,record_id,new CommunityHttpResponseHandler<ErrorEntity>()
						{
							@Override
							public void onSuccess(ErrorEntity response)
							{
								closeProgress();
								Toast.makeText(PhotoDetailActivity.this, "删除成功", Toast.LENGTH_LONG).show();

								Intent intent = new Intent();
								intent.setClass(PhotoDetailActivity.this, AlbumsPhotoListActivity.class);
								intent.putExtra("b_delete_photo", true);//删除了照片
								intent.putExtra("record_id",record_id);
								setResult(RESULT_OK,intent);
								finish();
							}

							@Override
							public void onFailure(ErrorEntity errorInfo)
							{
								closeProgress();
								Toast.makeText(PhotoDetailActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
								if(errorInfo.errCode.equals("000001"))    //登录失效
								{
									CustomApplication mApp = (CustomApplication)getApplication();
									mApp.invalidUser(PhotoDetailActivity.this);
								}
							}

							@Override
							public void onFailure(Object errorInfo)
							{
								closeProgress();
							}
						});
					}
				});

				// A null listener means cancel only closes the dialog.
				builder.setNegativeButton("取消",null);

				builder.show();
			}
		});
	}

	/**
	 * Bottom share sheet; each target and the cancel button just dismiss the popup.
	 */
	public void showSharePopupWindow()
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.share_popup_window, null);
		
		final PopupWindow mPopupWindow = new PopupWindow(contentView,
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.update();
		ColorDrawable cd = new ColorDrawable(Color.argb(0, 0, 0, 0));
		mPopupWindow.setBackgroundDrawable(cd);

		mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
		mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		
		assert contentView != null;
		LinearLayout share_layout = (LinearLayout)contentView.findViewById(R.id.share_layout);
		Bitmap qtBmp = BitmapFactory.decodeResource(getResources(),R.drawable.jxc_fenxiangdilan);
		BitmapDrawable bd = new BitmapDrawable(getResources(),qtBmp);
		// The background bitmap repeats horizontally so it spans the full popup width.
		bd.setTileModeX(Shader.TileMode.REPEAT);

		share_layout.setBackgroundDrawable(bd);

		contentView.findViewById(R.id.weibo_layout).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mPopupWindow.dismiss();
			}
		});
		
		contentView.findViewById(R.id.weixin_layout).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				mPopupWindow.dismiss();
			}
		});
		
		contentView.findViewById(R.id.pengyouquan_layout).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mPopupWindow.dismiss();
			}
		});

		contentView.findViewById(R.id.cancelBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
	}

	/**
	 * Toggles the like. The current selected state is sent as the state before the toggle, and on
	 * success the button, the avatar row and the count text are updated locally.
	 */
	private void doPraise(int record_id) 
	{
		showProgress(R.string.is_commiting);
		CommunityHttpClient.likerecord(this,record_id,praise.isSelected(),new CommunityHttpResponseHandler<ErrorEntity>()
		{
			@Override
			public void onSuccess(ErrorEntity response) 
			{
				closeProgress();
				boolean flag = praise.isSelected();
				praise.setSelected(!flag);
				bModifyPraise = true;
				
				String confirmFormat = getResources().getString(R.string.comments);
				// flag true means the record was liked, so the avatar whose view id equals the own
				// uid is removed; otherwise a new avatar with that id is added.
				if(flag)
				{
					CustomApplication mApp =(CustomApplication)getApplication();
					int uid = Integer.valueOf(mApp.user.uid);
					for (int i=0;i<praiseLayout.getChildCount();i++)
					{
						View child =praiseLayout.getChildAt(i);
						if (null != child && child.getId() == uid)
						{
							praiseLayout.removeView(child);
							commentNumText.setText(String.format(confirmFormat,commentNum+praiseLayout.getChildCount()));
						}
					}
				}
				else
				{
					View view = LayoutInflater.from(PhotoDetailActivity.this).inflate(R.layout.praise_layout, null);
					assert view != null;
					ImageView headImg = (ImageView) view.findViewById(R.id.headImg);
					CustomApplication mApp = (CustomApplication) getApplication();
					view.setId(Integer.valueOf(mApp.user.uid));
					if(!TextUtils.isEmpty(mApp.user.face))
						ImageLoader.getInstance().displayImage(mApp.user.face, headImg);
					praiseLayout.addView(view);
					
					// Example: 4 comments and 2 avatars become 3 avatars after a like, so the text
					// shows 7.
					commentNumText.setText(String.format(confirmFormat,commentNum+praiseLayout.getChildCount()));
				}
			}

			@Override
			public void onFailure(ErrorEntity errorInfo) 
			{
				closeProgress();
				Toast.makeText(PhotoDetailActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
				if(errorInfo.errCode.equals("000001"))    //登录失效
				{
					CustomApplication mApp = (CustomApplication)getApplication();
					mApp.invalidUser(PhotoDetailActivity.this);
				}
			}

			@Override
			public void onFailure(Object errorInfo) 
			{
				closeProgress();
			}
			});
	}

	/**
	 * Loads the next comment page when scrolling stops at the end of the list.
	 */
	private OnScrollListener lvScrollListener = new OnScrollListener() 
	{
		boolean isEnd = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) 
		{
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) 
			{
				if (isEnd) 
				{
					if(null != commentList && commentList.size() != 0)
					{
						// More is requested only when the count is a non-zero multiple of 20 and
						// nothing is loading, e.g. 40 comments trigger a request while 37 do not.
						if(commentList.size() % 20 == 0 && !bLoadingMore)
						{
							bLoadingMore = true;
							requestCommentData();
						}
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) 
		{
			// totalItemCount includes the two header views, so the end is reached when the last
			// comment row is visible.
			isEnd = (firstVisibleItem + visibleItemCount == totalItemCount);
		}
	};

    /**
     * Caches the child views of one comment row so recycled rows skip the view lookups.
     */
    private class ViewHolder 
    {
        ImageView headImg;
        TextView name;
        TextView content;
        TextView reply;
        TextView time;
        ImageView dot_line;
    }
	
    /**
     * Builds one comment row. It reads the outer adapter field's dataSource, which is this same
     * instance.
     */
    private class Adapter extends DataAdapter<CommentEntity> 
    {
        @Override
		public View getView(int i, View convertView, ViewGroup viewGroup)
        {
            ViewHolder holder;
            // A row layout is inflated only when the list has no recycled view to reuse.
            if (convertView == null) 
            {
                convertView = getLayoutInflater().inflate(R.layout.comment_item, null);
                holder = new ViewHolder();

				assert convertView != null;
                holder.headImg = (ImageView) convertView.findViewById(R.id.headImg);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.reply = (TextView) convertView.findViewById(R.id.reply);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.dot_line = (ImageView) convertView.findViewById(R.id.dot_line);
                convertView.setTag(holder);
            } 
            else 
            {
                holder = (ViewHolder) convertView.getTag();
            }
            
            final CommentEntity commentEntity = adapter.dataSource.get(i);

            // Tapping a row offers deletion only when the logged-in uid, compared as a string,
            // matches the comment's user or its commentUser; other taps do nothing.
            convertView.setOnClickListener(new OnClickListener() 
            {
				public void onClick(View v) 
				{
					 //本人操作
			        CustomApplication mApp = (CustomApplication)getApplication();
					if(commentEntity.user != null && String.valueOf(commentEntity.user.uid).equals(mApp.user.uid))
					{
						showDelCommentPopupWindow(commentEntity);
					}
					else if(commentEntity.commentUser != null && String.valueOf(commentEntity.commentUser.uid).equals(mApp.user.uid))
					{
						showDelCommentPopupWindow(commentEntity);
					}
				}
			});
            
            // The reply button opens the input addressed to this comment's author and its comment
            // id.
            holder.reply.setOnClickListener(new OnClickListener() 
            {
				public void onClick(View v) 
				{
					//评论信息
			        SimpleUserEntity user = commentEntity.user;
			        if(user != null)
			        {
			        	String userName;
				        if(!TextUtils.isEmpty(user.mark_name))
				        {
				        	userName = user.mark_name;
				        }
				        else
				        {
				        	userName = user.nickname;
				        }
						commentInputView.showCommentView(userName, record_id, commentEntity.id, true);
			        }
				}
			});
            
            // The default avatar is set first so a recycled row does not show the previous user's
            // face while the new image loads.
            Bitmap queshengtouxiang=BitmapFactory.decodeResource(getResources(),R.drawable.zcdl_queshengtouxiang);
    		holder.headImg.setImageBitmap(queshengtouxiang);

			//评论信息
	        SimpleUserEntity user = commentEntity.user;
	        if(user != null)
	        {
		        if(!TextUtils.isEmpty(user.mark_name))
		        {
		        	holder.name.setText(user.mark_name);
		        }
		        else
		        {
		        	holder.name.setText(user.nickname);
		        }

		        if(!TextUtils.isEmpty(user.face))
		        {
		        	ImageLoader.getInstance().displayImage(user.face,holder.headImg);
		        }
	        }
	        // A present commentUser marks the comment as a reply, and the shown text is prefixed
	        // with the reply word and that user's name.
	        SimpleUserEntity commentUser = commentEntity.commentUser;
	        String replyName = null;
	        boolean bReply = false;
	        if(commentUser != null)
	        {
	        	bReply = true;
	        	if(!TextUtils.isEmpty(commentUser.mark_name))
		        {
	        		replyName = commentUser.mark_name;
		        }
		        else
		        {
		        	replyName = commentUser.nickname;
		        }
	        }
	        if(!TextUtils.isEmpty(commentEntity.content))
	        {
		        SpannableString str;
				if(bReply)
				{
			        str = EmojiHelper.getInstance(getApplicationContext()).getExpressionString("回复"+replyName+":" + commentEntity.content);
				}
				else
				{
					str = EmojiHelper.getInstance(getApplicationContext()).getExpressionString(commentEntity.content);
				}
		        holder.content.setText(str);
	        }

		    // A dateline of 0 leaves the time text blank.
		    if(commentEntity.dateline != 0)
		    {
		    	holder.time.setText(Utils.getStandardDate(commentEntity.dateline));
		    }
		    else
		    {
		    	holder.time.setText("");
		    }

		    Drawable drawable = holder.dot_line.getBackground();
			if(null != drawable)
			{
				if (drawable instanceof BitmapDrawable){
					BitmapDrawable bmp = (BitmapDrawable) drawable;
					// mutate gives this row its own drawable state, so setting the tile mode does
					// not change drawables shared with other rows.
					bmp.mutate();
					bmp.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
		        }
			}
            return convertView;
        }
    }
    
    @Override
	protected void onNewIntent(Intent intent) 
	{
		// Only the superclass runs here; extras of a new intent are not read.
		super.onNewIntent(intent);
	}

	//保存当前图片到相册
	private void SavePicToGallery()
	{
		// Copies the current picture from the image loader's disk cache into a new file in the
		// album folder, then asks the media scanner to index it.
		try
		{
			showProgress("保存中...");

			String timeStamp = DateFormat.format("yyyyMMdd_hhmmss", System.currentTimeMillis()).toString();
			// createTempFile adds its own random part to the timestamp prefix, so two saves in the
			// same second still get different names; a null album folder makes it use the default
			// temp folder.
			File f = File.createTempFile(timeStamp, ".jpg", getAlbumDir());

			int position = viewPager.getCurrentItem();
			String imagePath = picList.get(position).imgUrl;
			// When the picture is not on disk, FileInputStream throws FileNotFoundException, an
			// IOException, and the failure toast is shown.
			File img = ImageLoader.getInstance().getDiscCache().get(imagePath);  //读取硬盘缓存
			InputStream inStream = new FileInputStream(img);
			try {
				FileOutputStream fs = new FileOutputStream(f);
				// The nested finally blocks close both streams even when a read or write throws.
				try {
					int byteread;
					byte[] buffer = new byte[1444];
					while ( (byteread = inStream.read(buffer)) != -1) {
						fs.write(buffer, 0, byteread);
					}
				} finally {
					fs.close();
				}
			} finally {
				inStream.close();
			}

			// Add the contents to the gallery
			Uri contentUri = Uri.fromFile(f);
			// The scan broadcast makes the gallery list the new file.
			Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
			mediaScanIntent.setData(contentUri);
			sendBroadcast(mediaScanIntent);
			
			closeProgress();
			Toast.makeText(this,"图片保存成功:"+f.getAbsolutePath(),Toast.LENGTH_LONG).show();
		}
		catch(IOException e)
		{
			closeProgress();
			Toast.makeText(this,"图片保存失败，请插入存储卡",Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Picks the folder factory by SDK level and returns null when external storage is not mounted
	 * or the folder cannot be created.
	 */
	private File getAlbumDir()
	{
		File storageDir = null;
		AlbumStorageDirFactory mAlbumStorageDirFactory;
		if(Build.VERSION.SDK_INT >= 8)
		{
			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		}
		else
		{
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();
		}
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getAlbumName());
			if (null != storageDir)
			{
				// mkdirs also returns false when the folder already exists, so exists decides
				// whether this is a real failure.
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()){
						return null;
					}
				}
			}
		}
		return storageDir;
	}

	private String getAlbumName()
	{
		// Fixed folder name passed to the album folder factory.
		return "家家帮";
	}

	public int getBarHeight()
	{
		// 38 is returned whenever the reflective lookup below throws.
		int sbar=38;
		try
		{
			// Reads the platform's internal status_bar_height resource id by reflection and turns
			// it into pixels.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			sbar = getResources().getDimensionPixelSize(x);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return sbar;
	}

	/**
	 * Supplies one OnePhotoFragment per picList entry, with its URL, position, record id and HD
	 * flag passed as arguments.
	 */
	public class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		/**
		 * Only setPrimaryItem writes this field; the local variable in getItem is a different one.
		 */
		private OnePhotoFragment onePhotoFragment;

		@Override
		public Fragment getItem(int i)
		{
			OnePhotoFragment onePhotoFragment = new OnePhotoFragment();
			Bundle bundle = new Bundle();
			PicEntity picEntity = picList.get(i);
			bundle.putString("img_url", picEntity.imgUrl);
			bundle.putBoolean("b_clickable", true);
			bundle.putInt("record_id", record_id);
			bundle.putInt("position", i);
			// b_hd is added only for pictures whose have_HD is exactly "Y".
			if(!TextUtils.isEmpty(picEntity.have_HD) && picEntity.have_HD.equals("Y"))
			{
				bundle.putBoolean("b_hd", true);
			}
			onePhotoFragment.setArguments(bundle);
			
			return onePhotoFragment;
		}

		@Override
		public int getCount()
		{
			return picList.size();
		}

		@Override
		public int getItemPosition(Object object)
		{
			// The default answer is POSITION_UNCHANGED, so notifyDataSetChanged keeps existing
			// fragments and only changes the page count.
			return super.getItemPosition(object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			// Remembers the fragment of the page currently shown so getPrimaryItem can return it.
			onePhotoFragment = ((OnePhotoFragment)object);
		}

		public OnePhotoFragment getPrimaryItem()
		{
			return onePhotoFragment;
		}
	}
}
