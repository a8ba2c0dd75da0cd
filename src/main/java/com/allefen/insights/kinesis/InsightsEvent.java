/*
 * Builds one analytics event as an insertion-ordered map of named values. Each setter stores one
 * entry and returns the same event, so calls chain and usually end in send(), which passes the
 * object to the KinesisTracker singleton. The static helpers build and send a whole event in one
 * call; most of them record an HTTP response's URL, status code and success flag. Writing a key
 * twice replaces its value but keeps its original position, and several setters share a key.
 */
package com.allefen.insights.kinesis;

import java.util.LinkedHashMap;
import java.util.Map;

import retrofit2.Response;

/**
 * One analytics event: named values set one by one, then handed to the KinesisTracker by send().
 * Several setters are other names for the same value (zip code, context, guid, type).
 */
public class InsightsEvent
{
    /**
     * LinkedHashMap keeps the order of first insertion, so getValues and toString list entries in
     * the order their setters were first called; putting a key again changes its value, not its
     * place.
     */
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /**
     * Starts with no values at all; even the event id is left to the caller.
     */
    public InsightsEvent()
    {
    }

    public InsightsEvent( int eventId )
    {
        // Stores the id under "eventId", the same key that setEventId and withType write.
        setEventId( eventId );
    }

    public static void logApiResponse( Response<?> response, int contextId )
    {
        // Delegates to trackResponse unchanged, so the event gets context, URL, status and result
        // but no eventId.
        trackResponse( response, contextId );
    }

    public static void logResponse( Response<?> response, int contextId )
    {
        // Same delegation as logApiResponse; the argument order, response first, tells it apart
        // from the three-argument overload.
        trackResponse( response, contextId );
    }

    /** Records the outcome of an API call as the given event. */
    public static void logResponse( int contextId, Response<?> response, int eventId )
    {
        // Like trackResponse, but it also stores eventId first. Example: a 404 answer gives status
        // "404" and result "fail", because isSuccessful is true only for codes 200 to 299. A null
        // response throws NullPointerException before anything is sent.
        new InsightsEvent().setEventId( eventId ).setContextId( contextId ).setUrl( response.raw().request().url().toString() )
                .setStatus( String.valueOf( response.code() ) ).setResult( response.isSuccessful() ? "success" : "fail" ).send();
    }

    public static void record( Response<?> response, int contextId )
    {
        // Another entry point to trackResponse; the event carries the same four values.
        trackResponse( response, contextId );
    }

    /** Records how long the screen was shown. */
    public static void sendDuration( int eventId, String screen, long durationMs, int contextId )
    {
        // The duration is stored as a Long under "duration", in whatever unit the caller passes;
        // the parameter name says milliseconds.
        new InsightsEvent().setEventId( eventId ).setScreen( screen ).setDuration( durationMs ).setContextId( contextId ).send();
    }

    public static void trackApiResponse( Response<?> response, int contextId )
    {
        // Same delegation again; every one-line wrapper above gives an identical event.
        trackResponse( response, contextId );
    }

    /** Records the outcome of an API call: its URL, HTTP status and whether it succeeded. */
    public static void trackResponse( Response<?> response, int contextId )
    {
        // The URL comes from the request behind the raw OkHttp response. Example: a 200 answer
        // gives status "200" and result "success", and a 503 gives "503" and "fail". No eventId is
        // set here.
        new InsightsEvent().setContextId( contextId ).setUrl( response.raw().request().url().toString() )
                .setStatus( String.valueOf( response.code() ) ).setResult( response.isSuccessful() ? "success" : "fail" ).send();
    }

    /** The values set so far, in the order they were first set. */
    public Map<String, Object> getValues()
    {
        // Returns the live map, not a copy, so changes made through it alter the event itself.
        return values;
    }

    /** Hands the event to the tracker, which keeps it until it is posted. */
    public void send()
    {
        // Passes this object by reference. Nothing here marks the event as sent, so calling send
        // again hands the same object over again.
        KinesisTracker.getInstance().track( this );
    }

