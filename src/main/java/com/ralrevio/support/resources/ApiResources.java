/*
 * Translates lifestyle levels and connector enum values into Android string resources for display.
 * Methods annotated @StringRes return only a resource id. The Context overloads for connection
 * state and network type resolve that id through Context.getString, so both paths share one
 * mapping, while the other Context overloads look up their text directly. Most methods pass an
 * unrecognised value to Logger.assert_ and return a fallback id or an empty string, but the
 * battery level and display configuration lookups throw AssertionError instead. No state is kept,
 * so calls can come in any order.
 */
package com.ralrevio.support.resources;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.support.R;
import com.ralrevio.support.rflkt.DisplayCfgType;

/**
 * All members are static, so callers need no instance.
 */
public class ApiResources {

    /**
     * Maps the integer lifestyle levels 0 to 4, from Sedentary up to Extra Active, to their
     * display-name ids; for example, 2 yields the Moderately Active name.
     */
    @StringRes
    public static int getLifestyleName(int lifestyle) {
        switch (lifestyle) {
            case 0: return R.string.lifestyle_Sedentary;
            case 1: return R.string.lifestyle_Lightly_Active;
            case 2: return R.string.lifestyle_Moderately_Active;
            case 3: return R.string.lifestyle_Very_Active;
            case 4: return R.string.lifestyle_Extra_Active;
            // Out-of-range input such as 5 or -1 is reported to Logger.assert_ and then falls back
            // to the Lightly Active name, the same id as level 1.
            default:
                Logger.assert_(lifestyle);
                return R.string.lifestyle_Lightly_Active;
        }
    }

    /**
     * Uses the same 0 to 4 scale as getLifestyleName, so a name and its description stay paired
     * for one level value.
     */
    @StringRes
    public static int getLifestyleDesc(int lifestyle) {
        switch (lifestyle) {
            case 0: return R.string.lifestyle_Sedentary_description;
            case 1: return R.string.lifestyle_Lightly_Active_description;
            case 2: return R.string.lifestyle_Moderately_Active_description;
            case 3: return R.string.lifestyle_Very_Active_description;
            case 4: return R.string.lifestyle_Extra_Active_description;
            // As with the name, an unknown level is reported and falls back to the Lightly Active
            // description.
            default:
                Logger.assert_(lifestyle);
                return R.string.lifestyle_Lightly_Active_description;
        }
    }

    /**
     * Returns an id rather than text; toString(Context, NetworkType) resolves it.
     */
    @StringRes
    public static int toString(@NonNull HardwareConnectorTypes.NetworkType networkType) {
        switch (networkType) {
            case BTLE:
                return R.string.network_type_btle;
            case ANT:
                return R.string.network_type_ant_antplus;
            // ANT_PIONEER and ANT_SHIMANO share one private-ANT label, distinct from the ANT+
            // label used for ANT.
            case ANT_PIONEER:
            case ANT_SHIMANO:
                return R.string.network_type_ant_private;
            case GPS:
                return R.string.network_type_gps;
            case SIM:
                return R.string.network_type_sim;
            case INTERNAL:
                return R.string.network_type_internal;
            // Any other network type is logged by name and shown with the BTLE label.
            default:
                Logger.assert_(networkType.name());
                return R.string.network_type_btle;
        }
    }

    /**
     * An unmatched state is logged and falls back to the Disconnected label.
     */
    @StringRes
    public static int toStringId(@NonNull HardwareConnectorEnums.SensorConnectionState sensorConnectionState) {
        switch (sensorConnectionState) {
            case DISCONNECTED:      return R.string.Disconnected;
            case CONNECTING:        return R.string.Connecting;
            case CONNECTED:         return R.string.Connected;
            case DISCONNECTING:     return R.string.Disconnecting;
            default:
                Logger.assert_(sensorConnectionState);
                return R.string.Disconnected;
        }
    }

    /**
     * Delegates to toStringId so the mapping stays in one place; changing an id there changes this
     * text too.
     */
    @NonNull
    public static String toString(@NonNull Context context,
                                  @NonNull HardwareConnectorEnums.SensorConnectionState sensorConnectionState) {
        return context.getString(toStringId(sensorConnectionState));
    }

    /**
     * Resolves the id from toString(NetworkType), so ANT_PIONEER and ANT_SHIMANO give the same
     * text here as well.
     */
    @NonNull
    public static String toString(@NonNull Context context,
                                  @NonNull HardwareConnectorTypes.NetworkType networkType) {
        return context.getString(toString(networkType));
    }

