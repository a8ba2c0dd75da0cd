/*
 * Parses country configuration JSON with a plain Gson into Country, then checks the values derived
 * from it: region group, providers support type, language list, URL override and the country code
 * enum. The first test reads three built-in configurations. The second feeds small hand-written
 * JSON to show defaults and mappings. The third shows that an unknown code fails only when it is
 * turned into the enum.
 */
package com.allefen.util;

import com.allefen.common.CountryRegion;
import com.allefen.config.ScreenConfig;
import com.allefen.epg.model.ProvidersSupportType;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CountryTest
{
    private static Country parse( String json )
    {
        // A new Gson with no adapters each time, so Country is filled from its fields alone.
        return new Gson().fromJson( json, Country.class );
    }

    @Test
    public void builtInConfigs()
    {
        Country us = parse( ScreenConfig.countryConfigUsa );
        assertEquals( CountryRegion.US, us.getCountryCodeEnum() );
        assertEquals( ProvidersSupportType.FIVE_DIGIT_ZIP, us.getProvidersSupportType() );
        assertEquals( "usa", us.getRegionGroup() );
        assertEquals( "en", us.getNormalizedLanguages() );
        assertNull( us.getUrlOverride() );

        Country china = parse( ScreenConfig.countryConfigChina );
        assertEquals( ProvidersSupportType.REGION, china.getProvidersSupportType() );
        assertEquals( "asia", china.getRegionGroup() );
        assertEquals( "tvguide-cn.example", china.getUrlOverride() );

        assertEquals( ProvidersSupportType.SUBREGION, parse( ScreenConfig.countryConfigIndia ).getProvidersSupportType() );
    }

    @Test
    public void regionGroupsAndSupportTypes()
    {
        // Region groups follow the country code: MX gives bramex, AR latin, DE europe, and ZA
        // falls back to usa.
        assertEquals( "bramex", parse( "{\"countryCode\":\"MX\"}" ).getRegionGroup() );
        assertEquals( "latin", parse( "{\"countryCode\":\"AR\"}" ).getRegionGroup() );
        assertEquals( "europe", parse( "{\"countryCode\":\"DE\"}" ).getRegionGroup() );
        assertEquals( "usa", parse( "{\"countryCode\":\"ZA\"}" ).getRegionGroup() );
        // With no code in the JSON, the getter falls back to "US".
        assertEquals( "US", parse( "{}" ).getCountryCodeOrDefault() );
        // The JSON words do not match the enum names: "none" gives COUNTRY and "zip" gives NO_EPG.
        assertEquals( ProvidersSupportType.COUNTRY, parse( "{\"providers_support_type\":\"none\"}" ).getProvidersSupportType() );
        assertEquals( ProvidersSupportType.NO_EPG, parse( "{\"providers_support_type\":\"zip\"}" ).getProvidersSupportType() );
        // Languages are lower-cased and led by "en", so "FR,De" becomes "en,fr,de".
        assertEquals( "en,fr,de", parse( "{\"languages\":\"FR,De\"}" ).getNormalizedLanguages() );
    }

    @Test( expected = IllegalArgumentException.class )
    public void unknownCodeThrows()
    {
        // Parsing succeeds; only the enum conversion rejects lower-case "us", with
        // IllegalArgumentException.
        parse( "{\"countryCode\":\"us\"}" ).getCountryCodeEnum();
    }
}