    /**
     * Each setter below stores its argument under the key shown and returns this for chaining; a
     * null argument is stored as a null value, which LinkedHashMap accepts.
     */
    public InsightsEvent setAction( String value ) { return put( "action", value ); }
    public InsightsEvent setAdNetwork( String value ) { return put( "adNetwork", value ); }
    public InsightsEvent setAdProvider( String value ) { return put( "adProvider", value ); }
    public InsightsEvent setAdType( String value ) { return put( "adType", value ); }
    public InsightsEvent setAdUnitId( String value ) { return put( "adUnitId", value ); }
    public InsightsEvent setAiringId( String value ) { return put( "airingId", value ); }
    public InsightsEvent setAppVersion( String value ) { return put( "appVersion", value ); }
    public InsightsEvent setBrand( String value ) { return put( "brand", value ); }
    /**
     * Boolean setters box the value, so the map holds a Boolean, not text.
     */
    public InsightsEvent setCached( boolean value ) { return put( "cached", value ); }
    public InsightsEvent setCallsign( String value ) { return put( "callsign", value ); }
    /**
     * Both category overloads write "category", so an int and a String replace each other; the
     * stored type is whichever came last.
     */
    public InsightsEvent setCategory( int value ) { return put( "category", value ); }
    public InsightsEvent setCategory( String value ) { return put( "category", value ); }
    public InsightsEvent setChannel( String value ) { return put( "channel", value ); }
    public InsightsEvent setChannelName( String value ) { return put( "channelName", value ); }
    public InsightsEvent setCodeType( String value ) { return put( "codeType", value ); }
    public InsightsEvent setCommand( String value ) { return put( "command", value ); }
    /**
     * withContext writes this same key, so the later call wins.
     */
    public InsightsEvent setContextId( int value ) { return put( "contextId", value ); }
    public InsightsEvent setCountry( String value ) { return put( "country", value ); }
    public InsightsEvent setCountryCode( String value ) { return put( "countryCode", value ); }
    public InsightsEvent setCurrentCodeset( String value ) { return put( "currentCodeset", value ); }
    public InsightsEvent setCurrentGroup( String value ) { return put( "currentGroup", value ); }
    public InsightsEvent setDeviceId( String value ) { return put( "deviceId", value ); }
    /**
     * As with category, the int and String overloads share "deviceType".
     */
    public InsightsEvent setDeviceType( int value ) { return put( "deviceType", value ); }
    public InsightsEvent setDeviceType( String value ) { return put( "deviceType", value ); }
    public InsightsEvent setDeviceXml( String value ) { return put( "deviceXml", value ); }
    /**
     * Stored as a Long; sendDuration passes its durationMs here.
     */
    public InsightsEvent setDuration( long value ) { return put( "duration", value ); }
    public InsightsEvent setEndTime( String value ) { return put( "endTime", value ); }
    public InsightsEvent setEpisodeId( String value ) { return put( "episodeId", value ); }
    public InsightsEvent setEpisodeTitle( String value ) { return put( "episodeTitle", value ); }
    public InsightsEvent setErrorReason( String value ) { return put( "errorReason", value ); }
    public InsightsEvent setEventAction( int value ) { return put( "eventAction", value ); }
    /**
     * withType and the int constructor both end here, so all three set the same "eventId" entry.
     */
    public InsightsEvent setEventId( int value ) { return put( "eventId", value ); }
    public InsightsEvent setEventType( int value ) { return put( "eventType", value ); }
    public InsightsEvent setExtra( String value ) { return put( "extra", value ); }
    public InsightsEvent setFriendlyName( String value ) { return put( "friendlyName", value ); }
    public InsightsEvent setGenre( String value ) { return put( "genre", value ); }
    /**
     * withGuid shares the "guid" key.
     */
    public InsightsEvent setGuid( String value ) { return put( "guid", value ); }
    public InsightsEvent setHost( String value ) { return put( "host", value ); }
    public InsightsEvent setIndex( int value ) { return put( "index", value ); }
    public InsightsEvent setLive( boolean value ) { return put( "live", value ); }
    public InsightsEvent setManufacturer( String value ) { return put( "manufacturer", value ); }
    public InsightsEvent setMessage( String value ) { return put( "message", value ); }
    public InsightsEvent setMode( String value ) { return put( "mode", value ); }
    public InsightsEvent setModel( String value ) { return put( "model", value ); }
    public InsightsEvent setModelName( String value ) { return put( "modelName", value ); }
    public InsightsEvent setModelNumber( String value ) { return put( "modelNumber", value ); }
    public InsightsEvent setNotificationEnabled( boolean value ) { return put( "notificationEnabled", value ); }
    public InsightsEvent setOrigin( String value ) { return put( "origin", value ); }
    public InsightsEvent setPlacement( String value ) { return put( "placement", value ); }
    public InsightsEvent setProgramType( String value ) { return put( "programType", value ); }
    public InsightsEvent setProvider( String value ) { return put( "provider", value ); }
    public InsightsEvent setProviderId( String value ) { return put( "providerId", value ); }
    public InsightsEvent setProviderName( String value ) { return put( "providerName", value ); }
    public InsightsEvent setReason( String value ) { return put( "reason", value ); }
    public InsightsEvent setRegion( String value ) { return put( "region", value ); }
    public InsightsEvent setRequestId( String value ) { return put( "requestId", value ); }
    public InsightsEvent setResponse( String value ) { return put( "response", value ); }
    public InsightsEvent setResult( String value ) { return put( "result", value ); }
    public InsightsEvent setRoomId( String value ) { return put( "roomId", value ); }
    public InsightsEvent setRoomName( String value ) { return put( "roomName", value ); }
    public InsightsEvent setScreen( String value ) { return put( "screen", value ); }
    public InsightsEvent setSeason( String value ) { return put( "season", value ); }
    public InsightsEvent setSetupDone( boolean value ) { return put( "setupDone", value ); }
    public InsightsEvent setShowId( String value ) { return put( "showId", value ); }
    public InsightsEvent setShowTitle( String value ) { return put( "showTitle", value ); }
    public InsightsEvent setSim( int value ) { return put( "sim", value ); }
    public InsightsEvent setSource( String value ) { return put( "source", value ); }
    public InsightsEvent setSourceTag( String value ) { return put( "sourceTag", value ); }
    /**
     * Stored as text; the response helpers pass the numeric HTTP code through String.valueOf.
     */
    public InsightsEvent setStatus( String value ) { return put( "status", value ); }
    public InsightsEvent setSubRegion( String value ) { return put( "subRegion", value ); }
    public InsightsEvent setTemplate( String value ) { return put( "template", value ); }
    public InsightsEvent setTestedCodeset( String value ) { return put( "testedCodeset", value ); }
    public InsightsEvent setTimeSpan( String value ) { return put( "timeSpan", value ); }
    public InsightsEvent setTrackingId( String value ) { return put( "trackingId", value ); }
    public InsightsEvent setTransport( String value ) { return put( "transport", value ); }
    /**
     * Writes "type", which is a different key from the one withType writes.
     */
    public InsightsEvent setType( String value ) { return put( "type", value ); }
    public InsightsEvent setUrl( String value ) { return put( "url", value ); }
    public InsightsEvent setUserId( String value ) { return put( "userId", value ); }
    public InsightsEvent setValue( String value ) { return put( "value", value ); }
    public InsightsEvent setVideoId( String value ) { return put( "videoId", value ); }
    public InsightsEvent setVodHost( String value ) { return put( "vodHost", value ); }
    public InsightsEvent setVoice( String value ) { return put( "voice", value ); }
    public InsightsEvent setWidgetGroup( String value ) { return put( "widgetGroup", value ); }
    /**
     * setZipCode and setZipcode both store under "zipCode", so whichever runs last wins.
     */
    public InsightsEvent setZipCode( String value ) { return put( "zipCode", value ); }
    public InsightsEvent setZipcode( String value ) { return put( "zipCode", value ); }

