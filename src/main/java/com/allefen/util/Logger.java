package com.allefen.util;

/** The control layer's name for the app's log. */
public class Logger extends Logger2
{
}
