package com.cyvania.kernel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings that every app of the kernel keeps in the "SaAppSettings" preferences. A subclass
 * reads them into the fields below and writes each change back with save().
 */
public class SaAppSettings {
    public SharedPreferences spAppSetts;

    public long lFirstRegisteredLaunchMillis = 0;
    public boolean bRatingConditionAppSpecific = false;
    public long lLastAskForRateMillis = 0;
    /**
     * 0 shows ads, 1 means the remove-ads purchase is owned.
     */
    public int iMonetizerAdsMode = 0;
    public long lMonetizerRemoveAdsLastCheckMillis = 0;
    public long lMonetizerRemoveAdsLastRequestMillis = 0;

    public SaAppSettings(SaApp app) {
        spAppSetts = app.getSharedPreferences("SaAppSettings", Context.MODE_PRIVATE);
    }

    public long getLong(String key, long def) {
        return spAppSetts.getLong(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return spAppSetts.getBoolean(key, def);
    }

    public int getInt(String key, int def) {
        return spAppSetts.getInt(key, def);
    }

    public void save(String key, long value) {
        spAppSetts.edit().putLong(key, value).apply();
    }

    public void save(String key, boolean value) {
        spAppSetts.edit().putBoolean(key, value).apply();
    }

    public void save(String key, int value) {
        spAppSetts.edit().putInt(key, value).apply();
    }

    /**
     * Writes the subclass's own values; the fields above are saved one by one as they change.
     */
    public void saveSetts() {
    }
}
