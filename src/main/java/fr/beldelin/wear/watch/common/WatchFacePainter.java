/*
 * Renders an analog-and-digital watch face on an Android Canvas, laid out in a 600-unit reference
 * square; every coordinate is multiplied by mScale to fit the real surface. The constructor loads
 * source bitmaps, fonts and paints and creates the touch areas, and changeSurface and setRound
 * then rescale bitmaps and place those areas for the current size and shape. updateUiForKey and
 * updateForAmbientMode recolour the shared paints. drawNow paints each frame: a cached background
 * built lazily by generateBackground, then battery, time, date, complications, dial rings and
 * shortcuts, and the hands last. The needGenerateBackground methods drop a cached background, so
 * the next frame rebuilds it from the current colours and bitmap choices.
 */
package fr.beldelin.wear.watch.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeBattery;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaLocker;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaShortcut;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaToggle;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.Utils;
import fr.beldelin.wear.watch.framework.utils.WidgetFormatter;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * mWidth, mHeight, mScale, mTime, mConfig, mIsRound, mIsWidget, mAmbientColor, mLowBitAmbient,
 * mDataReady and mWidgetFormatter are not declared here, so they come from the framework
 * superclass.
 */
public class WatchFacePainter extends AbstractWatchFacePainter {

    private static final String TAG = "WatchFacePainter";

    /**
     * Touch area size.
     */
    public static final int TOUCH_AREA_SIZE = 54;
    /**
     * Icon factor in interactive areas.
     */
    public static final float ICON_FACTOR = 0.5f;
    /**
     * Passed unscaled, next to mScale, to both complication areas in changeSurface, together with
     * the range size below.
     */
    public static final float WIDGET_FULL_PICTURE_SIZE = 110;
    public static final float WIDGET_RANGE_COMPLICATION_SIZE = 56;
    /**
     * Ids given to newComplication for the left and right dial slots.
     */
    public static final int LEFT_DIAL_COMPLICATION = 0;
    public static final int RIGHT_DIAL_COMPLICATION = 1;

    /**
     * Index into the bg_arrays resource array for the picture background. A change through
     * updateUiForKey only sets mNeedRecycleBg, and the new picture is loaded the next time
     * generateBackground runs.
     */
    private int mBgIdx=0;
    /**
     * Index into the hand resource arrays (hour_arrays, hour_a_arrays, hour_sh_arrays and the
     * matching minute arrays). Value 2 also makes drawNow paint the out3 bitmap under the hands.
     */
    private int mHandsIdx=0;

    /**
     * When true, generateBlended tints the shape overlay with mBgPlainColor instead of drawing the
     * bg_arrays picture beneath it.
     */
    private boolean mBgIsPlainColor=false;
    private int mBgPlainColor=Color.BLACK;

    /**
     * Set by updateUiForKey, then read and cleared by generateBackground, which recycles the
     * scaled bitmaps so they are reloaded from the new index.
     */
    private boolean mNeedRecycleBg=false;
    private boolean mNeedRecycleHands=false;

    /**
     * Scaled copies for the current surface: the picture background, the shape-dependent overlays
     * and over-layers, the ambient overlay and the digital panel backdrop. setRound picks the
     * round or square variants.
     */
    private Bitmap mBgScaledBitmap, mBg2ScaledBitmap, mBgOverScaledBitmap, mBgOver2ScaledBitmap, mBgAmbScaledBitmap, mBgDigitScaledBitmap;

    /**
     * Unscaled source bitmaps, taken from drawable resources once in the constructor.
     * changeSurface derives the scaled set below from them on each size change.
     */
    private Bitmap mHoursBitmap, mMinutesBitmap, mHoursABitmap, mMinutesABitmap, mSecondsBitmap, mHoursShBitmap, mMinutesShBitmap, mSecondsShBitmap, mInnerSecondsBitmap, mLogoBitmap,mLogo2Bitmap, mOut3Bitmap;
    /**
     * Hand, shadow, logo and out3 bitmaps sized for the surface. generateBackground can replace
     * the hour and minute ones with variants chosen by mHandsIdx.
     */
    private Bitmap mHoursScaledBitmap, mMinutesScaledBitmap, mHoursAScaledBitmap, mMinutesAScaledBitmap, mSecondsScaledBitmap, mHoursShScaledBitmap, mMinutesShScaledBitmap, mSecondsShScaledBitmap, mInnerSecondsScaledBitmap, mLogoScaledBitmap,mLogo2ScaledBitmap, mOut3ScaledBitmap;

    /**
     * Cached full-size backgrounds for interactive and ambient frames. Null means drawNow must
     * rebuild one with generateBackground before drawing.
     */
    private Bitmap mGenBgInteractive;
    private Bitmap mGenBgAmbient;

    /**
     * Colours set from config keys. Each reaches its paints only through the matching set* helper,
     * which also chooses between it and mAmbientColor.
     */
    private int mInteractiveColor, mElementsColor, mInteractiveBlendBgColor, mDigitalTextColor;

    /**
     * Fonts are loaded from assets once. The digital font serves time, AM/PM and time-zone text,
     * the label font serves dates, widgets and shortcuts, and the title font serves the face name.
     */
    private Typeface mDigitalFont, mBatteryFont, mTitleFont, mLabelFont;

    // Paints.
    private Paint mBackgroundPaint, mBlenderBgPaint, mNeedlesPaint, mNeedlesSecPaint, mCadranPaint, mBackgroundDigitalPaint, mElementsPaint, mBatteryTickPaint, mBatteryTick2Paint;
    private Paint mTextBatteryPaint, mTextBattery2Paint, mOverNeedlesPaint, mWidgetTextPaint, mShortcutTextPaint, mWidgetPicPaint;
    private Paint mDigitalHourPaint, mDigitalSecondPaint, mTwelveTipsPaint, mDatePaint, mTzPaint, mTitlePaint, mSecondTitlePaint, mSecondPaint, mMaskCirclePaint, mTickSmallPaint, mTickBigPaint;
    private Paint mTickColoredBattBigPaint, mTickUnColoredBattBigPaint;

    // Interactive Areas.
    public InteractiveAreaWidget mWBatteryWatch, mWBatteryMobile, mWidgetLeft, mWidgetRight;
    /**
     * One shortcut area per corner, drawn as text along the rim and placed by setRound.
     */
    public InteractiveAreaShortcut mShortcutTLeft, mShortcutTRight, mShortcutBLeft, mShortcutBRight;
    /**
     * Centre toggle area: while get() returns true, drawNow stops before painting any hand.
     */
    public InteractiveAreaToggle mToggle;
    /**
     * Shown only when the config activates the locker.
     */
    public InteractiveAreaLocker mLocker;


    /**
     * Builds everything that does not depend on surface size; stroke widths, text sizes and scaled
     * bitmaps are set later by changeSurface and setRound. The user object goes to the widget and
     * complication areas, and paths to those areas as well.
     */
    public WatchFacePainter(Context context, IInteractiveAreaUser user, PathGiver paths, BridgeConfig config, boolean isWidget) {
        super(context, config, isWidget);

        // Registers a format string per data type for mWidgetFormatter. Both battery types show
        // the value alone, type 0 joins two values with a degree sign, and type 10 concatenates
        // them.
        mWidgetFormatter.addFormatter(BridgeBattery.TYPE_PHONE, "%s");
        mWidgetFormatter.addFormatter(BridgeBattery.TYPE_WATCH, "%s");
        mWidgetFormatter.addFormatter(0, "%s°%s");
        mWidgetFormatter.addFormatter(10, "%s%s");

        final Resources mResources = mContext.getResources();

        // Load bitmaps from resources.
        mHoursBitmap = ((BitmapDrawable) mResources.getDrawable(R.drawable.hour1)).getBitmap();
        mMinutesBitmap = ((BitmapDrawable) mResources.getDrawable(R.drawable.minute1)).getBitmap();
        mHoursABitmap = ((BitmapDrawable) mResources.getDrawable(R.drawable.hour1a)).getBitmap();
        mMinutesABitmap = ((BitmapDrawable) mResources.getDrawable(R.drawable.minute1a)).getBitmap();
        mSecondsBitmap = ((BitmapDrawable) mResources.getDrawable(R.drawable.seconds)).getBitmap();
        mHoursShBitmap = ((BitmapDrawable) mResources.getDrawable(R.drawable.hour1sh)).getBitmap();
        mMinutesShBitmap = ((BitmapDrawable) mResources.getDrawable(R.drawable.minute1sh)).getBitmap();
        mSecondsShBitmap = ((BitmapDrawable) mResources.getDrawable(R.drawable.secondssh)).getBitmap();
        mInnerSecondsBitmap = ((BitmapDrawable) mResources.getDrawable(R.drawable.innerneedles)).getBitmap();
        mLogoBitmap = ((BitmapDrawable) mResources.getDrawable(R.drawable.logo1)).getBitmap();
        mLogo2Bitmap = ((BitmapDrawable) mResources.getDrawable(R.drawable.logo2)).getBitmap();
        mOut3Bitmap = ((BitmapDrawable) mResources.getDrawable(R.drawable.out3)).getBitmap();

        // Set defaults colors
        mAmbientColor = Color.WHITE;
        // Defaults only; updateUiForKey replaces them with config values.
        mInteractiveColor = mResources.getColor(R.color.digitalbg);
        mElementsColor = mResources.getColor(R.color.red600_color_widgets_center);
        mInteractiveBlendBgColor = Color.WHITE;
        mDigitalTextColor = mResources.getColor(R.color.digital);

        // assigned font
        mDigitalFont = Typeface.createFromAsset(mResources.getAssets(), "e.ttf");
        mBatteryFont = Typeface.createFromAsset(mResources.getAssets(), "Roboto-Black.ttf");
        mLabelFont = Typeface.createFromAsset(mResources.getAssets(), "Roboto-Bol.ttf");
        mTitleFont = Typeface.createFromAsset(mResources.getAssets(), "NFS_by_JLTV.ttf");

        // Paint objects
        mTickColoredBattBigPaint = new Paint();
        mTickColoredBattBigPaint.setAntiAlias(true);
        mTickColoredBattBigPaint.setStyle(Paint.Style.STROKE);
        mTickColoredBattBigPaint.setColor(Color.WHITE);

        // Copies the coloured stroke paint, then lowers the alpha: 0xFFFFFFFF minus 0x90000000 is
        // 0x6FFFFFFF, which is white at alpha 0x6F (about 44%).
        mTickUnColoredBattBigPaint = new Paint(mTickColoredBattBigPaint);
        mTickUnColoredBattBigPaint.setColor(Color.WHITE - 0x90000000);

        // Fills the generated background. setBgPlainColor sets both its colour and a lighting
        // filter, so generateBlended also uses this paint to tint the overlay in plain-colour
        // mode.
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);

