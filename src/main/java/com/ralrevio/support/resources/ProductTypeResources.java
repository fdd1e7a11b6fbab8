/*
 * Maps each ProductType constant to how it is shown and spoken: a drawable id for its icon in a
 * big or small size, string resource ids for its name and its maker, and a fixed literal label
 * from getTtsName. Every lookup is a static switch over the enum with no default label. A constant
 * that matches no case drops out of its switch, is passed to Logger.assert_, and then gets a
 * generic fallback: the generic sensor icon, product_type_unknown, or "Device". getName and
 * getManufacturer only resolve the ids from getNameId and getManufacturerId through a Context. The
 * class keeps no state, so the methods can be called in any order.
 */
package com.ralrevio.support.resources;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.support.R;

/**
 * Holds only static lookups with nothing cached, so each call runs its switch again for the given
 * constant, and a new ProductType constant needs a case in each of the four switches to avoid the
 * fallback.
 */
public class ProductTypeResources {

    /**
     * Returns a drawable resource id: big picks the full-size drawable and false picks the _small
     * one, e.g. GENERIC_BIKE_SPEED with big=false yields ic_sensor_speed_small. Many constants
     * share one icon through stacked case labels, so changing a shared drawable changes every
     * constant in its group. A null productType throws NullPointerException at the switch, as any
     * Java switch on an enum does.
     */
    public static int getIcon(@NonNull ProductType productType, boolean big) {
        // There is no default label: an unmatched constant leaves the switch and reaches the
        // logged fallback after it.
        switch (productType) {
            case GENERIC_BIKE_CADENCE:
                return big ? R.drawable.ic_sensor_cadence : R.drawable.ic_sensor_cadence_small;
            case GENERIC_BIKE_SPEED:
                return big ? R.drawable.ic_sensor_speed : R.drawable.ic_sensor_speed_small;
            case GENERIC_HEARTRATE:
                return big ? R.drawable.ic_sensor_heartrate : R.drawable.ic_sensor_heartrate_small;
            case WAHOO_BLUEHR:
                return big ? R.drawable.ic_sensor_bluehr : R.drawable.ic_sensor_bluehr_small;
            case WAHOO_BLUESC:
                return big ? R.drawable.ic_sensor_bluesc : R.drawable.ic_sensor_bluesc_small;
            case WAHOO_KICKR:
                return big ? R.drawable.ic_sensor_kickr : R.drawable.ic_sensor_kickr_small;
            // This case and the next one ignore big and return the same drawable for both sizes,
            // so a small-icon slot gets the full-size image.
            case WAHOO_KICKR_CORE:
                return R.drawable.ic_sensor_kickr_core;
            case WAHOO_HEADWIND:
                return R.drawable.ic_sensor_headwind;
            case WAHOO_KICKR_SNAP:
                return big ? R.drawable.ic_sensor_kickr_snap : R.drawable.ic_sensor_kickr_snap_small;
            // Both labels fall through to one return, so the two constants always get the same
            // icon pair.
            case WAHOO_RFLKT_PLUS:
            case WAHOO_RFLKT:
                return big ? R.drawable.ic_sensor_rflkt : R.drawable.ic_sensor_rflkt_small;
            // These three constants reuse the icon pair of the group just above rather than a
            // drawable of their own.
            case WAHOO_ELEMNT:
            case WAHOO_ELEMNT_BOLT:
            case WAHOO_ELEMNT_MINI:
                return big ? R.drawable.ic_sensor_rflkt : R.drawable.ic_sensor_rflkt_small;
            case WAHOO_RPM:
                return big ? R.drawable.ic_sensor_rpm : R.drawable.ic_sensor_rpm_small;
            case WAHOO_RPM_SPEED:
                return big ? R.drawable.ic_sensor_rpm_speed : R.drawable.ic_sensor_rpm_speed_small;
            case WAHOO_TICKR:
            case WAHOO_TICKR_RUN:
            case WAHOO_TICKR_X:
                return big ? R.drawable.ic_sensor_tickr : R.drawable.ic_sensor_tickr_small;
            // Like the two cases above that ignore big, this returns one drawable whatever size is
            // asked for.
            case WAHOO_TICKR_FIT:
                return R.drawable.ic_sensor_tickr_fit;

            case CYCLEOPS_POWERTAP:
            case CYCLEOPS_POWERCAL:
                return big ? R.drawable.ic_sensor_powerhub : R.drawable.ic_sensor_powerhub_small;

            case MAGELLAN_BOISE:
            case MAGELLAN_ECHO:
                return big ? R.drawable.ic_sensor_echo : R.drawable.ic_sensor_echo_small;

            // getManufacturerId maps these two constants to different makers, yet they share one
            // icon pair here; the return is split over two lines but is the same big/small choice.
            case CASIO_STB1000:
            case WAHOO_ELEMNT_RIVAL:
                return big ? R.drawable.ic_sensor_casiostb1000
                           : R.drawable.ic_sensor_casiostb1000_small;

            case GENERIC_FITNESS_EQUIPMENT:
                return big ? R.drawable.ic_sensor_gymconnect : R.drawable.ic_sensor_gymconnect_small;

            case STAGES_POWER:
            case VIIIIVA_4IIII_PRECISION_PM:
                return big ? R.drawable.ic_sensor_powerstages : R.drawable.ic_sensor_powerstages_small;

            // Nine constants share the icon pair that GENERIC_HEARTRATE returns, so they look the
            // same as a generic heart-rate sensor.
            case MI_COACH_HRM:
            case MIO_GLOBAL_ALPHA:
            case PEAR_HRM:
            case SCOSCHE_HRM:
            case SLEEP_RATE_HR:
            case BEETS_BLU:
            case CATEYE_HR:
            case SMART_EASE_HR:
            case SPREE_FITNESS_MONITOR:
                return big ? R.drawable.ic_sensor_heartrate : R.drawable.ic_sensor_heartrate_small;

            // Unlike the nine constants above, this one gets its own ic_sensor_anthr pair.
            case VIIIIVA_4IIII_HRM:
                return big ? R.drawable.ic_sensor_anthr : R.drawable.ic_sensor_anthr_small;

            // GENERIC_BIKE_SPEED_CADENCE shares this pair with two named products, while
            // GENERIC_BIKE_SPEED and GENERIC_BIKE_CADENCE each have their own icon above.
            case CATEYE_CSC:
            case SCOSCHE_SPEED_CADENCE:
            case GENERIC_BIKE_SPEED_CADENCE:
                return big ? R.drawable.ic_sensor_antsc : R.drawable.ic_sensor_antsc_small;

            // Eight constants, GENERIC_BIKE_POWER among them, share the ic_sensor_powercrankset
            // pair.
            case POWER_BEAM_PRO_BT:
            case KINETIC_IN_RIDE:
            case GENERIC_BIKE_POWER:
            case PIONEER_PM:
            case TACX_SATORI:
            case _2INPOWER:
            case POWER2MAX_NG:
            case FITIF_PM:
                return big ? R.drawable.ic_sensor_powercrankset : R.drawable.ic_sensor_powercrankset_small;

            case POLAR_RUN:
            case GENERIC_FOOTPOD:
                return big ? R.drawable.ic_sensor_footpod : R.drawable.ic_sensor_footpod_small;

            case TIMEX_M054:
                return big ? R.drawable.ic_sensor_timex : R.drawable.ic_sensor_timex_small;

            // These four constants name the generic sensor icon on purpose; it is the same
            // drawable the fallback returns, but reaching it here skips the Logger.assert_ call.
            case WAHOO_BALANCE:
            case WAHOO_DFU:
            case NORDIC_DFU_MODE:
            case TACX_NEO:
                return big ? R.drawable.ic_sensor_generic : R.drawable.ic_sensor_generic_small;

            // INTERNAL_GPS is the only internal constant with its own icon; the barometer,
            // temperature and accelerometer cases below share the gear-selection pair.
            case INTERNAL_GPS:
                return big ? R.drawable.ic_sensor_gps : R.drawable.ic_sensor_gps_small;

            case POWERTAP_P1_LEFT:
            case POWERTAP_P1_RIGHT:
            case POLAR_LOOK_KEO:
            case POWERTAP_P1S:
            case ASSIOMA_PM:
                return big ? R.drawable.ic_sensor_powerpedal : R.drawable.ic_sensor_powerpedal_small;

            // Six constants, three internal sensors among them, share the gear-selection icon
            // pair.
            case INTERNAL_BAROMETER:
            case INTERNAL_TEMPERATURE:
            case INTERNAL_ACCELEROMETER:
            case ANCS:
            case SHIMANO_DI2:
            case GENERIC_GEAR_SELECTION:
                return big ? R.drawable.ic_sensor_gear_selection : R.drawable.ic_sensor_gear_selection_small;

            case GENERIC_TYRE_PRESSURE:
                return big ? R.drawable.ic_sensor_tyre_pressure : R.drawable.ic_sensor_tyre_pressure_small;

            // This case and the two below each return the generic icon from separate blocks,
            // giving the fallback's result without the Logger.assert_ call.
            case GENERIC_MUSCLE_OXYGEN:
                return big ? R.drawable.ic_sensor_generic : R.drawable.ic_sensor_generic_small;

            case ELITE_DIRETO:
                return big ? R.drawable.ic_sensor_generic : R.drawable.ic_sensor_generic_small;

            case WAHOO_KICKR_CLIMB:
                return big ? R.drawable.ic_sensor_generic : R.drawable.ic_sensor_generic_small;
            
        }
        // Reached only when productType matched no case label above; the value goes to
        // Logger.assert_ and, if that call returns, the generic icon pair for the requested size
        // is returned.
        Logger.assert_(productType);
        return big ? R.drawable.ic_sensor_generic : R.drawable.ic_sensor_generic_small;
    }

