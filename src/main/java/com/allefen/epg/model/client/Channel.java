/*
 * Adds user state to the channel details and makes the whole record Parcelable so it can be passed
 * between Android components. writeToParcel and CREATOR must stay in step: thirteen strings in
 * constructor order, then fav and cut as ints. id, libraryId and fav are fixed at construction,
 * while alias and cut can change afterwards.
 */
package com.allefen.epg.model.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.allefen.epg.model.ChannelDetails;

/**
 * A channel of a provider's lineup: its details plus its id, alias, library and the user's
 * favourite and cut marks.
 */
public class Channel extends ChannelDetails implements Parcelable
{
    private final String id;
    private String alias;
    private final String libraryId;
    private final boolean fav;
    private boolean cut;

    public Channel( String id, String callsign, String channelNumber, String imageurl, String lang, String name, String prgsvcId,
                    String tier, String type, String sourceId, String source, String alias, String libraryId, boolean fav, boolean cut )
    {
        super( callsign, channelNumber, imageurl, lang, name, prgsvcId, tier, type, sourceId, source );
        this.id = id;
        this.alias = alias;
        this.libraryId = libraryId;
        this.fav = fav;
        this.cut = cut;
    }

    /** The number the user calls the channel by; its own number unless the user gave it another. */
    public String getAlias()
    {
        // A null alias falls back to the channel number. Example: number "702" with no alias gives
        // "702"; after setAlias("7") it gives "7".
        return alias != null ? alias : getChannelNumber();
    }

    public String getId()
    {
        return id;
    }

    public String getLibraryId()
    {
        return libraryId;
    }

    public boolean isCut()
    {
        return cut;
    }

    public void setAlias( String alias )
    {
        this.alias = alias;
    }

    public void setCut( boolean cut )
    {
        this.cut = cut;
    }

    @Override
    public int describeContents()
    {
        // Nothing written holds a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel( Parcel p, int flags )
    {
        // The strings are written in the constructor's parameter order, so createFromParcel can
        // pass them back by index. The type is written as "hd" when it is TYPE_HD and "sd"
        // otherwise. The raw alias field is written, not getAlias(), so a null alias is still null
        // after unparcelling.
        for( String s : new String[] { id, getCallsign(), getChannelNumber(), getImageurl(), getLang(), getName(), getPrgsvcId(), getTier(),
                getType() == TYPE_HD ? "hd" : "sd", getSourceId(), getSource(), alias, libraryId } )
            p.writeString( s );
        // The booleans follow the strings as 1 or 0, with fav before cut.
        p.writeInt( fav ? 1 : 0 );
        p.writeInt( cut ? 1 : 0 );
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>()
    {
        @Override
        public Channel createFromParcel( Parcel p )
        {
            // Thirteen must equal the number of strings writeToParcel writes; changing one side
            // without the other shifts every later field.
            String[] s = new String[13];
            for( int i = 0; i < s.length; i++ )
                s[i] = p.readString();
            // fav is read before the constructor call and cut inline as its last argument, so the
            // two ints come off the parcel in the order they were written.
            boolean fav = p.readInt() == 1;
            return new Channel( s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9], s[10], s[11], s[12], fav, p.readInt() == 1 );
        }

        @Override
        public Channel[] newArray( int size )
        {
            // Required by Parcelable.Creator for arrays; the slots start as null.
            return new Channel[size];
        }
    };
}
