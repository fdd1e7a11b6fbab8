/*
 * Turns FIT seconds into epoch milliseconds as seconds times 1000 plus OFFSET, so 1 gives
 * 631065601000.
 */
package com.ralrevio.crux.fit;

public class CruxFitUtils {

    public static final long OFFSET = 631065600000L;

    public static long toTimeMs(long time) {
        return time * 1000 + OFFSET;
    }
}
