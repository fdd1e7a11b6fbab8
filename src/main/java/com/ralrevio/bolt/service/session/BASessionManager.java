/*
 * Registers the session manager with the app's manager registry and hooks it to system shutdown
 * warnings. When shutdown is announced, the live workout, if there is one, is flushed so that
 * buffered session data is written out. The listener's lifetime follows this manager's start and
 * stop.
 */
package com.ralrevio.bolt.service.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.service.sys.BSystemManager;
import com.ralrevio.common.log.Log;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdSessionWorkout;

public class BASessionManager extends StdSessionManager {

    private static final String TAG = "BASessionManager";

    /////////////////////////////////////////////////////////////////////////////////////////
    //
    // GLOBAL
    //
    /////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    public static synchronized StdSessionManager get() {
        // Lazily fetched from the StdApp registry on first use. The method is synchronized so that
        // concurrent first calls see a single instance.
        if (sInstance == null) {
            sInstance = StdApp.getManager(BASessionManager.class);
        }
        return sInstance;
    }

    @SuppressLint("StaticFieldLeak")
    private static BASessionManager sInstance;

    /////////////////////////////////////////////////////////////////////////////////////////
    //
    // MANAGER
    //
    /////////////////////////////////////////////////////////////////////////////////////////

    public BASessionManager(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener starts after the base start and stops after the base stop, so shutdown
        // warnings only arrive while the manager is running.
        mBSystemManagerListener.start(getContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        mBSystemManagerListener.stop();
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    //
    // PRIVATE
    //
    /////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final BSystemManager.Listener mBSystemManagerListener = new BSystemManager.Listener() {

        @Override
        protected void onShutdownImminent() {
            Log.v(TAG, "<< BSystemManager onShutdownImminent");
            // The workout comes from StdSessionManager.get(); if none is live, nothing is flushed.
            StdSessionWorkout liveSession = StdSessionManager.get().getLiveWorkout();
            if (liveSession != null) {
                liveSession.flushAll();
            }
        }
    };

}
