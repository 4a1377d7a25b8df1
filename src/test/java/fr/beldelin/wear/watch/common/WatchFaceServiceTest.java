/*
 * Checks the running face under Robolectric. Each test seeds settings or phone values, starts the
 * engine through onCreate, onSurfaceChanged and onVisibilityChanged, then draws at a fixed time.
 * It inspects what the shadow canvas recorded (texts, bitmap descriptions, line counts), the
 * activities started, or real pixels. Taps are given in layout units and scaled to pixels.
 */
package fr.beldelin.wear.watch.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.stubs.BitmapSurfaceHolder;
import fr.beldelin.wear.watch.stubs.PhoneStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The face started as the host starts it: service, engine and a 454x454 display, square unless
 * said otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFaceServiceTest {

    /** 19:25:37, in the default time zone: the hands stay clear of the battery bars. */
    private static final long TIME = new GregorianCalendar(2026, 11, 17, 19, 25, 37).getTimeInMillis();
    /** Pixels of a layout unit on a 454-px face. */
    private static final float SCALE = 454 / 600f;

    private Application app;
    private PhoneStandIn phone;
    private BitmapSurfaceHolder display;
    private WatchFaceService.Engine engine;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Created before start(), so values it sends can be in place when the engine replays saved
        // keys.
        phone = new PhoneStandIn(app);
    }

    private void start() {
        // Each call makes a fresh engine; calling start() twice, as the tap test does, shows which
        // state lives on in the store.
        engine = (WatchFaceService.Engine) Robolectric.setupService(WatchFaceService.class).onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        display = new BitmapSurfaceHolder(454, 454);
        engine.onSurfaceChanged(display, PixelFormat.RGBA_8888, 454, 454);
        // Visible last, once the display exists, so the first frame draws and the tick starts.
        engine.onVisibilityChanged(true);
    }

    private ShadowCanvas frame() {
        // Draws at TIME, so the texts are fixed at 19:25 with seconds 37, whatever the real clock
        // says.
        engine.drawFrame(TIME);
        // The shadow of the holder's canvas holds the draw calls recorded for this frame.
        return shadowOf(display.mCanvas);
    }

    private static List<String> texts(ShadowCanvas frame) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < frame.getTextHistoryCount(); i++) texts.add(frame.getDrawnTextEvent(i).text);
        return texts;
    }

    private static int logoX(ShadowCanvas frame, String logo) {
        // Takes the left-edge x from the description of a 27x27 logo draw; the test fails if that
        // logo was not drawn.
        Matcher matcher = Pattern.compile("drawable/" + logo + " scaled to 27 x 27 with filter true at \\((\\d+),").matcher(frame.getDescription());
        assertTrue(matcher.find());
        return Integer.parseInt(matcher.group(1));
    }

    private void tap(float unitsX, float unitsY) {
        // Converts layout units to pixels: (45, 225) becomes (34, 170) on the 454-px face.
        engine.onCommand(WallpaperManager.COMMAND_TAP, (int) (unitsX * SCALE), (int) (unitsY * SCALE), 0, null, false);
    }

    private boolean handsShown() {
        // The interactive hand bitmap means hands are shown; the trailing space keeps it apart
        // from the ambient hour1a.
        return frame().getDescription().contains("drawable/hour1 ");
    }

    // Start and show the face.

    @Test
    @Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
    public void startedRoundFaceShowsTimeWatchBatteryAndHandsEverySecond() {
        // Level 146 of scale 200: the engine's division gives 73, the text expected below.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 146).putExtra(BatteryManager.EXTRA_SCALE, 200));
        start();
        ShadowCanvas frame = frame();
        List<String> texts = texts(frame);
        // The list of texts is the failure message, so a miss shows what was drawn.
        assertTrue(texts.toString(), texts.contains("19:25") && texts.contains("37") && texts.contains("73"));
        assertTrue(frame.getDescription().contains("drawable/hour1 "));
        // The logos stand as far left and right of the centred title.
        assertEquals(227 - (logoX(frame, "logo1") + 27), logoX(frame, "logo2") - 227, 1);
        // One second dot a second of the ten-second block.
        assertEquals(7, frame.getLinePaintHistoryCount());

        Canvas last = display.mCanvas;
        // Advancing the main looper by one second runs the tick, which must lock a new canvas.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotSame(last, display.mCanvas);
    }

    // The painter as a widget draws a still face.

    @Test
    public void widgetDrawsStillFaceWithFixedComplications() {
        // Widget mode needs no engine: the user is an empty lambda, and the painter is sized and
        // drawn directly at TIME.
        WatchFacePainter painter = new WatchFacePainter(app, () -> { }, new PathGiver(), new BridgeConfig(app), true);
        painter.setSurfaceSize(454, 454);
        painter.setRound(true);
        Canvas canvas = new Canvas(Bitmap.createBitmap(454, 454, Bitmap.Config.ARGB_8888));
        painter.draw(canvas, TIME);
        ShadowCanvas frame = shadowOf(canvas);
        assertTrue(texts(frame).contains("19:25"));
        // The widget frame has no seconds text and draws ten lines, against seven on the running
        // face.
        assertFalse(texts(frame).contains("37"));
        assertEquals(10, frame.getLinePaintHistoryCount());
        // updateUiForKey returns false here for a widget key.
        assertFalse(painter.updateUiForKey(() -> { }, "WIDGET_LEFT", 1));
    }

    // Ambient mode.

    @Test
    public void ambientFrameShowsHoursAndMinutesWithoutSeconds() {
        start();
        // Ambient is switched after start; frame() draws directly, so no tick is needed.
        engine.onAmbientModeChanged(true, 0);
        ShadowCanvas frame = frame();
        assertTrue(texts(frame).contains("19:25"));
        assertFalse(texts(frame).contains("37"));
        // Ambient uses the hour1a hand and drops the digit background.
        assertTrue(frame.getDescription().contains("drawable/hour1a "));
        assertFalse(frame.getDescription().contains("drawable/bgdigit "));
    }

    @Test
    public void ambientFullTwoKeepsInteractiveLook() {
        // AMBIENT_FULL 2 keeps the interactive look in ambient, so the ambient hand must be
        // absent.
        phone.sendSetting("AMBIENT_FULL", 2);
        start();
        engine.onAmbientModeChanged(true, 0);
        String bitmaps = frame().getDescription();
        assertTrue(bitmaps.contains("drawable/bgdigit ") && bitmaps.contains("drawable/hour1sh "));
        assertFalse(bitmaps.contains("drawable/hour1a "));
    }

    @Test
    public void lowBitAmbientTurnsAntiAliasOffUntilInteractive() {
        start();
        Bundle properties = new Bundle();
        properties.putBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, true);
        // Any command carrying the extra sets low-bit ambient; the engine never looks at this
        // action name.
        engine.onCommand("com.google.android.wearable.action.SET_PROPERTIES", 0, 0, 0, properties, false);
        engine.onAmbientModeChanged(true, 0);
        // The first text drawn in the frame; its paint's anti-alias flag shows the low-bit state.
        assertFalse(frame().getDrawnTextEvent(0).paint.isAntiAlias());
        engine.onAmbientModeChanged(false, 0);
        assertTrue(frame().getDrawnTextEvent(0).paint.isAntiAlias());
    }

    // Settings and phone data.

    @Test
    public void settingWrittenToStoreChangesNextFrame() {
        start();
        // The default background is checked first, so the change below shows as a difference.
        assertTrue(frame().getDescription().contains("drawable/bg1 "));
        // Written after start, so the change listener must apply these, not the start-up replay.
        phone.sendSetting("TWELVE_MODE", true);
        phone.sendSetting("BACKGROUND_SW", 1);
        ShadowCanvas frame = frame();
        // 19:25 in twelve-hour mode reads 07:25 with PM, since the leading zero is kept by
        // default.
        assertTrue(texts(frame).contains("PM") && texts(frame).contains("07:25"));
        assertFalse(frame.getDescription().contains("drawable/bg1 "));
    }

    @Test
    public void savedHandsStyleAppliesAtStart() {
        // Saved before start, so only the start-up replay can apply it.
        phone.sendSetting("HANDS_IDX", 1);
        start();
        assertTrue(frame().getDescription().contains("drawable/hour2 "));
    }

    /** Bar ii of the phone battery: bright when drawn, dim when only its track shows. */
    private boolean phoneBarBright(int ii) {
        engine.drawFrame(TIME);
        // Samples bar ii at (355 + 7ii, 218.5 - 10ii) units; bar 2 sits at (369, 198.5) units,
        // which is pixel (279, 150). Bright means exactly white.
        return display.mBitmap.getPixel((int) ((355 + ii * 7) * SCALE), (int) ((218.5f - ii * 10) * SCALE)) == Color.WHITE;
    }

    /**
     * Native graphics, so the bitmap holds real pixels that getPixel can read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void phoneBatteryBarsShowOnlyOnceDataIsReady() {
        start();
        // No phone data yet, so even bar 0 stays dim.
        assertFalse(phoneBarBright(0));
        // With 64, the test expects bar 2 bright and bar 3 dim.
        phone.sendValues(1, "64");
        assertTrue(phoneBarBright(2));
        assertFalse(phoneBarBright(3));
    }

    @Test
    public void complicationsAreFormattedPerType() {
        // A type can carry several values; the expected texts show 21 and C formatted together as
        // 21°C.
        phone.sendValues(0, "21", "C");
        phone.sendValues(7, "8432");
        phone.sendValues(10, "72", "bpm");
        phone.sendValues(1, "64");
        start();
        assertTrue(texts(frame()).containsAll(List.of("21°C", "8432", "64")));
        // Changing the right widget's type after start must switch its text on the next frame.
        phone.sendSetting("WIDGET_RIGHT", 10);
        assertTrue(texts(frame()).contains("72bpm"));
    }

    @Test
    public void secondTimeZoneShowsEntryBeforeIt() {
        // 3 selects entry 2 of the time zone array, whose text comes before a separator.
        phone.sendSetting("SECOND_TIMEZONE", 3);
        start();
        assertTrue(texts(frame()).stream().anyMatch(text -> text.startsWith("New York - ")));
    }

    @Test
    public void dateOrderFollowsEuropeanAndForcedUsSettings() {
        phone.sendSetting("EUROPEAN_DATE", true);
        start();
        // European order gives the day name, then the day, then the month.
        assertTrue(texts(frame()).stream().anyMatch(text -> text.matches("[A-Z][a-z]+ \\d+ [A-Z][a-z]+")));
        phone.sendSetting("EUROPEAN_DATE", false);
        // European is cleared first, because it wins over forced US.
        phone.sendSetting("FORCED_US_DATE", true);
        assertTrue(texts(frame()).stream().anyMatch(text -> text.matches("[A-Z][a-z]+ [A-Z][a-z]+ \\d+")));
    }

    // Taps.

    @Test
    public void tapsStartShortcutAndToggleHands() {
        start();
        assertTrue(texts(frame()).contains("ALARMS"));
        // (45, 225) units falls on the top-left shortcut, whose default label is ALARMS.
        tap(45, 225);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.intent.action.SHOW_ALARMS", started.getAction());
        // An activity started from a service context needs the new-task flag, which the shortcut
        // adds.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // (300, 300) units is the toggle; its state is saved, so the fresh engine below still
        // hides the hands.
        tap(300, 300);
        assertFalse(handsShown());
        start();
        assertFalse(handsShown());
        tap(300, 300);
        assertTrue(handsShown());
    }

    @Test
    public void lockedFaceOnlyAnswersTheLocker() {
        phone.sendSetting("LOCKER_ACTIVATED", true);
        start();
        // The locker starts unlocked; this tap locks it, so the next two taps are swallowed.
        tap(230, 500);
        tap(300, 300);
        tap(45, 225);
        assertTrue(handsShown());
        assertNull(shadowOf(app).getNextStartedActivity());
        // This tap unlocks, so the toggle answers again and hides the hands.
        tap(230, 500);
        tap(300, 300);
        assertFalse(handsShown());
    }

    @Test
    public void tapsOutsideAreasOrOnEmptyCustomShortcutStartNothing() {
        start();
        // (120, 120) units lies in no area, so nothing changes.
        tap(120, 120);
        assertTrue(handsShown());
        // Type 9 shows CUSTOM and launches the package saved under its custom key; none is saved
        // yet.
        phone.sendSetting("SHORTCUT_TLEFT", 9);
        assertTrue(texts(frame()).contains("CUSTOM"));
        tap(45, 225);
        // The tap is consumed but starts nothing while no package is saved.
        assertNull(shadowOf(app).getNextStartedActivity());

        phone.sendSetting("CUSTOM_SHORTCUT_VALUE0", "com.example.music");
        tap(45, 225);
        // A launcher intent limited to the saved package.
        assertEquals("com.example.music", shadowOf(app).getNextStartedActivity().getPackage());
    }
}
