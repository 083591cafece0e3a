/*
 * Hosts a server H5 page in a WebView and bridges its JavaScript calls to native screens. onCreate
 * reads the logged-in user and the intent extras. initTitleView picks the title bar's right button
 * from the "flag" extra, and init appends userId to the URL, registers JavaScriptObject as
 * "myJsAndroid" and loads the page. Most bridge methods run on the WebView's JavaScript thread and
 * post a Message with a numeric code to handler. handler runs on the main thread and starts native
 * activities, opens a nested WebViewActivity through getIntent(TitleUrlEntity), or finishes.
 * onRestart calls init again, so the page reloads whenever the user returns to it.
 */
package com.zalvavan.jiajiabang.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.actz.ActzDetailActivity;
import com.zalvavan.jiajiabang.archive.PersonalProfileActivity;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.invite.ApplyecoActivity;
import com.zalvavan.jiajiabang.invite.InviteNavigationActivity;
import com.zalvavan.jiajiabang.invite.InviteyyzActivity;
import com.zalvavan.jiajiabang.login.LoginActivity;
import com.zalvavan.jiajiabang.messages.MessageGroup;
import com.zalvavan.jiajiabang.messages.MessageSubject;
import com.zalvavan.jiajiabang.messages.MessagesHelper;
import com.zalvavan.jiajiabang.models.TitleUrlEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.setting.PersonSettingActivity;
import com.zalvavan.jiajiabang.utils.CloseMe;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.ExitAppUtil;
import com.zalvavan.jiajiabang.utils.SLog;
import com.zalvavan.jiajiabang.utils.ShareUtil;
import com.zalvavan.jiajiabang.views.CustomProgress;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.TitleBarView;
import com.zbar.lib.CaptureActivity;

import java.util.HashMap;
import java.util.Timer;

