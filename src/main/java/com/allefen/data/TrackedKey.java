/*
 * Immutable record whose identity is only the room, library and key strings; id, value and count
 * are stored but play no part in equals or hashCode.
 */
package com.allefen.data;

/**
 * A key tracked for a room's library. Two are equal when room, library and key match, whatever
 * their value.
 */
public class TrackedKey
{
    private final int id;
    private final String roomId;
    private final String libraryId;
    private final String value;
    private final String key;
    private final int count;

    public TrackedKey( int id, String roomId, String libraryId, String value, String key, int count )
    {
        this.id = id;
        this.roomId = roomId;
        this.libraryId = libraryId;
        this.value = value;
        this.key = key;
        this.count = count;
    }

    @Override
    public boolean equals( Object o )
    {
        if( !( o instanceof TrackedKey ) )
            return false;
        TrackedKey other = ( TrackedKey ) o;
        // Joins the three parts with slashes and compares the results; a null part becomes the
        // text "null", so two records with null in the same place still match.
        return ( roomId + "/" + libraryId + "/" + key ).equals( other.roomId + "/" + other.libraryId + "/" + other.key );
    }

    @Override
    public int hashCode()
    {
        // Hashes the same joined string that equals compares, so equal records always share a hash
        // code, as hash-based collections require.
        return ( roomId + "/" + libraryId + "/" + key ).hashCode();
    }
}
