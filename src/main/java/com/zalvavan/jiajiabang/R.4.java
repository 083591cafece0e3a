package com.zalvavan.jiajiabang;

public final class R {
	
	public static final class id {
		public static final int myhome_actionbar_village=2131165707; //我的小区
		
		public static final int name=2131165285;   //姓名
		public static final int nameText=2131166202;  //姓名
		public static final int nameTextView=2131166272;   //姓名
		
		public static final int myhudong=2131165523;
		public static final int myhuodong=2131165525;   //我的活动
		
        public static final int nameEdit=2131165273; //编辑名字
        
        public static final int name_content_layout=2131165284; //名字+内容布局
        
        public static final int name_content_time_layout=2131165305; //名字、内容、时间
        
        
        public static final int naturalName=2131165564;
        
        
        public static final int negativeButton=2131165866; //取消按钮
        
        public static final int newPwdEdit=2131165502; //新密码
        
        public static final int news_webView=2131166164;   //新闻的webView
        
        
        public static final int no=2131165237;
        public static final int noDataView=2131165508;   //无数据页面
        public static final int noScrollgridview=2131166300; //九宫格布局
        public static final int no_data=2131165723; //无数据页面
        public static final int nodataLinearLayout=2131165936;//没有数据
        public static final int none=2131165206;
        
        
        
        
        
        
        
        public static final int oneImg=2131165289;
        public static final int oneself_layout=2131165687;
        public static final int orderNumberText=2131165812;    //订单号
        public static final int orderNumbertv=2131165633;//订单编号
        public static final int order_code=2131166166;//订单编号
        public static final int originalPrice=2131165597;   //原价
        public static final int outsideInset=2131165212;  // This corresponds to bounds specified by outsideInset in the style.
        public static final int outsideOverlay=2131165211;  // This corresponds to the all-enclosing
        // outer bounds, as specified by outsideOverlay in the style.
        public static final int ovalLayout1=2131166075;
        public static final int ower_tv=2131165656;//房主 
        public static final int ownerLogo=2131165569;
        public static final int onclickbut=2131165631;
        public static final int order_list=2131165422;//订单列表
        public static final int om_top=2131165423;
        public static final int om_ordernum=2131165427;//订单编号
        public static final int om_yanse=2131165434;//商品颜色
        public static final int om_name=2131165433;//商品名称   
        public static final int om_img=2131165432;//订单图片
        public static final int om_status=2131165430;//订单状态
        public static final int om_status1=2131165821;//订单状态
        public static final int om_status2=2131165828;//订单状态
        public static final int om_mid=2131165431;
        public static final int om_check_code=2131165429;//验证码
        public static final int om_end=2131165435;
        public static final int om_shifk=2131165436;//实付款
        public static final int order_usebangbi=2131165437;//使用邦币
        public static final int order_cancel_but=2131165438;//取消订单
        public static final int order_queren_but=2131165439;//确认订单
        public static final int order_comment_but=2131165440;//评论订单
        public static final int oneselfHeadImg=2131165916;   //用户的头像
        
        
        
        
        
        
        public static final int pull_down_view=2131165301;
        public static final int praise=2131165307;                //赞
        
        public static final int pic_layout=2131165420; //图片布局
        public static final int phrase_edit=2131165660; //短语编辑
        
        public static final int payMoney=2131165819;//支付金额
        public static final int pay=2131165792;
        public static final int phoneText=2131165809;  //手机号码
        public static final int pinglun=2131165743;   //评论
        public static final int pnl_img_search=2131166113;
        public static final int placedTopBox=2131166103;

        public static final int qhb_iv_redPacket=2131166210;
        public static final int qhb_llayout1=2131166212;  //内容布局
        public static final int qhb_llayout2=2131166215;  //内容布局
        public static final int qiangrebbut=2131166231;
        
        public static final int qhb_weilingqunum=2131165580;

        
        
        
        public static final int quit=2131165200;
        
