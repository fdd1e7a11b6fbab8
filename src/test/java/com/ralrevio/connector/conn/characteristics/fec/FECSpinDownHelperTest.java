/*
 * Starts a spindown on an FE-C helper whose trainer accepts every page but never reports a speed.
 * It then moves the main looper's clock and checks what the listener heard. The failure comes from
 * a delayed task on the main looper, so nothing is reported until Robolectric's clock passes the
 * timeout.
 */
package com.ralrevio.connector.conn.characteristics.fec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.ralrevio.connector.ConnectorFixtures;
import com.ralrevio.connector.capabilities.SpinDown;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A spindown asked of an FE-C trainer that never gives the speed to reach fails after a minute. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FECSpinDownHelperTest {

    @Test
    public void noTargetSpeedInAMinuteFails() {
        FECSpinDownHelper helper = new FECSpinDownHelper(new ConnectorFixtures.AntTrainerObserver());
        // Error codes in arrival order, so the test can tell one failure from several.
        final List<SpinDown.ErrorCode> failures = new ArrayList<>();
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
        // 62 seconds clears the one-minute limit, and every task due by then runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        // Comparing the whole list also proves the failure was reported exactly once.
        assertEquals(List.of(SpinDown.ErrorCode.WAIT_TARGET_SPEED_TIMEOUT), failures);
    }
}
