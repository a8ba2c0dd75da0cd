/*
 * Tests how a streaming-app option is launched, offered for install, filtered and listed.
 * Robolectric's package manager shadow controls which apps look installed and which intents
 * resolve. Each test gets a fresh activity, and its application context is put in ConfigStore
 * before any launcher call. Analytics are read by draining the KinesisTracker singleton. A drain
 * before an action throws away earlier events, so the next drain holds only what that action sent.
 * The three tests cover launch and install, provider filtering with a preference that cuts a host,
 * and the host list adapter.
 */
package com.allefen.ui.showdetail.recording;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.allefen.config.PrefKeys;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.model.ProgramAiring;
import com.allefen.epg.model.VodOptions;
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.insights.kinesis.KinesisTracker;
import com.allefen.ui.R;
import com.allefen.ui.helper.ContinueWatchingHelper;
import com.allefen.ui.showdetail.OnDemandHostAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Streaming apps: launching one, offering to install it, which providers are offered, and the host picker. */
@RunWith(RobolectricTestRunner.class)
public class VodLauncherTest
{
    /**
     * Store-listing prefix; each option's install link is this plus a package name, and the dialog
     * test expects the same id back in a market: link.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";
    private Activity activity;

    @Before
    public void start()
    {
        activity = Robolectric.buildActivity( Activity.class ).setup().get();
        // Runs before every test, so launcher code that reads the context from ConfigStore sees
        // this test's activity.
        ConfigStore.set( AppKeys.CONTEXT, activity.getApplicationContext() );
    }

    /**
     * Adds a package to the shadow package manager so checks for an installed app find it.
     */
    private void install( String packageName )
    {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        shadowOf( activity.getPackageManager() ).installPackage( app );
    }

    /**
     * Drains every queued event and keeps only each one's eventAction value. It empties the
     * tracker as it goes, so a later call sees only newer events.
     */
    private static List<Object> actions()
    {
        List<Object> actions = new ArrayList<Object>();
        for( InsightsEvent event : KinesisTracker.getInstance().drain() )
            actions.add( event.getValues().get( "eventAction" ) );
        return actions;
    }

    @Test
    public void launchOpensTheAppsDeepLinkOrOffersToInstallTheApp()
    {
        VodOptions youtube = new VodOptions( "youtube", "https://www.youtube.com/watch?v=harbor", "android", STORE + "com.google.android.youtube", null );
        ProgramAiring airing = new ProgramAiring( null, null, new ProgramDetails( "MV-HARBOR", null, "Harbor Lights", null, "movies", null, null, null, null, null, null, null, null ) );
        VodLauncher launcher = new VodLauncher( youtube, "Harbor Lights", activity, activity.getLayoutInflater(), "show card", airing, "trending", "Trending now" );
        // The event id set here is the one carried by the second of the two launch events.
        launcher.setInsights( new InsightsEvent().setEventId( 251 ) );
        // An intent with the same action and URI the launcher fires is set to resolve to an
        // activity in the app's package, so launch opens the link instead of offering an install.
        Intent view = new Intent( Intent.ACTION_VIEW, Uri.parse( youtube.getVideo() ) );
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "com.google.android.youtube";
        app.activityInfo.name = "Player";
        shadowOf( activity.getPackageManager() ).addResolveInfoForIntent( view, app );
        ConfigStore.set( PrefKeys.cwVideosRibbonExisted, true );
        // Throws away events sent during setup, so the count of 2 below covers launch alone.
        KinesisTracker.getInstance().drain();

        launcher.launch();
        // The started activity carries the video URL as its data, so the deep link is opened
        // directly.
        assertEquals( youtube.getVideo(), shadowOf( activity ).getNextStartedActivity().getDataString() );
        // The launch event goes out twice (as 813, then as 251 with the source).
        List<InsightsEvent> sent = KinesisTracker.getInstance().drain();
        assertEquals( 2, sent.size() );
        assertEquals( "youtube", sent.get( 1 ).getValues().get( "vodHost" ) );
        assertEquals( "show card", sent.get( 1 ).getValues().get( "source" ) );
        // A YouTube video is kept for continue watching, with its ribbon.
        assertEquals( "trending", ContinueWatchingHelper.loadSavedVideos().get( 0 ).getRibbonId() );
        assertEquals( youtube.getVideo(), ContinueWatchingHelper.loadSavedVideos().get( 0 ).getProgramDetails().getDeepLink() );

        // Called directly, so the dialog is checked regardless of whether the app resolves.
        launcher.showInstallDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is built from the title passed to the constructor and the host's display
        // name.
        assertEquals( "Watch Harbor Lights on YouTube. Get the app from the Play Store.", shadowOf( dialog ).getMessage().toString() );
        dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        // The looper is idled so any work posted by the click runs before the started activity is
        // read.
        shadowOf( android.os.Looper.getMainLooper() ).idle();
        // The https store-listing link from the option is turned into a market: link with the same
        // package id.
        assertEquals( "market://details?id=com.google.android.youtube", shadowOf( activity ).getNextStartedActivity().getDataString() );
        // Launch's events were already drained, so the single action left, 811, came from the
        // install dialog.
        assertEquals( Collections.<Object>singletonList( 811 ), actions() );
    }

