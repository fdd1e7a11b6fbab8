/*
 * Turns raw workout readings into display strings and integer unit codes for data fields.
 * getValueString, the CruxDataType overload of format, and the getUnits/getUnitsStr family all go
 * through getValueInfo. getValueInfo switches on the data type and returns a unit code when no
 * value is given, or else the string built by one of the fmt helpers. The unit comes from the
 * caller's workout unit when one is given; otherwise it comes from defaults that read the user's
 * metric and workout-type settings from StdCfgManager on every call. Templates holding [v], [u]
 * and [U] are filled with the value and a unit label from CruxUnitsUtils, and callers reach the
 * shared instance through get().
 */
package com.ralrevio.support.stdworkout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.EnergyConverter;
import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.Temperature;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Kickr;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxUnitsUtils;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.resources.ApiResources;

import java.text.DecimalFormat;
import java.util.Locale;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Provides a single place to format values.
 */
public class StdFormatter extends StdManager implements StdValue.IStdValueFormatter {

    /**
     * Shared logger that records out-of-range unit codes passed to the fmt helpers, such as
     * fmtTemp, fmtSpeed or fmtPwr.
     */
    private final static Logger L = new Logger("StdFormatter");

    /**
     * The singleton keeps the Context it was built with for the life of the process, so the lint
     * warning about a static Context field is suppressed here.
     */
    @SuppressLint("StaticFieldLeak")
    private static StdFormatter sInstance = null;

    /**
     * Returned both for a field with no source and by getNaStr, so both places show the same text.
     */
    private static final String NA_STR = "n/a";

    /**
     * DecimalFormat is not thread-safe, so these two shared instances are only used inside
     * synchronized blocks on themselves. They round half-even, so for example 0.25 formats as
     * "0.2" with one decimal.
     */
    private static final DecimalFormat DF1 = new DecimalFormat("0.0");
    private static final DecimalFormat DF2 = new DecimalFormat("0.00");

    //-------------------------------------------------------

    public StdFormatter(@NonNull Context context) {
        super(context);
    }

    /**
     * Nothing to start; the annotation requires any subclass override to still call super.
     */
    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStart() {

    }

    /**
     * Nothing to stop; subclass overrides must still call super.
     */
    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStop() {

    }

    //-------------------------------------------------------
    // VALUES FOR USE IN STDWORKOUT DATA FIELDS
    //-------------------------------------------------------

    @Override
    @NonNull
    public String getNoWorkoutValueString(@NonNull CruxDefn cruxDefn) {
        // Balance fields get a placeholder because formatting 0 would read "0/100", and the
        // effectiveness/smoothness fields get "--" instead of "0".
        CruxDataType cruxDataType = cruxDefn.getCruxDataType();
        switch (cruxDataType) {
            // ROW1
            case POWER_BIKE_LR_BALANCE:
            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_BIKE_LR_BALANCE_05S:
            case POWER_BIKE_LR_BALANCE_20S:
            case POWER_BIKE_LR_BALANCE_30S:
                return "--/--";

            // ROW2
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT:
            case POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED:
            case POWER_BIKE_PEDAL_SMOOTHNESS_LEFT:
            case POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT:
                return "--";

            // Every other field shows its normal format for a zero reading, built by
            // getValueString, so distances, durations and counts appear as their zero form before
            // a workout starts.
            default:
                return getValueString(cruxDefn, 0);
        }
    }

    /**
     * @return the MISSING value string for the given field (e.g. -- or --/--)
     */
    @NonNull
    @Override
    public String getStaleValueString(@NonNull CruxDefn cruxDefn, double value) {
        // The value argument is not used; the result depends only on whether the field is a
        // balance pair.
        CruxDataType cruxDataType = cruxDefn.getCruxDataType();
        switch (cruxDataType) {
            // ROW1
            case POWER_BIKE_LR_BALANCE:
            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_BIKE_LR_BALANCE_05S:
            case POWER_BIKE_LR_BALANCE_20S:
            case POWER_BIKE_LR_BALANCE_30S:
                return "--/--";

            // Any field that is not a left/right balance shows a single "--".
            default:
                return "--";
        }
    }

    /**
     * @return the value string for freshly received data
     */
    @NonNull
    @Override
    public String getFreshValueString(@NonNull CruxDefn cruxDefn, double value) {
        // Fresh values get the full unit-aware formatting, the same path getNoWorkoutValueString
        // uses for zero.
        return getValueString(cruxDefn, value);
    }

    /**
     * @return the string to indicate there is no knowledge of the value(eg sensor not connected)
     */
    @NonNull
    @Override
    public String getNotSourcedValueString(@NonNull CruxDefn cruxDefn) {
        // The same "n/a" constant that getNaStr returns, whatever the field.
        return NA_STR;
    }

    /**
     * @return the string to indicate that the sensor is in error
     */
    @NonNull
    @Override
    public String getErrorValueString(@NonNull CruxDefn cruxDefn) {
        // Resolved from resources on each call, so the text follows the current locale.
        return getContext().getString(R.string.display_status_error);
    }

    /**
     * @return the string to show while waiting for a value
     */
    @NonNull
    @Override
    public String getWaitingValueString(@NonNull CruxDefn cruxDefn) {
        // Uses the same split as getStaleValueString: the five balance types show "--/--" and
        // everything else shows "--".
        switch (cruxDefn.getCruxDataType()) {
            case POWER_BIKE_LR_BALANCE:
            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_BIKE_LR_BALANCE_05S:
            case POWER_BIKE_LR_BALANCE_20S:
            case POWER_BIKE_LR_BALANCE_30S:
                return "--/--";
            default:
                return "--";
        }
    }

    /**
     * @return the string to indicate that the crux data field is not enabled
     */
    @NonNull
    @Override
    public String getDisabledValueString(@NonNull CruxDefn cruxDefn) {
        // Resolved from resources on each call, so the text follows the current locale.
        return getContext().getString(R.string.display_status_disabled);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // FORMATTERS
    //////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    public String fmtTime(@NonNull TimeInstant timeInstant) {
        // The time pattern is read from user configuration on every call, so a settings change
        // applies to the next value formatted.
        return timeInstant.format(StdCfgManager.get().getUserTimeFormat());
    }

