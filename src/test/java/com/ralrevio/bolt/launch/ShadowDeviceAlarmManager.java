/*
 * Shadows AlarmManager so that setTime moves the device clock and then broadcasts
 * ACTION_TIME_CHANGED to the app.
 */
package com.ralrevio.bolt.launch;

import android.app.AlarmManager;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The host's part: the device's launcher sets the clock (AlarmManager.setTime, allowed to it as a system program),
 * and Android tells the apps with ACTION_TIME_CHANGED. Robolectric has no settable wall clock: the device's clock is
 * {@link DeviceClock}. Registered for every test and the start command in robolectric.properties.
 */
@Implements(AlarmManager.class)
public class ShadowDeviceAlarmManager extends ShadowAlarmManager {

    @Implementation
    protected void setTime(long millis) {
        DeviceClock.set(millis);
        // The broadcast follows the set, so receivers that read the clock on it see the new time.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
    }
}
