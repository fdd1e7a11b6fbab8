/*
 * Checks the broadcast listeners. A GlobalIntentListener receives only the actions its
 * populateFilter adds, and only between start and stop. IntentListener creates and extracts
 * boolean, integer and string extras. BluetoothIntentListener and PackageInstallIntentListener
 * turn system broadcasts into typed callbacks. Every send idles the main looper so that delivery
 * finishes before the asserts.
 */
package com.ralrevio.common.intents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IntentListenerTest {

    private static final String ACTION = "com.ralrevio.common.intents.TEST";

    private final Application app = RuntimeEnvironment.getApplication();

    private final List<String> received = new ArrayList<>();

    private void send(Intent intent) {
        GlobalIntentListener.sendGlobalBroadcast(app, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBroadcastReachesOnReceiveOnlyWhileStarted() {
        GlobalIntentListener listener = new GlobalIntentListener() {
            @Override
            protected void onReceive(@NonNull String action, @NonNull Intent intent) {
                // extractIntegers gives the integers in the order createIntegerIntent got them, so
                // index 1 of (7, 42) is 42.
                received.add(action + " " + extractIntegers(intent)[1]);
            }

            @Override
            protected void populateFilter(@NonNull IntentFilter filter) {
                filter.addAction(ACTION);
            }
        };

        listener.start(app);
        assertTrue(listener.isStarted());
        send(IntentListener.createIntegerIntent(ACTION, 7, 42));
        // "OTHER" is not in the filter, so it never reaches onReceive.
        send(new Intent("com.ralrevio.common.intents.OTHER"));
        listener.stop();
        assertFalse(listener.isStarted());
        // This one is sent after stop, so it is not delivered. Only the first ACTION broadcast is
        // recorded.
        send(IntentListener.createIntegerIntent(ACTION, 1, 2));

        assertEquals(1, received.size());
        assertEquals(ACTION + " 42", received.get(0));
    }

    @Test
    public void extrasRoundTripAndMissingExtrasGiveEmptyArrays() {
        assertArrayEquals(new boolean[]{true, false},
                IntentListener.extractBooleans(IntentListener.createBooleanIntent(ACTION, true, false)));
        assertArrayEquals(new String[]{"a", "b"},
                IntentListener.extractStrings(IntentListener.createStringIntent(ACTION, "a", "b")));
        // An intent without the extra gives an empty array, not null.
        assertEquals(0, IntentListener.extractIntegers(new Intent(ACTION)).length);
    }

    @Test
    public void systemBroadcastsAreTranslatedToCallbacks() {
        BluetoothIntentListener bt = new BluetoothIntentListener() {
            @Override
            protected void onBtleStateChanged(int state, int prevState) {
                received.add("bt " + state + " " + prevState);
            }
        };
        PackageInstallIntentListener pkg = new PackageInstallIntentListener() {
            @Override
            protected void onPackageAdded(@NonNull String packageName) {
                received.add("pkg " + packageName);
            }
        };
        bt.start(app);
        pkg.start(app);

        // The EXTRA_STATE and EXTRA_PREVIOUS_STATE values become the state and prevState
        // arguments, in that order.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON));
        // The package name arrives without the "package:" scheme.
        send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.ant")));
        bt.stop();
        pkg.stop();

        // The Bluetooth broadcast was sent first, so its entry comes first.
        assertEquals("bt " + BluetoothAdapter.STATE_TURNING_OFF + " " + BluetoothAdapter.STATE_ON, received.get(0));
        assertEquals("pkg com.example.ant", received.get(1));
    }
}
