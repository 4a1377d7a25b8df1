/*
 * Wraps the default shared preferences as typed getters, one per setting key. Each getter reads
 * the store on every call, so a newly written value shows on the next call without any caching.
 */
package fr.beldelin.wear.watch.framework.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The face's settings, read from the app's default shared preferences at each call. The defaults
 * show the full face.
 */
public class BridgeConfig {

    private final Context mContext;
    /**
     * This is the same default store the engine listens to, so any write it sees is visible here.
     */
    private final SharedPreferences mPrefs;

    public BridgeConfig(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** 0: sparse ambient look, 1: also complications and phone battery, 2: the interactive look. */
    public int getAmbientFull() {
        // The default 1 is the middle look.
        return mPrefs.getInt("AMBIENT_FULL", 1);
    }

    public boolean getAmbientDeco() {
        return mPrefs.getBoolean("AMBIENT_DECO", true);
    }

    public boolean getBatteryAmb() {
        return mPrefs.getBoolean("BATTERY_AMB", true);
    }

    public boolean getDigitalAmb() {
        return mPrefs.getBoolean("DIGITAL_AMB", true);
    }

    public boolean getDateAmb() {
        return mPrefs.getBoolean("DATE_AMB", true);
    }

    public boolean getNeedles() {
        return mPrefs.getBoolean("NEEDLES", true);
    }

    public boolean getNeedlesAmb() {
        return mPrefs.getBoolean("NEEDLES_AMB", true);
    }

    public boolean getBrandName() {
        return mPrefs.getBoolean("BRAND_NAME", true);
    }

    public String getWfName() {
        // With no saved name, it falls back to the app's label from the package manager.
        return mPrefs.getString("WF_NAME", mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString());
    }

    public boolean getDisplaySecondDots() {
        return mPrefs.getBoolean("DISPLAY_SECOND_DOTS", true);
    }

    public boolean getHideBattW() {
        return mPrefs.getBoolean("HIDE_BATT_W", false);
    }

    public boolean getHideBattM() {
        return mPrefs.getBoolean("HIDE_BATT_M", false);
    }

    public boolean getLeadingZero() {
        return mPrefs.getBoolean("LEADING_ZERO", true);
    }

    public boolean getTwelveMode() {
        // The default false keeps 24-hour time.
        return mPrefs.getBoolean("TWELVE_MODE", false);
    }

    /** 0: none, n: entry n - 1 of the time zone array. */
    public int getSecondTimezone() {
        // For example, 3 picks entry 2; the default 0 shows no second zone.
        return mPrefs.getInt("SECOND_TIMEZONE", 0);
    }

    public boolean getEuropeanDate() {
        return mPrefs.getBoolean("EUROPEAN_DATE", false);
    }

    /**
     * Utils.getFullWatchDate tests the European flag first, so that flag wins when both are set.
     */
    public boolean getForcedUsDate() {
        return mPrefs.getBoolean("FORCED_US_DATE", false);
    }

    public boolean getShortcutHide() {
        return mPrefs.getBoolean("SHORTCUT_HIDE", false);
    }

    /**
     * With the default false, the engine's tap handling skips the locker entirely.
     */
    public boolean getLockerActivated() {
        return mPrefs.getBoolean("LOCKER_ACTIVATED", false);
    }

    /** Not 0: the second hand sweeps with the milliseconds. */
    public int getSmoothAnim() {
        return mPrefs.getInt("SMOOTH_ANIM", 0);
    }
}
