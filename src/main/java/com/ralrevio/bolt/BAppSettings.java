package com.ralrevio.bolt;

/**
 * Aka compile time settings
 */
public class BAppSettings {
    
    /**
     * Compile-time constant: Java inlines it into every class that reads it, so changing it means
     * recompiling those classes.
     */
    public static final boolean TEST_ENABLE_SIM_STACK = true;

}
