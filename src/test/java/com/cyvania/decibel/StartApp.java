package com.cyvania.decibel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README), not a test: Robolectric starts DecibelApp from the manifest and
 * the launcher activity; the user allows the microphone; the meter runs for -Dseconds on the WAV
 * file of -Dmicrophone.wav; then the title and readouts are printed and the screen is written to
 * -Dscreenshot as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Host.start(true);
        MainActivity act = controller.get();
        ServiceController<ListenerService> service = Host.startService(act);
        Host.run(1000 * Long.parseLong(System.getProperty("seconds", "5")));

        System.out.println("Title: " + act.toolbar.getTitle());
        System.out.println("Min: " + Host.text(act, R.id.tvMin) + "  Avg: " + Host.text(act, R.id.tvAvg) + "  Max: " + Host.text(act, R.id.tvMax));
        System.out.println("Readings kept: " + act.app.listDecibels.size() + ", rating condition: " + act.app.setts.bRatingConditionAppSpecific);

        // A software layer draws as an opaque box in Robolectric's native graphics. Robolectric
        // runs the needle's turn at once and the needle rests upright after a turn, so the screen
        // shows it where the last turn leads, as it stands on a device while it turns.
        act.ivNeedle.setLayerType(View.LAYER_TYPE_NONE, null);
        act.ivNeedle.setRotation(act.fLastDegrees);
        View root = act.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        String file = System.getProperty("screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
        Host.stop(controller, service);
    }
}
