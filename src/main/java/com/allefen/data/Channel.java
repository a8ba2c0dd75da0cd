/*
 * Holds one channel's fields, mostly final, with the number stored without leading zeros.
 * Instances cross Android Parcels through writeToParcel and CREATOR, are written as JSON objects
 * through writeToJSON, and sort by display number. The display number is the custom number when
 * one is set and the plain number otherwise. The two forms carry different subsets: the parcel
 * omits customNumber, favorite, cut and libraryId, and the JSON omits customNumber.
 */
package com.allefen.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.allefen.util.Logger2;
import com.allefen.util.StringUtils;

import org.codehaus.jackson.JsonGenerator;

public class Channel implements Parcelable, JsonWritable, Comparable {

    private static final String logTag = Channel.class.getName();

    private final String id;
    private final String callsign;
    private final String prgSvcId;
    private final String name;
    private final String number;
    private final String image;
    private final int type;
    private final String language;
    private final String tier;
    private final String source;
    /**
     * A copy rebuilt from a Parcel has favorite and cut false and libraryId null, since none of
     * them is parcelled.
     */
    private boolean favorite;
    private boolean cut;
    private String libraryId;
    private String customNumber;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one without the
     * other shifts every later field. customNumber is passed as null, so the copy's display number
     * falls back to the number.
     */
    private static Channel fromParcel(Parcel p) {
        String id = p.readString();
        String callsign = p.readString();
        String prgSvcId = p.readString();
        String name = p.readString();
        String number = p.readString().replaceAll("^[0]*", "");
        String image = p.readString();
        int type = p.readInt();
        String lang = p.readString();
        String tier = p.readString();
        String source = p.readString();
        return new Channel(id, callsign, prgSvcId, name, number, image, type, lang, tier, null, source);
    }

    /**
     * number must not be null, since replaceAll is called on it. The regex removes every leading
     * '0', so "007" becomes "7" and "000" becomes the empty string. A null name is replaced by the
     * callsign.
     */
    public Channel(String id, String callsign, String prgSvcId, String name, String number, String image, int type, String language, String tier, String customNumber, String source) {
        this.id = id;
        this.callsign = callsign;
        this.prgSvcId = prgSvcId;
        this.name = name == null ? callsign : name;
        this.number = number.replaceAll("^[0]*", "");
        this.image = image;
        this.type = type;
        this.language = language;
        this.tier = tier;
        this.customNumber = customNumber;
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public String getPrgSvcId() {
        return prgSvcId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getImage() {
        return image;
    }

    public int getType() {
        return type;
    }

    /**
     * An empty custom number counts as unset.
     */
    public String getDisplayNumber() {
        return customNumber != null && customNumber.length() >= 1 ? customNumber : number;
    }

    /**
     * The cast makes a comparison with anything other than a Channel throw ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        return compareByNumber((Channel) another);
    }

    /**
     * Splits each display number at '.' and compares the whole parts first, then the decimal
     * parts, so "5.2" is above "5.1" and "12" is above "5.9". A number with more than two parts
     * keeps only its whole part, so "5.1.3" equals "5". If any part is not an int, an empty number
     * for example, both numbers go through StringUtils.padLeft(..., 5, '0') and are compared as
     * strings.
     */
    public int compareByNumber(Channel another) {
        int compare;

        try {
            String s1 = getDisplayNumber();
            String s2 = another.getDisplayNumber();
            String[] s1S = s1.split("\\.");
            String[] s2S = s2.split("\\.");
            int s1I = s1S.length > 0 ? Integer.parseInt(s1S[0]) : Integer.parseInt(getDisplayNumber());
            int s2I = s2S.length > 0 ? Integer.parseInt(s2S[0]) : 0;
            int s1D = s1S.length == 2 ? Integer.parseInt(s1S[1]) : 0;
            int s2D = s2S.length == 2 ? Integer.parseInt(s2S[1]) : 0;

            compare = Integer.valueOf(s1I).compareTo(s2I);
            int compare2 = Integer.valueOf(s1D).compareTo(s2D);
            if (compare == 0 && compare2 != 0) {
                compare = compare2;
            }
        } catch (Exception e) {
            compare = StringUtils.padLeft(getDisplayNumber(), 5, '0').compareTo(StringUtils.padLeft(another.getDisplayNumber(), 5, '0'));
        }
        return compare;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the ten constructor fields other than customNumber; fromParcel must read them
     * back in this same order.
     */
    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(id);
        p.writeString(callsign);
        p.writeString(prgSvcId);
        p.writeString(name);
        p.writeString(number);
        p.writeString(image);
        p.writeInt(type);
        p.writeString(language);
        p.writeString(tier);
        p.writeString(source);
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel p) {
            return fromParcel(p);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    /**
     * Errors from the generator are logged and not rethrown, so the caller is not told of a failed
     * write.
     */
    @Override
    public void writeToJSON(JsonGenerator jg) {
        try {
            jg.writeStartObject();
            jg.writeStringField("object_type", Channel.class.getName());
            jg.writeStringField("id", id);
            jg.writeStringField("prgsvcid", prgSvcId);
            jg.writeStringField("callsign", callsign);
            jg.writeStringField("number", number);
            jg.writeStringField("image", image);
            jg.writeNumberField("type", type);
            jg.writeStringField("name", name);
            jg.writeStringField("language", language);
            jg.writeStringField("tier", tier);
            jg.writeStringField("libraryId", libraryId);
            jg.writeBooleanField("favorite", favorite);
            jg.writeBooleanField("cut", cut);
            jg.writeStringField("source", source);
            jg.writeEndObject();
        }
        catch (Exception e) {
            Logger2.error(logTag, logTag, e);
        }
    }
}
