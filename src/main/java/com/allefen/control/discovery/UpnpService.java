/*
 * Holds one service from a UPnP device description and the actions named in its SCPD. parse reads
 * the service element's type, id and SCPD URL from an XmlPullParser, and parseAction reads one
 * action's name. The caller passes each parsed action to addAction, which files it under the given
 * name in a map that getActions hands out itself, not a copy. Both parsers stop on the end tag of
 * the element they started in, leaving the parser there for the caller to continue.
 */
package com.allefen.control.discovery;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** A service of a UPnP device description: its type, id, SCPD URL and the actions its SCPD lists. */
public class UpnpService
{
    private String serviceType;
    private String serviceId;
    private String scpdUrl;
    private final Map<String, ActionInfo> actions = new HashMap<String, ActionInfo>();

    /** Reads the service element the parser is on, up to its end tag. */
    public static UpnpService parse( XmlPullParser parser ) throws XmlPullParserException, IOException
    {
        UpnpService service = new UpnpService();
        // The depth of the service's start tag. The loop ends only at an end tag of this same
        // depth, so the end tags of nested elements don't stop it.
        int depth = parser.getDepth();
        while( parser.next() != XmlPullParser.END_DOCUMENT && !( parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth ) )
        {
            if( parser.getEventType() != XmlPullParser.START_TAG )
                continue;
            // Tag names match case-insensitively and at any depth inside the service. nextText
            // leaves the parser on the child's end tag, which the loop then steps past.
            if( "serviceType".equalsIgnoreCase( parser.getName() ) )
                service.serviceType = parser.nextText();
            else if( "serviceId".equalsIgnoreCase( parser.getName() ) )
                service.serviceId = parser.nextText();
            else if( "SCPDURL".equalsIgnoreCase( parser.getName() ) )
                service.scpdUrl = parser.nextText();
        }
        return service;
    }

    /** Reads the action whose content the parser is in (just past its start tag), up to the action's end tag. */
    public static ActionInfo parseAction( XmlPullParser parser ) throws XmlPullParserException, IOException
    {
        ActionInfo action = new ActionInfo();
        // On a child's start tag the depth is one more than the action's, and on text inside the
        // action it is the action's own, so both cases give the action's depth. Example: an action
        // at depth 4 with the parser on its name tag at depth 5 gives 4.
        int depth = parser.getEventType() == XmlPullParser.START_TAG ? parser.getDepth() - 1 : parser.getDepth();
        for( int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next() )
        {
            if( event == XmlPullParser.END_TAG && parser.getDepth() == depth )
                break;
            // Only a name tag directly under the action counts, so argument names deeper in an
            // argumentList are skipped. The loop starts from the current event rather than calling
            // next(), so a name tag the parser already sits on is read.
            if( event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1 && "name".equalsIgnoreCase( parser.getName() ) )
                action.name = parser.nextText();
        }
        return action;
    }

    public void addAction( String name, ActionInfo action )
    {
        actions.put( name, action );
    }

    public Map<String, ActionInfo> getActions()
    {
        return actions;
    }

    public String getScpdUrl()
    {
        return scpdUrl;
    }

    public String getServiceId()
    {
        return serviceId;
    }

    public String getServiceType()
    {
        return serviceType;
    }

    /** An action of a service. */
    public static class ActionInfo
    {
        public String name;
    }
}
