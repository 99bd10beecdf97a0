/*
 * Declares getter and setter pairs for the daily check-in state, which Kotlin callers use as
 * properties. Times and dates are longs, counts, delays and days are ints, and the mode and reset
 * ids are strings.
 */
package com.dalsaLix.storage.domain.storage;


/**
 * Daily check-in state, kept in shared preferences. Declared in Java so that its getters also read as properties.
 */
public interface DailyCheckInPreferenceHelper extends BasePreferenceHelper {
    boolean isFeatureEnabled();

    void setFeatureEnabled(boolean value);

    long getDailyCheckInLastShowTime();

    void setDailyCheckInLastShowTime(long value);

    long getDateWhenDailyCheckInWasSkipped();

    void setDateWhenDailyCheckInWasSkipped(long value);

    int getCheckboxDismissalsCount();

    void setCheckboxDismissalsCount(int value);

    /**
     * The remote reset id has only a setter here, while the local one can be both read and
     * written.
     */
    void setRemoteDailyCheckInResetId(String value);

    String getLocalDailyCheckInResetId();

    void setLocalDailyCheckInResetId(String value);

    String getDailyCheckInMode();

    void setDailyCheckInMode(String value);

    int getDailyCheckInReminderDelay();

    void setDailyCheckInReminderDelay(int value);

    /**
     * Declared with a get prefix, not is, so Kotlin exposes it as dailyCheckInDirectAdView.
     */
    boolean getDailyCheckInDirectAdView();

    void setDailyCheckInDirectAdView(boolean value);

    int getLastReminderBannerAdsWatched();

    void setLastReminderBannerAdsWatched(int value);

    int getLastReminderBannerCurrentDay();

    void setLastReminderBannerCurrentDay(int value);

    long getLastReminderBannerDate();

    void setLastReminderBannerDate(long value);

    long getLastDailyBannerImpressionTime();

    void setLastDailyBannerImpressionTime(long value);

    long getLastAdWatchTime();

    void setLastAdWatchTime(long value);
}
