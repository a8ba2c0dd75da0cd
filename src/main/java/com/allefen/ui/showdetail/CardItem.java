/*
 * Subclasses report a view type and build a view from the inflater, given either an old view to
 * reuse or null, and the parent.
 */
package com.allefen.ui.showdetail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** One card of the show card's list: its view type and how it makes (or reuses) its view. */
public abstract class CardItem
{
    public abstract int getViewType();

    public abstract View createView( LayoutInflater inflater, View convertView, ViewGroup parent );
}
