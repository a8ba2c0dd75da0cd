/*
 * Holds one airing of a program on a channel as strings and converts them on demand into a start
 * Date, a duration in milliseconds and a list of qualifiers. Parse failures yield null or zero
 * instead of throwing.
 */
package com.allefen.epg.model.client;

import com.allefen.util.DateUtils2;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Schedule {
  
  private final String callSign;
  private final String channelNumber;
  private final String duration;
  private final String qualifiers;
  private final String startTime;
  private final String startDate;

  public Schedule(String callSign,
                  String channelNumber,
                  String startDate,
                  String startTime,
                  String duration,
                  String qualifiers) {

    this.callSign = callSign;
    this.channelNumber = channelNumber;
    this.duration = duration;
    this.qualifiers = qualifiers;
    this.startDate = startDate;
    this.startTime = startTime;
  }

  public String getCallsign() {
    return callSign;
  }

  public String getChannelNumber() {
    return channelNumber;
  }
  
  public Date getStartTime() {
    Date d = null;
    try {
      // Joins date and time with a single space before parsing with DateUtils2.dateTimeFormat;
      // text the format rejects yields null.
      final String dateTimeStr = startDate + " " + startTime;
      d = DateUtils2.dateTimeFormat.get().parse(dateTimeStr);
    } catch (ParseException ignored) {
    } 
    return d;
  }
  
  public long getDurationMillis() {
    long durationMillis = 0;
    if( duration != null ) {
      try {
        // Expects "hh:mm:ss"; for example, "01:30:15" gives 3600000 + 1800000 + 15000 = 5415000.
        // Missing parts or non-numbers hit the catch and keep whatever was summed so far, so
        // "01:30" gives 5400000.
        final String[] hhmmss = duration.split(":");
        durationMillis = Integer.parseInt(hhmmss[0]) * 3600000; // hrs
        durationMillis += Integer.parseInt(hhmmss[1]) * 60000; // mins
        durationMillis += Integer.parseInt(hhmmss[2]) * 1000; // secs
      } catch (Exception ignored) {
      }
    }
    return durationMillis;
  }
  
  public List<String> getQualifiers() {
    // The '|' is escaped because split takes a regex; for example, "HD|CC" gives [HD, CC] as a
    // fixed-size list.
    return qualifiers == null ? null : Arrays.asList(qualifiers.split("\\|"));
  }

}
