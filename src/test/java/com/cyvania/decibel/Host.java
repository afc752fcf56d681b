package com.cyvania.decibel;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The part of Android that Robolectric only records: the user's answer to the permission
 * request, the relaunch that the activity asks for, and ListenerService's start and stop. Time
 * on the main looper goes on with real time, since the meter samples in real time.
 */
public class Host {
    public static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    public static String text(MainActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** A mono 8 kHz 16-bit WAV file of the given length whose samples swing by the amplitude. */
    public static File wav(int amplitude, double seconds) throws IOException {
        int n = (int) (8000 * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x46464952).putInt(36 + 2 * n).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).putInt(0x61746164).putInt(2 * n);
        for (int i = 0; i < n; i++)
            b.putShort((short) (i % 2 == 0 ? amplitude : -amplitude));
        File file = File.createTempFile("sound", ".wav");
        file.deleteOnExit();
        Files.write(file.toPath(), b.array());
        System.setProperty(ShadowMicrophone.WAV_PROPERTY, file.getPath());
        return file;
    }

    /** Starts the launcher activity; without the permission, answers as the user would. */
    public static ActivityController<MainActivity> start(boolean bAllow) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity act = controller.get();
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        if (message == null)
            return controller;
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
        if (bAllow)
            shadowOf(act.getApplication()).grantPermissions(request.requestedPermissions);
        act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {bAllow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        Intent relaunch = shadowOf(act).getNextStartedActivity();
        if (relaunch == null)
            return controller;
        controller.pause().stop().destroy();
        return Robolectric.buildActivity(MainActivity.class, relaunch).setup();
    }

    /** Lets the activity's delayed start of ListenerService come, and starts it as asked. */
    public static ServiceController<ListenerService> startService(MainActivity act) throws InterruptedException {
        run(1100);
        Intent intent = shadowOf(act.getApplication()).getNextStartedService();
        return intent == null ? null : Robolectric.buildService(ListenerService.class, intent).create().startCommand(0, 1);
    }

    /** Pauses the activity, which ends the meter, and destroys the service once it stopped itself. */
    public static void stop(ActivityController<MainActivity> controller, ServiceController<ListenerService> service) throws InterruptedException {
        controller.pause();
        if (service == null)
            return;
        service.get().thread.join(2000);
        if (shadowOf(service.get()).isStoppedBySelf())
            service.destroy();
    }
}
