/*
 * Watches free space on external storage and raises a free-space notification when it falls below
 * a warning limit kept in preferences. The poll tick runs the check once every 60 ticks. A
 * broadcast receiver, started in onStart and stopped in onStop, lets the limit be changed at
 * runtime and reruns the check at once. Two further methods ask the map manager to delete fixed
 * tile packs, and a single instance is fetched lazily through the application's manager registry.
 */
package com.ralrevio.bolt.service.sys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.service.maps.BMapManager;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.io.File;

public class BStorageManager extends StdManager {

    @NonNull
    private static final Logger L = new Logger("BStorageManager");

    @NonNull
    private final Prefs mPrefs;

    @SuppressLint("StaticFieldLeak")
    private static BStorageManager sBStorageManager;

    public BStorageManager(@NonNull Context context) {
        super(context);
        // The warning limit lives in its own named preferences, so a value set through the
        // receiver survives restarts.
        mPrefs = new Prefs(context, "BStorageManager");
    }

    public void deleteEurMaps() {
        L.i("deleteEurMaps");
        BMapManager.get().deleteTilePack(122L);
    }

    public void deleteUsMaps() {
        L.i("deleteUsMaps");
        BMapManager.get().deleteTilePack(174L);
    }

    @Override
    public void onPoll(long tick) {
        // The check runs on every 60th tick, including tick 0: ticks 0, 60 and 120 check, while
        // tick 59 does not.
        if (tick % 60 == 0) {
            checkNotifyMapSpaceWarning();
        }
    }

    @Override
    protected void onStart() {
        // Limit changes are only heard between onStart and onStop, because the receiver listens
        // only in that window.
        mTestReceiver.start(getContext());
    }

    @Override
    protected void onStop() {
        mTestReceiver.stop();
    }

    private void checkNotifyMapSpaceWarning() {
        final File internalFolder = Environment.getDataDirectory();
        // Available bytes become decimal megabytes (divided by 1,000,000) and are truncated, so
        // 25,999,999 bytes counts as 25 MB.
        final int internalMb = (int) (FileHelper.getAvailableBytes(internalFolder) / 1000000d);

        final File externalFolder = Environment.getExternalStorageDirectory();
        final int externalMb = (int) (FileHelper.getAvailableBytes(externalFolder) / 1000000d);

        L.i("checkNotifyMapSpaceWarning internalMb=" + internalMb, "externalMb=", externalMb);

        // The comparison below is strict: with the default limit of 25, 25 MB free raises no
        // warning but 24 MB does.
        final int mapWarningLimitMb = getMapWarningLimitMb();

        // Maps are stored on external storage, so only its free space is checked
        if (externalMb < mapWarningLimitMb) {
            // The notification is sent on every check that finds space below the limit, so it
            // repeats every 60 ticks and not only when the limit is first crossed.
            final BNotifManager notifManager = BNotifManager.get();
            notifManager.notifyFreeSpace();
        }
    }

    private int getMapWarningLimitMb() {
        // Returns 25 MB when no limit has been stored yet.
        return mPrefs.getInt("MapWarningLimitMb", 25);
    }

    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {
        final String PREFIX = "com.ralrevio.bolt.BStorageManager.";
        final String SET_MAP_LIMIT = PREFIX + "SET_MAP_LIMIT";

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(SET_MAP_LIMIT);
        }

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);
            switch (action) {
                case SET_MAP_LIMIT: {
                    // -1 marks a missing extra, so -1 itself can never be stored. Any other value,
                    // zero or negative included, is saved as is.
                    int mapWarningLimitMb = intent.getIntExtra("MapWarningLimitMb", -1);
                    if (mapWarningLimitMb == -1) {
                        L.e("onReceive invalid mapWarningLimitMb");
                    } else {
                        mPrefs.putInt("MapWarningLimitMb", mapWarningLimitMb);
                        // Checking again at once makes the new limit take effect without waiting
                        // up to 60 ticks for the next poll.
                        checkNotifyMapSpaceWarning();
                    }
                    break;
                }
            }
        }
    };

    @NonNull
    public static synchronized BStorageManager get() {
        // Resolved lazily from StdApp. The synchronized method keeps concurrent first callers from
        // resolving the instance twice.
        if (sBStorageManager == null) {
            sBStorageManager = StdApp.getManager(BStorageManager.class);
        }
        return sBStorageManager;
    }
}
