/*
 * Enforces a daily cap on interstitial impressions using three persisted settings: the configured
 * maximum, today's count and the last impression time. recordImpression restarts or increments the
 * count depending on whether the stored last impression falls before local midnight of the given
 * time, then stores that time and shows a UiHelper once the cap is met. isDailyLimitReached treats
 * a maximum of 0 as no limit, and treats a count left over from an earlier day as under the limit.
 * All state lives in ConfigStore, so the singleton holds no fields of its own.
 */
package com.allefen.ads;

import android.content.Context;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.config2.SettingKey;
import com.allefen.ui.helper.UiHelper;

import java.util.Calendar;

/**
 * Tracks how many interstitial ads were shown today against the configured daily maximum.
 */
public class AdFrequencyLimiter
{
    public static final SettingKey<Integer> maxAdsPerDay = new SettingKey<Integer>("global_max_ads_per_day", Integer.class, true, true);
    public static final SettingKey<Integer> impressionCountToday = new SettingKey<Integer>("interstitial_impression_count_for_today", Integer.class, true, true);
    public static final SettingKey<Long> lastImpressionTime = new SettingKey<Long>("interstitial_last_impression_time", Long.class, true, true);

    private static final AdFrequencyLimiter instance = new AdFrequencyLimiter();
    public static AdFrequencyLimiter getInstance()
    {
        return instance;
    }

    public boolean isDailyLimitReached(long now)
    {
        int maxAdCount = ConfigStore.getValueOrDefault(maxAdsPerDay, 0);
        // A maximum of 0, which is also the default when the setting is unset, disables the limit.
        if (maxAdCount == 0)
        {
            return false;
        }

        // The stored count belongs to an earlier day, so no ads have been counted for today yet.
        if (wasLastImpressionBeforeToday(now))
        {
            return false;
        }

        return ConfigStore.getValueOrDefault(impressionCountToday, 0) >= maxAdCount;
    }

    public void recordImpression(long timestamp)
    {
        // This check must run before the timestamp is stored below; otherwise the comparison would
        // always see today's impression.
        if (wasLastImpressionBeforeToday(timestamp))
        {
            ConfigStore.set(impressionCountToday, 1);
        }
        else
        {
            int previousCount = ConfigStore.getValueOrDefault(impressionCountToday, 0);
            ConfigStore.set(impressionCountToday, previousCount + 1);
        }
        ConfigStore.set(lastImpressionTime, timestamp);

        // The timestamp was just stored, so the count compared here is the fresh one; with a
        // maximum of 3, the third impression of the day shows the helper.
        if (isDailyLimitReached(timestamp))
        {
            Context c = ConfigStore.getValue(AppKeys.CONTEXT);
            UiHelper.create(c).show();
        }
    }

    private boolean wasLastImpressionBeforeToday(long now)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Clearing drops the leftover milliseconds, so the result is exactly local midnight in the
        // default time zone.
        calendar.clear();
        calendar.set(year, month, day, 0, 0, 0);

        // A default of 0 means no impression was ever recorded, so any later day counts as before
        // today.
        long lastImpression = ConfigStore.getValueOrDefault(lastImpressionTime, 0L);
        return calendar.getTimeInMillis() > lastImpression;
    }
}
