/*
 * Checks the kernel library through the decibel app. It covers SaDB's creation, reads, writes and
 * version upgrades on a small notes database, plus SQL quoting, SaTag, language switching, advice
 * toasts, network state, dp to px conversion, store links, interstitial pacing, the soft menu key
 * and permission requests. Database tests reopen NotesDB at chosen versions, so one database file
 * passes through several versions within a test.
 */
package com.cyvania.kernel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;

import com.cyvania.decibel.DecibelApp;
import com.cyvania.kernel.xml.SaTag;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class KernelTest {
    DecibelApp app = (DecibelApp) RuntimeEnvironment.getApplication();

    /** A library caller's database: notes, with a column added in each version. */
    static class NotesDB extends SaDB {
        /**
         * initDBConfig reads this, so open() sets it before each construction.
         */
        static int version;

        NotesDB(Context c) {
            super(c);
        }

        public void initDBConfig() {
            DB_VERSION = version;
            DB_FILE = "notes.db";
            LOG_TAG = "NotesDB";
            TABLE_CREATE = new String[] {"CREATE TABLE notes (id INTEGER PRIMARY KEY, text TEXT)"};
            TABLE_DROP = new String[] {"DROP TABLE IF EXISTS notes"};
            TABLE_UPGRADE_FROM_1_TO_2 = new String[] {"ALTER TABLE notes ADD COLUMN author TEXT"};
            TABLE_UPGRADE_FROM_2_TO_3 = new String[] {"ALTER TABLE notes ADD COLUMN day TEXT"};
            // The 1 to 3 script runs both single steps in order, so a version 1 file reaches
            // version 3 in one upgrade.
            TABLE_UPGRADE_FROM_1_TO_3 = new String[] {TABLE_UPGRADE_FROM_1_TO_2[0], TABLE_UPGRADE_FROM_2_TO_3[0]};
        }
    }

    static NotesDB open(int version) {
        NotesDB.version = version;
        NotesDB db = new NotesDB(RuntimeEnvironment.getApplication());
        db.open();
        return db;
    }

    static int count(SaDB db) {
        // Each cursor is closed right after it is read, so none stays open when the test closes
        // the database.
        Cursor c = db.execSelect("SELECT COUNT(*) FROM notes");
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    static int columns(SaDB db) {
        Cursor c = db.execSelect("SELECT * FROM notes");
        int n = c.getColumnCount();
        c.close();
        return n;
    }

    @Test
    public void dbCreatesStoresAndReads() {
        NotesDB db = open(1);
        // An empty table reports 0 as the last id.
        assertEquals(0, db.getLastInsertID("notes", "id"));
        // VS doubles the apostrophe, so the literal stays a single string and the row reads back
        // as it's.
        assertTrue(db.execInvasive("INSERT INTO notes (text) VALUES ('" + db.VS("it's") + "')"));
        db.execInvasive("INSERT INTO notes (text) VALUES ('two')");
        // Id 2 already belongs to the second row, so this insert fails and execInvasive returns
        // false.
        assertFalse(db.execInvasive("INSERT INTO notes (id, text) VALUES (2, 'taken')"));
        assertEquals(2, db.getLastInsertID("notes", "id"));
        Cursor c = db.execSelect("SELECT text FROM notes WHERE id = 1");
        c.moveToFirst();
        assertEquals("it's", c.getString(0));
        c.close();
        db.close();
        // Once closed, execSelect gives null and the last id falls back to 0.
        assertNull(db.execSelect("SELECT * FROM notes"));
        assertEquals(0, db.getLastInsertID("notes", "id"));
    }

    @Test
    public void dbUpgradesRunTheirScriptsOrDropAndRecreate() {
        NotesDB db = open(1);
        db.execInvasive("INSERT INTO notes (text) VALUES ('kept')");
        db.close();
        db = open(2);
        // Version 1 has id and text. Version 2 adds author for 3 columns and version 3 adds day
        // for 4, and the row survives each step.
        assertEquals(3, columns(db));
        assertEquals(1, count(db));
        db.close();
        db = open(3);
        assertEquals(4, columns(db));
        assertEquals(1, count(db));
        db.close();
        db = open(4); // no script for 3 -> 4: the tables start anew
        // Dropping and recreating the table leaves only the two original columns and no rows.
        assertEquals(2, columns(db));
        assertEquals(0, count(db));
        db.close();

        // A fresh version 1 file opened at version 3 runs the combined 1 to 3 script.
        app.deleteDatabase("notes.db");
        open(1).close();
        db = open(3);
        assertEquals(4, columns(db));
        db.close();
    }

    @Test
    public void vsQuotesForSqlLiterals() {
        NotesDB db = open(1);
        assertEquals("it''s ''ok''", db.VS("it's 'ok'"));
        // null gives an empty string.
        assertEquals("", db.VS(null));
        db.close();
    }

    @Test
    public void tagHoldsTextSubTagsAndAttributes() {
        SaTag tag = new SaTag("note", "hello");
        // With no attribute map the lookup gives an empty string, but a map that lacks the key
        // gives null.
        assertEquals("", tag.getAttribVal("lang"));
        tag.hmAttribs = new HashMap<String, String>();
        tag.hmAttribs.put("lang", "en");
        tag.listSubTags = new ArrayList<SaTag>();
        tag.listSubTags.add(new SaTag("author", "Ann"));
        assertEquals("en", tag.getAttribVal("lang"));
        assertNull(tag.getAttribVal("missing"));
        assertEquals("Ann", tag.listSubTags.get(0).strText);
        assertEquals("hello", tag.strText);
    }

    @Test
    public void languageSwitches() {
        app.setLang("DE");
        // The code "DE" ends up as the language de.
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
        app.setLangEnglishOrDefault(true);
        assertEquals("en", app.getResources().getConfiguration().locale.getLanguage());
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
        try {
            // false takes only the default locale's language, so pt_BR becomes pt without the
            // country.
            app.setLangEnglishOrDefault(false);
            assertEquals("pt", app.getResources().getConfiguration().locale.toString());
        } finally {
            // The default locale is restored so later tests see the one they started with.
            Locale.setDefault(before);
        }
    }

    @Test
    public void adviseToastsAndVibrates() {
        app.advise("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        // advise shows the text as a toast and vibrates for 100 ms.
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        app.toastLong(com.cyvania.decibel.R.string.ok);
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlineAndWiFiFollowTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network is connected but is not WiFi.
        assertTrue(app.isOnline());
        assertFalse(app.isOnlineOnWiFi());
        // A connected WiFi network makes both checks true; with no active network both are false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(app.isOnlineOnWiFi());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(app.isOnline());
        assertFalse(app.isOnlineOnWiFi());
    }

    @Test
    public void dpToPxTruncates() {
        // 3 dp at 1.5 px per dp is 4.5 px. getPx truncates that to 4, while getPxDouble keeps 4.5.
        app.fPxPerDp = 1.5f;
        assertEquals(4, app.getPx(3));
        assertEquals(4.5, app.getPxDouble(3), 0.0001);
    }

    @Test
    public void storeLinksOpenTheStore() {
        app.goToPlayStoreAppPage();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.cyvania.decibel", intent.getDataString());
        // The intent carries FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is
        // started from a context that is not an activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // With the URI field cleared, no activity starts.
        app.strCyvaNiaMarketURI = "";
        app.goToPlayStoreAppPage();
        assertNull(shadowOf(app).getNextStartedActivity());
        app.goToDeveloperSiteOnGooglePlay();
        assertEquals("market://search?q=pub:\"Example Developer\"", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void interstitialsArePacedByTheInterval() {
        InterstitialAd ia = new InterstitialAd();
        // An ad that has not loaded is not shown, even though a show is allowed.
        assertFalse(app.showInterstitial(ia));
        assertTrue(app.possibleInterstitial());
        app.loadInterstitial(ia);
        // Once loaded, the ad shows and the show time is stamped, which closes the window for
        // further ads; a load right after leaves the ad unloaded.
        assertTrue(app.showInterstitial(ia));
        assertFalse(app.possibleInterstitial());
        app.loadInterstitial(ia);
        assertFalse(ia.isLoaded());

        // A last show 61 minutes back reopens the window, while ads mode 1 closes it whatever the
        // time.
        app.lLastInterstitialShowMillis = System.currentTimeMillis() - 61 * 60 * 1000L;
        assertTrue(app.possibleInterstitial());
        app.setts.iMonetizerAdsMode = 1;
        assertFalse(app.possibleInterstitial());
    }

    @Test
    public void softMenuKeyIsForced() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).get();
        // Robolectric answers hasPermanentMenuKey itself, so the field is read here.
        java.lang.reflect.Field field = android.view.ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
        field.setAccessible(true);
        field.setBoolean(android.view.ViewConfiguration.get(act), true);
        app.forceSoftMenuKey(act);
        assertFalse(field.getBoolean(android.view.ViewConfiguration.get(act)));
    }

    @Test
    public void permissionRequestsAnswerAtOnceWhenTheyCan() {
        Activity act = Robolectric.buildActivity(Activity.class).get();
        final StringBuilder answers = new StringBuilder();
        SaPermReqCallback callback = new SaPermReqCallback() {
            public void onPermissionGranted() { answers.append("granted "); }
            public void onPermissionRejected() { answers.append("rejected "); }
        };
        // An empty permission list is answered at once with rejected.
        app.PERM_request(new String[0], "t", "m", callback, act, 1);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With RECORD_AUDIO granted, the callback hears granted at once, without any dialog.
        app.PERM_request(new String[] {Manifest.permission.RECORD_AUDIO}, "t", "m", callback, act, 1);
        assertEquals("rejected granted ", answers.toString());
        // VIBRATE has not been granted, so the pair is not all granted.
        assertFalse(app.PERM_allPermsGranted(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE}));
    }
}
