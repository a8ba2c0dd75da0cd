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
    }

    public static final class ResIds
    {
        public static final int ad_banner_view = R.id.ad_banner_view;
        public static final int adview_container = R.id.adview_container;
        public static final int campaign_message_text = R.id.campaign_message_text;
        public static final int playback_ctrl_view = R.id.playback_ctrl_view;
        public static final int time_duration_text = R.id.time_duration_text;
        public static final int time_elapse_text = R.id.time_elapse_text;
        public static final int video_btn_min_scr = R.id.video_btn_min_scr;
        public static final int video_btn_mute = R.id.video_btn_mute;
        public static final int video_btn_playpause = R.id.video_btn_playpause;
        public static final int video_container_view = R.id.video_container_view;
        public static final int video_original_btn_close = R.id.video_original_btn_close;
        public static final int video_original_btn_mute = R.id.video_original_btn_mute;
        public static final int video_progressbar = R.id.video_progressbar;
        public static final int video_view = R.id.video_view;
    }

    public static final class StringIds
    {
        public static final int ad_daily_cap_reached = R.string.ad_daily_cap_reached;
        public static final int time_pattern = R.string.time_pattern;
    }
}
