/*
 * Starts past the first run, presses right until the map page, opens the routes menu with the left
 * button and joins wifi. It posts one route with the same four points to each of three provider
 * endpoints through StandIns.call, named with a per-run tag. The device is signed in to each site
 * and a sync is started. Then the menu rows are polled until each provider's route appears, and
 * every route's distance is checked. Downloads are removed after the test.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.fragment.BRouteMenuFragment;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.model.ParseRoute;
import com.ralrevio.support.share.ShareSiteType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Route import: the Strava, Komoot and RideWithGPS stand-ins each hold a route of the signed-in user; once the
 * device is signed in to the three (tokens or e-mail and password from the phone) and on wifi, the route sync
 * downloads them, and the routes menu (map page, left button) lists each with its distance.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteImportTest {

    /**
     * Four points shared by all three routes, so each comes out with the same distance.
     */
    private static final String POINTS = "[[41.9794,2.8214,70],[41.9850,2.8300,95],[41.9920,2.8390,120],"
            + "[41.9990,2.8450,110]]";

    @Test
    public void routesOfTheSitesShowInTheRoutesMenu() throws Exception {
        BHomeActivity activity = SharePhone.startPastFirstRun();
        // At most eight presses, stopping at a page whose name starts with BMapFragment.
        for (int i = 0; i < 8 && !LaunchApp.currentPage(activity).startsWith("BMapFragment"); i++) {
            LaunchApp.press("right_button.down");
        }
        LaunchApp.press("left_button.down");
        Fragment menu = activity.getFragmentManager().findFragmentById(R.id.ha_content);
        // On failure the message is the page actually shown.
        assertTrue(LaunchApp.currentPage(activity), menu instanceof BRouteMenuFragment);
        StandIns.joinWifi("home");

        // nanoTime in base 36 makes the names unique per run, so routes left by earlier runs are
        // not taken for these.
        String tag = Long.toString(System.nanoTime(), 36);
        // Maps each provider to the route name it should deliver.
        Map<StdRouteProviderType, String> held = new HashMap<>();
        held.put(StdRouteProviderType.STRAVA, hold("https://www.strava.com/_standin/routes", "Els Angels " + tag));
        held.put(StdRouteProviderType.KOMOOT, hold("https://external-api.komoot.de/_standin/tours", "Rocacorba " + tag));
        held.put(StdRouteProviderType.RIDEWITHGPS, hold("https://ridewithgps.com/_standin/routes", "Sant Grau " + tag));

        SharePhone.signInDevice(ShareSiteType.STRAVA, SharePhone.STRAVA);
        SharePhone.signInDevice(ShareSiteType.KOMOOT, SharePhone.KOMOOT);
        // A null body reads the user record, whose e-mail and password are handed to the device.
        JSONObject rider = StandIns.call("https://ridewithgps.com/_standin/user", null);
        SharePhone.hand(ShareSiteType.RIDEWITHGPS, rider.getString("email"), rider.getString("password"));
        // Each sign-in starts a sync unless one runs; the user syncs on the status row (centre button) for the rest.
        LaunchApp.press("center_button.down");


        Map<StdRouteProviderType, ParseRoute> shown = new HashMap<>();
        // Polls the menu until every held route is listed, with 120 as the wait limit; matches
        // gather in shown.
        assertTrue("routes listed", StandIns.await(() -> listed(menu, held, shown), 120));
        for (ParseRoute route : shown.values()) {
            // The four points lie 2.94 km apart end to end along the way.
            assertEquals(route.getName(), 2.94, route.getDistance().asKm(), 0.05);
        }
    }

    @After
    public void removeDownloads() {
        // Runs even when the test fails, so downloads do not reach the next run.
        StandIns.removeDownloads();
    }

    /** Puts a route of the signed-in user on the stand-in; answers its name. */
    private static String hold(String url, String name) throws Exception {
        // The JSON is built by concatenation; the names hold no quotes, so it stays valid.
        StandIns.call(url, "{\"name\":\"" + name + "\",\"points\":" + POINTS + "}");
        return name;
    }

    /** True once the menu lists each held route; keeps the listed routes. */
    private static boolean listed(Fragment menu, Map<StdRouteProviderType, String> held,
                                  Map<StdRouteProviderType, ParseRoute> shown) {
        for (Object row : MenuRows.of(menu)) {
            ParseRoute route = (ParseRoute) MenuRows.field(row, "mRoute");
            // A row counts only if its route's name equals the one held for its provider; rows
            // without a route are skipped.
            if (route != null && route.getName().equals(held.get(route.getStdRouteProviderType()))) {
                shown.put(route.getStdRouteProviderType(), route);
            }
        }
        // shown keeps matches across polls, so this turns true once every provider has one.
        return shown.size() == held.size();
    }
}
