/*
 * Checks the date helpers: relative day labels, time ranges, parsing and formatting of date-time
 * strings, and turning 12-hour time labels into the default locale's form. Tests that change the
 * default Locale put it back in finally, because the default is process-wide and other tests read
 * it. The last test shows that formatting a time range first still leaves localizeTimes following
 * the new locale.
 */
package com.allefen.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DateUtils2Test
{
    /**
     * One hour in milliseconds, used as the range length and as the offset for the old case.
     */
    private static final long HOUR = 3600000L;

    @Test
    public void relativeDayLabels()
    {
        long now = System.currentTimeMillis();
        // Thirty hours back is always before today, and such a time is labelled OLD_TIME, not a
        // day name.
        assertEquals( "OLD_TIME", DateUtils2.relativeDayAndTime( new Date( now - 30 * HOUR ) )[0] );
        assertEquals( "Today", DateUtils2.relativeDayAndTime( new Date( now ) )[0] );
        // A null date gives an empty label and a null time instead of throwing.
        assertArrayEquals( new String[]{ "", null }, DateUtils2.relativeDayAndTime( null ) );
        // Index 1 is "Tomorrow", and there are seven labels.
        String[] week = DateUtils2.getWeekLabels();
        assertEquals( "Tomorrow", week[1] );
        assertEquals( 7, week.length );
    }

    @Test
    public void timeRanges()
    {
        // With the 24-hour flag the pattern argument is not used, and start and end are joined by
        // an em dash: 21:30 plus one hour gives 21:30—22:30.
        assertEquals( "21:30\u201422:30", DateUtils2.formatTimeRange( "2024-03-05 21:30:00", HOUR, true, "h:mm a" ) );
        // A zero length gives the start time alone.
        assertEquals( "21:30", DateUtils2.formatTimeRange( "2024-03-05 21:30:00", 0, true, "h:mm a" ) );
        // In 12-hour mode the pattern is used and the two times are joined by an en dash.
        assertEquals( "9:30 PM\u201310:30 PM", DateUtils2.formatTimeRange( "2024-03-05 21:30:00", HOUR, false, "h:mm a" ) );
        // unparsable: the HH:mm slice comes back
        assertEquals( "21:30", DateUtils2.formatTimeRange( "2024/03/05 21:30:00", HOUR, true, "h:mm a" ) );
    }

    @Test
    public void wireDates()
    {
        Date date = DateUtils2.parseDateTime( "2024-03-05 21:30:00" );
        // A parsed string formats back to the same text, so parse and format use one pattern.
        assertEquals( "2024-03-05 21:30:00", DateUtils2.formatDateTime( date.getTime() ) );
        // Unparsable input gives null rather than an exception.
        assertNull( DateUtils2.parseDateTime( "not a date" ) );
        TimeZone.setDefault( TimeZone.getTimeZone( "UTC" ) );
        // Both overloads are formatted in the same default zone, set to UTC on the line before.
        assertEquals( DateUtils2.formatIsoDate( date.getTime() ), DateUtils2.formatIsoDate( date ) );
    }

    @Test
    public void localisedTimeLabels()
    {
        String[] us = { "07:30 PM", "12:00 AM" };
        Locale saved = Locale.getDefault();
        try
        {
            Locale.setDefault( Locale.US );
            // Under the US locale the labels are already in local form and come back unchanged.
            assertArrayEquals( us, DateUtils2.localizeTimes( "HH:mm", us ) );
            Locale.setDefault( Locale.GERMANY );
            // Under the German locale they are reparsed and given in 24-hour form: 07:30 PM
            // becomes 19:30 and 12:00 AM becomes 00:00.
            assertArrayEquals( new String[]{ "19:30", "00:00" }, DateUtils2.localizeTimes( "HH:mm", us ) );
        }
        finally
        {
            Locale.setDefault( saved );
        }
    }

    @Test
    public void timeLabelsAreLocalisedAfterATimeRangeWasFormatted()
    {
        Locale saved = Locale.getDefault();
        try
        {
            Locale.setDefault( Locale.GERMANY );
            DateUtils2.formatTimeRange( "2024-03-05 21:30:00", HOUR, false, "h:mm a" );
            // A range formatted with a 12-hour pattern just before does not stop 07:30 PM being
            // given as 19:30.
            assertArrayEquals( new String[]{ "19:30" }, DateUtils2.localizeTimes( "HH:mm", new String[]{ "07:30 PM" } ) );
        }
        finally
        {
            Locale.setDefault( saved );
        }
    }
}
