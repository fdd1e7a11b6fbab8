/*
 * Checks the lookups of CruxDefnType and CruxDataType: from a numeric code to the enum, from a
 * definition type to its standard CruxDefn, and from a data type to its generic, rate and
 * accumulated relatives. A sweep over every value of both enums runs with Logger's throw-on-assert
 * switched on, so that any Logger assertion raised by the lookups fails the test. The switch is
 * put back afterwards.
 */
package com.ralrevio.crux.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.utility.CruxDefnTypeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CruxDefnTypeTest {

    @Test
    public void codesLeadToTheirTypesAndDefinitions() {
        assertEquals(CruxDefnType.SPEED, CruxDefnType.fromCode(0xC9));
        assertEquals(CruxDataType.ASCENT, CruxDataType.fromCode(29));
        // An unknown code gives null from fromCode, while the stream decoder in
        // anUnknownCodeInAStreamIsAnError throws for bytes 0xFF 0xFF.
        assertNull(CruxDefnType.fromCode(0xFFFF));
        assertNull(CruxDataType.fromCode(0xFFFF));

        // CADENCE_AVG's standard definition pairs the REVS data type with ACCUM_OVER_TIME
        // averaging.
        CruxDefn cadenceAvg = CruxDefnType.CADENCE_AVG.getStdDefn();
        assertEquals(CruxDataType.REVS, cadenceAvg.getCruxDataType());
        assertEquals(CruxAvgType.ACCUM_OVER_TIME, cadenceAvg.getCruxAvgType());
        assertEquals(CruxDataType.POWER_03S, CruxDefnType.POWER_03S_MAX.getStdDefn().getCruxDataType());
    }

    @Test
    public void dataTypesKnowTheirGenericRateAndAccumulator() {
        assertEquals(CruxDataType.SPEED, CruxDataType.SPEED_GPS.getGenericType());
        assertTrue(CruxDataType.SPEED.isGeneric());
        assertFalse(CruxDataType.SPEED_GPS.isGeneric());
        assertEquals(CruxDataType.DISTANCE_BIKE, CruxDataType.SPEED_BIKE.getAccumType());
        assertEquals(CruxDataType.CADENCE_BIKE, CruxDataType.CRANK_REVS.getRateType());
        // getMaPeriodMs gives 300000 ms for POWER_05M, that is 5 × 60 × 1000.
        assertEquals(300_000, CruxDataType.POWER_05M.getMaPeriodMs());
        assertTrue(CruxDataType.DISTANCE.supportsAvgType(CruxAvgType.ACCUM_OVER_TIME));
        assertFalse(CruxDataType.DISTANCE.supportsAvgType(CruxAvgType.MAX));
    }

    @Test(expected = Decoder.EnumDecodingError.class)
    public void anUnknownCodeInAStreamIsAnError() throws Exception {
        // The two 0xFF bytes are read as a code no CruxDataType has, so decode throws
        // Decoder.EnumDecodingError, which the annotation expects.
        CruxDataType.decode(new Decoder(new byte[]{(byte) 0xFF, (byte) 0xFF}));
    }

    @Test
    public void everyTypeHasItsOwnDefinitionAndDisplayNames() {
        Application app = RuntimeEnvironment.getApplication();
        boolean throwOnAssert = Logger.isThrowOnAssert();
        // The previous setting is saved first, so the finally block restores it even when an
        // assertion inside fails.
        Logger.setThrowOnAssert(true);
        try {
            for (CruxDefnType type : CruxDefnType.VALUES) {
                // The result is unused; the call is made only so that any Logger assertion it
                // raises fails the test.
                type.getStdDefn();
                // Each type must map to non-empty long and short name strings, with the short name
                // tried with all three flags true and all three false.
                assertFalse(type.name(), app.getString(CruxDefnTypeUtils.getLongNameId(type)).isEmpty());
                assertFalse(type.name(), app.getString(CruxDefnTypeUtils.getShortNameId(type, true, true, true)).isEmpty());
                assertFalse(type.name(), app.getString(CruxDefnTypeUtils.getShortNameId(type, false, false, false)).isEmpty());
            }
            for (CruxDataType type : CruxDataType.VALUES) {
                // The results are ignored; each data type is asked about instant support and every
                // CruxAvgType only so that any Logger assertion fails the test.
                type.supportsInstant();
                for (CruxAvgType avgType : CruxAvgType.VALUES) {
                    type.supportsAvgType(avgType);
                }
            }
        } finally {
            Logger.setThrowOnAssert(throwOnAssert);
        }
        // Flipping the first flag of getShortNameId alone changes the string resource chosen for
        // SPEED.
        assertNotEquals(CruxDefnTypeUtils.getShortNameId(CruxDefnType.SPEED, true, true, true),
                CruxDefnTypeUtils.getShortNameId(CruxDefnType.SPEED, false, true, true));
    }
}
