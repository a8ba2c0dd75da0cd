/*
 * Holds the app's rooms, their activities and the registered devices, loaded from the DataStore by
 * start. start must run before anything else, because every static helper reads the instance field
 * and answers with empty, zero or false until it is set. Rooms keep their database order, and each
 * room's device list is built again on each call from its activities. The current room changes in
 * three ways: at load time, through addRoom when there is none yet, and through roomFollower when
 * RoomManager reports a switch. refresh writes each room's active activity back to the database.
 */
package com.allefen.control;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManager;
import com.allefen.control.device.IrControl;
import com.allefen.data.BaseDataSource;
import com.allefen.data.DataStore;
import com.allefen.data.DeviceRecord;
import com.allefen.data.Room;
import com.allefen.live.LocalDatabaseDao;
import com.allefen.util.TaskRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's rooms, their activities and the devices, as saved in the DataStore. One manager,
 * made at start, is reached under each name its callers use (INSTANCE, instance, roomManager,
 * RoomControlManager, DeviceManager); its room events go out on eventSource (also named events).
 */
public class ControlManager
{
    public static ControlManager INSTANCE;
    public static ControlManager instance;
    public static ControlManager roomManager;
    public static ControlManager RoomControlManager;
    public static ControlManager DeviceManager;

    /**
     * Holds the listeners that hear this manager's room events.
     */
    public final TaskRunner.EventSource eventSource = new TaskRunner.EventSource();
    /**
     * This is the same object as eventSource, so a listener added under either name hears every
     * event.
     */
    public final TaskRunner.EventSource events = eventSource;

    /** Makes the room that RoomManager switched to (its event 1) the current one, when it is a room here. */
    private static final TaskRunner.EventSource.EventListener roomFollower = new TaskRunner.EventSource.EventListener()
    {
        @Override
        public void onEvent( int eventId, Object sender, Object... args )
        {
            // The room is looked up on every event, but only event 1 uses it. If the id that
            // RoomManager reports is not one of these rooms, the current room stays as it was.
            RoomControl room = instance == null ? null : instance.getRoom( RoomManager.getCurrentRoomId() );
            if( eventId == 1 && room != null )
                instance.currentRoom = room;
        }
    };

    /**
     * Rooms are kept in the order the database returned them. getRooms hands out this list itself,
     * not a copy.
     */
    private final List<RoomControl> rooms = new ArrayList<RoomControl>();
    /**
     * Keyed by device id, so adding a device whose id is already here replaces the old one.
     * Insertion order is kept, so getDevices lists devices in the order they were loaded or added.
     */
    private final Map<String, DeviceBase> devices = new LinkedHashMap<String, DeviceBase>();
    private RoomControl currentRoom;

    private ControlManager()
    {
    }

    /**
     * Makes the manager from the database: every saved device, then each room with its
     * activities. The current room is the one the "current_room" preference names, else the
     * first. The IR blaster is the room's fruit, else the first saved one, else the phone's own.
     */
    public static ControlManager start( Context context )
    {
        DataStore store = DataStore.getInstance();
        SQLiteDatabase db = store.getWritableDatabase();
        ControlManager manager = new ControlManager();
        // Every static name is set before anything is loaded, so anything reached from the loading
        // loops below already finds this manager under those names.
        INSTANCE = instance = roomManager = RoomControlManager = DeviceManager = manager;
        for( DeviceRecord record : store.getDevices() )
            manager.devices.put( record.getDeviceId(), DeviceBase.createFromData( record ) );
        String current = PreferenceManager.getDefaultSharedPreferences( context ).getString( "current_room", null );
        Room[] rooms = LocalDatabaseDao.getRooms( db );
        for( int i = 0; rooms != null && i < rooms.length; i++ )
        {
            RoomControl room = new RoomControl( rooms[i] );
            for( String activityId : rooms[i].getActivities() )
                room.getActivities().add( ActivityController.fromData( store.getActivity( activityId ) ) );
            manager.rooms.add( room );
            // The first room is taken at once. A later room replaces it only when its id equals
            // the preference value. Example: for rooms A, B and C with "B" saved, A is taken, then
            // B, and C is skipped. With no preference, or one that names no room, A stays current.
            if( manager.currentRoom == null || rooms[i].getId().equals( current ) )
                manager.currentRoom = room;
        }
        BaseDataSource blaster = null;
        // The first fruit becomes the blaster. A later one replaces it when its id matches the
        // current room's fruit id, so the last match wins. With no current room, the first fruit
        // is kept.
        for( BaseDataSource fruit : LocalDatabaseDao.getFruits( db ) )
            if( blaster == null || ( manager.currentRoom != null && fruit.getId().equals( manager.currentRoom.getData().getFruitId() ) ) )
                blaster = fruit;
        // With no saved fruit, a learner is made from the phone's brand. connect is then called on
        // whichever control was chosen.
        IrControl.fruitControl = blaster == null ? Learner.createLearner( 0, Build.BRAND ) : Learner.createFromData( blaster );
        IrControl.fruitControl.connect();
        // From here on, room switches in RoomManager move this manager's current room.
        RoomManager.notifier.addListener( roomFollower );
        return manager;
    }

    /** The id of the room one of whose activities has the device, or null. */
    public static String findRoomId( String deviceId )
    {
        // Only devices used by some activity are found. A registered device that no activity uses
        // gives null. The first room in list order that has the device wins.
        if( instance != null )
            for( RoomControl room : instance.rooms )
                for( DeviceBase device : instance.getRoomDevices( room ) )
                    if( device.getData().getDeviceId().equals( deviceId ) )
                        return room.getData().getId();
        return null;
    }

    public static int getActivityCount( RoomControl room )
    {
        return room.getActivities().size();
    }

