/*
 * Checks that starting the app the way Android does leaves every listed manager registered with
 * StdApp. The Robolectric runner builds the manifest's application and runs its onCreate before
 * the test body, so the test only reads results. It asks StdApp for the app's own managers and for
 * shared ones that other code fetches with get() without the app adding them first. A null from
 * StdApp.getManager fails the test and names the missing class.
 */
package com.ralrevio.bolt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.bolt.service.maps.BMapManager;
import com.ralrevio.bolt.service.migration.BMigrationManager;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.plan.BPlanManager;
import com.ralrevio.support.audio.StdTextToSpeechManager;
import com.ralrevio.support.database.StdProfileManager;
import com.ralrevio.support.gps.StdGpsAltitudeManager;
import com.ralrevio.support.headwind.StdHeadwindManager;
import com.ralrevio.support.livetrack.StdLiveTrackFayePublisher;
import com.ralrevio.support.livetrack.StdLiveTrackLinksManager;
import com.ralrevio.support.livetrack.StdLiveTrackNearbyRiderManager;
import com.ralrevio.support.livetrack.StdLiveTrackRoutesPublisher;
import com.ralrevio.support.managers.StdApiCfgManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdAppServiceManager;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.rflkt.RflktDisplayCfgManager;
import com.ralrevio.support.stdsensors.StdKickrRegistrationManager;
import com.ralrevio.support.stdworkout.StdFEStateManager;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdWorkoutAnnouncer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The application as Android starts it from the manifest: BApplication.onCreate runs to its end
 * and StdApp holds every manager the jobs reach. One test, because StdApp starts once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class BApplicationTest {

    @Test
    public void onCreateStartsEveryManagerTheJobsReach() {
        // The application class comes from the manifest, so this passing shows
        // BApplication.onCreate already ran, and StdApp's managers come from it.
        assertTrue(RuntimeEnvironment.getApplication() instanceof BApplication);

        // Managers of the app itself, and the ones whose get() the code calls without the app
        // having listed them before (each would throw "Forgot to add StdManager").
        Class<?>[] managers = {
                BMapManager.class, BNotifManager.class, BPlanManager.class, BMigrationManager.class,
                StdSessionManager.class,
                RflktDisplayCfgManager.class, StdAppServiceManager.class, StdTextToSpeechManager.class,
                StdApiCfgManager.class, StdGpsAltitudeManager.class, StdHeadwindManager.class,
                StdProfileManager.class, StdLiveTrackFayePublisher.class, StdLiveTrackLinksManager.class,
                StdLiveTrackNearbyRiderManager.class, StdLiveTrackRoutesPublisher.class,
                StdWorkoutAnnouncer.class, StdFEStateManager.class, StdKickrRegistrationManager.class,
        };
        // asSubclass throws ClassCastException if a listed class is not a StdManager, so adding a
        // non-manager class to the array fails the test before any lookup.
        for (Class<?> manager : managers) {
            // The simple class name is the assertion message, so a failure names the one manager
            // onCreate left out, not just its position in the array.
            assertNotNull(manager.getSimpleName(), StdApp.getManager(manager.asSubclass(StdManager.class)));
        }
    }
}
