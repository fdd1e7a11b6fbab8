/*
 * Defines the integer product codes used to tag firmware sets and converts the connection layer's
 * ProductType enum into them. The constants are plain ints, all distinct, and fromProductType is
 * the only code here that maps an enum value onto one of them.
 */
package com.ralrevio.connector.firmware;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.conn.connections.params.ProductType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Product type codes associated with each set of firmware.
 */
public class WahooProductType {

    /**
     * No branch of fromProductType returns APPLICATION (0), so this code can't be obtained by
     * mapping a ProductType.
     */
    public static final int APPLICATION = 0;

    public static final int KICKR = 0x01;

    public static final int STAGES_POWER = 0x02;

    public static final int RFLKT = 0x03;

    public static final int RPM_CADENCE = 0x06;

    /**
     * The codes are neither sequential nor in declaration order (0x1A sits between 0x06 and 0x23),
     * so a code can't be inferred from its neighbours.
     */
    public static final int RPM_SPEED = 0x1A;

    public static final int TICKR_FIT = 0x23;

    public static final int TICKR = 0x07;

    public static final int TICKR_X = 0x08;

    public static final int WAHOO_HEADWIND = 0x27;

    public static final int RFLKT_PLUS = 0x09;

    public static final int TICKR_RUN = 0x0A;

    public static final int BLUE_SC = 0x0B;

    public static final int CAPSTONE = 0x0D;

    public static final int MAGELLAN_ECHO = 0x0E;

    public static final int MAGELLAN_BOISE = 0x0F;

    public static final int KICKR_SNAP = 0x10;

    public static final int COREHF_GYM_CONNECT = 0x11;

    public static final int GYM_ID = 0x12;

    public static final int SPINR_SC = 0x13;

    public static final int GEMSAFE = 0x17;

    public static final int GEMSAFE_GEMSETST = 0x16;

    public static final int GEM_ASSAULT_AIR_BIKE = 0x1D;

    public static final int ELEMNT = 0x1C;

    public static final int ELEMNT_BOLT = 0x1F;

    public static final int ELEMNT_MINI = 0x1E;

    public static final int ELEMNT_RIVAL = 0x21;

    public static final int KICKR_BIKE = 0x20;

    public static final int KICKR_CLIMB = 0x22;

    public static final int KICKR_CORE = 0x28;

    public static final int MINI_GPS = 0x26;

    public static final int GEM_CSAFE_DIAGNOSTIC = 0x1B;

    public static final int GEMNFC_GEMSAFE = 0x24;

    public static final int ELEMNT_ROAM = 0x25;

    /**
     * Returns a boxed Integer so that null can mean there is no code for the product. For example,
     * WAHOO_RPM gives RPM_CADENCE (6) and WAHOO_RPM_SPEED gives RPM_SPEED (0x1A = 26);
     * STAGES_POWER and the MAGELLAN products keep their own names.
     */
    @Nullable
    public static Integer fromProductType(@NonNull ProductType productType) {
        // There is no default case, so any enum value not listed reaches the null return below.
        // Switching on a null enum reference throws NullPointerException, which is why the
        // argument must be non-null.
        switch (productType) {
            case WAHOO_KICKR:
                return KICKR;
            case STAGES_POWER:
                return STAGES_POWER;
            case WAHOO_RFLKT:
                return RFLKT;
            case WAHOO_RPM:
                return RPM_CADENCE;
            case WAHOO_RPM_SPEED:
                return RPM_SPEED;
            case WAHOO_TICKR:
                return TICKR;
            case WAHOO_TICKR_X:
                return TICKR_X;
            case WAHOO_RFLKT_PLUS:
                return RFLKT_PLUS;
            case WAHOO_TICKR_RUN:
                return TICKR_RUN;
            case WAHOO_BLUESC:
                return BLUE_SC;
            case MAGELLAN_ECHO:
                return MAGELLAN_ECHO;
            case MAGELLAN_BOISE:
                return MAGELLAN_BOISE;
            case WAHOO_KICKR_SNAP:
                return KICKR_SNAP;
            case WAHOO_ELEMNT:
                return ELEMNT;
            case WAHOO_ELEMNT_BOLT:
                return ELEMNT_BOLT;
            case WAHOO_ELEMNT_MINI:
                return ELEMNT_MINI;
            case WAHOO_ELEMNT_RIVAL:
                return ELEMNT_RIVAL;
            case WAHOO_KICKR_CLIMB:
                return KICKR_CLIMB;
            case WAHOO_TICKR_FIT:
                return TICKR_FIT;
            case WAHOO_HEADWIND:
                return WAHOO_HEADWIND;
            case WAHOO_KICKR_CORE:
                return KICKR_CORE;
        }
        return null;
    }

    /**
     * The constructor is package-private, so only classes in this package can create instances;
     * every constant is static.
     */
    WahooProductType() {}

    /**
     * With SOURCE retention this marker is dropped at compile time and can't be read by reflection
     * at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface WahooProductTypeEnum {}

}
