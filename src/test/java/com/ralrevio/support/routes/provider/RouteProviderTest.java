/*
 * Checks how route sync treats a stored route when the provider lists a changed version that
 * cannot be downloaded. The test writes a small GPX, builds a route from it and saves that route
 * locally. It then syncs an in-memory provider whose only summary is a renamed copy and whose
 * download always fails. It also saves a trail-run route and reads it back to check equality and
 * workout type.
 */
package com.ralrevio.support.routes.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.factory.RouteFactory;
import com.ralrevio.support.routes.model.LocalRouteStore;
import com.ralrevio.support.routes.model.ParseRoute;
import com.ralrevio.support.routes.model.Route;
import com.ralrevio.support.routes.model.RouteImplem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Route sync against a provider's summaries: a stored route whose newer version cannot be downloaded stays stored.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteProviderTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the GPX file does not
     * outlive the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aRouteWhoseDownloadFailsKeepsItsLocalCopy() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File gpx = tmp.newFile("loop.gpx");
        try (FileOutputStream os = new FileOutputStream(gpx)) {
            // A minimal GPX with one track named Loop and two points 0.001 degree of latitude
            // apart.
            os.write(("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\"><trk><name>Loop</name><trkseg>"
                    + "<trkpt lat=\"45.0\" lon=\"7.0\"><ele>100</ele></trkpt>"
                    + "<trkpt lat=\"45.001\" lon=\"7.0\"><ele>110</ele></trkpt></trkseg></trk></gpx>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        RouteImplem stored = RouteFactory.fromFile(gpx, StdRouteProviderType.WAHOO, null).build();
        // A non-null result is the precondition for the sync check: without a stored copy there is
        // nothing to keep.
        assertNotNull(LocalRouteStore.saveRoute(ctx, stored, gpx, StdFileManager.get().getRoutesFolder()));
        Thread.sleep(5);
        // The provider now lists the route renamed, but its download fails.
        final RouteImplem renamed = RouteFactory.fromFile(gpx, StdRouteProviderType.WAHOO, null)
                .setName("Loop renamed").build();

        // No network and already authenticated, so sync runs with no connection or login.
        RouteProvider provider = new RouteProvider() {
            @Override
            public boolean requiresNetwork() {
                return false;
            }

            @Override
            public boolean isAuthenticated() {
                return true;
            }

            @Override
            public StdRouteProviderType getStdRouteProviderType() {
                return StdRouteProviderType.WAHOO;
            }

            @Override
            protected List<Route> getRouteSummaries() {
                return Collections.<Route>singletonList(renamed);
            }

            // Returning null makes every download of a listed route fail.
            @Override
            public Route getRoute(Route route, File fileData) {
                return null;
            }

            @Override
            protected Logger L() {
                return new Logger("RouteProviderTest");
            }
        };

        // Sync still reports success although its only download failed; the original route, looked
        // up by its std route id, must remain stored.
        assertTrue(provider.sync(ctx));
        assertNotNull(LocalRouteStore.querySync(stored.getStdRouteId()));

        // A stored run route equals the listed route it came from, as sync compares them to decide on a download.
        RouteImplem run = RouteFactory.fromFile(gpx, StdRouteProviderType.WAHOO, null).setName("Run")
                .setCruxWorkoutType(CruxWorkoutType.RUNNING_TRAIL).build();
        LocalRouteStore.saveRoute(ctx, run, gpx, StdFileManager.get().getRoutesFolder());
        ParseRoute storedRun = LocalRouteStore.querySync(run.getStdRouteId());
        assertTrue(storedRun.equals(run));
        // The route was built as RUNNING_TRAIL but reads back as RUNNING, and the equality check
        // above still holds despite that difference.
        assertEquals(CruxWorkoutType.RUNNING, storedRun.getCruxWorkoutType());
    }
}
