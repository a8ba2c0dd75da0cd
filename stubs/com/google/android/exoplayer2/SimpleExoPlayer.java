package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for ExoPlayer's player. It plays nothing (no media is read or rendered) but keeps a
 * player's state: the prepared source, playWhenReady, the volume and the position set by seekTo.
 * Preparing goes through buffering to ready; state changes reach the listeners on the looper of
 * the thread that made the player, as the real one posts them.
 */
public class SimpleExoPlayer implements ExoPlayer
{
    private final Handler handler = new Handler( Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper() );
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<EventListener>();
    private MediaSource source;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long position;
    private float volume = 1f;

    SimpleExoPlayer()
    {
    }

    @Override
    public void addListener( EventListener listener )
    {
        listeners.add( listener );
    }

    @Override
    public void prepare( MediaSource mediaSource )
    {
        source = mediaSource;
        // Goes straight to ready and never calls onTimelineChanged, onTracksChanged or
        // onLoadingChanged, which ExoPlayer reports while it loads a source.
        setState( STATE_BUFFERING );
        setState( STATE_READY );
    }

    @Override
    public void setPlayWhenReady( boolean playWhenReady )
    {
        if( this.playWhenReady != playWhenReady )
        {
            this.playWhenReady = playWhenReady;
            setState( state );
        }
    }

    @Override
    public boolean getPlayWhenReady()
    {
        return playWhenReady;
    }

    @Override
    public void seekTo( long positionMs )
    {
        position = positionMs;
    }

    @Override
    public void stop()
    {
        source = null;
        setState( STATE_IDLE );
    }

    @Override
    public void release()
    {
        source = null;
        listeners.clear();
        handler.removeCallbacksAndMessages( null );
    }

    /** Unknown, as nothing is read from the source. */
    @Override
    public long getDuration()
    {
        return C.TIME_UNSET;
    }

    @Override
    public long getCurrentPosition()
    {
        // Only seekTo changes this value; it never advances during playback, as nothing plays.
        return position;
    }

    @Override
    public int getBufferedPercentage()
    {
        // Fixed at 100 once a source is prepared, with no loading behind it.
        return source == null ? 0 : 100;
    }

    public void setVolume( float volume )
    {
        this.volume = volume;
    }

    public float getVolume()
    {
        return volume;
    }

    private void setState( final int newState )
    {
        state = newState;
        final boolean ready = playWhenReady;
        handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                for( EventListener listener : listeners )
                    listener.onPlayerStateChanged( ready, newState );
            }
        } );
    }
}
