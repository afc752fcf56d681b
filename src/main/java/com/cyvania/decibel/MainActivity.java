/*
 * Drives a sound level meter screen: a needle gauge, a scrolling graph and min, average and max
 * labels, all fed from values held in the shared DecibelApp object. onResume checks the
 * record-audio permission, marks the meter active, starts a Timer and, after one second, starts
 * ListenerService if the app reports it is not running. Every app.iMainInterval ms the timer task
 * posts to the UI thread, redraws the graph bitmap, rotates the needle and refreshes the labels,
 * while onPause clears the active flag and stops the timer. Billing, ads, rating prompts and the
 * permission callback hang off the superclass and app helpers.
 */
package com.cyvania.decibel;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.cyvania.kernel.RateDialog;
import com.cyvania.kernel.SaPermReqCallback;
import com.cyvania.kernel.billing.SaActivityBilling;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends SaActivityBilling {

    Toolbar toolbar;
    AdView avMain;
    public DecibelApp app;
    TextView tvMin, tvAvg, tvMax;
    ImageView ivNeedle, ivGraph, ivReset;
    /**
     * Needle angle for a zero reading; the gauge sweeps 270 degrees from -135 to +135, and this
     * holds the angle the last animation ended on.
     */
    float fLastDegrees = -135f;
    Timer timer;
    DecibelTimerTask timerTask;
    Paint paintGraphLine, paintGraphGrid, paintGraphFill, paintTxt;
    int iTicks = 0;
    /**
     * Request code passed to PERM_request and matched again in onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION_RESULT_AUDIO_RECORD = 10;
    public SPRC_AudioRecord sprcAudioRecord = new SPRC_AudioRecord();
    /**
     * Called by initBilling just before initBillingHelper, so the key and the appBilling and
     * settsBilling references are in place before the helper reads them.
     */
    @Override
    public void initBillingSpecifics() {
        // Licence public key of the app for in-app billing
        app.strLicencePublicKeyBase64 = "YOUR_LICENCE_PUBLIC_KEY_BASE64";
        appBilling = app;
        settsBilling = app.setts;
    }

    @Override
    public void updateUIAfterAdsStateChanged() {
        // Ads mode 1 hides the banner; invalidateOptionsMenu reruns onCreateOptionsMenu, so the
        // remove-ads item, shown only in mode 0, follows the new state.
        try {
            if (settsBilling.iMonetizerAdsMode == 1) {
                avMain.setVisibility(View.GONE);
            }
            invalidateOptionsMenu();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void initBilling() {
        try {
            // With ads disabled, the billing helper is only initialized again within 15 minutes of the last init
            if(app.setts.iMonetizerAdsMode!=1
                    || app.lLastBillingHelperInitMillis>=(System.currentTimeMillis()-(1000*60*15))) {
                // The timestamp is refreshed on every init. In mode 1 a create 10 minutes after
                // the last init re-inits and restarts the window, while one 20 minutes after is
                // skipped.
                app.lLastBillingHelperInitMillis = System.currentTimeMillis();
                initBillingSpecifics();
                initBillingHelper();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Starts the superclass purchase flow; any exception is logged rather than crashing the menu
     * handler.
     */
    public void onRemoveAdsMenuItem(MenuItem item) {
        try {
            buyRemoveAds();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClickInfo(View v) {
        Toast.makeText(this,
                "Examples:\n20 dB - Whisper\n40 dB - Quiet library\n60 dB - Conversation\n80 dB - Loud music\n100 dB - Motorcycle\n120 dB - Threshold of pain",
                Toast.LENGTH_LONG).show();
    }
    
    /**
     * Zero serves as the "no value" marker for every statistic: the labels then show "-" and
     * getGraph treats a zero minimum as unset, so tracking starts fresh.
     */
    public void onClickReset(View v) {
        app.listDecibels.clear();
        app.dDecibelMin=0;
        app.dDecibelAvg=0;
        app.dDecibelMax=0;
        app.dDecibelCurrent=0;
        app.dDecibelSum = 0;
        app.dDecibelCount = 0;

        // Waits 200 ms, then fades the reset icon out over 500 ms and sets it GONE at the end,
        // which lets the timer task fade it back in once enough new samples arrive.
        new Handler().postDelayed(new Runnable(){
            public void run(){
                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setInterpolator(new DecelerateInterpolator());
                fadeOut.setDuration(500);
                fadeOut.setAnimationListener(new Animation.AnimationListener(){
                    @Override public void onAnimationStart(Animation arg0){
                        ivReset.setVisibility(View.VISIBLE);
                    }
                    @Override public void onAnimationRepeat(Animation arg0){
                    }
                    @Override public void onAnimationEnd(Animation arg0){
                        ivReset.setVisibility(View.GONE);
                    }
                });
                ivReset.startAnimation(fadeOut);
            }
        }, 200);
    }

    /**
     * The null guard keeps a second resume without a pause from scheduling a second timer. The
     * first run has no delay and later runs repeat every iMainInterval ms.
     */
    public void startUIUpdater() {
        if (timer == null && timerTask == null) {
            timer = new Timer();
            timerTask = new DecibelTimerTask();
            timer.schedule(timerTask, 0, app.iMainInterval);
        }
    }
    /**
     * A cancelled Timer cannot be scheduled again, so both references are nulled here; that lets
     * the guard in startUIUpdater build fresh ones on the next resume.
     */
    public void stopUIUpdater() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        timerTask = null;

        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = null;
    }

    /**
     * run() executes on the Timer's background thread, so all view work is posted to the UI
     * thread.
     */
    public class DecibelTimerTask extends TimerTask {
        @Override
        public void run() {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // A tick posted just before onPause can run after the flag is cleared;
                        // this check makes it do nothing.
                        if (app.bActiveMeter) {
                            ivGraph.setImageBitmap(getGraph());

                            if (app.dDecibelCurrent > 0) {
                                // Pivot in pixels for both axes: half of 200 dp, i.e. 100 dp.
                                double dPivot = app.getPxDouble(200) / 2;
                                // Linear map of the reading onto the 270-degree sweep, e.g. with a
                                // maximum of 120 a reading of 60 gives -135 + 0.5 * 270 = 0
                                // degrees; readings above the maximum go past +135.
                                float fCurrentDegrees = -135f + (float) (app.dDecibelCurrent / app.dMaxDecibelVal) * 270f;

                                RotateAnimation ra = new RotateAnimation(fLastDegrees, fCurrentDegrees, (float) dPivot, (float) dPivot);
                                ra.setDuration(200);
                                ivNeedle.startAnimation(ra);

                                // The next animation starts from here; a zero reading leaves the
                                // needle angle untouched.
                                fLastDegrees = fCurrentDegrees;

                                toolbar.setTitle(Html.fromHtml(app.getResStr(R.string.decibel_app_name) + ": <b>" + (int)app.dDecibelCurrent + " dB</b>"));
                            } else {
                                toolbar.setTitle(Html.fromHtml("<b>" + app.getResStr(R.string.decibel_app_name) + "</b>"));
                            }

                            // The int casts truncate, so 63.8 shows as "63 dB"; a zero value shows
                            // "-".
                            tvMin.setText(app.dDecibelMin>0 ? (int)app.dDecibelMin + " dB" : "-");
                            tvAvg.setText(app.dDecibelAvg>0 ? (int)app.dDecibelAvg + " dB" : "-");
                            tvMax.setText(app.dDecibelMax>0 ? (int)app.dDecibelMax + " dB" : "-");

                            // Shows the reset icon once more than 3000 ms of samples have been
                            // counted, e.g. over 30 samples at a 100 ms interval. The GONE test
                            // keeps the fade-in from restarting on every tick.
                            if (app.dDecibelCount * app.iMainInterval > 3000 && ivReset.getVisibility() == View.GONE) {
                                Animation fadeIn = new AlphaAnimation(0, 1);
                                fadeIn.setInterpolator(new DecelerateInterpolator());
                                fadeIn.setDuration(1000);
                                ivReset.setVisibility(View.VISIBLE);
                                ivReset.startAnimation(fadeIn);
                            }

                            iTicks++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    /**
     * Renders the history into a bitmap as wide as the screen and getGraphVal(dMaxDecibelVal)
     * pixels tall. It walks listDecibels from the last index, taken as "now", back to index 0 and
     * places sample i at x = i dp, so the curve grows rightward. As a side effect it raises
     * dDecibelMax and lowers dDecibelMin, which the timer task then displays.
     */
    public Bitmap getGraph() {
        Bitmap bitmap;
        try {
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            double dWidth = app.iScreenWidth, dHeight =  app.getGraphVal(app.dMaxDecibelVal);
            bitmap = Bitmap.createBitmap((int)dWidth, (int)dHeight, conf);
            Canvas canvas = new Canvas(bitmap);

            double dYTo, dX, dLastX = 0, dLastY = dHeight, dNowX = 0;
            int iCurSec = 0;

            for (int i = app.listDecibels.size()-1; i >= 0; i--) {
                double dVal = app.listDecibels.get(i);
                if (dVal > app.dDecibelMax) {  app.dDecibelMax = dVal; }
                if (dVal < app.dDecibelMin || app.dDecibelMin == 0) { app.dDecibelMin = dVal; }

                // Higher readings sit nearer the top, e.g. height 240 px, maximum 120, reading 30
                // gives y = 240 - 60 = 180.
                dYTo = dHeight - (dVal/app.dMaxDecibelVal * dHeight);
                dX = i * app.dDipPx;

                // The newest sample seeds the previous point, so the first segment has zero
                // length, and it fixes dNowX for the drawing after the loop.
                if (i == app.listDecibels.size()-1) { dLastX = dX; dLastY = dYTo; dNowX = dX; }

                // Paints the background from the top down to the curve, so the area below the line
                // stays transparent.
                canvas.drawLine((int)dX, 0, (int)dX, (int)dYTo, paintGraphFill);
                canvas.drawLine((int)dLastX, (int)dLastY, (int) dX, (int)dYTo, paintGraphLine);

                // iCurSec is milliseconds back from the newest sample, and a labelled grid line
                // falls at each multiple of 10000. With a 100 ms interval that is every 100
                // samples; with 300 ms the sums only hit multiples of 30000, so lines appear every
                // 30 s.
                if (iCurSec % 10000 == 0 && iCurSec > 0) {
                    canvas.drawLine((int) dX, 0, (int) dX, (int)dHeight, paintGraphGrid);
                    // The label sits 10 dp left of its grid line and 2 dp above the bottom edge.
                    canvas.drawText("-" + (iCurSec/1000) + " s", (int)(dX - (app.dDipPx * 10)),  (int)(dHeight - (app.dDipPx * 2)), paintTxt);
                }

                dLastX = dX;
                dLastY = dYTo;
                iCurSec += app.iMainInterval;
            }

            // Blanks everything to the right of the newest sample, then draws the vertical "now"
            // line.
            Rect rect = new Rect((int)dNowX, 0, (int)dWidth, (int)dHeight);
            canvas.drawRect(rect, paintGraphFill);

            canvas.drawLine((int)dNowX, 0, (int)dNowX, (int)dHeight, paintGraphGrid);
            // Level labels start 4 dp right of the now line; the horizontal lines run from the
            // left edge to it, and the +5 px nudge lowers each label toward its line.
            double dTxtX = dNowX + app.dDipPx * 4, dGridVal;

            dGridVal = app.getGraphVal(20);
            canvas.drawLine(0, (int)(dHeight-dGridVal), (int)dNowX, (int)(dHeight-dGridVal), paintGraphGrid);
            canvas.drawText("20 dB", (int)dTxtX, (int)(dHeight-dGridVal + 5), paintTxt);
            dGridVal = app.getGraphVal(40);
            canvas.drawLine(0, (int)(dHeight-dGridVal), (int)dNowX, (int)(dHeight-dGridVal), paintGraphGrid);
            canvas.drawText("40 dB", (int)dTxtX, (int)(dHeight-dGridVal + 5), paintTxt);
            dGridVal = app.getGraphVal(60);
            canvas.drawLine(0, (int)(dHeight-dGridVal), (int)dNowX, (int)(dHeight-dGridVal), paintGraphGrid);
            canvas.drawText("60 dB", (int)dTxtX, (int)(dHeight-dGridVal + 5), paintTxt);
            dGridVal = app.getGraphVal(80);
            canvas.drawLine(0, (int)(dHeight-dGridVal), (int)dNowX, (int)(dHeight-dGridVal), paintGraphGrid);
            canvas.drawText("80 dB", (int)dTxtX, (int)(dHeight-dGridVal + 5), paintTxt);
            dGridVal = app.getGraphVal(100);
            canvas.drawLine(0, (int)(dHeight-dGridVal), (int)dNowX, (int)(dHeight-dGridVal), paintGraphGrid);
            canvas.drawText("100 dB", (int)dTxtX, (int)(dHeight-dGridVal + 5), paintTxt);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Failures, such as createBitmap rejecting a zero width before the screen size is
            // known, fall back to the drawable's bitmap instead of throwing into the timer task.
            bitmap = new BitmapDrawable().getBitmap();
        }
        return bitmap;
    }

    @Override
    public void onResume() {
        // Without the permission the meter stays inactive and the timer is not started; the
        // request result may recreate the activity.
        super.onResume();
        if (app.areAudioRecordPermGranted()) {
            app.bActiveMeter = true;
            startUIUpdater();

            // The one-second delay and the bServiceActive check keep repeated resumes from
            // starting the service again while it is already running.
            new Handler().postDelayed(new Runnable(){
                public void run(){
                    if (!app.bServiceActive) {
                        Intent intServ = new Intent(MainActivity.this, ListenerService.class);
                        startService(intServ);
                    }
                }
            }, 1000);
        } else {
            askForAudioRecordPerm();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Cleared before the timer stops so that any tick already posted to the UI thread returns
        // without drawing.
        app.bActiveMeter = false;
        stopUIUpdater();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first: nearly every later step reads or writes fields on app.
        app = (DecibelApp) getApplication();

        setContentView(R.layout.activity_main);

        ivNeedle = findViewById(R.id.ivNeedle);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // A software layer with a filtering, anti-aliased paint smooths the needle bitmap while it
        // rotates.
        ivNeedle.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);

        ivGraph = findViewById(R.id.ivGraph);
        ivReset = findViewById(R.id.ivReset);
        tvMin = findViewById(R.id.tvMin);
        tvAvg = findViewById(R.id.tvAvg);
        tvMax = findViewById(R.id.tvMax);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        app.iScreenWidth = size.x; app.iScreenHeight = size.y;
        // Pixels per dp; the stroke widths, text sizes and getGraph's x step all scale by it, so
        // it is set before the paints are built.
        app.dDipPx = app.getPxDouble(1);

        paintGraphLine = new Paint();
        paintGraphLine.setAntiAlias(true);
        paintGraphLine.setHinting(Paint.HINTING_ON);
        paintGraphLine.setDither(true);
        paintGraphLine.setStrokeWidth((float)(1.5*app.dDipPx));
        paintGraphLine.setColor(app.getResColor(R.color.graph_end));
        paintGraphLine.setStyle(Paint.Style.STROKE);
        paintGraphLine.setStrokeJoin(Paint.Join.ROUND);
        paintGraphLine.setTextSize((float)app.dDipPx*10);

        paintGraphGrid = new Paint(paintGraphLine);
        // Copies the line paint; a stroke width of 0 draws one-pixel hairlines.
        paintGraphGrid.setStrokeWidth(0);
        paintGraphGrid.setColor(app.getResColor(R.color.white));

        // Same base paint set to FILL in the window background colour, used to cover the graph
        // above the curve and right of "now".
        paintGraphFill = new Paint(paintGraphLine);
        paintGraphFill.setStyle(Paint.Style.FILL);
        paintGraphFill.setColor(app.getResColor(R.color.WindowBg));

        paintTxt = new Paint();
        paintTxt.setColor(app.getResColor(R.color.black));
        paintTxt.setTextSize(10 * ((float)app.dDipPx));
        paintTxt.setAntiAlias(true);
        paintTxt.setHinting(Paint.HINTING_ON);
        paintTxt.setDither(true);
        paintTxt.setStyle(Paint.Style.FILL);
        paintTxt.setStrokeJoin(Paint.Join.BEVEL);

        // Keeps the display on while this window is shown, so the meter keeps updating without
        // interaction.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(2000);
        ivNeedle.startAnimation(fadeIn);

        // Monetization
        avMain = findViewById(R.id.avMain);
        app.loadAd(avMain);

        initBilling();

        //Request a request for rating to the user only after more than 24 hours have elapsed since the first launch
        if (System.currentTimeMillis() > app.setts.lFirstRegisteredLaunchMillis + (3600 * 1000 * 24)) {
            // Shown 750 ms after creation so the dialog opens over the finished layout.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    RateDialog rd = new RateDialog();
                    rd.getRateDialogWithoutClosing(MainActivity.this, app, app.setts, app.setts.bRatingConditionAppSpecific);
                }
            }, 750);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key release is intercepted: it opens the rating dialog and consumes the event,
        // so the default back handling does not run, while ACTION_DOWN still reaches super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            RateDialog rd = new RateDialog();
            rd.getRateDialog(this, app, app.setts, app.setts.bRatingConditionAppSpecific);
            return true;
        }
        else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        for (int i=0; i<menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_more_apps) {
                // The more-apps and recommend items appear only while online; remove-ads appears
                // only in ads mode 0, and the recommend title gets the app name in place of "#1".
                menu.getItem(i).setVisible(app.isOnline());
            }
            else if (menu.getItem(i).getItemId() == R.id.action_remove_ads) {
                menu.getItem(i).setVisible(app.setts.iMonetizerAdsMode == 0);
            }
            else if (menu.getItem(i).getItemId() == R.id.action_recommend_on_fb) {
                menu.getItem(i).setTitle(getString(R.string.recommend_x).replaceFirst("#1", getString(R.string.decibel_app_name)));
                menu.getItem(i).setVisible(app.isOnline());
            }
        }
        return true;
    }
    public void onMoreAppsMenuItem(MenuItem item) {
        try {
            app.goToDeveloperSiteOnGooglePlay();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void onRecommendOnFacebookMenuItem(MenuItem item) {
        try {
            app.inviteToAppOnFacebook(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void askForAudioRecordPerm() {
        // The answer comes back through onRequestPermissionsResult, which routes it to
        // sprcAudioRecord.
        app.PERM_request(new String [] {Manifest.permission.RECORD_AUDIO}, getString(R.string.decibel_app_name), getString(R.string.perm_audio_record_rationale_msg), sprcAudioRecord, this, REQUEST_PERMISSION_RESULT_AUDIO_RECORD);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RESULT_AUDIO_RECORD: {
                // An empty result array, as when the request is interrupted, counts as a
                // rejection.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sprcAudioRecord.onPermissionGranted();
                }
                else {
                    sprcAudioRecord.onPermissionRejected();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * On grant the activity finishes and relaunches with its own intent, so onCreate and onResume
     * run again with the permission held; on rejection only a toast is shown and the meter stays
     * off.
     */
    class SPRC_AudioRecord implements SaPermReqCallback {
        @Override
        public void onPermissionGranted() {
            Intent intent = getIntent(); finish(); startActivity(intent);
        }

        @Override
        public void onPermissionRejected() {
            app.toastLong(R.string.perm_audio_record_rejected_msg);
        }
    }
}
