package com.allefen.ui;

/** The resource ids that the app's code names, by kind. */
public final class ResourceIds
{
    private ResourceIds()
    {
    }

    public static final class ArrayIds
    {
        public static final int device_type_labels = R.array.device_type_labels;
        public static final int lockscreen_time_range = R.array.lockscreen_time_range;
    }

    public static final class ColorIds
    {
        public static final int countrytextcolor_selector = R.color.countrytextcolor_selector;
        public static final int dark_grey_1 = R.color.dark_grey_1;
        public static final int grey_button_bg = R.color.grey_button_bg;
        public static final int light_gray_2 = R.color.light_gray_2;
        public static final int settings_accent = R.color.settings_accent;
        public static final int widget_power_label_color = R.color.widget_power_label_color;
    }

    public static final class DimenIds
    {
        public static final int widget_power_padding_no_showtile = R.dimen.widget_power_padding_no_showtile;
    }

    public static final class DrawableIds
    {
        public static final int btn_ad_video_mute_stateful = R.drawable.btn_ad_video_mute_stateful;
        public static final int btn_ad_video_vol_stateful = R.drawable.btn_ad_video_vol_stateful;
        public static final int custom_remote_add_btn_stateful = R.drawable.custom_remote_add_btn_stateful;
        public static final int noti_collapsed_ff_stateful = R.drawable.noti_collapsed_ff_stateful;
        public static final int noti_collapsed_play_pause_stateful = R.drawable.noti_collapsed_play_pause_stateful;
        public static final int noti_custom_btn_add_stateful = R.drawable.noti_custom_btn_add_stateful;
        public static final int noti_shutter_stateful = R.drawable.noti_shutter_stateful;
        public static final int noti_speed_stateful = R.drawable.noti_speed_stateful;
        public static final int noti_timer_stateful = R.drawable.noti_timer_stateful;
        public static final int noti_widget_button_stateful = R.drawable.noti_widget_button_stateful;
        public static final int noti_widget_fan_down_stateful = R.drawable.noti_widget_fan_down_stateful;
        public static final int noti_widget_fan_up_stateful = R.drawable.noti_widget_fan_up_stateful;
        public static final int noti_widget_ff_stateful = R.drawable.noti_widget_ff_stateful;
        public static final int noti_widget_mute_stateful = R.drawable.noti_widget_mute_stateful;
        public static final int noti_widget_play_pause_stateful = R.drawable.noti_widget_play_pause_stateful;
        public static final int noti_widget_play_stateful = R.drawable.noti_widget_play_stateful;
        public static final int noti_widget_power_stateful = R.drawable.noti_widget_power_stateful;
        public static final int noti_widget_rewind_stateful = R.drawable.noti_widget_rewind_stateful;
        public static final int noti_widget_source_stateful = R.drawable.noti_widget_source_stateful;
        public static final int noti_widget_temp_down_stateful = R.drawable.noti_widget_temp_down_stateful;
        public static final int noti_widget_temp_up_stateful = R.drawable.noti_widget_temp_up_stateful;
        public static final int noti_widget_vol_down_stateful = R.drawable.noti_widget_vol_down_stateful;
        public static final int noti_widget_vol_up_stateful = R.drawable.noti_widget_vol_up_stateful;
        public static final int noti_zoom_in_stateful = R.drawable.noti_zoom_in_stateful;
        public static final int noti_zoom_out_stateful = R.drawable.noti_zoom_out_stateful;
        public static final int peel_status_bar_icon = R.drawable.peel_status_bar_icon;
        public static final int setting_silder_pin_01 = R.drawable.setting_silder_pin_01;
        public static final int stop_icon = R.drawable.stop_icon;
        public static final int utility_remote = R.drawable.utility_remote;
        public static final int video_pause_btn = R.drawable.video_pause_btn;
        public static final int video_play_btn = R.drawable.video_play_btn;
        public static final int video_vol = R.drawable.video_vol;
        public static final int video_vol_mute = R.drawable.video_vol_mute;
        public static final int widget_ac_fan_down_icon = R.drawable.widget_ac_fan_down_icon;
        public static final int widget_ac_fan_up_icon = R.drawable.widget_ac_fan_up_icon;
        public static final int widget_ac_temp_down_icon = R.drawable.widget_ac_temp_down_icon;
        public static final int widget_ac_temp_up_icon = R.drawable.widget_ac_temp_up_icon;
        public static final int widget_ch_down_icon = R.drawable.widget_ch_down_icon;
        public static final int widget_ch_up_icon = R.drawable.widget_ch_up_icon;
        public static final int widget_cool = R.drawable.widget_cool;
        public static final int widget_ff_icon = R.drawable.widget_ff_icon;
        public static final int widget_mute_icon = R.drawable.widget_mute_icon;
        public static final int widget_play_pause_icon = R.drawable.widget_play_pause_icon;
        public static final int widget_rewind_icon = R.drawable.widget_rewind_icon;
        public static final int widget_select = R.drawable.widget_select;
        public static final int widget_shutter = R.drawable.widget_shutter;
        public static final int widget_speed = R.drawable.widget_speed;
        public static final int widget_swing = R.drawable.widget_swing;
        public static final int widget_timer = R.drawable.widget_timer;
        public static final int widget_timer_down = R.drawable.widget_timer_down;
        public static final int widget_timer_up = R.drawable.widget_timer_up;
        public static final int widget_video = R.drawable.widget_video;
        public static final int widget_vol_down_icon = R.drawable.widget_vol_down_icon;
        public static final int widget_vol_up_icon = R.drawable.widget_vol_up_icon;
        public static final int widget_zoom_icon = R.drawable.widget_zoom_icon;
        public static final int widget_zoom_in_icon = R.drawable.widget_zoom_in_icon;
        public static final int widget_zoom_out_icon = R.drawable.widget_zoom_out_icon;
    }

