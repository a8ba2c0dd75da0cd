/*
 * Test application that fills in two things a phone provides and adds a polling helper for tests.
 * onCreate lets MainApplication start first, then sets the native-library folder if it is missing
 * and forces Retrofit's platform detection to run under a Dalvik VM name. waitFor then advances
 * the main looper and real time together, so that main-thread callbacks and work on other threads
 * can both finish.
 */
package com.allefen;

import android.os.Looper;

import com.allefen.main.MainApplication;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The application as the tests host it: Robolectric leaves the native-library folder of the app
 * unset, which a phone always has and Fresco's SoLoader reads at start; it is set to the cache
 * folder (no library is loaded from it). Retrofit is made to see the phone's VM, so its callbacks
 * come on the main thread as on a phone. Named in robolectric.properties. Tests wait with waitFor.
 */
public class PhoneHost extends MainApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        if( getApplicationInfo().nativeLibraryDir == null )
            getApplicationInfo().nativeLibraryDir = getCacheDir().getPath();
        // On a phone Retrofit answers callbacks on the main thread; it decides so by the VM's name.
        String vm = System.getProperty( "java.vm.name" );
        // The property is changed only around this one class load; Class.forName with initialize
        // set to true runs retrofit2.Platform's static initializer now, while the Dalvik name is
        // in place, and the finally block restores the real name even if loading fails.
        System.setProperty( "java.vm.name", "Dalvik" );
        try
        {
            Class.forName( "retrofit2.Platform", true, getClassLoader() );
        }
        catch( ClassNotFoundException e )
        {
            // If Retrofit is missing, app start fails outright instead of continuing with
            // callbacks on another thread.
            throw new IllegalStateException( e );
        }
        finally
        {
            System.setProperty( "java.vm.name", vm );
        }
    }

    /**
     * Runs the main thread's work, its clock going on, until the condition holds (network,
     * database and worker threads answer meanwhile); fails after 20 s.
     */
    public static void waitFor( BooleanSupplier condition )
    {
        // The 20000 ms deadline is measured in wall time, not on the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while( !condition.getAsBoolean() )
        {
            assertTrue( "timed out", System.currentTimeMillis() < end );
            // Each round moves the main looper's clock forward 10 ms and runs whatever became due,
            // then sleeps 10 ms of real time so background threads can progress. A condition that
            // already holds on entry returns without running anything.
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 10 ) );
            try
            {
                Thread.sleep( 10 );
            }
            catch( InterruptedException e )
            {
                throw new AssertionError( e );
            }
        }
    }
}
