/*
 * Checks how UesData joins its space-separated frame strings into one comma-separated IR sequence,
 * and that Gson fills it from the wire field names.
 */
package com.allefen.ir.model;

import com.google.gson.Gson;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UesDataTest
{
    private static UesData code( String type, int repeat, String main, String repeatFrame, String toggle1 )
    {
        // Frequency is fixed at 38000 and the remaining frames are empty, so each case varies only
        // the type, repeat count and first three frames.
        return new UesData( 1, type, "38000", repeat, main, repeatFrame, toggle1, "", "", "", "" );
    }

    @Test
    public void framesRepeatTheRepeatFrameOrTheBaseFrame()
    {
        // With repeat frame 5 and count 2 the result is 10,20,5,5. Without a repeat frame the next
        // case gives 10,20,10,20, and count 0 leaves only the main frame.
        assertEquals( "10,20,5,5", code( "Full_Repeat", 2, "10 20", "5", "" ).getIrFrames() );
        assertEquals( "10,20,10,20", code( "Full_Repeat", 2, "10 20", "", "" ).getIrFrames() );
        assertEquals( "10,20", code( "Full_Repeat", 0, "10 20", "5", "" ).getIrFrames() );
    }

    @Test
    public void toggleCodesStartFromTheFirstToggleFrame()
    {
        // For the lower-case toggle type the first toggle frame replaces the main frame entirely.
        assertEquals( "7,8,9", code( "toggle", 0, "10 20", "", "7 8 9" ).getIrFrames() );
    }

    @Test
    public void readsTheWireNames()
    {
        UesData data = new Gson().fromJson( "{\"UES\":3,\"type\":\"Toggle\",\"frequency\":\"36000\",\"repeatcount\":1,"
                + "\"mainframe\":\"1 2\",\"repeatframe\":\"3\",\"toggleframe1\":\"4 5\"}", UesData.class );
        assertEquals( "36000", data.getFrequency() );
        // With type Toggle and repeatcount 1, the toggle frame 4,5 comes first and the repeat
        // frame 3 follows once.
        assertEquals( "4,5,3", data.getIrFrames() );
    }
}
