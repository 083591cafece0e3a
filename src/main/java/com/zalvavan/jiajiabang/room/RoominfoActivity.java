/*
 * Shows a chat group's details screen: group info, its owner and membership state, lets the owner
 * change the description and logo, and lets non-members apply to join. onCreate reads the
 * MessageGroup from the intent and starts a membership check, while onResume reloads the group
 * info; that callback fills the string fields and the owner map list, then calls init to render
 * them and turn on owner-only controls. Edits come back through onActivityResult: a description
 * goes straight to doSaveV6, while a new logo passes through HeadImageManager, onHeadImgFinish
 * uploads it, and mHandler hands the URL to doSaveV6. init skips any field whose value is the
 * string "null".
 */
package com.zalvavan.jiajiabang.room;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.mbaas.oss.model.OSSException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.archive.PersonalProfileActivity;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.CheckISRoomMemberEntity;
import com.zalvavan.jiajiabang.entity.GroupInforEntity;
import com.zalvavan.jiajiabang.messages.MessageGroup;
import com.zalvavan.jiajiabang.messages.MessageSettingsActivity;
import com.zalvavan.jiajiabang.messages.XAccount;
import com.zalvavan.jiajiabang.models.RoomEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.utils.HeadImageManager;
import com.zalvavan.jiajiabang.utils.OssHandler;
import com.zalvavan.jiajiabang.utils.OssUtils;
import com.zalvavan.jiajiabang.utils.SLog;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Suppresses the lint warning for the anonymous inner Handler held in mHandler.
 */
@SuppressLint("HandlerLeak")
public class RoominfoActivity extends ActionBarFragmentActivity implements View.OnClickListener, HeadImageManager.OnHeadImageManagerFinish {

    /**
     * uid of the logged-in user, compared with each owner id to set isOwner and sent with the
     * membership and join requests.
     */
    private String userid;
    /**
     * Read from the intent extra "EXTRA_MESSAGE_GROUP"; its name keys every server request here,
     * and init writes the loaded natural name into its roomNick.
     */
    private MessageGroup group;
    private LinearLayout sqbut;
    private LinearLayout redbut;
    private LinearLayout infobut;
    private LinearLayout mebbut;
    private TextView Rcount;
    private TextView Rdescription;
    private TextView RmemberNumber;
    private TextView RcreationDate;
    private TextView roommember;
    private TextView sqbtn_tv;

    List<RoomEntity> RoomList = new ArrayList<RoomEntity>();
    /**
     * Login of the saved XAccount, compared in init with the part of the group name after "_".
     */
    private String phone;
    /**
     * One map per owner entry in the group info response, with keys nickname, ownerid,
     * small_image_url and name; entry 0 drives the owner row and profile link. Stays null until
     * the first load succeeds.
     */
    ArrayList<HashMap<String, String>> mucOwnersList;
    private ImageView RgroupLogo;
    private ImageView RownerLogo;
    private TextView Rnickname;
    private TextView RnaturalName;
    /**
     * These fields are copied from the first entity of the group info response each time it loads.
     */
    String groupid;
    String count;
    String description;
    String group_image_url;
    String small_image_url;
    String memberNumber;
    private String creationDate;

    /**
     * nickname and ownerid are overwritten inside the owner loop, so they end up holding the last
     * owner entry's values.
     */
    String nickname;
    String naturalName;

    String ownerid;

    String path = "";
    String mebcount;
    private TextView mebcountv;
    /**
     * Starts true, so the red packet row opens until the membership check answers otherwise.
     */
    private boolean isInRoom = true;
    /**
     * Only ever set to true, in init; it gates doSaveV6 and is passed to the settings and member
     * screens.
     */
    private boolean isOwner = false;
    /**
     * True when the group name splits into more than one part on "_".
     */
    private boolean isRelationGroup = false;
    /**
     * Description returned by the editor; once set, init shows it instead of the server's
     * description.
     */
    private String editDes;
    /**
     * Upload path saved by the success callback and read when mHandler handles message 1.
     */
    private String groupLogoImgurl;
    private LinearLayout toroommeb;
    private LinearLayout editdeslayout;
    /**
     * Created on the first logo tap, or restored from saved state in onCreate.
     */
    private HeadImageManager headImageManager;
    Bitmap defaultHeadBitmap;
    /**
     * Rounded copy of the newly picked logo, shown by init over the server logo until an upload
     * failure clears it.
     */
    Bitmap cacheGroupBitmap;

