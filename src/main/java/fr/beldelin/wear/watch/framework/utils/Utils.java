package fr.beldelin.wear.watch.framework.utils;

import android.graphics.Paint;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static float getWidthFromString(String text, Paint paint) {
        return paint.measureText(text);
    }

    /**
     * Today's date: day before month when European, month before day when US is forced, else in the
     * locale's order; the day name first when asked for.
     */
    public static String getFullWatchDate(boolean withDayName, boolean europeanDate, boolean forcedUsDate) {
        Locale locale = Locale.getDefault();
        String pattern;
        if (europeanDate) {
            pattern = "d MMM";
        } else if (forcedUsDate) {
            pattern = "MMM d";
        } else {
            pattern = DateFormat.getBestDateTimePattern(locale, "MMMd");
        }
        if (withDayName) pattern = "EEE " + pattern;
        return new SimpleDateFormat(pattern, locale).format(new Date());
    }
}
