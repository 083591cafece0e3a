/*
 * Shows the signed-in user's contact list as an alphabetical, sectioned list with a letter index
 * bar, a search field and swipe actions on each row. onCreate first fills the list from a per-user
 * file cache, then doRequestData asks the server for the contacts, turns each entity into a string
 * map, sorts by sort key and saves the result back to the cache. Every change (server list, search
 * text, delete, result from a profile screen) rebuilds adapter.dataSource from familyData, either
 * whole or filtered by searchStr, and then calls updateAlphaIndexer so the section index and the
 * letter bar stay in step. The activity fields listItem, deleteFM, talkFM and telFM track the one
 * row whose swipe actions are open, so opening or tapping another row closes it first.
 */
package com.zalvavan.jiajiabang.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.zalvavan.jiajiabang.models.FamilyInfoEntity;
import com.zalvavan.jiajiabang.invite.InviteNavigationActivity;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.messages.MessagesHelper;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.utils.FileCache;
import com.zalvavan.jiajiabang.utils.Pinyin4j;
import com.zalvavan.jiajiabang.utils.SLog;
import com.zalvavan.jiajiabang.views.CustomLetterListView;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Activity that owns the contact data (familyData), the search state and the open-row references;
 * the inner adapter reads and writes these fields directly.
 */
public class ArchiveFragment extends ActionBarFragmentActivity {

    /**
     * Full contact list, sorted by "sort_key"; it is the source every filter and refresh copies
     * from and the list written to the file cache. Each map holds keys such as "uid", "nickname",
     * "markname", "username", "tel_number", "face_img_url", "SMALL_FACE" and "sort_key".
     */
    private ArrayList<HashMap<String, String>> familyData = new ArrayList<HashMap<String, String>>();

    /**
     * Created in onCreate after letterListView is assigned, because its constructor calls
     * updateAlphaIndexer, which writes to letterListView.letters.
     */
    ArchiveAdapter adapter;
    private ListView listView;
    /**
     * Side index bar; its letters collection is rebuilt by updateAlphaIndexer from the section
     * keys of the rows currently shown.
     */
    CustomLetterListView letterListView;

    private EditText search;
    private ImageView clearButton;
    private TextView noDataView;
    private ImageView imgSearch;

    // true while the list shows a filtered search result
    private boolean bSearchState;

    // the row whose swipe actions are currently shown
    LinearLayout listItem;
    /**
     * The action buttons of the open row, set and cleared together with listItem; all four are
     * either null or point at the same row.
     */
    ImageView deleteFM;
    ImageView talkFM;
    ImageView telFM;

    /**
     * The user's own row above the list; it is hidden while a search is active and shown again
     * when the search is cleared.
     */
    private LinearLayout oneSelfLayout;

    /**
     * Raw entities from the last successful list response, replaced as a whole on each such
     * response.
     */
    ArrayList<Object> users = new ArrayList<Object>();
    /**
     * Trimmed search text while a search is active, null otherwise; the server-response handler
     * checks it to decide whether to re-run the filter.
     */
    private String searchStr;

