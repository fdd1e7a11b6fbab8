/*
 * Keeps one target second, mTargetSec, that the buttons and footer actions move along the selected
 * plan, using getIntervalStartsSec to turn the plan into cumulative start seconds with the plan's
 * end last. Every change goes through refreshView, which hands the current plan and target to
 * GoToView, and the view redraws the bar strip, the cursor and the interval and time texts from
 * them. The plan is read from StdPlanManager on each press and refresh, while SELECT hands the
 * target to BPlanManager and then leaves the page. The strip height comes in as a fragment
 * argument from create.
 */
package com.ralrevio.bolt.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrevio.bolt.service.plan.BPlanManager;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.stdworkout.StdFormatter;

/**
 * Picks a point of the selected plan to jump to. UP and DOWN move the target to the start of the
 * previous or next interval; PLAN_REWIND and PLAN_FAST_FORWARD (LEFT and RIGHT, which repeat
 * while held on this page) move it by STEP_SEC. SELECT skips the plan there and closes the page.
 * The plan's intervals are drawn as bars in a strip as tall as the live plan graph.
 */
public class BPlanGoToFragment extends BBaseFragment {

    @NonNull
    private static final Logger L = new Logger("BPlanGoToFragment");

    /**
     * Left, middle and right footer actions; their cases are handled in onFooterAction.
     */
    @NonNull
    private static final BFooterView.FooterInfo FOOTER_INFO = new BFooterView.FooterInfo(BFooterView.FooterAction.PLAN_REWIND,
            BFooterView.FooterAction.SELECT, BFooterView.FooterAction.PLAN_FAST_FORWARD);

    /**
     * Step of PLAN_REWIND and PLAN_FAST_FORWARD.
     */
    static final int STEP_SEC = 10;

    /**
     * Height of the bar strip in px, from the graphHeightPx argument; 100 when the argument is
     * missing.
     */
    private int mGraphHeightPx;

    /**
     * The plan second SELECT skips to. Starts at the current progress.
     */
    private int mTargetSec;

    /**
     * Set in onCreateContentView.
     */
    private GoToView mGoToView;

