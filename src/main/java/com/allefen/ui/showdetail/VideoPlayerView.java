/*
 * Wraps an ExoPlayer inside a RelativeLayout, inflating its own player layout and routing button
 * taps and player events to an optional PlaybackListener, tagged with the current itemId. Each
 * play call releases any earlier player, builds a new one, applies the PlayerMode to controls and
 * spinner, then seeks and prepares a media source from the given URI. The player field is shared
 * state: it is null before the first play and after release, and every control and
 * MediaPlayerControl method checks for that and falls back to zero or false. playerListener turns
 * ExoPlayer state changes into spinner visibility and listener callbacks; pause additionally
 * registers minimalListener, which only logs and reports errors.
 */
package com.allefen.ui.showdetail;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.allefen.ui.R;
import com.allefen.util.Logger2;

/**
 * Media player view
 *
 */
public class VideoPlayerView extends RelativeLayout implements MediaController.MediaPlayerControl {
    private static final String TAG = VideoPlayerView.class.getName();
    /**
     * Kept from initialize for inflating, reading dimension resources and building data sources in
     * play.
     */
    private Context context;
    /**
     * Null until play runs and again after releasePlayer; each method that touches it checks for
     * null first.
     */
    private SimpleExoPlayer player;
    /**
     * May be null; every callback below checks it before calling.
     */
    private PlaybackListener listener;
    private SimpleExoPlayerView playerView;
    private ProgressBar progressBar;
    private ImageView fullscreenButton, muteButton;
    private ImageButton previousButton, nextButton, playButton, pauseButton;
    /**
     * Last non-null mode given to setPlayerMode; the fullscreen button reads it to tell the
     * listener whether it is in video-wall mode.
     */
    private PlayerMode playerMode;
    /**
     * Set by play and passed back in every listener callback, so the listener can tell which item
     * the event belongs to.
     */
    private int itemId;


    /**
     * setPlayerMode handles each value; PLAYER_POWER_WALL falls through to PLAYER_VIDEO_WALL.
     */
    public enum PlayerMode {
        PLAYER_INLINE,
        PLAYER_VIDEO_WALL,
        PLAYER_FULL_SCREEN,
        PLAYER_POWER_WALL,
    }

    public VideoPlayerView(Context context) {
        super(context);
        initialize(context);
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    private void setUpViews(View rootView) {
        findViews(rootView);
        setClickListeners();
    }

    /**
     * Must run before any other method, since it fills the view fields that the listeners and
     * setPlayerMode dereference.
     */
    public void initialize(Context context) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Inflated with no parent, so the layout params on the XML root are not applied; addView
        // below attaches it with default params.
        View rootView = layoutInflater.inflate(com.allefen.ui.R.layout.peel_video_player_layout, null);
        setUpViews(rootView);
        setKeepScreenOn(true);
        addView(rootView);
    }

    /**
     * Each id must exist in peel_video_player_layout, or the field stays null and the click wiring
     * that follows fails.
     */
    private void findViews(View view) {
        playerView = (SimpleExoPlayerView) view.findViewById(com.allefen.ui.R.id.exo_player_view);
        progressBar = (ProgressBar) view.findViewById(com.allefen.ui.R.id.progress);
        fullscreenButton = (ImageView) view.findViewById(com.allefen.ui.R.id.peel_player_fullscreen);
        muteButton = (ImageView) view.findViewById(com.allefen.ui.R.id.peel_player_mute);
        previousButton = (ImageButton) view.findViewById(com.allefen.ui.R.id.peel_previous);
        nextButton = (ImageButton) view.findViewById(com.allefen.ui.R.id.peel_next);
        playButton = (ImageButton) view.findViewById(com.allefen.ui.R.id.exo_play);
        pauseButton = (ImageButton) view.findViewById(com.allefen.ui.R.id.exo_pause);
    }

