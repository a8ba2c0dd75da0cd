/*
 * Drives a TV device, built from a small hand-made codeset table, through its IR send paths. Each
 * case checks up to three results: the frame strings recorded by MainActivity.sent(), the event
 * ids the device's listener receives, and the reports drained from the KinesisTracker singleton.
 * setUp installs a Learner as the static IrControl.fruitControl, so a test that clears it or
 * starts a learn changes what its later sends do.
 */
package com.allefen.control.device;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.DeviceBase;
import com.allefen.control.Learner;
import com.allefen.data.source.ThirdPartyDataSource;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.insights.kinesis.KinesisTracker;
import com.allefen.ir.model.IrCodeset;
import com.allefen.ir.model.UesData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import peer.ir.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IrControlTest
{
    /**
     * Event ids in the order the listener saw them; each send here adds 30 first, then 31 on
     * success or 25 on failure.
     */
    private final List<Integer> events = new ArrayList<Integer>();
    private DeviceBase tv;
    /**
     * Count of frames recorded before this test, since MainActivity.sent() keeps growing across
     * tests.
     */
    private int sentBefore;

    /**
     * Builds a codeset under id "7", the id loadCodesets receives below, with a 38000 frequency
     * and the given main and toggle frame texts.
     */
    static IrCodeset code( String name, String type, String main, String toggle1, String toggle2 )
    {
        return new IrCodeset( "7", name, 0, name, 1, new UesData( 1, type, "38000", 0, main, "", toggle1, toggle2, "", "", "" ), 0, false, null, 0 );
    }

    @Before
    public void setUp()
    {
        ConfigStore.set( AppKeys.CONTEXT, RuntimeEnvironment.getApplication() );
        IrControl.fruitControl = Learner.createFromData( new ThirdPartyDataSource( "f1", "Vendor", "1" ) );
        Map<String, IrCodeset> codes = new HashMap<String, IrCodeset>();
        for( String digit : new String[] { "1", "2", "Enter", "T_Mode", "A_B_C_D", "PowerOff" } )
            codes.put( digit, code( digit, "Full_Repeat", "10 " + digit.length(), "", "" ) );
        codes.put( "Delay", code( "Delay", "Full_Repeat", "", "", "" ) );
        // Power has no main frame, only two toggle frames for the device to alternate between.
        codes.put( "Power", code( "Power", "Toggle", "", "5 6", "7 8" ) );
        tv = DeviceBase.createDevice( 0, 1, "Living TV", false, null, -1, null, null, null );
        tv.loadCodesets( 7, codes );
        tv.addListener( ( eventId, sender, args ) -> events.add( eventId ) );
        sentBefore = MainActivity.sent().size();
    }

    /**
     * Returns a live view of this test's frames only, each recorded as "1:38000," followed by the
     * frame with its space turned into a comma.
     */
    private List<String> sent()
    {
        List<String> all = MainActivity.sent();
        return all.subList( sentBefore, all.size() );
    }

    @Test
    public void digitsGoOutOneByOneAndNamedCodesWhole()
    {
        // "12" has no code of its own, so each digit goes out separately; both give "10,1" because
        // each key name is one character long.
        assertTrue( tv.sendCommand( "12" ) );
        assertTrue( tv.sendCommand( "A_B_C_D" ) );
        assertTrue( tv.sendCommandRepeat( "T_Mode", 204 ) );
        assertEquals( Arrays.asList( "1:38000,10,1", "1:38000,10,1", "1:38000,10,7", "1:38000,10,6" ), sent() );
        // Three successful commands give one 30, 31 pair each; the digit string counts as one
        // command.
        assertEquals( Arrays.asList( 30, 31, 30, 31, 30, 31 ), events );
        // The category passed to sendCommandRepeat stays on the device afterwards.
        assertEquals( 204, tv.getCategory() );
    }

    @Test
    public void toggleCodesAlternateTheirFrames()
    {
        tv.sendCommand( "Power" );
        tv.sendCommand( "Power" );
        tv.sendCommand( "Power" );
        // The third press returns to the first toggle frame, so the toggle cycles with period two.
        assertEquals( Arrays.asList( "1:38000,5,6", "1:38000,7,8", "1:38000,5,6" ), sent() );
    }

    @Test
    public void unknownCommandOrNoBlasterFailsWithEvent25()
    {
        // Empties earlier reports so that the indexes below point at this test's two failures.
        KinesisTracker.getInstance().drain();
        assertFalse( tv.sendCommand( "Mute" ) );
        IrControl.fruitControl = null;
        assertFalse( tv.sendCommand( "PowerOff" ) );
        assertEquals( Arrays.asList( 30, 25, 30, 25 ), events );
        assertTrue( sent().isEmpty() );
        List<InsightsEvent> reports = KinesisTracker.getInstance().drain();
        // The report for the unknown command carries eventId 502; the second names the missing
        // blaster in its command text.
        assertEquals( 502, reports.get( 0 ).getValues().get( "eventId" ) );
        assertTrue( ( ( String ) reports.get( 1 ).getValues().get( "command" ) ).contains( "fruit is null" ) );
    }

    @Test
    public void aSendDuringALearnFails()
    {
        // No key is pressed on the physical remote: the learn runs until cancelled.
        MainActivity.handCode( 0, null );
        assertTrue( IrControl.fruitControl.learnCommand( 4 ) );
        // A send while a learn is open fails with 30 then 25; after cancelLearning the same send
        // goes out.
        assertFalse( tv.sendCommand( "1" ) );
        assertEquals( Arrays.asList( 30, 25 ), events );
        assertTrue( IrControl.fruitControl.cancelLearning() );
        assertTrue( tv.sendCommand( "1" ) );
        assertEquals( Arrays.asList( "1:38000,10,1" ), sent() );
    }

    @Test
    public void liveUriTunesTheChannelThenEnterAfterTheCustomDelay()
    {
        long start = System.nanoTime();
        assertTrue( tv.sendCommandUri( URI.create( "live://channel/12?delayms=100" ) ) );
        // The channel goes out digit by digit, then Enter with its "10 5" frame.
        assertEquals( Arrays.asList( "1:38000,10,1", "1:38000,10,1", "1:38000,10,5" ), sent() );
        // The check demands at least 200 ms, twice the delayms value in the URI.
        assertTrue( System.nanoTime() - start >= 200000000L );
        // The custom delay holds for that send alone: the stored Delay code is kept.
        assertEquals( null, tv.getData().getCodeset( "Delay" ).getIrCode() );
        // Only the live scheme is handled; the same path under http is refused.
        assertFalse( tv.sendCommandUri( URI.create( "http://channel/12" ) ) );
    }
}
