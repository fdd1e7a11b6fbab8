/*
 * Graph view that compares a user line against a planned line, each added as a layer. It can also
 * hold a grid kept at the bottom and a marker for the user's position. Callers install lines and
 * spans, then call adjustAxis with a zoom mode. Each mode recomputes the shared x and y axes from
 * the latest user point, the planned line's extent and the span settings, then invalidates so
 * onDraw re-maps every layer. The planned line and the grid can be set only once, while the user
 * line can be replaced.
 */
package com.ralrevio.bolt.ui.view.graph;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.PairNonNull;

public class BGraphViewUserPlanned extends BGraphView {

    private final static @NonNull Logger L = new Logger("BGraphViewUserPlanned");

    private @Nullable BLine mUserLine;
    private @Nullable BLine mPlannedLine;
    private @Nullable BMarker mUserMarker = null;

    /**
     * Width of the visible window in x data units, used by the window and soon modes and set
     * through setXSpan.
     */
    private float mSpanX = 10f;
    /**
     * Nominal visible height in y units. Data ranges narrower than this get a margin of half this
     * value instead of 5%.
     */
    private float mSpanY = 10f;
    /**
     * When true, the all, soon and remaining planned modes use the fixed mMinSpanY..mMaxSpanY
     * range instead of fitting y to the data.
     */
    private boolean mFixedY;
    private float mMaxSpanY = 10f;
    private float mMinSpanY = 0;

    private BGrid mGrid;

    public BGraphViewUserPlanned(@NonNull Context context) {
        super(context);
        init();
    }

