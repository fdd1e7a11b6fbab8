/*
 * Renders one zoom field as a title line, an optional up/down arrow and a body holding a value
 * with optional units, on a white or black background picked from the parent's theme. refreshData
 * must run before draw: it reads the field's current value, formats it by data type, and stores
 * the title, main and superscript texts in paints that draw later reads. setValueText splits each
 * value into main and superscript text, and draw uses the two-line body layout only when both
 * texts are set. Subclasses swap the title layout, the padding or the data lookup and keep this
 * drawing path.
 */
package com.ralrevio.bolt.ui.pages;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.boltcommon.cfg.BStdFormatter;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataCompareType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.stdworkout.StdFormatter;
import com.ralrevio.support.stdworkout.StdValue;

import java.util.Objects;

/**
 * Zoom field item renderer - Title / Value / Units
 */
class BZoomItemTitleValueUnitsRenderer extends BZoomItemRenderer {

    private static final int BOTTOM_LINE_HEIGHT_PX = 3;

    /**
     * Protected so subclasses can set the title text directly from their own refreshData.
     */
    protected final @NonNull BTextPaint mTitlePaint = new BTextPaint(2, 8);

    /**
     * Reused output holder that calculateMainAndSuperHeights fills on each two-line draw.
     */
    @NonNull
    final BRenderUtils.BMainSuperHeights mBMainSuperHeights = new BRenderUtils.BMainSuperHeights();

    @NonNull
    private final BBounds mBodyBounds = new BBounds();

    @NonNull
    private final BBounds mCanvasBounds = new BBounds();

    @NonNull
    private final Paint mCanvasPaint = new Paint();

    /**
     * Area and path of the corner triangle that drawCut paints on the dark theme.
     */
    @NonNull
    private final BBounds mCutBounds = new BBounds();

    @NonNull
    private final Paint mCutPaint = new Paint();

    @NonNull
    private final Path mCutPath = new Path();

    @NonNull
    private final BBounds mTitleBounds = new BBounds();

    @NonNull
    private final BBounds mLineBounds = new BBounds();

    @NonNull
    private final Paint mLinePaint = new Paint();

    @NonNull
    private final BTextPaint mSuperPaint = new BTextPaint(1, 8);

    @NonNull
    private final BBounds mUpDnBounds = new BBounds();

    @NonNull
    private final Paint mUpDnPaint = new Paint();

    @NonNull
    private final Path mUpDnPath = new Path();

    @NonNull
    private final BTextPaint mMainPaint = new BTextPaint(1, 8);

    /**
     * Comparison source chosen from the definition's compare type at the end of each refreshData;
     * null means no arrow on the next refresh.
     */
    private CruxDefn mCompareDefn;

    /**
     * Arrow state: null hides it, true points up (current value above the comparison value), false
     * points down.
     */
    private Boolean mUp;

