/*
 * Collects analytics events in one shared in-memory list and sends them as a single batch. Any
 * thread can add events with track. post takes them all through drain and wraps each event's
 * values as a Base64 JSON record keyed by AppInfo.getGuid. It then builds a BatchRequest, whose
 * headers and credentials RequestSigner turns into an Authorization header. OkHttp sends the
 * request on its own threads and the outcome is only logged: once drained, events are never put
 * back, whether the send fails, is refused or cannot be signed.
 */
package com.allefen.insights.kinesis;

import android.util.Base64;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.util.AppInfo;
import com.allefen.util.Logger2;
import com.allefen.util.json.GsonProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Keeps the analytics events that were sent, in order, until they are drained for posting: post
 * sends them to the insights stream as one Kinesis PutRecords request, signed by RequestSigner
 * with the region and credentials of the insights settings.
 */
public final class KinesisTracker
{
    private static final String LOG_TAG = KinesisTracker.class.getName();
    /**
     * Created eagerly when the class loads; the constructor is private, so every caller shares
     * this one event list.
     */
    private static final KinesisTracker instance = new KinesisTracker();

    /**
     * Guarded by this object's lock, since track and drain are both synchronized. An event added
     * during a drain lands either in the copy or in the list for the next drain.
     */
    private final List<InsightsEvent> events = new ArrayList<InsightsEvent>();
    private final OkHttpClient client = new OkHttpClient();

    private KinesisTracker()
    {
    }

    public static KinesisTracker getInstance()
    {
        return instance;
    }

    public synchronized void track( InsightsEvent event )
    {
        events.add( event );
    }

    /** Returns the events tracked so far and forgets them. */
    public synchronized List<InsightsEvent> drain()
    {
        // The list is copied before it is cleared, so the caller gets a list that no later track
        // can change.
        List<InsightsEvent> drained = new ArrayList<InsightsEvent>( events );
        events.clear();
        return drained;
    }

    /** Posts the events tracked so far as one batch; while no insights URL is set they stay. */
    public void post()
    {
        String url = ConfigStore.get( AppKeys.INSIGHTS_URL );
        // Returning before drain keeps the events queued until a URL is configured.
        if( url == null )
            return;
        // Every record of the batch gets the same partition key.
        String partitionKey = AppInfo.getGuid();
        List<Map<String, String>> records = new ArrayList<Map<String, String>>();
        for( InsightsEvent event : drain() )
        {
            Map<String, String> record = new LinkedHashMap<String, String>();
            // Each event's values become JSON, then UTF-8 bytes, then Base64 without line breaks,
            // because the Data field travels as a string inside the JSON body.
            record.put( "Data", Base64.encodeToString( GsonProvider.getGson().toJson( event.getValues() ).getBytes( StandardCharsets.UTF_8 ), Base64.NO_WRAP ) );
            record.put( "PartitionKey", partitionKey );
            records.add( record );
        }
        // Nothing was tracked, so no request is sent.
        if( records.isEmpty() )
            return;
        Map<String, Object> batch = new LinkedHashMap<String, Object>();
        batch.put( "StreamName", "insights" );
        batch.put( "Records", records );
        // The payload text is fixed here. The signature covers it, so it must be exactly the text
        // sent as the body below.
        BatchRequest request = new BatchRequest( HttpUrl.get( url ), GsonProvider.getGson().toJson( batch ) );
        String authorization = RequestSigner.authorizationHeader( request );
        if( authorization == null )
        {
            // The events were already drained, so they are gone once this branch runs.
            Logger2.error( LOG_TAG, "insights batch not signed, " + records.size() + " events dropped" );
            return;
        }
        Request.Builder post = new Request.Builder().url( url ).header( "Authorization", authorization )
                .post( RequestBody.create( MediaType.parse( "application/x-amz-json-1.1" ), request.getPayload().getBytes( StandardCharsets.UTF_8 ) ) );
        // Copies Host, X-Amz-Date and X-Amz-Target onto the request, because the signature was
        // computed over these headers.
        for( Map.Entry<String, String> header : request.getHeaders().entrySet() )
            post.header( header.getKey(), header.getValue() );
        // enqueue returns at once, and the callbacks run on OkHttp's threads, not the caller's.
        client.newCall( post.build() ).enqueue( new Callback()
        {
            @Override
            public void onFailure( Call call, IOException e )
            {
                Logger2.warn( LOG_TAG, "insights batch not posted", e );
            }

            @Override
            public void onResponse( Call call, Response response )
            {
                if( !response.isSuccessful() )
                    Logger2.warn( LOG_TAG, "insights batch refused: " + response.code() );
                // Closing the response releases its connection; the body is never read.
                response.close();
            }
        } );
    }

    /** A PutRecords request to the insights stream, signed with the region and credentials the settings hold. */
    private static final class BatchRequest implements SignableRequest
    {
        private final Map<String, String> headers = new HashMap<String, String>();
        private final String payload;
        /**
         * Taken once, so X-Amz-Date and getDate, which the signer reads, name the same instant.
         */
        private final Date date = new Date();

        BatchRequest( HttpUrl url, String payload )
        {
            this.payload = payload;
            // The port is left out when it is the scheme's default. An https URL on port 443 gives
            // just the host name; on port 8443 it gives host:8443.
            headers.put( "Host", url.port() == HttpUrl.defaultPort( url.scheme() ) ? url.host() : url.host() + ":" + url.port() );
            headers.put( "X-Amz-Date", RequestSigner.formatAmzDate( date ) );
            // The target selects the PutRecords operation of the Kinesis JSON API.
            headers.put( "X-Amz-Target", "Kinesis_20131202.PutRecords" );
        }

        public Map<String, String> getHeaders() { return headers; }
        public String getMethod() { return "POST"; }
        public String getPayload() { return payload; }
        /**
         * Region and keys are read from the settings on each call, not when the request is built.
         */
        public String getRegion() { return ConfigStore.get( AppKeys.INSIGHTS_REGION ); }
        public String getServiceName() { return "kinesis"; }
        public String getAccessKey() { return ConfigStore.get( AppKeys.INSIGHTS_ACCESS_KEY ); }
        public String getSecretKey() { return ConfigStore.get( AppKeys.INSIGHTS_SECRET_KEY ); }
        public Date getDate() { return date; }
    }
}
