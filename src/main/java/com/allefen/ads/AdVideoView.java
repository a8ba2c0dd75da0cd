/*
 * Plays a video ad on a SurfaceView through a MediaPlayer, shows a banner image or campaign
 * message with it, and reports playback milestones to tracking URLs and insights events. loadAd is
 * the entry point: it reads the video, banner and tracking bundles, wires the button listeners,
 * registers the surface callback and, unless autoplay is off, prepares and starts playback
 * synchronously. When the surface appears, surfaceCreated attaches the player, sizes the video to
 * its aspect ratio and starts a 250 ms polling loop that drives the time labels, progress bar and
 * quartile beacons. Pause, resume, mute and fullscreen share the player, the paused flag and the
 * trackingUrls map, while completion and the close button lead into releasePlayer, which hides and
 * resets the view and nulls the player so later playback calls do nothing.
 */
package com.allefen.ads;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allefen.ad.AdDisplayType;
import com.allefen.ad.AdProviderType;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.ui.ResourceIds;
import com.allefen.util.AppUtils;
import com.allefen.util.Logger2;
import com.allefen.util.ScreenTracker;
import com.allefen.util.network.ImageLoader;
import com.squareup.picasso.MemoryPolicy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The view registers itself as the player's completion listener and as the surface holder's
 * callback, so those events arrive in onCompletion and the surface methods at the end of this
 * class.
 */
public class AdVideoView extends RelativeLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SurfaceHolder.Callback {

    private static final String LOG_TAG = AdVideoView.class.getName();

    /**
     * Delay in milliseconds between progress polls; at 250 ms a quartile crossing is noticed
     * within a quarter of a second.
     */
    private final static int TIME_INTERVAL = 250;

    /**
     * Size of the video view captured on entering fullscreen and written back on leaving it;
     * leaving can only run after entering, so these always hold a captured size when read.
     */
    private int savedWidth = 0, savedHeight = 0;
    /**
     * Intrinsic video size read once in surfaceCreated; its width/height ratio drives both the
     * first sizing and the fullscreen height.
     */
    private int videoWidth, videoHeight;

    private SurfaceView videoView;
    private TextView campaignMessageText;
    private ImageView adBannerView;
    private ImageView playPauseButton;
    private ImageButton muteButton;
    private ImageButton originalMuteButton, originalCloseButton, minimizeButton;
    private SeekBar progressBar;
    private TextView durationText, elapsedText;
    private View adContainer, videoContainer;
    private View playbackControlView;

    /**
     * clickUrl is the banner landing page and is also passed as the URL of the video and close
     * insights events; videoClickUrl decides whether tapping the video opens a page or enters
     * fullscreen.
     */
    private String clickUrl, videoClickUrl, bannerUrl;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private String videoUrl;
    /**
     * Milliseconds where playback was paused; resumeVideo seeks here, so after a reset to 0 a
     * resume starts from the beginning.
     */
    private int pausedPosition;
    /**
     * sizeInitialized limits aspect sizing to the first surface; startMuted comes from the ad's
     * "sound" key and is applied when the surface is created.
     */
    private boolean fullscreen, paused, sizeInitialized, startMuted;
    /**
     * Set once the player is released or reports no usable duration; startVideo, surfaceCreated
     * and releasePlayer check it so a finished ad is neither restarted nor released twice.
     */
    private boolean playbackEnded;
    /**
     * Keyed by event name and filled in loadAd only for non-empty values, so a containsKey check
     * also means the beacon is configured; resetViews clears it.
     */
    private Map<String, String> trackingUrls = new HashMap<>();
    /**
     * Flipped by the mute buttons, but only updated when setAudioMute actually changes the volume.
     */
    private boolean audioMuted = false;

    public AdVideoView(Context context) {
        super(context);
        initViews();
    }

