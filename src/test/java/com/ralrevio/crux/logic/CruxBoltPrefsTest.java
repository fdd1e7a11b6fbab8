/*
 * Tests the preference tree that holds per-profile app prefs, user prefs and per-sensor prefs.
 * sample builds one tree and assertSample checks every value in it, so encode and decode, save and
 * load, and the refusal of damaged data are all checked against the same data. The last test
 * covers single typed slots: their stored width, whether they are present, and the dirty flag.
 */
package com.ralrevio.crux.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.capabilities.bolt.BoltCfg.BBoltCfg;
import com.ralrevio.connector.packets.bolt.cfg.BBoltCfgPacket;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;
import com.ralrevio.crux.utility.CruxPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CruxBoltPrefsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Profile 3 gets its config values through BBoltCfgPacket, so they are stored the way config
     * packets read them back. The user string contains a newline and sensor 12345 holds a float,
     * so encoding must leave both unchanged.
     */
    private static CruxBoltPrefs sample() {
        CruxBoltPrefs prefs = new CruxBoltPrefs();
        CruxPrefs app = prefs.registerAppPrefs(3);
        BBoltCfgPacket.encodeToCruxPrefs(app, BBoltCfg.BACKLIGHT_DURATION_SEC, 200);
        BBoltCfgPacket.encodeToCruxPrefs(app, BBoltCfg.WORKOUT_TYPE, 40000);
        BBoltCfgPacket.encodeToCruxPrefs(app, BBoltCfg.PROFILE_NAME, "Road");
        prefs.registerUserPrefs().putStr(7, "line\nbreak");
        prefs.registerSensorPrefs(12345).putFloat(2, 2.105f);
        return prefs;
    }

    private static void assertSample(CruxBoltPrefs prefs) {
        assertArrayEquals(new int[]{3}, prefs.getProfileIds());
        assertArrayEquals(new int[]{12345}, prefs.getSensorIds());
        CruxPrefs app = prefs.getAppPrefs(3);
        assertEquals(200, BBoltCfgPacket.decodeFromCruxPrefs(app, BBoltCfg.BACKLIGHT_DURATION_SEC));
        assertEquals(40000, BBoltCfgPacket.decodeFromCruxPrefs(app, BBoltCfg.WORKOUT_TYPE));
        assertEquals("Road", BBoltCfgPacket.decodeFromCruxPrefs(app, BBoltCfg.PROFILE_NAME));
        assertEquals("line\nbreak", prefs.getUserPrefs().getStr(7));
        assertEquals(2.105f, prefs.getSensorPrefs(12345).getFloat(2), 0);
    }

    @Test
    public void encodedPrefsDecodeToTheSameTree() {
        byte[] encoded = sample().encode();
        assertNotNull(encoded);
        CruxBoltPrefs decoded = new CruxBoltPrefs();
        assertTrue(decoded.decode(encoded));
        assertSample(decoded);
        // A second encode answers again, under the same response id.
        assertArrayEquals(encoded, decoded.encode());
    }

    @Test
    public void savedPrefsLoadFromTheFolder() throws Exception {
        // save writes into the folder and load reads it back. An empty folder has nothing to load,
        // so load returns false there.
        assertTrue(sample().save(tmp.getRoot().getAbsolutePath()));
        CruxBoltPrefs loaded = new CruxBoltPrefs();
        assertTrue(loaded.load(tmp.getRoot().getAbsolutePath()));
        assertSample(loaded);
        assertFalse(new CruxBoltPrefs().load(tmp.newFolder("empty").getAbsolutePath()));
    }

    @Test
    public void truncatedOrForeignDataIsRefused() {
        byte[] encoded = sample().encode();
        // Dropping the last three bytes makes decode fail instead of returning a partial tree.
        assertFalse(new CruxBoltPrefs().decode(Arrays.copyOf(encoded, encoded.length - 3)));
        encoded[0] = 9;
        // Changing the first byte makes the data foreign, and decode refuses it.
        assertFalse(new CruxBoltPrefs().decode(encoded));
        // A new tree has no app prefs for profile 3, so getAppPrefs gives null.
        assertNull(new CruxBoltPrefs().getAppPrefs(3));
    }

    @Test
    public void typedSlotsKeepTheirWidthAndPresence() {
        CruxPrefs prefs = new CruxBoltPrefs().registerUserPrefs();
        // 200 stored as an 8-bit value reads back as 200 - 256 = -56 signed and as 200 unsigned.
        // Reading it as 16-bit gives null because the width differs.
        prefs.putInt8(1, 200);
        assertEquals(-56, prefs.getInt8(1, 0));
        assertEquals(Integer.valueOf(200), prefs.getUint8(1));
        assertNull(prefs.getInt16(1));
        // An empty byte array is not kept, so the slot reads null.
        prefs.putBytes(2, new byte[0]);
        assertNull(prefs.getBytes(2));
        // Putting a value does not record an update time for that slot.
        assertFalse(prefs.hasUpdateTime(1));
        prefs.setDirty(false);
        // Writing the same value again leaves the flag clear, and only the changed value 201 marks
        // the prefs dirty.
        prefs.putInt8(1, 200);
        assertFalse(prefs.isDirty());
        prefs.putInt8(1, 201);
        assertTrue(prefs.isDirty());
    }
}