    BZoomItemTitleValueUnitsRenderer(@NonNull Parent parent) {
        super(parent);

        // The cut triangle is always white, so it only contrasts with the black background.
        mCutPaint.setColor(Color.WHITE);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        int h = canvas.getHeight();
        int lPad = getPadHor();
        int vPad = getPadVert(h);

        mCanvasBounds.set(canvas); // default to full canvas
        BZoomItemRenderer.Parent parent = getParent();

        // Fill and text colours are reset from the theme on every draw, so a theme change shows on
        // the next frame without a data refresh.
        if (parent.isDark()) {
            mCanvasPaint.setColor(Color.BLACK);
            mCanvasBounds.drawFill(canvas, mCanvasPaint);
            mMainPaint.setWhite();
            mSuperPaint.setWhite();
            mTitlePaint.setWhite();
            mUpDnPaint.setColor(Color.WHITE);

            int cutH = h * 0;
            mCutBounds.set(canvas).setW(cutH).setT(mCutBounds.b() - cutH);
            drawCut(canvas, mCutBounds);
        } else {
            mCanvasPaint.setColor(Color.WHITE);
            mCanvasBounds.drawFill(canvas, mCanvasPaint);
            mMainPaint.setBlack();
            mSuperPaint.setBlack();
            mTitlePaint.setBlack();
            mUpDnPaint.setColor(Color.BLACK);

            // The bottom separator is drawn only on the light theme, and only when showLine allows
            // it.
            if (showLine()) {
                // For an item on the right the line starts lPad in from the left edge; for an item
                // on the left it stops lPad short of the right edge. For example, lPad 5 on a 100
                // px item spans x 5-100 or x 0-95.
                int padRight = parent.isRight() ? lPad : 0;
                int padLeft = parent.isLeft() ? lPad : 0;
                mLineBounds.set(canvas).setT(mLineBounds.b() - BOTTOM_LINE_HEIGHT_PX)
                        .addL(padRight)
                        .addW(-padLeft)
                        .drawFill(canvas, mLinePaint);

            }
        }

        // Draw Title

        mCanvasBounds.addPadd(lPad, vPad, lPad, vPad + BOTTOM_LINE_HEIGHT_PX); // remove padding

        // The padding just applied adds the 3 px line height to the bottom inset on both themes,
        // so text never reaches the separator. drawTitle leaves mTitleBounds set, and the arrow
        // and body layout below both depend on it.
        drawTitle(canvas, mCanvasBounds, mTitleBounds, mTitlePaint);

        // The arrow is a square as tall as the title. Its area is the padded width minus the
        // title's text width and one vertical pad, and the square is then moved to the right end
        // of that area.
        if (mUp != null) {
            int s = mTitleBounds.h();

            mUpDnBounds.set(mCanvasBounds).setH(s).addW(-mTitleBounds.tw() - vPad);
            mUpDnBounds.addL(mUpDnBounds.w() - s, true);

            BRenderUtils.drawTriangle(canvas, mUp, mUpDnBounds, mUpDnPath, mUpDnPaint);
        }

        // Draw Body (either one line or two lines - value and units)

        mBodyBounds.set(mCanvasBounds).setT(mTitleBounds.b() + vPad);

        // The body spans the padded area from one vertical pad below the title. A null in either
        // paint's text selects the one-line layout.
        String value = mMainPaint.getText();
        String units = mSuperPaint.getText();

        if ((value != null) && (units != null)) {
            // 2 lines of data
            int availH = mBodyBounds.h();

            BRenderUtils.calculateMainAndSuperHeights(mBodyBounds, value, units, mBMainSuperHeights);

            // The top moves down by the height the main text does not need, so both lines sit at
            // the bottom of the body; e.g. 60 px available and a 40 px main height move the top
            // down 20 px.
            int spacerH = availH - mBMainSuperHeights.mainHeight;
            mBodyBounds.addT(spacerH, true);

            mBodyBounds.setH(mBMainSuperHeights.superHeight, false).drawText(canvas, mSuperPaint);

            // The units are drawn first so their text width is known, and the main value then gets
            // only the width left beside them.
            int spacerW = mBodyBounds.w() - mBodyBounds.tw();

            mBodyBounds.setH(mBMainSuperHeights.mainHeight, false).setW(spacerW, false).drawText(canvas, mMainPaint);

        } else {
            // 1 line of data
            mMainPaint.setAlign(2);
            // One-line case: the main text alone takes the whole body area.
            mBodyBounds.drawText(canvas, mMainPaint);
        }

    }