    /**
     * Passes the caller's date style and null as the second style argument.
     */
    @NonNull
    public String fmtDob(@NonNull TimeInstant ti, int dateStyle) {
        return ti.format(dateStyle, null);
    }

    /**
     * Asks for the LONG date style and the SHORT time style, boxed because this overload of format
     * takes Integer arguments.
     */
    public String fmtStartTime(@NonNull TimeInstant timeInstant) {
        return timeInstant.format(Integer.valueOf(TimeInstant.DateTimeStyle.LONG), Integer.valueOf(TimeInstant.DateTimeStyle.SHORT));
    }

    /**
     * One decimal place with a leading zero, e.g. 0.04 gives "0.0" and 12.36 gives "12.4".
     */
    @NonNull
    public String fmtDouble1(double value) {
        // Locks the shared formatter so concurrent callers cannot corrupt its internal state.
        synchronized (DF1) {
            return DF1.format(value);
        }
    }

    /**
     * Two decimal places, e.g. 0.856 gives "0.86".
     */
    @NonNull
    public String fmtDouble2(double value) {
        synchronized (DF2) {
            return DF2.format(value);
        }
    }

    /**
     * Rounds half up to a whole number and then narrows it to int; NaN rounds to 0, so it prints
     * "0".
     */
    @NonNull
    public String fmtInt(double value) {
        return "" + (int) Math.round(value);
    }

    /**
     * Formats a distance as feet and inches (e.g. "3'2\"").
     *
     * @param m - distance, in meters
     * @return a formatted distance string
     */
    @NonNull
    public String fmtDistanceFeetInches(double m) {
        // Rounds to whole inches before splitting, so the inch part stays in 0..11; for example,
        // 38.4 inches rounds to 38 and prints as 3'2".
        int totalNumberOfInches = (int) Math.round(Distance.m_to_in(m));
        // Integer division gives whole feet, and the remainder below gives the leftover inches.
        int feet = totalNumberOfInches / 12;
        int numberOfInchesLeft = totalNumberOfInches % 12;
        return String.format(Locale.US, "%d'%d\"", feet, numberOfInchesLeft);
    }

    /**
     * Formats a given duration, rounded to the nearest second.
     *
     * @param ms - a duration in milliseconds
     * @return the duration formatted using [H]:[mm]:[ss] or [mm]:[ss].
     */
    @NonNull
    public String fmtDuration(long ms) {
        // Rounds to the nearest whole second before formatting, e.g. 1499 ms becomes 1000 and 1500
        // ms becomes 2000.
        ms = Math.round(ms / 1000.0) * 1000L;
        // The period is shown with hours only when needed, otherwise as minutes and seconds.
        TimePeriod timePeriod = TimePeriod.fromMs(ms);
        return timePeriod.format(null, null, "[H]:[mm]:[ss]", "[mm]:[ss]", "[mm]:[ss]");
    }

    /**
     * @param value in percent (0 -> 100)
     * @return the value rounded to a whole percent
     */
    @NonNull
    public String fmtPercent(double value) {
        // Percent values are only rounded, e.g. 47.6 gives "48".
        return fmtInt(value);
    }

    /**
     * @param value grade angle in degrees
     * @return the grade in percent
     */
    @NonNull
    public String fmtGrade(double value) {
        // Converts the grade angle to percent and then shows it with one decimal place.
        return fmtDouble1(Angle.convertDegreesToPercent(value));
    }

    /**
     * @param percentLeft (0 -> 100)
     * @return the left/right balance string (e.g. 48/52)
     */
    @NonNull
    public String fmtBalance(double percentLeft) {
        // Each side is rounded on its own: 48.4 gives "48/52", but 48.5 gives "49/52" because both
        // halves round up.
        return fmtInt(percentLeft) + "/" + fmtInt(100 - percentLeft);
    }

    /**
     * @param zone in the range 0 -> 4
     * @return the given value in the range 1 -> 5
     */
    @NonNull
    public String fmtZone(double zone) {
        // Shifts the zero-based zone to one-based before rounding, so 0 gives "1" and 3.6 gives
        // "5".
        int izone = (int) Math.round(zone + 1);
        return "" + izone;
    }

    /**
     * Code 0 maps to "Burn" and 1 to "Burst"; any other code yields an empty string.
     */
    @NonNull
    public String fmtBbZone(int bbZone) {
        switch (bbZone) {
            case 0:
                return "Burn";
            case 1:
                return "Burst";
            default:
                return "";
        }
    }

    //-------------------------------------------------------
    // GPS HEADING
    //-------------------------------------------------------

    @NonNull
    public String fmtGpsHeading(double gpsHeading) {
        // The heading is normalised first so that the eight 45-degree sectors below cover the
        // whole circle.
        final double heading = Angle.fix360(gpsHeading);

        // Each sector is centred on a compass point and is 45 degrees wide, closed at its lower
        // edge and open at its upper one; north wraps across 0, so 350 and 10 both give the north
        // label. A heading that fails every test, as NaN would, reaches the AssertionError.
        if (heading >= 22.5 && heading < 67.5)
            return getContext().getString(R.string.compass_northeast_abbreviation);
        else if (heading >= 67.5 && heading < 112.5)
            return getContext().getString(R.string.compass_east_abbreviation);
        else if (heading >= 112.5 && heading < 157.5)
            return getContext().getString(R.string.compass_southeast_abbreviation);
        else if (heading >= 157.5 && heading < 202.5)
            return getContext().getString(R.string.compass_south_abbreviation);
        else if (heading >= 202.5 && heading < 247.5)
            return getContext().getString(R.string.compass_southwest_abbreviation);
        else if (heading >= 247.5 && heading < 292.5)
            return getContext().getString(R.string.compass_west_abbreviation);
        else if (heading >= 292.5 && heading < 337.5)
            return getContext().getString(R.string.compass_northwest_abbreviation);
        else if (heading >= 337.5 || heading < 22.5)
            return getContext().getString(R.string.compass_north_abbreviation);
        else
            throw new AssertionError("" + heading);
    }

    //-------------------------------------------------------
    // UNITS COMBO
    //-------------------------------------------------------