/**
 * Needed because init turns JavaScript on for the WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends Activity {

	/**
	 * Set only by initDialog; handler code 1 and closeDialog dismiss it when present.
	 */
	Dialog dialog;
	private String tag = "webview";
	private WebView webView;
	private TitleBarView mTitleBarView;
	/**
	 * Holds the intent URL after userId has been appended; init also passes it to cookie sync and
	 * loading.
	 */
	private String url;
	/**
	 * Taken from the application's user in onCreate; an empty value sends several paths through
	 * ExitAppUtil.touristLogin first.
	 */
	private String userId;
	/**
	 * Intent extra that selects the right title button. The values "312" and "313" also make the
	 * back button close the page and are copied onto entities by the two-argument
	 * openWebViewJsStopLoading.
	 */
	private String flag;
	/**
	 * Shown in the title bar and copied into the entities built by jsStartPersonDeatilActivity and
	 * jsStartApplyecoActivity.
	 */
	private String title;
	/**
	 * Read from CustomApplication in onCreate; code 1001 uses its nickname and subject data for
	 * the red-packet message.
	 */
	private UserEntity user;
	/** 进度对话框 **/
	private CustomProgress mCustomProgress;
	/**
	 * Cancelled on handler code 500 and in onDestroy.
	 */
	Timer timer = new Timer();
	/**
	 * Created during construction on the main thread with no Looper argument, so it is bound to
	 * the main looper. This is why the bridge methods, which run off the UI thread, post here
	 * instead of touching views or starting activities themselves.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 0:
				// mTitleBarView is non-null only after findView, so messages arriving before setup
				// are dropped.
				if (mTitleBarView != null) {
					TitleUrlEntity titleUrl = null;
					if (msg.obj != null) {
						titleUrl = (TitleUrlEntity) msg.obj;
					}
					getIntent(titleUrl);
				}
				break;
			case 1:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			case 2:

				// showProgress checks isFinishing as well, so a progress window is never attached
				// to a closing activity.
				if (!isFinishing())
					showProgress(R.string.loading);

				break;
			case 3:// 分享邀请好友
				Intent intent = new Intent(WebViewActivity.this, InviteyyzActivity.class);
				startActivity(intent);
				break;
			case 30005:
				// 重新登陆
				ExitAppUtil.exitApp(getApplication(), 2);
				break;
			case 100:

				if (mTitleBarView != null) {
					TitleUrlEntity titleUrl = null;
					if (msg.obj != null) {
						titleUrl = (TitleUrlEntity) msg.obj;
					}
					// Depends on msg.obj being set, which openWebViewJsStopLoading does for every
					// message it posts.
					String url = titleUrl.getUrl();
					if (url.contains("/page/activity/hdinfo.html")) {
						// Reads the first query value. For example,
						// "/page/activity/hdinfo.html?id=12&x=1" splits on "&" to
						// "/page/activity/hdinfo.html?id=12", then on "=" to index 1, which is
						// "12".
						String actId = url.split("\\&")[0].split("\\=")[1];
						Intent intent1 = new Intent(WebViewActivity.this, ActzDetailActivity.class);
						intent1.putExtra("activityId", actId);
						startActivity(intent1);
					} else {
						getIntent(titleUrl);
					}
				}
				break;
			case 101:

				if (mTitleBarView != null) {
					TitleUrlEntity titleUrl = null;
					if (msg.obj != null) {
						titleUrl = (TitleUrlEntity) msg.obj;
					}

					// touristLogin is called here, but ApplyecoActivity is started afterwards in
					// either case, with the current userId.
					if (TextUtils.isEmpty(userId)) {
						ExitAppUtil.touristLogin(WebViewActivity.this);
					}
					Intent intent1 = new Intent(WebViewActivity.this, ApplyecoActivity.class);
					intent1.putExtra("userId", userId);
					startActivity(intent1);
				}
				break;
			case 1040:// 推荐赚

				if (mTitleBarView != null) {
					TitleUrlEntity titleUrl = null;
					if (msg.obj != null) {
						titleUrl = (TitleUrlEntity) msg.obj;
					}
					// Same path as code 0: a nested WebViewActivity, not getIntentByTuijian.
					getIntent(titleUrl);
				}
				break;
			// 推荐赚跳转
			case 1041:

				// The goods id string that openOrderInfoViewJsStopLoading put into obj.
				String goodsId = (String) msg.obj;
				Intent intent1 = new Intent(WebViewActivity.this, BngOrderActivity.class);
				intent1.putExtra("goodsId", goodsId);
				startActivity(intent1);
				break;

			case 102:

				if (mTitleBarView != null) {
					TitleUrlEntity titleUrl = null;
					if (msg.obj != null) {
						titleUrl = (TitleUrlEntity) msg.obj;
					}
					// Posted both by the three-argument openWebViewJsStopLoading and by
					// jsStartPersonDeatilActivity.
					Intent intent2 = new Intent(WebViewActivity.this, PersonalProfileActivity.class);
					startActivity(intent2);
				}
				break;

			case 103:

				if (mTitleBarView != null) {
					TitleUrlEntity titleUrl = null;
					if (msg.obj != null) {
						titleUrl = (TitleUrlEntity) msg.obj;
					}
					// Home tab "4" is opened and this page is finished, so it leaves the back
					// stack. openWebHomeViewJsStopLoading sets Constants.centerType before posting
					// this code.
					Intent intent3 = new Intent();
					intent3.putExtra("index", "4");
					intent3.setClass(WebViewActivity.this, HomeActivity.class);
					startActivity(intent3);
					finish();
				}
				break;
			// 邻间好友
			case 104:
				// Posted by openPersonFriendsStopLoading and openWebViewJsStopRedPackLoading; this
				// case does not read msg.obj.
				Intent intent4 = new Intent();
				intent4.setClass(WebViewActivity.this, InviteNavigationActivity.class);
				startActivity(intent4);
				break;
			// 系统扫描
			case 105:
				// The extra "come_from_community" is passed to the scanner screen as true.
				Intent intent5 = new Intent(WebViewActivity.this, CaptureActivity.class);
				intent5.putExtra("come_from_community", true);
				startActivity(intent5);
				break;
			case 1042:// 关闭窗口
				finish();
				break;
			case 101010:// 重新登录
				// The progress window is dismissed before finishing, so it is not left attached to
				// a window that is going away.
				closeProgress();
				Intent i = new Intent(WebViewActivity.this, LoginActivity.class);
				startActivity(i);
				finish();
				break;

			case 101011:// 群组不合法
				finish();
				break;

			case 500:
				closeProgress();
				timer.cancel();
				break;
			case 1001:
				// Keys "url" and "redContent" are written by JsBaohongbaoSuccess. The "name" and
				// "group" extras come from the intent that the "313" right button builds when it
				// opens the "312" page.
				HashMap<String, String> map = (HashMap<String, String>) msg.obj;
				String url3 = map.get("url");
				String redContent = map.get("redContent");

				String groupName = getIntent().getStringExtra("name");

				MessageGroup grouprest = (MessageGroup) getIntent().getSerializableExtra("group");

				MessageGroup group = new MessageGroup();
				group.nick = user.nickname;
				group.content = redContent;
				group.name = grouprest.name;
				group.face = grouprest.face;
				group.roomNick = grouprest.roomNick;

				// A Smack group-chat packet addressed to the room derived from the group name.
				org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(
						MessagesHelper.getGroupAddress(groupName),
						org.jivesoftware.smack.packet.Message.Type.groupchat);
				message.setBody(redContent);
				MessageSubject subject = MessageSubject.fromUserEntity(user);

				// Subject type "red" marks the packet as a red packet; it carries the page's link
				// and the content behind a fixed announcement prefix.
				subject.type = "red";
				subject.groupNick = group.roomNick;
				subject.setUrlLink(url3);
				subject.setRedContent("我在群里发了一个红包，大家快来抢吧！祝：" + redContent);
				XHelperService.xHelper.sendGroupRedPacket(message, subject, group);
				// The page closes once the packet is handed to XHelperService.
				finish();
				break;

			case 1002:
				// Posted from onReceivedError, so a failed load is replaced by the error page
				// bundled in the app's assets.
				webView.loadUrl("file:///android_asset/error/error.html");
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * WebView 和H5 本地交互接口
	 */
	public class JavaScriptObject {

		/**
		 * Used only as the context for toasts.
		 */
		Context mContxt = null;

		public JavaScriptObject(Context context) {
			mContxt = context;
		}

		/**
		 * Set by init through setmActivity; shareDetail uses it as the host for the share UI.
		 */
		public Activity mActivity;

		@JavascriptInterface
		public void toLogin() {
			// Code 1 dismisses the loading dialog.
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
			Toast.makeText(mContxt, "调用toLogin:", Toast.LENGTH_SHORT).show();
		}

		/**
		 * 不合法的用户
		 */
		@JavascriptInterface
		public void illegalUser() {
			Message message = new Message();
			message.what = 101010;
			handler.sendMessage(message);
			Toast.makeText(mContxt, "不合法用户", Toast.LENGTH_SHORT).show();
		}

		/**
		 * 不合法的群组
		 */
		@JavascriptInterface
		public void illegalGroupName() {
			Message message = new Message();
			message.what = 101011;
			handler.sendMessage(message);
			Toast.makeText(mContxt, "不合法群", Toast.LENGTH_SHORT).show();
		}

		/**
		 * H5页面加载结束AND调用跳转到原生页面
		 * 
		 * @param title
		 *            Activity的title位置
		 * @param url
		 *            H5页面的连接地址
		 */
		@JavascriptInterface
		public void funJsFromAndroid(String title, String url) {
			// Code 0 opens the given URL in a nested WebViewActivity with this title.
			TitleUrlEntity titleUrl = new TitleUrlEntity();
			titleUrl.setUrl(url);
			titleUrl.setTitle(title);
			Message message = new Message();
			message.what = 0;
			message.obj = titleUrl;
			handler.sendMessage(message);

		}

		/**
		 * H5页面开始加载的事件
		 */
		@JavascriptInterface
		public void jsStartLoading() {
			Message message = new Message();
			message.what = 2;
			handler.sendMessage(message);
		}

		/**
		 * H5页面加载结束AND调用跳转到原生页面
		 * 
		 * @param title
		 *            Activity的title位置
		 * @param url
		 *            H5页面的连接地址
		 */
		@JavascriptInterface
		public void openWebViewJsStopLoading(String title, String url) {
			TitleUrlEntity titleUrl = new TitleUrlEntity();
			titleUrl.setUrl(url);
			titleUrl.setTitle(title);
			// Only the page flags "313" and "312" are carried over. Other flags leave the entity
			// without one, so getIntent adds no "flag" extra.
			if (flag != null && flag.equals("313")) {
				titleUrl.setFlag("313");
			}
			if (flag != null && flag.equals("312")) {
				titleUrl.setFlag("312");
			}
			Message message = new Message();
			message.what = 100;
			message.obj = titleUrl;
			handler.sendMessage(message);

		}

		/**
		 * 推荐赚
		 */
		@JavascriptInterface
		public void openTuiJianViewJsStopLoading(String title, String url) {
			// The tourist login is triggered, but the message is posted whether or not userId is
			// empty.
			if (TextUtils.isEmpty(userId)) {
				ExitAppUtil.touristLogin(WebViewActivity.this);
			}

			TitleUrlEntity titleUrl = new TitleUrlEntity();
			titleUrl.setUrl(url);
			titleUrl.setTitle(title);
			Message message = new Message();
			message.what = 1040;
			message.obj = titleUrl;
			handler.sendMessage(message);

		}

		/**
		 * 关闭当前页面
		 */
		@JavascriptInterface
		public void closeActivityJs() {

			// Routed through handler so that finish runs on the main thread.
			Message message = new Message();
			message.what = 1042;
			handler.sendMessage(message);

		}

		/**
		 * 推荐赚跳转页面
		 */
		@JavascriptInterface
		public void openOrderInfoViewJsStopLoading(String goodId) {
			Message message = new Message();
			message.what = 1041;
			message.obj = goodId;
			handler.sendMessage(message);

		}

		/**
		 * 系统扫描
		 */
		@JavascriptInterface
		public void openWebViewJsSysLoading() {
			Message message = new Message();
			message.what = 105;
			handler.sendMessage(message);
		}

		/**
		 * 人脉邻人好友
		 */
		@JavascriptInterface
		public void openPersonFriendsStopLoading() {
			Message message = new Message();
			message.what = 104;
			handler.sendMessage(message);
		}

		/**
		 * 重新登陆
		 */
		@JavascriptInterface
		public void relogin() {
			Message message = new Message();
			message.what = 30005;
			handler.sendMessage(message);
		}

		/**
		 * H5页面加载结束AND调用跳转到原生页面
		 * 
		 * @param title
		 *            Activity的title位置
		 * @param url
		 *            H5页面的连接地址
		 */
		@JavascriptInterface
		public void openWebViewJsStopRedPackLoading(String title, String url) {
			TitleUrlEntity titleUrl = new TitleUrlEntity();
			titleUrl.setUrl(url);
			titleUrl.setTitle(title);
			Message message = new Message();
			// Takes a title and URL, but posts code 104, which opens the friends screen without
			// reading them.
			message.what = 104;
			message.obj = titleUrl;
			handler.sendMessage(message);
		}

		/**
		 * H5页面加载结束AND调用跳转到原生页面
		 * 
		 * @param title
		 *            Activity的title位置
		 * @param url
		 *            H5页面的连接地址
		 * @param flag
		 *            页面标识
		 */
		@JavascriptInterface
		public void openWebViewJsStopLoading(String title, String url, String flag) {
			// centerType is switched to Family before the profile screen opens.
			Constants.centerType = Constants.CenterType.Family;
			TitleUrlEntity titleUrl = new TitleUrlEntity();
			titleUrl.setUrl(url);
			titleUrl.setTitle(title);
			titleUrl.setFlag(flag);
			Message message = new Message();
			message.what = 102;
			message.obj = titleUrl;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void openWebHomeViewJsStopLoading(String flag) {
			// Integer.valueOf throws NumberFormatException for a non-numeric flag. Values other
			// than 1 to 3 leave centerType unchanged, and code 103 is posted in every case that
			// does not throw.
			switch (Integer.valueOf(flag)) {
			case 1:
				Constants.centerType = Constants.CenterType.Family;
				break;
			case 2:
				Constants.centerType = Constants.CenterType.Near;
				break;
			case 3:
				Constants.centerType = Constants.CenterType.City;
				break;
			}
			TitleUrlEntity titleUrl = new TitleUrlEntity();
			titleUrl.setFlag(flag);

			Message message = new Message();
			message.what = 103;
			message.obj = titleUrl;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void jsStartPersonDeatilActivity() {

			TitleUrlEntity titleUrl = new TitleUrlEntity();
			titleUrl.setTitle(title);

			Message message = new Message();
			message.what = 102;
			message.obj = titleUrl;
			handler.sendMessage(message);

		}

		@JavascriptInterface
		public void jsStartApplyecoActivity() {

			TitleUrlEntity titleUrl = new TitleUrlEntity();
			titleUrl.setTitle(title);

			Message message = new Message();
			message.what = 101;
			message.obj = titleUrl;
			handler.sendMessage(message);

		}

		@JavascriptInterface
		public void JsStopLoading() {
			// Dismisses the progress window directly instead of posting to handler.
			closeProgress();
		}

		/**
		 * H5页面加载结束AND调用分享
		 * 
		 * @param title
		 *            分享标题
		 * @param desc
		 *            分享描述
		 * @param url
		 *            分享链接
		 * @param imageUrl
		 *            分享图片地址
		 */
		@JavascriptInterface
		public void shareDetail(String title, String desc, String url, String imageUrl) {
			SLog.i("title=========", title);
			SLog.i("desc=========", desc);
			SLog.i("url=========", url);
			SLog.i("imageUrl=========", imageUrl);
			if (TextUtils.isEmpty(userId)) {
				ExitAppUtil.touristLogin(WebViewActivity.this);
			}

			// The "isInvite" extra chooses between handler code 3, which opens InviteyyzActivity,
			// and the share sheet.
			boolean isInvite = getIntent().getBooleanExtra("isInvite", false);

			if (isInvite) {
				Message message = new Message();
				message.what = 3;
				handler.sendMessage(message);
			} else {
				ShareUtil.showShareUI(mActivity, title, url, imageUrl, desc, 1);
			}
		}

		@JavascriptInterface
		public void JsBaohongbaoSuccess(String url, String redContent) {

			// The URL and text travel to handler code 1001 in a map, because a Message has one obj
			// slot.
			closeProgress();

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("url", url);
			map.put("redContent", redContent);
			Message message = new Message();
			message.what = 1001;
			message.obj = map;
			handler.sendMessage(message);
		}

		public Activity getmActivity() {
			return mActivity;
		}

		public void setmActivity(Activity mActivity) {
			this.mActivity = mActivity;
		}

	}

	public void getIntent(TitleUrlEntity titleUrl) {

		Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
		String cerrUrl = titleUrl.getUrl().startsWith("http://") || titleUrl.getUrl().startsWith("https://") ? titleUrl.getUrl() : "http://203.0.113.9/ibsApp"
				+ titleUrl.getUrl();
		intent.putExtra("url", cerrUrl);
		intent.putExtra("title", titleUrl.getTitle());
		if (titleUrl.getFlag() != null && titleUrl.getFlag().length() > 0)
			intent.putExtra("flag", titleUrl.getFlag());
		startActivity(intent);
		if (titleUrl.getFlag() == "313") {
			finish();
		}
		if (titleUrl.getFlag() == "312") {
			finish();
		}

	}

	public void getIntentByTuijian(TitleUrlEntity titleUrl) {

		Intent intent = new Intent(WebViewActivity.this, fpWebViewActivity.class);
		String cerrUrl = titleUrl.getUrl().startsWith("http://") ? titleUrl.getUrl() : "http://203.0.113.9/ibsApp"
				+ titleUrl.getUrl();
		intent.putExtra("url", cerrUrl);
		intent.putExtra("title", titleUrl.getTitle());
		if (titleUrl.getFlag() != null && titleUrl.getFlag().length() > 0)
			intent.putExtra("flag", titleUrl.getFlag());
		startActivity(intent);

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview_m);
		CustomApplication customApplication = (CustomApplication) getApplication();
		// user and userId must be set before init, because init appends userId to the URL.
		user = customApplication.user;
		userId = user.uid;
		flag = getIntent().getStringExtra("flag");
		title = getIntent().getStringExtra("title");
		mCustomProgress = CustomProgress.createCustomProgress(this);
		// findView has to run before initTitleView and init, which both dereference the views.
		findView();
		initTitleView();
		init();

		CloseMe.add(this);
		Resources res = getResources();
		// Replaces the resources' configuration with defaults, including font scale 1.0, so the
		// system font size setting does not change this screen's text.
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void findView() {
		mTitleBarView = (TitleBarView) findViewById(R.id.title_bar);
		webView = (WebView) findViewById(R.id.webView);
	}

	@SuppressLint("ResourceAsColor")
	private void initTitleView() {

		mTitleBarView.setBtnLeft(R.drawable.selector_back2, 0);
		mTitleBarView.setCommonTitle(0, 0, 8, 8);
		mTitleBarView.setTitleTextColor(Color.parseColor("#f74a03"));
		mTitleBarView.setTitleBarBackground(R.drawable.top_bar_03);
		// Flags "312" and "313" close the activity outright. Otherwise the button steps back
		// through the WebView history and finishes only when there is none left.
		mTitleBarView.setBtnLeftOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (flag != null && flag.equals("312")) {
					WebViewActivity.this.finish();
				}
				if (flag != null && flag.equals("313")) {
					WebViewActivity.this.finish();
				}
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}

			}
		});

		// The flag extra selects one right-button mode. For any flag not listed, including null,
		// the title bar keeps the setup above.
		if (flag != null && flag.equals("1"))// 个人设置
		{

			mTitleBarView.setCommonTitle(0, 0, 8, 0);
			mTitleBarView.setBtnRight(R.drawable.selector_setting, 0);
			mTitleBarView.setBtnRightOnclickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent toIntent = new Intent(WebViewActivity.this, PersonSettingActivity.class);
					startActivity(toIntent);
				}
			});
		} else if (flag != null && flag.equals("313")) { // 发红包
			// Opens the red-packet page with the group name appended to the query, for example
			// "...?name=g1"; init later adds "&userId=". It forwards the name and group extras
			// with flag "312" for code 1001, then finishes.
			mTitleBarView.setCommonTitle(0, 0, 8, 0);
			mTitleBarView.setBtnRight(R.string.roomred);
			mTitleBarView.setBtnRightOnclickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					String qxhurl = "";
					qxhurl = "http://203.0.113.9/ibsApp/page/hongbao/hb_baohongbao.html?name=";

					String name = WebViewActivity.this.getIntent().getStringExtra("name");
					MessageGroup group = (MessageGroup) WebViewActivity.this.getIntent().getSerializableExtra("group");
					qxhurl += name;
					Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
					intent.putExtra("url", qxhurl);
					intent.putExtra("name", name);
					intent.putExtra("group", group);
					intent.putExtra("title", "发红包");
					intent.putExtra("flag", "312");
					startActivity(intent);
					finish();

					SLog.i("发红包", qxhurl.toString());
				}
			});
		} else if (flag != null && flag.equals("3")) // 确定按钮
		{
			// In the confirm mode, both the right button and the back button go to home tab "4"
			// instead of walking the WebView history.
			mTitleBarView.setCommonTitle(0, 0, 8, 0);
			mTitleBarView.setBtnRight(R.string.confirm);
			mTitleBarView.setBtnRightOnclickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent3 = new Intent();
					intent3.putExtra("index", "4");
					intent3.setClass(WebViewActivity.this, HomeActivity.class);
					startActivity(intent3);
					finish();
				}
			});
			mTitleBarView.setBtnLeftOnclickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent3 = new Intent();
					intent3.putExtra("index", "4");
					intent3.setClass(WebViewActivity.this, HomeActivity.class);
					startActivity(intent3);
					finish();
				}
			});
		} else if (flag != null && flag.equals("4")) // 推荐排行榜
		{
			mTitleBarView.setCommonTitle(0, 0, 8, 0);
			mTitleBarView.setBtnRight(R.string.pai);
			mTitleBarView.setBtnRightOnclickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String qxhurl = "";
					qxhurl = "http://203.0.113.9/ibsApp/page/tjz/phb.html";
					// No flag extra is passed, so the ranking page opens with the default title
					// bar.
					Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
					intent.putExtra("url", qxhurl);
					intent.putExtra("title", "推荐赚排行榜");
					startActivity(intent);
					SLog.i("推荐赚排行榜", qxhurl.toString());
				}
			});
		} else if (flag != null && flag.equals("5")) {
			// 不显示右侧按钮
		} else if (flag != null && flag.equals("6")) // 分享
		{
			mTitleBarView.setCommonTitle(0, 0, 8, 0);
			mTitleBarView.setBtnRight(R.drawable.selector_sharebtn, 0);
			mTitleBarView.setBtnRightOnclickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Runs the page's own shareTo function through a javascript: URL.
					webView.loadUrl("javascript:shareTo()");
				}
			});
		} else if (flag != null && flag.equals("7")) // 我的客户
		{
			mTitleBarView.setCommonTitle(0, 0, 8, 0);
			mTitleBarView.setBtnRight(R.string.my_customer);
			mTitleBarView.setBtnRightOnclickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (TextUtils.isEmpty(userId)) {
						ExitAppUtil.touristLogin(WebViewActivity.this);
					}

					// The customer list opens in fpWebViewActivity with userId in its query, even
					// when the tourist login above was triggered.
					Intent intent = new Intent(WebViewActivity.this, fpWebViewActivity.class);
					intent.putExtra("url", "http://203.0.113.9/ibsApp/page/tjz/tjzwdkh.html?userId=" + userId);
					intent.putExtra("title", "我的客户");
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * 初始化弹出框
	 */

	public void initDialog() {

		dialog = new Dialog(this, R.style.dialogstyle);
		dialog.setContentView(R.layout.loading_dialog_layout);
		TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialogMessage);
		dialogMessage.setText(R.string.dialog_text);
		dialog.show();
	}

	/**
	 * 关闭弹出框
	 */

	public void closeDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * 初始化WEBVIEW
	 */
	private void init() {
		// The URL is re-read from the intent on every call, so repeated init calls from onRestart
		// do not append userId twice. With userId 42: "a.html" becomes "a.html?userId=42",
		// "a.html?x=1" becomes "a.html?x=1&userId=42", and a URL that contains "?" and already
		// contains "userId" is kept as is.
		url = getIntent().getStringExtra("url");

		if (url.indexOf("?") == -1) {
			url += "?userId=" + userId;
		} else if (url.indexOf("userId") != -1) {
			url = url;
		} else
			url += "&userId=" + userId;

		mTitleBarView.setTitleText(title);

		webView.getSettings().setPluginState(WebSettings.PluginState.ON); // 支持插件

		webView.getSettings().setDefaultTextEncodingName("utf-8");

		// Pages reach the bridge as window.myJsAndroid; the activity reference gives shareDetail a
		// host for the share UI.
		JavaScriptObject jsObject = new JavaScriptObject(this);
		jsObject.setmActivity(this);
		webView.addJavascriptInterface(jsObject, "myJsAndroid");
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// One directory under the app's files dir serves both the database path and the app-cache
		// path.
		String cacheDirPath = getFilesDir().getAbsolutePath() + Constants.CACHE_WEBVIEW;
		Log.i(cacheDirPath, "cacheDirPath=" + cacheDirPath);
		webView.getSettings().setDatabasePath(cacheDirPath);
		webView.getSettings().setAppCachePath(cacheDirPath);
		webView.getSettings().setAppCacheEnabled(true);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				// Code 1002 swaps in the bundled error page on the main thread; the dialog is
				// skipped while finishing.
				Message message = new Message();
				message.what = 1002;
				handler.sendMessage(message);

				closeProgress();
				if (!isFinishing())
					MessageDialog.show(WebViewActivity.this, "网络连接失败 ,请连接网络。");
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				// Form resubmission always goes ahead without prompting the user.
				resend.sendToTarget();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL containing "tel:" goes to the dialer. Other URLs that
				// Constants.isServerUrl rejects open in an external browser, and server URLs load
				// here with the progress window. Returning true means the WebView never handles
				// the navigation itself.
				if (url.indexOf("tel:") < 0) {
					if (!Constants.isServerUrl(url)) {
						Constants.openInBrowser(WebViewActivity.this, url);
					} else if (!isFinishing()) {
						showProgress(R.string.loading);
						view.loadUrl(url);
						SLog.e(tag, url.toString());
					}
				} else {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Pairs with onPageStarted, so each load shows, then hides, the progress window.
				closeProgress();
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showProgress(R.string.loading);
				super.onPageStarted(view, url, favicon);
			}

		});
		// Cookies for the URL are synced before loading, so the page request carries the session.
		HttpClientManager.synCookies(this, url);
		webView.loadUrl(Constants.server(url));
		SLog.i(tag, url.toString());
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean ifRet = false;
		// Back first walks the WebView history; only with no history left does the default
		// handling close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			ifRet = true;
		} else {
			ifRet = super.onKeyDown(keyCode, event);
		}
		return ifRet;
	}

	@Override
	protected void onDestroy() {
		// The progress window is dismissed so it does not outlive the activity. Nulling it turns
		// later showProgress and closeProgress calls into no-ops.
		if (null != mCustomProgress) {
			if (mCustomProgress.isShowing()) // 进度窗是否正在显示
			{
				mCustomProgress.dismiss();
			}
			mCustomProgress = null;
		}
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * 显示进度窗
	 */
	private void showProgress(final int resId) {
		// The progress window is reused for every load; it is not shown once the activity is
		// finishing or destroyed.
		String actionLoginAccountString = getString(resId);
		if (null != mCustomProgress && !isFinishing()) {
			mCustomProgress.setMessage(actionLoginAccountString);
			mCustomProgress.show();
		}
	}

	/**
	 * 关闭进度窗
	 */
	private void closeProgress() {
		if (null != mCustomProgress) {
			mCustomProgress.dismiss();
		}
	}

	/**
	 * 切换页面重新加载
	 */
	@Override
	protected void onRestart() {
		// Rebuilds the WebView setup and reloads the page each time the user comes back to this
		// screen, registering a fresh bridge object each time.
		super.onRestart();
		init();

	}
}
