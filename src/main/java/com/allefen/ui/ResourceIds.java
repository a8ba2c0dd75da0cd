package com.allefen.ui;

/** The resource ids that the app's code names, by kind. */
public final class ResourceIds
{
    private ResourceIds()
    {
    }

    public static final class ArrayIds
    {
        public static final int lockscreen_time_range = R.array.lockscreen_time_range;
    }

    public static final class DrawableIds
    {
        public static final int btn_ad_video_mute_stateful = R.drawable.btn_ad_video_mute_stateful;
        public static final int btn_ad_video_vol_stateful = R.drawable.btn_ad_video_vol_stateful;
        public static final int setting_silder_pin_01 = R.drawable.setting_silder_pin_01;
        public static final int video_pause_btn = R.drawable.video_pause_btn;
        public static final int video_play_btn = R.drawable.video_play_btn;
        public static final int video_vol = R.drawable.video_vol;
        public static final int video_vol_mute = R.drawable.video_vol_mute;
    }

    public static final class LayoutIds
    {
        public static final int advideoview = R.layout.advideoview;
        public static final int dtv_login_form = R.layout.dtv_login_form;
        public static final int dvr_rooms_list = R.layout.dvr_rooms_list;
        public static final int ondemandvideo_layout = R.layout.ondemandvideo_layout;
        public static final int settings_single_selection_row_wospace = R.layout.settings_single_selection_row_wospace;
        public static final int show_details_watchon_item = R.layout.show_details_watchon_item;
        public static final int show_details_watchons = R.layout.show_details_watchons;
        public static final int vod_app_install = R.layout.vod_app_install;
    }

    public static final class ResIds
    {
        public static final int ad_banner_view = R.id.ad_banner_view;
        public static final int adview_container = R.id.adview_container;
        public static final int banner = R.id.banner;
        public static final int callsign = R.id.callsign;
        public static final int campaign_message_text = R.id.campaign_message_text;
        public static final int caption = R.id.caption;
        public static final int channel = R.id.channel;
        public static final int channel_container = R.id.channel_container;
        public static final int channel_logo_txt = R.id.channel_logo_txt;
        public static final int checkbox = R.id.checkbox;
        public static final int content_frame = R.id.content_frame;
        public static final int image = R.id.image;
        public static final int info = R.id.info;
        public static final int live_tile = R.id.live_tile;
        public static final int login_btn = R.id.login_btn;
        public static final int login_message = R.id.login_message;
        public static final int ondemand_video_host_icon = R.id.ondemand_video_host_icon;
        public static final int ondemand_video_host_text = R.id.ondemand_video_host_text;
        public static final int ov_container = R.id.ov_container;
        public static final int password = R.id.password;
        public static final int playback_ctrl_view = R.id.playback_ctrl_view;
        public static final int progress_bar = R.id.progress_bar;
        public static final int provider = R.id.provider;
        public static final int record_btn = R.id.record_btn;
        public static final int reminder_badge = R.id.reminder_badge;
        public static final int reminder_icon = R.id.reminder_icon;
        public static final int reminder_team_id = R.id.reminder_team_id;
        public static final int reminder_view_tag = R.id.reminder_view_tag;
        public static final int rooms_list = R.id.rooms_list;
        public static final int show_name = R.id.show_name;
        public static final int team1 = R.id.team1;
        public static final int team1_logo = R.id.team1_logo;
        public static final int team2 = R.id.team2;
        public static final int team2_logo = R.id.team2_logo;
        public static final int test = R.id.test;
        public static final int text_vs = R.id.text_vs;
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
    }

    public static final class StringIds
    {
        public static final int ad_daily_cap_reached = R.string.ad_daily_cap_reached;
        public static final int cancel = R.string.cancel;
        public static final int comedy_central = R.string.comedy_central;
        public static final int device_setup_needed = R.string.device_setup_needed;
        public static final int different_episodes_airing = R.string.different_episodes_airing;
        public static final int done = R.string.done;
        public static final int dvr_connected = R.string.dvr_connected;
        public static final int dvr_list = R.string.dvr_list;
        public static final int dvr_not_connected = R.string.dvr_not_connected;
        public static final int dvr_please_wait = R.string.dvr_please_wait;
        public static final int episode_name = R.string.episode_name;
        public static final int error = R.string.error;
        public static final int error_msg = R.string.error_msg;
        public static final int go_to_play_store = R.string.go_to_play_store;
        public static final int hulu = R.string.hulu;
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
        public static final int time_pattern = R.string.time_pattern;
        public static final int vod_dialog_launch_message_default = R.string.vod_dialog_launch_message_default;
        public static final int watch_streaming_msg = R.string.watch_streaming_msg;
        public static final int youtube = R.string.youtube;
    }
}