    @NonNull
    public String fmtKickrMode(@NonNull Kickr.BikeTrainerMode mode) {
        // ERG and FTP come from localised resources; the other modes use fixed abbreviations, and
        // NONE shows "ERR".
        switch (mode) {
            case STANDARD:
                return "STD";
            case RESISTANCE:
                return "RES";
            case ERG:
                return getContext().getString(R.string.ERG);
            case FTP:
                return getContext().getString(R.string.FTP);
            case SIM:
                return "SIM";
            case NONE:
                return "ERR";
            default:
                // A mode added to the enum but not listed here is reported and then shown as
                // "STD".
                Logger.assert_(mode);
                return "STD";
        }
    }

    /**
     * @return latitude or logitude
     */
    @NonNull
    public String fmtLatLon(double latLon) {
        // Uses Double.toString, so the output does not depend on locale, keeps full precision, and
        // can switch to exponent form for very small values (e.g. 1.0E-4).
        return "" + latLon;
    }

    /**
     * Input is in Celsius: code 18 rounds it as is, 19 converts it to Fahrenheit first, and any
     * other code logs an error and falls back to rounded Celsius.
     */
    @SuppressLint("SwitchIntDef")
    @NonNull
    public String fmtTemp(double tempC, int outUnits /* Temperature CruxUnits */) {
        switch (outUnits) {
            case 18:
                return fmtInt(tempC);
            case 19:
                return fmtInt(Temperature.convertDegreesCelciusToFahrenheit(tempC));
            default:
                L.e("fmtTemp invalid units", outUnits);
                return fmtInt(tempC);
        }
    }

    /**
     * Formats the number first and then fills the template with the same unit code, so the number
     * and the label always agree.
     */
    @NonNull
    public String fmtWeight(double weightKg, int outUnits, @NonNull String stringFormat) {
        final String valueStr = fmtWeight(weightKg, outUnits);
        return format(valueStr, outUnits, stringFormat);
    }

    /**
     * Input is in kilograms: code 34 rounds it as is, 35 converts it to pounds first, and any
     * other code logs an error and falls back to kilograms.
     */
    @SuppressLint("SwitchIntDef")
    @NonNull
    public String fmtWeight(double weightKg, int outUnits /* Weight CruxUnits */) {
        switch (outUnits) {
            case 34:
                return fmtInt(weightKg);
            case 35:
                return fmtInt(Weight.kg_to_lbs(weightKg));
            default:
                L.e("fmtWeight invalid units", outUnits);
                return fmtInt(weightKg);
        }
    }

    /**
     * Input is in metres per second; each unit code picks a conversion and a precision.
     */
    @SuppressLint("SwitchIntDef")
    @NonNull
    public String fmtSpeed(double speedMps, int outUnits /* Speed CruxUnits */) {
        switch (outUnits) {
            case 13:
                return fmtDouble1(Speed.mps_to_kph(speedMps));
            case 14:
                return fmtDouble1(Speed.mps_to_mph(speedMps));
            case 22:
                // Code 22 scales the speed by 60 and rounds it, e.g. 2.5 gives "150"; code 23
                // converts that per-minute distance to feet.
                return fmtInt(speedMps * 60);
            case 23:
                return fmtInt(Distance.m_to_ft(speedMps * 60));
            case 30:
                // Code 30 scales by 3600, e.g. 0.5 gives "1800".
                return fmtInt(speedMps * 3600);

            case 31:
                // Near-zero speeds show "--" rather than a pace, because the time per kilometre
                // grows without bound as the speed approaches zero.
                if (speedMps < 0.01) {
                    return "--";
                } else {
                    // Minutes per kilometre are turned into milliseconds (e.g. 5.5 min gives
                    // 330000 ms) so that fmtDuration can show them as a time.
                    double speedMPK = Speed.convertMetersPerSecondToMinutesPerKilometer(speedMps, 99);
                    long speedMs = (long) (speedMPK * 60000);
                    return fmtDuration(speedMs);
                }
            case 32:
                if (speedMps < 0.01) {
                    return "--";
                } else {
                    double speedMPM = Speed.convertMetersPerSecondToMinutesPerMile(speedMps, 99);
                    long speedMs = (long) (speedMPM * 60000);
                    return fmtDuration(speedMs);
                }
            default:
                L.e("fmtSpeed invalid units", outUnits);
                return fmtDouble1(speedMps);
        }
    }

    /**
     * @param value        the speed to format
     * @param speedUnits   the speed CruxUnits
     * @param stringFormat to be used is to be (one of)
     *                     [v]                 1.0
     *                     [v] [u]             1.0 kph
     *                     [v] [U]             1.0 KPH
     * @return A formatted speed string (e.g. 1.0 KPH).
     */
    @NonNull
    public String fmtSpeed(double value, int speedUnits, @NonNull String stringFormat) {
        final String valueStr = fmtSpeed(value, speedUnits);
        return format(valueStr, speedUnits, stringFormat);
    }

    /**
     * Input is in metres: code 20 rounds it, 33 converts to centimetres, 11 shows one decimal of
     * the kilometre value, 21 rounds the feet value, and 12 shows one decimal of the mile value.
     * For example, 1234.6 with code 20 gives "1235".
     */
    @SuppressLint("SwitchIntDef")
    @NonNull
    public String fmtDistance(double distanceM, int outUnits /* Distance CruxUnits */) {
        switch (outUnits) {
            case 20:
                return fmtInt(distanceM);
            case 33:
                return fmtInt(Distance.m_to_cm(distanceM));
            case 11:
                return fmtDouble1(Distance.m_to_km(distanceM));
            case 21:
                return fmtInt(Distance.m_to_ft(distanceM));
            case 12:
                return fmtDouble1(Distance.m_to_mi(distanceM));
            default:
                L.e("fmtDistance invalid units", outUnits);
                return fmtInt(distanceM);
        }
    }

