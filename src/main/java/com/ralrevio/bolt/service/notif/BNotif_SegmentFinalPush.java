/*
 * Shows a full-screen notification for the last stretch of a live segment. The top half shows a
 * distance-to-go title and the elapsed duration, and the bottom half shows the selected effort
 * type and its target time. The constructor builds an anonymous full-screen view whose draw
 * callback lays out four text paints as fractions of the view height, then calls refreshView once
 * so the paints hold text before the first draw. refreshView looks up live info by segment id,
 * writes new text into the shared paints and invalidates the view so the next draw shows it. The
 * notification has an unbounded lifetime, and dismiss is the only footer action it handles.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.routes.BSegmentManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.support.segments.StdSegmentEffortType;
import com.ralrevio.support.segments.StdSegmentId;
import com.ralrevio.support.segments.StdSegmentLiveInfo;
import com.ralrevio.support.stdworkout.StdFormatter;

public class BNotif_SegmentFinalPush extends BNotif {

    @NonNull
    private final Context mContext;

    @NonNull
    private final StdSegmentId mSegmentId;

    @NonNull
    private final View mView;

    @NonNull
    private final BBounds mTitleBounds = new BBounds();

    /**
     * Holds the distance-to-go title text. refreshView writes it and onDrawNotif reads it, so the
     * two share state through this paint rather than through arguments.
     */
    @NonNull
    private final BTextPaint mTitlePaint = new BTextPaint(2, 3).setWhite();

    @NonNull
    private final BBounds mTimeBounds = new BBounds();

    @NonNull
    private final BTextPaint mTimePaint = new BTextPaint(1, 3).setWhite();

    @NonNull
    private final BTextPaint mTargetTitlePaint = new BTextPaint(2, 3).setWhite();

    @NonNull
    private final BBounds mTargetTimeBounds = new BBounds();

    @NonNull
    private final BTextPaint mTargetTimePaint = new BTextPaint(1, 3).setWhite();

    @NonNull
    private final BLedManager.BLedCmd mLedCmd;

    /**
     * Package-private, so it is created from inside the notif package. It is built once per
     * segment id, and later changes come through refreshView.
     */
    BNotif_SegmentFinalPush(@NonNull Context context, @NonNull StdSegmentId segmentId) {
        mContext = context;
        mSegmentId = segmentId;
        mView = new BNotifView_FullScreen(context) {
            @Override
            protected void onDrawNotif(@NonNull Canvas canvas, @NonNull BBounds bounds) {
                // Every row position is taken from the current bounds height, so the layout scales
                // with the view instead of using fixed pixels. For example, with heightPx 400 the
                // title row starts at 48 and is 44 high.
                int heightPx = bounds.h();
                mTitleBounds.set(bounds).setT((int) (0.12 * heightPx)).setH((int) (0.11 * heightPx)).addPadd(8,2,8,2).drawText(canvas, mTitlePaint);
                // With heightPx 400 the elapsed-time row starts at 100 and is 100 high, making it
                // the largest text on screen.
                mTimeBounds.set(bounds).setT((int) (0.25 * heightPx)).setH((int) (0.25 * heightPx)).addPadd(2).drawText(canvas, mTimePaint);

                // mTitleBounds is reused for the target title because the top title has already
                // been drawn by this point. Moving this line above the first title draw would
                // place both titles at this lower position.
                mTitleBounds.set(bounds).setT((int) (0.63 * heightPx)).setH((int) (0.10 * heightPx)).addPadd(2).drawText(canvas, mTargetTitlePaint);
                // For heightPx 400 the target time starts at 300 and is 60 high, leaving 40 px
                // below it.
                mTargetTimeBounds.set(bounds).setT((int) (0.75 * heightPx)).setH((int) (0.15 * heightPx)).addPadd(2).drawText(canvas, mTargetTimePaint);
            }
        };
        mLedCmd = BLedPatternFactory.NAV_ON_SEGMENT();
        // This must stay after mView is assigned, because refreshView calls mView.invalidate() and
        // would fail on an unassigned view.
        refreshView();
    }

    @Override
    @NonNull
    public View getView() {
        return mView;
    }

    @NonNull
    public StdSegmentId getSegmentId() {
        return mSegmentId;
    }

    @Override
    public String toString() {
        return "BNotif_SegmentFinalPush [segmentId=" + mSegmentId + "]";
    }

    @Override
    public void refreshView() {
        // Live info can be null, for example when the manager has no live entry for this id. That
        // case falls through to the placeholder branch below.
        StdSegmentLiveInfo li = BSegmentManager.get().getLiveSegment(mSegmentId);
        StdSegmentEffortType pbType = null;
        if (li != null) {
            pbType = li.getSelectedEffortType();
        }

        StdFormatter fmt = StdFormatter.get();
        // The live path needs both live info and a selected effort type. Without either, all four
        // lines get placeholders, so none is left blank.
        if (li != null && pbType != null) {
            // The string resource carries a {1} slot that is replaced by the formatted remaining
            // distance. The other arguments to fmtDistance are passed through as they stand.
            mTitlePaint.setText(mContext.getString(R.string.ba_notif_to_go).replace("{1}",
                    fmt.fmtDistance(li.getActualDistanceRemaining().asM(), true, "[v][u]")));
            mTimePaint.setText(fmt.fmtDuration(li.getActualDuration().asMs()));

            mTargetTitlePaint.setText(pbType.getString(mContext));
            mTargetTimePaint.setText(fmt.fmtDuration(li.getTargetEffortTimeMs()));
            // Without this invalidate, the new text would sit in the paints until something else
            // caused a redraw.
            mView.invalidate();
        } else {
            mTitlePaint.setText(mContext.getString(R.string.ba_notif_to_go).replace("{1}", "--"));
            mTimePaint.setText("--");

            mTargetTitlePaint.setText("--");
            mTargetTimePaint.setText("--");
            mView.invalidate();
        }
    }

    @Override
    BLedManager.BLedCmd getLedCmd() {
        BACfgManager cfgManager = BACfgManager.get();
        // The LED command is returned only when both the segment-LED flag and the top-LED flag are
        // on; otherwise it returns null.
        if (!cfgManager.isSegmentsLedsEnabled()) return null;
        if (!cfgManager.isTopLedNotif()) return null;

        return mLedCmd;
    }

    @NonNull
    @Override
    public final BFooterView.FooterInfo getFooterInfo() {
        return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.NOTIF_DISMISS,
                BFooterView.FooterAction.NONE);
    }

    @Override
    boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        switch (action) {
            case NOTIF_DISMISS:
                // Dismiss is handled by passing null and this notification to the inherited
                // update, and it reports the action as consumed. Every other action returns false.
                update(null, this);
                return true;
            default:
                return false;
        }
    }

    @Override
    long getLifeTimeMs() {
        // Long.MAX_VALUE gives the notification no practical time limit, so it stays up until it
        // is dismissed or replaced.
        return Long.MAX_VALUE;
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

}
