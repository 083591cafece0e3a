/*
 * Loads the user's followed and recommended entries from the "getAttentionTribeList" request,
 * sending userId and the trimmed search text as "shopname". The reply handler parses two JSON
 * arrays into lists of string maps. addAttentionItem and addRecommendItem then turn each map into
 * one inflated row. The search box's text watcher and its Enter key both call initData again, and
 * onResume does so when the static isRefresh is set. A follow button on each recommended row posts
 * "addUserAttentionTribe" and reloads after a 202 reply, with isAdding allowing only one such
 * request at a time.
 */
package com.zalvavan.jiajiabang.bang;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.BangListEntity;
import com.zalvavan.jiajiabang.main.SearchActivity;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the groups the user follows and recommended groups, filtered by the search text. Each
 * successful server response that arrives while the fragment is attached rebuilds both lists and
 * their rows from scratch.
 */
public class BangBangFragment extends BaseFragment implements OnClickListener {
    /**
     * Static, so every instance shares it; onResume reloads when it is true, and onCreateView
     * clears it so a newly built view is not loaded a second time on resume.
     */
    public static boolean isRefresh = false;
    private View mBaseView;
    private String userId;
    private LinearLayout llayout_attentionContent;
    private LinearLayout llayout_recommendContent;
    private TextView tv_attentionCount;
    private TextView tv_moreBang;

