/*
 * Shows the signed-in user's contacts as a list grouped by sort key, with a letter sidebar for
 * jumping, a search box that filters by remark name or nickname, and a toggle per row. Startup
 * first shows the list cached on disk under the username, then posts "getMyFriendsNew". On success
 * it rebuilds the list, sorts it by sort key, saves it back to the cache and redraws. familyData
 * always holds the full sorted list, while adapter.dataSource holds what is displayed. Every
 * change to dataSource is followed by updateAlphaIndexer and then notifyDataSetChanged, so that
 * the section headers and the sidebar match the rows. When the profile screen returns,
 * onActivityResult edits familyData in place, saves the cache again and re-applies any active
 * filter.
 */
package com.zalvavan.jiajiabang.main;

import android.app.Activity;
import android.content.Context;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.archive.PersonalProfileActivity;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.ArchiveEntity;
import com.zalvavan.jiajiabang.invite.InviteNavigationActivity;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.utils.FileCache;
import com.zalvavan.jiajiabang.utils.Pinyin4j;
import com.zalvavan.jiajiabang.views.CustomLetterListView;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

// 家立人档案选项卡
public class JialirenArchiveFragment extends ActionBarFragmentActivity implements View.OnClickListener{
	CustomLetterListView letterListView; // 右侧字母Listview
	ArchiveAdapter adapter;
	private ListView listView;
	private EditText search;
	private ImageView imgSearch, clearButton;
	/**
	 * Full sorted contact list; each map has the keys "nickname", "face_img_url",
	 * "ismyfamilymember", "uid" and "sort_key", and "markname" once a remark has been set from the
	 * profile screen.
	 */
	private ArrayList<HashMap<String,String>> familyData = new ArrayList<HashMap<String,String>>();
    ArrayList<UserEntity> users = new ArrayList<UserEntity>(); 
	/**
	 * Read once in onCreate and sent as "user_id" by both the list request and the per-row toggle
	 * request.
	 */
	String userId;
	/**
	 * Holds the last non-empty trimmed query and is set back to null when the box is emptied;
	 * onActivityResult filters with it instead of reading the box.
	 */
	private String searchStr; // 查找字符串
	private LinearLayout oneSelfLayout;
	/**
	 * True while dataSource holds a filtered subset rather than all of familyData; it decides
	 * whether a refresh re-applies the filter.
	 */
	private boolean bSearchState; // 是否处于搜索状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_archive);

		// The progress indicator is closed in the request handler on every result code, including
		// errors.
		showProgress(R.string.loading);

