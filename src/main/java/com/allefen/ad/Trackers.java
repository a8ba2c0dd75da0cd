package com.allefen.ad;

import java.util.Arrays;
import java.util.List;

/**
 * Contains the trackers (view, click, receive).
 */
public class Trackers
{
    private final List<String> view;

    private final String click;

    private final List<String> clickList;

    private final List<String> receive;
    
    public Trackers( List<String> view, String click, List<String> clickList, List<String> receive )
    {
        this.view = view;
        this.click = click;
        this.clickList = clickList;
        this.receive = receive;
    }

    /**
     * Gets the click tracker.
     * @return the click tracker.
     */
    public List<String> getClickList()
    {
        // A non-null clickList wins even when empty. Otherwise a non-null click becomes a
        // fixed-size one-element list that rejects add and remove. If both are null, null is
        // returned.
        return clickList==null && click!=null?Arrays.asList( click ):clickList;
    }
    
    /**
     * Gets the view tracker.
     * @return the view tracker.
     */
    public List<String> getView()
    {
        return view;
    }

    /**
     * Gets the receive tracker
     * @return the receive tracker
     */
    public List<String> getReceive()
    {
        return receive;
    }
}
