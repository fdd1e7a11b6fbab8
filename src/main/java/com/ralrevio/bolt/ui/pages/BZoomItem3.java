/*
 * Shows one live data field as a custom View whose drawing is handed to a renderer chosen by the
 * field's definition type. The host calls setDefn with a Parent and a CruxDefnType, optionally
 * with a ready-made short name. setDefn stores both, swaps in the matching renderer only when the
 * current one is of a different class, makes the renderer refresh its data, and invalidates.
 * onDraw then passes the canvas to that renderer. Renderers read this view's layout position
 * flags, its context and the host's notification and dark-mode state through one shared adapter,
 * mRendererParent.
 */
package com.ralrevio.bolt.ui.pages;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.notif.BCompareNotifier;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.crux.utility.CruxDefnTypeUtils;
import com.ralrevio.support.app.Hockey;

public class BZoomItem3 extends View {

    /**
     * Supplied by the host through setDefn. Its answer drives the renderer parent's isNotifVisible
     * and also makes isDark return false while a notification shows.
     */
    public interface Parent {

        boolean isNotifVisible();
    }

    @Nullable
    private Parent mParent;

    /**
     * Set once from the layout's "which" attribute in init, then read by the renderers through
     * mRendererParent.
     */
    private boolean mIsAboveFooter = false;
    private boolean mIsAboveNotif = false;
    private boolean mIsRight = false;
    private boolean mIsLeft = false;

    private CruxDefnType mCruxDefnType;

    /**
     * Every renderer this view creates gets this same adapter, so a replaced renderer still sees
     * the current flags, context and host state without holding the view itself.
     */
    @NonNull
    private final BZoomItemRenderer.Parent mRendererParent = new BZoomItemRenderer.Parent() {

        @Override
        @NonNull
        public Context getContext() {
            return BZoomItem3.this.getContext();
        }

        @Override
        public boolean isAboveFooter() {
            return mIsAboveFooter;
        }

        @Override
        public boolean isAboveNotif() {
            return mIsAboveNotif;
        }

        @Override
        public boolean isLeft() {
            return mIsLeft;
        }

        @Override
        public boolean isRight() {
            return mIsRight;
        }

        @Override
        public boolean isNotifVisible() {
            return mParent != null ? mParent.isNotifVisible() : false;
        }

        @Override
        public boolean isDark() {
            // Checks run in order: with no host, or while a notification is visible, the item is
            // never dark; only after that is the missing-definition case reported and the LED mode
            // consulted.
            if (mParent == null) {
                return false;
            } else if (mParent.isNotifVisible()) {
                return false;
            } else if (mCruxDefnType == null) {
                Hockey.assert_("no defn");
                return false;
            } else {
                return BCompareNotifier.get().isLedModeDark(mCruxDefnType);
            }
        }
    };

    /**
     * Starts with the plain title/value/units renderer so mRenderer is never null; setDefn
     * replaces it when the definition type needs another kind.
     */
    @NonNull
    private BZoomItemRenderer mRenderer = new BZoomItemTitleValueUnitsRenderer(mRendererParent);

    public BZoomItem3(@NonNull Context context) {
        super(context);
        init(null, 0);
    }

