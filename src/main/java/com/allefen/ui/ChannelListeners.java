/*
 * Two abstract listener bases for a guide row: whoever binds a row calls setChannel with that
 * row's channel, and the subclass's onClick or onLongClick then reads the protected channel field.
 */
package com.allefen.ui;

import android.view.View;

import com.allefen.epg.model.client.Channel;

/** Click and long-press listeners of a guide row, told the row's channel before each event. */
public final class ChannelListeners
{
    private ChannelListeners()
    {
    }

    /** Handles a tap on a channel's row; channel is the row's channel. */
    public abstract static class ChannelClickListener implements View.OnClickListener
    {
        /**
         * Null until setChannel is first called; each call replaces it, so one listener instance
         * acts for whichever row was set last.
         */
        protected Channel channel;

        public void setChannel( Channel channel )
        {
            this.channel = channel;
        }
    }

    /** Handles a long press on a channel's row; channel is the row's channel. */
    public abstract static class ChannelLongClickListener implements View.OnLongClickListener
    {
        protected Channel channel;

        public void setChannel( Channel channel )
        {
            this.channel = channel;
        }
    }
}