    /**
     * Picks a unit code for fmtDistance from the metric setting and the magnitude; the small units
     * are used only when isSmall is set and the distance is below 1000 in that unit.
     */
    public int getDistanceUnits(double distanceM, boolean isSmall) {
        if (isMetric_SpeedDistance()) {
            // Metric example: with isSmall set, 850 m gives 20 and 1500 m gives 11. Without
            // isSmall, the result is always 11. The negated test sends NaN to the small unit.
            if (isSmall && !(distanceM >= 1000.0)) {
                return 20;
            } else {
                return 11;
            }
        } else {
            final double distanceFT = Distance.m_to_ft(distanceM);
            // The threshold is checked against the feet value, so the switch to code 12 depends on
            // the converted distance, not on metres.
            if (isSmall && !(distanceFT >= 1000.0)) {
                return 21;
            } else {
                return 12;
            }
        }
    }

    /**
     * The unit is chosen from the value itself, so the same field can change units as the distance
     * grows.
     */
    @NonNull
    public String fmtDistance(double value, boolean isSmall) {
        return fmtDistance(value, getDistanceUnits(value, isSmall));
    }

    /**
     * @param value        the distance to format
     * @param isSmall      whether small distances use meters or feet
     * @param stringFormat to be used is to be (one of)
     *                     [v]                 1.0
     *                     [v] [u]             1.0 mi
     *                     [v] [U]             1.0 MI
     */
    @NonNull
    public String fmtDistance(double value, boolean isSmall, @NonNull String stringFormat) {
        // The unit is computed once and used for both the number and the label, so they cannot
        // disagree.
        final int units = getDistanceUnits(value, isSmall);
        final String valueStr = fmtDistance(value, units);
        return format(valueStr, units, stringFormat);
    }

    /**
     * @param value        to be formated
     * @param units        the distance CruxUnits
     * @param stringFormat to be used is to be (one of)
     *                     [v]                 1.0
     *                     [v] [u]             1.0 mi
     *                     [v] [U]             1.0 MI
     */
    @NonNull
    public String fmtDistance(double value, int units, @NonNull String stringFormat) {
        final String valueStr = fmtDistance(value, units);
        return format(valueStr, units, stringFormat);
    }

    /**
     * Returns the number and its unit label as separate strings so callers can lay them out apart;
     * both come from a single unit choice.
     */
    @NonNull
    public PairNonNull<String, String> fmtDistanceParts(double distance, boolean isSmall, boolean toUpperCase) {
        final int doisUnits = getDistanceUnits(distance, isSmall);

        // The label is looked up for the unit code that is also used for the number below.
        String isString = CruxUnitsUtils.getString(getContext(), doisUnits);

        // Uppercasing uses the default locale, unlike format, which uses Locale.US. If no default
        // locale is available, the label stays as it is and the problem is logged.
        if (toUpperCase) {
            Locale defLocale = Locale.getDefault();
            if (defLocale != null) {
                isString = isString.toUpperCase(defLocale);
            } else {
                L.e("fmtDistanceParts defaultLocale null");
            }
        }

        // Formatting with the same unit code keeps the number consistent with the label.
        final String valueString = fmtDistance(distance, doisUnits);

        return new PairNonNull<>(valueString, isString);
    }

    /**
     * Input is in mechanical watts: code 4 rounds it, while 3 and 5 first convert through
     * EnergyConverter. Unknown codes log an error and fall back to watts.
     */
    @SuppressLint("SwitchIntDef")
    @NonNull
    public String fmtPwr(double powerW, int outUnits /* Power CruxUnits */) {
        switch (outUnits) {
            case 4:
                return fmtInt(powerW);
            case 3:
                return fmtInt(EnergyConverter.mechWatts_to_CalPerHr(powerW));
            case 5:
                return fmtInt(EnergyConverter.mechWatts_to_metabolicKjoulesPerHr(powerW));
            default:
                L.e("fmtPwr invalid units", outUnits);
                return fmtInt(powerW);
        }
    }

    /**
     * Input is in joules: code 1 rounds it, 28 divides by 1000, 0 converts to calories, and 2
     * converts to metabolic joules and then divides by 1000.
     */
    @SuppressLint("SwitchIntDef")
    @NonNull
    public String fmtWork(double workJ, int outUnits /* Work CruxUnits */) {
        switch (outUnits) {
            case 1:
                return fmtInt(workJ);
            case 28:
                // For example, 500000 J with code 28 gives "500".
                return fmtInt(workJ / 1000d);
            case 0:
                return fmtInt(EnergyConverter.mechJoules_to_Cal(workJ));
            case 2:
                return fmtInt(EnergyConverter.mechJoules_to_metabolicJoules(workJ) / 1000d);
            default:
                L.e("fmtWork invalid units", outUnits);
                return fmtInt(workJ);
        }
    }

    /**
     * Input is in newtons per square metre: code 8 rounds it as is, and 40 converts it to psi
     * before rounding.
     */
    @SuppressLint("SwitchIntDef")
    @NonNull
    public String fmtPressure(double pressureNpM2, int outUnits /* Pressure CruxUnits */) {
        switch (outUnits) {
            case 8:
                // Rounds directly instead of through fmtInt; the result is the same.
                return "" + (int)Math.round(pressureNpM2);
            case 40:
                return "" + (int) Math.round(Pressure.NpM2_to_psi(pressureNpM2));
            default:
                L.e("fmtPressure invalid units", outUnits);
                return "" + (int) Math.round(pressureNpM2);
        }
    }

    /**
     * @param battLevelCode See Battery.BatteryLevel
     * @return String for a battery level code
     */
    @NonNull
    private String fmtBatteryLevel(double battLevelCode) {
        // The value is truncated to an int code; a code that Battery.BatteryLevel does not
        // recognise shows "Err".
        Battery.BatteryLevel battLevel = Battery.BatteryLevel.fromCode((int) battLevelCode);
        if (battLevel == null) {
            return "Err";
        } else {
            return ApiResources.toString(getContext(), battLevel);
        }
    }

    /**
     * Rounds the score to a whole number.
     */
    public String fmtTScore(double value) {
        return fmtInt(value);
    }

    /**
     * Only code 42 is expected; any other code is logged but produces the same rounded output.
     */
    @NonNull
    public String fmtMilliseconds(double value, int units /* Milliseconds CruxUnits */) {
        switch (units) {
            case 42:
                return "" + fmtInt(value);
            default:
                L.e("fmtMilliseconds invalid units", units);
                return fmtInt(value);
        }
    }

