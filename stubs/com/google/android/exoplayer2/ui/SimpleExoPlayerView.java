package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Stand-in for ExoPlayer's player view. It draws no video and shows no controls, so it keeps
 * neither the player nor the controls' listener; it holds whether its controls are used, and while
 * they are it takes the touches that would show or hide them.
 */
public class SimpleExoPlayerView extends FrameLayout
{
    private boolean useController = true;

    public SimpleExoPlayerView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    /**
     * The player is dropped here, while ExoPlayer's view shows its video.
     */
    public void setPlayer( SimpleExoPlayer player )
    {
    }

    public void setUseController( boolean useController )
    {
        this.useController = useController;
    }

    public boolean getUseController()
    {
        return useController;
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // Takes every touch while controls are used, even with no player.
        return useController;
    }

    public void setControllerVisibilityListener( PlaybackControlView.VisibilityListener listener )
    {
    }
}
