/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Stand-in for the ANT+ device types a multi-device search reports. */
public enum DeviceType {
    BIKE_CADENCE, BIKE_POWER, BIKE_SPD, BIKE_SPDCAD, HEARTRATE, STRIDE_SDM, FITNESS_EQUIPMENT,
    BLOOD_PRESSURE, ENVIRONMENT, WEIGHT_SCALE, GEOCACHE, CONTROLLABLE_DEVICE, UNKNOWN
}