    /** The name of the current room, or "" when there is none. */
    public static String getCurrentName()
    {
        RoomControl room = instance == null ? null : instance.getCurrentRoom();
        return room == null ? "" : room.getData().getName();
    }

    public static int getRoomCount()
    {
        // Gives 0 before start has run.
        return instance == null ? 0 : instance.rooms.size();
    }

    /** How many activities the current room offers to choose from. */
    public static int getSelectionCount()
    {
        RoomControl room = instance == null ? null : instance.getCurrentRoom();
        return room == null ? 0 : room.getActivities().size();
    }

    /** Each room's devices, by room id. */
    public static Map<String, List<DeviceBase>> getUserDevices()
    {
        // A HashMap, so rooms come out in no set order. A room without devices still gets an
        // entry, holding an empty list.
        Map<String, List<DeviceBase>> devices = new HashMap<String, List<DeviceBase>>();
        if( instance != null )
            for( RoomControl room : instance.rooms )
                devices.put( room.getData().getId(), instance.getRoomDevices( room ) );
        return devices;
    }

    public static boolean hasActivities()
    {
        if( instance != null )
            for( RoomControl room : instance.rooms )
                if( !room.getActivities().isEmpty() )
                    return true;
        return false;
    }

    public static boolean hasDevices()
    {
        // Counts every registered device, including ones that no activity uses.
        return instance != null && !instance.devices.isEmpty();
    }

    public static boolean hasDevicesInMultipleRooms()
    {
        int rooms = 0;
        // Counts the rooms whose activities use at least one device. Example: rooms with 2, 0 and
        // 1 devices make a count of 2, so the answer is true.
        for( List<DeviceBase> devices : getUserDevices().values() )
            if( !devices.isEmpty() )
                rooms++;
        return rooms > 1;
    }

    /** Whether there is an activity to control: the current room has one. */
    public static boolean isControllerSetup()
    {
        RoomControl room = instance == null ? null : instance.getCurrentRoom();
        // getCurrentActivity falls back to the first activity, so any current room with at least
        // one activity counts.
        return room != null && room.getCurrentActivity() != null;
    }

    /** Whether the phone has a network connection. */
    public static boolean isOnline()
    {
        Context context = ConfigStore.get( AppKeys.CONTEXT );
        NetworkInfo network = ( ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE ) ).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isSetupDone()
    {
        return ConfigStore.get( AppKeys.SETUP_DONE );
    }

    /** Whether the current activity's control device can tune channels (takes "live" URIs). */
    public static boolean isTuneInAvailable()
    {
        // This check makes sure the instance, the current room and its activity are all non-null
        // before the chained call below.
        if( !isControllerSetup() )
            return false;
        String[] modes = instance.getCurrentRoom().getCurrentActivity().getControlCommands();
        // The match is exact and case-sensitive.
        return modes != null && Arrays.asList( modes ).contains( "live" );
    }

    /** Registers a new device and saves it. */
    public void addDevice( DeviceBase device )
    {
        // A device with an id already here replaces the old entry before it is saved.
        devices.put( device.getData().getDeviceId(), device );
        DataStore.getInstance().saveDevice( device.getData() );
    }

    /** Joins a new room; with no current room it becomes the current one. */
    public void addRoom( RoomControl room )
    {
        rooms.add( room );
        // A room added later never replaces an existing current room.
        if( currentRoom == null )
            currentRoom = room;
    }

    public RoomControl getCurrentRoom()
    {
        return currentRoom;
    }

    public DeviceBase getDeviceById( String id )
    {
        return devices.get( id );
    }

    public List<DeviceBase> getDevices()
    {
        // Returns a new list, so callers can change it without touching the registry.
        return new ArrayList<DeviceBase>( devices.values() );
    }

    public RoomControl getRoom( String id )
    {
        // A linear search that returns the first room with the id, or null.
        for( RoomControl room : rooms )
            if( room.getData().getId().equals( id ) )
                return room;
        return null;
    }

    /** The devices of the room's activities, each once. */
    public List<DeviceBase> getRoomDevices( RoomControl room )
    {
        List<DeviceBase> devices = new ArrayList<DeviceBase>();
        // Duplicates are found with contains, so a device shared by two activities appears once,
        // where it was first seen. Example: Watch TV {tv, box} and Music {box, amp} give [tv, box,
        // amp].
        for( ActivityController activity : room.getActivities() )
            for( DeviceBase device : activity.getDevices() )
                if( !devices.contains( device ) )
                    devices.add( device );
        return devices;
    }

    /** The devices of the room with the id; null when there is no such room. */
    public List<DeviceBase> getRoomDevices( String roomId )
    {
        RoomControl room = getRoom( roomId );
        return room == null ? null : getRoomDevices( room );
    }

    public List<RoomControl> getRooms()
    {
        return rooms;
    }

    /** Makes each room's active activity its current one and saves that. */
    public void refresh()
    {
        // Every activity in state 2 is made current and the room is saved each time. If two
        // activities in a room are in that state, the later one is left current.
        for( RoomControl room : rooms )
            for( ActivityController activity : room.getActivities() )
                if( activity.getState() == 2 )
                {
                    room.setCurrentActivity( activity );
                    LocalDatabaseDao.updateRoom( DataStore.getInstance().getWritableDatabase(), room.getData() );
                }
    }

    /** The rooms with their activities and devices, for problem reports. */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder( "control-string:" );
        // Writes each room as its name and activity count, marks the current room, then appends
        // that room's device list.
        for( RoomControl room : rooms )
            sb.append( " [" ).append( room ).append( room == currentRoom ? ", current" : "" ).append( ": " ).append( getRoomDevices( room ) ).append( "]" );
        return sb.toString();
    }
}
