/*
 * Makes a synchronous Retrofit call, records the response with InsightsEvent, and turns any
 * failure into null.
 */
package com.allefen.util.content;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.epg.model.TeamDetails;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.util.Logger2;

import retrofit2.Response;

/** Reads sports teams' details from the program-info service; blocks, so it is called off the UI thread. */
public class TeamDetailFeed
{
    private static final String LOG_TAG = TeamDetailFeed.class.getName();

    /** The team's details, or null when the service has none or cannot be reached. */
    public TeamDetails getTeamDetails( String teamId )
    {
        try
        {
            // execute blocks the calling thread until the answer arrives.
            Response<TeamDetails> response = PeelCloud.getProgramInfoResourceClient().getTeam( teamId ).execute();
            InsightsEvent.trackResponse( response, 10 );
            // A non-2xx answer gives null without throwing; errors and network failures are logged
            // below and also give null.
            return response.isSuccessful() ? response.body() : null;
        }
        catch( Exception e )
        {
            Logger2.error( LOG_TAG, "team " + teamId, e );
            return null;
        }
    }
}
