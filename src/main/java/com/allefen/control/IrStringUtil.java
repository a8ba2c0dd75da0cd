/*
 * Translates vendor command names into the app's own key names with a fixed lookup table.
 */
package com.allefen.control;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps command names that a codeset stores under the app's key names: the vendor names that
 * CodesetRenamer renames when codesets are loaded.
 */
public final class IrStringUtil
{
    /**
     * Keys are exact and case-sensitive. Several vendor names can point to one app key.
     */
    private static final Map<String, String> mapped = new HashMap<String, String>();

    static
    {
        mapped.put( "Power_Off", "PowerOff" );
        mapped.put( "Dot_DASh", "." );
        mapped.put( "PlayPause", "Play" );
        mapped.put( "Play/Pause", "Play" );
        mapped.put( "PopUpMenu", "PopMenu" );
        mapped.put( "Pop Up Menu", "PopMenu" );
        mapped.put( "DiscMenu", "PopMenu" );
    }

    private IrStringUtil()
    {
    }

    public static String getMapped( String command )
    {
        // Gives null for a name that is not in the table.
        return mapped.get( command );
    }

    public static boolean isMapped( String command )
    {
        return mapped.containsKey( command );
    }
}
