/*
 * Answers HTTP calls on a loopback port from two JSON data files, routing on the first path
 * segment and keeping what clients store in memory. Both handlers are synchronized on the
 * instance, so requests run one at a time and share lastId and the stores, which tests read back
 * through the public getters.
 */
package com.allefen.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's cloud services (catalogue, lineups and providers, schedules, streaming
 * seasons, tune-in, program and team details, streaming options, user accounts and the cloud
 * DVR), which cannot be had here. It serves them all
 * from the root of one loopback address, answering from the data file it loads
 * (stubs/data/cloud.json): it filters that data by the request's country, region, zip, provider,
 * ids and time window, and keeps in memory what clients store (users, rooms, reminders, lineup
 * filters, catalogue preferences, DVR accounts and recordings, support tickets). The ISP lookup
 * finds the caller's address in the data's ISP address blocks. It also stands in for the ad
 * server, from the data file beside it (stubs/data/ads.json): the waterfall of a slot by unit type
 * and country, the premium tile of a display and provider type, the auto tune-in campaign, and
 * the tracking pixels, whose hits it keeps.
 */
public class CloudServer
{
    public static final String DATA_FILE = "stubs/data/cloud.json";

    /** Wire format of the schedule times (the format of util.DateUtils2's ISO dates). */
    private static final String ISO_DATE = "yyyy-MM-dd'T'HH:mm:ss.sszzz";

    private final HttpServer server;
    private final JsonObject data;
    private final JsonObject users;
    private final JsonObject ads;
    private final List<String> trackerHits = new ArrayList<>();
    private final List<JsonObject> insightRecords = new ArrayList<>();
    private String insightsSecret;
    private final Map<String, JsonObject> filters = new HashMap<>();
    private final Map<String, JsonElement> preferences = new HashMap<>();
    private final Map<String, JsonObject> memberships = new HashMap<>();
    private final Map<String, JsonObject> dvrAccounts = new HashMap<>();
    private final JsonArray tickets = new JsonArray();
    /** The address of the client whose request is being answered. */
    private String caller;
    private int lastId;

    /** Loads the data file and starts serving on the loopback address (port 0 picks a free one). */
    public CloudServer( File dataFile, int port ) throws IOException
    {
        try( InputStreamReader in = new InputStreamReader( Files.newInputStream( dataFile.toPath() ), StandardCharsets.UTF_8 ) )
        {
            data = new JsonParser().parse( in ).getAsJsonObject();
        }
        users = data.getAsJsonObject( "users" );
        try( InputStreamReader in = new InputStreamReader( Files.newInputStream( new File( dataFile.getParentFile(), "ads.json" ).toPath() ), StandardCharsets.UTF_8 ) )
        {
            ads = new JsonParser().parse( in ).getAsJsonObject();
        }
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
        server.createContext( "/", this::handle );
        server.createContext( "/kinesis/", this::kinesis );
        server.start();
    }

    public static CloudServer start() throws IOException
    {
        return new CloudServer( new File( DATA_FILE ), 0 );
    }

