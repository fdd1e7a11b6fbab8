/*
 * Draws a bar graph with one bar per workout lap. populateView copies the laps and builds the item
 * views: for 2 to 5 laps it reuses five fixed items in the static layout, and for more laps it
 * creates item and spacer pairs inside a horizontal scroll. refreshView then highlights one lap
 * and scales every bar against the largest value of the chosen data type. Item clicks report the
 * zero-based lap index, stored in each view's tag, to the listener. populateView must run before
 * refreshView, because bars are looked up by lap position.
 */
package com.ralrevio.support.history;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.R;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.view.ViewHelper;

import java.util.List;

public class StdWorkoutDetailsCardLapGraphView extends FrameLayout {

    @NonNull
    private static final Logger L = new Logger("StdWorkoutDetailsCardLapGraphView");

    @Nullable
    private final ViewHelper mViewHelper = new ViewHelper(this);

    @NonNull
    private final Array<StdWorkoutDetailsCardLapGraphItemView> mGraphItemViews = new Array<>();

    @NonNull
    private final Array<StdPeriod> mLaps = new Array<>();

    @Nullable
    private OnLapSelectionListener mOnLapSelectionListener;

    public interface OnLapSelectionListener {
        void onLapSelected(int lap);
    }

    @NonNull
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(@NonNull View view) {
            // The tag is the zero-based index set by setLapIndex, so this cast depends on every
            // item having gone through that method.
            int index = (int) view.getTag();
            if (mOnLapSelectionListener != null) {
                mOnLapSelectionListener.onLapSelected(index);
            }
        }
    };

    public StdWorkoutDetailsCardLapGraphView(@NonNull Context context) {
        super(context);
        init();
    }

    public StdWorkoutDetailsCardLapGraphView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StdWorkoutDetailsCardLapGraphView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void autoScrollToPosition(@NonNull Context context, int index) {
        HorizontalScrollView scrollView = mViewHelper.findNonNull(R.id.lap_graph_dynamic);
        // Each lap takes one unit plus a third-unit spacer, hence 4/3 of a unit per lap, computed
        // left to right in integers. At density 2 the unit is 60px, so index 5 gives 60*4/3*5 =
        // 400. With a 720px width, 400 - 360 = 40. Negative results clamp to 0.
        int scrollPos = getPixelWidthGraphUnit(context) * 4 / 3 * index - (getWidth() / 2);

        if (scrollPos > 0) {
            scrollView.smoothScrollTo(scrollPos, 0);
        } else {
            scrollView.smoothScrollTo(0, 0);
        }
    }

    public void populateView(@NonNull List<StdPeriod> laps) {
        Context context = getContext();

        mLaps.clear();
        mLaps.addAll(laps);

        int lapCount = mLaps.size();

        // Cleared so that bars from an earlier population are never indexed.
        mGraphItemViews.clear();

        StdWorkoutDetailsCardLapGraphItemView lap;
        View spacer;

        // With fewer than two laps, both graphs are hidden and no items are registered.
        if (lapCount <= 1) {
            L.e("populateView unexpected lapCount", lapCount);
            mViewHelper.setGone(R.id.lap_graph_dynamic);
            mViewHelper.setGone(R.id.lap_graph_static);

        } else if (lapCount <= 5) {
            // Initialise the Static view widgets
            mViewHelper.setGone(R.id.lap_graph_dynamic);
            mViewHelper.setVisible(R.id.lap_graph_static);

            // All five static items are registered whatever the lap count, so that indices 0 to 4
            // line up with lap positions.
            lap = mViewHelper.findNonNull(R.id.lap_graph_static_item0);
            setLapIndex(lap, 0);
            mGraphItemViews.add(lap);

            lap = mViewHelper.findNonNull(R.id.lap_graph_static_item1);
            setLapIndex(lap, 1);
            mGraphItemViews.add(lap);

            lap = mViewHelper.findNonNull(R.id.lap_graph_static_item2);
            setLapIndex(lap, 2);
            mGraphItemViews.add(lap);

            lap = mViewHelper.findNonNull(R.id.lap_graph_static_item3);
            setLapIndex(lap, 3);
            mGraphItemViews.add(lap);

            lap = mViewHelper.findNonNull(R.id.lap_graph_static_item4);
            setLapIndex(lap, 4);
            mGraphItemViews.add(lap);

            // Spacer k is shown together with item k+1. For example, 3 laps show item0, spacer0,
            // item1, spacer1 and item2. The lapCount >= 1 test always passes in this branch.
            mViewHelper.setVisibility(lapCount >= 1 ? View.VISIBLE : View.GONE, R.id.lap_graph_static_item0);
            mViewHelper.setVisibility(lapCount >= 2 ? View.VISIBLE : View.GONE, R.id.lap_graph_static_spacer0, R.id.lap_graph_static_item1);
            mViewHelper.setVisibility(lapCount >= 3 ? View.VISIBLE : View.GONE, R.id.lap_graph_static_spacer1, R.id.lap_graph_static_item2);
            mViewHelper.setVisibility(lapCount >= 4 ? View.VISIBLE : View.GONE, R.id.lap_graph_static_spacer2, R.id.lap_graph_static_item3);
            mViewHelper.setVisibility(lapCount >= 5 ? View.VISIBLE : View.GONE, R.id.lap_graph_static_spacer3, R.id.lap_graph_static_item4);

        } else {
            // Initialise the Dynamic view widgets

            mViewHelper.setVisible(R.id.lap_graph_dynamic);
            mViewHelper.setGone(R.id.lap_graph_static);

            LinearLayout llDynamic = mViewHelper.findNonNull(R.id.lap_graph_dynamic_layout);

            // Old dynamic children are removed first, otherwise a second populate would append a
            // duplicate set of bars.
            llDynamic.removeAllViews();

            int pixelWidth = getPixelWidthGraphUnit(context);

            for (int i = 0; i < lapCount; i++) {

                lap = new StdWorkoutDetailsCardLapGraphItemView(context);
                spacer = new View(context);

                lap.setLayoutParams(new FrameLayout.LayoutParams(pixelWidth, FrameLayout.LayoutParams.MATCH_PARENT));
                setLapIndex(lap, i);
                // The spacer is a third of the item width, which is what the 4/3 factor in
                // autoScrollToPosition assumes.
                spacer.setLayoutParams(new FrameLayout.LayoutParams(pixelWidth / 3, FrameLayout.LayoutParams.MATCH_PARENT));

                llDynamic.addView(lap);

                // No spacer follows the last lap.
                if (i < lapCount - 1) {
                    llDynamic.addView(spacer);
                }

                mGraphItemViews.add(lap);
            }
        }
    }

    /**
     * @return the pixel width of a Graph Item (30dp)
     */
    private int getPixelWidthGraphUnit(@NonNull Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float value = 30;
        // Converts 30dp to pixels, rounding to nearest. At density 1.5 this gives 45.5, which
        // truncates to 45.
        int pixels = (int) (value * dm.density + 0.5f);
        return pixels;
    }

    public void refreshView(int lapIndex, int lapDataType) {
        for (int i = 0, l = mGraphItemViews.size(); i < l; i++) {
            StdWorkoutDetailsCardLapGraphItemView graphView = mGraphItemViews.get(i);
            // An out-of-range lapIndex, such as -1, leaves every bar unhighlighted.
            graphView.setHighlighted(i == lapIndex);
        }

        if (mLaps.isEmpty()) {
            L.e("setLapDataType no laps", lapDataType);
            return;
        }

        int lapCount = mLaps.size();

        // -1 is the sentinel for "no maximum". An unknown data type makes getLapDataFromType
        // return -1 for every lap, so maxY stays -1 and every bar falls back to setBarHeight(1,
        // 1).
        double maxY = -1;

        for (int i = 0; i < lapCount; i++) {
            StdPeriod lap = mLaps.get(i);
            // Null laps are skipped in both passes, so their bars keep whatever height they had
            // before.
            if (lap == null)
                continue;

            double barHeight = getLapDataFromType(lapDataType, lap);
            if (barHeight > maxY)
                maxY = barHeight;
        }

        for (int i = 0; i < lapCount; i++) {
            StdPeriod lap = mLaps.get(i);
            if (lap == null)
                continue;

            double barHeight = getLapDataFromType(lapDataType, lap);

            // Lap i maps directly to item i, which relies on populateView having built the items
            // from the same mLaps.
            StdWorkoutDetailsCardLapGraphItemView graphView = mGraphItemViews.get(i);
            if (maxY != -1) {
                graphView.setBarHeight(barHeight, maxY);
            } else {
                L.e("setLapDataType no max");
                graphView.setBarHeight(1, 1);
            }
        }
    }

    public void setOnLapSelectionListener(@Nullable OnLapSelectionListener l) {
        mOnLapSelectionListener = l;
    }

    /**
     * Maps the data type 0 to 5 to one lap value: active duration, distance, distance over time,
     * revolutions over time, heart beats over time multiplied by 60, or work over time. Any other
     * type returns -1.
     */
    private double getLapDataFromType(int lapDataType, @NonNull StdPeriod lap) {
        double barHeight = -1;
        switch (lapDataType) {
            case 0: // time
                barHeight = lap.getValue(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, 0);
                break;
            case 1: // distance
                barHeight = lap.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0);
                break;
            case 2: // speed
                barHeight = lap.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, 0);
                break;
            case 3: // cadence
                barHeight = lap.getValue(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME, 0);
                break;
            case 4: // heart rate
                barHeight = 60 * lap.getValue(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME, 0);
                break;
            case 5: // power
                barHeight = lap.getValue(CruxDataType.WORK, CruxAvgType.ACCUM_OVER_TIME, 0);
                break;
        }
        return barHeight;
    }

    private void init() {
        // Inflates the layout into this frame. Each constructor calls this first, so the R.id
        // lookups made through mViewHelper can find their views.
        View.inflate(getContext(), R.layout.std_workout_details_card_lap_graph_view, this);
    }

    private void setLapIndex(@NonNull StdWorkoutDetailsCardLapGraphItemView graphItemView, int index) {
        // The label is one-based while the tag stays zero-based, so lap index 0 is shown as "1"
        // but reported to the listener as 0.
        graphItemView.setText(index + 1);
        graphItemView.setTag(index);
        graphItemView.setOnClickListener(mOnClickListener);
    }

}
