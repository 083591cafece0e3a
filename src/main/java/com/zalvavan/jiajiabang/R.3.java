package com.zalvavan.jiajiabang;

public final class R {
	public static final class drawable {
		// aapt resource value: 0x7f020234
		public static final int login_notx = 0x7f020234;

		// aapt resource value: 0x7f020235
		public static final int login_password = 0x7f020235;

		// aapt resource value: 0x7f020236
		public static final int login_reg_button = 0x7f020236;

		// aapt resource value: 0x7f020237
		public static final int login_user = 0x7f020237;

		// aapt resource value: 0x7f020238
		public static final int login_xl = 0x7f020238;

		// aapt resource value: 0x7f020239
		public static final int logo_b = 0x7f020239;

		// aapt resource value: 0x7f02023a
		public static final int logo_bluetooth = 0x7f02023a;

		// aapt resource value: 0x7f02023b
		public static final int logo_douban = 0x7f02023b;

		// aapt resource value: 0x7f02023c
		public static final int logo_dropbox = 0x7f02023c;

		// aapt resource value: 0x7f02023d
		public static final int logo_email = 0x7f02023d;

		// aapt resource value: 0x7f02023e
		public static final int logo_evernote = 0x7f02023e;

		// aapt resource value: 0x7f02023f
		public static final int logo_facebook = 0x7f02023f;

		// aapt resource value: 0x7f020240
		public static final int logo_facebookmessenger = 0x7f020240;

		// aapt resource value: 0x7f020241
		public static final int logo_flickr = 0x7f020241;

		// aapt resource value: 0x7f020242
		public static final int logo_foursquare = 0x7f020242;

		// aapt resource value: 0x7f020243
		public static final int logo_googleplus = 0x7f020243;

		// aapt resource value: 0x7f020244
		public static final int logo_instagram = 0x7f020244;

		// aapt resource value: 0x7f020245
		public static final int logo_instapaper = 0x7f020245;

		// aapt resource value: 0x7f020246
		public static final int logo_kaixin = 0x7f020246;

		// aapt resource value: 0x7f020247
		public static final int logo_kakaostory = 0x7f020247;

		// aapt resource value: 0x7f020248
		public static final int logo_kakaotalk = 0x7f020248;

		// aapt resource value: 0x7f020249
		public static final int logo_line = 0x7f020249;

		// aapt resource value: 0x7f02024a
		public static final int logo_linkedin = 0x7f02024a;

		// aapt resource value: 0x7f02024b
		public static final int logo_mingdao = 0x7f02024b;

		// aapt resource value: 0x7f02024c
		public static final int logo_pinterest = 0x7f02024c;

		// aapt resource value: 0x7f02024d
		public static final int logo_pocket = 0x7f02024d;

		// aapt resource value: 0x7f02024e
		public static final int logo_qq = 0x7f02024e;

		// aapt resource value: 0x7f02024f
		public static final int logo_qzone = 0x7f02024f;

		// aapt resource value: 0x7f020250
		public static final int logo_renren = 0x7f020250;

		// aapt resource value: 0x7f020251
		public static final int logo_shortmessage = 0x7f020251;

		// aapt resource value: 0x7f020252
		public static final int logo_sinaweibo = 0x7f020252;

		// aapt resource value: 0x7f020253
		public static final int logo_sohusuishenkan = 0x7f020253;

		// aapt resource value: 0x7f020254
		public static final int logo_tencentweibo = 0x7f020254;

		// aapt resource value: 0x7f020255
		public static final int logo_tumblr = 0x7f020255;

		// aapt resource value: 0x7f020256
		public static final int logo_twitter = 0x7f020256;

		// aapt resource value: 0x7f020257
		public static final int logo_vkontakte = 0x7f020257;

		// aapt resource value: 0x7f020258
		public static final int logo_wechat = 0x7f020258;

		// aapt resource value: 0x7f020259
		public static final int logo_wechatfavorite = 0x7f020259;

		// aapt resource value: 0x7f02025a
		public static final int logo_wechatmoments = 0x7f02025a;

		// aapt resource value: 0x7f02025b
		public static final int logo_whatsapp = 0x7f02025b;

		// aapt resource value: 0x7f02025c
		public static final int logo_yixin = 0x7f02025c;

		// aapt resource value: 0x7f02025d
		public static final int logo_yixinmoments = 0x7f02025d;

		// aapt resource value: 0x7f02025e
		public static final int logo_youdao = 0x7f02025e;

		// aapt resource value: 0x7f02025f
		public static final int mfangtouxiangda = 0x7f02025f;

		// aapt resource value: 0x7f020260
		public static final int miaosha = 0x7f020260;

		// aapt resource value: 0x7f020261
		public static final int mike_button = 0x7f020261;

		// aapt resource value: 0x7f020262
		public static final int mm_title_act_btn = 0x7f020262;

		// aapt resource value: 0x7f020263
		public static final int mm_title_act_btn_disable = 0x7f020263;

		// aapt resource value: 0x7f020264
		public static final int mm_title_act_btn_focused = 0x7f020264;

