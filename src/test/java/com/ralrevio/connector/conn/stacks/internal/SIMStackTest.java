/*
 * Runs the simulated stack and the stub stack against a recording Stack.Observer. Each test builds
 * a stack, drives discovery through refreshDiscoveryState via the refresh helper, and then runs
 * Robolectric's main looper so that posted callbacks arrive before the asserts. The heart-rate
 * test then connects to SIMDeviceHrm.CP and moves the looper clock forward five seconds so that
 * simulated samples reach the Heartrate capability. Discovery has to be followed by idling the
 * looper, or nothing has been delivered yet.
 */
package com.ralrevio.connector.conn.stacks.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.sim.SIMDeviceHrm;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SIMStackTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only onDeviceDiscovered fills this list. JUnit makes a new test instance for each test, so
     * the list starts empty every time, which the stop-discovery test relies on.
     */
    private final List<ConnectionParams> discovered = new ArrayList<>();

    /**
     * Every callback here does nothing except onDeviceDiscovered. The discovery methods report no
     * discovery and return an empty DiscoveryResult, so all behaviour under test comes from the
     * stack itself.
     */
    private final Stack.Observer observer = new Stack.Observer() {
        @Override
        public void onFirmwareUpdateRequired(@NonNull Stack stack, @NonNull SensorConnection sensorConnection,
                                             @NonNull String currentVersion, @NonNull String requiredVersion) {
        }

        @Override
        public boolean isDiscovering(@NonNull NetworkType networkType) {
            return false;
        }

        @NonNull
        @Override
        public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener, @NonNull NetworkType... networkTypes) {
            return new DiscoveryResult();
        }

        @Override
        public void stopDiscovery(@NonNull DiscoveryListener discoveryListener) {
        }

        @Override
        public void onHardwareStateChanged(@NonNull Stack stack, @NonNull HardwareConnectorState hardwareState) {
        }

        @Override
        public void onDeviceDiscovered(@NonNull ConnectionParams connectionParams) {
            discovered.add(connectionParams);
        }

        @Override
        public void onDiscoveredDeviceLost(@NonNull ConnectionParams connectionParams) {
        }

        @Override
        public void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams connectionParams, int newRssi) {
        }
    };

    /**
     * refreshDiscoveryState writes one result code for each network type it answers for into the
     * supplied map. Types it does not handle are left out, so get returns null for them, and an
     * empty desired set leaves the map empty.
     */
    private static Map<NetworkType, DiscoveryResultCode> refresh(Stack stack, Set<NetworkType> desired) {
        Map<NetworkType, DiscoveryResultCode> achieved = new EnumMap<>(NetworkType.class);
        stack.refreshDiscoveryState(desired, achieved);
        return achieved;
    }

    @Test
    public void simulatedHeartrateIsDiscoveredConnectedAndReachesItsCapability() {
        SIMStack stack = new SIMStack(app, observer);
        // The simulated stack is ready right after construction, so discovery can start without
        // waiting for a state change.
        assertEquals(HardwareConnectorState.HARDWARE_READY, stack.getHardwareState());

        assertEquals(DiscoveryResultCode.SUCCESS, refresh(stack, EnumSet.of(NetworkType.SIM)).get(NetworkType.SIM));
        // Discovery results are posted to the main looper, and idle runs the queued tasks so that
        // onDeviceDiscovered fires before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(discovered.contains(SIMDeviceHrm.CP));
        Set<ConnectionParams> params = new HashSet<>();
        stack.getDiscoveredConnectionParams(params);
        // The stack's own set of discovered params must equal exactly what the observer was told,
        // with no extras on either side.
        assertEquals(new HashSet<>(discovered), params);

        SensorConnection connection = stack.requestSensorConnection(SIMDeviceHrm.CP, null);
        // idleFor advances the paused looper clock by five seconds and runs every task that falls
        // due in that time, giving the simulated device time to connect and send samples.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        Heartrate heartrate = (Heartrate) connection.getCurrentCapability(CapabilityType.Heartrate);
        assertNotNull(heartrate);
        Heartrate.Data data = heartrate.getHeartrateData();
        assertNotNull(data);
        // The simulator's sine runs between 100 and 200 bpm.
        assertTrue(data.getHeartrateBpm() >= 100 && data.getHeartrateBpm() <= 200);
        stack.shutdown();
    }

    @Test
    public void discoveryAnswersOnceAndStopsWhenNotDesired() {
        SIMStack stack = new SIMStack(app, observer);
        refresh(stack, EnumSet.of(NetworkType.SIM));
        // A second request while discovery is running is answered with
        // DISCOVERY_ALREADY_IN_PROGRESS instead of restarting it.
        assertEquals(DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS, refresh(stack, EnumSet.of(NetworkType.SIM)).get(NetworkType.SIM));
        // An empty desired set stops SIM discovery, and the achieved map stays empty because no
        // type was asked for.
        assertTrue(refresh(stack, Collections.<NetworkType>emptySet()).isEmpty());
        assertFalse(stack.isDiscovering());
        // The looper is idled only after the stop, so any found-callbacks posted by the first
        // refresh get their chance to run here.
        shadowOf(Looper.getMainLooper()).idle();
        // Found-callbacks still queued when discovery stopped are not delivered.
        assertTrue(discovered.isEmpty());
    }

    @Test
    public void stubStackNeverDiscovers() {
        // A stub stack bound to BTLE answers HARDWARE_NOT_SUPPORTED for its own type, leaves other
        // types out of the map, and reports itself as not enabled.
        StubStack stack = new StubStack(app, NetworkType.BTLE, observer);
        assertEquals(DiscoveryResultCode.HARDWARE_NOT_SUPPORTED, refresh(stack, EnumSet.of(NetworkType.BTLE)).get(NetworkType.BTLE));
        assertTrue(refresh(stack, EnumSet.of(NetworkType.SIM)).isEmpty());
        assertFalse(stack.isEnabled());
    }
}
