/*
 * Implements the segment API on top of a stored segment record: the name, distance, ids and effort
 * times are read through the DAO, while the crumb path is built lazily by the subclass.
 * loadStdCrumbDefn must run on a worker thread before any crumb accessor is used; until then those
 * accessors assert and return empty placeholders. Achievement and best-effort results are worked
 * out from the PR and KOM times, where a time of zero means no time is known.
 */
package com.ralrevio.support.segments;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.support.routes.StdCrumb;
import com.ralrevio.support.routes.StdCrumbDefn;
import com.ralrevio.support.routes.StdCrumbId;

import java.util.ArrayList;
import java.util.List;

/**
 * Facade, provides a set of Wahoo APIs for querying this segment.
 */
public abstract class StdSegmentBase implements StdSegment {

    /**
     * Persisted record that backs every getter here; subclasses reach it through getDao.
     */
    @NonNull
    private final StdSegmentDao mDao;

    protected StdSegmentBase(@NonNull StdSegmentDao dao) {
        mDao = dao;
    }

    @Override
    @Nullable
    public StdSegmentEffortType getAchievement(@NonNull TimePeriod rideTime) {
        // Both times are read from this segment, and the decision is left to the static overload
        // so it can also be used with times from elsewhere.
        final int komSec = getEffortTimeSec(StdSegmentEffortType.KOM);
        final int prSec = getEffortTimeSec(StdSegmentEffortType.PR);

        final StdSegmentEffortType bestEffort = getAchievement(rideTime, komSec, prSec);
        L().i("getBestAchievement effortTimeSec", rideTime.asSeconds(), "komSec=" + komSec, "prSec=" + prSec, bestEffort);
        return bestEffort;
    }

    /**
     * @param rideTime TimePeriod
     * @return the best effort achieved at rideTime.
     */
    @Nullable
    public static StdSegmentEffortType getAchievement(@NonNull TimePeriod rideTime, int komSec, int prSec) {
        // KOM is tested first, a ride must be strictly faster than a time to earn it, and a time
        // of zero is skipped. Example: komSec 300 and prSec 320 give KOM for a 290 s ride, PR for
        // 310 s, and null for 320 s or more.
        final double rideTimeSec = rideTime.asSeconds();
        if ((komSec > 0) && (rideTimeSec < komSec)) {
            return StdSegmentEffortType.KOM;
        }
        else if ((prSec > 0) && (rideTimeSec < prSec)) {
            return StdSegmentEffortType.PR;
        }
        else {
            return null;
        }
    }

    @Nullable
    @Override
    public StdSegmentEffortType getBestEffortType() {
        // PR is tested before KOM, so a segment with both times reports PR; the result is null
        // only when neither time is positive.
        final int prSec = getEffortTimeSec(StdSegmentEffortType.PR);
        
        if (prSec > 0)
            return StdSegmentEffortType.PR;
        
        final int komSec = getEffortTimeSec(StdSegmentEffortType.KOM);
        
        if (komSec > 0)
            return StdSegmentEffortType.KOM;
        
        return null;
    }

    @Nullable
    public String getCountry() {
        return mDao.getCountry();
    }

    @Override
    public double getDistanceM() {
        return mDao.getDistanceM();
    }

    @Override
    public int getEffortTimeSec(@NonNull StdSegmentEffortType type) {
        return mDao.getEffortTimeSec(type);
    }

    @NonNull
    @Override
    public String getName() {
        return mDao.getName();
    }

    @Nullable
    public String getState() {
        return mDao.getState();
    }

    @NonNull 
    protected StdSegmentDao getDao() {
        return mDao;
    }
    
    @NonNull 
    @Override
    public StdCrumbId getStdCrumbId() {
    	// Derived from the segment id on each call, so a segment and its crumb definition share
    	// one identity.
    	return StdCrumbId.fromStdSegmentId(getStdSegmentId());
    }

    /**
     * Null until loadStdCrumbDefn builds it; every crumb accessor checks it before use.
     */
    @Nullable
    private StdCrumbDefn mStdCrumbDefn;

    @NonNull
    @Override
    public StdCrumb getStdCrumb(int index) {
        if (mStdCrumbDefn != null) {
            return mStdCrumbDefn.getStdCrumb(index);
        }
        else {
            Logger.assert_("Forgot to call load()");
            // A placeholder crumb at 0,0 keeps the non-null contract when load was skipped.
            return new StdCrumb(new GeoLocation(0.0, 0.0), true);
        }
    }

    @Override
    public int getStdCrumbCount() {
        if (mStdCrumbDefn != null) {
            return mStdCrumbDefn.getStdCrumbCount();
        }
        else {
            Logger.assert_("Forgot to call load()");
            return 0;
        }
    }

    @NonNull
    @Override
    public ReadOnlyArray<StdCrumb> getStdCrumbs() {
        if (mStdCrumbDefn != null) {
            return mStdCrumbDefn.getStdCrumbs();
        }
        else {
            Logger.assert_("Forgot to call load()");
            return new ReadOnlyArray<>();
        }
    }

    @NonNull
    @Override
    public StdSegmentId getStdSegmentId() {
        return mDao.getStdSegmentId();
    }

    @NonNull
    @Override
    public List<StdSegmentEffortType> getAvailableEffortTypes() {
        List<StdSegmentEffortType> available = new ArrayList<>();

        // VALUES follows declaration order, so the list is ordered PR, KOM, LAST; types whose time
        // is not positive are left out, giving an empty list when there are none.
        for (StdSegmentEffortType type : StdSegmentEffortType.VALUES) {
            if (getEffortTimeSec(type) > 0) {
                available.add(type);
            }
        }
        
        return available;
    }

    @WorkerThread
    @Override
    public boolean loadStdCrumbDefn(@NonNull Context context) {
        ThreadChecker.assertWorker();

        // Once built, the definition is kept, and later calls return true without rebuilding, even
        // when the first build had no crumbs.
        if (mStdCrumbDefn != null)
            return true;

        final long startMs = TimePeriod.upTimeMs();

        mStdCrumbDefn = buildStdCrumbDefn(context);

        final int crumbs = mStdCrumbDefn.getStdCrumbCount();
        
        // Success means at least one crumb was built; the log line records the crumb count and the
        // time taken.
        final boolean success = crumbs > 0;

        final long durationMs = TimePeriod.upTimeElapsedMs(startMs);

        L().ie(success, "load", crumbs, "crumbs took", durationMs, "ms");

        return success;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + 
                "[" +
                " name=" + getName() +
                " id=" + getStdSegmentId() +
                " ]";
    }
    
    // ////////////////////////////////////////////////////////////////////
    // ////////////////////////// Abstract ////////////////////////////////
    // ////////////////////////////////////////////////////////////////////

    @NonNull
    protected abstract Logger L();

    /**
     * Called only from loadStdCrumbDefn on a worker thread; the result must be non-null because
     * its crumb count is read right away.
     */
    @NonNull
    @WorkerThread
    protected abstract StdCrumbDefn buildStdCrumbDefn(@NonNull Context context);

}