		// aapt resource value: 0x7f020265
		public static final int mm_title_act_btn_normal = 0x7f020265;

		// aapt resource value: 0x7f020266
		public static final int mm_title_act_btn_pressed = 0x7f020266;

		// aapt resource value: 0x7f020267
		public static final int mm_title_btn_focused = 0x7f020267;

		// aapt resource value: 0x7f020268
		public static final int mm_title_btn_normal = 0x7f020268;

		// aapt resource value: 0x7f020269
		public static final int mm_title_btn_pressed = 0x7f020269;

		// aapt resource value: 0x7f02026a
		public static final int mm_title_btn_right = 0x7f02026a;

		// aapt resource value: 0x7f02026b
		public static final int more = 0x7f02026b;

		// aapt resource value: 0x7f02026c
		public static final int msg_arrow_r = 0x7f02026c;

		// aapt resource value: 0x7f02026d
		public static final int msg_audio_icon = 0x7f02026d;

		// aapt resource value: 0x7f02026e
		public static final int msg_audio_icon1 = 0x7f02026e;

		// aapt resource value: 0x7f02026f
		public static final int msg_audio_icon2 = 0x7f02026f;

		// aapt resource value: 0x7f020270
		public static final int msg_audio_icon_bg = 0x7f020270;

		// aapt resource value: 0x7f020271
		public static final int msg_audio_my_icon = 0x7f020271;

		// aapt resource value: 0x7f020272
		public static final int msg_audio_my_icon_bg = 0x7f020272;

		// aapt resource value: 0x7f020273
		public static final int msg_audio_reading = 0x7f020273;

		// aapt resource value: 0x7f020274
		public static final int msg_bg_0_s = 0x7f020274;

		// aapt resource value: 0x7f020275
		public static final int msg_bg_1_b = 0x7f020275;

		// aapt resource value: 0x7f020276
		public static final int msg_bg_1_s = 0x7f020276;

		// aapt resource value: 0x7f020277
		public static final int msg_bg_2_b = 0x7f020277;

		// aapt resource value: 0x7f020278
		public static final int msg_bg_2_s = 0x7f020278;

		// aapt resource value: 0x7f020279
		public static final int msg_bg_3_b = 0x7f020279;

		// aapt resource value: 0x7f02027a
		public static final int msg_bg_3_s = 0x7f02027a;

		// aapt resource value: 0x7f02027b
		public static final int msg_bg_4_b = 0x7f02027b;

		// aapt resource value: 0x7f02027c
		public static final int msg_bg_4_s = 0x7f02027c;

		// aapt resource value: 0x7f02027d
		public static final int msg_bg_5_b = 0x7f02027d;

		// aapt resource value: 0x7f02027e
		public static final int msg_bg_5_s = 0x7f02027e;

		// aapt resource value: 0x7f02027f
		public static final int msg_cancel_bg = 0x7f02027f;

		// aapt resource value: 0x7f020280
		public static final int msg_fasongshibai = 0x7f020280;

		// aapt resource value: 0x7f020281
		public static final int msg_fasongshibaixiaode = 0x7f020281;

		// aapt resource value: 0x7f020282
		public static final int msg_kuang = 0x7f020282;

		// aapt resource value: 0x7f020283
		public static final int msg_loc_address = 0x7f020283;

		// aapt resource value: 0x7f020284
		public static final int msg_loc_img = 0x7f020284;

		// aapt resource value: 0x7f020285
		public static final int msg_loc_point = 0x7f020285;

		// aapt resource value: 0x7f020286
		public static final int msg_loc_text_bg = 0x7f020286;

		// aapt resource value: 0x7f020287
		public static final int msg_more_bg = 0x7f020287;

		// aapt resource value: 0x7f020288
		public static final int msg_net_bg = 0x7f020288;

		// aapt resource value: 0x7f020289
		public static final int msg_num_bg = 0x7f020289;

		// aapt resource value: 0x7f02028a
		public static final int msg_pic_delete = 0x7f02028a;

		// aapt resource value: 0x7f02028b
		public static final int msg_pic_forward = 0x7f02028b;

		// aapt resource value: 0x7f02028c
		public static final int msg_pic_save = 0x7f02028c;

		// aapt resource value: 0x7f02028d
		public static final int msg_pic_share = 0x7f02028d;

		// aapt resource value: 0x7f02028e
		public static final int msg_rec_bg = 0x7f02028e;

		// aapt resource value: 0x7f02028f
		public static final int msg_rec_bg_p = 0x7f02028f;

		// aapt resource value: 0x7f020290
		public static final int msg_rec_cancel_icon = 0x7f020290;

		// aapt resource value: 0x7f020291
		public static final int msg_rec_icon = 0x7f020291;

		// aapt resource value: 0x7f020292
		public static final int msg_rec_time_icon = 0x7f020292;

		// aapt resource value: 0x7f020293
		public static final int msg_record_bg = 0x7f020293;

		// aapt resource value: 0x7f020294
		public static final int msg_switch = 0x7f020294;

		// aapt resource value: 0x7f020295
		public static final int msg_time_bg = 0x7f020295;

