/*
 * Holds the network settings and server endpoint names as constants, grouped into nested classes
 * by API generation. The two base addresses, the timeout and the success code sit on the outer
 * class. HTTP_CLICENT_URL_V_7 extends HTTP_CLICENT_URL_V_6, so every V_6 name can also be reached
 * through V_7, while HTTP_CLICENT_URL_V_8 stands alone. Because every value is a static final
 * constant, Java copies it into each class that uses it, so a changed value takes effect there
 * only after that class is recompiled.
 */
package com.zalvavan.jiajiabang.asynchttp;

/**
 * Has no instance state; every member, including the nested classes, is static.
 */
public final class HttpClientConfig{
	/**
	 * Base for the general interface calls. BASE_URL_PAY_ALINOTIFY below shares its host and is a
	 * prefix of it.
	 */
	public static final String DES_BASE_URL = "http://203.0.113.9/ibsApp/ibs/interfaces/buffer";

	/**
	 * Evaluates to 15000 at compile time.
	 */
	public static final int TIME_OUT = 15*1000;
	/**
	 * Unlike DES_BASE_URL, this value ends with a slash.
	 */
	public static final String BASE_URL_PAY_ALINOTIFY = "http://203.0.113.9/ibsApp/ibs/";
	/**
	 * 200 matches the HTTP status code for a successful request.
	 */
	public static final int HANDLE_SUCCESS = 200;
	
	/**
	 * Most values are bare method names, but a few carry a path, written as user/ or /user/ with
	 * or without a leading slash, so keep each value's form when editing it.
	 */
	public static class HTTP_CLICENT_URL_V_6{
		public static final String LOGIN_URL = "doLogin";// 登陆接口

		public static final String ALL_CIRY_INFO = "getNewAllCityInfo";// 所有城市信息
		public static final String ALL_COMMUNCITY_INFO = "getNewAllcommunityInfo";// 所有小区列表
		public static final String USER_REGISTER = "register";// 用户注册
		public static final String SMS_CODE_REGIST = "getNewIndentifyCode";// 请求验证码
		/**
		 * One of the few values in this group that starts with a slash; SMS_CODE_REGIST beside it
		 * is a bare name.
		 */
		public static final String SMS_CODE_RESET = "/user/getResetCode";// 请求重置密码验证码
		public static final String CHECK_SMS_CODE= "checkNumNew";// 检查验证码
		public static final String EDIT_USER_INFO = "completePersonInfoNew";// 完善信息
		public static final String MY_FASONG_REDPACKET = "getNewMyFaSongRedPacket";// 我发送的红包列表
		public static final String MY_GET_READPACKET = "getNewMyGetRedPacket";// 我收到红包列表

		
		public static final String FAMILY_LIST = "getFamilyListNew";// 家人列表
		public static final String ZNJARCHIVE_LIST_URL = "getMyFriendsNew";// 我的好友列表
		public static final String CONTACTS_CHECK = "contactsCheckNew";// 通讯录检查
		/**
		 * Holds the same value as FIND_FAMILY_INFO below, so both names reach one endpoint, and
		 * changing only one makes them diverge.
		 */
		public static final String FAMILY_INFO = "getUserInfoNew";// 家人信息
		public static final String ADDORREMOVEFAMILYMENBER_URL = "addOrRemoveFamilyMenberNew";// 家人加入或者移除家庭成员
		
		public static final String ADD_FAMILY = "addFamilyNew";// 家人添加
		public static final String ROOM_LIST_URL = "getGroupListV6";// 圈子列表
		public static final String GROUP_INFO_URL = "getGroupInfoV6";// 群组信息
		public static final String GROUP_MEMBER_LIST = "getNewGroupMemberList";// 成员列表接口
		public static final String FIND_FAMILY_INFO = "getUserInfoNew";// 家人信息
		public static final String FAMINLY_VERIFY = "verifyFamily";// 家人验证
		public static final String DELETE_FAMILY = "deleteFamilyNew";// 家人删除
		public static final String SMS_CONTENT = "/family/inviteinfo";// 家人邀请短信内容

		public static final String RELATION_GROUP_LIST = "getNewMyGroupList";// 红包相关群组列表
		public static final String UPDATE_GROUPINFO_URL = "updateMucroomInfoV6";// 更新群信息

