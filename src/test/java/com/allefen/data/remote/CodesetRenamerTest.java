/*
 * Checks that CodesetRenamer.setOrderAndCodesets rekeys codesets from vendor function names to the
 * app's key names, splits a combined Play/Pause code into two codesets, and keeps the order it was
 * given.
 */
package com.allefen.data.remote;

import com.allefen.ir.model.IrCodeset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

@RunWith(RobolectricTestRunner.class)
public class CodesetRenamerTest
{
    @Test
    public void vendorNamesBecomeTheAppsKeysAndPlayPauseSplits()
    {
        Map<String, IrCodeset> codes = new HashMap<String, IrCodeset>();
        // Each codeset's function name starts equal to its map key, so the renamed keys and
        // function names can be compared.
        for( String name : new String[] { "Power_Off", "Dot_DASh", "Play/Pause", "Pop Up Menu", "Mute" } )
            codes.put( name, new IrCodeset( "3", name, 0, name, 2, null, 0, false, null, 0 ) );
        codes.get( "Play/Pause" ).setIrCode( "raw" );
        CodesetRenamer record = new CodesetRenamer( 1, "TV", false, null, 0, null );
        record.setOrderAndCodesets( 3, codes );

        // Power_Off becomes PowerOff, Pop Up Menu becomes PopMenu, Dot_DASh becomes ".",
        // Play/Pause becomes Play and Pause, and Mute is unchanged.
        assertEquals( "[., Mute, Pause, Play, PopMenu, PowerOff]", new TreeSet<String>( record.getCodesets().keySet() ).toString() );
        assertEquals( "PowerOff", record.getCodeset( "PowerOff" ).getFunctionName() );
        IrCodeset pause = record.getCodeset( "Pause" );
        // The split gives two separate objects, and Pause carries the raw IR code that was set on
        // the combined entry.
        assertNotSame( record.getCodeset( "Play" ), pause );
        assertEquals( "Pause raw", pause.getFunctionName() + " " + pause.getIrCode() );
        assertEquals( 3, record.getOrder() );
    }
}
