/*
 * Drives the engine in the host's call order with a fixed watch battery and preset phone values,
 * and saves a picture after each state: interactive, ambient, and back to interactive after a tap
 * at the centre.
 */
package fr.beldelin.wear.watch.common;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.BatteryManager;

import fr.beldelin.wear.watch.stubs.BitmapSurfaceHolder;
import fr.beldelin.wear.watch.stubs.PhoneStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;

/**
 * Starts the face as the host does, on a round and on a square 454x454 screen, and writes its
 * frames to target/frames/: mvn -q test -Dtest=StartFace
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartFace {

    @Test
    @Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
    public void round() throws IOException {
        start("round");
    }

    @Test
    @Config(qualifiers = "w227dp-h227dp-notround-watch-xhdpi")
    public void square() throws IOException {
        start("square");
    }

    private void start(String shape) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Sticky, so the engine's null-receiver lookup reads the watch battery as 73 of 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 73).putExtra(BatteryManager.EXTRA_SCALE, 100));
        PhoneStandIn phone = new PhoneStandIn(app);
        // Sent before the engine starts, so the start-up replay of saved keys can pick them up.
        phone.sendValues(1, "64");
        phone.sendValues(0, "21", "C");
        phone.sendValues(7, "8432");

        WatchFaceService.Engine engine = (WatchFaceService.Engine) Robolectric.setupService(WatchFaceService.class).onCreateEngine();
        // onCreate is called by hand with the engine's own holder; drawing waits for the display
        // below.
        engine.onCreate(engine.getSurfaceHolder());
        BitmapSurfaceHolder display = new BitmapSurfaceHolder(454, 454);
        // Gives the engine its holder, so frames can now be drawn.
        engine.onSurfaceChanged(display, PixelFormat.RGBA_8888, 454, 454);
        // Visible, so redraw draws and keeps a tick scheduled.
        engine.onVisibilityChanged(true);
        display.save(new File("target/frames/" + shape + "-interactive.png"));

        engine.onAmbientModeChanged(true, 0);
        display.save(new File("target/frames/" + shape + "-ambient.png"));
        // Back to interactive before the tap, so the last picture shows the interactive look.
        engine.onAmbientModeChanged(false, 0);

        // The centre of the 454-px surface; null extras leave low-bit ambient unchanged.
        engine.onCommand(WallpaperManager.COMMAND_TAP, 227, 227, 0, null, false);
        display.save(new File("target/frames/" + shape + "-hands-hidden.png"));
    }
}
