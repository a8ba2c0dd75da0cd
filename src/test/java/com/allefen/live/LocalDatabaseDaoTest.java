/*
 * Exercises LocalDatabaseDao's static helpers against a fresh in-memory SQLite database per test.
 * Rooms are written with their settings, with some rows inserted straight into the link tables,
 * then read back as Room objects carrying activities and custom button groups. Libraries and the
 * legacy user round-trip Bundles holding parcelables. Data sources come back as their concrete
 * subclasses and channels by library, and each test deletes rows and checks they are gone.
 */
package com.allefen.live;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;

import com.allefen.data.BaseDataSource;
import com.allefen.data.ContentRoom;
import com.allefen.data.ItemGroup;
import com.allefen.data.LibraryInfo;
import com.allefen.data.RemoteKey;
import com.allefen.data.Room;
import com.allefen.data.source.LocalDataSource;
import com.allefen.data.source.ThirdPartyDataSource;
import com.allefen.epg.model.client.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseDaoTest
{
    private SQLiteDatabase db;

    @Before
    public void setUp()
    {
        // A null path gives an in-memory database, so no rows carry over between tests.
        db = SQLiteDatabase.create( null );
        // Tables must exist before any DAO call, so they are created for every test.
        LocalDatabaseDao.createTables( db, false );
    }

    @Test
    public void roomsKeepTheirSettingsActivitiesAndCustomButtons()
    {
        LocalDatabaseDao.insertRoom( db, new Room( "Den", "r1", 0 ) );
        LocalDatabaseDao.insertRoom( db, new Room( "Loft", "r2", 0 ) );
        // It has the same id r1 as Den, so the update renames that row instead of adding one.
        Room den = new Room( "Study", "r1", 0 );
        den.setCountryCode( "CA" );
        LocalDatabaseDao.updateRoom( db, den );
        // The country code is saved by its own call after updateRoom and reads back as CA below.
        LocalDatabaseDao.updateRoomCountryCode( db, den );
        LocalDatabaseDao.updateRoomFruitId( db, "r1", "f1" );
        ContentValues link = new ContentValues();
        link.put( "room_id", "r1" );
        link.put( "activity_id", "a1" );
        // Links room r1 to activity a1 directly in room_activity; getRooms returns it as the
        // room's activities.
        db.insert( "room_activity", null, link );
        // The returned group id is what the button row points to and what keys the room's item
        // groups on read.
        int group = LocalDatabaseDao.insertCustomButtonGroup( db, "r1", 2, "Sports" );
        ContentValues button = new ContentValues();
        button.put( "group_id", group );
        button.put( "position", 5 );
        button.put( "cmd_name", "Guide" );
        button.put( "device_id", "d1" );
        button.put( "type", 1 );
        db.insert( "custom_button", null, button );

        Room[] rooms = LocalDatabaseDao.getRooms( db );
        // Int ids follow insertion order, r1 as 1 and r2 as 2. The name shows the update, and f1
        // comes from the separate fruit update.
        assertEquals( "Study r1 1 CA f1 [a1]", rooms[0].getName() + " " + rooms[0].getId() + " " + rooms[0].getIntId() + " "
                + rooms[0].getCountryCode() + " " + rooms[0].getFruitId() + " " + Arrays.toString( rooms[0].getActivities() ) );
        assertEquals( 2, rooms[1].getIntId() );
        // Item groups are keyed by the id insertCustomButtonGroup returned, and the stored 2 reads
        // back as the order.
        ItemGroup sports = rooms[0].getItemGroups().get( group );
        assertEquals( "Sports 2 " + group, sports.getTitle() + " " + sports.getOrder() + " " + sports.getGroup() );
        RemoteKey guide = sports.getItems().get( 0 );
        // The button's device_id d1 comes back as the key's display name.
        assertEquals( "Guide 5 1 d1", guide.getName() + " " + guide.getPosition() + " " + guide.getType() + " " + guide.getDisplayName() );

        LocalDatabaseDao.deleteRoom( db, rooms[0] );
        // Deleting r1 leaves only r2.
        assertEquals( 1, LocalDatabaseDao.getRooms( db ).length );
    }

    @Test
    public void librariesAndUsersKeepTheirMetadata()
    {
        Bundle library = new Bundle();
        library.putString( "name", "Cable" );
        // Channel number 007 reads back as 7 after the round trip below.
        library.putParcelableArray( "lineup", new Parcelable[] { new Channel( "c1", "ABC", "007", null, "en", "ABC", "p1", "t", "hd", "s1",
                "tms", null, "lib1", false, false ) } );
        LocalDatabaseDao.insertLibrary( db, new LibraryInfo( "live", "lib1", library ) );
        // lib9 was never inserted and is skipped, so only one library comes back.
        List<LibraryInfo> found = LocalDatabaseDao.getLibrariesByIds( db, new String[] { "lib1", "lib9" } );
        assertEquals( 1, found.size() );
        Channel channel = ( Channel ) found.get( 0 ).getMetadata().getParcelableArray( "lineup" )[0];
        assertEquals( "Cable ABC 7 1", found.get( 0 ).getMetadata().getString( "name" ) + " " + channel.getCallsign() + " "
                + channel.getChannelNumber() + " " + channel.getType() );

        Bundle user = new Bundle();
        user.putParcelableArray( "rooms", new ContentRoom[] { new ContentRoom( "r1", "Den", Collections.singletonList( "lib1" ), 1, "r1" ) } );
        LocalDatabaseDao.insertUser( db, "u1", "legacy", user );
        // Adds a key to the same Bundle and overwrites the stored metadata with it.
        user.putString( "hdprefs", "on" );
        LocalDatabaseDao.updateUserMetadata( db, "u1", user );
        // The returned Bundle holds the user id under id next to the stored metadata, including
        // the updated hdprefs and the parcelled rooms.
        Bundle legacy = LocalDatabaseDao.getLegacyUser( db );
        assertEquals( "u1 on r1", legacy.getString( "id" ) + " " + legacy.getString( "hdprefs" ) + " "
                + ( ( ContentRoom ) legacy.getParcelableArray( "rooms" )[0] ).getId() );
        LocalDatabaseDao.deleteUser( db, "u1" );
        // With its only user deleted, getLegacyUser returns null.
        assertNull( LocalDatabaseDao.getLegacyUser( db ) );
    }

    @Test
    public void blastersAndChannelsComeBackAsStored()
    {
        LocalDatabaseDao.insertFruit( db, new LocalDataSource( "f0", "Phone", "1" ) );
        LocalDatabaseDao.insertFruit( db, new ThirdPartyDataSource( "f2", "Vendor", null ) );
        // Fruits come back in insertion order, each as its concrete source class.
        List<BaseDataSource> fruits = LocalDatabaseDao.getFruits( db );
        assertTrue( fruits.get( 0 ) instanceof LocalDataSource && fruits.get( 1 ) instanceof ThirdPartyDataSource );
        // The vendor source was stored with a null version and reads back as having none.
        assertTrue( fruits.get( 1 ).hasNoVersion() );

        LocalDatabaseDao.insertChannels( db, Arrays.asList(
                new Channel( "c1", "ABC", "7", null, "en", "ABC", "p1", "t", "hd", "s1", "tms", null, "lib1", false, true ),
                new Channel( "c2", "NBC", "4", null, "en", "NBC", "p2", "t", "sd", "s2", "tms", null, "lib1", false, false ) ) );
        // c1 reads back as type 1 and cut true, matching its last constructor argument; c2 reads
        // back as type 0 and cut false.
        List<Channel> channels = LocalDatabaseDao.getChannels( db, "lib1" );
        assertEquals( "c1 1 true, c2 0 false", channels.get( 0 ).getId() + " " + channels.get( 0 ).getType() + " " + channels.get( 0 ).isCut()
                + ", " + channels.get( 1 ).getId() + " " + channels.get( 1 ).getType() + " " + channels.get( 1 ).isCut() );
        LocalDatabaseDao.deleteChannelsByLibrary( db, "lib1" );
        assertTrue( LocalDatabaseDao.getChannels( db, "lib1" ).isEmpty() );
    }
}
