/*
 * An immutable input value whose natural order is its rank.
 */
package com.allefen.model;

/** An input of a device (a codeset marked as input): its key, display name and rank; sorts by rank. */
public class Input implements Comparable<Input>
{
    private final String key;
    private final String displayName;
    private final int rank;

    public Input( String key, String displayName, int rank )
    {
        this.key = key;
        this.displayName = displayName;
        this.rank = rank;
    }

    @Override
    public int compareTo( Input another )
    {
        // Compares ranks rather than subtracting them, so extreme ranks cannot overflow. For
        // example, rank 2 against rank 5 gives -1.
        return rank < another.rank ? -1 : ( rank == another.rank ? 0 : 1 );
    }
}
