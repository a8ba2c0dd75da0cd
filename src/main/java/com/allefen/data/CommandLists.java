/*
 * Holds sets of command names. ACTIVITY_COMMANDS is a HashSet, so a lookup matches only the exact,
 * case-sensitive name.
 */
package com.allefen.data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Named command lists: ACTIVITY_COMMANDS go to an activity's audio device. */
public final class CommandLists
{
    private CommandLists()
    {
    }

    public static final Set<String> ACTIVITY_COMMANDS = new HashSet<String>( Arrays.asList( "Volume_Up", "Volume_Down", "Mute" ) );
}
