package com.ralrevio.bolt.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.ViewGroup;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.fragment.BBaseFragment;
import com.ralrevio.bolt.ui.pages.BFooterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The launcher opens with the application from the manifest: home_activity gives it its content slot and
 * footer, and on a fresh start the first-run QR page draws its view into the content slot.
 */
@RunWith(RobolectricTestRunner.class)
public class BoltScreensTest {

    @Test
    public void launcherShowsTheFirstRunPageAndFooter() {
        BHomeActivity activity = Robolectric.buildActivity(BHomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(activity.findViewById(R.id.ha_footer) instanceof BFooterView);
        Fragment page = activity.getFragmentManager().findFragmentById(R.id.ha_content);
        assertEquals("FIRSTRUN_QRPAGE", ((BBaseFragment) page).getPageDefn().getPageType().name());
        // A page adds its view to the content slot instead of returning it from onCreateView.
        ViewGroup content = activity.findViewById(R.id.ha_content);
        assertTrue(content.getChildCount() > 0);
    }
}