    @NonNull
    @Override
    public BFooterView.FooterInfo getFooterInfo() {
        return FOOTER_INFO;
    }

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.PLAN_GOTO_INTERVAL, 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "graphHeightPx" must match the key written by create().
        mGraphHeightPx = getArgumentsNonNull().getInt("graphHeightPx", 100);
        // A negative progress starts the target at 0. Progress is not read again, so the target
        // does not follow the plan while this page is open.
        mTargetSec = (int) Math.max(0, StdPlanManager.get().getProgressSec());
    }

    @Override
    public void onUpButtonPressed() {
        // Starts are worked out on each press, so a plan changed while the page is open is used at
        // once.
        final int[] starts = getIntervalStartsSec(StdPlanManager.get().getSelectedPlan());
        // The start of the interval holding the target, or of the one before when the target is
        // already at a start.
        int newTargetSec = 0;
        // With starts {0, 60, 180, 300}: a target of 100 becomes 60, 60 becomes 0, and 300, the
        // end, becomes 180; with no start below the target it becomes 0.
        for (int start : starts) {
            if (start < mTargetSec) {
                newTargetSec = start;
            }
        }
        mTargetSec = newTargetSec;
        refreshView("onUpButtonPressed-" + mTargetSec);
    }

    @Override
    public void onDownButtonPressed() {
        final int[] starts = getIntervalStartsSec(StdPlanManager.get().getSelectedPlan());
        // The start of the next interval; the last interval keeps the target.
        for (int start : starts) {
            if (start > mTargetSec) {
                mTargetSec = start;
                break;
            }
        }
        refreshView("onDownButtonPressed-" + mTargetSec);
    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        switch (footerAction) {
            case PLAN_REWIND:
                // Clamped at 0: a target of 5 goes to 0.
                mTargetSec = Math.max(0, mTargetSec - STEP_SEC);
                refreshView("PLAN_REWIND-" + mTargetSec);
                return true;

            case PLAN_FAST_FORWARD: {
                final CruxPlan plan = StdPlanManager.get().getSelectedPlan();
                final int[] starts = getIntervalStartsSec(plan);
                // The last entry is the end of the plan.
                final int endSec = starts.length > 0 ? starts[starts.length - 1] : 0;
                // With an end of 300, 295 goes to 300 rather than 305. A target past the end, from
                // progress beyond it, is pulled back to the end, and with no plan the end is 0, so
                // the target becomes 0.
                mTargetSec = Math.min(endSec, mTargetSec + STEP_SEC);
                refreshView("PLAN_FAST_FORWARD-" + mTargetSec);
                return true;
            }

            case SELECT:
                L.i("onFooterAction SELECT skipToProgressSec", mTargetSec);
                // mTargetSec counts in the same plan seconds as getProgressSec, from which it
                // started.
                BPlanManager.get().skipToProgressSec(mTargetSec);
                getParent().popFragment();
                return true;

            default:
                // Other actions return false and are left to the caller.
                return false;
        }
    }

    @Override
    public void refreshView(@Nullable String reason) {
        super.refreshView(reason);

        // refreshView can run before onCreateContentView has built the view; then only the base
        // refresh is done.
        if (mGoToView == null) {
            L.e("refreshView no view");
            return;
        }
        // The plan is read again here, so the drawing follows StdPlanManager's selection at the
        // time of each refresh.
        mGoToView.setValues(StdPlanManager.get().getSelectedPlan(), mTargetSec);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        // Until this runs refreshView draws nothing.
        mGoToView = new GoToView(getActivity(), mGraphHeightPx);
        return mGoToView;
    }

    /**
     * @return the start second of each exploded interval, then the end of the plan; empty without
     * a plan. Intervals without a duration (distance based) count as zero seconds.
     */
    @NonNull
    static int[] getIntervalStartsSec(@Nullable CruxPlan plan) {
        // The empty result is taken by every caller as no intervals and an end of 0.
        if (plan == null) {
            return new int[0];
        }
        final int count = plan.getExplodedIntervalCount();
        // One slot more than intervals for the end of the plan, so interval i spans starts[i] to
        // starts[i + 1].
        final int[] starts = new int[count + 1];
        double sec = 0;
        for (int i = 0; i < count; i++) {
            // The running total is rounded, not each duration, so rounding errors do not add up:
            // durations 30.4 and 30.4 give starts 0 and 30 and an end of 61.
            starts[i] = (int) Math.round(sec);
            final CruxPlanIntervalEditor interval = plan.getExplodedInterval(i);
            // A null interval adds nothing and so shares its start with the next, like a
            // zero-second interval.
            if (interval != null) {
                sec += interval.getDurationSec(true, 0);
            }
        }
        starts[count] = (int) Math.round(sec);
        return starts;
    }

    @NonNull
    public static Fragment create(int graphHeightPx) {
        BPlanGoToFragment fragment = new BPlanGoToFragment();

        Bundle args = new Bundle();
        // The key read back in onCreate.
        args.putInt("graphHeightPx", graphHeightPx);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Interval bars (height by the plan's primary action value) with the target marked, then the
     * target interval and time as text.
     */
    @SuppressLint("ViewConstructor")
    private static class GoToView extends View {

        /**
         * Paints bars of intervals other than the target; mTargetBarPaint marks the target's bar
         * and mCursorPaint the line at the target second.
         */
        @NonNull
        private final Paint mBarPaint = new Paint();

        @NonNull
        private final Paint mTargetBarPaint = new Paint();

        @NonNull
        private final Paint mCursorPaint = new Paint();

        @NonNull
        private final BBounds mIntervalBounds = new BBounds();

        @NonNull
        private final BTextPaint mIntervalPaint = new BTextPaint(3, BTextPaint.BAlign.CENTER).setMaxTextSize(30);

        @NonNull
        private final BBounds mTimeBounds = new BBounds();

        @NonNull
        private final BTextPaint mTimePaint = new BTextPaint(1, BTextPaint.BAlign.CENTER).setMaxTextSize(60);

        /**
         * Upper bound for the strip height; onDraw uses less on a short canvas.
         */
        private final int mGraphHeightPx;

        /**
         * Plan and target as last given to setValues, kept for onDraw.
         */
        @Nullable
        private CruxPlan mPlan;

        private int mTargetSec;

        GoToView(@NonNull Context context, int graphHeightPx) {
            super(context);
            mGraphHeightPx = graphHeightPx;
            mBarPaint.setColor(Color.GRAY);
            mTargetBarPaint.setColor(Color.BLACK);
            mCursorPaint.setColor(Color.BLACK);
            mCursorPaint.setStrokeWidth(3);
            mIntervalPaint.setBlack();
            mTimePaint.setBlack();
            setBackgroundColor(Color.WHITE);
        }

        void setValues(@Nullable CruxPlan plan, int targetSec) {
            mPlan = plan;
            mTargetSec = targetSec;

            final int[] starts = getIntervalStartsSec(plan);
            // The last interval starting at or before the target, skipping the end entry; later
            // starts win, so among zero-second intervals sharing a start the last is picked. With
            // starts {0, 60, 180, 300}, a target of 100 gives index 1 and the end, 300, gives
            // index 2.
            int targetIndex = -1;
            for (int i = 0; i < starts.length - 1; i++) {
                if (starts[i] <= targetSec) {
                    targetIndex = i;
                }
            }
            // A plan with no intervals has starts {0}, the loop never runs and the index stays -1,
            // so no interval text is shown.
            if (plan == null || targetIndex < 0) {
                mIntervalPaint.setText("");
            } else {
                final CruxPlanIntervalEditor interval = plan.getExplodedInterval(targetIndex);
                final String name = interval != null ? interval.getName() : null;
                // For index 1 of three intervals this gives 2/3 followed by the interval's name,
                // or just 2/3 when it has none.
                mIntervalPaint.setText((targetIndex + 1) + "/" + (starts.length - 1) + (name != null ? " " + name : ""));
            }
            // The long literal keeps the ms product from overflowing int for large targets.
            mTimePaint.setText(StdFormatter.get().fmtDuration(targetSec * 1000L));
            // Only asks for a redraw; onDraw reads mPlan and mTargetSec when it runs.
            invalidate();
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            final int width = canvas.getWidth();
            // 90 px stays for the two text rows under the strip, 40 and 50 as set at the end of
            // onDraw; a canvas shorter than 90 px gives a strip of 0.
            final int graphHeight = Math.max(0, Math.min(mGraphHeightPx, canvas.getHeight() - 90));
            final CruxPlan plan = mPlan;
            // Starts are worked out again from mPlan on each draw.
            final int[] starts = getIntervalStartsSec(plan);
            final int endSec = starts.length > 0 ? starts[starts.length - 1] : 0;

            // x positions are divided by endSec, so with no plan, or only zero-second intervals,
            // the strip is left blank.
            if (plan != null && endSec > 0) {
                final CruxPlanActionType type = plan.getPrimaryActionType();
                double maxValue = 0;
                for (int i = 0; i < starts.length - 1; i++) {
                    // The largest value sets the full strip height.
                    maxValue = Math.max(maxValue, getValue(plan, type, i));
                }
                for (int i = 0; i < starts.length - 1; i++) {
                    // With width 300 and starts {0, 60, 180, 300}, interval 1 runs from x 60 to
                    // 180 and is drawn to 179, leaving a 1 px gap before the next bar.
                    final float left = (float) width * starts[i] / endSec;
                    final float right = (float) width * starts[i + 1] / endSec;
                    // Bars are at least 4 px tall so every interval shows.
                    final float height = maxValue > 0 ? Math.max(4, (float) (graphHeight * getValue(plan, type, i) / maxValue)) : 4;
                    // Half open range, so a zero-second interval is never marked.
                    final boolean isTarget = starts[i] <= mTargetSec && mTargetSec < starts[i + 1];
                    // At least 1 px wide even when right is not past left, as with zero-second
                    // intervals.
                    canvas.drawRect(left, graphHeight - height, Math.max(left + 1, right - 1), graphHeight,
                            isTarget ? mTargetBarPaint : mBarPaint);
                }
                // Same scale as the bars: a target of 100 in a 300 s plan on a 300 px canvas lands
                // at x 100.
                final float cursorX = (float) width * mTargetSec / endSec;
                canvas.drawLine(cursorX, 0, cursorX, graphHeight, mCursorPaint);
            }

            // The interval text row starts at the bottom of the strip and the time row 40 px
            // lower.
            mIntervalBounds.set(0, graphHeight, width, 40).addPadd(5, 5, 5, 0).drawText(canvas, mIntervalPaint);
            mTimeBounds.set(0, graphHeight + 40, width, 50).addPadd(5, 0, 5, 5).drawText(canvas, mTimePaint);
        }

        private static double getValue(@NonNull CruxPlan plan, @NonNull CruxPlanActionType type, int index) {
            final CruxPlanIntervalEditor interval = plan.getExplodedInterval(index);
            // A NONE type or a null interval count as 0, so its bar gets the 4 px minimum.
            if (interval == null || type.isNone()) {
                return 0;
            }
            // Types with a lo/hi pair are drawn at the top of their range.
            final CruxPlanActionType[] loHi = type.getLoHi();
            return interval.getActionValueNum(loHi != null ? loHi[1] : type, 0);
        }
    }
}