    /**
     * Rounds the per-minute value that getValueInfo has already scaled.
     */
    private String fmtRpm(double rpm, int units /* Rpm CruxUnits */) {
        return fmtInt(rpm);
    }

    /**
     * Acceleration is shown with one decimal place.
     */
    @NonNull
    public String fmtAccel(double accel) {
        return fmtDouble1(accel);
    }

    @NonNull
    public String fmtTorque(double torque) {
        return fmtDouble1(torque);
    }

    /**
     * The intensity and variability values (this method and fmtVi) are shown with two decimals,
     * e.g. 0.856 gives "0.86".
     */
    @NonNull
    public String fmtIf(double if_) {
        return fmtDouble2(if_);
    }

    @NonNull
    public String fmtVi(double vi) {
        return fmtDouble2(vi);
    }

    /**
     * The stress score is rounded to a whole number.
     */
    @NonNull
    public String fmtTss(double tss) {
        return fmtInt(tss);
    }

    //-------------------------------------------------------
    // CONVERT CruxValue INTO STRINGS
    //-------------------------------------------------------

    /**
     * @param defn    the data field to format
     * @param noValue the raw value to format
     * @return A formatted value for use in the given CruxDefn.
     */
    @NonNull
    private String getValueString(@NonNull CruxDefn defn, double noValue) {
        // Autoboxing the primitive argument means getValueInfo always takes its formatting branch
        // here, so the result is a String.
        CruxDataType cruxDataType = defn.getCruxDataType();
        final CruxAvgType cruxAvgType = defn.getCruxAvgType();

        // ACCUM_OVER_TIME require a different formatting than standard data field
        if (cruxAvgType != null && cruxAvgType == CruxAvgType.ACCUM_OVER_TIME) {

            // An accumulated-over-time field is formatted as its rate type, while still using the
            // unit stored on the definition. If there is no rate type, the base type is used after
            // the assertion.
            final CruxDataType rate = cruxDataType.getRateType();
            if (rate != null) {
                cruxDataType = rate;
            } else {
                Logger.assert_("getValueInfo invalid CruxDataType for CruxAvgType.ACCUM_OVER_TIME");
            }
        }

        // The definition's unit takes priority over the defaults inside getValueInfo, except for
        // the distance-remaining types, which choose their own unit.
        final Object valueInfo = getValueInfo(cruxDataType, noValue, defn.getUnits());
        return (String) valueInfo;
    }

    @NonNull
    public String format(@NonNull CruxDataType cruxDataType, double value,
                         @Nullable Integer workoutUnit, @NonNull String template) {
        final String value_str = (String) getValueInfo(cruxDataType, value, workoutUnit);
        // With no workout unit given, a second lookup with a null value fetches the default unit
        // code. That is the same unit the value branch above fell back to, so the label agrees
        // with the number. The distance-remaining fields take their unit from the value instead,
        // so their label is taken from the value too.
        int unit = workoutUnit != null ? workoutUnit : (int) getValueInfo(cruxDataType, null, null);
        // These seven types are exactly the ones for which getValueInfo ignores the workout unit.
        // Giving them a unit here keeps the label in step with the number.
        switch (cruxDataType) {
            case ROUTE_DISTANCE_REMAINING:
            case ROUTE_DISTANCE_NEXT_COURSE_POINT:
            case SEGMENT_DISTANCE_REMAINING:
            case PLAN_INTERVAL_DISTANCE:
            case PLAN_INTERVAL_DISTANCE_REMAINING:
            case PLAN_WORKOUT_DISTANCE:
            case PLAN_WORKOUT_DISTANCE_REMAINING:
                // This matches the threshold getValueInfo uses. For example, in metric 1500 m is
                // formatted with code 11, and this line gives the label for code 11 as well.
                unit = getDistanceUnits(value, true);
                break;
        }
        return format(value_str, unit, template);
    }

    /**
     * @param workoutUnit the unit int as per CruxValue, resolved via CruxUnitsUtils.getString(getContext(), workoutUnit)
     * @param template    the string format to be used is to be (one of)
     *                    [v]                 1.9
     *                    [v] [U]             1.9 KPH
     *                    [v] [u]             1.9 kph
     * @return A formatted value for use in the given CruxDataType.
     */
    @NonNull
    public String format(@NonNull String value, int workoutUnit, @NonNull String template) {
        // The label is looked up for the given code; format then applies case changes with
        // Locale.US so the result does not depend on the device locale.
        final String workoutUnitStr = CruxUnitsUtils.getString(getContext(), workoutUnit);
        // String.replace substitutes every occurrence of each token; a template without tokens is
        // returned unchanged, so "[v]" alone gives only the number.
        final String output = template.replace("[v]", value).
                replace("[u]", workoutUnitStr.toLowerCase(Locale.US)).
                replace("[U]", workoutUnitStr.toUpperCase(Locale.US));
        return output;
    }

    /**
     * @param cruxDataType the type to return the units string for
     * @return The units string (See CruxUnitsUtils) for use in the given CruxDataType.
     */
    @NonNull
    public String getUnitsStr(@NonNull CruxDataType cruxDataType, boolean shortUnits) {
        // Uses the default unit code from getValueInfo, with no workout unit applied.
        final int unit = getUnits(cruxDataType);
        return CruxUnitsUtils.getString(getContext(), unit, shortUnits);
    }

    /**
     * @return The units string (See CruxUnitsUtils) for use in the given CruxDefn.
     */
    @NonNull
    public String getUnitsStr(@NonNull CruxDefn defn, boolean shortUnits) {
        // Applies the same rate-type swap as getValueString, then returns the default unit code
        // for the resulting type.
        final int unit = getUnits(defn);
        return CruxUnitsUtils.getString(getContext(), unit, shortUnits);
    }

    /**
     * @return The units res id for use in the given CruxDataType.
     */
    public int getUnitsStrId(@NonNull CruxDataType cruxDataType) {
        // Returns the resource id instead of the resolved text, so the caller can resolve it in
        // its own Context.
        final int unit = getUnits(cruxDataType);
        return CruxUnitsUtils.getStringId(unit);
    }

