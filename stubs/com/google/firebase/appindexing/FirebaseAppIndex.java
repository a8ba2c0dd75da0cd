package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase App Indexing's on-device index (the phone's search index), which this
 * machine does not have: the entries are kept in memory by URL, and each call answers with a
 * completed task.
 */
public final class FirebaseAppIndex
{
    private static final FirebaseAppIndex instance = new FirebaseAppIndex();
    private final Map<String, Indexable> index = new LinkedHashMap<String, Indexable>();

    private FirebaseAppIndex()
    {
    }

    public static FirebaseAppIndex getInstance()
    {
        return instance;
    }

    /** Adds or replaces the entries, by URL. */
    public synchronized Task<Void> update( Indexable... indexables )
    {
        for( Indexable indexable : indexables )
            index.put( indexable.getUrl(), indexable );
        return Tasks.forResult( null );
    }

    public synchronized Task<Void> remove( String... urls )
    {
        for( String url : urls )
            index.remove( url );
        return Tasks.forResult( null );
    }

    /** The entries in the index. */
    public synchronized List<Indexable> getIndexed()
    {
        // The real index has no such read; this gives a copy that later updates or removals leave
        // unchanged.
        return new ArrayList<Indexable>( index.values() );
    }
}
