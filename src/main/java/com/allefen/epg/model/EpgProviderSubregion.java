package com.allefen.epg.model;

/**
 * A part of a region that TV providers are looked up by; it has a region's id and name.
 */
public class EpgProviderSubregion extends EpgProviderRegion {
}