    public static final class LayoutIds
    {
        public static final int advideoview = R.layout.advideoview;
        public static final int custom_remote_collapsedview_wo = R.layout.custom_remote_collapsedview_wo;
        public static final int dtv_login_form = R.layout.dtv_login_form;
        public static final int dvr_rooms_list = R.layout.dvr_rooms_list;
        public static final int homescreen_placeholder1 = R.layout.homescreen_placeholder1;
        public static final int homescreen_placeholder2 = R.layout.homescreen_placeholder2;
        public static final int homescreen_placeholder3 = R.layout.homescreen_placeholder3;
        public static final int homescreen_placeholder4 = R.layout.homescreen_placeholder4;
        public static final int homescreen_placeholder5 = R.layout.homescreen_placeholder5;
        public static final int homescreen_placeholder6 = R.layout.homescreen_placeholder6;
        public static final int homescreen_placeholder_custom = R.layout.homescreen_placeholder_custom;
        public static final int jit_setup_main_country = R.layout.jit_setup_main_country;
        public static final int no_provider_dialog_layout = R.layout.no_provider_dialog_layout;
        public static final int noti_collapsedview_custom = R.layout.noti_collapsedview_custom;
        public static final int noti_collapsedview_lollipop = R.layout.noti_collapsedview_lollipop;
        public static final int noti_collapsedview_wo = R.layout.noti_collapsedview_wo;
        public static final int noti_placeholder_custom = R.layout.noti_placeholder_custom;
        public static final int noti_widget_no_tile = R.layout.noti_widget_no_tile;
        public static final int noti_widget_no_tile_camera = R.layout.noti_widget_no_tile_camera;
        public static final int noti_widget_with_tile = R.layout.noti_widget_with_tile;
        public static final int notification_placeholder4 = R.layout.notification_placeholder4;
        public static final int notifications_widget_control = R.layout.notifications_widget_control;
        public static final int ondemandvideo_layout = R.layout.ondemandvideo_layout;
        public static final int provider_row = R.layout.provider_row;
        public static final int region_item_view = R.layout.region_item_view;
        public static final int region_spinner_list_item = R.layout.region_spinner_list_item;
        public static final int report_missing_service_provider_footer = R.layout.report_missing_service_provider_footer;
        public static final int settings_single_selection_row_wospace = R.layout.settings_single_selection_row_wospace;
        public static final int setup_main_country = R.layout.setup_main_country;
        public static final int setup_provider_header = R.layout.setup_provider_header;
        public static final int setup_tv_guide = R.layout.setup_tv_guide;
        public static final int show_details_watchon_item = R.layout.show_details_watchon_item;
        public static final int show_details_watchons = R.layout.show_details_watchons;
        public static final int show_unbound_provider_footer = R.layout.show_unbound_provider_footer;
        public static final int tunein_noti_collapsedview_lollipop = R.layout.tunein_noti_collapsedview_lollipop;
        public static final int tunein_noti_collapsedview_wo = R.layout.tunein_noti_collapsedview_wo;
        public static final int vod_app_install = R.layout.vod_app_install;
        public static final int widget_layout_home_setup = R.layout.widget_layout_home_setup;
    }

