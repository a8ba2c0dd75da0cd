package com.allefen.util;

import java.util.ArrayList;
import java.util.List;

/** The ids of what the user has watched in this session. */
public final class ViewingTracker
{
    private static final List<String> viewedIds = new ArrayList<String>();

    private ViewingTracker()
    {
    }

    public static List<String> getViewedIds()
    {
        return viewedIds;
    }
}
