/*
 * Records the acknowledged ANT pages that the FE-C helper sends to a trainer observer, and
 * compares them byte by byte, reading them by send index. The helper remembers the last wind
 * coefficient, wind speed and grade it was given. Each page it builds carries the new value
 * together with those remembered ones, so the order of the set calls decides the bytes.
 */
package com.ralrevio.connector.conn.characteristics.fec;

import static com.ralrevio.connector.ConnectorFixtures.bytes;
import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import com.ralrevio.connector.ConnectorFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The FE-C wind resistance page (50) carries the wind coefficient and the wind speed together: setting one sends
 * the other as last set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FECKickrHelperTest {

    @Test
    public void eachWindSettingKeepsTheOther() {
        ConnectorFixtures.AntTrainerObserver trainer = new ConnectorFixtures.AntTrainerObserver();
        FECKickrHelper helper = new FECKickrHelper(trainer);

        // This first call is sent.get(0); the wind speed in it is the default, which is not
        // checked.
        helper.sendSetSimModeWindResistance(0.5f);
        // 2.5 m/s × 3.6 = 9 km/h, which with the offset of 127 is the byte 136.
        helper.sendSetSimModeWindSpeed(2.5f); // m/s, 9 km/h
        // wind resistance coefficient (0.01 kg/m), wind speed (km/h, +127), drafting factor not set
        assertArrayEquals(bytes(0x32, 0xFF, 0xFF, 0xFF, 0xFF, 50, 127 + 9, 0xFF), trainer.sent.get(1));

        helper.sendSetSimModeWindResistance(0.4f);
        // 0.4 in units of 0.01 is 40, and the remembered 9 km/h is sent again.
        assertArrayEquals(bytes(0x32, 0xFF, 0xFF, 0xFF, 0xFF, 40, 127 + 9, 0xFF), trainer.sent.get(2));
    }

    @Test
    public void simModeKeepsTheGradeAndSendsTheRiderWeight() {
        ConnectorFixtures.AntTrainerObserver trainer = new ConnectorFixtures.AntTrainerObserver();
        FECKickrHelper helper = new FECKickrHelper(trainer);

        // The grade alone is sent.get(0); the sim call then adds two pages.
        helper.sendSetSimModeGrade(2f);
        // As StdKickrProcessor calls it: rider weight (kg), rolling resistance, wind resistance
        helper.sendSetSimMode(80f, 0.004f, 0.5f);
        // track resistance: grade 2% (0.01 %, +200 %), rolling resistance 0.004 (0.00005)
        assertArrayEquals(bytes(0x33, 0xFF, 0xFF, 0xFF, 0xFF, 0xE8, 0x4E, 80), trainer.sent.get(1));
        // user configuration: rider weight 80 kg (0.01 kg), bike weight and wheel not set
        assertArrayEquals(bytes(0x37, 0x40, 0x1F, 0xFF, 0xFF, 0xFF, 0x00, 0x00), trainer.sent.get(2));
    }
}
