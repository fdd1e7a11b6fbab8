/*
 * Tracks live segment efforts, keeps one live segment "selected" so getValue can serve its values,
 * and turns segment start, completion and near-start events into notifications. Segment sync
 * depends on a Wi-Fi wake lock. syncSegments registers the lock and syncs only once Wi-Fi is
 * connected, and the Wi-Fi listener calls it again on connection. Each DAO commit refreshes the
 * lock, and sync completion releases it. The selected segment id is shared between the segment
 * callbacks and the public selection methods, so every read and write of it synchronizes on ML.
 * The listeners are bound in onStart and unbound in onStop.
 */
package com.ralrevio.bolt.service.routes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.service.wifi.BWifiWakeLock;
import com.ralrevio.bolt.service.wifi.BWifiWakeLockResult;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.routes.StdCrumbNavigator;
import com.ralrevio.support.routes.StdCrumbNavigatorStatus;
import com.ralrevio.support.segments.StdSegment;
import com.ralrevio.support.segments.StdSegmentBase;
import com.ralrevio.support.segments.StdSegmentDao;
import com.ralrevio.support.segments.StdSegmentEffortType;
import com.ralrevio.support.segments.StdSegmentId;
import com.ralrevio.support.segments.StdSegmentLiveInfo;
import com.ralrevio.support.segments.StdSegmentManager;
import com.ralrevio.support.segments.StdSegmentResult;
import com.ralrevio.support.segments.StdSegmentSyncManager;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.util.List;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public class BSegmentManager extends StdSegmentManager implements StdValue.IStdValueProvider {

    @NonNull
    private static final Logger L = new Logger("BSegmentManager");

    @SuppressLint("StaticFieldLeak")
    private static BSegmentManager sBSegmentManager;

    /**
     * Holds the state guarded by synchronizing on ML; selectedLiveSegmentId is null when no live
     * segment is selected.
     */
    private static class MustLock {

        @Nullable
        StdSegmentId selectedLiveSegmentId = null;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Completes the sync handshake: when syncSegments returned early because Wi-Fi was not yet
     * connected, this runs it again once the connection comes up.
     */
    @NonNull
    private final BWifiManager.Listener mWifiListener = new BWifiManager.Listener() {

        @Override
        protected void onWifiConnected() {
            L.i("<< BWifiManager onWifiConnected");
            syncSegments();
        }
    };

    /**
     * Releases the SEGMENTS Wi-Fi wake lock taken in syncSegments once the sync manager reports
     * completion.
     */
    @NonNull
    private final StdSegmentSyncManager.Listener mStdSegmentSyncManagerListener = new StdSegmentSyncManager.Listener() {

        @Override
        protected void onSyncComplete() {
            L.i("<< StdSegmentSyncManager onSyncComplete");
            BWifiManager.get().deregisterWakeLock(BWifiWakeLock.SEGMENTS);
        }
    };

    /**
     * Refreshes the SEGMENTS wake lock on every segment committed to the DAO, whatever the segment
     * id.
     */
    @NonNull
    private final StdSegmentDao.Listener mStdSegmentDaoListener = new StdSegmentDao.Listener() {

        @Override
        protected void onCommit(@NonNull StdSegmentId segmentId) {
            L.i("<< StdSegmentDao onCommit");
            BWifiManager.get().refreshWakeLock(BWifiWakeLock.SEGMENTS);
        }
    };

    /**
     * Clears the segment mute setting when a session stops, so a mute chosen during one session
     * does not carry into the next.
     */
    @NonNull
    private final StdSessionManager.Listener mStdSessionManagerListener = new StdSessionManager.Listener() {

        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId stdWorkoutId,
                @NonNull StdSessionManager.Event event, @Nullable String intentTag) {
            if (event == StdSessionManager.Event.STOP) {
                L.i("<< StdSessionManager onSessionEvent STOP unmute segments");
                BACfgManager.get().setSegmentsMuted(false);
            }
        }
    };

    /**
     * Test hook: a FINISH broadcast with a "name" extra and a positive "effortTimeSec" goes
     * through the same completion notification as a real effort.
     */
    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {
        static final String PREFIX = "com.ralrevio.bolt.service.BSegmentManager.";

        static final String FINISH = PREFIX + "FINISH";

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(FINISH);
        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);
            switch (action) {
                case FINISH: {
                    String segmentName = intent.getStringExtra("name");
                    float effortTimeSec = intent.getFloatExtra("effortTimeSec", 0f);
                    // The KOM and PR extras are read as floats and truncated to whole seconds,
                    // e.g. 95.8 becomes 95.
                    int kom = (int) intent.getFloatExtra("komSec", 0f);
                    int pr = (int) intent.getFloatExtra("prSec", 0f);
                    // A missing name, or an effort time of zero or less, is ignored; 0 is also the
                    // default when the extra is absent.
                    if (segmentName != null && effortTimeSec > 0) {
                        TimePeriod effortTime = TimePeriod.fromSeconds(effortTimeSec);
                        TimePeriod best = TimePeriod.fromSeconds(effortTimeSec);
                        StdSegmentEffortType achievement = StdSegmentBase.getAchievement(best, kom, pr);
                        notifySegmentComplete(segmentName, effortTime, achievement);
                    }
                }
                break;
            }

        }
    };

    public BSegmentManager(@NonNull Context context) {
        super(context);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        super.onStart();

        Context context = getContext();
        mTestReceiver.start(context);
        mWifiListener.start(context);
        mStdSegmentSyncManagerListener.start(context);
        mStdSegmentDaoListener.start(context);
        mStdSessionManagerListener.start(context);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        super.onStop();

        mTestReceiver.stop();
        mWifiListener.stop();
        mStdSegmentSyncManagerListener.stop();
        mStdSegmentDaoListener.stop();
        mStdSessionManagerListener.stop();
    }

    @Override
    @NonNull
    public StdValue getValue(@NonNull CruxDefn defn) {
        // Serves values only for the selected live segment; with none selected, or when no live
        // info is found for its id, the value is reported as not sourced.
        StdSegmentLiveInfo liveInfo = getSelectedSegmentLiveInfo();
        if (liveInfo != null) {
            return liveInfo.getValue(defn);
        }

        return StdValue.NotSourced(defn);
    }

    @Override
    public void onPoll(long pollSequence) {
        // With segments disabled, every poll removes the near-start notification and skips the
        // base poll, so no segment tracking runs.
        if (!BACfgManager.get().isSegmentsEnabledRaw()) {
            BNotifManager.get().removeSegmentNearStart(null);
            return;
        }

        super.onPoll(pollSequence);
    }

    @Override
    public void syncSegments() {
        StdSegmentSyncManager syncManager = getStdSegmentSyncManager();
        // Without an authenticated provider there is nothing to sync, so no wake lock is taken.
        if (!syncManager.hasAuthenticatedNetworkProviders()) {
            L.i("syncSegments no network providers to sync");
            return;
        }

        // Registering the lock also reports Wi-Fi state: a failed result ends the attempt, and a
        // result that is not yet connected waits for mWifiListener to call back in.
        int result = BWifiManager.get().registerWakeLock(BWifiWakeLock.SEGMENTS);
        if (!BWifiWakeLockResult.isResultOk(result)) {
            L.w("syncSegments registerWakeLock FAILED", BWifiWakeLockResult.toString(result));
            return;
        }
        if (!BWifiWakeLockResult.isResultConnected(result)) {
            L.i("syncSegments wifi not connected yet, waiting...");
            return;
        }

        L.i("syncSegments", result, "syncAllProviders");
        syncManager.syncAllProviders();
    }

    @Nullable
    public StdSegmentLiveInfo getSelectedSegmentLiveInfo() {
        // The null check and the lookup both happen under the lock, so selectNextLiveSegment
        // cannot change the id between them.
        synchronized (ML) {
            if (ML.selectedLiveSegmentId != null) {
                return getLiveSegment(ML.selectedLiveSegmentId);
            }
        }

        return null;
    }

    /**
     * Cycles the selection through the live segments in list order, then back to none. With [A, B,
     * C]: none goes to A, A to B, B to C, and C to none. If the selected id is no longer in the
     * list, C, the last one, is chosen instead.
     */
    public void selectNextLiveSegment() {
        synchronized (ML) {
            List<StdSegmentLiveInfo> liveSegments = getLiveSegments();

            int liveSegmentCount = liveSegments.size();
            int lastLiveSegmentIndex = liveSegmentCount - 1;

            // An empty list clears the selection, and the else branch below then leaves it null
            // because the count is zero.
            if (liveSegmentCount == 0) {
                ML.selectedLiveSegmentId = null;
            }

            if (ML.selectedLiveSegmentId != null) {
                int selectedIndex = -1;
                for (int i = 0; i < liveSegmentCount; i++) {
                    StdSegmentLiveInfo liveSegment = liveSegments.get(i);
                    if (ML.selectedLiveSegmentId.equals(liveSegment.getSegmentId())) {
                        selectedIndex = i;
                        break;
                    }
                }

                // The selected segment is no longer live; the list cannot be empty here, because
                // an empty list cleared the id above.
                if (selectedIndex == -1) {
                    ML.selectedLiveSegmentId = liveSegments.get(lastLiveSegmentIndex).getSegmentId();
                } else if (selectedIndex == lastLiveSegmentIndex) {
                    ML.selectedLiveSegmentId = null;
                } else {
                    ML.selectedLiveSegmentId = liveSegments.get(selectedIndex + 1).getSegmentId();
                }
            } else {
                if (liveSegmentCount > 0) {
                    ML.selectedLiveSegmentId = liveSegments.get(0).getSegmentId();
                }
            }

        }
    }

    @Override
    protected void onSegmentStarted(long timeMs, @NonNull StdCrumbNavigator stdCrumbNavigator,
            @NonNull StdSegmentLiveInfo segmentLiveInfo) {
        super.onSegmentStarted(timeMs, stdCrumbNavigator, segmentLiveInfo);

        synchronized (ML) {
            // A newly started segment always takes the selection, replacing any earlier choice.
            ML.selectedLiveSegmentId = segmentLiveInfo.getSegmentId();
        }
    }

    @Override
    protected void onSegmentComplete(@NonNull StdSegment stdSegment,
            @NonNull StdSegmentResult stdSegmentResult) {
        super.onSegmentComplete(stdSegment, stdSegmentResult);

        // Selection advances before the notification, following the cycling rules of
        // selectNextLiveSegment.
        selectNextLiveSegment();

        StdSegmentEffortType achievement = stdSegment.getAchievement(stdSegmentResult.getEffortTime());
        String segmentName = stdSegment.getName();

        notifySegmentComplete(segmentName, stdSegmentResult.getEffortTime(), achievement);
    }

    private void notifySegmentComplete(@NonNull String segmentName, @NonNull TimePeriod effortTime,
            @Nullable StdSegmentEffortType achievement) {

        L.i("notifySegmentComplete", segmentName, "effortTimeSec", effortTime.asSeconds(), "achievement=", achievement);

        BNotifManager notifManager = BNotifManager.get();

        // A null achievement gets the plain finish notification; any other value gets the
        // achievement notification, which carries it.
        if (achievement == null) {
            L.i("notifySegmentComplete FinishSegment");
            notifManager.notifyFinishSegment(segmentName, effortTime);
        } else {
            L.i("notifySegmentComplete SegmentAchievement");
            notifManager.notifySegmentAchievement(segmentName, effortTime, achievement);
        }
    }

    @Override
    protected void onSegmentStateChanged(long timeMs,
            @NonNull StdCrumbNavigator stdCrumbNavigator,
            @NonNull StdSegment stdSegment) {
        super.onSegmentStateChanged(timeMs, stdCrumbNavigator, stdSegment);

        BNotifManager notifManager = BNotifManager.get();
        StdCrumbNavigatorStatus status = stdCrumbNavigator.getStdCrumbNavigatorStatus();
        Boolean isAlongCrumb = status.isAlongCrumb();
        // Shown only when very near the start and the navigator positively reports being off the
        // crumb; a null along-crumb state does not count as off.
        if (status.isVeryNearStart() && (isAlongCrumb != null && !isAlongCrumb)) {
            Distance distToStart = status.getDistanceFromStart();
            StdSegmentEffortType bestEffort = stdSegment.getBestEffortType();
            TimePeriod bestTime = null;
            if (bestEffort != null) {
                // A best time is attached only when the segment has a best effort type, using that
                // effort's time in seconds.
                bestTime = TimePeriod.fromSeconds(stdSegment.getEffortTimeSec(bestEffort));
            }
            notifManager.notifySegmentNearStart(stdSegment.getStdSegmentId(), stdSegment.getName(), distToStart, bestEffort, bestTime);
        } else if (!status.isVeryNearStart()) {
            notifManager.removeSegmentNearStart(stdSegment.getStdSegmentId());
        }
    }

    @NonNull
    public synchronized static BSegmentManager get() {
        // Resolved from StdApp on the first call and cached; the method is synchronized, so
        // concurrent first calls cannot race on the assignment.
        if (sBSegmentManager == null) {
            sBSegmentManager = StdApp.getManager(BSegmentManager.class);
        }

        return sBSegmentManager;
    }
}
