/*
 * Runs the app end to end under Robolectric: it starts the app, joins wifi and makes an account.
 * It then posts a GPX file and a RoutesV3 row pointing at it to the Parse REST endpoints, signs
 * in, and polls the local route store until the row appears. The row and file must exist before
 * sign-in, because sign-in is what starts the sync. Success means three things match: the stored
 * name, the start latitude, and the downloaded file byte for byte.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.routes.StdRouteId;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.model.LocalRouteStore;
import com.ralrevio.support.routes.model.ParseRoute;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Route sync from Parse (WahooRouteProvider): a route the rider saved on the web, a RoutesV3 row with its start as a
 * GeoPoint and its file, is listed and downloaded into the device's routes once the rider signs in (on wifi).
 */
@RunWith(RobolectricTestRunner.class)
public class RouteSyncTest {

    private static final String PARSE = "https://parse.backend.example/_standin/";

    @Test
    public void aRouteSavedOnParseIsSyncedAtSignIn() throws Exception {
        LaunchApp.start();
        DeviceWifi.join(); // network routes sync over wifi
        JSONObject user = PhoneCloudSignIn.account("Roo", "Tess");
        String gpx = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"web\"><trk><name>Evening loop</name><trkseg>"
                + "<trkpt lat=\"45.0\" lon=\"7.0\"/><trkpt lat=\"45.001\" lon=\"7.001\"/></trkseg></trk></gpx>";
        // The file goes up first because the row's file_data refers to it by the name the upload
        // returns, not by the path asked for.
        JSONObject file = StandIns.call(PARSE + "files/loop.gpx", gpx);
        JSONObject saved = StandIns.call(PARSE + "classes/RoutesV3", new JSONObject()
                .put("user_id", user.getInt("id")).put("name", "Evening loop").put("provider", "WAHOO")
                .put("file_type", "gpx").put("distance", 136.0)
                .put("provider_updated_at", new JSONObject().put("__type", "Date").put("iso", "2026-12-01T10:00:00.000Z"))
                .put("start_location", new JSONObject().put("__type", "GeoPoint").put("latitude", 45.0).put("longitude", 7.0))
                .put("file_data", new JSONObject().put("__type", "File").put("name", file.getString("name")))
                .toString());

        PhoneCloudSignIn.signIn(user);
        // The route is keyed by provider type and the objectId the create call returned, so the
        // lookup matches this row only.
        StdRouteId id = new StdRouteId(StdRouteProviderType.WAHOO, saved.getString("objectId"));
        ParseRoute[] route = new ParseRoute[1];
        // A one-element array lets the lambda hand the found route out to the assertions; if await
        // gives up at its limit of 60, the test fails here.
        assertTrue("route not synced", StandIns.await(() -> (route[0] = LocalRouteStore.querySync(id)) != null, 60));
        assertEquals("Evening loop", route[0].getName());
        assertEquals(45.0, route[0].getStartLocation().getLatDeg(), 1e-9);
        File local = LocalRouteStore.getLocalFile(StdFileManager.get().getRoutesFolder(), id);
        assertNotNull(local);
        // Comparing bytes rather than text also catches a change of encoding or line endings in
        // the download.
        assertArrayEquals(gpx.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(local.toPath()));
    }
}
