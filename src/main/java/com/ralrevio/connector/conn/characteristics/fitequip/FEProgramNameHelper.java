/*
 * Reads the fitness-equipment program-name characteristic on demand, caches the result and
 * publishes it. sendReadFEProgramName issues a read on that characteristic, and the reply comes
 * back through processPacket as a GCProgramNamePacket. Each such packet is wrapped in a small data
 * object holding its timestamp and name. That object replaces the cache under ML, is posted to
 * listeners through mCallbackHandler, and registers the FEProgramName capability. There is no
 * fragment handling: every packet is a complete value.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEProgramName;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCProgramNamePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FEProgramNameHelper
        extends ControlPointHelper
        implements FEProgramName {

    @NonNull
    private static final Logger log = new Logger("FEProgramNameHelper");

    /**
     * The same characteristic type is passed to the base constructor and used for every read.
     */
    @NonNull
    private static final BTLECharacteristic.Type CHAR_TYPE = BTLECharacteristic.Type.GYMCONN_FE_PROGRAM_NAME;

    //	--------------------------------------------------------------------------------------------
    //	Cached data - guarded by ML
    //	--------------------------------------------------------------------------------------------

    private static class MustLock {
        /**
         * Null until the first program-name packet arrives.
         */
        FEProgramName.Data dataFEProgramName;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    //	--------------------------------------------------------------------------------------------
    //	Callbacks
    //	--------------------------------------------------------------------------------------------

    @NonNull
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    @Override
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    private void notifyFEProgramNameData(final FEProgramName.Data data) {
        log.v("notifyFEProgramNameData", data);
        // Nothing is posted when no listener is present; the value is still cached.
        if (listeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onFEProgramNameData(data);
                }
            }
        });
    }

    //	--------------------------------------------------------------------------------------------
    //	FEProgramNameHelper implementation
    //	--------------------------------------------------------------------------------------------

    public FEProgramNameHelper(@NonNull Observer observer) {
        super(observer, CHAR_TYPE);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public FEProgramName.Data getFEProgramNameData() {
        synchronized (ML) {
            return ML.dataFEProgramName;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.GCProgramNamePacket)) {
            process_GCProgramNamePacket((GCProgramNamePacket) packet);
        }
    }

    @Override
    public boolean sendReadFEProgramName() {
        log.i("sendReadFEProgramName");
        // Only whether the read was issued is reported; the name itself arrives later through
        // processPacket.
        return executeReadCommand(CHAR_TYPE).success();
    }

    //	--------------------------------------------------------------------------------------------
    //	Private
    //	--------------------------------------------------------------------------------------------

    private void process_GCProgramNamePacket(@NonNull GCProgramNamePacket packet) {
        synchronized (ML) {
            // Only the time and the name are kept from the packet, and each new packet replaces
            // the previous value.
            ML.dataFEProgramName = new FEProgramNameData(packet.getTimeMs(), packet.getFEProgramName());
            notifyFEProgramNameData(ML.dataFEProgramName);
            // Registration repeats on every received name.
            registerCapability(Capability.CapabilityType.FEProgramName);
        }
    }

    //	--------------------------------------------------------------------------------------------
    //	Data wrappers
    //	--------------------------------------------------------------------------------------------

    private static class FEProgramNameData
            extends CapabilityData
            implements FEProgramName.Data {

        @NonNull
        private final String feProgramName;

        public FEProgramNameData(long timeMs, @Nullable String value) {
            super(timeMs);
            // A null name from the packet is stored as an empty string, so getFEProgramName never
            // returns null.
            feProgramName = value != null ? value : "";
        }

        @NonNull
        @Override
        public String getFEProgramName() {
            return feProgramName;
        }

        @Override
        public String toString() {
            // This text is what log.v prints when the data is handed to listeners.
            return "FEProgramNameData [" + feProgramName + "]";
        }
    }

}
