package fr.beldelin.wear.watch.framework.interactivearea;

/**
 * What owns the interactive areas: the watch face engine.
 */
public interface IInteractiveAreaUser {

    /**
     * Re-applies what the host must know about the face, then redraws.
     */
    void computeWatchFaceStyle();
}
