/*
 * Checks that StdCrankLengthProcessor keeps a crank length stored in StdCfgManager for sensor 7
 * while the sensor's support is unknown, and sends it once support is reported. A proxy
 * CrankLength capability answers isSetCrankLengthSupported from a mutable holder, captures the
 * listener the processor registers, and records the length passed to sendSetCrankLength. The test
 * stores 0.175 m, builds the processor, flips support to true and then calls the captured listener
 * by hand.
 */
package com.ralrevio.support.stdprocessors;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.connector.capabilities.CrankLength;
import com.ralrevio.support.database.StdCfgManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

/**
 * The crank length the user configured survives a sensor whose 'set crank length' support is not
 * yet known, and is sent once support is reported. One test, because StdApp can be started once
 * per process.
 */
@RunWith(RobolectricTestRunner.class)
public class StdCrankLengthProcessorTest {

    private static final int SENSOR_ID = 7;

    @Test
    public void configuredLengthIsKeptAndSentWhenSupportIsReported() {
        StdCfgManager cfg = StdCfgManager.get();
        cfg.setSensorCrankLength(null, SENSOR_ID, Distance.fromMeters(0.175f));

        // The holders start null: support unknown, no listener yet, nothing sent. The lambda
        // writes into them so the test can read and change them afterwards.
        final Boolean[] supported = {null};
        final CrankLength.Listener[] listener = {null};
        final Distance[] sent = {null};
        CrankLength cap = (CrankLength) Proxy.newProxyInstance(
                CrankLength.class.getClassLoader(), new Class<?>[] {CrankLength.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isSetCrankLengthSupported":
                            // Returns the holder's Boolean as it stands, so until support is known
                            // the processor sees null.
                            return supported[0];
                        case "addListener":
                            listener[0] = (CrankLength.Listener) args[0];
                            return null;
                        case "sendSetCrankLength":
                            sent[0] = (Distance) args[0];
                            return true;
                        default:
                            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });

        new StdCrankLengthProcessor(parent(), cap);
        // Building the processor while support is unknown must leave the stored 175 mm untouched.
        assertEquals(175.0, cfg.getSensorCrankLength(null, SENSOR_ID).asMm(), 0.01);

        supported[0] = true;
        // This relies on the constructor having called addListener; otherwise listener[0] is still
        // null and this line throws.
        listener[0].onSetCrankLengthSupported(true);
        assertEquals(175.0, sent[0].asMm(), 0.01);
        // Sending the length must not overwrite the stored value either.
        assertEquals(175.0, cfg.getSensorCrankLength(null, SENSOR_ID).asMm(), 0.01);
    }

    private static StdProcessor.Parent parent() {
        return new StdProcessor.Parent() {
            @NonNull
            @Override
            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }

            @Override
            public int getSensorId() {
                return SENSOR_ID;
            }
        };
    }
}
