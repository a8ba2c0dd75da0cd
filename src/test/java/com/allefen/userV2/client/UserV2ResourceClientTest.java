/*
 * Runs the user service client against a local CloudServer that is started fresh for each test and
 * stopped after it, so data written in one test never reaches the next. Each client method returns
 * a call that the test runs with execute(), then reads either the parsed body or the HTTP status
 * code. The first test creates a user and works with the returned id and token. The others use an
 * existing "demo" account and its token, which already holds a room called "living".
 */
package com.allefen.userV2.client;

import com.allefen.common.client.ClientConfig;
import com.allefen.standin.CloudServer;
import com.allefen.userV2.model.MobileDeviceV2;
import com.allefen.userV2.model.ReminderV2;
import com.allefen.userV2.model.RoomDeviceV2;
import com.allefen.userV2.model.RoomV2;
import com.allefen.userV2.model.UserV2;
import com.allefen.util.ApiEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The user service client against the stand-in services. */
public class UserV2ResourceClientTest
{
    private CloudServer cloud;
    private UserV2ResourceClient client;

    @Before
    public void start() throws Exception
    {
        // The server starts before the client is built, because the client's base address comes
        // from cloud.getUrl().
        cloud = CloudServer.start();
        client = new UserV2ResourceClient( new ClientConfig( new ApiEnvironment( cloud.getUrl() ) ) );
    }

    @After
    public void stop()
    {
        cloud.stop();
    }

    @Test
    public void createUpdateAndReissueTokenOfAUser() throws Exception
    {
        // Creating a user registers the device passed in, so getMobileDevices returns "phone-1"
        // straight away.
        UserV2 user = client.createUser( new MobileDeviceV2( "phone-1", "Pixel" ) ).execute().body();
        String userId = user.getUserId();
        String token = user.getAuthToken();
        assertEquals( "phone-1", client.getMobileDevices( userId, token ).execute().body().get( 0 ).getDeviceId() );
        user.setEmail( "ana@home.example" );
        // The update sends the whole user object, with no separate id or token arguments.
        client.updateUserProfile( user ).execute();
        assertEquals( "ana@home.example", client.getUserProfile( userId, token ).execute().body().getEmail() );
        // Issuing a new token makes the old one invalid: the next call with the old token gets
        // 401.
        String newToken = client.createToken( userId, token ).execute().body().getAuthToken();
        assertNotEquals( token, newToken );
        assertEquals( 401, client.getUserProfile( userId, token ).execute().code() );
        // Even with the now-invalid token, an unknown user id gives 404, not 401.
        assertEquals( 404, client.getUserProfile( "nobody", token ).execute().code() );
    }

    @Test
    public void roomsAndTheirDevices() throws Exception
    {
        // updateRoom adds a room that did not exist; the list below keeps the existing room first
        // and the new one after it.
        client.updateRoom( "demo", "demo-token", new RoomV2( "den", "Den", "P-ORBIT-US" ) ).execute();
        List<RoomV2> rooms = client.getRooms( "demo", "demo-token" ).execute().body();
        assertEquals( Arrays.asList( "living", "den" ), Arrays.asList( rooms.get( 0 ).getRoomId(), rooms.get( 1 ).getRoomId() ) );
        // The device list is sent whole for room "den".
        client.updateRoomDeviceList( "demo", "den", "demo-token", Collections.singletonList( new RoomDeviceV2( "stb-1", "Orbit", "STB" ) ) ).execute();
        assertEquals( "stb-1", client.getRoomDevices( "demo", "demo-token", "den" ).execute().body().get( 0 ).getDeviceId() );
        assertEquals( "P-ORBIT-US", client.getRoom( "demo", "demo-token", "den" ).execute().body().getProviderId() );
        // Delete returns 204; afterwards both the room and its device list give 404, so the
        // devices go with the room.
        assertEquals( 204, client.deleteRoom( "demo", "demo-token", "den" ).execute().code() );
        assertEquals( 404, client.getRoom( "demo", "demo-token", "den" ).execute().code() );
        assertEquals( 404, client.getRoomDevices( "demo", "demo-token", "den" ).execute().code() );
    }

    @Test
    public void remindersAreGroupedByType() throws Exception
    {
        // The last argument is the reminder's own id, which deleteReminder uses later.
        client.addReminder( "demo", "demo-token", new ReminderV2( "show", "MV-HARBOR", "2025-01-06T20:00:00.00UTC" ), "r1" ).execute();
        client.addReminder( "demo", "demo-token", new ReminderV2( "team", "T-BEARS", null ), "r2" ).execute();
        // The body maps each reminder type to its reminders; comparing against a TreeSet works
        // because Set equality ignores order.
        Map<String, List<ReminderV2>> reminders = client.getReminders( "demo", "demo-token", false ).execute().body();
        assertEquals( new TreeSet<>( Arrays.asList( "show", "team" ) ), reminders.keySet() );
        assertEquals( "MV-HARBOR", reminders.get( "show" ).get( 0 ).getShowId() );
        client.deleteReminder( "demo", "demo-token", "r1" ).execute();
        assertEquals( Collections.singleton( "team" ), client.getReminders( "demo", "demo-token", false ).execute().body().keySet() );
        client.deleteReminders( "demo", "demo-token" ).execute();
        // After deleteReminders the map is empty, read here with the third argument true.
        assertEquals( 0, client.getReminders( "demo", "demo-token", true ).execute().body().size() );
    }
}
