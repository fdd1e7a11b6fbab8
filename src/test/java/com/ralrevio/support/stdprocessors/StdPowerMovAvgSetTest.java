/*
 * Sets the user's FTP to 200 W, feeds StdPowerMovAvgSet one instant power sample of 250 W, and
 * reads back the instant POWER_BIKE_PERCENT_FTP value.
 */
package com.ralrevio.support.stdprocessors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Bike power as a percentage of FTP follows the latest power sample. One test, because StdApp can
 * be started once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class StdPowerMovAvgSetTest {

    @Test
    public void percentFtpFollowsLatestPower() {
        StdCfgManager.get().setUserFtp(200);
        StdPowerMovAvgSet set = new StdPowerMovAvgSet();

        set.onCruxInstantData(1000, CruxDataType.POWER, 250);

        StdValue value = set.getValue(CruxDefn.instant(CruxDataType.POWER_BIKE_PERCENT_FTP));
        // The value must exist and be marked known, not merely hold a number.
        assertNotNull(value);
        assertTrue(value.isKnown());
        // 250 / 200 * 100 gives 125 percent.
        assertEquals(125.0, value.getValue(), 0.001);
    }
}