    /**
     * Created on the main thread, so it runs handleMessage there. The upload callbacks post to it,
     * and the save (which shows a progress dialog) therefore runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Saves with the uploaded logo URL and a null description.
                    doSaveV6(group.name, groupLogoImgurl, null);
                    break;
                case 2:
                    // Message 2 is sent when a logo upload fails. The cropped logo is dropped, and
                    // the reload shows the saved one again.
                    cacheGroupBitmap = null;
                    initData();
                    MessageDialog.show(RoominfoActivity.this, "图片上传失败");
                    break;

                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_info, 4);
        // The group extra is required: group.name is dereferenced right after this and in every
        // request.
        group = (MessageGroup) getIntent().getSerializableExtra("EXTRA_MESSAGE_GROUP");
        CustomApplication customApplication = (CustomApplication) getApplication();
        UserEntity user = customApplication.user;
        SLog.i("Roominfo---group.name=====", group.name);
        userid = user.uid;
        XAccount acc = XAccount.load(this);
        phone = acc.login;
        initTitleView();
        findview();
        // Restores a manager saved in onSaveInstanceState, so crop, camera or gallery results that
        // arrive after the screen is recreated still have its file.
        headImageManager = HeadImageManager.restore(this, savedInstanceState);
        // Membership is checked once per creation, while group info reloads on every onResume.
        checkIsInRoom();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen comes back, for example after the description editor, so init
        // re-renders with any new editDes.
        this.initData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (headImageManager != null) {
            headImageManager.onSaveInstanceState(outState);
        }
    }

    /**
     * title and action are views of the superclass; checkIsInRoom later hides this settings action
     * for non-members.
     */
    public void initTitleView() {
        title.setText(R.string.roominfo);
        action.setText("设置");
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(RoominfoActivity.this, MessageSettingsActivity.class);
                intent1.putExtra("EXTRA_MESSAGE_GROUP", group);
                intent1.putExtra("isOwner", isOwner);
                intent1.putExtra("isRelationGroup", isRelationGroup);
                startActivity(intent1);
            }
        });
    }

    /**
     * Two separate rows, ll_toroommeb and toroommeb, share the onClick here but open different
     * screens. The logo and description editor get their listeners only in init, and only for
     * owners.
     */
    public void findview() {
        sqbut = (LinearLayout) findViewById(R.id.sqbut);
        redbut = (LinearLayout) findViewById(R.id.toroomred);
        infobut = (LinearLayout) findViewById(R.id.touserinfo);
        toroommeb = (LinearLayout) findViewById(R.id.ll_toroommeb);
        editdeslayout = (LinearLayout) findViewById(R.id.roominfo_llayout_editdes);
        mebbut = (LinearLayout) findViewById(R.id.toroommeb);
        RgroupLogo = (ImageView) findViewById(R.id.groupLogo);
        RownerLogo = (ImageView) findViewById(R.id.ownerLogo);
        RnaturalName = (TextView) findViewById(R.id.naturalName);
        mebcountv = (TextView) findViewById(R.id.tomeb_count);
        Rcount = (TextView) findViewById(R.id.count);
        Rdescription = (TextView) findViewById(R.id.description);
        RmemberNumber = (TextView) findViewById(R.id.memberNumber);
        roommember = (TextView) findViewById(R.id.roommember);
        Rnickname = (TextView) findViewById(R.id.nickname);
        RcreationDate = (TextView) findViewById(R.id.creationDate);
        sqbtn_tv = (TextView) findViewById(R.id.textView_sqbut);
        sqbut.setOnClickListener(this);
        redbut.setOnClickListener(this);
        infobut.setOnClickListener(this);
        mebbut.setOnClickListener(this);
        toroommeb.setOnClickListener(this);
    }

    private void initData() {
        showProgress("载入中");
        // The response list holds the group at index 0 and one entity per owner after it; the
        // owner entities reuse the same getters, with getMemberNumber giving the owner id and
        // getGroup_image_url the small avatar.
        HttpClientManager.postRequest(this, "getGroupInfoV6", new HttpClientHandler(new GroupInforEntity()) {
            @Override
            protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                closeProgress();
                switch (message.getResultCode()) {
                case 200:
                    List<Object> data = message.getData();
                    // With null data, the fields and the screen stay as they were; the progress
                    // dialog has already closed.
                    if (data != null) {
                        GroupInforEntity d = (GroupInforEntity) data.get(0);
                        naturalName = d.getNaturalName();
                        groupid = d.getRoomID();
                        count = d.getCount();
                        description = d.getDescription();
                        group_image_url = d.getGroup_image_url();
                        memberNumber = d.getMemberNumber();
                        creationDate = d.getCreationDate();
                        mebcount = d.getApplyNumer();
                        mucOwnersList = new ArrayList<HashMap<String, String>>();
                        // Starts at 1 to skip the group entity at index 0.
                        for (int i = 1; i < data.size(); i++) {
                            GroupInforEntity ower = (GroupInforEntity) data.get(i);
                            HashMap<String, String> map = new HashMap<String, String>();
                            nickname = ower.getNaturalName();
                            ownerid = ower.getMemberNumber();
                            small_image_url = ower.getGroup_image_url();

                            String name = ower.getName();

                            map.put("nickname", nickname);
                            map.put("ownerid", ownerid);
                            map.put("small_image_url", small_image_url);
                            map.put("name", name);
                            mucOwnersList.add(map);
                        }
                        init();
                    }
                    break;
                default:
                    MessageDialog.show(RoominfoActivity.this, message.getResultMsg());
                    break;
                }
            }
        }, new String[]{"name", group.name});
    }

    /**
     * Renders the loaded fields, decides owner status and sets both logos; it needs initData's
     * fields to be filled first.
     */
    public void init() {
        if (!mucOwnersList.equals("null")) {
            if (mucOwnersList.size() > 0) {
                for (HashMap<String, String> map1 : mucOwnersList) {
                    String ownerid = map1.get("ownerid");
                    // Any owner entry whose id equals the current user's uid makes this user an
                    // owner.
                    if (ownerid.equals(userid)) {
                        isOwner = true;
                    }
                }
            }
        }
        // Owners see the pending-member row with its count, and their logo and description rows
        // become clickable.
        if (isOwner) {
            toroommeb.setVisibility(View.VISIBLE);
            mebcountv.setText(mebcount);
            RgroupLogo.setEnabled(true);
            RgroupLogo.setOnClickListener(this);
            editdeslayout.setEnabled(true);
            editdeslayout.setOnClickListener(this);
        } else {
            toroommeb.setVisibility(View.GONE);
        }

        System.out.println(group.name);
        // For a name like "family_123" the split gives ["family", "123"], so it counts as a
        // relation group and "123" is compared with phone. A name "family_" splits to one part
        // only, since trailing empty strings are dropped.
        String[] split = group.name.split("_");
        if (split.length > 1) {
            isRelationGroup = true;
            if (phone.equals(split[1])) {
                // Hides the pending-member row again when the part after "_" equals this user's
                // login, even for an owner.
                toroommeb.setVisibility(View.GONE);
            }
            roommember.setText("我的亲友");
        } else {
            isRelationGroup = false;
        }
        if (!naturalName.equals("null")) {
            RnaturalName.setText(naturalName);
            group.roomNick = naturalName;
        }
        if (!description.equals("null")) {
            Rdescription.setText(description);
        }
        // Set after the server description so a just-edited text wins while the save may still be
        // pending.
        if (editDes != null) {
            Rdescription.setText(editDes);
        }
        if (!memberNumber.equals("null")) {
            RmemberNumber.setText(memberNumber + "人");
        }
        if (!creationDate.equals("null")) {
            // creationDate is a numeric string parsed as a long and formatted by
            // Utils.getDistanceDate.
            RcreationDate.setText(Utils.getDistanceDate(Long.parseLong(creationDate)));
        }
        if (!count.equals("null")) {
            // Counts above 100 are capped in the display: "150" shows "100+", while "100" shows
            // "100".
            if (Integer.parseInt(count) > 100) {
                Rcount.setText("100+");
            } else {
                Rcount.setText(count);
            }
        }

        // The rounded default logo is set first so the view has an image while the remote logo
        // loads.
        Bitmap defaultGroupBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.group_default);
        RgroupLogo.setImageBitmap(CuttingBitmap.fillet(this, 347120, defaultGroupBitmap, 6.0F));
        if (!group_image_url.equals("null") && !group_image_url.equals("")) {
            ImageLoader.getInstance().displayImage(Constants.getGroupLogo(group_image_url), RgroupLogo, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Bitmap roundBitmap = CuttingBitmap.fillet(RoominfoActivity.this, 347120, loadedImage, 6.0F);
                    ((ImageView) view).setImageBitmap(roundBitmap);
                }
            });
        }
        // Set after the load is started so a newly cropped logo replaces the placeholder at once.
        if (cacheGroupBitmap != null) {
            RgroupLogo.setImageBitmap(cacheGroupBitmap);
        }

        defaultHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang);
        RownerLogo.setImageBitmap(defaultHeadBitmap);
        if (!mucOwnersList.equals("null")) {
            if (mucOwnersList.size() > 0) {
                // Only the first owner entry is shown in the owner row.
                String small_image_url = mucOwnersList.get(0).get("small_image_url");
                String nickname = mucOwnersList.get(0).get("nickname");
                if (!nickname.equals("null")) {
                    Rnickname.setText(nickname);
                }
                if (!small_image_url.equals("null") && !small_image_url.equals("")) {
                    ImageLoader.getInstance().displayImage(Constants.getGroupLogo(small_image_url), RownerLogo, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage != null) {
                                Bitmap roundBitmap = CuttingBitmap.toRoundBitmap(loadedImage);
                                ((ImageView) view).setImageBitmap(roundBitmap);
                            }
                        }
                    });
                }
            }
        }
        // Rounds whatever bitmap the view holds at this moment, which is the default head unless
        // the remote image was already applied.
        setFaceCorner(RownerLogo);
    }

    /**
     * Requires the view's drawable to be a BitmapDrawable; the cast fails for any other type. The
     * corner radius comes from the message_face_corner dimension.
     */
    private void setFaceCorner(ImageView faceView) {

        BitmapDrawable bd = (BitmapDrawable) faceView.getDrawable();
        assert bd != null;
        Bitmap bm = bd.getBitmap();

        int cornerSize = getResources().getDimensionPixelSize(R.dimen.message_face_corner);
        faceView.setImageBitmap(RoundedBitmapDisplayer.roundCorners(bm, faceView, cornerSize));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.touserinfo:
            // Before the first successful load, mucOwnersList is null and this tap does nothing.
            if (mucOwnersList != null) {
                if (mucOwnersList.size() > 0) {
                    String ownerid = mucOwnersList.get(0).get("ownerid");
                    String username = mucOwnersList.get(0).get("name");
                    Intent intent2 = new Intent(RoominfoActivity.this, PersonalProfileActivity.class);
                    intent2.putExtra("name", group.name);
                    intent2.putExtra("uid", ownerid);
                    intent2.putExtra("tel_number", username);
                    UserEntity chatUserEntity = new UserEntity();
                    chatUserEntity.face = mucOwnersList.get(0).get("face");
                    chatUserEntity.smallFace = mucOwnersList.get(0).get("face");
                    chatUserEntity.nickname = mucOwnersList.get(0).get("nickname");
                    chatUserEntity.uid = ownerid;
                    chatUserEntity.username = username;
                    intent2.putExtra("CLICKED_USER", chatUserEntity);
                    startActivity(intent2);
                }
            }
            break;
        case R.id.ll_toroommeb:
            Intent intent4 = new Intent(RoominfoActivity.this, RoomMebShActivity.class);
            intent4.putExtra("EXTRA_MESSAGE_GROUP", group);
            intent4.putExtra("groupId", groupid);
            intent4.putExtra("groupName", group.name);
            startActivity(intent4);
            break;
        case R.id.roominfo_llayout_editdes:
            Intent intentDes = new Intent(RoominfoActivity.this, GroupDescriptionActivity.class);
            // Passes the description as currently shown, which may be editDes or the server text.
            intentDes.putExtra("description", Rdescription.getText());
            // Request code 0 is the description branch in onActivityResult.
            startActivityForResult(intentDes, 0);
            break;
        case R.id.sqbut:
            showExitGameAlert();
            break;
        case R.id.toroommeb:
            Intent intent = new Intent(RoominfoActivity.this, RoomMebActivity.class);
            intent.putExtra("name", group.name);
            intent.putExtra("isRelationGroup", isRelationGroup);
            intent.putExtra("isOwner", isOwner);
            intent.putExtra("EXTRA_MESSAGE_GROUP", group);
            startActivity(intent);
            break;
        case R.id.groupLogo:
            // Created lazily; a manager restored in onCreate is reused.
            if (headImageManager == null) {
                headImageManager = new HeadImageManager(RoominfoActivity.this);
            }
            headImageManager.showPopupWindow();
            break;
        case R.id.toroomred:
            // Non-members get a toast instead of the red packet screen.
            if (isInRoom) {
                Intent in = new Intent(RoominfoActivity.this, RedPacketActivity.class);
                in.putExtra("name", group.name);
                in.putExtra("group", group);
                startActivity(in);
            } else {
                Toast.makeText(RoominfoActivity.this, "还不是群成员，不能查看哦！！！", Toast.LENGTH_SHORT).show();
            }
            break;
        default:
            break;
        }

    }

    /**
     * Does nothing for non-owners. Callers pass null for whichever of logo URL and description
     * they are not changing, and the nulls go into the parameter array as they are.
     */
    private void doSaveV6(String roomname, String groupImageUrl, String des) {
        if (isOwner) {
            showProgress("保存中...");
            HttpClientManager.postRequest(this, "updateMucroomInfoV6", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
                @Override
                protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                    closeProgress();
                    switch (message.getResultCode()) {
                    // 201 means the update was saved. Any other code shows the server's message.
                    case 201:
                        MessageDialog.show(RoominfoActivity.this, "保存成功");
                        break;
                    default:
                        MessageDialog.show(RoominfoActivity.this, message.getResultMsg());
                        break;
                    }
                }
            }, new String[]{"roomname", roomname, "description", des, "groupImageUrl", groupImageUrl});
        }
    }

    /**
     * Sends a join application with the typed reason; result code 202 shows that it was submitted
     * for review.
     */
    private void shenqing(String reasons) {
        showProgress("申请中...");
        HttpClientManager.postRequest(this, "user/AskForRoom", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
            @Override
            protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                closeProgress();
                switch (message.getResultCode()) {
                case 202:
                    MessageDialog.show(RoominfoActivity.this, "申请成功,等待管理员审核..");
                    break;
                default:
                    MessageDialog.show(RoominfoActivity.this, message.getResultMsg());
                    break;
                }
            }
        }, new String[]{"roomId", groupid, "reason", reasons, "userId", userid});
    }

    /**
     * A "true" result marks the user as a member: the settings action shows and the apply button
     * is hidden (INVISIBLE keeps its space). Any other result does the reverse. A non-200 code
     * shows the server message and leaves isInRoom at its current value.
     */
    public void checkIsInRoom() {
        HttpClientManager.postRequest(this, "user/CheckIsRoomMember", new HttpClientHandler(new CheckISRoomMemberEntity()) {
            @Override
            protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                switch (message.getResultCode()) {
                case 200:
                    List<Object> data = message.getData();
                    if (data != null) {
                        CheckISRoomMemberEntity e = (CheckISRoomMemberEntity) data.get(0);
                        String result = e.getResult();
                        if ("true".equals(result)) {
                            action.setVisibility(View.VISIBLE);
                            sqbut.setVisibility(View.INVISIBLE);
                            isInRoom = true;
                        } else {
                            action.setVisibility(View.INVISIBLE);
                            sqbut.setVisibility(View.VISIBLE);
                            isInRoom = false;
                        }
                    }
                    break;
                default:
                    MessageDialog.show(RoominfoActivity.this, message.getResultMsg());
                    break;
                }
            }
        }, new String[]{"name", group.name, "userId", userid});
    }

    /**
     * Opens the join application dialog, showing the group name, owner nickname and logo, with a
     * reason field.
     */
    private void showExitGameAlert() {
        // 获取Dialog布局
        View textEntryView = LayoutInflater.from(RoominfoActivity.this).inflate(R.layout.activity_toroom_alert, null);
        final AlertDialog dlg = new AlertDialog.Builder(RoominfoActivity.this).create();
        dlg.setView(textEntryView);
        // The dialog is shown before its window content is replaced, and every view below is then
        // looked up through the window.
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.activity_toroom_alert);

        LinearLayout ok = (LinearLayout) window.findViewById(R.id.btn_ok);
        LinearLayout cancel = (LinearLayout) window.findViewById(R.id.btn_cancel);
        final EditText edit = (EditText) window.findViewById(R.id.editText1);
        ImageView roomimg = (ImageView) window.findViewById(R.id.groupLogo_img);
        TextView rname = (TextView) window.findViewById(R.id.roomname_tv);
        TextView oname = (TextView) window.findViewById(R.id.ower_tv);
        // naturalName and nickname are null until the group info has loaded.
        rname.setText(naturalName);
        oname.setText(nickname);

        // The placeholder is decoded here, as init (which sets defaultHeadBitmap) has not run if
        // the dialog opens before the group info has loaded.
        roomimg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang));
        // The null check matters here because this dialog can open before initData has set
        // group_image_url.
        if (group_image_url != null && !group_image_url.equals("null") && !group_image_url.equals("")) {
            ImageLoader.getInstance().displayImage(Constants.getGroupLogo(group_image_url), roomimg);
        }
        // Rounds the placeholder now in roomimg.
        setFaceCorner(roomimg);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable editEditable = edit.getText();
                assert editEditable != null;
                // The reason is trimmed and may be empty; it is sent either way.
                String reason = editEditable.toString().trim();
                shenqing(reason);
                dlg.cancel();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                editDes = data.getStringExtra("des");
                // An empty or missing description is replaced by a default built from nickname,
                // the last owner entry's name.
                if (editDes == null || editDes.equals("")) {
                    editDes = nickname + "的一度人脉群";
                }
                // onActivityResult runs before the onResume reload, so init then shows editDes in
                // place of the server text.
                doSaveV6(group.name, null, editDes);
            } else if (requestCode == HeadImageManager.Intent_Flag_From_Crop || requestCode == HeadImageManager.Intent_Flag_From_Camera
                    || requestCode == HeadImageManager.Intent_Flag_From_Gallery) {
                // Relies on headImageManager having been created by the logo click that started
                // these requests, or restored with its file when this screen was recreated meanwhile.
                headImageManager.onActivityResult(requestCode, data);
            }
        }
    }

    @Override
    public void onHeadImgFinish() {
        // Decodes the file the manager wrote, and caches a rounded copy for init to show before
        // the upload finishes.
        Bitmap bitmap = BitmapFactory.decodeFile(headImageManager.getmImageFile().getAbsolutePath());
        cacheGroupBitmap = CuttingBitmap.fillet(this, 347120, bitmap, 6.0F);
        if (headImageManager != null) {
            // On success the URL goes through mHandler to doSaveV6. On failure nothing is saved,
            // and mHandler tells the user.
            OssUtils.upload(headImageManager.getmImageFile().getPath(), Constants.ImageType.GROUPHEAD.toString(), new OssHandler() {

                @Override
                public void onSuccess(String strPath) {
                    // The URL is stored before message 1 is posted, so the handler reads the new
                    // value.
                    groupLogoImgurl = strPath;
                    Message mess = mHandler.obtainMessage();
                    mess.what = 1;
                    mHandler.sendMessage(mess);
                }

                @Override
                public void onFailure(String objectKey, OSSException ossException) {
                    mHandler.sendEmptyMessage(2);
                }
            });
        }

    }
}
