package com.ralrevio.bolt.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.boltcommon.cfg.BLocale;
import com.ralrevio.common.android.BatteryHelper;
import com.ralrevio.common.datatypes.TimeInstant;

import java.util.Locale;

/**
 * A custom component that indicates the system status
 * <p/>
 * time phone wifi battery
 */
@SuppressWarnings("deprecation")
public class BStatusBarView extends View {

    // -------------------------------------------------------------------------------------------

    /**
     * Rectangle for the bottom line
     */
    @NonNull
    private final BBounds mLineBounds = new BBounds();
    /**
     * Paint used to draw the bottom line
     */
    @NonNull
    private final Paint mLinePaint = new Paint();

    // -------------------------------------------------------------------------------------------

    /**
     * Rectangle for the battery icon
     */
    @NonNull
    private final BBounds mBattIconBounds = new BBounds();
    /**
     * Rectangle for the wifi icon
     */
    @NonNull
    private final BBounds mWifiIconBounds = new BBounds();
    /**
     * Rectangle for the phone icon
     */
    @NonNull
    private final BBounds mPhoneIconBounds = new BBounds();
    /**
     * Indicates phone is visible
     */
    private boolean mPhoneVisible;
    /**
     * Indicate wifi is visible
     */
    private boolean mWifiVisible;
    /**
     * Indicate that the charger is connected
     */
    private boolean mCharging;

    /**
     * drawable for the battery charging symbol
     */
    private Drawable mBattIcon;
    /**
     * drawable for the battery not charging symbol
     */
    private Drawable mBattIconNotCharging;
    /**
     * drawable for wifi symbol
     */
    private Drawable mWifiIcon;
    /**
     * drawable for phone symbol
     */
    private Drawable mPhoneIcon;

    /**
     * Stays null unless set. When set, each draw steps it, changing the icon mix every draw and
     * the default locale every four draws.
     */
    private Integer mIconTest = null;

    // -------------------------------------------------------------------------------------------
    /**
     * Rectangle to draw the battery percentage
     */
    @NonNull
    private final BBounds mBattTxtBounds = new BBounds();
    /**
     * Text paint to draw the battery percentage
     */
    @NonNull
    private final BTextPaint mBattTxtPaint = new BTextPaint(4, 5);

    // -------------------------------------------------------------------------------------------
    /**
     * Rectangle to draw the time
     */
    @NonNull
    private final BBounds mTimeBounds = new BBounds();
    /**
     * Text paint to draw the time
     */
    @NonNull
    private final BTextPaint mTimePaint = new BTextPaint(4, 4);

    // -------------------------------------------------------------------------------------------
    /**
     * Rectangle for the whole component, used to calculate the other rectangle position
     */
    @NonNull
    private final BBounds mContentBounds = new BBounds();

    // -------------------------------------------------------------------------------------------

    public BStatusBarView(Context context) {
        super(context);
        init();
    }

