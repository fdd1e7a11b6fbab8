/*
 * Builds the home activity twice, once before and once after setup is marked complete. It checks
 * that the first sees a first-run page and the second a workout page. Two POWER broadcasts then
 * switch the second activity to settings and back.
 */
package com.ralrevio.bolt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.fragment.BFirstRunFragments;
import com.ralrevio.bolt.ui.fragment.BSettingsFragment;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher's base page: the first-run wizard until setup is done, then the workout page; the
 * POWER button (a global broadcast, as the device sends it) toggles workout and settings. One
 * test, because StdApp starts once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class BHomeActivityTest {

    private static Fragment content(BHomeActivity activity) {
        // Runs queued main-looper work, so fragment transactions commit before the slot is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.ha_content);
    }

    private static void press(String button, String action) {
        // The action is composed as "com.ralrevio.bolt.buttons.power_button.pressed" and handled
        // once the looper idles.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.ralrevio.bolt.buttons." + button + "." + action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsFirstRunThenWorkoutAndPowerTogglesSettings() {
        BHomeActivity firstRun = Robolectric.buildActivity(BHomeActivity.class).setup().get();
        // First-run pages are nested classes of BFirstRunFragments, so the enclosing class
        // identifies them.
        assertEquals(BFirstRunFragments.class, content(firstRun).getClass().getEnclosingClass());

        // Set before building the second activity, which picks its first page when it is created.
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        BHomeActivity home = Robolectric.buildActivity(BHomeActivity.class).setup().get();
        Fragment workout = content(home);
        assertFalse(workout instanceof BSettingsFragment);
        // getEnclosingClass() is null for a top-level fragment, so equals() is false there too.
        assertFalse(BFirstRunFragments.class.equals(workout.getClass().getEnclosingClass()));

        press("power_button", "pressed");
        assertTrue(content(home) instanceof BSettingsFragment);

        // A second press must leave settings.
        press("power_button", "pressed");
        assertFalse(content(home) instanceof BSettingsFragment);
    }
}
