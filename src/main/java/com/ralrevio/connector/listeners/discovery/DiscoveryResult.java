package com.ralrevio.connector.listeners.discovery;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;

import java.util.HashMap;
import java.util.Map;

/**
 *         The discovery result code for each network type
 */
public class DiscoveryResult {

    /**
     * The result of a discovery request
     */
    public enum DiscoveryResultCode {
        /**
         * Command succesful.
         */
        SUCCESS             (0),
        /**
         * Discovering for the requested hardware (BTLE, ANT+, etc) is not supported
         */
        HARDWARE_NOT_SUPPORTED(1),
        /**
         * Discovery for the requested hardware (BTLE, ANT+, etc) is already in progress
         */
        DISCOVERY_ALREADY_IN_PROGRESS(2),
        /**
         * Discovery for the requested hardware (BTLE, ANT+, etc) is currently disabled (requires
         * mobile user to enable bluetooth for example)
         */
        HARDWARE_NOT_ENABLED(3),
        /**
         * Discovery failed possibly due to the undefined reasons
         */
        FAILED              (4),
        /**
         * The app lacks a permission required for discovery
         */
        INSUFFICIENT_PERMISSIONS(5),
        LOCATION_SERVICES_DISABLED(6);

        /**
         * Cached once because values() returns a new array on every call; fromCode scans this
         * array.
         */
        @NonNull
        public static final DiscoveryResultCode[] VALUES = DiscoveryResultCode.values();

        private final byte code;

        private DiscoveryResultCode(int code) {
            // Narrowed to a byte; every constant here fits, 0 to 6, so fromCode matches the int it
            // was built from.
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Returns true if the state indicates that discovery is active
         */
        public boolean success() {
            // Discovery counts as active both when it just started and when it was already
            // running, so a repeated request still reports success.
            switch (this) {
                case SUCCESS:
                case DISCOVERY_ALREADY_IN_PROGRESS:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Get the ENUM for an integer code.
         *
         * @return the state or null if invalid code
         */
        @Nullable
        public static DiscoveryResultCode fromCode(int code) {
            // Linear scan; an unknown code such as 7 or -1 yields null rather than an exception.
            for (DiscoveryResultCode value : VALUES) {
                if (value.code == code)
                    return value;
            }
            return null;
        }
    }

    @NonNull
    private final Map<NetworkType, DiscoveryResultCode> results = new HashMap<>();

    public DiscoveryResult() {
    }

    public DiscoveryResult(@NonNull DiscoveryResultCode btleDiscoveryResultCode,
                           @NonNull DiscoveryResultCode antDiscoveryResultCode) {
        results.put(NetworkType.BTLE, btleDiscoveryResultCode);
        results.put(NetworkType.ANT, antDiscoveryResultCode);
    }

    /**
     * Entries are copied in, so later changes to the caller's map do not show here.
     */
    public DiscoveryResult(@NonNull Map<NetworkType, DiscoveryResultCode> map) {
        results.putAll(map);
    }

    @NonNull
    public DiscoveryResultCode getResult(@NonNull NetworkType type) {
        // A network with no recorded result reads as HARDWARE_NOT_SUPPORTED, never null. After the
        // no-argument constructor, that holds for every network.
        DiscoveryResultCode result = results.get(type);
        if (result != null)
            return result;

        return DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
    }

    @Override
    public String toString() {
        return "DiscoveryResult [" + results + "]";
    }


}
