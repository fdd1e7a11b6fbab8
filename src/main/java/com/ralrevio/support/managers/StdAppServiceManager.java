/*
 * Works out from live workouts and sensor state whether the app must stay alive, and turns that
 * into a StdAppServiceState pushed to StdAppService. Listeners for workout, sensor, pairing and
 * discovery events are registered in onStart, and each event calls refreshState, which ranks the
 * current conditions and calls setState. setState stores the state and forwards it to the service.
 * The service then calls back the getNotif methods and getFwuProgress to build its notification.
 * onStart also creates the notification channel the service posts to, and onStop unregisters the
 * listeners and lets the service stop.
 */
package com.ralrevio.support.managers;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.support.R;
import com.ralrevio.support.stdsensors.StdDiscoveryManager;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;
import com.ralrevio.support.stdsensors.StdSensorQuery;
import com.ralrevio.support.stdworkout.StdWorkoutId;
import com.ralrevio.support.stdworkout.StdWorkoutLiveStateManager;

import java.util.Collection;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Used to ensure the app isn't suspended while important activity is taking place
 * <ul>
 * <li>Sensors are connected (HRM, BLS etc)
 * <li>Recording a workout
 * <li>Performing an FWU
 * </ul>
 */
public class StdAppServiceManager extends StdManager {

    /**
     * StdAppService builds its notification on this channel id, and onStart creates the channel
     * under it on API 26 and later.
     */
    @NonNull
    public final static String NOTIF_CHANNEL_ID = "StdAppServiceManager";

    @NonNull
    private final static String TAG = "StdAppServiceManager";

    /**
     * Filled lazily by get() and reused on every later call.
     */
    @SuppressLint("StaticFieldLeak")
    private static StdAppServiceManager sInstance;

    //******************************************************************************************
    // Members
    //******************************************************************************************

    @NonNull
    private final Class<? extends StdActivity> mMainActivityClass;

    /**
     * Limits refreshState to sensors on the listed ANT and BTLE network types. If no sensor
     * matches, the service is released.
     */
    @NonNull
    private static final StdSensorQuery QUERY = new StdSensorQuery()
            .only(HardwareConnectorTypes.NetworkType.ANT, HardwareConnectorTypes.NetworkType.ANT_SHIMANO,
                    HardwareConnectorTypes.NetworkType.ANT_PIONEER, HardwareConnectorTypes.NetworkType.BTLE);

    /**
     * mainActivityClass is the activity the notification opens when tapped.
     */
    public StdAppServiceManager(@NonNull Context context, @NonNull Class<? extends StdActivity> mainActivityClass) {
        super(context);
        this.mMainActivityClass = mainActivityClass;
    }

    //******************************************************************************************
    // Subclass
    //******************************************************************************************

    protected enum StdAppServiceState {
        WORKOUT_IN_PROGRESS,
        FWU_IN_PROGRESS,
        ONE_CONNECTING,
        ALL_CONNECTED
    }

    //******************************************************************************************
    // State
    //******************************************************************************************

    @Nullable
    public Integer getFwuProgress() {
        // Scans every sensor, not just those matching QUERY, and returns the first percent within
        // 0..100. For example, percents of -1 and 40 yield 40. It returns null when no sensor
        // reports a percent in that range.
        Collection<StdSensor> sensors = StdSensorManager.get().getSensors();
        for (StdSensor sensor : sensors) {
            int progressPercent = sensor.getFwuStatus().getTotalProgressPercent();
            if ((progressPercent >= 0) && (progressPercent <= 100)) {
                return progressPercent;
            }
        }
        return null;
    }