    /**
     * Resolves the id from getNameId with Context.getString, so the text follows that context's
     * resources and locale; a constant with no case yields the product_type_unknown text.
     */
    @NonNull
    public static String getName(@NonNull Context context, @NonNull ProductType productType) {
        return context.getString(getNameId(productType));
    }

    /**
     * Unlike getIcon, almost every constant here gets its own string, e.g. GENERIC_BIKE_SPEED maps
     * to product_type_bike_speed. The id can be kept and resolved later with any Context, as
     * getName does.
     */
    @StringRes
    public static int getNameId(@NonNull ProductType productType) {
        switch (productType) {
            case GENERIC_BIKE_CADENCE:
                return R.string.product_type_bike_cadence;
            case GENERIC_BIKE_SPEED:
                return R.string.product_type_bike_speed;
            case GENERIC_HEARTRATE:
                return R.string.product_type_heartrate_monitor;
            case WAHOO_BLUEHR:
                return R.string.product_type_bluehr;
            case WAHOO_BLUESC:
                return R.string.product_type_bluesc;
            case WAHOO_KICKR:
                return R.string.product_type_kickr;
            case WAHOO_KICKR_CORE:
                return R.string.product_type_kickr_core;
            case WAHOO_HEADWIND:
                return R.string.product_type_headwind;
            case WAHOO_KICKR_SNAP:
                return R.string.product_type_kickr_snap;
            // getIcon sends this constant to the generic icon, but here it has its own name
            // string.
            case WAHOO_KICKR_CLIMB:
                return R.string.product_type_kickr_climb;
            case WAHOO_RFLKT_PLUS:
                return R.string.product_type_rflkt_plus;
            case WAHOO_RFLKT:
                return R.string.product_type_rflkt;
            case WAHOO_ELEMNT:
                return R.string.product_type_elemnt;
            case WAHOO_ELEMNT_MINI:
                return R.string.product_type_mini;
            case WAHOO_ELEMNT_BOLT:
                return R.string.product_type_bolt;
            case WAHOO_RPM:
                return R.string.product_type_rpm;
            case WAHOO_RPM_SPEED:
                return R.string.product_type_rpm_speed;
            case WAHOO_TICKR:
                return R.string.product_type_tickr;
            case WAHOO_TICKR_RUN:
                return R.string.product_type_tickr_run;
            case WAHOO_TICKR_X:
                return R.string.product_type_tickr_x;
            case WAHOO_TICKR_FIT:
                return R.string.product_type_tickr_fit;
            case WAHOO_BALANCE:
                return R.string.product_type_balance_smartphone_scale_;
            // The two labels fall through to one shared name string.
            case NORDIC_DFU_MODE:
            case WAHOO_DFU:
                return R.string.product_type_wahoo_dfu;

            case CYCLEOPS_POWERTAP:
                return R.string.product_type_powertap;
            case CYCLEOPS_POWERCAL:
                return R.string.product_type_powercal;

            case MAGELLAN_BOISE:
                return R.string.product_type_echo_fit;
            case MAGELLAN_ECHO:
                return R.string.product_type_echo;

            case CASIO_STB1000:
                return R.string.product_type_stb_1000;
            case WAHOO_ELEMNT_RIVAL:
                return R.string.product_type_rival;

            case GENERIC_FITNESS_EQUIPMENT:
                return R.string.product_type_fitnessequip;

            case STAGES_POWER:
                return R.string.product_type_stages_power;
            case VIIIIVA_4IIII_PRECISION_PM:
                // Two constants starting with VIIIIVA_ get different names here, while
                // getManufacturerId gives both the same maker string.
                return R.string.product_type__4iiii_PRECISION;

            case MI_COACH_HRM:
                return R.string.product_type_micoach_hrm;
            case MIO_GLOBAL_ALPHA:
                return R.string.product_type_mio_alpha;
            case PEAR_HRM:
                return R.string.product_type_pear_hr;
            case SCOSCHE_HRM:
                return R.string.product_type_scosche_hrm;
            case SLEEP_RATE_HR:
                return R.string.product_type_sleep_rate_hrm;
            case BEETS_BLU:
                return R.string.product_type_beets_blu_hrm;
            case CATEYE_HR:
                return R.string.product_type_cateye_heartrate;
            case SMART_EASE_HR:
                return R.string.product_type_smart_ease_hrm;
            case SPREE_FITNESS_MONITOR:
                return R.string.product_type_spree_fitness_monitor;

            case VIIIIVA_4IIII_HRM:
                return R.string.product_type__4iiii;

            case CATEYE_CSC:
                return R.string.product_type_cateye_speed_cadence;
            case SCOSCHE_SPEED_CADENCE:
                return R.string.product_type_scosche_speed_cadence;
            case GENERIC_BIKE_SPEED_CADENCE:
                return R.string.product_type_bike_speed_cadence;

            case POWER_BEAM_PRO_BT:
                return R.string.product_type_powerbeam_pro;
            case KINETIC_IN_RIDE:
                return R.string.product_type_kinetic_inride;
            case GENERIC_BIKE_POWER:
                return R.string.product_type_bike_power;

            // The returned id's name does not follow the constant's name; the mapping is fixed
            // here and nowhere else.
            case TIMEX_M054:
                return R.string.product_type_run_x50;

            case POLAR_RUN:
                return R.string.product_type_polar_run;
            case GENERIC_FOOTPOD:
                return R.string.product_type_footpod;

            case TACX_SATORI:
                return R.string.product_type_tacx_satori;

            case _2INPOWER:
                return R.string.product_type_2inpower;
            case POWER2MAX_NG:
                return R.string.product_type_power2max_ng;
            case FITIF_PM:
                return R.string.product_type_fitif_pm;
            case PIONEER_PM:
                return R.string.product_type_pioneer_power;

            case INTERNAL_GPS:
                return R.string.product_type_gps;

            case ASSIOMA_PM:
                return R.string.product_type_assioma;
            case POWERTAP_P1_LEFT:
                return R.string.product_type_powertap_p1_left;
            case POWERTAP_P1_RIGHT:
                return R.string.product_type_powertap_p1_right;
            case POWERTAP_P1S:
                return R.string.product_type_powertap_p1s;
            case POLAR_LOOK_KEO:
                return R.string.product_type_polar_look_keo;

            // Each internal sensor constant gets its own name, unlike getIcon, which groups three
            // of them with the gear-selection icon.
            case INTERNAL_BAROMETER:
                return R.string.product_type_barometer;

            case INTERNAL_TEMPERATURE:
                return R.string.product_type_temperature_sensor;

            case INTERNAL_ACCELEROMETER:
                return R.string.product_type_accelerometer;

            case ANCS:
                return R.string.product_type_ancs;

            case SHIMANO_DI2:
                return R.string.product_type_shimano_di2;
            case GENERIC_GEAR_SELECTION:
                return R.string.product_type_gear_selection;
            case GENERIC_TYRE_PRESSURE:
                return R.string.product_type_tyre_pressure;

            case GENERIC_MUSCLE_OXYGEN:
                return R.string.product_type_muscle_oxygen;

            case ELITE_DIRETO:
                return R.string.product_type_elite_direto;

            // Named on its own here, while getIcon gives it the generic icon.
            case TACX_NEO:
                return R.string.product_type_tacx_neo;


        }
        // An unmatched constant is passed to Logger.assert_ as the enum value itself and gets
        // product_type_unknown, the same id getManufacturerId returns for generic devices.
        Logger.assert_(productType);
        return R.string.product_type_unknown;
    }

