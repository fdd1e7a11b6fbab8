/*
 * Lists the kinds of segment effort time and maps each one to a FIT leaderboard type and a display
 * string. PR and KOM convert to FIT and back unchanged, while LAST maps to INVALID and to string
 * id 0.
 */
package com.ralrevio.support.segments;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garmin.fit.SegmentLeaderboardType;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;

/**
 * Type of Segment Effort.
 */
public enum StdSegmentEffortType {
    
    /** Personal Record, the rider's best time. */
    PR,

    /** King/Queen of the Mountain, the leader's time. */
    KOM,
    
    LAST;
    
    @NonNull
    public static final StdSegmentEffortType[] VALUES = StdSegmentEffortType.values();
    
    @NonNull
    public SegmentLeaderboardType getSegmentLeaderboardType() {
        switch (this) {
        case PR:
            return SegmentLeaderboardType.PR;
        case KOM:
            return SegmentLeaderboardType.KOM;
        case LAST:
            // LAST has no leaderboard type and maps to INVALID, which fromSegmentLeaderboardType
            // turns into null.
            return SegmentLeaderboardType.INVALID;
        default:
            Logger.assert_(name());
            return SegmentLeaderboardType.INVALID;
        }
    }
    
    @NonNull
    public String getString(@NonNull Context context) {
        return context.getString(getStringId());
    }
    
    public int getStringId() {
        switch (this) {
        case PR:
            return R.string.segments_target_pr;
        case KOM:
            // The KOM label depends on the rider's gender in the stored config: the KOM wording
            // for male riders, QOM otherwise.
            return StdCfgManager.get().isUserMale() ? R.string.segments_target_kom : R.string.segments_target_qom;
        case LAST:
            // LAST has no text; 0 is not a resource id, so getString would throw for it.
            return 0;
        }
        
        return 0;
    }
    
    @Nullable
    public static StdSegmentEffortType fromSegmentLeaderboardType(@NonNull SegmentLeaderboardType leaderboardType) {
        switch (leaderboardType) {
        case KOM:
            return KOM;
        case PR:
            return PR;
        default:
            return null;
        }
    }
    
}