		// aapt resource value: 0x7f020296
		public static final int msg_tip_bg = 0x7f020296;

		// aapt resource value: 0x7f020297
		public static final int msg_video_play = 0x7f020297;

		// aapt resource value: 0x7f020298
		public static final int msg_xiaoluyin = 0x7f020298;

		// aapt resource value: 0x7f020299
		public static final int msg_xiaoxidadian = 0x7f020299;

		// aapt resource value: 0x7f02029a
		public static final int msgsetbg = 0x7f02029a;

		// aapt resource value: 0x7f02029b
		public static final int my_friend_banner = 0x7f02029b;

		// aapt resource value: 0x7f02029c
		public static final int navigation_bg = 0x7f02029c;

		// aapt resource value: 0x7f02029d
		public static final int navigation_bottom_bg = 0x7f02029d;

		// aapt resource value: 0x7f02029e
		public static final int navigation_top_bg = 0x7f02029e;

		// aapt resource value: 0x7f02029f
		public static final int navigation_top_pic = 0x7f02029f;

		// aapt resource value: 0x7f0202a0
		public static final int news_line = 0x7f0202a0;

		// aapt resource value: 0x7f0202a1
		public static final int no_chat = 0x7f0202a1;

		// aapt resource value: 0x7f0202a2
		public static final int no_round_corner = 0x7f0202a2;

		// aapt resource value: 0x7f0202a3
		public static final int nodata = 0x7f0202a3;

		// aapt resource value: 0x7f0202a4
		public static final int normalbj = 0x7f0202a4;

		// aapt resource value: 0x7f0202a5
		public static final int normalbj1 = 0x7f0202a5;

		// aapt resource value: 0x7f0202a6
		public static final int not_checked_sqaure = 0x7f0202a6;

		// aapt resource value: 0x7f0202a7
		public static final int om_mid = 0x7f0202a7;

		// aapt resource value: 0x7f0202a8
		public static final int om_mid_bg = 0x7f0202a8;

		// aapt resource value: 0x7f0202a9
		public static final int om_top = 0x7f0202a9;

		// aapt resource value: 0x7f0202aa
		public static final int on_pircture = 0x7f0202aa;

		// aapt resource value: 0x7f0202ab
		public static final int order_cancel_bg = 0x7f0202ab;

		// aapt resource value: 0x7f0202ac
		public static final int order_cancel_raido = 0x7f0202ac;

		// aapt resource value: 0x7f0202ad
		public static final int order_check_bg = 0x7f0202ad;

		// aapt resource value: 0x7f0202ae
		public static final int order_picture = 0x7f0202ae;

		// aapt resource value: 0x7f0202af
		public static final int ordermanager_cancel_bg = 0x7f0202af;

		// aapt resource value: 0x7f0202b0
		public static final int ordermanager_shure_bg = 0x7f0202b0;

		// aapt resource value: 0x7f0202b1
		public static final int ordermansger_img_bg = 0x7f0202b1;

		// aapt resource value: 0x7f0202b2
		public static final int outdent = 0x7f0202b2;

		// aapt resource value: 0x7f0202b3
		public static final int pager_point = 0x7f0202b3;

		// aapt resource value: 0x7f0202b4
		public static final int payfail = 0x7f0202b4;

		// aapt resource value: 0x7f0202b5
		public static final int paysuc = 0x7f0202b5;

		// aapt resource value: 0x7f0202b6
		public static final int paysuccess = 0x7f0202b6;

		// aapt resource value: 0x7f0202b7
		public static final int person_center = 0x7f0202b7;

		// aapt resource value: 0x7f0202b8
		public static final int person_center_down = 0x7f0202b8;

		// aapt resource value: 0x7f0202b9
		public static final int photo_wall_item_bg = 0x7f0202b9;

		// aapt resource value: 0x7f0202ba
		public static final int pin = 0x7f0202ba;

		// aapt resource value: 0x7f0202bb
		public static final int pircture_loading = 0x7f0202bb;

		// aapt resource value: 0x7f0202bc
		public static final int progressbar = 0x7f0202bc;

		// aapt resource value: 0x7f0202bd
		public static final int progressbar_img = 0x7f0202bd;

		// aapt resource value: 0x7f0202be
		public static final int publis_white = 0x7f0202be;

		// aapt resource value: 0x7f0202bf
		public static final int publis_white_down = 0x7f0202bf;

		// aapt resource value: 0x7f0202c0
		public static final int pulldown_bg = 0x7f0202c0;

		// aapt resource value: 0x7f0202c1
		public static final int qb_scan_btn_flash_disable = 0x7f0202c1;

		// aapt resource value: 0x7f0202c2
		public static final int qb_scan_btn_flash_down = 0x7f0202c2;

		// aapt resource value: 0x7f0202c3
		public static final int qb_scan_btn_flash_nor = 0x7f0202c3;

		// aapt resource value: 0x7f0202c4
		public static final int qb_scan_btn_myqrcode_down = 0x7f0202c4;

