package fr.beldelin.wear.watch.stubs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;

/**
 * Stand-in for the companion phone: writes what the phone sends (its battery level and
 * complication values, by widget type, and settings) into the watch's shared store, where the face
 * reads them.
 */
public class PhoneStandIn {

    private final SharedPreferences mPrefs;
    private final PathGiver mPaths = new PathGiver();

    public PhoneStandIn(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The values of a widget type; type 1 is the phone's battery level. */
    public void sendValues(int type, String... values) {
        mPrefs.edit().putString(mPaths.getPath(type), TextUtils.join(InteractiveAreaWidget.SEPARATOR, values)).apply();
    }

    public void sendSetting(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public void sendSetting(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public void sendSetting(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }
}