    public BStatusBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BStatusBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public BStatusBarView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    /**
     * Refresh the view to reflect the current state of the system
     *
     * @param wifiManager - used to query if there is a connection
     * @param btleManager - used to query if there is a connection
     */
    public void refreshView(@NonNull BWifiManager wifiManager, @NonNull BBtleManager btleManager) {

        // Enabled but not connected: each refresh flips the icon, so it blinks at the refresh
        // rate.
        if (wifiManager.isConnected()) {
            setWifiVisible(true);
        } else if (wifiManager.isWifiEnabled("BStatusBarView")) {
            setWifiVisible(!getWifiVisible());
        } else {
            setWifiVisible(false);
        }
        setPhoneVisible(btleManager.isConnected());
        // Selects the charging or non-charging battery drawable at the next draw.
        setCharging(BatteryHelper.isConnected(getContext(), false));
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        int width = canvas.getWidth();

        // A 3 px black line along the bottom. The content area below drops those 3 px so nothing
        // is drawn over it.
        mLineBounds
                .set(canvas)
                .setT(canvas.getHeight() - 3)
                .drawFill(canvas, mLinePaint);

        // Calculate the padding
        int paddShort = 5;
        int paddLong = 5;
        mContentBounds
                .set(canvas)
                .addH(-3)
                .addPadd(paddShort, paddLong, paddLong, paddShort);

        // The layout editor preview gets fixed sample text and skips BCfgManager.
        if (isInEditMode()) {
            mTimePaint.setText("12:34 AM");
            mBattTxtPaint.setText("34%");
        } else {

            BCfgManager cfgManager = BCfgManager.get();
            String time = TimeInstant.now().format(cfgManager.getUserTimeFormat()); // HH:MM AM
            // Removes periods, so a format giving "a.m." shows "am".
            time = time.replaceAll("\\.", "");
            mTimePaint.setText(time);

            mBattTxtPaint.setText(cfgManager.getBoltBatteryPercent(null) + "%");
        }

        // Time is limited to the left half minus 15 px.
        mTimeBounds
                .set(mContentBounds)
                .setW((width / 2) - 15)
                .drawText(canvas, mTimePaint);

        mBattTxtBounds
                .set(mContentBounds)
                .drawText(canvas, mBattTxtPaint);

        Drawable battIcon = mCharging ? mBattIcon : mBattIconNotCharging;

        // Note: addon some padding for the bolt battery level
        int boltLevelOffset = 6;
        // The battery icon sits left of the percentage text with a 6 px gap; its width was set in
        // init. For example, right 315, text 40, icon 20 gives left 249.
        int batterLeftPos = mBattTxtBounds.r() - mBattTxtBounds.tw() - mBattIconBounds.w() - boltLevelOffset;
        mBattIconBounds
                .setL(batterLeftPos, false)
                .setT(paddLong + 1, false)
                .drawDrawable(canvas, battIcon);

        //
        // SHOW WIFI and PHONE
        //
        int timeMarginOffset = 8;
        // Phone and wifi icons form one group, centred on the view with 4 px between them.
        int iconsWidth = mPhoneIconBounds.w() + mWifiIconBounds.w() + 4; // 4 is the margin between icons
        int timeRightPos = (width / 2) - iconsWidth / 2;

        int iconsLeftPos1 = timeMarginOffset + mTimeBounds.tw();
        int iconsLeftPos2 = timeRightPos;
        // The group moves right if needed to stay 8 px clear of the time text. For example, width
        // 320 with two 20 px icons gives 138; time text 100 px wide needs 108, so 138 wins.
        int iconsLeftPos = Math.max(iconsLeftPos1, iconsLeftPos2);

        //
        // Cycles icons and locales for debugging
        //
        if (mIconTest != null) {
            mIconTest++;
            int mIconTestLang = (mIconTest / 4) % BLocale.VALUES.length;
            // Changes the default locale of the whole process, not just this view.
            Locale.setDefault(BLocale.VALUES[mIconTestLang].getLocale());
            switch (mIconTest % 4) {
                case 0:
                    mPhoneVisible = false;
                    mWifiVisible = false;
                    break;
                case 1:
                    mPhoneVisible = false;
                    mWifiVisible = true;
                    break;
                case 2:
                    mPhoneVisible = true;
                    mWifiVisible = false;
                    break;
                case 3:
                    mPhoneVisible = true;
                    mWifiVisible = true;
                    break;
            }
        }

        // SHOW PHONE
        if (mPhoneVisible) {
            mPhoneIconBounds
                    .setL(iconsLeftPos, false)
                    .setT(paddLong + 1, false)
                    .drawDrawable(canvas, mPhoneIcon);
        }
        // SHOW WIFI
        if (mWifiVisible) {
            // Wifi always sits at the right end of the group, whether or not the phone icon is
            // shown.
            iconsLeftPos = iconsLeftPos + iconsWidth - mWifiIconBounds.w();
            mWifiIconBounds
                    .setL(iconsLeftPos, false)
                    .setT(paddLong + 1, false)
                    .drawDrawable(canvas, mWifiIcon);
        }

    }

    /**
     * Init internal values and load bitmaps
     */
    private void init() {
        mCharging = false;
        Resources res = getResources();
        mBattIconNotCharging = res.getDrawable(R.drawable.ic_battery, null);
        mBattIcon = res.getDrawable(R.drawable.ic_battery_charging, null);
        mWifiIcon = res.getDrawable(R.drawable.ic_wifi, null);
        mPhoneIcon = res.getDrawable(R.drawable.ic_phone, null);

        mLinePaint.setColor(Color.BLACK);

        //
        // grab drawable sizes
        //
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the dimensions are decoded, with no bitmap kept. The same options object is reused
        // for each icon, and its out fields are overwritten each time.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, R.drawable.ic_battery, options);
        mBattIconBounds
                .setW(options.outWidth)
                .setH(options.outHeight);

        BitmapFactory.decodeResource(res, R.drawable.ic_wifi, options);
        mWifiIconBounds
                .setW(options.outWidth)
                .setH(options.outHeight);

        BitmapFactory.decodeResource(res, R.drawable.ic_phone, options);
        mPhoneIconBounds
                .setW(options.outWidth)
                .setH(options.outHeight);
    }

    private void setWifiVisible(boolean visible) {
        mWifiVisible = visible;
        invalidate();
    }

    private boolean getWifiVisible() {
        return mWifiVisible;
    }

    private void setPhoneVisible(boolean visible) {
        mPhoneVisible = visible;
        invalidate();
    }

    private void setCharging(boolean charging) {
        mCharging = charging;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Fixed 34 px height, including the 3 px bottom line.
        int height = 34;

        setMeasuredDimension(width, height);
    }
}
