/*
 * One callback, called when an ad has loaded.
 */
package com.cyvania.kernel;

public interface SaAdLoadCallback {
    void onAdLoad();
}