    /**
     * Reads the value for the field's standard definition, fills the title and value texts by data
     * type, then updates the arrow state and the compare definition.
     */
    @Override
    public void refreshData(@NonNull CruxDefnType cruxDefnType, @NonNull String name) {
        StdFormatter stdFormatter = StdFormatter.get();

        CruxDefn defn = cruxDefnType.getStdDefn();
        StdValue stdValue = StdApp.getValue(defn);
        CruxDataType cruxDataType = defn.getCruxDataType();

        // Most cases pass the name unchanged as the title and set the value through setValueText.
        // The two plan-remaining cases let a helper set the value and return a unit that goes into
        // the title.
        switch (cruxDataType) {
            case TIME:
                mTitlePaint.setText(name);
                setValueText(cruxDefnType, formatTime(stdValue.getValue()));
                break;
            case PLAN_INTERVAL_COUNT:
                mTitlePaint.setText(name);
                setValueText(cruxDefnType, formatPlanIntervalCount(stdFormatter, stdValue));
                break;
            // The helper returns an empty unit for durations and for missing data, so trim removes
            // the space left behind; e.g. 'Left $UNIT' becomes 'Left'.
            case PLAN_INTERVAL_DURATION_REMAINING: {
                // Replace $UNIT in name
                String fixedName = name.replace("$UNIT", setValuePlanRemainingInterval(stdFormatter, cruxDefnType, stdValue));
                mTitlePaint.setText(fixedName.trim());
                break;
            }
            case PLAN_WORKOUT_DURATION_REMAINING: {
                // Replace $UNIT in name
                String fixedName = name.replace("$UNIT", setValuePlanRemainingWorkout(stdFormatter, cruxDefnType, stdValue));
                mTitlePaint.setText(fixedName.trim());
                break;
            }
            case PLAN_TARGET_POWER_HI:
                mTitlePaint.setText(name);
                setValueText(cruxDefnType, formatPlanRange(stdFormatter, stdValue, CruxDefn.PLAN_TARGET_POWER_LO, "-"));
                break;
            case PLAN_TARGET_CADENCE_HI:
                mTitlePaint.setText(name);
                setValueText(cruxDefnType, formatPlanRange(stdFormatter, stdValue, CruxDefn.PLAN_TARGET_CADENCE_LO, "-"));
                break;
            case PLAN_TARGET_HEARTRATE_HI:
                mTitlePaint.setText(name);
                setValueText(cruxDefnType, formatPlanRange(stdFormatter, stdValue, CruxDefn.PLAN_TARGET_HEARTRATE_LO, "-"));
                break;
            case ROUTE_DISTANCE_NEXT_COURSE_POINT: {
                // Replace $UNITS in name
                String distanceUnits;
                // Only the units part is formatted, through the '[u]' pattern, using the unit size
                // chosen for this distance. With no value the placeholder is simply removed.
                Double value_m = stdValue.getValue();
                if (value_m != null) {
                    int stdUnitsDistance = stdFormatter.getDistanceUnits(value_m, true);
                    distanceUnits = stdFormatter.format(cruxDataType, value_m, stdUnitsDistance, "[u]").toUpperCase();
                } else {
                    distanceUnits = "";
                }
                String fixedName = name.replace("$UNITS", distanceUnits);
                mTitlePaint.setText(fixedName);
                setValueText(cruxDefnType, stdValue.fmtValue(stdFormatter));
                break;
            }
            case DURATION_ACTIVE:
            case DURATION_PAUSED:
            case DURATION_TOTAL: {
                // getValue(0.0) supplies 0.0 as the default, which is cast to whole milliseconds
                // before the title is adjusted for the duration.
                long durationMs = (long) stdValue.getValue(0.0);
                String fixedName = BStdFormatter.fixDurationTitle(getParent().getContext(), name, durationMs);
                mTitlePaint.setText(fixedName);
                setValueText(cruxDefnType, stdValue.fmtValue(stdFormatter));
                break;
            }
            default:
                mTitlePaint.setText(name);
                setValueText(cruxDefnType, stdValue.fmtValue(stdFormatter));
                break;
        }

        // The arrow is cleared on every refresh and comes back only when both values are fresh.
        mUp = null;

        // This uses the compare definition stored by the previous call, so the first refresh never
        // shows an arrow. Equal values give a down arrow.
        if (mCompareDefn != null) {
            StdValue stdValueCompare = StdApp.getValue(mCompareDefn);
            if (stdValue.isFresh() && stdValueCompare.isFresh()) {
                if (stdValue.getValue() > stdValueCompare.getValue()) {
                    mUp = true;
                } else {
                    mUp = false;
                }
            }
        }

        // Sets the compare definition for the next refresh: the lap or workout average of the same
        // data type. A null compare type, or any type not handled here, leaves it null.
        mCompareDefn = null;
        CruxDataCompareType compareType = defn.getCompareType();
        if (compareType != null) {
            switch (compareType) {
                case LAP_AVG:
                    mCompareDefn = CruxDefn.overLap(cruxDataType, CruxAvgType.AVG);
                    break;
                case WORKOUT_AVG:
                    mCompareDefn = CruxDefn.overWorkout(cruxDataType, CruxAvgType.AVG);
                    break;
            }
        }
    }