    public static final class ResIds
    {
        public static final int ad_banner_view = R.id.ad_banner_view;
        public static final int adview_container = R.id.adview_container;
        public static final int antena_option = R.id.antena_option;
        public static final int antenna_divider = R.id.antenna_divider;
        public static final int banner = R.id.banner;
        public static final int btn1 = R.id.btn1;
        public static final int btn10 = R.id.btn10;
        public static final int btn11 = R.id.btn11;
        public static final int btn12 = R.id.btn12;
        public static final int btn13 = R.id.btn13;
        public static final int btn14 = R.id.btn14;
        public static final int btn15 = R.id.btn15;
        public static final int btn17 = R.id.btn17;
        public static final int btn18 = R.id.btn18;
        public static final int btn19 = R.id.btn19;
        public static final int btn1_area = R.id.btn1_area;
        public static final int btn1_area_logo = R.id.btn1_area_logo;
        public static final int btn2 = R.id.btn2;
        public static final int btn20 = R.id.btn20;
        public static final int btn2_area = R.id.btn2_area;
        public static final int btn3 = R.id.btn3;
        public static final int btn3_area = R.id.btn3_area;
        public static final int btn4 = R.id.btn4;
        public static final int btn4_area = R.id.btn4_area;
        public static final int btn5 = R.id.btn5;
        public static final int btn5_area = R.id.btn5_area;
        public static final int btn6 = R.id.btn6;
        public static final int btn6_area = R.id.btn6_area;
        public static final int btn7 = R.id.btn7;
        public static final int btn7_area = R.id.btn7_area;
        public static final int btn8 = R.id.btn8;
        public static final int btn9 = R.id.btn9;
        public static final int btn_peel_tv = R.id.btn_peel_tv;
        public static final int button1 = R.id.button1;
        public static final int button2 = R.id.button2;
        public static final int button3 = R.id.button3;
        public static final int callsign = R.id.callsign;
        public static final int campaign_message_text = R.id.campaign_message_text;
        public static final int caption = R.id.caption;
        public static final int channel = R.id.channel;
        public static final int channel_container = R.id.channel_container;
        public static final int channel_logo_txt = R.id.channel_logo_txt;
        public static final int checkbox = R.id.checkbox;
        public static final int checked_icon = R.id.checked_icon;
        public static final int clearZip = R.id.clearZip;
        public static final int command_holder1 = R.id.command_holder1;
        public static final int command_holder1_divider = R.id.command_holder1_divider;
        public static final int command_holder2 = R.id.command_holder2;
        public static final int command_holder2_divider = R.id.command_holder2_divider;
        public static final int content_frame = R.id.content_frame;
        public static final int controllerScreen = R.id.controllerScreen;
        public static final int controllerScreenParent = R.id.controllerScreenParent;
        public static final int countryLL = R.id.countryLL;
        public static final int country_desc = R.id.country_desc;
        public static final int country_details_layout = R.id.country_details_layout;
        public static final int country_name_txt = R.id.country_name_txt;
        public static final int country_name_txt_generic = R.id.country_name_txt_generic;
        public static final int country_text = R.id.country_text;
        public static final int divider = R.id.divider;
        public static final int edt_country_btn = R.id.edt_country_btn;
        public static final int image = R.id.image;
        public static final int img2 = R.id.img2;
        public static final int info = R.id.info;
        public static final int jit_header = R.id.jit_header;
        public static final int last_divider = R.id.last_divider;
        public static final int live_tile = R.id.live_tile;
        public static final int login_btn = R.id.login_btn;
        public static final int login_message = R.id.login_message;
        public static final int logo = R.id.logo;
        public static final int misc = R.id.misc;
        public static final int misc2 = R.id.misc2;
        public static final int name = R.id.name;
        public static final int noti_main = R.id.noti_main;
        public static final int ondemand_video_host_icon = R.id.ondemand_video_host_icon;
        public static final int ondemand_video_host_text = R.id.ondemand_video_host_text;
        public static final int ov_container = R.id.ov_container;
        public static final int password = R.id.password;
        public static final int peel_logo = R.id.peel_logo;
        public static final int playback_ctrl_view = R.id.playback_ctrl_view;
        public static final int progress_bar = R.id.progress_bar;
        public static final int provider = R.id.provider;
        public static final int provider_holder = R.id.provider_holder;
        public static final int provider_logo = R.id.provider_logo;
        public static final int provider_skip_continue = R.id.provider_skip_continue;
        public static final int record_btn = R.id.record_btn;
        public static final int regionType = R.id.regionType;
        public static final int region_name_txt = R.id.region_name_txt;
        public static final int regions = R.id.regions;
        public static final int reminder_badge = R.id.reminder_badge;
        public static final int reminder_icon = R.id.reminder_icon;
        public static final int reminder_team_id = R.id.reminder_team_id;
        public static final int reminder_view_tag = R.id.reminder_view_tag;
        public static final int report = R.id.report;
        public static final int report_option = R.id.report_option;
        public static final int rooms_list = R.id.rooms_list;
        public static final int searchZipRel = R.id.searchZipRel;
        public static final int selection_done_btn = R.id.selection_done_btn;
        public static final int setup_button = R.id.setup_button;
        public static final int show_name = R.id.show_name;
        public static final int show_providers = R.id.show_providers;
        public static final int skip_btn_jit_region = R.id.skip_btn_jit_region;
        public static final int skip_option = R.id.skip_option;
        public static final int skip_provider_list_top = R.id.skip_provider_list_top;
        public static final int subregions = R.id.subregions;
        public static final int subregions_layout = R.id.subregions_layout;
        public static final int swipe_down = R.id.swipe_down;
        public static final int team1 = R.id.team1;
        public static final int team1_logo = R.id.team1_logo;
        public static final int team2 = R.id.team2;
        public static final int team2_logo = R.id.team2_logo;
        public static final int test = R.id.test;
        public static final int text_btn1 = R.id.text_btn1;
        public static final int text_btn2 = R.id.text_btn2;
        public static final int text_btn3 = R.id.text_btn3;
        public static final int text_btn4 = R.id.text_btn4;
        public static final int text_btn5 = R.id.text_btn5;
        public static final int text_btn6 = R.id.text_btn6;
        public static final int text_vs = R.id.text_vs;
        public static final int textBtn1 = R.id.textBtn1;
        public static final int textBtn2 = R.id.textBtn2;
        public static final int textBtn3 = R.id.textBtn3;
        public static final int tile_listing = R.id.tile_listing;
        public static final int time_duration_text = R.id.time_duration_text;
        public static final int time_elapse_text = R.id.time_elapse_text;
        public static final int title = R.id.title;
        public static final int username = R.id.username;
        public static final int video_btn_min_scr = R.id.video_btn_min_scr;
        public static final int video_btn_mute = R.id.video_btn_mute;
        public static final int video_btn_playpause = R.id.video_btn_playpause;
        public static final int video_container_view = R.id.video_container_view;
        public static final int video_duration = R.id.video_duration;
        public static final int video_original_btn_close = R.id.video_original_btn_close;
        public static final int video_original_btn_mute = R.id.video_original_btn_mute;
        public static final int video_progressbar = R.id.video_progressbar;
        public static final int video_view = R.id.video_view;
        public static final int vod_btn = R.id.vod_btn;
        public static final int watch_on_tv = R.id.watch_on_tv;
        public static final int watchons = R.id.watchons;
        public static final int widget_device_name = R.id.widget_device_name;
        public static final int widget_device_select_next = R.id.widget_device_select_next;
        public static final int widget_device_select_prev = R.id.widget_device_select_prev;
        public static final int zipcode_txt = R.id.zipcode_txt;
    }

