package com.ralrevio.connector.capabilities.fitequip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.capabilities.Capability;

/**
 * FE-C Program Name page.
 * <p>
 * Fields in this capability may be null until a capability update with Success is reported.
 */
public interface FEProgramName extends Capability {
    //*******************************************************************************
    // Listener interface

    public interface Listener {
        void onFEProgramNameData(@NonNull Data data);
    }

    //*******************************************************************************
    // Inner classes

    public interface Data extends Capability.Data {
        /**
         * Non-null once Data exists; it is the Data object itself that may be missing.
         */
        @NonNull
        public String getFEProgramName();
    }

    //*******************************************************************************
    // Methods

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    /**
     * Null until a successful update is reported; sendReadFEProgramName requests one.
     */
    public @Nullable Data getFEProgramNameData();

    public boolean sendReadFEProgramName();
}
