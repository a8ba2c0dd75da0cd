/*
 * A stateless callback interface: the player calls these methods as its controls are used and as
 * playback changes, passing the item id and, where given, the position in milliseconds and whether
 * it plays inline.
 */
package com.allefen.ui.showdetail;

/** What a VideoPlayerView reports about the item it plays (itemId) to the screen that hosts it. */
public interface PlaybackListener
{
    void onNextClicked( int itemId, int positionMs );

    void onPreviousClicked( int itemId, int positionMs );

    void onMuteToggled( int itemId );

    void onFullscreenClicked( int itemId, boolean isVideoWall );

    void onControllerVisibilityChanged( int itemId, int visibility );

    void onPlaybackCompleted( boolean inline, int itemId );

    /** Asked once the player is ready; false pauses it. */
    boolean shouldContinuePlaying( int itemId, boolean inline, Object reason );

    void onPlaybackStarted( boolean inline, int itemId, int positionMs );

    void onPlaybackPaused( boolean inline, int itemId, int positionMs );

    void onPlaybackError( boolean inline, int itemId );
}