        Button leftBtn = (Button) findViewById(R.id.actionbar_left);
        Button rightBtn = (Button) findViewById(R.id.actionbar_right);
        TextView title = (TextView) findViewById(R.id.actionbar_title);
        leftBtn.setVisibility(View.VISIBLE);
        rightBtn.setVisibility(View.VISIBLE);
        leftBtn.setBackgroundResource(R.drawable.title_back2);
        rightBtn.setBackgroundResource(R.drawable.title_add);
        leftBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);
        title.setText(R.string.family_manager);

		search = (EditText) findViewById(R.id.search);
		imgSearch = (ImageView) findViewById(R.id.txl_img_search);
		clearButton = (ImageView) findViewById(R.id.clearButton);

		userId = ((CustomApplication)getApplication()).user.uid;
		// Setting the text to empty fires afterTextChanged, and that handler restores the full
		// list.
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				search.setText("");
			}
		});
		
		search.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only Enter on key-up runs the search and consumes the event; every other key
				// returns false and reaches the EditText normally.
				boolean bResult = false;
				if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_UP)) { // 监听enter键盘
					bResult = true;
					onSearch();
				}
				return bResult;
			}
		});

		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs for every edit. For an empty box onSearch only hides the keyboard, so the
				// branch below restores the list itself; for example, deleting the last character
				// of "a" lands here with key "".
				onSearch();

				String key = s.toString();
				if (TextUtils.isEmpty(key)) {
					imgSearch.setVisibility(View.VISIBLE);
					clearButton.setVisibility(View.GONE);
					View focusView = JialirenArchiveFragment.this.getCurrentFocus();
					if (focusView != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					// Puts the whole familyData back into the adapter and leaves search mode, and
					// shows the user's own entry again.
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
				}
			}
		});
		

		// letterListView must be assigned before the adapter is built, because the ArchiveAdapter
		// constructor calls updateAlphaIndexer, which clears letterListView.letters.
		letterListView = (CustomLetterListView) findViewById(R.id.letter_list_view);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		listView = (ListView)findViewById(R.id.listview);
		adapter = new ArchiveAdapter(this);
		
		// The footer only adds blank space at the end; it is not part of dataSource, so row
		// positions still match dataSource indexes.
		View footerView = LayoutInflater.from(this).inflate(R.layout.space_view, null);
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);
		
		// 提前从本地读取缓存数据，提高显示速度
		ArrayList<HashMap<String,String>> cacheFamilyData = 
			(ArrayList<HashMap<String, String>>) FileCache.load(this, Constants.CACHE_FOLDER, 
				((CustomApplication)getApplication()).user.username);
		// The cache is used only when it holds at least one entry; otherwise the list stays empty
		// until the network reply arrives.
		if (cacheFamilyData != null && cacheFamilyData.size() > 0) {
			familyData.clear();
			familyData.addAll(cacheFamilyData);
			
			adapter.dataSource.clear();
			adapter.dataSource.addAll(familyData);
			adapter.updateAlphaIndexer();
			adapter.notifyDataSetChanged();
		}
		
		// The user's own entry opens the profile screen with request code 1000; the "back" result
		// from that screen refreshes the avatar in onActivityResult.
		oneSelfLayout = (LinearLayout)findViewById(R.id.oneself_layout);
		oneSelfLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(JialirenArchiveFragment.this, PersonalProfileActivity.class);
				startActivityForResult(intent, 1000);
			}
		});
		
		// 加载自己头像
		ImageView myHeadImage = (ImageView)findViewById(R.id.oneselfHeadImg);
		// A rounded default avatar is shown at once and is replaced only when the loader delivers
		// a non-null image.
		Bitmap tempHeadBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.zcdl_queshengtouxiang);
		Bitmap defaultHeadBitmap = CuttingBitmap.toRoundBitmap(tempHeadBitmap);
		myHeadImage.setImageBitmap(defaultHeadBitmap);		
		
		CustomApplication customApplication = (CustomApplication)getApplication();
		if (customApplication.user != null && !TextUtils.isEmpty(customApplication.user.face)) {
			ImageLoader.getInstance().displayImage(Constants.getUserPhoto_x(customApplication.user.face), myHeadImage,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (loadedImage != null) {
							Bitmap roundBitmap = CuttingBitmap.toRoundBitmap(loadedImage);
							((ImageView)view).setImageBitmap(roundBitmap);
						}
					}
				});
		}
		
		/* 取数据 */
		doRequestDataV6();
    }
    
    /**
     * Posts "getMyFriendsNew" with the current user id. On code 200 it converts each ArchiveEntity
     * into a map, sorts them and saves the cache, then either re-runs the search or shows
     * everything. Any other code shows the server message and leaves familyData untouched.
     */
    private void doRequestDataV6() {
    	HttpClientManager.postRequest(this, "getMyFriendsNew", new HttpClientHandler(new ArchiveEntity()) {
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				closeProgress();
				switch (message.getResultCode()) {
					case 200:
						familyData.clear();
						List<Object> data = message.getData();
						if (data != null) {
							for (int i = 0; i < data.size(); ++i) {
								ArchiveEntity flist = (ArchiveEntity) data.get(i);
								HashMap<String, String> hashMap = new HashMap<String, String>();
								String nickname = flist.getNickname();
								hashMap.put("nickname", nickname);
								hashMap.put("face_img_url", flist.getFace());
								hashMap.put("ismyfamilymember", flist.getIsmyfamilymember());
								hashMap.put("uid", flist.getUserId());
								
								// An empty nickname gets the sort key "", and because "" compares
								// below every non-empty string, such entries sort to the front.
								String sortKey = "";
								if (!TextUtils.isEmpty(nickname))
									sortKey = Pinyin4j.getAlpha(nickname);
								hashMap.put("sort_key", sortKey);
								familyData.add(hashMap);
							}
							MyComparator myComparator = new MyComparator();
							// Collections.sort is stable, so entries that share a sort key keep
							// the order in which the server returned them.
							Collections.sort(familyData, myComparator);
							
							// 保存一个副本
							FileCache.save(JialirenArchiveFragment.this, familyData, 
									Constants.CACHE_FOLDER, ((CustomApplication)getApplication()).user.username);

							// With a query active, onSearch filters the fresh familyData using the
							// current box text, so the filtered view survives the refresh.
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

					default:
						MessageDialog.show(JialirenArchiveFragment.this, message.getResultMsg());
						break;
				}
			}
		}, new String[] {"user_id", userId});
    }

    /**
     * Opens a full-width popup at the bottom of the window that shows the contact's name. Cancel
     * only dismisses it, while dial dismisses it and starts an ACTION_CALL intent with a "tel:"
     * URI built from number; on Android that action needs the CALL_PHONE permission.
     */
    private void showPopupWindow(String phone_owner_name, final String number) {
        LayoutInflater mLayoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupWindow_view = mLayoutInflater.inflate(R.layout.fragment_archive_popmenu, null);
        // 创建PopupWindow对象
        final PopupWindow mPopupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable, with the background set below, lets a tap outside
        // the popup or the back key dismiss it.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.update();
        Drawable dw = new PaintDrawable();
        mPopupWindow.setBackgroundDrawable(dw);
        mPopupWindow.setAnimationStyle(R.style.PopupAnimationToast);
        mPopupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

        assert popupWindow_view != null;
        TextView v = (TextView) popupWindow_view.findViewById(R.id.contactName);
        v.setText("手机联系人：" + phone_owner_name);
        
        // 取消按钮
        v = (TextView)popupWindow_view.findViewById(R.id.cancelBtn);
        v.setText(R.string.cancel_with_space);
        v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
        
        // 拨打按钮
        v = (TextView)popupWindow_view.findViewById(R.id.dialBtn);
        v.setText("呼叫联系人");
        v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
				startActivity(intent);
			}
		});
    }
	
	/**
	 * Reads and trims the search box. An empty query only hides the keyboard and changes neither
	 * the list nor searchStr, because callers restore the full list. A non-empty query stores
	 * searchStr and keeps each entry whose remark name or nickname contains it, using a
	 * case-sensitive substring match.
	 */
	private void onSearch() {
		EditText searchEditText = (EditText) this.findViewById(R.id.search);

		Editable searchEditable = searchEditText.getText();
		assert searchEditable != null;
		String searchContent = searchEditable.toString().trim();


		if (TextUtils.isEmpty(searchContent)) {
			// 是否隐藏输入法
			View focusView = this.getCurrentFocus();
			if (focusView != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} else {
			searchStr = searchContent;
			
			// With no data loaded it returns early, so bSearchState stays false and the list is
			// left as it is.
			if (familyData.size() == 0)
				return;
			
			ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
			for (HashMap<String, String> aFamilyData : familyData) {
				String nickname = aFamilyData.get("nickname");
				// 查找
				String markname = aFamilyData.get("markname");
				// A remark-name match adds the entry and skips the nickname test, so each entry is
				// added at most once; for example, the query "Li" matches the nickname "Xiao Li".
				if (!TextUtils.isEmpty(markname) && markname.contains(searchContent)) {
					tempList.add(aFamilyData);
					continue;
				}
				
				if (!TextUtils.isEmpty(nickname) && nickname.contains(searchContent))
					tempList.add(aFamilyData);
			}
			// tempList keeps familyData's sorted order, so the matched rows stay grouped and the
			// index is rebuilt only for the groups that are left.
			adapter.dataSource.clear(); 
			adapter.dataSource.addAll(tempList);
			adapter.updateAlphaIndexer();
			adapter.notifyDataSetChanged();
			bSearchState = true;
			
			// 隐藏一个人的page
			oneSelfLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Handles only RESULT_OK, and it does not check the request code. The extra
	 * "finish_from_which_operate" chooses the action: "delete_family" removes an entry, and "back"
	 * updates a contact's remark name and star state or refreshes the user's own avatar.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK){
        	// 获取Bundle
        	Bundle bundle = data.getExtras();
        	if (bundle != null) {
        		String whichOperate = bundle.getString("finish_from_which_operate");
        		if (whichOperate != null) {
        			if (whichOperate.equals("delete_family")) { // 删除好友
        				// 从缓存中删除好友
        				// 好友ID号
    					String deleteUid = bundle.getString("uid");
    					
    					// Matches are collected first and removed afterwards, because removing
    					// from an ArrayList while a for-each loop runs over it throws
    					// ConcurrentModificationException.
    					ArrayList<HashMap<String,String>> tempArrayList = new ArrayList<HashMap<String,String>>();
    					for (HashMap<String,String> aFamilyData : familyData) {
    						if (aFamilyData.get("uid").equals(deleteUid)) {
    							tempArrayList.add(aFamilyData);
    						}
    					}
    					if (tempArrayList.size() > 0)
    						familyData.removeAll(tempArrayList);

						// 保存一个副本
						FileCache.save(JialirenArchiveFragment.this, familyData,
								Constants.CACHE_FOLDER, ((CustomApplication) getApplication()).user.username);
    					
    					// Re-filters with the stored searchStr, not the box text, so the removed
    					// contact also disappears from a filtered view.
    					if (bSearchState) {
    						ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
	    					for (HashMap<String,String> aFamilyData : familyData) {
	    						String nickname = aFamilyData.get("nickname");
    							// 查找
    							String markname = aFamilyData.get("markname");
    							// A markname match adds the entry and skips the nickname test.
    							if (!TextUtils.isEmpty(markname) && markname.contains(searchStr)) {
    								tempList.add(aFamilyData);
    								continue;
    							}
    							
    							if (!TextUtils.isEmpty(nickname) && nickname.contains(searchStr))
    								tempList.add(aFamilyData);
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
        				// bOneSelf false means the screen was opened for another contact, whose
        				// map is updated; true means the user's own profile, for which only the
        				// avatar is reloaded.
        				boolean bOneSelf = bundle.getBoolean("bOneSelf");
        				// 是否别人
        				if (!bOneSelf) {
        					boolean bSign = bundle.getBoolean("user_is_sign");
        					String uid = bundle.getString("uid");
        					for (HashMap<String,String> aFamilyData : familyData) {
	    						if (aFamilyData.get("uid").equals(uid)) {
	    							// 更新备注
	    							String newMarkname = bundle.getString("newMarkname");
	    							// An empty or missing newMarkname keeps the existing remark
	    							// name.
	    							if (!TextUtils.isEmpty(newMarkname))
	    								aFamilyData.put("markname", newMarkname);
	    							
	    							// 特别关注是否有变化
	    							boolean bCurSign = false;
	    							// The sort key "*" marks the starred group. Because '*' is
	    							// code point 42, below 'A' at 65, that group sorts first.
	    							String curSortKey = aFamilyData.get("sort_key");
	    							if (curSortKey.equals("*"))
	    								bCurSign = true;
	    							
	    							// The key changes, and the list is re-sorted, only when the
	    							// star state actually flipped. Example: key "*" with
	    							// user_is_sign false gets a new key from the remark name, or
	    							// from the nickname when there is no remark name.
	    							if (bCurSign != bSign) {
	    								if (bSign)
	    									aFamilyData.put("sort_key", "*");
	    								else {
	    									String sortKey;
	    									String markName = aFamilyData.get("markname");
	    									String nickname = aFamilyData.get("nickname");
	    									if (!TextUtils.isEmpty(markName))
												sortKey = Pinyin4j.getAlpha(markName);
											else
												sortKey =  Pinyin4j.getAlpha(nickname);
	    									aFamilyData.put("sort_key", sortKey);
	    								}
	    								MyComparator myComparator = new MyComparator();
	    	   							Collections.sort(familyData, myComparator);
	    							}
	    						}
	    					}
        					// 保存一个副本
    						FileCache.save(JialirenArchiveFragment.this, familyData,
    								Constants.CACHE_FOLDER,	((CustomApplication) getApplication()).user.username);
        					// Same re-filtering as after a delete, so an edited remark name can
        					// bring the entry into or out of the current results.
        					if (bSearchState) {
        						ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
    	    					for (HashMap<String,String> aFamilyData : familyData) {
    	    						String nickname = aFamilyData.get("nickname");
	    							// 查找
	    							String markname = aFamilyData.get("markname");
	    							if (!TextUtils.isEmpty(markname) && markname.contains(searchStr)) {
	    								tempList.add(aFamilyData);
	    								continue;
	    							}
	    							
    								if (!TextUtils.isEmpty(nickname) && nickname.contains(searchStr))
    									tempList.add(aFamilyData);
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
        					// 更新自己头像
        					CustomApplication customApplication = (CustomApplication)getApplication();
        					if (customApplication.user != null && !TextUtils.isEmpty(customApplication.user.face)) {
        						ImageView myHeadImage = (ImageView)findViewById(R.id.oneselfHeadImg);		
        						ImageLoader.getInstance().displayImage(Constants.getUserPhoto_x(customApplication.user.face),
        								myHeadImage, new SimpleImageLoadingListener() {
        									@Override
        									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        										if (loadedImage != null) {
        											Bitmap roundBitmap = CuttingBitmap.toRoundBitmap(loadedImage);
        											((ImageView)view).setImageBitmap(roundBitmap);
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
	 * Binds the contact maps in dataSource to rows. alphaIndexer maps each sort key to the
	 * position of its first row, and the sidebar listener uses it to scroll.
	 */
	class ArchiveAdapter extends DataAdapter<HashMap<String,String>> {
		private LayoutInflater inflater;
		public HashMap<String, Integer> alphaIndexer;
		private float downX,upX;
		
		ArchiveAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			alphaIndexer = new HashMap<String, Integer>();
			updateAlphaIndexer();
		}
		
		/**
		 * Each row's key is compared with the previous row's key, with " " standing in before the
		 * first row; each change records a group start. Example: the keys [*, A, A, B] give {*:0,
		 * A:1, B:3} and the letters [*, A, B]. This needs dataSource grouped by key, otherwise a
		 * key that appears again overwrites its index and is added to letters twice.
		 */
		public void updateAlphaIndexer() {
			// 判断是否需要显示字母
			alphaIndexer.clear();
			letterListView.letters.clear();
			for (int i = 0; i < this.dataSource.size(); ++i) {
				
				String currentStr = this.dataSource.get(i).get("sort_key");
				String previewStr;
				
				if ((i - 1) >= 0)
					previewStr = this.dataSource.get(i-1).get("sort_key");
				else
					previewStr = " ";
				
				assert previewStr != null;
				if (!previewStr.equals(currentStr)) {
					alphaIndexer.put(currentStr, i);
					letterListView.letters.add(currentStr);
				}
			}
			// Redraws the sidebar so its letters match the current rows.
			letterListView.invalidate(); // 实时更新字母信息
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.family_list_item, null);
				holder = new ViewHolder();
				assert convertView != null;
				holder.listItem = (LinearLayout) convertView.findViewById(R.id.list_item);
				holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
				holder.headImg = (ImageView)convertView.findViewById(R.id.headImg);
				holder.bigName = (TextView) convertView.findViewById(R.id.bigName);
				holder.dotted_line = (ImageView) convertView.findViewById(R.id.dotted_line);
				holder.delRadroid = (ToggleButton) convertView.findViewById(R.id.delRadio);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The background is reset on every bind because a recycled view may come from any row.
			holder.listItem.setBackgroundColor(Color.rgb(255, 255, 255));

			final HashMap<String,String> hashMap = this.dataSource.get(position);
			String nickname = hashMap.get("nickname");
			final String memberId = hashMap.get("uid");
			final String type = hashMap.get("ismyfamilymember");
			
			holder.bigName.setText(nickname);
			holder.bigName.setVisibility(View.VISIBLE);
			holder.delRadroid.setVisibility(View.VISIBLE);
			// The listener is cleared before setChecked, so the programmatic state change on a
			// recycled view does not fire the previous row's listener and send a request.
			holder.delRadroid.setOnCheckedChangeListener(null);
            // Only "0" shows unchecked; any other value, including a missing one, shows checked.
            if ("0".equals(type)) {
            	holder.delRadroid.setChecked(false);
            } else {
            	holder.delRadroid.setChecked(true);
            }

			// A user toggle sends the current "ismyfamilymember" as "type" and then flips the
			// local value before the reply arrives. Example: "0" is sent as type "0" and the map
			// then holds "1". Codes 202 and 203 are silent, and any other code shows the server
			// message.
			holder.delRadroid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					 String type = hashMap.get("ismyfamilymember");
					 HttpClientManager.postRequest(JialirenArchiveFragment.this, "addOrRemoveFamilyMenberNew",
							 new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
								@Override
								protected void handleMessage(HttpHandlerMessageBaseEntity message) {
									switch (message.getResultCode()) {
										case 202: // 添加成功
										case 203: // 删除成功
											break;
		
										default:
											MessageDialog.show(JialirenArchiveFragment.this, message.getResultMsg());
											break;
									}
								}
					 		}, new String[] {
					 				"user_id", userId,
					 				"member_id", memberId,
									"type", type
					 		});
					 
					 // 更新
					 String ismyfamilymember = hashMap.get("ismyfamilymember");
					 if ("0".equals(ismyfamilymember))
						 ismyfamilymember = "1";
					 else
						 ismyfamilymember = "0";
					 hashMap.put("ismyfamilymember", ismyfamilymember);
				}
			});
			
			// The default avatar is set on every bind so a recycled row never shows the previous
			// contact's face while the new one loads.
			Bitmap tempHeadBitmap = BitmapFactory.decodeResource(JialirenArchiveFragment.this.getResources(), R.drawable.zcdl_queshengtouxiang);
			Bitmap defaultHeadBitmap = CuttingBitmap.toRoundBitmap(tempHeadBitmap);
			holder.headImg.setImageBitmap(defaultHeadBitmap);
			String faceUrl = hashMap.get("face_img_url");
			if (!TextUtils.isEmpty(faceUrl)) {
				ImageLoader.getInstance().displayImage(Constants.getUserPhoto_x(faceUrl), holder.headImg,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								if (loadedImage != null) {
									Bitmap roundBitmap = CuttingBitmap.toRoundBitmap(loadedImage);
									((ImageView)view).setImageBitmap(roundBitmap);
								}
							}
						});
			}
			
			// A section header appears only where the key differs from the previous row's key, the
			// same rule updateAlphaIndexer uses, so headers line up with alphaIndexer positions.
			String currentStr = hashMap.get("sort_key");
			String previewStr;
			if ((position - 1) >= 0)
				previewStr = this.dataSource.get(position - 1).get("sort_key");
			else
				previewStr = " ";

			String nextStr;
			int i = position + 1;
			if (i <= this.dataSource.size() - 1)
				nextStr = this.dataSource.get(position + 1).get("sort_key");
			else
				nextStr = "";
			if (!previewStr.equals(currentStr)) {
				holder.alpha.setVisibility(View.VISIBLE);
				// "*" shows the starred heading in grey with a star icon; "~" is shown as "#"; any
				// other key is shown as it is, in orange.
				if (currentStr.equals("*")){
					holder.alpha.setText("特别关注");
					holder.alpha.setTextColor(Color.rgb(198, 198, 192));
					Drawable drawable = JialirenArchiveFragment.this.getResources().getDrawable(R.drawable.jda_hongsebiaoxing_xiao);
					if(drawable!=null){
						drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
						holder.alpha.setCompoundDrawables(drawable,null,null,null);
					}
				}else{
					if (currentStr.equals("~"))
						holder.alpha.setText("#");
					else
						holder.alpha.setText(currentStr);
					holder.alpha.setTextColor(Color.rgb(244, 110, 78));
					// The icon is cleared because a recycled header view may still carry the star
					// icon.
					holder.alpha.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
				}
			} else {
				holder.alpha.setVisibility(View.GONE);
			}
			
			// The dotted separator is drawn only between two rows of the same group. The last row
			// compares with "", so its line stays hidden unless its own key is "".
			if (!currentStr.equals(nextStr)) {
				holder.dotted_line.setVisibility(View.GONE);
			} else {
				holder.dotted_line.setVisibility(View.VISIBLE);
				Drawable bg = holder.dotted_line.getBackground();
				if (bg != null && bg instanceof BitmapDrawable) {
					BitmapDrawable bmp = (BitmapDrawable) bg;
					// mutate gives this drawable its own state, so changing the tile mode does not
					// affect other views that share the same resource.
					bmp.mutate();
					bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}
			}
			return convertView;
		}
	}
	
	/**
	 * Scrolls the list to the first row of the touched letter. Letters with no rows are ignored.
	 */
	private class LetterListViewListener implements CustomLetterListView.OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(final String s) {

			String temp = s;
			// The "#" group is stored under "~" (code point 126, above 'z' at 122), so it sorts
			// after all letters.
			if (s.equals("#"))
				temp = "~"; // "#"分组的排序键为"~"

			if (adapter != null && adapter.alphaIndexer.get(temp) != null) {
				int position = adapter.alphaIndexer.get(temp);
				listView.setSelection(position);
				return;
			}
		}
	}
	
	/**
	 * Orders contact maps by plain String.compareTo on "sort_key", that is, by UTF-16 code units.
	 * For example "*" comes before "A", which comes before "~".
	 */
	private class MyComparator implements Comparator<Object> {

		@Override
		public int compare(Object lhs, Object rhs) {
			
			@SuppressWarnings("unchecked")
			HashMap<String, String> lHashMap = (HashMap<String,String>)lhs;
			@SuppressWarnings("unchecked")
			HashMap<String, String> rHashMap = (HashMap<String,String>)rhs;
			
			String lKey = lHashMap.get("sort_key");
			String rKey = rHashMap.get("sort_key");
			return lKey.compareTo(rKey);
		}
	}
	
	/**
	 * Holds a row's child views once, so that getView does not repeat findViewById for recycled
	 * rows.
	 */
	private class ViewHolder {
		LinearLayout listItem;
		TextView alpha;
		ImageView headImg;
		TextView bigName;
		ImageView dotted_line;
		ToggleButton delRadroid;
	}

	/**
	 * The left action bar button closes this screen, and the right one opens the invite screen.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id){
			case R.id.actionbar_left:
				this.finish();
				break;
			case R.id.actionbar_right:
				Intent intent = new Intent(this, InviteNavigationActivity.class);
				startActivity(intent);
				break;
			default:

		}
	}
	
}
