/*
 * Drives RoomManager through the launcher and checks which room becomes current, which lineup it
 * loads, and how the aliases and cuts saved for the user show up on that lineup. Each test first
 * saves the same user and current-room preference, then starts BaseActivity and blocks until the
 * current room's channels arrive. Every test therefore begins with the living room's Metro lineup
 * loaded and also written to the local database. The Result callback turns the asynchronous
 * setCurrentRoom and loadLineup calls into blocking ones by waiting on its done flag. Stopping
 * host.cloud partway through a test makes later server loads fail, which the failure tests use to
 * check what is kept.
 */
package com.allefen.content;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.allefen.CloudHost;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.library.LiveLibrary;
import com.allefen.content.user.User;
import com.allefen.data.ContentRoom;
import com.allefen.data.DataStore;
import com.allefen.data.LibraryInfo;
import com.allefen.epg.model.client.Channel;
import com.allefen.live.LocalDatabaseDao;
import com.allefen.main.BaseActivity;
import com.allefen.util.TaskRunner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rooms and their lineups, loaded by the start and switched through RoomManager, against the stand-in cloud on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RoomManagerTest
{
    /**
     * The rule gives each test its own cloud host, and tests call host.cloud.stop() to make later
     * server requests fail.
     */
    @Rule
    public final CloudHost host = new CloudHost();

    /** A callback that keeps what it got. */
    public static class Result<T> extends TaskRunner.ResultCallback<T>
    {
        /**
         * Volatile, so a write from whichever thread runs the callback is seen by the polling in
         * call.
         */
        volatile boolean done;

        @Override
        public void run()
        {
            done = true;
        }

        /** Makes the call with this callback and waits for its answer. */
        public Result<T> call( Consumer<Result<T>> call )
        {
            call.accept( this );
            // Blocks until run has set done, so ok and get are read only after the answer has
            // arrived.
            waitFor( () -> done );
            return this;
        }

        public boolean ok()
        {
            // success and result are fields inherited from TaskRunner.ResultCallback; they are
            // read here only after call has seen done.
            return success;
        }

        public T get()
        {
            return result;
        }
    }

    /**
     * Leaves the phone as provider setup leaves it: user "demo" saved with a living room and a
     * bedroom on the Metro lineup and a den on Orbit, the living room current; in the bedroom
     * channel 2 is called 102, in the living room channel 11 is cut.
     */
    public static void saveUser( Context context )
    {
        ConfigStore.set( AppKeys.CONTEXT, context );
        Bundle data = new Bundle();
        // Each room lists its lineup ids: living and bedroom share P-METRO-LA and den uses
        // P-ORBIT-US. The room ids are also the first part of the alias and cut keys below.
        data.putParcelableArray( "rooms", new ContentRoom[] { new ContentRoom( "living", "Living room", Collections.singletonList( "P-METRO-LA" ), 1, "living" ),
                new ContentRoom( "bedroom", "Bedroom", Collections.singletonList( "P-METRO-LA" ), 2, "bedroom" ),
                new ContentRoom( "den", "Den", Collections.singletonList( "P-ORBIT-US" ), 3, "den" ) } );
        User user = new User( "demo", data );
        // Alias keys are room/lineup/channel id, so this renames the Metro channel only in the
        // bedroom, where getAliasMap is later expected to map "2" to "102".
        user.getAliases().putString( "bedroom/P-METRO-LA/P-METRO-LAKNWS2", "102" );
        // Cut keys are room/lineup and hold channel ids, so this cuts channel 11 only in the
        // living room; the stored-lineup test reads it as the third channel.
        user.getCuts().putStringArrayList( "living/P-METRO-LA", new ArrayList<String>( Collections.singletonList( "P-METRO-LAKFAM11" ) ) );
        user.save();
        // Library info for both lineups is saved so rooms can resolve their libraries; for
        // example, getRoomLibrary("den") gives P-ORBIT-US.
        DataStore.getInstance().saveLibraryInfo( new LibraryInfo( "live", "P-METRO-LA", "Metro Cable Los Angeles" ) );
        DataStore.getInstance().saveLibraryInfo( new LibraryInfo( "live", "P-ORBIT-US", "Orbit Satellite" ) );
        // commit writes synchronously, so the current room is in place before the launcher reads
        // it.
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( "current_room", "living" ).commit();
    }

    /** Waits until the current room's lineup is loaded. */
    public static List<Channel> awaitLineup()
    {
        // Both checks are needed: the library exists before its channels do, and getChannels stays
        // null until the lineup has loaded.
        waitFor( () -> RoomManager.getCurrentLibrary() != null && RoomManager.getCurrentLibrary().getChannels() != null );
        return RoomManager.getCurrentLibrary().getChannels();
    }

    /** Starts the launcher afresh (no room loaded by an earlier test) and waits until the room's lineup is loaded. */
    public static ActivityController<BaseActivity> startApp()
    {
        // Clears static state left by an earlier test, otherwise awaitLineup could return at once
        // on the previous test's lineup.
        RoomManager.clearSession();
        RoomManager.loading.set( false );
        // setup takes the activity through create, start and resume, which starts the room load
        // that awaitLineup waits for.
        ActivityController<BaseActivity> launcher = Robolectric.buildActivity( BaseActivity.class ).setup();
        awaitLineup();
        return launcher;
    }

    private static List<String> numbers( List<Channel> channels )
    {
        List<String> numbers = new ArrayList<String>();
        for( Channel channel : channels )
            numbers.add( channel.getChannelNumber() );
        return numbers;
    }

    @Before
    public void start() throws Exception
    {
        // saveUser must run before startApp because the launcher reads the saved user and current
        // room during setup.
        saveUser( RuntimeEnvironment.getApplication() );
        startApp();
    }

    @Test
    public void startLoadsTheSavedRoomAndItsLineupFromTheServer()
    {
        assertEquals( "living", RoomManager.getCurrentRoomId() );
        assertEquals( "Living room", RoomManager.getCurrentRoom().getName() );
        // The lineup for P-METRO-LA comes from the server, and the start also stores its 4
        // channels locally, which is what later lets it load with the server stopped.
        assertEquals( Arrays.asList( "2", "5", "11", "34" ), numbers( RoomManager.getCurrentLibrary().getChannels() ) );
        assertEquals( 4, LocalDatabaseDao.getChannels( DataStore.getInstance().getReadableDatabase(), "P-METRO-LA" ).size() );
        // The den's library resolves from the saved library info without switching to that room.
        assertEquals( "P-ORBIT-US", RoomManager.getRoomLibrary( "den" ).getId() );
    }

    @Test
    public void theStartHandsTheHomeNetworkLibraryTheUsersId()
    {
        // The user id "demo" saved by saveUser is copied into a separate preference file under
        // "peelUserId".
        assertEquals( "demo", RuntimeEnvironment.getApplication().getSharedPreferences( "tap_lite_preference", Context.MODE_PRIVATE ).getString( "peelUserId", null ) );
    }

    @Test
    public void switchingRoomsBringsTheRoomsLineupAndAliases()
    {
        // No alias applies in the living room, so channel 2 maps to itself.
        assertEquals( "2", RoomManager.getAliasMap().get( "2" ) );
        assertEquals( "bedroom", new Result<String>().call( r -> RoomManager.setCurrentRoom( "bedroom", true, true, r ) ).get() );
        assertEquals( "102", RoomManager.getAliasMap().get( "2" ) );

        assertEquals( "den", new Result<String>().call( r -> RoomManager.setCurrentRoom( "den", true, true, r ) ).get() );
        assertEquals( Arrays.asList( "200", "501" ), numbers( RoomManager.getCurrentLibrary().getChannels() ) );

        // A room the user does not have is not switched to.
        assertEquals( "den", new Result<String>().call( r -> RoomManager.setCurrentRoom( "attic", false, true, r ) ).get() );
        // The refused switch leaves RoomManager's current room as den, the same id the callback
        // was given.
        assertEquals( "den", RoomManager.getCurrentRoomId() );
    }

    @Test
    public void aRoomWhoseLineupCannotLoadStillAnswersTheSwitch()
    {
        // The den's lineup was never loaded in this test, so with the cloud stopped it cannot be
        // fetched. The switch still answers, with ok false and the room id as the result.
        host.cloud.stop();
        Result<String> switched = new Result<String>().call( r -> RoomManager.setCurrentRoom( "den", true, true, r ) );
        assertFalse( switched.ok() );
        assertEquals( "den", switched.get() );
    }

    @Test
    public void aStoredLineupLoadsWithoutTheServerAndKeepsTheRoomsCuts()
    {
        host.cloud.stop();
        // Only the local store can answer here; it holds the four Metro channels written when the
        // start loaded the living room.
        Result<List<Channel>> cached = new Result<List<Channel>>().call( r -> RoomManager.loadLineup( RoomManager.getRoomLibrary( "living" ), "living", r ) );
        assertTrue( cached.ok() );
        assertEquals( Arrays.asList( "2", "5", "11", "34" ), numbers( cached.get() ) );
        // Index 2 is channel 11, whose id P-METRO-LAKFAM11 saveUser put in the living room's cuts,
        // so cuts also apply to lineups read from the store.
        assertTrue( cached.get().get( 2 ).isCut() );
    }

    @Test
    public void lineupFailuresReportFailureAndKeepTheChannels()
    {
        ContentRoom living = RoomManager.getRoomById( "living" );
        // HTTP error: the server has no such lineup.
        LiveLibrary unknown = new LiveLibrary( "P-GONE", null );
        // loadLineupLive asks the server only; after the failed request the library's channels
        // stay null rather than becoming an empty list.
        assertFalse( new Result<List<Channel>>().call( r -> RoomManager.loadLineupLive( unknown, living, r ) ).ok() );
        assertNull( unknown.getChannels() );
        // A room the user does not have.
        assertFalse( new Result<List<Channel>>().call( r -> RoomManager.loadLineup( new LiveLibrary( "P-AIR-US", null ), "attic", r ) ).ok() );
        // The server cannot be reached.
        host.cloud.stop();
        LiveLibrary library = RoomManager.getCurrentLibrary();
        List<Channel> before = library.getChannels();
        // The library already holds the living room's channels, and a failed live reload must
        // report failure without clearing them, checked against the list taken before.
        assertFalse( new Result<List<Channel>>().call( r -> RoomManager.loadLineupLive( library, living, r ) ).ok() );
        assertEquals( before, library.getChannels() );
    }
}
