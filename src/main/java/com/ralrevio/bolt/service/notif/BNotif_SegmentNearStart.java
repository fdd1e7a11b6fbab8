/*
 * Warns that the rider is nearing the start of a segment. It shows a banner with the name, the
 * distance and an optional personal-best type and time. Each distance update rebuilds the LED
 * command from an urgency value picked by distance bands, so the LED pattern changes as the rider
 * gets closer. refreshView asks the segment manager for the current distance to the start and
 * keeps the last value when none is returned. The banner alternates name and goal every three
 * seconds of polling.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.service.routes.BSegmentManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.view.BSegmentBannerView;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.support.segments.StdSegmentEffortType;
import com.ralrevio.support.segments.StdSegmentId;

public class BNotif_SegmentNearStart extends BNotif {

    @NonNull
    private final String mSegmentName;

    @NonNull
    private final StdSegmentId mSegmentId;

    /**
     * Not final, because update replaces it on every refresh.
     */
    @NonNull
    private Distance mDistance;

    @NonNull
    private final BSegmentBannerView mView;
    
    /**
     * Stays null only until the constructor's call to update sets it.
     */
    @Nullable
    private BLedManager.BLedCmd mLedCmd;

    /**
     * Holds the first poll count seen. Zero means no poll has been recorded yet.
     */
    private long initalPollCountSec;

    BNotif_SegmentNearStart(@NonNull StdSegmentId segmentId, @NonNull Context context,
            @NonNull String name, @NonNull Distance distance, 
            @Nullable StdSegmentEffortType pbType, @Nullable TimePeriod pbTime) {
        mSegmentName = name;
        mSegmentId = segmentId;
        mDistance = distance;
        mView = BSegmentBannerView.forSegmentNear(context, mSegmentName, distance, pbType, pbTime);
        // Called here so mLedCmd and the banner distance are set before the notification is first
        // shown.
        update(distance);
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
            // Toggles every three seconds after the first recorded poll, for example at deltas 3,
            // 6 and 9.
            if (deltasec % 3 == 0) {
                mView.toggleNameAndGoal();
            }
        }
        super.onPoll(pollCountSec);
    }

    @Override
    public void refreshView() {
        BSegmentManager segmentManager = BSegmentManager.get();
        Distance distance = segmentManager.getDistanceFromStart(mSegmentId);
        // A null distance leaves the previous distance, LED command and banner text unchanged.
        if (distance != null) {
            update(distance);
        }
    }

    @NonNull
    public StdSegmentId getSegmentId() {
        return mSegmentId;
    }

    public void update(@NonNull Distance distance) {
        this.mDistance = distance;
        // The urgency value is recomputed on every update, so moving from 120 m to 40 m switches
        // the pattern from the 5000 band to the 500 band.
        mLedCmd = BLedPatternFactory.SEGMENT_NEAR(urgencyFromDistance(distance));
        mView.updateDistance(distance);
    }

    @Override
    BLedManager.BLedCmd getLedCmd() {
        BACfgManager cfgManager = BACfgManager.get();
        if (!cfgManager.isSegmentsLedsEnabled()) return null;
        if (!cfgManager.isTopLedNotif()) return null;

        return mLedCmd;
    }

    /**
     * Picks a value from distance bands with strict upper limits. For example, 30 m gives 500,
     * 99.9 m gives 1000, and 250 m or more gives 0.
     */
    static int urgencyFromDistance(@NonNull Distance distance) {
        double distanceM = distance.asMeters();
        if (distanceM < 10) return 50;
        if (distanceM < 50) return 500;
        if (distanceM < 100) return 1000;
        if (distanceM < 250) return 5000;
        return 0;
    }

    @Override
    long getLifeTimeMs() {
        // Lasts 100000 ms unless the notification is replaced sooner.
        return 100000;
    }

    @Override
    public String toString() {
        return "BNotif_NearSegmentStart";
    }

}
