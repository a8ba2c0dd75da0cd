package com.allefen.main;

/** The main screen on tablets. */
public class TabletActivity extends BaseActivity
{
}
