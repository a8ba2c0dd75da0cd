/*
 * Calls the guide and catalogue Retrofit clients against the server that the CloudHost rule
 * provides, after a BaseActivity start has set them up. Every call runs synchronously through
 * execute(). The assertions compare ids in response order, so they check both which items come
 * back and in what order. A resource that does not exist answers 404 rather than an empty body.
 */
package com.allefen.epg.client;

import com.allefen.CloudHost;
import com.allefen.apiv2.client.PeelCloud;
import com.allefen.common.CountryRegion;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.epg.model.DisplayResolution;
import com.allefen.epg.model.EpgProvider;
import com.allefen.epg.model.EpgProviderRegion;
import com.allefen.epg.model.EpgProviderSubregion;
import com.allefen.epg.model.LineupFilter;
import com.allefen.epg.model.PeelInDetails;
import com.allefen.epg.model.ProviderSchedule;
import com.allefen.epg.model.Ribbon;
import com.allefen.epg.model.RibbonTabMetadata;
import com.allefen.epg.model.StationChannel;
import com.allefen.epg.model.StreamingEpisode;
import com.allefen.epg.model.client.Airing;
import com.allefen.epg.model.client.LiveTvProgramGroup;
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.epg.model.client.UserPrefs;
import com.allefen.main.BaseActivity;
import com.allefen.util.DateUtils2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The guide and catalogue clients against the stand-in services, wired as the start wires them. */
@RunWith(RobolectricTestRunner.class)
public class EpgClientsTest
{
    @Rule
    public final CloudHost host = new CloudHost();

    @Before
    public void startApp()
    {
        // The PeelCloud getters and AppKeys.CLIENT_CONFIG used by the tests are read after this
        // start.
        Robolectric.buildActivity( BaseActivity.class ).setup();
    }

    /**
     * Maps the items in order and keeps duplicates, so a list assertion checks order as well as
     * membership.
     */
    private static <T> List<String> ids( List<T> items, Function<T, String> id )
    {
        return items.stream().map( id ).collect( Collectors.toList() );
    }

    @Test
    public void ribbonsAndTabsFollowCountryAndIndexes() throws Exception
    {
        RibbonResourceClient client = PeelCloud.getRibbonResourceClient();
        assertEquals( Arrays.asList( "streaming", "livetv", "sports" ),
                ids( client.getRibbonTabsMetadata( CountryRegion.US ).execute().body().getGroups(), RibbonTabMetadata::getId ) );
        // CA has one tab fewer than US: no "sports".
        assertEquals( Arrays.asList( "streaming", "livetv" ),
                ids( client.getRibbonTabsMetadata( CountryRegion.CA ).execute().body().getGroups(), RibbonTabMetadata::getId ) );
        assertEquals( Arrays.asList( "trending", "relatedVideos", "kids" ),
                ids( client.getStreamingRibbons( CountryRegion.US, "u1" ).execute().body().getRibbons(), Ribbon::getId ) );
        // Index 1 starts from the second ribbon, so "trending" is left out.
        assertEquals( Arrays.asList( "relatedVideos", "kids" ),
                ids( client.getStreamingRibbonsByIndex( CountryRegion.US, "u1", true, 1 ).execute().body().getGroups(), Ribbon::getId ) );
        Ribbon trending = client.getStreamingRibbonByIndex( CountryRegion.US, "trending", "u1", false, 2 ).execute().body();
        assertEquals( Collections.singletonList( "SH-KITCHEN" ), ids( trending.getPrograms(), ProgramDetails::getId ) );
        // A ribbon the country lacks answers 404, not an empty ribbon.
        assertEquals( 404, client.getStreamingRibbon( CountryRegion.CA, "kids", "u1" ).execute().code() );
    }

