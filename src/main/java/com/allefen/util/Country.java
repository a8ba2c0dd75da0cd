/*
 * Holds one country's settings, read by Gson from the country list config and passed between
 * Android components as a Parcelable. Raw string fields become typed values when read: the
 * language list is normalized so English comes first, the country code defaults to US and maps to
 * a CountryRegion enum, the provider support string maps to a ProvidersSupportType, and the enum's
 * region maps to a group name. getRegionGroup builds on getCountryCodeEnum, which builds on
 * getCountryCodeOrDefault. Parceling writes and reads the seven fields in one fixed order.
 */
package com.allefen.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.allefen.common.CountryRegion;
import com.allefen.epg.model.ProvidersSupportType;

import java.util.Arrays;
import java.util.List;

/**
 * GSON POJO bean class for country list config
 */
public class Country implements Parcelable {
    /**
     * Gson matches JSON keys through these SerializedName values, so renaming a Java field leaves
     * parsing unchanged, but editing an annotation string changes which key is read.
     */
    @SerializedName("languages")
    private String languages;

    @SerializedName("countryName")
    private String countryName;

    @SerializedName("countryCode")
    private String countryCode;

    @SerializedName("providers_support_type")
    private String providersSupportType;

    @SerializedName("endpoint")
    private String endpoint;

    /**
     * Together with endpoint, this field has no getter in this class; here it is only parceled and
     * printed by toString.
     */
    @SerializedName("ovdAvailable")
    private String ovdAvailable;

    /**
     * representation of the url override that is to be used.
     */
    @SerializedName("urloverride")
    private String urlOverride;

    /**
     * No-arg constructor for Gson; every field stays null until JSON supplies it.
     */
    public Country() {}

    /**
     *
     * returns a list of all {@link CountryRegion} that are accepted by product
     */
    public static final List<CountryRegion> getSupportedCountries(){
        // Arrays.asList builds a new fixed-size list on each call, so add or remove throws
        // UnsupportedOperationException; callers can use it for lookups such as contains.
        return Arrays.asList(CountryRegion.DZ, CountryRegion.RO, CountryRegion.ZW, CountryRegion.YE, CountryRegion.MM, CountryRegion.NG,
                CountryRegion.NP, CountryRegion.TD, CountryRegion.VN, CountryRegion.KE, CountryRegion.PK, CountryRegion.BD, CountryRegion.IL,
                CountryRegion.TN, CountryRegion.AF, CountryRegion.MO, CountryRegion.PY, CountryRegion.KP, CountryRegion.RS, CountryRegion.SK,
                CountryRegion.LK, CountryRegion.MV, CountryRegion.LA, CountryRegion.KH, CountryRegion.ZA, CountryRegion.MU, CountryRegion.BT,
                CountryRegion.IR, CountryRegion.MN, CountryRegion.CI, CountryRegion.BJ, CountryRegion.BW, CountryRegion.CM, CountryRegion.BF,
                CountryRegion.BI, CountryRegion.ET, CountryRegion.GH, CountryRegion.GA, CountryRegion.ML, CountryRegion.MA, CountryRegion.SC,
                CountryRegion.TZ, CountryRegion.ZM, CountryRegion.UG, CountryRegion.TG, CountryRegion.SD, CountryRegion.SS, CountryRegion.FJ,
                CountryRegion.GU, CountryRegion.PR, CountryRegion.VI, CountryRegion.AM, CountryRegion.AZ, CountryRegion.BY, CountryRegion.EE,
                CountryRegion.GE, CountryRegion.KG, CountryRegion.KZ, CountryRegion.LT, CountryRegion.LV, CountryRegion.MD, CountryRegion.TJ,
                CountryRegion.TM, CountryRegion.UA, CountryRegion.UZ, CountryRegion.HR, CountryRegion.CY, CountryRegion.GR, CountryRegion.HU,
                CountryRegion.NZ, CountryRegion.UY, CountryRegion.BG, CountryRegion.BN, CountryRegion.CZ, CountryRegion.AL, CountryRegion.AO,
                CountryRegion.AQ, CountryRegion.AS, CountryRegion.AX, CountryRegion.BA, CountryRegion.BL, CountryRegion.BM, CountryRegion.BQ,
                CountryRegion.BV, CountryRegion.BZ, CountryRegion.CC, CountryRegion.CD, CountryRegion.CF, CountryRegion.CG, CountryRegion.CK,
                CountryRegion.CV, CountryRegion.CX, CountryRegion.DJ, CountryRegion.DM, CountryRegion.EH, CountryRegion.ER, CountryRegion.FK,
                CountryRegion.FM, CountryRegion.GF, CountryRegion.GL, CountryRegion.GM, CountryRegion.GN, CountryRegion.GP, CountryRegion.GQ,
                CountryRegion.GS, CountryRegion.GW, CountryRegion.HM, CountryRegion.HT, CountryRegion.IO, CountryRegion.KI, CountryRegion.KM,
                CountryRegion.KY, CountryRegion.LR, CountryRegion.LS, CountryRegion.ME, CountryRegion.MG, CountryRegion.MH, CountryRegion.MK,
                CountryRegion.MP, CountryRegion.MQ, CountryRegion.MR, CountryRegion.MW, CountryRegion.MZ, CountryRegion.NA, CountryRegion.NC,
                CountryRegion.NE, CountryRegion.NF, CountryRegion.NR, CountryRegion.NU, CountryRegion.PF, CountryRegion.PG, CountryRegion.PM,
                CountryRegion.PN, CountryRegion.PS, CountryRegion.PW, CountryRegion.RE, CountryRegion.RW, CountryRegion.SB, CountryRegion.SH,
                CountryRegion.SI, CountryRegion.SJ, CountryRegion.SL, CountryRegion.SM, CountryRegion.SN, CountryRegion.SO, CountryRegion.SR,
                CountryRegion.ST, CountryRegion.SX, CountryRegion.SZ, CountryRegion.TF, CountryRegion.TK, CountryRegion.TL, CountryRegion.TO,
                CountryRegion.TV, CountryRegion.UM, CountryRegion.VA, CountryRegion.VG, CountryRegion.VU, CountryRegion.WF, CountryRegion.WS,
                CountryRegion.XK, CountryRegion.YT, CountryRegion.AE, CountryRegion.BH, CountryRegion.EG, CountryRegion.IQ, CountryRegion.JO,
                CountryRegion.KW, CountryRegion.LB, CountryRegion.LY, CountryRegion.OM, CountryRegion.QA, CountryRegion.SA, CountryRegion.SY,
                CountryRegion.XX);
    }


