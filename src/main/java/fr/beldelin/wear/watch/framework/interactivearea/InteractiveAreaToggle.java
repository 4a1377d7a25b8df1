package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;

/**
 * An on/off state saved under its key, flipped by a tap inside the area.
 */
public class InteractiveAreaToggle extends InteractiveArea {

    private final String mKey;

    public InteractiveAreaToggle(Context context, String key) {
        super(context);
        mKey = key;
    }

    public boolean get() {
        return mPrefs.getBoolean(mKey, false);
    }

    /**
     * Returns true when the tap falls in the area, after flipping the state.
     */
    public boolean onTap(int x, int y) {
        if (!isInside(x, y)) return false;
        mPrefs.edit().putBoolean(mKey, !get()).apply();
        return true;
    }
}