    /**
     * @return The units for use in the given CruxDataType.
     */
    public int getUnits(@NonNull CruxDataType cruxDataType) {
        // A null value makes getValueInfo return an Integer unit code, which is unboxed here.
        return (int) getValueInfo(cruxDataType, null, null);
    }

    /**
     * @return The units for use in the given CruxDefn.
     */
    public int getUnits(@NonNull CruxDefn defn) {

        // The substitution rule below must stay the same as in getValueString, or the unit label
        // would describe a different type than the number.
        CruxDataType cruxDataType = defn.getCruxDataType();

        final CruxAvgType cruxAvgType = defn.getCruxAvgType();
        if (cruxAvgType != null && cruxAvgType == CruxAvgType.ACCUM_OVER_TIME) {
            final CruxDataType rate = cruxDataType.getRateType();
            if (rate != null) {
                cruxDataType = rate;
            } else {
                // If it's not a valid sum or average, we just use the base datatype
                Logger.assert_("getValueInfo invalid CruxDataType for CruxAvgType.ACCUM_OVER_TIME");
            }
        }
        // Unlike getValueString, this does not consult the definition's own unit; it returns the
        // type's default code.
        return (int) getValueInfo(cruxDataType, null, null);
    }

    /**
     * @param cruxDataType to return the default stock formatter for
     * @param value        or null to get the units
     * @return a VALUE_INFO (either the formatted value or the value units)
     */
    @NonNull
    private Object getValueInfo(@NonNull CruxDataType cruxDataType, @Nullable Double value,
                                @Nullable Integer workoutUnit) {

        // This flag selects the result kind: an Integer unit code when true, and a formatted
        // String when false. Callers cast the result to match.
        final boolean noValue = value == null;

        // In most branches the code returned for no value is the same as the fallback used when
        // workoutUnit is null, so the labels from getUnits match the numbers formatted without a
        // unit.
        switch (cruxDataType) {

            case HEART_BEATS:
            case CRANK_REVS:
            case MA_SMOOTHNESS:
            case MA_VERT_OCS_CM:
            case REVS:
                // Counts are rounded to whole numbers.
                return noValue ? 7 : fmtInt(value);

            case WORKOUT_TYPE:
                return noValue ? 7 : fmtInt(value);

            case NIKE_FUEL:
                return noValue ? 25 : fmtInt(value);

            case NIKE_FUEL_RATE:
                // The stored rate is multiplied by 60 before rounding, e.g. 0.5 gives "30".
                // CALORIE_RATE below works the same way with 3600.
                return noValue ? 26 : fmtInt(value * 60);

            case KICKR_ERG:
                return noValue ? 4 : fmtPwr(value, workoutUnit != null ? workoutUnit : 4);

            case KICKR_LVL:
                return noValue ? 7 : fmtInt(value);

            case KICKR_RES:
                return noValue ? 10 : fmtPercent(value);

            case KICKR_MODE:

                if (noValue) return 7;

                // The value is rounded to the nearest mode code, e.g. 2.6 gives code 3.
                Kickr.BikeTrainerMode mode = Kickr.BikeTrainerMode.fromCode((int) Math.round(value));
                // A code that the enum does not recognise is shown as NONE, which fmtKickrMode
                // displays as "ERR".
                return mode != null ? fmtKickrMode(mode) : fmtKickrMode(Kickr.BikeTrainerMode.NONE);

            case TORQUE_BIKE:
            case TORQUE_BIKE_03S:
            case TORQUE_BIKE_05S:
            case TORQUE_BIKE_20S:
            case TORQUE_BIKE_30S:
                return noValue ? 27 : fmtTorque(value);

            case POWER_TO_WEIGHT:
                return noValue ? 7 : fmtDouble1(value);

            case POWER:
            case POWER_BIKE:
            case POWER_BIKE_LEFT:
            case POWER_BIKE_RIGHT:
            case POWER_03S:
            case POWER_05S:
            case POWER_20S:
            case POWER_30S:
            case POWER_60S:
            case POWER_05M:
            case POWER_20M:
            case POWER_30M:
            case POWER_60M:
            case ROUTE_TARGET_POWER:
            case PLAN_TARGET_POWER_LO:
            case PLAN_TARGET_POWER_HI:
                return noValue ? 4 : fmtPwr(value, workoutUnit != null ? workoutUnit : 4);

            case POWER_BIKE_NP:
                return noValue ? 7 : fmtInt(value);

            case POWER_BIKE_IF:
                return noValue ? 7 : fmtIf(value);

            case POWER_BIKE_VI:
                return noValue ? 7 : fmtVi(value);

            case POWER_BIKE_TSS:
                return noValue ? 7 : fmtTss(value);

            case POWER_BIKE_PERCENT_FTP:
            case POWER_BIKE_03S_PERCENT_FTP:
            case POWER_BIKE_05S_PERCENT_FTP:
            case POWER_BIKE_20S_PERCENT_FTP:
            case POWER_BIKE_30S_PERCENT_FTP:
                return noValue ? 10 : fmtInt(value);

            case BATTERY_LOCAL:
            case BATTERY_REMOTE:
                return noValue ? 10 : fmtPercent(value);

            case CALORIES:
                return noValue ? 0 : fmtInt(value);

            case WORK:
            case WORK_BIKE:
                return noValue ? 28 : fmtWork(value, workoutUnit != null ? workoutUnit : 28);

            case CALORIE_RATE:
                // The rate is multiplied by 3600, e.g. 0.25 gives "900".
                return noValue ? 3 : fmtInt(value * 3600);

            case MA_GCT_MS:
                return noValue ? 42 : fmtMilliseconds(value, workoutUnit != null ? workoutUnit : 42);

            case SPEED:
            case SPEED_BIKE:
            case SPEED_GPS:
            case SPEED_RUN:
            case ROUTE_TARGET_SPEED:
                return noValue ? getSpeedUnits() : fmtSpeed(value, workoutUnit != null ? workoutUnit : getSpeedUnits());

            case GAP:
                return noValue ? getSpeedUnits() : fmtSpeed(value, workoutUnit != null ? workoutUnit : getSpeedUnits());

            case VERT_SPEED:
            case VERT_SPEED_GPS:
            case VERT_SPEED_BAROM:
            case VERT_SPEED_ROUTE:
                return noValue ? 30 : fmtSpeed(value, workoutUnit != null ? workoutUnit : 30);

            case DISTANCE:
            case DISTANCE_BIKE:
            case DISTANCE_GPS:
            case DISTANCE_RUN:
                if (isMetric_SpeedDistance()) {
                    return noValue ? 11 : fmtDistance(value, workoutUnit != null ? workoutUnit : 11);
                } else {
                    return noValue ? 12 : fmtDistance(value, workoutUnit != null ? workoutUnit : 12);
                }

            // These types ignore workoutUnit and choose their unit from the value. format repeats
            // the same choice so that the label matches.
            case ROUTE_DISTANCE_REMAINING:
            case ROUTE_DISTANCE_NEXT_COURSE_POINT:
            case SEGMENT_DISTANCE_REMAINING:
            case PLAN_INTERVAL_DISTANCE:
            case PLAN_INTERVAL_DISTANCE_REMAINING:
            case PLAN_WORKOUT_DISTANCE:
            case PLAN_WORKOUT_DISTANCE_REMAINING:
                if (isMetric_SpeedDistance()) {
                    if (noValue) {
                        return 20;
                    }
                    // Metric example: 999 m gives code 20, a whole number of metres, and 1000 m
                    // gives code 11, one decimal.
                    if (value >= 1000.0) {
                        return fmtDistance(value, 11);
                    } else {
                        return fmtDistance(value, 20);
                    }
                } else {
                    if (noValue) {
                        return 21;
                    }
                    // The threshold is checked against the feet value, the same test that
                    // getDistanceUnits applies with isSmall set.
                    final double distanceFT = Distance.m_to_ft(value);
                    if (distanceFT >= 1000.0) {
                        return fmtDistance(value, 12);
                    } else {
                        return fmtDistance(value, 21);
                    }
                }

            case ASCENT:
            case DESCENT:
            case ASCENT_GPS:
            case DESCENT_GPS:
            case ASCENT_BAROM:
            case DESCENT_BAROM:
            case ASCENT_ROUTE:
            case DESCENT_ROUTE:
                if (isMetric_Elevation()) {
                    return noValue ? 20 : fmtDistance(value, workoutUnit != null ? workoutUnit : 20);
                } else {
                    return noValue ? 21 : fmtDistance(value, workoutUnit != null ? workoutUnit : 21);
                }

            case HOR_ACC:
            case HOR_ACC_GPS:
            case HOR_ACC_ROUTE:
                if (isMetric_SpeedDistance()) {
                    return noValue ? 20 : fmtDistance(value, workoutUnit != null ? workoutUnit : 20);
                } else {
                    return noValue ? 21 : fmtDistance(value, workoutUnit != null ? workoutUnit : 21);
                }

            case ELEVATION:
            case ELEVATION_GPS:
            case ELEVATION_BAROM:
            case ELEVATION_ROUTE:
                if (isMetric_Elevation()) {
                    return noValue ? 20 : fmtDistance(value, workoutUnit != null ? workoutUnit : 20);
                } else {
                    return noValue ? 21 : fmtDistance(value, workoutUnit != null ? workoutUnit : 21);
                }

            case GRADE:
            case GRADE_BAROM:
            case GRADE_GPS:
            case GRADE_ROUTE:
                return noValue ? 7 : fmtGrade(value);

            case TIME:
                // The reading is truncated to whole milliseconds before being formatted with the
                // user's time pattern.
                return noValue ? 7 : fmtTime(TimeInstant.fromMs(value.longValue()));

            case POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT:
            case POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED:
            case POWER_BIKE_PEDAL_SMOOTHNESS_LEFT:
            case POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT:
            case POWER_BIKE_LEFT_PERC:
            case POWER_BIKE_RIGHT_PERC:
                return noValue ? 10 : fmtPercent(value);

            case POWER_BIKE_LR_BALANCE:
            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_BIKE_LR_BALANCE_05S:
            case POWER_BIKE_LR_BALANCE_20S:
            case POWER_BIKE_LR_BALANCE_30S:
                return noValue ? 10 : fmtBalance(value);

            case MA_SMOOTHNESS_X:
            case MA_SMOOTHNESS_Y:
            case MA_SMOOTHNESS_Z:
                return noValue ? 7 : fmtInt(value);

            case LAP_INDEX:
            case INTERVAL_INDEX:
                return noValue ? 7 : fmtInt(value);

            case PLAN_INTERVAL_INDEX:
                // The index is shifted from zero-based to one-based, e.g. 0 gives "1".
                return noValue ? 7 : fmtInt(value + 1);

            case PLAN_INTERVAL_COUNT:
                return noValue ? 7 : fmtInt(value);

            case HEARTRATE:
            case PLAN_TARGET_HEARTRATE_LO:
            case PLAN_TARGET_HEARTRATE_HI:
                // Stored heart rate and its targets are multiplied by 60, e.g. 2.5 gives "150".
                return noValue ? 15 : fmtInt(value * 60);

            case TIZ_HR1:
            case TIZ_HR2:
            case TIZ_HR3:
            case TIZ_HR4:
            case TIZ_HR5:
                // The time-in-zone value is truncated to whole milliseconds, and fmtDuration then
                // rounds it to the nearest second.
                return noValue ? 7 : fmtDuration(value.longValue());

            case TIZ_HR_BURN:
            case TIZ_HR_BURST:
                return noValue ? 7 : fmtDuration(value.longValue());

            case HEARTRATE_PERC:
                return noValue ? 10 : fmtPercent(value);

            case HEARTRATE_ZONE:
                return noValue ? 7 : fmtZone(value);

            case TIZ_PWR1:
            case TIZ_PWR2:
            case TIZ_PWR3:
            case TIZ_PWR4:
            case TIZ_PWR5:
            case TIZ_PWR6:
            case TIZ_PWR7:
            case TIZ_PWR8:
                return noValue ? 7 : fmtDuration(value.longValue());

            case CADENCE:
            case CADENCE_BIKE:
            case PLAN_TARGET_CADENCE_LO:
            case PLAN_TARGET_CADENCE_HI:
                // Cadence is multiplied by 60, e.g. 1.5 gives "90".
                return noValue ? 16 : fmtRpm(value * 60, workoutUnit != null ? workoutUnit : 16);

            case CADENCE_RUN:
                // Run cadence is multiplied by 120 instead of 60, so 1.5 gives "180".
                return noValue ? 41 : fmtInt(value * 120);

            case HEMOGLOBIN_SATURATED_PERCENT:
                return noValue ? 10 : fmtDouble1(value);

            case HEMOGLOBIN_TOTAL_CONCENTRATION:
                return noValue ? 29 : fmtDouble2(value);

            case GEAR_COUNT_FRONT:
            case GEAR_COUNT_REAR:
                return noValue ? 7 : fmtInt(value);

            case GEAR_INDEX_FRONT:
            case GEAR_INDEX_REAR:
                return noValue ? 7 : fmtInt(value);

            case PWR_ZONE:
                return noValue ? 7 : fmtZone(value);

            case SPD_ZONE:
                return noValue ? 7 : fmtZone(value);

            case RUN_STRIDES:
                return noValue ? 7 : fmtInt(value);

            case LAT:
            case LON:
            case LAT_GPS:
            case LON_GPS:
            case LAT_ROUTE:
            case LON_ROUTE:
                // Coordinates are passed through Double.toString without rounding.
                return noValue ? 17 : fmtLatLon(value);

            case TEMPERATURE:
                if (isMetric_Temperature()) {
                    return noValue ? 18 : fmtTemp(value, workoutUnit != null ? workoutUnit : 18);
                } else {
                    return noValue ? 19 : fmtTemp(value, workoutUnit != null ? workoutUnit : 19);
                }

            case TYRE_PRESSURE_FRONT:
            case TYRE_PRESSURE_REAR:
                return noValue ? 40 : fmtPressure(value, workoutUnit != null ? workoutUnit : 40);

            case TYRE_PRESSURE_FRONT_OK:
            case TYRE_PRESSURE_REAR_OK:
                return noValue ? 7 : fmtInt(value);

            case HEADING:
            case HEADING_GPS:
            case HEADING_ROUTE:
                return noValue ? 17 : fmtGpsHeading(value);

            case DURATION_ACTIVE:
            case DURATION_PAUSED:
            case DURATION_TOTAL:
                return noValue ? 7 : fmtDuration(value.longValue());

            case SEGMENT_DURATION_ACTIVE:
                return noValue ? 7 : fmtDuration(value.longValue());

            case SEGMENT_DURATION_TARGET:
            case SEGMENT_DURATION_ESTIMATED:
                return noValue ? 7 : fmtDuration(value.longValue());

            case SEGMENT_AHEAD_BEHIND_TIME:
                return noValue ? 7 : fmtDuration(value.longValue());

            case PLAN_INTERVAL_DURATION_REMAINING:
            case PLAN_INTERVAL_DURATION:
            case PLAN_WORKOUT_DURATION_REMAINING:
            case PLAN_WORKOUT_DURATION:
                return noValue ? 7 : fmtDuration(value.longValue());

            case ACCEL_X:
            case ACCEL_Y:
            case ACCEL_Z:
                return noValue ? 9 : fmtAccel(value);

            case BB_ZONE:
                // The value is rounded to the nearest zone code first, so 0.4 gives "Burn" and 0.6
                // gives "Burst".
                return noValue ? 7 : fmtBbZone((int) Math.round(value));

            case PRESSURE_BAROM:
                return noValue ? 8 : fmtPressure(value, workoutUnit != null ? workoutUnit : 8);

            case RELATIVE_EFFORT:
                return noValue ? 7 : fmtInt(value);

            case PIONEER_PM_EFFICIENCY:
                return noValue ? 10 : fmtInt(value);

        }
        // A type with no case above is reported, then formatted as a rounded integer with the same
        // fallback unit code as the plain-count types.
        Logger.assert_(cruxDataType);
        return noValue ? 7 : fmtInt(value);
    }

