/*
 * Marks setup complete and presses RIGHT until the map page shows. It then feeds three GPS fixes
 * through the shadow LocationManager, a second apart. It checks the map's centre against the last
 * fix and that the rider marker is visible.
 */
package com.ralrevio.bolt.ui.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.launch.LaunchApp;
import com.ralrevio.bolt.service.maps.BMapManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.fragment.BMapFragment;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map page, reached with the page button as a rider does, takes the GPS fixes the host hands in: the main
 * looper survives them, the map centres on the last fix and the rider's marker shows.
 */
@RunWith(RobolectricTestRunner.class)
public class BMapPageTest {

    /**
     * Reads the content slot without idling; the press and pass calls around it do the running.
     */
    private static Fragment page(BHomeActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.ha_content);
    }

    /**
     * Each fix also lets one step of time pass, so the page handles it before the next one
     * arrives.
     */
    private static void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(4);
        location.setTime(System.currentTimeMillis());
        // Provider, time, elapsed-realtime and accuracy together make a complete Location; a fix
        // missing any of them can be rejected.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        LaunchApp.pass(1);
    }

    @Test
    public void mapPageSurvivesGpsFixesAndDrawsThePosition() {
        // Set before start so the home page opens the workout pages, not the first-run wizard.
        BACfgManager.get().setFirstRunState(BoltCfg.BFirstRunState.COMPLETE);
        BHomeActivity activity = LaunchApp.start();
        // Stops at the first map page or after 12 presses; the next assertion reports the page
        // reached if none was the map.
        for (int ii = 0; ii < 12 && !(page(activity) instanceof BMapFragment); ii++) {
            LaunchApp.press("right_button.down");
        }
        assertTrue("page " + page(activity), page(activity) instanceof BMapFragment);

        for (int second = 0; second < 3; second++) {
            // Latitudes 51.5000, 51.5005 and 51.5010, with the longitude fixed.
            fix(51.5000 + second * 0.0005, -0.1416);
        }

        LatLong center = BMapManager.get().getMapsforgeModel().mapViewPosition.getCenter();
        // The centre must match the last fix, 51.5010, within 1e-4, which is less than the 0.0005
        // step, so an earlier fix fails.
        assertEquals(51.5010, center.latitude, 1e-4);
        assertEquals(-0.1416, center.longitude, 1e-4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mv_userImageView).getVisibility());
    }
}
