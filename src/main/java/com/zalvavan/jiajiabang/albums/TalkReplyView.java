/*
 * Shows a reply bar with a text field, a paged emoji picker and a send button that posts a comment
 * to the server. initView inflates the layout and uses handleData and getData to split the emoji
 * set into pages. It then builds one GridView per page with a matching indicator dot and routes
 * every click back to this view. Tapping an emoji inserts its character token wrapped in an
 * ImageSpan, while the delete cell removes a whole bracketed token or one character. The host
 * calls showCommentView to set the reply target and open the bar; onSend posts the text with a
 * progress dialog, then hides and clears the bar.
 */
package com.zalvavan.jiajiabang.albums;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.models.CommentEntity;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.views.CustomProgress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting context must be an Activity, because keyboard handling and the progress dialog cast
 * it to one.
 */
public class TalkReplyView extends RelativeLayout implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    protected EditText editText;
    private List<Emoji> allEmojis = new ArrayList<Emoji>();// 所有的表情
    public List<List<Emoji>> emojiLists = new ArrayList<List<Emoji>>();// 列表每一项都是一个表情列表
    private ViewPager emojiViewPager;
    private List<EmojiAdapter> emojiAdapters;// 表情适配器
    private ArrayList<View> pageViews;// GirdView作为一个View对象
    private ArrayList<ImageView> pointViews;// 游标显示布局
    /**
     * Each page holds pageSize emoji cells plus one delete cell, so its 21 cells fill exactly
     * three rows of the 7-column grid.
     */
    private int pageSize = 20;// 一个页面pageSize个表情
    /**
     * These reply-target fields are set by showCommentView and sent with each request.
     * hideCommmentView resets record_id and id to 0 but leaves userId and flag as they are.
     */
    private java.lang.String userId;//回复目标用户
    protected int record_id;
    protected int id;
    private String flag;
    protected onCommentSendSuccessListener listener;
    private CustomProgress mCustomProgress;
    private Context context;

    public TalkReplyView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public TalkReplyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public TalkReplyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    /**
     * handleData has to run before the page loop, because that loop and the dot loop both iterate
     * over lists that handleData fills.
     */
    private void initView() {
        LayoutInflater.from(context).inflate(
                R.layout.comment_input_view, this);
        ImageView smile = (ImageView) findViewById(R.id.smile);
        smile.setOnClickListener(this);
        Button sendBtn = (Button) findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(this);
        RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
        // Tapping the root outside the input closes the emoji panel and hides the soft keyboard if
        // some view has focus. It then hides and clears the whole bar.
        root.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                RelativeLayout emoji_layout = (RelativeLayout) findViewById(R.id.emoji_layout);
                if (emoji_layout.getVisibility() == View.VISIBLE) {
                    emoji_layout.setVisibility(View.GONE);
                }

                // 隐藏键盘
                if (getVisibility() == View.VISIBLE) {
                    Activity activity = (Activity) context;
                    View child = activity.getCurrentFocus();
                    // The keyboard is hidden only when a view holds focus; the window token is
                    // taken from the tapped view, which is in the same window.
                    if (child != null) {
                        InputMethodManager imm = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(arg0.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    hideCommmentView();

                }
            }
        });

        editText = (EditText) findViewById(R.id.editText);
        editText.requestFocus();
        // Tapping the field closes the emoji panel, leaving the keyboard as the only input.
        editText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                RelativeLayout emoji_layout = (RelativeLayout) findViewById(R.id.emoji_layout);
                if (emoji_layout.getVisibility() == View.VISIBLE) {
                    emoji_layout.setVisibility(View.GONE);
                }
            }
        });

        handleData();

        // 生成多个GirdView对象
        pageViews = new ArrayList<View>();
        emojiAdapters = new ArrayList<EmojiAdapter>();
        // Each page's adapter is stored in emojiAdapters at the same index as its grid in
        // pageViews, so onItemClick can find the tapped emoji from the pager's current item.
        for (List<Emoji> emojiList : emojiLists) {
            GridView gvEmojiList = new GridView(context);
            EmojiAdapter emojiAdapter = new EmojiAdapter(emojiList);
            gvEmojiList.setAdapter(emojiAdapter);
            emojiAdapters.add(emojiAdapter);
            gvEmojiList.setOnItemClickListener(this);
            gvEmojiList.setNumColumns(7);

            // A color value of 0 is fully transparent, so the grid adds no background of its own.
            gvEmojiList.setBackgroundColor(0);
            gvEmojiList.setHorizontalSpacing(1);
            gvEmojiList.setVerticalSpacing(1);
            gvEmojiList.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gvEmojiList.setCacheColorHint(0);
            gvEmojiList.setPadding(5, 0, 5, 0);
            gvEmojiList.setSelector(new ColorDrawable(Color.TRANSPARENT));
            gvEmojiList.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            gvEmojiList.setGravity(Gravity.CENTER);
            pageViews.add(gvEmojiList);
        }

        // 游标显示布局
        LinearLayout point_layout = (LinearLayout) findViewById(R.id.point_layout);
        pointViews = new ArrayList<ImageView>();
        ImageView imageView;
        // There is one dot per page; the first starts black to mark page 0 and the rest start
        // white.
        for (int istep = 0; istep < pageViews.size(); istep++) {
            imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.white_dot);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.width = 8;
            layoutParams.height = 8;
            point_layout.addView(imageView, layoutParams);
            if (istep == 0) {
                imageView.setBackgroundResource(R.drawable.black_dot);
            }
            pointViews.add(imageView);
        }

        emojiViewPager = (ViewPager) findViewById(R.id.emojiViewPager);
        emojiViewPager.setAdapter(new ViewPagerAdapter(pageViews));
        emojiViewPager.setCurrentItem(0);

        // Keeps the dots in step with the pager: only the dot at the selected index turns black,
        // and all others go white.
        emojiViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                for (int i = 0; i < pageViews.size(); i++) {
                    if (arg0 == i) {
                        pointViews.get(i).setBackgroundResource(
                                R.drawable.black_dot);
                    } else {
                        pointViews.get(i).setBackgroundResource(
                                R.drawable.white_dot);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * Splits all emojis into pages by ceiling division. For 45 emojis, 45 / 20 = 2 with remainder
     * 5, so pageCount becomes 3. With no emojis, pageCount stays 0 and the pager has no pages.
     */
    private void handleData() {
        EmojiHelper mEmojiManager = EmojiHelper.getInstance(context.getApplicationContext());
        allEmojis = mEmojiManager.getAllEmojis();
        int pageCount = allEmojis.size() / pageSize;
        int size = allEmojis.size() % pageSize;
        if (size != 0)
            pageCount++;
        for (int pageCursor = 0; pageCursor < pageCount; pageCursor++) {
            List<Emoji> list = getData(pageCursor);
            emojiLists.add(list);
        }
    }

    /**
     * Builds one page by copying the slice from page*20 up to page*20+20, clamped to the list
     * size. It pads the page with blank Emoji objects up to 20 and then appends the delete cell.
     * For page 2 of 45 emojis the slice is 40..45, which gives 5 emojis, 15 blanks and the delete
     * cell: 21 entries.
     */
    private List<Emoji> getData(int page) {
        int pageSt = page * pageSize;
        int pageEnd = pageSt + pageSize;
        if (pageEnd > allEmojis.size())
            pageEnd = allEmojis.size();
        List<Emoji> list = new ArrayList<Emoji>();
        list.addAll(allEmojis.subList(pageSt, pageEnd));
        if (list.size() < pageSize) { // 填充空格
            for (int i = list.size(); i < pageSize; i++) {
                Emoji emojiEmpty = new Emoji();
                list.add(emojiEmpty);
            }
        }
        // After the padding above this condition always holds, so every page ends with the delete
        // cell at position 20.
        if (list.size() == pageSize) {
            Emoji emojiDel = new Emoji();
            emojiDel.resid = R.drawable.emoji_del;
            list.add(emojiDel);
        }
        return list;
    }

    // item 表情
    public void onItemClick(AdapterView<?> ad_view, View view, int position,
                            long id) {
        // Position is relative to the grid of the page on screen, so the emoji is looked up
        // through that page's adapter.
        Emoji emoji = (Emoji) emojiAdapters.get(emojiViewPager.getCurrentItem())
                .getItem(position);

        // The cursor position is read once and used both for deleting and for inserting.
        int selection = editText.getSelectionStart();
        if (emoji.resid == R.drawable.emoji_del) {// 如果点击了删除图标
            Editable editable = editText.getText();
            assert editable != null;
            String text = editable.toString();
            // At cursor 0 there is nothing to delete. If the character before the cursor is ']'
            // and a '[' exists before it, the whole bracketed token goes. In "ab[x]" with the
            // cursor at 5, lastIndexOf finds 2, so 2..5 is deleted and "ab" remains. Otherwise a
            // single character is deleted.
            if (selection > 0) {
                String text2 = text.substring(selection - 1, selection);
                if ("]".equals(text2)) {
                    int start = text.lastIndexOf("[", selection - 1);
                    if (start >= 0) {
                        editText.getText().delete(start, selection);
                        return;
                    }
                }
                editText.getText().delete(selection - 1, selection);
            }
        }
        // Only cells with a non-empty character insert text; blank padding cells reach this point
        // and do nothing.
        if (!TextUtils.isEmpty(emoji.character)) {// 如果不是删除图标。添加表情
            SpannableString spannableString = addFace(getContext(), emoji.resid,
                    emoji.character);
            Editable editable = editText.getText();
            assert editable != null;
            // The token is inserted at the cursor read above. The span draws the image, while the
            // underlying text still holds the token characters.
            editable.insert(selection, spannableString);
        }
    }

    /**
     * Returns null for empty text. Otherwise it decodes the image resource and spans it over the
     * full token, so the token shows as one picture but reads back as plain text through
     * getText().toString().
     */
    public SpannableString addFace(Context context
            , int imgId, String spannableString) {
        if (TextUtils.isEmpty(spannableString)) {
            return null;
        }
        Bitmap bitMap = BitmapFactory.decodeResource(context.getResources(),
                imgId);

        ImageSpan imageSpan = new ImageSpan(context, bitMap);
        SpannableString spannableString2 = new SpannableString(spannableString);
        spannableString2.setSpan(imageSpan, 0, spannableString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString2;
    }

    @Override
    public void onClick(View v) {
        // The smile button toggles between the emoji panel and the keyboard. If the panel is open,
        // it closes and the keyboard opens on the field. Otherwise the keyboard is hidden first
        // and the panel is shown.
        RelativeLayout emoji_layout = (RelativeLayout) findViewById(R.id.emoji_layout);
        switch (v.getId()) {
            case R.id.smile:
                if (emoji_layout.getVisibility() == View.VISIBLE) {
                    emoji_layout.setVisibility(View.GONE);
                    editText.requestFocus();
                    // 打开键盘
                    InputMethodManager inputManager = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(editText, 0);
                } else {
                    // 隐藏键盘
                    Activity activity = (Activity) context;
                    View child = activity.getCurrentFocus();
                    if (child != null) {
                        InputMethodManager imm = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    emoji_layout.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.sendBtn:
                onSend();
                break;
            default:
                break;
        }
    }

    /**
     * ViewPager适配器
     */
    public class ViewPagerAdapter extends PagerAdapter {

        /**
         * Stores the reference passed in, so it serves the same page list that initView built.
         */
        private List<View> pageViews;

        public ViewPagerAdapter(List<View> pageViews) {
            super();
            this.pageViews = pageViews;
        }

        public int getCount() {
            return pageViews.size();
        }

        /**
         * instantiateItem returns the page view itself, so an identity comparison identifies the
         * page.
         */
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view leaves the container but stays in the list, so the same view is added again
            // when the pager next needs that position.
            container.removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }
    }

    /**
     * GirdView 的适配器
     */
    public class EmojiAdapter extends BaseAdapter {

        /**
         * The count is fixed at construction from the page list; pages built by getData give 21.
         */
        private int size = 0;
        private LayoutInflater inflater = LayoutInflater.from(context);
        private List<Emoji> data;

        public EmojiAdapter(List<Emoji> data) {

            this.data = data;
            this.size = data.size();
        }

        @Override
        public int getCount() {
            return size;
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            Emoji emoji = data.get(position);
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.emoji_item, null);
                assert convertView != null;
                viewHolder.iv_face = (ImageView) convertView
                        .findViewById(R.id.emoji);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Every cell gets the same fixed height from emoji_size and stretches to its column
            // width.
            int height = context.getResources()
                    .getDimensionPixelSize(R.dimen.emoji_size);
            convertView.setLayoutParams(new GridView.LayoutParams(
                    GridView.LayoutParams.FILL_PARENT, height));
            // There are three cell kinds. The delete cell shows its icon. A blank padding cell has
            // its image cleared, because a recycled view may still show an earlier emoji. A real
            // emoji also stores itself as the image's tag.
            if (emoji.resid == R.drawable.emoji_del) {
                viewHolder.iv_face.setImageResource(emoji.resid);
            } else if (TextUtils.isEmpty(emoji.character)) {
                viewHolder.iv_face.setImageDrawable(null);
            } else {
                viewHolder.iv_face.setTag(emoji);
                viewHolder.iv_face.setImageResource(emoji.resid);
            }
            return convertView;
        }

        class ViewHolder {
            public ImageView iv_face;
        }
    }

    /**
     * Does nothing when the trimmed text is empty. Otherwise it closes the emoji panel, shows a
     * progress dialog and starts the request with the stored target. It then hides and clears the
     * bar right away, without waiting for the reply.
     */
    protected void onSend() {
        Editable editable = editText.getText();
        assert editable != null;
        String commentStr = editable.toString().trim();
        if (!TextUtils.isEmpty(commentStr)) {
            RelativeLayout emoji_layout = (RelativeLayout) findViewById(R.id.emoji_layout);
            if (emoji_layout.getVisibility() == View.VISIBLE) {
                emoji_layout.setVisibility(View.GONE);
            }
            showProgress(R.string.is_commiting);
            CommunityHttpClient.talkOrFamilyReply(context, record_id, commentStr, flag, userId, new CommunityHttpResponseHandler<CommentEntity>() {

                public void onSuccess(JSONObject json) throws JSONException {
                    closeProgress();
                    // The reply holds an object "o" whose "result" string decides the outcome.
                    // "noLogin" and "error" show failure messages, and any other value counts as
                    // success.
                    JSONObject jsonObj = json.getJSONObject("o");
                    if (jsonObj != null) {
                        String result = jsonObj.getString("result");
                        if ("noLogin".equals(result)) {
                            Toast.makeText(context, "未登录,请先登录!", Toast.LENGTH_SHORT).show();
                        } else if ("error".equals(result)) {
                            Toast.makeText(context, "评论失败!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "评论成功!", Toast.LENGTH_SHORT).show();
                            if (listener != null) {
                                // The reply carries no comment, so the host gets the sent text.
                                CommentEntity comment = new CommentEntity();
                                comment.content = commentStr;
                                listener.onSendSuccess(comment);
                            }
                        }
                    }

                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    try {
                        closeProgress();
                        ErrorEntity errorInfo = new ErrorEntity(response);
                        if (!errorInfo.hasError()) {
                            onSuccess(response);
                        } else {
                            onFailure(errorInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(ErrorEntity errorInfo) {
                    closeProgress();
                    Toast.makeText(context, errorInfo.errMsg, Toast.LENGTH_LONG).show();
                    // The host context must be a PhotoDetailActivity for this cast to reach the
                    // application, which then invalidates the user.
                    if (errorInfo.errCode.equals("000001")) {
                        // 需要重新登录
                        CustomApplication app = (CustomApplication) ((PhotoDetailActivity) context)
                                .getApplication();
                        app.invalidUser(context);
                    }
                }

                @Override
                public void onFailure(Object errorInfo) {
                    closeProgress();
                }
            });

            hideCommmentView();
        }
    }

    /**
     * Shows the bar and stores the reply target used by the next onSend. The hint names the target
     * when replyName is non-empty. With bShowKeyboard set, the field takes focus and the soft
     * keyboard opens.
     */
    public void showCommentView(String replyName, int record_id, int id, String flag
            , String user_id, boolean bShowKeyboard) {
        setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(replyName)) {
            editText.setHint("回复" + replyName + ": ");
        } else {
            editText.setHint("评论:");
        }
        userId = user_id;
        this.record_id = record_id;
        this.id = id;
        this.flag = flag;
        if (bShowKeyboard) {
            editText.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(editText, 0);
        }
    }

    /**
     * Closes the panel, hides the bar, clears the typed text and resets record_id and id to 0.
     * userId and flag keep their values until the next showCommentView.
     */
    public void hideCommmentView() {
        RelativeLayout emoji_layout = (RelativeLayout) findViewById(R.id.emoji_layout);
        if (emoji_layout.getVisibility() == View.VISIBLE) {
            emoji_layout.setVisibility(View.GONE);
        }
        setVisibility(View.GONE);
        editText.setText("");
        record_id = 0;
        id = 0;
    }

    public interface onCommentSendSuccessListener {
        void onSendSuccess(CommentEntity commentEntity);
    }

    /**
     * Only one listener is kept: a later call replaces the earlier one, and passing null stops the
     * notifications.
     */
    public void setOnCommentSendSuccess(onCommentSendSuccessListener listener) {
        this.listener = listener;
    }

    public void showProgress() {
        // Creates a dialog only when none is open; an open one is left unchanged.
        if (mCustomProgress == null) {
            mCustomProgress = CustomProgress.show((Activity) context, null, false, null);
        }
    }

    /**
     * If a dialog is open, it is reused with the new message; otherwise a new one is created on
     * the host Activity.
     */
    public void showProgress(String str) {
        if (mCustomProgress == null) {
            mCustomProgress = CustomProgress.show((Activity) context, str, false, null);
        } else {
            mCustomProgress.setMessage(str);
            mCustomProgress.show();
        }
    }

    public void showProgress(int resId) {
        String str = context.getString(resId);
        showProgress(str);
    }

    /**
     * Does nothing when no dialog is open. Nulling the field makes the next showProgress create a
     * new dialog.
     */
    public void closeProgress() {
        if (mCustomProgress != null) {
            mCustomProgress.dismiss();
            mCustomProgress = null;
        }
    }
}