		// aapt resource value: 0x7f0202c5
		public static final int qb_scan_btn_myqrcode_nor = 0x7f0202c5;

		// aapt resource value: 0x7f0202c6
		public static final int qb_scan_btn_photo_down = 0x7f0202c6;

		// aapt resource value: 0x7f0202c7
		public static final int qb_scan_btn_photo_nor = 0x7f0202c7;

		// aapt resource value: 0x7f0202c8
		public static final int qhb_item_tv_blueline = 0x7f0202c8;

		// aapt resource value: 0x7f0202c9
		public static final int qinyouqun = 0x7f0202c9;

		// aapt resource value: 0x7f0202ca
		public static final int qq = 0x7f0202ca;

		// aapt resource value: 0x7f0202cb
		public static final int qq_constact_all = 0x7f0202cb;

		// aapt resource value: 0x7f0202cc
		public static final int qq_constact_font = 0x7f0202cc;

		// aapt resource value: 0x7f0202cd
		public static final int qq_constact_group = 0x7f0202cd;

		// aapt resource value: 0x7f0202ce
		public static final int qrcode_scan_line = 0x7f0202ce;

		// aapt resource value: 0x7f0202cf
		public static final int quexiaoyuande = 0x7f0202cf;

		// aapt resource value: 0x7f0202d0
		public static final int qunliaotouxiangkuang = 0x7f0202d0;

		// aapt resource value: 0x7f0202d1
		public static final int r_back_btn = 0x7f0202d1;

		// aapt resource value: 0x7f0202d2
		public static final int r_back_button_sel = 0x7f0202d2;

		// aapt resource value: 0x7f0202d3
		public static final int r_btn = 0x7f0202d3;

		// aapt resource value: 0x7f0202d4
		public static final int r_button = 0x7f0202d4;

		// aapt resource value: 0x7f0202d5
		public static final int r_button_sel = 0x7f0202d5;

		// aapt resource value: 0x7f0202d6
		public static final int radio1 = 0x7f0202d6;

		// aapt resource value: 0x7f0202d7
		public static final int radio2 = 0x7f0202d7;

		// aapt resource value: 0x7f0202d8
		public static final int radio_button_jxc_you = 0x7f0202d8;

		// aapt resource value: 0x7f0202d9
		public static final int radio_button_jxc_zuo = 0x7f0202d9;

		// aapt resource value: 0x7f0202da
		public static final int radio_button_selector = 0x7f0202da;

		// aapt resource value: 0x7f0202db
		public static final int rating_star_big = 0x7f0202db;

		// aapt resource value: 0x7f0202dc
		public static final int ratingstar_noselect = 0x7f0202dc;

		// aapt resource value: 0x7f0202dd
		public static final int ratingstar_selected = 0x7f0202dd;

		// aapt resource value: 0x7f0202de
		public static final int red_button_bg = 0x7f0202de;

		// aapt resource value: 0x7f0202df
		public static final int red_packet = 0x7f0202df;

		// aapt resource value: 0x7f0202e0
		public static final int redo = 0x7f0202e0;

		// aapt resource value: 0x7f0202e1
		public static final int redpacket = 0x7f0202e1;

		// aapt resource value: 0x7f0202e2
		public static final int redpacket_icon = 0x7f0202e2;

		// aapt resource value: 0x7f0202e3
		public static final int refresh_arrow = 0x7f0202e3;

		// aapt resource value: 0x7f0202e4
		public static final int refresh_bg = 0x7f0202e4;

		// aapt resource value: 0x7f0202e5
		public static final int refresh_progress = 0x7f0202e5;

		// aapt resource value: 0x7f0202e6
		public static final int remen = 0x7f0202e6;

		// aapt resource value: 0x7f0202e7
		public static final int reply = 0x7f0202e7;

		// aapt resource value: 0x7f0202e8
		public static final int retrans_bg_body = 0x7f0202e8;

		// aapt resource value: 0x7f0202e9
		public static final int retrans_bg_head = 0x7f0202e9;

		// aapt resource value: 0x7f0202ea
		public static final int return_red = 0x7f0202ea;

		// aapt resource value: 0x7f0202eb
		public static final int return_tab = 0x7f0202eb;

		// aapt resource value: 0x7f0202ec
		public static final int return_white = 0x7f0202ec;

		// aapt resource value: 0x7f0202ed
		public static final int right_more = 0x7f0202ed;

		// aapt resource value: 0x7f0202ee
		public static final int romredbut_bg = 0x7f0202ee;

		// aapt resource value: 0x7f0202ef
		public static final int room_rating_bar = 0x7f0202ef;

		// aapt resource value: 0x7f0202f0
		public static final int room_redpacket_redback = 0x7f0202f0;

		// aapt resource value: 0x7f0202f1
		public static final int round_blue_button_bg = 0x7f0202f1;

		// aapt resource value: 0x7f0202f2
		public static final int round_gray_button_bg = 0x7f0202f2;

		// aapt resource value: 0x7f0202f3
		public static final int round_red_button_bg = 0x7f0202f3;

		// aapt resource value: 0x7f0202f4
		public static final int sacn_pic = 0x7f0202f4;

