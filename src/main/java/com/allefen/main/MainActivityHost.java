/*
 * Lets a screen fragment ask the activity that hosts it to show or hide its progress indicator.
 */
package com.allefen.main;

/** What a screen's fragment asks of the activity that hosts it. */
public interface MainActivityHost
{
    void showProgress( boolean show );
}
