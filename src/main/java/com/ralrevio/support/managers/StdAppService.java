/*
 * Keeps the app running as a foreground service while the manager reports activity, and shows a
 * notification that reflects the current state. StdAppServiceManager.setState calls the static
 * setState, which raises a shared flag and sends a start intent carrying a StdAppServiceState.
 * onStartCommand reads that state and posts or updates the notification through the private
 * startForeground. Clearing the state only lowers the flag; the instance's poller sees this on its
 * next poll, removes the notification and stops the service.
 */
package com.ralrevio.support.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.support.R;
import com.ralrevio.support.app.StdAnalyticsManager;
import com.ralrevio.support.managers.StdAppServiceManager.StdAppServiceState;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * For app servicing
 */
@SuppressWarnings("NullableProblems")
public class StdAppService extends com.ralrevio.support.managers.StdService {

    @Override
    @NonNull
    protected String TAG() {
        return "StdAppService";
    }

    @NonNull
    private final static String TAG = "StdAppService";

    /**
     * Read only when the notification builder is first created, so changing it has no effect on a
     * builder this instance already holds.
     */
    @NonNull
    private final static AtomicBoolean sShowExitActionOnNotif = new AtomicBoolean(true);

    /**
     * Static so setState can tell a running instance to stop without holding a reference to it.
     * setState sets it to true before sending each start intent, so a newly created instance is
     * not stopped by its own first poll.
     */
    @NonNull
    private final static AtomicBoolean sIsAllowedToBeRunning = new AtomicBoolean(false);

    /**
     * One id is used both for entering the foreground and for later notify calls, so each update
     * replaces the foreground notification in place instead of adding a second one.
     */
    private static final int NOTIF_ID = 91846;

    @Nullable
    private NotificationCompat.Builder mNotifBuilder;

    private boolean mIsForegrounded = false;

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        super.onCreate();
        // Enters the foreground with a placeholder state before onStartCommand delivers the real
        // one. On API 26 and later, a service started through startForegroundService must call
        // startForeground promptly.
        startForeground(StdAppServiceState.ONE_CONNECTING);
        mPoller.start();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        // Stops polling so that a late poll cannot call stopSelf on a destroyed service.
        mPoller.stop();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");

        int result = super.onStartCommand(intent, flags, startId);

        StdAppServiceState startState;

        // A null intent or a missing state extra is reported as an error and treated as
        // ONE_CONNECTING, so the notification is still shown.
        if (intent != null) {
            startState = (StdAppServiceState) intent.getSerializableExtra("state");
            if (startState == null) {
                Log.e(TAG, "onStartCommand no state");
                StdAnalyticsManager.reportError(TAG, "onStartCommand", "no state");
                startState = StdAppServiceState.ONE_CONNECTING;
            }
        } else {
            Log.e(TAG, "onStartCommand no intent");
            StdAnalyticsManager.reportError(TAG, "onStartCommand", "no intent");
            startState = StdAppServiceState.ONE_CONNECTING;
        }

        // Every start intent lands here, so each state change the manager pushes refreshes the
        // notification text, icon and progress bar.
        startForeground(startState);

