/*
 * Full-screen notification for a segment effort. The constructor loads the icon for the effort
 * type, prepares paints for the segment name, the formatted effort time and a provisional-time
 * label, and creates an anonymous full-screen view. That view places each part at a fixed fraction
 * of the available height. refreshView runs last, once every field has been set. The LED command
 * depends on two settings. The footer offers only a dismiss action, which calls update(null,
 * this). The notification lasts 8000 ms.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.resources.BSegmentsResources;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BDrawable;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.support.segments.StdSegmentEffortType;
import com.ralrevio.support.stdworkout.StdFormatter;

public class BNotif_SegmentAchievement extends BNotif {

    /**
     * Used for two boxes: first the segment-name box at the top, then the provisional label at the
     * bottom. Each use starts with set(drawableBounds), so the first use does not affect the
     * second.
     */
    @NonNull
    private final BBounds mProvisionalBounds = new BBounds();

    @NonNull
    private final BTextPaint mTitlePaint = new BTextPaint(2, 0).setWhite().setMultiline(2).setMaxTextSize(40);

    @NonNull
    private final BBounds mTimeBounds = new BBounds();

    @NonNull
    private final BTextPaint mTimePaint = new BTextPaint(1, 3).setWhite();

    @NonNull
    private final BTextPaint mProvisionalPaint = new BTextPaint(2, 3).setWhite();

    @NonNull
    private final BBounds mIconBounds = new BBounds();

    @NonNull
    private final BDrawable mIconDrawable;

    @NonNull
    private final View mView;

    @NonNull
    private final BLedManager.BLedCmd mLedCmd;

    BNotif_SegmentAchievement(@NonNull Context context,
                              @NonNull String segmentName,
                              @NonNull TimePeriod effortTime,
                              @NonNull StdSegmentEffortType effortType) {
        final StdFormatter formatter = StdFormatter.get();

        final Resources res = context.getResources();

        // The effort-type icon is decoded from resources once and drawn inverted. Its box is fixed
        // at 88x88 here, and onDraw only moves its top and left.
        Bitmap bm = BitmapFactory.decodeResource(res, BSegmentsResources.getSegmentsEffortTypeIcon(effortType, true));
        mIconDrawable = new BDrawable(new BitmapDrawable(res, bm));
        mIconDrawable.setInverted(true);
        mIconBounds.set(0, 0, 88, 88);

        mTitlePaint.setText(segmentName);
        mTimePaint.setText(formatter.fmtDuration(effortTime.asMs()));

        mProvisionalPaint.setText(context.getString(R.string.ba_notif_provisional_time));
        mProvisionalPaint.setMinTextSize(20);

        mView = new BNotifView_FullScreen(context) {

            @Override
            protected void onDrawNotif(@NonNull Canvas canvas, @NonNull BBounds drawableBounds) {
                // Every vertical position is a fraction of this height. With a height of 400, the
                // name box is 88 high at the top, the time starts at 100 and is 100 high, and the
                // icon top is at 240.
                int boundsHeight = drawableBounds.h();

                mProvisionalBounds.set(drawableBounds)
                        .setH((int) (boundsHeight * 0.22))
                        .addPadd(8, 8, 8, 2)
                        .drawText(canvas, mTitlePaint);

                mTimeBounds.set(drawableBounds)
                        .setT((int) (boundsHeight * 0.25))
                        .setH((int) (boundsHeight * 0.25))
                        .addPadd(2)
                        .drawText(canvas, mTimePaint);

                // Centres the icon horizontally. A width of 240 gives a left of (240 - 88) / 2 =
                // 76.
                mIconBounds.setT((int) (boundsHeight * 0.6), false)
                        .setL((drawableBounds.w() - mIconBounds.w()) / 2, false)
                        .drawDrawable(canvas, mIconDrawable);

                // The label band is at least 28 px high. A height of 400 gives 32, but a height of
                // 300 would give 24, so 28 is used.
                int provisionHeight = Math.max((int) (boundsHeight * 0.08), 28);

                mProvisionalBounds.set(drawableBounds)
                        .setT((int) (boundsHeight * 0.89))
                        .setH(provisionHeight)
                        .addPadd(8)
                        .drawText(canvas, mProvisionalPaint);
            }
        };

        // The LED command is built once here, so each getLedCmd call returns the same object.
        mLedCmd = BLedPatternFactory.NAV_ON_SEGMENT();

        refreshView();
    }

    @Override
    @NonNull
    public View getView() {
        return mView;
    }

    @Override
    BLedManager.BLedCmd getLedCmd() {
        final BACfgManager cfg = BACfgManager.get();
        // Returns the command only when both the segment-LED setting and the top-LED setting are
        // on. Otherwise it returns null.
        if (cfg.isSegmentsLedsEnabled() && cfg.isTopLedNotif()) {
            return mLedCmd;
        }
        return null;
    }

    @Override
    @NonNull
    public final BFooterView.FooterInfo getFooterInfo() {
        // Only the middle footer slot has an action, and that action is dismiss.
        return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.NOTIF_DISMISS,
                BFooterView.FooterAction.NONE);
    }

    @Override
    boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        // Returns true only for NOTIF_DISMISS. Every other action is reported as not handled.
        boolean ret = false;
        switch (action) {
            case NOTIF_DISMISS:
                update(null, this);
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    @Override
    long getLifeTimeMs() {
        return 8000;
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public String toString() {
        return "BNotif_SegmentAchievement";
    }

}