    /**
     * Get the comma separated language list with "en" being first followed by all the other languages as provided by responseBody.
     *
     * @return String
     */
    public String getNormalizedLanguages() {
        // TextUtils.isEmpty covers both null and "", so a missing list is returned as null. The
        // normalized value is written back to the field, so later calls return the same string.
        // Example: "FR,DE" becomes "en,fr,de", while "DE,EN" becomes "de,en" and gets no prefix.
        if (!TextUtils.isEmpty(languages)) {
            languages = languages.toLowerCase();
            if (!languages.contains("en")) {
                languages = "en," + languages;
            }
        }

        return languages;
    }

    /**
     * Returns the Country Name
     *
     * @return String
     */
    public String getCountryName() {
        return countryName;
    }

    /**
     *
     * @return either the String representation of the {@link CountryRegion} from {@link #countryCode} or {@link CountryRegion#US}
     */
    public String getCountryCodeOrDefault(){
        // A null or empty code gives "US"; any other value is returned exactly as stored, without
        // changing its case.
        return TextUtils.isEmpty(countryCode) ? CountryRegion.US.toString() : countryCode;
    }

    /**
     * Dangerous: will throw an exception if {@link #countryCode} is not recognized
     *
     * @return the {@link CountryRegion} enum that corresponds to {@link #countryCode}
     */
    public CountryRegion getCountryCodeEnum() {
        // Enum valueOf needs an exact, case-sensitive constant name, so a stored code such as "us"
        // or one unknown to CountryRegion throws IllegalArgumentException.
        return CountryRegion.valueOf(getCountryCodeOrDefault());
    }

