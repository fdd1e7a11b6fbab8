package com.ralrevio.support.stdsensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.conn.connections.params.ConnectionParamsSet;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceHrm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pairing a sensor to profiles and forgetting it, as the app registers the sensor managers (the
 * sensor is the simulated heart-rate monitor the debug pairing uses). One test, because StdApp can
 * be started once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class StdSensorProfileManagerTest {

    @Test
    public void pairsToProfilesAndForgets() {
        StdSensor hrm = StdSensorManager.get().registerCp(SIMDeviceHrm.CP);
        StdSensorProfileManager pm = StdSensorProfileManager.get();
        int standard = StdSensorProfileManager.DEFAULT_PROFILE;
        String cpSetId = hrm.getConnectionParamsSet().getId();

        assertFalse(pm.isPaired(hrm, standard));
        assertTrue(pm.pair(hrm, standard, null));
        assertFalse(pm.pair(hrm, standard, null));   // already paired
        assertTrue(pm.isPaired(hrm, standard));
        assertTrue(containsId(pm.getPairedCpSets(false), cpSetId));
        assertEquals(hrm.getSensorId(), pm.saveCpSet(hrm.getConnectionParamsSet()));  // the id is kept

        int race = pm.addProfile("Race");
        assertTrue(pm.pair(hrm, race, null));
        assertTrue(pm.unpair(hrm, standard, null));
        assertFalse(pm.unpair(hrm, standard, null)); // no longer paired there
        assertTrue(pm.isPaired(hrm, race));
        assertTrue(containsId(pm.getPairedCpSetsForProfile(race), cpSetId));
        assertFalse(containsId(pm.getPairedCpSets(true), cpSetId));  // "Race" is not selected
        assertTrue(pm.select(race, true));
        assertTrue(containsId(pm.getPairedCpSets(true), cpSetId));

        assertTrue(pm.delete(race));
        assertFalse(pm.isPaired(hrm, race));
        assertFalse(pm.pair(hrm, race, null));       // a deleted profile takes no sensor
        assertFalse(containsId(pm.getPairedCpSets(false), cpSetId));
        pm.addProfileWithId(race, "Race");           // the same profile id comes back
        assertFalse(pm.isPaired(hrm, race));         // without the deleted profile's pairings

        assertTrue(pm.pair(hrm, standard, null));
        assertTrue(pm.isPairedToAny(hrm));
        pm.unpair(hrm, null);                        // from all profiles, the standard one too
        assertFalse(pm.isPaired(hrm, standard));
    }

    private static boolean containsId(Iterable<ConnectionParamsSet> cpSets, String id) {
        for (ConnectionParamsSet cpSet : cpSets) {
            if (cpSet.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }
}