    public AdVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AdVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the view, so the polling
     * runnable runs on that thread, normally the UI thread that may touch these views.
     */
    private Handler progressHandler = new Handler();
    /**
     * Each quartile beacon fires at most once per loaded ad; resetViews clears these flags.
     */
    private boolean sent25, sent50, sent75;
    /**
     * Reposts itself every TIME_INTERVAL while the duration is positive; it stops when the player
     * is null, when the duration is not positive, or when releasePlayer removes it.
     */
    private Runnable progressRunnable = new Runnable() {

        int position;
        int duration;

        @Override
        public void run() {
            if (mediaPlayer != null) {
                position = mediaPlayer.getCurrentPosition();
                duration = mediaPlayer.getDuration();
                // A non-positive duration is treated as unplayable: the view is hidden, the player
                // released and the ad marked as ended, and no further poll is scheduled.
                if (duration > 0) {
                    elapsedText.setText(AppUtils.formatTime(position));
                    durationText.setText(AppUtils.formatTime(duration));
                    // get progress percentage
                    int percentage = (position * 100) / duration;
                    // fire each quartile tracking url once
                    if (percentage >= 25 && percentage < 50 && trackingUrls.containsKey("on_video_25") && !sent25) {
                        // Example: at 7,500 ms of 30,000 ms the percentage is 7,500 * 100 / 30,000
                        // = 25, so this branch fires once. Only one beacon can fire per tick, and
                        // because the first two ranges are bounded above, a jump from 20 straight
                        // to 55 never fires the 25 beacon.
                        sent25 = true;
                        fireTrackingUrl(trackingUrls.get("on_video_25"));
                    } else if (percentage >= 50 && percentage < 75 && trackingUrls.containsKey("on_video_50") && !sent50) {
                        sent50 = true;
                        fireTrackingUrl(trackingUrls.get("on_video_50"));
                    } else if (percentage >= 75 && trackingUrls.containsKey("on_video_75") && !sent75) {
                        sent75 = true;
                        fireTrackingUrl(trackingUrls.get("on_video_75"));
                    }
                    // The value is a 0 to 100 percentage, which matches SeekBar's default maximum
                    // of 100.
                    progressBar.setProgress(percentage);
                    // Reposting only in this branch keeps the loop going while the duration is
                    // known.
                    progressHandler.postDelayed(AdVideoView.this.progressRunnable, TIME_INTERVAL);
                } else {
                    setVisibility(GONE);
                    releasePlayer();
                    playbackEnded = true;
                }
            }
        }
    };

    /**
     * Inflates the layout into this view and caches its children. surfaceHolder is still null
     * here, so no display is attached until surfaceCreated supplies one. The view then starts
     * hidden and reset until loadAd enables it.
     */
    private void initViews() {
        inflate(getContext(), ResourceIds.LayoutIds.advideoview, this);
        adContainer = findViewById(ResourceIds.ResIds.adview_container);
        videoContainer = findViewById(ResourceIds.ResIds.video_container_view);
        videoView = (SurfaceView) findViewById(ResourceIds.ResIds.video_view);
        campaignMessageText = (TextView) findViewById(ResourceIds.ResIds.campaign_message_text);
        adBannerView = (ImageView) findViewById(ResourceIds.ResIds.ad_banner_view);
        playbackControlView = findViewById(ResourceIds.ResIds.playback_ctrl_view);
        progressBar = (SeekBar) (findViewById(ResourceIds.ResIds.video_progressbar));
        muteButton = (ImageButton) (findViewById(ResourceIds.ResIds.video_btn_mute));
        minimizeButton = (ImageButton) (findViewById(ResourceIds.ResIds.video_btn_min_scr));
        playPauseButton = (ImageButton) (findViewById(ResourceIds.ResIds.video_btn_playpause));
        originalCloseButton = (ImageButton) (findViewById(ResourceIds.ResIds.video_original_btn_close));
        originalMuteButton = (ImageButton) (findViewById(ResourceIds.ResIds.video_original_btn_mute));
        elapsedText = (TextView) findViewById(ResourceIds.ResIds.time_elapse_text);
        durationText = (TextView) findViewById(ResourceIds.ResIds.time_duration_text);

        // The only place a player is created, so once releasePlayer nulls it the playback methods
        // below do nothing for the rest of this view's life.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setScreenOnWhilePlaying(true);
        setViewEnabled(false);
    }

