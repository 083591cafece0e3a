/*
 * Shows the members of a chat room in a pull-to-refresh list and lets the user invite or remove
 * them. onCreate reads the room name and MessageGroup from the intent and calls InitThread, whose
 * response handler rebuilds RoomListOwner and RoomListMember from JSON and tells RoomxqAdapter to
 * redraw. The adapter lays rows out as owner header, first owner, member header, then one row per
 * member, and ConfirmDeleteListener relies on that offset of three. Refresh and load-more both
 * rerun InitThread and differ only in the cursor sent; inviting goes through ChooseFamilyActivity
 * and onActivityResult.
 */
package com.zalvavan.jiajiabang.room;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.archive.PersonalProfileActivity;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.RommMeberEntity;
import com.zalvavan.jiajiabang.invite.ChooseFamilyActivity;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.messages.MessageGroup;
import com.zalvavan.jiajiabang.models.RoomMemberEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.utils.SLog;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.XListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomMebActivity extends ActionBarFragmentActivity implements XListView.IXListViewListener {
	private XListView listView;
	RoomxqAdapter adapter;
	/**
	 * Cursor sent as nextCursor; 0 asks for the first page, and each successful response replaces
	 * it with the server's next cursor.
	 */
	private int pageindex;
	/**
	 * Room name from the intent extra "name", sent as the request key for the member list.
	 */
	private String name;
	/**
	 * Room passed to XHelperService when members are added or removed.
	 */
	MessageGroup group;
	
	/**
	 * Filled from mucOwners and mucMembers of every response item; both lists are cleared on each
	 * successful response, so they only ever hold one response's data.
	 */
	List<RoomMemberEntity> RoomListOwner = new ArrayList<RoomMemberEntity>();
	List<RoomMemberEntity> RoomListMember = new ArrayList<RoomMemberEntity>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roommeb,4);
        findview();
        initTitleView();
        pageindex=0;
        adapter=new RoomxqAdapter();
        listView.setAdapter(adapter);
        // Read before InitThread, which sends it as the request's name parameter.
        name=getIntent().getStringExtra("name");
        group=(MessageGroup) getIntent().getSerializableExtra("EXTRA_MESSAGE_GROUP");
        InitThread();
        
	}
	
	/**
	 * Sends one member-list request with the current name and pageindex; the parameter array is
	 * built at call time, so a later change to pageindex does not affect a request already sent.
	 */
	public void InitThread(){
		showProgress("载入中");
		HttpClientManager.postRequest(this, "getNewGroupMemberList", new HttpClientHandler(new RommMeberEntity()) {

			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				// The progress dialog and the list's refresh indicators are cleared before the
				// result code is checked, so they stop on failure too.
				closeProgress();
				stopLoading();
				switch (message.getResultCode()) {
				case 200:
					// Cleared even when data turns out to be null; in that case
					// notifyDataSetChanged is not called.
					RoomListOwner.clear();
					RoomListMember.clear();
					List<Object> data = message.getData();
					if (data != null) {
						int k=0;
						for (int i = 0; i < data.size(); i++) {
							RommMeberEntity romm=(RommMeberEntity) data.get(i);
							String mucOwners=romm.getMucOwners();
							String mucMembers=romm.getMucMembers();
							JSONArray owners;
							// A JSONException, such as a missing key, stops parsing for this item
							// only; entries added before it stay in the lists and the loop moves
							// on to the next item.
							try {
								owners = new JSONArray(mucOwners);
								JSONArray members = new JSONArray(mucMembers);
								JSONObject j =null;
								for (k=0;k<owners.length();k++){ 
									j = owners.getJSONObject(k);
									RoomMemberEntity dd=new RoomMemberEntity();
									dd.setUsername(j.getString("username"));
									dd.setNickname(j.getString("nickname"));
									dd.setUserLogo(j.getString("face"));
									dd.setUser_id(j.getString("user_id"));
									dd.setRoomID(j.getString("roomID"));
									String signature = j.getString("signature");
									dd.setIsOwner("1");
									// getString turns a JSON null into the text "null", so that
									// text means no signature and the field is left unset.
									if (!signature.equals("null")) { // 签名
										dd.setSignature(signature);
									}
									RoomListOwner.add(dd);
								}
								for (k=0;k<members.length();k++){ 
									j = members.getJSONObject(k);
									RoomMemberEntity dd=new RoomMemberEntity();
									dd.setUsername(j.getString("username"));
									dd.setNickname(j.getString("nickname"));
									dd.setUserLogo(j.getString("face"));
									dd.setUser_id(j.getString("user_id"));
									dd.setRoomID(j.getString("roomID"));
									String signature = j.getString("signature");
									dd.setIsOwner("0");
									if (!signature.equals("null")) { // 签名
										dd.setSignature(signature);
									}
									RoomListMember.add(dd);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						adapter.notifyDataSetChanged();
						// Only advanced after a successful response, so a failed load-more asks
						// for the same cursor again.
						pageindex = message.getNextCursor();
					}
					break;
				default:
					// Any code other than 200 shows the server's message in a dialog and leaves
					// the lists unchanged.
					MessageDialog
							.show(RoomMebActivity.this, message.getResultMsg());
					break;
				}

			}
		},new String[]{
				"name", name, "nextCursor", pageindex + "" });
	}
	
	/**
	 * Runs before the adapter is set in onCreate, since it assigns listView.
	 */
	public void findview(){  
		listView = (XListView) findViewById(R.id.xqroom_list);
		listView.setXListViewListener(this);
		// Enables the footer so onLoadMore can fire.
		listView.setPullLoadEnable(true);
	}
	
	/**
	 * The action button opens ChooseFamilyActivity with request code 0, whose result
	 * onActivityResult handles.
	 */
	public void initTitleView() {
		action.setVisibility(View.VISIBLE);
		action.setText("邀请");
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(RoomMebActivity.this, ChooseFamilyActivity.class);
				intent.putExtra("ADD_USERS", true);
				startActivityForResult(intent, 0);
			}
		});
		title.setText(R.string.roommeb);
	}
	
	// 邀请: ChooseFamilyActivity 返回选中的亲友 ("USERS")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the invite request (code 0) is handled here; the profile screen's code 1000 result
		// is not acted on, and the list is not reloaded after adding users.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			XHelperService.xHelper.addRoomUsers((List<UserEntity>) data.getSerializableExtra("USERS"), group);
		}
	}

	/**
	 * Restarts from cursor 0; the lists are replaced when the response arrives.
	 */
	@Override
	public void onRefresh() {
		pageindex=0;
		InitThread();
	}

	/**
	 * Requests the page at the cursor from the last successful response; because the response
	 * handler clears both lists, the new page replaces the shown rows instead of being appended.
	 */
	@Override
	public void onLoadMore() {
		InitThread();
	}
	
	/**
	 * Called from every response, so both the pull-down and the footer indicators stop whichever
	 * one started the load, and the header shows the full date and time in the Chinese locale.
	 */
	private void stopLoading() { // 停止刷新
        listView.stopRefresh();
        listView.stopLoadMore();
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,
                DateFormat.FULL, Locale.CHINA);
        String strDate = df.format(new Date());
        listView.setRefreshTime(strDate);
    }
	
	/**
	 * Row layout: 0 owner header, 1 first owner, 2 member header, and from 3 onward members at
	 * index position minus 3. Views are inflated anew on every call and convertView is not reused.
	 */
	class RoomxqAdapter extends DataAdapter {
		// Owning activity, reached from the delete confirmation listener
		final RoomMebActivity activity = RoomMebActivity.this;
		/**
		 * Shared by all member rows, so they hold the coordinates of the most recent gesture on
		 * any row.
		 */
		private float downX;
		private float upX;

		@Override
		public int getCount() {
			// For example, 1 owner and 4 members give 2 + 4 + 1 = 7 rows; owners alone give 2;
			// members with no owner still get the owner header and an empty owner row.
			int groupCount=0;
			if (RoomListOwner.size() > 0 || RoomListMember.size() > 0) {
				groupCount=groupCount+2;
			}
			if (RoomListMember.size() > 0) {
				groupCount=groupCount+RoomListMember.size()+1;
			}
			return groupCount;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Header rows 0 and 2 cannot be selected.
			if (position == 0||position == 2) {
				return false;
			}
			return super.isEnabled(position);
		}

		@Override  
		public View getView(final int position, View convertView,ViewGroup viewGroup) {  
			View view;
			if(position==0){
				view = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.addexam_list_item_tag,null);
				TextView at = (TextView) view.findViewById(R.id.addexam_list_item_text);
				at.setText("群主");
				return view;
			}else if (position == 1) {
				view = getLayoutInflater().inflate(R.layout.addexam_list_item, null);

				ViewHolder holder = new ViewHolder();
				assert view != null;
				holder.groupLogo = (ImageView) view
						.findViewById(R.id.addexam_list_icon);
				holder.naturalName = (TextView) view
						.findViewById(R.id.addexam_list_item_text);
				holder.description = (TextView) view
						.findViewById(R.id.addexam_list_item_Content);
				// With no owner the row is returned with its layout's default text and no click
				// handler.
				if (RoomListOwner.isEmpty()) {
					return view;
				}
				// Only the first owner is shown, even when mucOwners lists several.
				final RoomMemberEntity x = RoomListOwner.get(0);
				if (!TextUtils.isEmpty(x.getNickname())) {
					holder.naturalName
							.setText(x.getNickname());
				}
				if (!TextUtils.isEmpty(x.getSignature())) { // 签名
					holder.description
							.setText(x.getSignature());
				}
				
				// A rounded default avatar is set first; when a face URL exists, ImageLoader
				// replaces it with the downloaded image cut to a circle in onLoadingComplete.
				Bitmap tempHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang);  
				Bitmap defaultHeadBitmap = CuttingBitmap.toRoundBitmap(tempHeadBitmap);
				holder.groupLogo.setImageBitmap(defaultHeadBitmap);
				String faceUrl = x.getUserLogo();
				if (!TextUtils.isEmpty(faceUrl)) {
					ImageLoader.getInstance().displayImage(Constants.getUserPhoto_x(faceUrl), holder.groupLogo, new SimpleImageLoadingListener(){  
                       @Override  
                       public void onLoadingComplete(String imageUri, View view,  
                               Bitmap loadedImage) {  
                             if (loadedImage != null) {  
                                 Bitmap roundBitmap = CuttingBitmap.toRoundBitmap(loadedImage);  
                                 ((ImageView) view).setImageBitmap(roundBitmap);  
                             }  
                       }
					}); 
				}
				// Rounds the corners of whatever drawable the ImageView holds at this moment.
				setFaceCorner(holder.groupLogo);
				
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Read from the list at click time rather than from x, so it uses
						// whichever owner the list holds after any later refresh.
						String uid = RoomListOwner.get(0).getUser_id();
						Intent intent = new Intent(RoomMebActivity.this,
								PersonalProfileActivity.class);
						intent.putExtra("uid", uid);
						intent.putExtra("tel_number", RoomListOwner.get(0).getUsername());
						startActivity(intent);
					}
				});
				return view;
			}else if (position == 2) {
				view = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.addexam_list_item_tag,null);
				TextView at = (TextView) view.findViewById(R.id.addexam_list_item_text);
				at.setText("成员");
				return view;
			}else{
				view = getLayoutInflater().inflate(R.layout.addexam_list_item, null);

				final ViewHolder holder = new ViewHolder();
				assert view != null;
				holder.listItem=(LinearLayout)view.findViewById(R.id.list_item);
				holder.deleteFM=(ImageView)view.findViewById(R.id.deleteFM);
				holder.groupLogo = (ImageView) view
						.findViewById(R.id.addexam_list_icon);
				holder.naturalName = (TextView) view
						.findViewById(R.id.addexam_list_item_text);
				holder.description = (TextView) view
						.findViewById(R.id.addexam_list_item_Content);
				SLog.i("", "position==="+position);
				int i=position-3;
				// Clamps to the last member so positions past the list reuse it instead of
				// throwing. For example, 2 owners and 3 members give a count of 6, and position 5
				// maps to index 2.
				if(i>RoomListMember.size()-1){
					i=RoomListMember.size()-1;
				}
				
				final RoomMemberEntity xx = RoomListMember.get(i);
				if (!TextUtils.isEmpty(xx.getNickname())) {
					holder.naturalName
							.setText(xx.getNickname());
				}
				if (!TextUtils.isEmpty(xx.getSignature())) { // 签名
					holder.description
							.setText(xx.getSignature());
				}
				Bitmap tempHeadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zcdl_queshengtouxiang);  
				Bitmap defaultHeadBitmap = CuttingBitmap.toRoundBitmap(tempHeadBitmap);
				holder.groupLogo.setImageBitmap(defaultHeadBitmap);
				String faceUrl = xx.getUserLogo();
				if (!TextUtils.isEmpty(faceUrl)) {
					ImageLoader.getInstance().displayImage(Constants.getUserPhoto_x(faceUrl), holder.groupLogo, new SimpleImageLoadingListener(){  
                       @Override  
                       public void onLoadingComplete(String imageUri, View view,  
                               Bitmap loadedImage) {  
                             if (loadedImage != null) {  
                                 Bitmap roundBitmap = CuttingBitmap.toRoundBitmap(loadedImage);  
                                 ((ImageView) view).setImageBitmap(roundBitmap);  
                             }  
                       }
					}); 
				}
				setFaceCorner(holder.groupLogo);
				// DeleteClickListener gets the row position, which ConfirmDeleteListener later
				// turns back into a member index by subtracting 3.
				holder.deleteFM.setOnClickListener(new DeleteClickListener(this,holder,position));
				DisplayMetrics dm = getResources().getDisplayMetrics();
				final float density = dm.density;
				// Returning true consumes every event, so both tap and swipe are decided here
				// rather than by a click listener.
				view.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						ViewHolder tag = (ViewHolder) view.getTag();
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							//记住按下的时候的坐标
							holder.listItem.setBackgroundResource(R.color.layout_gray);
							downX = event.getX();
						}else if(event.getAction() == MotionEvent.ACTION_UP||event.getAction() == MotionEvent.ACTION_CANCEL){
							holder.listItem.setBackgroundResource(R.color.whites);
							upX = event.getX();
							if (holder.listItem != null){
								holder.listItem.setBackgroundColor(Color.rgb(255,255,255));
								holder.deleteFM.setVisibility(View.GONE);
							}
							// A horizontal move of more than 30 dp counts as a swipe; at density
							// 2.0 that is 60 px. A swipe leaves the row tinted and its delete icon
							// visible.
							if(Math.abs(downX - upX) > 30 * density){
								holder.listItem.setBackgroundColor(Color.argb(0x80, 244, 221, 176));
								holder.deleteFM.setVisibility(View.VISIBLE);
							}else if(event.getAction() == MotionEvent.ACTION_UP){
								holder.listItem.setBackgroundColor(Color.rgb(255,255,255));
								holder.deleteFM.setVisibility(View.GONE);
								Intent intent = new Intent(RoomMebActivity.this,PersonalProfileActivity.class);
								// The profile screen gets uid, the phone number as tel_number and
								// a UserEntity built from the member, with the nickname also used
								// as markName.
								intent.putExtra("uid",RoomListMember.get(position-3).getUser_id());
								intent.putExtra("tel_number", RoomListMember.get(position-3).getUsername());
								RoomMemberEntity roomMember = RoomListMember.get(position-3);
								UserEntity userEntity = new UserEntity();
								userEntity.uid = roomMember.getUser_id();
								userEntity.nickname = roomMember.getNickname();
								userEntity.markName = roomMember.getNickname();
								userEntity.username = roomMember.getUsername();
								userEntity.smallFace = roomMember.getUserLogo();
								intent.putExtra("CLICKED_USER", userEntity);
								startActivityForResult(intent, 1000);
							}
						}
						return true;
					}
				});
				return view;
			}
		}
		
		/**
		 * Expects the ImageView to hold a BitmapDrawable and replaces it with a copy whose corner
		 * radius comes from the message_group_face_corner dimension.
		 */
		private void setFaceCorner(ImageView faceView){
			//从imageView中获得bitmap
			BitmapDrawable bd = (BitmapDrawable) faceView.getDrawable();
			assert bd != null;
			Bitmap bm = bd.getBitmap();
			int cornerSize = getResources().getDimensionPixelSize(R.dimen.message_group_face_corner);
			faceView.setImageBitmap(RoundedBitmapDisplayer.roundCorners(bm,faceView, cornerSize));
		}
		
		/**
		 * Created per row and not stored as a view tag; only member rows fill listItem and
		 * deleteFM.
		 */
		class ViewHolder {      
	       ImageView groupLogo;         
	       TextView naturalName;        
	       TextView description;        
	       TextView count;
	       ImageView deleteFM;
	       LinearLayout listItem;
		}   
		
	}
}