		// aapt resource value: 0x7f0202f5
		public static final int scan_ercode = 0x7f0202f5;

		// aapt resource value: 0x7f0202f6
		public static final int scan_light = 0x7f0202f6;

		// aapt resource value: 0x7f0202f7
		public static final int scan_line = 0x7f0202f7;

		// aapt resource value: 0x7f0202f8
		public static final int scan_mask = 0x7f0202f8;

		// aapt resource value: 0x7f0202f9
		public static final int search = 0x7f0202f9;

		// aapt resource value: 0x7f0202fa
		public static final int search_bg = 0x7f0202fa;

		// aapt resource value: 0x7f0202fb
		public static final int search_edit_bg = 0x7f0202fb;

		// aapt resource value: 0x7f0202fc
		public static final int search_icon = 0x7f0202fc;

		// aapt resource value: 0x7f0202fd
		public static final int search_pic = 0x7f0202fd;

		// aapt resource value: 0x7f0202fe
		public static final int search_yellow_bg = 0x7f0202fe;

		// aapt resource value: 0x7f0202ff
		public static final int selector_add = 0x7f0202ff;

		// aapt resource value: 0x7f020300
		public static final int selector_back = 0x7f020300;

		// aapt resource value: 0x7f020301
		public static final int selector_back2 = 0x7f020301;

		// aapt resource value: 0x7f020302
		public static final int selector_dark_grey_bg = 0x7f020302;

		// aapt resource value: 0x7f020303
		public static final int selector_dianji = 0x7f020303;

		// aapt resource value: 0x7f020304
		public static final int selector_gray_bg = 0x7f020304;

		// aapt resource value: 0x7f020305
		public static final int selector_personcenter = 0x7f020305;

		// aapt resource value: 0x7f020306
		public static final int selector_publish = 0x7f020306;

		// aapt resource value: 0x7f020307
		public static final int selector_publish2 = 0x7f020307;

		// aapt resource value: 0x7f020308
		public static final int selector_room = 0x7f020308;

		// aapt resource value: 0x7f020309
		public static final int selector_saoyisao = 0x7f020309;

		// aapt resource value: 0x7f02030a
		public static final int selector_setting = 0x7f02030a;

		// aapt resource value: 0x7f02030b
		public static final int selector_sharebtn = 0x7f02030b;

		// aapt resource value: 0x7f02045e
		public static final int semi_black = 0x7f02045e;

		// aapt resource value: 0x7f02030c
		public static final int send = 0x7f02030c;

		// aapt resource value: 0x7f02030d
		public static final int set_icon_down = 0x7f02030d;

		// aapt resource value: 0x7f02030e
		public static final int set_icon_red = 0x7f02030e;

		// aapt resource value: 0x7f02030f
		public static final int set_ioc = 0x7f02030f;

		// aapt resource value: 0x7f020310
		public static final int set_ioc_down = 0x7f020310;

		// aapt resource value: 0x7f020311
		public static final int sex_female = 0x7f020311;

		// aapt resource value: 0x7f020312
		public static final int sex_man = 0x7f020312;

		// aapt resource value: 0x7f020313
		public static final int shape_bg_gray = 0x7f020313;

		// aapt resource value: 0x7f020314
		public static final int shape_little_gray_point = 0x7f020314;

		// aapt resource value: 0x7f020315
		public static final int shape_littlepoint_10dp = 0x7f020315;

		// aapt resource value: 0x7f020316
		public static final int shape_redstroke_2dpcorners = 0x7f020316;

		// aapt resource value: 0x7f020317
		public static final int shape_time_bg = 0x7f020317;

		// aapt resource value: 0x7f020318
		public static final int share_icon = 0x7f020318;

		// aapt resource value: 0x7f020319
		public static final int share_icon_dianji = 0x7f020319;

		// aapt resource value: 0x7f02031a
		public static final int sharelogo = 0x7f02031a;

		// aapt resource value: 0x7f02031b
		public static final int shengqing_bg = 0x7f02031b;

		// aapt resource value: 0x7f02031c
		public static final int shijiandilan = 0x7f02031c;

		// aapt resource value: 0x7f02031d
		public static final int shop_03 = 0x7f02031d;

		// aapt resource value: 0x7f02031e
		public static final int shop_05 = 0x7f02031e;

		// aapt resource value: 0x7f02031f
		public static final int shopbut_04 = 0x7f02031f;

		// aapt resource value: 0x7f020320
		public static final int shopbut_05 = 0x7f020320;

		// aapt resource value: 0x7f020321
		public static final int shopdetailbg = 0x7f020321;

		// aapt resource value: 0x7f020322
		public static final int shuaxin = 0x7f020322;

		// aapt resource value: 0x7f020323
		public static final int silence_icon = 0x7f020323;

		// aapt resource value: 0x7f020324
		public static final int skin_qzone_title_progress = 0x7f020324;

		// aapt resource value: 0x7f020325
		public static final int skyblue_actionbar_back_btn = 0x7f020325;

