/*
 * Reads a battery percentage from one of two sources, fresh on each get(): the sticky
 * ACTION_BATTERY_CHANGED broadcast for the watch, or the phone's string in the shared store.
 */
package fr.beldelin.wear.watch.framework.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

/**
 * A battery level, 0-100: the watch's own (type 18) or the phone's (type 1, as the phone sent it).
 */
public class BridgeBattery {

    public static final int TYPE_PHONE = 1;
    public static final int TYPE_WATCH = 18;

    private final Context mContext;
    private final int mType;
    private final String mPath;

    public BridgeBattery(Context context, int type, String path) {
        mContext = context;
        mType = type;
        mPath = path;
    }

    public int get() {
        if (mType == TYPE_WATCH) {
            // A null receiver registers nothing and only returns the current sticky intent, or
            // null if there is none.
            Intent battery = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) return 0;
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Integer division scales the level to 0-100: level 146 of scale 200 gives 14600 / 200
            // = 73.
            return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale;
        }
        // Expects a decimal string under mPath; with no value it returns 0.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString(mPath, "0"));
    }
}
