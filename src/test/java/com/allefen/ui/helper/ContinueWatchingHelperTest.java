/*
 * Exercises the continue-watching store through its static helpers, and each test sets the
 * application context before touching it. The save helper builds a minimal video for each id, and
 * saved reads the stored list back as ids in stored order. The file outlives each save within a
 * test, so every assertion sees the effect of all earlier saves.
 */
package com.allefen.ui.helper;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManagerTest;
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.ui.model.CWStreamingVideoProgram;
import com.allefen.util.TaskRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The continue-watching store: the newest six videos, one per program, in a private file. */
@RunWith(RobolectricTestRunner.class)
public class ContinueWatchingHelperTest
{
    private static void save( String id, String ribbonId )
    {
        CWStreamingVideoProgram video = new CWStreamingVideoProgram();
        video.setRibbonId( ribbonId );
        // Only the id, the ribbon id and the stream URL are filled; the rest of ProgramDetails
        // stays null.
        video.setProgramDetails( new ProgramDetails( id, null, id, null, "clip", null, null, null, null, null, null, "streamone://" + id, null ) );
        // The callback overrides nothing, so the outcome is checked through saved() instead.
        ContinueWatchingHelper.saveVideo( video, new TaskRunner.ResultCallback<String>()
        {
        } );
    }

    private static List<String> saved()
    {
        List<String> ids = new ArrayList<String>();
        for( CWStreamingVideoProgram video : ContinueWatchingHelper.loadSavedVideos() )
            ids.add( video.getProgramDetails().getId() );
        return ids;
    }

    @Test
    public void keepsTheSixNewestVideosOncePerProgram()
    {
        ConfigStore.set( AppKeys.CONTEXT, RuntimeEnvironment.getApplication() );
        for( int i = 1; i <= 7; i++ )
            save( "V" + i, i % 2 == 0 ? "kids" : null );
        // Seven saves against a limit of six drop V1, the oldest.
        assertEquals( Arrays.asList( "V7", "V6", "V5", "V4", "V3", "V2" ), saved() );
        save( "V4", "kids" );
        // Saving V4 again moves it to the front instead of adding a second entry, so the count
        // stays six.
        assertEquals( Arrays.asList( "V4", "V7", "V6", "V5", "V3", "V2" ), saved() );
        // There is one "kids" for each video that has it (V4, V6, V2); duplicates are kept and
        // null ribbons are left out.
        assertEquals( Arrays.asList( "kids", "kids", "kids" ), ContinueWatchingHelper.getRibbonIds() );
        // The app_ prefix matches the directory naming of Context.getDir.
        assertTrue( ContinueWatchingHelper.findVideosFile().getPath().endsWith( "app_ContinueWatchingVideos/continue_watching_videos.json" ) );

        assertTrue( ContinueWatchingHelper.deleteSavedVideos() );
        // After deletion the loader answers null, not an empty list, while the ribbon list is
        // empty.
        assertNull( ContinueWatchingHelper.loadSavedVideos() );
        assertTrue( ContinueWatchingHelper.getRibbonIds().isEmpty() );
    }

    @Test
    public void anEmptyUpdateClearsTheVideosAndAnswers()
    {
        ConfigStore.set( AppKeys.CONTEXT, RuntimeEnvironment.getApplication() );
        save( "V1", "kids" );
        // An empty update still reports success to the callback and removes the file, so
        // findVideosFile returns null.
        assertTrue( new RoomManagerTest.Result<String>().call( r -> ContinueWatchingHelper.updateSavedVideos( new ArrayList<CWStreamingVideoProgram>(), r ) ).ok() );
        assertNull( ContinueWatchingHelper.findVideosFile() );
    }

    @Test
    public void savesOverAnEmptyFile() throws Exception
    {
        ConfigStore.set( AppKeys.CONTEXT, RuntimeEnvironment.getApplication() );
        // An empty file already in place must count as holding no videos, so the save still
        // succeeds.
        assertTrue( new File( ContinueWatchingHelper.getVideosDir(), "continue_watching_videos.json" ).createNewFile() );
        save( "V1", null );
        assertEquals( Arrays.asList( "V1" ), saved() );
    }
}
