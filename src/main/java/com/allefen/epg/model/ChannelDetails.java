/*
 * Holds one channel's listing data as read by Gson, with channelnumber and prgsvcid mapped from
 * their JSON names. Every field is final and is set only by the constructor. Two getters derive
 * their values instead of returning the raw field.
 */
package com.allefen.epg.model;

import com.google.gson.annotations.SerializedName;

public class ChannelDetails {
  
  private final String callsign;
  @SerializedName("channelnumber")
  private final String channelNumber;
  private final String imageurl;
  private final String lang;
  private final String name;
  @SerializedName("prgsvcid")
  private final String prgsvcId;
  private final String tier;
  private final String type;
  private final String sourceId;
  private final String source;
  
  /**
   * The only values getType returns; the raw type string is never exposed.
   */
  public static final int TYPE_SD = 0;
  public static final int TYPE_HD = 1;
  
  public ChannelDetails(String callsign,
                        String channelNumber,
                        String imageurl,
                        String lang,
                        String name,
                        String prgsvcId,
                        String tier,
                        String type,
                        String sourceId,
                        String source) {

    this.callsign = callsign;
    this.channelNumber = channelNumber;
    this.imageurl = imageurl;
    this.lang = lang;
    this.name = name;
    this.prgsvcId = prgsvcId;
    this.tier = tier;
    this.type = type;
    this.sourceId = sourceId;
    this.source = source;
  }

  public String getCallsign() {
    return callsign;
  }

  public String getChannelNumber() {
    // Strips leading zeros, so "007" becomes "7" and "000" becomes an empty string; it expects a
    // non-null number.
    return channelNumber.replaceAll("^[0]*", "");
  }

  public String getImageurl() {
    return imageurl;
  }

  public String getLang() {
    return lang;
  }

  public String getName() {
    return name;
  }

  public String getPrgsvcId() {
    return prgsvcId;
  }
  
  public String getSourceId() {
    return sourceId;
  }

  public String getTier() {
    return tier;
  }

  public int getType() {
    // Only "hd" in any letter case maps to HD; null and every other value count as SD.
    return type != null && type.equalsIgnoreCase("hd") ? TYPE_HD : TYPE_SD;
  }
  
  public String getSource() {
    return source;
  }
  
}