		public static final String CLIENT_LIST_NEAR = "getNeighbourCircleInfoNew";// 邻居圈
		public static final String CLIENT_LIST_CITY = "getCityCircleInfoNew";// 本地圈
		public static final String CLIENT_LIST_FAMILY = "getFamilyCircleInfoNew";// 家庭圈
		public static final String CLIENT_ADD_TALK = "replyNewComment";// 回复
		public static final String TALK_DIANZAN = "praiseNewTalk";// 点赞

		public static final String TALK_LIST = "getNewTalkList";// 说说列表
		public static final String REPLY_COMMENT_LIST = "getNewReplyCommentList";// 评论列表
		public static final String ZAINIJIA_DIANZAN = "priseLifeCircle";// 生活圈点赞
		/**
		 * Like EDIT_PASSWORD, SMS_CODE_RESET and SMS_CONTENT, this value starts with a slash.
		 */
		public static final String FIND_PASSWORD = "/user/findpass";// 找回密码
		public static final String EDIT_PASSWORD = "/user/editpass";// 修改密码

		public static final String GGZ_USER_INFO = "getNewGgzUserinfo";// 个挂账户信息
		public static final String GGZ_DETAIL = "getNewGgzDetail";// 个挂账户流水信息
		/**
		 * From here several values carry a lowercase path prefix with no leading slash, unlike the
		 * slash-led values above.
		 */
		public static final String EXIT_GROUP = "xmpp/leaveroom";// 退出群组
		public static final String ASK_FOR_ROOM = "user/AskForRoom";// 申请加入群组
		public static final String ASK_MEMBER_LIST = "user/GetAskMemberList";// 申请加入群组的成员列表
		public static final String CHECK_IS_ROOM_MEMBER = "user/CheckIsRoomMember";// 检查是否为群组成员
		public static final String MANAGER_ROOM_MEMBER = "user/ManagerRoomMember";// 管理群组成员

		// 活动圈列表接口
		public static final String ACTIVITYZ_LIST_URL = "getActivityListV6";
		// 商品卷列表接口
		public static final String VOUCHER_LIST_URL = "getAppGoodsListNew";
		public static final String VOUCHERINFO_URL = "";// 邦币商品卷信息接口
		// 商品卷评论列表接口
		public static final String VOUCHERDISCUSS_LIST_URL = "";
		// 活动圈说说分享给我列表接口
		public static final String FENXIANGZ_LIST_URL = "getShareListV6";
		// 帮你赚接口
		public static final String BANGNIZ_URL = "helpYouEarnV6";
		// 推荐接口
		public static final String TUIJIANZ_LIST_URL = "getRecommendListV6";
		// 商品卷购买接口
		public static final String BUY_VOUCHER_URL = "";
		// 商品卷退货接口
		public static final String RETURN_VOUCHER_URL = "";
		// 商品卷评价接口
		public static final String DISCUSSVOUCHER_URL = "";
		// 店铺信息接口
		public static final String SHOPINFO_URL = "";
		// 我的订单列表接口
		public static final String ORDER_LIST_URL = "orderNewListPage";
		// 用户发卷列表接口
		public static final String SHOPVOUCHER_LIST_URL = "getApponeShopAllGoodsNew";
		// 红包群组列表接口
		public static final String REDPACKET_LIST_URL = "getGroupRedPacketV6";
		public static final String GOODS_LIST_URL = "getAppBngListV6";// 邦币商品列表接口
		public static final String MYVOUCHER_LIST_URL = "getMyVoucherListNew";// 发卷列表接口
		public static final String GETYYZRULE_URL = "newCountMoney";// 获得邻居圈点赞、评论的规则
		public static final String MYFRIEND_NUMBER = "getNewOneFriend";// 获得家人和电器的个数
		public static final String COUNT_LIFE_CIRLE = "countLifeCircleNew";// 干点啥数量滚动通知
		/**
		 * The V2 suffix is part of the endpoint string and is separate from the V_6 class that
		 * holds it.
		 */
		public static final String CHANGBANG = "changeOtherTribeFrontPageV2";// 换帮接口
		public static final String NEARSHOPS_GET_LIST = "getNearTribeGoodsList";// 邦宝贝推荐店铺列表接口
		
		
		public static final String Main_Home_Data = "getFrontPageInfoV2";//首页数据
		public static final String GETMOREGOODS = "getMoreGoodsFrontPageV2";//获取更多邦币商品
		public static final String ORDER_INFO = "getNewOneGoodsInfo";//获取订单信息
		// 确认订单接口
		public static final String SUREORDER_URL = "updateNewOrderInfo";
		//邦币商品取消订单接口
		public static final String CANCELEPAY = "canclePay";
		public static final String SAVEGOODSORDER = "saveGoodsOrderFormInfo";//商品下单
		public static final String GETMYCOLLECT = "getMyCollectList";//我的收藏列表
		public static final String AND_ONE_ORDER = "addNewOneOrder";//添加订单
		public static final String DELETEMYCOLLECT = "deleteMyCollect";//删除我的收藏
		//推荐经纪人接口
		public static final String APPLY_RECOMMEND_BROKER = "addRecommendBrokerNew";
		//推荐经纪人详情接口
		public static final String RECOMMEND_BROKER_DATAIL = "getRecommendBrokerdatailNew";
		//更新推荐经纪人接口
		public static final String UPDATE_RECOMMEND_BRKER_DATAIL = "updateRecommendBrokerdatailNew";
		//检测新版本接口
		public static final String CHECK_NEW_VERSION = "user/CheckNewVersion";
		public static final String OBJECTADDLIKE = "objectAddLikeV2";//点赞
		public static final String SHOPS_GET_LIST = "getTribeGoodsList";// 店铺精品推荐接口
		public static final String SHOPS_GET_Category = "getTribeCategory";// 店铺类别
		public static final String TUIJIANSHOPS_GET_LIST = "getRecommendTribeGoodsList";// 推荐邦宝贝列表接口
		
