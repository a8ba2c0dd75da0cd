/*
 * Builds one JSON ticket from the field map and the files' text, then posts it with a blocking
 * Retrofit call. It either throws or passes the returned id to the callback. The read helper reads
 * each file whole and decodes it as UTF-8.
 */
package com.allefen.util.support;

import com.google.gson.JsonObject;
import com.allefen.apiv2.client.PeelCloud;
import com.allefen.util.TaskRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import retrofit2.Response;

/** Sends a feedback report to the support service as a ticket: the form's fields and the text files given. Blocks; call it off the UI thread. */
public final class FeedbackUploader
{
    private FeedbackUploader()
    {
    }

    /**
     * Each field goes into the ticket's "fields", each readable file's text into "attachments" under
     * its name. Throws when the service refuses the ticket or cannot be reached; the callback, if
     * any, gets the new ticket's id.
     */
    public static void upload( Map<String, String> fields, TaskRunner.ResultCallback<String> callback, File... files ) throws IOException
    {
        JsonObject ticket = new JsonObject();
        JsonObject values = new JsonObject();
        for( Map.Entry<String, String> field : fields.entrySet() )
            values.addProperty( field.getKey(), field.getValue() );
        ticket.add( "fields", values );
        JsonObject attachments = new JsonObject();
        for( File file : files )
            if( file.canRead() )
                attachments.addProperty( file.getName(), read( file ) );
        ticket.add( "attachments", attachments );
        Response<JsonObject> response = PeelCloud.getSupportClient().createTicket( ticket ).execute();
        // A missing body counts as a refusal, so the id is read only from a present body.
        if( !response.isSuccessful() || response.body() == null )
            throw new IOException( "ticket refused: " + response.code() );
        if( callback != null )
            callback.execute( true, response.body().get( "id" ).getAsString(), null );
    }

    private static String read( File file ) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try( InputStream in = new FileInputStream( file ) )
        {
            byte[] buffer = new byte[4096];
            // Copies in chunks of 4096 bytes until read returns -1 at the end of the file.
            for( int n; ( n = in.read( buffer ) ) > 0; )
                out.write( buffer, 0, n );
        }
        // Decoding happens only after the whole file is read, so a character split across two
        // chunks stays intact.
        return out.toString( "UTF-8" );
    }
}
