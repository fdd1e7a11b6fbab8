/*
 * Schedules an off-then-on cycle of the default Bluetooth adapter on the main looper. toggleOffOn
 * sets mToggling under the object's lock, and the first runnable disables the adapter and posts
 * the second. The second runnable enables it and clears the flag under the same lock, so the whole
 * delay-plus-off window counts as one toggle.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

/**
 * Turns the Bluetooth adapter off and on again, to clear a stale GATT cache or a stuck stack.
 * The adapter stays off for the off time given at construction. A toggle asked for while one is
 * running is ignored.
 */
public class BTLEToggler {

    @NonNull
    private final Logger L;

    @NonNull
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final int mOffTimeMs;

    private boolean mToggling = false;

    public BTLEToggler(@NonNull Context context, int offTimeMs, @NonNull String id) {
        L = new Logger("BTLEToggler-" + id);
        mOffTimeMs = offTimeMs;
    }

    /**
     * After delayMs the adapter is disabled, and enabled again once the off time has passed.
     */
    @SuppressWarnings("deprecation")
    public synchronized void toggleOffOn(int delayMs) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter on the device, nothing is scheduled and the flag stays false.
        if (adapter == null) {
            L.e("toggleOffOn no adapter");
            return;
        }
        if (mToggling) {
            L.w("toggleOffOn already toggling");
            return;
        }
        mToggling = true;
        L.i("toggleOffOn in", delayMs, "ms");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                L.i("toggleOffOn disable");
                // A SecurityException on disable is only logged, and enable is still scheduled, so
                // the flag still gets cleared.
                try {
                    adapter.disable();
                } catch (SecurityException e) {
                    L.e("toggleOffOn disable", e);
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        L.i("toggleOffOn enable");
                        try {
                            adapter.enable();
                        } catch (SecurityException e) {
                            L.e("toggleOffOn enable", e);
                        }
                        // The flag is read in the synchronized toggleOffOn, so it is cleared under
                        // the same monitor.
                        synchronized (BTLEToggler.this) {
                            mToggling = false;
                        }
                    }
                }, mOffTimeMs);
            }
        }, delayMs);
    }
}
