/*
 * Shows a banner with live progress through a segment: whether the rider is ahead of or behind the
 * goal, the time difference, and the distance still to go. update reads live info from the segment
 * manager by id and falls back to fixed defaults when there is none. It then picks a title and a
 * formatted value whose units follow the user's metric setting and a 1000-unit threshold. The
 * constructor and refreshView both go through update, while polling alternates name and goal every
 * two seconds. Each instance lasts ten seconds.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.routes.BSegmentManager;
import com.ralrevio.bolt.ui.view.BSegmentProgressBannerView;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.segments.StdSegmentEffortType;
import com.ralrevio.support.segments.StdSegmentId;
import com.ralrevio.support.segments.StdSegmentLiveInfo;
import com.ralrevio.support.stdworkout.StdFormatter;

public class BNotif_SegmentProgress extends BNotif {

    @NonNull
    private final String mSegmentName;

    @NonNull
    private final StdSegmentId mSegmentId;

    @NonNull
    private final StdSegmentEffortType mEffortType;

    @NonNull
    private final BSegmentProgressBannerView mView;

    /**
     * Holds the first poll count seen. Zero means no poll has been recorded yet.
     */
    private long initalPollCountSec;


    BNotif_SegmentProgress(@NonNull StdSegmentId segmentId, @NonNull Context context,
            @NonNull String name, @NonNull StdSegmentEffortType effortType) {
        mSegmentName = name;
        mSegmentId = segmentId;
        mEffortType = effortType;
        mView = BSegmentProgressBannerView.forSegmentProgress(context, mSegmentName, mEffortType);
        // Fills the banner right away so it never shows empty before the first refresh.
        update();
    }

    @Override
    @Nullable
    public View getBannerView() {
        return mView;
    }

    @Override
    public void onPoll(long pollCountSec) {
        if (initalPollCountSec == 0) {
            initalPollCountSec = pollCountSec;
        } else {
            long deltasec = pollCountSec - initalPollCountSec;
            if (deltasec % 2 == 0) {
                //every 2 sec
                mView.toggleNameAndGoal();
            }
        }
        super.onPoll(pollCountSec);
    }

    @Override
    public void refreshView() {
        update();
    }

    @NonNull
    public StdSegmentId getSegmentId() {
        return mSegmentId;
    }

    public void update() {
        BSegmentManager segmentManager = BSegmentManager.get();
        // These defaults are used when there is no live segment: an "ahead" header, a feet title,
        // a zero time and a "0" distance.
        String updateHeader = StdApp.getContext().getString(R.string.bdefn_segment_ahead);
        String updateTitle = StdApp.getContext().getString(R.string.bdefn_togo_ft);
        long updateAheadBehindTimeMs = 0;
        String updateDistValue = "0";

        StdSegmentLiveInfo liveSegment = segmentManager.getLiveSegment(mSegmentId);
        if (liveSegment != null) {
            // The header follows the ahead/behind flag, while the time difference is passed on as
            // it comes from the live info.
            boolean ahead = liveSegment.isAheadOfSegmentGoal();
            updateHeader = StdApp.getContext().getString(
                    ahead ? R.string.bdefn_segment_ahead : R.string.bdefn_segment_behind);
            updateAheadBehindTimeMs = liveSegment.getAheadBehindTimeMs();

            Distance toGoDistance = liveSegment.getActualDistanceRemaining();
            // The title and the value are both computed from the same remaining distance, so the
            // unit label and the number agree.
            updateTitle = getToGoTitle(toGoDistance.asMeters());
            updateDistValue = getToGoDistanceString(toGoDistance);
        }

        mView.updateSegmentProgress(updateHeader, updateAheadBehindTimeMs, updateTitle, updateDistValue);
    }

    @NonNull
    private String getToGoTitle(double distanceM) {
        if (StdCfgManager.get().isUserMetric_SpeedDistance()) {
            // A band of plus or minus 1000 is used, so negative distances switch units the same
            // way as positive ones. For example, 1500 m gives the km title and 400 m gives the m
            // title.
            if (distanceM >= 1000 || distanceM <= -1000) {
                return StdApp.getContext().getString(R.string.bdefn_togo_km);
            } else {
                return StdApp.getContext().getString(R.string.bdefn_togo_m);
            }
        } else {
            // The imperial threshold is checked in feet. For example, 400 m is about 1312 ft and
            // gets the miles title, while 250 m is about 820 ft and gets the feet title.
            double distanceFt = Distance.m_to_ft(distanceM);
            if (distanceFt >= 1000 || distanceFt <= -1000) {
                return StdApp.getContext().getString(R.string.bdefn_togo_mi);
            } else {
                return StdApp.getContext().getString(R.string.bdefn_togo_ft);
            }
        }
    }

    @NonNull
    private String getToGoDistanceString(@NonNull Distance distance) {
        StdFormatter formatter = StdFormatter.get();
        double distanceM = distance.asMeters();

        if (StdCfgManager.get().isUserMetric_SpeedDistance()) {
            // Each of the four branches passes its own format code to the formatter, using the
            // same thresholds as getToGoTitle. Changing a threshold in one method without the
            // other would split the title unit from the value.
            if (distanceM >= 1000 || distanceM <= -1000) {
                return formatter.fmtDistance(distanceM, 11);
            } else {
                return formatter.fmtDistance(distanceM, 20);
            }
        } else {
            double distanceFt = Distance.m_to_ft(distanceM);
            if (distanceFt >= 1000 || distanceFt <= -1000) {
                return formatter.fmtDistance(distanceM, 12);
            } else {
                return formatter.fmtDistance(distanceM, 21);
            }
        }
    }

    @Override
    long getLifeTimeMs() {
        // Lasts 10000 ms unless the notification is replaced sooner.
        return 10000;
    }

    @Override
    public String toString() {
        return "BNotif_NearSegmentStart";
    }

}
