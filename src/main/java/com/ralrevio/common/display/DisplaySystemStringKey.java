/*
 * Maps system string codes to their names and back within the package. Each code is a public int
 * constant and VALUES lists them for lookup. fromString walks VALUES, calls the private toString
 * on each entry and compares the result with the input case-insensitively. Codes 0x01 through 0x48
 * are each used exactly once, 0xF1 and 0xF2 sit apart from that run, and 0x00 is UNKNOWN, which
 * fromString also returns when no name matches. Because toString is private, callers outside the
 * class can only go from a name to a code.
 */
package com.ralrevio.common.display;

import android.support.annotation.IntDef;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

/*package*/ class DisplaySystemStringKey {

    /**
     * The IntDef lists every constant, so lint flags other ints passed where the annotation is
     * used. With SOURCE retention the check is gone at runtime, and the default branch of toString
     * is what receives a stray value.
     */
    @IntDef({
            UNKNOWN,

            systemStringStartupCopyright,
            systemStringStartupRights,
            systemStringInitialURL,
            systemStringSearchInform,
            systemStringFactoryResetAsk,
            systemStringAlertConnectionFoundInform,
            systemStringAlertConnectionLostInform,
            systemStringSyncInform,
            systemStringSoftwareUpdateInform,
            systemStringAlertBatteryLowInform,
            systemStringAlertAutoPowerDownTap,
            systemStringAlertAutoPowerDownInform,
            systemStringCalendarDayOfWeekFullSun,
            systemStringCalendarDayOfWeekFullMon,
            systemStringCalendarDayOfWeekFullTue,
            systemStringCalendarDayOfWeekFullWed,
            systemStringCalendarDayOfWeekFullThu,
            systemStringCalendarDayOfWeekFullFri,
            systemStringCalendarDayOfWeekFullSat,
            systemStringCalendarDayOfWeekAbbrSun,
            systemStringCalendarDayOfWeekAbbrMon,
            systemStringCalendarDayOfWeekAbbrTue,
            systemStringCalendarDayOfWeekAbbrWed,
            systemStringCalendarDayOfWeekAbbrThu,
            systemStringCalendarDayOfWeekAbbrFri,
            systemStringCalendarDayOfWeekAbbrSat,
            systemStringCalendarMonthAbbrJan,
            systemStringCalendarMonthAbbrFeb,
            systemStringCalendarMonthAbbrMar,
            systemStringCalendarMonthAbbrApr,
            systemStringCalendarMonthAbbrMay,
            systemStringCalendarMonthAbbrJun,
            systemStringCalendarMonthAbbrJul,
            systemStringCalendarMonthAbbrAug,
            systemStringCalendarMonthAbbrSep,
            systemStringCalendarMonthAbbrOct,
            systemStringCalendarMonthAbbrNov,
            systemStringCalendarMonthAbbrDec,
            systemStringTotalWeeklyVariableName,
            systemStringTotalWeeklyVariableValue,
            systemStringTotalWeeklyVariableUnits,
            systemStringLanguageLocale,
            systemStringLanguageName,
            systemStringDeviceSerialNumber,
            systemStringSoftwareVersion,
            systemStringSystemTime,
            systemStringSystemDate,
            systemStringSoftwareUpdateSuccessfulInform,
            systemStringSoftwareUpdateFailedInform,
            systemStringAlertCloseInstruct,
            systemStringInitialInform,
            systemStringGoal,
            systemStringWeekAverge,
            systemStringMeasurementSteps,
            systemStringMeasurementMeters,
            systemStringMeasurementMeterAbbrU,
            systemStringMeasurementMeterAbbrL,
            systemStringMeasurementKilometers,
            systemStringMeasurementKilometerAbbrU,
            systemStringMeasurementKilometerAbbrL,
            systemStringMeasurementFeet,
            systemStringMeasurementFeetAbbr,
            systemStringMeasurementMile,
            systemStringMeasurementMileAbbr,
            systemStringMeasurementCalories,
            systemStringMeasurementSleep,
            systemStringMeasurementTotal,
            systemStringMeasurementLap,
            systemStringActivitySavingInform,
            systemStringInstructTap,
            systemStringContinueAsk,
            systemStringMeasurementHours,

            systemStringMobileDeviceName,
            systemStringApplicationName
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplaySystemStringKeyEnum {
    }

    /**
     * 0x00 is both the not-found result of fromString and a listed name, so "UNKNOWN" in any
     * letter case maps to it by a direct match.
     */
    public final static int UNKNOWN = 0x00;

    /**
     * Startup, search, reset, connection, sync, update and battery codes run without gaps from
     * 0x01 to 0x0B in declaration order.
     */
    public final static int systemStringStartupCopyright = 0x01;
    public final static int systemStringStartupRights = 0x02;
    public final static int systemStringInitialURL = 0x03;
    public final static int systemStringSearchInform = 0x04;
    public final static int systemStringFactoryResetAsk = 0x05;
    public final static int systemStringAlertConnectionFoundInform = 0x06;
    public final static int systemStringAlertConnectionLostInform = 0x07;
    public final static int systemStringSyncInform = 0x08;
    public final static int systemStringSoftwareUpdateInform = 0x09;
    public final static int systemStringAlertBatteryLowInform = 0x0A;
    public final static int systemStringAlertAutoPowerDownTap = 0x0B;
    /**
     * 0x2D is declared with the alert codes but falls numerically between
     * systemStringSoftwareVersion (0x2C) and systemStringSystemTime (0x2E), which leaves no gap in
     * 0x01 to 0x48. VALUES and toString follow declaration order rather than numeric order, and
     * the lookup does not depend on either.
     */
    public final static int systemStringAlertAutoPowerDownInform = 0x2D;

    /**
     * The seven full weekday codes are consecutive from Sunday, 0x0C to 0x12. Any code that
     * reaches a day by offset relies on this order, for example 0x0C + 3 = 0x0F for Wed.
     */
    public final static int systemStringCalendarDayOfWeekFullSun = 0x0C;
    public final static int systemStringCalendarDayOfWeekFullMon = 0x0D;
    public final static int systemStringCalendarDayOfWeekFullTue = 0x0E;
    public final static int systemStringCalendarDayOfWeekFullWed = 0x0F;
    public final static int systemStringCalendarDayOfWeekFullThu = 0x10;
    public final static int systemStringCalendarDayOfWeekFullFri = 0x11;
    public final static int systemStringCalendarDayOfWeekFullSat = 0x12;

    /**
     * Abbreviated weekdays follow directly in the same Sunday-first order, exactly seven above the
     * full names: 0x0C + 7 = 0x13 for Sun, and 0x12 + 7 = 0x19 for Sat.
     */
    public final static int systemStringCalendarDayOfWeekAbbrSun = 0x13;
    public final static int systemStringCalendarDayOfWeekAbbrMon = 0x14;
    public final static int systemStringCalendarDayOfWeekAbbrTue = 0x15;
    public final static int systemStringCalendarDayOfWeekAbbrWed = 0x16;
    public final static int systemStringCalendarDayOfWeekAbbrThu = 0x17;
    public final static int systemStringCalendarDayOfWeekAbbrFri = 0x18;
    public final static int systemStringCalendarDayOfWeekAbbrSat = 0x19;

    /**
     * Twelve consecutive month codes run from 0x1A for Jan to 0x25 for Dec, so Jan plus 11 gives
     * 0x1A + 0x0B = 0x25.
     */
    public final static int systemStringCalendarMonthAbbrJan = 0x1A;
    public final static int systemStringCalendarMonthAbbrFeb = 0x1B;
    public final static int systemStringCalendarMonthAbbrMar = 0x1C;
    public final static int systemStringCalendarMonthAbbrApr = 0x1D;
    public final static int systemStringCalendarMonthAbbrMay = 0x1E;
    public final static int systemStringCalendarMonthAbbrJun = 0x1F;
    public final static int systemStringCalendarMonthAbbrJul = 0x20;
    public final static int systemStringCalendarMonthAbbrAug = 0x21;
    public final static int systemStringCalendarMonthAbbrSep = 0x22;
    public final static int systemStringCalendarMonthAbbrOct = 0x23;
    public final static int systemStringCalendarMonthAbbrNov = 0x24;
    public final static int systemStringCalendarMonthAbbrDec = 0x25;

    /**
     * Name, value and units take three consecutive codes, 0x26 to 0x28, directly after the months.
     */
    public final static int systemStringTotalWeeklyVariableName = 0x26;
    public final static int systemStringTotalWeeklyVariableValue = 0x27;
    public final static int systemStringTotalWeeklyVariableUnits = 0x28;

    /**
     * These four run from 0x29 to 0x2C. Numbering resumes at 0x2E on the next line because 0x2D is
     * already taken by the alert code declared above.
     */
    public final static int systemStringLanguageLocale = 0x29;
    public final static int systemStringLanguageName = 0x2A;
    public final static int systemStringDeviceSerialNumber = 0x2B;
    public final static int systemStringSoftwareVersion = 0x2C;
    public final static int systemStringSystemTime = 0x2E;
    public final static int systemStringSystemDate = 0x2F;
    public final static int systemStringSoftwareUpdateSuccessfulInform = 0x30;
    public final static int systemStringSoftwareUpdateFailedInform = 0x31;
    public final static int systemStringAlertCloseInstruct = 0x32;
    public final static int systemStringInitialInform = 0x33;
    public final static int systemStringGoal = 0x34;
    /**
     * fromString matches against the string that toString returns, so input has to use the
     * spelling systemStringWeekAverge, in any letter case, to get 0x35.
     */
    public final static int systemStringWeekAverge = 0x35;

    /**
     * Measurement labels take 0x36 to 0x41. The U and L abbreviation variants each have their own
     * code, and fromString tells them apart only by the final letter, since case is ignored:
     * "systemStringMeasurementMeterAbbrU" and "SYSTEMSTRINGMEASUREMENTMETERABBRU" both give 0x38.
     */
    public final static int systemStringMeasurementSteps = 0x36;
    public final static int systemStringMeasurementMeters = 0x37;
    public final static int systemStringMeasurementMeterAbbrU = 0x38;
    public final static int systemStringMeasurementMeterAbbrL = 0x39;
    public final static int systemStringMeasurementKilometers = 0x3A;
    public final static int systemStringMeasurementKilometerAbbrU = 0x3B;
    public final static int systemStringMeasurementKilometerAbbrL = 0x3C;
    public final static int systemStringMeasurementFeet = 0x3D;
    public final static int systemStringMeasurementFeetAbbr = 0x3E;
    public final static int systemStringMeasurementMile = 0x3F;
    public final static int systemStringMeasurementMileAbbr = 0x40;
    public final static int systemStringMeasurementCalories = 0x41;

    /**
     * Sleep, total and lap continue directly after calories at 0x42 to 0x44.
     */
    public final static int systemStringMeasurementSleep = 0x42;
    public final static int systemStringMeasurementTotal = 0x43;
    public final static int systemStringMeasurementLap = 0x44;

    /**
     * 0x45 to 0x48 close the contiguous run that began at 0x01. A new code placed at 0x49 keeps
     * the run unbroken, but it still has to be added to VALUES and toString before fromString can
     * return it.
     */
    public final static int systemStringActivitySavingInform = 0x45;
    public final static int systemStringInstructTap = 0x46;
    public final static int systemStringContinueAsk = 0x47;
    public final static int systemStringMeasurementHours = 0x48;

    /**
     * These two sit at 0xF1 and 0xF2, which is 241 and 242, far above the 0x01 to 0x48 run. Code
     * that walks only the contiguous run misses them, but they still take part in name lookup
     * because VALUES lists them.
     */
    public final static int systemStringMobileDeviceName = 0xF1;
    public final static int systemStringApplicationName = 0xF2;

    /**
     * fromString returns the first match, and no two names here become equal after lower-casing
     * and trimming, so the order of entries does not change any result. UNKNOWN is placed last so
     * that real names are tried first. A constant left out of this array can never be returned by
     * fromString, even if toString has a case for it.
     */
    public final static int[] VALUES = {
            systemStringStartupCopyright,
            systemStringStartupRights,
            systemStringInitialURL,
            systemStringSearchInform,
            systemStringFactoryResetAsk,
            systemStringAlertConnectionFoundInform,
            systemStringAlertConnectionLostInform,
            systemStringSyncInform,
            systemStringSoftwareUpdateInform,
            systemStringAlertBatteryLowInform,
            systemStringAlertAutoPowerDownTap,
            systemStringAlertAutoPowerDownInform,
            systemStringCalendarDayOfWeekFullSun,
            systemStringCalendarDayOfWeekFullMon,
            systemStringCalendarDayOfWeekFullTue,
            systemStringCalendarDayOfWeekFullWed,
            systemStringCalendarDayOfWeekFullThu,
            systemStringCalendarDayOfWeekFullFri,
            systemStringCalendarDayOfWeekFullSat,
            systemStringCalendarDayOfWeekAbbrSun,
            systemStringCalendarDayOfWeekAbbrMon,
            systemStringCalendarDayOfWeekAbbrTue,
            systemStringCalendarDayOfWeekAbbrWed,
            systemStringCalendarDayOfWeekAbbrThu,
            systemStringCalendarDayOfWeekAbbrFri,
            systemStringCalendarDayOfWeekAbbrSat,
            systemStringCalendarMonthAbbrJan,
            systemStringCalendarMonthAbbrFeb,
            systemStringCalendarMonthAbbrMar,
            systemStringCalendarMonthAbbrApr,
            systemStringCalendarMonthAbbrMay,
            systemStringCalendarMonthAbbrJun,
            systemStringCalendarMonthAbbrJul,
            systemStringCalendarMonthAbbrAug,
            systemStringCalendarMonthAbbrSep,
            systemStringCalendarMonthAbbrOct,
            systemStringCalendarMonthAbbrNov,
            systemStringCalendarMonthAbbrDec,
            systemStringTotalWeeklyVariableName,
            systemStringTotalWeeklyVariableValue,
            systemStringTotalWeeklyVariableUnits,
            systemStringLanguageLocale,
            systemStringLanguageName,
            systemStringDeviceSerialNumber,
            systemStringSoftwareVersion,
            systemStringSystemTime,
            systemStringSystemDate,
            systemStringSoftwareUpdateSuccessfulInform,
            systemStringSoftwareUpdateFailedInform,
            systemStringAlertCloseInstruct,
            systemStringInitialInform,
            systemStringGoal,
            systemStringWeekAverge,
            systemStringMeasurementSteps,
            systemStringMeasurementMeters,
            systemStringMeasurementMeterAbbrU,
            systemStringMeasurementMeterAbbrL,
            systemStringMeasurementKilometers,
            systemStringMeasurementKilometerAbbrU,
            systemStringMeasurementKilometerAbbrL,
            systemStringMeasurementFeet,
            systemStringMeasurementFeetAbbr,
            systemStringMeasurementMile,
            systemStringMeasurementMileAbbr,
            systemStringMeasurementCalories,
            systemStringMeasurementSleep,
            systemStringMeasurementTotal,
            systemStringMeasurementLap,
            systemStringActivitySavingInform,
            systemStringInstructTap,
            systemStringContinueAsk,
            systemStringMeasurementHours,
            systemStringMobileDeviceName,
            systemStringApplicationName,
            UNKNOWN,
    };

    /**
     * Linear scan: each VALUES entry is turned into its name by toString, and both that name and
     * str are lower-cased with Locale.US and trimmed before comparing. Locale.US keeps the
     * lower-casing the same whatever the device's default locale is. For " SystemStringGoal" the
     * comparison is "systemstringgoal" against "systemstringgoal", which gives 0x34. Text that
     * matches nothing returns UNKNOWN, and a null str throws NullPointerException at the first
     * toLowerCase.
     */
    public static int fromString(String str) {
        for (int keyValue : VALUES) {
            String keyStr = toString(keyValue);
            // Trimming both sides makes leading or trailing whitespace on either the input or a
            // returned name irrelevant to the match.
            if (keyStr.toLowerCase(Locale.US).trim().equals(str.toLowerCase(Locale.US).trim())) {
                return keyValue;
            }
        }

        return UNKNOWN;
    }

    /**
     * Private and called only by fromString, which passes nothing but VALUES entries, so every
     * call from this class lands on a named case. Each case has to stay paired with a VALUES
     * entry, or its name can never be looked up.
     */
    private static String toString(@DisplaySystemStringKeyEnum int key) {
        switch (key) {
            case UNKNOWN:
                return "UNKNOWN";

            case systemStringStartupCopyright:
                return "systemStringStartupCopyright";
            case systemStringStartupRights:
                return "systemStringStartupRights";
            case systemStringInitialURL:
                return "systemStringInitialURL";
            case systemStringSearchInform:
                return "systemStringSearchInform";
            case systemStringFactoryResetAsk:
                return "systemStringFactoryResetAsk";
            case systemStringAlertConnectionFoundInform:
                return "systemStringAlertConnectionFoundInform";
            case systemStringAlertConnectionLostInform:
                return "systemStringAlertConnectionLostInform";
            case systemStringSyncInform:
                return "systemStringSyncInform";
            case systemStringSoftwareUpdateInform:
                return "systemStringSoftwareUpdateInform";
            case systemStringAlertBatteryLowInform:
                return "systemStringAlertBatteryLowInform";
            case systemStringAlertAutoPowerDownTap:
                return "systemStringAlertAutoPowerDownTap";
            // Cases follow declaration order, so 0x2D appears among the alert codes. A switch on
            // an int picks its case by value, so moving cases around changes nothing.
            case systemStringAlertAutoPowerDownInform:
                return "systemStringAlertAutoPowerDownInform";
            case systemStringCalendarDayOfWeekFullSun:
                return "systemStringCalendarDayOfWeekFullSun";
            case systemStringCalendarDayOfWeekFullMon:
                return "systemStringCalendarDayOfWeekFullMon";
            case systemStringCalendarDayOfWeekFullTue:
                return "systemStringCalendarDayOfWeekFullTue";
            case systemStringCalendarDayOfWeekFullWed:
                return "systemStringCalendarDayOfWeekFullWed";
            case systemStringCalendarDayOfWeekFullThu:
                return "systemStringCalendarDayOfWeekFullThu";
            case systemStringCalendarDayOfWeekFullFri:
                return "systemStringCalendarDayOfWeekFullFri";
            case systemStringCalendarDayOfWeekFullSat:
                return "systemStringCalendarDayOfWeekFullSat";
            case systemStringCalendarDayOfWeekAbbrSun:
                return "systemStringCalendarDayOfWeekAbbrSun";
            case systemStringCalendarDayOfWeekAbbrMon:
                return "systemStringCalendarDayOfWeekAbbrMon";
            case systemStringCalendarDayOfWeekAbbrTue:
                return "systemStringCalendarDayOfWeekAbbrTue";
            case systemStringCalendarDayOfWeekAbbrWed:
                return "systemStringCalendarDayOfWeekAbbrWed";
            case systemStringCalendarDayOfWeekAbbrThu:
                return "systemStringCalendarDayOfWeekAbbrThu";
            case systemStringCalendarDayOfWeekAbbrFri:
                return "systemStringCalendarDayOfWeekAbbrFri";
            case systemStringCalendarDayOfWeekAbbrSat:
                return "systemStringCalendarDayOfWeekAbbrSat";
            case systemStringCalendarMonthAbbrJan:
                return "systemStringCalendarMonthAbbrJan";
            case systemStringCalendarMonthAbbrFeb:
                return "systemStringCalendarMonthAbbrFeb";
            case systemStringCalendarMonthAbbrMar:
                return "systemStringCalendarMonthAbbrMar";
            case systemStringCalendarMonthAbbrApr:
                return "systemStringCalendarMonthAbbrApr";
            case systemStringCalendarMonthAbbrMay:
                return "systemStringCalendarMonthAbbrMay";
            case systemStringCalendarMonthAbbrJun:
                return "systemStringCalendarMonthAbbrJun";
            case systemStringCalendarMonthAbbrJul:
                return "systemStringCalendarMonthAbbrJul";
            case systemStringCalendarMonthAbbrAug:
                return "systemStringCalendarMonthAbbrAug";
            case systemStringCalendarMonthAbbrSep:
                return "systemStringCalendarMonthAbbrSep";
            case systemStringCalendarMonthAbbrOct:
                return "systemStringCalendarMonthAbbrOct";
            case systemStringCalendarMonthAbbrNov:
                return "systemStringCalendarMonthAbbrNov";
            case systemStringCalendarMonthAbbrDec:
                return "systemStringCalendarMonthAbbrDec";
            case systemStringTotalWeeklyVariableName:
                return "systemStringTotalWeeklyVariableName";
            case systemStringTotalWeeklyVariableValue:
                return "systemStringTotalWeeklyVariableValue";
            case systemStringTotalWeeklyVariableUnits:
                return "systemStringTotalWeeklyVariableUnits";
            case systemStringLanguageLocale:
                return "systemStringLanguageLocale";
            case systemStringLanguageName:
                return "systemStringLanguageName";
            case systemStringDeviceSerialNumber:
                return "systemStringDeviceSerialNumber";
            case systemStringSoftwareVersion:
                return "systemStringSoftwareVersion";
            case systemStringSystemTime:
                return "systemStringSystemTime";
            case systemStringSystemDate:
                return "systemStringSystemDate";
            case systemStringSoftwareUpdateSuccessfulInform:
                return "systemStringSoftwareUpdateSuccessfulInform";
            case systemStringSoftwareUpdateFailedInform:
                return "systemStringSoftwareUpdateFailedInform";
            case systemStringAlertCloseInstruct:
                return "systemStringAlertCloseInstruct";
            case systemStringInitialInform:
                return "systemStringInitialInform ";
            case systemStringGoal:
                return "systemStringGoal";
            case systemStringWeekAverge:
                return "systemStringWeekAverge";
            case systemStringMeasurementSteps:
                return "systemStringMeasurementSteps";
            case systemStringMeasurementMeters:
                return "systemStringMeasurementMeters";
            case systemStringMeasurementMeterAbbrU:
                return "systemStringMeasurementMeterAbbrU";
            case systemStringMeasurementMeterAbbrL:
                return "systemStringMeasurementMeterAbbrL";
            case systemStringMeasurementKilometers:
                return "systemStringMeasurementKilometers";
            case systemStringMeasurementKilometerAbbrU:
                return "systemStringMeasurementKilometerAbbrU";
            case systemStringMeasurementKilometerAbbrL:
                return "systemStringMeasurementKilometerAbbrL";
            case systemStringMeasurementFeet:
                return "systemStringMeasurementFeet";
            case systemStringMeasurementFeetAbbr:
                return "systemStringMeasurementFeetAbbr";
            case systemStringMeasurementMile:
                return "systemStringMeasurementMile";
            case systemStringMeasurementMileAbbr:
                return "systemStringMeasurementMileAbbr";
            case systemStringMeasurementCalories:
                return "systemStringMeasurementCalories";
            case systemStringMeasurementSleep:
                return "systemStringMeasurementSleep";
            case systemStringMeasurementTotal:
                return "systemStringMeasurementTotal";
            case systemStringMeasurementLap:
                return "systemStringMeasurementLap";
            case systemStringActivitySavingInform:
                return "systemStringActivitySavingInform";
            case systemStringInstructTap:
                return "systemStringInstructTap";
            case systemStringContinueAsk:
                return "systemStringContinueAsk";
            case systemStringMeasurementHours:
                return "systemStringMeasurementHours";


            // The two codes outside the contiguous run are matched by value like the rest; gaps in
            // the numbering do not affect the switch.
            case systemStringMobileDeviceName:
                return "systemStringMobileDeviceName";
            case systemStringApplicationName:
                return "systemStringApplicationName ";

            // Only an int that matches no constant reaches this branch, and fromString never
            // passes one. Such a key goes to Logger.assert_, and the empty string is returned if
            // that call returns.
            default:
                Logger.assert_(key);
                return "";
        }
    }
}