    //----------------------------------------------------------------
    // Helpers (required by getValueInfo)
    //----------------------------------------------------------------

    private boolean isSpeedAsPace() {
        // The current workout type is read from configuration on every call, so switching to a run
        // changes speed fields to pace at once.
        final int workoutType = StdCfgManager.get().getAppWorkoutType(null, null);
        final boolean isRun = CruxWorkoutType.isRun(workoutType);
        return isRun;
    }

    /**
     * Gives the default unit code for speed fields from two settings; the codes match the fmtSpeed
     * branches.
     */
    private int getSpeedUnits() {
        final boolean isMetric = isMetric_SpeedDistance();
        final boolean isPace = isSpeedAsPace();

        int speedUnits;
        // Metric uses 31 for pace (through minutes per kilometre) and 13 for speed (through kph).
        // Imperial uses 32 and 14.
        if (isMetric) {
            if (isPace) {
                speedUnits = 31;
            } else {
                speedUnits = 13;
            }
        } else {
            if (isPace) {
                speedUnits = 32;
            } else {
                speedUnits = 14;
            }
        }

        return speedUnits;
    }

    /**
     * Like the elevation and temperature checks below, this reads configuration on every call and
     * caches nothing.
     */
    private boolean isMetric_SpeedDistance() {
        return StdCfgManager.get().isUserMetric_SpeedDistance();
    }

    private boolean isMetric_Elevation() {
        return StdCfgManager.get().isUserMetric_Elevation();
    }

    private boolean isMetric_Temperature() {
        return StdCfgManager.get().isUserMetric_Temperature();
    }

    //-------------------------------------------------------

    @NonNull
    public String getNaStr() {
        // Exposes the same constant that getNotSourcedValueString returns, so callers outside the
        // field formatter show the same text.
        return NA_STR;
    }

    //-------------------------------------------------------
    // Factory
    //-------------------------------------------------------

    @NonNull
    public static synchronized StdFormatter get() {
        // The instance is fetched lazily from the app's manager registry; the synchronized method
        // makes concurrent first calls assign it only once.
        if (sInstance == null)
            sInstance = StdApp.getManager(StdFormatter.class);
        return sInstance;
    }
}