    public BGraphViewUserPlanned(@NonNull Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BGraphViewUserPlanned(@NonNull Context context, @NonNull AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * A mode value outside these six cases falls through and leaves the axes unchanged.
     */
    public void adjustAxis(@BGraphViewUserPlannedZoomMode.BGraphViewUserPlannedZoomModeEnum int zoomMode) {
        switch (zoomMode) {
        case BGraphViewUserPlannedZoomMode.USER_ALL:
            adjustAxisUserAll();
            break;
        case BGraphViewUserPlannedZoomMode.USER_WINDOW:
            adjustAxisUserWindow();
            break;
        case BGraphViewUserPlannedZoomMode.PLANNED_ALL:
            adjustAxisPlannedAll();
            break;
        case BGraphViewUserPlannedZoomMode.PLANNED_SOON:
            adjustAxisPlannedSoon();
            break;
        case BGraphViewUserPlannedZoomMode.PLANNED_REMAINING:
            adjustAxisPlannedRemaining();
            break;
        case BGraphViewUserPlannedZoomMode.PLANNED_WINDOW:
            adjustAxisPlannedWindow();
            break;
        }
    }

    public @Nullable BLine getPlannedLine() {
        return mPlannedLine;
    }

    public @Nullable BPoint getPlannedPoint0() {
        return mPlannedLine != null ? mPlannedLine.first() : null;
    }

    public @Nullable BPoint getPlannedPointN() {
        return mPlannedLine != null ? mPlannedLine.last() : null;
    }

    public int getUserLineLength() {
        return mUserLine != null ? mUserLine.size() : 0;
    }

    public @Nullable BPoint getUserPointN() {
        return mUserLine != null ? mUserLine.last() : null;
    }

    public void setFixedY(boolean fixedY) {
        mFixedY = fixedY;
    }

    /**
     * Only the first grid is accepted; later calls log an error and return. It is inserted at
     * index 0 so it draws beneath every other layer.
     */
    public void setGrid(@NonNull BGrid grid) {
        if (mGrid != null) {
            L.e("setGrid grid already set");
            return;
        }

        mGrid = grid;
        addLayerToBottom(mGrid);
        invalidate();
    }

    /**
     * Sets both bounds of the fixed y range that the planned modes use when mFixedY is true.
     */
    public void setMaxYSpan(float minSpanY, float maxSpanY) {
        mMinSpanY = minSpanY;
        mMaxSpanY = maxSpanY;
    }

    /**
     * Accepted once only; the line is appended, so it draws above the grid and any earlier layers.
     */
    public void setPlannedLine(@NonNull BLine plannedLine) {
        if (mPlannedLine != null) {
            L.e("setPlannedLine planned line already set");
            return;
        }

        mPlannedLine = plannedLine;
        addLayer(mPlannedLine);
        invalidate();
    }

    /**
     * Passing the current line (compared with equals) only redraws. A different line removes the
     * old layer and appends the new one at the top of the draw order.
     */
    public void setUserLine(@NonNull BLine userLine) {
        if (userLine.equals(mUserLine)) {
            invalidate();
        } else {
            if (mUserLine != null)
                removeLayer(mUserLine);
            mUserLine = userLine;
            addLayer(mUserLine);
            invalidate();
        }
    }

    /**
     * The first call creates the marker with the given value; later calls only move it and ignore
     * value.
     */
    public void setUserMarkerPoint(@NonNull BPoint point, @Nullable Float value) {
        if (mUserMarker == null) {
            mUserMarker = new BMarker(point, value);
            addLayer(mUserMarker);
        } else {
            mUserMarker.setPoint(point);
        }
        invalidate();
    }

    /**
     * Also resets the x axis to 0..xSpan, so the axis already has a range before any zoom mode
     * runs.
     */
    public void setXSpan(float xSpan) {
        mSpanX = xSpan;
        getXAxis().setMin(0).setMax(xSpan);
    }

    public void setYSpan(float ySpan) {
        mSpanY = ySpan;
        getYAxis().setMin(0).setMax(ySpan);
    }

    private void adjustAxisPlannedAll() {
        L.d("adjustAxisPlannedAll");

        BPoint userPoint = getUserPointN();

        // With no user data yet, the start of the plan stands in for the user's position.
        if (userPoint == null) {
            if (mPlannedLine == null) {
                L.e("adjustAxisPlanned no planned line");
                return;
            }
            userPoint = mPlannedLine.first();
            if (userPoint == null) {
                L.e("adjustAxisPlanned no planned line data");
                return;
            }
        }

        BPoint plannedPoint = getPlannedPointN();

        if (plannedPoint == null) {
            L.e("adjustAxisPlanned insufficient plan data");
            return;
        }

        BAxis xAxis = getXAxis();
        BAxis yAxis = getYAxis();

        float yMin;
        float yMax;

        // The x axis always spans the whole plan, from 0 to its last point.
        xAxis.setMin(0f);
        xAxis.setMax(plannedPoint.x);

        if (mFixedY) {
            yMin = mMinSpanY;
            yMax = mMaxSpanY;
        } else {
            float plannedMinPower = mPlannedLine.getMinY();
            float plannedMaxPower = mPlannedLine.getMaxY();
            float plannedRangePower = plannedMaxPower - plannedMinPower;
            // Flat plans get a margin of half mSpanY; wider ones get 5% on each side. Example:
            // values 100..300 with mSpanY 50 give a range of 200, so the margin is 10 and y runs
            // 90..310.
            float plannedMarginPower = plannedRangePower < mSpanY ? mSpanY / 2f : plannedRangePower * 0.05f;

            yMin = plannedMinPower - plannedMarginPower;
            yMax = plannedMaxPower + plannedMarginPower;

            // If the user sits too near the top, or above it, yMax is raised so at least a quarter
            // of the range stays above them. Example: a range of 200 needs 50; a user at 290 under
            // yMax 310 has 20, so yMax becomes 340.
            float headRoom = yMax - userPoint.y;
            float minHeadRoom = plannedRangePower * 0.25f;

            yMax = headRoom < minHeadRoom ? userPoint.y + (minHeadRoom) : yMax;
        }

        yAxis.setMin(yMin);
        yAxis.setMax(yMax);

        invalidate();
    }

    private void adjustAxisPlannedRemaining() {
        L.d("adjustAxisPlannedRemaining");

        BPoint userPoint = getUserPointN();

        if (userPoint == null) {
            if (mPlannedLine == null) {
                L.e("adjustAxisPlanned no planned line");
                return;
            }
            userPoint = mPlannedLine.first();
            if (userPoint == null) {
                L.e("adjustAxisPlanned no planned line data");
                return;
            }
        }

        BPoint plannedPoint = getPlannedPointN();

        if (plannedPoint == null) {
            L.e("adjustAxisPlanned insufficient route data");
            return;
        }

        BAxis xAxis = getXAxis();
        BAxis yAxis = getYAxis();

        float xMin;
        float xMax;
        float yMin;
        float yMax;

        // Three quarters of the x span.
        float mSpanY75 = 3f * mSpanX / 4f;

        // Early in the plan (before a quarter of its length) the view starts at 0. While more than
        // mSpanY75 remains, it starts a third of the remaining distance before the user. Near the
        // end it shows the last mSpanX. Example with plan end 1000 and mSpanX 100: a user at 100
        // gives 0, a user at 600 gives about 466.7, and a user at 950 gives 900.
        xMin = userPoint.x < plannedPoint.x / 4f ? 0 : userPoint.x < plannedPoint.x - mSpanY75 ? userPoint.x - ((plannedPoint.x - userPoint.x) / 3f) : plannedPoint.x - mSpanX;
        xMax = plannedPoint.x;

        xAxis.setMin(xMin);
        xAxis.setMax(xMax);

        if (mFixedY) {
            yMin = mMinSpanY;
            yMax = mMaxSpanY;
        } else {
            // Takes min and max from the planned values found forwards from the user point, then
            // applies the same margin and headroom rules as the all mode.
            PairNonNull<Float, Float> plannedMinMaxPower = mPlannedLine.getMinMaxYForwards(userPoint, xMax);
            float futureMinPower = plannedMinMaxPower.first;
            float futureMaxPower = plannedMinMaxPower.second;
            float futureRangePower = futureMaxPower - futureMinPower;
            float futureMarginPower = futureRangePower < mSpanY ? mSpanY / 2f : futureRangePower * 0.05f;

            yMin = futureMinPower - futureMarginPower;
            yMax = futureMaxPower + futureMarginPower;

            float headRoom = yMax - userPoint.y;
            float minHeadRoom = futureRangePower * 0.25f;

            yMax = headRoom < minHeadRoom ? userPoint.y + (minHeadRoom) : yMax;
        }

        yAxis.setMin(yMin);
        yAxis.setMax(yMax);

        invalidate();
    }

    private void adjustAxisPlannedSoon() {
        L.d("adjustAxisPlannedSoon");

        BPoint userPoint = getUserPointN();

        if (userPoint == null) {
            if (mPlannedLine == null) {
                L.e("adjustAxisPlanned no planned line");
                return;
            }
            userPoint = mPlannedLine.first();
            if (userPoint == null) {
                L.e("adjustAxisPlanned no planned line data");
                return;
            }
        }

        BPoint plannedPoint = getPlannedPointN();

        if (plannedPoint == null) {
            L.e("adjustAxisPlanned insufficient route data");
            return;
        }

        BAxis xAxis = getXAxis();
        BAxis yAxis = getYAxis();

        float xMin;
        float xMax;
        float yMin;
        float yMax;

        float xOffset = mSpanX / 4f;
        float xSpan75 = 3f * mSpanX / 4f;

        // First branch: the user is still within the first quarter span, so the window is
        // 0..mSpanX and the look-ahead widens to the full span. Second branch: the user sits a
        // quarter in from the left with three quarters ahead. Last branch: the window pins to the
        // last mSpanX of the plan. Example with mSpanX 100 and plan end 1000: a user at 500 gives
        // 475..575, and a user at 950 gives 900..1000.
        if (userPoint.x < xOffset) {
            xMin = 0;
            xMax = xMin + mSpanX;
            xSpan75 = mSpanX;
        } else if (userPoint.x < plannedPoint.x - xSpan75) {
            xMin = userPoint.x - xOffset;
            xMax = userPoint.x + xSpan75;
        } else {
            xMin = plannedPoint.x - mSpanX;
            xMax = plannedPoint.x;
        }

        xAxis.setMin(xMin);
        xAxis.setMax(xMax);

        if (mFixedY) {
            yMin = mMinSpanY;
            yMax = mMaxSpanY;
        } else {
            // The look-ahead passed is xSpan75, which the first branch above widened to mSpanX.
            PairNonNull<Float, Float> plannedMinMaxPower = mPlannedLine.getMinMaxYForwards(userPoint, xSpan75);
            float futureMinPower = plannedMinMaxPower.first;
            float futureMaxPower = plannedMinMaxPower.second;
            float futureRangePower = futureMaxPower - futureMinPower;
            float futureMarginPower = futureRangePower < mSpanY ? mSpanY / 2f : futureRangePower * 0.05f;

            yMin = futureMinPower - futureMarginPower;
            yMax = futureMaxPower + futureMarginPower;

            float headRoom = yMax - userPoint.y;
            float minHeadRoom = futureRangePower * 0.25f;

            yMax = headRoom < minHeadRoom ? userPoint.y + (minHeadRoom) : yMax;
        }

        yAxis.setMin(yMin);
        yAxis.setMax(yMax);

        invalidate();
    }

    private void adjustAxisPlannedWindow() {
        L.d("adjustAxisPlannedWindow");

        BAxis xAxis = getXAxis();
        BAxis yAxis = getYAxis();

        float xMin;
        float xMax;

        float yMin;
        float yMax;

        if (mPlannedLine == null) {
            L.e("adjustAxisPlannedWindow no planned line");
            return;
        }

        BPoint plannedEnd = mPlannedLine.last();

        if (plannedEnd == null) {
            L.e("adjustAxisPlannedWindow no planned line last point");
            return;
        }

        BPoint userPoint = getUserPointN();

        if (userPoint == null) {
            userPoint = getPlannedPoint0();
            if (userPoint == null) {
                L.e("adjustAxisPlannedWindow insufficient user/route data");
                return;
            }
        }

        // The gutter is a quarter of the span, reserved left of the user while scrolling; the
        // spacer is an eighth, reserved right of the anchor point.
        float gutterX = mSpanX * 0.25f;
        float spacerX = mSpanX * 0.125f;

        float ySpan50 = mSpanY / 2f;
        float ySpan25 = ySpan50 / 2f;
        float yTopEdge75 = 0.75f * ySpan50;

        float userX_to_plannedEndX_deltaX = plannedEnd.x - userPoint.x;

        // Within five spacers (five eighths of the span) of the plan end, the window anchors at
        // the end, or at the user once past it. Example with mSpanX 80 and end 1000: the spacer is
        // 10, so a user at 960 (delta 40 < 50) gives 930..1010.
        if (userX_to_plannedEndX_deltaX < (5 * spacerX)) {
            // User Nx close to Planned Length Nx
            // Anchor the window at the Planned End

            if (userX_to_plannedEndX_deltaX < 0) {
                // User Nx greater than Planned Length Nx
                // Beyond Planned End
                xMin = userPoint.x + spacerX - mSpanX;
                xMax = userPoint.x + spacerX;
            } else {
                // User Nx less than Planned Length Nx
                // Workout still within Planned
                xMin = plannedEnd.x + spacerX - mSpanX;
                xMax = plannedEnd.x + spacerX;
            }
        } else {
            // User Nx far enough from Planned Length Nx so scroll with the user
            xMin = userPoint.x - gutterX;
            xMax = userPoint.x - gutterX + mSpanX;
            // spacerX is reused as the right-hand reserve for the look-ahead below. In scroll mode
            // it becomes the gutter, so the look-ahead is three quarters of the span rather than
            // seven eighths.
            spacerX = gutterX;
        }

        PairNonNull<Float, Float> shownMinMaxPower = mPlannedLine.getMinMaxYForwards(userPoint, mSpanX - spacerX);
        float shownMinPower = shownMinMaxPower.first;
        float shownMaxPower = shownMinMaxPower.second;

        // The y window is always mSpanY tall around the user. It shifts up a quarter span when
        // planned values ahead rise more than three eighths of the span above the user, shifts
        // down when they fall that far below (the rise test wins), and otherwise stays centred.
        // Example with mSpanY 100 and the user at 200: a max of 250 exceeds 237.5, giving
        // 175..275.
        if (shownMaxPower > (userPoint.y + yTopEdge75)) {
            yMin = userPoint.y - ySpan25;
            yMax = userPoint.y + ySpan50 + ySpan25;
        } else if (shownMinPower < (userPoint.y - yTopEdge75)) {
            yMin = userPoint.y - ySpan50 - ySpan25;
            yMax = userPoint.y + ySpan25;
        } else {
            yMin = userPoint.y - ySpan50;
            yMax = userPoint.y + ySpan50;
        }

        xAxis.setMin(xMin);
        xAxis.setMax(xMax);

        yAxis.setMin(yMin);
        yAxis.setMax(yMax);

        invalidate();
    }

    private void adjustAxisUserAll() {
        if (mUserLine == null) {
            L.e("adjustAxisUserAll no user line");
            return;
        }
        
        BPoint userPoint = mUserLine.last();

        if (userPoint == null) {
            L.e("adjustAxisUserAll insufficient user data");
            return;
        }

        // Adds an eighth of the covered distance as room on the right; for example, user x 800
        // gives 0..900. If user x is 0 the axis range is empty, so onDraw draws nothing.
        float plusX = userPoint.x * 0.125f;

        BAxis xAxis = getXAxis();
        xAxis.setMin(0);
        xAxis.setMax(userPoint.x + plusX);

        BAxis yAxis = getYAxis();
        // Fixed padding of 50 units above and below the user line's whole range.
        yAxis.setMin(mUserLine.getMinY() - 50);
        yAxis.setMax(mUserLine.getMaxY() + 50);

        invalidate();
    }

    private void adjustAxisUserWindow() {
        BAxis xAxis = getXAxis();
        BAxis yAxis = getYAxis();

        float plusX = mSpanX * 0.125f;

        BPoint userPoint = getUserPointN();

        if (userPoint == null) {
            L.e("adjustAxisUserWindow insufficient user data");
            return;
        }

        // Until the user passes seven eighths of the span the window is 0..mSpanX; after that it
        // scrolls so the user stays an eighth from the right edge. Example with mSpanX 80: a user
        // at 50 gives 0..80, and a user at 100 gives 30..110.
        if (userPoint.x < mSpanX - plusX) {
            xAxis.setMin(0);
            xAxis.setMax(mSpanX + 0);
        } else {
            xAxis.setMin(userPoint.x - mSpanX + plusX);
            xAxis.setMax(userPoint.x + plusX);
        }

        if (mUserLine != null) {
            // Looks backwards over the visible width before the user, then applies the same
            // shift-up, shift-down or centre rule as the planned window mode.
            PairNonNull<Float, Float> shownMinMaxPower = mUserLine.getMinMaxYBackwards(userPoint, mSpanX - plusX);
            float powerShownMin = shownMinMaxPower.first;
            float powerShownMax = shownMinMaxPower.second;

            float ySpan50 = mSpanY / 2f;
            float ySpan25 = ySpan50 / 2f;
            float yTopEdge75 = 0.75f * ySpan50;

            if (powerShownMax > (userPoint.y + yTopEdge75)) {
                yAxis.setMin(userPoint.y - ySpan25);
                yAxis.setMax(userPoint.y + ySpan50 + ySpan25);
            } else if (powerShownMin < (userPoint.y - yTopEdge75)) {
                yAxis.setMin(userPoint.y - ySpan50 - ySpan25);
                yAxis.setMax(userPoint.y + ySpan25);
            } else {
                yAxis.setMin(userPoint.y - ySpan50);
                yAxis.setMax(userPoint.y + ySpan50);
            }
        }

        invalidate();
    }

    /**
     * The base class has already run its own init, including the edit-mode sample data.
     */
    private void init() {
        setBackgroundColor(Color.WHITE);
    }

}
