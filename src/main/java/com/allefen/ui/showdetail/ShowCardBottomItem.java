/*
 * Supplies the bottom strip of a show card: a fixed view type and a layout that holds no per-item
 * data, so a recycled view is handed back unchanged.
 */
package com.allefen.ui.showdetail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allefen.ui.R;

/**
 * Show card bottom item
 *
 */
public class ShowCardBottomItem extends CardItem {
    private static final String TAG = ShowCardBottomItem.class.getName();

    @Override
    public int getViewType() {
        return 8;
    }

    @Override
    public View createView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        // return the cached view if not null
        if (convertView != null)
            return convertView;

        // Passing false leaves attaching the new view to parent to the caller.
        return inflater.inflate(R.layout.show_card_bottom, parent, false);
    }
}
