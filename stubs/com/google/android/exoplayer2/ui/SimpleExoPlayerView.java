package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Stand-in for ExoPlayer's player view. It draws no video and shows no controls; it holds the
 * player, whether its controls are used and their visibility listener.
 */
public class SimpleExoPlayerView extends FrameLayout
{
    private SimpleExoPlayer player;
    private boolean useController = true;
    private PlaybackControlView.VisibilityListener visibilityListener;

    public SimpleExoPlayerView( Context context )
    {
        super( context );
    }

    public SimpleExoPlayerView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public void setPlayer( SimpleExoPlayer player )
    {
        this.player = player;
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
        visibilityListener = listener;
    }
}
