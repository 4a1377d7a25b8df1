package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;

import fr.beldelin.wear.watch.common.R;

/**
 * A shortcut: its type, saved under its type key, names a label and the activity a tap starts. A
 * type with no action launches the package saved under the custom value key.
 */
public class InteractiveAreaShortcut extends InteractiveArea {

    private final String mCustomValueKey;
    private int mType;

    public InteractiveAreaShortcut(Context context, String typeKey, String customValueKey, int defaultType) {
        super(context);
        mCustomValueKey = customValueKey;
        mType = mPrefs.getInt(typeKey, defaultType);
    }

    public void setType(int type) {
        mType = type;
    }

    private String getLabel() {
        return mContext.getResources().getStringArray(R.array.shortcut_labels)[mType];
    }

    public void displayAsText(Canvas canvas, float x, float y, Paint paint) {
        canvas.drawText(getLabel(), x, y, paint);
    }

    public void displayAsTextOnPath(Canvas canvas, Path path, float hOffset, float vOffset, Paint paint) {
        canvas.drawTextOnPath(getLabel(), path, hOffset, vOffset, paint);
    }

    /**
     * Returns true when the tap falls in the area, after starting the shortcut's activity.
     */
    public boolean onTap(int x, int y) {
        if (!isInside(x, y)) return false;
        String action = mContext.getResources().getStringArray(R.array.shortcut_actions)[mType];
        Intent intent;
        if (TextUtils.isEmpty(action)) {
            String pkg = mPrefs.getString(mCustomValueKey, null);
            if (pkg == null) return true;
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        } else {
            intent = new Intent(action);
        }
        mContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }
}
