/*
 * Converts a Bundle to a Base64 string of its parcel bytes and back, so that it fits a text
 * column. Decoding turns every failure into null instead of an exception.
 */
package com.allefen.live;

import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import com.allefen.util.Logger2;

/**
 * Turns a Bundle into the text kept in the metadata columns and back: the Bundle's parcel, in
 * Base64, so nested Bundles, lists, byte arrays and Parcelable arrays all come back.
 */
public final class BundleCodec
{
    private BundleCodec()
    {
    }

    public static String encode( Bundle bundle )
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeBundle( bundle );
            // marshall copies the bytes out of the parcel, so the parcel can be recycled in
            // finally.
            return Base64.encodeToString( parcel.marshall(), Base64.NO_WRAP );
        }
        finally
        {
            parcel.recycle();
        }
    }

    /** The Bundle of the text, or null for empty or unreadable text. */
    public static Bundle decode( String text )
    {
        if( TextUtils.isEmpty( text ) )
            return null;
        Parcel parcel = Parcel.obtain();
        try
        {
            byte[] bytes = Base64.decode( text, Base64.NO_WRAP );
            parcel.unmarshall( bytes, 0, bytes.length );
            // unmarshall leaves the position at the end; without this rewind, readBundle would
            // find nothing.
            parcel.setDataPosition( 0 );
            Bundle bundle = parcel.readBundle( BundleCodec.class.getClassLoader() );
            // A Bundle unparcels its contents on first access. Calling size forces that here, so a
            // corrupt payload fails inside this try rather than at the caller's first get.
            if( bundle != null )
                bundle.size();
            return bundle;
        }
        catch( Exception e )
        {
            Logger2.error( BundleCodec.class.getName(), "unreadable metadata", e );
            return null;
        }
        finally
        {
            parcel.recycle();
        }
    }
}
