package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Stand-in for ExoPlayer's player view. It draws no video and shows no controls, so it keeps
 * neither the player nor the controls' listener; it holds whether its controls are used.
 */
public class SimpleExoPlayerView extends FrameLayout
{
    private boolean useController = true;

    public SimpleExoPlayerView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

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

    public void setControllerVisibilityListener( PlaybackControlView.VisibilityListener listener )
    {
    }
}
