/*
 * Converts workout data between the app's STD model and FIT SDK messages, in both directions. The
 * encode methods build FIT messages (file id, activity, session, lap, record, event, device info,
 * raw ANT, segment and workout messages) from STD periods, per-instant data providers, sensors and
 * packets, for a writer to put into a file. The reverse path reads record, lap and session
 * messages back into a StdSampleGen or a StdDataAvgMinMaxSet. Shared static state is limited to
 * the developer-field descriptor messages built once in the static initializer and the data type
 * groups, which let one FIT value fan out to several STD data types. Units differ between the
 * sides: STD holds rates per second, zone times in ms and grade in degrees, while FIT holds rates
 * per minute, zone times in seconds and record grade in percent, so every crossing scales and
 * rounds.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garmin.fit.Activity;
import com.garmin.fit.ActivityMesg;
import com.garmin.fit.AntRxMesg;
import com.garmin.fit.CRC;
import com.garmin.fit.DateTime;
import com.garmin.fit.DeveloperDataIdMesg;
import com.garmin.fit.DeveloperField;
import com.garmin.fit.DeviceInfoMesg;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.FieldDescriptionMesg;
import com.garmin.fit.File;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapMesgExt;
import com.garmin.fit.Mesg;
import com.garmin.fit.PausedRecordMesg;
import com.garmin.fit.PeriodMesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SegmentLapMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionMesgExt;
import com.garmin.fit.SourceType;
import com.garmin.fit.Sport;
import com.garmin.fit.SportMesg;
import com.garmin.fit.SubSport;
import com.garmin.fit.TimerTrigger;
import com.garmin.fit.WahooIdMesg;
import com.garmin.fit.WahooPedalMonitorMesg;
import com.garmin.fit.WahooSegmentLeaderboardEntryMesg;
import com.garmin.fit.WorkoutMesg;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Convert;
import com.ralrevio.common.util.NumberUtils;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.capabilities.ant.RawAnt;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor;
import com.ralrevio.connector.conn.devices.ant.ANTPlusBatteryStatus;
import com.ralrevio.connector.conn.devices.ant.ANTPlusManufacturer;
import com.ralrevio.connector.conn.stacks.ant.ANTDeviceTypeAntPlus;
import com.ralrevio.crux.fit.CruxRecordMesg;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDataTypeProviderInstant;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.routes.StdCrumb;
import com.ralrevio.support.segments.StdSegment;
import com.ralrevio.support.segments.StdSegmentEffortType;
import com.ralrevio.support.segments.StdSegmentId;
import com.ralrevio.support.segments.StdSegmentResult;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility methods for processing STD FIT files and messages.
 * 
 */
public class StdFitUtils {
    
    private static final Logger L = new Logger("StdFitUtils");
    
    /**
     * Creates a FieldDescriptionMesg and DeveloperDataIdMesg for recording Wahoo custom calibration data.
     */
    @NonNull
    public static final DeveloperDataIdMesg DEVELOPER_DATA_ID_MESG_CALIB;
    
    /**
     * Paired with DEVELOPER_DATA_ID_MESG_CALIB through developer data index 0;
     * encodeDeviceInfoMesg builds a DeveloperField from both when a manual zero calibration result
     * exists.
     */
    @NonNull
    public static final FieldDescriptionMesg FIELD_DESCRIPTION_MESG_CALIB_OFFSET;
    
    /**
     * Creates a FieldDescriptionMesg and DeveloperDataIdMesg for recording Wahoo custom battery data.
     */
    @NonNull
    public static final DeveloperDataIdMesg DEVELOPER_DATA_ID_MESG_BATTERY;
    
    /**
     * Paired with DEVELOPER_DATA_ID_MESG_BATTERY through developer data index 1; used only on the
     * BTLE branch of encodeDeviceInfoMesg to carry the battery percentage.
     */
    @NonNull
    public static final FieldDescriptionMesg FIELD_DESCRIPTION_MESG_BATTERY_PERCENT;
    
    /**
     * Creates a FieldDescriptionMesg and DeveloperDataIdMesg for recording Wahoo custom running smoothness data.
     */
    @NonNull
    public static final DeveloperDataIdMesg DEVELOPER_DATA_ID_MESG_SMOOTHNESS;
    
    /**
     * Paired with DEVELOPER_DATA_ID_MESG_SMOOTHNESS through developer data index 2;
     * encodeRecordMesg writes it, and createStdSample reads a developer field back by its field
     * name, so the name set in the static block and the name compared there must stay equal.
     */
    @NonNull
    public static final FieldDescriptionMesg FIELD_DESCRIPTION_MESG_RUNNING_SMOOTHNESS;

    /**
     * Creates a FieldDescriptionMesg and DeveloperDataIdMesg for recording Wahoo custom raw ANT data.
     */
    @NonNull
    public static final DeveloperDataIdMesg DEVELOPER_DATA_ID_MESG_ANT_PACKET_TIME_MS;
    
    /**
     * Paired with DEVELOPER_DATA_ID_MESG_ANT_PACKET_TIME_MS through developer data index 3;
     * encodeAntRx stores the packet time in it.
     */
    @NonNull
    public static final FieldDescriptionMesg FIELD_DESCRIPTION_MESG_ANT_PACKET_TIME_MS;
    
    /**
     * Declared without a doc comment, this id message uses developer data index 4 and pairs with
     * FIELD_DESCRIPTION_MESG_ANT_SENSOR_ID below.
     */
    @NonNull
    public static final DeveloperDataIdMesg DEVELOPER_DATA_ID_MESG_ANT_SENSOR_ID;
    
    /**
     * Carries the ANT device number of the sensor that sent a raw packet; encodeAntRx fills it
     * from the packet's connection parameters.
     */
    @NonNull
    public static final FieldDescriptionMesg FIELD_DESCRIPTION_MESG_ANT_SENSOR_ID;
    
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * This interface indicates the subclass supports a method to get the underlying {@link Mesg} object which will be written to a FIT file.
     */
    public static interface StdFitMesg {
        
        /**
         * Returns a {@link Mesg} object which can be written to a FIT file.
         */
        @Nullable
        public Mesg getMesg();
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Data type groups.
    //-----------------------------------------------------------------------------------------------------------------
    
    private static final CruxDataType[] SPEEDS = new CruxDataType[] { 
		CruxDataType.SPEED, CruxDataType.SPEED_GPS, CruxDataType.SPEED_RUN, CruxDataType.SPEED_BIKE, };

    /**
     * Each group lists one generic STD type followed by its source-specific variants. On decode
     * the same FIT value is written to every member of a group; on encode only the generic member
     * (or the GPS member for position) is read back.
     */
    private static final CruxDataType[] DISTANCES = new CruxDataType[] { 
    	CruxDataType.DISTANCE, CruxDataType.DISTANCE_GPS, CruxDataType.DISTANCE_RUN, CruxDataType.DISTANCE_BIKE, };

    private static final CruxDataType[] POWERS = new CruxDataType[] { 
        CruxDataType.POWER, CruxDataType.POWER_BIKE, };

    private static final CruxDataType[] WORKS = new CruxDataType[] { 
        CruxDataType.WORK, CruxDataType.WORK_BIKE, };

    private static final CruxDataType[] ELEVATIONS = new CruxDataType[] { 
    	CruxDataType.ELEVATION, CruxDataType.ELEVATION_BAROM, CruxDataType.ELEVATION_GPS, };

    private static final CruxDataType[] GRADES = new CruxDataType[] { 
    	CruxDataType.GRADE, CruxDataType.GRADE_BAROM, CruxDataType.GRADE_GPS, };

    private static final CruxDataType[] ASCENTS = new CruxDataType[] { 
        CruxDataType.ASCENT, CruxDataType.ASCENT_BAROM, CruxDataType.ASCENT_GPS, };

    private static final CruxDataType[] DESCENTS = new CruxDataType[] { 
        CruxDataType.DESCENT, CruxDataType.DESCENT_BAROM, CruxDataType.DESCENT_GPS, };

    private static final CruxDataType[] LATS = new CruxDataType[] { 
    	CruxDataType.LAT, CruxDataType.LAT_GPS, };

    private static final CruxDataType[] LONS = new CruxDataType[] { 
    	CruxDataType.LON, CruxDataType.LON_GPS, };

    private static final CruxDataType[] HOR_ACCS = new CruxDataType[] { 
    	CruxDataType.HOR_ACC, CruxDataType.HOR_ACC_GPS, };

    /**
     * Multiplying a per-minute FIT value by this gives the per-second STD value, e.g. 120 bpm
     * times 1/60 gives 2.0 beats per second.
     */
    private static final double PER_MIN_TO_PER_SEC = 1. / 60.;
    