    protected void drawTitle(@NonNull Canvas canvas, @NonNull BBounds canvasBounds, @NonNull BBounds titleBounds,
            @NonNull BTextPaint titlePaint) {

        // The title height is 25% of the padded height, clamped to 11-15 px; e.g. 80 px gives 15
        // and 40 px gives 11.
        int titleH = Math.max(Math.min((int) (canvasBounds.h() * 0.25), 15), 11);

        titleBounds.set(canvasBounds).setH(titleH);
        titleBounds.drawText(canvas, titlePaint); // No preferred width
    }

    protected int getPadVert(int canvasH) {
        // Vertical padding is 8% of the canvas height, capped at 7 px; e.g. 50 px gives 4 and 100
        // px gives 7.
        return Math.min((int) (canvasH * 0.08), 7);
    }

    protected int getPadHor() {
        return 5;
    }

    /**
     * Every value text passes through here and fills both the main and superscript paints; the
     * layout draw picks depends on whether both texts are set.
     */
    void setValueText(@NonNull CruxDefnType cruxDefnType, @NonNull String value) {
        BRenderUtils.splitValueIntoMainAndSuperscript(cruxDefnType, value, mMainPaint, mSuperPaint);
    }

    /**
     * Fills a triangle with its right angle at the bottom-left of bounds, running from bottom-left
     * up to top-left and across to bottom-right.
     */
    private void drawCut(@NonNull Canvas canvas, @NonNull BBounds bounds) {

        int l = bounds.l();
        int t = bounds.t();
        int b = bounds.b();
        int r = bounds.r();

        // Reset clears the previous frame's path before it is rebuilt.
        mCutPath.reset();
        mCutPath.moveTo(l, b);
        mCutPath.lineTo(l, t);
        mCutPath.lineTo(r, b);
        mCutPath.close();

        canvas.drawPath(mCutPath, mCutPaint);
    }

    @NonNull
    private String formatPlanIntervalCount(@NonNull StdFormatter stdFormatter, @NonNull StdValue stdValue) {
        // Gives index/count using each value's own formatting, e.g. interval 3 of 8 reads '3/8'.
        String intervalCount = stdValue.fmtValue(stdFormatter);
        String intervalIndex = StdApp.getValue(CruxDefn.PLAN_INTERVAL_INDEX).fmtValue(stdFormatter);
        return intervalIndex+"/"+intervalCount;
    }

    @NonNull
    private String formatPlanRange(@NonNull StdFormatter stdFormatter, @NonNull StdValue stdValue_Hi,
            @NonNull CruxDefn defnLo, @NonNull String sep) {
        // When both are known, equal values show once and different ones show as 'lo-hi', such as
        // '200-250'. Otherwise the known one is shown, and when neither is known the hi value is
        // formatted as it is.
        StdValue stdValue_Lo = StdApp.getValue(defnLo);
        if (stdValue_Lo.isKnown() && stdValue_Hi.isKnown()) {
            if (Objects.equals(stdValue_Lo.getValue(), stdValue_Hi.getValue())) {
                return stdValue_Lo.fmtValue(stdFormatter);
            } else {
                String hi = stdValue_Hi.fmtValue(stdFormatter);
                return stdValue_Lo.fmtValue(stdFormatter) + sep + hi;
            }
        } else {
            if (stdValue_Lo.isKnown()) {
                return stdValue_Lo.fmtValue(stdFormatter);
            } else {
                return stdValue_Hi.fmtValue(stdFormatter);
            }
        }
    }