        // Carries the PorterDuff overlay tint from setBgBlenderColor when the blended base is
        // copied into the generated background.
        mBlenderBgPaint = new Paint();
        mBlenderBgPaint.setFilterBitmap(true);

        mNeedlesPaint = new Paint();
        mNeedlesPaint.setAntiAlias(true);
        mNeedlesPaint.setFilterBitmap(true);

        // Second-hand paint. Its lighting filter multiplies each channel of the bitmap by
        // mElementsColor, so white pixels take that colour and black pixels stay black.
        mNeedlesSecPaint = new Paint();
        mNeedlesSecPaint.setAntiAlias(true);
        mNeedlesSecPaint.setFilterBitmap(true);
        mNeedlesSecPaint.setColorFilter(new LightingColorFilter(mElementsColor, 0));

        mCadranPaint = new Paint();
        mCadranPaint.setColor(mElementsColor);
        mCadranPaint.setAntiAlias(true);
        mCadranPaint.setStyle(Paint.Style.STROKE);

        // Tints the digital backdrop bitmap with mInteractiveColor; setBgColor clears the filter
        // in reduced ambient mode.
        mBackgroundDigitalPaint = new Paint();
        mBackgroundDigitalPaint.setFilterBitmap(true);
        mBackgroundDigitalPaint.setColorFilter(new LightingColorFilter(mInteractiveColor, 0));

        mElementsPaint = new Paint();
        mElementsPaint.setFilterBitmap(true);
        mElementsPaint.setColorFilter(new LightingColorFilter(mElementsColor, 0));

        mTextBatteryPaint = new Paint();
        mTextBatteryPaint.setStyle(Paint.Style.FILL);
        mTextBatteryPaint.setColor(Color.WHITE);
        mTextBatteryPaint.setAntiAlias(true);
        mTextBatteryPaint.setTypeface(mBatteryFont);
        // Right-aligned so the watch battery text ends at its anchor. The phone copy below is
        // left-aligned and starts at its anchor, mirroring the two texts around the face centre.
        mTextBatteryPaint.setTextAlign(Paint.Align.RIGHT);

        mTextBattery2Paint = new Paint(mTextBatteryPaint);
        mTextBattery2Paint.setTextAlign(Paint.Align.LEFT);

        mOverNeedlesPaint = new Paint();
        mOverNeedlesPaint.setFilterBitmap(true);

        mWidgetTextPaint = new Paint();
        mWidgetTextPaint.setStyle(Paint.Style.FILL);
        mWidgetTextPaint.setColor(Color.WHITE);
        mWidgetTextPaint.setAntiAlias(true);
        mWidgetTextPaint.setTypeface(mLabelFont);
        mWidgetTextPaint.setTextAlign(Paint.Align.CENTER);

        mShortcutTextPaint = new Paint();
        mShortcutTextPaint.setStyle(Paint.Style.FILL);
        mShortcutTextPaint.setColor(Color.WHITE);
        mShortcutTextPaint.setAntiAlias(true);
        mShortcutTextPaint.setTextAlign(Paint.Align.CENTER);
        mShortcutTextPaint.setTypeface(mLabelFont);

        mDigitalHourPaint = new Paint();
        mDigitalHourPaint.setStyle(Paint.Style.FILL);
        mDigitalHourPaint.setColor(mDigitalTextColor);
        mDigitalHourPaint.setAntiAlias(true);
        mDigitalHourPaint.setTextAlign(Paint.Align.CENTER);
        mDigitalHourPaint.setTypeface(mDigitalFont);

        // Left-aligned copy of the hour paint, so the seconds start just right of the measured
        // hour/minute string.
        mDigitalSecondPaint = new Paint(mDigitalHourPaint);
        mDigitalSecondPaint.setTextAlign(Paint.Align.LEFT);
        mDigitalSecondPaint.setColor(mDigitalTextColor);

        mTwelveTipsPaint = new Paint();
        mTwelveTipsPaint.setStyle(Paint.Style.FILL);
        mTwelveTipsPaint.setColor(mDigitalTextColor);
        mTwelveTipsPaint.setAntiAlias(true);
        mTwelveTipsPaint.setTextAlign(Paint.Align.LEFT);
        mTwelveTipsPaint.setTypeface(mDigitalFont);

        mWidgetPicPaint = new Paint();
        mWidgetPicPaint.setFilterBitmap(true);
        // A white multiplier leaves widget pictures unchanged in interactive mode;
        // updateForAmbientMode swaps in mAmbientColor.
        mWidgetPicPaint.setColorFilter(new LightingColorFilter(Color.WHITE, 0));

        mDatePaint = new Paint();
        mDatePaint.setStyle(Paint.Style.FILL);
        mDatePaint.setColor(Color.WHITE);
        mDatePaint.setAntiAlias(true);
        mDatePaint.setTextAlign(Paint.Align.CENTER);
        mDatePaint.setTypeface(mLabelFont);

        mTzPaint = new Paint();
        mTzPaint.setStyle(Paint.Style.FILL);
        mTzPaint.setColor(mDigitalTextColor);
        mTzPaint.setAntiAlias(true);
        mTzPaint.setTextAlign(Paint.Align.CENTER);
        mTzPaint.setTypeface(mDigitalFont);

        mTitlePaint = new Paint();
        mTitlePaint.setStyle(Paint.Style.FILL);
        mTitlePaint.setColor(Color.WHITE);
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setTypeface(mTitleFont);

        // Copy of the title paint that gets its own text size in changeSurface.
        mSecondTitlePaint = new Paint(mTitlePaint);

        mSecondPaint = new Paint();
        mSecondPaint.setColor(mElementsColor);
        mSecondPaint.setAntiAlias(true);
        mSecondPaint.setStyle(Paint.Style.FILL);

        mBatteryTickPaint = new Paint();
        mBatteryTickPaint.setColor(Color.WHITE);
        mBatteryTickPaint.setAntiAlias(true);
        mBatteryTickPaint.setStyle(Paint.Style.FILL);

        mBatteryTick2Paint = new Paint(mBatteryTickPaint);
        // 0xFFFFFFFF minus 0xC0000000 gives 0x3FFFFFFF, white at alpha 0x3F, used for the faint
        // placeholder battery bars baked into the background.
        mBatteryTick2Paint.setColor(Color.WHITE - 0xC0000000);

        // Black stroke paint for a mask ring; changeSurface sets its width.
        mMaskCirclePaint = new Paint();
        mMaskCirclePaint.setColor(Color.BLACK);
        mMaskCirclePaint.setStyle(Paint.Style.STROKE);
        mMaskCirclePaint.setAntiAlias(true);

        mTickSmallPaint = new Paint();
        mTickSmallPaint.setColor(Color.WHITE);
        mTickSmallPaint.setAntiAlias(true);
        mTickSmallPaint.setStyle(Paint.Style.STROKE);

        mTickBigPaint = new Paint();
        mTickBigPaint.setColor(mElementsColor);
        mTickBigPaint.setAntiAlias(true);
        mTickBigPaint.setStyle(Paint.Style.STROKE);

        // Battery widgets
        mWBatteryWatch = newWidget(user, "BATT_WATCH", BridgeBattery.TYPE_WATCH, paths);
        mWBatteryMobile = newWidget(user, "BATT_MOBILE", BridgeBattery.TYPE_PHONE, paths);

        // Widgets
        mWidgetLeft = newComplication(user, "WIDGET_LEFT", 0, LEFT_DIAL_COMPLICATION, paths);
        mWidgetRight = newComplication(user, "WIDGET_RIGHT", 7, RIGHT_DIAL_COMPLICATION, paths);

        // Each shortcut reads its type from the first key and a custom value from the second,
        // falling back to the given default type.
        mShortcutTLeft = newShortcut("SHORTCUT_TLEFT", "CUSTOM_SHORTCUT_VALUE0", 0);
        mShortcutTRight = newShortcut("SHORTCUT_TRIGHT", "CUSTOM_SHORTCUT_VALUE1", 4);
        mShortcutBLeft = newShortcut("SHORTCUT_BLEFT", "CUSTOM_SHORTCUT_VALUE2", 3);
        mShortcutBRight = newShortcut("SHORTCUT_BRIGHT", "CUSTOM_SHORTCUT_VALUE3", 8);

