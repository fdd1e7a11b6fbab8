package com.ralrevio.connector.capabilities.fitequip;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.Capability;

/**
 * FE-C State Name page.
 * <p>
 * Fields in this capability may be null until a capability update with Success is reported
 */
public interface FEStateName extends Capability {
    //*******************************************************************************
    // Listener interface

    public interface Listener {
        void onFEStateNameData(@NonNull Data data);
    }

    //*******************************************************************************
    // Inner classes

    public interface Data extends Capability.Data {
        /**
         * Non-null once Data exists; it is the Data object itself that may be missing.
         */
        @NonNull
        public String getFEStateName();
    }

    //*******************************************************************************
    // Methods

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    /**
     * Not annotated, but may be null until a successful update is reported.
     */
    public Data getFEStateNameData();

    /**
     * Requests the name; the result arrives through Listener.onFEStateNameData.
     */
    public boolean sendReadFEStateName();
}
