/*
 * Shadows the Bluetooth adapter so that Robolectric's initial state 0, which matches none of the
 * STATE_ constants, reads as STATE_OFF.
 */
package com.ralrevio.bolt.launch;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * The host's part: the device's Bluetooth adapter is always in one of its states, off until it is turned on, where
 * Robolectric's starts in state 0. Registered for every test and the start command in robolectric.properties.
 */
@Implements(BluetoothAdapter.class)
public class ShadowDeviceBluetoothAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected int getState() {
        int state = super.getState();
        // A fresh adapter's 0 comes back as STATE_OFF (10); any state set later passes through
        // unchanged.
        return state == 0 ? BluetoothAdapter.STATE_OFF : state;
    }
}
