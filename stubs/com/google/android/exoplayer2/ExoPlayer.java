/*
 * Declares only some of the calls and listener events of ExoPlayer's own interface.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/** Stand-in for ExoPlayer 2 (r2.1 API), a media player: the player's calls and state constants. */
public interface ExoPlayer
{
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** What the player reports to the app. */
    interface EventListener
    {
        void onTimelineChanged( Timeline timeline, Object manifest );

        void onTracksChanged( TrackGroupArray trackGroups, TrackSelectionArray trackSelections );

        void onLoadingChanged( boolean isLoading );

        void onPlayerStateChanged( boolean playWhenReady, int playbackState );

        void onPlayerError( ExoPlaybackException error );

        void onPositionDiscontinuity();
    }

    void addListener( EventListener listener );

    void prepare( MediaSource mediaSource );

    void setPlayWhenReady( boolean playWhenReady );

    boolean getPlayWhenReady();

    void seekTo( long positionMs );

    void stop();

    void release();

    long getDuration();

    long getCurrentPosition();

    int getBufferedPercentage();
}