    /** The base URL to point the services at. */
    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        server.stop( 0 );
    }

    /** An answer other than 200 with JSON. */
    private static final class Reply extends RuntimeException
    {
        final int code;
        final String type;
        final String body;

        Reply( int code, String type, String body )
        {
            super( body, null, false, false );
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply fail( int code, String message )
    {
        return new Reply( code, "text/plain; charset=utf-8", message );
    }

    private synchronized void handle( HttpExchange exchange ) throws IOException
    {
        Reply reply;
        try
        {
            String path = exchange.getRequestURI().getRawPath();
            caller = exchange.getRemoteAddress().getAddress().getHostAddress();
            String[] p = Arrays.stream( path.substring( 1 ).split( "/" ) ).map( CloudServer::decode ).toArray( String[]::new );
            Map<String, String> query = parseForm( exchange.getRequestURI().getRawQuery() );
            byte[] body = readAll( exchange.getRequestBody() );
            String type = exchange.getRequestHeaders().getFirst( "Content-Type" );
            if( type != null && type.startsWith( "application/x-www-form-urlencoded" ) )
                query.putAll( parseForm( new String( body, StandardCharsets.UTF_8 ) ) );
            JsonElement json = body.length > 0 && type != null && type.startsWith( "application/json" )
                    ? new JsonParser().parse( new String( body, StandardCharsets.UTF_8 ) ) : JsonNull.INSTANCE;
            Object answer = route( exchange.getRequestMethod(), p, query, json, exchange.getRequestHeaders().getFirst( "Authorization" ) );
            reply = answer instanceof Reply ? ( Reply ) answer
                    : answer == null ? new Reply( 204, null, "" )
                    : new Reply( 200, "application/json; charset=utf-8", new Gson().toJson( answer ) );
        }
        catch( Reply r )
        {
            reply = r;
        }
        catch( RuntimeException e )
        {
            reply = fail( 400, String.valueOf( e ) );
        }
        byte[] out = reply.body.getBytes( StandardCharsets.UTF_8 );
        if( reply.type != null )
            exchange.getResponseHeaders().set( "Content-Type", reply.type );
        exchange.sendResponseHeaders( reply.code, out.length == 0 ? -1 : out.length );
        try( OutputStream os = exchange.getResponseBody() )
        {
            os.write( out );
        }
    }

    private Object route( String method, String[] p, Map<String, String> q, JsonElement body, String auth )
    {
        String country = q.containsKey( "country" ) ? q.get( "country" ) : q.get( "countryCode" );
        switch( p[0] )
        {
            case "catalog":
            case "catalogGroup":
                return catalog( method, p, q, country, body );
            case "providers":
                return providers( p, country );
            case "regions":
            {
                JsonArray regions = list( data.getAsJsonObject( "regions" ).get( p[1] ) );
                if( p.length == 2 )
                    return regions;
                return list( find( regions, "id", p[2] ).get( "subregions" ) );
            }
            case "lineups":
                return lineups( method, p, q, body );
            case "schedules":
                return schedules( p[1], q );
            case "streaming":
                return streaming( p, q, country );
            case "programs":
            case "teams":
                return entry( p[0], p[1] );
            case "vod":
                return list( data.getAsJsonObject( "vod" ).get( p[1] ) );
            case "info":
            case "link":
                return tuneIn( p, country, q.get( "provider" ) );
            case "users":
                return users( method, p, q, body );
            case "ads":
                return ads( p, q, country );
            case "dvr":
                return dvr( method, p[1], q, auth );
            case "isp":
                return isp();
            case "support":
                return ticket( body );
            default:
                throw fail( 404, "no such service" );
        }
    }

    // ---- catalogue ------------------------------------------------------------------------

    private Object catalog( String method, String[] p, Map<String, String> q, String country, JsonElement body )
    {
        JsonObject catalog = data.getAsJsonObject( "catalog" );
        if( p[0].equals( "catalogGroup" ) )
        {
            JsonArray groups = new JsonArray();
            for( JsonElement group : from( inCountry( list( catalog.getAsJsonObject( "live" ).get( p[1] ) ), country ), q.get( "ribbonIndex" ) ) )
                groups.add( withAirings( group.getAsJsonObject(), q.get( "providerId" ), null ) );
            return wrap( "groups", groups );
        }
        JsonArray ribbons = inCountry( catalog.getAsJsonArray( "ribbons" ), country );
        if( p.length == 1 )
            return wrap( "groups", inCountry( catalog.getAsJsonArray( "tabs" ), country ) );
        if( p.length == 2 && p[1].equals( "streaming" ) )
            return wrap( "programGroups", ribbons );
        if( p.length == 2 )
            return ribbon( find( ribbons, "id", p[1] ), null, q.get( "searchTerm" ) );
        if( p[1].equals( "user" ) )
        {
            if( method.equals( "PUT" ) )
                preferences.put( p[2], body );
            JsonElement prefs = method.equals( "DELETE" ) ? preferences.remove( p[2] ) : preferences.get( p[2] );
            if( prefs == null )
                throw fail( 404, "no preferences" );
            return prefs;
        }
        if( p[2].equals( "ContinueWatching" ) )
            return wrap( "groups", withIds( ribbons, q.get( "ribbonIds" ) ) );
        if( p[2].equals( "livetv" ) )
        {
            for( Map.Entry<String, JsonElement> groups : catalog.getAsJsonObject( "live" ).entrySet() )
                for( JsonElement group : inCountry( groups.getValue().getAsJsonArray(), country ) )
                    if( group.getAsJsonObject().get( "id" ).getAsString().equals( p[3] ) )
                        return wrap( "airings", withAirings( group.getAsJsonObject(), q.get( "providerId" ), q.get( "tileIndex" ) ).get( "airings" ) );
            throw fail( 404, "no such group" );
        }
        if( p.length == 3 )
            return wrap( "groups", from( withIds( ribbons, q.get( "ribbonIds" ) ), q.get( "ribbonIndex" ) ) );
        return ribbon( find( ribbons, "id", p[3] ), q.get( "tileIndex" ), null );
    }

    /** A copy of the ribbon with its programs from the tile index on, or those whose title has the term. */
    private static JsonObject ribbon( JsonObject ribbon, String tileIndex, String searchTerm )
    {
        JsonObject copy = ribbon.deepCopy();
        JsonArray programs = new JsonArray();
        for( JsonElement program : from( ribbon.getAsJsonArray( "programs" ), tileIndex ) )
            if( searchTerm == null || text( program, "title" ).toLowerCase( Locale.US ).contains( searchTerm.toLowerCase( Locale.US ) ) )
                programs.add( program );
        copy.add( "programs", programs );
        return copy;
    }

    /** A copy of the live group with only the airings that the provider carries, from the tile index on. */
    private static JsonObject withAirings( JsonObject group, String providerId, String tileIndex )
    {
        JsonObject copy = group.deepCopy();
        JsonArray airings = new JsonArray();
        for( JsonElement airing : from( group.getAsJsonArray( "airings" ), tileIndex ) )
            if( providerId == null || contains( airing.getAsJsonObject().get( "providers" ), providerId ) )
                airings.add( airing );
        copy.add( "airings", airings );
        return copy;
    }

    // ---- providers, lineups, schedules -----------------------------------------------------

    /** By country (national or popular ones), or by a location: a zip or region code, then a subregion or MSO. */
    private Object providers( String[] p, String country )
    {
        JsonArray found = new JsonArray();
        boolean popular = p[1].equals( "popular" );
        for( JsonElement e : data.getAsJsonArray( "providers" ) )
        {
            JsonObject provider = e.getAsJsonObject();
            if( !text( provider, "country" ).equals( popular ? country : p[1] ) )
                continue;
            JsonElement locations = provider.get( "locations" );
            boolean match = popular ? provider.has( "popular" )
                    : p.length == 2 ? provider.has( "national" )
                    : p.length == 3 ? contains( locations, p[2] )
                    : contains( locations, p[2] + "/" + p[3] ) || contains( locations, p[2] ) && p[3].equalsIgnoreCase( text( provider, "mso" ) );
            if( match )
                found.add( provider );
        }
        return found;
    }

    private Object lineups( String method, String[] p, Map<String, String> q, JsonElement body )
    {
        if( p[1].equals( "filters" ) && method.equals( "POST" ) )
        {
            JsonObject filter = body.getAsJsonObject();
            filter.addProperty( "id", "filter-" + ( ++lastId ) );
            filters.put( text( filter, "id" ), filter );
            return filter;
        }
        if( p[1].equals( "premiumNetworks" ) )
        {
            JsonObject networks = new JsonObject();
            networks.addProperty( "providerId", q.get( "providerId" ) );
            networks.add( "networks", list( data.getAsJsonObject( "premiumNetworks" ).get( q.get( "providerId" ) ) ) );
            return networks;
        }
        JsonElement lineup = data.getAsJsonObject( "lineups" ).get( p[1] );
        if( lineup == null )
            throw fail( 404, "no lineup " + p[1] );
        JsonObject filter = q.get( "filterId" ) == null ? null : filters.get( q.get( "filterId" ) );
        JsonArray channels = new JsonArray();
        for( JsonElement channel : lineup.getAsJsonArray() )
            if( filter == null || contains( filter.get( "channels" ), text( channel, "prgsvcId" ) ) )
                channels.add( channel );
        return channels;
    }

    /** The provider's airings that overlap the time window and match the station, program and team ids given. */
    private Object schedules( String providerId, Map<String, String> q )
    {
        JsonElement all = data.getAsJsonObject( "schedules" ).get( providerId );
        if( all == null )
            throw fail( 404, "no schedules for " + providerId );
        Date start = date( q.get( "startTime" ) );
        Date end = date( q.get( "endTime" ) );
        JsonArray found = new JsonArray();
        for( JsonElement e : occurrences( all.getAsJsonArray(), start, end ) )
        {
            JsonObject slot = e.getAsJsonObject().getAsJsonObject( "timeSlot" );
            if( ( start == null || date( text( slot, "endTime" ) ).after( start ) )
                    && ( end == null || date( text( slot, "startTime" ) ).before( end ) )
                    && listed( q.get( "stationIds" ), text( e, "sourceId" ) )
                    && listed( q.get( "programIds" ), text( e, "programId" ) )
                    && ( q.get( "teamIds" ) == null || Arrays.stream( q.get( "teamIds" ).split( "," ) ).anyMatch( t -> contains( e.getAsJsonObject().get( "teamIds" ), t ) ) ) )
                found.add( e );
        }
        return found;
    }

    /**
     * The airings, with each recurring one (an "every" period, "HH:mm:ss", from its first time
     * slot on) as its occurrences that overlap the window; a window without an end ends now, one
     * without a start starts now.
     */
    private static JsonArray occurrences( JsonArray airings, Date start, Date end )
    {
        JsonArray all = new JsonArray();
        long from = ( start != null ? start : new Date() ).getTime();
        long to = ( end != null ? end : new Date() ).getTime();
        SimpleDateFormat format = new SimpleDateFormat( ISO_DATE, Locale.US );
        format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        for( JsonElement e : airings )
        {
            if( !e.getAsJsonObject().has( "every" ) )
            {
                all.add( e );
                continue;
            }
            String[] hms = text( e, "every" ).split( ":" );
            long period = ( Long.parseLong( hms[0] ) * 3600 + Long.parseLong( hms[1] ) * 60 + Long.parseLong( hms[2] ) ) * 1000;
            JsonObject slot = e.getAsJsonObject().getAsJsonObject( "timeSlot" );
            long first = date( text( slot, "startTime" ) ).getTime();
            long length = date( text( slot, "endTime" ) ).getTime() - first;
            for( long t = first + Math.max( 0, ( from - length - first ) / period ) * period; t <= to; t += period )
                if( t + length > from )
                {
                    JsonObject occurrence = e.getAsJsonObject().deepCopy();
                    occurrence.remove( "every" );
                    occurrence.getAsJsonObject( "timeSlot" ).addProperty( "startTime", format.format( new Date( t ) ) );
                    occurrence.getAsJsonObject( "timeSlot" ).addProperty( "endTime", format.format( new Date( t + length ) ) );
                    all.add( occurrence );
                }
        }
        return all;
    }

    /** The internet provider whose address block (an address prefix) holds the caller's address. */
    private Object isp()
    {
        for( JsonElement block : data.getAsJsonArray( "isps" ) )
            if( caller.startsWith( text( block, "prefix" ) ) )
            {
                JsonObject info = new JsonObject();
                info.addProperty( "ip", caller );
                info.add( "isp", block.getAsJsonObject().get( "isp" ) );
                info.add( "org", block.getAsJsonObject().get( "org" ) );
                return info;
            }
        throw fail( 404, "unknown network " + caller );
    }

    // ---- support tickets ---------------------------------------------------------------------

    /** Stores a ticket that has a description; answers its new id. */
    private Object ticket( JsonElement body )
    {
        JsonObject ticket = body.getAsJsonObject();
        if( text( ticket.get( "fields" ), "desc" ).isEmpty() )
            throw fail( 400, "a ticket needs a description" );
        ticket.addProperty( "id", "ticket-" + ( ++lastId ) );
        tickets.add( ticket );
        return new Reply( 201, "application/json; charset=utf-8", wrap( "id", ticket.get( "id" ) ).toString() );
    }

    /** The support tickets received so far. */
    public synchronized JsonArray getTickets()
    {
        return tickets.deepCopy();
    }

    // ---- streaming seasons and tune-in ------------------------------------------------------

    private Object streaming( String[] p, Map<String, String> q, String country )
    {
        JsonObject show = data.getAsJsonObject( "streaming" ).getAsJsonObject( p[1] );
        if( show == null )
            throw fail( 404, "no show " + p[1] );
        boolean available = contains( show.get( "countries" ), country );
        if( p.length == 4 )
            return available ? list( show.getAsJsonObject( "episodes" ).get( p[3] ) ) : new JsonArray();
        JsonObject seasons = new JsonObject();
        if( available )
            for( Map.Entry<String, JsonElement> season : show.getAsJsonObject( "seasons" ).entrySet() )
            {
                String platform = q.get( "platform" ) == null ? "" : q.get( "platform" ).toLowerCase( Locale.US );
                if( season.getValue().getAsJsonObject().has( platform ) )
                    seasons.add( season.getKey(), wrap( "packages", season.getValue().getAsJsonObject().get( platform ) ) );
            }
        return seasons;
    }

    /** The tune-in's show and its channel with the provider, or the show's tune-in link as text. */
    private Object tuneIn( String[] p, String country, String provider )
    {
        for( Map.Entry<String, JsonElement> e : data.getAsJsonObject( "tuneIns" ).entrySet() )
        {
            JsonObject tuneIn = e.getValue().getAsJsonObject();
            if( !contains( tuneIn.get( "countries" ), country ) || !( p[0].equals( "info" ) ? e.getKey() : text( tuneIn, "showId" ) ).equals( p[1] ) )
                continue;
            if( p[0].equals( "link" ) )
                return new Reply( 200, "text/plain; charset=utf-8", getUrl() + "info/" + e.getKey() + "?country=" + country );
            JsonObject details = new JsonObject();
            details.addProperty( "id", e.getKey() );
            details.add( "showId", tuneIn.get( "showId" ) );
            details.add( "title", tuneIn.get( "title" ) );
            JsonElement channel = provider == null ? null : tuneIn.getAsJsonObject( "channels" ).get( provider );
            if( channel != null )
                for( Map.Entry<String, JsonElement> field : channel.getAsJsonObject().entrySet() )
                    details.add( field.getKey(), field.getValue() );
            return details;
        }
        throw fail( 404, "nothing to tune in to" );
    }

    /** The program's or team's details. */
    private JsonObject entry( String kind, String id )
    {
        JsonElement entry = data.getAsJsonObject( kind ).get( id );
        if( entry == null )
            throw fail( 404, "no " + kind + " " + id );
        return entry.getAsJsonObject();
    }

    // ---- users ------------------------------------------------------------------------------

    private Object users( String method, String[] p, Map<String, String> q, JsonElement body )
    {
        if( p.length == 1 )
        {
            JsonObject user = new JsonObject();
            user.addProperty( "userId", "user-" + ( ++lastId ) );
            user.addProperty( "authToken", UUID.randomUUID().toString() );
            user.add( "mobileDevices", body.getAsJsonObject().get( "mobileDevices" ) );
            user.add( "rooms", new JsonObject() );
            user.add( "roomDevices", new JsonObject() );
            user.add( "reminders", new JsonObject() );
            users.add( text( user, "userId" ), user );
            return profile( user );
        }
        if( p[1].equals( "amplitude" ) )
        {
            if( body.isJsonObject() && body.getAsJsonObject().has( "cohort" ) )
                memberships.put( p[3], body.getAsJsonObject() );
            if( !memberships.containsKey( p[3] ) )
                throw fail( 404, "no membership" );
            return memberships.get( p[3] );
        }
        JsonObject user = users.getAsJsonObject( p[1] );
        if( user == null )
            throw fail( 404, "no user " + p[1] );
        if( !text( user, "authToken" ).equals( q.get( "authToken" ) ) )
            throw fail( 401, "bad token" );
        if( p.length == 2 )
        {
            if( method.equals( "PUT" ) )
                for( Map.Entry<String, JsonElement> field : body.getAsJsonObject().entrySet() )
                    if( field.getValue().isJsonPrimitive() && !field.getKey().equals( "userId" ) && !field.getKey().equals( "authToken" ) )
                        user.add( field.getKey(), field.getValue() );
            return profile( user );
        }
        String what = p[2];
        if( what.equals( "authToken" ) )
        {
            user.addProperty( "authToken", UUID.randomUUID().toString() );
            return profile( user );
        }
        if( what.equals( "mobileDevices" ) )
        {
            if( method.equals( "PUT" ) )
                user.add( what, body );
            return user.get( what );
        }
        JsonObject items = user.getAsJsonObject( what );
        if( what.equals( "rooms" ) && p.length == 3 )
            return values( items );
        if( what.equals( "reminders" ) && p.length == 3 )
        {
            if( method.equals( "DELETE" ) )
            {
                user.add( what, new JsonObject() );
                return null;
            }
            JsonObject byType = new JsonObject();
            for( JsonElement reminder : values( items ) )
            {
                String type = text( reminder, "type" );
                if( !byType.has( type ) )
                    byType.add( type, new JsonArray() );
                byType.getAsJsonArray( type ).add( reminder );
            }
            return byType;
        }
        String id = p[3];
        boolean isRoom = what.equals( "rooms" );
        if( method.equals( "PUT" ) && p.length == 4 || method.equals( "POST" ) )
        {
            body.getAsJsonObject().addProperty( isRoom ? "roomId" : "id", id );
            items.add( id, body );
            return body;
        }
        if( !items.has( id ) )
            throw fail( 404, "no " + what + " " + id );
        if( method.equals( "DELETE" ) )
        {
            items.remove( id );
            if( isRoom )
                user.getAsJsonObject( "roomDevices" ).remove( id );
            return null;
        }
        if( p.length == 5 )
        {
            JsonObject devices = user.getAsJsonObject( "roomDevices" );
            if( method.equals( "PUT" ) )
                devices.add( id, body );
            return list( devices.get( id ) );
        }
        return items.get( id );
    }

    /** The user without the collections that have their own paths. */
    private static JsonObject profile( JsonObject user )
    {
        JsonObject profile = new JsonObject();
        for( String key : new String[]{ "userId", "authToken", "email" } )
            if( user.has( key ) )
                profile.add( key, user.get( key ) );
        return profile;
    }

    // ---- ad server --------------------------------------------------------------------------

    /**
     * The slot's waterfall (no providers when none is held for the unit type and country), the
     * first premium tile of the display and provider type, the first auto tune-in campaign (of the
     * country, when one is given), or a tracking pixel's hit. Paths in the answers start from this server's URL.
     */
    private Object ads( String[] p, Map<String, String> q, String country )
    {
        switch( p[1] )
        {
            case "waterfall":
                for( JsonElement e : inCountry( ads.getAsJsonArray( "waterfalls" ), country ) )
                    if( text( e, "adUnitType" ).equals( p[2] ) )
                        return e;
                JsonObject none = wrap( "adProviders", new JsonArray() );
                none.addProperty( "maxQueueSize", 1 );
                return none;
            case "premiumtile":
                for( JsonElement e : ads.getAsJsonArray( "premiumTiles" ) )
                    if( text( e, "displayType" ).equals( q.get( "displayType" ) ) && text( e, "providerType" ).equals( q.get( "providerType" ) ) )
                        return new JsonParser().parse( e.toString().replace( "\"/ads/", "\"" + getUrl() + "ads/" ) );
                throw fail( 404, "no premium tile" );
            case "autotunein":
                JsonArray campaigns = country == null ? ads.getAsJsonArray( "autoTuneIns" ) : inCountry( ads.getAsJsonArray( "autoTuneIns" ), country );
                if( campaigns.size() == 0 )
                    throw fail( 404, "no auto tune-in campaign" );
                return campaigns.get( 0 );
            case "track":
                trackerHits.add( String.join( "/", Arrays.copyOfRange( p, 2, p.length ) ) );
                return null;
            default:
                throw fail( 404, "no such ad call" );
        }
    }

    /** The tracking pixels hit so far, each as its path after /ads/track/. */
    public synchronized List<String> getTrackerHits()
    {
        return new ArrayList<>( trackerHits );
    }

    // ---- cloud DVR ---------------------------------------------------------------------------

    private Object dvr( String method, String what, Map<String, String> q, String auth )
    {
        JsonObject dvr = data.getAsJsonObject( "dvr" );
        if( what.equals( "capabilities" ) )
            return dvr.get( "capabilities" );
        if( what.equals( "users" ) && method.equals( "POST" ) )
        {
            if( dvrAccounts.values().stream().anyMatch( a -> text( a, "email" ).equals( q.get( "email" ) ) ) )
                throw fail( 409, "account exists" );
            JsonObject account = new JsonObject();
            for( String key : new String[]{ "email", "username", "name", "timeZone" } )
                account.addProperty( key, q.get( key ) );
            account.addProperty( "token", UUID.randomUUID().toString() );
            account.add( "recordings", new JsonArray() );
            dvrAccounts.put( text( account, "token" ), account );
            return new Reply( 201, "application/json; charset=utf-8", credentials( account ).toString() );
        }
        if( what.equals( "auth" ) )
        {
            for( JsonObject account : dvrAccounts.values() )
                if( text( account, "email" ).equals( q.get( "email" ) ) && text( account, "name" ).equals( q.get( "username" ) ) )
                    return new Reply( 409, "application/json; charset=utf-8", credentials( account ).toString() );
            throw fail( 404, "unknown account" );
        }
        JsonObject account = auth == null ? null : dvrAccounts.get( auth.replaceFirst( "^Token ", "" ) );
        if( account == null )
            throw fail( 401, "not signed in" );
        JsonArray boxes = account.has( "providerId" ) ? list( dvr.getAsJsonObject( "boxes" ).get( text( account, "providerId" ) ) ) : new JsonArray();
        switch( what )
        {
            case "connect":
                // The provider account's login must match; otherwise the DVR stays unlinked.
                JsonObject login = dvr.getAsJsonObject( "login" );
                if( !text( login, "username" ).equals( q.get( "username" ) ) || !text( login, "password" ).equals( q.get( "password" ) ) )
                    throw fail( 401, "not connected" );
                boxes = list( dvr.getAsJsonObject( "boxes" ).get( q.get( "providerId" ) ) );
                if( boxes.size() == 0 )
                    throw fail( 404, "provider has no DVR" );
                account.addProperty( "providerId", q.get( "providerId" ) );
                return boxes.get( 0 );
            case "status":
                return wrap( "result", new Gson().toJsonTree( account.has( "providerId" ) ? "succeeded" : "pending" ) );
            case "boxes":
                return boxes;
            case "recordings":
                find( boxes, "id", q.get( "dvrId" ) );
                JsonObject recording = new Gson().toJsonTree( q ).getAsJsonObject();
                recording.addProperty( "id", "rec-" + ( ++lastId ) );
                account.getAsJsonArray( "recordings" ).add( recording );
                return new Reply( 201, "application/json; charset=utf-8", wrap( "id", recording.get( "id" ) ).toString() );
            case "users":
                dvrAccounts.remove( text( account, "token" ) );
                return null;
            default:
                throw fail( 404, "no such DVR call" );
        }
    }

    /** The recordings of the DVR account with this token. */
    public synchronized JsonArray getRecordings( String token )
    {
        return dvrAccounts.get( token ).getAsJsonArray( "recordings" );
    }

    private static JsonObject credentials( JsonObject account )
    {
        JsonObject credentials = new JsonObject();
        credentials.add( "email", account.get( "email" ) );
        credentials.add( "token", account.get( "token" ) );
        return credentials;
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static JsonObject wrap( String key, JsonElement value )
    {
        JsonObject object = new JsonObject();
        object.add( key, value );
        return object;
    }

    private static JsonArray list( JsonElement element )
    {
        return element == null || element.isJsonNull() ? new JsonArray() : element.getAsJsonArray();
    }

    private static JsonArray values( JsonObject object )
    {
        JsonArray array = new JsonArray();
        object.entrySet().forEach( e -> array.add( e.getValue() ) );
        return array;
    }

    private static String text( JsonElement object, String key )
    {
        JsonElement value = object.getAsJsonObject().get( key );
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static boolean contains( JsonElement array, String value )
    {
        return array != null && array.isJsonArray() && array.getAsJsonArray().contains( new Gson().toJsonTree( value ) );
    }

    /** True when no comma list is given or the value is in it. */
    private static boolean listed( String commaList, String value )
    {
        return commaList == null || Arrays.asList( commaList.split( "," ) ).contains( value );
    }

    private static JsonObject find( JsonArray array, String key, String value )
    {
        for( JsonElement e : array )
            if( text( e, key ).equals( value ) )
                return e.getAsJsonObject();
        throw fail( 404, "no " + value );
    }

    private static JsonArray inCountry( JsonArray array, String country )
    {
        JsonArray found = new JsonArray();
        for( JsonElement e : array )
            if( contains( e.getAsJsonObject().get( "countries" ), country ) )
                found.add( e );
        return found;
    }

    private static JsonArray withIds( JsonArray array, String ids )
    {
        JsonArray found = new JsonArray();
        for( JsonElement e : array )
            if( listed( ids, text( e, "id" ) ) )
                found.add( e );
        return found;
    }

    /** The entries from the index on (all of them when no index is given). */
    private static JsonArray from( JsonArray array, String index )
    {
        JsonArray found = new JsonArray();
        for( int i = index == null ? 0 : Integer.parseInt( index ); i < array.size(); i++ )
            found.add( array.get( i ) );
        return found;
    }

    private static Date date( String text )
    {
        if( text == null )
            return null;
        SimpleDateFormat format = new SimpleDateFormat( ISO_DATE, Locale.US );
        format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        try
        {
            return format.parse( text );
        }
        catch( ParseException e )
        {
            throw fail( 400, "bad date " + text );
        }
    }

    private static Map<String, String> parseForm( String text )
    {
        Map<String, String> values = new HashMap<>();
        if( text != null && !text.isEmpty() )
            for( String pair : text.split( "&" ) )
            {
                int i = pair.indexOf( '=' );
                values.put( decode( i < 0 ? pair : pair.substring( 0, i ) ), i < 0 ? "" : decode( pair.substring( i + 1 ) ) );
            }
        return values;
    }

    private static String decode( String text )
    {
        try
        {
            return URLDecoder.decode( text, "UTF-8" );
        }
        catch( IOException e )
        {
            throw new IllegalStateException( e );
        }
    }

    private static byte[] readAll( InputStream in ) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for( int n; ( n = in.read( buffer ) ) > 0; )
            out.write( buffer, 0, n );
        return out.toByteArray();
    }

    /** The analytics stream's address (AWS Kinesis, served under /kinesis/ as from the root of a host of its own). */
    public String getInsightsUrl()
    {
        return getUrl() + "kinesis/";
    }

    /** The secret key that the stream checks request signatures with. */
    public synchronized void setInsightsSecret( String secretKey )
    {
        insightsSecret = secretKey;
    }

    /** The events of the batches the stream took, each record's data as posted. */
    public synchronized List<JsonObject> getInsightRecords()
    {
        return new ArrayList<>( insightRecords );
    }

    /**
     * A PutRecords batch: its AWS Signature Version 4 is worked out again from the request with the
     * secret key and compared with the Authorization header's; a batch that does not match is
     * refused (403), the records of one that does are kept.
     */
    private synchronized void kinesis( HttpExchange exchange ) throws IOException
    {
        // Every request under /kinesis/ is taken as PutRecords; Kinesis accepts only POST and
        // picks the operation from the X-Amz-Target header, while here neither the method nor that
        // header is looked at.
        byte[] body = readAll( exchange.getRequestBody() );
        Matcher auth = Pattern.compile( "AWS4-HMAC-SHA256 Credential=[^/]+/([^,]+/aws4_request), SignedHeaders=([^,]+), Signature=(\\w+)" )
                .matcher( String.valueOf( exchange.getRequestHeaders().getFirst( "Authorization" ) ) );
        // Only the signature is compared; Kinesis also refuses a request whose X-Amz-Date is more
        // than a few minutes from its own clock and a credential whose access key it does not
        // know, and neither is checked here, since the pattern skips the access key.
        boolean signed = auth.matches() && auth.group( 3 ).equals( signature( exchange, body, auth.group( 1 ), auth.group( 2 ) ) );
        if( signed )
            for( JsonElement record : new JsonParser().parse( new String( body, StandardCharsets.UTF_8 ) ).getAsJsonObject().getAsJsonArray( "Records" ) )
                insightRecords.add( new JsonParser().parse( new String( Base64.getDecoder().decode( text( record, "Data" ) ), StandardCharsets.UTF_8 ) ).getAsJsonObject() );
        // Kinesis answers PutRecords with FailedRecordCount and a Records array giving each
        // record's SequenceNumber and ShardId, and a bad signature with a JSON error of type
        // InvalidSignatureException; here success carries only the count and the refusal is plain
        // text with no Content-Type.
        byte[] out = ( signed ? "{\"FailedRecordCount\":0}" : "The request signature does not match" ).getBytes( StandardCharsets.UTF_8 );
        exchange.sendResponseHeaders( signed ? 200 : 403, out.length );
        try( OutputStream os = exchange.getResponseBody() )
        {
            os.write( out );
        }
    }

    private String signature( HttpExchange exchange, byte[] body, String scope, String signedHeaders )
    {
        // Signature Version 4 builds the canonical query from the parameters sorted by name and
        // each URI-encoded; here the raw query is used as sent, so the two agree only when the
        // client already sent it in that form.
        StringBuilder canonical = new StringBuilder( exchange.getRequestMethod() ).append( '\n' )
                .append( exchange.getRequestURI().getRawPath().substring( exchange.getHttpContext().getPath().length() - 1 ) ).append( '\n' )
                .append( exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery() ).append( '\n' );
        for( String name : signedHeaders.split( ";" ) )
            canonical.append( name ).append( ':' ).append( exchange.getRequestHeaders().getFirst( name ).trim().replaceAll( "\\s+", " " ) ).append( '\n' );
        try
        {
            canonical.append( '\n' ).append( signedHeaders ).append( '\n' ).append( hex( MessageDigest.getInstance( "SHA-256" ).digest( body ) ) );
            String toSign = "AWS4-HMAC-SHA256\n" + exchange.getRequestHeaders().getFirst( "X-Amz-Date" ) + "\n" + scope + "\n"
                    + hex( MessageDigest.getInstance( "SHA-256" ).digest( canonical.toString().getBytes( StandardCharsets.UTF_8 ) ) );
            byte[] key = ( "AWS4" + insightsSecret ).getBytes( StandardCharsets.UTF_8 );
            for( String part : scope.split( "/" ) )
                key = hmac( key, part );
            return hex( hmac( key, toSign ) );
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalStateException( e );
        }
    }

    private static byte[] hmac( byte[] key, String data ) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance( "HmacSHA256" );
        mac.init( new SecretKeySpec( key, "HmacSHA256" ) );
        return mac.doFinal( data.getBytes( StandardCharsets.UTF_8 ) );
    }

    private static String hex( byte[] digest )
    {
        return String.format( "%064x", new BigInteger( 1, digest ) );
    }
}