        return result;
    }

    @NonNull
    private Notification getNotification(@NonNull StdAppServiceState startState) {
        StdAppServiceManager sm = StdAppServiceManager.get();

        // The builder is cached for the life of the instance. The large icon and exit action are
        // added only when it is first built, while the title, text, icons and progress are reset
        // on every call.
        if (mNotifBuilder == null) {
            mNotifBuilder = new NotificationCompat.Builder(this, StdAppServiceManager.NOTIF_CHANNEL_ID);

            int largeIcon = sm.getNotifLargeIconId();
            // A value of 0 or less means no large icon; the manager's default returns 0.
            if (largeIcon > 0) {
                mNotifBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), largeIcon));
            }

            if (sShowExitActionOnNotif.get()) {
                Intent exitIntent = StdAppExitListener.createExitIntent();
                // Request code 0 together with FLAG_UPDATE_CURRENT reuses one broadcast
                // PendingIntent and replaces its extras if it already exists.
                final PendingIntent exitPendingIntent = PendingIntent.getBroadcast(this, 0,
                        exitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mNotifBuilder.addAction(R.drawable.ic_action_remove, getString(R.string.EXIT), exitPendingIntent);
            }
        }

        mNotifBuilder.setContentTitle(sm.getNotifContentTitle(startState));
        mNotifBuilder.setContentText(sm.getNotifContentText(startState));
        mNotifBuilder.setSmallIcon(sm.getNotifSmallIcon(startState));
        mNotifBuilder.setContentIntent(sm.getNotifPendingIntent());

        // ONE_CONNECTING shows an indeterminate bar. setProgress(0, 0, false) hides the bar for
        // the workout and connected states. FWU_IN_PROGRESS builds a determinate bar when
        // getFwuProgress returns a value, and falls back to an indeterminate bar when it returns
        // null.
        switch (startState) {
            case ONE_CONNECTING:
                mNotifBuilder.setProgress(0, 0, true);
                break;
            case WORKOUT_IN_PROGRESS:
                mNotifBuilder.setProgress(0, 0, false);
                break;
            case ALL_CONNECTED:
                mNotifBuilder.setProgress(0, 0, false);
                break;
            case FWU_IN_PROGRESS:
                Integer fwuProgress = sm.getFwuProgress();
                if (fwuProgress != null) {
                    mNotifBuilder.setProgress(fwuProgress, 100, false);
                } else{
                    mNotifBuilder.setProgress(0, 0, true);
                }
                break;
        }

        return mNotifBuilder.build();
    }

    private void startForeground(@NonNull StdAppServiceState state) {
        // The first call makes the service foreground. Later calls only post a new notification
        // under the same id through NotificationManager.
        if (!mIsForegrounded) {
            Log.v(TAG, "startForeground not foregrounded, startForeground", state);
            startForeground(NOTIF_ID, getNotification(state));
            mIsForegrounded = true;
        } else {
            Log.v(TAG, "startForeground already foregrounded, updating", state);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIF_ID, getNotification(state));
        }
    }

    private void stopForegroundAndSelf() {
        if (mIsForegrounded) {
            Log.v(TAG, "stopForegroundAndSelf foregrounded, stopForeground");
            // Passing true removes the notification as well as leaving the foreground. The flag is
            // cleared so a later startForeground call would enter the foreground again.
            stopForeground(true);
            mIsForegrounded = false;
        } else {
            Log.v(TAG, "stopForegroundAndSelf not foregrounded");
        }

        Log.v(TAG, "stopForegroundAndSelf stopSelf");
        stopSelf();
    }

    public static void setShowExitActionOnNotif(boolean show) {
        Log.v(TAG, "setShowExitActionOnNotif", show);
        sShowExitActionOnNotif.set(show);
    }

    //******************************************************************************************
    // Proc
    //******************************************************************************************

    @NonNull
    private final Poller mPoller = new Poller(1000, TAG) {
        @Override
        protected void onPoll() {
            // On each poll, if setState has lowered the flag, the service leaves the foreground
            // and stops itself.
            if (!sIsAllowedToBeRunning.get()) {
                Log.v(TAG, "onPoll stopping service");
                stopForegroundAndSelf();
            }
        }
    };

    //******************************************************************************************
    // Start Service
    //******************************************************************************************

    static void setState(@NonNull Context context, @Nullable StdAppServiceState serviceState) {
        Log.v(TAG, "setState", serviceState);
        // A non-null state starts the service, or delivers a new onStartCommand to the running
        // one. A null state only lowers the flag and sends no intent.
        if (serviceState != null) {
            sIsAllowedToBeRunning.set(true);

            final Intent serviceIntent = new Intent(context, StdAppService.class);
            serviceIntent.putExtra("state", serviceState);

            // From API 26, a background start needs startForegroundService, which onCreate
            // satisfies by calling startForeground straight away.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(serviceIntent);
            } else{
                context.startService(serviceIntent);
            }
        } else {
            sIsAllowedToBeRunning.set(false);
        }
    }
}