    @Test
    public void liveGroupsKeepTheProvidersAirings() throws Exception
    {
        RibbonResourceClient client = PeelCloud.getRibbonResourceClient();
        // This call takes its time as "yyyy-MM-dd HH:mm:ss"; getLiveProgramAiring below takes a
        // date only.
        List<LiveTvProgramGroup> groups = client.getLiveProgramGroup( CountryRegion.US, "livetv", "u1", "P-ORBIT-US", null, "2025-01-06 19:00:00" )
                .execute().body().getProgramGroups();
        assertEquals( Arrays.asList( "on-now", "movies-tonight" ), ids( groups, LiveTvProgramGroup::getId ) );
        assertEquals( Arrays.asList( "SP-GAME-7", "EP-NEWS-1" ), ids( groups.get( 0 ).getAirings(), a -> a.getProgram().getId() ) );
        // A group with no airings is still returned, as an empty list.
        assertEquals( 0, groups.get( 1 ).getAirings().size() );
        List<Airing> airings = client.getLiveProgramAiring( CountryRegion.US, "on-now", "u1", "P-METRO-LA", null, "2025-01-06", false )
                .execute().body().getProgramAirings();
        assertEquals( Arrays.asList( "EP-NEWS-2", "SP-GAME-7" ), ids( airings, a -> a.getProgram().getId() ) );
        assertEquals( "Bears", airings.get( 1 ).getProgram().getTeams().get( 1 ).getTeamName() );
    }

    @Test
    public void preferencesAreStoredPerUser() throws Exception
    {
        RibbonResourceClient client = PeelCloud.getRibbonResourceClient();
        // Preferences are stored per user id: u7 reads back what was put, u8 was never stored and
        // answers 404, and after the delete u7 answers 404 too.
        client.putPreferences( "u7", new UserPrefs( Arrays.asList( "drama", "news" ) ) ).execute();
        assertEquals( Arrays.asList( "drama", "news" ), client.getPreferences( "u7" ).execute().body().getGenres() );
        assertEquals( 404, client.getPreferences( "u8" ).execute().code() );
        client.deletePreferences( "u7" ).execute();
        assertEquals( 404, client.getPreferences( "u7" ).execute().code() );
    }

    @Test
    public void providersByCountryRegionAndZip() throws Exception
    {
        LineupResourceClient client = PeelCloud.getLineupResourceClient();
        assertEquals( Collections.singletonList( "P-METRO-LA" ), ids( client.getEpgProviders( CountryRegion.US, "90210" ).execute().body(), EpgProvider::getId ) );
        assertEquals( Collections.singletonList( "P-LAKE-ON" ), ids( client.getEpgProviders( CountryRegion.CA, "ON", "TOR" ).execute().body(), EpgProvider::getId ) );
        // The region form takes a region code plus a provider name as well as the zip form.
        assertEquals( Collections.singletonList( "P-BAY-SF" ), ids( client.getEpgProviders( CountryRegion.US, "CA", "bayfiber" ).execute().body(), EpgProvider::getId ) );
        assertEquals( Arrays.asList( "P-ORBIT-US", "P-AIR-US" ), ids( client.getNationalEpgProviders( CountryRegion.US ).execute().body(), EpgProvider::getId ) );
        assertEquals( Collections.singletonList( "P-LAKE-ON" ), ids( client.getPopularEpgProviders( CountryRegion.CA ).execute().body(), EpgProvider::getId ) );
        assertEquals( Arrays.asList( "ON", "QC" ), ids( client.getRegions( CountryRegion.CA ).execute().body(), EpgProviderRegion::getId ) );
        assertEquals( Collections.singletonList( "Montreal" ), ids( client.getSubregions( CountryRegion.CA, "QC" ).execute().body(), EpgProviderSubregion::getName ) );
        // A zip with no providers gives an empty list rather than 404.
        assertEquals( 0, client.getEpgProviders( CountryRegion.US, "10001" ).execute().body().size() );
    }

    @Test
    public void lineupLoadsWholeOrThroughAFilter() throws Exception
    {
        LineupResourceClient client = PeelCloud.getLineupResourceClient();
        List<StationChannel> lineup = client.getLineup( "P-METRO-LA", CountryRegion.US, null ).execute().body();
        assertEquals( Arrays.asList( "KNWS", "KSPT", "KFAM", "KESP" ), ids( lineup, StationChannel::getCallSign ) );
        assertEquals( DisplayResolution.HD, lineup.get( 0 ).getResolution() );
        assertEquals( DisplayResolution.SD, lineup.get( 2 ).getResolution() );
        // Creating a filter returns its id. The filtered lineup keeps only the two listed
        // channels, in lineup order.
        String filterId = client.createLineupFilter( new LineupFilter( Arrays.asList( "10005", "10034" ) ) ).execute().body().getId();
        assertEquals( Arrays.asList( "KSPT", "KESP" ), ids( client.getLineup( "P-METRO-LA", CountryRegion.US, filterId ).execute().body(), StationChannel::getCallSign ) );
        assertEquals( 3, client.getPremiumChannels( "P-ORBIT-US", CountryRegion.US ).execute().body().getNetworks().size() );
        Response<List<StationChannel>> missing = client.getLineup( "P-NONE", CountryRegion.US, null ).execute();
        assertEquals( 404, missing.code() );
        // Retrofit leaves the body null on an error status.
        assertNull( missing.body() );
    }

