/*
 * Creates the manager on first use, which reads the reminders from storage; synchronized so that
 * concurrent first calls still create only one.
 */
package com.allefen.util.reminder;

/** Hands out the app's one ReminderManager. */
public final class ReminderManagerProvider
{
    private static ReminderManager instance;

    private ReminderManagerProvider()
    {
    }

    public static synchronized ReminderManager getInstance()
    {
        if( instance == null )
            instance = new ReminderManager();
        return instance;
    }
}
