/*
 * Pairs a reminder key with its items and gives it key-based equality and hashing, so collections
 * treat contents with the same key as one entry whatever their items.
 */
package com.allefen.content.model;

import java.util.List;

/** A reminder key with its reminded airings. Contents are equal by key. */
public class ReminderContent
{
    /**
     * This field is mutable and feeds hashCode, so a content must not be given a new key while it
     * sits in a hash-based set or map.
     */
    private ReminderKey reminderKey;
    private List<ReminderItem> reminderItemList;

    public ReminderContent( ReminderKey reminderKey, List<ReminderItem> reminderItemList )
    {
        this.reminderKey = reminderKey;
        this.reminderItemList = reminderItemList;
    }

    public ReminderKey getReminderKey()
    {
        return reminderKey;
    }

    public void setReminderKey( ReminderKey reminderKey )
    {
        this.reminderKey = reminderKey;
    }

    public List<ReminderItem> getReminderItemList()
    {
        return reminderItemList;
    }

    public void setReminderItemList( List<ReminderItem> reminderItemList )
    {
        this.reminderItemList = reminderItemList;
    }

    @Override
    public boolean equals( Object o )
    {
        // Only the keys are compared, so two contents with different item lists are still equal.
        return o instanceof ReminderContent && ( ( ReminderContent ) o ).reminderKey.equals( reminderKey );
    }

    @Override
    public int hashCode()
    {
        return reminderKey.hashCode();
    }
}
