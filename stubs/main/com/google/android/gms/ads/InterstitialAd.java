// Stand-in for the ad service's full-screen ad (see AdView): a load marks it loaded, a show
// uses it up; nothing is fetched or shown.
package com.google.android.gms.ads;

public class InterstitialAd {
    private boolean loaded;

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
    }

    public void show() {
        loaded = false;
    }
}
