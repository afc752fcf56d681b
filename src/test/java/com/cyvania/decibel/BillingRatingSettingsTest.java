/*
 * Drives the decibel app's launcher activity under Robolectric to check the kernel's billing and
 * rating flows and its settings store. Billing tests set the store's static paid flag before or
 * after start, then read MonetizerAdsMode back from preferences. Rating tests set the rating
 * condition, press back, and check the latest dialog and whether the activity is finishing. The
 * @After hook clears the paid flag, so the next test starts unpaid.
 */
package com.cyvania.decibel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import com.android.vending.billing.InAppStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BillingRatingSettingsTest {
    DecibelApp app = (DecibelApp) RuntimeEnvironment.getApplication();

    /** Plays a store where the remove-ads item is paid for; only the tests do this. */
    static void storePaid(boolean bPaid) throws Exception {
        // bPaid is static, so setBoolean takes null in place of an instance.
        Field field = InAppStore.class.getDeclaredField("bPaid");
        field.setAccessible(true);
        field.setBoolean(null, bPaid);
    }

    /**
     * The flag is static and would otherwise carry over into the next test.
     */
    @After
    public void unpaid() throws Exception {
        storePaid(false);
    }

    ActivityController<MainActivity> start() {
        // RECORD_AUDIO is granted first, so no permission message opens and any dialog a test
        // reads comes from rating.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void back(MainActivity act) {
        // Both halves of the press are sent, then idling runs whatever the key posted to the main
        // looper.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidStoreKeepsAdsAndCancelsThePurchase() {
        ActivityController<MainActivity> controller = start();
        MainActivity act = controller.get();
        // By the end of start, the ownership query has already answered not owned. That set the
        // mode to 0 and stamped the last check time.
        assertEquals(0, app.setts.iMonetizerAdsMode);
        assertTrue(app.setts.lMonetizerRemoveAdsLastCheckMillis > 0);
        assertEquals(View.VISIBLE, act.avMain.getVisibility());

        // With the store unpaid the purchase fails, so the mode stays 0, but the request time was
        // saved before the purchase began.
        act.onRemoveAdsMenuItem(null);
        assertEquals(0, app.setts.iMonetizerAdsMode);
        assertTrue(app.setts.getLong("MonetizerRemoveAdsLastRequestMillis", 0) > 0);
        assertEquals(View.VISIBLE, act.avMain.getVisibility());
        controller.pause();
    }

    @Test
    public void ownedRemoveAdsHidesTheBannerAndTheMenuItem() throws Exception {
        storePaid(true);
        ActivityController<MainActivity> controller = start();
        MainActivity act = controller.get();
        // Idling lets the owned answer reach setAdsMode, which saves mode 1 and updates the banner
        // and menu.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.setts.getInt("MonetizerAdsMode", 0));
        assertEquals(View.GONE, act.avMain.getVisibility());
        assertFalse(act.toolbar.getMenu().findItem(R.id.action_remove_ads).isVisible());
        controller.pause();
    }

    @Test
    public void completedPurchaseRemovesAds() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity act = controller.get();
        // This is set after start: the start query saw no purchase, so only the purchase below
        // sets mode 1.
        storePaid(true);
        act.toolbar.getMenu().performIdentifierAction(R.id.action_remove_ads, 0);
        assertEquals(1, app.setts.getInt("MonetizerAdsMode", 0));
        assertEquals(View.GONE, act.avMain.getVisibility());
        controller.pause();
    }

    @Test
    public void backKeyLeavesWhenNoRatingIsDue() {
        ActivityController<MainActivity> controller = start();
        back(controller.get());
        // The rating condition starts false, so isDue fails and back finishes the activity at once
        // with no dialog.
        assertTrue(controller.get().isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backKeyAsksForRatingThenLeaves() {
        // With the condition true and LastAskForRateMillis still 0, now minus 0 exceeds the
        // three-day interval, so the ask is due.
        app.setts.bRatingConditionAppSpecific = true;
        ActivityController<MainActivity> controller = start();
        MainActivity act = controller.get();
        back(act);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(act.isFinishing());
        assertTrue(app.setts.getLong("LastAskForRateMillis", 0) > 0);

        // The rate button opens the store page. The dismiss that follows finishes the activity,
        // because the back key asked with closing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.cyvania.decibel", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(act.isFinishing());
    }

    @Test
    public void rateDialogComesOnStartADayAfterTheFirstLaunchWithoutClosing() {
        app.setts.bRatingConditionAppSpecific = true;
        // 25 hours back places the first launch over a day ago. The 800 ms of looper time below
        // lets the start-up ask arrive.
        app.setts.lFirstRegisteredLaunchMillis = System.currentTimeMillis() - 25 * 3600 * 1000L;
        ActivityController<MainActivity> controller = start();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining leaves the activity open, since this ask does not close it.
        assertFalse(controller.get().isFinishing());

        // Asked just now: the back key no longer asks and leaves at once.
        ShadowDialog.reset();
        back(controller.get());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void settingsAreReadBackAtTheNextLaunch() {
        long lFirst = app.setts.lFirstRegisteredLaunchMillis;
        // The values are written straight to preferences, and a new DecibelSettings reads them
        // back; the first launch time must stay as it was.
        app.setts.save("MonetizerAdsMode", 1);
        app.setts.save("RatingConditionAppSpecific", true);
        app.setts.save("LastAskForRateMillis", 1234L);
        DecibelSettings next = new DecibelSettings(app);
        assertEquals(1, next.iMonetizerAdsMode);
        assertTrue(next.bRatingConditionAppSpecific);
        assertEquals(1234L, next.lLastAskForRateMillis);
        assertEquals(lFirst, next.lFirstRegisteredLaunchMillis);
    }
}