		public static final String SHOPS_GET_Comment = "getCommentInfoListV2";// 定单评论列表
		public static final String SHOPS_GET_Detail = "getGoodsInfoV2";// 邦币商品详情
		public static final String GETCLOUDUSEBANG="getCouldUseBangBiCountV2";//组织可用邦币信息
	
		
	}
	/**
	 * Adds the version 7 names on top of V_6. Static fields are inherited, so
	 * HTTP_CLICENT_URL_V_7.LOGIN_URL resolves to the V_6 constant. A field declared here with a
	 * V_6 name would hide the V_6 one only for code that goes through V_7; code that names V_6
	 * would still get the old value.
	 */
	public static class HTTP_CLICENT_URL_V_7 extends HTTP_CLICENT_URL_V_6{
		/**
		 * Several V_7 values, this one included, end in V2 even though they sit in V_7.
		 */
		public static final String GOOD_COMMENT="addOneCommentInfoV2";//评论商品
		public static final String GOOD_ORDER_LIST="getMyOrderList";//获取订单列表
		public static final String OORDER_CANCEL="cancleOrderV2";//取消订单
		public static final String ADD_ATTENTIONTAB="addUserAttentionTags";//添加关注标签
		public static final String REMOVE_ATTENTIONTAB="removeUserAttentionTags";//取消关注标签 
		public static final String BANG_NEWTOPIC_LIST="getTagsInterAction";//帮帮主根据标签获取话题列表
		public static final String BANG_ATTENTIONANDRECOMMEND_LIST="getAttentionTribeList";//已关注的帮帮主列表
		public static final String ADD_ATTENTIONBANG="addUserAttentionTribe";//添加关注帮帮主
		public static final String REMOVE_ATTENTIONBANG="removeUserAttentionTribe";//取消关注帮帮主 
		public static final String BANG_ADD_HUDONG="publishInterAction";//添加帮帮主互动说说
		public static final String DIAN_ZAN="priseInterAction";//点赞帮帮主说说
		public static final String GET_USERINFO_MONEY="getUserInfoV2";//请求名片接口获取发布设定的红包条件大小,
		public static final String MY_HUDONG_LIST = "getTribeInterActionByUserId";//获取我的帮帮主互动列表
		public static final String MORE_HUDONG_LIST = "getMorePublishContentFrontPageV2";// 获取帮帮主互动列表
		public static final String ADD_HUDONG_REPLY = "discussInterAction";// 添加帮帮主互动评论
		public static final String HUDONG_REPLY_LIST = "getTribeDiscussReplyList";// 获取帮帮主互动评论列表
		public static final String ADD_HUDONG_REPLY_HUIFU = "replyDiscuss";// 回复帮帮主互动评论
		public static final String HUDONG_DETAIL = "getTribeInterActionDetail";// 获取帮帮主互动详情
		public static final String ATTENTIONTAB_LIST = "getTagsByUserId";//已关注标签列表
		public static final String GET_TRIBE_GOODS = "getTribeGoods";// 帮帮主商品
		/**
		 * Holds the same value as ADD_ATTENTIONBANG above, so both names point at one endpoint.
		 */
		public static final String ADD_USER_ATTRENTION_TRIBE = "addUserAttentionTribe";//添加关注邦帮主
		public static final String SET_HUDONG_TOP = "interActionTopsApp";// 帮帮主互动置顶
		public static final String PAY_MONTY = "onlyAReward";//邦币支付
		public static final String GET_FRIENDS_CLRCLENEW = "getFriendsCircleNew";// 获取朋友圈
		public static final String GET_MORETRIBE = "getMoreTribe";// 获取帮帮主
		
