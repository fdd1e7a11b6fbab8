/*
 * Walks the app's menus with button presses to download a map pack, then checks that the pack is
 * listed. The ALPHA profile and map catalogue version 2 must both be in place before the route
 * menu is opened, so the test waits on each after the wifi join. select presses down until the
 * selected row's name matches, and name reads a row's pack or left text through MenuRows. The
 * teardown deletes the pack and the download record so that later tests start without them.
 */
package com.ralrevio.bolt.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrevio.bolt.service.maps.BMapManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.fragment.BMapMenuFragment;
import com.ralrevio.bolt.ui.fragment.BMapPackFragment;
import com.ralrevio.bolt.ui.fragment.BRouteMenuFragment;
import com.ralrevio.boltcommon.maps.BMapTilePack;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdCfgManager.StdUserProfile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The Map Management page of the route menu's Debug section, reached as an alpha tester reaches it: the user's
 * settings row on Parse makes the signed-in user ALPHA at the wifi join's update check; on the map page the left
 * button opens the route menu, up pressed six times at its top shows the Debug section, Map Management opens; from
 * Packs the Switzerland pack is downloaded from the tile stand-in, and the page lists it under Saved Maps.
 */
@RunWith(RobolectricTestRunner.class)
public class MapManagementTest {

    /**
     * The tile pack id, in catalogue 2, of the pack the menus select by name; MapPackBleTest uses
     * the same id.
     */
    private static final long SWITZERLAND = 2;

    @Test
    public void aPackDownloadedFromMapManagementIsListedUnderSavedMaps() throws Exception {
        BHomeActivity activity = SharePhone.startPastFirstRun();
        // Presses right at most eight times until the map page shows. If it never appears, the
        // loop ends silently and the route menu check below fails.
        for (int i = 0; i < 8 && !LaunchApp.currentPage(activity).startsWith("BMapFragment"); i++) {
            LaunchApp.press("right_button.down");
        }
        JSONObject user = PhoneCloudSignIn.account("Map", "Tester");
        PhoneCloudSignIn.signIn(user);
        // Posts the settings row for this user's id before joining wifi, because the profile is
        // applied at the wifi join's update check.
        StandIns.call("https://parse.backend.example/_standin/classes/BoltAppUserSettingsV2", new JSONObject()
                .put("user_id", user.getInt("id")).put("UserProfile", "ALPHA").toString());
        StandIns.joinWifi("home");
        assertTrue("ALPHA applied", StandIns.await(() ->
                StdCfgManager.get().getUserProfile() == StdUserProfile.ALPHA, 60));
        assertTrue("catalogue 2 loaded", StandIns.await(() -> BMapManager.get().getMapPackVersion() == 2, 30));

        // Presses center only while a DISMISS text shows, at most five times, stopping as soon as
        // none remains.
        for (int i = 0; i < 5 && PageTexts.of(activity).contains("DISMISS"); i++) {
            LaunchApp.press("center_button.down"); // the rider dismisses the notices (ALPHA TESTER, wifi, cloud)
        }
        LaunchApp.press("left_button.down");
        assertTrue(LaunchApp.currentPage(activity), MenuRows.page(activity) instanceof BRouteMenuFragment);
        for (int i = 0; i < 6; i++) {
            LaunchApp.press("up_button.down");
        }
        select(activity, "Map Management");
        LaunchApp.press("center_button.down");
        assertTrue(LaunchApp.currentPage(activity), MenuRows.page(activity) instanceof BMapMenuFragment);
        select(activity, "Packs");
        LaunchApp.press("center_button.down");
        select(activity, "Europe");
        LaunchApp.press("center_button.down");
        select(activity, "Switzerland");
        LaunchApp.press("center_button.down"); // DOWNLOAD

        BMapTilePack pack = BMapManager.get().getMapPack().getTilePack(SWITZERLAND);
        assertTrue("pack saved", StandIns.await(() -> BMapManager.get().getTilePackStatus(pack).getState() == 1, 60));
        // Every tile of the pack must have been served, counted by MapPackBleTest.tilesServed as
        // distinct zoom-8 paths fetched successfully.
        assertEquals(pack.getTileCount(), (long) MapPackBleTest.tilesServed());
        LaunchApp.press("left_button.down");
        // Two lefts go back from Europe's list through Packs to the Map Management page.
        LaunchApp.press("left_button.down");
        assertTrue(LaunchApp.currentPage(activity), MenuRows.page(activity) instanceof BMapMenuFragment);
        List<Object> rows = MenuRows.of(MenuRows.page(activity));
        // Finds the Saved Maps header by its title (get() throws if there is none); the row right
        // after it must be the downloaded pack.
        int saved = rows.indexOf(rows.stream().filter(r -> "Saved Maps".equals(MenuRows.field(r, "title")))
                .findFirst().get());
        assertEquals("Switzerland", name(rows.get(saved + 1)));
    }

    @After
    public void removeDownloads() {
        // Runs even when the test fails, so the pack's tiles and the download record do not carry
        // into the next test.
        BMapManager.get().deleteTilePack(SWITZERLAND);
        StandIns.removeDownloads();
    }

    /** What a row names: a pack's name, or the left text of a row. */
    private static Object name(Object row) {
        // Pack rows hold their pack in mTilePack; other rows fall back to their left text, which
        // is null for a row that has none.
        Object pack = MenuRows.field(row, "mTilePack");
        return pack != null ? ((BMapTilePack) pack).getName() : MenuRows.field(row, "left");
    }

    /** Presses down until the page's row of that name is selected. */
    private static void select(BHomeActivity activity, String row) {
        // Gives up after 40 presses and throws with the page name and its rows, so a row that
        // never comes up fails instead of looping forever.
        for (int i = 0; i < 40; i++) {
            Object selected = MenuRows.selected(MenuRows.page(activity));
            if (selected != null && row.equals(name(selected))) {
                return;
            }
            LaunchApp.press("down_button.down");
        }
        throw new AssertionError(row + " not reached on " + LaunchApp.currentPage(activity) + ": "
                + MenuRows.of(MenuRows.page(activity)));
    }
}