    @Test
    public void offeredProvidersAreTheSupportedOnesThatCanPlayAndAreNotCut()
    {
        // Only the first provider's package is installed; streamtwo has a custom scheme but no
        // installed app.
        install( "com.example.streamone" );
        List<VodOptions> options = Arrays.asList(
                new VodOptions( "streamone", "streamone://harbor", "android", STORE + "com.example.streamone", null ),
                new VodOptions( "streamtwo", "streamtwo://harbor", "android", STORE + "com.example.streamtwo", null ),
                new VodOptions( "youtube", "http://youtube.example/harbor", "android", STORE + "com.google.android.youtube", null ),
                new VodOptions( "unlisted", "http://watch.example/harbor", "android", null, null ),
                new VodOptions( "streamtwo", "https://streamtwo.example/harbor", "web", null, null ) );
        List<String> hosts = new ArrayList<String>();
        // The platform comes back as ANDROID or WEB, although the input was lower case.
        for( VodOptions option : VodLauncher.filterVodOptions( options ) )
            hosts.add( option.getHost() + "/" + option.getPlatform() );
        // Custom-scheme links need their app; http links and web links do not; unknown hosts never.
        assertEquals( new HashSet<String>( Arrays.asList( "streamone/ANDROID", "youtube/ANDROID", "streamtwo/WEB" ) ), new HashSet<String>( hosts ) );
        // Of all five options, the preferred list holds only the first, the installed streamone.
        assertEquals( Collections.singletonList( options.get( 0 ) ), VodLauncher.getPreferredProviderList( activity, options ) );

        // Putting a host in this preference set cuts it: after the commit, isSupportedHost rejects
        // "youtube", while a package name such as com.example.streamtwo is still accepted.
        PreferenceManager.getDefaultSharedPreferences( activity ).edit().putStringSet( "prefs_key_vod_providers_cut", Collections.singleton( "youtube" ) ).commit();
        assertTrue( !VodLauncher.isSupportedHost( "youtube" ) && VodLauncher.isSupportedHost( "com.example.streamtwo" ) );
        // getProvider looks a provider up by host name and returns null for a host it does not
        // know.
        assertEquals( "streamone", VodLauncher.getProvider( "streamone" ).getHost() );
        assertNull( VodLauncher.getProvider( "unlisted" ) );
    }

    @Test
    public void hostPickerShowsEachHostsIconAndMoreAsText()
    {
        // The second constructor argument is null; the rows come from the hosts passed to
        // updateHosts.
        OnDemandHostAdapter adapter = new OnDemandHostAdapter( activity, null );
        // The "More" entry has no link or platform and stands for the extra row.
        adapter.updateHosts( new ArrayList<VodOptions>( Arrays.asList( new VodOptions( "streamtwo", "http://watch.example", "android", null, null ),
                new VodOptions( "More", null, null, null, null ) ) ) );
        ListView list = new ListView( activity );
        ImageView icon = adapter.getView( 0, null, list ).findViewById( R.id.ondemand_video_host_icon );
        // A known host's row shows the drawable vod_streamtwo.
        assertEquals( R.drawable.vod_streamtwo, shadowOf( icon.getDrawable() ).getCreatedFromResId() );
        android.view.View more = adapter.getView( 1, null, list );
        // The More row shows its text, and its icon is gone.
        assertEquals( android.view.View.VISIBLE, more.findViewById( R.id.ondemand_video_host_text ).getVisibility() );
        assertEquals( android.view.View.GONE, more.findViewById( R.id.ondemand_video_host_icon ).getVisibility() );
    }
}