    /**
     * The with-prefixed setters chain the same way as the set ones; some of them write keys that
     * set methods also use.
     */
    public InsightsEvent withAdUnit( String value ) { return put( "adUnit", value ); }
    public InsightsEvent withAdUnitType( String value ) { return put( "adUnitType", value ); }
    public InsightsEvent withConfig( String value ) { return put( "config", value ); }
    /**
     * Same "contextId" key as setContextId.
     */
    public InsightsEvent withContext( int value ) { return put( "contextId", value ); }
    /**
     * Same "guid" key as setGuid.
     */
    public InsightsEvent withGuid( String value ) { return put( "guid", value ); }
    public InsightsEvent withProviderType( String value ) { return put( "providerType", value ); }
    public InsightsEvent withSlotLabel( String value ) { return put( "slotLabel", value ); }
    public InsightsEvent withTabId( String value ) { return put( "tabId", value ); }
    /**
     * Unlike setType, this sets eventId: withType(5) and setEventId(5) leave the same entry.
     */
    public InsightsEvent withType( int value ) { return setEventId( value ); }
    public InsightsEvent withWaterfallId( String value ) { return put( "waterfallId", value ); }

    private InsightsEvent put( String key, Object value )
    {
        // The previous value that put returns is discarded; a repeated key keeps its first
        // position in the map.
        values.put( key, value );
        return this;
    }

    @Override
    public String toString()
    {
        // Prints the map's own toString. Example: setEventId(5) then setContextId(2) gives
        // InsightsEvent{eventId=5, contextId=2}.
        return "InsightsEvent" + values;
    }
}
