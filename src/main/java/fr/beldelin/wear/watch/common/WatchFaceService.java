/*
 * Runs the face as a wallpaper engine that passes host events to a WatchFacePainter and keeps at
 * most one pending tick on a main-looper handler. Creation builds the painter, replays every saved
 * preference through the change listener so stored settings and phone data apply, and then
 * registers that listener. Every event path ends in redraw. Redraw draws only after
 * onSurfaceChanged has supplied a holder, and it reschedules itself only while visible. Taps
 * arrive as COMMAND_TAP commands and are offered to the locker, then the toggle, then the four
 * shortcuts.
 */
package fr.beldelin.wear.watch.common;

import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaShortcut;

/**
 * The watch face, loaded by the host as a wallpaper service. Its engine hands the host's size,
 * shape, ambient changes and taps, and the settings and phone data of the shared store, to the
 * painter, and draws a frame every second while visible (every minute in ambient).
 */
public class WatchFaceService extends WallpaperService {

    /** Wear's screen property, sent by the host in a command's extras. */
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

    @Override
    public Engine onCreateEngine() {
        // Each call builds a new engine with its own painter and its own tick.
        return new Engine();
    }

    public class Engine extends WallpaperService.Engine implements IInteractiveAreaUser, SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Posts ticks to the main looper; redraw cancels any pending tick before posting the next
         * one.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        /**
         * One fixed Runnable instance, so removeCallbacks(mTick) can find and cancel the queued
         * tick.
         */
        private final Runnable mTick = this::redraw;
        private SharedPreferences mPrefs;
        private BridgeConfig mConfig;
        /**
         * Null until onSurfaceChanged; while it is null, redraw draws nothing and schedules
         * nothing.
         */
        private SurfaceHolder mHolder;
        /**
         * Gates rescheduling: an invisible face still draws on events but keeps no tick running.
         */
        private boolean mVisible;
        WatchFacePainter mPainter;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            mPrefs = PreferenceManager.getDefaultSharedPreferences(WatchFaceService.this);
            mConfig = new BridgeConfig(WatchFaceService.this);
            // Built before the replay below, because the replay goes through
            // onSharedPreferenceChanged, which uses mPainter.
            mPainter = new WatchFacePainter(WatchFaceService.this, this, new PathGiver(), mConfig, false);
            // Saved settings and phone data apply again at start.
            for (String key : mPrefs.getAll().keySet()) onSharedPreferenceChanged(mPrefs, key);
            // Registered after the replay, so saved keys are not handled twice; later writes,
            // including toggles flipped by taps, arrive here.
            mPrefs.registerOnSharedPreferenceChangeListener(this);
            // Its redraw draws nothing yet, because no holder has arrived.
            computeWatchFaceStyle();
        }

        @Override
        public void onDestroy() {
            // Cancels the pending tick so no frame is drawn after destroy.
            mHandler.removeCallbacks(mTick);
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void computeWatchFaceStyle() {
            setTouchEventsEnabled(true);
            redraw();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Read untyped from the whole map, so only Integer values reach updateUiForKey;
            // booleans and strings get no per-key call here.
            Object value = prefs.getAll().get(key);
            if (value instanceof Integer) mPainter.updateUiForKey(this, key, (Integer) value);
            // Any phone-data key, such as PHONE_DATA_1, marks the data ready; nothing in the
            // engine sets it back to false.
            if (key.startsWith(PathGiver.PREFIX)) mPainter.setDataReady(true);
            // Both backgrounds are flagged for regeneration on every key, whatever it is.
            mPainter.needGenerateBackgroundInteractive();
            mPainter.needGenerateBackgroundAmbient();
            redraw();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            mHolder = holder;
            // Size first, because setSurfaceSize recomputes the scale and flags both backgrounds;
            // the shape is taken from the resource configuration, not from the host.
            mPainter.setSurfaceSize(width, height);
            mPainter.setRound(getResources().getConfiguration().isScreenRound());
            redraw();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            mVisible = visible;
            redraw();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode, long animationDuration) {
            super.onAmbientModeChanged(inAmbientMode, animationDuration);
            // Set before redraw, so the next period uses the new mode: 60 s in ambient, 1 s
            // otherwise.
            mPainter.setAmbientMode(inAmbientMode);
            redraw();
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            // The low-bit property is read from any command that carries it, not only from taps.
            if (extras != null && extras.containsKey(PROPERTY_LOW_BIT_AMBIENT)) {
                mPainter.setLowBitAmbient(extras.getBoolean(PROPERTY_LOW_BIT_AMBIENT));
            }
            if (WallpaperManager.COMMAND_TAP.equals(action)) {
                // Coordinates are surface pixels, compared with area centres that are also in
                // pixels.
                onTap(x, y);
                redraw();
            }
            // The result of the base class is always returned.
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        /**
         * While the activated locker is locked, only a tap on the locker reacts.
         */
        private void onTap(int x, int y) {
            WatchFacePainter p = mPainter;
            // onTap runs before get(), so a tap on the locker flips it and stops there, even when
            // it unlocks; a tap elsewhere stops only while the locker is on.
            if (mConfig.getLockerActivated() && (p.mLocker.onTap(x, y) || p.mLocker.get())) return;
            if (p.mToggle.onTap(x, y)) return;
            // The first area containing the tap wins, in this order; a later overlapping area
            // never sees it.
            for (InteractiveAreaShortcut shortcut : new InteractiveAreaShortcut[]{p.mShortcutTLeft, p.mShortcutTRight, p.mShortcutBLeft, p.mShortcutBRight}) {
                if (shortcut.onTap(x, y)) return;
            }
        }

        /**
         * Draws a frame now and, while visible, schedules the next at the next second (minute in
         * ambient).
         */
        private void redraw() {
            // Cancelling first keeps at most one tick queued, whichever event called.
            mHandler.removeCallbacks(mTick);
            if (mHolder == null) return;
            drawFrame(System.currentTimeMillis());
            if (mVisible) {
                long period = mPainter.isInAmbientMode() ? 60000 : 1000;
                // The delay runs to the next whole period: at 12300 ms with a 1000 ms period it is
                // 1000 - 300 = 700 ms, so frames land on second boundaries.
                mHandler.postDelayed(mTick, period - System.currentTimeMillis() % period);
            }
        }

        /**
         * Package-private; tests in this package call it with a fixed time.
         */
        void drawFrame(long timeMillis) {
            Canvas canvas = mHolder.lockCanvas();
            // A null canvas skips the frame, and there is nothing to unlock or post.
            if (canvas == null) return;
            try {
                mPainter.draw(canvas, timeMillis);
            } finally {
                // In finally, so the canvas is posted and released even if the painter throws.
                mHolder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