        public static final int redpacket_list=2131166154;
        public static final int refresh_hint=2131166049;   //下拉刷新
        public static final int reply=2131165836;
        public static final int replyLinearLayout=2131166297;
        public static final int retransmission=2131165697;    //转帖
        public static final int retransmission_list_view=2131165562;  //转帖列表
         public static final int restart_preview=2131165201;  //重启
         public static final int retrievePwd=2131165485;    //找回密码
         public static final int return_scan_result=2131165202;
         public static final int right=2131165221;  //右边
        public static final int rightToLeft=2131165186;
        public static final int roomname_tv=2131165655;//房间名称
        public static final int rootView=2131165683;  //根布局
        public static final int right_radio_btn=2131165913;
        public static final int root=2131165268;
        public static final int root_layout=2131165681; //根布局
        public static final int roommember=2131165571;    //成员
        public static final int rtl=2131165225;   //右边到左边
        public static final int right1=2131165912;  
        public static final int rl_content=2131165940;
        public static final int rlayout_search=2131165923;   //搜索
        public static final int room_redpacket_list=2131165581;
        public static final int roominfo_llayout_editdes=2131165575;//编辑介绍
        public static final int relative=2131165520;
        public static final int refresh_time=2131166228;   //刷新时间
        public static final int search=2131165313;
        public static final int search_layout=2131165312;   //搜索栏布局
        public static final int search_list=2131165585;
        public static final int search_rl=2131165518;
        public static final int searchButton=2131165504;   //搜索按钮
        public static final int searchEditText=2131166099;   //搜索框
        public static final int scrolling=2131165239;
        public static final int scrollView=2131165641;
        public static final int sendBtn=2131165833;
        public static final int set_top=2131165755;   //置顶
        public static final int surfaceView=2131166111;   
        public static final int save=2131165699;  //保存
        public static final int scan_light=2131165551;//闪光灯
        public static final int smallName=2131165832;
        public static final int status=2131165494;  //状态
        public static final int submit=2131165795;    //提交按钮
        public static final int shareBtn=2131165674;   //分享按钮
        public static final int share_layout=2131166233;  //分享栏布局
        public static final int splitLine=2131165297;   //分隔线
        public static final int slipButton=2131165647;
        public static final int share=2131165698;
        public static final int shop_detail=2131165371;
        public static final int shopping=2131165264;
        public static final int signatureEditText=2131166188;//签名
        public static final int sLayout_content=2131166304;  //布局
        public static final int status_1=2131166168;
        public static final int status_2=2131166170;
        public static final int status_3=2131166172;
        public static final int sqbut=2131165577;
        public static final int surebtn=2131165862;
        public static final int sellnum1=2131166008; 
        public static final int shop_image=2131165770;
        public static final int newtopic_list=2131165992;    //新帖子列表
        public static final int newtopic_title=2131165993;
        public static final int newtopic_tab=2131165995;   //新帖子tab
        public static final int newtopic_bang=2131165994;
        public static final int newtopic_face=2131165996;
        public static final int newtopic_name=2131165997;   //新帖子名字
        public static final int newtopic_time=2131165998;   //新帖子创建时间
        public static final int newtopic_huifu_count=2131165999;   //新帖子回复个数
        public static final int userNameText=2131165808;  //用户姓名
        public static final int user_address=2131165539;    //用户地址
        public static final int user_age=2131165536;    //用户年龄
        public static final int user_brithday=2131165535;  //用户生日
        public static final int user_city=2131165537;    //用户城市
        public static final int user_community=2131165538;    //用户小区
        public static final int user_face=2131165480;   //用户头像
        public static final int user_image=2131165985;
        public static final int user_name=2131165986;
        public static final int user_sex=2131165534;    //用户性别
        public static final int user_signature=2131165540;    //用户签名
        public static final int user_messages_listView=2131166229;
        public static final int txt_cancel=2131166306;
        
        public static final int signature=2131166145;   //签名
        public static final int sexLayout=2131166184;   //性别布局
        public static final int sexTextView=2131166185;
        public static final int spinnerImageView=2131165859;
        public static final int sharePic=2131165673; //分享的图片
        
        public static final int tv=2131165490;
        public static final int text=2131165645;
        public static final int time=2131165271;//时间
        public static final int tuijian_ll=2131165491;//推荐
        public static final int tipAdd=2131165396;//文字提示
        public static final int textView0=2131165461;
        public static final int text1=2131165605;
        public static final int text2=2131165616;
        public static final int text3=2131166059;
        public static final int textView14=2131165598;
        public static final int tv1=2131165601;
        public static final int tv3=2131165603;
        public static final int textView16=2131165618;
        public static final int tipHead=2131165554;//头部文字
        
        public static final int topic=2131165495;
        public static final int topDown=2131165185;
        public static final int tag_name=2131165719;
        public static final int tuijian=2131165637;//推荐
        public static final int tags=2131165718;//标签
        public static final int title=2131165713;
        public static final int textView=2131166048;
        public static final int tab4=2131166138;
        public static final int tab5=2131166139;
        
        public static final int telFM=2131165894; //切换到打电话模式
        public static final int talkFM=2131165893;//切换到聊天模式
        public static final int tel=2131165729;//打电话模块view

