package com.cyvania.kernel.billing;

import android.support.v7.app.AppCompatActivity;

import com.android.vending.billing.InAppStore;
import com.cyvania.kernel.SaApp;
import com.cyvania.kernel.SaAppSettings;

/**
 * An activity that asks the store whether the remove-ads item is owned and sells it. The result
 * is kept as MonetizerAdsMode: 1 when owned, 0 when not.
 */
public abstract class SaActivityBilling extends AppCompatActivity {
    public SaApp appBilling;
    public SaAppSettings settsBilling;
    public InAppStore store;

    /**
     * Sets appBilling, settsBilling and the app's licence key before the store is asked.
     */
    public abstract void initBillingSpecifics();

    public abstract void updateUIAfterAdsStateChanged();

    public void initBilling() {
        initBillingSpecifics();
        initBillingHelper();
    }

    public void initBillingHelper() {
        store = new InAppStore(this, appBilling.strLicencePublicKeyBase64);
        store.queryOwned(appBilling.strSKU_RemoveAds, new InAppStore.Listener() {
            public void onResult(boolean bOwned) {
                setAdsMode(bOwned ? 1 : 0);
            }
        });
    }

    public void buyRemoveAds() {
        settsBilling.lMonetizerRemoveAdsLastRequestMillis = System.currentTimeMillis();
        settsBilling.save("MonetizerRemoveAdsLastRequestMillis", settsBilling.lMonetizerRemoveAdsLastRequestMillis);
        // A failed or cancelled purchase leaves the mode as it is.
        store.purchase(this, appBilling.strSKU_RemoveAds, new InAppStore.Listener() {
            public void onResult(boolean bOwned) {
                if (bOwned)
                    setAdsMode(1);
            }
        });
    }

    void setAdsMode(int iMode) {
        settsBilling.iMonetizerAdsMode = iMode;
        settsBilling.lMonetizerRemoveAdsLastCheckMillis = System.currentTimeMillis();
        settsBilling.save("MonetizerAdsMode", iMode);
        settsBilling.save("MonetizerRemoveAdsLastCheckMillis", settsBilling.lMonetizerRemoveAdsLastCheckMillis);
        updateUIAfterAdsStateChanged();
    }
}
