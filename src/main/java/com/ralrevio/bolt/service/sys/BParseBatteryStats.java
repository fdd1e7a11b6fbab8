/*
 * Wraps one Parse record of the BoltAppBatteryStats class, which measures battery drain for a
 * workout id. Callers first set the start values and then the end values. The end setters for
 * backlight, LED mode and outdoor mode compare against the start value, and setBatteryEnd derives
 * the drain figures and reports whether the record is worth uploading. saveInBackgroundOrPin
 * uploads the record and pins it to the local datastore if the upload fails. resendAllPinned later
 * retries every pinned record on a background thread and unpins each one that saves.
 */
package com.ralrevio.bolt.service.sys;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.support.parse.ParseSaver;
import com.ralrevio.support.parse.ParseUtils;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BParseBatteryStats {

    private static final Logger L = new Logger("BParseBatteryStats");

    /**
     * Parse class name used both for new records and for the local-datastore query in
     * queryAllPinned.
     */
    public static final @NonNull String CLASS_NAME = "BoltAppBatteryStats";

    private final @NonNull ParseObject record;

    /**
     * The getters and setters read and write this record directly; no values are cached in fields.
     */
    public BParseBatteryStats(@NonNull ParseObject record) {
        this.record = record;
    }

    @Nullable
    public TimeInstant getStartTime() {
        // Null when startTime was never set; setBatteryEnd treats that case as an error.
        Date date = record.getDate("startTime");
        return (date == null) ? null : TimeInstant.fromDate(date);
    }

    public int getWorkoutNum() {
        return record.getInt("workoutId");
    }

    public void saveInBackgroundOrPin() {
        L.i("saveInBackgroundOrPin");

        // The callback sets the record's local state: a successful save unpins any earlier pinned
        // copy, and a failed one pins the record so resendAllPinned can find it.
        ParseSaver.saveInBackground(record, new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e == null) {
                    L.i("saveInBackgroundOrPin saveInBackground OK");
                    boolean unpin = unpin();
                    L.ie(unpin, "saveInBackgroundOrPin unpin", (unpin ? "OK" : "FAILED"));
                } else {
                    L.e("saveInBackgroundOrPin saveInBackground FAILED, pinning");
                    boolean pin = pin();
                    L.ie(pin, "saveInBackgroundOrPin pin", (pin ? "OK" : "FAILED"));
                }
            }
        });
    }

    /**
     * If the mode changed since setBacklightCfgStart, the field becomes "start-end", so ON then
     * BUTTON gives "ON-BUTTON"; an unchanged mode keeps the single value.
     */
    public void setBacklightCfgEnd(int backlightCfg) {
        String backlight = backlightToString(backlightCfg);

        String oldBacklight = record.getString("backlight");
        if (!backlight.equals(oldBacklight)) {
            record.put("backlight", oldBacklight + "-" + backlight);
        }
    }

    public void setBacklightCfgStart(int backlightCfg) {
        String backlight = backlightToString(backlightCfg);
        record.put("backlight", backlight);
    }

    /**
     * @return true if sane and can be uploaded
     */
    public boolean setBatteryEnd(@NonNull TimeInstant timeStamp, int batteryLevel) {
        record.put("endTime", timeStamp.asDate());
        record.put("endBattery", batteryLevel);

        // The derived fields need startTime; without it only the end values are stored and false
        // is returned.
        TimeInstant startTime = getStartTime();
        if (startTime != null) {
            TimePeriod timePeriod = TimePeriod.between(startTime, timeStamp);

            // Minutes are rounded, so 89.6 minutes becomes 90.
            int deltaTimeMin = (int) Math.round(timePeriod.asMinutes());
            record.put("deltaTimeMin", deltaTimeMin);

            int startBattery = getStartBattery();
            int deltaBattery = startBattery - batteryLevel;

            // Example: start 80 and end 70 over 60 minutes gives deltaBattery 10, batteryPerHr 10
            // / 1.0 = 10 and estDrainTimeHrs (100 / 10 * 60) / 60 = 10.0. Rates are stored only
            // when both deltas exceed 1, but any drop of at least 1 returns true.
            if (deltaBattery > 0) {
                record.put("deltaBattery", deltaBattery);

                if ((deltaTimeMin > 1) && (deltaBattery > 1)) {
                    // The integer cast truncates: 10 points over 1.5 hours is 6.66, stored as 6.
                    int batteryPerHr = (int) (deltaBattery / timePeriod.asHours());
                    record.put("batteryPerHr", batteryPerHr);

                    double drainTimeHrs = ((100d / deltaBattery) * deltaTimeMin) / 60d;
                    record.put("estDrainTimeHrs", drainTimeHrs);
                }

                return true;
            } else if (deltaBattery == 0) {
                L.w("setBatteryEnd battery level has not changed", startBattery);
                return false;
            } else {
                L.w("setBatteryEnd battery level has increased", startBattery, "to", batteryLevel);
                return false;
            }
        } else {
            L.e("setBatteryEnd unexpected missing startTime");
            return false;
        }
    }

    /**
     * Must be called before setBatteryEnd, which reads both startTime and startBattery back from
     * the record.
     */
    public void setBatteryStart(@NonNull TimeInstant timeStamp, int batteryLevel) {
        record.put("startTime", timeStamp.asDate());
        record.put("startBattery", batteryLevel);
    }

    /**
     * Same "start-end" rule as setBacklightCfgEnd: OFF then HR_ZONE gives "OFF-HR_ZONE".
     */
    public void setLedModeEnd(int ledMode) {
        String mode = ledModeToString(ledMode);
        String oldMode = record.getString("ledMode");
        if (!mode.equals(oldMode)) {
            record.put("ledMode", oldMode + "-" + mode);
        }
    }

    public void setLedModeStart(int ledMode) {
        String mode = ledModeToString(ledMode);
        record.put("ledMode", mode);
    }

    /**
     * INDOOR then OUTDOOR gives "INDOOR-OUTDOOR".
     */
    public void setOutdoorModeEnd(boolean outdoorMode) {
        String mode = outdoorToString(outdoorMode);
        String oldMode = record.getString("outdoorMode");
        if (!mode.equals(oldMode)) {
            record.put("outdoorMode", oldMode + "-" + mode);
        }
    }

    public void setOutdoorModeStart(boolean outdoorMode) {
        String mode = outdoorToString(outdoorMode);
        record.put("outdoorMode", mode);
    }

    public void setWorkoutId(@NonNull StdWorkoutId workoutId) {
        // getWorkoutNum reads back the workoutId stored here.
        record.put("deviceId", workoutId.getAppToken());
        record.put("workoutId", workoutId.getWorkoutNum());
    }

    // ///////////////////////////////////////////////////////////////////////
    // Private
    // ///////////////////////////////////////////////////////////////////////

    private int getStartBattery() {
        return record.getInt("startBattery");
    }

    /**
     * Returns false instead of throwing, so the save callback only logs the outcome.
     */
    private boolean pin() {
        L.i("pin");

        try {
            record.pin();
            return true;
        } catch (ParseException e) {
            ParseUtils.logParseException(L, "pin", e);
            return false;
        }
    }

    private boolean unpin() {
        L.i("unpin");

        try {
            record.unpin();
            return true;
        } catch (ParseException e) {
            ParseUtils.logParseException(L, "unpin", e);
            e.printStackTrace();
            return false;
        }
    }

    @NonNull
    private static String outdoorToString(boolean outdoorMode) {
        return outdoorMode ? "OUTDOOR" : "INDOOR";
    }

    @NonNull
    private static String ledModeToString(int ledMode) {
        // Maps LED mode codes 0 to 6 to the names stored in ledMode.
        switch (ledMode) {
        case 0:
            return "OFF";
        case 1:
            return "SPD_COMPARE";
        case 2:
            return "PWR_COMPARE";
        case 3:
            return "HR_COMPARE";
        case 4:
            return "SPD_ZONE";
        case 5:
            return "PWR_ZONE";
        case 6:
            return "HR_ZONE";
        default:
            Logger.assert_(ledMode);
            return "";
        }
    }

    @NonNull
    private static String backlightToString(int backlightCfg) {
        // Codes 0, 1 and 2 match the ON, BUTTON and OFF modes that BBacklightManager switches on.
        switch (backlightCfg) {
        case 0:
            return "ON";
        case 1:
            return "BUTTON";
        case 2:
            return "OFF";
        default:
            Logger.assert_(backlightCfg);
            return "";
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Static
    // ///////////////////////////////////////////////////////////////////////

    @SuppressLint("StaticFieldLeak") 
    public static void resendAllPinned() {
        // The local query runs on the calling thread; only the uploads move to the thread pool.
        final List<BParseBatteryStats> reports = queryAllPinned();

        if (reports.size() <= 0) {
            return;
        }

        L.v(">> AsyncTask executeOnExecutor in resendAllPinned", reports.size());

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected final Void doInBackground(Void... params) {
                L.v("<< AsyncTask doInBackground in resendAllPinned");

                // Records are saved one at a time inside the task; a failed save leaves the record
                // pinned for the next call.
                for (BParseBatteryStats report : reports) {
                    boolean ok = ParseSaver.saveQuiet(report.record);
                    L.ve(ok, "resendAllPinned saveQuiet", ToString.ok(ok));

                    if (ok) {
                        report.unpin();
                    }
                }

                return null;
            }
        };

        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting on
        // the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @NonNull
    private static List<BParseBatteryStats> queryAllPinned() {
        // Stays empty when the local-datastore query throws, so callers get an empty list rather
        // than null.
        List<BParseBatteryStats> batteryStats = new ArrayList<BParseBatteryStats>();

        ParseQuery<ParseObject> query = ParseQuery.getQuery(BParseBatteryStats.CLASS_NAME);
        query.fromLocalDatastore();

        try {
            List<ParseObject> parseObjects = query.find();
            for (ParseObject parseObject : parseObjects) {
                batteryStats.add(new BParseBatteryStats(parseObject));
            }
        } catch (ParseException e) {
            ParseUtils.logParseException(L, "queryAllPinned", e);
            e.printStackTrace();
        }

        return batteryStats;
    }

    @Override
    public String toString() {
        // Lists the key fields on one line for logging; backlight and outdoorMode are not
        // included.
        return "BParseBatteryStats [ deviceId=" + record.getString("deviceId") + " workoutId="
                + record.getInt("workoutId") + " startBattery=" + record.getInt("startBattery") + " deltaTimeMin="
                + record.getInt("deltaTimeMin") + " deltaBattery=" + record.getInt("deltaBattery") + " batteryPerHr="
                + record.getInt("batteryPerHr") + " estDrainTimeHrs=" + record.getNumber("estDrainTimeHrs")
                + " ledMode=" + record.getString("ledMode") + "]";
    }
}
