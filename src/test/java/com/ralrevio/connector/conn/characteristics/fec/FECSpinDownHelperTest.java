/*
 * Drives FECSpinDownHelper on the main looper's clock and records what its listener hears. In the
 * first test nothing is fed in after the start, and advancing 62 s must give exactly one
 * WAIT_TARGET_SPEED_TIMEOUT. In the second test, a target-speed page and a faster trainer page
 * come first, then the result page. The result page is sent again after a restart, and each time
 * it must bring exactly one completion and no failure.
 */
package com.ralrevio.connector.conn.characteristics.fec;

import static com.ralrevio.connector.ConnectorFixtures.bytes;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.ConnectorFixtures;
import com.ralrevio.connector.capabilities.SpinDown;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.fec.FECPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A spindown asked of an FE-C trainer that never gives the speed to reach fails after a minute; its result is told
 * once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FECSpinDownHelperTest {

    @Test
    public void noTargetSpeedInAMinuteFails() {
        FECSpinDownHelper helper = new FECSpinDownHelper(new ConnectorFixtures.AntTrainerObserver());
        final List<SpinDown.ErrorCode> failures = new ArrayList<>();
        // Only failures are recorded; the other callbacks do nothing.
        helper.addListener(new SpinDown.Listener() {
            @Override
            public void onSpindownFailed(@NonNull SpinDown.ErrorCode errorCode) {
                failures.add(errorCode);
            }

            @Override
            public void onSpindownStarted() {
            }

            @Override
            public void onSpindownComplete(@NonNull SpinDown.SpinDownResult spinDownResult) {
            }

            @Override
            public void onSpindownStateChanged() {
            }
        });

        helper.sendStartSpinDown();
        // 62 s takes the clock past the one-minute wait. The assertion also proves the timeout is
        // reported only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        assertEquals(List.of(SpinDown.ErrorCode.WAIT_TARGET_SPEED_TIMEOUT), failures);
    }

    @Test
    public void theResultIsToldOnce() {
        FECSpinDownHelper helper = new FECSpinDownHelper(new ConnectorFixtures.AntTrainerObserver());
        final List<String> heard = new ArrayList<>();
        helper.addListener(new SpinDown.Listener() {
            @Override
            public void onSpindownFailed(@NonNull SpinDown.ErrorCode errorCode) {
                heard.add("failed " + errorCode);
            }

            @Override
            public void onSpindownStarted() {
            }

            @Override
            public void onSpindownComplete(@NonNull SpinDown.SpinDownResult spinDownResult) {
                heard.add("complete");
            }

            @Override
            public void onSpindownStateChanged() {
            }
        });

        helper.sendStartSpinDown();
        // Page 2, spin-down in progress, target speed 8 m/s (mm/s); page 16, a trainer at 9 m/s.
        helper.processPacket(page(0x02, 0x80, 0, 0xFF, 8000 & 0xFF, 8000 >> 8, 0xFF, 0xFF));
        helper.processPacket(page(0x10, 0x19, 0, 0, 9000 & 0xFF, 9000 >> 8, 0xFF, 0x30));
        // Lets posted work run for 2 s after the trainer passes the target speed; no timeout
        // failure may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Page 1, the result: spin-down, 23.5 C, 12.5 s (ms).
        Packet result = page(0x01, 0x80, 0xFF, 97, 0xFF, 0xFF, 12500 & 0xFF, 12500 >> 8);
        // 12500 ms is split the same way, as 0xD4 then 0x30.
        helper.processPacket(result);
        // A result that comes before the speed to reach ends the spindown too.
        helper.sendStartSpinDown();
        helper.processPacket(result);
        // Two completions and no "failed" entry: one for the first run, and one for the restarted
        // run whose result came before any speed page.
        assertEquals(List.of("complete", "complete"), heard);
    }

    private static Packet page(int... values) {
        // Builds each page by decoding the raw bytes with FECPacket.create.
        return FECPacket.create(new Decoder(bytes(values)));
    }
}
