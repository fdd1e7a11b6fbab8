package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.UUID;

/**
 * Interface contract for a device that supports connection confirmation.
 * 
 * Primarily used for sensors that have multiple users.
 */
public interface ConfirmConnection extends Capability {

    public enum Role {
        /**
         * Codes are stored as single bytes. ADMIN is 1 and MASTER is 0, so declaration order does
         * not match code order.
         */
        ADMIN(1), MASTER(0);

        private final byte code;

        Role(int code) {
            // The narrowing cast keeps only the low 8 bits; 0 and 1 pass through unchanged.
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
    }

    public enum State {
        ACCEPTED, 
        FAILED, 
        READY, 
        REJECTED, 
        WAITING_SETUP, 
        WAITING_USER_CONFIRMATION;

        /**
         * Only the two waiting states count as busy. READY, ACCEPTED, REJECTED and FAILED do not.
         */
        public boolean isBusy() {
            return (this == WAITING_SETUP) || (this == WAITING_USER_CONFIRMATION);
        }
    }

    /**
     * Reasons for a failed confirmation, kept apart from State.
     */
    public enum Error {
        CONNECTION_ID_MISMATCH, 
        DEVICE_ERROR, 
        TIMEOUT
    }

    public interface Listener {
        public void onUserAccept();
        
        public void onConfirmationProcedureStateChange(State state, Error error);
    }

    /**
     * State is never null. Role, names, UUID and last error below may all be null.
     */
    @NonNull
    public State getState();
    
    @Nullable
    public Role getRole();
    
    @Nullable
    public String getAppName();
    
    @Nullable
    public UUID getAppUuid();
    
    @Nullable
    public String getDeviceName();
    
    @Nullable
    public Error getLastError();
    
    /**
     * @param role the connecting phone's role
     * @param deviceName the connecting phone's device name
     * @param appUuid the connecting phone's app instance id
     * @param appName the connecting phone's app name
     * 
     * @return false if unable to request
     */
    public boolean requestConfirmation(@NonNull Role role, @NonNull String deviceName, @NonNull UUID appUuid, @NonNull String appName);

    /**
     * @return false if unable to request
     */
    public boolean requestReconfirmation();

    /**
     * Add a Listener for ConfirmConnection data notifications from this BTLE device.
     * <p>
     * It is safe to add a listener multiple times.
     * 
     * @param listener to add
     */
    public void addListener(Listener listener);

    /**
     * Remove a Listener.
     * <p>
     * It is safe to remove a non-existent or already removed listener.
     * 
     * @param listener to remove
     */
    public void removeListener(@NonNull Listener listener);
}
