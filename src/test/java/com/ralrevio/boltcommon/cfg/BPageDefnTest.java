/*
 * Checks that a BPageDefn encodes and decodes to an equal value. It also checks that a record with
 * an unknown page type decodes to null, while its bytes are still read so that the next record in
 * the same Decoder decodes normally.
 */
package com.ralrevio.boltcommon.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.ralrevio.boltcommon.cfg.BPageDefn.BPageType;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BPageDefnTest {

    @Test
    public void aPageDefnDecodesToWhatWasEncoded() {
        BPageDefn defn = new BPageDefn(BPageType.PLAN_LIVE, 7);
        assertEquals(defn, BPageDefn.decode(new Decoder(defn.encode())));
    }

    @Test
    public void anUnknownPageTypeDecodesToNullButIsConsumed() {
        // A record is built by hand with format 0 and page type 999, which is not a BPageType,
        // followed by the encoding of a valid MAP page.
        Encoder encoder = new Encoder();
        encoder.format(0);
        encoder.uint16(999);
        encoder.uint16(1);
        encoder.bytes(new BPageDefn(BPageType.MAP, 2).encode());
        Decoder decoder = new Decoder(encoder.toByteArray());

        // The second decode can find the MAP page only if the first decode read past every byte of
        // the unknown record, even though it returned null.
        assertNull(BPageDefn.decode(decoder));
        assertEquals(new BPageDefn(BPageType.MAP, 2), BPageDefn.decode(decoder));
    }
}
