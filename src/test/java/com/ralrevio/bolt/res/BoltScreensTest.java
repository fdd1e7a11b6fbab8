package com.ralrevio.bolt.res;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.pages.BFooterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The launcher opens with the application from the manifest: home_activity gives it its content slot and
 * footer, and the first base page shows its view in the content slot.
 */
@RunWith(RobolectricTestRunner.class)
public class BoltScreensTest {

    @Test
    public void launcherShowsItsFirstPageAndFooter() {
        BHomeActivity activity = Robolectric.buildActivity(BHomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(activity.findViewById(R.id.ha_footer) instanceof BFooterView);
        Fragment page = activity.getFragmentManager().findFragmentById(R.id.ha_content);
        assertNotNull(page);
        assertNotNull(page.getView());
    }
}
