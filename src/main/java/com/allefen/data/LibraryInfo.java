/*
 * Holds scheme, id and a metadata Bundle in final references. The name-only constructor builds a
 * fresh Bundle that holds just that name.
 */
package com.allefen.data;

import android.os.Bundle;

/** A content library (a row of the library table): its scheme, id and metadata. */
public class LibraryInfo
{
    private final String scheme;
    private final String id;
    private final Bundle metadata;

    public LibraryInfo( String scheme, String id, Bundle metadata )
    {
        this.scheme = scheme;
        this.id = id;
        this.metadata = metadata;
    }

    /** A library known only by its name. */
    public LibraryInfo( String scheme, String id, String name )
    {
        this( scheme, id, new Bundle() );
        // The "name" key is added after delegating, so a Bundle built this way is never null.
        metadata.putString( "name", name );
    }

    public String getId()
    {
        return id;
    }

    public Bundle getMetadata()
    {
        return metadata;
    }

    public String getScheme()
    {
        return scheme;
    }

    public boolean hasMetadata()
    {
        // False only when the first constructor was given a null Bundle; the name-only constructor
        // always gives true.
        return metadata != null;
    }
}