    /**
     * One map per followed row, keyed by the JSON field names. It is cleared and refilled on each
     * 200 reply and then handed to addAttentionItem.
     */
    ArrayList<HashMap<String, String>> attentionlist = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> recommendlist = new ArrayList<HashMap<String, String>>();
    private ImageView imgSearch;
    private EditText editText;
    private View clearButton;
    private TextView noDataView;
    /**
     * Sent as "shopname" on every request; it stays empty until the watcher stores trimmed text
     * from the search box.
     */
    private String searchStr = "";
    /**
     * While true, text changes don't trigger a reload. The first non-empty text sets it false for
     * good, so later edits reload even when the box is emptied again: typing "a" requests with
     * "a", and deleting it requests with "".
     */
    private boolean isInit = true;
    /**
     * Set after a follow request is posted and cleared when its reply arrives, so follow taps in
     * between are ignored on every row.
     */
    private boolean isAdding = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBaseView = inflater.inflate(R.layout.fragment_bangbang, null);
        // Requires arguments carrying "userId"; every request and every intent started here passes
        // this value on.
        userId = getArguments().getString("userId");
        isRefresh = false;
        // Reset so the only load on view creation is the initData call below, not one fired by the
        // text watcher.
        isInit=true;
        initView();
        // The progress indicator stays up until a reply arrives while the fragment is still
        // attached.
        showProgress();
        initData();
        return mBaseView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the flag, returning to this screen keeps the rows built by the last reply.
        if (isRefresh) {
            showProgress();
            initData();
        }
    }

    private void initData() {
        // The search box can't take focus while a request is pending; the reply handler makes it
        // focusable again and requests focus.
        editText.setFocusable(false);
        // Each call posts a new request and none is cancelled, so several quick edits send several
        // requests, and each reply rebuilds the rows in turn.
        HttpClientManager.postRequest(getActivity(), "getAttentionTribeList",
                new HttpClientHandler(new BangListEntity()) {

                    @Override
                    protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                        // A reply that arrives after the fragment has left its activity is dropped.
                        if (!isAdded()) {
                            return;
                        }
                        closeProgress();
                        editText.setFocusable(true);
                        editText.setFocusableInTouchMode(true);
                        editText.requestFocus();

                        // Only 200 counts as success; any other code shows the server message in a
                        // dialog and leaves the current rows on screen.
                        switch (message.getResultCode()) {
                            case 200:
                                // Both lists are emptied before parsing so entries from the
                                // previous reply don't carry over.
                                if (!attentionlist.isEmpty() && attentionlist.size() > 0) {
                                    attentionlist.clear();
                                }
                                if (!recommendlist.isEmpty() && recommendlist.size() > 0) {
                                    recommendlist.clear();
                                }
                                // Assumes the reply data holds at least one BangListEntity, at
                                // index 0.
                                BangListEntity object = (BangListEntity) message.getData().get(0);

                                try {
                                    String attentionTribelist = object.getAttentionTribelist();
                                    String recommendTribelist = object.getRecommendTribelist();
                                    String count = object.getCount();
                                    // The empty-state text depends on the server's count, not on
                                    // the parsed list, so a nonzero count with a search that
                                    // matches nothing shows the second text.
                                    if (count.equals("0")) {
                                        noDataView.setText("还没有关注帮");
                                    } else {
                                        noDataView.setText("没有数据");
                                    }
                                    // A malformed array or a missing key throws JSONException. The
                                    // catch then skips the count text and the row rebuild, with
                                    // both lists already cleared.
                                    JSONArray attentionArray = new JSONArray(attentionTribelist);

                                    for (int i = 0; i < attentionArray.length(); i++) {
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        JSONObject attentionObject = attentionArray.getJSONObject(i);

                                        map.put("content", attentionObject.getString("content"));
                                        map.put("tribeId", attentionObject.getString("tribeId"));
                                        map.put("publishId", attentionObject.getString("publishId"));
                                        map.put("shopName", attentionObject.getString("shopName"));
                                        map.put("shopImage", attentionObject.getString("shopImage"));
                                        map.put("typeId", attentionObject.getString("typeId"));
                                        map.put("totalCount", attentionObject.getString("totalCount"));

                                        attentionlist.add(map);
                                    }

                                    JSONArray recommendArray = new JSONArray(recommendTribelist);

                                    // Recommended entries carry attentionNum, interactioncount and
                                    // activitycount in place of the followed entries' totalCount.
                                    for (int i = 0; i < recommendArray.length(); i++) {
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        JSONObject attentionObject = recommendArray.getJSONObject(i);

                                        map.put("content", attentionObject.getString("content"));
                                        map.put("tribeId", attentionObject.getString("tribeId"));
                                        map.put("publishId", attentionObject.getString("publishId"));
                                        map.put("shopName", attentionObject.getString("shopName"));
                                        map.put("shopImage", attentionObject.getString("shopImage"));
                                        map.put("typeId", attentionObject.getString("typeId"));
                                        map.put("attentionNum", attentionObject.getString("attentionNum"));
                                        map.put("interactioncount", attentionObject.getString("interactioncount"));
                                        map.put("activitycount", attentionObject.getString("activitycount"));

                                        recommendlist.add(map);
                                    }
                                    // Only the followed list decides whether noDataView shows;
                                    // recommended rows don't affect it.
                                    noDataView.setVisibility(attentionlist.size() != 0 ? View.GONE : View.VISIBLE);
                                    tv_attentionCount.setText("已关注" + count + "个帮");
                                    // Rows are rebuilt only after both lists parse, so a failure
                                    // in the recommended array leaves both sections untouched.
                                    addAttentionItem(attentionlist);
                                    addRecommendItem(recommendlist);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                break;
                            default:
                                MessageDialog.show(getActivity(), message.getResultMsg());
                                break;
                        }
                    }
                },
                new String[] { "userId", userId, "shopname", searchStr });
    }

    private void initView() {
        // The R.id.searchButton view is the text input itself, not a button.
        editText = (EditText) mBaseView.findViewById(R.id.searchButton);
        clearButton = mBaseView.findViewById(R.id.clearButton);
        imgSearch = (ImageView) mBaseView.findViewById(R.id.img_search);
        noDataView = (TextView) mBaseView.findViewById(R.id.noDataView);
        tv_attentionCount = (TextView) mBaseView.findViewById(R.id.bang_attention_count);
        tv_moreBang = (TextView) mBaseView.findViewById(R.id.bang_more);
        llayout_attentionContent = (LinearLayout) mBaseView.findViewById(R.id.bang_attention_content);
        llayout_recommendContent = (LinearLayout) mBaseView.findViewById(R.id.bang_recommend_content);

        tv_moreBang.setOnClickListener(this);
        // Both registrations route taps to this class's onClick.
        mBaseView.findViewById(R.id.rlayout_search).setOnClickListener(this);

        clearButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Clearing the text fires the watcher, which reloads with an empty filter once
                // isInit is false.
                editText.setText("");
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager manager = ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE));
                    manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        editText.addTextChangedListener(mTextWatcher);

        editText.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flag = false;
                // Only the key-up of Enter reloads and consumes the event; the key-down returns
                // false and passes through, so one press sends one request.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    // The watcher has already stored the text, so Enter repeats a request with the
                    // same filter.
                    initData();
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager manager = ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE));
                        manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    flag = true;
                }
                return flag;
            }
        });
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimming makes whitespace-only input count as empty: "  " becomes "", which shows
            // the search icon and hides the clear button.
            searchStr = s.toString().trim();
            if (TextUtils.isEmpty(searchStr) || searchStr.length() <= 0) {
                imgSearch.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.GONE);
            } else {
                isInit=false;
                clearButton.setVisibility(View.VISIBLE);
                imgSearch.setVisibility(View.GONE);
            }
            // Runs on every edit after the first non-empty text, clearing the box included.
            if (!isInit) {
                initData();
            }
        };
    };
    /**
     * Rebuilds the followed section by removing the old rows and inflating one bang_attention_item
     * per map. The null check guards only removeAllViews; addView below assumes the layout exists.
     */
    private void addAttentionItem(ArrayList<HashMap<String, String>> attentionlist) {
        if (llayout_attentionContent != null) {
            llayout_attentionContent.removeAllViews();
        }
        for (int i = 0; i < attentionlist.size(); i++) {
            final HashMap<String, String> map = attentionlist.get(i);
            String shopImage = map.get("shopImage");
            final String shopName = map.get("shopName");
            String content = map.get("content");
            final String tribeId = map.get("tribeId");
            String publishId = map.get("publishId");
            String typeId = map.get("typeId");
            String totalCount = map.get("totalCount");
            final View view = LinearLayout.inflate(getActivity(), R.layout.bang_attention_item, null);
            ImageView ivshopFace = (ImageView) view.findViewById(R.id.bang_logo);
            TextView tvname = (TextView) view.findViewById(R.id.bang_name);
            TextView tvcount = (TextView) view.findViewById(R.id.bang_newmsg_count);
            TextView tvTime = (TextView) view.findViewById(R.id.bang_time);
            TextView tvcontent = (TextView) view.findViewById(R.id.bang_content);

            // The default bitmap is decoded for each row and stays shown when shopImage is missing
            // or the load produces no bitmap.
            Bitmap defaultHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.normalbj1);
            ivshopFace.setImageBitmap(defaultHeadBitmap);
            // org.json's getString returns the text "null" for a JSON null, so that text is
            // treated like an empty value.
            if (!"null".equals(shopImage) && !TextUtils.isEmpty(shopImage)) {
                ImageLoader.getInstance().displayImage("http://image.shop-images.example/" + shopImage, ivshopFace, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // A loaded bitmap is replaced by the result of CuttingBitmap.fillet before
                        // display; the arguments are passed as they stand.
                        if (loadedImage != null) {
                            Bitmap bitmapRound = CuttingBitmap.fillet(getActivity(), 347120, loadedImage, 6);
                            ((ImageView) view).setImageBitmap(bitmapRound);
                        }
                    }
                });
            }
            // Each text field follows the same rule: the literal "null" or an empty value shows as
            // blank.
            if ("null".equals(shopName) || TextUtils.isEmpty(shopName)) {
                tvname.setText("");
            } else {
                tvname.setText(shopName);
            }
            if ("null".equals(content) || TextUtils.isEmpty(content)) {
                tvcontent.setText("");
            } else {
                tvcontent.setText(content);
            }

            if ("null".equals(totalCount) || TextUtils.isEmpty(totalCount)) {
                tvcount.setText("");
            } else {
                // A fixed suffix follows the number, so totalCount "5" shows as "5" plus that
                // suffix.
                tvcount.setText(totalCount + "条");
            }

            // The tap handler uses this row's captured tribeId and shopName. shopName is passed
            // raw, so it may be "null" even where the row shows blank.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BangInfoActivity.class);
                    intent.putExtra("tribeId", tribeId);
                    intent.putExtra("userId", userId);
                    intent.putExtra("shopName", shopName);
                    startActivity(intent);
                }
            });
            llayout_attentionContent.addView(view);
        }
    }

    /**
     * Rebuilds the recommended section the same way with bang_recommend_item rows, adding follower
     * and interaction counts and a follow button.
     */
    protected void addRecommendItem(ArrayList<HashMap<String, String>> recommendlist) {
        if (llayout_recommendContent != null) {
            llayout_recommendContent.removeAllViews();
        }
        for (int i = 0; i < recommendlist.size(); i++) {
            final HashMap<String, String> map = recommendlist.get(i);
            String shopImage = map.get("shopImage");
            final String shopName = map.get("shopName");
            String content = map.get("content");
            final String tribeId = map.get("tribeId");
            String publishId = map.get("publishId");
            String typeId = map.get("typeId");
            String attentionNum = map.get("attentionNum");
            String interactioncount = map.get("interactioncount");
            String activitycount = map.get("activitycount");

            View view = LinearLayout.inflate(getActivity(), R.layout.bang_recommend_item, null);
            ImageView ivshopFace = (ImageView) view.findViewById(R.id.bang_logo);
            TextView tvname = (TextView) view.findViewById(R.id.bang_name);
            TextView btnAttention = (TextView) view.findViewById(R.id.bang_attention_btn);
            TextView tvcontent = (TextView) view.findViewById(R.id.bang_content);
            TextView tvAttentionNum = (TextView) view.findViewById(R.id.bang_attentionNum);
            TextView tvTopicNum = (TextView) view.findViewById(R.id.bang_topicNum);

            Bitmap defaultHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.normalbj1);
            ivshopFace.setImageBitmap(defaultHeadBitmap);
            if (!"null".equals(shopImage) && !TextUtils.isEmpty(shopImage)) {
                ImageLoader.getInstance().displayImage("http://image.shop-images.example/" + shopImage, ivshopFace, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (loadedImage != null) {
                            Bitmap bitmapRound = CuttingBitmap.fillet(getActivity(), 347120, loadedImage, 6);
                            ((ImageView) view).setImageBitmap(bitmapRound);
                        }
                    }
                });
            }

            if ("null".equals(shopName) || TextUtils.isEmpty(shopName)) {
                tvname.setText("");
            } else {
                tvname.setText(shopName);
            }
            if ("null".equals(content) || TextUtils.isEmpty(content)) {
                tvcontent.setText("");
            } else {
                tvcontent.setText(content);
            }

            if ("null".equals(attentionNum) || TextUtils.isEmpty(attentionNum)) {
                tvAttentionNum.setText("");
            } else {
                tvAttentionNum.setText(attentionNum);
            }
            if ("null".equals(interactioncount) || TextUtils.isEmpty(interactioncount)) {
                tvTopicNum.setText("");
            } else {
                tvTopicNum.setText(interactioncount);
            }

            btnAttention.setTextColor(getResources().getColor(R.color.white));
            btnAttention.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One follow request at a time across all recommended rows; taps are dropped
                    // until the pending reply clears the flag.
                    if (!isAdding) {
                        HttpClientManager.postRequest(getActivity(), "addUserAttentionTribe",
                                new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
                                    @Override
                                    protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                                        // The flag is cleared before the attachment check, so a
                                        // reply that arrives after detaching still unlocks the
                                        // button.
                                        isAdding = false;
                                        if (!isAdded()) {
                                            return;
                                        }
                                        switch (message.getResultCode()) {
                                            // Here success is 202; the handler reloads the full
                                            // list so both sections show the server's state after
                                            // the follow.
                                            case 202:
                                                initData();
                                                break;
                                            default:
                                                MessageDialog.show(getActivity(), message.getResultMsg());
                                                break;
                                        }
                                    }
                                },
                                new String[] { "userId", userId, "tribeId", tribeId });
                        // The flag is set only after the request is posted, and only the reply
                        // handler clears it.
                        isAdding = true;
                    }
                }
            });

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BangInfoActivity.class);
                    intent.putExtra("tribeId", tribeId);
                    intent.putExtra("userId", userId);
                    intent.putExtra("shopName", shopName);
                    startActivity(intent);
                }
            });
            llayout_recommendContent.addView(view);
        }
    }

    /**
     * initView registers this listener on bang_more and rlayout_search. The rlayout_search case
     * opens SearchActivity with flag 2.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.rlayout_search:
                intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("flag", 2);
                startActivity(intent);
                break;
            case R.id.bang_more:
                // Only userId is passed on; the current search text is not.
                intent = new Intent(getActivity(), MoreBangActivity.class);
                intent.putExtra("userId", userId);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
