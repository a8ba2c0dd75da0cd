/*
 * Provides per-thread SimpleDateFormat instances for many fixed patterns and builds display
 * strings from them: relative day labels (yesterday, today, tomorrow, weekday), start-to-end time
 * ranges, half-hour boundaries, and GMT/UTC string conversions. Each ThreadLocal field hands every
 * thread its own formatter on its first get(), so the static methods share the fields without
 * locking. Day labels come from the static weekdayNames and relativeDayNames arrays, which the
 * setters replace for all threads at once. The time and range formatters keep a per-thread
 * currentLocale. When the default locale's display language differs from it, they replace this
 * thread's localTimeFormat with one built from the caller's amPm pattern. Methods that catch an
 * exception log it through Logger2 and then return null or a partly built result.
 */
package com.allefen.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Thread safe date conversions
 */
public class DateUtils2 {

    private static final String className = DateUtils2.class.getName();

    /**
     * SimpleDateFormat keeps mutable state while it parses and formats, so each ThreadLocal below
     * builds one instance per thread in initialValue(), via create(), the first time that thread
     * calls get(). This one prints year through minute with no separators in the default time
     * zone.
     */
    private static final ThreadLocal<SimpleDateFormat> compactMinuteFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return create();
        }

        protected SimpleDateFormat create() {
            return new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        }
    };

    /**
     * Prints only the date and the hour in the default time zone. currentHalfHour then appends the
     * minutes and seconds itself.
     */
    private static final ThreadLocal<SimpleDateFormat> hourFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return create();
        }

        protected SimpleDateFormat create() {
            return new SimpleDateFormat("yyyy-MM-dd HH", Locale.US);
        }
    };

    // yyyy-MM-dd HH:mm:ss
    public static final ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return create();
        }

        protected SimpleDateFormat create() {
            // Uses the default locale and the default time zone. formatTimeRange parses its begin
            // string with it, so that string is read as local time.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        }
    };

    // yyyy-MM-dd
    public static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return create();
        }

        protected SimpleDateFormat create() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        }
    };

    // yyyy-MM-ddTHH:mm:ssZ in UTC: the start times the cloud DVR takes
    public static final ThreadLocal<SimpleDateFormat> dvrDateFormat = new ThreadLocal<SimpleDateFormat>() {
        // The 'Z' is a quoted literal, not a zone field. Setting the zone to UTC is what makes
        // that literal true for the printed fields.
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }
    };

    // yyyy-MM-dd HH:mm:ss in GMT
    public static final ThreadLocal<SimpleDateFormat> utcDateTimeFormat = new ThreadLocal<SimpleDateFormat>() {
        // Fixed to GMT, so parseDateTime, formatDateTime and convertIsoToDateTime produce the same
        // string whatever the device time zone is.
        @Override
        protected SimpleDateFormat initialValue() {
            return create();
        }

        protected SimpleDateFormat create() {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            return f;
        }
    };

    // yyyy-MM-ddTHH:mm:ss e.g. 2014-02-03T22:00:00-08:00
    private static final ThreadLocal<SimpleDateFormat> isoOffsetFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return create();
        }

        protected SimpleDateFormat create() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        }
    };

    /**
     * Read only by the deprecated parseIsoDate, formatIsoDate and convertIsoToDateTime below.
     */
    @Deprecated
    // yyyy-MM-ddTHH:mm:ss.sszzz in UTC
    private static final ThreadLocal<SimpleDateFormat> legacyIsoFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return create();
        }

        protected SimpleDateFormat create() {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.sszzz", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));

            return f;
        }
    };

    // yyyy-MM-ddTHH:mm:ss.SSSZ e.g. 2014-02-03T22:00:00.000Z
    public static final ThreadLocal<SimpleDateFormat> isoUtcFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return create();
        }

        // Three-digit milliseconds and a quoted 'Z' literal. The UTC zone keeps the digits
        // consistent with that literal.
        protected SimpleDateFormat create() {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f;
        }
    };

    // yyyy-MM-dd HH:mm
    private static final ThreadLocal<SimpleDateFormat> minuteFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return create();
        }

        protected SimpleDateFormat create() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        }
    };

    // h:mm a
    public static final ThreadLocal<SimpleDateFormat> localTimeFormat = new ThreadLocal<SimpleDateFormat>() {
        // Starts as h:mm a in the default locale captured on this thread's first get(). The time
        // and range formatters below may later set() a replacement built from the caller's amPm
        // pattern. After that, relativeDayAndTime on the same thread also uses the caller's
        // pattern.
        @Override
        protected SimpleDateFormat initialValue() {
            return create();
        }

        protected SimpleDateFormat create() {
            return new SimpleDateFormat("h:mm a", Locale.getDefault());
        }
    };

    // H:mm
    public static final ThreadLocal<SimpleDateFormat> time24Format = new ThreadLocal<SimpleDateFormat>() {
        // Used whenever localize is true. H has no leading zero, so 9:05 and 21:05 are printed as
        // they are.
        @Override
        protected SimpleDateFormat initialValue() {
            return create();
        }

        protected SimpleDateFormat create() {
            return new SimpleDateFormat("H:mm", Locale.getDefault());
        }
    };

    // hh:mm
    private static final ThreadLocal<SimpleDateFormat> time12Format = new ThreadLocal<SimpleDateFormat>() {
        // hh runs 01 to 12 with a leading zero and has no AM/PM marker. formatTime strips the zero
        // afterwards.
        @Override
        protected SimpleDateFormat initialValue() {
            return create();
        }

        protected SimpleDateFormat create() {
            return new SimpleDateFormat("hh:mm", Locale.getDefault());
        }
    };

    // EEEE - produces "Sunday" for example
    private static final ThreadLocal<SimpleDateFormat> weekdayFormat = new ThreadLocal<SimpleDateFormat>() {
        // Always prints English weekday names because of Locale.US, independent of the replaceable
        // weekdayNames array. relativeDayPrefix uses it.
        @Override
        protected SimpleDateFormat initialValue() {
            return create();
        }

        protected SimpleDateFormat create() {
            return new SimpleDateFormat("EEEE", Locale.US);
        }
    };

    // yyyyMMddHHmm00 in GMT
    private static final ThreadLocal<SimpleDateFormat> compactGmtFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return create();
        }

        protected SimpleDateFormat create() {
            // Digits are not pattern letters, so the trailing 00 is written literally. The seconds
            // position always reads 00.
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm00", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            return f;
        }
    };

    // MMMMM d - produces "May 7"
    private static final ThreadLocal<SimpleDateFormat> monthDayFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return create();
        }

        protected SimpleDateFormat create() {
            // Five M letters select the full month name, giving a result like "May 7".
            return new SimpleDateFormat("MMMMM d", Locale.US);
        }
    };

    // yyyy-MM-dd in GMT
    public static final ThreadLocal<SimpleDateFormat> utcDateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return create();
        }

        protected SimpleDateFormat create() {
            // Date half of utcDateTimeFormat, also fixed to GMT.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            return f;
        }
    };

    // HH:mm:ss in GMT
    public static final ThreadLocal<SimpleDateFormat> utcTimeFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return create();
        }

        protected SimpleDateFormat create() {
            // Time half of utcDateTimeFormat, also fixed to GMT.
            SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            return f;
        }
    };

    // e.g. Wed, 29 Jan 2014 15:44:28 GMT <-- rfc 822
    public static final ThreadLocal<SimpleDateFormat> rfc822Format = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return create();
        }

        protected SimpleDateFormat create() {
            // The formatter keeps the default time zone, so zzz prints that zone's short name
            // rather than always GMT.
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        }
    };

    // yyyy-MM-dd HH:mm a
    public static final ThreadLocal<SimpleDateFormat> dateTimeAmPmFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return create();
        }

        protected SimpleDateFormat create() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm a", Locale.US);
        }
    };

    public static final SimpleDateFormat twelveHourFormat = new SimpleDateFormat("hh:mm a",
            Locale.US);

    /**
     * Tag passed to every Logger2 call below. In the error calls it is also passed as the second
     * argument.
     */
    private static final String logTag = DateUtils2.class.getName();

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday must come first and the array needs
     * seven entries.
     */
    public static String[] weekdayNames = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    /**
     * The methods here read index 0 as yesterday, 1 as today and 2 as tomorrow. Replacement arrays
     * need at least three entries.
     */
    public static String[] relativeDayNames = {"Yesterday", "Today", "Tomorrow", "On Now"};

    /**
     * Per-thread record of the locale that localTimeFormat was last rebuilt for. It starts as US.
     * Locales are compared only by display language, so a change of country alone does not trigger
     * a rebuild.
     */
    private static ThreadLocal<Locale> currentLocale = new ThreadLocal<Locale>() {
        @Override
        protected Locale initialValue() {
            return create();
        }

        protected Locale create() {
            return Locale.US;
        }
    };

    /**
     * Replaces the shared static reference without copying. Every thread sees the new array, and
     * later changes to the caller's array also show through.
     */
    public static void setWeekdayNames(String[] names) {
        weekdayNames = names;
    }

    /**
     * Same reference replacement as setWeekdayNames, for the yesterday/today/tomorrow labels.
     */
    public static void setRelativeDayNames(String[] names) {
        relativeDayNames = names;
    }

    /**
     * Outputs day of week & time in current time zone.
     *
     * @return the day of week in current timezone
     */
    public static String[] relativeDayAndTime(Date startDate) {

        // The result has two elements, label and time. It is {"OLD_TIME", null} for starts more
        // than 24 hours ago, and {"", null} after any exception.
        String[] relativeDayAndTime;
        try {
            final GregorianCalendar cal = new GregorianCalendar();

            // events that started more than 24hr ago are marked as old
            final int diffHour = (int) ((startDate.getTime() - cal
                    .getTimeInMillis())
                    / (60 * 60 * 1000L));
            // Integer division truncates toward zero. A start 30 hours ago gives -30 and is marked
            // old. A start 24.5 hours ago gives -24 and still gets a day label.
            if (diffHour < -24) {
                relativeDayAndTime = new String[]{"OLD_TIME", null};

            } else {

                // The time is formatted before cal is moved, and uses this thread's current
                // localTimeFormat.
                String time = localTimeFormat.get().format(startDate);

                // The current day is read before setTime overwrites the calendar with the start
                // date.
                int curDay = cal.get(Calendar.DAY_OF_YEAR);

                cal.setTime(startDate);
                int startDay = cal.get(Calendar.DAY_OF_YEAR);

                // Only day-of-year numbers are compared and the year is ignored. A start on 1
                // January seen on 31 December gives 1 against 365 or 366, so it falls through to a
                // weekday name instead of Tomorrow.
                if (curDay == startDay) {
                    // show Today
                    relativeDayAndTime = new String[]{relativeDayNames[1], time};
                } else if ((startDay - curDay) == 1) {
                    // show Tomorrow
                    relativeDayAndTime = new String[]{relativeDayNames[2], time};
                } else if ((curDay - startDay) == 1) {
                    // show Yesterday
                    relativeDayAndTime = new String[]{relativeDayNames[0], time};
                } else {
                    // DAY_OF_WEEK is 1 for Sunday to 7 for Saturday, which is why one is
                    // subtracted to index weekdayNames.
                    int day = cal.get(Calendar.DAY_OF_WEEK);
                    relativeDayAndTime = new String[]{weekdayNames[day - 1], time};
                }
            }
        } catch (Exception e) {
            // Any failure, such as a null startDate, is logged, and an empty label with a null
            // time is returned.
            Logger2.error(logTag, logTag, e);
            relativeDayAndTime = new String[]{"", null};
        }

        return relativeDayAndTime;
    }

    public static String[] getWeekLabels() {

        // Slots 0 and 1 hold the Today and Tomorrow labels. Slots 2 to 6 hold the names of the
        // five days after tomorrow.
        String[] labels = new String[7];

        labels[0] = DateUtils2.relativeDayNames[1];
        labels[1] = DateUtils2.relativeDayNames[2];
        int day = new GregorianCalendar().get(Calendar.DAY_OF_WEEK);

        // day is base 1., 1 = sunday, 2 = monday
        for (int index = 2; index < 7; index++) {
            // Example: on a Wednesday, day is 4. Index 2 reads weekdayNames[(2+4-1)%7] = [5],
            // Friday. Index 6 reads [9%7] = [2], Tuesday.
            labels[index] = DateUtils2.weekdayNames[(index + day - 1) % 7];
        }

        return labels;
    }

    public static String currentHalfHour() {
        final GregorianCalendar calendar = new GregorianCalendar();
        String date = hourFormat.get().format(calendar.getTime());
        // Rounds down to the half hour. At 22:47 the result ends in 22:30:00, and at 22:10 it ends
        // in 22:00:00.
        return calendar.get(Calendar.MINUTE) < 30 ? date + ":00:00" : date + ":30:00";
    }

    /**
     *
     * @return the number of ms left to the next half hour
     */
    public static int millisUntilNextHalfHour() {
        int mins = new GregorianCalendar().get(Calendar.MINUTE);
        // Seconds are ignored. At minute 47 the result is 13 × 60000 = 780000, even at 47:50. At
        // minute 0 or 30 it is a full 30 minutes.
        return mins < 30 ? (30 - mins) * 60 * 1000 : (60 - mins) * 60 * 1000;
    }

    public static String formatTimeRange(String beginTime, long durationInMillis, boolean localize,
                                         String amPm) {
        // Characters 11 to 16 are the HH:mm part of a yyyy-MM-dd HH:mm:ss string. This is returned
        // if parsing fails. A string shorter than 16 characters throws here, outside the try.
        String durationTime = beginTime.substring(11, 16);
        try {
            Date date = dateTimeFormat.get().parse(beginTime);
            long date1 = date.getTime();
            if (localize == true) {
                durationTime = time24Format.get().format(date1);
            } else {
                // Rebuilds this thread's localTimeFormat with the caller's pattern in the default
                // locale, then records that locale so later calls on this thread skip the rebuild
                // until the language changes again.
                if (!currentLocale.get().getDisplayLanguage()
                        .equals(Locale.getDefault().getDisplayLanguage())) {
                    currentLocale.set(Locale.getDefault());
                    localTimeFormat.set(new SimpleDateFormat(amPm, Locale.getDefault()));
                }
                durationTime = localTimeFormat.get().format(date1);
            }
            Calendar c = new GregorianCalendar();
            c.setTimeInMillis(date1);
            // The duration is cast to int, so values above Integer.MAX_VALUE (about 24.8 days)
            // wrap around before they are added.
            c.add(Calendar.MILLISECOND, (int) durationInMillis);

            if (localize == true) {
                // An em dash and the start time are prepended only for a positive duration.
                // Otherwise only the end time is returned, which for zero equals the start.
                durationTime = (durationInMillis > 0 ? durationTime + "\u2014" : "")
                        + time24Format.get()
                        .format(c.getTime());
            } else {
                if (!currentLocale.get().getDisplayLanguage()
                        .equals(Locale.getDefault().getDisplayLanguage())) {
                    currentLocale.set(Locale.getDefault());
                    localTimeFormat.set(new SimpleDateFormat(amPm, Locale.getDefault()));
                }
                // The regex removes leading zeros unless the whole string is zeros. With an hh
                // pattern, "09:00 AM" becomes "9:00 AM". The 12-hour branch uses an en dash.
                durationTime = (durationInMillis > 0 ? durationTime.replaceFirst("^0+(?!$)", "")
                        + "\u2013" : "")
                        + localTimeFormat.get().format(c.getTime())
                        .replaceFirst("^0+(?!$)", "");
            }
        } catch (Exception ex) {
            // If the parse failed, durationTime still holds the HH:mm substring. A later failure
            // leaves whatever value was set before it.
            Logger2.error(logTag, logTag, ex);
        }
        return durationTime;
    }

    public static String formatTimeRangeMillis(long beginTimeMills, long durationInMillis,
                                               boolean localize, String amPm) {

        // Same steps as formatTimeRange but starting from epoch milliseconds. The start is
        // formatted outside the try, and the separator is added even for a zero duration.
        String durationTime;
        if (localize == true) {
            durationTime = time24Format.get().format(beginTimeMills);
        } else {
            if (!currentLocale.get().getDisplayLanguage()
                    .equals(Locale.getDefault().getDisplayLanguage())) {
                localTimeFormat.set(new SimpleDateFormat(amPm, Locale.getDefault()));
                currentLocale.set(Locale.getDefault());
            }
            durationTime = localTimeFormat.get().format(beginTimeMills);
        }
        try {
            Calendar c = new GregorianCalendar();
            c.setTimeInMillis(beginTimeMills);
            // Same int cast as in formatTimeRange, so durations over about 24.8 days wrap.
            c.add(Calendar.MILLISECOND, (int) durationInMillis);

            if (localize == true) {
                // The 24-hour branch joins with a plain hyphen, while the 12-hour branch below
                // uses an en dash.
                durationTime = durationTime + "-" + time24Format.get().format(c.getTime());
            } else {
                if (!currentLocale.get().getDisplayLanguage()
                        .equals(Locale.getDefault().getDisplayLanguage())) {
                    localTimeFormat.set(new SimpleDateFormat(amPm, Locale.getDefault()));
                    currentLocale.set(Locale.getDefault());
                }
                durationTime =
                        durationTime.replaceFirst("^0+(?!$)", "") + "\u2013"
                                + localTimeFormat.get().format(c.getTime())
                                .replaceFirst("^0+(?!$)", "");
            }
        } catch (Exception ex) {
            Logger2.error(logTag, logTag, ex);
        }
        return durationTime;
    }

    public static Date parseDateTime(String dateTime) {
        try {
            // Reads the string as GMT. It returns null after logging on a parse failure or any
            // other exception.
            return utcDateTimeFormat.get().parse(dateTime);
        } catch (Exception e) {
            Logger2.error(logTag, logTag, e);
        }

        return null;
    }

    @Deprecated
    public static Date parseIsoDate(String isoDate) {
        try {
            // Returns null after logging when the string does not match the legacy pattern.
            return legacyIsoFormat.get().parse(isoDate);
        } catch (Exception e) {
            Logger2.error(logTag, logTag, e);
        }

        return null;
    }

    @Deprecated
    public static String formatIsoDate(long dateTime) {
        try {
            // Formats in UTC with the legacy pattern, or returns null after logging.
            return legacyIsoFormat.get().format(new Date(dateTime));
        } catch (Exception e) {
            Logger2.error(logTag, logTag, e);
        }

        return null;
    }

    @Deprecated
    public static String formatIsoDate(Date date) {
        // A null date throws here, because getTime() is called before the guarded overload.
        return formatIsoDate(date.getTime());
    }

    public static String formatDateTime(long dateTime) {
        try {
            // Inverse of parseDateTime: epoch milliseconds rendered as a GMT yyyy-MM-dd HH:mm:ss
            // string, or null after logging.
            return utcDateTimeFormat.get().format(new Date(dateTime));
        } catch (Exception e) {
            Logger2.error(logTag, logTag, e);
        }

        return null;
    }

    @Deprecated
    public static String convertIsoToDateTime(String isoDate) {
        try {
            // Parses with the legacy UTC pattern and re-renders in the GMT date-time pattern.
            // Either failure returns null.
            Date startDate = legacyIsoFormat.get().parse(isoDate);
            return utcDateTimeFormat.get().format(startDate);
        } catch (Exception e) {
            Logger2.error(logTag, logTag, e);
        }
        return null;
    }

    /**
     * yesterday, today, tomorrow, or day of week
     */
    public static String relativeDayPrefix(Date date) {
        GregorianCalendar cal = new GregorianCalendar();
        int today = cal.get(Calendar.DAY_OF_YEAR);
        cal.setTime(date);
        int startDay = cal.get(Calendar.DAY_OF_YEAR);
        // Non-empty labels end with a space so they can prefix a time, and today gives an empty
        // prefix. As in relativeDayAndTime, only day-of-year is compared. Any other day, however
        // far away, gets an English weekday name from weekdayFormat.
        return (today - startDay) == 1 ? relativeDayNames[0] + " " : startDay == today ? "" :
                (startDay - today) == 1 ? relativeDayNames[2] + " " :
                        weekdayFormat.get().format(date) + " ";
    }

    public static String formatTime(Date date, boolean localize, String amPm) {
        String result;
        if (localize == true) {
            result = time24Format.get().format(date.getTime());
        } else {
            // The 12-hour result carries no AM/PM marker.
            result = time12Format.get().format(date.getTime());
        }

        if (localize == false) {
            try {
                // The rebuilt localTimeFormat does not affect this result. It only changes what
                // later calls on this thread produce.
                if (!currentLocale.get().getDisplayLanguage()
                        .equals(Locale.getDefault().getDisplayLanguage())) {
                    localTimeFormat.set(new SimpleDateFormat(amPm, Locale.getDefault()));
                    currentLocale.set(Locale.getDefault());
                }
                // Example: "09:05" becomes "9:05". Because hh never yields 00, "12:30" stays as it
                // is.
                result = result.replaceFirst("^0+(?!$)", "");
            } catch (Exception e) {
                Logger2.error(logTag, logTag, e);
            }
        }

        return result;
    }

    public static String formatDateRange(Date beginDate, Date endDate, boolean localize,
                                         String amPm) {
        String result;
        if (localize == true) {
            // Same shape as formatTimeRangeMillis, taking two Dates instead of a start and a
            // duration. A null beginDate throws outside the try.
            result = time24Format.get().format(beginDate.getTime());
        } else {
            if (!currentLocale.get().getDisplayLanguage()
                    .equals(Locale.getDefault().getDisplayLanguage())) {
                localTimeFormat.set(new SimpleDateFormat(amPm, Locale.getDefault()));
                currentLocale.set(Locale.getDefault());
            }
            result = localTimeFormat.get().format(beginDate.getTime());
        }
        try {
            if (localize == true) {
                result += "-" + time24Format.get().format(endDate.getTime());
            } else {
                if (!currentLocale.get().getDisplayLanguage()
                        .equals(Locale.getDefault().getDisplayLanguage())) {
                    localTimeFormat.set(new SimpleDateFormat(amPm, Locale.getDefault()));
                    currentLocale.set(Locale.getDefault());
                }
                // Leading zeros are stripped from both ends. The 12-hour result is joined with an
                // en dash, the 24-hour one with a hyphen.
                result = result.replaceFirst("^0+(?!$)", "") + "\u2013"
                        + localTimeFormat.get().format(endDate.getTime())
                        .replaceFirst("^0+(?!$)", "");
            }
        } catch (Exception e) {
            Logger2.error(logTag, logTag, e);
        }
        return result;
    }

    /**
     * Converts times into the given format, in the default locale.
     *
     * @param times the array of times to format
     */
    public static String[] localizeTimes(String dateFormat, String[] times) {
        String[] convertedTimes = new String[times.length];

        // only convert when the language is different
        if (!Locale.US.getDisplayLanguage()
                .equals(Locale.getDefault().getDisplayLanguage())) {
            for (int i = 0; i < times.length; i++) {
                try {
                    // Each entry must look like "07:30 PM" in US form. It is re-rendered with the
                    // caller's pattern in the default locale, using fresh formatters for each
                    // entry.
                    Date date = new SimpleDateFormat("hh:mm aa", Locale.US).parse(times[i]);
                    convertedTimes[i] = new SimpleDateFormat(dateFormat, Locale.getDefault())
                            .format(date);
                } catch (ParseException e) {
                    // An entry that fails to parse leaves null at its index, and the loop
                    // continues.
                    Logger2.error(logTag, logTag, e);
                }
            }
        } else {
            convertedTimes = times;
        }

        return convertedTimes;
    }

    public static String formatTimestamp(long timestamp) {
        SimpleDateFormat ConvertedTimeStamp;
        String ReturnVal = null;

        try {
            // A new formatter is built on each call, with the default locale and the default zone,
            // at millisecond precision.
            ConvertedTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            ConvertedTimeStamp.setTimeZone(TimeZone.getDefault());

            ReturnVal = ConvertedTimeStamp.format(new Date(timestamp));
        } catch (Exception ex) {
            // Only the exception message is logged, and null is returned.
            Logger2.log(logTag, "convertTimeStampToLocalString:" + ex.getMessage());
        }

        return (ReturnVal);
    }

}
