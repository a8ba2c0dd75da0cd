package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Firebase App Indexing's user-action log: ending an action completes at once. */
public final class FirebaseUserActions
{
    private static final FirebaseUserActions instance = new FirebaseUserActions();

    private FirebaseUserActions()
    {
    }

    public static FirebaseUserActions getInstance()
    {
        return instance;
    }

    public Task<Void> end( Action action )
    {
        // The action is dropped here; the real call records it.
        return Tasks.forResult( null );
    }
}