    @Nullable
    public PendingIntent getNotifPendingIntent() {
        Context context = getContext();

        // A launcher-style MAIN intent. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
        // started from outside an activity context.
        Intent intent = new Intent(context, mMainActivityClass);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    @DrawableRes
    public int getNotifSmallIcon(@NonNull StdAppServiceState startState) {
        // The workout and connected states share the connected icon, and only the firmware update
        // and connecting states have their own.
        switch (startState) {
            case FWU_IN_PROGRESS:
                return R.drawable.ic_system_update_white_48dp;
            case ONE_CONNECTING:
                return R.drawable.ic_bluetooth_searching_white_48dp;
            case WORKOUT_IN_PROGRESS:
                return R.drawable.ic_bluetooth_connected_white_48dp;
            case ALL_CONNECTED:
                return R.drawable.ic_bluetooth_connected_white_48dp;
        }
        // Reached only for a constant the switch does not list. It logs an assertion with the
        // constant's name and falls back to the connected icon.
        Logger.assert_(startState.name());
        return R.drawable.ic_bluetooth_connected_white_48dp;
    }

    @Nullable
    public StdAppServiceState getState() {
        return mState;
    }

    /**
     * Returning 0 tells StdAppService to add no large icon; a subclass can override this to supply
     * a drawable id.
     */
    protected int getNotifLargeIconId() {
        return 0;
    }

    /**
     * Called on every refresh even when the state has not changed. A non-null state therefore
     * sends a fresh start intent, which rebuilds the notification, for example to show new
     * firmware update progress.
     */
    protected void setState(@Nullable StdAppServiceState state) {
        mState = state;
        StdAppService.setState(getContext(), state);
    }

    @NonNull
    protected CharSequence getNotifContentTitle(@NonNull StdAppServiceState startState) {
        // The same title is used for every state unless a subclass overrides this.
        return "Wahoo Fitness";
    }

    @NonNull
    protected CharSequence getNotifContentText(@NonNull StdAppServiceState startState) {
        switch (startState) {
            case WORKOUT_IN_PROGRESS:
                return getContext().getString(R.string.Workout_in_progress);
            case FWU_IN_PROGRESS:
                return getContext().getString(R.string.Updating);
            case ONE_CONNECTING:
                return getContext().getString(R.string.Connecting);
            case ALL_CONNECTED:
                return getContext().getString(R.string.Connected);
        }
        // Like the icon method, an unlisted constant logs an assertion and gives empty text.
        Logger.assert_(startState.name());
        return "";
    }

    //******************************************************************************************
    // Implementation
    //******************************************************************************************

    @Nullable
    private StdAppServiceState mState;

    /**
     * This listener and the three after it take no action of their own beyond logging. Each event
     * simply triggers a full refreshState, so the state is always recomputed from scratch rather
     * than updated incrementally.
     */
    @NonNull
    private final StdWorkoutLiveStateManager.Listener mStdWorkoutLiveStateManagerListener = new StdWorkoutLiveStateManager.Listener() {

        @Override
        protected void onLiveWorkoutState(@NonNull StdWorkoutId stdWorkoutId,
                                          @NonNull StdWorkoutLiveStateManager.StdWorkoutLiveState state,
                                          @NonNull StdWorkoutLiveStateManager.StdWorkoutLiveSource source) {
            Log.i(TAG, "<< StdWorkoutLiveStateManager onLiveWorkoutState", stdWorkoutId, source);
            refreshState();
        }

        @Override
        protected void onNotLive(@NonNull StdWorkoutId stdWorkoutId) {
            Log.i(TAG, "<< StdWorkoutLiveStateManager onNotLive", stdWorkoutId);
            refreshState();
        }
    };

    @NonNull
    private final StdSensor.Listener mStdSensorListener = new StdSensor.Listener() {
        @Override
        protected void onConnectionStateChanged(int stdSensorId,
                                                @NonNull HardwareConnectorEnums.SensorConnectionState connectionState) {
            Log.v(TAG, "<< StdSensor onConnectionStateChanged", stdSensorId, connectionState);
            refreshState();
        }

        @Override
        protected void onFwuStatusChanged(int stdSensorId) {
            Log.v(TAG, "<< StdSensor onFwuStatusChanged", stdSensorId);
            refreshState();
        }
    };

    @NonNull
    private final StdDiscoveryManager.Listener mStdDiscoveryManagerListener = new StdDiscoveryManager.Listener() {
        @Override
        protected void onDiscoveryStateChanged(boolean isDiscovering) {
            Log.v(TAG, "<< StdDiscoveryManager onDiscoveryStateChanged isDiscovering=" + isDiscovering);
            refreshState();
        }
    };

    @NonNull
    private final StdSensorProfileManager.Listener mStdSensorProfileManagerListener = new StdSensorProfileManager.Listener() {
        @Override
        protected void onSensorPaired(int stdSensorId, @Nullable String intentTag) {
            Log.v(TAG, "<< StdSensorProfileManager onSensorPaired", stdSensorId, intentTag);
            refreshState();
        }

        @Override
        protected void onSensorUnpaired(int stdSensorId, @Nullable String intentTag) {
            Log.v(TAG, "<< StdSensorProfileManager onSensorUnpaired", stdSensorId, intentTag);
            refreshState();
        }
    };

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        Log.v(TAG, "onStart");

        Context context = getContext();
        // These registrations are what drive refreshState. No refresh happens before onStart, so
        // the service is not started until the first event arrives.
        mStdWorkoutLiveStateManagerListener.start(context);
        mStdSensorListener.start(context);
        mStdSensorProfileManagerListener.start(context);
        mStdDiscoveryManagerListener.start(context);

        // The channel must exist before the service posts a notification on API 26 and later.
        // IMPORTANCE_LOW keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel channel = new NotificationChannel(NOTIF_CHANNEL_ID, "Wahoo Fitness",
                        NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        Log.v(TAG, "onStop");
        mStdWorkoutLiveStateManagerListener.stop();
        mStdSensorListener.stop();
        mStdSensorProfileManagerListener.stop();
        mStdDiscoveryManagerListener.stop();
        // Calls the service directly rather than through setState, so the service stops on its
        // next poll but getState keeps returning the last state.
        StdAppService.setState(getContext(), null);
    }

    @SuppressWarnings("WeakerAccess")
    protected void refreshState() {
        // The conditions are checked in priority order: a live workout, then whether any QUERY
        // sensor exists, then any firmware update, then any sensor still connecting. For example,
        // with no live workout and two sensors, one updating firmware and one connecting, the
        // result is FWU_IN_PROGRESS.
        if (StdWorkoutLiveStateManager.get().getLiveWorkoutCount() > 0) {
            setState(StdAppServiceState.WORKOUT_IN_PROGRESS);
            return;
        }

        Array<StdSensor> sensors = StdSensorManager.get().getSensors(QUERY);
        if (sensors.isEmpty()) {
            setState(null);
            return;
        }

        boolean someUpdatingFw = false;
        boolean someConnecting = false;

        for (StdSensor sensor : sensors) {
            // Both flags are gathered over every sensor before choosing, so a firmware update
            // outranks a connecting sensor no matter which one comes first in the array.
            someUpdatingFw |= sensor.getFwuStatus().isInProgress();
            someConnecting |= sensor.getConnectionState().isConnecting();
        }

        if (someUpdatingFw) {
            setState(StdAppServiceState.FWU_IN_PROGRESS);
        } else if (someConnecting) {
            setState(StdAppServiceState.ONE_CONNECTING);
        } else {
            setState(StdAppServiceState.ALL_CONNECTED);
        }
    }

    @NonNull
    public static StdAppServiceManager get() {
        // Looked up once from StdApp and cached, so the instance StdApp registered is the one used
        // for the rest of the process.
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdAppServiceManager.class);
        }
        return sInstance;
    }
}
