/*
 * Keeps one DVR row checked in a list of DvrListResponse items. The caller sets the chosen
 * position with setSelectedPosition, and getView compares each row's position with it.
 * ArrayAdapter fills in the row text, and this class only sets the check mark.
 */
package com.allefen.ui.showdetail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.allefen.dvr.model.DvrListResponse;

import java.util.List;

/** A list of DVRs of which one is chosen: each row (a CheckedTextView) shows a DVR (its name), checked on the chosen one. */
public class SingleSelectionAdapter extends ArrayAdapter<DvrListResponse>
{
    /**
     * Starts at 0, so the first row shows as checked until a position is set. Setting a position
     * does not redraw the list, so the caller must refresh the list afterwards.
     */
    private int selectedPosition;

    public SingleSelectionAdapter( Context context, int rowLayout, List<DvrListResponse> items )
    {
        super( context, rowLayout, items );
    }

    public void setSelectedPosition( int position )
    {
        selectedPosition = position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        // The cast needs the row layout's root view to be a CheckedTextView. ArrayAdapter sets
        // that view's text from the item.
        CheckedTextView row = ( CheckedTextView ) super.getView( position, convertView, parent );
        // A recycled convertView keeps its old check mark, so every row is set both ways. With
        // position 2 chosen, row 2 is checked and rows 0, 1 and 3 are cleared.
        row.setChecked( position == selectedPosition );
        return row;
    }
}
