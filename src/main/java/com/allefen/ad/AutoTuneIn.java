package com.allefen.ad;

import com.allefen.common.StringUtils;
import com.allefen.epg.model.json.UtcDateTypeAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Contains the auto-tune-in parameters.
 */
public class AutoTuneIn
{
    /**
     * Has no zone offset and no fractional seconds. It is used only when utc is false, so the
     * string is read in the device's default time zone.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private final String id;

    private final int priority;

    private final List<String> callSigns;

    private final boolean validateLineup;
    
    /**
     * start and end stay as raw strings and are parsed again on every getStartTime or getEndTime
     * call.
     */
    private final String start;
    
    private final String end;
    
    // whether start and end are parsed as UTC
    private final boolean utc;
    
    /**
     * Instantiates a new AutoTuneIn object.
     * @param id the ID.
     * @param priority the priority.
     * @param callSigns the callsigns/channels.
     * @param validateLineup true validate the channel against lineup.
     */
    public AutoTuneIn( String id, int priority, List<String> callSigns, boolean validateLineup,
    		String start, String end, boolean utc )
    {
        this.id = id;
        this.priority = priority;
        this.callSigns = callSigns;
        this.validateLineup = validateLineup;
        this.start = start;
        this.end = end;
        this.utc = utc;
    }

    /**
     * Gets the ID.
     * @return the ID.
     */
    public String getId()
    {
        return id;
    }

    /**
     * Gets the priority.
     * @return the priority.
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * Gets the callsigns/channels.
     * @return the callsigns/channels.
     */
    public List<String> getCallSigns()
    {
        return callSigns;
    }

    /**
     * Checks whether to validate the channel against lineup.
     * @return true validate the channel against lineup.
     */
    public boolean isValidateLineup()
    {
        return validateLineup;
    }
    
    public Date getStartTime()
    {
    	return parseTime( start );
    }
    
    public Date getEndTime()
    {
    	return parseTime( end );
    }
    
    /**
     * Returns null for null, empty or blank input and for text that throws ParseException, so both
     * getters can return null.
     */
    private Date parseTime( String time )
    {
    	if( !StringUtils.isBlank( time ) )
    	{
	    	try
	    	{
	    		// A new SimpleDateFormat is made per call because that class is not thread-safe to
	    		// share. It parses from the start of the text and ignores any trailing characters,
	    		// such as a zone suffix.
	    		return utc ? UtcDateTypeAdapter.parse( time ) : new SimpleDateFormat( DATE_FORMAT ).parse( time );
	    	}
	    	catch( ParseException e ){}
    	}
    	
    	return null;
    }
    
}
