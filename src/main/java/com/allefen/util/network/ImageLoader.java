/*
 * Picasso.with returns Picasso's single shared instance, so every caller gets the same loader and
 * cache.
 */
package com.allefen.util.network;

import android.content.Context;

import com.squareup.picasso.Picasso;

/** The app's image loader. */
public final class ImageLoader
{
    private ImageLoader()
    {
    }

    public static Picasso getPicasso( Context context )
    {
        return Picasso.with( context );
    }
}
