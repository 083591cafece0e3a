/*
 * Loads the signed-in user's family contact list from the server and shows it sorted by sort key,
 * grouped under headers, with a side letter index and a search box that filters by mark name or
 * nickname. doRequestData builds fmList (one UserEntity per contact) and familyData (one string
 * map per row), then fills the adapter. The search box and onSearch swap adapter.dataSource
 * between a filtered list and the full list, and each swap is followed by updateAlphaIndexer and
 * then notifyDataSetChanged, so headers and index stay in step. Tapping a row either ticks it or,
 * in forward mode, opens a chat; the action button turns ticked usernames back into entities.
 */
package com.zalvavan.jiajiabang.invite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.models.FamilyInfoEntity;
import com.zalvavan.jiajiabang.login.LoginActivity;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.messages.MessagesHelper;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.room.RoomMebActivity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.utils.Pinyin4j;
import com.zalvavan.jiajiabang.views.CustomLetterListView;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ChooseFamilyActivity extends ActionBarFragmentActivity {
    CustomApplication customApplication;
    /**
     * Row maps with the keys nickname, tel_number, face_img_url, markname, uid, username,
     * sort_key, and "Y"/"N" flags under item_is_selected and item_can_selected, kept sorted by
     * sort_key. This is the full list that search results are taken from. The same map objects
     * also sit in adapter.dataSource, so a tick made while a filter is active still shows once the
     * full list comes back.
     */
    private ArrayList<HashMap<String, String>> familyData = new ArrayList<HashMap<String, String>>();
    /**
     * Usernames of the ticked rows, in the order they were ticked. The action button reads this
     * list, so its order is the order of the chosen users.
     */
    private ArrayList<String> chosenFamily = new ArrayList<String>();
    CustomLetterListView letterListView;
    private ChooseFMAdapter adapter;
    private ListView listView;
    private boolean bFromCommunication;
    private boolean isAddUsers;
    private boolean isSingleUser;
    /**
     * Contacts from the last response, minus any in ignoreUsers; used to turn chosen usernames
     * back into UserEntity objects.
     */
    private ArrayList<UserEntity> fmList = new ArrayList<UserEntity>();
    /**
     * Rebuilt from scratch on every tap of the action button.
     */
    private ArrayList<UserEntity> chosenFMList = new ArrayList<UserEntity>();
    private HorizontalScrollView scrollView;
    private boolean fromForward;
    private int msgId;
    /**
     * Forwarding data taken from the intent; a non-empty forWord selects the image-forwarding call
     * when a row is tapped.
     */
    private String forWord, forWordImage;
    /**
     * Usernames dropped from the list entirely, so they never appear as rows.
     */
    private List<String> ignoreUsers;
    /**
     * Matched against each contact's uid, not its username.
     */
    private List<String> selectedUsers;//已经添加过的成员，标记item为不可选状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_family, 4);
        customApplication = (CustomApplication) this.getApplication();
        action.setText("确定");
        action.setVisibility(View.VISIBLE);
        title.setText(R.string.choose_family);
        // These extras pick the mode: come_from_community or ADD_USERS makes the action button
        // build entities from the ticks, COME_FROM_FORWARD makes a row tap forward at once, and
        // with none of these the button returns the raw usernames.
        bFromCommunication = getIntent().getBooleanExtra("come_from_community", false);
        fromForward = getIntent().getBooleanExtra("COME_FROM_FORWARD", false);
        msgId = getIntent().getIntExtra("EXTRA_MESSAGE_ID", -1);
        forWordImage = getIntent().getStringExtra("FOR_WORD_IMAGE");
        forWord = getIntent().getStringExtra("FOR_WORD");
        isAddUsers = getIntent().getBooleanExtra("ADD_USERS", false);
        isSingleUser = getIntent().getBooleanExtra("IS_SINGLE_USER", false);
        ignoreUsers = getIntent().getStringArrayListExtra("IGNORE_USERS");
        selectedUsers = getIntent().getStringArrayListExtra("selected_users");
        letterListView = (CustomLetterListView) findViewById(R.id.letter_list_view);
        letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
        final EditText search = (EditText) findViewById(R.id.search_with_punctuation);
        final ImageView clear = (ImageView) findViewById(R.id.clearButton);
        final ImageView imgsearch = (ImageView) findViewById(R.id.txl_img_search);
        // Emptying the text fires afterTextChanged with an empty string, and that restores the
        // full list.
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                search.setText("");
                clear.setVisibility(View.GONE);
            }
        });
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Both community mode and add-users mode resolve the ticks to entities; any other
                // mode takes the else branch and returns the username list.
                if (bFromCommunication || (isAddUsers)) {
                    // Debounce: the button turns itself off on a tap and the handler below turns
                    // it back on after 1000 ms, so a quick double tap cannot start two chats.
                    if (!action.isEnabled()) {
                        return;
                    }
                    action.setEnabled(false);
                    chosenFMList.clear();
                    // Outer loop over the ticks, inner over fmList, so chosenFMList follows tick
                    // order and holds every fmList entry whose username matches.
                    for (String username : chosenFamily) {
                        for (UserEntity aFmList : fmList) {
                            if (aFmList.username.equals(username)) {
                                chosenFMList.add(aFmList);
                            }
                        }
                    }
                    // With no ticks nothing happens here apart from the button being re-enabled
                    // later.
                    if (chosenFMList.size() > 0) {
                        if (isAddUsers) {
                            // Multi-user add hands the chosen entities back to the caller under
                            // "USERS" and closes this screen.
                            if (!isSingleUser) {
                                Intent intent = new Intent(ChooseFamilyActivity.this, RoomMebActivity.class);
                                intent.putExtra("USERS", chosenFMList);

                                ChooseFamilyActivity.this.setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                // Single-user mode puts the users passed in under "USERS" at index
                                // 0, ahead of the ticked ones, and opens a chat with all of them;
                                // this screen stays open.
                                List<UserEntity> users = (List<UserEntity>) getIntent().getSerializableExtra("USERS");
                                chosenFMList.addAll(0, users);
                                MessagesHelper.startUserMessagesActivity(ChooseFamilyActivity.this, chosenFMList);
                            }
                        } else {
                            MessagesHelper.startUserMessagesActivity(ChooseFamilyActivity.this, chosenFMList);
                        }
                    }

                    // Runs on both paths; on the paths that finish the activity the re-enable
                    // simply comes too late to matter.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            action.setEnabled(true);
                        }
                    }, 1000);
                } else {
                    // Returns the ticked usernames, even if none are ticked, under
                    // "no_need_to_send_message_user".
                    Intent intent = new Intent(ChooseFamilyActivity.this, LoginActivity.class);
                    intent.putExtra("no_need_to_send_message_user", chosenFamily);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only Enter on key-up starts a search, so one key press searches once; returning
                // true consumes it.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_UP)) {
                    onSearch();
                    return true;
                }

                return false;
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                imgsearch.setVisibility(View.GONE);
                clear.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count 0 means the change inserted no characters, as when deleting. Example:
                // deleting from "ab" first hides the clear button, then afterTextChanged sees "a"
                // and shows it again, so it stays visible while text remains.
                if (count == 0) {
                    clear.setVisibility(View.GONE);
                    imgsearch.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With empty text onSearch only hides the keyboard, so the block below is what
                // puts the full list back.
                onSearch();
                String key = s.toString();
                if (TextUtils.isEmpty(key)) {

                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager inputManager =
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    // Full restore from familyData; the index must be rebuilt before the notify so
                    // headers and letters match the new rows.
                    adapter.dataSource.clear();
                    adapter.dataSource.addAll(familyData);
                    adapter.updateAlphaIndexer();
                    adapter.notifyDataSetChanged();
                } else {
                    imgsearch.setVisibility(View.GONE);
                    clear.setVisibility(View.VISIBLE);
                }
            }
        });

        this.listView = (ListView) findViewById(R.id.listview);

        TextView emptyTip = (TextView) findViewById(R.id.emptyTip);
        this.listView.setEmptyView(emptyTip);
        this.adapter = new ChooseFMAdapter(this);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes adapter.dataSource, which is the filtered list while a search
                // is active, so the tap maps to the shown contact.
                HashMap<String, String> hashMap = (HashMap<String, String>) (adapter.dataSource.get(i));

                if (fromForward) {
                    String username = hashMap.get("username");
                    //从转发页面过来的，停留在列表页面，点击条目后 跳到用户聊天界面
                    UserEntity userEntity = null;

                    // No break, so if usernames repeat the last match wins.
                    for (UserEntity aFmList : fmList) {
                        if (aFmList.username.equals(username)) {
                            userEntity = aFmList;
                        }
                    }
                    // Fallback for a row with no fmList entry: the entity is built from the row
                    // map, with markName set from the nickname.
                    if (userEntity == null) {
                        userEntity = new UserEntity();
                        userEntity.uid = hashMap.get("uid");
                        userEntity.nickname = hashMap.get("nickname");
                        userEntity.markName = hashMap.get("nickname");//markname 和 nickname都用nickname
                        userEntity.smallFace = hashMap.get("face_img_url");
                        userEntity.username = hashMap.get("username");
                    }
                    if (userEntity != null) {
                        if (!TextUtils.isEmpty(forWord)) {
                            //转发图片给好友
                            MessagesHelper.startUserMessagesActivityForWordImage(ChooseFamilyActivity.this, userEntity, msgId, forWord, forWordImage);
                        } else {
                            //直接转发文本消息
                            MessagesHelper.startUserMessagesActivity(ChooseFamilyActivity.this, userEntity, msgId);
                        }
                        // Closes the picker once the chat for the forwarded message has been
                        // started.
                        finish();
                    }
                } else {

                    // Rows preset from selectedUsers carry item_can_selected "N", so tapping them
                    // changes nothing.
                    String bSelectedStr = hashMap.get("item_is_selected");
                    String bCanSelected = hashMap.get("item_can_selected");
                    // The map and the visible checkbox are both updated, so the row changes at
                    // once without notifyDataSetChanged; getView reads the map again when the view
                    // is recycled.
                    ViewHolder viewHolder = (ViewHolder) view.getTag();
                    if (bCanSelected.equals("Y")) {
                        if (bSelectedStr.equals("N")) {
                            hashMap.put("item_is_selected", "Y");
                            viewHolder.checkBox.setChecked(true);
                            chosenFamily.add(hashMap.get("username"));
                        } else {
                            hashMap.put("item_is_selected", "N");
                            viewHolder.checkBox.setChecked(false);
                            // Removes the first matching username from the tick list.
                            chosenFamily.remove(hashMap.get("username"));
                        }
                    }
                }

            }
        });
        // Called after the adapter is attached, because the response handler fills
        // adapter.dataSource.
        doRequestData();
    }

    private void doRequestData() {
        // The progress indicator is closed at the top of the handler, whatever the result code.
        showProgress(R.string.loading);

        // Posts to the "getFamilyListNew" endpoint with userId set to the current user's uid; each
        // response item is parsed as a FamilyInfoEntity.
        HttpClientManager.postRequest(this, "getFamilyListNew",
                new HttpClientHandler(new FamilyInfoEntity()) {
                    @Override
                    protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                        closeProgress();
                        switch (message.getResultCode()) {
                            // 200 builds the list; any other code shows the server's message in a
                            // dialog and leaves the list as it is.
                            case 200:
                                List<Object> data = message.getData();
                                if (data != null) {
                                    // The field: "确定" picks the chosen users from it.
                                    fmList.clear();
                                    // Copies the response fields into UserEntity objects, which
                                    // are what the chat and result paths pass along.
                                    for (int i = 0; i < data.size(); i++) {

                                        FamilyInfoEntity e = (FamilyInfoEntity) data.get(i);
                                        UserEntity u = new UserEntity();
                                        u.nickname = e.getNickname();
                                        u.telNumber = e.getTelNumber();
                                        u.face = e.getFace();
                                        u.markName = e.getMarkName();
                                        u.uid = e.getUid();
                                        u.username = e.getUsername();
                                        u.isSign = e.getIsSign();
                                        fmList.add(u);
                                    }
                                    // Matches are collected first and removed afterwards, because
                                    // removing from fmList inside its own for-each would throw
                                    // ConcurrentModificationException.
                                    if (ignoreUsers != null) {
                                        List<UserEntity> removeUsers = new ArrayList<UserEntity>(0);
                                        for (UserEntity userEntity : fmList) {
                                            if (ignoreUsers.contains(userEntity.username)) {
                                                removeUsers.add(userEntity);
                                            }
                                        }
                                        fmList.removeAll(removeUsers);
                                    }
                                    for (UserEntity aFmList : fmList) {
                                        HashMap<String, String> hashMap = new HashMap<String, String>();
                                        hashMap.put("nickname", aFmList.nickname);
                                        hashMap.put("tel_number", aFmList.telNumber);
                                        hashMap.put("face_img_url", aFmList.face);
                                        hashMap.put("markname", aFmList.markName);
                                        hashMap.put("uid", aFmList.uid);
                                        hashMap.put("username", aFmList.username);
                                        //和已有群成员进行比较，存在则将item设置为不可点击状态
                                        if (selectedUsers != null && selectedUsers.contains(aFmList.uid)) {
                                            hashMap.put("item_is_selected", "Y");
                                            hashMap.put("item_can_selected", "N");
                                        } else {
                                            hashMap.put("item_is_selected", "N");
                                            hashMap.put("item_can_selected", "Y");
                                        }

                                        String sortKey;
                                        // The sort key comes from the mark name when present, else
                                        // from the nickname, so the group matches the larger name
                                        // shown in the row.
                                        if (!TextUtils.isEmpty(aFmList.markName)) {
                                            sortKey = Pinyin4j.getAlpha(aFmList.markName);
                                        } else {
                                            sortKey = Pinyin4j.getAlpha(aFmList.nickname);
                                        }
                                        //设置特别关注的sort_key的值为*
                                        if (!TextUtils.isEmpty(aFmList.isSign)&&aFmList.isSign.equals("Y")){
                                            hashMap.put("sort_key","*");
                                        }else{
                                            hashMap.put("sort_key", sortKey);
                                        }
                                        // Rows are added to familyData, not placed in the adapter
                                        // yet.
                                        familyData.add(hashMap);
                                    }

                                    MyComparator myComparator = new MyComparator();
                                    // Sorts by String.compareTo on sort_key. Collections.sort is
                                    // stable, so rows with the same key keep the server's order.
                                    Collections.sort(familyData, myComparator);

                                    listView = (ListView) findViewById(R.id.listview);
                                    // If the user typed before the response arrived, the filter is
                                    // applied to the new data instead of showing every row.
                                    if (((EditText) findViewById(R.id.search_with_punctuation)).getText().toString().trim().length() > 0) {
                                        onSearch();
                                    } else {
                                        // dataSource is still empty at this point, so after this
                                        // it holds exactly familyData.
                                        adapter.dataSource.addAll(familyData);
                                        adapter.updateAlphaIndexer();
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                break;
                            default:
                                MessageDialog.show(ChooseFamilyActivity.this, message.getResultMsg());
                                break;
                        }
                    }
                },
                "userId", customApplication.user.uid);
    }

    /**
     * Takes the trimmed text; empty text only hides the keyboard. Otherwise it keeps the rows
     * whose mark name or nickname contains the text, as a case-sensitive substring. The else-if
     * adds each row at most once. Example: "li" keeps a row with mark name "Alice" and also a row
     * with no mark name but nickname "Li li". Rows stay in sorted order because the filter walks
     * familyData.
     */
    private void onSearch() {
        EditText searchEditText = (EditText) findViewById(R.id.search_with_punctuation);
        Editable searchEditable = searchEditText.getText();
        assert searchEditable != null;
        String searchContent = searchEditable.toString().trim();
        if (TextUtils.isEmpty(searchContent)) {

            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } else {
            // Before the response arrives familyData is empty, and the shown list is left as it
            // is.
            if (familyData.size() != 0) {
                ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
                for (HashMap<String, String> aFamilyData : familyData) {
                    String nickname = aFamilyData.get("nickname");
                    String markName = aFamilyData.get("markname");
                    if (!TextUtils.isEmpty(markName) && markName.contains(searchContent)) {
                        tempList.add(aFamilyData);
                    } else if (!TextUtils.isEmpty(nickname) && nickname.contains(searchContent)) {
                        tempList.add(aFamilyData);
                    }
                }
                adapter.dataSource.clear();
                adapter.dataSource.addAll(tempList);
                adapter.updateAlphaIndexer();
                adapter.notifyDataSetChanged();
                // Safe to clear because addAll already copied the row references into dataSource.
                tempList.clear();
            }
        }
    }

    /**
     * Caches a row's child views in the row view's tag; the item click listener reads it too, to
     * flip the checkbox.
     */
    private class ViewHolder {
        TextView alpha;
        TextView bigName;
        TextView smallName;
        ImageView headImg;
        CheckBox checkBox;
        ImageView dotted_line;
    }

    /**
     * Binds rows from dataSource; alphaIndexer maps each sort key to the position of the first row
     * in its group, and the letter listener reads it to jump.
     */
    public class ChooseFMAdapter extends DataAdapter<HashMap<String, String>> {
        public HashMap<String, Integer> alphaIndexer;

        private LayoutInflater inflater;

        public ChooseFMAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.alphaIndexer = new HashMap<String, Integer>();
            // dataSource is empty here, so this only clears the side index. letterListView must
            // already be set, which is why the adapter is created after it.
            this.updateAlphaIndexer();
        }

        /**
         * A row whose key differs from the row before it starts a group: its position is recorded
         * and its key is added to the side index in list order. Example: keys [*, A, A, B] give
         * {*:0, A:1, B:3} and letters [*, A, B]. Row 0 is compared with " ", so it starts a group.
         */
        public void updateAlphaIndexer() {
            String currentStr, previewStr;
            this.alphaIndexer.clear();
            letterListView.letters.clear();
            for (int i = 0; i < this.dataSource.size(); i++) {
                currentStr = this.dataSource.get(i).get("sort_key");
                previewStr = i - 1 >= 0 ? this.dataSource.get(i - 1).get("sort_key") : " ";
                assert previewStr != null;
                if (!previewStr.equals(currentStr)) {
                    this.alphaIndexer.put(currentStr, i);
                    letterListView.letters.add(currentStr);
                }
            }
            // Redraws the side index with the new letters.
            letterListView.invalidate();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = this.inflater.inflate(R.layout.choose_family_list_item, null);
                holder = new ViewHolder();
                assert view != null;
                holder.alpha = (TextView) view.findViewById(R.id.alpha);
                holder.headImg = (ImageView) view.findViewById(R.id.headImg);
                holder.bigName = (TextView) view.findViewById(R.id.bigName);
                holder.smallName = (TextView) view.findViewById(R.id.smallName);
                holder.dotted_line = (ImageView) view.findViewById(R.id.dotted_line);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                // fromForward is fixed for the activity's life, so hiding the checkbox only when
                // the view is created covers recycled views as well.
                if (fromForward) {
                    holder.checkBox.setVisibility(View.GONE);
                }
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            HashMap<String, String> hashMap = this.dataSource.get(i);

            /******************** markname ********************/
            String markname = hashMap.get("markname");
            String nickname = hashMap.get("nickname");
            // With a mark name, that name is shown large and the nickname small in brackets;
            // without one, only the nickname is shown.
            if (!TextUtils.isEmpty(markname)) {
                //显示markname
                holder.bigName.setText(markname);
                holder.smallName.setVisibility(View.VISIBLE);
                holder.smallName.setText("(" + nickname + ")");
            } else {
                holder.bigName.setText(nickname);
                holder.smallName.setVisibility(View.GONE);
            }
            /******************** face ********************/
            Bitmap defaultHeadBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.zcdl_queshengtouxiang);
            holder.headImg.setImageBitmap(defaultHeadBitmap);
            String faceUrl = hashMap.get("face_img_url");
            if (!TextUtils.isEmpty(faceUrl)) {
                // The URL is built by Constants.getUserPhoto_x; once loaded, the bitmap is
                // replaced by CuttingBitmap.toRoundBitmap's version.
                ImageLoader.getInstance().displayImage(Constants.getUserPhoto_x(faceUrl),
                        holder.headImg, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (loadedImage != null) {
                                    ImageView imageView = (ImageView) view;
                                    imageView.setImageBitmap(CuttingBitmap.toRoundBitmap(loadedImage));
                                }
                            }
                        });
            }
            /******************** alpha ********************/
            String currentStr = hashMap.get("sort_key");
            // Same group rule as updateAlphaIndexer, so headers appear exactly at the alphaIndexer
            // positions. The next row's key decides whether a dotted line is drawn, and the last
            // row has "" as its next key.
            String previewStr = (i - 1) >= 0 ? this.dataSource.get(i - 1).get("sort_key") : " ";
            String nextStr = (i + 1) <= this.dataSource.size() - 1 ? this.dataSource.get(i + 1).get("sort_key") : "";
            if (!previewStr.equals(currentStr)) {
                holder.alpha.setVisibility(View.VISIBLE);
                // The "*" group gets the 特别关注 label with a star icon; other keys get an orange
                // letter, with "~" shown as "#".
                if (currentStr.equals("*")) {
                    holder.alpha.setText("特别关注");
                    holder.alpha.setTextColor(Color.rgb(198, 198, 192));

                    // 获取Drawable对象
                    Drawable drawable = getResources().getDrawable(R.drawable.jda_hongsebiaoxing_xiao);
                    if (drawable != null) {
                        // 调用setBounds设置图片显示的大小
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        // 将图片显示到TextView中
                        holder.alpha.setCompoundDrawables(drawable, null, null, null);
                    }
                } else {
                    if (currentStr.equals("~")) {
                        holder.alpha.setText("#");
                    } else {
                        holder.alpha.setText(currentStr);
                    }
                    holder.alpha.setTextColor(Color.rgb(244, 110, 78));
                    // Clears the star icon, which a recycled view may still carry from a "*"
                    // header.
                    holder.alpha.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            } else {
                holder.alpha.setVisibility(View.GONE);
            }

            // The dotted line shows only between two rows of the same group, so the last row of
            // each group has none.
            if (!currentStr.equals(nextStr)) {
                holder.dotted_line.setVisibility(View.GONE);
            } else {
                holder.dotted_line.setVisibility(View.VISIBLE);
            }

            // The tick state is applied again on every bind, because recycled views keep the
            // checkbox state of an earlier row.
            if (hashMap.get("item_is_selected").equals("N")) {
                holder.checkBox.setChecked(false);
            } else {
                holder.checkBox.setChecked(true);
            }
            return view;
        }
    }

    /**
     * Turns "#" back into "~", the inverse of the header display, and scrolls to the first row of
     * that group; a letter with no group is ignored.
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
    /**
     * Orders row maps by sort_key using String.compareTo, which is case-sensitive and compares
     * UTF-16 code units, so "~" sorts after digits and letters.
     */
    private class MyComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            HashMap<String, String> lHashMap = (HashMap<String, String>) lhs;
            HashMap<String, String> rHashMap = (HashMap<String, String>) rhs;
            String lKey = lHashMap.get("sort_key");
            String rKey = rHashMap.get("sort_key");
            int returnCode = lKey.compareTo(rKey);
            return returnCode;
        }
    }
}
