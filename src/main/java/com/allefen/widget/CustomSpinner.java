/*
 * Adds no behavior to Spinner. It mirrors the three View constructors, and layout inflation calls
 * the two-argument one, so XML can declare it.
 */
package com.allefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/** The spinner of the setup screens (region and subregion pickers), usable from layouts. */
public class CustomSpinner extends Spinner
{
    public CustomSpinner( Context context )
    {
        super( context );
    }

    public CustomSpinner( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public CustomSpinner( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
    }
}