    private void setClickListeners() {
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onNextClicked(itemId, getCurrentPosition());
            }
        });

        previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onPreviousClicked(itemId,getCurrentPosition());
            }
        });

        muteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle acts only when a listener is set. With no player, isMuted is true and
                // setVolume does nothing, so the icon stays on mute. With a player at volume 0 it
                // goes to 1.0 and the icon becomes inline_volume.
                if (listener != null) {
                    if (isMuted()) {
                        setVolume(1.0f);
                    } else {
                        setVolume(0.0f);
                    }

                    // Read after setVolume, so the icon matches the new volume.
                    muteButton.setImageResource(isMuted() ? R.drawable.inline_mute : R.drawable.inline_volume);
                    listener.onMuteToggled(itemId);
                }
            }
        });

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                start();
            }
        });

        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                pause();
            }
        });

        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The second argument is true only in PLAYER_VIDEO_WALL mode.
                if (listener != null)
                    listener.onFullscreenClicked(itemId, playerMode == PlayerMode.PLAYER_VIDEO_WALL);
            }
        });

        playerView.setControllerVisibilityListener(new PlaybackControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if (listener != null)
                    listener.onControllerVisibilityChanged(itemId, visibility);

            }
        });
    }

    /**
     * The order matters. The old player is released first, then the new one is created before
     * setPlayerMode, so that inline mode's setVolume(0) reaches the new player rather than a null
     * or released one.
     */
    public void play(Uri mediaUri, final int itemId, int startPos, PlayerMode playerMode) {
        if (player != null) {
            stopPlayback();
        }

        createPlayer();

        setPlayerMode(playerMode);

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                context,
                Util.getUserAgent(context, "ExampleApp"), bandwidthMeter);

        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        // No handler or event listener is given, so load events from the source are not reported
        // here; failures still arrive through onPlayerError.
        ExtractorMediaSource videoSource = new ExtractorMediaSource(mediaUri, dataSourceFactory, extractorsFactory, null, null);

        // Set before prepare, so callbacks raised by loading carry this item's id.
        this.itemId = itemId;
        player.addListener(playerListener);
        // startPos is in milliseconds; seeking before prepare makes playback begin at that point.
        player.seekTo(startPos);
        player.setPlayWhenReady(true);
        // Starts loading; state changes from here on reach playerListener.
        player.prepare(videoSource);
    }

    /**
     * The adaptive selector uses the bandwidth meter to choose among video tracks; attaching the
     * player to playerView lets the built-in controls drive it.
     */
    private void createPlayer() {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl);
        playerView.setPlayer(player);

        player.addListener(playerListener);
    }

    /**
     * Nulling the field makes the getters return their defaults and lets play build a fresh
     * player.
     */
    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Does nothing when there is no player.
     */
    public void stopPlayback() {
        if (player != null) {
            player.stop();
            releasePlayer();
        }
    }

    public void setVolume(float volume) {
        if (player != null)
            player.setVolume(volume);
    }

    /**
     * A null mode is ignored and keeps the previous one. Each case resizes the progress spinner in
     * place from a dimension resource: the larger size for full screen and the walls, the smaller
     * one inline.
     */
    public void setPlayerMode(PlayerMode playerMode) {
        if (playerMode != null) {
            this.playerMode = playerMode;
            RelativeLayout.LayoutParams layoutParams;
            switch (playerMode) {
                case PLAYER_FULL_SCREEN:
                    playerView.setUseController(true);
                    nextButton.setVisibility(View.VISIBLE);
                    previousButton.setVisibility(View.VISIBLE);
                    layoutParams = (LayoutParams) progressBar.getLayoutParams();
                    layoutParams.height = (int) context.getResources().getDimension(com.allefen.ui.R.dimen.peel_video_player_progress_full);
                    layoutParams.width = (int) context.getResources().getDimension(com.allefen.ui.R.dimen.peel_video_player_progress_full);
                    break;
                case PLAYER_INLINE:
                    // Inline playback always starts muted, and the mute key shows it.
                    setVolume(0.0f);
                    muteButton.setImageResource(R.drawable.inline_mute);
                    playerView.setUseController(false);
                    layoutParams = (LayoutParams) progressBar.getLayoutParams();
                    layoutParams.height = (int) context.getResources().getDimension(com.allefen.ui.R.dimen.peel_video_player_progress_inline);
                    layoutParams.width = (int) context.getResources().getDimension(com.allefen.ui.R.dimen.peel_video_player_progress_inline);
                    break;

                // There is no break here, so power wall hides the fullscreen button and then does
                // everything video wall does.
                case PLAYER_POWER_WALL:
                    fullscreenButton.setVisibility(View.GONE);
                case PLAYER_VIDEO_WALL:
                    nextButton.setVisibility(View.GONE);
                    previousButton.setVisibility(View.GONE);
                    playerView.setUseController(true);
                    layoutParams = (LayoutParams) progressBar.getLayoutParams();
                    layoutParams.height = (int) context.getResources().getDimension(com.allefen.ui.R.dimen.peel_video_player_progress_full);
                    layoutParams.width = (int) context.getResources().getDimension(com.allefen.ui.R.dimen.peel_video_player_progress_full);
                    break;
            }
        }
    }

    //media controller callbacks
    @Override
    public void start() {
        // Has no effect without a player; sets playWhenReady only if it is not already set.
        if (player != null) {
            player.addListener(playerListener);
            if (!isPlaying()) {
                player.setPlayWhenReady(true);
            }
        }
    }

    @Override
    public void pause() {
        // isPlaying is false when player is null, so this line cannot dereference null.
        if (isPlaying()) {
            player.setPlayWhenReady(false);
        }

        if (player != null) {
            // Registers minimalListener, which logs and reports errors but sends no started or
            // paused callbacks.
            player.addListener(minimalListener);
        }
    }

    @Override
    public int getDuration() {
        // Milliseconds, narrowed from long to int.
        return (player == null? 0 : (int) player.getDuration());
    }

    @Override
    public int getCurrentPosition() {
        return (player == null? 0 : (int) player.getCurrentPosition());
    }

    @Override
    public void seekTo(int i) {
        if (player != null)
            player.seekTo(i);
    }

    public boolean isMuted() {
        // With no player, this reports muted.
        return (player == null || player.getVolume() == 0.0f);
    }

    @Override
    public boolean isPlaying() {
        // Reflects playWhenReady, not actual output, so it is true while buffering with play
        // requested.
        return (player != null && player.getPlayWhenReady());
    }

    @Override
    public int getBufferPercentage() {
        return (player == null? 0 :  player.getBufferedPercentage());
    }

    /**
     * Matches isPlaying: pausing is offered only while play is requested.
     */
    @Override
    public boolean canPause() {
        return (player != null && player.getPlayWhenReady());
    }

    @Override
    public boolean canSeekBackward() {
        // Reported as unavailable whatever the player state.
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        // Always 0; the player's own audio session is not exposed.
        return 0;
    }

    //event listener
    private ExoPlayer.EventListener playerListener = new ExoPlayer.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object o) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
        }

        @Override
        public void onLoadingChanged(boolean b) {
            Logger2.log(TAG, "onLoadingchanged ... "+b);
        }

        // b is playWhenReady. Buffering and idle show the spinner; ended hides it and may report
        // completion; any other state hides it and reports started or paused, unless the listener
        // vetoes a ready player.
        @Override
        public void onPlayerStateChanged(boolean b, int playbackState) {
            Logger2.log(TAG, "Play back state changd :: " + playbackState);
            boolean isSameVideo;

            if ((playbackState == ExoPlayer.STATE_BUFFERING || playbackState == ExoPlayer.STATE_IDLE)){
                isSameVideo = (playbackState == ExoPlayer.STATE_BUFFERING && getCurrentPosition()/1000 > 0);
                // The spinner shows for both buffering and idle.
                progressBar.setVisibility(View.VISIBLE);

            } else if (playbackState == ExoPlayer.STATE_ENDED) {
                progressBar.setVisibility(View.GONE);
                // Completion is reported only when play was requested and whole seconds of
                // position equal whole seconds of duration. For example, position 59800 and
                // duration 59950 both give 59, so the callback fires.
                if(b && listener != null && getCurrentPosition()/1000 == getDuration()/1000)
                    listener.onPlaybackCompleted(true, itemId);
            } else {
                progressBar.setVisibility(View.GONE);
                if (listener != null) {
                    // Once ready, the listener is asked whether to continue. A false answer pauses
                    // the player and skips the started or paused callback, whatever b was.
                    if (playbackState == ExoPlayer.STATE_READY && !listener.shouldContinuePlaying(itemId, true,null)) {
                        pause();
                        return;
                    } else {
                        if (listener != null) {
                            progressBar.setVisibility(View.GONE);
                            // b true means play was requested, so the listener gets started;
                            // otherwise it gets paused, with the current position either way.
                            if (b) {
                                if (player != null)
                                    player.addListener(playerListener);

                                listener.onPlaybackStarted(true, itemId,getCurrentPosition());

                            } else {
                                listener.onPlaybackPaused(true, itemId,getCurrentPosition());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Logger2.log(TAG, "error in playing ... " + e.getMessage());

            if (listener != null)
                listener.onPlaybackError(true, itemId);
        }

        @Override
        public void onPositionDiscontinuity() {
            Logger2.log(TAG, "onPositionDiscontinuity ... ");
        }
    };

    /**
     * Mirrors playerListener but only logs, apart from reporting errors, so it never changes the
     * spinner or sends start or pause callbacks.
     */
    private ExoPlayer.EventListener minimalListener = new ExoPlayer.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object o) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
        }

        @Override
        public void onLoadingChanged(boolean b) {
            Logger2.log(TAG, "onLoadingchanged ... "+b);
        }

        @Override
        public void onPlayerStateChanged(boolean b, int playbackState) {
            Logger2.log(TAG, "Play back state changd :: " + playbackState);
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Logger2.log(TAG, "error in playing ... " + e.getMessage());

            if (listener != null)
                listener.onPlaybackError(true, itemId);

        }

        @Override
        public void onPositionDiscontinuity() {
            Logger2.log(TAG, "onPositionDiscontinuity ... ");
        }
    };

}