        public static final int topbar=2131165712;   //顶部
        
        public static final int toroomred=2131165566;
        public static final int toroommeb=2131165316;
        public static final int tomeb_count=2131165574;
        public static final int touserinfo=2131165568;//用户详情
        public static final int nickname=2131165570;
        
        
        public static final int tab1=2131165701;
        public static final int tab2=2131165702;
        public static final int tab3=2131165703;
        public static final int shop_name=2131165341;
        public static final int shop_detail_fenshu=2131165374;
        public static final int shopratingBar=2131165627;// 评分
        public static final int shopimage=2131165496;//店铺图片
        public static final int shopname=2131165497;//店铺名称
        public static final int shopline=2131165629;
        
        public static final int shopimg=2131165625;
        public static final int tribename=2131165623;
        public static final int shopsll=2131165624;
        public static final int tribeMemberCount=2131166015;
        public static final int voucherNumber=2131165378;// 邦券编号
        public static final int peopleNum=2131165686;
        public static final int tv_goodintro=2131165414;  //商品介绍
        public static final int tv_goodname=2131165413;  //商品名称
        public static final int tv_newprice=2131165415;  //新价
        public static final int tv_oldprice=2131165416;  //原价
        public static final int  tv_wordcount=2131165419;   //字数统计
        public static final int  tv_url=2131165867;
        public static final int status_radio_1=2131166169;
        public static final int status_radio_2=2131166171;
        public static final int status_radio_3=2131166173;
        public static final int pwdEdit=2131165483; //密码编辑
        public static final int pwdEdit2=2131165555;
        public static final int rmb = 2131165342;
        public static final int tv_searchorcancel=2131165584;//搜索或取消
        
        public static final int  qhb_sumredpacket=2131165579;
        public static final int  textView_sqbut=2131165578;
         public static final int phoneEdit=2131165481;
         public static final int shops_list=2131165635; //团购list
         
         public static final int name_layout=2131165272; 
         public static final int time_layout=2131165270; 
         public static final int shoplove=2131166006;
         
         public static final int videoView=2131166110;
         public static final int newChat=2131166123;//新聊天信息
         public static final int newMsgBox=2131166104;//新聊天信息
         
         public static final int pengyouquan=2131166239;  //朋友圈  
         public static final int pengyouquan_layout=2131166238;  //朋友圈布局
         public static final int popmenu=2131165917;  //popmenu的界面 
         
         public static final int   voucher_tuikuan=2131165827;
        
         public static final int tjz_item_img=2131166307;
         public static final int tjz_item_project=2131166308;
         public static final int tjz_item_address=2131166309;
         public static final int tjz_item_money=2131166310;
         public static final int qhb_tv_money=2131166211;  //金钱 
         public static final int qhb_tv_name=2131166213;  //名称
         public static final int qhb_tv_sum=2131166214;
         public static final int qhb_tv_num=2131166216;
         public static final int qhb_tv_date=2131166217;  //日期 
         public static final int qhb_tv_quqiang=2131166218;  //去抢  
         public static final int qhb_tv_yiqiangwan=2131166219;  //已抢完 
         public static final int pay_order_goodsname=2131166179;
         public static final int pay_order_sumprice=2131166180; //合计金额
         public static final int vpage_myhome=2131165982;
         
         public static final int point_layout=2131165666;//小点布局
         public static final int pager_guide=2131165667;//引导页面容器
         
         public static final int textVie11 = 2131166192;
         
         public static final int small=2131165651;
         public static final int num=2131165395;
         public static final int title_frame=2131165714;
		 
		 public static final int shop_detail_imageurl=2131166240; 
		 public static final int shop_detail_name=2131166241; 
		 public static final int shop_detail_address=2131166242; 
		 public static final int shop_detail_phone=2131166243; 
		 public static final int shop_detail_vouchernum=2131166244; 
		 public static final int shop_detail_voucherlist=2131166245; 
		 public static final int shop_detail_voucher_id=2131166251; 
		 public static final int shop_detail_shopname=2131166252; 
		 public static final int shop_detail_description=2131166247; 
		 public static final int shop_detail_discusslist=2131166248; 
		 public static final int shop_detail_goodsprice=2131166253; 
		 public static final int shop_detail_originalprice=2131166254; 
		 public static final int shop_detail_number=2131166255; 
		 
