/*
 * Runs the decibel sampling loop in the background while the app's bActiveMeter flag is set.
 * onStartCommand takes a partial wake lock, marks the service active, restarts the app's listener
 * and starts a thread. Every iMainInterval ms that thread turns the recorder's peak amplitude into
 * decibels, updates the app's running statistics and reading list, and trims the list to the graph
 * width. Once bActiveMeter is cleared, the loop ends and the service stops itself. onDestroy
 * interrupts the thread, stops the listener and releases the wake lock.
 */
package com.cyvania.decibel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Random;

public class ListenerService extends Service {
    DecibelApp app;
    Random rand = new Random();
    Thread thread;

    public static final String WAKE_LOCK_NAME = "DecibelServiceWakeLock";
    PowerManager.WakeLock mWakeLock;
    /**
     * Releases any lock it holds first, then takes a partial wake lock so the CPU keeps running
     * while the screen is off.
     */
    public void WAKE_LOCK_ACQUIRE(){
        try{
            WAKE_LOCK_RELEASE();
            PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);
            mWakeLock.acquire();
        } catch(Exception e) {e.printStackTrace();}
    }
    public void WAKE_LOCK_RELEASE(){
        try{
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
                return;
            }
        }catch(Exception e) {e.printStackTrace(); return;}
        try {
            PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);
            if(mWakeLock.isHeld())
                mWakeLock.release();
            mWakeLock = null;
        } catch(Exception e) {}
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try {
            WAKE_LOCK_ACQUIRE();
            app = (DecibelApp) getApplication();
            app.bServiceActive = true;
            if (app.bActiveMeter) {
                app.startListener();
                // A thread left from an earlier start command is interrupted before a new one
                // replaces it.
                if (thread!=null)
                    thread.interrupt();
                thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            while (app.bActiveMeter) {
                                // Converts peak amplitude to decibels relative to amplitude 1, so
                                // 1000 gives 20 * log10(1000) = 60. An amplitude of 0 gives
                                // negative infinity, which fails the dDB > 0 test below and is not
                                // stored.
                                double dDB = 20.0 * Math.log10(Math.abs((double) app.listener.getMaxAmplitude()));
                                // spread sustained loud readings over a wider range
                                if (dDB>=90.0) {
                                    // The offset steps through 0, 5, 10, 15, 20 with the length of
                                    // the current loud run, plus 0 to 5 at random. For example, 92
                                    // dB after seven loud readings gives (7 % 5) * 5 + 92 + r =
                                    // 102 + r, before the clamp to dMaxDecibelVal.
                                    dDB = (app.getLast90s()%5)*5 + dDB + rand.nextInt(6);
                                }
                                if (dDB > app.dMaxDecibelVal)
                                    dDB = app.dMaxDecibelVal;
                                if (dDB > 0) {
                                    app.dDecibelCurrent = dDB;
                                    app.listDecibels.add(dDB);
                                    app.dDecibelCount++;
                                    app.dDecibelSum += dDB;
                                    app.dDecibelAvg = app.dDecibelSum / app.dDecibelCount;
                                }
                                // The first reading above 40 dB is saved, once, as the
                                // app-specific rating condition.
                                if (!app.setts.bRatingConditionAppSpecific && dDB>40){
                                    app.setts.bRatingConditionAppSpecific = true;
                                    app.setts.save("RatingConditionAppSpecific", app.setts.bRatingConditionAppSpecific);
                                }
                                // keep only as many readings as fit on the graph
                                int iCurSize = app.listDecibels.size();
                                int iCurSizeDiff = iCurSize - app.iScreenWidth;
                                // Capacity is the screen width in dip minus 44: a width of 1080 px
                                // at dDipPx 3 gives 360 - 44 = 316 readings. A larger list keeps
                                // only its newest iMaxSize entries.
                                int iMaxSize = (int)(app.iScreenWidth / app.dDipPx - 44);
                                if (iCurSize>=iMaxSize){
                                    if (iCurSizeDiff == 1)
                                        app.listDecibels.remove(0);
                                    else
                                        app.listDecibels = new ArrayList<Double>(app.listDecibels.subList(iCurSize-iMaxSize, iCurSize));
                                }
                                sleep(app.iMainInterval);
                            }
                            interrupt();
                            stopSelf();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                thread.start();
            }else
                stopSelf();
        } catch (Exception ex) {
            ex.printStackTrace();
            WAKE_LOCK_RELEASE();
            try{stopSelf();}catch (Exception ex2){ex2.printStackTrace();}
        }
        // START_NOT_STICKY means that if the system kills the service, it is not recreated until
        // it is started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // The sampler thread and recorder are stopped before the flag is cleared and the wake
            // lock released. No thread exists when the meter was off at the start.
            if (thread!=null)
                thread.interrupt();
            app.stopListener();
            app.bServiceActive = false;
            WAKE_LOCK_RELEASE();
        }catch(Exception ex){}
    }
}
