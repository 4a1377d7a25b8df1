package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A square area of the face: its centre in pixels, its size in layout units and the share of that
 * size that its icon takes.
 */
public abstract class InteractiveArea {

    protected final Context mContext;
    protected final SharedPreferences mPrefs;
    protected float mX, mY, mScale, mIconFactor;
    protected int mSize;

    protected InteractiveArea(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setAreaParameters(float x, float y, float scale, int size, float iconFactor) {
        mX = x;
        mY = y;
        mScale = scale;
        mSize = size;
        mIconFactor = iconFactor;
    }

    protected boolean isInside(int x, int y) {
        float half = mSize * mScale / 2;
        return Math.abs(x - mX) <= half && Math.abs(y - mY) <= half;
    }
}