        mToggle = new InteractiveAreaToggle(mContext, "KEY_TOGGLE");
        mLocker = new InteractiveAreaLocker(mContext, "KEY_LOCKER");

    }

    /**
     * Protected factory hooks, so a subclass may override them to build other area instances.
     */
    protected InteractiveAreaWidget newComplication(IInteractiveAreaUser user, String key, int defaultValue, int id, PathGiver paths) {
        return new InteractiveAreaWidget(mContext, user, key, defaultValue, paths);
    }

    protected InteractiveAreaWidget newWidget(IInteractiveAreaUser user, String key, int defaultValue, PathGiver paths) {
        return new InteractiveAreaWidget(mContext, user, key, defaultValue, paths);
    }

    protected InteractiveAreaShortcut newShortcut(String typeKey, String customValueKey, int defaultType) {
        return new InteractiveAreaShortcut(mContext, typeKey, customValueKey, defaultType);
    }

    /**
     * Scales the 600-unit reference layout to the real width. A 400 px surface gives 0.6667, so
     * reference x 300 maps to 200 px.
     */
    @Override
    protected float getScale() {
        return mWidth / 600.f;
    }

    /**
     * Rebuilds everything tied to surface size: the positions of six interactive areas, scaled
     * hand, logo and out3 bitmaps, the selected picture background, stroke widths and text sizes.
     * Hand bitmaps come from the constructor's default drawables here. generateBackground replaces
     * them from the hand arrays only after a HANDS_IDX change sets mNeedRecycleHands.
     */
    @Override
    public void changeSurface() {
        final Resources mResources = mContext.getResources();

        // rescale bitmap
        mLocker.setAreaParameters(230 * mScale, 500 * mScale, mScale, TOUCH_AREA_SIZE, 0.8f);
        // Positions in reference units mirror around centre x 300: battery widgets sit at x 235
        // and 365, complications at 164 and 436 with y 300. On a 400 px face the left complication
        // lands at about (109, 200).
        mToggle.setAreaParameters(mWidth / 2, mHeight / 2, mScale, TOUCH_AREA_SIZE, 0.5f);
        mWBatteryMobile.setAreaParameters(365 * mScale, 190 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
        mWBatteryWatch.setAreaParameters(235 * mScale, 190 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
        mWidgetLeft.setAreaParameters(164 * mScale, 300 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR, WIDGET_FULL_PICTURE_SIZE, WIDGET_RANGE_COMPLICATION_SIZE);
        mWidgetRight.setAreaParameters(436 * mScale, 300 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR, WIDGET_FULL_PICTURE_SIZE, WIDGET_RANGE_COMPLICATION_SIZE);
        // Each source bitmap is scaled by mScale with filtering, and the int cast truncates: a
        // 40×300 hand at scale 0.6667 becomes 26×200.
        mHoursScaledBitmap = Bitmap.createScaledBitmap(mHoursBitmap, (int) (mHoursBitmap.getWidth() * mScale), (int) (mHoursBitmap.getHeight() * mScale), true);
        mHoursAScaledBitmap = Bitmap.createScaledBitmap(mHoursABitmap, (int) (mHoursABitmap.getWidth() * mScale), (int) (mHoursABitmap.getHeight() * mScale), true);
        mHoursShScaledBitmap = Bitmap.createScaledBitmap(mHoursShBitmap, (int) (mHoursShBitmap.getWidth() * mScale), (int) (mHoursShBitmap.getHeight() * mScale), true);
        mMinutesScaledBitmap = Bitmap.createScaledBitmap(mMinutesBitmap, (int) (mMinutesBitmap.getWidth() * mScale), (int) (mMinutesBitmap.getHeight() * mScale), true);
        mMinutesAScaledBitmap = Bitmap.createScaledBitmap(mMinutesABitmap, (int) (mMinutesABitmap.getWidth() * mScale), (int) (mMinutesABitmap.getHeight() * mScale), true);
        mMinutesShScaledBitmap = Bitmap.createScaledBitmap(mMinutesShBitmap, (int) (mMinutesShBitmap.getWidth() * mScale), (int) (mMinutesShBitmap.getHeight() * mScale), true);
        mSecondsScaledBitmap = Bitmap.createScaledBitmap(mSecondsBitmap, (int) (mSecondsBitmap.getWidth() * mScale), (int) (mSecondsBitmap.getHeight() * mScale), true);
        mSecondsShScaledBitmap = Bitmap.createScaledBitmap(mSecondsShBitmap, (int) (mSecondsShBitmap.getWidth() * mScale), (int) (mSecondsShBitmap.getHeight() * mScale), true);
        mInnerSecondsScaledBitmap = Bitmap.createScaledBitmap(mInnerSecondsBitmap, (int) (mInnerSecondsBitmap.getWidth() * mScale), (int) (mInnerSecondsBitmap.getHeight() * mScale), true);
        mLogoScaledBitmap = Bitmap.createScaledBitmap(mLogoBitmap, (int) (mLogoBitmap.getWidth() * mScale), (int) (mLogoBitmap.getHeight() * mScale), true);
        mLogo2ScaledBitmap = Bitmap.createScaledBitmap(mLogo2Bitmap, (int) (mLogo2Bitmap.getWidth() * mScale), (int) (mLogo2Bitmap.getHeight() * mScale), true);
        mOut3ScaledBitmap = Bitmap.createScaledBitmap(mOut3Bitmap, (int) (mOut3Bitmap.getWidth() * mScale), (int) (mOut3Bitmap.getHeight() * mScale), true);


        // Only the entry at mBgIdx is read, and the TypedArray is recycled right after, as
        // TypedArray requires; the drawable taken from it is kept.
        TypedArray mClockBitmaps = mContext.getResources().obtainTypedArray(R.array.bg_arrays);
        BitmapDrawable mBitmapLink = (BitmapDrawable) mClockBitmaps.getDrawable(mBgIdx);
        mClockBitmaps.recycle();

        Bitmap bmp = mBitmapLink.getBitmap();
        mBgScaledBitmap = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * mScale), (int) (bmp.getHeight() * mScale), true);

        // hard coded !!!
        mBatteryTickPaint.setStrokeWidth(mScale * 18);
        mBatteryTick2Paint.setStrokeWidth(mScale * 18);
        mMaskCirclePaint.setStrokeWidth(mScale * 48);
        mTickBigPaint.setStrokeWidth(mScale * 3);
        mTickSmallPaint.setStrokeWidth(mScale * 1);
        mSecondPaint.setStrokeWidth(mScale * 8);

        mCadranPaint.setStrokeWidth(mScale * 6);

        mTickColoredBattBigPaint.setStrokeWidth(mScale * 6);
        mTickUnColoredBattBigPaint.setStrokeWidth(mScale * 6);

        // Text sizes use a separate 320-unit reference: each resource dimension is multiplied by
        // width/320, so on a 400 px face a 20 px dimension becomes 25 px.
        float ratio = mWidth / 320f;
        Logger.d(TAG, "changeSurface: ratio = " + ratio);
        mTextBatteryPaint.setTextSize(mResources.getDimension(R.dimen.mTextBatteryPaint) * ratio);
        mTextBattery2Paint.setTextSize(mResources.getDimension(R.dimen.mTextBatteryPaint) * ratio);
        mDigitalHourPaint.setTextSize(mResources.getDimension(R.dimen.mDigitalHourPaint) * ratio);
        mDigitalSecondPaint.setTextSize(mResources.getDimension(R.dimen.mDigitalSecondPaint) * ratio);
        mTwelveTipsPaint.setTextSize(mResources.getDimension(R.dimen.mTwelveTipsPaint) * ratio);

        mDatePaint.setTextSize(mResources.getDimension(R.dimen.mDatePaint) * ratio);
        mTzPaint.setTextSize(mResources.getDimension(R.dimen.mTzPaint) * ratio);
        mWidgetTextPaint.setTextSize(mResources.getDimension(R.dimen.mWidgetTextPaint) * ratio);
        mShortcutTextPaint.setTextSize(mResources.getDimension(R.dimen.mShortcutTextPaint) * ratio);
        mTitlePaint.setTextSize(mResources.getDimension(R.dimen.mTitlePaint) * ratio);
        mSecondTitlePaint.setTextSize(mResources.getDimension(R.dimen.mSecondTitlePaint) * ratio);

    }

    /**
     * White means no tint. Any other colour is applied with OVERLAY mode, which pushes light areas
     * of the blended base lighter and dark areas darker towards that colour.
     */
    private void setBgBlenderColor() {
        if (mInteractiveBlendBgColor == Color.WHITE) {
            mBlenderBgPaint.setColorFilter(null);
        } else {
            mBlenderBgPaint.setColorFilter(new PorterDuffColorFilter(mInteractiveBlendBgColor, PorterDuff.Mode.OVERLAY));
        }
    }

    /**
     * In ambient mode, unless ambientFull is 2, the digital backdrop is drawn untinted; otherwise
     * it is multiplied by mInteractiveColor.
     */
    private void setBgColor() {
        if (isInAmbientMode() && (mConfig.getAmbientFull() != 2)) {
            mBackgroundDigitalPaint.setColorFilter(null);
        } else {
            mBackgroundDigitalPaint.setColorFilter(new LightingColorFilter(mInteractiveColor, 0));
        }
    }

    /**
     * Uses the same ambient rule as setBgColor: the four digital text paints take mAmbientColor in
     * reduced ambient and mDigitalTextColor otherwise.
     */
    private void setDigitalTextColor() {
        if (isInAmbientMode() && (mConfig.getAmbientFull() != 2)) {
            mDigitalHourPaint.setColor(mAmbientColor);
            mDigitalSecondPaint.setColor(mAmbientColor);
            mTwelveTipsPaint.setColor(mAmbientColor);
            mTzPaint.setColor(mAmbientColor);
        } else {
            mDigitalHourPaint.setColor(mDigitalTextColor);
            mDigitalSecondPaint.setColor(mDigitalTextColor);
            mTwelveTipsPaint.setColor(mDigitalTextColor);
            mTzPaint.setColor(mDigitalTextColor);
        }
    }

    /**
     * In interactive or full-ambient mode, the dial rings, second dots, big ticks and tinted
     * element bitmaps follow mElementsColor while small ticks stay white. In reduced ambient, all
     * of them take mAmbientColor.
     */
    private void setElementsColor() {
        if (isInAmbientMode() && (mConfig.getAmbientFull() != 2)) {
            mCadranPaint.setColor(mAmbientColor);
            mSecondPaint.setColor(mAmbientColor);
            mTickBigPaint.setColor(mAmbientColor);
            mTickSmallPaint.setColor(mAmbientColor);
            LightingColorFilter cf = new LightingColorFilter(mAmbientColor, 0);
            mElementsPaint.setColorFilter(cf);
            mNeedlesSecPaint.setColorFilter(cf);
        } else {
            mCadranPaint.setColor(mElementsColor);
            mSecondPaint.setColor(mElementsColor);
            mTickBigPaint.setColor(mElementsColor);
            mTickSmallPaint.setColor(Color.WHITE);
            LightingColorFilter cf = new LightingColorFilter(mElementsColor, 0);
            mElementsPaint.setColorFilter(cf);
            mNeedlesSecPaint.setColorFilter(cf);
        }
    }

    /**
     * Reduced ambient fills black. Otherwise the paint gets the plain colour both as its colour,
     * for the drawRect fill, and as a lighting filter, for tinting the overlay in generateBlended;
     * the ambient branch leaves any earlier filter in place.
     */
    private void setBgPlainColor() {
        if (isInAmbientMode() && (mConfig.getAmbientFull() != 2)) {
            mBackgroundPaint.setColor(Color.BLACK);
        } else {
            mBackgroundPaint.setColor(mBgPlainColor);
            mBackgroundPaint.setColorFilter(new LightingColorFilter(mBgPlainColor, 0));
        }
    }

    /**
     * Handles one config key, returning true when the key belongs to this painter and delegating
     * to the superclass otherwise. Colour keys update paints only when the value changes, and
     * index keys only flag bitmaps for reload. None of these drops the cached backgrounds, so the
     * new look appears after a needGenerateBackground call clears them.
     */
    @Override
    public boolean updateUiForKey(IInteractiveAreaUser user, String configKey, int value) {
        if (configKey.equals("BACKGROUND_SW")) {
            // Only value 1 selects the plain colour; any other value selects the picture.
            mBgIsPlainColor = value == 1;
            return true;
        }
        if (configKey.equals("BACKGROUND_COL")) {
            if (value != mBgPlainColor) {
                Logger.d(TAG, "updateUiForKey: mBgPlainColor value=" + value);
                mBgPlainColor = value;
                setBgPlainColor();
            }
            return true;
        }
        if (configKey.equals("BACKGROUND_IDX")) {
            if (mBgIdx != value) {
                mBgIdx = value;
                mNeedRecycleBg=true;
                Logger.d(TAG, "updateUiForKey: Update Bg");
            }
            return true;
        }
        if (configKey.equals("HANDS_IDX")) {
            if (mHandsIdx != value) {
                mHandsIdx = value;
                mNeedRecycleHands=true;
                Logger.d(TAG, "updateUiForKey: Update Hands");
            }
            return true;
        }
        if (configKey.equals("BG_COLOR")) {
            if (value != mInteractiveColor) {
                Logger.d(TAG, "updateUiForKey: mInteractiveColor value=" + value);
                mInteractiveColor = value;
                setBgColor();
            }
            return true;
        }
        if (configKey.equals("DIGIT_TEXT_COLOR")) {
            if (value != mDigitalTextColor) {
                Logger.d(TAG, "updateUiForKey: mDigitalTextColor value=" + value);
                mDigitalTextColor = value;
                setDigitalTextColor();
            }
            return true;
        }
        if (configKey.equals("ELEMENTS_COLOR")) {
            if (value != mElementsColor) {
                Logger.d(TAG, "updateUiForKey: mElementsColor value=" + value);
                mElementsColor = value;
                setElementsColor();
            }
            return true;
        }
        if (configKey.equals("BG_BLEND_COLOR")) {
            if (value != mInteractiveBlendBgColor) {
                Logger.d(TAG, "updateUiForKey: mInteractiveBlendBgColor value=" + value);
                mInteractiveBlendBgColor = value;
                setBgBlenderColor();
            }
            return true;
        }
        if (configKey.equals("SHORTCUT_TLEFT")) {
            // A new shortcut type also makes the user object recompute the watch face style.
            mShortcutTLeft.setType(value);
            user.computeWatchFaceStyle();
            return true;
        }
        if (configKey.equals("SHORTCUT_TRIGHT")) {
            mShortcutTRight.setType(value);
            user.computeWatchFaceStyle();
            return true;
        }
        if (configKey.equals("SHORTCUT_BRIGHT")) {
            mShortcutBRight.setType(value);
            user.computeWatchFaceStyle();
            return true;
        }
        if (configKey.equals("SHORTCUT_BLEFT")) {
            mShortcutBLeft.setType(value);
            user.computeWatchFaceStyle();
            return true;
        }
        // In widget mode the complication keys are not consumed here and fall through to the
        // superclass.
        if (!mIsWidget) {
            if (configKey.equals("WIDGET_LEFT")) {
                mWidgetLeft.setType(value);
                return true;
            }
            if (configKey.equals("WIDGET_RIGHT")) {
                mWidgetRight.setType(value);
                return true;
            }
        }
        return super.updateUiForKey(user, configKey, value);
    }

    /**
     * Recolours every shared paint for the new mode. The four set* helpers read isInAmbientMode()
     * rather than the argument, so they switch to ambient colours only if that method already
     * reports the new mode. Anti-aliasing is turned off only on low-bit ambient screens and is
     * turned back on for all listed paints whenever interactive mode returns.
     */
    @Override
    public void updateForAmbientMode(boolean inAmbientMode) {
        if (inAmbientMode) {
            setDigitalTextColor();
            setBgColor();
            setElementsColor();
            setBgPlainColor();

            mShortcutTextPaint.setColor(mAmbientColor);
            mTextBatteryPaint.setColor(mAmbientColor);
            mWidgetTextPaint.setColor(mAmbientColor);
            mTextBattery2Paint.setColor(mAmbientColor);
            mBatteryTickPaint.setColor(mAmbientColor);
            mDatePaint.setColor(mAmbientColor);

            // One lighting filter instance is shared by the widget picture and needle paints; it
            // multiplies each channel by mAmbientColor, so white artwork takes the ambient colour.
            LightingColorFilter cf = new LightingColorFilter(mAmbientColor, 0);
            mWidgetPicPaint.setColorFilter(cf);
            mNeedlesPaint.setColorFilter(cf);
            mTickColoredBattBigPaint.setColor(mAmbientColor);
            // Masking with 0x6FFFFFFF caps alpha at 0x6F. For a white ambient colour this gives
            // 0x6FFFFFFF, the same value as the interactive uncoloured tick.
            mTickUnColoredBattBigPaint.setColor(mAmbientColor & 0x6FFFFFFF);

            if (mLowBitAmbient) {
                mBackgroundPaint.setAntiAlias(false);
                mTextBatteryPaint.setAntiAlias(false);
                mTextBattery2Paint.setAntiAlias(false);
                mWidgetTextPaint.setAntiAlias(false);
                mWidgetPicPaint.setAntiAlias(false);
                mShortcutTextPaint.setAntiAlias(false);
                mDigitalHourPaint.setAntiAlias(false);
                mDigitalSecondPaint.setAntiAlias(false);
                mTwelveTipsPaint.setAntiAlias(false);
                mDatePaint.setAntiAlias(false);
                mTzPaint.setAntiAlias(false);
                mTitlePaint.setAntiAlias(false);
                mSecondTitlePaint.setAntiAlias(false);
                mSecondPaint.setAntiAlias(false);
                mBatteryTickPaint.setAntiAlias(false);
                mBatteryTick2Paint.setAntiAlias(false);
                mMaskCirclePaint.setAntiAlias(false);
                mTickSmallPaint.setAntiAlias(false);
                mTickBigPaint.setAntiAlias(false);
                mElementsPaint.setAntiAlias(false);
                mOverNeedlesPaint.setAntiAlias(false);
            }
        } else {
            setDigitalTextColor();
            setBgColor();
            setElementsColor();
            setBgPlainColor();
            mShortcutTextPaint.setColor(Color.WHITE);
            mTextBatteryPaint.setColor(Color.WHITE);
            mWidgetTextPaint.setColor(Color.WHITE);
            mTextBattery2Paint.setColor(Color.WHITE);
            mBatteryTickPaint.setColor(Color.WHITE);
            mDatePaint.setColor(Color.WHITE);
            mWidgetPicPaint.setColorFilter(new LightingColorFilter(Color.WHITE, 0));
            // Needles keep their own colours in interactive mode, so the filter is removed rather
            // than set to white.
            mNeedlesPaint.setColorFilter(null);
            mTickColoredBattBigPaint.setColor(Color.WHITE);
            mTickUnColoredBattBigPaint.setColor(Color.WHITE - 0x90000000);

            mBackgroundPaint.setAntiAlias(true);
            mTextBatteryPaint.setAntiAlias(true);
            mTextBattery2Paint.setAntiAlias(true);
            mWidgetTextPaint.setAntiAlias(true);
            mWidgetPicPaint.setAntiAlias(true);
            mShortcutTextPaint.setAntiAlias(true);
            mDigitalHourPaint.setAntiAlias(true);
            mDigitalSecondPaint.setAntiAlias(true);
            mTwelveTipsPaint.setAntiAlias(true);
            mDatePaint.setAntiAlias(true);
            mTzPaint.setAntiAlias(true);
            mTitlePaint.setAntiAlias(true);
            mSecondTitlePaint.setAntiAlias(true);
            mSecondPaint.setAntiAlias(true);
            mBatteryTickPaint.setAntiAlias(true);
            mBatteryTick2Paint.setAntiAlias(true);
            mMaskCirclePaint.setAntiAlias(true);
            mTickSmallPaint.setAntiAlias(true);
            mTickBigPaint.setAntiAlias(true);
            mElementsPaint.setAntiAlias(true);
            mOverNeedlesPaint.setAntiAlias(true);
        }
    }

    /**
     * After the superclass records the shape, places the four corner shortcuts at x 45 and 555 and
     * y 225 and 376 in reference units. It then scales the round or square overlay set and the
     * digital backdrop. All of these match only the mScale in effect when this runs.
     */
    @Override
    public void setRound(boolean isRound) {
        super.setRound(isRound);

        mShortcutTLeft.setAreaParameters(45 * mScale, 225 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
        mShortcutTRight.setAreaParameters(555 * mScale, 225 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
        mShortcutBLeft.setAreaParameters(45 * mScale, 376 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);
        mShortcutBRight.setAreaParameters(555 * mScale, 376 * mScale, mScale, TOUCH_AREA_SIZE, ICON_FACTOR);

        Drawable nbg1, nbg2, bgOver, bgOver2;
        final Resources mResources = mContext.getResources();

        if (mIsRound) {
            nbg1 = mResources.getDrawable(R.drawable.overlayround);
            nbg2 = mResources.getDrawable(R.drawable.overlayambientround);
            bgOver = mResources.getDrawable(R.drawable.bgoverlayround);
            bgOver2 = mResources.getDrawable(R.drawable.bgoverlay2round);
        } else {
            nbg1 = mResources.getDrawable(R.drawable.overlaysquare);
            nbg2 = mResources.getDrawable(R.drawable.overlayambientsquare);
            bgOver = mResources.getDrawable(R.drawable.bgoverlaysquare);
            bgOver2 = mResources.getDrawable(R.drawable.bgoverlay2square);
        }

        // Each drawable is cast to BitmapDrawable; any other drawable type throws
        // ClassCastException here.
        Bitmap bmp = ((BitmapDrawable) nbg1).getBitmap();
        mBg2ScaledBitmap = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * mScale), (int) (bmp.getHeight() * mScale), true);
        bmp = ((BitmapDrawable) nbg2).getBitmap();
        mBgAmbScaledBitmap = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * mScale), (int) (bmp.getHeight() * mScale), true);

        bmp = ((BitmapDrawable) bgOver).getBitmap();
        mBgOverScaledBitmap = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * mScale), (int) (bmp.getHeight() * mScale), true);
        bmp = ((BitmapDrawable) bgOver2).getBitmap();
        mBgOver2ScaledBitmap = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * mScale), (int) (bmp.getHeight() * mScale), true);

        // nbg1 is reused for the digital backdrop, which has one variant for both shapes.
        nbg1 = mResources.getDrawable(R.drawable.bgdigit);
        bmp = ((BitmapDrawable) nbg1).getBitmap();
        mBgDigitScaledBitmap = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * mScale), (int) (bmp.getHeight() * mScale), true);

    }

    /**
     * Recycles the cached ambient background and nulls it, so drawNow rebuilds it on the next
     * ambient frame. Nothing happens when no background is cached.
     */
    @Override
    public void needGenerateBackgroundAmbient() {
        if (mGenBgAmbient != null) {
            mGenBgAmbient.recycle();
            mGenBgAmbient = null;
        }
    }

    /**
     * Same as the ambient case, for the interactive cache.
     */
    @Override
    public void needGenerateBackgroundInteractive() {
        if (mGenBgInteractive != null) {
            mGenBgInteractive.recycle();
            mGenBgInteractive = null;
        }
    }

    /**
     * Paints one frame back to front, so later layers cover earlier ones and moving a block
     * changes what overlaps. ambientFull works as a three-way setting: 2 gives the full
     * interactive look in ambient, 0 hides phone battery and complications in ambient, and 1
     * allows them. Most sections also have their own ambient opt-in in mConfig.
     */
    @Override
    protected void drawNow(Canvas canvas) {

        int ambientFull = mConfig.getAmbientFull();

        boolean isInteractive = !isInAmbientMode();

        // Interactive frames always use a background built with interactive=true. Ambient frames
        // build theirs with the full look only when ambientFull is 2, and each variant is cached
        // separately.
        if (isInteractive) {
            if (mGenBgInteractive == null) {
                mGenBgInteractive = generateBackground(true);
            }
            canvas.drawBitmap(mGenBgInteractive, 0, 0, null);
        } else {
            if (mGenBgAmbient == null) {
                mGenBgAmbient = generateBackground(ambientFull == 2);
            }
            canvas.drawBitmap(mGenBgAmbient, 0, 0, null);
        }

        int width = mWidth;
        int height = mHeight;

        float centerX = width / 2f;
        float centerY = height / 2f;

        int hours = mTime.getHours();
        int minutes = mTime.getMinutes();
        int seconds = mTime.getSeconds();
        int millisecond = mTime.getMilliSeconds();

        // Draws up to ten dashes 24 units apart from x 180 at y 388. At 37 seconds, 37 % 10 gives
        // 7 dashes; at 40 seconds the 0 becomes 10, so the row is full on each multiple of ten and
        // restarts at 1. Widget mode uses 60, which also yields 10.
        if (mConfig.getDisplaySecondDots() && isInteractive) {

            int step;
            if (mIsWidget || !isInteractive) {
                step = 60;

            } else {
                step = seconds;
            }

            step %= 10;

            if (step == 0) step = 10;

            for (int i = 0; i < step; i++) {
                canvas.drawLine(180 * mScale + (i * 24 * mScale), 388 * mScale, 180 * mScale + (i * 24 * mScale) + (20 * mScale), 388 * mScale, mSecondPaint);
            }
        }

        // The over-layer is drawn after the dots, so it sits above them.
        if (isInteractive || (ambientFull == 2)) {
            canvas.drawBitmap(mBgOverScaledBitmap, 0, 0, null);
        }

        // Battery shows in interactive, full ambient, or when the battery-ambient option is set.
        // Each 20% adds one bar, so 85 gives 4. Bar ii moves 7 units outward and 10 up: watch bars
        // go left from x 229–261, phone bars right from 339–371.
        if (isInteractive || (ambientFull == 2) || mConfig.getBatteryAmb()) {

            if (!mConfig.getHideBattW()) {

                int btr = ((BridgeBattery) mWBatteryWatch.getBridgeData()).get() / 20;

                for (int ii = 0; ii < btr; ii++) {
                    canvas.drawRect(new RectF(229 * mScale - (ii * 7 * mScale), 215 * mScale - (ii * 10 * mScale), 261 * mScale - (ii * 7 * mScale), 222 * mScale - (ii * 10 * mScale)), mBatteryTickPaint);
                }
                canvas.drawText(mWBatteryWatch.getAsText(mWidgetFormatter), 274 * mScale, 244 * mScale, mTextBatteryPaint);

            }

            // The phone value waits for mDataReady and stays hidden in ambient when ambientFull is
            // 0.
            if (!mConfig.getHideBattM() && mDataReady.get()) {
                if (isInteractive || ambientFull != 0) {

                    int btr = ((BridgeBattery) mWBatteryMobile.getBridgeData()).get() / 20;

                    for (int ii = 0; ii < btr; ii++) {
                        canvas.drawRect(new RectF(339 * mScale + (ii * 7 * mScale), 215 * mScale - (ii * 10 * mScale), 371 * mScale + (ii * 7 * mScale), 222 * mScale - (ii * 10 * mScale)), mBatteryTickPaint);
                    }

                    canvas.drawText(mWBatteryMobile.getAsText(mWidgetFormatter), 326 * mScale, 244 * mScale, mTextBattery2Paint);

                }
            }
        }

        // With a leading zero, 9:05 prints as "09:05", otherwise as "9:05"; minutes always have
        // two digits.
        String timeFormat;
        if (mConfig.getLeadingZero()) {
            timeFormat = "%02d:%02d";
        } else {
            timeFormat = "%d:%02d";
        }

        float digitwidth = 0;

        if (isInteractive || (mConfig.getAmbientFull() == 2) || mConfig.getDigitalAmb()) {

            // Twelve-hour mode maps 0 to 12 and 13–23 to 1–11, and 12 stays 12. AM/PM is chosen
            // from the raw hour, so 12:30 shows "12:30" with PM.
            if (mConfig.getTwelveMode()) {
                int displayHours = hours;
                if (displayHours == 0) displayHours = 12;
                else if (displayHours > 12) {
                    displayHours -= 12;
                }

                String fin = String.format(timeFormat, displayHours, minutes);
                // The measured width is kept so the seconds can follow the centred string,
                // starting at centreX + width/2 + 5 units.
                digitwidth = Utils.getWidthFromString(fin, mDigitalHourPaint);

                if (hours < 12) {
                    canvas.drawText("AM", 200 * mScale, 440 * mScale, mTwelveTipsPaint);
                } else {
                    canvas.drawText("PM", 200 * mScale, 440 * mScale, mTwelveTipsPaint);
                }

                canvas.drawText(fin, centerX, 456 * mScale, mDigitalHourPaint);

            } else {
                String fin = String.format(timeFormat, hours, minutes);
                digitwidth = Utils.getWidthFromString(fin, mDigitalHourPaint);
                canvas.drawText(fin, centerX, 456 * mScale, mDigitalHourPaint);
            }

            if (isInteractive) {
                if (!mIsWidget) {
                    String fin = String.format("%02d", seconds);
                    canvas.drawText(fin, (centerX + (digitwidth / 2) + (5 * mScale)), 456 * mScale, mDigitalSecondPaint);
                }
            }

            TimeZone tz = null;
            String[] timeZones;
            int hours2 = hours;
            int minutes2 = minutes;
            // A non-zero setting is a 1-based index into the timezones string array. 0 leaves tz
            // null, and nothing is drawn for a second zone. The second time is read from the
            // system clock through Calendar, not from mTime.
            if (mConfig.getSecondTimezone() != 0) {
                timeZones = mContext.getResources().getStringArray(R.array.timezones);
                tz = TimeZone.getTimeZone(timeZones[mConfig.getSecondTimezone() - 1]);

                Calendar calendar = Calendar.getInstance(tz);
                hours2 = calendar.get(Calendar.HOUR_OF_DAY);
                minutes2 = calendar.get(Calendar.MINUTE);
            }

            if (tz != null) {
                // Shows only the last path segment of the zone ID, with underscores turned into
                // spaces: "America/New_York" becomes "New York". That is followed by " - " and the
                // time in the same format.
                String[] segmentedName = tz.getID().split("/");
                String timeZone = segmentedName[segmentedName.length - 1].replace("_", " ");

                String fin = timeZone + " - " + String.format(timeFormat, hours2, minutes2);
                canvas.drawText(fin, centerX, 412 * mScale, mTzPaint);
            }

        }

        if (isInteractive || (mConfig.getAmbientFull() == 2) || mConfig.getDateAmb()) {

            // The date is centred at reference y 164, and the European and forced-US flags pass
            // straight through.
            String dateStr = Utils.getFullWatchDate(true, mConfig.getEuropeanDate(), mConfig.getForcedUsDate());
            canvas.drawText(dateStr, centerX, 164 * mScale, mDatePaint);

        }

        // Complications are skipped in ambient when ambientFull is 0, and until data is ready. The
        // boolean asks for full rendering in interactive or full-ambient mode.
        if (isInteractive || ambientFull != 0) {

            if (mDataReady.get()) {
                mWidgetRight.display(canvas, mWidgetFormatter, isInteractive || ambientFull == 2, mWidgetTextPaint, mWidgetPicPaint, mTickUnColoredBattBigPaint, mTickColoredBattBigPaint);
                mWidgetLeft.display(canvas, mWidgetFormatter, isInteractive || ambientFull == 2, mWidgetTextPaint, mWidgetPicPaint, mTickUnColoredBattBigPaint, mTickColoredBattBigPaint);
            }
        }

        // Draws two dial rings 132 units across, centred 136 units left and right of the face
        // centre (reference x 164 and 436, matching the complication positions). Each ring is ten
        // 33-degree arcs starting every 36 degrees from -90 (12 o'clock), leaving 3-degree gaps.
        // The four-float drawArc overload exists from API 21, hence the version check.
        if (isInteractive || (ambientFull == 2) || mConfig.getAmbientDeco()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                float cy = centerY - 66 * mScale;
                float cx = centerX - 202 * mScale;

                float cy2 = centerY - 66 * mScale;
                float cx2 = centerX + 70 * mScale;

                canvas.drawArc(cx, cy, cx + 132 * mScale, cy + 132 * mScale, -90, 33, false, mCadranPaint);
                canvas.drawArc(cx, cy, cx + 132 * mScale, cy + 132 * mScale, -54, 33, false, mCadranPaint);
                canvas.drawArc(cx, cy, cx + 132 * mScale, cy + 132 * mScale, -18, 33, false, mCadranPaint);
                canvas.drawArc(cx, cy, cx + 132 * mScale, cy + 132 * mScale, 18, 33, false, mCadranPaint);
                canvas.drawArc(cx, cy, cx + 132 * mScale, cy + 132 * mScale, 54, 33, false, mCadranPaint);
                canvas.drawArc(cx, cy, cx + 132 * mScale, cy + 132 * mScale, 90, 33, false, mCadranPaint);
                canvas.drawArc(cx, cy, cx + 132 * mScale, cy + 132 * mScale, 126, 33, false, mCadranPaint);
                canvas.drawArc(cx, cy, cx + 132 * mScale, cy + 132 * mScale, 162, 33, false, mCadranPaint);
                canvas.drawArc(cx, cy, cx + 132 * mScale, cy + 132 * mScale, 198, 33, false, mCadranPaint);
                canvas.drawArc(cx, cy, cx + 132 * mScale, cy + 132 * mScale, 234, 33, false, mCadranPaint);

                canvas.drawArc(cx2, cy2, cx2 + 132 * mScale, cy2 + 132 * mScale, -90, 33, false, mCadranPaint);
                canvas.drawArc(cx2, cy2, cx2 + 132 * mScale, cy2 + 132 * mScale, -54, 33, false, mCadranPaint);
                canvas.drawArc(cx2, cy2, cx2 + 132 * mScale, cy2 + 132 * mScale, -18, 33, false, mCadranPaint);
                canvas.drawArc(cx2, cy2, cx2 + 132 * mScale, cy2 + 132 * mScale, 18, 33, false, mCadranPaint);
                canvas.drawArc(cx2, cy2, cx2 + 132 * mScale, cy2 + 132 * mScale, 54, 33, false, mCadranPaint);
                canvas.drawArc(cx2, cy2, cx2 + 132 * mScale, cy2 + 132 * mScale, 90, 33, false, mCadranPaint);
                canvas.drawArc(cx2, cy2, cx2 + 132 * mScale, cy2 + 132 * mScale, 126, 33, false, mCadranPaint);
                canvas.drawArc(cx2, cy2, cx2 + 132 * mScale, cy2 + 132 * mScale, 162, 33, false, mCadranPaint);
                canvas.drawArc(cx2, cy2, cx2 + 132 * mScale, cy2 + 132 * mScale, 198, 33, false, mCadranPaint);
                canvas.drawArc(cx2, cy2, cx2 + 132 * mScale, cy2 + 132 * mScale, 234, 33, false, mCadranPaint);
            }
        }

        // Shortcut labels are skipped when config hides them, or in reduced ambient without
        // decoration.
        if ((!mConfig.getShortcutHide()) && (isInteractive || (mConfig.getAmbientFull() == 2) || mConfig.getAmbientDeco())) {

            if (mIsRound) {

                // On round faces the text follows a 40-degree arc of the rim, inset 24 units and
                // centred on 3 o'clock, and the canvas is rotated to carry that arc to each
                // corner. Rotations accumulate to -163, -17, +17 and +163 degrees, giving
                // upper-left, upper-right, lower-right and lower-left.
                Path pt = new Path();
                pt.addArc(new RectF(24 * mScale, 24 * mScale, width - 24 * mScale, width - 24 * mScale), -20, 40);

                canvas.save();

                float angle = 163f;
                canvas.rotate(-angle, centerX, centerY);

                mShortcutTLeft.displayAsTextOnPath(canvas, pt, 0, 0, mShortcutTextPaint);

                angle = 146f;
                canvas.rotate(angle, centerX, centerY);

                mShortcutTRight.displayAsTextOnPath(canvas, pt, 0, 0, mShortcutTextPaint);

                angle = 34f;
                canvas.rotate(angle, centerX, centerY);

                mShortcutBRight.displayAsTextOnPath(canvas, pt, 0, 0, mShortcutTextPaint);

                angle = 146f;
                canvas.rotate(angle, centerX, centerY);

                mShortcutBLeft.displayAsTextOnPath(canvas, pt, 0, 0, mShortcutTextPaint);

                canvas.restore();

            } else {
                // On square faces a -90 degree turn makes text x run up the left edge, so 215
                // units lands low (bottom-left) and height−215 lands high (top-left). After
                // another 180 degrees, a net +90, the right edge is used with the positions
                // swapped.
                canvas.save();

                float angle = -90f;
                canvas.rotate(angle, centerX, centerY);

                mShortcutBLeft.displayAsText(canvas, 215 * mScale, 22 * mScale, mShortcutTextPaint);
                mShortcutTLeft.displayAsText(canvas, height - 215 * mScale, 22 * mScale, mShortcutTextPaint);

                angle = 180f;
                canvas.rotate(angle, centerX, centerY);

                mShortcutBRight.displayAsText(canvas, height - 215 * mScale, 22 * mScale, mShortcutTextPaint);
                mShortcutTRight.displayAsText(canvas, 215 * mScale, 22 * mScale, mShortcutTextPaint);

                canvas.restore();
            }

        }

        // The locker is drawn with the widget picture paint, so it follows the ambient tint.
        if (mConfig.getLockerActivated())
            mLocker.display(canvas, mWidgetPicPaint);

        // When the toggle is on, everything above is already drawn and only the hands are skipped.
        if (mToggle.get()) return;

        if (isInteractive || (ambientFull == 2)) {

            // Hand stack: the optional out3 bitmap first (hand set 2), then for each hand a shadow
            // followed by the hand itself, and the inner bitmap last to cap the pivot.
            if (mConfig.getNeedles()) {

                if (mHandsIdx == 2) {
                    canvas.drawBitmap(mOut3ScaledBitmap, centerX - mOut3ScaledBitmap.getWidth() / 2, centerY - mOut3ScaledBitmap.getHeight() / 2, mNeedlesPaint);
                }

                // 30 degrees per hour plus the minute fraction: 3:30 gives 30 × 3.5 = 105 degrees.
                float hourAngle = hours % 12 + (minutes / 60f);
                float angle = 30f * hourAngle;

                canvas.save();

                // Shadows rotate about a pivot shifted 4 units right and down, so they stay offset
                // towards the lower right at every angle.
                canvas.rotate(angle, (centerX + 4 * mScale), (centerY + 4 * mScale));
                canvas.drawBitmap(mHoursShScaledBitmap, (centerX - mHoursShScaledBitmap.getWidth() / 2) + 4 * mScale, (centerY - mHoursShScaledBitmap.getHeight() / 2) + 4 * mScale, mNeedlesPaint);
                canvas.restore();

                canvas.save();
                canvas.rotate(angle, centerX, centerY);
                canvas.drawBitmap(mHoursScaledBitmap, centerX - mHoursScaledBitmap.getWidth() / 2, centerY - mHoursScaledBitmap.getHeight() / 2, mNeedlesPaint);
                canvas.restore();

                // 6 degrees per minute plus the seconds fraction: 30 min 30 s gives 6 × 30.5 = 183
                // degrees.
                angle = 6f * (minutes + (seconds / 60f));
                canvas.save();
                canvas.rotate(angle, (centerX + 4 * mScale), (centerY + 4 * mScale));
                canvas.drawBitmap(mMinutesShScaledBitmap, (centerX - mMinutesShScaledBitmap.getWidth() / 2) + 4 * mScale, (centerY - mMinutesShScaledBitmap.getHeight() / 2) + 4 * mScale, mNeedlesPaint);
                canvas.restore();

                canvas.save();
                canvas.rotate(angle, centerX, centerY);
                canvas.drawBitmap(mMinutesScaledBitmap, centerX - mMinutesScaledBitmap.getWidth() / 2, centerY - mMinutesScaledBitmap.getHeight() / 2, mNeedlesPaint);
                canvas.restore();

                // The seconds hand appears only on interactive, non-widget frames. Smoothing adds
                // the millisecond fraction, so 15 s 500 ms gives 90 + 3 = 93 degrees instead of
                // stepping to 90. The shadow uses the plain needle paint and the hand the
                // element-tinted one.
                if (!mIsWidget && isInteractive) {
                    angle = 6f * seconds;
                    if (mConfig.getSmoothAnim() != 0) {
                        angle += 6f * millisecond / 1000f;
                    }
                    canvas.save();
                    canvas.rotate(angle, (centerX + 4 * mScale), (centerY + 4 * mScale));
                    canvas.drawBitmap(mSecondsShScaledBitmap, (centerX + 4 * mScale) - mSecondsShScaledBitmap.getWidth() / 2, (centerY + 4 * mScale) - mSecondsShScaledBitmap.getHeight() / 2, mNeedlesPaint);
                    canvas.restore();

                    canvas.save();
                    canvas.rotate(angle, centerX, centerY);
                    canvas.drawBitmap(mSecondsScaledBitmap, centerX - mSecondsScaledBitmap.getWidth() / 2, centerY - mSecondsScaledBitmap.getHeight() / 2, mNeedlesSecPaint);
                    canvas.restore();
                }

                canvas.drawBitmap(mInnerSecondsScaledBitmap, centerX - mInnerSecondsScaledBitmap.getWidth() / 2, centerY - mInnerSecondsScaledBitmap.getHeight() / 2, mNeedlesPaint);

            }
        } else if (mConfig.getNeedlesAmb()) {

            // Reduced-ambient hands use the ambient-variant hour and minute bitmaps at the same
            // angles, with no shadows and no seconds.
            float hourAngle = hours % 12 + (minutes / 60f);
            float angle = 30f * hourAngle;

            canvas.save();
            canvas.rotate(angle, centerX, centerY);
            canvas.drawBitmap(mHoursAScaledBitmap, centerX - mHoursAScaledBitmap.getWidth() / 2, centerY - mHoursAScaledBitmap.getHeight() / 2, mNeedlesPaint);
            canvas.restore();

            angle = 6f * (minutes + (seconds / 60f));
            canvas.save();
            canvas.rotate(angle, centerX, centerY);
            canvas.drawBitmap(mMinutesAScaledBitmap, centerX - mMinutesAScaledBitmap.getWidth() / 2, centerY - mMinutesAScaledBitmap.getHeight() / 2, mNeedlesPaint);
            canvas.restore();
        }
    }

    /**
     * Builds a full-size bitmap of the base layer. In plain-colour mode it holds only the shape
     * overlay, tinted through mBackgroundPaint's lighting filter; otherwise it holds the picture
     * with the overlay drawn unfiltered on top. The caller draws the result once through
     * mBlenderBgPaint.
     */
    private Bitmap generateBlended(boolean interactive) {
        Logger.d(TAG, "generateBlended:");

        Bitmap genBg = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(genBg);

        if (mBgIsPlainColor) {
            canvas.drawBitmap(mBg2ScaledBitmap, 0, 0, mBackgroundPaint);
        } else {
            canvas.drawBitmap(mBgScaledBitmap, 0, 0, null);
            canvas.drawBitmap(mBg2ScaledBitmap, 0, 0, null);
        }

        return genBg;
    }

    /**
     * First services pending reload flags: it recycles scaled hand and background bitmaps and
     * loads fresh ones at mHandsIdx and mBgIdx for any that are null, so hand changes take effect
     * here even though hands are drawn per frame. It then fills with mBackgroundPaint. Reduced
     * ambient draws only ticks and the ambient overlay; otherwise it draws the full interactive
     * stack.
     */
    private Bitmap generateBackground(boolean interactive) {
        int width = mWidth;
        int height = mHeight;

        Bitmap genBg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(genBg);

        Logger.d(TAG, "generateBackground: ");

        if (mNeedRecycleBg) {
            if (mBgScaledBitmap != null) mBgScaledBitmap.recycle();
            mBgScaledBitmap=null;
            mNeedRecycleBg=false;
        }

        // Only the hour and minute sets are recycled; the seconds, inner, logo and out3 bitmaps
        // keep their constructor sources.
        if (mNeedRecycleHands) {

            if (mHoursScaledBitmap != null) mHoursScaledBitmap.recycle();
            mHoursScaledBitmap=null;

            if (mMinutesScaledBitmap != null) mMinutesScaledBitmap.recycle();
            mMinutesScaledBitmap=null;

            if (mHoursAScaledBitmap != null) mHoursAScaledBitmap.recycle();
            mHoursAScaledBitmap=null;

            if (mMinutesAScaledBitmap != null) mMinutesAScaledBitmap.recycle();
            mMinutesAScaledBitmap=null;

            if (mHoursShScaledBitmap != null) mHoursShScaledBitmap.recycle();
            mHoursShScaledBitmap=null;

            if (mMinutesShScaledBitmap != null) mMinutesShScaledBitmap.recycle();
            mMinutesShScaledBitmap=null;

            mNeedRecycleHands=false;
        }

        // Each null bitmap is loaded from its array at mHandsIdx and scaled to the current mScale.
        if(mHoursScaledBitmap==null) {
            TypedArray mClockBitmaps = mContext.getResources().obtainTypedArray(R.array.hour_arrays);
            BitmapDrawable mBitmapLink = (BitmapDrawable) mClockBitmaps.getDrawable(mHandsIdx);
            mClockBitmaps.recycle();
            Bitmap bmp = mBitmapLink.getBitmap();
            mHoursScaledBitmap = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * mScale), (int) (bmp.getHeight() * mScale), true);
        }
        if(mHoursAScaledBitmap==null) {
            TypedArray mClockBitmaps = mContext.getResources().obtainTypedArray(R.array.hour_a_arrays);
            BitmapDrawable mBitmapLink = (BitmapDrawable) mClockBitmaps.getDrawable(mHandsIdx);
            mClockBitmaps.recycle();
            Bitmap bmp = mBitmapLink.getBitmap();
            mHoursAScaledBitmap = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * mScale), (int) (bmp.getHeight() * mScale), true);
        }
        if(mHoursShScaledBitmap==null) {
            TypedArray mClockBitmaps = mContext.getResources().obtainTypedArray(R.array.hour_sh_arrays);
            BitmapDrawable mBitmapLink = (BitmapDrawable) mClockBitmaps.getDrawable(mHandsIdx);
            mClockBitmaps.recycle();
            Bitmap bmp = mBitmapLink.getBitmap();
            mHoursShScaledBitmap = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * mScale), (int) (bmp.getHeight() * mScale), true);
        }

        if(mMinutesScaledBitmap==null) {
            TypedArray mClockBitmaps = mContext.getResources().obtainTypedArray(R.array.minute_arrays);
            BitmapDrawable mBitmapLink = (BitmapDrawable) mClockBitmaps.getDrawable(mHandsIdx);
            mClockBitmaps.recycle();
            Bitmap bmp = mBitmapLink.getBitmap();
            mMinutesScaledBitmap = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * mScale), (int) (bmp.getHeight() * mScale), true);
        }
        if(mMinutesAScaledBitmap==null) {
            TypedArray mClockBitmaps = mContext.getResources().obtainTypedArray(R.array.minute_a_arrays);
            BitmapDrawable mBitmapLink = (BitmapDrawable) mClockBitmaps.getDrawable(mHandsIdx);
            mClockBitmaps.recycle();
            Bitmap bmp = mBitmapLink.getBitmap();
            mMinutesAScaledBitmap = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * mScale), (int) (bmp.getHeight() * mScale), true);
        }

        if(mMinutesShScaledBitmap==null) {
            TypedArray mClockBitmaps = mContext.getResources().obtainTypedArray(R.array.minute_sh_arrays);
            BitmapDrawable mBitmapLink = (BitmapDrawable) mClockBitmaps.getDrawable(mHandsIdx);
            mClockBitmaps.recycle();
            Bitmap bmp = mBitmapLink.getBitmap();
            mMinutesShScaledBitmap = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * mScale), (int) (bmp.getHeight() * mScale), true);
        }

        // The background picture is reloaded the same way after mNeedRecycleBg cleared it.
        if(mBgScaledBitmap==null) {
            TypedArray mClockBitmaps = mContext.getResources().obtainTypedArray(R.array.bg_arrays);
            BitmapDrawable mBitmapLink = (BitmapDrawable) mClockBitmaps.getDrawable(mBgIdx);
            mClockBitmaps.recycle();
            Bitmap bmp = mBitmapLink.getBitmap();
            mBgScaledBitmap = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * mScale), (int) (bmp.getHeight() * mScale), true);
        }

        float centerX = width / 2f;

        // Fills the whole surface: black in reduced ambient, otherwise the plain colour.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mBackgroundPaint);

        // Reduced ambient draws ticks without fill ticks and the ambient overlay, and only when
        // decoration is enabled; otherwise the background is just the fill.
        if (!interactive && (mConfig.getAmbientFull() != 2)) {
            if (mConfig.getAmbientDeco()) {

                printTick(canvas, false);
                canvas.drawBitmap(mBgAmbScaledBitmap, 0, 0, mWidgetPicPaint);
            }
        } else {
            // Next come the blended base through the OVERLAY tint, the digital backdrop tinted by
            // mInteractiveColor, ticks including fill ticks, and the element-coloured over-layer.
            canvas.drawBitmap(generateBlended(true), 0, 0, mBlenderBgPaint);
            canvas.drawBitmap(mBgDigitScaledBitmap, 0, 0, mBackgroundDigitalPaint);

            printTick(canvas, true);
            canvas.drawBitmap(mBgOver2ScaledBitmap, 0, 0, mElementsPaint);

            // The face name is centred at reference y 360. The two logos sit 4 units beyond either
            // end of its measured width, with their bottoms on the text baseline.
            canvas.drawText(mConfig.getWfName(), centerX, 360 * mScale, mTitlePaint);
            float strsize = Utils.getWidthFromString(mConfig.getWfName(), mTitlePaint);

            canvas.drawBitmap(mLogo2ScaledBitmap, (centerX + (strsize / 2)) + 4 * mScale, (360 * mScale) - mLogo2ScaledBitmap.getHeight(), null);
            canvas.drawBitmap(mLogoScaledBitmap, (centerX - (strsize / 2)) - mLogoScaledBitmap.getWidth() - (4 * mScale), (360 * mScale) - mLogoScaledBitmap.getHeight(), null);

            // The optional brand line is drawn with the second title paint at reference (310,
            // 372).
            if (mConfig.getBrandName()) canvas.drawText("by THEMA", 310 * mScale, 372 * mScale, mSecondTitlePaint);

            // ambientFull 1 is seen here only for interactive=true, because reduced ambient takes
            // the first branch. The faint five-bar outlines therefore appear behind the live
            // battery bars only on the interactive background.
            if (mConfig.getAmbientFull() == 1) {

                if (mConfig.getBatteryAmb()) {
                    if (!mConfig.getHideBattW()) {
                        for (int ii = 0; ii < 5; ii++) {
                            canvas.drawRect(new RectF(229 * mScale - (ii * 7 * mScale), 215 * mScale - (ii * 10 * mScale), 261 * mScale - (ii * 7 * mScale), 222 * mScale - (ii * 10 * mScale)), mBatteryTick2Paint);
                        }
                    }

                    if (!mConfig.getHideBattM()) {
                        for (int ii = 0; ii < 5; ii++) {
                            canvas.drawRect(new RectF(339 * mScale + (ii * 7 * mScale), 215 * mScale - (ii * 10 * mScale), 371 * mScale + (ii * 7 * mScale), 222 * mScale - (ii * 10 * mScale)), mBatteryTick2Paint);
                        }
                    }
                }
            }
        }
        return genBg;
    }

    /**
     * Draws the minute ring as 240 divisions of 1.5 degrees. Every 20th is a big tick (every 30
     * degrees), every 4th a small tick (every 6 degrees), and the rest are drawn only when fill is
     * true. Ticks end at the half-height radius, the edge, and are pulled 36 units inward near 3
     * and 9 o'clock.
     */
    private void printTick(Canvas canvas, boolean fill) {
        int width = mWidth;
        int height = mHeight;

        float x = width / 2f;
        float y = height / 2f;

        int step = 240;

        if (mIsRound) {

            float bigTickLength = 22 * mScale;
            float smallTickLength = 18 * mScale;
            float fillTickLength = 12 * mScale;
            float edgeInset = 0 * mScale;

            float bigTickInner = y - bigTickLength;
            float smallTickInner = y - smallTickLength;
            float fillTickInner = y - fillTickLength;
            float tickOuter = y - edgeInset;

            for (int i = 0; i < step; i++) {

                float factor = 0.f;
                // Indices 39–81 and 159–201 span 58.5–121.5 and 238.5–301.5 degrees clockwise from
                // 12 o'clock, the zones around 3 and 9 o'clock.
                if ((i >= 39 && i <= 81) || (i >= 159 && i <= 201)) factor = 36 * mScale;

                // The angle runs clockwise from 12 o'clock: x grows with sin and y shrinks with
                // cos, so i = 60 (90 degrees) points straight right.
                double rad = (float) (i * Math.PI * 2 / step);
                float cs = (float) Math.cos(rad);
                float sn = (float) Math.sin(rad);

                float outerDx = (tickOuter - factor) * sn;
                float outerDy = (tickOuter - factor) * cs;

                if (i % 20 == 0) canvas.drawLine(x + sn * (bigTickInner - factor), y - cs * (bigTickInner - factor), x + outerDx, y - outerDy, mTickBigPaint);
                else if (i % 4 == 0)
                    canvas.drawLine(x + sn * (smallTickInner - factor), y - cs * (smallTickInner - factor), x + outerDx, y - outerDy, mTickSmallPaint);
                else if (fill) canvas.drawLine(x + sn * (fillTickInner - factor), y - cs * (fillTickInner - factor), x + outerDx, y - outerDy, mTickSmallPaint);
            }
        } else {
            // On square faces each of the four edges gets 60 ticks, i from -30 to 29. Each tick is
            // placed at tan(angle) along a straight edge, so its position matches its angle from
            // the centre, and the canvas turns 90 degrees per edge.
            float bigTickLength = 22 * mScale;
            float smallTickLength = 18 * mScale;
            float fillTickLength = 12 * mScale;
            float edgeInset = 0 * mScale;

            float bigTickInner = y - bigTickLength;
            float tickOuter = y - edgeInset;
            float smallTickInner = y - smallTickLength;
            float fillTickInner = y - fillTickLength;

            float outerDx, bigTickInnerDx;

            canvas.save();
            // Starting at 210 puts the top edge's centre (i = 0) at index 240, which is 0 mod 240,
            // 12 o'clock; the next edge centres on 300, which wraps to 60, 3 o'clock. Since 240 is
            // a multiple of 20 and 4, the unwrapped index gives the same big/small choice.
            int tickIndex = 210;
            for (int ii = 0; ii < 4; ii++) {

                for (int i = -30; i < 30; i++) {
                    int wrappedIndex = (tickIndex % step);
                    float factor = 0.f;
                    // Bands 41–79 and 161–199 are the square-edge counterpart of the round inward
                    // pull around 3 and 9 o'clock.
                    if ((wrappedIndex >= 41 && wrappedIndex <= 79) || (wrappedIndex >= 161 && wrappedIndex <= 199)) factor = 36 * mScale;

                    double val = (float) (i * Math.PI * 2 / step);
                    // tan over -45 to 43.5 degrees gives offsets from -1 to about 0.95 times the
                    // distance, so each edge's ticks reach its corners.
                    float sn = (float) Math.tan(val);

                    outerDx = sn * (tickOuter - factor);
                    bigTickInnerDx = sn * (bigTickInner - factor);

                    if (tickIndex % 20 == 0) canvas.drawLine(x + outerDx, y - (tickOuter - factor), x + bigTickInnerDx, y - (bigTickInner - factor), mTickBigPaint);
                    else if (tickIndex % 4 == 0)
                        canvas.drawLine(x + outerDx, y - (tickOuter - factor), x + sn * (smallTickInner - factor), y - (smallTickInner - factor), mTickSmallPaint);
                    else if (fill)
                        canvas.drawLine(x + outerDx, y - (tickOuter - factor), x + sn * (fillTickInner - factor), y - (fillTickInner - factor), mTickSmallPaint);

                    tickIndex++;
                }
                // Each turn of 90 degrees moves the next 60 ticks onto the following edge
                // clockwise; restore undoes the four turns.
                canvas.rotate(90, x, y);
            }

            canvas.restore();
        }
    }
}
