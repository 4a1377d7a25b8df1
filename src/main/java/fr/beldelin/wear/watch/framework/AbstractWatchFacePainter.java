package fr.beldelin.wear.watch.framework;

import android.content.Context;
import android.graphics.Canvas;

import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.utils.WidgetFormatter;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of a watch face painter: holds the surface, shape, ambient state and the time of the frame,
 * and is driven by the engine (or a widget) through the setters and {@link #draw}.
 */
public abstract class AbstractWatchFacePainter {

    protected final Context mContext;
    protected final BridgeConfig mConfig;
    protected final boolean mIsWidget;
    protected final WidgetFormatter mWidgetFormatter = new WidgetFormatter();
    /** True once the phone has sent data. */
    protected final AtomicBoolean mDataReady = new AtomicBoolean(false);
    protected final FrameTime mTime = new FrameTime();

    protected int mAmbientColor;
    protected int mWidth, mHeight;
    protected float mScale;
    protected boolean mIsRound;
    protected boolean mLowBitAmbient;

    private boolean mAmbient;

    public AbstractWatchFacePainter(Context context, BridgeConfig config, boolean isWidget) {
        mContext = context;
        mConfig = config;
        mIsWidget = isWidget;
    }

    protected abstract float getScale();

    public abstract void changeSurface();

    public abstract void updateForAmbientMode(boolean inAmbientMode);

    public abstract void needGenerateBackgroundInteractive();

    public abstract void needGenerateBackgroundAmbient();

    protected abstract void drawNow(Canvas canvas);

    /**
     * Returns true when the key is handled. No key is handled here.
     */
    public boolean updateUiForKey(IInteractiveAreaUser user, String configKey, int value) {
        return false;
    }

    public void setSurfaceSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        mScale = getScale();
        changeSurface();
        needGenerateBackgroundInteractive();
        needGenerateBackgroundAmbient();
    }

    public void setRound(boolean isRound) {
        mIsRound = isRound;
    }

    public boolean isInAmbientMode() {
        return mAmbient;
    }

    public void setAmbientMode(boolean inAmbientMode) {
        mAmbient = inAmbientMode;
        updateForAmbientMode(inAmbientMode);
    }

    public void setLowBitAmbient(boolean lowBitAmbient) {
        mLowBitAmbient = lowBitAmbient;
    }

    public void setDataReady(boolean ready) {
        mDataReady.set(ready);
    }

    /**
     * Draws the frame for the given wall-clock time.
     */
    public void draw(Canvas canvas, long timeMillis) {
        mTime.set(timeMillis);
        drawNow(canvas);
    }

    /**
     * Hours, minutes, seconds and milliseconds of the frame, in the default time zone.
     */
    public static class FrameTime {
        private Calendar mCalendar;

        void set(long timeMillis) {
            mCalendar = Calendar.getInstance();
            mCalendar.setTimeInMillis(timeMillis);
        }

        public int getHours() {
            return mCalendar.get(Calendar.HOUR_OF_DAY);
        }

        public int getMinutes() {
            return mCalendar.get(Calendar.MINUTE);
        }

        public int getSeconds() {
            return mCalendar.get(Calendar.SECOND);
        }

        public int getMilliSeconds() {
            return mCalendar.get(Calendar.MILLISECOND);
        }
    }
}
