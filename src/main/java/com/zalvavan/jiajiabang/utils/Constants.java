/*
 * Gathers the app's shared constants: intent extra and preference keys, request and source codes,
 * server base URLs, cache folder names and third-party login settings, plus a few process-wide
 * mutable statics. Its helpers build image and file URLs from fixed bases. server rewrites URLs on
 * a listed host to the server named by the jiajiabang.server system property. isServerUrl tells
 * whether a URL belongs to the app's servers, and openInBrowser hands other URLs to an external
 * viewer.
 */
package com.zalvavan.jiajiabang.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Constants {

	public static final String BACK_OPERATE = "back";

	public static final String FINISH_FROM_WHICH_OPERATE = "finish_from_which_operate";

	/**
	 * Codes in this block run from 1000 to 1011 and those below from 2000 to 2017. All are
	 * distinct, so a handler can branch on them without overlap.
	 */
	public static final int ARCHIVE_REQUEST = 1000;
	public static final int  FROM_PERSONAL_ALBUMS = 1001;
	public static final int  FROM_HOME_ACTIVIYT = 1002;
	public static final int  FROM_ALBUMS_PHOTO_LIST = 1003;
	public static final int  FROM_ALBUMS_PHOTO_LIST_TO_ALBUMS_DETAIL = 1004;

	public static final int  RETRANSMISSION_ALBUMS_REQUEST = 1005;
	public static final int  CREATE_ALBUMS_REQUEST = 1006;

	public static final int  FROM_CREATED_ALBUMS_LIST_TO_ALBUMS_PHOTO_LIST = 1007;
	public static final int  FROM_JOINED_ALBUMS_LIST_TO_ALBUMS_PHOTO_LIST = 1008;
	public static final int  MODIFY_ALBUMS_NAME = 1009;
	public static final int  DELETE_ALBUMS = 1010;
	public static final int  QUIT_ALBUMS = 1011;


	public static final int  INVITE_FROM_CREATE_ALBUMS = 2000;
	public static final int  INVITE_FROM_ALBUMS_DETAIL = 2001;
	public static final int  UPLOAD_FROM_PERSONAL_ALBUMS = 2002;
	public static final int  UPLOAD_FROM_ALBUMS_PHOTO_LIST = 2003;
	public static final int  UPLOAD_FROM_HOME_ACTIVITY = 2004;
	public static final int  FROM_PHOTO_LIST_TO_PHOTO_DETAIL = 2005;

	public static final int  DETAIL_FROM_PHOTO_LIST = 2006;

	public static final int  FROM_HOUSEKEEPER_TO_SET_BUDGET = 2007;
	public static final int  FROM_HOUSEKEEPER_TO_ADD_A_BILL = 2008;
	public static final int  FROM_HOUSEKEEPER_TO_BILL_DETAIL = 2009;
	public static final int  FROM_THIS_DAY_INTO_BILL_DETAIL = 2010;
	public static final int  FROM_THIS_WEEK_INTO_BILL_DETAIL = 2011;
	public static final int  FROM_THIS_MONTH_INTO_BILL_DETAIL = 2012;
	public static final int  FROM_BILL_DETAIL_TO_ADD_A_BILL = 2013;
	public static final int  FROM_YEAR_BILL_DETAIL_TO_ADD_A_BILL = 2014;
	public static final int  FROM_SELECTED_MONTH_INTO_BILL_DETAIL = 2015;
	public static final int  FROM_HOUSEKEEPER_TO_YEAR_BILL_DETAIL = 2016;
	public static final int  FROM_BILL_DETAIL_TO_MODIFY_BILL = 2017;


	/**
	 * Mutable and process-wide; it starts as Family and any caller can reassign it.
	 */
	public static CenterType centerType = CenterType.Family;

	/** 关心区域的类型 */
	public enum CenterType {
		Family(1), Near(2), City(3);

		/**
		 * Numeric code of each area type, for example City gives 3.
		 */
		public int value;

		private CenterType(int value) {
			this.value = value;
		}
	}

	/**
	 * The two values targetActivity can take; it starts as the life one.
	 */
	public static final  String  TALK_ACTIVITY = "talk";
	public static final  String  LIFTE_ACTIVITY = "life";

	// 首页默认选择life界面
	public static  String targetActivity = LIFTE_ACTIVITY;


	//判断刷新列表的标记
	public static boolean isSelect_cityOrcommi = false;

	/**
	 * A non-final static, like targetActivity and isSelect_cityOrcommi above, so one value is
	 * shared by all code in the process.
	 */
	public static boolean ON_LINE = true;

	//此参数用于标记：true表示该消息来自包括自己在内的一群人，false表示该消息是单发
	public static final String COME_FROM_COMMUNITY = "come_from_community";

	public static final String HOME_TIME_STATE = "home_time_state";

	/**
	 * These bases end in a slash so names can be appended directly. Their hosts also appear in the
	 * hosts list below, so server can redirect them.
	 */
	public static final String JAVA_URL = "http://203.0.113.9/";
	public static final  String PHP_URL = "http://php.app.example:81/";
	public static final  String IMAGE_SERVER = "http://image.app.example/";
	public static final String File_URL = "http://file.app.example/";
	//java指定IBS链接地址[机器人用户连接http]
	public static final String JAVA_IBS_URL = "http://203.0.113.9/ibs";
    //普通用户连接的socket图片服务器地址
    public static final String TALK_IMAGE_URL ="http://203.0.113.9/ibsApp";

	/**
	 * Listed with no trailing slash or path. isUnder adds the slash boundary, so a host listed
	 * with port 81 does not match a URL whose port merely starts with 81.
	 */
	private static final String[] hosts = {"http://203.0.113.9", "http://203.0.113.10", "http://social.example:81", "http://php.app.example:81",
			"http://image.app.example", "http://file.app.example", "http://image.example", "http://images.example",
			"http://img.example", "http://image.shop.example", "http://images.shop.example", "http://image.shop-images.example",
			"http://image.photohost.example", "http://image.provider.example", "http://xmpp-server.example"};

	/** 系统属性 jiajiabang.server (如 http://127.0.0.1:8080) 设置时, 固定服务器地址换成它 (主机后的 "//" 算作 "/") */
	public static String server(String url) {
		// Read on every call, so setting or clearing the property takes effect at once. When it is
		// unset nothing matches and the URL is returned unchanged.
		String server = System.getProperty("jiajiabang.server");
		for (String host : hosts) {
			if (server != null && isUnder(url, host)) {
				// Example: for a listed host followed by "//x.jpg", the substring is "//x.jpg",
				// replaceFirst makes it "/x.jpg", and the result is the property value plus
				// "/x.jpg". A URL equal to the host gives just the property value.
				return server + url.substring(host.length()).replaceFirst("^//+", "/");
			}
		}
		return url;
	}

	/** url 是否在应用自己的服务器上: 上面的固定服务器之一, 或设置了 jiajiabang.server 时它 */
	public static boolean isServerUrl(String url) {
		// Unlike server, the listed hosts count even when the property is unset; the property only
		// adds one more accepted base.
		String server = System.getProperty("jiajiabang.server");
		for (String host : hosts) {
			if (isUnder(url, host)) {
				return true;
			}
		}
		return server != null && isUnder(url, server);
	}

	/** url 是 base 本身或在它下面 */
	private static boolean isUnder(String url, String base) {
		// Accepts only the exact base or the base followed by a slash, so a longer host name that
		// shares the prefix is rejected; a null url gives false.
		return url != null && (url.equals(base) || url.startsWith(base + "/"));
	}

	/** 别的网站交给系统浏览器, 不在带 myJsAndroid 的 WebView 里打开; 没有能打开它的应用时什么也不做 */
	public static void openInBrowser(Context context, String url) {
		try {
			// Only ActivityNotFoundException is caught; it is logged with the URL and the method
			// returns quietly.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			SLog.e("Constants", url);
		}
	}

	public static final   String FROM_COMMUNITY_INTO_RETRANSMISSION  = "FROM_COMMUNITY_INTO_RETRANSMISSION";


	public static final   String RETRANSMISSION_FROM_PHOTO_DETAIL = "retransmission_from_photo_detail";

	/**
	 * Mutable static with no initial value, so it stays null until some caller assigns it.
	 */
	public static ImageType imageType;

	public enum ImageType {
		/**
		 * The string is what toString returns, for example GROUPHEAD gives "Chat/Group".
		 */
		USER("User", 1),CHAT("Chat", 2),MESSAGE("Message", 3),GROUPHEAD("Chat/Group", 4);

		private String name;

		private ImageType(String name, int index) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}
	/**
	 * 获取头像
	 * @param strName
	 * @return
	 */
	public static  String getUserPhoto_x(String strName){
		// Appends the name straight after IMAGE_SERVER, which already ends in a slash, then adds a
		// fixed suffix. The other image builders below follow the same pattern with other
		// suffixes.
		return IMAGE_SERVER+strName + "@1e_117w_117h_1c_0i_1o_90Q_1x.jpg";
	}
	public static  String getUserPhoto_xx(String strName){
		return IMAGE_SERVER+strName + "@1e_150w_150h_1c_0i_1o_90Q_1x.jpg";
	}
	/**
	 * Gives exactly the same URL as getUserPhoto_xx for the same name.
	 */
	public static  String getGroupLogo(String strName){
		return IMAGE_SERVER+strName + "@1e_150w_150h_1c_0i_1o_90Q_1x.jpg";
	}
	public static  String getUserPhoto_xxx(String strName){

		return  IMAGE_SERVER+strName + "@1e_270w_270h_1c_0i_1o_90Q_1x.jpg";
	}
	/**
	 * 获取信息聊天 缩略图
	 * @param strName
	 * @return
	 */
	public static  String getMessageImage(String strName){
		return IMAGE_SERVER+strName+ "@1e_234w_234h_1c_0i_1o_90Q_1x.jpg";
	}

	/**
	 * 获取活动logo，全宽
	 * @param strName
	 * @return
	 */
	public static  String getActivityLogo(String strName){
		return IMAGE_SERVER+strName+ "@1e_468w_216h_1c_0i_1o_90Q_1x.jpg";
	}
    /**
     * 获取分享logo，全宽分享页
     * @param strName
     * @return
     */
    public static  String getShareLogo(String strName){
        return IMAGE_SERVER+strName+ "@1e_1080w_540h_1c_0i_1o_90Q_1x.jpg";
    }
	/**
	 * 获取头像原件
	 * @param strName
	 * @return
	 */
	public static  String getOriginalImage(String strName){
		// Adds no suffix, unlike the builders above; getFileURL does the same with File_URL.
		return IMAGE_SERVER+strName;
	}
	public static  String getFileURL(String strName){
		return File_URL+strName;
	}

	/**拍照缓存目录文件夹**/
	public static final String CACHE_FOLDER_NAME = File.separator + "community"
			+ File.separator;
	/**图片类缓存文件**/
	public static final String CACHE_FOLDER = "filecache" + File.separator;
	/**
	 * These relative folder names end in a separator so they can follow a base directory.
	 * CACHE_WEBVIEW instead begins with one.
	 */
	public static final String CACHE_FOLDER_USER = "user"+ File.separator;
	//webview缓存目录
	public static  final  String CACHE_WEBVIEW =	File.separator + "webcache";

	public static final int TIMERTASK_LONG = 10000;

	/**
	 * Shared static formatter giving year-month-day then hour:minute on a 24-hour clock. It is
	 * non-final, so any caller can replace it.
	 */
	public static SimpleDateFormat PULLDOWN_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINA);



	public static final String HAS_IN_ALBUMS_MEMBER = "has_in_albums_member";
	public static final String ALBUMS_GID = "albums_gid";
	public static final String ALBUMS_NAME = "albums_name";

	public static final String ALBUMS_MEMBER_EXCEPT_ONESELF = "albums_member_except_oneself";
	public static final String CHOOSEN_ALBUMS_NAMES = "choosen_albums_names";
	public static final String CHOOSEN_ALBUMS_GIDS = "choosen_albums_gids";

	public static final String UPLOAD_FROM_WHERE = "upload_from_where";
	public static final String DETAIL_FROM_WHERE = "detail_from_where";
	public static final String INVITE_FROM_WHERE = "invite_from_where";

	public static final String UPLOAD_TO_THIS_ALBUMS = "upload_to_this_albums";
	public static final String UPLOAD_TO_HOME_TIME_DATA = "upload_to_home_time_data";

	//属性修改标记
	public static final String B_MODIFY_NAME = "b_modify_name";
	public static final String B_MODIFY_PRAISE = "b_modify_praise";
	public static final String B_MODIFY_COMMENT = "b_modify_comment";
	public static final String B_FROM_CREATED_ALBUMS_LIST = "b_from_created_albums_list";
	public static final String B_DELETE_PHOTO = "b_delete_photo";
	public static final String B_MODIFY_COVER = "b_modify_cover";
	public static final	String B_SET_TOP = "b_set_top";
	public static final String B_ADD_MEMBER = "b_add_member";
	public static final String B_DELETE_MEMBER = "b_delete_member";


	public static final String COUNT = "count";
	public static final String DAY = "day";
	public static final String HOUR = "hour";
	public static final String MINUTES = "minutes";
	public static final String MONTH = "month";
	public static final String YEAR = "year";

	public static final String NEW_SETTED_BUDGET = "NEW_SETTED_BUDGET";
	public static final String CLICKED_USER = "CLICKED_USER";
	public static final String CURRENT_BUDGET = "CURRENT_BUDGET";
	public static final String FROM_WHERE_INTO_BILL_DETAIL = "FROM_WHERE_INTO_BILL_DETAIL";
	public static final String FROM_WHERE_INTO_ADD_BILL = "FROM_WHERE_INTO_ADD_BILL";
	public static final String IGNORE_USERS = "IGNORE_USERS";
	public static final String IS_SINGLE_USER = "IS_SINGLE_USER";
	public static final String USERS = "USERS";
	public static final String NEED_UPLOAD_FILE_NAME = "NEED_UPLOAD_FILE_NAME";


	/*
	 * 后台上传参数定义
	 * 登陆用户名 */
	public static final String USERNAME = "username";
	public static final String PHONE_NUMBER = "phone_number";
	public static final String NATURLNAME = "naturalName";
	public static final String NICKNAME = "nickname";
	/**
	 * Gender codes are sent as strings, not integers.
	 */
	public static final String SEX_MAN = "0";
	public static final String SEX_WONMAN = "1";
	public static final String BAIDUPUASHSTATE = "baidu_push_state";
	public static final String BAIDUPUSHUID = "baidu_push_uid";
	public static final String TELNUMBER = "tel_number";
	public static final String WORD_SIZE = "word_size";
	public static final String FACE_URL = "face_img_url";
	public static final String COMMENT_NUM = "comment_num";
	public static final String PRAISE_NUM = "praise_num";
	public static final String MEMBER_NUM = "member_num";

	public static final String RECORD_ID = "record_id";
	public static final String DESCRIPTIO = "descriptio";

	/**帮币类型**/
	public static final String	BANG_BI ="帮币";
