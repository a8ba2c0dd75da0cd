/*
 * Maps each two-letter country code the app handles to one of seven regions, so a country setting
 * can be turned into a regional service group. Each constant passes its region to the constructor,
 * which stores it in a final field that getRegion returns. Nothing else is computed: the
 * constant's name is its identity, its text form and what valueOf looks up. AppKeys.COUNTRY stores
 * one of these constants as a persisted setting.
 */
package com.allefen.common;

/**
 * ISO 3166 country codes that the app and its services use; {@link #toString()} is the code.
 * Each country belongs to a region, which picks the service group for its TV guide.
 */
public enum CountryRegion
{
    /**
     * Lookups by code are exact: valueOf("US") finds US, while valueOf("us") or an unlisted code
     * throws IllegalArgumentException, so callers must upper-case and handle unknown codes
     * themselves. Constants are grouped eight to a line in alphabetical order. Renaming one
     * changes the stored setting text, and reordering changes ordinal() and values() order. For
     * example, BR and MX share BRMX, US and CA share USCA, and CN alone is CHINA.
     */
    AD(Region.EU), AE(Region.ASIA), AF(Region.ASIA), AG(Region.LA), AI(Region.LA), AL(Region.EU), AM(Region.ASIA), AO(Region.OTHER),
    AQ(Region.OTHER), AR(Region.LA), AS(Region.OTHER), AT(Region.EU), AU(Region.OTHER), AW(Region.LA), AX(Region.EU), AZ(Region.ASIA),
    BA(Region.EU), BB(Region.LA), BD(Region.ASIA), BE(Region.EU), BF(Region.OTHER), BG(Region.EU), BH(Region.ASIA), BI(Region.OTHER),
    BJ(Region.OTHER), BL(Region.LA), BM(Region.OTHER), BN(Region.ASIA), BO(Region.LA), BQ(Region.LA), BR(Region.BRMX), BS(Region.LA),
    BT(Region.ASIA), BV(Region.OTHER), BW(Region.OTHER), BY(Region.EU), BZ(Region.LA), CA(Region.USCA), CC(Region.ASIA), CD(Region.OTHER),
    CF(Region.OTHER), CG(Region.OTHER), CH(Region.EU), CI(Region.OTHER), CK(Region.OTHER), CL(Region.LA), CM(Region.OTHER), CN(Region.CHINA),
    CO(Region.LA), CR(Region.LA), CU(Region.LA), CV(Region.OTHER), CW(Region.LA), CX(Region.ASIA), CY(Region.EU), CZ(Region.EU),
    DE(Region.EU), DJ(Region.OTHER), DK(Region.EU), DM(Region.LA), DO(Region.LA), DZ(Region.OTHER), EC(Region.LA), EE(Region.EU),
    EG(Region.OTHER), EH(Region.OTHER), ER(Region.OTHER), ES(Region.EU), ET(Region.OTHER), FI(Region.EU), FJ(Region.OTHER), FK(Region.LA),
    FM(Region.OTHER), FO(Region.EU), FR(Region.EU), GA(Region.OTHER), GB(Region.EU), GD(Region.LA), GE(Region.ASIA), GF(Region.LA),
    GG(Region.EU), GH(Region.OTHER), GI(Region.EU), GL(Region.OTHER), GM(Region.OTHER), GN(Region.OTHER), GP(Region.LA), GQ(Region.OTHER),
    GR(Region.EU), GS(Region.LA), GT(Region.LA), GU(Region.OTHER), GW(Region.OTHER), GY(Region.LA), HK(Region.ASIA), HM(Region.OTHER),
    HN(Region.LA), HR(Region.EU), HT(Region.LA), HU(Region.EU), ID(Region.ASIA), IE(Region.EU), IL(Region.ASIA), IM(Region.EU),
    IN(Region.ASIA), IO(Region.ASIA), IQ(Region.ASIA), IR(Region.ASIA), IS(Region.EU), IT(Region.EU), JE(Region.EU), JM(Region.LA),
    JO(Region.ASIA), JP(Region.ASIA), KE(Region.OTHER), KG(Region.ASIA), KH(Region.ASIA), KI(Region.OTHER), KM(Region.OTHER), KN(Region.LA),
    KP(Region.ASIA), KR(Region.ASIA), KW(Region.ASIA), KY(Region.LA), KZ(Region.ASIA), LA(Region.ASIA), LB(Region.ASIA), LC(Region.LA),
    LI(Region.EU), LK(Region.ASIA), LR(Region.OTHER), LS(Region.OTHER), LT(Region.EU), LU(Region.EU), LV(Region.EU), LY(Region.OTHER),
    MA(Region.OTHER), MC(Region.EU), MD(Region.EU), ME(Region.EU), MF(Region.LA), MG(Region.OTHER), MH(Region.OTHER), MK(Region.EU),
    ML(Region.OTHER), MM(Region.ASIA), MN(Region.ASIA), MO(Region.ASIA), MP(Region.OTHER), MQ(Region.LA), MR(Region.OTHER), MS(Region.LA),
    MT(Region.EU), MU(Region.OTHER), MV(Region.ASIA), MW(Region.OTHER), MX(Region.BRMX), MY(Region.ASIA), MZ(Region.OTHER), NA(Region.OTHER),
    NC(Region.OTHER), NE(Region.OTHER), NF(Region.OTHER), NG(Region.OTHER), NI(Region.LA), NL(Region.EU), NO(Region.EU), NP(Region.ASIA),
    NR(Region.OTHER), NU(Region.OTHER), NZ(Region.OTHER), OM(Region.ASIA), PA(Region.LA), PE(Region.LA), PF(Region.OTHER), PG(Region.OTHER),
    PH(Region.ASIA), PK(Region.ASIA), PL(Region.EU), PM(Region.OTHER), PN(Region.OTHER), PR(Region.LA), PS(Region.ASIA), PT(Region.EU),
    PW(Region.OTHER), PY(Region.LA), QA(Region.ASIA), RE(Region.OTHER), RO(Region.EU), RS(Region.EU), RU(Region.EU), RW(Region.OTHER),
    SA(Region.ASIA), SB(Region.OTHER), SC(Region.OTHER), SD(Region.OTHER), SE(Region.EU), SG(Region.ASIA), SH(Region.OTHER), SI(Region.EU),
    SJ(Region.EU), SK(Region.EU), SL(Region.OTHER), SM(Region.EU), SN(Region.OTHER), SO(Region.OTHER), SR(Region.LA), SS(Region.OTHER),
    ST(Region.OTHER), SV(Region.LA), SX(Region.LA), SY(Region.ASIA), SZ(Region.OTHER), TC(Region.LA), TD(Region.OTHER), TF(Region.OTHER),
    TG(Region.OTHER), TH(Region.ASIA), TJ(Region.ASIA), TK(Region.OTHER), TL(Region.ASIA), TM(Region.ASIA), TN(Region.OTHER), TO(Region.OTHER),
    TR(Region.ASIA), TT(Region.LA), TV(Region.OTHER), TW(Region.ASIA), TZ(Region.OTHER), UA(Region.EU), UG(Region.OTHER), UM(Region.OTHER),
    US(Region.USCA), UY(Region.LA), UZ(Region.ASIA), VA(Region.EU), VC(Region.LA), VE(Region.LA), VG(Region.LA), VI(Region.LA),
    VN(Region.ASIA), VU(Region.OTHER), WF(Region.OTHER), WS(Region.OTHER), XK(Region.EU), XX(Region.OTHER), YE(Region.ASIA), YT(Region.OTHER),
    ZA(Region.OTHER), ZM(Region.OTHER), ZW(Region.OTHER);

    /** Region groups; OTHER countries fall back to the default group. */
    public enum Region
    {
        /**
         * Most regions hold many countries, while CHINA holds only CN. Adding a region means
         * giving at least one constant above that region, or the new value is never returned.
         */
        USCA, BRMX, LA, EU, ASIA, CHINA, OTHER
    }

    /**
     * Set once per constant at class load, so a country's region cannot change while the app runs.
     */
    private final Region region;

    /**
     * Enum constructors run only for the constants listed above; no other code can create a
     * CountryRegion.
     */
    CountryRegion( Region region )
    {
        this.region = region;
    }

    /**
     * Never null, because every constant above passes a region.
     */
    public Region getRegion()
    {
        return region;
    }
}
