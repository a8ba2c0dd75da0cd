/*
 * A Retrofit service interface: the ticket goes out as a JSON request body, and the answer is
 * parsed into a JsonObject.
 */
package com.allefen.util.support;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** The support service's endpoint for new tickets: fields and attached files in, the ticket's id ("id") out. */
public interface SupportClient
{
    @POST( "/support/tickets" )
    Call<JsonObject> createTicket( @Body JsonObject ticket );
}
