/*
 * Serves as an abstract Application base that subclasses complete through canShowAds,
 * canShowAdsInterstitial and initAppSpecifics. onCreate builds the date tool and the pixels-per-dp
 * factor, then calls initAppSpecifics. Banner and interstitial loading is gated on canShowAds and
 * on an active network. Interstitials are paced through lLastInterstitialShowMillis, which
 * showInterstitial writes and possibleInterstitial reads. Beside the ad code it offers shared
 * helpers for dp conversion, connectivity checks, resources, toasts, vibration, switching the
 * resource locale, opening store pages and the runtime permission request flow for activities.
 */
package com.cyvania.kernel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.cyvania.kernel.tools.DateTimeTool;
import com.cyvania.kernel.tools.NumberTool;
import com.cyvania.kernel.tools.TextTool;

import java.lang.reflect.Field;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public abstract class SaApp extends Application {

	public static final String EMAIL_SUPPORT_AT_CYVANIA = "support@appmaker.example";
	
	/**
	 * Distinct constants from 1 to 10, each usable as a value for iSplendAppID.
	 */
	public static final int SPLEND_APP_ID_SPLENDO 		= 1;
	public static final int SPLEND_APP_ID_ARSEN 		= 2;
	public static final int SPLEND_APP_ID_BMICALC		= 3;
	public static final int SPLEND_APP_ID_SPLENDSHOT	= 4;
	public static final int SPLEND_APP_ID_VOICEREC 		= 5;
	public static final int SPLEND_APP_ID_DECIBEL	 	= 6;
	public static final int SPLEND_APP_ID_SPLENDMANAGER	= 7;
	public static final int SPLEND_APP_ID_TORCH			= 8;
	public static final int SPLEND_APP_ID_SHARK			= 9;
	public static final int SPLEND_APP_ID_ADLER			= 10;
	
    public NumberTool _nt = new NumberTool();
    public DateTimeTool _dt = null;
    public TextTool _tt = new TextTool();
    /**
     * Pixels for one dp, set in onCreate; until then it stays 0, so getPx and getPxDouble return
     * 0.
     */
    public float fPxPerDp = 0.0f;
    public int iSplendAppID = 0;
    public String strCyvaNiaMarketURI = "";
    public String strSKU_RemoveAds = "";
    public String strLicencePublicKeyBase64 = "";
    public long lLastBillingHelperInitMillis = 0;
    /**
     * Set to true for 500 ms after each banner load by the listener in loadAd, then reset; it
     * stays false while no ad has loaded.
     */
    public boolean bAfterAdLoadAnimsDisabled = false;
    /**
     * Wall-clock millis of the last interstitial shown; the initial 0 lets the first interval
     * check pass at once, since the current time far exceeds the interval.
     */
    public long lLastInterstitialShowMillis = 0;
    /**
     * The checks compare elapsed time against 60 * 1000 * this value, so the default 60 gives
     * 3,600,000 ms; being static and non-final, a change applies to every caller.
     */
    public static long INTERSTITIAL_INTERVAL_MINUTES = 60;
    
    // Facebook AppInvites	
 	public boolean bFacebookAppInvitesEnabled = false;
 	public String strFacebookAppInvitesAppLinkURL = "";
 	public String strFacebookAppInvitesPreviewImgURL = "";
    
    // Common ad settings ////////////////////////////////
    public abstract boolean canShowAds();
    public abstract boolean canShowAdsInterstitial();
    	
    // Common AdMob settings ////////////////////////////////
    public void loadAd(final AdView av) { 
        loadAd(av, null);
    }
    
    /**
     * The banner is hidden first, so it stays GONE when ads are off, the device is offline or the
     * load never succeeds; only a successful load makes it visible.
     */
    public void loadAd(final AdView av, final SaAdLoadCallback salc) { 
        try {
        		av.setVisibility(View.GONE);
        		
                if (canShowAds()) {
                        
        				if (!isOnline())
        						return;
        	        
                        AdRequest adRequest = new AdRequest.Builder()
                                .build();
                        
                        av.setAdListener(new AdListener() { 
                                public void onAdLoaded() {

                                		// canShowAds is checked again when the load completes, so
                                		// a change made while the request was in flight keeps the
                                		// banner hidden.
                                		if (canShowAds()) {
	                                        bAfterAdLoadAnimsDisabled = true;
	                                        
	                                        // The Handler binds to the looper of the thread
	                                        // running this callback, and the posted runnable
	                                        // clears the flag 500 ms later.
	                                        new Handler().postDelayed(new Runnable() {
	        				
	        									@Override
	        									public void run() {
	        										bAfterAdLoadAnimsDisabled = false;
	        									}
	        								}, 500);
	                                        
	        								av.setVisibility(View.VISIBLE);
	        								
	                        				// The callback fires only after the banner has been
	                        				// made visible, never on a failed load or when ads are
	                        				// off.
	                        				if (salc != null)
	                        					salc.onAdLoad();
                                		
                                		}
                                } 
                        });
                        av.loadAd(adRequest);
                }
        }
        catch (Exception e) {
                // Any exception, such as a null AdView, is only printed, and the view keeps
                // whatever state it had reached.
                e.printStackTrace();
        }
    }
    
    /**
     * Returns true only when ads are allowed, a network is connected and more than the interval
     * has passed since the last show; with the default 60 minutes, a show 59 minutes ago gives
     * false.
     */
    public boolean possibleInterstitial() {
		try {
	        if (canShowAds()) {
	                        
	        		if (isOnline() && (System.currentTimeMillis() - lLastInterstitialShowMillis) > (60 * 1000 * INTERSTITIAL_INTERVAL_MINUTES))
	        				return true;
	                }
	        }
	        catch (Exception e) {
	        	return false;
	        }
	        
	        return false;
    }
    
    public boolean showInterstitial(InterstitialAd ia) {
    		boolean bShowed = false;
    	
			try {
                // canShowAds and connectivity are not checked here, only in loadInterstitial; the
                // timestamp is recorded before show, so a show that throws still starts a new
                // interval.
                if (ia.isLoaded() && (System.currentTimeMillis() - lLastInterstitialShowMillis) > (60 * 1000 * INTERSTITIAL_INTERVAL_MINUTES)) { 
        	        	lLastInterstitialShowMillis = System.currentTimeMillis();
        	        	ia.show();
        	        	bShowed = true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
			
			return bShowed;
    }
    
    public void loadInterstitial(InterstitialAd ia) {
			try {
                // A new interstitial is requested only when possibleInterstitial passes, so no
                // request goes out while the interval since the last show is still running.
                if (possibleInterstitial()) {
                                        
                        AdRequest adRequest = new AdRequest.Builder()
                            .build();
                        
                        ia.loadAd(adRequest);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
	}
    
    // Common settings ////////////////////////////////
    @Override
    public void onCreate() { 
            super.onCreate();

            // Needs this Application as its Context, so _dt stays null until onCreate runs.
            _dt = new DateTimeTool(this);
            
            // For conversion of DP units to PIXELs
            fPxPerDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()); 
            
            // Subclass setup runs last, so it can already use _dt and fPxPerDp.
            initAppSpecifics();
    }
    public abstract void initAppSpecifics();
    
    /**
     * Uses reflection to set the private sHasPermanentMenuKey field of the activity's
     * ViewConfiguration to false, so the framework treats the device as having no hardware menu
     * key; any failure, such as the field not existing on the running platform, is silently
     * ignored.
     */
    public void forceSoftMenuKey(Activity act) {
		try {
			
            ViewConfiguration config = ViewConfiguration.get(act);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
            }
            
		} 
		catch (Exception e)  { }
	}
	
	public int getPx(int dp) {
		// The cast truncates toward zero: with fPxPerDp 2.625 and 10 dp, 26.25 becomes 26.
		return (int) (fPxPerDp * dp);
	}
	
	public double getPxDouble(double dp) {
		return fPxPerDp * dp;
	}
	
	public void l(String msg) {
		Log.d("SYNC", msg);	
	}
	
	/**
	 * True only when an active network exists and reports itself connected; any network type
	 * counts.
	 */
	public boolean isOnline() { 
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected())
	    		return true;
	    
	    return false;
	}
	
	/**
	 * Unlike isOnline, this requires the active network to be Wi-Fi in the CONNECTED state, and it
	 * tolerates a null ConnectivityManager.
	 */
	public boolean isOnlineOnWiFi() { 
		boolean connected = false;
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) { 
	        NetworkInfo nInfo = connectivity.getActiveNetworkInfo();
		    if (nInfo != null && nInfo.getType() == ConnectivityManager.TYPE_WIFI && nInfo.getState() == NetworkInfo.State.CONNECTED) {
		      	connected = true;
		    }
		}
		return connected;
    }
	
	public String getResStr(int res_id) {
        return getResources().getString(res_id);	
	}
	
	public int getResColor(int res_id) {
		return ContextCompat.getColor(this, res_id);
	}

	public float getResDim(int res_id) {
		return getResources().getDimension(res_id);	
	}
	
	public void toast(int res_id) {
		Toast.makeText(this, res_id, Toast.LENGTH_SHORT).show();
	}
	
	public void toast(String s) {
    	Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}
	
	public void toastLong(int res_id) {
		Toast.makeText(this, res_id, Toast.LENGTH_LONG).show();
	}
	
	public void toastLong(String s) {
    	Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Pairs a short toast with the 100 ms vibration.
	 */
	public void advise(int res_id) {
		toast(res_id);
    	vibrateShort();		
	}
	
	public void advise(String s) {
    	toast(s);
    	vibrateShort();
	}
	
	/**
	 * Durations are in milliseconds: 500 here, and 100, 1000 and 1500 in the variants below.
	 */
	public void vibrate()  { 
		((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
	}

	public void vibrateShort()  { 
		((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
	}
	
	public void vibrateLong()  { 
		((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
	}

	public void vibrateLonger()  { 
		((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1500);
	}
	
	// Lang
	public void setLangEnglishOrDefault(boolean bEngToDef) {
		// true forces English; false restores the device's default language.
		if (bEngToDef)
			setLang("en");
		else
			setLangDefault();
	}
	
	public void setLang(String lang) {
    	
		try {
	    	Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			// Only the language is set, lowercased, with no country, and updateConfiguration
			// applies it to the app's Resources, so strings read afterwards resolve against it.
			conf.locale = new Locale(lang.toLowerCase());
			res.updateConfiguration(conf, dm);

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setLangDefault() {
		
		try {
		    	Resources res = getResources();
				DisplayMetrics dm = res.getDisplayMetrics();
				Configuration conf = res.getConfiguration();
				// Rebuilds the locale from the system default's language only, dropping any
				// country part.
				conf.locale = new Locale(Locale.getDefault().getLanguage().toLowerCase());
				res.updateConfiguration(conf, dm);
	
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void goToDeveloperSiteOnGooglePlay() {
		
		try {
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://search?q=pub:\"Example Developer\""));
			// NEW_TASK is needed because startActivity is called from the Application context
			// rather than from an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			startActivity(intent);
				
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void goToPlayStoreAppPage() {

		try {
				// Does nothing while strCyvaNiaMarketURI is empty, its initial value.
				if (strCyvaNiaMarketURI.length() > 0) {
					Uri uri = Uri.parse( strCyvaNiaMarketURI );
					Intent goTo = new Intent(Intent.ACTION_VIEW, uri);

					goTo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(goTo);
				}
		}
		catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	// PERMISSIONS
	public void PERM_msg(String title, String msg, Activity act, DialogInterface.OnClickListener dcl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(title)
		  .setMessage(msg)
		  .setPositiveButton(R.string.ok, dcl);
	 
		AlertDialog dialog = builder.create();
		// The dialog can't be cancelled, so it closes only through the OK button, whose listener
		// dcl runs the next step.
		dialog.setCancelable(false);
		dialog.show(); 
	}
	
	/**
	 * Checks every permission without stopping early; an empty array yields true.
	 */
	public boolean PERM_allPermsGranted(String[] perms) {
		boolean bAllGranted = true;
		for (int i=0; i<perms.length; i++) {
			int hasPermission = ContextCompat.checkSelfPermission(this, perms[i]);
			if (hasPermission != PackageManager.PERMISSION_GRANTED)
				bAllGranted = false;
		}
		
		return bAllGranted;
	}
	
	public void PERM_request(String[] perms, String msg_title, String msg, SaPermReqCallback sprc, final Activity act, int req_code) {

		// Below Android M permissions are granted at install time, so the callback reports granted
		// without asking.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			sprc.onPermissionGranted();
		else {
			// A null or empty permission list is reported as rejected.
			if (perms == null || perms.length == 0)
				sprc.onPermissionRejected();
			else {
				boolean bAllGranted = PERM_allPermsGranted(perms);
				if (bAllGranted)
					sprc.onPermissionGranted();
				else {
					// bShowRationale becomes true when shouldShowRequestPermissionRationale
					// returns false for any permission. In that case the dialog is shown first and
					// the request starts only after OK; otherwise the request goes straight out.
					boolean bShowRationale = false;
					for (int i=0; i<perms.length; i++) {
						boolean show_rat = ActivityCompat.shouldShowRequestPermissionRationale(act, perms[i]);
						if (!show_rat)
							bShowRationale = true;
					}
					
					if (bShowRationale) {
						PERM_msg(msg_title, msg, act, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {
									// The outcome arrives in the activity's
									// onRequestPermissionsResult with req_code; sprc is not called
									// on this path.
									ActivityCompat.requestPermissions(
											act,
											perms,
											req_code);
						    }
						});
					}
					else {
						ActivityCompat.requestPermissions(
								act,
								perms,
								req_code);
					}
				}
			}
		}
	}
}
