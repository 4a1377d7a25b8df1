package fr.beldelin.wear.watch.framework;

/**
 * Gives the key under which the phone's data for a widget type is kept in the shared store.
 */
public class PathGiver {

    public static final String PREFIX = "PHONE_DATA_";

    public String getPath(int type) {
        return PREFIX + type;
    }
}
