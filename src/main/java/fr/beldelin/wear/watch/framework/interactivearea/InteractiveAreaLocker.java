/*
 * Adds two icons to the saved on/off toggle. Both are decoded once at construction and drawn as a
 * square at the area's centre, scaled by the icon factor.
 */
package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import fr.beldelin.wear.watch.common.R;

/**
 * A toggle that locks the other areas while on, shown as a locked or an unlocked icon.
 */
public class InteractiveAreaLocker extends InteractiveAreaToggle {

    /**
     * Decoded once and kept for the life of the area; display only chooses between them.
     */
    private final Bitmap mLocked, mUnlocked;

    public InteractiveAreaLocker(Context context, String key) {
        super(context, key);
        mLocked = BitmapFactory.decodeResource(context.getResources(), R.drawable.locked);
        mUnlocked = BitmapFactory.decodeResource(context.getResources(), R.drawable.unlocked);
    }

    public void display(Canvas canvas, Paint paint) {
        // Icon half-side in pixels: size 60, scale 0.5 and factor 0.8 give 12, a 24-px square.
        float half = mSize * mScale * mIconFactor / 2;
        // get() reads the store on each draw, so a flip by tap shows on the next frame.
        canvas.drawBitmap(get() ? mLocked : mUnlocked, null, new RectF(mX - half, mY - half, mX + half, mY + half), paint);
    }
}
