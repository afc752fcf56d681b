/*
 * Loads the app's settings from the private SharedPreferences file "SaAppSettings" into fields
 * inherited from SaAppSettings, using defaults for missing keys. It also records the first launch
 * time once.
 */
package com.cyvania.decibel;

import android.content.Context;

import com.cyvania.kernel.SaAppSettings;

public class DecibelSettings extends SaAppSettings {
    public DecibelSettings(DecibelApp app){
        super(app);
        refresh(app);
        saveSetts();
        // A stored value of 0 means no launch has been recorded yet, so the current time is saved
        // only on the first run.
        if (lFirstRegisteredLaunchMillis==0) {
            lFirstRegisteredLaunchMillis = System.currentTimeMillis();
            save("FirstRegisteredLaunchMillis", lFirstRegisteredLaunchMillis);
        }
    }

    public void refresh(DecibelApp app){
        spAppSetts = app.getSharedPreferences("SaAppSettings", Context.MODE_PRIVATE);
        lFirstRegisteredLaunchMillis = getLong("FirstRegisteredLaunchMillis", 0);
        bRatingConditionAppSpecific = getBoolean("RatingConditionAppSpecific", false);
        lLastAskForRateMillis = getLong("LastAskForRateMillis", 0);
        iMonetizerAdsMode = getInt("MonetizerAdsMode", 0);
        lMonetizerRemoveAdsLastCheckMillis = getLong("MonetizerRemoveAdsLastCheckMillis", 0);
        lMonetizerRemoveAdsLastRequestMillis = getLong("MonetizerRemoveAdsLastRequestMillis", 0);
    }

    public void saveSetts(){
    }
}
