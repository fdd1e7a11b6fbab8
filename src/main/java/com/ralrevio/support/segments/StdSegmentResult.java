/*
 * Carries one timed effort over a segment: its id, name, start and end instants, plus the elapsed
 * period derived once in the constructor. The result can be written into an Intent's extras with
 * populateIntent and rebuilt with fromIntent, which use the same key names, so the two must be
 * kept in step.
 */
package com.ralrevio.support.segments;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Strings;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Holder for a segment effort result.
 */
public class StdSegmentResult {

    @NonNull private final StdSegmentId mSegmentId;

    @NonNull private final String mSegmentName;

    @NonNull private final TimeInstant mStartTime;

    @NonNull private final TimeInstant mEndTime;

    @NonNull private final TimePeriod mEffortTime;

    public StdSegmentResult(@NonNull StdSegmentId segmentId,
                            @NonNull String segmentName,
                            @NonNull TimeInstant startTime,
                            @NonNull TimeInstant endTime) {
        mSegmentId = segmentId;
        mSegmentName = segmentName;
        mStartTime = startTime;
        mEndTime = endTime;
        // Computed once from start and end; the stored times never change afterwards, so the
        // period always matches them.
        mEffortTime = TimePeriod.between(startTime, endTime);
    }

    @NonNull
    public TimePeriod getEffortTime() {
        return mEffortTime;
    }

    @NonNull
    public TimeInstant getEndTime() {
        return mEndTime;
    }

    @NonNull
    public StdSegmentId getSegmentId() {
        return mSegmentId;
    }

    @NonNull
    public String getSegmentName() {
        return mSegmentName;
    }

    @NonNull
    public TimeInstant getStartTime() {
        return mStartTime;
    }

    @Override
    public String toString() {
        // Each of the first four fields is right-padded to 15 characters so consecutive results
        // line up in logs; longer values are not cut.
        return "StdSegmentResult [" +
                Strings.padEnd("start=" + mStartTime.asSecondsSinceRef(), 15, ' ') +
                Strings.padEnd("end=" + mEndTime.asSecondsSinceRef(), 15, ' ') +
                Strings.padEnd("time=" + mEffortTime.asSeconds(), 15, ' ') +
                Strings.padEnd("id=" + mSegmentId, 15, ' ') +
                " name=" +
                mSegmentName +
                "]";
    }

    public void populateIntent(@NonNull Intent intent) {
        // The id writes its own extras first; the remaining keys are prefixed with the class name,
        // and times are stored as milliseconds.
        mSegmentId.populateIntent(intent);
        intent.putExtra("StdSegmentResult.startTime", mStartTime.asMs());
        intent.putExtra("StdSegmentResult.endTime", mEndTime.asMs());
        intent.putExtra("StdSegmentResult.name", mSegmentName);
    }

    @Nullable
    public static StdSegmentResult fromIntent(@NonNull Intent intent) {
        StdSegmentId segmentId = StdSegmentId.fromIntent(intent);
        String segmentName = intent.getStringExtra("StdSegmentResult.name");
        // A missing time falls back to 0 ms rather than failing; only a missing id or name makes
        // the result null.
        long startTimeMs = intent.getLongExtra("StdSegmentResult.startTime", 0);
        long endTimeMs = intent.getLongExtra("StdSegmentResult.endTime", 0);

        if (segmentId != null && segmentName != null) {
            return new StdSegmentResult(segmentId,
                                        segmentName,
                                        TimeInstant.fromMs(startTimeMs),
                                        TimeInstant.fromMs(endTimeMs));
        } else {
            return null;
        }
    }
}
