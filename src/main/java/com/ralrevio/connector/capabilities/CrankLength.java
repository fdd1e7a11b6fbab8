package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;

/**
 * Interface contract for a device that supports Crank Length.
 */
public interface CrankLength extends Capability {

    /**
     * Get and set answers arrive asynchronously, each with a success flag and a nullable length.
     */
    public interface Listener {
        public void onGetCrankLengthResponse(boolean success, @Nullable Distance crankLength);
        public void onSetCrankLengthResponse(boolean success, @Nullable Distance crankLength);
        /**
         * Reports the value that isSetCrankLengthSupported returns. That getter returns null until
         * support is determined.
         */
        public void onSetCrankLengthSupported(boolean supported); 
    }

    /**
     * Add a Listener for Crank Length data notifications from this BTLE device.
     * <p>
     * It is safe to add a listener multiple times.
     * 
     * @param listener to add
     */
    public void addListener(@NonNull Listener listener);

    /**
     * Get crank length value. Data changes are provided via the Listener.
     * 
     * @return false iff unable to send request.
     */
    public boolean sendGetCrankLength();

    /**
     * Send request to set the crank length.
     * 
     * @param crankLength the new crank length
     * 
     * @return false iff unable to send request.
     */
    public boolean sendSetCrankLength(@NonNull Distance crankLength);

    /**
     * @return crank length if available.
     */
    @Nullable
    public Distance getCrankLength();

    /**
     * @return null if crank length support has not yet been determined.
     */
    @Nullable
    public Boolean isSetCrankLengthSupported();

    /**
     * Remove a Listener.
     * <p>
     * It is safe to remove a non-existent or already removed listener.
     * 
     * @param listener to remove
     */
    public void removeListener(@NonNull Listener listener);
}
