package com.allefen.ui;

import android.support.v4.app.FragmentActivity;

/** The remote-control screen. */
public class ControlPadActivity extends FragmentActivity
{
}