    /**
     * Puts the controls back to their pre-load state. setViewEnabled(false) calls it, so every
     * hide also drops the tracking URLs and the quartile flags. setFullscreen(false) only acts
     * when the view is currently fullscreen.
     */
    private void resetViews() {
        pausedPosition = 0;
        trackingUrls.clear();
        sent25 = sent50 = sent75 = false;

        setFullscreen(false);

        campaignMessageText.setText("");
        adBannerView.setVisibility(View.GONE);
        elapsedText.setText(AppUtils.formatTime(0));
        durationText.setText(AppUtils.formatTime(0));
        progressBar.setProgress(0);
        videoView.setBackgroundResource(0);
        // Keeps the video surface layered as a media overlay so it draws above the window's other
        // content.
        videoView.setZOrderMediaOverlay(true);
        videoView.requestFocus();
        // Taps are ignored until surfaceCreated makes the view clickable, so nothing opens before
        // the video surface exists.
        videoView.setClickable(false);

        muteButton.setImageResource(ResourceIds.DrawableIds.video_vol);
        originalMuteButton.setImageResource(ResourceIds.DrawableIds.btn_ad_video_vol_stateful);
        playPauseButton.setImageResource(ResourceIds.DrawableIds.video_pause_btn);
        setFullscreen(false);
    }

