/*
 * Keeps ribbons in memory as a two-level map, tab id to ribbon id to group, behind one shared
 * instance. Reads and writes synchronize on that instance; the update event is fired separately,
 * so a caller that changed a ribbon calls putRibbon and then notifyRibbonUpdated.
 */
package com.allefen.ui;

import com.allefen.content.model.ProgramGroup;
import com.allefen.util.TaskRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The ribbons the screens have loaded, per tab, in memory. Listeners hear RIBBON_UPDATED with the
 * tab id and ribbon id when a ribbon is said to have changed.
 */
public class RibbonCache extends TaskRunner.EventSource
{
    public static final int RIBBON_UPDATED = 1;
    private static final RibbonCache instance = new RibbonCache();
    /**
     * An inner map is made on the first put for its tab and is never removed.
     */
    private final Map<String, Map<String, ProgramGroup>> ribbons = new HashMap<String, Map<String, ProgramGroup>>();

    public static RibbonCache getInstance()
    {
        return instance;
    }

    public synchronized ProgramGroup getRibbon( String tabId, String ribbonId )
    {
        Map<String, ProgramGroup> tab = ribbons.get( tabId );
        // Null for an unknown tab and for an unknown ribbon alike.
        return tab == null ? null : tab.get( ribbonId );
    }

    /** Keeps the ribbon under the tab, by its id; an existing one is replaced only when replace is true. */
    public synchronized void putRibbon( String tabId, ProgramGroup group, boolean replace )
    {
        Map<String, ProgramGroup> tab = ribbons.get( tabId );
        if( tab == null )
            ribbons.put( tabId, tab = new HashMap<String, ProgramGroup>() );
        // With replace false the first group under an id stays: putting two groups with the same
        // id keeps the first.
        if( replace || !tab.containsKey( group.getId() ) )
            tab.put( group.getId(), group );
    }

    public void notifyRibbonUpdated( String tabId, String ribbonId )
    {
        // Not synchronized, so listeners run without holding the cache's lock.
        fireEvent( RIBBON_UPDATED, this, tabId, ribbonId );
    }
}
