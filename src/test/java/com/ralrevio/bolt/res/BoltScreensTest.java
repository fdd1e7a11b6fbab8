/*
 * Starts the emulator activity through the manifest and checks two things. The content slot shows
 * the first-run QR page, and tapping the last on-screen button moves it to the no-phone confirm
 * page. page() runs the main looper before reading the fragment, so queued fragment work has
 * finished.
 */
package com.ralrevio.bolt.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.emulator.BEmulatorActivity;
import com.ralrevio.bolt.ui.fragment.BBaseFragment;
import com.ralrevio.bolt.ui.pages.BFooterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The emulator screen opens with the application from the manifest: emulator_activity holds the launcher's
 * layout (content slot and footer) beside its on-screen buttons, and a tap on its RIGHT button reaches the page
 * as the device's broadcast does.
 */
@RunWith(RobolectricTestRunner.class)
public class BoltScreensTest {

    private static String page(BEmulatorActivity activity) {
        // Runs main-looper work due within one second, so pending fragment transactions and posted
        // actions complete before the slot is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fragment page = activity.getFragmentManager().findFragmentById(R.id.ha_content);
        // Assumes the slot holds a BBaseFragment; the page type's enum name is what the assertions
        // compare.
        return ((BBaseFragment) page).getPageDefn().getPageType().name();
    }

    @Test
    public void emulatorShowsTheFirstRunPageAndItsButtonsReachIt() {
        // setup() drives the activity through create, start and resume, so the page is already
        // placed.
        BEmulatorActivity activity = Robolectric.buildActivity(BEmulatorActivity.class).setup().get();

        assertTrue(activity.findViewById(R.id.ha_footer) instanceof BFooterView);
        assertEquals("FIRSTRUN_QRPAGE", page(activity));
        // A page adds its view to the content slot instead of returning it from onCreateView.
        assertTrue(((ViewGroup) activity.findViewById(R.id.ha_content)).getChildCount() > 0);

        // The buttons are added in the order POWER, UP, DOWN, LEFT, CENTER, RIGHT; RIGHT goes on without a phone.
        ViewGroup device = activity.findViewById(R.id.haea_layout);
        Button right = null;
        // Keeps the last Button child, which by the order noted above is RIGHT.
        for (int ii = 0; ii < device.getChildCount(); ii++) {
            if (device.getChildAt(ii) instanceof Button) {
                right = (Button) device.getChildAt(ii);
            }
        }
        // A click goes through the button's listener, and the result is checked the same way as a
        // broadcast press.
        right.performClick();
        assertEquals("FIRSTRUN_NOPHONECONFIRM", page(activity));
    }
}
