package com.allefen.util.model;

/** The last screen the user visited, kept as JSON by its PrefKeys setting. */
public class ScreenInfo
{
}
