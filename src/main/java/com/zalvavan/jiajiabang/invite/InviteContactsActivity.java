/*
 * Builds a letter-indexed list of the phone's contacts so the user can invite them or add them as
 * family. onCreate starts an asynchronous query of contact phone rows, and MyAsyncQueryHandler
 * turns each row into a ContentValues in list. doContactsCheck then posts the mobile numbers to
 * the server; its reply removes some rows, marks others as relatives moved to the top, and fills
 * the adapter from list. Intent extras pick the mode: album-join selection returned through
 * setResult, a shareFriend bulk SMS with ticked rows, or the default per-row invite or add button.
 */
package com.zalvavan.jiajiabang.invite;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.ContactsInfoEntity;
import com.zalvavan.jiajiabang.entity.YyzRuleEntity;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.messages.MessageSubject;
import com.zalvavan.jiajiabang.messages.MessageUser;
import com.zalvavan.jiajiabang.messages.MessagesHelper;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.views.CustomLetterListView;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteContactsActivity extends ActionBarFragmentActivity implements
		View.OnClickListener {
	/**
	 * Current user's nickname, read in onCreate and inserted into the SMS invitation bodies.
	 */
	private String name;
	// 用户id
	private String userId;
	/**
	 * Master copy of all contacts after the server check; search filters copy from here into
	 * adapter.dataSource and an empty search restores from here.
	 */
	private List<ContentValues> list = new ArrayList<ContentValues>();
	/**
	 * Scratch buffer filled by modifyListData while list is being iterated, applied and cleared
	 * afterwards, because list cannot be changed inside its own for-each loop.
	 */
	private List<ContentValues> toDeleteList = new ArrayList<ContentValues>();
	/**
	 * Rows the server reported as relatives, queued by modifyListData and moved to the front of
	 * list after the loop.
	 */
	private List<ContentValues> toMoveToFirstList = new ArrayList<ContentValues>();
	private ListView listview;
	private ContactAdapter adapter;
	CustomLetterListView letterListView;
	private EditText search;
	private ImageView imgSearch, clearButton;
	/**
	 * Album mode: numbers chosen by row click whose row has no relative_state, returned to the
	 * caller under need_to_send_message_user.
	 */
	private ArrayList<String> chosenFamilyNeedSendMsg = new ArrayList<String>();
	/**
	 * Album mode: chosen numbers whose row carries relative_state, returned under
	 * no_need_to_send_message_user.
	 */
	private ArrayList<String> chosenFamilyNoNeed = new ArrayList<String>();
	private boolean bInvitedJoinAlbums;
	private String shareFriend;
	/**
	 * Created only when the shareFriend extra is present; holds the ticked rows in tick order and
	 * supplies the SMS recipients for doSendToSMS.
	 */
	private LinkedList<ContentValues> contentValuesList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts, 4);

		imgSearch = (ImageView) findViewById(R.id.txl_img_search);
		clearButton = (ImageView) findViewById(R.id.clearButton);
		search = (EditText) findViewById(R.id.search);
		shareFriend = getIntent().getStringExtra("shareFriend");
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search.setText("");

			}
		});
		// The title, the action button and the progress helpers used in this method come from the
		// ActionBarFragmentActivity base class.
		title.setText("全部联系人");
		bInvitedJoinAlbums = getIntent().getBooleanExtra("invited_join_albums",
				false);
		// If both extras are set, the second block relabels the button as send, and onClick checks
		// shareFriend first, so share mode wins.
		if (bInvitedJoinAlbums) {
			action.setVisibility(View.VISIBLE);
			action.setText(R.string.choose);
			action.setOnClickListener(this);
		}
		if (shareFriend != null) {
			contentValuesList = new LinkedList<ContentValues>();
			action.setVisibility(View.VISIBLE);
			action.setText(R.string.send);
			action.setOnClickListener(this);
		}
		// 监听键盘点击事件
		search.setOnKeyListener(new View.OnKeyListener() {

			// Reacts only on ACTION_UP of Enter, so one key press runs the search once, and
			// returns true so the key is consumed.
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					onSearch();
					flag = true;
				}
				return flag;
			}
		});

		// 监听文本框输入情况
		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// onSearch runs on every edit; for empty text it only hides the keyboard, which is
				// why the empty branch below resets the adapter to the full list itself.
				onSearch();
				String key = s.toString();
				// Empty text restores all rows and rebuilds the letter index; non-empty text only
				// swaps the search icon for the clear button.
				if (TextUtils.isEmpty(key)) {
					View view = getCurrentFocus();
					imgSearch.setVisibility(View.VISIBLE);
					clearButton.setVisibility(View.GONE);
					if (view != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					// 数据重置
					adapter.dataSource.clear();
					adapter.dataSource.addAll(list);
					adapter.updateAlphaIndexer();
					adapter.notifyDataSetChanged();
				} else {
					clearButton.setVisibility(View.VISIBLE);
					imgSearch.setVisibility(View.GONE);
				}
			}
		});

		letterListView = (CustomLetterListView) findViewById(R.id.letter_list_view);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		listview = (ListView) findViewById(R.id.listview);
		// The adapter constructor calls updateAlphaIndexer, which touches letterListView, so
		// letterListView has to be looked up before this line.
		adapter = new ContactAdapter(this);
		TextView emptyTip = (TextView) findViewById(R.id.emptyTip);
		listview.setEmptyView(emptyTip);
		listview.setAdapter(adapter);
		CustomApplication customApplication = (CustomApplication) getApplication();
		name = customApplication.user.nickname;
		userId = customApplication.user.uid;
		MyAsyncQueryHandler asyncQuery = new MyAsyncQueryHandler(
				getContentResolver());
		// Reads phone-number rows of the contacts provider; the projection order matters because
		// onQueryComplete reads name, number and sort key by the indices 1, 2 and 3.
		Uri uri = Uri.parse("content://com.android.contacts/data/phones");
		String[] projection = { "_id", "display_name", "data1", "sort_key" };
		// Token 0 and the null cookie are ignored by the handler; rows come back ordered by
		// sort_key with locale-aware collation.
		asyncQuery.startQuery(0, null, uri, projection, null, null,
				"sort_key COLLATE LOCALIZED asc");
		// This progress indicator is dismissed through closeProgress, either in the server-check
		// callback or in the no-contacts path of onQueryComplete.
		showProgress(R.string.loading);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// In share mode the button sends one SMS to every ticked contact; otherwise it hands both
		// chosen-number lists back to the caller with RESULT_OK and closes.
		case R.id.action:
			if (shareFriend != null) {
				// An empty selection stops here with a prompt, so doSendToSMS only runs with at
				// least one recipient.
				if (contentValuesList == null || contentValuesList.isEmpty()) {

					MessageDialog.show(InviteContactsActivity.this, "请选择要发送的联系人");
				} else {
					doSendToSMS();

				}
			} else {
				Intent intent = new Intent(this, InviteNavigationActivity.class);
				intent.putExtra("need_to_send_message_user",
						chosenFamilyNeedSendMsg);
				intent.putExtra("no_need_to_send_message_user",
						chosenFamilyNoNeed);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	/**
	 * Called once the contact list is built: sends the comma-joined mobile numbers to the server
	 * for comparison.
	 */
	private void onContactsCheck() {
		String resultNumber = zipPhoneNumbers();
		doContactsCheck(resultNumber);
	}

	/**
	 * Matches every row whose tel_number equals num, so duplicate numbers are all affected. State
	 * 1 queues the row for removal; state 2 (only outside share mode) marks it no_relative, gives
	 * it the sort key "*" so it forms its own section, and queues it for the front. Any other
	 * state does nothing.
	 */
	private void modifyListData(String num, int state) {
		// state 1:从列表删除 2:标记为非亲友，放到列表前面
		for (ContentValues contentValues : list) {
			String number = contentValues.getAsString("tel_number");
			assert (number != null);
			if (number.equals(num)) {
				if (state == 1)
					toDeleteList.add(contentValues);
				else if (state == 2 && shareFriend == null) {
					contentValues.put("relative_state", "no_relative");
					contentValues.put("sort_key", "*");
					toMoveToFirstList.add(contentValues);
				}
			}
		}
	}

	/**
	 * 接口调用：用户上传手机通讯录至服务端，服务端再与所有用户库比较后返回相应的电话号码对应的用户结果
	 */
	private void doContactsCheck(String number) {
		// Posts the numbers with userId. A 200 reply carries yrel and norel as comma-separated
		// number lists.
		showProgress();
		HttpClientManager.postRequest(this, "contactsCheckNew",
				new HttpClientHandler(new ContactsInfoEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						closeProgress();
						switch (message.getResultCode()) {
						case 200:
							List<Object> data = message.getData();
							if (data != null) {
								ContactsInfoEntity c = (ContactsInfoEntity) data
										.get(0);
								String yrel = c.getYrel();
								String norel = c.getNorel();
								if (yrel != null && yrel.trim().length() > 0) {
									String[] yrels = yrel.split("\\,");
									for (int i = 0; i < yrels.length; i++) {
										String num = yrels[i];
										if (!TextUtils.isEmpty(num))
											modifyListData(num, 1);
									}
								}
								if (norel != null && norel.trim().length() > 0) {
									String[] norels = norel.split("\\,");
									for (int i = 0; i < norels.length; i++) {
										String num = norels[i];
										if (!TextUtils.isEmpty(num))
											modifyListData(num, 2);
									}
								}
								// Removal comes before the move. Example: list [A,B,C] with B in
								// yrel and C in norel becomes [A,C], then [C,A].
								list.removeAll(toDeleteList);
								toDeleteList.clear();
								list.removeAll(toMoveToFirstList);
								list.addAll(0, toMoveToFirstList);
								toMoveToFirstList.clear();
								// dataSource is appended to, not cleared, so it receives the
								// checked list on top of whatever it already holds.
								adapter.dataSource.addAll(list);
								adapter.updateAlphaIndexer();
								adapter.notifyDataSetChanged();

								// Row-click selection is wired only in album mode and only after a
								// successful reply has filled the list.
								if (bInvitedJoinAlbums) {
									listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position, long id) {
											ContentValues cv = adapter.dataSource
													.get(position);
											ContactAdapter.ViewHolder holder = (ContactAdapter.ViewHolder) view
													.getTag();

											// Toggles item_is_selected between N and Y, updates
											// the checkbox of the clicked row directly, and
											// records the number in the relative or non-relative
											// choice list; the contains checks keep each number in
											// a list at most once.
											String bSelectedStr = cv
													.getAsString("item_is_selected");
											String tel = cv
													.getAsString("tel_number");
											String rel = cv
													.getAsString("relative_state");
											if (bSelectedStr != null) {
												if (bSelectedStr.equals("N")) {
													cv.put("item_is_selected",
															"Y");
													holder.checkBox
															.setChecked(true);
													if (!TextUtils.isEmpty(rel)) {
														if (!chosenFamilyNoNeed
																.contains(tel))
															chosenFamilyNoNeed
																	.add(tel);
													} else {
														if (!chosenFamilyNeedSendMsg
																.contains(tel))
															chosenFamilyNeedSendMsg
																	.add(tel);
													}
												} else {
													cv.put("item_is_selected",
															"N");
													holder.checkBox
															.setChecked(false);
													if (!TextUtils.isEmpty(rel)) {
														if (chosenFamilyNoNeed
																.contains(tel))
															chosenFamilyNoNeed
																	.remove(tel);
													} else {
														if (chosenFamilyNeedSendMsg
																.contains(tel))
															chosenFamilyNeedSendMsg
																	.remove(tel);
													}
												}
											}
										}
									});
								}

							}
							break;
						// Non-200 codes show the server's message; a 200 with null data leaves the
						// adapter unchanged.
						default:
							MessageDialog.show(InviteContactsActivity.this,
									message.getResultMsg());
							break;
						}
					}
				}, new String[] { "num", number, "userId", userId });
	}

	/**
	 * 筛选出符合手机号格式的号码，以逗号拼接
	 */
	private String zipPhoneNumbers() {
		// Only rows whose number passes zipPhoneNumber, that is matches the mobile pattern, are
		// sent; the raw number is appended and the encoded form serves only as the test.
		StringBuilder temp = new StringBuilder();
		String result = "";
		for (ContentValues values : list) {
			String num = values.getAsString("tel_number");
			if (!zipPhoneNumber(num).equals("")) {
				temp.append(num).append(",");
			}
		}
		// Drops the trailing comma; no matching number yields "". Example: "13800000000" and
		// "010123" give "13800000000".
		if (temp.length() > 0)
			result = temp.substring(0, temp.length() - 1);
		return result;
	}

	/**
	 * 将手机号每两位编码为一个字符，非手机号返回空串
	 */
	private String zipPhoneNumber(String num) {
		String result = "";
		// Eleven-digit numbers only: a three-digit prefix from the 13, 15 or 18 ranges followed by
		// eight digits.
		Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
		Matcher m = p.matcher(num);
		if (m.matches()) {
			// Each digit pair becomes a char with code 0 to 99. Example: "13800000000" gives codes
			// 13, 80, 0, 0, 0, and the odd last "0" then adds code 101.
			for (int i = 0; i < num.length() - 1; i = i + 2) {
				int cut = Integer.parseInt(num.substring(i, i + 2));
				char c = (char) cut;
				result += c;
			}
			// 如果号码为奇数，即最后一位为单独一位数据
			if (num.length() % 2 == 1) {
				int cut = Integer.parseInt(num.substring(num.length() - 1));
				char c = (char) (cut + 101);
				result += c;
			}
		}
		return result;
	}

	/**
	 * Search is a case-sensitive substring match on tel_number or nickname against the trimmed
	 * text; empty text only hides the keyboard, and an empty list leaves the adapter untouched.
	 */
	private void onSearch() {
		EditText searchEditText = (EditText) findViewById(R.id.search);
		Editable searchEditable = searchEditText.getText();
		assert (searchEditable != null);
		String searchContent = searchEditable.toString().trim();
		if (TextUtils.isEmpty(searchContent)) {
			View view = getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

			}
		} else if (list.size() != 0) {
			List<ContentValues> tempList = new ArrayList<ContentValues>();
			for (ContentValues contentValues : list) {
				String phone = contentValues.getAsString("tel_number");
				String name = contentValues.getAsString("nickname");
				assert (phone != null);
				assert (name != null);
				if (phone.contains(searchContent)
						|| name.contains(searchContent))
					tempList.add(contentValues);
			}
			// 数据重置
			adapter.dataSource.clear();
			adapter.dataSource.addAll(tempList);
			adapter.updateAlphaIndexer();
			adapter.notifyDataSetChanged();
			// Clearing tempList leaves dataSource intact, because addAll put the row references
			// into dataSource itself.
			tempList.clear();

		}

	}

	/**
	 * 字符处理
	 * 
	 */
	private String getAlpha(String str) {
		// Section key for a contact: the upper-cased first trimmed character when it is an ASCII
		// letter, otherwise "#". Example: "zhang san" gives "Z", while null, a blank string or "张"
		// gives "#".
		String s;
		if (str == null) {
			s = "#";
		} else if (str.trim().length() == 0) {
			s = "#";
		} else {
			char c = str.trim().substring(0, 1).charAt(0);
			Pattern pattern = Pattern.compile("^[A-Za-z]+$");
			if (pattern.matcher(c + "").matches()) {
				s = (c + "").toUpperCase();
			} else {
				s = "#";
			}
		}
		return s;
	}

	/**
	 * 接口调用：发送添加家人请求
	 */
	private void addFamily(final String number) {
		// Posts the family request; a 202 reply shows success and also sends a chat message to
		// that number's address through XHelperService, carrying the sender's profile and a "bfd"
		// subject whose JSON holds temp_id set to the number.
		showProgress(R.string.is_commiting);
		HttpClientManager.postRequest(this, "addFamilyNew",
				new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity data) {
						closeProgress();
						switch (data.getResultCode()) {
						case 202:
							MessageDialog
									.show(InviteContactsActivity.this,
											getString(R.string.send_add_msg_success));
                            CustomApplication customApplication = (CustomApplication) getApplication();
                            UserEntity currentUser = customApplication.user;
                            final org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(
                                    MessagesHelper.getAddress(number),
                                    Message.Type.chat);
                            message.setBody("邀请你成为好友");

                            MessageUser user = new MessageUser();

                            user.uid = currentUser.uid;
                            user.face = currentUser.face;

                            user.name = currentUser.username;

                            MessageSubject subject = new MessageSubject();

                            subject.uid = currentUser.uid;

                            subject.nick = currentUser.nickname;
                            subject.face = currentUser.smallFace;

                            subject.type = "bfd";
                            JSONObject json = new JSONObject();
                            try {
                                // A JSONException is only printed; the message is still sent, with
                                // whatever the JSON object holds.
                                json.put("temp_id",number);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            subject.bfdJson = json;

                            XHelperService.xHelper
                                    .sendChatBySystem(message,subject,user);
							break;

						default:
							MessageDialog.show(InviteContactsActivity.this,
									data.getResultMsg());
							break;
						}
					}
				}, new String[] { "userId", userId, "num", number });

	}

	/**
	 * 接口调用：获取系统策略信息
	 */
	private void doSendMsg(final String number, final String nickname) {
		// 调用短信工具发送短信
		showProgress(R.string.data_loading);
		// Asks the server for the rule entity only to obtain regUrl, then opens the SMS composer
		// for this single number with the contact's nickname, the user's name and the link in the
		// body.
		HttpClientManager.postRequest(this, "newCountMoney",
				new HttpClientHandler(new YyzRuleEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						closeProgress();
						switch (message.getResultCode()) {
						case 200:
							List<Object> data = message.getData();
							if (data != null) {
								YyzRuleEntity result = (YyzRuleEntity) data
										.get(0);
								result.getMyProfit();
								result.getParentProfit();
								String regUrl = result.getRegUrl();
								// The smsto: scheme with ACTION_SENDTO opens an SMS app with the
								// recipient filled in; the user still has to send it.
								Uri uri = Uri.parse("smsto:" + number);
								Intent it = new Intent(Intent.ACTION_SENDTO,
										uri);
								it.putExtra(
										"sms_body",
										nickname
												+ ",您好，您的好友"
												+ name
												+ "正在邀请您加入【家家帮】"
												+ ",点击"
												+ " "
												+ regUrl
												+ "."
												+ "新用户注册成功加入家家帮即送10帮币，邀请亲友再送帮币，邀请越多亲友，赚取更多帮币。");
								startActivity(it);
							}
							break;
						default:
							MessageDialog.show(InviteContactsActivity.this,
									message.getResultMsg());
							break;
						}
					}
				}, new String[] { "userId", userId });
	}

	/**
	 * Precondition: contentValuesList is non-empty, since lastIndexOf(";") returns -1 otherwise
	 * and substring would throw. Example: "13800000000" and "13900000000" become
	 * "13800000000;13900000000".
	 */
	private void doSendToSMS() {
		// 调用短信工具发送短信
		StringBuilder numbersBuff = new StringBuilder();
		for (ContentValues cv : contentValuesList) {
			String tel = cv.getAsString("tel_number");
			numbersBuff.append(tel).append(";");
		}
		final String nums = numbersBuff.toString().substring(0,
				numbersBuff.lastIndexOf(";"));
		showProgress(R.string.data_loading);
		HttpClientManager.postRequest(this, "newCountMoney",
				new HttpClientHandler(new YyzRuleEntity()) {
					@Override
					protected void handleMessage(
							HttpHandlerMessageBaseEntity message) {
						closeProgress();
						switch (message.getResultCode()) {
						case 200:
							List<Object> data = message.getData();
							if (data != null) {
								YyzRuleEntity result = (YyzRuleEntity) data
										.get(0);
								result.getMyProfit();
								result.getParentProfit();
								String regUrl = result.getRegUrl();
								// Several recipients go into one smsto: URI separated by ";", so
								// the body greets no single nickname.
								Uri uri = Uri.parse("smsto:" + nums);
								Intent it = new Intent(Intent.ACTION_SENDTO,
										uri);
								it.putExtra(
										"sms_body",
										"您好，您的好友" + name + "正在邀请您加入【家家帮】"
												+ ",点击" + " " + regUrl + "."
												+ "新用户注册成功加入家家帮即送10帮币，邀请亲友再送帮币，邀请越多亲友，赚取更多帮币。");
								startActivity(it);
							}
							break;
						default:
							MessageDialog.show(InviteContactsActivity.this,
									message.getResultMsg());
							break;
						}
					}
				}, new String[] { "userId", userId });
	}

	/**
	 * 联系人列表适配器
	 * 
	 * 
	 */
	class ContactAdapter extends DataAdapter<ContentValues> {
		private LayoutInflater inflater;
		public HashMap<String, Integer> alphaIndexer;

		ContactAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			this.alphaIndexer = new HashMap<String, Integer>();
			updateAlphaIndexer();
		}

		/**
		 * Maps each sort key to the index of the first row of its run and lists the keys in run
		 * order for the letter bar. Example: keys [*,*,A,B,B] give {*:0, A:2, B:3} and letters
		 * [*,A,B].
		 */
		public void updateAlphaIndexer() {
			alphaIndexer.clear();
			letterListView.letters.clear();
			for (int i = 0; i < dataSource.size(); i++) {
				String currentStr = dataSource.get(i).getAsString("sort_key");
				// Row 0 is compared with " ", which matches no key ("*", "#" or a letter), so the
				// first row always opens a section.
				String previewStr = " ";
				if (i - 1 >= 0) {
					previewStr = dataSource.get(i - 1).getAsString("sort_key");
				} else {
					previewStr = " ";
				}
				assert (previewStr != null);
				if (!previewStr.equals(currentStr)) {
					alphaIndexer.put(currentStr, i);
					letterListView.letters.add(currentStr);
				}
			}
			letterListView.invalidate();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup viewGroup) {
			final ViewHolder holder;
			// Inflates a row once and caches its views in a ViewHolder stored as the row's tag;
			// reused rows fetch the holder back from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.contacts_list_item,
						null);
				holder = new ViewHolder();
				assert (convertView != null);
				holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.number = (TextView) convertView
						.findViewById(R.id.number);
				holder.dotted_line = (ImageView) convertView
						.findViewById(R.id.dotted_line);
				holder.inviteOrAddBtn = (Button) convertView
						.findViewById(R.id.inviteBtn);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkBox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ContentValues cv = dataSource.get(position);
			holder.name.setText(cv.getAsString("nickname"));
			holder.number.setText(cv.getAsString("tel_number"));
			String currentStr = cv.getAsString("sort_key");

			String previewStr;
			if (position - 1 >= 0) {
				previewStr = dataSource.get(position - 1).getAsString(
						"sort_key");
			} else {
				previewStr = " ";
			}

			String nextStr;
			if (position + 1 <= dataSource.size() - 1) {
				nextStr = dataSource.get(position + 1).getAsString("sort_key");
			} else {
				nextStr = "";
			}

			assert (previewStr != null);
			// The section header shows only on the first row of a run of equal sort keys.
			if (!previewStr.equals(currentStr)) {
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(currentStr);
			} else {
				holder.alpha.setVisibility(View.GONE);
			}

			assert (currentStr != null);

			// The dotted separator shows only when the next row has the same key, so it is hidden
			// on the last row of a section and on the list's last row.
			if (!currentStr.equals(nextStr)) {
				holder.dotted_line.setVisibility(View.GONE);
			} else {
				holder.dotted_line.setVisibility(View.VISIBLE);
			}
			// In album mode the checkbox mirrors item_is_selected; the clicks themselves are
			// handled by the list item click listener set in doContactsCheck.
			if (bInvitedJoinAlbums) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.inviteOrAddBtn.setVisibility(View.GONE);
				String bSelectedStr = cv.getAsString("item_is_selected");
				if (bSelectedStr != null) {
					if (bSelectedStr.equals("N")) {
						holder.checkBox.setChecked(false);
					} else {
						holder.checkBox.setChecked(true);
					}
				}
			} else {
				holder.checkBox.setVisibility(View.GONE);
				holder.inviteOrAddBtn.setVisibility(View.VISIBLE);
				String rel = cv.getAsString("relative_state");
				// Rows marked as relatives get an add button; every bind installs a new listener,
				// so a reused row never keeps the previous contact's number.
				if (!TextUtils.isEmpty(rel)) {
					holder.inviteOrAddBtn.setText(R.string.add);
					holder.inviteOrAddBtn
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									addFamily(cv.getAsString("tel_number"));
								}
							});
				} else {
					if (shareFriend != null) {
						holder.inviteOrAddBtn.setVisibility(View.GONE);
						holder.checkBox.setVisibility(View.VISIBLE);
						// 复用的行先解除旧监听，再按当前联系人是否已选中恢复勾选状态
						holder.checkBox.setOnCheckedChangeListener(null);
						// Reads the ticked state from contentValuesList, which compares
						// ContentValues by their contents.
						holder.checkBox.setChecked(contentValuesList.contains(cv));
						holder.checkBox
								.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

									@Override
									public void onCheckedChanged(
											CompoundButton arg0, boolean arg1) {
										// Ticking appends the row to the send list and unticking
										// removes it, so the SMS order follows tick order.
										if (arg1) {
											contentValuesList.add(cv);
										} else {
											contentValuesList.remove(cv);
										}

									}
								});

					} else {
						// Default mode: the button sends a personal SMS invitation through
						// doSendMsg with this row's number and nickname.
						holder.inviteOrAddBtn
								.setText(R.string.invite_friend);
						holder.inviteOrAddBtn
								.setCompoundDrawablesWithIntrinsicBounds(null,
										null, null, null);
						holder.inviteOrAddBtn
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										doSendMsg(cv.getAsString("tel_number"),
												cv.getAsString("nickname"));
									}
								});
					}
				}
			}
			return convertView;
		}

		/**
		 * Caches the views of one row so getView does not look them up again for reused rows.
		 */
		public class ViewHolder {
			TextView alpha;
			Button inviteOrAddBtn;
			CheckBox checkBox;
			ImageView dotted_line;
			TextView name;
			TextView number;
		}
	}

	/**
	 * ListView滚动
	 * 
	 * 
	 */
	private class LetterListViewListener implements
			CustomLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// Jumps to the first row of the touched key; keys with no entry in alphaIndexer are
			// ignored.
			if (adapter != null && adapter.alphaIndexer.get(s) != null) {
				int position = adapter.alphaIndexer.get(s);
				listview.setSelection(position);
			}
		}

	}

	/**
	 * 得到手机通讯录联系人信息
	 * 
	 * 
	 */
	private class MyAsyncQueryHandler extends AsyncQueryHandler {

		public MyAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Strips spaces from each name and number, removes a leading +86, derives the section
			// key with getAlpha and starts every row unselected. Example: "+86 138 0000 0000"
			// becomes "13800000000".
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// 临时list，存放首字母不是英文字母的联系人，最后追加到末尾
				List<ContentValues> tempList = new ArrayList<ContentValues>();
				for (int i = 0; i < cursor.getCount(); i++) {
					ContentValues cv = new ContentValues();
					cursor.moveToPosition(i);
					String name = cursor.getString(1);
					assert (name != null);
					name = name.replace(" ", "");
					// 电话号码
					String number = cursor.getString(2);
					assert (number != null);
					number = number.replace(" ", "");
					// 得到拼音首字母
					String sortKey = cursor.getString(3);
					String myParticle = getAlpha(sortKey);
					// 去掉号码中的+86
					if (number.startsWith("+86")) {
						cv.put("nickname", name);
						cv.put("tel_number", number.substring(3));
						cv.put("sort_key", myParticle);
					} else {
						cv.put("nickname", name);
						cv.put("tel_number", number);
						cv.put("sort_key", myParticle);
					}
					cv.put("item_is_selected", "N");
					// Letter-keyed rows are added in query order, and "#" rows are held back and
					// appended afterwards, so the "#" section comes last.
					if (myParticle.equals("#"))
						tempList.add(cv);
					else
						list.add(cv);
				}
				cursor.close();
				if (tempList.size() > 0) {
					list.addAll(tempList);
					tempList.clear();
				}

				// The server check runs only after the whole list is built, because it sends every
				// number in list.
				onContactsCheck();
			} else {
				// A null or empty result is treated as missing contact permission: the dialog
				// opens this app's system settings page and closes the screen.
				if (cursor != null)
					cursor.close();
				closeProgress();
				new AlertDialog.Builder(InviteContactsActivity.this)
						.setTitle("提示")
						.setMessage("请在家家帮的权限管理中授予允许读取联系人权限，然后关闭家家帮重新进入应用")
						.setNegativeButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Uri packageURI = Uri
												.parse("package:com.zalvavan.jiajiabang");
										Intent intent = new Intent(
												"android.settings.APPLICATION_DETAILS_SETTINGS",
												packageURI);
										startActivity(intent);
										finish();

									}
								}).show();
			}
		}
	}

}