		 public static final int voucher_name=2131165380;   //代金券名字
		 public static final int voucher_number=2131165381;
		 public static final int voucher_goodsPrice=2131165382;
		 public static final int voucher_originalPrice=2131165383;


		 
		 public static final int   voucher_detail_fenshu=2131166324;  //商品評分
		 public static final int   voucher_detail_peoplenum1=2131166325;
 		 public static final int   voucher_detail_peoplenum2=2131166326;
 		 public static final int   voucher_detail_shopAddress=2131166327;  //商品詳細地址
 		 public static final int   voucher_detail_shopPhone=2131166328;  //商品電話
 		 public static final int   voucher_detail_webview=2131166329;
 		 
 		 public static final int   voucher_detail_discusslist=2131166330;
 		 //底部
 		 public static final int   voucher_detail_qita_imageurl=2131166331;  
 		 public static final int   voucher_detail_qita_shopname=2131166332;  
 		 public static final int   voucher_detail_qita_number=2131166333;  
 		 public static final int   voucher_detail_qita_goodsprice=2131166334;  
 		 public static final int   voucher_detail_qita_originalprice=2131166335;  
 		 

		 //代金券详情界面  
		 public static final int voucher_detail_goodsImg=2131166315; //代金券图片
		 public static final int voucher_detail_goodsPrice=2131166316;
		 public static final int voucher_detail_originalPrice=2131166317;
		 public static final int voucher_detail_sellNum=2131166318; //代金券卖出量
		 public static final int voucher_detail_buyNow=2131166319;

		 public static final int voucher_detail_shopName=2131166320;
		 
		 public static final int voucher_detail_goodsName=2131166321;
		 
		 public static final int progressBar=2131166001;

