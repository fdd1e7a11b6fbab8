/*
 * Tests BCfgManager through an empty anonymous subclass built on the Robolectric application.
 * Values are kept per bolt id, profile id and key, and reads of absent entries fall back to
 * defaults. Changes reach a started Listener, and the first test idles the main looper before
 * reading what it heard, so that work queued there has run. The later tests check which writes are
 * refused and how the display configuration falls back to the default for the bolt type.
 */
package com.ralrevio.boltcommon.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralrevio.connector.capabilities.bolt.BoltCfg.BBoltCfg;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BCompCfg;
import com.ralrevio.crux.display.CruxDisplayCfg;
import com.ralrevio.crux.display.CruxDisplayPageType;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BCfgManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Subclassed with an empty body only to get an instance. JUnit builds a new test object for
     * each method, so each test gets its own manager object.
     */
    private final BCfgManager cfg = new BCfgManager(app) {
    };

    @Test
    public void valuesAreStoredAndTheirChangeReachesTheListeners() {
        // Collects one string per callback so the test can check both the order and the content of
        // the notifications.
        final List<String> heard = new ArrayList<>();
        BCfgManager.Listener listener = new BCfgManager.Listener() {
            @Override
            protected void onBoltCfgChanged(String boltId, int profileId, BBoltCfg boltCfg, String intentTag) {
                heard.add(boltId + " " + profileId + " " + boltCfg + " " + intentTag);
            }

            @Override
            protected void onCompCfgChanged(BCompCfg compCfg) {
                heard.add(compCfg.name());
            }
        };
        // The listener must be started before the writes below, or it has nothing to report; it is
        // stopped at the end of the test.
        listener.start(app);

        // A value of the key's own type is accepted and setValue returns Boolean.TRUE; a wrongly
        // typed one returns null, as the third test shows.
        assertEquals(Boolean.TRUE, cfg.setValue("B1", 65535, BBoltCfg.MUTE, true, "tag"));
        cfg.setLocale(Locale.GERMANY);

        assertEquals(true, cfg.getValue("B1", 65535, BBoltCfg.MUTE));
        assertEquals(Locale.GERMANY, cfg.getLocale());
        shadowOf(Looper.getMainLooper()).idle();
        // A key change arrives as "boltId profileId key tag", so "B1 65535 MUTE tag" here. The
        // locale change comes through onCompCfgChanged as LOCALE, after the key change that was
        // made first.
        assertEquals(Arrays.asList("B1 65535 MUTE tag", "LOCALE"), heard);
        listener.stop();
    }

    @Test
    public void unreadValuesGetTheirDefaultAndEachProfileItsOwnEntry() {
        // Nothing has been stored for B1, so the reads give their defaults: 255 for the download
        // percent and true for ENABLE_OPTICAL_HR.
        assertEquals(255, cfg.getUpgradeDownloadPercent("B1"));
        assertEquals(true, cfg.getValue("B1", 3, BBoltCfg.ENABLE_OPTICAL_HR));

        cfg.setValue("B1", 3, BBoltCfg.ENABLE_OPTICAL_HR, false, null);

        // The write lands only on the entry for B1 with profile 3. Profile 4 of the same bolt and
        // profile 3 of B2 still read the default true.
        assertEquals(false, cfg.getValue("B1", 3, BBoltCfg.ENABLE_OPTICAL_HR));
        assertEquals(true, cfg.getValue("B1", 4, BBoltCfg.ENABLE_OPTICAL_HR));
        assertEquals(true, cfg.getValue("B2", 3, BBoltCfg.ENABLE_OPTICAL_HR));
    }

    @Test
    public void aValueOfTheWrongTypeIsRefusedAndAnUnsupportedLocaleIgnored() {
        // The Integer 1 given for a boolean key is refused with null and nothing is stored, so the
        // read still gives the default false.
        assertNull(cfg.setValue("B1", 65535, BBoltCfg.MUTE, 1, null));
        assertEquals(false, cfg.getValue("B1", 65535, BBoltCfg.MUTE));

        // Swedish is not a supported language, so the locale stays English.
        cfg.setLocale(new Locale("sv", "SE"));
        assertEquals(Locale.ENGLISH.getLanguage(), cfg.getLocale().getLanguage());
    }

    @Test
    public void theDisplayCfgFallsBackToTheDefaultOfTheBoltType() {
        // With no DISPLAY_CFG stored, the default configuration for CruxBoltType.BOLT is returned,
        // which has 6 pages.
        CruxDisplayCfg fallback = cfg.getCruxDisplayCfg("B1", 3, CruxBoltType.BOLT);
        assertEquals(6, fallback.getPageCount());

        CruxDisplayCfg mine = new CruxDisplayCfg();
        mine.addDefaultPage(CruxDisplayPageType.MAP, CruxBoltType.BOLT);
        // A display configuration is stored as the bytes from CruxDisplayCfg.encode, and
        // getCruxDisplayCfg decodes them again on read.
        assertTrue(cfg.setValue("B1", 3, BBoltCfg.DISPLAY_CFG, mine.encode(), null));

        assertEquals(1, cfg.getCruxDisplayCfg("B1", 3, CruxBoltType.BOLT).getPageCount());
        // Profile 4 has no entry of its own, so it still falls back to the 6-page default.
        assertEquals(6, cfg.getCruxDisplayCfg("B1", 4, CruxBoltType.BOLT).getPageCount());
    }
}
