/*
 * Checks the byte encoding of BRouteInfo, which holds a route type, an optional StdRouteId and an
 * update time. Encoding and then decoding gives an equal value. The time is not kept when there is
 * no route id, and input that cannot be decoded gives null instead of an exception.
 */
package com.ralrevio.boltcommon.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.support.routes.StdRouteId;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.StdRouteType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BRouteInfoTest {

    @Test
    public void aRouteInfoDecodesToWhatWasEncoded() {
        BRouteInfo info = new BRouteInfo(StdRouteType.ROUTE_ID_REVERSED,
                new StdRouteId(StdRouteProviderType.KOMOOT, "12345"), 1_700_000_000_000L);
        // The reversed route type shows up after decoding as isReversed() being true.
        BRouteInfo decoded = BRouteInfo.decode(new Decoder(info.encode()));
        assertEquals(info, decoded);
        assertEquals(true, decoded.isReversed());
    }

    @Test
    public void withoutARouteIdTheTimeIsLeftOut() {
        // There is no route id, so the time 5000 is not encoded and the decoded value reads 0.
        BRouteInfo info = new BRouteInfo(StdRouteType.LAST_WORKOUT, null, 5000);
        BRouteInfo decoded = BRouteInfo.decode(new Decoder(info.encode()));
        assertEquals(StdRouteType.LAST_WORKOUT, decoded.getStdRouteType());
        assertNull(decoded.getStdRouteId());
        assertEquals(0, decoded.getUpdateTimeMs());
    }

    @Test
    public void anUnknownTypeOrTruncatedBytesDecodeToNull() {
        // These two bytes do not form a valid record, and decode gives null.
        assertNull(BRouteInfo.decode(new Decoder(new byte[]{0, 99})));
        byte[] whole = new BRouteInfo(StdRouteType.ROUTE_ID,
                new StdRouteId(StdRouteProviderType.STRAVA, "9"), 1_000L).encode();
        // With the last two bytes of a valid record cut off, decode gives null instead of a partly
        // filled value.
        BRouteInfo cut = BRouteInfo.decode(new Decoder(Arrays.copyOf(whole, whole.length - 2)));
        assertNull(cut);
    }
}
