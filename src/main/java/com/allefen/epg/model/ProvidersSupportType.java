/*
 * Ten constants, five of which name a zip-code length; only REGION and SUBREGION count as region
 * types.
 */
package com.allefen.epg.model;

/** How a country's TV providers are looked up: by zip code of some length, by region, by country, or not at all. */
public enum ProvidersSupportType
{
    ALPHA_ZIP, COUNTRY, REGION, SUBREGION, THREE_DIGIT_ZIP, FOUR_DIGIT_ZIP, FIVE_DIGIT_ZIP, SIX_DIGIT_ZIP, SEVEN_DIGIT_ZIP, NO_EPG;

    /** Whether providers are looked up by region (and subregion) rather than by zip code or country. */
    public boolean isRegionType()
    {
        // Example: SUBREGION gives true, while COUNTRY and FIVE_DIGIT_ZIP both give false.
        return this == REGION || this == SUBREGION;
    }
}
