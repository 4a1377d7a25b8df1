package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeBattery;
import fr.beldelin.wear.watch.framework.utils.WidgetFormatter;

/**
 * A widget showing the phone's or the watch's data of its type: its type is saved under its key.
 */
public class InteractiveAreaWidget extends InteractiveArea {

    /** Separates the values of one type in the store. */
    public static final String SEPARATOR = ";";
    private static final int RING_TICKS = 20;

    private final PathGiver mPaths;
    private int mType;
    private float mRangeSize;

    public InteractiveAreaWidget(Context context, IInteractiveAreaUser user, String key, int defaultType, PathGiver paths) {
        super(context);
        mPaths = paths;
        mType = mPrefs.getInt(key, defaultType);
    }

    public void setType(int type) {
        mType = type;
    }

    /**
     * Also takes the size of the full picture and the radius of the range ring, in layout units.
     */
    public void setAreaParameters(float x, float y, float scale, int size, float iconFactor, float fullPictureSize, float rangeSize) {
        setAreaParameters(x, y, scale, size, iconFactor);
        mRangeSize = rangeSize;
    }

    /**
     * A {@link BridgeBattery} for the battery types, else the values of the type as the phone sent
     * them, or null before it has.
     */
    public Object getBridgeData() {
        if (mType == BridgeBattery.TYPE_PHONE || mType == BridgeBattery.TYPE_WATCH) {
            return new BridgeBattery(mContext, mType, mPaths.getPath(mType));
        }
        String values = mPrefs.getString(mPaths.getPath(mType), null);
        return values == null ? null : values.split(SEPARATOR);
    }

    public String getAsText(WidgetFormatter formatter) {
        Object data = getBridgeData();
        if (data instanceof BridgeBattery) return formatter.format(mType, ((BridgeBattery) data).get());
        return data == null ? "" : formatter.format(mType, (Object[]) data);
    }

    /**
     * Draws the text at the centre and, when full and the data is a level, a ring of ticks coloured
     * up to the level.
     */
    public void display(Canvas canvas, WidgetFormatter formatter, boolean full, Paint textPaint, Paint picPaint, Paint unColoredTickPaint, Paint coloredTickPaint) {
        Object data = getBridgeData();
        if (full && data instanceof BridgeBattery) {
            int colored = ((BridgeBattery) data).get() * RING_TICKS / 100;
            float outer = mRangeSize * mScale;
            float inner = outer - 8 * mScale;
            for (int i = 0; i < RING_TICKS; i++) {
                double rad = i * Math.PI * 2 / RING_TICKS;
                float sn = (float) Math.sin(rad);
                float cs = (float) Math.cos(rad);
                canvas.drawLine(mX + sn * inner, mY - cs * inner, mX + sn * outer, mY - cs * outer, i < colored ? coloredTickPaint : unColoredTickPaint);
            }
        }
        canvas.drawText(getAsText(formatter), mX, mY - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
