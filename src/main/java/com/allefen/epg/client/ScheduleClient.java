/*
 * Client for the EPG service's schedule endpoint. It builds one Retrofit adapter at construction
 * and reuses it for every query. getSchedulesForProgramIds formats optional start and end dates as
 * ISO strings and passes them, with the id filters, to the adapter, returning an unexecuted Call.
 * A thread-local date format with a fixed GMT pattern is also exposed for callers.
 */
package com.allefen.epg.client;

import com.google.gson.Gson;
import com.allefen.common.CountryRegion;
import com.allefen.util.DateUtils2;
import com.allefen.common.client.ApiResources;
import com.allefen.common.client.ClientConfig;
import com.allefen.common.client.PeelUrls;
import com.allefen.epg.model.ProviderSchedule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class ScheduleClient {

    /**
     * Adapter built once in the constructor. It is the only state this client holds.
     */
    private final ScheduleResource epgProgramClient;

    public ScheduleClient(ClientConfig clientConfig) {
        // Resolves the base URL for the EPGSVC entry.
        this(clientConfig.getOkHttpClient(), clientConfig.getGson(), clientConfig.getUrl(PeelUrls.EPGSVC));
    }

    public ScheduleClient(OkHttpClient client, Gson gson, String url) {
        epgProgramClient = ApiResources.buildAdapter(client, gson, ScheduleResource.class, url);
    }


    public Call<List<ProviderSchedule>> getSchedulesForProgramIds(String alternateProviderId, CountryRegion countryRegion,
                                                                           Date startTime, Date endTime,
                                                                           String stationIds, String programIds,
                                                                           String teamIds, String providerId) {
        // A null date becomes a null string, and Retrofit leaves that query out, so either time
        // bound can be omitted.
        String startTimeSring = startTime != null ? DateUtils2.formatIsoDate(startTime) : null;
        String endTimeString = endTime != null ? DateUtils2.formatIsoDate(endTime) : null;
        // alternateProviderId becomes the path segment, while providerId is sent as the "filterId"
        // query, as mapped on the interface.
        return epgProgramClient.getSchedulesForProgramIds(alternateProviderId, countryRegion, startTimeSring, endTimeString, stationIds, programIds, teamIds, providerId);
    }


    private interface ScheduleResource {

        /**
         * The id lists are passed as single strings, so callers must join several ids themselves.
         */
        @GET("/schedules/{providerId}")
        Call<List<ProviderSchedule>> getSchedulesForProgramIds(@Path("providerId") String alternateProviderId,
                                                               @Query("countryCode") CountryRegion countryCode,
                                                               @Query("startTime") String startTime,
                                                               @Query("endTime") String endTime,
                                                               @Query("stationIds") String stationIds,
                                                               @Query("programIds") String programIds,
                                                               @Query("teamIds") String teamIds,
                                                               @Query("filterId") String providerId);
    }

    /**
     * ThreadLocal gives each thread its own SimpleDateFormat, because one instance is not safe to
     * share across threads. In the pattern, the trailing "00" is literal text, so seconds are
     * always written as 00: a time of 14:05:37 GMT ends in "140500". Times are converted to GMT
     * before formatting.
     */
    public static final ThreadLocal<SimpleDateFormat> SCHEDULE_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm00", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format;
        }
    };

}