    /**
     * Returns {@link ProvidersSupportType} for the region provided.
     *
     * @return  {@link ProvidersSupportType}
     */
    public ProvidersSupportType getProvidersSupportType() {
        // The string literal is the receiver of each comparison, so a null field falls through to
        // NO_EPG instead of throwing. Matching ignores case, "none" maps to COUNTRY just like
        // "country", and an unlisted value such as "zip" gives NO_EPG.
        return "alphazip".equalsIgnoreCase(providersSupportType) ? ProvidersSupportType.ALPHA_ZIP
                : "country".equalsIgnoreCase(providersSupportType) || "none".equalsIgnoreCase(providersSupportType) ? ProvidersSupportType.COUNTRY
                : "region".equalsIgnoreCase(providersSupportType) ? ProvidersSupportType.REGION
                : "subregion".equalsIgnoreCase(providersSupportType) ? ProvidersSupportType.SUBREGION
                : "3digitzip".equalsIgnoreCase(providersSupportType) ? ProvidersSupportType.THREE_DIGIT_ZIP
                : "4digitzip".equalsIgnoreCase(providersSupportType) ? ProvidersSupportType.FOUR_DIGIT_ZIP
                : "5digitzip".equalsIgnoreCase(providersSupportType) ? ProvidersSupportType.FIVE_DIGIT_ZIP
                : "6digitzip".equalsIgnoreCase(providersSupportType) ? ProvidersSupportType.SIX_DIGIT_ZIP
                : "7digitzip".equalsIgnoreCase(providersSupportType) ? ProvidersSupportType.SEVEN_DIGIT_ZIP
                : ProvidersSupportType.NO_EPG;
    }

    /**
     * Return the region group where the country belongs to.
     *
     * @return the region group where the country belongs to.
     */
    public String getRegionGroup() {
        String groupName;
        // Because it goes through getCountryCodeEnum, this throws for an unrecognized country
        // code. Any region without a case here falls to the default and gets "usa", the same as
        // USCA.
        switch (getCountryCodeEnum().getRegion()) {
            case BRMX:
                groupName = "bramex";
                break;
            case LA:
                groupName = "latin";
                break;
            case ASIA:
                groupName = "asia";
                break;
            case CHINA:
                groupName = "asia"; // place China into the Asia group
                break;
            case EU:
                groupName = "europe";
                break;
            case USCA:
                groupName = "usa";
                break;
            default:
                groupName = "usa";
                break;
        }

        return groupName;
    }

    /**
     * @return a string representation of the url override that is to be used, or null if one is not set.
     */
    public String getUrlOverride() {
        return urlOverride;
    }

    /**
     * Applies the same lowercase and "en," prefix rule as getNormalizedLanguages, but at write
     * time; a null or empty argument leaves the current value unchanged.
     */
    public void setLanguages(String languages) {
        if (!TextUtils.isEmpty(languages)) {
            this.languages = languages.toLowerCase();
            if (!this.languages.contains("en")) {
                this.languages = "en," + this.languages;
            }
        }
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor field for field, or
        // values land in the wrong fields.
        dest.writeString(languages);
        dest.writeString(countryName);
        dest.writeString(countryCode);
        dest.writeString(providersSupportType);
        dest.writeString(endpoint);
        dest.writeString(ovdAvailable);
        dest.writeString(urlOverride);
    }

    /**
     * Android looks up a public static field named CREATOR to rebuild Country objects from a
     * Parcel.
     */
    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel source) {
            return createCountry(source);
        }

        @Override
        public Country[] newArray(int size) {
            return createCountryArray(size);
        }

        private Country createCountry(Parcel source) {
            return new Country(source);
        }

        private Country[] createCountryArray(int size) {
            // The new array's slots start as null; the framework fills them.
            return new Country[size];
        }
    };

    /**
     * Constructor for when building {@link Country} from a {@link Parcel}
     * @param source
     */
    public Country(Parcel source) {
        // Reads the strings in exactly the order writeToParcel writes them; writeString and
        // readString carry null through, so null fields stay null.
        languages = source.readString();
        countryName = source.readString();
        countryCode = source.readString();
        providersSupportType = source.readString();
        endpoint = source.readString();
        ovdAvailable = source.readString();
        urlOverride = source.readString();
    }
    
    @Override
    public String toString(){
    	// Prints the override under the key "urloverride", the same spelling as its JSON key.
    	return "Country{" +
                "languages='" + languages + '\'' +
                ", countryName='" + countryName + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", providersSupportType='" + providersSupportType + '\'' +
                ", endpoint='" + endpoint + '\'' +
                ", ovdAvailable='" + ovdAvailable + '\'' +
                ", urloverride='" + urlOverride + '\'' +
                '}';
    }
}