    public BZoomItem3(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BZoomItem3(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * defStyleRes only reaches the superclass; init receives defStyleAttr and looks up styled
     * attributes with 0 as the default style resource.
     */
    public BZoomItem3(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr);
    }

    public void setDefn(@NonNull Parent parent, @NonNull CruxDefnType defn) {
        // The short name depends on the user's unit choices, so the three metric flags are read
        // from config before choosing the string resource.
        BCfgManager cfgManager = BCfgManager.get();

        boolean isMetricSpeedDistance = cfgManager.isUserMetric_SpeedDistance();
        boolean isMetricElevation = cfgManager.isUserMetric_Elevation();
        boolean isMetricTemperature = cfgManager.isUserMetric_Temperature();

        int shortNameResId = CruxDefnTypeUtils.getShortNameId(defn, isMetricSpeedDistance, isMetricElevation, isMetricTemperature);
        String shortName = getContext().getString(shortNameResId);

        setDefn(parent, defn, shortName);
    }

    /**
     * Parent and definition are stored before the context check, so an early return leaves the
     * previous renderer and its data unchanged, while onDraw can still draw because both fields
     * are now set.
     */
    public void setDefn(@NonNull Parent parent, @NonNull CruxDefnType defn, @NonNull String shortName) {
        mParent = parent;
        mCruxDefnType = defn;

        Context context = getContext();
        if (context == null) {
            return;
        }

        // Renderers are compared by exact class rather than instanceof, because the gear-value and
        // pedal-smoothness renderers extend BZoomItemTitleValueUnitsRenderer; the default branch
        // therefore replaces them instead of keeping them. Reusing a matching renderer keeps the
        // state it holds across calls.
        switch (mCruxDefnType) {
            case GEAR_SELECTION_NUMBER:
            case GEAR_SELECTION_NUMBER_WITH_TOTAL:
            case GEAR_SELECTION_NUMBER_FRONT:
            case GEAR_SELECTION_NUMBER_FRONT_WITH_TOTAL:
            case GEAR_SELECTION_NUMBER_REAR:
            case GEAR_SELECTION_NUMBER_REAR_WITH_TOTAL:
            case GEAR_SELECTION_RATIO_NUMBER_OF_TEETH:
                if (mRenderer.getClass().equals(BZoomItemGearSelectionValueRenderer.class)) {
                    // OK
                } else {
                    mRenderer = new BZoomItemGearSelectionValueRenderer(mRendererParent);
                }
                break;
            case GEAR_SELECTION_NUMBER_VISUAL:
                if (mRenderer.getClass().equals(BZoomItemGearSelectionImageRenderer.class)) {
                    // OK
                } else {
                    mRenderer = new BZoomItemGearSelectionImageRenderer(context, mRendererParent);
                }
                break;
            case TYRE_PRESSURE:
                if (mRenderer.getClass().equals(BZoomItemTyrePressureRenderer.class)) {
                    // OK
                } else {
                    mRenderer = new BZoomItemTyrePressureRenderer(mRendererParent);
                }
                break;
            case POWER_BIKE_PEDAL_SMOOTHNESS:
            case POWER_BIKE_PEDAL_SMOOTHNESS_AVG:
            case POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG:
            case POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG:
                if (mRenderer.getClass().equals(BZoomItemPedalSmoothnessRenderer.class)) {
                    // OK
                } else {
                    mRenderer = new BZoomItemPedalSmoothnessRenderer(mRendererParent);
                }
                break;
            case POWER_BIKE_TORQUE_EFFECTIVENESS:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_AVG:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LAP_AVG:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LAST_LAP_AVG:
                if (mRenderer.getClass().equals(BZoomItemTorqueEffectivenessRenderer.class)) {
                    // OK
                } else {
                    mRenderer = new BZoomItemTorqueEffectivenessRenderer(mRendererParent);
                }
                break;
            case SEGMENT_DURATION_ACTIVE:
                if (mRenderer.getClass().equals(BZoomItemSegmentValueRenderer.class)) {
                    // OK
                } else {
                    mRenderer = new BZoomItemSegmentValueRenderer(context, mRendererParent);
                }
                break;
            case HEARTRATE_TIZ_VISUAL:
            case POWER_TIZ_VISUAL:
                if (mRenderer.getClass().equals(BZoomItemZoneGraphRenderer.class)) {
                    // OK
                } else {
                    mRenderer = new BZoomItemZoneGraphRenderer(context, mRendererParent);
                }
                break;
            // Every type not listed above, including any new enum constant, gets the plain
            // title/value/units renderer.
            default:
                if (mRenderer.getClass().equals(BZoomItemTitleValueUnitsRenderer.class)) {
                    // OK
                } else {
                    mRenderer = new BZoomItemTitleValueUnitsRenderer(mRendererParent);
                }
                break;
        }

        // Data is refreshed only inside setDefn, so the displayed value changes only when the host
        // calls setDefn again; invalidate schedules onDraw to show it.
        mRenderer.refreshData(mCruxDefnType, shortName);
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // Nothing is drawn until setDefn has supplied both a definition and a host.
        if (mCruxDefnType == null) {
            return;
        }
        if (mParent == null) {
            return;
        }
        mRenderer.draw(canvas);
        return;
    }

    private void init(@Nullable AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BZoomItem3, defStyle, 0);
            String which_attr = a.getString(R.styleable.BZoomItem3_which);
            if (which_attr != null) {
                // Letters in "which" act as flags. "B" marks the item as above the footer and
                // leaves left and right false; otherwise "R" and "L" set those sides
                // independently. "N" is read in both cases, so "BN" gives above-footer plus
                // above-notification, and "LN" gives left plus above-notification.
                if (which_attr.contains("B")) {
                    mIsAboveFooter = true;
                } else {
                    mIsAboveFooter = false;
                    mIsRight = which_attr.contains("R");
                    mIsLeft = which_attr.contains("L");
                }
                mIsAboveNotif = which_attr.contains("N");
            }
            // The TypedArray must be recycled after use so the framework can reuse it.
            a.recycle();
        }
    }
}
