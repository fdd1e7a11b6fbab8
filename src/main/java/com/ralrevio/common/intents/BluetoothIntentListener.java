/*
 * Turns adapter state broadcasts into calls to onBtleStateChanged, which subclasses override.
 * populateFilter subscribes only to the adapter state action. BtleState.enabled interprets a state
 * value that onBtleStateChanged receives.
 */
package com.ralrevio.common.intents;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

/**
 * Reports Bluetooth adapter state changes (BluetoothAdapter.STATE_OFF, STATE_TURNING_ON, STATE_ON,
 * STATE_TURNING_OFF).
 */
public class BluetoothIntentListener extends GlobalIntentListener {

    public static class BtleState {

        /**
         * Only STATE_ON counts as enabled, so STATE_TURNING_ON and STATE_TURNING_OFF both return
         * false.
         */
        public static boolean enabled(int state) {
            return state == BluetoothAdapter.STATE_ON;
        }
    }

    @Override
    protected void onReceive(@NonNull String action, @NonNull Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            return;

        // A missing extra yields BluetoothAdapter.ERROR, and the new state is passed before the
        // previous one.
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR);
        onBtleStateChanged(state, prevState);
    }

    protected void onBtleStateChanged(int state, int prevState) {
        // Can be overridden, default does nothing
    }

    @Override
    protected void populateFilter(@NonNull IntentFilter filter) {
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }
}