    public static final class StringIds
    {
        public static final int ad_daily_cap_reached = R.string.ad_daily_cap_reached;
        public static final int app_name = R.string.app_name;
        public static final int button_mode = R.string.button_mode;
        public static final int button_play = R.string.button_play;
        public static final int button_swing = R.string.button_swing;
        public static final int button_timer_down = R.string.button_timer_down;
        public static final int button_timer_up = R.string.button_timer_up;
        public static final int cable_user = R.string.cable_user;
        public static final int cancel = R.string.cancel;
        public static final int caps_mode = R.string.caps_mode;
        public static final int channels_error_msg = R.string.channels_error_msg;
        public static final int comedy_central = R.string.comedy_central;
        public static final int command_zoom_in = R.string.command_zoom_in;
        public static final int command_zoom_out = R.string.command_zoom_out;
        public static final int custom_remote_control = R.string.custom_remote_control;
        public static final int device_setup_needed = R.string.device_setup_needed;
        public static final int DeviceType18_short = R.string.DeviceType18_short;
        public static final int DeviceType25_half = R.string.DeviceType25_half;
        public static final int DeviceType26_half = R.string.DeviceType26_half;
        public static final int different_episodes_airing = R.string.different_episodes_airing;
        public static final int done = R.string.done;
        public static final int dvr_connected = R.string.dvr_connected;
        public static final int dvr_list = R.string.dvr_list;
        public static final int dvr_not_connected = R.string.dvr_not_connected;
        public static final int dvr_please_wait = R.string.dvr_please_wait;
        public static final int empty_zip_code = R.string.empty_zip_code;
        public static final int enter_postal_code = R.string.enter_postal_code;
        public static final int enter_us_zip = R.string.enter_us_zip;
        public static final int episode_name = R.string.episode_name;
        public static final int error = R.string.error;
        public static final int error_msg = R.string.error_msg;
        public static final int fan_cap_label = R.string.fan_cap_label;
        public static final int go_to_play_store = R.string.go_to_play_store;
        public static final int hulu = R.string.hulu;
        public static final int input_cap = R.string.input_cap;
        public static final int invalid_timezone = R.string.invalid_timezone;
        public static final int login_dialog_error = R.string.login_dialog_error;
        public static final int login_msg = R.string.login_msg;
        public static final int netflix = R.string.netflix;
        public static final int okay = R.string.okay;
        public static final int record_episode = R.string.record_episode;
        public static final int record_message = R.string.record_message;
        public static final int record_series = R.string.record_series;
        public static final int record_title = R.string.record_title;
        public static final int recording_request = R.string.recording_request;
        public static final int retry_again = R.string.retry_again;
        public static final int schedule_recodring_msg = R.string.schedule_recodring_msg;
        public static final int schedule_recording = R.string.schedule_recording;
        public static final int season_name = R.string.season_name;
        public static final int select_region = R.string.select_region;
        public static final int select_subregion = R.string.select_subregion;
        public static final int show_provider_footer_title = R.string.show_provider_footer_title;
        public static final int skip_and_continue = R.string.skip_and_continue;
        public static final int speed_label = R.string.speed_label;
        public static final int temp_label = R.string.temp_label;
        public static final int time_pattern = R.string.time_pattern;
        public static final int timer_label = R.string.timer_label;
        public static final int tv_setup_no_provider_setup_msg = R.string.tv_setup_no_provider_setup_msg;
        public static final int unable_get_lineups = R.string.unable_get_lineups;
        public static final int vod_dialog_launch_message_default = R.string.vod_dialog_launch_message_default;
        public static final int watch_streaming_msg = R.string.watch_streaming_msg;
        public static final int youtube = R.string.youtube;
    }
}