    static {
        // These shared instances are created once and reused by every DeveloperField that
        // references them; they are final but their contents are mutable, so any change to them
        // would affect all later messages.
        DEVELOPER_DATA_ID_MESG_CALIB = new DeveloperDataIdMesg();
        DEVELOPER_DATA_ID_MESG_BATTERY = new DeveloperDataIdMesg();
        DEVELOPER_DATA_ID_MESG_SMOOTHNESS = new DeveloperDataIdMesg();
        DEVELOPER_DATA_ID_MESG_ANT_PACKET_TIME_MS = new DeveloperDataIdMesg();
        DEVELOPER_DATA_ID_MESG_ANT_SENSOR_ID = new DeveloperDataIdMesg();
        
        // Indices 0 to 4 are distinct so each developer data id identifies one field description;
        // each FieldDescriptionMesg below sets the same index as its partner, and changing one
        // side without the other breaks the pairing.
        DEVELOPER_DATA_ID_MESG_CALIB.setDeveloperDataIndex((short) 0);
        DEVELOPER_DATA_ID_MESG_BATTERY.setDeveloperDataIndex((short) 1);
        DEVELOPER_DATA_ID_MESG_SMOOTHNESS.setDeveloperDataIndex((short) 2);
        DEVELOPER_DATA_ID_MESG_ANT_PACKET_TIME_MS.setDeveloperDataIndex((short) 3);
        DEVELOPER_DATA_ID_MESG_ANT_SENSOR_ID.setDeveloperDataIndex((short) 4);
        
        // Each description uses field definition number 0, which is unique only because each sits
        // under its own developer data index.
        FIELD_DESCRIPTION_MESG_CALIB_OFFSET = new FieldDescriptionMesg();
        FIELD_DESCRIPTION_MESG_CALIB_OFFSET.setDeveloperDataIndex((short) 0);
        FIELD_DESCRIPTION_MESG_CALIB_OFFSET.setFieldDefinitionNumber((short) 0);
        FIELD_DESCRIPTION_MESG_CALIB_OFFSET.setFitBaseTypeId((short) 0x85); // sint32
        FIELD_DESCRIPTION_MESG_CALIB_OFFSET.setFieldName(0, "calibration");
        FIELD_DESCRIPTION_MESG_CALIB_OFFSET.setUnits(0, "adc");
        
        FIELD_DESCRIPTION_MESG_BATTERY_PERCENT = new FieldDescriptionMesg();
        FIELD_DESCRIPTION_MESG_BATTERY_PERCENT.setDeveloperDataIndex((short) 1);
        FIELD_DESCRIPTION_MESG_BATTERY_PERCENT.setFieldDefinitionNumber((short) 0);
        FIELD_DESCRIPTION_MESG_BATTERY_PERCENT.setFitBaseTypeId((short) 0x02); // uint8
        FIELD_DESCRIPTION_MESG_BATTERY_PERCENT.setFieldName(0, "charge");
        FIELD_DESCRIPTION_MESG_BATTERY_PERCENT.setUnits(0, "%");
        
        FIELD_DESCRIPTION_MESG_RUNNING_SMOOTHNESS = new FieldDescriptionMesg();
        FIELD_DESCRIPTION_MESG_RUNNING_SMOOTHNESS.setDeveloperDataIndex((short) 2);
        FIELD_DESCRIPTION_MESG_RUNNING_SMOOTHNESS.setFieldDefinitionNumber((short) 0);
        FIELD_DESCRIPTION_MESG_RUNNING_SMOOTHNESS.setFitBaseTypeId((short) 0x85); // sint32
        FIELD_DESCRIPTION_MESG_RUNNING_SMOOTHNESS.setFieldName(0, "running_smoothness");
        FIELD_DESCRIPTION_MESG_RUNNING_SMOOTHNESS.setUnits(0, "%");
        
        FIELD_DESCRIPTION_MESG_ANT_PACKET_TIME_MS = new FieldDescriptionMesg();
        FIELD_DESCRIPTION_MESG_ANT_PACKET_TIME_MS.setDeveloperDataIndex((short) 3);
        FIELD_DESCRIPTION_MESG_ANT_PACKET_TIME_MS.setFieldDefinitionNumber((short) 0);
        FIELD_DESCRIPTION_MESG_ANT_PACKET_TIME_MS.setFitBaseTypeId((short) 0x8F); // uint64
        FIELD_DESCRIPTION_MESG_ANT_PACKET_TIME_MS.setFieldName(0, "time_ms");
        FIELD_DESCRIPTION_MESG_ANT_PACKET_TIME_MS.setUnits(0, "ms");
        
        FIELD_DESCRIPTION_MESG_ANT_SENSOR_ID = new FieldDescriptionMesg();
        FIELD_DESCRIPTION_MESG_ANT_SENSOR_ID.setDeveloperDataIndex((short) 4);
        FIELD_DESCRIPTION_MESG_ANT_SENSOR_ID.setFieldDefinitionNumber((short) 0);
        FIELD_DESCRIPTION_MESG_ANT_SENSOR_ID.setFitBaseTypeId((short) 0x84); // uint16
        FIELD_DESCRIPTION_MESG_ANT_SENSOR_ID.setFieldName(0, "ant_sensor_id");
        FIELD_DESCRIPTION_MESG_ANT_SENSOR_ID.setUnits(0, "id");
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Static methods to create new StdSample objects.
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * Creates a {@link StdSampleGen} recording of the provided {@link CruxRecordMesg} message at the provided timestamp.
     * @param crm A {@link CruxRecordMesg} to be converted into a {@link StdSample}.
     * @param timeMs The timestamp in milliseconds (using standard java epoch).
     * @param sport Indicates the workout type. See class {@link Sport}.
     * @param subSport Indicates the workout subtype. See class {@link SubSport}.
     * @param valid Indicates the STD 'valid' flag should be true.
     */
    @NonNull
    public static StdSampleGen createStdSample(@NonNull CruxRecordMesg crm, long timeMs, int sport, int subSport, boolean valid) {
        // The constructor receives time, sport and sub-sport before any data; every block below
        // then copies one FIT field into one or more STD data types.
        final StdSampleGen res = new StdSampleGen(timeMs, sport, subSport, valid);
        
        {
            // Latitude and longitude are only stored as a pair: a record with only one of them
            // leaves both absent from the sample.
            Integer positionLat = crm.getPositionLat();
            Integer positionLong = crm.getPositionLong();
            if (positionLat != null && positionLong != null) {
                // FIT stores positions in semicircles, so both are converted to degrees before
                // being put under each type in LATS and LONS.
                final double latDeg = Angle.semi_to_deg(positionLat);
                final double lonDeg = Angle.semi_to_deg(positionLong);
                for (CruxDataType cdt : LATS)
                    res.put(cdt, latDeg);
                for (CruxDataType cdt : LONS)
                    res.put(cdt, lonDeg);
            }
        }
        
        {
            // Unlike position, accuracy is passed to put even when null; whatever StdSampleGen.put
            // does with a null value applies here and in the blocks that follow.
            Short gpsAccuracy = crm.getGpsAccuracy();
            for (CruxDataType cdt : HOR_ACCS)
                res.put(cdt, gpsAccuracy);
        }
        
        {
            // FIT records hold grade as a percent while STD holds degrees; the local helper
            // returns null for a missing grade, so the null reaches put rather than causing a
            // conversion on null.
            Double gradeDegrees = convertPercentToDegrees(crm.getGrade());
            for (CruxDataType cdt : GRADES)
                res.put(cdt, gradeDegrees);
        }
        
        {
            Float altitude = crm.getAltitude();
            for (CruxDataType cdt : ELEVATIONS)
                res.put(cdt, altitude);
        }

        {   Short heartRate = crm.getHeartRate();
            // The scale turns beats per minute into beats per second, e.g. 150 bpm is stored as
            // 2.5.
            res.put(CruxDataType.HEARTRATE, heartRate, PER_MIN_TO_PER_SEC);
        }

        {   
            Short cadence = crm.getCadence();
            // One cadence value is written to the generic, bike and run cadence types alike, since
            // the record does not say which kind it is; the encoder later reads only one of them.
            res.put(CruxDataType.CADENCE, cadence, PER_MIN_TO_PER_SEC);
            res.put(CruxDataType.CADENCE_BIKE, cadence, PER_MIN_TO_PER_SEC);
            res.put(CruxDataType.CADENCE_RUN, cadence, PER_MIN_TO_PER_SEC);
        }

        {
            // Speed and distance are copied unscaled into every member of their groups.
            Float speed = crm.getSpeed();
            for (CruxDataType cdt : SPEEDS)
                res.put(cdt, speed);
        }

        {
            // Distance is the running total at this record, written to all four distance types.
            Float distance = crm.getDistance();
            for (CruxDataType cdt : DISTANCES)
                res.put(cdt, distance);
        }
        
        {
            Float verticalOscillation = crm.getVerticalOscillation();
            res.put(CruxDataType.MA_VERT_OCS_CM, verticalOscillation);
        }
        
        {
            Float stanceTime = crm.getStanceTime();
            res.put(CruxDataType.MA_GCT_MS, stanceTime);
        }
        
        // Developer fields are only reachable through RecordMesg, so a CruxRecordMesg that is not
        // a RecordMesg yields no smoothness value.
        if (crm instanceof RecordMesg) {
            Iterable<DeveloperField> developerFields = ((RecordMesg)crm).getDeveloperFields();
            if (developerFields != null) {
                for (DeveloperField field : developerFields) {
                    if (field != null) {
                        String name = field.getName();
                        if (name != null) {
                            // Matching is by field name, not by developer data index, so a file
                            // written elsewhere with a field of this name is also read; fields
                            // with a null name or a different name are skipped.
                            if (name.equals("running_smoothness")) {
                                res.put(CruxDataType.MA_SMOOTHNESS, field.getFloatValue());
                            }
                        }
                    }
                }
            }
        }
        
        {
            // Power is written to both POWERS entries; the bike-power detail fields below go only
            // to their single bike type.
            Integer power = crm.getPower();
            for (CruxDataType cdt : POWERS)    
                res.put(cdt, power);
        }
        
        {
            Short leftRightBalance = crm.getLeftRightBalance();
            res.put(CruxDataType.POWER_BIKE_LR_BALANCE, leftRightBalance);
        }
        {
            Float combinedPedalSmoothness = crm.getCombinedPedalSmoothness();
            res.put(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED, combinedPedalSmoothness);
        }
        {
            Float leftPedalSmoothness = crm.getLeftPedalSmoothness();
            res.put(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_LEFT, leftPedalSmoothness);
        }
        {
            Float rightPedalSmoothness = crm.getRightPedalSmoothness();
            res.put(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT, rightPedalSmoothness);
        }
        {
            Float leftTorqueEffectiveness = crm.getLeftTorqueEffectiveness();
            res.put(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, leftTorqueEffectiveness);
        }
        {
            Float rightTorqueEffectiveness = crm.getRightTorqueEffectiveness();
            res.put(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT, rightTorqueEffectiveness);
        }

        {
            Float totalHemoglobinConc = crm.getTotalHemoglobinConc();
            Float saturatedHemoglobinPercent = crm.getSaturatedHemoglobinPercent();
            
            res.put(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, totalHemoglobinConc);
            res.put(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, saturatedHemoglobinPercent);
        }
        
        {   
            Byte temperature = crm.getTemperature();
            res.put(CruxDataType.TEMPERATURE, temperature);
        }

        {   Float batterySoc = crm.getBatterySoc();
            // Battery state of charge is stored under the local battery type with no scaling.
            res.put(CruxDataType.BATTERY_LOCAL, batterySoc);
        }
        
        return res;
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Static methods to encode data messages.
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * Creates a {@link ActivityMesg} which can be written to the FIT file.
     * 
     * This timestamp should be when the workout was completed.
     */
    @NonNull
    public static ActivityMesg encodeActivityMesg(long startMs, long durationMs) {
        // The activity timestamp is the end of the workout, start plus duration.
        long endMs = startMs + durationMs;
        DateTime dateTime = toFitDateTime(endMs);
        
        // The zone offset is looked up at the start time, in seconds, and added to the UTC FIT
        // seconds of the end time; for example an offset of 3,600,000 ms adds 3600 to the
        // timestamp.
        long timezoneOffset = TimeZone.getDefault().getOffset(startMs) / 1000;
        long localTimestamp = timezoneOffset + dateTime.getTimestamp();
        
        ActivityMesg am = new ActivityMesg();
        // A second DateTime is built from the same end time, so the timestamp matches the one used
        // for the local timestamp above.
        am.setTimestamp(toFitDateTime(endMs));
        am.setLocalTimestamp(localTimestamp);        
        // The message always claims exactly one session, matching encodeSessionMesg being called
        // once per file.
        am.setNumSessions(1);
        am.setType(Activity.MANUAL);
        am.setEvent(Event.ACTIVITY);
        am.setEventType(EventType.STOP);
        // Duration is converted from ms to float seconds, e.g. 5,400,500 ms becomes 5400.5.
        am.setTotalTimerTime(durationMs / 1000.0f);
        return am;
    }

    /**
     * Creates a {@link AntRxMesg} from the provided {@link RawAnt.AntPacket}.
     */
    @NonNull
    public static AntRxMesg encodeAntRx(@NonNull RawAnt.AntPacket antPacket) {
        // The FIT timestamp holds whole seconds, so the exact packet time in ms is also stored in
        // a developer field below.
        AntRxMesg antRxMesg = new AntRxMesg();
        antRxMesg.setTimestamp(StdFitUtils.toFitDateTime(antPacket.getTimeMs()));
        
        // Exactly the first 8 payload bytes are copied; a payload shorter than 8 bytes throws
        // ArrayIndexOutOfBoundsException and longer payloads are cut.
        byte[] payload = antPacket.getPayload();
        final int antId = antPacket.getCp().getAntId();
        
        for (int i = 0; i < 8; i++) {
            antRxMesg.setData(i, payload[i]);
        }
        
        {
            // Each DeveloperField is tied to its matching description and id pair from the static
            // block, then added to the message and given its value.
            DeveloperField f = new DeveloperField(FIELD_DESCRIPTION_MESG_ANT_PACKET_TIME_MS, DEVELOPER_DATA_ID_MESG_ANT_PACKET_TIME_MS);
            antRxMesg.addDeveloperField(f);
            f.setValue(antPacket.getTimeMs());
        }
        
        {
            // The ANT device number lets raw packets from several sensors in one file be told
            // apart.
            DeveloperField f = new DeveloperField(FIELD_DESCRIPTION_MESG_ANT_SENSOR_ID, DEVELOPER_DATA_ID_MESG_ANT_SENSOR_ID);
            antRxMesg.addDeveloperField(f);
            f.setValue(antId);
        }
        
        return antRxMesg;
    }

    /**
     * Creates a {@link DeviceInfoMesg} which can be written to the FIT file.
     * 
     * This timestamp should be when the DeviceInfoMesg measurements were taken.
     */
    @NonNull
    public static DeviceInfoMesg encodeDeviceInfoMesg(long timeMs, short deviceIndex, @NonNull StdFitSensor stdFitSensor) {
        
        L.v("encodeDeviceInfoMesg", timeMs, deviceIndex);
        
        // Every field after the index is optional; each block below sets its field only when the
        // sensor reports a usable value, so an unknown value leaves the field unset rather than
        // zero.
        DeviceInfoMesg deviceInfoMesg = new DeviceInfoMesg();
        deviceInfoMesg.setTimestamp(StdFitUtils.toFitDateTime(timeMs));
        
        deviceInfoMesg.setDeviceIndex(deviceIndex);
        
        // 65535 is the value this method treats as no ANT+ device type for the sensor type; any
        // other value is written as the device type.
        final int antDeviceTypeAnt = ANTDeviceTypeAntPlus.fromSensorType(stdFitSensor.getSensorType());
        if (antDeviceTypeAnt != 65535) {
            L.v("encodeDeviceInfoMesg antDeviceTypeAnt", antDeviceTypeAnt);
            deviceInfoMesg.setAntplusDeviceType((short)antDeviceTypeAnt);
        }
        
        {
            // The manufacturer name is mapped to an ANT+ manufacturer code; a null name, or a name
            // fromKey does not recognise, leaves the manufacturer unset.
            String manufacturerName = stdFitSensor.getDeviceInfo(DeviceInfo.Type.MANUFACTURER_NAME);
            
            if (manufacturerName != null) {
                ANTPlusManufacturer manufacturer = ANTPlusManufacturer.fromKey(manufacturerName);
                if (manufacturer != null) {
                    L.v("encodeDeviceInfoMesg manufacturer", manufacturer);
                    deviceInfoMesg.setManufacturer(manufacturer.getCode());
                }
            }
        }
        
        {
            String serialNumberString = stdFitSensor.getDeviceInfo(DeviceInfo.Type.SERIAL_NUMBER);
            // The serial number arrives as a string and is written only when Convert.toLong yields
            // a value, so a non-numeric serial is dropped.
            Long   serialNumberLong = (serialNumberString != null) ? Convert.toLong(serialNumberString) : null;
            
            if (serialNumberLong != null) {
                L.v("encodeDeviceInfoMesg serialNumber", serialNumberLong);
                deviceInfoMesg.setSerialNumber(serialNumberLong);
            }
        }
        
        // The battery info object is dereferenced without a null check, so the sensor must always
        // supply one.
        StdFitBatteryInfo stdFitBatteryInfo = stdFitSensor.getStdFitBatteryInfo();
        
        {
            Battery.BatteryLevel batteryLevel = stdFitBatteryInfo.getBatteryLevel();
            
            L.v("encodeDeviceInfoMesg batteryLevel", batteryLevel);
            
            // Null and UNKNOWN levels both leave the battery status unset; other levels are
            // translated to their ANT+ status code.
            if (batteryLevel != null && batteryLevel != Battery.BatteryLevel.UNKNOWN) {
                int batteryLevelCode = ANTPlusBatteryStatus.fromBatteryLevel(batteryLevel).getCode();
                deviceInfoMesg.setBatteryStatus((short)batteryLevelCode);
            }
        }
        
        {
            // -1 is the sentinel for a sensor with no ANT device number.
            final int antId = stdFitSensor.getAntId();
            
            L.v("encodeDeviceInfoMesg antId", antId);
            
            if (antId != -1) {
                deviceInfoMesg.setAntDeviceNumber(antId);
            }
        }
        
        HardwareConnectorTypes.NetworkType preferredNetworkType = stdFitSensor.getPreferredNetworkType();
        
        L.v("encodeDeviceInfoMesg networkType", preferredNetworkType);
        
        // The network type picks the source type and which battery figure is written: BTLE sensors
        // report a percentage through a developer field, ANT variants report a voltage, and any
        // other network type gets neither a source type nor a battery figure.
        switch (preferredNetworkType) {
            case BTLE:
                {
                    deviceInfoMesg.setSourceType(SourceType.BLUETOOTH_LOW_ENERGY);
                    
                    Integer percent = stdFitBatteryInfo.getPercent();
                    
                    L.v("encodeDeviceInfoMesg percent", percent);
                    
                    if (percent != null) {
                        // Percent has no standard device info field here, so it goes into the
                        // battery developer field described in the static block.
                        DeveloperField f = new DeveloperField(FIELD_DESCRIPTION_MESG_BATTERY_PERCENT, DEVELOPER_DATA_ID_MESG_BATTERY);
                        deviceInfoMesg.addDeveloperField(f);
                        f.setValue(0);
                        f.setValue(percent);
                    }
                }
                break;
            // The three ANT network variants are handled alike and all report as ANT+.
            case ANT:
            case ANT_SHIMANO:
            case ANT_PIONEER:
                {
                    deviceInfoMesg.setSourceType(SourceType.ANTPLUS);
                    
                    Float batteryVoltage = stdFitBatteryInfo.getVoltage();
                    
                    L.v("encodeDeviceInfoMesg batteryVoltage", batteryVoltage);
                    
                    if (batteryVoltage != null) {
                        deviceInfoMesg.setBatteryVoltage(batteryVoltage);
                    }
                }
                break;
            default:
                break;
        }
        
        // Product name is written unconditionally, whatever getProductTypeName returns.
        deviceInfoMesg.setProductName(stdFitSensor.getProductTypeName());
        
        {
            ManualZeroCalibration.ManualZeroCalibrationResult manualZeroCalibrationResult = stdFitSensor.getManualZeroCalibrationResult();
            
            L.v("encodeDeviceInfoMesg manualZeroCalibrationResult", manualZeroCalibrationResult);
            
            // Only sensors with a stored manual zero calibration result get the calibration
            // developer field, holding the torque offset.
            if (manualZeroCalibrationResult != null) {
                final int torqueOffset = manualZeroCalibrationResult.getTorqueOffset();
                
                L.v("encodeDeviceInfoMesg torqueOffset", torqueOffset);
                
                DeveloperField f = new DeveloperField(FIELD_DESCRIPTION_MESG_CALIB_OFFSET, DEVELOPER_DATA_ID_MESG_CALIB);
                deviceInfoMesg.addDeveloperField(f);
                f.setValue(0);
                f.setValue( torqueOffset );
            }
        }
        
        return deviceInfoMesg;
    }
    
    /**
     * Creates a {@link EventMesg} which can be written to the FIT file.
     * 
     * This timestamp should be when the event occurs.
     */
    @NonNull
    public static EventMesg encodeEventMesg(long timeMs, @NonNull Event event, @NonNull EventType eventType) {
        // Event and type are taken as given; encodeTimerEventMesg and encodeGearChangeEventMesg
        // cover the cases that need extra fields.
        EventMesg eventMesg = new EventMesg();
        DateTime dateTime = StdFitUtils.toFitDateTime(timeMs);
        
        eventMesg.setTimestamp(dateTime);
        eventMesg.setEvent(event);
        eventMesg.setEventType(eventType);
        return eventMesg;
    }
    
    /**
     * Creates a {@link FileIdMesg} which can be written to the FIT file.
     * 
     * This timestamp should be when this FileIdMesg was created.
     */
    @NonNull
    public static FileIdMesg encodeFileIdMesg(@Nullable Integer fitProduct, @Nullable Long deviceTokenAsLong) 
    		throws FitRuntimeException  {
        // Unlike the other encoders, this one takes no time argument: the creation time is the
        // moment of the call.
        FileIdMesg fileIdMesg = new FileIdMesg();
        
        fileIdMesg.setTimeCreated(StdFitUtils.toFitDateTime(TimeInstant.nowMs()));
        fileIdMesg.setType(File.ACTIVITY);
        // The manufacturer code is fixed and is not taken from the arguments.
        fileIdMesg.setManufacturer(ANTPlusManufacturer.WAHOO_FITNESS.getCode());
        
        // Product and serial number are each optional; a null argument leaves that field unset.
        if (fitProduct != null)
            fileIdMesg.setProduct(fitProduct);
        if (deviceTokenAsLong != null)
            fileIdMesg.setSerialNumber(deviceTokenAsLong);
        
        return fileIdMesg;
    }

    /**
     * Creates a {@link EventMesg} which can be written to the FIT file.
     * 
     * This timestamp should be when the event occurs.
     */
    @NonNull
    public static EventMesg encodeGearChangeEventMesg(long timeMs, @NonNull GearSelection.GearType t, int frontIdx, int frontSz, int rearIdx, int rearSz) {
        // Event and event type are set only for FRONT and REAR; any other gear type leaves them
        // unset while the timestamp and gear data are still written.
        EventMesg eventMesg = new EventMesg();
        DateTime dateTime = StdFitUtils.toFitDateTime(timeMs);
        
        eventMesg.setTimestamp(dateTime);
        
        switch (t) {
        case FRONT:
            eventMesg.setEvent(Event.FRONT_GEAR_CHANGE);
            eventMesg.setEventType(EventType.MARKER);
            break;
        case REAR:
            eventMesg.setEvent(Event.REAR_GEAR_CHANGE);
            eventMesg.setEventType(EventType.MARKER);
            break;
        default:
            break;
        }
        
        {
            // Bytes from high to low: front size, front gear number, rear size, rear gear number (1-based)
            long gearChangeData = (long) ((((byte) (frontSz >= 0 ? frontSz : 0) & 0xFF) << 24)
                                | (((byte) (frontIdx >= 0 ? frontIdx + 1 : 0) & 0xFF) << 16)
                                | (((byte) (rearSz < 0 ? 0 : rearSz) & 0xFF) << 8)
                                | ((byte) (rearIdx >= 0 ? rearIdx + 1 : 0) & 0xFF));
            
            // Negative sizes or indices become 0, indices are shifted to 1-based, and each part
            // keeps only its low 8 bits. For example frontSz 50, frontIdx 1, rearSz 11, rearIdx 0
            // packs bytes 50, 2, 11, 1, giving 0x32020B01.
            eventMesg.setGearChangeData(gearChangeData);
        }
        
        return eventMesg;
    }
    
    /**
     * Creates a {@link LapMesg} which can be written to the FIT file.
     * 
     * Note: the Lap should be recorded with a timestamp of when the lap ends.
     */
    @NonNull
    public static LapMesg encodeLapMesg(@NonNull StdPeriod stdPeriod) throws FitRuntimeException  {
        // The extension class is created but returned as a plain LapMesg; the lap event is set
        // here and populatePeriodMesg supplies the event type and every timing and summary field.
        LapMesgExt mesg = new LapMesgExt();
        mesg.setEvent(Event.LAP);
        populatePeriodMesg(stdPeriod, mesg);
        return mesg;
    }

    /**
     * Creates a {@link RecordMesg} which can be written to the FIT file.
     * 
     * This timestamp should be when the GPS crumb was captured.
     */
    @NonNull
    public static RecordMesg encodeRecordMesg(long timeMs, @NonNull StdCrumb stdCrumb) {
        // Builds a record for a route crumb only, with position, altitude and distance and no
        // sensor data.
        RecordMesg recordMesg = new RecordMesg();
        DateTime dateTime = StdFitUtils.toFitDateTime(timeMs);
        
        recordMesg.setTimestamp(dateTime);
        // Degrees are converted to semicircles and rounded to int, the inverse of the conversion
        // in createStdSample.
        recordMesg.setPositionLat(toInt(Angle.deg_to_semi(stdCrumb.getLatDeg())));
        recordMesg.setPositionLong(toInt(Angle.deg_to_semi(stdCrumb.getLonDeg())));
        // The getters receive 0.0 and 0 as arguments, and their results are narrowed to float for
        // FIT.
        recordMesg.setAltitude((float)stdCrumb.getElevationM(0.0));
        recordMesg.setDistance((float)stdCrumb.getDistanceM(0));
        
        return recordMesg;
    }

    /**
     * Creates a {@link RecordMesg} which can be written to the FIT file.
     * 
     * This timestamp should be when the RecordMesg measurements were taken.
     */
    @NonNull
    public static RecordMesg encodeRecordMesg(long timeMs, @NonNull CruxDataTypeProviderInstant instant, boolean activeWhenSampled) {
        
        RecordMesg recordMesg;
        
        // An inactive sample is written as a PausedRecordMesg instead of a plain RecordMesg;
        // everything else below is filled the same way for both.
        if (activeWhenSampled) {
            recordMesg = new RecordMesg();
        } else {
            recordMesg = new PausedRecordMesg();
        }
        
        DateTime dateTime = StdFitUtils.toFitDateTime(timeMs);
        
        // Each block below reads one STD value and sets the FIT field only when the value is
        // non-null, so missing data leaves the field unset.
        recordMesg.setTimestamp(dateTime);
        
        {
            // Position comes from the GPS-specific types, not the generic LAT and LON, and is
            // written only when both are present.
            Double latDeg = instant.getValue(CruxDataType.LAT_GPS);
            Double lonDeg = instant.getValue(CruxDataType.LON_GPS);
            
            if (latDeg != null && lonDeg != null) {
                recordMesg.setPositionLat(toInt(Angle.deg_to_semi(latDeg)));
                recordMesg.setPositionLong(toInt(Angle.deg_to_semi(lonDeg)));
                
                // Accuracy is written only together with a position.
                Double horAcc = instant.getValue(CruxDataType.HOR_ACC_GPS);
                if (horAcc != null)
                    recordMesg.setGpsAccuracy(toShort(horAcc));
            }
        }
        
        {   Double elevationM = instant.getValue(CruxDataType.ELEVATION);
            // Elevation, grade, distance and speed are read from the generic types, which
            // createStdSample fills from the same FIT fields.
            if (elevationM!= null) recordMesg.setAltitude(elevationM.floatValue());
        }
        
        {   Double grade = instant.getValue(CruxDataType.GRADE);
            // STD holds grade in degrees but the record field takes percent, so it is converted
            // back.
            if (grade != null) recordMesg.setGrade((float) Angle.convertDegreesToPercent(grade));
        }

        {   Double distanceM = instant.getValue(CruxDataType.DISTANCE);
            if (distanceM != null) recordMesg.setDistance(distanceM.floatValue());
        }
        
        {
            // STD heart rate is beats per second; times 60 gives bpm, which is rounded and passed
            // to toShort with bounds 0 and 255, e.g. 2.5 becomes 150.
            Double heartRateBeatsPerSec = instant.getValue(CruxDataType.HEARTRATE);
            
            if (heartRateBeatsPerSec != null)
                recordMesg.setHeartRate(toShort(heartRateBeatsPerSec * 60.0, 0, 255));
        }

        {
            // Bike cadence wins over run cadence when both exist; cadenceRevsPerMin is kept only
            // for bike cadence because the power block below tests it.
            Double cadenceBikeRevPerSec = instant.getValue(CruxDataType.CADENCE_BIKE);
            Double cadenceRunStepsPerSec = instant.getValue(CruxDataType.CADENCE_RUN);
            Double cadenceRevsPerMin = null;
            
            if (cadenceBikeRevPerSec != null) {
                cadenceRevsPerMin = cadenceBikeRevPerSec * 60.0;
                recordMesg.setCadence(toShort(cadenceRevsPerMin, 0, 254));
            } else if (cadenceRunStepsPerSec != null) {
                // Run cadence uses the same per-second to per-minute scaling and the same 0 to 254
                // bounds as bike cadence.
                recordMesg.setCadence(toShort(cadenceRunStepsPerSec * 60.0, 0, 254));
            }
            
            
            // Speed is copied in m/s as float; it is read inside the cadence block but does not
            // depend on it.
            Double speed = instant.getValue(CruxDataType.SPEED);
            
            if (speed != null) recordMesg.setSpeed(speed.floatValue());
            
            {
                Double vertOsciliationCm = instant.getValue(CruxDataType.MA_VERT_OCS_CM);
                if (vertOsciliationCm != null) recordMesg.setVerticalOscillation(vertOsciliationCm.floatValue());
            }
            
            {
                Double groundContactTimeMs = instant.getValue(CruxDataType.MA_GCT_MS);
                if (groundContactTimeMs != null) recordMesg.setStanceTime(groundContactTimeMs.floatValue());
            }
            
            {
                // Smoothness has no standard record field, so it goes into the running smoothness
                // developer field that createStdSample reads back by name.
                Double smoothness = instant.getValue(CruxDataType.MA_SMOOTHNESS);
                if (smoothness != null) {
                    DeveloperField f = new DeveloperField(FIELD_DESCRIPTION_MESG_RUNNING_SMOOTHNESS, DEVELOPER_DATA_ID_MESG_SMOOTHNESS);
                    recordMesg.addDeveloperField(f);
                    f.setValue(0);
                    f.setValue(smoothness.floatValue());
                }
            }
            
            {    
                // Power and every bike power detail field below are written only when bike power
                // is present, so balance or smoothness without power is never written.
                Double powerWatts = instant.getValue(CruxDataType.POWER_BIKE);
             
                if (powerWatts != null) {
                    // Low cadence records get zero power
                    if (cadenceRevsPerMin != null && cadenceRevsPerMin <= 5) {
                        // Bike cadence of 5 rpm or less forces power to 0, e.g. 0.05 rev/s gives 3
                        // rpm and any measured power is recorded as 0; with no bike cadence the
                        // power is kept as is.
                        L.v("encodeRecordMesg zeroing power", powerWatts, "low cadence", cadenceRevsPerMin);
                        powerWatts = 0.0;
                    }
                    
                    // Power is rounded to the nearest watt, e.g. 212.5 becomes 213.
                    recordMesg.setPower(toInt(powerWatts));
                    
                    {    
                        // Balance is rounded to a short with no bounds, unlike heart rate and
                        // cadence.
                        Double lrBalance = instant.getValue(CruxDataType.POWER_BIKE_LR_BALANCE);
                       
                        if (lrBalance != null) 
                            recordMesg.setLeftRightBalance(toShort(lrBalance));
                    }
                    
                    {    
                        Double pedalSmoothnessCombined = instant.getValue(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED);
                       
                        if (pedalSmoothnessCombined != null) 
                            recordMesg.setCombinedPedalSmoothness(pedalSmoothnessCombined.floatValue());
                    }
                    
                    {   Double pedalSmoothnessLeft = instant.getValue(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_LEFT);
                        
                        if (pedalSmoothnessLeft != null) 
                            recordMesg.setLeftPedalSmoothness(pedalSmoothnessLeft.floatValue());
                    }

                    {   Double pedalSmoothnessRight = instant.getValue(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT);
                       
                        if (pedalSmoothnessRight != null) 
                            recordMesg.setRightPedalSmoothness(pedalSmoothnessRight.floatValue());
                    }
                    
                    {
                        Double torqueEffectivenessLeft = instant.getValue(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT);
                        
                        if (torqueEffectivenessLeft != null) 
                            recordMesg.setLeftTorqueEffectiveness(torqueEffectivenessLeft.floatValue());
                    }
                    
                    {
                        Double torqueEffectivenessRight = instant.getValue(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT);
                        
                        if (torqueEffectivenessRight != null)
                            recordMesg.setRightTorqueEffectiveness(torqueEffectivenessRight.floatValue());
                    }
                }
            }

            {
                // The two hemoglobin values are independent: either can be written without the
                // other.
                Double totalHemoglobinConc = instant.getValue(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION);
                Double saturatedHemoglobinPercent = instant.getValue(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT);
                
                if (totalHemoglobinConc != null)
                    recordMesg.setTotalHemoglobinConc(totalHemoglobinConc.floatValue());
                
                if (saturatedHemoglobinPercent != null)
                    recordMesg.setSaturatedHemoglobinPercent(saturatedHemoglobinPercent.floatValue());
            }
            
            {   Double temperatureDegrees = instant.getValue(CruxDataType.TEMPERATURE);
                // Temperature is rounded to the nearest whole degree and stored in a byte.
                if (temperatureDegrees != null) recordMesg.setTemperature(toByte(temperatureDegrees));
            }
            
            {   Double batterySoc = instant.getValue(CruxDataType.BATTERY_LOCAL);
                // Battery state of charge is written as float without scaling, the reverse of
                // createStdSample.
                if (batterySoc != null) recordMesg.setBatterySoc(batterySoc.floatValue());
            }
        }
        
        return recordMesg;
    }

    /**
     * Creates a {@link SegmentLapMesg} which can be written to the FIT file.
     */
    @NonNull
    public static SegmentLapMesg encodeSegmentLapMesg(@NonNull StdSegment segment, @NonNull StdSegmentResult segmentResult) {
        SegmentLapMesg segmentLapMesg = new SegmentLapMesg();
        
        // The segment's FIT id serves as the lap's UUID, the same id
        // encodeSegmentLeaderboardEntryMesg uses, so the two messages refer to the same segment.
        segmentLapMesg.setUuid(segment.getStdSegmentId().getFitId());
        segmentLapMesg.setName(segment.getName());
        segmentLapMesg.setStartTime(StdFitUtils.toFitDateTime(segmentResult.getStartTime().asMs()));  
        segmentLapMesg.setTimestamp(StdFitUtils.toFitDateTime(segmentResult.getEndTime().asMs()));
        segmentLapMesg.setEvent(Event.LAP);
        segmentLapMesg.setEventType(EventType.STOP);
        
        // Timer time comes from the effort time, not from end minus start, so the two can differ.
        segmentLapMesg.setTotalTimerTime((float)segmentResult.getEffortTime().asSeconds());
        
        return segmentLapMesg;
    }

    /**
     * Creates a {@link WahooSegmentLeaderboardEntryMesg} which can be written to the FIT file.
     */
    @NonNull
    public static WahooSegmentLeaderboardEntryMesg encodeSegmentLeaderboardEntryMesg(@NonNull StdSegmentId id, 
            @NonNull StdSegmentEffortType type, @NonNull TimePeriod time) {
        
        WahooSegmentLeaderboardEntryMesg mesg = new WahooSegmentLeaderboardEntryMesg();
        // Links the entry to its segment by FIT id; the time is float seconds.
        mesg.setSegmentUuid(id.getFitId());
        mesg.setSegmentTime((float)time.asSeconds());
        mesg.setType(type.getSegmentLeaderboardType());
        return mesg;
    }
    
    /**
     * Creates a {@link SessionMesg} which can be written to the FIT file.
     * 
     * Note: numLaps is needed to set 'num_laps'.
     */
    @NonNull
    public static SessionMesg encodeSessionMesg(@NonNull StdPeriod period, int numLaps) {
        // Event SESSION is set before populatePeriodMesg, which sets the event type and all shared
        // summary fields.
        SessionMesgExt sessionMesg = new SessionMesgExt();
        sessionMesg.setEvent(Event.SESSION);
        populatePeriodMesg(period, sessionMesg);

        // The STD workout type is mapped to a FIT sport and sub-sport through the same lookup
        // encodeSportMesg uses.
        final int cruxWorkoutType = period.getCruxWorkoutType();
        StdWorkoutTypeFit stdWorkoutTypeFit = CruxWorkoutTypeUtils.getStdWorkoutTypeFit(cruxWorkoutType);
        Sport sport = stdWorkoutTypeFit.getSport();
        SubSport subSport = stdWorkoutTypeFit.getSubSport();
        sessionMesg.setSport(sport);
        // A GENERIC sub-sport is not written, unlike in encodeSportMesg, which always writes it.
        if (subSport != SubSport.GENERIC)
            sessionMesg.setSubSport(subSport);
        
        // The caller must count the laps itself; this method does not check it against any lap
        // messages.
        sessionMesg.setNumLaps(numLaps);

        {
            int ftp = period.getFtp();
            
            // -1 means no FTP is known, and the threshold power field is left unset.
            if (ftp != -1) {
                sessionMesg.setThresholdPower(ftp);
            }
        }
        
        // TSS and IF are read with LAST, the same aggregate the session overload of
        // populateStdDataAvgMinMaxSet writes them under when reading back.
        Double trainingStressScore = period.getValue(CruxDataType.POWER_BIKE_TSS, CruxAvgType.LAST);
        
        if (trainingStressScore != null) {
            sessionMesg.setTrainingStressScore(trainingStressScore.floatValue());
        }
        
        Double intensityFactor = period.getValue(CruxDataType.POWER_BIKE_IF, CruxAvgType.LAST);
        
        if (intensityFactor != null) {
            sessionMesg.setIntensityFactor(intensityFactor.floatValue());
        }
        
        return sessionMesg;
    }

    /**
     * Creates a {@link SportMesg} which can be written to the FIT file.
     */
    @NonNull
    public static SportMesg encodeSportMesg(int cruxWorkoutType) throws FitRuntimeException {
        // Sport and sub-sport are both written, including a GENERIC sub-sport.
        SportMesg sportMesg = new SportMesg();
        
        StdWorkoutTypeFit stdWorkoutTypeFit = CruxWorkoutTypeUtils.getStdWorkoutTypeFit(cruxWorkoutType);
        
        sportMesg.setSport(stdWorkoutTypeFit.getSport());
        sportMesg.setSubSport(stdWorkoutTypeFit.getSubSport());
        
        return sportMesg;
    }

    /**
     * Creates a {@link EventMesg} which can be written to the FIT file.
     * 
     * This timestamp should be when the timer event occurs.
     */
    @NonNull
    public static EventMesg encodeTimerEventMesg(long timeMs, @NonNull EventType timerEventType, @Nullable TimerTrigger timerTrigger) {
        // Event is always TIMER; the caller chooses the type, such as start or stop.
        EventMesg timerEventMesg = new EventMesg();
        DateTime dateTime = StdFitUtils.toFitDateTime(timeMs);
        
        timerEventMesg.setTimestamp(dateTime);
        timerEventMesg.setEvent(Event.TIMER);
        timerEventMesg.setEventType(timerEventType);
        // A null or INVALID trigger leaves the trigger field unset.
        if ( (timerTrigger!=null) && (timerTrigger!=TimerTrigger.INVALID) ) 
            timerEventMesg.setTimerTrigger(timerTrigger);
        return timerEventMesg;
    }

    /**
     * Creates a {@link WahooIdMesg} which can be written to the FIT file.
     */
    @NonNull
    public static WahooIdMesg encodeWahooIdMesg(@NonNull String deviceId, int workoutId, int cruxWorkoutType) throws FitRuntimeException  {
        // The workout type is written in its STD numbering, not mapped to a FIT sport.
        WahooIdMesg mesg = new WahooIdMesg();
        mesg.setDeviceId(deviceId);
        mesg.setWorkoutId(workoutId);
        mesg.setStdWorkoutType(cruxWorkoutType);
        return mesg;
    }
    
    /**
     * Creates a {@link WorkoutMesg} which can be written to the FIT file.
     */
    @NonNull
    public static WorkoutMesg encodeWorkoutMesg(@NonNull String wktName) {
        WorkoutMesg mesg = new WorkoutMesg();
        // Leading and trailing whitespace is removed; a null name throws.
        mesg.setWktName(wktName.trim());
        return mesg;
    }

    /**
     * Creates a {@link WahooPedalMonitorMesg} which can be written to the FIT file.
     */
    public static WahooPedalMonitorMesg encodePedalMonitorMesg(@NonNull PioneerPedalMonitor.Data data) {
    	// Fields are copied from the pedal data one for one; only torque is narrowed to float.
    	WahooPedalMonitorMesg mesg = new WahooPedalMonitorMesg();
    	mesg.setTimestamp(toFitDateTime(data.getTimeMs()));
    	mesg.setIsLeft(data.isLeft());
    	mesg.setNormals(data.getNormals());
    	mesg.setTangents(data.getTangents());
    	mesg.setTorqueNm((float)data.getTorqueNm());
    	mesg.setCadenceRpm(data.getCadenceRpm());
    	mesg.setEfficiencyPercent(data.getEfficiencyPercent());
    	return mesg;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Other static helper methods.
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * Rewrites the FIT file header (and its CRC) at the start of the provided file.
     * 
     * @param file The {@link java.io.File} to modify.
     * @return True if the file header was successfully written.
     */
    public static boolean fixHeader(@NonNull java.io.File file) {
        // Opening in "rw" mode puts the file pointer at offset 0, so the 12 header bytes and 2 CRC
        // bytes overwrite the first 14 bytes in place without changing the file length.
        RandomAccessFile raf = null;
        
        try {
            raf = new RandomAccessFile(file, "rw");
            // The data size is the file length less the 14 bytes written for the header and the 2
            // bytes after the data; e.g. a 1016-byte file gives 1000.
            long dataTypeOffset = file.length() - 14 - 2;
            // A file shorter than 16 bytes would give a negative size, so it is clamped to 0.
            if( dataTypeOffset < 0 ) dataTypeOffset = 0;      // Set 0 if dataTypeOffset end up negative.
            // The CRC starts at 0 and is updated once per header byte, in the order the bytes are
            // written.
            int crc16 = 0;
            
            // The loop runs once per header byte so each value can be both written and fed to the
            // CRC in one place.
            for (int i = 0; i < 12; i++) {
                final int b;
                switch (i) {
                case 0:
                    b = 14;
                    break;
                case 1:
                    b = Fit.PROTOCOL_VERSION;
                    break;
                case 2:
                    b = 235;
                    break;
                case 3:
                    b = 7;
                    break;
                case 4:
                    // The data size is split into four bytes, least significant first; 1000
                    // becomes 0xE8, 0x03, 0x00, 0x00.
                    b = (int) ((dataTypeOffset) & 0xffL);
                    break;
                case 5:
                    b = (int) ((dataTypeOffset >> 8) & 0xffL);
                    break;
                case 6:
                    b = (int) ((dataTypeOffset >> 16) & 0xffL);
                    break;
                case 7:
                    b = (int) ((dataTypeOffset >> 24) & 0xffL);
                    break;
                case 8:
                    b = 0x2e;
                    break;
                case 9:
                    b = 0x46;
                    break;
                case 10:
                    b = 0x49;
                    break;
                case 11:
                    b = 0x54;
                    break;
                default:
                    continue;
                }
                
                // RandomAccessFile.write(int) writes only the low 8 bits, which is why every value
                // above fits one byte.
                raf.write(b);
                crc16 = CRC.get16(crc16, (byte) b);
            }
            
            // The CRC follows the 12 bytes, low byte first, so the whole header spans bytes 0 to
            // 13.
            raf.write(crc16 & 0xff);
            raf.write(crc16 >> 8 & 0xff);
            // True is returned before the finally block runs, so a failure to close afterwards is
            // only logged and does not change the result.
            return true;
            
        } catch (IOException e) {
        	// Any I/O failure while opening or writing returns false; bytes already written stay
        	// in the file.
        	L.e("fixHeader IOException (work)", e);
            e.printStackTrace();
            return false;
        } finally {
            // Closing is attempted whenever the file was opened, even after a write failure.
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                	L.e("fixHeader IOException (close)", e);
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Returns a pure Java date representation of a FIT record {@link DateTime}.
     */
    public static long getTimeMs(@Nullable DateTime dateTime) {
        // -1 stands for an absent time, both for a null DateTime and for one with no Date.
        if (dateTime == null)
            return -1L;
        Date date = dateTime.getDate();
        if (date == null)
            return -1L;
        return date.getTime();
    }
        
    /**
     * Populates a {@link StdDataAvgMinMaxSet} using the provided {@link SessionMesg}, including training stress score and intensity factor.
     */
    public static void populateStdDataAvgMinMaxSet(@NonNull SessionMesg sessionMesg, @NonNull StdDataAvgMinMaxSet minMaxSet) {
        // The cast makes the call resolve to the PeriodMesg overload; without it the call would
        // pick this SessionMesg overload again and recurse without end.
        populateStdDataAvgMinMaxSet((PeriodMesg)sessionMesg, minMaxSet);
        
        {
            // TSS and IF exist only on sessions, so they are read here under LAST, matching what
            // encodeSessionMesg reads; a null value is skipped by putValue.
            Float trainingStressScore = sessionMesg.getTrainingStressScore();
            putValue(minMaxSet, CruxDataType.POWER_BIKE_TSS, CruxAvgType.LAST, trainingStressScore);
        }
        
        {
            Float intensityFactor = sessionMesg.getIntensityFactor();
            putValue(minMaxSet, CruxDataType.POWER_BIKE_IF, CruxAvgType.LAST, intensityFactor);
        }
    }
    
    /**
     * Populates a {@link StdDataAvgMinMaxSet} using the provided {@link PeriodMesg}.
     */
    public static void populateStdDataAvgMinMaxSet(@NonNull PeriodMesg periodMesg, @NonNull StdDataAvgMinMaxSet minMaxSet) {

        {
            // Average speed also feeds ACCUM_OVER_TIME for every distance type, mirroring
            // populatePeriodMesg, which takes average speed from distance accumulated over time.
            Float avgSpeed = periodMesg.getAvgSpeed();
            Float maxSpeed = periodMesg.getMaxSpeed();
            Float totalDistance = periodMesg.getTotalDistance();
            for (CruxDataType cdt : SPEEDS) {
                putValue(minMaxSet, cdt, CruxAvgType.AVG, avgSpeed);
                putValue(minMaxSet, cdt, CruxAvgType.MAX, maxSpeed);
            }
            // Total distance goes to ACCUM for every distance type; nulls are skipped by putValue.
            for (CruxDataType cdt : DISTANCES) {
                putValue(minMaxSet, cdt, CruxAvgType.ACCUM_OVER_TIME, avgSpeed);
                putValue(minMaxSet, cdt, CruxAvgType.ACCUM, totalDistance);
            }
        }
        
        {
            // Bike cadence is preferred: running cadence is used only when no average bike cadence
            // exists, the same preference populatePeriodMesg applies when encoding.
            Short avgCadence = periodMesg.getAvgCadence();
            Short avgRunningCadence = periodMesg.getAvgRunningCadence();
            
            // Average cadence is scaled to per second and also stored as accumulated crank revs
            // over time, which populatePeriodMesg multiplies by 60 to recover the average.
            if (avgCadence != null) {
                putValue(minMaxSet, CruxDataType.CADENCE, CruxAvgType.AVG, avgCadence, PER_MIN_TO_PER_SEC);
                putValue(minMaxSet, CruxDataType.CADENCE_BIKE, CruxAvgType.AVG, avgCadence, PER_MIN_TO_PER_SEC);
                
                Short maxCadence = periodMesg.getMaxCadence();
                putValue(minMaxSet, CruxDataType.CADENCE, CruxAvgType.MAX, maxCadence, PER_MIN_TO_PER_SEC);
                putValue(minMaxSet, CruxDataType.CADENCE_BIKE, CruxAvgType.MAX, maxCadence, PER_MIN_TO_PER_SEC);
                
                putValue(minMaxSet, CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME, avgCadence, PER_MIN_TO_PER_SEC);
                putValue(minMaxSet, CruxDataType.CRANK_REVS, CruxAvgType.ACCUM_OVER_TIME, avgCadence, PER_MIN_TO_PER_SEC);
            } else if (avgRunningCadence != null) {
                // Running cadence fills the run cadence types and RUN_STRIDES, the type
                // populatePeriodMesg reads its running average from.
                putValue(minMaxSet, CruxDataType.CADENCE, CruxAvgType.AVG, avgRunningCadence, PER_MIN_TO_PER_SEC);
                putValue(minMaxSet, CruxDataType.CADENCE_RUN, CruxAvgType.AVG, avgRunningCadence, PER_MIN_TO_PER_SEC);
                
                Short maxRunningCadence = periodMesg.getMaxRunningCadence();
                putValue(minMaxSet, CruxDataType.CADENCE, CruxAvgType.MAX, maxRunningCadence, PER_MIN_TO_PER_SEC);
                putValue(minMaxSet, CruxDataType.CADENCE_RUN, CruxAvgType.MAX, maxRunningCadence, PER_MIN_TO_PER_SEC);
                
                putValue(minMaxSet, CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME, avgRunningCadence, PER_MIN_TO_PER_SEC);
                putValue(minMaxSet, CruxDataType.RUN_STRIDES, CruxAvgType.ACCUM_OVER_TIME, avgRunningCadence, PER_MIN_TO_PER_SEC);
            }
        }
        
        {
            // Heart rates are scaled from bpm to beats per second; average heart rate also becomes
            // HEART_BEATS over time, which populatePeriodMesg reads as its average.
            Short minHeartRate = periodMesg.getMinHeartRate();
            Short avgHeartRate = periodMesg.getAvgHeartRate();
            Short maxHeartRate = periodMesg.getMaxHeartRate();
            putValue(minMaxSet, CruxDataType.HEARTRATE, CruxAvgType.MIN, minHeartRate, PER_MIN_TO_PER_SEC);
            putValue(minMaxSet, CruxDataType.HEARTRATE, CruxAvgType.AVG, avgHeartRate, PER_MIN_TO_PER_SEC);
            putValue(minMaxSet, CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME, avgHeartRate, PER_MIN_TO_PER_SEC);
            putValue(minMaxSet, CruxDataType.HEARTRATE, CruxAvgType.MAX, maxHeartRate, PER_MIN_TO_PER_SEC);
        }

        {
            // Zones are read only when at least 5 exist; fewer leaves all HR zone types unset.
            int numTimeInHrZone = periodMesg.getNumTimeInHrZone();
            
            if (numTimeInHrZone >= 5) {
                // This putValue form writes 0 for a null zone and scales seconds to ms, e.g. 90.5
                // s becomes 90500 ms.
                putValue(minMaxSet, CruxDataType.TIZ_HR1, CruxAvgType.ACCUM, periodMesg.getTimeInHrZone(0), 0, 1e3);
                putValue(minMaxSet, CruxDataType.TIZ_HR2, CruxAvgType.ACCUM, periodMesg.getTimeInHrZone(1), 0, 1e3);
                putValue(minMaxSet, CruxDataType.TIZ_HR3, CruxAvgType.ACCUM, periodMesg.getTimeInHrZone(2), 0, 1e3);
                putValue(minMaxSet, CruxDataType.TIZ_HR4, CruxAvgType.ACCUM, periodMesg.getTimeInHrZone(3), 0, 1e3);
                putValue(minMaxSet, CruxDataType.TIZ_HR5, CruxAvgType.ACCUM, periodMesg.getTimeInHrZone(4), 0, 1e3);
            }
        }

        {
            // Average power is stored for every power type and also as work over time for every
            // work type; total work goes to ACCUM.
            Integer avgPower = periodMesg.getAvgPower();
            Integer maxPower = periodMesg.getMaxPower();
            Long totalWork = periodMesg.getTotalWork();
            for (CruxDataType cdt : POWERS) {
                putValue(minMaxSet, cdt, CruxAvgType.AVG, avgPower);
                putValue(minMaxSet, cdt, CruxAvgType.MAX, maxPower);
            }
            for (CruxDataType cdt : WORKS) {
                putValue(minMaxSet, cdt, CruxAvgType.ACCUM_OVER_TIME, avgPower);
                putValue(minMaxSet, cdt, CruxAvgType.ACCUM, totalWork);
            }
        }

        {
            int numTimeInPowerZone = periodMesg.getNumTimeInPowerZone();
            
            // Six zones are required before any power zone is read; zones 7 and 8 are added only
            // when the message has that many, nested so zone 8 needs at least 8.
            if (numTimeInPowerZone >= 6) {
                putValue(minMaxSet, CruxDataType.TIZ_PWR1, CruxAvgType.ACCUM, periodMesg.getTimeInPowerZone(0), 0, 1e3);
                putValue(minMaxSet, CruxDataType.TIZ_PWR2, CruxAvgType.ACCUM, periodMesg.getTimeInPowerZone(1), 0, 1e3);
                putValue(minMaxSet, CruxDataType.TIZ_PWR3, CruxAvgType.ACCUM, periodMesg.getTimeInPowerZone(2), 0, 1e3);
                putValue(minMaxSet, CruxDataType.TIZ_PWR4, CruxAvgType.ACCUM, periodMesg.getTimeInPowerZone(3), 0, 1e3);
                putValue(minMaxSet, CruxDataType.TIZ_PWR5, CruxAvgType.ACCUM, periodMesg.getTimeInPowerZone(4), 0, 1e3);
                putValue(minMaxSet, CruxDataType.TIZ_PWR6, CruxAvgType.ACCUM, periodMesg.getTimeInPowerZone(5), 0, 1e3);
                
                if (numTimeInPowerZone >= 7) {
                    putValue(minMaxSet, CruxDataType.TIZ_PWR7, CruxAvgType.ACCUM, periodMesg.getTimeInPowerZone(6), 0, 1e3);
                
                    if (numTimeInPowerZone >= 8) {
                        putValue(minMaxSet, CruxDataType.TIZ_PWR8, CruxAvgType.ACCUM, periodMesg.getTimeInPowerZone(7), 0, 1e3);
                    }
                }
            }
        }
        
        {
            // The same min, average and max altitude go to every elevation type.
            for (CruxDataType cdt : ELEVATIONS) {
                putValue(minMaxSet, cdt, CruxAvgType.MIN, periodMesg.getMinAltitude());
                putValue(minMaxSet, cdt, CruxAvgType.AVG, periodMesg.getAvgAltitude());
                putValue(minMaxSet, cdt, CruxAvgType.MAX, periodMesg.getMaxAltitude());
            }
        }
        
        {
            // The largest negative grade is stored as the minimum and the largest positive grade
            // as the maximum, the reverse of how populatePeriodMesg writes them; values are copied
            // without unit conversion.
            for (CruxDataType cdt : GRADES) {
                putValue(minMaxSet, cdt, CruxAvgType.MIN, periodMesg.getMaxNegGrade());
                putValue(minMaxSet, cdt, CruxAvgType.AVG, periodMesg.getAvgGrade());
                putValue(minMaxSet, cdt, CruxAvgType.MAX, periodMesg.getMaxPosGrade()); 
            }
        }
        
        // Only the first element of each hemoglobin array field is read, matching index 0 used in
        // populatePeriodMesg.
        putValue(minMaxSet, CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.AVG, periodMesg.getAvgTotalHemoglobinConc(0));
        putValue(minMaxSet, CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MAX, periodMesg.getMaxTotalHemoglobinConc(0));
        putValue(minMaxSet, CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MIN, periodMesg.getMinTotalHemoglobinConc(0));


        putValue(minMaxSet, CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.AVG, periodMesg.getAvgSaturatedHemoglobinPercent(0));
        putValue(minMaxSet, CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MAX, periodMesg.getMaxSaturatedHemoglobinPercent(0));
        putValue(minMaxSet, CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MIN, periodMesg.getMinSaturatedHemoglobinPercent(0));
        
        {
            // Calories go to ACCUM with no scaling.
            putValue(minMaxSet, CruxDataType.CALORIES, CruxAvgType.ACCUM, periodMesg.getTotalCalories());
        }
        
        {
            // Normalized power is a single period value, so it is stored under LAST.
            putValue(minMaxSet, CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST, periodMesg.getNormalizedPower());
        }
        
        {
            putValue(minMaxSet, CruxDataType.TEMPERATURE, CruxAvgType.AVG, periodMesg.getAvgTemperature());
            putValue(minMaxSet, CruxDataType.TEMPERATURE, CruxAvgType.MAX, periodMesg.getMaxTemperature());
        }
        
        {
            // Total ascent and descent are copied to every member of their groups.
            for (CruxDataType cdt : ASCENTS) {
                putValue(minMaxSet, cdt, CruxAvgType.ACCUM, periodMesg.getTotalAscent());
            }
        }
        
        {
            for (CruxDataType cdt : DESCENTS) {
                putValue(minMaxSet, cdt, CruxAvgType.ACCUM, periodMesg.getTotalDescent());
            }
        }
    }    
    
    /**
     * Converts a pure Java time representation (epoch Jan 1st 1970) to a FIT record {@link DateTime}.
     */
    @NonNull
    public static DateTime toFitDateTime(long ms) {
        // FIT DateTime works in whole seconds since its own epoch, so the Java ms time is shifted
        // and truncated first.
        long sec = toFitTimeSec(ms);
        return new DateTime(sec);
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Helper methods
    //-----------------------------------------------------------------------------------------------------------------
    
    private static long toFitTimeSec(long timeMs) {
        // Offset of the FIT epoch from the Java epoch, in ms
        return (timeMs - 631065600000L) / 1000;
    }
    
    /**
     * Wraps Angle.convertPercentToDegrees so a missing grade yields null instead of failing on
     * unboxing.
     */
    @Nullable
    private static Double convertPercentToDegrees(@Nullable Float grade) {
        if (grade == null)
            return null;
        return Angle.convertPercentToDegrees(grade);
    }
    
    /**
     * Fills the fields shared by laps and sessions from an StdPeriod; callers set the event before
     * calling it. Each summary group is written only when all the STD values it needs are present,
     * so a partial group leaves its FIT fields unset.
     */
    private static void populatePeriodMesg(@NonNull StdPeriod period, @NonNull PeriodMesg periodMesg) {
        // Every lap and session is marked as a STOP event.
        periodMesg.setEventType(EventType.STOP);
        
        long startMs      = period.getStartTimeMs();
        long durationMs   = period.getTotalDurationMs();
        long endMs        = startMs + durationMs;
        
		// The timestamp is the period's end and the start time its beginning, matching the
		// end-of-period timestamp used in encodeActivityMesg.
		periodMesg.setTimestamp(toFitDateTime(endMs));
        periodMesg.setStartTime(toFitDateTime(startMs));
        
        // Elapsed time counts the whole period while timer time counts only the active part, both
        // in float seconds.
        periodMesg.setTotalElapsedTime(durationMs / 1000f);
        periodMesg.setTotalTimerTime(period.getActiveDurationMs() / 1000f);
        
        {
            // Distance accumulated over time is the average speed; it and max speed are written
            // only together.
            final Double avgSpeedMps = period.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME);
            final Double maxSpeedMps = period.getValue(CruxDataType.SPEED, CruxAvgType.MAX);
            
            if (avgSpeedMps != null && maxSpeedMps != null) {
                periodMesg.setAvgSpeed(avgSpeedMps.floatValue());
                periodMesg.setMaxSpeed(maxSpeedMps.floatValue());
            }
        }
        
        // Total distance is always written, as 0 when the period has none.
        periodMesg.setTotalDistance((float)period.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0d));
        
        {
            // Max cadence decides the branch: bike cadence wins, and run cadence is used only when
            // no bike max exists.
            final Double maxCadenceBikeRevPerSec = period.getValue(CruxDataType.CADENCE_BIKE, CruxAvgType.MAX);
            final Double maxCadenceRunStepsPerSec = period.getValue(CruxDataType.CADENCE_RUN, CruxAvgType.MAX);
            
            if (maxCadenceBikeRevPerSec != null) {
                final double maxCadenceRevs = maxCadenceBikeRevPerSec * 60.0;
                // Average cadence comes from crank revs per second accumulated over time, times
                // 60; a missing value gives 0 rather than skipping, e.g. 1.5 rev/s becomes 90 rpm.
                final double   avgCadenceRevs = period.getValue(CruxDataType.CRANK_REVS, CruxAvgType.ACCUM_OVER_TIME, 0d) * 60.0;
                periodMesg.setAvgCadence(toShort(avgCadenceRevs));
                periodMesg.setMaxCadence(toShort(maxCadenceRevs));
            } else if (maxCadenceRunStepsPerSec != null) {
                // Running cadence uses stride counts the same way and fills the running cadence
                // fields instead of the cadence fields.
                final double maxCadenceSteps = maxCadenceRunStepsPerSec * 60.0;
                final double   avgCadenceSteps = period.getValue(CruxDataType.RUN_STRIDES, CruxAvgType.ACCUM_OVER_TIME, 0d) * 60.0;
                
                periodMesg.setAvgRunningCadence(toShort(avgCadenceSteps));
                periodMesg.setMaxRunningCadence(toShort(maxCadenceSteps));
            }
        }
        
        {
            // All three heart rate values must be present; average heart rate comes from
            // HEART_BEATS accumulated over time.
            final Double minHeartRateBeatsPerSec = period.getValue(CruxDataType.HEARTRATE, CruxAvgType.MIN);
            final Double avgHeartBeats = period.getValue(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME);
            final Double maxHeartRateBeatsPerSec = period.getValue(CruxDataType.HEARTRATE, CruxAvgType.MAX);
            
            if (minHeartRateBeatsPerSec != null && avgHeartBeats != null && maxHeartRateBeatsPerSec != null) {
                final double minHeartRateBpm = minHeartRateBeatsPerSec * 60.0;
                final double avgHeartRateBpm = avgHeartBeats * 60.0;
                final double maxHeartRateBpm = maxHeartRateBeatsPerSec * 60.0;
                
                // A min of 0 bpm skips both min and average, while max is judged separately, so a
                // period can end up with only a max heart rate.
                if (minHeartRateBpm != 0.0) { 
                    periodMesg.setMinHeartRate(toShort(minHeartRateBpm));
                    periodMesg.setAvgHeartRate(toShort(avgHeartRateBpm));
                }
                
                if (maxHeartRateBpm != 0) {
                    periodMesg.setMaxHeartRate(toShort(maxHeartRateBpm));
                }
            }
        }
        
        {
            // Zone times are held in ms and written in seconds; a missing zone counts as 0, e.g.
            // 90500 ms becomes 90.5 s.
            float timeHrZ1Sec = (float)period.getValue(CruxDataType.TIZ_HR1, CruxAvgType.ACCUM, 0d) / 1000f;
            float timeHrZ2Sec = (float)period.getValue(CruxDataType.TIZ_HR2, CruxAvgType.ACCUM, 0d) / 1000f;
            float timeHrZ3Sec = (float)period.getValue(CruxDataType.TIZ_HR3, CruxAvgType.ACCUM, 0d) / 1000f;
            float timeHrZ4Sec = (float)period.getValue(CruxDataType.TIZ_HR4, CruxAvgType.ACCUM, 0d) / 1000f;
            float timeHrZ5Sec = (float)period.getValue(CruxDataType.TIZ_HR5, CruxAvgType.ACCUM, 0d) / 1000f;
            
            float totalHrTimeSecs = timeHrZ1Sec + timeHrZ2Sec + timeHrZ3Sec + timeHrZ4Sec + timeHrZ5Sec;
            // Zones are written only when their sum is positive, so a period with no heart rate
            // zone time leaves all five unset.
            if (totalHrTimeSecs > 0f) { 
                periodMesg.setTimeInHrZone(0, timeHrZ1Sec);
                periodMesg.setTimeInHrZone(1, timeHrZ2Sec);
                periodMesg.setTimeInHrZone(2, timeHrZ3Sec);
                periodMesg.setTimeInHrZone(3, timeHrZ4Sec);
                periodMesg.setTimeInHrZone(4, timeHrZ5Sec);
            }
        }

        {
            // Average power comes from bike work accumulated over time; it and max power are
            // written only together and rounded to whole watts.
            final Double avgPowerWatts = period.getValue(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME);
            final Double maxPowerWatts = period.getValue(CruxDataType.POWER_BIKE, CruxAvgType.MAX);
            
            if (avgPowerWatts != null && maxPowerWatts != null) {
                periodMesg.setAvgPower(toInt(avgPowerWatts));
                periodMesg.setMaxPower(toInt(maxPowerWatts));
            }
        }
        
        {
            // The six required power zones are converted like the heart rate zones, treating a
            // missing zone as 0.
            float timePwrZ1Sec = (float)(period.getValue(CruxDataType.TIZ_PWR1, CruxAvgType.ACCUM, 0d) / 1e3);
            float timePwrZ2Sec = (float)period.getValue(CruxDataType.TIZ_PWR2, CruxAvgType.ACCUM, 0d) / 1000f;
            float timePwrZ3Sec = (float)period.getValue(CruxDataType.TIZ_PWR3, CruxAvgType.ACCUM, 0d) / 1000f;
            float timePwrZ4Sec = (float)period.getValue(CruxDataType.TIZ_PWR4, CruxAvgType.ACCUM, 0d) / 1000f;
            float timePwrZ5Sec = (float)period.getValue(CruxDataType.TIZ_PWR5, CruxAvgType.ACCUM, 0d) / 1000f;
            float timePwrZ6Sec = (float)period.getValue(CruxDataType.TIZ_PWR6, CruxAvgType.ACCUM, 0d) / 1000f;
            
            float totalTimePwrZSec = timePwrZ1Sec + timePwrZ2Sec + timePwrZ3Sec + timePwrZ4Sec + timePwrZ5Sec + timePwrZ6Sec;
            // As with heart rate, all zones are skipped unless the six-zone total is positive.
            if (totalTimePwrZSec > 0f) { 
                periodMesg.setTimeInPowerZone(0, timePwrZ1Sec);
                periodMesg.setTimeInPowerZone(1, timePwrZ2Sec);
                periodMesg.setTimeInPowerZone(2, timePwrZ3Sec);
                periodMesg.setTimeInPowerZone(3, timePwrZ4Sec);
                periodMesg.setTimeInPowerZone(4, timePwrZ5Sec);
                periodMesg.setTimeInPowerZone(5, timePwrZ6Sec);
                
                // Zones 7 and 8 are optional
                
                float timePwrZ7Sec = (float)(period.getValue(CruxDataType.TIZ_PWR7, CruxAvgType.ACCUM, -1.0) / 1e3);
                
                // Zones 7 and 8 default to -1 ms, which becomes -0.001 s, so a negative value
                // means the zone is absent; 0 ms still counts as present.
                if (timePwrZ7Sec >= 0) {
                    periodMesg.setTimeInPowerZone(6, timePwrZ7Sec);
                    
                    // Zone 8 is only looked up when zone 7 was written, so zone 8 alone is never
                    // written.
                    float timePwrZ8Sec = (float)(period.getValue(CruxDataType.TIZ_PWR8, CruxAvgType.ACCUM, -1.0) / 1e3);
                    
                    if (timePwrZ8Sec >= 0) {
                        periodMesg.setTimeInPowerZone(7, timePwrZ8Sec);
                    }
                }
            }
        }
        
        {
            // Total work is taken from bike work alone and written without a matching power check.
            Double totalWorkBikeJoules = period.getValue(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM);
            
            if (totalWorkBikeJoules != null) {
                // longValue drops the fraction rather than rounding, unlike the toInt calls
                // elsewhere.
                periodMesg.setTotalWork(totalWorkBikeJoules.longValue());
            }
        }
        
        {
            Double minElevationM = period.getValue(CruxDataType.ELEVATION, CruxAvgType.MIN);
            Double avgElevationM = period.getValue(CruxDataType.ELEVATION, CruxAvgType.AVG);
            Double maxElevationM = period.getValue(CruxDataType.ELEVATION, CruxAvgType.MAX);
            
            // Altitude is written only when min, average and max are all known.
            if (minElevationM != null && avgElevationM != null && maxElevationM != null) {
                periodMesg.setMinAltitude(minElevationM.floatValue());
                periodMesg.setAvgAltitude(avgElevationM.floatValue());
                periodMesg.setMaxAltitude(maxElevationM.floatValue());
            }
        }
        
        {
            // Grade values are written as held, without unit conversion, and only when all three
            // exist.
            Double minGradeDegree = period.getValue(CruxDataType.GRADE, CruxAvgType.MIN);
            Double avgGradeDegree = period.getValue(CruxDataType.GRADE, CruxAvgType.AVG);
            Double maxGradeDegree = period.getValue(CruxDataType.GRADE, CruxAvgType.MAX);
            
            if (minGradeDegree != null && avgGradeDegree != null && maxGradeDegree != null) {
                // The period minimum grade becomes the maximum negative grade; the reverse mapping
                // is in populateStdDataAvgMinMaxSet.
                periodMesg.setMaxNegGrade(minGradeDegree.floatValue());
                periodMesg.setAvgGrade(avgGradeDegree.floatValue());
                periodMesg.setMaxPosGrade(maxGradeDegree.floatValue());
            }
        }
        
        {
            // Each hemoglobin measure is written at index 0 only, and only when its average, max
            // and min all exist.
            Double avgTotalHemoglobinConc = period.getValue(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.AVG);
            Double maxTotalHemoglobinConc = period.getValue(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MAX);
            Double minTotalHemoglobinConc = period.getValue(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MIN);
            
            if (avgTotalHemoglobinConc != null && maxTotalHemoglobinConc != null && minTotalHemoglobinConc != null) {
                periodMesg.setAvgTotalHemoglobinConc(0, avgTotalHemoglobinConc.floatValue());
                periodMesg.setMaxTotalHemoglobinConc(0, maxTotalHemoglobinConc.floatValue());
                periodMesg.setMinTotalHemoglobinConc(0, minTotalHemoglobinConc.floatValue());
            }
            
            Double avgSaturatedHemoglobinPercent = period.getValue(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.AVG);
            Double maxSaturatedHemoglobinPercent = period.getValue(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MAX);
            Double minSaturatedHemoglobinPercent = period.getValue(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MIN);
            
            if (avgSaturatedHemoglobinPercent != null && maxSaturatedHemoglobinPercent != null && minSaturatedHemoglobinPercent != null) {
                periodMesg.setAvgSaturatedHemoglobinPercent(0, avgSaturatedHemoglobinPercent.floatValue());
                periodMesg.setMaxSaturatedHemoglobinPercent(0, maxSaturatedHemoglobinPercent.floatValue());
                periodMesg.setMinSaturatedHemoglobinPercent(0, minSaturatedHemoglobinPercent.floatValue());
            }
        }
        
        {
            // Calories, normalized power, temperature and climb below are each rounded to the FIT
            // field's integer type.
            Double totalCaloriesKcal = period.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM);
            
            if (totalCaloriesKcal != null) {
                periodMesg.setTotalCalories(toInt(totalCaloriesKcal));
            }
        }
        
        
        {
            // Normalized power is read under LAST, the aggregate populateStdDataAvgMinMaxSet
            // writes it under.
            Double normalizedPower = period.getValue(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST);
            
            if (normalizedPower != null) {
                periodMesg.setNormalizedPower(toInt(normalizedPower));
            }
        }
        
        {
            // Average and max temperature are written only together.
            Double avgTemperature = period.getValue(CruxDataType.TEMPERATURE, CruxAvgType.AVG);
            Double maxTemperature = period.getValue(CruxDataType.TEMPERATURE, CruxAvgType.MAX);
            
            if (avgTemperature != null && maxTemperature != null) {
                // Temperatures are rounded to whole degrees and held in bytes.
                periodMesg.setAvgTemperature(toByte(avgTemperature));
                periodMesg.setMaxTemperature(toByte(maxTemperature));
            }
        }
        
        {
            // Ascent and descent are written only together, rounded to whole metres.
            Double totalAscent    = period.getValue(CruxDataType.ASCENT, CruxAvgType.ACCUM);
            Double totalDescent   = period.getValue(CruxDataType.DESCENT, CruxAvgType.ACCUM);
            
            if (totalAscent != null && totalDescent != null) {
                periodMesg.setTotalAscent(toInt(totalAscent));
                periodMesg.setTotalDescent(toInt(totalDescent));
            }
        }
    }
    
    /**
     * Skips a null value so the set keeps whatever it held for that type and aggregate.
     */
    private static void putValue(@NonNull StdDataAvgMinMaxSet minMax, @NonNull CruxDataType cdt, @NonNull CruxAvgType cat, 
            @Nullable Number value) {
        if (value == null) 
            return;
        minMax.putValue(cdt, cat, value.doubleValue());
    }
    
    /**
     * Like the form above but multiplies by scale first, e.g. 120 with PER_MIN_TO_PER_SEC stores
     * 2.0; a null value is still skipped.
     */
    private static void putValue(@NonNull StdDataAvgMinMaxSet minMax, @NonNull CruxDataType cdt, @NonNull CruxAvgType cat, 
            @Nullable Number value, double scale) {
        if (value == null) 
            return;
        minMax.putValue(cdt, cat, value.doubleValue() * scale);
    }
    
    /**
     * Unlike the other forms this always writes: a null value is replaced by valueNull before
     * scaling, so missing zones are stored as 0 rather than left out.
     */
    private static void putValue(@NonNull StdDataAvgMinMaxSet minMax, @NonNull CruxDataType cdt, @NonNull CruxAvgType cat, 
            @Nullable Number value, double valueNull, double scale) {
        double d = (value != null) ? value.doubleValue() : valueNull;
        minMax.putValue(cdt, cat, d * scale);
    }
    
    /**
     * Math.round gives the nearest long, which the cast cuts to 8 bits, e.g. 25.6 becomes 26.
     */
    private static byte toByte(double d) {
        return (byte)Math.round(d);
    }

    /**
     * Rounds half up through Math.round, e.g. 2.5 gives 3 and -2.5 gives -2, then casts to int.
     */
    private static int toInt(double d) {
        return (int)Math.round(d);
    }
    
    /**
     * Rounds first, then passes the short through NumberUtils.between with the given min and max
     * before casting back to short.
     */
    private static short toShort(double d, int min, int max) {
        return (short)NumberUtils.between(toShort(d), min, max);
    }

    /**
     * Rounds to the nearest long and casts to short, keeping only the low 16 bits.
     */
    private static short toShort(double d) {
        return (short)Math.round(d);
    }
}
