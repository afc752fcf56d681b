/*
 * Exercises the decibel meter's main screen under Robolectric: start-up state, the permission
 * answer, the listening service, the live readouts and needle, the graph, reset, the info toast
 * and the menu. Service tests feed a generated WAV file through Host and wait in real time.
 * Display tests write readings straight into the app's fields and let the screen's timer show
 * them.
 */
package com.cyvania.decibel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application application = RuntimeEnvironment.getApplication();

    ActivityController<MainActivity> granted() {
        // RECORD_AUDIO is granted before setup, so the permission message never opens and the
        // meter can start at once.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void assertReadouts(MainActivity act, String min, String avg, String max) {
        // The three readouts are compared as one string, so a failure shows all of them together.
        assertEquals(min + " " + avg + " " + max, Host.text(act, R.id.tvMin) + " " + Host.text(act, R.id.tvAvg) + " " + Host.text(act, R.id.tvMax));
    }

    /** Sets readings as the service would have them, and lets the timer show them. */
    static void readings(MainActivity act, Double... values) throws InterruptedException {
        // The fields are set as the service would set them. The average is the sum over the count,
        // so 50, 70 and 63.8 give 183.8 / 3 = 61.27.
        act.app.listDecibels = new ArrayList<Double>(Arrays.asList(values));
        act.app.dDecibelCurrent = values[values.length - 1];
        act.app.dDecibelCount = values.length;
        act.app.dDecibelSum = 0;
        for (double v : values)
            act.app.dDecibelSum += v;
        act.app.dDecibelAvg = act.app.dDecibelSum / values.length;
        // Waits 500 ms of real time while idling the main looper, so the screen's timer redraws
        // from these fields.
        Host.run(500);
    }

    @Test
    public void startOpensTheMeterScreen() {
        ActivityController<MainActivity> controller = granted();
        MainActivity act = controller.get();
        DecibelApp app = (DecibelApp) application;
        assertTrue(app.setts.lFirstRegisteredLaunchMillis > 0);
        // The first start stores its launch time both in setts and in the SaAppSettings
        // preferences.
        assertEquals(app.setts.lFirstRegisteredLaunchMillis, application.getSharedPreferences("SaAppSettings", Context.MODE_PRIVATE).getLong("FirstRegisteredLaunchMillis", 0));
        assertNotNull(DecibelApp.tracker);
        assertTrue(FacebookSdk.isInitialized());
        assertEquals("Decibel Meter", act.toolbar.getTitle().toString());
        assertSame(act.toolbar, act.findViewById(R.id.toolbar));
        assertNotNull(act.ivNeedle.getDrawable());
        assertReadouts(act, "-", "-", "-");
        assertEquals(View.VISIBLE, act.avMain.getVisibility());
        controller.pause();
    }

    @Test
    public void permissionAllowedRelaunchesAndMeters() {
        ActivityController<MainActivity> controller = Host.start(true);
        // Host.start answers allow and the activity relaunches; the relaunched activity has the
        // meter active.
        assertTrue(controller.get().app.bActiveMeter);
        assertTrue(controller.get().app.areAudioRecordPermGranted());
        controller.pause();
    }

    @Test
    public void permissionRefusedToasts() {
        ActivityController<MainActivity> controller = Host.start(false);
        assertFalse(controller.get().app.bActiveMeter);
        assertEquals(application.getString(R.string.perm_audio_record_rejected_msg), ShadowToast.getTextOfLatestToast());
        // A refusal shows the toast and starts no relaunch.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.pause();
    }

    @Test
    public void measuringRunsUntilTheScreenPauses() throws Exception {
        // Gives five seconds of samples at amplitude 10000, which outlasts the waits below.
        Host.wav(10000, 5);
        ActivityController<MainActivity> controller = granted();
        DecibelApp app = controller.get().app;
        ServiceController<ListenerService> service = Host.startService(controller.get());
        assertNotNull(service);
        Host.run(1000);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(app.bServiceActive);
        // After a second of sampling there are at least three readings and a wake lock is held.
        // Metering has also set the rating condition in preferences.
        assertTrue(app.listDecibels.size() >= 3);
        assertEquals(80.0, app.dDecibelCurrent, 0.01); // 20 * log10(10000)
        assertEquals(80.0, app.dDecibelAvg, 0.01);
        assertTrue(application.getSharedPreferences("SaAppSettings", Context.MODE_PRIVATE).getBoolean("RatingConditionAppSpecific", false));
        DecibelListener first = app.listener;
        service.startCommand(0, 2); // a second start lets go of the first recorder
        assertNull(first.mRecorder);

        // Pausing ends the meter: the sampler thread finishes, the wake lock is released and the
        // recorder is let go.
        Host.stop(controller, service);
        assertFalse(service.get().thread.isAlive());
        assertFalse(lock.isHeld());
        assertFalse(app.bServiceActive);
        assertNull(app.listener.mRecorder);

        service = Robolectric.buildService(ListenerService.class).create().startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf()); // the meter is off
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(app.bServiceActive);
    }

    @Test
    public void silenceIsNotRecordedAndLoudReadingsSpreadAndTheHistoryIsTrimmed() throws Exception {
        // Silence at amplitude 0 yields no readings, so the history stays empty.
        Host.wav(0, 1);
        ActivityController<MainActivity> controller = granted();
        DecibelApp app = controller.get().app;
        ServiceController<ListenerService> service = Host.startService(controller.get());
        Host.run(600);
        assertTrue(app.listDecibels.isEmpty());
        Host.stop(controller, service);

        Host.wav(32767, 5);
        controller = granted();
        app.iScreenWidth = 50; // with 1 px per dp, 50 - 44 = 6 readings fit
        service = Host.startService(controller.get());
        Host.run(2000);
        Host.stop(controller, service); // the sampler has ended, so the list holds still
        assertEquals(6, app.listDecibels.size());
        // 20 * log10(32767) is about 90.31 dB. Every kept reading must lie between that and about
        // 115.31, and at least one must be 5 dB or more above it.
        double loud = 20 * Math.log10(32767);
        for (double v : app.listDecibels)
            assertTrue(v + " spread too far", v >= loud && v <= loud + 25);
        assertTrue(app.listDecibels.stream().anyMatch(v -> v >= loud + 5));
    }

    @Test
    public void liveDisplayShowsTheLevel() throws Exception {
        ActivityController<MainActivity> controller = granted();
        MainActivity act = controller.get();
        readings(act, 50.0, 70.0, 63.8);
        // The title cuts the current 63.8 to 63 rather than rounding it. The average 61.27 shows
        // as 61, and the min and max are 50 and 70.
        assertEquals("Decibel Meter: 63 dB", act.toolbar.getTitle().toString());
        assertReadouts(act, "50 dB", "61 dB", "70 dB");
        // The needle maps dB onto 270 degrees, starting at -135, so 63.8 gives -135 + 143.55 =
        // 8.55 degrees.
        assertEquals(-135f + 63.8f / 120 * 270, act.fLastDegrees, 0.01);
        // Three readings are too few for the reset button to show.
        assertEquals(View.GONE, act.ivReset.getVisibility());
        assertNotNull(act.ivGraph.getDrawable());

        Double[] sixteen = new Double[16]; // 16 samples of 200 ms pass the 3 s
        Arrays.fill(sixteen, 60.0);
        readings(act, sixteen);
        assertEquals(View.VISIBLE, act.ivReset.getVisibility());
        controller.pause();
    }

    @Test
    public void graphScalesAndUpdatesMinAndMax() throws Exception {
        ActivityController<MainActivity> controller = granted();
        MainActivity act = controller.get();
        DecibelApp app = act.app;
        // Pausing first ends the meter, so only the calls below change min and max.
        controller.pause();
        app.dDipPx = 2;
        // With dDipPx at 2, a value of 100 maps to 240, and the graph for the three readings below
        // is 288 high.
        assertEquals(240, app.getGraphVal(100), 0.001);
        app.listDecibels = new ArrayList<Double>(Arrays.asList(45.0, 30.0, 90.0));
        assertEquals(288, act.getGraph().getHeight());
        assertEquals(30.0, app.dDecibelMin, 0);
        assertEquals(90.0, app.dDecibelMax, 0);
        // The max stays 90 although the new list no longer holds it, so getGraph keeps its
        // extremes across calls; 20 lowers the min.
        app.listDecibels = new ArrayList<Double>(Arrays.asList(20.0));
        act.getGraph();
        assertEquals(20.0, app.dDecibelMin, 0);
        assertEquals(90.0, app.dDecibelMax, 0);
    }

    @Test
    public void getLast90sCountsTheLoudRunAtTheEnd() {
        DecibelApp app = (DecibelApp) application;
        // Only the run of loud readings at the end counts. Here 92, 95 and 91 give 3, and the 85
        // before them does not count. Appending 89.9 ends the run, so the count drops to 0.
        app.listDecibels = new ArrayList<Double>(Arrays.asList(85.0, 92.0, 95.0, 91.0));
        assertEquals(3, app.getLast90s());
        app.listDecibels.add(89.9);
        assertEquals(0, app.getLast90s());
    }

    @Test
    public void resetClearsTheReadings() throws Exception {
        ActivityController<MainActivity> controller = granted();
        MainActivity act = controller.get();
        Double[] sixteen = new Double[16];
        Arrays.fill(sixteen, 60.0);
        readings(act, sixteen);
        // Sixteen readings show the reset button. Clicking it and waiting a second clears the
        // history, count, title and readouts, and hides the button again.
        act.ivReset.performClick();
        Host.run(1000);
        assertTrue(act.app.listDecibels.isEmpty());
        assertEquals(0, act.app.dDecibelCount, 0);
        assertEquals("Decibel Meter", act.toolbar.getTitle().toString());
        assertReadouts(act, "-", "-", "-");
        assertEquals(View.GONE, act.ivReset.getVisibility());
        controller.pause();
    }

    @Test
    public void infoShowsTheExamples() {
        ActivityController<MainActivity> controller = granted();
        controller.get().findViewById(R.id.ivInfo).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Examples:"));
        controller.pause();
    }

    @Test
    public void menuOffersItsItemsByOnlineStateAndAdsMode() {
        ActivityController<MainActivity> controller = granted();
        MainActivity act = controller.get();
        Menu menu = act.toolbar.getMenu();
        // While online with ads on, all three items show.
        assertTrue(menu.findItem(R.id.action_more_apps).isVisible());
        assertTrue(menu.findItem(R.id.action_remove_ads).isVisible());
        assertEquals("Recommend Decibel Meter", menu.findItem(R.id.action_recommend_on_fb).getTitle().toString());
        assertTrue(menu.findItem(R.id.action_recommend_on_fb).isVisible());

        menu.performIdentifierAction(R.id.action_more_apps, 0);
        assertEquals("market://search?q=pub:\"Example Developer\"", shadowOf(application).getNextStartedActivity().getDataString());
        // The invite goes to the Facebook SDK, whose 4.42 AppInviteDialog can no longer show.
        menu.performIdentifierAction(R.id.action_recommend_on_fb, 0);
        // The invite starts no activity.
        assertNull(shadowOf(application).getNextStartedActivity());

        // A null active network means offline, and mode 1 means ads are removed. Rebuilding the
        // menu after idling hides all three items.
        shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        act.app.setts.iMonetizerAdsMode = 1;
        act.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.findItem(R.id.action_more_apps).isVisible());
        assertFalse(menu.findItem(R.id.action_recommend_on_fb).isVisible());
        assertFalse(menu.findItem(R.id.action_remove_ads).isVisible());
        controller.pause();
    }
}