		// aapt resource value: 0x7f020326
		public static final int skyblue_actionbar_ok_btn = 0x7f020326;

		// aapt resource value: 0x7f020327
		public static final int skyblue_editpage_bg = 0x7f020327;

		// aapt resource value: 0x7f020328
		public static final int skyblue_editpage_close = 0x7f020328;

		// aapt resource value: 0x7f020329
		public static final int skyblue_editpage_divider = 0x7f020329;

		// aapt resource value: 0x7f02032a
		public static final int skyblue_editpage_image_bg = 0x7f02032a;

		// aapt resource value: 0x7f02032b
		public static final int skyblue_editpage_image_remove = 0x7f02032b;

		// aapt resource value: 0x7f02032c
		public static final int skyblue_logo_bluetooth = 0x7f02032c;

		// aapt resource value: 0x7f02032d
		public static final int skyblue_logo_bluetooth_checked = 0x7f02032d;

		// aapt resource value: 0x7f02032e
		public static final int skyblue_logo_douban = 0x7f02032e;

		// aapt resource value: 0x7f02032f
		public static final int skyblue_logo_douban_checked = 0x7f02032f;

		// aapt resource value: 0x7f020330
		public static final int skyblue_logo_dropbox = 0x7f020330;

		// aapt resource value: 0x7f020331
		public static final int skyblue_logo_dropbox_checked = 0x7f020331;

		// aapt resource value: 0x7f020332
		public static final int skyblue_logo_email = 0x7f020332;

		// aapt resource value: 0x7f020333
		public static final int skyblue_logo_email_checked = 0x7f020333;

		// aapt resource value: 0x7f020334
		public static final int skyblue_logo_evernote = 0x7f020334;

		// aapt resource value: 0x7f020335
		public static final int skyblue_logo_evernote_checked = 0x7f020335;

		// aapt resource value: 0x7f020336
		public static final int skyblue_logo_facebook = 0x7f020336;

		// aapt resource value: 0x7f020337
		public static final int skyblue_logo_facebook_checked = 0x7f020337;

		// aapt resource value: 0x7f020338
		public static final int skyblue_logo_facebookmessenger = 0x7f020338;

		// aapt resource value: 0x7f020339
		public static final int skyblue_logo_facebookmessenger_checked = 0x7f020339;

		// aapt resource value: 0x7f02033a
		public static final int skyblue_logo_flickr = 0x7f02033a;

		// aapt resource value: 0x7f02033b
		public static final int skyblue_logo_flickr_checked = 0x7f02033b;

		// aapt resource value: 0x7f02033c
		public static final int skyblue_logo_foursquare = 0x7f02033c;

		// aapt resource value: 0x7f02033d
		public static final int skyblue_logo_foursquare_checked = 0x7f02033d;

		// aapt resource value: 0x7f02033e
		public static final int skyblue_logo_googleplus = 0x7f02033e;

		// aapt resource value: 0x7f02033f
		public static final int skyblue_logo_googleplus_checked = 0x7f02033f;

		// aapt resource value: 0x7f020340
		public static final int skyblue_logo_instagram = 0x7f020340;

		// aapt resource value: 0x7f020341
		public static final int skyblue_logo_instagram_checked = 0x7f020341;

		// aapt resource value: 0x7f020342
		public static final int skyblue_logo_instapaper = 0x7f020342;

		// aapt resource value: 0x7f020343
		public static final int skyblue_logo_instapaper_checked = 0x7f020343;

		// aapt resource value: 0x7f020344
		public static final int skyblue_logo_kaixin = 0x7f020344;

		// aapt resource value: 0x7f020345
		public static final int skyblue_logo_kaixin_checked = 0x7f020345;

		// aapt resource value: 0x7f020346
		public static final int skyblue_logo_kakaostory = 0x7f020346;

		// aapt resource value: 0x7f020347
		public static final int skyblue_logo_kakaostory_checked = 0x7f020347;

		// aapt resource value: 0x7f020348
		public static final int skyblue_logo_kakaotalk = 0x7f020348;

		// aapt resource value: 0x7f020349
		public static final int skyblue_logo_kakaotalk_checked = 0x7f020349;

		// aapt resource value: 0x7f02034a
		public static final int skyblue_logo_line = 0x7f02034a;

		// aapt resource value: 0x7f02034b
		public static final int skyblue_logo_line_checked = 0x7f02034b;

		// aapt resource value: 0x7f02034c
		public static final int skyblue_logo_linkedin = 0x7f02034c;

		// aapt resource value: 0x7f02034d
		public static final int skyblue_logo_linkedin_checked = 0x7f02034d;

		// aapt resource value: 0x7f02034e
		public static final int skyblue_logo_mingdao = 0x7f02034e;

		// aapt resource value: 0x7f02034f
		public static final int skyblue_logo_mingdao_checked = 0x7f02034f;

		// aapt resource value: 0x7f020350
		public static final int skyblue_logo_neteasemicroblog = 0x7f020350;

		// aapt resource value: 0x7f020351
		public static final int skyblue_logo_neteasemicroblog_checked = 0x7f020351;

