package com.example.umengshare;

/* 自动生成的类，请勿手动修改 */
public final class R {

	/** 动画 */
	public static final class anim {
		public static final int umeng_socialize_fade_in = 0x7f04000e;
		public static final int umeng_socialize_fade_out = 0x7f04000f;
		public static final int umeng_socialize_shareboard_animation_in = 0x7f040010;
		public static final int umeng_socialize_shareboard_animation_out = 0x7f040011;
		public static final int umeng_socialize_slide_in_from_bottom = 0x7f040012;
		public static final int umeng_socialize_slide_out_from_bottom = 0x7f040013;
	}
	/** 颜色 */
	public static final class color {
		public static final int umeng_socialize_color_group = 0x7f070001;
		public static final int umeng_socialize_comments_bg = 0x7f070000;
		public static final int umeng_socialize_divider = 0x7f070004;
		public static final int umeng_socialize_edit_bg = 0x7f07000b;
		public static final int umeng_socialize_grid_divider_line = 0x7f07000c;
		public static final int umeng_socialize_list_item_bgcolor = 0x7f070003;
		public static final int umeng_socialize_list_item_textcolor = 0x7f070002;
		public static final int umeng_socialize_text_friends_list = 0x7f070007;
		public static final int umeng_socialize_text_share_content = 0x7f070008;
		public static final int umeng_socialize_text_time = 0x7f070005;
		public static final int umeng_socialize_text_title = 0x7f070006;
		public static final int umeng_socialize_text_ucenter = 0x7f07000a;
		public static final int umeng_socialize_ucenter_bg = 0x7f070009;
	}
	/** 尺寸值 */
	public static final class dimen {
		public static final int alphabet_size=0x7f080000;
		public static final int umeng_socialize_pad_window_height = 0x7f080001;
		public static final int umeng_socialize_pad_window_width = 0x7f080002;
	}
	/** 图形绘制资源 */
	public static final class drawable {
		public static final int ic_launcher = 0x7f020070;
		public static final int umeng_socialize_action_back = 0x7f0200c3;
		public static final int umeng_socialize_action_back_normal = 0x7f0200c4;
		public static final int umeng_socialize_action_back_selected = 0x7f0200c5;
		public static final int umeng_socialize_at_button = 0x7f0200c6;
		public static final int umeng_socialize_at_normal = 0x7f0200c7;
		public static final int umeng_socialize_at_selected = 0x7f0200c8;
		public static final int umeng_socialize_bind_bg = 0x7f0200c9;
		public static final int umeng_socialize_button_blue = 0x7f0200ca;
		public static final int umeng_socialize_button_grey = 0x7f0200cb;
		public static final int umeng_socialize_button_grey_blue = 0x7f0200cc;
		public static final int umeng_socialize_button_login = 0x7f0200cd;
		public static final int umeng_socialize_button_login_normal = 0x7f0200ce;
		public static final int umeng_socialize_button_login_pressed = 0x7f0200cf;
		public static final int umeng_socialize_button_red = 0x7f0200d0;
		public static final int umeng_socialize_button_red_blue = 0x7f0200d1;
		public static final int umeng_socialize_button_white = 0x7f0200d2;
		public static final int umeng_socialize_button_white_blue = 0x7f0200d3;
		public static final int umeng_socialize_default_avatar = 0x7f0200d4;
		public static final int umeng_socialize_douban_off = 0x7f0200d5;
		public static final int umeng_socialize_douban_on = 0x7f0200d6;
		public static final int umeng_socialize_facebook = 0x7f0200d7;
		public static final int umeng_socialize_fetch_image = 0x7f0200d8;
		public static final int umeng_socialize_follow_check = 0x7f0200d9;
		public static final int umeng_socialize_follow_off = 0x7f0200da;
		public static final int umeng_socialize_follow_on = 0x7f0200db;
		public static final int umeng_socialize_google = 0x7f0200dc;
		public static final int umeng_socialize_light_bar_bg = 0x7f0200dd;
		public static final int umeng_socialize_light_bar_bg_pad = 0x7f0200de;
		public static final int umeng_socialize_location_ic = 0x7f0200df;
		public static final int umeng_socialize_location_off = 0x7f0200e0;
		public static final int umeng_socialize_location_on = 0x7f0200e1;
		public static final int umeng_socialize_nav_bar_bg = 0x7f0200e2;
		public static final int umeng_socialize_nav_bar_bg_pad = 0x7f0200e3;
		public static final int umeng_socialize_oauth_check = 0x7f0200e4;
		public static final int umeng_socialize_oauth_check_off = 0x7f0200e5;
		public static final int umeng_socialize_oauth_check_on = 0x7f0200e6;
		public static final int umeng_socialize_qq_off = 0x7f0200e7;
		public static final int umeng_socialize_qq_on = 0x7f0200e8;
		public static final int umeng_socialize_qzone_off = 0x7f0200e9;
		public static final int umeng_socialize_qzone_on = 0x7f0200ea;
		public static final int umeng_socialize_refersh = 0x7f0200eb;
		public static final int umeng_socialize_renren_off = 0x7f0200ec;
		public static final int umeng_socialize_renren_on = 0x7f0200ed;
		public static final int umeng_socialize_search_icon = 0x7f0200ee;
		public static final int umeng_socialize_shape_solid_black = 0x7f0200ef;
		public static final int umeng_socialize_shape_solid_grey = 0x7f0200f0;
		public static final int umeng_socialize_share_music = 0x7f0200f1;
		public static final int umeng_socialize_share_pic = 0x7f0200f2;
		public static final int umeng_socialize_share_to_button = 0x7f0200f3;
		public static final int umeng_socialize_share_transparent_corner = 0x7f0200f4;
		public static final int umeng_socialize_share_video = 0x7f0200f5;
		public static final int umeng_socialize_shareboard_item_background = 0x7f0200f6;
		public static final int umeng_socialize_sidebar_normal = 0x7f0200f7;
		public static final int umeng_socialize_sidebar_selected = 0x7f0200f8;
		public static final int umeng_socialize_sidebar_selector = 0x7f0200f9;
		public static final int umeng_socialize_sina_off = 0x7f0200fa;
		public static final int umeng_socialize_sina_on = 0x7f0200fb;
		public static final int umeng_socialize_title_back_bt = 0x7f0200fc;
		public static final int umeng_socialize_title_back_bt_normal = 0x7f0200fd;
		public static final int umeng_socialize_title_back_bt_selected = 0x7f0200fe;
		public static final int umeng_socialize_title_right_bt = 0x7f0200ff;
		public static final int umeng_socialize_title_right_bt_normal = 0x7f020100;
		public static final int umeng_socialize_title_right_bt_selected = 0x7f020101;
		public static final int umeng_socialize_title_tab_button_left = 0x7f020102;
		public static final int umeng_socialize_title_tab_button_right = 0x7f020103;
		public static final int umeng_socialize_title_tab_left_normal = 0x7f020104;
		public static final int umeng_socialize_title_tab_left_pressed = 0x7f020105;
		public static final int umeng_socialize_title_tab_right_normal = 0x7f020106;
		public static final int umeng_socialize_title_tab_right_pressed = 0x7f020107;
		public static final int umeng_socialize_twitter = 0x7f020108;
		public static final int umeng_socialize_tx_off = 0x7f020109;
		public static final int umeng_socialize_tx_on = 0x7f02010a;
		public static final int umeng_socialize_wechat = 0x7f02010b;
		public static final int umeng_socialize_wechat_gray = 0x7f02010c;
		public static final int umeng_socialize_window_shadow_pad = 0x7f02010d;
		public static final int umeng_socialize_wxcircle = 0x7f02010e;
		public static final int umeng_socialize_wxcircle_gray = 0x7f02010f;
		public static final int umeng_socialize_x_button = 0x7f020110;
	}
	/** ID资源 */
	public static final class id {
		public static final int header=0x7f0901a2;
		public static final int listView=0x7f090194;
		public static final int menu_settings=0x7f0901d7;
		public static final int progress_bar_parent=0x7f0901ad;
		public static final int search_text = 0x7f090193;
		public static final int section=0x7f090190;
		public static final int slideBar=0x7f090195;
		public static final int title=0x7f090191;
		public static final int umeng_socialize_alert_body = 0x7f090198;
		public static final int umeng_socialize_alert_button = 0x7f09019a;
		public static final int umeng_socialize_alert_footer = 0x7f090199;
		public static final int umeng_socialize_avatar_imv = 0x7f090187;
		public static final int umeng_socialize_bind_cancel = 0x7f0901a1;
		public static final int umeng_socialize_bind_douban = 0x7f09019f;
		public static final int umeng_socialize_bind_no_tip = 0x7f0901a0;
		public static final int umeng_socialize_bind_qzone = 0x7f09019b;
		public static final int umeng_socialize_bind_renren = 0x7f09019e;
		public static final int umeng_socialize_bind_sina = 0x7f09019d;
		public static final int umeng_socialize_bind_tel = 0x7f09019c;
		public static final int umeng_socialize_first_area = 0x7f0901a5;
		public static final int umeng_socialize_first_area_title = 0x7f0901a4;
		public static final int umeng_socialize_follow = 0x7f0901aa;
		public static final int umeng_socialize_follow_check = 0x7f0901ab;
		public static final int umeng_socialize_follow_layout = 0x7f0901b1;
		public static final int umeng_socialize_full_alert_dialog_divider = 0x7f0901a8;
		public static final int umeng_socialize_full_alert_dialog_item_icon = 0x7f090189;
		public static final int umeng_socialize_full_alert_dialog_item_status = 0x7f09018b;
		public static final int umeng_socialize_full_alert_dialog_item_text = 0x7f09018a;
		public static final int umeng_socialize_line_serach = 0x7f090192;
		public static final int umeng_socialize_list_fds = 0x7f090184;
		public static final int umeng_socialize_list_fds_root = 0x7f090186;
		public static final int umeng_socialize_list_progress = 0x7f090185;
		public static final int umeng_socialize_list_recently_fds_root = 0x7f090183;
		public static final int umeng_socialize_location_ic = 0x7f0901b3;
		public static final int umeng_socialize_location_progressbar = 0x7f0901b4;
		public static final int umeng_socialize_platforms_lv = 0x7f09018e;
		public static final int umeng_socialize_platforms_lv_second = 0x7f09018f;
		public static final int umeng_socialize_post_fetch_image = 0x7f0901bb;
		public static final int umeng_socialize_progress = 0x7f090196;
		public static final int umeng_socialize_second_area = 0x7f0901a7;
		public static final int umeng_socialize_second_area_title = 0x7f0901a6;
		public static final int umeng_socialize_share_at = 0x7f0901b5;
		public static final int umeng_socialize_share_bottom_area = 0x7f0901b0;
		public static final int umeng_socialize_share_edittext = 0x7f0901b9;
		public static final int umeng_socialize_share_info = 0x7f09018d;
		public static final int umeng_socialize_share_location = 0x7f0901b2;
		public static final int umeng_socialize_share_previewImg = 0x7f0901b6;
		public static final int umeng_socialize_share_previewImg_progressbar = 0x7f0901b8;
		public static final int umeng_socialize_share_previewImg_remove = 0x7f0901b7;
		public static final int umeng_socialize_share_root = 0x7f0901ae;
		public static final int umeng_socialize_share_titlebar = 0x7f0901af;
		public static final int umeng_socialize_share_word_num = 0x7f0901ba;
		public static final int umeng_socialize_shareboard_image = 0x7f0901bc;
		public static final int umeng_socialize_shareboard_pltform_name = 0x7f0901bd;
		public static final int umeng_socialize_spinner_img = 0x7f0901be;
		public static final int umeng_socialize_spinner_txt = 0x7f0901bf;
		public static final int umeng_socialize_switcher = 0x7f090182;
		public static final int umeng_socialize_text_view = 0x7f090188;
		public static final int umeng_socialize_tipinfo = 0x7f090197;
		public static final int umeng_socialize_title = 0x7f09018c;
		public static final int umeng_socialize_title_bar_leftBt = 0x7f0901c0;
		public static final int umeng_socialize_title_bar_middleTv = 0x7f0901c1;
		public static final int umeng_socialize_title_bar_middle_tab = 0x7f0901c2;
		public static final int umeng_socialize_title_bar_rightBt = 0x7f0901c5;
		public static final int umeng_socialize_title_bar_rightBt_progress = 0x7f0901c6;
		public static final int umeng_socialize_title_middle_left = 0x7f0901c3;
		public static final int umeng_socialize_title_middle_right = 0x7f0901c4;
		public static final int umeng_socialize_titlebar = 0x7f0901a9;
		public static final int umeng_xp_ScrollView = 0x7f0901a3;
		public static final int webView = 0x7f0901ac;
	}

