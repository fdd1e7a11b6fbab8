/*
 * Turns bond-state and pairing-request broadcasts into calls to two hooks that subclasses
 * override. populateFilter subscribes to both actions. onReceive first requires the device extra.
 * It then sends a pairing request to onPairingRequest and a bond change to onBondStateChanged, and
 * drops any other action.
 */
package com.ralrevio.common.intents;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

/**
 * Reports bond state changes of remote devices (BluetoothDevice.BOND_NONE, BOND_BONDING,
 * BOND_BONDED) and pairing requests.
 */
public class BluetoothBondIntentListener extends GlobalIntentListener {

    private static final Logger L = new Logger("BluetoothBondIntentListener");

    @Override
    protected void onReceive(@NonNull String action, @NonNull Intent intent) {
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Both actions carry the device, so a broadcast without one is logged and neither hook is
        // called.
        if (device == null) {
            L.e("onReceive no device");
            return;
        }

        if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            // An absent extra arrives as BluetoothDevice.ERROR, so a hook must treat that value as
            // unknown rather than as a variant or PIN.
            final int variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
            final int pin = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, BluetoothDevice.ERROR);
            onPairingRequest(device, variant, pin);
            return;
        }
        if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
            return;

        final int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        // The old state is passed before the new one, the reverse of the order the extras are read
        // in, and either may be BluetoothDevice.ERROR when missing.
        final int oldState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
        onBondStateChanged(device, oldState, newState);
    }

    protected void onBondStateChanged(BluetoothDevice device, int oldState, int newState) {
        // Can be overridden, default does nothing
    }

    protected void onPairingRequest(BluetoothDevice device, int variant, int pin) {
        // Can be overridden, default does nothing
    }

    @Override
    protected void populateFilter(@NonNull IntentFilter filter) {
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
    }
}
