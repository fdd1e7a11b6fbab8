/*
 * Turns button events into timestamped readings, keeps the latest reading for each button position
 * and hands each reading straight to the registered listeners. processButtonEvent is the only
 * input path, because processPacket ignores every packet. The ButtonInput capability is registered
 * only when registerCapabilities is called explicitly, never as a side effect of an event.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ButtonInput;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.packets.Packet;

import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ButtonInputHelper extends CharacteristicHelper implements ButtonInput {

    private static final Logger logger = new Logger("ButtonInputHelper");

    private static class ButtonInputData extends CapabilityData implements ButtonInput.Data {

        private final ButtonPosition position;

        private final ButtonAction action;

        public ButtonInputData(long timeMs, @NonNull ButtonPosition pos, @NonNull ButtonInput.ButtonAction act) {
            super(timeMs);
            position = pos;
            action = act;
        }

        @Override
        @Nullable
        public ButtonPosition getPosition() {
            return position;
        }

        @Override
        @Nullable
        public ButtonAction getAction() {
            return action;
        }

        @Override
        public String toString() {
            return "ButtonInputData [" + position + " " + action + "]";
        }
    }

    private static class MustLock {
        /**
         * Holds the latest reading for each position, so a new event for the same position
         * replaces the old one.
         */
        EnumMap<ButtonPosition, ButtonInput.Data> data = new EnumMap<ButtonPosition, ButtonInput.Data>(ButtonPosition.class);
    }

    private final MustLock mustLock = new MustLock();

    private final CopyOnWriteArraySet<ButtonInput.Listener> mListeners = new CopyOnWriteArraySet<ButtonInput.Listener>();

    public ButtonInputHelper(CharacteristicHelper.Observer obs) {
        super(obs);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void processButtonEvent(ButtonPosition position, ButtonAction action) {
        // Both arguments are required; a null throws IllegalArgumentException before anything is
        // stored or sent.
        if (position == null)
            throw new IllegalArgumentException();

        if (action == null)
            throw new IllegalArgumentException();

        synchronized(mustLock) {
            // The timestamp comes from the local clock at processing time, not from the device.
            final ButtonInput.Data data = new ButtonInputData(TimeInstant.nowMs(), position, action);
            mustLock.data.put(position, data);
            // Listeners are called on the caller's thread while mustLock is held, unlike the
            // posted callbacks in Batt_Helper, so a slow listener delays other button events
            // waiting for the lock.
            notifyButtonInputData(data);
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
    }

    private void notifyButtonInputData(final ButtonInput.Data data) {
        logger.i("notifyButtonInputData", data);
        for (ButtonInput.Listener listener : mListeners) {
            listener.onButtonInputData(data);
        }
    }

    /**
     * The owner must call this itself; processButtonEvent does not register the capability.
     */
    public void registerCapabilities() {
        registerCapability(Capability.CapabilityType.ButtonInput);
    }
}