	/** 布局 */
	public static final class layout {
		public static final int activity_main=0x7f030001;
		public static final int umeng_bak_at_list = 0x7f030034;
		public static final int umeng_bak_at_list_item = 0x7f030035;
		public static final int umeng_bak_platform_item_simple = 0x7f030036;
		public static final int umeng_bak_platform_selector_dialog = 0x7f030037;
		public static final int umeng_socialize_at_item = 0x7f030038;
		public static final int umeng_socialize_at_overlay = 0x7f030039;
		public static final int umeng_socialize_at_view = 0x7f03003a;
		public static final int umeng_socialize_base_alert_dialog = 0x7f03003b;
		public static final int umeng_socialize_base_alert_dialog_button = 0x7f03003c;
		public static final int umeng_socialize_bind_select_dialog = 0x7f03003d;
		public static final int umeng_socialize_composer_header = 0x7f03003e;
		public static final int umeng_socialize_failed_load_page = 0x7f03003f;
		public static final int umeng_socialize_full_alert_dialog = 0x7f030040;
		public static final int umeng_socialize_full_alert_dialog_item = 0x7f030041;
		public static final int umeng_socialize_full_curtain = 0x7f030042;
		public static final int umeng_socialize_oauth_dialog = 0x7f030043;
		public static final int umeng_socialize_post_share = 0x7f030044;
		public static final int umeng_socialize_shareboard_item = 0x7f030045;
		public static final int umeng_socialize_simple_spinner_item = 0x7f030046;
		public static final int umeng_socialize_titile_bar = 0x7f030047;
	}