    /**
     * Resolves getManufacturerId through the Context; a generic constant and an unmapped one give
     * the same text, since both map to product_type_unknown.
     */
    @NonNull
    public static String getManufacturer(@NonNull Context context,
            @NonNull ProductType productType) {
        return context.getString(getManufacturerId(productType));
    }

    /**
     * Groups constants by maker: stacked labels send every product of one maker to a single string
     * id. GENERIC_* constants return product_type_unknown, so this id alone does not tell a
     * generic sensor from a constant with no case; only the latter reaches Logger.assert_.
     */
    @StringRes
    public static int getManufacturerId(@NonNull ProductType productType) {
        switch (productType) {
            case GENERIC_BIKE_CADENCE:
            case GENERIC_BIKE_SPEED:
            case GENERIC_HEARTRATE:
                return R.string.product_type_unknown;
            case WAHOO_BLUEHR:
            case WAHOO_BLUESC:
            case WAHOO_KICKR:
            case WAHOO_KICKR_CORE:
            case WAHOO_HEADWIND:
            case WAHOO_KICKR_SNAP:
            case WAHOO_KICKR_CLIMB:
            case WAHOO_RFLKT_PLUS:
            case WAHOO_RFLKT:
            case WAHOO_ELEMNT:
            case WAHOO_ELEMNT_MINI:
            case WAHOO_ELEMNT_BOLT:
            case WAHOO_RPM:
            case WAHOO_RPM_SPEED:
            case WAHOO_TICKR:
            case WAHOO_TICKR_RUN:
            case WAHOO_TICKR_X:
            case WAHOO_TICKR_FIT:
            case WAHOO_BALANCE:
            case WAHOO_DFU:
                return R.string.product_type_wahoo_fitness;
            // Returns product_type_n_a rather than the maker string of the group above, though
            // getNameId gives it the same name as the constant just before it.
            case NORDIC_DFU_MODE:
                return R.string.product_type_n_a;

            case CYCLEOPS_POWERTAP:
            case CYCLEOPS_POWERCAL:
                return R.string.product_type_cycleops;

            case MAGELLAN_BOISE:
            case MAGELLAN_ECHO:
                return R.string.product_type_magellan;

            case CASIO_STB1000:
                return R.string.product_type_casio;
            // Listed apart from its maker's group above but returns the same string id as that
            // group.
            case WAHOO_ELEMNT_RIVAL:
                return R.string.product_type_wahoo_fitness;

            case GENERIC_FITNESS_EQUIPMENT:
                return R.string.product_type_unknown;

            case STAGES_POWER:
                return R.string.product_type_stages_cycling;
            // Shares one maker string with the VIIIIVA_4IIII_HRM case further down.
            case VIIIIVA_4IIII_PRECISION_PM:
                return R.string.product_type__4iiii_innovations;

            case MI_COACH_HRM:
                return R.string.product_type_adidas;
            case MIO_GLOBAL_ALPHA:
                return R.string.product_type_mio_global;
            case PEAR_HRM:
                return R.string.product_type_pear;
            case SCOSCHE_HRM:
                return R.string.product_type_scosche;
            case SLEEP_RATE_HR:
                return R.string.product_type_sleeprate;
            case BEETS_BLU:
                return R.string.product_type_beets_blu;
            case CATEYE_HR:
                return R.string.product_type_cateye;
            case SMART_EASE_HR:
                return R.string.product_type_smart_ease;
            case SPREE_FITNESS_MONITOR:
                return R.string.product_type_spree;

            case VIIIIVA_4IIII_HRM:
                return R.string.product_type__4iiii_innovations;

            case CATEYE_CSC:
                return R.string.product_type_cateye;
            case SCOSCHE_SPEED_CADENCE:
                return R.string.product_type_scosche;
            case GENERIC_BIKE_SPEED_CADENCE:
                return R.string.product_type_unknown;

            case POWER_BEAM_PRO_BT:
                return R.string.product_type_power_beam;
            case KINETIC_IN_RIDE:
                return R.string.product_type_kinetic;
            case GENERIC_BIKE_POWER:
                return R.string.product_type_unknown;

            case TIMEX_M054:
                return R.string.product_type_timex;

            case POLAR_RUN:
                return R.string.product_type_polar;
            case GENERIC_FOOTPOD:
                return R.string.product_type_unknown;

            case TACX_SATORI:
                return R.string.product_type_tacx;

            case _2INPOWER:
                return R.string.product_type_rotor;
            case POWER2MAX_NG:
                return R.string.product_type_power2max;
            case FITIF_PM:
                return R.string.product_type_capitan_nugget;
            case PIONEER_PM:
                return R.string.product_type_pioneer;

            // Internal sensors map to product_type_built_in, here and for the barometer,
            // temperature and accelerometer cases below.
            case INTERNAL_GPS:
                return R.string.product_type_built_in;

            case ASSIOMA_PM:
                return R.string.product_type_favero;
            // These three constants fall through to the same maker string as the group near the
            // top of this switch.
            case POWERTAP_P1_LEFT:
            case POWERTAP_P1_RIGHT:
            case POWERTAP_P1S:
                return R.string.product_type_cycleops;
            case POLAR_LOOK_KEO:
                return R.string.product_type_polar;

            case INTERNAL_BAROMETER:
            case INTERNAL_TEMPERATURE:
            case INTERNAL_ACCELEROMETER:
                return R.string.product_type_built_in;

            case ANCS:
                return R.string.product_type_apple;

            case SHIMANO_DI2:
                return R.string.product_type_shimano;
            case GENERIC_GEAR_SELECTION:
                return R.string.product_type_unknown;

            case GENERIC_TYRE_PRESSURE:
                return R.string.product_type_unknown;

            case GENERIC_MUSCLE_OXYGEN:
                return R.string.product_type_unknown;

            case ELITE_DIRETO:
                return R.string.product_type_elite;

            case TACX_NEO:
                return R.string.product_type_tacx;

        }
        // Unlike the other three fallbacks, this passes productType.name(), the constant's name as
        // a String, to Logger.assert_; the result is still product_type_unknown.
        Logger.assert_(productType.name());
        return R.string.product_type_unknown;
    }

