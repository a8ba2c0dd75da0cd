package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

/** Stand-in for ExoPlayer's adaptive video track selection. */
public final class AdaptiveVideoTrackSelection implements TrackSelection
{
    /** Makes adaptive selections. */
    public static final class Factory implements TrackSelection.Factory
    {
        /**
         * The bandwidth meter is ignored here, unlike ExoPlayer's factory.
         */
        public Factory( BandwidthMeter bandwidthMeter )
        {
        }
    }
}
