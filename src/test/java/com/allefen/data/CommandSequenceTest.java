/*
 * Checks that a CommandSequence writes each membership change through to the activity_device
 * table, and that DataStore.getActivity reads the sequence back with its name and items. The rows
 * helper reads that table directly, so the assertions see what is stored rather than what the
 * object holds in memory. Near its end the test turns on AppKeys.LOCAL_ONLY, so tearDown must
 * clear that flag.
 */
package com.allefen.data;

import android.database.Cursor;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CommandSequenceTest
{
    @After
    public void tearDown()
    {
        // Clears the local-only flag the test turns on, so later tests in the same process do not
        // start with it set.
        ConfigStore.set( AppKeys.LOCAL_ONLY, null );
    }

    private static List<String> rows()
    {
        List<String> rows = new ArrayList<String>();
        Cursor cursor = DataStore.getInstance().getReadableDatabase().rawQuery(
                "SELECT activity_id, device_id, inputs, modes FROM activity_device ORDER BY device_id", null );
        // Each row becomes "activity device inputs modes", with a null column printed as "null";
        // ordering by device_id puts "avr" before "tv".
        while( cursor.moveToNext() )
            rows.add( cursor.getString( 0 ) + " " + cursor.getString( 1 ) + " " + cursor.getString( 2 ) + " " + cursor.getString( 3 ) );
        cursor.close();
        return rows;
    }

    @Test
    public void membershipChangesAreMirroredToTheDatabase()
    {
        // The context must be in ConfigStore before the sequence touches DataStore.
        ConfigStore.set( AppKeys.CONTEXT, RuntimeEnvironment.getApplication() );
        CommandSequence watch = new CommandSequence( "Watch", "a1" );
        DeviceRecord tv = new DeviceRecord( 0, 1, "tv", "TV", false, null, 0, null, null );
        watch.addCommand( "avr", null, new Integer[] { 0 } );
        watch.addDeviceCommand( tv, "HDMI1", new Integer[] { 1 } );
        watch.updateDeviceCommand( tv, "HDMI2", new Integer[] { 0, 1 } );
        watch.setDeviceLabel( tv, "HDMI3" );
        watch.setName( "Movies" );
        // The tv row is written three times but stays one row: HDMI1 becomes HDMI2, then the label
        // HDMI3, and modes [0, 1] are stored joined as "0^1"; avr keeps a null input and mode "0".
        assertEquals( "[a1 avr null 0, a1 tv HDMI3 0^1]", rows().toString() );

        CommandSequence loaded = DataStore.getInstance().getActivity( "a1" );
        assertEquals( "Movies", loaded.getName() );
        Map<String, Object> first = loaded.getItems().iterator().next();
        assertEquals( 2, loaded.getItemCount() );
        // The stored "0" comes back as an Integer array, not as a string.
        assertArrayEquals( new Integer[] { 0 }, ( Integer[] ) first.get( "modes" ) );

        watch.removeDevice( tv );
        assertEquals( "[a1 avr null 0]", rows().toString() );
        // With LOCAL_ONLY set, addCommand changes only the in-memory sequence: the count rises to
        // 2 while the table keeps its one row.
        ConfigStore.set( AppKeys.LOCAL_ONLY, true );
        watch.addCommand( "cable", null, null );
        assertEquals( 2, watch.getItemCount() );
        assertEquals( 1, rows().size() );
    }
}
