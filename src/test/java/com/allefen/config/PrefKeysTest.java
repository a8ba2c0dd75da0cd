/*
 * Checks which ConfigStore keys outlive a process restart. A restart is simulated by clearing
 * ConfigStore's private static values map through reflection and binding the context again.
 * PrefKeys values are set and the store is restarted: persisted keys come back from the
 * appscope_persist_props shared preferences, memory-only keys are gone, and setting null removes a
 * persisted value. The second test checks a key whose value comes from a holder and is rebuilt
 * after being cleared.
 */
package com.allefen.config;

import android.content.Context;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.main.BaseActivity;
import com.allefen.util.model.ScreenName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrefKeysTest
{
    /** Drops the in-memory bindings, as a new process would start with none. */
    private static void restartStore( Context context ) throws Exception
    {
        // This depends on ConfigStore keeping its bindings in a static field named values;
        // renaming that field breaks this helper.
        Field values = ConfigStore.class.getDeclaredField( "values" );
        values.setAccessible( true );
        ( ( Map<?, ?> ) values.get( null ) ).clear();
        // Clearing the map removed the context binding too, so it is set again straight away.
        ConfigStore.set( AppKeys.CONTEXT, context );
    }

    @Test
    public void persistedKeysSurviveARestartAndMemoryKeysDoNot() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        ConfigStore.set( AppKeys.CONTEXT, context );
        // Before any set, the boolean key reads false and getValueOrDefault returns the supplied
        // 5.
        assertFalse( ConfigStore.get( PrefKeys.videoWallGuide ) );
        assertEquals( Long.valueOf( 5L ), ConfigStore.getValueOrDefault( PrefKeys.nextAllowedInterstitialTime, 5L ) );

        ConfigStore.set( PrefKeys.videoWallGuide, true );
        ConfigStore.set( PrefKeys.nextAllowedInterstitialTime, 1234L );
        ConfigStore.set( PrefKeys.alwaysOnVisible, true );
        restartStore( context );

        assertTrue( ConfigStore.get( PrefKeys.videoWallGuide ) );
        assertEquals( Long.valueOf( 1234L ), ConfigStore.get( PrefKeys.nextAllowedInterstitialTime ) );
        // alwaysOnVisible lives only in memory, so after the restart it has no value and reads as
        // false.
        assertFalse( ConfigStore.hasValue( PrefKeys.alwaysOnVisible ) );
        assertFalse( ConfigStore.get( PrefKeys.alwaysOnVisible ) );
        // Persisted values are stored as strings, so true is kept as "true" under
        // video_wall_guide.
        assertEquals( "true", context.getSharedPreferences( "appscope_persist_props", Context.MODE_PRIVATE ).getString( "video_wall_guide", null ) );

        // Setting null also removes the stored preference, so the next restart finds nothing.
        ConfigStore.set( PrefKeys.videoWallGuide, null );
        restartStore( context );
        assertFalse( ConfigStore.hasValue( PrefKeys.videoWallGuide ) );
    }

    @Test
    public void screenNameMapComesFromItsHolder()
    {
        Map<String, ScreenName> names = ConfigStore.get( PrefKeys.screenNameMap );
        // The map goes from activity class names to screen names; BaseActivity maps to TOPPICKS.
        assertEquals( ScreenName.TOPPICKS, names.get( BaseActivity.class.getName() ) );
        assertTrue( ConfigStore.hasValue( PrefKeys.screenNameMap ) );
        // Clearing the key does not leave it empty: the next read rebuilds the map with 3 entries.
        ConfigStore.set( PrefKeys.screenNameMap, null );
        assertEquals( 3, ConfigStore.get( PrefKeys.screenNameMap ).size() );
    }
}
