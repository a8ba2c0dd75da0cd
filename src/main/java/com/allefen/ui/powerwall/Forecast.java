package com.allefen.ui.powerwall;

/** The latest weather forecast, kept as JSON by its PrefKeys setting. */
public class Forecast
{
}