    @Test
    public void schedulesOfAChannelInATimeWindow() throws Exception
    {
        // ScheduleClient is built directly from the shared client config rather than taken from
        // PeelCloud.
        ScheduleClient client = new ScheduleClient( ConfigStore.get( AppKeys.CLIENT_CONFIG ).get() );
        // The window runs from 19:15 to 19:45 UTC.
        java.util.Date start = DateUtils2.parseIsoDate( "2025-01-06T19:15:00.00UTC" );
        java.util.Date end = DateUtils2.parseIsoDate( "2025-01-06T19:45:00.00UTC" );
        assertEquals( Arrays.asList( "EP-NEWS-2", "SP-GAME-7" ), ids( client.getSchedulesForProgramIds(
                "P-METRO-LA", CountryRegion.US, start, end, null, null, null, "P-METRO-LA" ).execute().body(), ProviderSchedule::getProgramId ) );
        List<ProviderSchedule> news = client.getSchedulesForProgramIds( "P-METRO-LA", CountryRegion.US, start, end, "10002", null, null, null ).execute().body();
        assertEquals( Collections.singletonList( "EP-NEWS-2" ), ids( news, ProviderSchedule::getProgramId ) );
        // The news airing ends at 19:45 plus 15 × 60000 ms, which is 20:00. A schedule that
        // overlaps the window comes back whole, not clipped to the window.
        assertEquals( end.getTime() + 15 * 60000, DateUtils2.parseIsoDate( news.get( 0 ).getTimeSlot().getEndTime() ).getTime() );
        // With no window, the team id on its own selects SP-GAME-7.
        assertEquals( Collections.singletonList( "SP-GAME-7" ), ids( client.getSchedulesForProgramIds(
                "P-METRO-LA", CountryRegion.US, null, null, null, null, "T-BEARS", null ).execute().body(), ProviderSchedule::getProgramId ) );
        assertEquals( 404, client.getSchedulesForProgramIds( "P-NONE", CountryRegion.US, start, end, null, null, null, null ).execute().code() );
    }

    @Test
    public void streamingSeasonsAndEpisodes() throws Exception
    {
        VodSeasonsResourceClient client = PeelCloud.getVodSeasonsResourceClient();
        // convertToStreamingSeasons maps each season number to the package names that stream it.
        // FR gives an empty map.
        Map<String, List<String>> seasons = VodSeasonsResourceClient.convertToStreamingSeasons( client.getStreamingSeasons( "SH-HARBOR", "US" ).execute().body() );
        assertEquals( 2, seasons.size() );
        assertEquals( Arrays.asList( "com.example.streamone", "com.example.streamtwo" ), seasons.get( "1" ) );
        assertEquals( Collections.singletonList( "com.example.streamone" ), seasons.get( "2" ) );
        assertEquals( 0, VodSeasonsResourceClient.convertToStreamingSeasons( client.getStreamingSeasons( "SH-HARBOR", "FR" ).execute().body() ).size() );
        List<StreamingEpisode> episodes = client.getEpisodes( "SH-HARBOR", "1", "US" ).execute().body();
        assertEquals( Arrays.asList( "Low Tide", "The Lighthouse" ), ids( episodes, StreamingEpisode::getTitle ) );
    }

    @Test
    public void tuneInDetailsAndLink() throws Exception
    {
        PeelInResourceClient client = new PeelInResourceClient( ConfigStore.get( AppKeys.CLIENT_CONFIG ).get() );
        PeelInDetails details = client.getPeelInDetails( "TI-GAME-7", CountryRegion.US, "P-ORBIT-US", "u1", "living" ).execute().body();
        assertEquals( "Lions at Bears", details.getTitle() );
        assertEquals( "206", details.getChannelNumber() );
        assertEquals( 404, client.getPeelInDetails( "TI-GAME-7", CountryRegion.CA, "P-ORBIT-US", "u1", "living" ).execute().code() );
        // The link is built on the host's URL and carries the country as a query parameter.
        assertEquals( host.cloud.getUrl() + "info/TI-HARBOR?country=CA", client.getPeelInLink( "MV-HARBOR", CountryRegion.CA ).execute().body() );
    }
}
