package com.ralrevio.connector.capabilities;

import android.support.annotation.Nullable;

/**
 * Interface contract for a device that supports Button Input data.
 * 
 * Primarily used for sensors with one or more hardware buttons.
 */
public interface ButtonInput extends Capability {

    /**
     * PRESS arrives without DOWN or UP. A listener that only pairs DOWN with UP misses short
     * presses.
     */
    public enum ButtonAction {
        /**
         * Button event for a short button press. 
         * No UP/DOWN event is sent for this.
         */
        PRESS,
        
        /**
         * Button is pressed down.
         */
        DOWN,
        
        /**
         * Button is released.
         */
        UP,
        
        /**
         * Button event for long button press.
         * Sent once when button is pressed long.
         */
        LONG_PRESS,
        
        /**
         * Button event for long button press.
         * Sent repeatedly as long as button is pressed.
         */
        LONG_PRESS_CONTINUE,
        
        /**
         * Button event for quick double button press.
         */
        DOUBLE_PRESS
    }
    
    /**
     * Numbered positions per side; CENTER has no number.
     */
    public enum ButtonPosition {
        LEFT_1,
        LEFT_2,
        RIGHT_1,
        RIGHT_2,
        CENTER
    }

    /**
     * Both position and action are nullable, so handlers must cope with either one being absent.
     */
    public interface Data extends Capability.Data {
        @Nullable ButtonPosition getPosition();

        @Nullable ButtonAction getAction();
    }

    /**
     * The data argument has no nullness annotation, unlike most listeners in this package.
     */
    public interface Listener {
        public void onButtonInputData(Data data);
    }

    /**
     * Add a Listener for Button Input data notifications from this BTLE device.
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
    public void removeListener(Listener listener);
}