		 public static final int net_fail=2131165506;
		 public static final int never=2131165218;
		 public static final int newtopic_zan_count=2131166000;
		 public static final int nextButton=2131165553;
		 public static final int nextText=2131166025;
		 public static final int noScrollgridview_life=2131166053;
		 public static final int normal=2131165245;
		 public static final int notes=2131166175;
		 public static final int notes_2=2131166177;
		 public static final int notes_2_lin=2131166176;
		 public static final int numEdit=2131165408;
		 public static final int number=2131165458;
		 public static final int okBtn=2131165556;
		 public static final int okImageView=2131166270;
		 public static final int okTextView=2131165557;
		 public static final int oneFriend_tasks_view=2131166134;
		 public static final int other=2131165265;
		 public static final int payFail=2131166178;
		 public static final int paySuccess=2131166181;
		 public static final int payText=2131165334;
		 public static final int payValue=2131165335;
		 public static final int pay_money=2131165758;
		 public static final int pay_type=2131166167;
		 public static final int payprice=2131165632;
		 public static final int person_imageView=2131166148;
		 public static final int person_textView=2131166149;
		 public static final int photo_bt_del=2131166281;
		 public static final int photo_bt_enter=2131166282;
		 public static final int photo_bt_exit=2131166280;
		 public static final int photo_relativeLayout=2131166279;
		 public static final int photo_wall=2131165281;
		 public static final int points=2131166077;
		 public static final int positiveButton=2131165865;
		 public static final int praiseLayout=2131165696;
		 public static final int praise_pic=2131165689;
		 public static final int praise_text=2131165690;
		 public static final int preview_view=2131165389;
		 public static final int price=2131165411;
		 public static final int progress=2131166227;
		 public static final int pull_to_refresh_header=2131166222;
		 public static final int pull_to_refresh_image=2131166225;
		 public static final int pull_to_refresh_progress=2131166220;
		 public static final int pull_to_refresh_text=2131166223;
		 public static final int pull_to_refresh_updated_at=2131166224;
		 public static final int pwdConfirmEdit=2131165503;
		 public static final int qiandao=2131165776;
		 public static final int radio0=2131165669;
		 public static final int radio1=2131165670;
		 public static final int radio2=2131165671;
		 public static final int radio3=2131165672;
		 public static final int radioGroup1=2131165668;
		 public static final int radio_group=2131166078;
		 public static final int real_name=2131165533;
		 public static final int registerBtn=2131165486;
		 public static final int remarkEdit=2131165558;
		 public static final int reply_content=2131165734;
		 public static final int replyimg=2131166298;
		 public static final int right3=2131165914;
		 public static final int right_mask=2131165550;
		 public static final int search_with_punctuation=2131165384;
		 public static final int sellnum=2131166009;
		 public static final int sellnum2=2131166010;
		 public static final int shenhe=2131166174;
		 public static final int shopAddress=2131166016;
		 public static final int shop_detail_peoplenum=2131165375;
		 public static final int shop_detail_ratingBar1=2131165373;
		 public static final int shopbuybut=2131165604;
		 public static final int shopcommentlv=2131166020;
		 public static final int shopgategorylist=2131165622;
		 public static final int shopll=2131166014;
		 public static final int shoucang=2131165733;
		 public static final int singleChoice=2131165247;
		 public static final int smile=2131165663;
		 public static final int smile_layout=2131165662;
		 public static final int software=2131165222;
		 public static final int start_time=2131165768;
		 public static final int submitbtn=2131165421;
		 public static final int tabbarIcon=2131166275;
		 public static final int tabbarLine=2131166277;
		 public static final int tabbarTitle=2131166276;
		 public static final int tabcontent=2131166046;
		 public static final int tag1=2131166017;
		 public static final int tag2=2131166018;
		 public static final int tags_grid=2131165789;
		 public static final int tags_item=2131165787;
		 public static final int tags_select=2131165788;
		 public static final int take_pic=2131166044;
		 public static final int take_picture=2131165280;
		 public static final int talkReplyView=2131166296;
		 public static final int telephone=2131166183;
		 public static final int textCounterTextView=2131166263;
		 public static final int textEditText=2131166261;
		 public static final int textEnd=2131165232;
		 public static final int textStart=2131165231;
		 public static final int textVi=2131166061;
		 public static final int textView1=2131165250;
		 public static final int textView10=2131165477;
		 public static final int textView11=2131165476;
		 public static final int textView12=2131165478;
		 public static final int textView2=2131165251;
		 public static final int textView3=2131165252;
		 public static final int textView4=2131165253;
		 public static final int textView5=2131165466;
		 public static final int textView6=2131165469;
		 public static final int textView7=2131165470;
		 public static final int textView8=2131165473;
		 public static final int textView9=2131165317;
		 public static final int threeFriend_tasks_view=2131166136;
		 public static final int timeIcon=2131165286;
		 public static final int timePicker1=2131166301;
		 public static final int timeText=2131166203;
		 public static final int timeView=2131166101;
		 public static final int tip_num=2131165640;
		 public static final int tip_text=2131165638;
		 public static final int titleEditText=2131166259;
		 public static final int titleLayout=2131166258;
		 public static final int title_bar=2131165345;
		 public static final int title_btn_left=2131165852;
		 public static final int title_btn_right=2131165854;
		 public static final int title_size=2131165716;
		 public static final int title_tip=2131165784;
		 public static final int title_txt=2131165853;
		 public static final int titlebar=2131165851;
		 public static final int today_layout=2131165965;
		 public static final int top_layout=2131165282;
		 public static final int top_mask=2131165545;
		 public static final int top_radio_group=2131165908;
		 public static final int topic_attention_count=2131165991;
		 public static final int traffic=2131165262;
		 public static final int tv_centerpoint=2131166021;
		 public static final int tv_date=2131166022;
		 public static final int tv_endtime=2131166198;
		 public static final int tv_loading=2131165850;
		 public static final int tv_money=2131166024;
		 public static final int tv_starttime=2131166196;
		 public static final int tv_tag=2131166278;
		 public static final int tv_time=2131166023;
		 public static final int tv_title=2131166337;
		 public static final int twoFriend_tasks_view=2131166135;
		 public static final int txl_img_search=2131165386;
		 public static final int txl_tv=2131165385;
		 public static final int txt_title=2131166303;
		 public static final int txtcount=2131165522;
		 public static final int update=2131165646;
		 public static final int updateApk=2131166199;
		 public static final int updatePasswd=2131166191;
		 public static final int update_progress=2131166311;
		 public static final int update_progress_text=2131166313;
		 public static final int update_progress_text2=2131166312;
		 public static final int versionName=2131166200;
		 public static final int vertical=2131165208;
		 public static final int viewEnd=2131165235;
		 public static final int viewStart=2131165234;
		 public static final int view_page=2131165764;
		 public static final int view_wordwrap_attention=2131165329;
		 public static final int view_wordwrap_other=2131165331;
		 public static final int viewfinder_view=2131165390;
		 public static final int viewpager=2131165531;
		 public static final int visible=2131165203;
		 public static final int voucher_detail_ratingBar1=2131166323;
		 public static final int voucher_discuss_list=2131166336;
		 public static final int voucher_shop_name=2131165372;
		 public static final int webView=2131165370;
		 public static final int weekDateline=2131165970;
		 public static final int weekGet=2131165972;
		 public static final int weekPay=2131165971;
		 public static final int week_layout=2131165969;
		 public static final int weibo=2131166235;
	}
}
