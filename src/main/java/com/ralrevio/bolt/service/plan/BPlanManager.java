/*
 * Extends the standard plan manager with device-side behaviour, in three parts. It keeps a "user
 * line" (the part of the plan graph already completed), which is rebuilt from the plan's graph
 * points on each progress update and after seeking or rescaling, and cleared on a plan change. It
 * sends notifications through BNotifManager for interval countdowns, plan completion, pre-resume
 * after a skip, and FTP test results. It holds a Wi-Fi wake lock around network plan sync: when
 * Wi-Fi is not yet connected it records that it is waiting, and a Wi-Fi listener started in
 * onStart re-runs the sync on connection. A single instance is reached through get().
 */
package com.ralrevio.bolt.service.plan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.service.wifi.BWifiWakeLock;
import com.ralrevio.bolt.service.wifi.BWifiWakeLockResult;
import com.ralrevio.bolt.ui.view.graph.BLine;
import com.ralrevio.bolt.ui.view.graph.BPoint;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.CruxPlanEventType;
import com.ralrevio.crux.plan.CruxPlanGraphPoint;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.stdworkout.StdSessionManager;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public class BPlanManager extends StdPlanManager {

    @NonNull
    private static final Logger L = new Logger("BPlanManager");

    /**
     * Lazily cached from the app's manager registry by get().
     */
    @SuppressLint("StaticFieldLeak")
    private static BPlanManager sInstance;

    /**
     * Id of the last plan for which completion was notified, so each plan triggers the completion
     * notification once.
     */
    private CruxPlanId mLastCompetePlanId;

    /**
     * True while the wake lock is registered but Wi-Fi has not connected yet. It stops
     * onPlansSyncComplete from releasing the lock after the local-only pass.
     */
    private boolean mWaitingForWifi;

    /**
     * Completed portion of the plan graph. It is null until the first progress update, and again
     * after a seek or plan change.
     */
    @Nullable
    private BLine mUserLine = null;

    public BPlanManager(@NonNull Context context) {
        super(context);
    }

    @Nullable
    public BLine getUserLine() {
        return mUserLine;
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onPoll(long pollSequence) {
        super.onPoll(pollSequence);
    }

    /**
     * After a successful rescale, the line is rebuilt up to its current end x, so its y values are
     * re-read from the plan. Nothing happens if there is no line yet.
     */
    @Override
    public boolean setScalePercent(int percent) {
        final boolean success = super.setScalePercent(percent);
        if (success && mUserLine != null) {
            Float x = null;
            final BPoint lastPoint = mUserLine.last();
            if (lastPoint != null) {
                x = lastPoint.x;
            }

            final CruxPlan plan = getSelectedPlan();
            if (plan != null && x != null) {
                refreshUserLine(plan, x);
            }
        }
        return success;
    }

    @Override
    public void skipToProgressSec(int progressSec) {
        L.d("skipToProgressSec", progressSec);

        final Double oldActionValue;
        final Double newActionValue;

        // The midpoint of the primary action value is taken before and after the seek to decide
        // whether the new position is harder.
        final CruxPlanActionType primaryActionType = getPrimaryActionType();
        if (primaryActionType != null) {
            oldActionValue = getActionValueMidPoint(primaryActionType);
        } else {
            oldActionValue = null;
        }

        mUserLine = null; // clear user line until onPlanProgress
        super.skipToProgressSec(progressSec);

        setActive(false);

        if (primaryActionType != null) {
            newActionValue = getActionValueMidPoint(primaryActionType);
        } else {
            newActionValue = null;
        }

        // Passing false describes the interval now at the seek position, not the next one.
        final BPlanIntervalStrings intervalStrings = getIntervalStrings(false);

        // A missing value on either side counts as harder. For example, old 200 and new 180 give
        // false, while old 180 and new 200 give true, as do equal values.
        final boolean isHarder = oldActionValue == null || newActionValue == null || newActionValue >= oldActionValue;
        BNotifManager.get().notifyPlanPreResume(intervalStrings, isHarder);

        final CruxPlan plan = getSelectedPlan();
        if (plan != null) {
            refreshUserLine(plan, progressSec);
        } else {
            L.e("skipToProgressSec no plan");
        }
    }

    @Override
    public void syncAllProvidersAsync(@Nullable Boolean networkSync, @Nullable Boolean onlySyncOnStartup) {
        // A local-only sync always runs first. A networkSync of null is treated like true, so only
        // an explicit false stops after this step.
        super.syncAllProvidersAsync(false, onlySyncOnStartup);

        if (networkSync != null && !networkSync) {
            return; // Local download only
        }

        if (!hasAuthenticatedNetworkProviders()) {
            L.i("syncAllProvidersAsync no network providers to sync");
            // Without authenticated network providers, local copies of network-provider plans are
            // removed instead of synced.
            getSyncManager().deleteAllNetworkProviderLocal();
            return;
        }

        final int result = BWifiManager.get().registerWakeLock(BWifiWakeLock.PLANS);
        if (!BWifiWakeLockResult.isResultOk(result)) {
            L.w("syncAllProvidersAsync registerWakeLock FAILED", BWifiWakeLockResult.toString(result));
        } else if (BWifiWakeLockResult.isResultConnected(result)) {
            mWaitingForWifi = false;
            L.i("syncAllProvidersAsync", result, "syncNetworkProviders");
            super.syncAllProvidersAsync(true, onlySyncOnStartup);
        } else {
            L.i("syncAllProvidersAsync wifi not connected yet, waiting...");
            // The network pass is deferred: the Wi-Fi listener calls this method again once Wi-Fi
            // connects.
            mWaitingForWifi = true;
        }
    }

    @Override
    protected void onActionValue(@NonNull CruxPlanActionType actionType, @NonNull String value) {
        super.onActionValue(actionType, value);
        switch (actionType) {
            case FTP_TEST_ACTION:
                L.i("onActionValue", actionType, value, "ftp=" + mFtpTestResult);
                // A STOP with no result recorded is reported as a failed test. This works only if
                // FTP_TEST_RESULT arrives through onActionValueNum before STOP.
                if (value.equals("STOP") && mFtpTestResult == null) { // FTP Test stopped without a result
                    BNotifManager.get().notifySimpleMsg("FTP TEST", "FAILED", 0.5f);
                }
                break;
        }
    }

    /**
     * Last FTP test result of the selected plan; reset on plan change.
     */
    private Integer mFtpTestResult;

    @Override
    protected void onActionValueNum(@NonNull CruxPlanActionType actionType, double value) {
        super.onActionValueNum(actionType, value);
        switch (actionType) {
            case FTP_TEST_RESULT:
                L.i("onActionValueNum", actionType, value);
                // The cast truncates, so 251.8 is stored as 251.
                mFtpTestResult = (int) value;
                BNotifManager.get().notifyConfirmFtpTestResult(mFtpTestResult);
                break;
        }
    }

    @Override
    protected void onCruxPlanEvent(@NonNull CruxPlanEventType planEventType, int eventCount) {
        super.onCruxPlanEvent(planEventType, eventCount);
        switch (planEventType) {
            case WORKOUT_COMPLETE:
                final CruxPlan plan = getSelectedPlan();
                if (plan == null) {
                    L.e("onCruxPlanEvent no plan");
                    return;
                }
                // Only the most recent plan id is remembered, so completing plans A, then B, then
                // A again notifies for A a second time.
                if (mLastCompetePlanId != null) {
                    // Only notify once per plan
                    if (mLastCompetePlanId.equals(plan.getCruxPlanId())) {
                        return;
                    }
                }
                mLastCompetePlanId = plan.getCruxPlanId();
                BNotifManager.get().notifyPlanComplete();
                break;
        }
    }

    /**
     * Trigger index at which the distance-based 3-2-1 cue last fired. It limits that cue to once
     * per index; -1 means none.
     */
    private int mLast321DistanceTriggerIndex = -1;

    @Override
    protected void onPlanProgress(@NonNull CruxPlan cruxPlan, double progress, int triggerIndex) {
        super.onPlanProgress(cruxPlan, progress, triggerIndex);

        // The line is updated on every progress tick, even without a live session; notifications
        // are sent only while a session is live.
        refreshUserLine(cruxPlan, progress);

        if (StdSessionManager.get().isLiveActive()) {
            final int intervalSecsRemaining = getIntervalDurationRemainingSec();
            // The time-based countdown covers 1 to 10 seconds left, flags 3-2-1 at exactly 3, and
            // takes precedence over distance.
            if (intervalSecsRemaining > 0 && intervalSecsRemaining <= 10) {
                final boolean is321 = intervalSecsRemaining == 3;
                final BPlanIntervalStrings intervalStrings = getIntervalStrings(true);
                final Boolean isHarder = isNextIntervalHarder();
                BNotifManager.get().notifyPlanIntervalCountdown(intervalSecsRemaining, 0, is321, intervalStrings, isHarder);
            } else {
                final double distanceMetresRemaining = getIntervalDistanceRemainingM();
                if (distanceMetresRemaining > 0 && distanceMetresRemaining <= 100) {
                    boolean is321 = false;
                    if (mLast321DistanceTriggerIndex != triggerIndex) {
                        final double speedMps = StdApp.getValue(CruxDefn.SPEED).getValue(0.0);
                        // The speed floor of 0.1 m/s avoids dividing by zero. For example, 20 m
                        // left at 8 m/s is 2.5 s, which is under 3 and fires the cue, while 20 m
                        // while stopped is 200 s.
                        final double secondsRemainingAtSpeed = distanceMetresRemaining / Math.max(speedMps, 0.1);
                        if (secondsRemainingAtSpeed < 3) {
                            is321 = true;
                            mLast321DistanceTriggerIndex = triggerIndex;
                        }
                    }
                    final BPlanIntervalStrings intervalStrings = getIntervalStrings(true);
                    final Boolean isHarder = isNextIntervalHarder();
                    BNotifManager.get().notifyPlanIntervalCountdown(0, distanceMetresRemaining, is321, intervalStrings, isHarder);
                } else {
                    // Outside both countdown windows, any plan notifications are removed.
                    BNotifManager.get().removePlansNotifs();
                }
            }
        }
    }

    @Override
    protected void onPlansSyncComplete() {
        super.onPlansSyncComplete();
        // The wake lock is kept while waiting for Wi-Fi, so the deferred network sync can still
        // use it.
        if (!mWaitingForWifi) {
            BWifiManager.get().deregisterWakeLock(BWifiWakeLock.PLANS);
        }
    }

    @Override
    protected void onSelectedPlanChanged() {
        L.d("onSelectedPlanChanged");
        super.onSelectedPlanChanged();
        // Per-plan state is reset so values from the old plan do not affect the new one.
        mUserLine = null; // clear user line until onPlanProgress
        mFtpTestResult = null;
        mLast321DistanceTriggerIndex = -1;
        BNotifManager.get().removePlansNotifs();
    }

    // ---------------------------------------------------------------------------------------------
    // BWifiManager listeners
    // ---------------------------------------------------------------------------------------------

    @NonNull
    private final BWifiManager.Listener mBWifiManagerListener = new BWifiManager.Listener() {

        @Override
        protected void onWifiConnected() {
            L.i("<< BWifiManager onWifiConnected");
            // Requests a network sync explicitly; this also re-runs the local pass first.
            syncAllProvidersAsync(true, false);
        }
    };

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        // The listener is started with this manager's context and stopped in onStop.
        super.onStart();
        Context ctx = getContext();
        mBWifiManagerListener.start(ctx);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        super.onStop();
        mBWifiManagerListener.stop();
    }

    @Nullable
    private BPlanIntervalStrings getIntervalStrings(boolean next) {
        final CruxPlan plan = getSelectedPlan();
        if (plan == null) {
            L.e("getIntervalStrings no plan");
            return null;
        }

        final CruxPlanActionType primaryActionType = plan.getPrimaryActionType();
        if (primaryActionType.isNone()) {
            L.w("getIntervalStrings no primaryActionType");
            return null;
        }

        final int currentIntervalIndex = getIntervalIndex();
        if (currentIntervalIndex < 0) {
            L.w("getIntervalStrings no interval index");
            return null;
        }

        final int intervalIndex = next ? (currentIntervalIndex + 1) : currentIntervalIndex;

        final CruxPlanIntervalEditor cruxPlanIntervalSummary = plan.getExplodedInterval(intervalIndex);
        if (cruxPlanIntervalSummary == null) {
            L.w("getIntervalStrings no interval summary");
            return null;
        }

        final String intervalName = cruxPlanIntervalSummary.getName();

        final Double value1, value2;

        // Range action types expose a low/high pair, whose values become value1 and value2;
        // single-value types read only value1.
        final CruxPlanActionType[] loHi = primaryActionType.getLoHi();
        if (loHi == null) {
            value1 = cruxPlanIntervalSummary.getActionValueNum(primaryActionType);
            value2 = null;
        } else {
            value1 = cruxPlanIntervalSummary.getActionValueNum(loHi[0]);
            value2 = cruxPlanIntervalSummary.getActionValueNum(loHi[1]);
        }

        return new BPlanIntervalStrings(intervalName, primaryActionType, value1, value2);
    }

    /**
     * Reuses the same BLine and clears it. It copies graph points whose x is at most progress,
     * then adds one point at (progress, y of the first later point) and stops. For example, points
     * at 0, 60 and 120 with progress 90 give (0,y0), (60,y1), (90,y2). A plan with no points sets
     * the line to null.
     */
    private void refreshUserLine(@NonNull CruxPlan plan, double progress) {
        final int pointsCount = plan.getGraphPointCount();

        if (pointsCount == 0) {
            L.w("refreshUserLine no planned points");
            mUserLine = null;
            return;
        }

        if (mUserLine == null) {
            mUserLine = new BLine().setFillStrokeUser();
        }

        mUserLine.clear();

        for (int i = 0; i < pointsCount; i++) {
            final CruxPlanGraphPoint cruxPlanGraphPoint = plan.getGraphPoint(i);
            final double x = cruxPlanGraphPoint.getProgressSec();
            final double y = cruxPlanGraphPoint.getActionValue();
            if (x > progress) {
                mUserLine.add(new BPoint(progress, y));
                break;
            } else {
                mUserLine.add(new BPoint(x, y));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Singleton
    // ---------------------------------------------------------------------------------------------

    @NonNull
    public static BPlanManager get() {
        // The instance is looked up once from StdApp and cached; later calls return the cached
        // instance.
        if (sInstance == null) {
            sInstance = StdApp.getManager(BPlanManager.class);
        }
        return sInstance;
    }
}
