/*
 * Holds at most one wake lock in a static field shared by all callers. acquire creates and
 * acquires the lock only when none is held, and release releases it and clears the field, so
 * repeated calls on either side are only logged.
 */
package com.ralrevio.boltcommon.sys;

import android.content.Context;
import android.os.PowerManager;

import com.ralrevio.common.log.Logger;

/**
 * Keeps Bolt awake with a single PowerManager wake lock.
 */
public class BPowerWakeLock {
    private final static Logger L = new Logger("BPowerWakeLock");
    
    private static PowerManager.WakeLock mPowerWakeLock;
    
    public static void acquire(Context context) {
         if (mPowerWakeLock == null) {
             L.i("acquire acquiring PowerManager WakeLock");
             // The flags keep the screen on at full brightness and turn it on when the lock is
             // acquired.
             mPowerWakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).
                     newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, 
                             "BSystemManager");
             mPowerWakeLock.acquire();
         } else {
             L.i("acquire already acquired");
         }
    }
    
    public static void release() {
        if (mPowerWakeLock != null) {
            L.i("release releasing PowerManager WakeLock");
            mPowerWakeLock.release();
            mPowerWakeLock = null;
        } else {
            L.i("release already released");
        }
    }
}