    @NonNull
    private String formatTime(@Nullable Double ms) {
        if (ms != null) {
            StdCfgManager stdCfgManager = StdCfgManager.get();
            // Removes a trailing ' a' from the user's time pattern, e.g. 'h:mm a' becomes 'h:mm'.
            String timeFormat = stdCfgManager.getUserTimeFormat().replaceAll(" a$", "");
            TimeInstant timeInstant = TimeInstant.fromMs((long) (double) ms);
            return timeInstant.format(timeFormat);
        } else {
            return "Er";
        }
    }

    /**
     * Sets the value itself and returns the unit for the title. It tries the remaining duration
     * first, then the remaining interval distance split into number and unit, then the formatter's
     * not-available text. Only the distance path returns a non-empty unit.
     */
    @NonNull
    private String setValuePlanRemainingInterval(@NonNull StdFormatter stdFormatter, @NonNull CruxDefnType cruxDefnType,
            @NonNull StdValue stdValue) {
        String unit = "";

        Double src_v = stdValue.getValue();
        if (src_v != null) {
            setValueText(cruxDefnType, stdFormatter.fmtDuration((long) (double) src_v));
        } else {
            StdValue distanceRemaining = StdApp.getValue(CruxDefn.PLAN_INTERVAL_DISTANCE_REMAINING);
            src_v = distanceRemaining.getValue();
            if (src_v != null) {
                PairNonNull<String, String> pnn = stdFormatter.fmtDistanceParts(src_v, true,
                        true);
                setValueText(cruxDefnType, pnn.first);
                unit = pnn.second;
            } else {
                setValueText(cruxDefnType, stdFormatter.getNaStr());
            }
        }

        return unit;
    }

    @NonNull
    private String setValuePlanRemainingWorkout(@NonNull StdFormatter stdFormatter, @NonNull CruxDefnType cruxDefnType,
            @NonNull StdValue stdValue) {
        String unit = "";

        StdPlanManager stdPlanManager = StdPlanManager.get();

        // The plan's progress type sets the order. Distance plans try the remaining distance first
        // and fall back to the duration, and other plans try them the other way round. The unit
        // stays empty unless a distance is shown.
        if (stdPlanManager.getCruxPlanProgressType().isDistance()) {
            StdValue.Known distanceRemaining = StdApp.getValue(CruxDefn.PLAN_WORKOUT_DISTANCE_REMAINING).asKnown(false);
            if (distanceRemaining != null) {
                PairNonNull<String, String> pnn = stdFormatter.fmtDistanceParts(distanceRemaining.getValue(), true,
                        true);
                setValueText(cruxDefnType, pnn.first);
                unit = pnn.second;
            } else {
                Double durationRemaining = stdValue.getValue();
                if (durationRemaining != null) {
                    setValueText(cruxDefnType, stdFormatter.fmtDuration((long) (double) durationRemaining));
                } else {
                    setValueText(cruxDefnType, stdFormatter.getNaStr());
                }
            }
        } else {
            Double durationRemaining = stdValue.getValue();
            if (durationRemaining != null) {
                setValueText(cruxDefnType, stdFormatter.fmtDuration((long) (double) durationRemaining));
            } else {
                StdValue.Known distanceRemaining = StdApp.getValue(CruxDefn.PLAN_WORKOUT_DISTANCE_REMAINING).asKnown(false);
                if (distanceRemaining != null) {
                    PairNonNull<String, String> pnn = stdFormatter.fmtDistanceParts(distanceRemaining.getValue(), true,
                            true);
                    setValueText(cruxDefnType, pnn.first);
                    unit = pnn.second;
                } else {
                    setValueText(cruxDefnType, stdFormatter.getNaStr());
                }
            }
        }

        return unit;
    }

    /**
     * No bottom line above the footer, nor above the notification area while a notification is
     * visible.
     */
    private boolean showLine() {
        Parent parent = getParent();

        if (parent.isAboveFooter()) {
            return false;
        } else if (parent.isAboveNotif() && parent.isNotifVisible()) {
            return false;
        } else {
            return true;
        }
    }
}
