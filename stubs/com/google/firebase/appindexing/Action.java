package com.google.firebase.appindexing;

/** Stand-in for Firebase App Indexing's user action; the stand-in action log keeps nothing of it. */
public final class Action
{
}