    /**
     * Without a non-empty "url" in videoAd, the view is only disabled and nothing else is read.
     * Tracking URLs are stored before initPlayer and startVideo run, so on_video_start is present
     * when playback starts. contextId is captured by the listeners for their insights events.
     */
    public void loadAd(Bundle videoAd, final Bundle bannerAd, final Bundle trackingEvents, String campaignMessage, final int contextId) {
        if (videoAd != null && videoAd.containsKey("url") && !TextUtils.isEmpty(videoAd.getString("url"))) {
            videoUrl = AdHelper.processUrl(videoAd.getString("url"));
            videoClickUrl = AdHelper.processUrl(videoAd.getString("video_click_url"));
            // Muted unless "sound" equals "on" in any case: "ON" plays with sound, while "off" or
            // a missing key starts muted.
            startMuted = !videoAd.containsKey("sound") || !videoAd.getString("sound").equalsIgnoreCase("on");
            // Only the icons follow startMuted here; the volume itself is set later in
            // surfaceCreated.
            muteButton.setImageResource(startMuted ? ResourceIds.DrawableIds.video_vol : ResourceIds.DrawableIds.video_vol_mute);
            originalMuteButton.setImageResource(startMuted ? ResourceIds.DrawableIds.btn_ad_video_vol_stateful : ResourceIds.DrawableIds.btn_ad_video_mute_stateful);
            // Autoplay is on unless "autoplay" is "off"; a missing key defaults to "", which keeps
            // it on.
            boolean autoplay = !videoAd.getString("autoplay", "").equalsIgnoreCase("off");
            // Enabling only shows the view, so the URLs stored below are not cleared.
            setViewEnabled(true);
            // Each known event key is copied only when its value is non-empty; other keys are
            // ignored.
            if (trackingEvents != null) {
                if (trackingEvents.containsKey("on_video_start") && !TextUtils.isEmpty(trackingEvents.getString("on_video_start"))) {
                    trackingUrls.put("on_video_start", AdHelper.processUrl(trackingEvents.getString("on_video_start")));
                }
                if (trackingEvents.containsKey("on_video_stop") && !TextUtils.isEmpty(trackingEvents.getString("on_video_stop"))) {
                    trackingUrls.put("on_video_stop", AdHelper.processUrl(trackingEvents.getString("on_video_stop")));
                }
                if (trackingEvents.containsKey("on_video_end") && !TextUtils.isEmpty(trackingEvents.getString("on_video_end"))) {
                    trackingUrls.put("on_video_end", AdHelper.processUrl(trackingEvents.getString("on_video_end")));
                }
                if (trackingEvents.containsKey("on_video_resume") && !TextUtils.isEmpty(trackingEvents.getString("on_video_resume"))) {
                    trackingUrls.put("on_video_resume", AdHelper.processUrl(trackingEvents.getString("on_video_resume")));
                }
                if (trackingEvents.containsKey("on_video_25") && !TextUtils.isEmpty(trackingEvents.getString("on_video_25"))) {
                    trackingUrls.put("on_video_25", AdHelper.processUrl(trackingEvents.getString("on_video_25")));
                }
                if (trackingEvents.containsKey("on_video_50") && !TextUtils.isEmpty(trackingEvents.getString("on_video_50"))) {
                    trackingUrls.put("on_video_50", AdHelper.processUrl(trackingEvents.getString("on_video_50")));
                }
                if (trackingEvents.containsKey("on_video_75") && !TextUtils.isEmpty(trackingEvents.getString("on_video_75"))) {
                    trackingUrls.put("on_video_75", AdHelper.processUrl(trackingEvents.getString("on_video_75")));
                }
                if (trackingEvents.containsKey("on_video_mute") && !TextUtils.isEmpty(trackingEvents.getString("on_video_mute"))) {
                    trackingUrls.put("on_video_mute", AdHelper.processUrl(trackingEvents.getString("on_video_mute")));
                }
                if (trackingEvents.containsKey("on_video_unmute") && !TextUtils.isEmpty(trackingEvents.getString("on_video_unmute"))) {
                    trackingUrls.put("on_video_unmute", AdHelper.processUrl(trackingEvents.getString("on_video_unmute")));
                }
                if (trackingEvents.containsKey("on_banner_click") && !TextUtils.isEmpty(trackingEvents.getString("on_banner_click"))) {
                    trackingUrls.put("on_banner_click", AdHelper.processUrl(trackingEvents.getString("on_banner_click")));
                }
                if (trackingEvents.containsKey("on_video_click") && !TextUtils.isEmpty(trackingEvents.getString("on_video_click"))) {
                    trackingUrls.put("on_video_click", AdHelper.processUrl(trackingEvents.getString("on_video_click")));
                }
            }
            if (!TextUtils.isEmpty(campaignMessage)) {
                campaignMessageText.setText(campaignMessage);
            }
            // The banner is used only with a non-empty image; setting bannerUrl also makes
            // setFullscreen show the banner instead of the campaign message.
            if (bannerAd != null && bannerAd.containsKey("image") && !TextUtils.isEmpty(bannerAd.getString("image"))) {
                bannerUrl = bannerAd.getString("image");
                if (bannerAd.containsKey("click_url") && !TextUtils.isEmpty(bannerAd.getString("click_url"))) {
                    clickUrl = AdHelper.processUrl(bannerAd.getString("click_url"));
                    // The click listener is attached only when a click_url exists, so a banner
                    // without one does nothing when tapped.
                    adBannerView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                if (trackingUrls.containsKey("on_banner_click")) {
                                    fireTrackingUrl(trackingUrls.get("on_banner_click"));
                                }
                                new InsightsEvent().setEventId(221).setContextId(contextId).setAdType(AdDisplayType.VIDEO.toString()).setUrl(clickUrl).send();
                                // startActivity can throw, for example when no app handles the
                                // ACTION_VIEW intent; the catch logs it and keeps the ad on
                                // screen.
                                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
                            } catch (Exception e) {
                                Logger2.log(LOG_TAG, "Fail to launch banner onClick url");
                            }
                        }
                    });
                }

                // the banner size is read but not used for video
                String size = bannerAd.getString("size", null);
                // The banner takes the place of the campaign message.
                adBannerView.setVisibility(VISIBLE);
                campaignMessageText.setVisibility(GONE);
                // The image is loaded only for a valid URL; NO_CACHE skips Picasso's memory cache,
                // and fit with centerCrop scales it to fill the banner view.
                if (URLUtil.isValidUrl(bannerUrl)) {
                    ImageLoader.getPicasso(getContext()).load(bannerUrl).memoryPolicy(MemoryPolicy.NO_CACHE).fit().centerCrop().into(adBannerView);
                }
                // The banner impression fires as soon as the ad loads, before any video has
                // played.
                String bannerImpression = bannerAd.getString("banner_impression", null);
                if (!TextUtils.isEmpty(bannerImpression)) {
                    fireTrackingUrl(AdHelper.processUrl(bannerImpression));
                }
                // banner impression event
                new InsightsEvent().setEventId(222).setContextId(contextId).setAdType(AdDisplayType.VIDEO.toString()).setAdProvider(AdProviderType.PEEL.toString()).setUrl(clickUrl).send();
            }

            // Returning true consumes every touch, so the SeekBar can't be dragged and only shows
            // progress.
            progressBar.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // Both mute buttons toggle the same audioMuted flag. Since setAudioMute acts only
            // while the video plays, a tap while paused leaves the state unchanged.
            muteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAudioMute(!audioMuted);
                }
            });
            originalMuteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAudioMute(!audioMuted);
                }
            });

            // releasePlayer hides the view itself only when a player exists; the explicit
            // setViewEnabled(false) also hides it when the player was already dropped by a failure
            // in surfaceCreated.
            originalCloseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isPlaybackEnded()) {
                        releasePlayer();
                        setViewEnabled(false);
                        new InsightsEvent().setEventId(225).setContextId(contextId).setAdType(AdDisplayType.VIDEO.toString()).setUrl(clickUrl).send();
                    }
                }
            });

            minimizeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving fullscreen also resumes a paused video.
                    setFullscreen(false);
                }
            });

            playPauseButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The toggle follows the player's live state rather than the paused flag.
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            pauseVideo();
                        } else {
                            resumeVideo();
                        }
                    }
                }
            });

            // With no video click URL a tap enters fullscreen; with one, it fires on_video_click,
            // sends an insights event and opens the link.
            videoView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (videoClickUrl == null || TextUtils.isEmpty(videoClickUrl)) {
                        setFullscreen(true);
                    } else {
                        try {
                            if (trackingUrls.containsKey("on_video_click")) {
                                fireTrackingUrl(trackingUrls.get("on_video_click"));
                            }
                            new InsightsEvent().setEventId(224).setContextId(contextId).setAdType(AdDisplayType.VIDEO.toString()).setUrl(clickUrl).send();
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoClickUrl)));
                        } catch (Exception e) {
                            Logger2.log(LOG_TAG, "Fail to launch video onClick url");
                        }
                    }
                }
            });

            // The surface callback and completion listener are registered before playback can
            // start; the impression beacons then fire whether or not autoplay is on.
            initPlayer();
            String videoImpression = videoAd.getString("video_impression", null);
            if (!TextUtils.isEmpty(videoImpression)) {
                fireTrackingUrl(AdHelper.processUrl(videoImpression));
            }
            ArrayList<String> videoImpressionTrackers = videoAd.getStringArrayList("video_impression_trackers");
            if (videoImpressionTrackers != null) {
                // Each tracker URL is processed and fired separately.
                for (String imp : videoImpressionTrackers) {
                    fireTrackingUrl(AdHelper.processUrl(imp));
                }
            }
            if (autoplay) {
                // startVideo prepares synchronously, so the caller waits until the source is
                // ready.
                startVideo();
            }
        } else {
            setViewEnabled(false);
        }
    }

    /**
     * Clears playbackEnded so the checks in startVideo and surfaceCreated let the new ad through,
     * and subscribes this view to the surface lifecycle.
     */
    private void initPlayer() {
        playbackEnded = false;
        // setup surface holder callback
        surfaceHolder = videoView.getHolder();
        surfaceHolder.addCallback(this);
        // setup player
        mediaPlayer.setOnCompletionListener(this);
    }

    /**
     * Disabling also resets, so a later loadAd starts from an empty tracking map and fresh
     * quartile flags.
     */
    public void setViewEnabled(boolean enabled) {
        setVisibility(enabled ? VISIBLE : GONE);
        // disable view
        if (!enabled) {
            resetViews();
        }
    }

    /**
     * Does nothing when already in the requested mode. Entering hides the banner, message and
     * small buttons, lets the ad container fill its parent and sizes the video from the root
     * view's width. Example: a 1280x720 video has ratio 1.778, so with a 1080 px root width both
     * heights become (int)(1080 / 1.778) = 607.
     */
    public void setFullscreen(boolean fullscreen) {
        if (fullscreen != this.fullscreen) {
            if (!fullscreen) {
                this.fullscreen = false;
                setPlaybackCtrlVisible(false);
                originalMuteButton.setVisibility(VISIBLE);
                originalCloseButton.setVisibility(VISIBLE);
                adBannerView.setVisibility(bannerUrl != null ? VISIBLE : GONE);
                campaignMessageText.setVisibility(bannerUrl != null ? GONE : VISIBLE);

                // Writes back the size saved on entry; this branch runs only when fullscreen was
                // true, so savedWidth and savedHeight were set by an earlier entry.
                ViewGroup.LayoutParams params = videoContainer.getLayoutParams();
                params.height = savedHeight;
                videoContainer.setLayoutParams(params);

                params = videoView.getLayoutParams();
                params.width = savedWidth;
                params.height = savedHeight;
                videoView.setLayoutParams(params);

                // resize ad view height back to wrap_content
                ViewGroup.LayoutParams adparams = adContainer.getLayoutParams();
                adparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                adContainer.setLayoutParams(adparams);
                if (paused) {
                    resumeVideo();
                }
            } else {
                this.fullscreen = true;
                setPlaybackCtrlVisible(true);
                adBannerView.setVisibility(GONE);
                campaignMessageText.setVisibility(GONE);
                originalMuteButton.setVisibility(GONE);
                originalCloseButton.setVisibility(GONE);

                // let the ad view fill its parent
                ViewGroup.LayoutParams adparams = adContainer.getLayoutParams();
                adparams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                adContainer.setLayoutParams(adparams);

                // getWidth and getHeight return the current laid-out size, which the new layout
                // params below have not yet changed, so the size must be saved here first.
                savedWidth = videoView.getWidth();
                savedHeight = videoView.getHeight();
                float ratio = (float) videoWidth / (float) videoHeight;
                ViewGroup.LayoutParams params = videoContainer.getLayoutParams();
                params.height = (int) (videoContainer.getRootView().getWidth() / ratio);
                videoContainer.setLayoutParams(params);

                params = videoView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = (int) (videoContainer.getRootView().getWidth() / ratio);
                videoView.setLayoutParams(params);
            }
        }
    }

    private void setPlaybackCtrlVisible(boolean visible) {
        playbackControlView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Every beacon in this class is sent through this one call to ScreenTracker.
     */
    private void fireTrackingUrl(String url) {
        ScreenTracker.track(url);
    }

    /**
     * Skipped once playback has ended or the player is gone. prepare blocks until the source is
     * ready; an IOException is only logged and the view stays visible.
     */
    public void startVideo() {
        try {
            if (mediaPlayer != null && !playbackEnded) {
                mediaPlayer.setDataSource(getContext(), Uri.parse(videoUrl));
                mediaPlayer.prepare();
                mediaPlayer.start();
                if (trackingUrls.containsKey("on_video_start")) {
                    fireTrackingUrl(trackingUrls.get("on_video_start"));
                }
            }
        } catch (IOException e) {
            Logger2.log(LOG_TAG, "Cannot play video from:" + videoUrl);
        }
    }

    /**
     * Acts only while playing. It records the position so resumeVideo can seek back, switches the
     * icon to play and fires on_video_stop.
     */
    public void pauseVideo() {
        // pause video
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
            pausedPosition = mediaPlayer.getCurrentPosition();
            playPauseButton.setImageResource(ResourceIds.DrawableIds.video_play_btn);
            if (trackingUrls.containsKey("on_video_stop")) {
                fireTrackingUrl(trackingUrls.get("on_video_stop"));
            }
        }
    }

    /**
     * The polling callback is always removed first so the runnable doesn't query a released
     * player. The rest runs once, and its setViewEnabled(false) clears trackingUrls, so any end
     * beacon must fire before this call, as onCompletion does.
     */
    public void releasePlayer() {
        progressHandler.removeCallbacks(progressRunnable);
        if (mediaPlayer != null && !playbackEnded) {
            setViewEnabled(false);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            surfaceHolder = null;
            playbackEnded = true;
            pausedPosition = 0;
        }
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isPlaybackEnded() {
        return playbackEnded;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Seeks to the saved position before starting, then fires on_video_resume;
     * setFullscreen(false) calls this too when leaving fullscreen while paused.
     */
    public void resumeVideo() {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(pausedPosition);
            mediaPlayer.start();
            paused = false;
            playPauseButton.setImageResource(ResourceIds.DrawableIds.video_pause_btn);
            if (trackingUrls.containsKey("on_video_resume")) {
                fireTrackingUrl(trackingUrls.get("on_video_resume"));
            }
        }
    }

    /**
     * Sets both channels to 0 or 1 and fires the matching beacon, but only while the video plays.
     * Otherwise the icons and audioMuted stay as they were, and any exception is logged.
     */
    public void setAudioMute(boolean enabled) {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (enabled) {
                    mediaPlayer.setVolume(0f, 0f);
                    if (trackingUrls.containsKey("on_video_mute")) {
                        fireTrackingUrl(trackingUrls.get("on_video_mute"));
                    }
                } else {
                    mediaPlayer.setVolume(1f, 1f);
                    if (trackingUrls.containsKey("on_video_unmute")) {
                        fireTrackingUrl(trackingUrls.get("on_video_unmute"));
                    }
                }
                muteButton.setImageResource(enabled ? ResourceIds.DrawableIds.video_vol : ResourceIds.DrawableIds.video_vol_mute);
                originalMuteButton.setImageResource(enabled ? ResourceIds.DrawableIds.btn_ad_video_vol_stateful : ResourceIds.DrawableIds.btn_ad_video_mute_stateful);
                audioMuted = enabled;
            }
        } catch (Exception e) {
            Logger2.log(LOG_TAG, e.getMessage());
        }
    }

    /**
     * The end beacon is fired and then removed so it can't fire a second time.
     */
    @Override
    public void onCompletion(MediaPlayer arg0) {
        if (trackingUrls.containsKey("on_video_end")) {
            fireTrackingUrl(trackingUrls.get("on_video_end"));
            trackingUrls.remove("on_video_end");
        }
        releasePlayer();
    }

    /**
     * Returning false lets MediaPlayer call the completion listener next. By then releasePlayer
     * has set playbackEnded and cleared trackingUrls, so onCompletion fires no end beacon and
     * releases nothing twice.
     */
    @Override
    public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
        releasePlayer();
        return false;
    }

    /**
     * Attaches the player to the new surface, applies the initial mute, sizes the video once,
     * enables taps and starts polling. The initial mute takes effect only if playback is already
     * running, as it is after autoplay.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (!playbackEnded && mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
                if (startMuted) {
                    setAudioMute(startMuted);
                }
                // set the adjust view size AFTER screen is ready
                // this should only be handled once
                if (!sizeInitialized) {
                    sizeInitialized = true;
                    videoWidth = mediaPlayer.getVideoWidth();
                    videoHeight = mediaPlayer.getVideoHeight();

                    // Example: in a 1080x600 container with the video view 600 px high, a 1280x720
                    // video (ratio 1.778) gives scaledWidth 1066.7, which fits, so the view
                    // becomes 1066x600. A 1920x800 video (ratio 2.4) gives 1440, which is wider
                    // than 1080, so the view becomes 1080x450.
                    float minWidth = videoContainer.getWidth();
                    float minHeight = videoContainer.getHeight();
                    float ratio = (float) videoWidth / videoHeight;
                    float scaledWidth = videoView.getHeight() * ratio;
                    ViewGroup.LayoutParams params = videoView.getLayoutParams();
                    if (scaledWidth > minWidth) {
                        params.width = (int) minWidth;
                        params.height = (int) (minWidth / ratio);
                    } else {
                        params.width = (int) scaledWidth;
                        params.height = (int) minHeight;
                    }
                    videoView.setLayoutParams(params);

                    // resize video container to wrap_content
                    params = videoContainer.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    videoContainer.setLayoutParams(params);

                    // resize ad container to wrap_content as well
                    params = adContainer.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    adContainer.setLayoutParams(params);
                }
                videoView.setClickable(true);
                // post puts the first poll on the queue, so the time labels update right after the
                // surface is ready.
                progressHandler.post(progressRunnable);
            }
        } catch (Exception e) {
            // On any failure the view is hidden and polling removed before the player is released,
            // so the runnable can't query a released player.
            Logger2.log(LOG_TAG, e.getMessage());
            setVisibility(GONE);
            progressHandler.removeCallbacks(progressRunnable);
            mediaPlayer.release();
            mediaPlayer = null;
            surfaceHolder = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the holder is dropped; the player keeps its state, and sizeInitialized stops a new
        // surface from being resized.
        surfaceHolder = null;
    }
}