    /**
     * Returns fixed literals rather than string resources, so no Context is needed and the text
     * does not change with the device locale. Some constants share a literal through stacked
     * labels. The two DFU constants, which getNameId handles with one shared case, have no case
     * here and reach the fallback.
     */
    @NonNull
    public static String getTtsName(@NonNull ProductType productType) {
        switch (productType) {
            case GENERIC_BIKE_CADENCE:
                return "Bike cadence";
            case GENERIC_BIKE_SPEED:
                return "Bike speed";
            case GENERIC_HEARTRATE:
                return "Heart rate";
            case WAHOO_BLUEHR:
                return "Blue HR";
            case WAHOO_BLUESC:
                return "Blue SC";
            case WAHOO_KICKR:
                return "Kicker";
            case WAHOO_KICKR_CORE:
                return "Kicker core";
            case WAHOO_HEADWIND:
                return "Head wind";
            case WAHOO_KICKR_SNAP:
                return "Kicker snap";
            case WAHOO_KICKR_CLIMB:
                return "Kicker climb";
            case WAHOO_RFLKT_PLUS:
                return "Reflect plus";
            case WAHOO_RFLKT:
                return "Reflect";
            case WAHOO_ELEMNT:
                return "element";
            case WAHOO_ELEMNT_MINI:
                return "element mini";
            case WAHOO_ELEMNT_BOLT:
                return "element bolt";
            case WAHOO_RPM:
                return "Wahoo CADENCE";
            case WAHOO_RPM_SPEED:
                return "Wahoo SPEED";
            // These two constants share one spoken label, although getIcon gives them different
            // icons.
            case WAHOO_TICKR:
            case WAHOO_TICKR_FIT:
                return "Ticker";
            case WAHOO_TICKR_RUN:
                return "Ticker run";
            case WAHOO_TICKR_X:
                return "Ticker X";
            case WAHOO_BALANCE:
                return "Balance";

            // Both share one label here, matching how getIcon groups them under one icon pair.
            case CYCLEOPS_POWERTAP:
            case CYCLEOPS_POWERCAL:
                return "Cyclops power";

            case MAGELLAN_ECHO:
                return "Echo";
            case MAGELLAN_BOISE:
                return "Echo fit";

            case CASIO_STB1000:
                return "Casio";
            case WAHOO_ELEMNT_RIVAL:
                return "element rival";

            case GENERIC_FITNESS_EQUIPMENT:
                return "fitness equipment";

            case STAGES_POWER:
                return "Stages power";
            case VIIIIVA_4IIII_PRECISION_PM:
                return "Precision";

            case MI_COACH_HRM:
                return "My coach";
            case MIO_GLOBAL_ALPHA:
                return "Mio global";
            case PEAR_HRM:
                return "Pear heart rate";
            case SCOSCHE_HRM:
                return "Scosh heart rate";
            case SLEEP_RATE_HR:
                return "Sleep rate heart rate";
            case BEETS_BLU:
                return "Beets BLU";
            case CATEYE_HR:
                return "Cat eye heart rate";
            case SMART_EASE_HR:
                return "Smart ease heart rate";
            case SPREE_FITNESS_MONITOR:
                return "Spree";

            // The spoken label is fixed here and does not follow the constant's name.
            case VIIIIVA_4IIII_HRM:
                return "Four eyes";

            case CATEYE_CSC:
                return "Cat eye speed and cadence";
            case SCOSCHE_SPEED_CADENCE:
                return "Scosh speed and cadence";
            case GENERIC_BIKE_SPEED_CADENCE:
                return "Bike speed and cadence";

            case POWER_BEAM_PRO_BT:
                return "Power beam";
            case KINETIC_IN_RIDE:
                return "Kinetic in ride";
            case GENERIC_BIKE_POWER:
                return "Bike power";

            case TIMEX_M054:
                return "Timex";

            case POLAR_RUN:
                return "Polar run";
            case GENERIC_FOOTPOD:
                return "Footpod";

            case TACX_SATORI:
                return "Tacks";

            case _2INPOWER:
                return "2 in power";
            case POWER2MAX_NG:
                return "power to max";
            case FITIF_PM:
                return "fit if power";
            case PIONEER_PM:
                return "pioneer";

            case INTERNAL_GPS:
                return "GPS";

            case ASSIOMA_PM:
                return "assioma";
            case POWERTAP_P1_LEFT:
                return "left power tap";
            case POWERTAP_P1_RIGHT:
                return "right power tap";
            case POWERTAP_P1S:
                return "power tap p1s";
            case POLAR_LOOK_KEO:
                return "keo power";

            case INTERNAL_BAROMETER:
                return "barometer";

            case INTERNAL_TEMPERATURE:
                return "temperature sensor";

            case INTERNAL_ACCELEROMETER:
                return "accelerometer";

            // Returns a lowercase literal, like most cases below; the case is used exactly as
            // written.
            case ANCS:
                return "apple";

            case SHIMANO_DI2:
                return "DI2";
            case GENERIC_GEAR_SELECTION:
                return "gear device";

            case GENERIC_TYRE_PRESSURE:
                return "tyre pressure sensor";

            case GENERIC_MUSCLE_OXYGEN:
                return "Muscle oxygen";

            case ELITE_DIRETO:
                return "elite direto";

            case TACX_NEO:
                return "neo";

        }
        // Reached for any constant without a case, the DFU constants among them; after
        // Logger.assert_ the generic literal is returned.
        Logger.assert_(productType);
        return "Device";
    }

}
