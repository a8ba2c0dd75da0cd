package com.allefen.ui.powerwall;

/** The latest current weather, kept as JSON by its PrefKeys setting. */
public class WeatherNow
{
}
