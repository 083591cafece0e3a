/*
 * Runs the invite screen, which offers several ways to send a registration link to friends.
 * onCreate reads the user's uid and nickname from the application. It then binds the six rows and
 * the title bar, and init sets up ShareSDK and the share content and starts the server request for
 * the registration link. That reply fills shoturl, invitetext and the static smstext, which the
 * Weibo share, the copy row and getsmstext read. ShareSDK result callbacks are forwarded through
 * UIHandler to handleMessage, which closes the screen only after a successful share.
 */
package com.zalvavan.jiajiabang.invite;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeDemo;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.YyzRuleEntity;
import com.zalvavan.jiajiabang.main.MyFriendActivity;
import com.zalvavan.jiajiabang.main.fpWebViewActivity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zalvavan.jiajiabang.views.TitleBarView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

public class InviteyyzActivity extends ActionBarFragmentActivity
		implements View.OnClickListener, PlatformActionListener, Handler.Callback {
	private LinearLayout item_san;
	private LinearLayout item_weixinf;
	private LinearLayout item_weixinp;
	private LinearLayout item_sms;
	private LinearLayout item_weibo;
	private LinearLayout item_qq;
	private TitleBarView mTitleBarView;
	private static final String SINA_APPKEY = "YOUR_SINA_APPKEY";
	/**
	 * Static, so any code can read it through getsmstext without a reference to this activity. It
	 * keeps the last value across instances and is null until a server reply arrives.
	 */
	private static String smstext;
	/**
	 * Null until getShortUrl gets a 200 reply with data; the copy row checks this before using it.
	 */
	private String invitetext;
	private HashMap<String, Object> map;
	/**
	 * Holds the registration link returned by the server, set only in getShortUrl's success
	 * branch.
	 */
	private String shoturl;
	private static final String SINA_GET_URL = "http://api.t.sina.com.cn/short_url/shorten.json";
	private String share_title, share_text, share_url, share_image;
	private String userId;
	private String name;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_yyz);
		CustomApplication customApplication = (CustomApplication) getApplication();
		// The user must already be set on the application; its uid is needed by init to build
		// share_url and by the server request.
		UserEntity user = customApplication.user;
		userId = user.uid;
		name = user.nickname;
		// findview must run before init, because init attaches click listeners to the fields
		// findview assigns.
		findview();
		initview();
		init();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the progress dialog that the share rows show, so it closes when the user comes
		// back from the sharing app.
		closeProgress();
	}

	public void init() {
		// Must run before any ShareSDK.getPlatform or OnekeyShare use in the click handlers.
		ShareSDK.initSDK(this);
		share_title = "注册邀友送帮币，购物冲抵更省钱！";
		share_text = "新用户注册成功加入家家帮即送10帮币，邀请亲友再送帮币，邀请越多亲友，赚取更多帮币。";
		share_image ="http://203.0.113.9/ibs/page/register/images/sharelogo.png" ;
		share_url = "http://java.invite-service.example/ibs/ibs"
		        +"/judgeWhetherTheUserRegistration?user_id=" + userId ;
		 // Asynchronous: until the reply arrives, shoturl and invitetext stay null, and the Weibo
		 // text and copy row see that.
		 getShortUrl();
		map = new HashMap<String, Object>();
		item_san.setOnClickListener(this);
		item_weixinf.setOnClickListener(this);
		item_weixinp.setOnClickListener(this);
		item_weibo.setOnClickListener(this);
		item_qq.setOnClickListener(this);
		item_sms.setOnClickListener(this);
	}

	public void findview() {
		item_san = (LinearLayout) findViewById(R.id.itemsan);
		item_weixinf = (LinearLayout) findViewById(R.id.itemweixinf);
		item_weixinp = (LinearLayout) findViewById(R.id.itemweixinp);
		item_sms = (LinearLayout) findViewById(R.id.itemsms);
		item_weibo = (LinearLayout) findViewById(R.id.itemweibo);
		item_qq = (LinearLayout) findViewById(R.id.itemqq);
	}

	public void initview() {
		mTitleBarView = (TitleBarView) findViewById(R.id.title_bar);
		mTitleBarView.setCommonTitle(View.VISIBLE, 0, View.GONE, 0);
		mTitleBarView.setTitleText("邀友");
		mTitleBarView.setTitleTextColor(Color.parseColor("#FFFFFF"));
		mTitleBarView.setTitleBarBackground(R.color.topbar);
		mTitleBarView.setBtnLeft(R.drawable.selector_back, 0);
		mTitleBarView.setBtnRightColor(R.string.inviteyyz, Color.parseColor("#FFFFFF"));
		mTitleBarView.setBtnRightOnclickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intentmyf = new Intent(InviteyyzActivity.this, MyFriendActivity.class);
				startActivity(intentmyf);
			}
		});
		mTitleBarView.setBtnLeftOnclickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Routes by view id. Only the six rows registered in init send clicks here; the title bar
		// buttons use their own listeners.
		int tag = v.getId();
		switch (tag) {
		case R.id.itemsms:

			Intent shareFriend = new Intent(this, InviteContactsActivity.class);
			shareFriend.putExtra("shareFriend", "shareFriend");
			 startActivity(shareFriend);
			break;
		case R.id.itemsan:
			Intent itemsan = new Intent(this, fpWebViewActivity.class);
			itemsan.putExtra("url", "http://203.0.113.9/ibsApp/page/qrcode/yycode.html");
			itemsan.putExtra("title", "面对面邀友");
			startActivity(itemsan);
			break;
		case R.id.itemweixinf:
			// The dialog is closed in onResume when control returns from WeChat.
			showProgress("正在跳转...");
			share_WxFriend();
			break;
		case R.id.itemweixinp:
			showProgress("正在跳转...");
			share_CircleFriend();
			break;
		case R.id.itemweibo:
			showProgress("正在跳转...");
			showShare(true, SinaWeibo.NAME);
			break;
		case R.id.itemqq:

			// Guards against a click before getShortUrl has succeeded; break leaves the switch
			// without copying.
			if (invitetext == null) {
				MessageDialog.show(this, "正在获取邀请链接，请稍后再试");
				break;
			}
			// Picks the newer content ClipboardManager or the older text one by API level; both
			// branches copy the same text and show the same message.
			if (Build.VERSION.SDK_INT > 11) {
				ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				c.setText(invitetext);
				MessageDialog.show(this, "复制成功，去邀友赚钱吧");

			} else {
				android.text.ClipboardManager c = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				c.setText(invitetext);
				MessageDialog.show(this, "复制成功，去邀友赚钱吧");

			}
			break;
		}
	}

	public static String getsmstext() {
		return smstext;
	}

	public static void setsmstext(String text) {
		smstext = text;
	}

	// 分享到朋友圈
	private void share_CircleFriend() {
		// Identical to share_WxFriend except for the params class and platform name; results
		// arrive in onComplete, onCancel or onError.
		WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
		sp.setShareType(Platform.SHARE_WEBPAGE);// 非常重要：一定要设置分享属性
		sp.setTitle(share_title);
		sp.setText(share_text);
		sp.setImageData(null);
		sp.setImageUrl(share_image);
		sp.setImagePath("");
		sp.setUrl(changeWeixinCodeUrl(share_url));
		Platform pf = ShareSDK.getPlatform(InviteyyzActivity.this, WechatMoments.NAME);
		pf.setPlatformActionListener(this); // 设置分享事件回调
		pf.share(sp);

	}

	private void share_WxFriend() {
		Wechat.ShareParams sp = new Wechat.ShareParams();
		sp.setShareType(Platform.SHARE_WEBPAGE);// 非常重要：一定要设置分享属性
		sp.setTitle(share_title);
		sp.setText(share_text);
		sp.setImageData(null);
		sp.setImageUrl(share_image);
		sp.setImagePath("");
		sp.setUrl(changeWeixinCodeUrl(share_url));
		Platform pf = ShareSDK.getPlatform(InviteyyzActivity.this, Wechat.NAME);
		pf.setPlatformActionListener(this); // 设置分享事件回调
		pf.share(sp);
	}

	/**
	 * URL-encodes the target as UTF-8 and places it as redirect_uri in a WeChat OAuth authorize
	 * link with scope snsapi_base. Encoding keeps the target's own query intact; for example,
	 * "a?b=1&c=2" becomes "a%3Fb%3D1%26c%3D2". The catch is not reached in practice, since UTF-8
	 * is always supported on Java.
	 */
	public static String changeWeixinCodeUrl(String url) {
		String appid = "YOUR_WECHAT_APPID";
		String scope = "snsapi_base";
		String state = "1233";
		String redirect_uri = null;
		try {
			redirect_uri = URLEncoder.encode(url, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String codeUrl = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + appid + "&redirect_uri=" + redirect_uri + "&response_type=code&scope=" + scope + "&state=" + state + "#wechat_redirect";
		return codeUrl;
	}

	private void showShare(boolean silent, String platform) {
		final OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.sharelogo, getString(R.string.app_name));
		oks.setTitle(share_title);
		// When the link has not arrived yet, only share_text is sent.
		oks.setText(share_text + (getShoturl() == null ? "" : getShoturl()));
		oks.setImageUrl(share_image);
		oks.setDialogMode();
		// A non-null platform sends the share straight to that platform instead of showing the
		// platform list.
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo(share_text, getShoturl()));
		oks.show(this);
	}

	@Override
	protected void onDestroy() {
		// stopSDK pairs with the initSDK call in init.
		ShareSDK.logDemoEvent(2, null);
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		// arg1 codes the outcome (1 complete, 2 error, 3 cancel) and arg2 carries the action.
		// UIHandler delivers the message to handleMessage.
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onCancel(Platform palt, int action) {
		Message msg = new Message();
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = palt;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onError(Platform palt, int action, Throwable t) {
		t.printStackTrace();
		Message msg = new Message();
		msg.arg1 = 2;
		msg.arg2 = action;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		actionToString(msg.arg2);
		// Only a completed share closes the screen; after a cancel or error the user stays here to
		// pick another channel.
		switch (msg.arg1) {
		case 1:
			// 成功
			finish();
			break;
		}

		return false;
	}

	/**
	 * Maps Platform action constants to their names; any other value gives "UNKNOWN".
	 */
	public static String actionToString(int action) {
		String a;
		switch (action) {
		case Platform.ACTION_AUTHORIZING:
			a = "ACTION_AUTHORIZING";
			break;
		case Platform.ACTION_GETTING_FRIEND_LIST:
			a = "ACTION_GETTING_FRIEND_LIST";
			break;
		case Platform.ACTION_FOLLOWING_USER:
			a = "ACTION_FOLLOWING_USER";
			break;
		case Platform.ACTION_SENDING_DIRECT_MESSAGE:
			a = "ACTION_SENDING_DIRECT_MESSAGE";
			break;
		case Platform.ACTION_TIMELINE:
			a = "ACTION_TIMELINE";
			break;
		case Platform.ACTION_USER_INFOR:
			a = "ACTION_USER_INFOR";
			break;
		case Platform.ACTION_SHARE:
			a = "ACTION_SHARE";
			break;
		default: {
			a = "UNKNOWN";
		}
			break;
		}
		return a;
	}

	public void getShortUrl() {
		// Posts the "newCountMoney" request with the userId parameter. The reply is parsed as
		// YyzRuleEntity and handed to the handleMessage below.
		HttpClientManager.postRequest(this, "newCountMoney", new HttpClientHandler(new YyzRuleEntity()) {
			@Override
			protected void handleMessage(HttpHandlerMessageBaseEntity message) {
				switch (message.getResultCode()) {
				case 200: {
					List<Object> data = message.getData();
					if (data != null) {
						
						// The first element of the reply data is taken as the rule entity holding
						// the registration link.
						YyzRuleEntity result = (YyzRuleEntity) data.get(0);
                        result.getMyProfit();
                        result.getParentProfit();
                        String regUrl = result.getRegUrl();
						setShoturl(regUrl);
						// One assignment sets both invitetext and the static smstext to the same
						// message, which is built from the nickname and regUrl.
						setsmstext(invitetext = "您好，您的好友"
								+ name
								+ "邀请您加入“家家帮”，让您躺在家里把钱赚。点击 "
								+ regUrl
								+ " .新用户注册成功加入家家帮即送10帮币，邀请亲友再送帮币，邀请越多亲友，赚取更多帮币。");
					}
					break;
				}
				default: {
					// On any other result code, the server message is shown and shoturl and
					// invitetext keep their previous values.
					MessageDialog.show(InviteyyzActivity.this, message.getResultMsg());
				}
					break;
				}
			}

		}, new String[] { "userId", userId });
	}
	/**
	 * Null until the server reply succeeds; showShare checks for this before appending it.
	 */
	public String getShoturl() {
		return shoturl;
	}

	public void setShoturl(String shoturl) {
		this.shoturl = shoturl;
	}
}
