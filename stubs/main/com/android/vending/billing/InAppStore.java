// Stand-in for the app store's in-app billing service (a billing service is not rebuilt here):
// it answers unpaid, so nothing is owned and every purchase is cancelled.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

public class InAppStore {
    public interface Listener {
        void onResult(boolean bOwned);
    }

    // Only the tests set this, to play a store where the item is paid for.
    private static boolean bPaid = false;

    public InAppStore(Context context, String strLicencePublicKeyBase64) {
    }

    public void queryOwned(String strSku, Listener listener) {
        listener.onResult(bPaid);
    }

    public void purchase(Activity act, String strSku, Listener listener) {
        listener.onResult(bPaid);
    }
}