	/** 菜单资源 */
	public static final class menu {
		public static final int activity_main=0x7f0c0000;
	}

	/** 字符串 */
	public static final class string {
		public static final int app_name=0x7f050000;
		public static final int com_facebook_loading = 0x7f05003a;
		public static final int hello_world=0x7f050002;
		public static final int menu_settings=0x7f050001;
		public static final int umeng_example_home_btn_plus = 0x7f050033;
		public static final int umeng_socialize_back = 0x7f050006;
		public static final int umeng_socialize_cancel_btn_str = 0x7f050036;
		public static final int umeng_socialize_comment = 0x7f050004;
		public static final int umeng_socialize_comment_detail = 0x7f050005;
		public static final int umeng_socialize_content_hint = 0x7f050035;
		public static final int umeng_socialize_friends = 0x7f050008;
		public static final int umeng_socialize_img_des = 0x7f050038;
		public static final int umeng_socialize_login = 0x7f050013;
		public static final int umeng_socialize_login_qq = 0x7f050012;
		public static final int umeng_socialize_msg_hor = 0x7f05000e;
		public static final int umeng_socialize_msg_min = 0x7f05000d;
		public static final int umeng_socialize_msg_sec = 0x7f05000c;
		public static final int umeng_socialize_near_At = 0x7f050007;
		public static final int umeng_socialize_network_break_alert=0x7f050003;
		public static final int umeng_socialize_send = 0x7f050009;
		public static final int umeng_socialize_send_btn_str = 0x7f050037;
		public static final int umeng_socialize_share = 0x7f050039;
		public static final int umeng_socialize_share_content = 0x7f050011;
		public static final int umeng_socialize_text_add_custom_platform = 0x7f050032;
		public static final int umeng_socialize_text_authorize = 0x7f050015;
		public static final int umeng_socialize_text_choose_account = 0x7f050014;
		public static final int umeng_socialize_text_comment_hint = 0x7f050019;
		public static final int umeng_socialize_text_douban_key = 0x7f05002f;
		public static final int umeng_socialize_text_friend_list = 0x7f05001a;
		public static final int umeng_socialize_text_loading_message = 0x7f050029;
		public static final int umeng_socialize_text_login_fail = 0x7f050018;
		public static final int umeng_socialize_text_qq_key = 0x7f05002c;
		public static final int umeng_socialize_text_qq_zone_key = 0x7f05002d;
		public static final int umeng_socialize_text_renren_key = 0x7f05002e;
		public static final int umeng_socialize_text_sina_key = 0x7f05002b;
		public static final int umeng_socialize_text_tencent_key = 0x7f05002a;
		public static final int umeng_socialize_text_tencent_no_connection = 0x7f05001c;
		public static final int umeng_socialize_text_tencent_no_install = 0x7f05001f;
		public static final int umeng_socialize_text_tencent_oauth_login_fail = 0x7f05001d;
		public static final int umeng_socialize_text_tencent_version_no_match = 0x7f05001e;
		public static final int umeng_socialize_text_ucenter = 0x7f050017;
		public static final int umeng_socialize_text_unauthorize = 0x7f050016;
		public static final int umeng_socialize_text_visitor = 0x7f05001b;
		public static final int umeng_socialize_text_waitting = 0x7f050020;
		public static final int umeng_socialize_text_waitting_message = 0x7f050028;
		public static final int umeng_socialize_text_waitting_qq = 0x7f050025;
		public static final int umeng_socialize_text_waitting_qzone = 0x7f050026;
		public static final int umeng_socialize_text_waitting_redirect = 0x7f050027;
		public static final int umeng_socialize_text_waitting_share = 0x7f050034;
		public static final int umeng_socialize_text_waitting_weixin = 0x7f050021;
		public static final int umeng_socialize_text_waitting_weixin_circle = 0x7f050022;
		public static final int umeng_socialize_text_waitting_yixin = 0x7f050023;
		public static final int umeng_socialize_text_waitting_yixin_circle = 0x7f050024;
		public static final int umeng_socialize_text_weixin_circle_key = 0x7f050031;
		public static final int umeng_socialize_text_weixin_key = 0x7f050030;
		public static final int umeng_socialize_tip_blacklist = 0x7f05000a;
		public static final int umeng_socialize_tip_loginfailed = 0x7f05000b;
		public static final int umeng_socialize_ucenter_login_title_guide = 0x7f05000f;
		public static final int umeng_socialize_ucenter_login_title_platform = 0x7f050010;
	}

	/** 样式 */
	public static final class style {
		public static final int AppBaseTheme = 0x7f060000;
		public static final int AppTheme = 0x7f060001;
		
		public static final int Theme_UMDefault = 0x7f06000b;
		public static final int Theme_UMDialog = 0x7f06000a;
		public static final int umeng_socialize_action_bar_item_im = 0x7f060003;
		public static final int umeng_socialize_action_bar_item_tv = 0x7f060004;
		public static final int umeng_socialize_action_bar_itemlayout = 0x7f060002;
		public static final int umeng_socialize_dialog_anim_fade = 0x7f060008;
		public static final int umeng_socialize_dialog_animations = 0x7f060007;
		public static final int umeng_socialize_divider = 0x7f06000c;
		public static final int umeng_socialize_edit_padding = 0x7f06000e;
		public static final int umeng_socialize_list_item = 0x7f06000d;
		public static final int umeng_socialize_popup_dialog = 0x7f060006;
		public static final int umeng_socialize_popup_dialog_anim = 0x7f060005;
		public static final int umeng_socialize_shareboard_animation = 0x7f060009;
	}

}
