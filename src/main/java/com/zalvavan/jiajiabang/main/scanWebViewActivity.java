/*
 * Shows a server web page in a WebView and lets that page drive the app through a JavaScript
 * bridge. onCreate reads the current user from the application object, finds the views, sets up
 * the title bar from the "flag" extra, and then init loads the "url" extra, but only when the
 * "token" extra equals the user's token. Calls from page script land in JavaScriptObject, which
 * packs their arguments into a Message for handler. handler then opens other screens, sends a
 * group red-packet message or shows the error page. One CustomProgress at a time is shared by the
 * page callbacks, the bridge and handler.
 */
package com.zalvavan.jiajiabang.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.zalvavan.jiajiabang.archive.PersonalProfileActivity;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.invite.ApplyecoActivity;
import com.zalvavan.jiajiabang.invite.InviteNavigationActivity;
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
 * Suppressed because init turns JavaScript on for the WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class scanWebViewActivity extends Activity {
	private TitleBarView mTitleBarView;
	private WebView webView;// 显示网页组件
	private String tag = "webview";
	/**
	 * Both are taken from the intent in init and onCreate; token must match user.token before any
	 * page loads.
	 */
	private String token, userId;
	private String url, title;
	/**
	 * Read from the application object in onCreate; its token is passed to every new instance of
	 * this activity that this class starts.
	 */
	UserEntity user;
	/**
	 * Created by initDialog and dismissed by closeDialog and by handler case 1.
	 */
	Dialog dialog;

	public void getIntent(TitleUrlEntity titleUrl) {
		Intent intent = new Intent(this, scanWebViewActivity.class);
		String cerrUrl;
		if (titleUrl.getUrl().startsWith("http://") || titleUrl.getUrl().startsWith("https://"))
			cerrUrl = titleUrl.getUrl();
		else
			cerrUrl = "http://203.0.113.9/ibsApp" + titleUrl.getUrl();

		intent.putExtra("url", cerrUrl);
		intent.putExtra("title", titleUrl.getTitle());
		intent.putExtra("token", user.token);
		if (titleUrl.getFlag() != null && titleUrl.getFlag().length() > 0) {
			intent.putExtra("flag", titleUrl.getFlag());
		}
		startActivity(intent);
	}

	/**
	 * Same URL rule as getIntent, but it opens fpWebViewActivity and passes no token.
	 */
	public void getIntentByTuijian(TitleUrlEntity titleUrl) {
		Intent intent = new Intent(this, fpWebViewActivity.class);
		String cerrUrl;
		if (titleUrl.getUrl().startsWith("http://") || titleUrl.getUrl().startsWith("https://"))
			cerrUrl = titleUrl.getUrl();
		else
			cerrUrl = "http://203.0.113.9/ibsApp" + titleUrl.getUrl();

		intent.putExtra("url", cerrUrl);
		intent.putExtra("title", titleUrl.getTitle());
		if (titleUrl.getFlag() != null && titleUrl.getFlag().length() > 0) {
			intent.putExtra("flag", titleUrl.getFlag());
		}
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview_m);
		CustomApplication customApplication = (CustomApplication) getApplication();
		user = customApplication.user;
		userId = user.uid;
		// A user with no uid gets the tourist login, and set-up below still runs.
		if (TextUtils.isEmpty(userId)) {
			ExitAppUtil.touristLogin(this);
		}

		// findView must come first, because initTitleView and init use mTitleBarView and webView.
		findView();
		initTitleView();
		init();
		CloseMe.add(this);
	}

	private void findView() {
		mTitleBarView = (TitleBarView) findViewById(R.id.title_bar);
		webView = (WebView) findViewById(R.id.webView);
	}

	@SuppressLint("ResourceAsColor")
	private void initTitleView() {
		mTitleBarView.setBtnLeft(R.drawable.selector_back2, 0);
		mTitleBarView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE,
				View.GONE);
		final String flag = getIntent().getStringExtra("flag");
		// The default back button steps back through page history and finishes only when there is
		// none; flag "3" replaces this listener below.
		mTitleBarView.setBtnLeftOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else
					finish();
			}
		});
		// Flag "1": the right button opens the settings screen.
		if (flag != null && flag.equals("1")) {
			mTitleBarView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE,
					View.VISIBLE);
			mTitleBarView.setBtnRight(R.drawable.selector_setting, 0);
			mTitleBarView.setBtnRightOnclickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent toIntent = new Intent(scanWebViewActivity.this,
							PersonSettingActivity.class);
					startActivity(toIntent);
				}
			});

		} else if (flag != null && flag.equals("2")) {
			// Flag "2": the right button reopens this activity on the red-packet page for the
			// group in the "name" extra and finishes this one. name and token are passed on so
			// that handler case 1001 in the new instance can read the name and its init accepts
			// the token.
			mTitleBarView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE,
					View.VISIBLE);
			mTitleBarView.setBtnRight(R.string.roomred);
			mTitleBarView.setBtnRightOnclickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String name = getIntent().getStringExtra("name");
					String qxhurl = "http://203.0.113.9/ibsApp/page/hongbao/hb_baohongbao.html?name="
							+ name;
					Intent intent = new Intent(scanWebViewActivity.this,
							scanWebViewActivity.class);
					intent.putExtra("url", qxhurl);
					intent.putExtra("name", name);
					intent.putExtra("title", "发红包");
					intent.putExtra("token", user.token);
					scanWebViewActivity.this.startActivity(intent);
					finish();
					SLog.i("发红包", qxhurl.toString());
				}
			});

		} else if (flag != null && flag.equals("3")) {
			// Flag "3": both the right and the left buttons go to HomeActivity with index "4" and
			// finish, so back does not walk the page history.
			mTitleBarView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE,
					View.VISIBLE);
			mTitleBarView.setBtnRight(R.string.confirm);
			mTitleBarView.setBtnRightOnclickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("index", "4");
					intent.setClass(scanWebViewActivity.this, HomeActivity.class);
					startActivity(intent);
					finish();
				}
			});
			mTitleBarView.setBtnLeftOnclickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("index", "4");
					intent.setClass(scanWebViewActivity.this, HomeActivity.class);
					startActivity(intent);
					finish();
				}
			});

		} else if (flag != null && flag.equals("4")) {
			// Flag "4": the right button opens the ranking page on top; this activity stays open.
			mTitleBarView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE,
					View.VISIBLE);
			mTitleBarView.setBtnRight(R.string.pai);
			mTitleBarView.setBtnRightOnclickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					String qxhurl = "http://203.0.113.9/ibsApp/page/tjz/phb.html";
					Intent intent = new Intent(scanWebViewActivity.this,
							scanWebViewActivity.class);
					intent.putExtra("url", qxhurl);
					intent.putExtra("title", "推荐赚排行榜");
					intent.putExtra("token", user.token);
					scanWebViewActivity.this.startActivity(intent);
					SLog.i("推荐赚排行榜", qxhurl.toString());
				}
			});

		}
	}

	/**
	 * Each call builds a new dialog and keeps only the latest in dialog, so only that one can
	 * later be dismissed.
	 */
	public void initDialog() {
		dialog = new Dialog(this, R.style.dialogstyle);
		dialog.setContentView(R.layout.loading_dialog_layout);
		TextView message = (TextView) dialog.findViewById(R.id.dialogMessage);
		message.setText(R.string.dialog_text);
		dialog.show();
	}

	public void closeDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * If the token extra is missing or differs from user.token, no settings, bridge or client are
	 * set and no page loads. init is called from onCreate and again from onRestart, so a restart
	 * reapplies everything and reloads the intent's url, not the page the user navigated to.
	 */
	private void init() {
		token = getIntent().getStringExtra("token");
		if (token != null && token.equals(user.token)) {
			url = getIntent().getStringExtra("url");
			title = getIntent().getStringExtra("title");
			mTitleBarView.setTitleText(title);
			webView.getSettings().setPluginState(
					WebSettings.PluginState.ON);
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			webView.getSettings().setJavaScriptEnabled(true);

			// 注册一个接口 myJsAndroid 供JavaScript调用
			JavaScriptObject jsObject = new scanWebViewActivity.JavaScriptObject(
					this);
			jsObject.setmActivity(this);
			// Page script reaches JavaScriptObject as myJsAndroid; only its @JavascriptInterface
			// methods are callable.
			webView.addJavascriptInterface(jsObject, "myJsAndroid");
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setJavaScriptEnabled(true);

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// handler case 1002 replaces the content with the bundled error page; the
					// progress is closed and a network-failure dialog is shown.
					Message message = new Message();
					message.what = 1002;
					handler.sendMessage(message);
					closeProgress();
					MessageDialog.show(scanWebViewActivity.this,
							"网络连接失败 ,请连接网络。");
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					// Links off the server open in the external browser, and server links load in
					// this view with a progress message. Both branches return true, so the WebView
					// never loads the link itself and view.loadUrl does the loading.
					if (!Constants.isServerUrl(url)) {
						Constants.openInBrowser(scanWebViewActivity.this, url);
						return true;
					}
					showProgress(R.string.loading);
					view.loadUrl(url);
					SLog.e(tag, url.toString());
					return true;
				}
				// 页面加载后
				@Override
				public void onPageFinished(WebView view, String url) {
					// Pairs with onPageStarted. Because showProgress() does nothing when a
					// progress already exists, the message set in shouldOverrideUrlLoading stays
					// until this call.
					closeProgress();
					super.onPageFinished(view, url);
				}
				// 页面加载时
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					showProgress();
					super.onPageStarted(view, url, favicon);
				}

			});
			// Cookies are synced for the raw url before the first request; the address actually
			// loaded is Constants.server(url).
			HttpClientManager.synCookies(this, url);
			webView.loadUrl(Constants.server(url));// 载入网址
			SLog.i(tag, url.toString());
		}
	}

	// js 可以调用的android本地函数

	public class JavaScriptObject {

		/**
		 * Bridge methods run on a thread other than the UI thread, so most of them only post a
		 * Message to handler, whose what code picks the action in handleMessage.
		 */
		public Activity getmActivity() {
			return mActivity;
		}

		public void setmActivity(Activity mActivity) {
			this.mActivity = mActivity;
		}

		Context mContxt;
		/**
		 * Set by init right after construction; shareDetail passes it to ShareUtil.
		 */
		public Activity mActivity;

		public JavaScriptObject(Context context) {
			mContxt = context;
		}

		@JavascriptInterface
		public void JsStopLoading() {
			isLoading = true;
			closeProgress();
		}

		@JavascriptInterface
		public void JsBaohongbaoSuccess(String url, String redContent) {
			closeProgress();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("url", url);
			map.put("redContent", redContent);
			Message message = new Message();
			message.what = 1001;
			message.obj = map;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void toLogin() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
			Toast.makeText(mContxt, "调用toLogin:", Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void relogin() {
			Message message = new Message();
			message.what = 30005;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void jsStartLoading() {
			Message message = new Message();
			message.what = 2;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void funJsFromAndroid(String title, String url) {
			TitleUrlEntity titleUrl = new TitleUrlEntity();
			titleUrl.setUrl(url);
			titleUrl.setTitle(title);
			Message message = new Message();
			message.what = 0;
			message.obj = titleUrl;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void openWebViewJsStopLoading(String title, String url) {
			TitleUrlEntity titleUrl = new TitleUrlEntity();
			titleUrl.setUrl(url);
			titleUrl.setTitle(title);
			Message message = new Message();
			message.what = 100;
			message.obj = titleUrl;
			handler.sendMessage(message);
		}

		/**
		 * 推荐
		 * 
		 * @param title
		 * @param url
		 */
		@JavascriptInterface
		public void openTuiJianViewJsStopLoading(String title, String url) {
			TitleUrlEntity titleUrl = new TitleUrlEntity();
			titleUrl.setUrl(url);
			titleUrl.setTitle(title);
			Message message = new Message();
			message.what = 1040;
			message.obj = titleUrl;
			handler.sendMessage(message);
		}
		/**
		 * 发红包
		 * 
		 * @param title
		 * @param url
		 */
		@JavascriptInterface
		public void openWebViewJsStopRedPackLoading(String title, String url) {
			TitleUrlEntity titleUrl = new TitleUrlEntity();
			titleUrl.setUrl(url);
			titleUrl.setTitle(title);
			Message message = new Message();
			message.what = 104;
			message.obj = titleUrl;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void openWebViewJsStopLoading(String title, String url,
				String flag) {
			// centerType is set right away on the bridge thread; what 102 then makes handler open
			// PersonalProfileActivity.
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

		/**
		 * 
		 * @param flag
		 */
		@JavascriptInterface
		public void openWebHomeViewJsStopLoading(String flag) {
			// Flags 1, 2 and 3 map to Family, Near and City, and any other number leaves
			// centerType as it was. Case 103 then opens HomeActivity with index "4" and finishes
			// this activity. For example, flag "2" sets Near and returns home.
			int flagStr = Integer.valueOf(flag);
			switch (flagStr) {
			case 1:
				Constants.centerType = Constants.CenterType.Family;
				break;
			case 2:
				Constants.centerType = Constants.CenterType.Near;
				break;
			case 3:
				Constants.centerType = Constants.CenterType.City;
				break;
			default:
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
		public void openPersonFriendsStopLoading() {
			Message message = new Message();
			message.what = 104;
			handler.sendMessage(message);
		}

		@JavascriptInterface
		public void openWebViewJsSysLoading() {
			Message message = new Message();
			message.what = 105;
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

		/**
		 * 分享
		 */

		@JavascriptInterface
		public void shareDetail(String title, String desc, String url,
				String imageurl) {
			// Runs directly on the bridge thread. The argument order differs from this method's
			// own: url comes before imageurl, and desc is passed after imageurl.
			ShareUtil.showShareUI(mActivity, title, url, imageurl, desc, 2);
		}
	}

	// 监听back键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean goback = false;
		// Back with page history steps back and consumes the key; anything else gets the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			goback = true;

		} else
			goback = super.onKeyDown(keyCode, event);
		return goback;
	}

	/**
	 * At most one indicator is kept; null means none is shown. closeProgress resets it, so the
	 * next show call builds a new one.
	 */
	private CustomProgress mCustomProgress;// 自定义转动动画

	/**
	 * Does nothing when a progress already exists, so it never replaces a message.
	 */
	public void showProgress() {

		if (mCustomProgress == null) {
			mCustomProgress = CustomProgress.show(this, null, true, null);
		}
	}

	/**
	 * Creates the progress with msg, or updates the current one's message and shows it again.
	 */
	public void showProgress(String msg) {

		if (mCustomProgress == null) {
			mCustomProgress = CustomProgress.show(this, msg, true, null);
		} else {
			mCustomProgress.setMessage(msg);
			mCustomProgress.show();
		}

	}

	/**
	 * Resolves the string resource and then takes the String path.
	 */
	public void showProgress(int msg) {
		String msgStr = getString(msg);
		showProgress(msgStr);
	}

	public void closeProgress() {
		if (mCustomProgress != null) {
			mCustomProgress.dismiss();
			mCustomProgress = null;
		}
	}

	/**
	 * Cancelled in handler case 500 and in onDestroy.
	 */
	Timer timer = new Timer();
	private boolean isLoading = false;

	/**
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread. This
	 * is where bridge requests touch views and start activities; unknown codes do nothing.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (mTitleBarView != null) {
					TitleUrlEntity titleUrl = null;
					if (msg.obj != null) {
						titleUrl = (TitleUrlEntity) msg.obj;
					}
					getIntent(titleUrl);
				}
				break;
			case 2:
				showProgress(R.string.loading);
				break;
			case 1001: {
				// Sends a groupchat message to the group named by this activity's "name" extra,
				// with the greeting as its body. The subject marks the message as type "red" and
				// carries the page's link plus a fixed announcement followed by the greeting. The
				// activity then finishes.
				HashMap<String, String> map = (HashMap<String, String>) msg.obj;
				String url = map.get("url");
				String redContent = map.get("redContent");
				String groupName = getIntent().getStringExtra("name");
				CustomApplication customApplication1 = (CustomApplication) scanWebViewActivity.this
						.getApplication();
				UserEntity currentUser = customApplication1.user;
				MessageGroup group = new MessageGroup();
				group.nick = currentUser.nickname;
				group.content = redContent;
				group.name = groupName;
				String msgStr = redContent;

				org.jivesoftware.smack.packet.Message message1 = new org.jivesoftware.smack.packet.Message(
						MessagesHelper.getGroupAddress(groupName),
						org.jivesoftware.smack.packet.Message.Type.groupchat);
				message1.setBody(msgStr);
				MessageSubject subject = MessageSubject
						.fromUserEntity(currentUser);
				subject.type = "red";
				subject.groupNick = group.getDisplayNick();
				subject.setUrlLink(url);
				subject.setRedContent("我在群里发了一个红包，大家快来抢吧！祝："+msgStr);
				XHelperService.xHelper.sendGroupRedPacket(message1, subject,
						group);
				finish();

				break;
			}
			case 100:
				if (mTitleBarView != null) {
					TitleUrlEntity titleUrl = null;
					if (msg.obj != null) {
						titleUrl = (TitleUrlEntity) msg.obj;
					}
					getIntent(titleUrl);
				}
				break;
			/**
			 * 跳转到推荐页面
			 */
			case 1040:
				// getIntentByTuijian opens fpWebViewActivity without a token.
				if (mTitleBarView != null) {
					TitleUrlEntity titleUrl = null;
					if (msg.obj != null) {
						titleUrl = (TitleUrlEntity) msg.obj;
					}
					getIntentByTuijian(titleUrl);
				}
				break;
			case 102:
				if (mTitleBarView != null) {
					TitleUrlEntity titleUrl = null;
					if (msg.obj != null) {
						titleUrl = (TitleUrlEntity) msg.obj;
					}
					Intent intent = new Intent(scanWebViewActivity.this,
							PersonalProfileActivity.class);
					startActivity(intent);
				}
				break;
			case 101:
				if (mTitleBarView != null) {
					TitleUrlEntity titleUrl = null;
					if (msg.obj != null) {
						titleUrl = (TitleUrlEntity) msg.obj;
					}
					Intent intent = new Intent(scanWebViewActivity.this,
							ApplyecoActivity.class);
					startActivity(intent);
				}
				break;
			case 104: {
				Intent intent = new Intent();
				intent.setClass(scanWebViewActivity.this,
						InviteNavigationActivity.class);
				startActivity(intent);
				break;
			}
			case 105: {
				Intent intent = new Intent(scanWebViewActivity.this,
						CaptureActivity.class);
				intent.putExtra("come_from_community", true);
				startActivity(intent);
				break;
			}
			/**
			 * 主页切换
			 */
			case 103:
				// Goes home with index "4" and finishes, the same way as the flag "3" buttons.
				if (mTitleBarView != null) {
					TitleUrlEntity titleUrl = null;
					if (msg.obj != null) {
						titleUrl = (TitleUrlEntity) msg.obj;
					}
					Intent intent2 = new Intent();
					intent2.putExtra("index", "4");
					intent2.setClass(scanWebViewActivity.this,
							HomeActivity.class);
					startActivity(intent2);
					finish();
				}
				break;
				/**
				 * 展示加载错误页面
				 */
			case 1002:
				// Loads the error page bundled in the app's assets in place of the failed page.
				webView.loadUrl("file:///android_asset/error/error.html");
				break;
			case 1:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			case 500:
				// Closes the progress and stops timer.
				closeProgress();
				if (timer != null) {
					timer.cancel();
				}
				break;
			case 30005:
				ExitAppUtil.exitApp(getApplication(), 2);
				break;
			default:
				break;
			}

			// Called after every case, including the ones that finish the activity.
			super.handleMessage(msg);
		}

	};

	// 重新回到页面时重新加载
	@Override
	protected void onRestart() {
		super.onRestart();
		init();
	}

	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

}