		// aapt resource value: 0x7f020352
		public static final int skyblue_logo_pinterest = 0x7f020352;

		// aapt resource value: 0x7f020353
		public static final int skyblue_logo_pinterest_checked = 0x7f020353;

		// aapt resource value: 0x7f020354
		public static final int skyblue_logo_pocket = 0x7f020354;

		// aapt resource value: 0x7f020355
		public static final int skyblue_logo_pocket_checked = 0x7f020355;

		// aapt resource value: 0x7f020356
		public static final int skyblue_logo_qq = 0x7f020356;

		// aapt resource value: 0x7f020357
		public static final int skyblue_logo_qq_checked = 0x7f020357;

		// aapt resource value: 0x7f020358
		public static final int skyblue_logo_qzone = 0x7f020358;

		// aapt resource value: 0x7f020359
		public static final int skyblue_logo_qzone_checked = 0x7f020359;

		// aapt resource value: 0x7f02035a
		public static final int skyblue_logo_renren = 0x7f02035a;

		// aapt resource value: 0x7f02035b
		public static final int skyblue_logo_renren_checked = 0x7f02035b;

		// aapt resource value: 0x7f02035c
		public static final int skyblue_logo_shortmessage = 0x7f02035c;

		// aapt resource value: 0x7f02035d
		public static final int skyblue_logo_shortmessage_checked = 0x7f02035d;

		// aapt resource value: 0x7f02035e
		public static final int skyblue_logo_sinaweibo = 0x7f02035e;

		// aapt resource value: 0x7f02035f
		public static final int skyblue_logo_sinaweibo_checked = 0x7f02035f;

		// aapt resource value: 0x7f020360
		public static final int skyblue_logo_sohumicroblog = 0x7f020360;

		// aapt resource value: 0x7f020361
		public static final int skyblue_logo_sohumicroblog_checked = 0x7f020361;

		// aapt resource value: 0x7f020362
		public static final int skyblue_logo_sohusuishenkan = 0x7f020362;

		// aapt resource value: 0x7f020363
		public static final int skyblue_logo_sohusuishenkan_checked = 0x7f020363;

		// aapt resource value: 0x7f020364
		public static final int skyblue_logo_tencentweibo = 0x7f020364;

		// aapt resource value: 0x7f020365
		public static final int skyblue_logo_tencentweibo_checked = 0x7f020365;

		// aapt resource value: 0x7f020366
		public static final int skyblue_logo_tumblr = 0x7f020366;

		// aapt resource value: 0x7f020367
		public static final int skyblue_logo_tumblr_checked = 0x7f020367;

		// aapt resource value: 0x7f020368
		public static final int skyblue_logo_twitter = 0x7f020368;

		// aapt resource value: 0x7f020369
		public static final int skyblue_logo_twitter_checked = 0x7f020369;

		// aapt resource value: 0x7f02036a
		public static final int skyblue_logo_vkontakte = 0x7f02036a;

		// aapt resource value: 0x7f02036b
		public static final int skyblue_logo_vkontakte_checked = 0x7f02036b;

		// aapt resource value: 0x7f02036c
		public static final int skyblue_logo_wechat = 0x7f02036c;

		// aapt resource value: 0x7f02036d
		public static final int skyblue_logo_wechat_checked = 0x7f02036d;

		// aapt resource value: 0x7f02036e
		public static final int skyblue_logo_wechatfavorite = 0x7f02036e;

		// aapt resource value: 0x7f02036f
		public static final int skyblue_logo_wechatfavorite_checked = 0x7f02036f;

		// aapt resource value: 0x7f020370
		public static final int skyblue_logo_wechatmoments = 0x7f020370;

		// aapt resource value: 0x7f020371
		public static final int skyblue_logo_wechatmoments_checked = 0x7f020371;

		// aapt resource value: 0x7f020372
		public static final int skyblue_logo_whatsapp = 0x7f020372;

		// aapt resource value: 0x7f020373
		public static final int skyblue_logo_whatsapp_checked = 0x7f020373;

		// aapt resource value: 0x7f020374
		public static final int skyblue_logo_yixin = 0x7f020374;

		// aapt resource value: 0x7f020375
		public static final int skyblue_logo_yixin_checked = 0x7f020375;

		// aapt resource value: 0x7f020376
		public static final int skyblue_logo_yixinmoments = 0x7f020376;

		// aapt resource value: 0x7f020377
		public static final int skyblue_logo_yixinmoments_checked = 0x7f020377;

		// aapt resource value: 0x7f020378
		public static final int skyblue_logo_youdao = 0x7f020378;

		// aapt resource value: 0x7f020379
		public static final int skyblue_logo_youdao_checked = 0x7f020379;

		// aapt resource value: 0x7f02037a
		public static final int skyblue_platform_checked = 0x7f02037a;

		// aapt resource value: 0x7f02037b
		public static final int skyblue_platform_checked_disabled = 0x7f02037b;

		// aapt resource value: 0x7f02037c
		public static final int skyblue_platform_list_item = 0x7f02037c;

