/*
 * Lists the three reminder states an airing can be in.
 */
package com.allefen.content.model;

/** Whether an airing has a reminder: none, one of its own (or its show's), or only through a team it features. */
public enum ReminderType
{
    NO_REMINDER, REMINDED, REMINDER_TEAM_ONLY
}
