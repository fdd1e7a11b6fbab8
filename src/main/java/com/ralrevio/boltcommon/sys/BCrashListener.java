/*
 * Broadcasts crash reports as a global intent and turns received ones back into onCrash calls.
 * notifyCrash puts the message and the time since launch into the intent as extras, and onReceive
 * reads them back and passes them to the subclass.
 */
package com.ralrevio.boltcommon.sys;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.ralrevio.common.intents.GlobalIntentListener;

/**
 * Sends and listens for global crash notification intents.
 */
public abstract class BCrashListener extends GlobalIntentListener {

    private static final String CRASH = "com.ralrevio.boltcommon.sys.CRASH";
    
    public static void notifyCrash(Context context, String msg, long timeSinceLaunchMs) {
        Intent intent = new Intent(CRASH);
        intent.putExtra("msg", msg);
        intent.putExtra("timeSinceLaunchMs", timeSinceLaunchMs);
        context.sendBroadcast(intent);
    }
    
    @Override
    protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
        if (action.equals(CRASH)) {
            String msg = intent.getStringExtra("msg");
            // A missing time extra is read as 0, and a missing message as null.
            long timeSinceLaunchMs = intent.getLongExtra("timeSinceLaunchMs", 0L);
            
            onCrash(msg, timeSinceLaunchMs);
        }
    }
    
    @Override
    protected final void populateFilter(@NonNull IntentFilter filter) {
        // Only the crash action is registered, matching the single action onReceive handles.
        filter.addAction(CRASH);
    }
    
    protected abstract void onCrash(String msg, long timeSinceLaunchMs);
}