		public static final String GET_TRIBEINTER_ACTION = "getTribeInterAction";// 获取帮帮主自己圈信息
		public static final String TRIBEINFO = "getTribeInfo";// 帮帮主信息
		public static final String TRIBE_USER_LIST = "getTribeUserList";// 帮帮主用户
	}
	
	/**
	 * Does not extend V_7 or V_6, so only the names declared inside it can be reached through this
	 * class.
	 */
	public static class HTTP_CLICENT_URL_V_8 {
		public static final String JOIN_MORE_LIST = "getJoinMoreList";
		//提交退货申请接口
		public static final String REFUND_APPLAY = "refund/refundApply";
		//获取取消订单信息接口
		public static final String CANCEL_ORDER_INFO = "refund/getRefundInfoByMobile";
		//点赞帮活动
		public static final String PRISE_BANG_ACTIVITY = "priseBangActivity";
		//获取首页活动
		public static final String HOME_PAGE_ACTIVITY = "getHomePageActivity";
		//获取活动签到信息
		public static final String ACTZ_QIANDAO_LIST = "getActivitySignInfo";
		//活动评论列表接口
		public static final String ACTZ_REPLY = "getActivityReplyList";
		//回复活动评论接口
		public static final String ACTZ_REPLY_HUIFU = "commentActivityReply";
		//点赞评论接口
		public static final String ACTZ_REPLY_PRISE = "priseActivityReply";
		//添加评论接口
		public static final String ADD_ACTZ_REPLY = "publishActivityReply";
		public static final String ADD_INFORM_AGAINST="addInformAgainst";//举报接口
		//添加收藏
		public static final String ADD_MY_COLLECT="addMyCollect";
		//activity活动精彩内容
		public static final String MORE_ACTIVITY = "getMoreBangActivityList";
		//参加activity活动接口
		public static final String JOIN_BANG_ACTIVITY = "joinBangActivity";
		//活动评论接口
		public static final String BANG_ACTIVITY_ADD_HUIFU = "commentActivityReply";
		/**
		 * This line and the next ones repeat values held by the ACTZ_ constants above.
		 * BANG_ACTIVITY_ADD_REPLY matches ADD_ACTZ_REPLY, BANG_ACTIVITY_REPLY matches ACTZ_REPLY
		 * and BANG_ACTIVITY_REPLY_PRISE matches ACTZ_REPLY_PRISE, just as BANG_ACTIVITY_ADD_HUIFU
		 * matches ACTZ_REPLY_HUIFU, so either name of a pair reaches the same endpoint.
		 */
		public static final String BANG_ACTIVITY_ADD_REPLY = "publishActivityReply";
		public static final String BANG_ACTIVITY_DETAIL = "getBangActivityDetail";
		public static final String BANG_ACTIVITY_LIST = "getBangActivityList";
		public static final String BANG_ACTIVITY_REPLY = "getActivityReplyList";
		public static final String BANG_ACTIVITY_REPLY_PRISE = "priseActivityReply";
		//添加签到接口
		public static final String BANG_QIANDAO = "bangSignIn";
		//获取签到信息 
		public static final String BANG_QIANDAO_LIST = "getSignInfoB";
		//获取签到提示
		public static final String BANG_QIANDAO_TIP = "getSignInfoA";
		//删除我的订单 
		public static final String DELETE_MY_ORDER = "deleteMyOrder";
	}

}
