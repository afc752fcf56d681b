/*
 * Holds the meter's process-wide state: the list of decibel readings and the running current,
 * average, sum and count that ListenerService writes, plus the screen metrics that size the graph.
 * startListener and stopListener manage the one DecibelListener that the service polls for
 * amplitude. onCreate loads DecibelSettings and sets up an analytics tracker, which is shared
 * through static fields. initAppSpecifics fills the store, purchase and invite fields inherited
 * from SaApp. Whether ads may be shown follows the stored ads mode.
 */
package com.cyvania.decibel;

import android.Manifest;
import android.app.Activity;

import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.cyvania.kernel.SaApp;

import java.util.ArrayList;

public class DecibelApp extends SaApp {
    public DecibelSettings setts;
    public DecibelListener listener;

    /**
     * bActiveMeter keeps ListenerService's sampling loop running, and bServiceActive is set while
     * that service is alive.
     */
    public boolean bActiveMeter = false;
    public boolean bServiceActive = false;
    /**
     * Readings in arrival order, newest last; the service trims this list to what fits on the
     * graph and may replace the list object.
     */
    public ArrayList<Double> listDecibels = new ArrayList<Double>();
    public int iScreenWidth  = 0;
    public int iScreenHeight = 0;
    /**
     * Milliseconds the service sleeps between readings.
     */
    public int iMainInterval = 200;
    public double dDipPx = 0;
    /**
     * Upper clamp applied to each reading before it is stored.
     */
    public double dMaxDecibelVal = 120;
    public double dDecibelMin = 0;
    public double dDecibelMax = 0;
    public double dDecibelAvg = 0;
    public double dDecibelSum = 0;
    public double dDecibelCount = 0;
    public double dDecibelCurrent = 0;

    public boolean areAudioRecordPermGranted(){
        return PERM_allPermsGranted(new String[]{Manifest.permission.RECORD_AUDIO});
    }

    /**
     * Counts the unbroken run of readings at or above 90 at the end of the list. For example, [95,
     * 80, 92, 91] gives 2, and an empty list gives 0. Any exception during the scan yields 0.
     */
    public int getLast90s(){
        int iCount = 0;
        try{
            for (int i = listDecibels.size()-1; i>=0; i--){
                if (listDecibels.get(i)>=90)
                    iCount++;
                else
                    break;
            }
        }catch(Exception ex){
            ex.printStackTrace();
            iCount = 0;
        }
        return iCount;
    }

    /**
     * Scales a reading to graph units: 50 dB with dDipPx 2 gives 1.2 * 50 * 2 = 120.
     */
    double getGraphVal(double dDecibel){
        return 1.2 * dDecibel * dDipPx;
    }

    public void startListener() {
        try {
            // A new listener replaces any previous one on every call, which is stopped first so
            // that it lets go of the microphone; failures are swallowed, so the meter simply stays
            // silent.
            stopListener();
            listener = new DecibelListener(this);
            listener.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Throws nothing, so a null or already stopped listener is simply ignored.
     */
    public void stopListener() {
        try {
            listener.stop();
        } catch (Exception ex) {
        }
    }

    public void initAppSpecifics(){
        iSplendAppID = SPLEND_APP_ID_DECIBEL;
        strCyvaNiaMarketURI = "market://details?id=com.cyvania.decibel";
        strSKU_RemoveAds = "iap_decibel_remove_ads";
        bFacebookAppInvitesEnabled = true;
        strFacebookAppInvitesAppLinkURL = "https://fb.me/YOUR_APP_LINK_ID";
        strFacebookAppInvitesPreviewImgURL = "http://meter-apps.example/app_icons/decibel.png";
        FacebookSdk.sdkInitialize(this);
    }

    public void inviteToAppOnFacebook(Activity act){
        try {
            // The invite dialog opens only when the device is online, invites are enabled, both
            // URLs are non-empty and the SDK says it can show the dialog; otherwise nothing
            // happens.
            if (isOnline() && bFacebookAppInvitesEnabled && (strFacebookAppInvitesAppLinkURL.length() > 0) && (strFacebookAppInvitesPreviewImgURL.length() > 0))
                if (FacebookSdk.isInitialized() && AppInviteDialog.canShow()) {
                    AppInviteContent content = new AppInviteContent.Builder()
                            .setApplinkUrl(strFacebookAppInvitesAppLinkURL)
                            .setPreviewImageUrl(strFacebookAppInvitesPreviewImgURL).build();
                    AppInviteDialog.show(act, content);
                }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public void onCreate() {
        super.onCreate();
        setts = new DecibelSettings(this);

        analytics = GoogleAnalytics.getInstance(this);
        // Locally stored hits are batched and sent every 1800 seconds.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker(getResStr(R.string.GATrackingID));
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }

    /**
     * Ads mode 1 turns ads off, and any other stored value, including the default 0, allows them.
     */
    public boolean canShowAds(){
        return !(setts.iMonetizerAdsMode == 1);
    }

    public boolean canShowAdsInterstitial(){
        if (canShowAds()){

        };
        return false;
    }

    public static Tracker tracker;
    public static GoogleAnalytics analytics;
}