		// aapt resource value: 0x7f02037d
		public static final int skyblue_platform_list_item_selected = 0x7f02037d;

		// aapt resource value: 0x7f02037e
		public static final int skyblue_platform_list_selector = 0x7f02037e;

		// aapt resource value: 0x7f02037f
		public static final int slip_button_selector = 0x7f02037f;

		// aapt resource value: 0x7f020380
		public static final int sousuokuang = 0x7f020380;

		// aapt resource value: 0x7f020381
		public static final int spinner_0 = 0x7f020381;

		// aapt resource value: 0x7f020382
		public static final int spinner_1 = 0x7f020382;

		// aapt resource value: 0x7f020383
		public static final int spinner_10 = 0x7f020383;

		// aapt resource value: 0x7f020384
		public static final int spinner_11 = 0x7f020384;

		// aapt resource value: 0x7f020385
		public static final int spinner_2 = 0x7f020385;

		// aapt resource value: 0x7f020386
		public static final int spinner_3 = 0x7f020386;

		// aapt resource value: 0x7f020387
		public static final int spinner_4 = 0x7f020387;

		// aapt resource value: 0x7f020388
		public static final int spinner_5 = 0x7f020388;

		// aapt resource value: 0x7f020389
		public static final int spinner_6 = 0x7f020389;

		// aapt resource value: 0x7f02038a
		public static final int spinner_7 = 0x7f02038a;

		// aapt resource value: 0x7f02038b
		public static final int spinner_8 = 0x7f02038b;

		// aapt resource value: 0x7f02038c
		public static final int spinner_9 = 0x7f02038c;

		// aapt resource value: 0x7f02038d
		public static final int splash = 0x7f02038d;

		// aapt resource value: 0x7f02038e
		public static final int square_check_box = 0x7f02038e;

		// aapt resource value: 0x7f02038f
		public static final int square_tick_check_box = 0x7f02038f;

		// aapt resource value: 0x7f020390
		public static final int ssdk_auth_title_back = 0x7f020390;

		// aapt resource value: 0x7f020391
		public static final int ssdk_back_arr = 0x7f020391;

		// aapt resource value: 0x7f020392
		public static final int ssdk_logo = 0x7f020392;

		// aapt resource value: 0x7f020393
		public static final int ssdk_oks_ptr_ptr = 0x7f020393;

		// aapt resource value: 0x7f020394
		public static final int ssdk_oks_shake_to_share_back = 0x7f020394;

		// aapt resource value: 0x7f020395
		public static final int ssdk_oks_yaoyiyao = 0x7f020395;

		// aapt resource value: 0x7f020396
		public static final int ssdk_title_div = 0x7f020396;

		// aapt resource value: 0x7f020397
		public static final int star1 = 0x7f020397;

		// aapt resource value: 0x7f020398
		public static final int star2 = 0x7f020398;

		// aapt resource value: 0x7f020399
		public static final int strikethrough = 0x7f020399;

		// aapt resource value: 0x7f02039a
		public static final int subscript = 0x7f02039a;

		// aapt resource value: 0x7f02039b
		public static final int superscript = 0x7f02039b;

		// aapt resource value: 0x7f02039c
		public static final int switch_bg_holo_light = 0x7f02039c;

		// aapt resource value: 0x7f02039d
		public static final int system_setting_bottom_bg = 0x7f02039d;

		// aapt resource value: 0x7f02039e
		public static final int system_setting_bottom_bg_selector = 0x7f02039e;

		// aapt resource value: 0x7f02039f
		public static final int system_setting_bottom_pressed_bg = 0x7f02039f;

		// aapt resource value: 0x7f0203a0
		public static final int system_setting_mid_bg = 0x7f0203a0;

		// aapt resource value: 0x7f0203a1
		public static final int system_setting_mid_bg_selector = 0x7f0203a1;

		// aapt resource value: 0x7f0203a2
		public static final int system_setting_mid_pressed_bg = 0x7f0203a2;

		// aapt resource value: 0x7f0203a3
		public static final int system_setting_round_bg = 0x7f0203a3;

		// aapt resource value: 0x7f0203a4
		public static final int system_setting_round_bg_selector = 0x7f0203a4;

		// aapt resource value: 0x7f0203a5
		public static final int system_setting_round_pressed_bg = 0x7f0203a5;

		// aapt resource value: 0x7f0203a6
		public static final int system_setting_top_bg = 0x7f0203a6;

		// aapt resource value: 0x7f0203a7
		public static final int system_setting_top_bg_selector = 0x7f0203a7;

		// aapt resource value: 0x7f0203a8
		public static final int system_setting_top_pressed_bg = 0x7f0203a8;

		// aapt resource value: 0x7f0203a9
		public static final int sz_about_logo = 0x7f0203a9;

		// aapt resource value: 0x7f0203aa
		public static final int sz_anniudakai = 0x7f0203aa;

		// aapt resource value: 0x7f0203ab
		public static final int sz_anniuyi = 0x7f0203ab;

		// aapt resource value: 0x7f0203ac
		public static final int sz_banbengengxin = 0x7f0203ac;
	}
}
