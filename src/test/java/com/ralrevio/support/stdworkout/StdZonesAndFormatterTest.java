package com.ralrevio.support.stdworkout;

import static org.junit.Assert.assertEquals;

import com.ralrevio.common.avg.ZoneTracker;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdCfgManager.StdCfgType;
import com.ralrevio.support.resources.StdZonePower;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Heart-rate zones from the user's settings, time in zone, and the value formatting, as the app
 * registers StdCfgManager and StdFormatter. One test, because StdApp can be started once per
 * process.
 */
@RunWith(RobolectricTestRunner.class)
public class StdZonesAndFormatterTest {

    @Test
    public void zonesFromSettingsAndFormatting() {
        StdCfgManager cfg = StdCfgManager.get();
        cfg.setUserValue(StdCfgType.HR_ZONE_1_CEIL, 120, null);
        cfg.setUserValue(StdCfgType.HR_ZONE_2_CEIL, 110, null); // out of order: raised to 130
        cfg.setUserValue(StdCfgType.HR_ZONE_3_CEIL, 150, null);
        cfg.setUserValue(StdCfgType.HR_ZONE_4_CEIL, 170, null);
        ZoneTracker.ZoneDef[] zones = cfg.getUserHrZoneDefs();
        assertEquals(5, zones.length);
        assertEquals(130, zones[1].getCeil(), 0);
        assertEquals(130, zones[2].getFloor(), 0);
        assertEquals(0, StdZonePower.fromZoneDefs(zones).length); // no power labels for five zones

        StdZoneHelper helper = new StdZoneHelper(zones);
        helper.addValue(0, 0, 100);          // reference only
        helper.addValue(0, 1000, 110);       // 1 s in zone 1
        helper.addValue(0, 2000, 120);       // a ceiling belongs to the next zone
        helper.addValue(0, 40000, 125);      // a gap of 30 s or more is not counted
        helper.addValue(0, 41000, 125);
        helper.pause();
        helper.addValue(0, 60000, 200);      // reference only after a pause
        helper.addValue(0, 61000, 200);
        assertEquals(1000, helper.getZoneTimeMs(0));
        assertEquals(2000, helper.getZoneTimeMs(1));
        assertEquals(1000, helper.getZoneTimeMs(4));

        StdFormatter fmt = StdFormatter.get();
        assertEquals("00:01", fmt.fmtDuration(1499));
        assertEquals("00:02", fmt.fmtDuration(1500));
        assertEquals("1:01:01", fmt.fmtDuration(3661000));
        assertEquals("36.0", fmt.fmtSpeed(10, 13));          // kph
        assertEquals("06:40", fmt.fmtSpeed(2.5, 31));        // min/km
        assertEquals("--", fmt.fmtSpeed(0, 31));
        assertEquals("1.5", fmt.fmtDistance(1500, 11));      // km
        assertEquals("48/52", fmt.fmtBalance(48.4));
        assertEquals("1", fmt.fmtZone(0));
        assertEquals("3", fmt.format(CruxDataType.WORKOUT_TYPE, 3, null, "[v]"));
        assertEquals("0.9 mi", fmt.format(CruxDataType.ROUTE_DISTANCE_REMAINING, 1500, null, "[v] [u]")); // not "0.9 ft"
    }
}