/**抢红包中group表标记*/
	public static final String GROUP_REDPACKET_FLAG="312";  //通过redpacket_flag区分普通消息和红包消息
/**抢红包中消息表和邀请表中的flag*/
	public static final String GROUP_REDPACKET_MESSAGE_FLAG="313";


	// 从哪里进入修改备注界面的标识
	public static final String MODIFY_NAME = "modify_name";


	//客户端用户连接加验证token时，上传的参数
	public static final String USER_CONFLICT = "conflict";
	public static final String USER_IS_SIGN = "user_is_sign";
	//第一次加载时连接失败
	public static final String INVALID_USER ="invalid_user";


	//从相册选取照片
	public static final String FROM_GALLERY_OF_CAMERA = "from_gallery_of_camera";

	// 保存在Sharedpreferences数据
	public static final String SharedPreferences = "SharedPreferences";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String OPEN_ID = "openid";
	public static final String EXPIRES_IN = "expires_in";
	public static final String COME_FROM_FORWARD = "COME_FROM_FORWARD";
	public static final String ITEM_CAN_SELECTED = "item_can_selected";
	public static final String ITEM_IS_SELECTED = "item_is_selected";
	public static final String MARKNAME = "markname";

	/*微信登录QQUid*/
	public static final String UID = "uid";

	/*向服务器传输的参数*/
	public static final String IDENTIFYING_CODE = "identifying_code";


	/*QQ登录信息*/
	public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	public static final String QQ_SCOPE = "all";
	/*新浪微博*/
	public static final String SINA_APPKEY    = "YOUR_SINA_APPKEY";
	public static final String SINA_REDIRECT_URL   = "http://www.site.example/";  //回调地址
	/**
	 * Permissions are joined into one comma-separated string with no spaces.
	 */
	public static final String SINA_SCOPE     = 		//新浪权限
			"email,direct_messages_read,direct_messages_write,"
					+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
					+ "follow_app_official_microblog," + "invitation_write";
	/*微信登录信息*/
	public static final String WINXIN_APP_ID     = "YOUR_WEIXIN_APP_ID";
	public static final String REST_LONIN = "restLogin";
	public static final String REG_APP = "regApp";
	public static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	//聊天退出登录
	public static final String DELETE_FAMILY_OPERATE = "delete_family";
	public static final String BACK_MODE = "back_mode";

	public static final String INVITED_JOIN_ALBUMS = "invited_join_albums";


	public static final String SMALL_FACE = "SMALL_FACE";

	public static final String  ADD_USERS = "ADD_USERS";
	public static final String  SELECTED_USERS = "selected_users";


	public static final String CHOSEN_USER_LIST = "chosen_user_list";


	public static final String MSG_COMMENT_ID ="msg_comment_id";
	public static final String MSG_USER ="msg_user" ;
	/** 是否需要发送消息的用户类型 */
	public static final String NEED_SEND_MESSAGE_USER ="need_to_send_message_user" ;
	/** 无需发送消息的用户类型 */
	public static final String NO_NEED_SEND_MESSAGE_USER ="no_need_to_send_message_user" ;

	public static final String NO_REL = "no_relative";
	public static final String   REL_STATE = "relative_state";
	public static final String   SORT_KEY = "sort_key";

	public static final String   GROUPLOGO ="groupLogo";
	public static final String   SP_NEED_PUSHNOTIFICATION_BIND = "SP_Need_Pushnotification_Bind";


}
