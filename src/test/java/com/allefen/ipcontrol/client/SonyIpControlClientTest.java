package com.allefen.ipcontrol.client;

import com.allefen.standin.SonyTvStandIn;

import org.junit.Test;

import java.util.Collections;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Registering with and sending keys to a Sony TV (the stand-in) over its IP control API. */
public class SonyIpControlClientTest
{
    @Test
    public void registersAndSendsKeysWithThePin() throws Exception
    {
        SonyTvStandIn tv = new SonyTvStandIn( "4321" );
        try
        {
            SonyIpControlClient client = new SonyIpControlClient( new OkHttpClient(), tv.getUrl() );
            assertTrue( client.registerClientDevice( "", "4321" ).execute().isSuccessful() );
            assertEquals( 1, tv.getRegistrations() );
            assertTrue( client.sendCommand( "", "4321", "Volume_Up" ).execute().body().contains( "X_SendIRCCResponse" ) );
            // A wrong PIN is refused with 401 and records no code, as the final check shows.
            assertEquals( 401, client.sendCommand( "", "1111", "Mute" ).execute().code() );
            // A null first argument is refused as well, even with the right PIN.
            assertEquals( 401, client.sendCommand( null, "4321", "Mute" ).execute().code() );
            assertEquals( Collections.singletonList( "AAAAAQAAAAEAAAASAw==" ), tv.getCodes() );
        }
        finally
        {
            tv.stop();
        }
    }

    @Test
    public void aKeyTheTvDoesNotKnowIsRefused() throws Exception
    {
        SonyTvStandIn tv = new SonyTvStandIn( "4321" );
        try
        {
            // The client has no code for the key and sends "null".
            assertEquals( 500, new SonyIpControlClient( new OkHttpClient(), tv.getUrl() ).sendCommand( "", "4321", "Sleep" ).execute().code() );
            assertTrue( tv.getCodes().isEmpty() );
        }
        finally
        {
            tv.stop();
        }
    }
}
