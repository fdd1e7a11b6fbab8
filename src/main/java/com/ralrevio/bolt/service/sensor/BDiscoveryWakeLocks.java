/*
 * Defines three named discovery wake lock constants. BOLT and TESTMODE report no maximum age
 * (null), while COMPANION reports a maximum age of one minute, which TimeUnit converts to 60000
 * ms. Each constant's toString returns its constant name, which keeps log output readable wherever
 * these locks are printed.
 */
package com.ralrevio.bolt.service.sensor;

import android.support.annotation.Nullable;

import com.ralrevio.support.stdsensors.StdDiscoveryWakeLock;

import java.util.concurrent.TimeUnit;

public class BDiscoveryWakeLocks {

    public static final StdDiscoveryWakeLock BOLT = new StdDiscoveryWakeLock() {
        @Nullable
        @Override
        public Long getMaxAgeMs() {
            return null;
        }

        @Override
        public String toString() {
            return "BOLT";
        }
    };

    public static final StdDiscoveryWakeLock COMPANION = new StdDiscoveryWakeLock() {
        @Override
        public Long getMaxAgeMs() {
            return TimeUnit.MINUTES.toMillis(1);
        }

        @Override
        public String toString() {
            return "COMPANION";
        }
    };

    public static final StdDiscoveryWakeLock TESTMODE = new StdDiscoveryWakeLock() {
        @Nullable
        @Override
        public Long getMaxAgeMs() {
            return null;
        }

        @Override
        public String toString() {
            return "TESTMODE";
        }
    };

}