    CustomApplication customApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The second argument is passed through to the base activity as it stands.
        setContentView(R.layout.fragment_archive, 4);
        // The progress indicator stays up until the list request answers, where closeProgress runs
        // first on every result code.
        showProgress(R.string.loading);
        // The action-bar button opens the invite flow.
        action.setVisibility(View.VISIBLE);
        action.setText("\u6dfb\u52a0");
        action.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ArchiveFragment.this, InviteNavigationActivity.class);
                startActivity(intent);

            }
        });
        title.setText(R.string.tongxunlu);

        imgSearch = (ImageView) findViewById(R.id.txl_img_search);
        clearButton = (ImageView) findViewById(R.id.clearButton);
        noDataView = (TextView)findViewById(R.id.noDataView);
        search = (EditText) findViewById(R.id.search);

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                search.setText("");
            }
        });

        // Enter (on key up) runs the search at once; afterTextChanged below also runs it on every
        // edit, so the list filters as the user types.
        search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_UP) {
                    onSearch();
                    return true;
                }
                return false;
            }
        });
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                onSearch();
            }
        });

        // The listener maps touched letters to list positions through adapter.alphaIndexer.
        letterListView = (CustomLetterListView) findViewById(R.id.letter_list_view);
        letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());

        adapter = new ArchiveAdapter(this);
        listView = (ListView) findViewById(R.id.listview);
        LayoutInflater utiInflater = LayoutInflater.from(this);
        View footerView = utiInflater.inflate(R.layout.space_view, null);
        // The footer is added before setAdapter, which older ListView versions require; positions
        // from alphaIndexer still match list positions because only a footer is added.
        listView.addFooterView(footerView);

        listView.setAdapter(adapter);

        // show the cached contact list until the server answers
        ArrayList<HashMap<String, String>> cacheFamilyData = (ArrayList<HashMap<String, String>>)
                FileCache.load(this, Constants.CACHE_FOLDER, ((CustomApplication) getApplication()).user.username);
        if (cacheFamilyData != null && cacheFamilyData.size() > 0) {
            familyData.clear();

            familyData.addAll(cacheFamilyData);
            adapter.dataSource.clear();
            adapter.dataSource.addAll(familyData);
            adapter.updateAlphaIndexer();
            adapter.notifyDataSetChanged();
        }

        oneSelfLayout = (LinearLayout) findViewById(R.id.oneself_layout);
        oneSelfLayout.setBackgroundResource(R.drawable.selector_dianji);
        oneSelfLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ArchiveFragment.this, PersonalProfileActivity.class);
                // onActivityResult does not check the request code; it dispatches on the extras
                // the profile screen returns, including a "bOneSelf" flag for the own profile.
                startActivityForResult(intent, 1000);
            }
        });

        ImageView myHeadImage = (ImageView) findViewById(R.id.oneselfHeadImg);
        // A round default avatar is shown first so the row never stays blank while the real photo
        // loads or if it fails to load.
        Bitmap tempHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang);
        Bitmap defaultHeadBitmap=CuttingBitmap.toRoundBitmap(tempHeadBitmap);
        myHeadImage.setImageBitmap(defaultHeadBitmap);

        customApplication = (CustomApplication) getApplication();
        // The own photo is only requested when the user has a face value; the listener rounds the
        // loaded bitmap before setting it.
        if (customApplication.user != null && !TextUtils.isEmpty(customApplication.user.face)) {
            ImageLoader.getInstance().displayImage(Constants.getUserPhoto_x(customApplication.user.face), myHeadImage,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage != null) {
                                Bitmap roundBitmap=CuttingBitmap.toRoundBitmap(loadedImage);
                                ((ImageView) view).setImageBitmap(roundBitmap);
                            }
                        }
                    });
        }

        // Runs after the cached list is on screen, so the server result replaces it.
        doRequestData();
    }

    /**
     * Posts "getFamilyListNew" with the user's uid and, on result code 200, replaces familyData
     * and users with the returned entities. Each entity becomes a string map whose "sort_key" is
     * "*" for entities whose sign flag is "Y" and otherwise the letter key of the mark name, or of
     * the nickname when the mark name is empty. The list is then sorted, cached and shown. A 200
     * answer with null data leaves everything as it was; any other code shows the server's message
     * in a dialog.
     */
    private void doRequestData() {
        // The trailing String array is read in name/value pairs, here the single pair "userId" and
        // the user's uid.
        HttpClientManager.postRequest(ArchiveFragment.this, "getFamilyListNew",
                new HttpClientHandler(new FamilyInfoEntity()) {

                    @Override
                    protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                        closeProgress();
                        switch (message.getResultCode()) {
                            case 200: {
                                List<Object> data = message.getData();
                                if (data != null) {
                                    users.clear();
                                    familyData.clear();

                                    users.addAll(data);
                                    for (int i = 0; i < data.size(); i++) {
                                        FamilyInfoEntity e = (FamilyInfoEntity) data.get(i);
                                        HashMap<String, String> hashMap = new HashMap<String, String>();
                                        hashMap.put("nickname", e.getNickname());
                                        hashMap.put("tel_number", e.getTelNumber());
                                        hashMap.put("face_img_url", e.getFace());
                                        hashMap.put("markname", e.getMarkName());
                                        hashMap.put("username", e.getUsername());
                                        hashMap.put("uid", e.getUid());

                                        SLog.i("\u901a\u8baf\u5f55NICKNAME====","nickname");
                                        SLog.i("\u901a\u8baf\u5f55UID====","uid");


                                        hashMap.put("SMALL_FACE", e.getFace());
                                        hashMap.put("username", e.getUsername());

                                        // A mark name the user has set takes priority over the
                                        // nickname for ordering, matching what getView shows as
                                        // the large name.
                                        String sortKey;
                                        if (!TextUtils.isEmpty(e.getMarkName())) {
                                            sortKey = Pinyin4j.getAlpha(e.getMarkName());
                                        } else {
                                            sortKey = Pinyin4j.getAlpha(e.getNickname());
                                        }

                                        // "*" sorts specially marked contacts to the top
                                        if (!TextUtils.isEmpty(e.getIsSign()) && e.getIsSign().equals("Y")) {
                                            hashMap.put("sort_key", "*");
                                        } else {
                                            hashMap.put("sort_key", sortKey);
                                        }
                                        familyData.add(hashMap);
                                    }
                                    // Sorting before caching means the cached list in onCreate is
                                    // already in display order and needs no sort.
                                    MyComparator myComparator = new MyComparator();
                                    Collections.sort(familyData, myComparator);
                                    FileCache.save(ArchiveFragment.this, familyData, Constants.CACHE_FOLDER,
                                            ((CustomApplication) getApplication()).user.username);

                                    // While a search is active, onSearch re-filters the new data
                                    // with the text still in the field instead of showing the full
                                    // list.
                                    if (searchStr != null) {
                                        onSearch();
                                    } else {
                                        adapter.dataSource.clear();
                                        adapter.dataSource.addAll(familyData);
                                        adapter.updateAlphaIndexer();
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                break;
                            }
                            default: {
                                MessageDialog.show(ArchiveFragment.this, message.getResultMsg());
                            }
                        }
                    }
                }, new String[]{"userId",  customApplication.user.uid});
    }

    /**
     * Called from the delete confirmation in getView. Posts "deleteFamilyNew" and, only on result
     * code 203, removes every entry with that uid from familyData, rewrites the cache, rebuilds
     * the shown list (filtered by searchStr when a search is active) and removes the contact's
     * stored messages. A uid that is not in the list changes nothing local; other codes show the
     * server's message.
     */
    final void doDeleteFamily(final String uid) {
        showProgress(R.string.is_commiting);

        HttpClientManager.postRequest(this, "deleteFamilyNew",
                new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {

                    @Override
                    protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                        closeProgress();
                        switch (message.getResultCode()) {
                            case 203: {
                                // Matches are collected first and removed afterwards, since
                                // removing from familyData inside the for-each loop over it would
                                // break the iteration.
                                ArrayList<HashMap<String, String>> tempArrayList = new ArrayList<HashMap<String, String>>();
                                for (HashMap<String, String> aFamilyData : familyData) {

                                    if (aFamilyData.get("uid").equals(uid)) {
                                        tempArrayList.add(aFamilyData);
                                    }
                                }
                                if (tempArrayList.size() > 0) {
                                    familyData.removeAll(tempArrayList);
                                    FileCache.save(ArchiveFragment.this, familyData, Constants.CACHE_FOLDER,
                                            ((CustomApplication) getApplication()).user.username);

                                    // The same markname-then-nickname substring filter as
                                    // onSearch, applied to the reduced list so the visible result
                                    // drops the deleted row without clearing the search.
                                    if (bSearchState) {
                                        ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
                                        for (HashMap<String, String> aFamilyData : familyData) {
                                            String nickname = aFamilyData.get("nickname");
                                            String markname = aFamilyData.get("markname");
                                            if (!TextUtils.isEmpty(markname) && markname.contains(searchStr)) {
                                                tempList.add(aFamilyData);
                                            } else if (!TextUtils.isEmpty(nickname) && nickname.contains(searchStr)) {
                                                tempList.add(aFamilyData);
                                            }
                                        }
                                        adapter.dataSource.clear();
                                        adapter.dataSource.addAll(tempList);
                                        adapter.updateAlphaIndexer();
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        adapter.dataSource.clear();
                                        adapter.dataSource.addAll(familyData);
                                        adapter.updateAlphaIndexer();
                                        adapter.notifyDataSetChanged();
                                    }
                                    // also drop the removed contact's messages
                                    String username = tempArrayList.get(0).get("username");
                                    // Message cleanup uses the username of the first removed entry
                                    // and is skipped when it is empty.
                                    if (!TextUtils.isEmpty(username)) {
                                        MessagesHelper.deleteUser(ArchiveFragment.this, username);
                                    }
                                }
                                break;
                            }
                            default: {
                                MessageDialog.show(ArchiveFragment.this, message.getResultMsg());
                            }
                        }
                    }
                }, new String[]{"userId", customApplication.user.uid,
                "removeUid", uid});
    }

    /**
     * Shows a bottom sheet with the contact's name and two buttons: cancel dismisses it, dial
     * dismisses it and starts a phone call to number. The popup is full width and as tall as its
     * content.
     */
    private void showPopupWindow(String name, final String number) {
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = mLayoutInflater.inflate(R.layout.fragment_archive_popmenu, null);

        final PopupWindow mPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable, together with the background drawable set below, lets
        // a tap outside the sheet or the back key dismiss it.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.update();
        mPopupWindow.setBackgroundDrawable(new PaintDrawable());
        mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);

        // Anchored to the window's decor view at the bottom with no offset.
        mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

        assert layout != null;
        TextView name_tv = (TextView) layout.findViewById(R.id.contactName);
        name_tv.setText("\u624b\u673a\u8054\u7cfb\u4eba\uff1a" + name);

        TextView cancelBtn = (TextView) layout.findViewById(R.id.cancelBtn);
        cancelBtn.setText(R.string.cancel_with_space);
        cancelBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });

        TextView dialBtn = (TextView) layout.findViewById(R.id.dialBtn);
        dialBtn.setText("\u547c\u53eb\u8054\u7cfb\u4eba");
        dialBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mPopupWindow.dismiss();
                // ACTION_CALL dials straight away rather than opening the dialer, built from a
                // "tel:" URI of the given number.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                startActivity(intent);
            }
        });
    }

    /**
     * Rebuilds adapter.dataSource from familyData according to the trimmed search text. Empty text
     * restores the full list, hides the keyboard, clears bSearchState and searchStr and shows the
     * own row. Other text keeps every contact whose mark name, or else nickname, contains it as a
     * case-sensitive substring: for "nn", a contact with nickname "Annie" matches, while "ann"
     * does not. The own row is hidden and the empty-result view shown when nothing matches.
     */
    private void onSearch() {
        adapter.dataSource.clear();
        EditText searchEditText = (EditText) findViewById(R.id.search);
        Editable searchEditable = searchEditText.getText();
        assert searchEditable != null;
        String searchContent = searchEditable.toString().trim();

        if (TextUtils.isEmpty(searchContent)) {
            imgSearch.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
            // The keyboard is closed only when some view holds focus, since
            // hideSoftInputFromWindow needs a window token.
            View focusView = this.getCurrentFocus();
            if (focusView != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            adapter.dataSource.clear();
            adapter.dataSource.addAll(familyData);
            adapter.updateAlphaIndexer();
            adapter.notifyDataSetChanged();

            bSearchState = false;
            searchStr = null;
            oneSelfLayout.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
            imgSearch.setVisibility(View.GONE);
            // searchStr is set before the empty-list check so a later server response in
            // doRequestData re-applies this search.
            searchStr = searchContent;

            // With no contacts loaded there is nothing to filter; the adapter list was already
            // cleared at the top of the method.
            if (familyData.size() == 0) {
                return;
            }
            View focusView = this.getCurrentFocus();

            ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
            for (HashMap<String, String> aFamilyData : familyData) {
                String nickname = aFamilyData.get("nickname");
                String markname = aFamilyData.get("markname");
                if (!TextUtils.isEmpty(markname) && markname.contains(searchContent)) {
                    tempList.add(aFamilyData);
                } else if (!TextUtils.isEmpty(nickname) && nickname.contains(searchContent)) {
                    tempList.add(aFamilyData);
                }
            }
            adapter.dataSource.clear();
            adapter.dataSource.addAll(tempList);
            adapter.updateAlphaIndexer();
            adapter.notifyDataSetChanged();

            bSearchState = true;
            oneSelfLayout.setVisibility(View.GONE);

            // The empty-result view is tied to the filtered count, not to the full list size.
            if (tempList.size() == 0) {
                noDataView.setVisibility(View.VISIBLE);
            } else {
                noDataView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles results from the profile screen, dispatching on the "finish_from_which_operate"
     * extra: "delete_family" removes the contact with the returned uid; "back" either updates one
     * contact's mark name and sign state or, for the own profile, reloads the own avatar. Results
     * other than RESULT_OK and results without extras are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String whichOperate = bundle.getString("finish_from_which_operate");
                if (whichOperate != null) {
                    if (whichOperate.equals("delete_family")) {
                        String deleteUid = bundle.getString("uid");
                        ArrayList<HashMap<String, String>> tempArrayList = new ArrayList<HashMap<String, String>>();
                        for (HashMap<String, String> aFamilyData : familyData) {
                            if (aFamilyData.get("uid").equals(deleteUid)) {
                                tempArrayList.add(aFamilyData);
                            }
                        }
                        if (tempArrayList.size() > 0) {
                            familyData.removeAll(tempArrayList);
                        }

                        // The cache is rewritten even when no entry matched the uid.
                        FileCache.save(this, familyData, Constants.CACHE_FOLDER,
                                ((CustomApplication) getApplication()).user.username);

                        if (bSearchState) {
                            ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
                            for (HashMap<String, String> aFamilyData : familyData) {
                                String nickname = aFamilyData.get("nickname");
                                String markname = aFamilyData.get("markname");
                                if (!TextUtils.isEmpty(markname) && markname.contains(searchStr)) {
                                    tempList.add(aFamilyData);
                                } else if (!TextUtils.isEmpty(nickname) && nickname.contains(searchStr)) {
                                    tempList.add(aFamilyData);
                                }
                            }
                            adapter.dataSource.clear();
                            adapter.dataSource.addAll(tempList);
                            adapter.updateAlphaIndexer();
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.dataSource.clear();
                            adapter.dataSource.addAll(familyData);
                            adapter.updateAlphaIndexer();
                            adapter.notifyDataSetChanged();
                        }
                    } else if (whichOperate.equals("back")) {

                        // "bOneSelf" separates a return from the own profile from a return from a
                        // contact's profile, as both use the same request code.
                        boolean bOneSelf = bundle.getBoolean("bOneSelf");
                        if (!bOneSelf) {
                            boolean bSign = bundle.getBoolean("user_is_sign");
                            String uid = bundle.getString("uid");
                            // Iterates over a copy because the body may sort familyData, so
                            // reordering the list cannot disturb the loop.
                            for (HashMap<String, String> aFamilyData : new ArrayList<HashMap<String, String>>(familyData)) {
                                if (aFamilyData.get("uid").equals(uid)) {
                                    String newMarkname = bundle.getString("newMarkname");
                                    // An empty or missing new mark name keeps the existing one.
                                    if (!TextUtils.isEmpty(newMarkname)) {
                                        aFamilyData.put("markname", newMarkname);
                                    }
                                    boolean bCurSign = false;
                                    String curSortKey = aFamilyData.get("sort_key");
                                    // A sort key of "*" is how a signed contact is stored, so it
                                    // is read back here as the current sign state.
                                    if (curSortKey.equals("*")) {
                                        bCurSign = true;
                                    }

                                    // The sort key is recomputed and the list re-sorted only when
                                    // the returned sign flag differs from the stored one; turning
                                    // it off rebuilds the letter key from the mark name, or
                                    // nickname when that is empty.
                                    if (bCurSign != bSign) {
                                        if (bSign) {
                                            aFamilyData.put("sort_key", "*");
                                        } else {
                                            String markName = aFamilyData.get("markname");
                                            String nickname = aFamilyData.get("nickname");

                                            String sortKey;
                                            if (!TextUtils.isEmpty(markName)) {
                                                sortKey = Pinyin4j.getAlpha(markName);
                                            } else {
                                                sortKey = Pinyin4j.getAlpha(nickname);
                                            }
                                            aFamilyData.put("sort_key", sortKey);
                                        }
                                        MyComparator myComparator = new MyComparator();
                                        Collections.sort(familyData, myComparator);
                                    }
                                }
                            }

                            FileCache.save(this, familyData, Constants.CACHE_FOLDER,
                                    ((CustomApplication) getApplication()).user.username);

                            if (bSearchState) {
                                ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
                                for (HashMap<String, String> aFamilyData : familyData) {
                                    String nickname = aFamilyData.get("nickname");
                                    String markname = aFamilyData.get("markname");
                                    if (!TextUtils.isEmpty(markname) && markname.contains(searchStr)) {
                                        tempList.add(aFamilyData);
                                    } else if (!TextUtils.isEmpty(nickname) && nickname.contains(searchStr)) {
                                        tempList.add(aFamilyData);
                                    }
                                }
                                adapter.dataSource.clear();
                                adapter.dataSource.addAll(tempList);
                                adapter.updateAlphaIndexer();
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter.dataSource.clear();
                                adapter.dataSource.addAll(familyData);
                                adapter.updateAlphaIndexer();
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // returning from the own profile: refresh the own head image
                            CustomApplication customApplication = (CustomApplication) getApplication();
                            if (customApplication.user != null && !TextUtils.isEmpty(customApplication.user.face)) {
                                ImageView myHeadImage = (ImageView) findViewById(R.id.oneselfHeadImg);
                                ImageLoader.getInstance().displayImage(Constants.getUserPhoto_x(customApplication.user.face), myHeadImage,
                                        new SimpleImageLoadingListener() {
                                            @Override
                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                if (loadedImage != null) {
                                                    Bitmap roundBitmap=CuttingBitmap.toRoundBitmap(loadedImage);
                                                    ((ImageView) view).setImageBitmap(roundBitmap);
                                                }
                                            }
                                        });
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * List adapter over maps of contact data held in dataSource. Callers must refill dataSource,
     * then call updateAlphaIndexer, then notifyDataSetChanged, so the index bar and section
     * headers match the rows. Rows are recycled through ViewHolder; a horizontal swipe on a row
     * opens its action buttons and a plain tap opens the contact's profile.
     */
    class ArchiveAdapter extends DataAdapter<HashMap<String, String>> {
        private LayoutInflater inflater;
        /**
         * Maps each section key to the position of its first row in dataSource; the letter bar
         * listener reads it to scroll.
         */
        public HashMap<String, Integer> alphaIndexer;

        ArchiveAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            alphaIndexer = new HashMap<String, Integer>();
            updateAlphaIndexer();
        }

        /**
         * Walks the sorted dataSource and records a section wherever the sort key differs from the
         * previous row's. For keys [*, *, A, B, B] it yields {*:0, A:2, B:3} and letters [*, A,
         * B]. Correct sections need dataSource sorted by key, since an unsorted list would record
         * the same key more than once, with the later position winning in the map.
         */
        public void updateAlphaIndexer() {
            alphaIndexer.clear();
            letterListView.letters.clear();
            for (int i = 0; i < dataSource.size(); i++) {
                String currentStr = dataSource.get(i).get("sort_key");
                String previewStr;
                if (i - 1 >= 0) {
                    previewStr = dataSource.get(i - 1).get("sort_key");
                } else {
                    // A single space as the "previous" key makes row 0 open a section unless its
                    // own key is a single space.
                    previewStr = " ";
                }
                assert previewStr != null;
                if (!previewStr.equals(currentStr)) {
                    alphaIndexer.put(currentStr, i);
                    letterListView.letters.add(currentStr);
                }
            }
            // The letter bar is redrawn because its letters were changed in place.
            letterListView.invalidate();
        }

        /**
         * Binds one contact row: names, avatar, section header, divider and the click and touch
         * listeners. Recycled views carry the previous row's state, so the background and action
         * buttons are reset first and every listener is set again on each call to capture this
         * row's map.
         */
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            final ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.family_list_item, null);
                holder = new ViewHolder();

                assert convertView != null;
                holder.listItem = (LinearLayout) convertView.findViewById(R.id.list_item);
                holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
                holder.headImg = (ImageView) convertView.findViewById(R.id.headImg);
                holder.bigName = (TextView) convertView.findViewById(R.id.bigName);
                holder.smallName = (TextView) convertView.findViewById(R.id.smallName);
                holder.talkFM = (ImageView) convertView.findViewById(R.id.talkFM);
                holder.telFM = (ImageView) convertView.findViewById(R.id.telFM);
                holder.deleteFM = (ImageView) convertView.findViewById(R.id.deleteFM);
                holder.dotted_line = (ImageView) convertView.findViewById(R.id.dotted_line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.listItem.setBackgroundColor(Color.rgb(255, 255, 255));
            holder.talkFM.setVisibility(View.GONE);
            holder.telFM.setVisibility(View.GONE);
            holder.deleteFM.setVisibility(View.GONE);

            // When a mark name exists the nickname is shown beside it in parentheses; otherwise
            // the nickname alone is the large name.
            final HashMap<String, String> hashMap = dataSource.get(position);
            // the mark name, if any, is shown large with the nickname beside it
            final String markname = hashMap.get("markname");
            final String nickname = hashMap.get("nickname");
            if (!TextUtils.isEmpty(markname)) {
                holder.bigName.setText(markname);
                holder.smallName.setVisibility(View.VISIBLE);
                holder.smallName.setText("("+nickname+")");
            } else {
                holder.bigName.setText(nickname);
                holder.smallName.setVisibility(View.GONE);
            }

            // The default avatar is set before the async load so a recycled view does not keep
            // showing the previous contact's photo while this one loads.
            Bitmap tempHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang);
            Bitmap defaultHeadBitmap= CuttingBitmap.toRoundBitmap(tempHeadBitmap);
            holder.headImg.setImageBitmap(defaultHeadBitmap);
            String faceUrl = hashMap.get("face_img_url");
            if (!TextUtils.isEmpty(faceUrl)) {
                ImageLoader.getInstance().displayImage(Constants.getUserPhoto_x(faceUrl), holder.headImg,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (loadedImage != null) {
                                    Bitmap roundBitmap=CuttingBitmap.toRoundBitmap(loadedImage);
                                    ((ImageView) view).setImageBitmap(roundBitmap);
                                }
                            }});

            }

            // The header and divider rules compare this row's key with its neighbours in
            // dataSource, so they follow the rows actually shown, including a filtered list.
            final String currentStr = hashMap.get("sort_key");
            final String previewStr;
            if ((position - 1) >= 0) {
                previewStr = dataSource.get(position - 1).get("sort_key");
            } else {
                previewStr = " ";
            }
            final String nextStr;
            if ((position + 1) <= dataSource.size() - 1) {
                nextStr = dataSource.get(position + 1).get("sort_key");
            } else {
                // An empty string for the last row means its divider is always hidden, as no key
                // in the list equals it.
                nextStr = "";
            }
            // section header on the first row of each sort key
            if (!previewStr.equals(currentStr)) {
                holder.alpha.setVisibility(View.VISIBLE);
                // The "*" section gets its own label, a grey text colour and a star icon on its
                // left; all other sections use an orange-red text colour and clear that icon,
                // which matters on recycled views.
                if (currentStr.equals("*")) {
                    holder.alpha.setText("\u7279\u522b\u5173\u6ce8");
                    holder.alpha.setTextColor(Color.rgb(198, 198, 192));
                    Drawable drawable = getResources().getDrawable(R.drawable.jda_hongsebiaoxing_xiao);
                    if (drawable != null) {
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        holder.alpha.setCompoundDrawables(drawable, null, null, null);
                    }
                } else {
                    // Contacts with key "~" are labelled "#"; the letter bar listener maps "#"
                    // back to "~" for the lookup.
                    if (currentStr.equals("~")) {//#
                        holder.alpha.setText("#");
                    } else {
                        holder.alpha.setText(currentStr);
                    }
                    holder.alpha.setTextColor(Color.rgb(244, 110, 78));
                    holder.alpha.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            } else {
                holder.alpha.setVisibility(View.GONE);
            }

            // divider only between rows of the same section
            if (!currentStr.equals(nextStr)) {
                holder.dotted_line.setVisibility(View.GONE);
            } else {
                holder.dotted_line.setVisibility(View.VISIBLE);
                Drawable bg = holder.dotted_line.getBackground();
                // Tiling is applied to a mutated copy so that changing the tile mode does not
                // change the same drawable used by other rows.
                if (bg != null && bg instanceof BitmapDrawable) {
                    BitmapDrawable bmp = (BitmapDrawable) bg;
                    bmp.mutate(); // make sure that we aren't sharing state anymore
                    bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                }
            }

            // Captures this row's map, so confirming deletes the uid of the row the dialog was
            // opened from.
            class DeleteConfirmListener implements DialogInterface.OnClickListener {

                public void onClick(DialogInterface dialog, int which) {
                    String uid = hashMap.get("uid");
                    doDeleteFamily(uid);
                }
            }

            // Each action button first closes the open row and clears the four shared references,
            // so the next touch does not try to close it again.
            holder.deleteFM.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    holder.listItem.setBackgroundColor(Color.rgb(255, 255, 255));
                    holder.telFM.setVisibility(View.GONE);
                    holder.talkFM.setVisibility(View.GONE);
                    holder.deleteFM.setVisibility(View.GONE);
                    listItem = null;
                    deleteFM = null;
                    talkFM = null;
                    telFM = null;

                    // The delete request only starts after the user confirms in the dialog; cancel
                    // does nothing.
                    MessageDialog.show(ArchiveFragment.this, R.string.isDeleteFamily,
                            R.string.sure, R.string.cancel, new DeleteConfirmListener(), null);
                }
            });

            holder.talkFM.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    holder.listItem.setBackgroundColor(Color.rgb(255, 255, 255));
                    holder.telFM.setVisibility(View.GONE);
                    holder.talkFM.setVisibility(View.GONE);
                    holder.deleteFM.setVisibility(View.GONE);
                    listItem = null;
                    deleteFM = null;
                    talkFM = null;
                    telFM = null;

                    // Builds the contact for the chat screen from the row's map, using
                    // "SMALL_FACE" for the small avatar.
                    UserEntity userEntity = new UserEntity();
                    userEntity.uid = hashMap.get("uid");
                    userEntity.nickname = hashMap.get("nickname");
                    userEntity.markName = hashMap.get("markname");
                    userEntity.username = hashMap.get("username");
                    userEntity.smallFace = hashMap.get("SMALL_FACE");

                    MessagesHelper.startUserMessagesActivity(ArchiveFragment.this, userEntity);

                }

            });

            // The phone button is only revealed on swipe when this number is not empty.
            final String telNumber = hashMap.get("tel_number");
            holder.telFM.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    holder.listItem.setBackgroundColor(Color.rgb(255, 255, 255));
                    holder.telFM.setVisibility(View.GONE);
                    holder.talkFM.setVisibility(View.GONE);
                    holder.deleteFM.setVisibility(View.GONE);
                    listItem = null;
                    deleteFM = null;
                    talkFM = null;
                    telFM = null;

                    // The popup title uses the mark name when set, like the row itself.
                    if(!TextUtils.isEmpty(markname)) {
                        showPopupWindow(markname, telNumber);
                    } else {
                        showPopupWindow(nickname, telNumber);
                    }
                }
            });

            DisplayMetrics dm;
            dm = getResources().getDisplayMetrics();
            // Density converts the 30 dp swipe threshold into pixels below.
            final float density = dm.density;
            // Handles every touch on the row itself: down greys the row and records x, up or
            // cancel restores the background, closes any open row, then either opens this row's
            // actions on a wide horizontal move or opens the profile on a plain tap.
            convertView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Set when this touch closed an already open row, so the same tap does not
                    // also open a profile.
                    boolean hasDel = false;
                    ViewHolder viewHolder = (ViewHolder) view.getTag();
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        viewHolder.listItem.setBackgroundResource(R.color.layout_gray);
                        downX = event.getX();
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        viewHolder.listItem.setBackgroundResource(R.color.whites);
                        upX = event.getX();
                        // Any open row, which can be this same row, is closed first, so at most
                        // one row shows actions at a time.
                        if (listItem != null) {
                            listItem.setBackgroundColor(Color.rgb(255, 255, 255));
                            deleteFM.setVisibility(View.GONE);
                            talkFM.setVisibility(View.GONE);
                            telFM.setVisibility(View.GONE);
                            listItem = null;
                            deleteFM = null;
                            talkFM = null;
                            telFM = null;

                            hasDel = true;
                        }

                        // a horizontal swipe of more than 30dp reveals the row actions
                        if (Math.abs(downX - upX) > 30 * density) {
                            // With density 2.0 the finger must move more than 60 px horizontally
                            // between down and up; either direction counts, as only the absolute
                            // difference is checked.
                            viewHolder.listItem.setBackgroundResource(R.color.whites);
                            holder.listItem.setBackgroundColor(Color.argb(128, 244, 221, 176));
                            holder.deleteFM.setVisibility(View.VISIBLE);
                            holder.talkFM.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(telNumber)) {
                                holder.telFM.setVisibility(View.VISIBLE);
                            }

                            // These references let the next touch or action button on any row
                            // close this one.
                            listItem = viewHolder.listItem;
                            deleteFM = viewHolder.deleteFM;
                            talkFM = viewHolder.talkFM;
                            telFM = viewHolder.telFM;
                        } else {// a plain tap opens the contact's profile
                            // Only a real lift opens the profile; a cancel, for example when the
                            // list starts scrolling, does not.
                            if (event.getAction() == MotionEvent.ACTION_UP && !hasDel) {
                                viewHolder.listItem.setBackgroundResource(R.color.whites);

                                Intent intent = new Intent(ArchiveFragment.this, PersonalProfileActivity.class);
                                intent.putExtra("uid", hashMap.get("uid"));
                                intent.putExtra("tel_number", hashMap.get("username"));
                                SLog.i("Constants.UID","uid");
                                // The sign state is passed in so the profile screen can return
                                // "user_is_sign", which onActivityResult compares against the
                                // stored key.
                                if (hashMap.get("sort_key").equals("*")) {
                                    intent.putExtra("user_is_sign", true);
                                } else {
                                    intent.putExtra("user_is_sign", false);
                                }

                                UserEntity userEntity = new UserEntity();
                                userEntity.uid = hashMap.get("uid");
                                userEntity.nickname = hashMap.get("nickname");
                                userEntity.markName = hashMap.get("markname");
                                userEntity.username = hashMap.get("username");
                                userEntity.smallFace = hashMap.get("SMALL_FACE");

                                intent.putExtra("CLICKED_USER", userEntity);
                                // Request code 1000 is shared with the own-profile launch; the
                                // result extras tell the two apart.
                                startActivityForResult(intent, 1000);
                            }
                        }
                    }
                    // Consuming every event keeps the row getting the up event after down, which
                    // the swipe check needs, and means the ListView's own item click is not used.
                    return true;
                }
            });

            return convertView;
        }

        /**
         * Shared by all rows; set on each row's down and read on its up, which works because one
         * touch runs from down to up on a single row.
         */
        private float downX;
        private float upX;
    }

    /**
     * Caches the row's child views in the view's tag so a recycled row is rebound without new
     * lookups; onTouch reads it back from the touched view.
     */
    class ViewHolder {
        LinearLayout listItem;
        ImageView headImg;
        ImageView modifySign;
        TextView alpha;
        TextView smallName;
        ImageView dotted_line;

        ImageView deleteFM;
        ImageView talkFM;
        ImageView telFM;
        TextView bigName;

        private ViewHolder() {}
    }

    /**
     * Orders contact maps by "sort_key" with String.compareTo, so "*" (code 42) sorts before
     * capital letters (65 to 90) and "~" (126) after all of them. Collections.sort is stable, so
     * rows with equal keys keep the order the server returned.
     */
    private class MyComparator implements Comparator {
        public int compare(Object lhs, Object rhs) {
            HashMap<String, String> lHashMap = (HashMap<String, String>) lhs;
            HashMap<String, String> rHashMap = (HashMap<String, String>) rhs;

            String lKey = lHashMap.get("sort_key");
            String rKey = rHashMap.get("sort_key");
            return lKey.compareTo(rKey);
        }
    }

    /**
     * Scrolls the list to the first row of the touched letter's section; letters with no section
     * among the shown rows do nothing. "#" is looked up as "~" to match the key stored for those
     * contacts.
     */
    private class LetterListViewListener implements CustomLetterListView.OnTouchingLetterChangedListener {
        @Override
        public void onTouchingLetterChanged(String s) {
            String temp;
            if (s.equals("#")) {
                temp = "~";
            } else {
                temp = s;
            }
            if (adapter != null && adapter.alphaIndexer.get(temp) != null) {
                int position = adapter.alphaIndexer.get(temp);
                listView.setSelection(position);
            }

        }
    }
}