    @NonNull
    public static String toString(@NonNull Context context,
                                  @NonNull Battery.BatteryLevel batteryLevel) {
        switch (batteryLevel) {
            case UNKNOWN:   return context.getString(R.string.battery_level_unknown);
            case CRITICAL:  return context.getString(R.string.battery_level_critical);
            case LOW:       return context.getString(R.string.battery_level_low);
            case GOOD:      return context.getString(R.string.battery_level_good);
            // An unmatched level throws AssertionError rather than returning a fallback, so the
            // caller gets no string.
            default:
                throw new AssertionError(batteryLevel.name());
        }
    }

    /**
     * Reads the text for each of the six handshake states through the Context's Resources.
     */
    @NonNull
    public static String toString(@NonNull Context context,
                                  @NonNull ConfirmConnection.State state) {
        Resources resources = context.getResources();

        switch (state) {
            case ACCEPTED:
                return resources.getString(R.string.ConfirmConnectionState_ACCEPTED);
            case FAILED:
                return resources.getString(R.string.ConfirmConnectionState_FAILED);
            case READY:
                return resources.getString(R.string.ConfirmConnectionState_READY);
            case REJECTED:
                return resources.getString(R.string.ConfirmConnectionState_REJECTED);
            case WAITING_SETUP:
                return resources.getString(R.string.ConfirmConnectionState_WAITING_SETUP);
            case WAITING_USER_CONFIRMATION:
                return resources.getString(R.string.ConfirmConnectionState_WAITING_USER_CONFIRMATION);
            // An unmatched state is logged by name, and the method returns an empty string rather
            // than null.
            default:
                Logger.assert_(state.name());
                return "";
        }
    }

    /**
     * This is the only method here that accepts null input; a null type yields null, so callers
     * must check the result.
     */
    @Nullable
    public static String toString(@NonNull Context context,
                                  @Nullable DisplayCfgType displayCfgType) {
        // The null check has to come before the switch, because switching on a null enum throws
        // NullPointerException.
        if (displayCfgType == null) {
            return null;
        }

        Resources resources = context.getResources();

        switch (displayCfgType) {
            case ECHO:
                return resources.getString(R.string.DisplayCfgType_ECHO);
            case RFLKT:
                return resources.getString(R.string.DisplayCfgType_RFLKT);
            case TIMEX:
                return resources.getString(R.string.DisplayCfgType_TIMEX);
            // A non-null type other than ECHO, RFLKT or TIMEX throws AssertionError.
            default:
                throw new AssertionError(displayCfgType.name());
        }
    }

    /**
     * Turns the outcome of a configuration load into user-facing text, with one string per result
     * value.
     */
    @NonNull
    public static String toString(@NonNull Context context,
                                  @NonNull Rflkt.LoadConfigResult loadConfigResult) {
        Resources resources = context.getResources();

        switch (loadConfigResult) {
            case BUSY:
                return resources.getString(R.string.RflktLoadConfigResult_BUSY);
            case CONFIG_ERROR:
                return resources.getString(R.string.RflktLoadConfigResult_CONFIG_ERROR);
            case CONNECTION_ERROR:
                return resources.getString(R.string.RflktLoadConfigResult_CONNECTION_ERROR);
            case DEVICE_ERROR:
                return resources.getString(R.string.RflktLoadConfigResult_DEVICE_ERROR);
            case LOAD_ALREADY_IN_PROGRESS:
                return resources.getString(R.string.RflktLoadConfigResult_LOAD_ALREADY_IN_PROGRESS);
            case SUCCESS:
                return resources.getString(R.string.RflktLoadConfigResult_SUCCESS);
            case TIMEOUT:
                return resources.getString(R.string.RflktLoadConfigResult_TIMEOUT);
            // An unmatched result is logged by name and yields an empty string.
            default:
                Logger.assert_(loadConfigResult.name());
                return "";
        }
    }

    /**
     * Each of the eight listed activity types, NONE included, has its own label.
     */
    @NonNull
    public static String toString(@NonNull Context context, @NonNull ActivityType activityType) {
        switch (activityType) {
            case CYCLING:
                return context.getString(R.string.ActivityType_CYCLING);
            case INDOOR_CYCLING:
                return context.getString(R.string.ActivityType_INDOOR_CYCLING);
            case NONE:
                return context.getString(R.string.ActivityType_NONE);
            case RUNNING:
                return context.getString(R.string.ActivityType_RUNNING);
            case SWIMMING:
                return context.getString(R.string.ActivityType_SWIMMING);
            case X_COUNTING:
                return context.getString(R.string.ActivityType_X_COUNTING);
            case ELLIPTICAL:
                return context.getString(R.string.ActivityType_ELLIPTICAL);
            case RUNNING_FILTERED:
                return context.getString(R.string.ActivityType_RUNNING_FILTERED);
            // As in toStringId, the enum value itself rather than its name goes to Logger.assert_,
            // and an empty string is returned.
            default:
                Logger.assert_(activityType);
                return "";
        }
    }

}
