/*
 * Decoded Bluetooth LE packets share this abstract base, and its static factories turn a raw
 * characteristic value into the matching concrete packet. Each packet stores its Type tag and two
 * creation timestamps, a wall-clock millisecond value and an uptime value, and builds a
 * TimeInstant from the wall-clock value only when first asked. create dispatches on the
 * characteristic type and feeds a per-thread reusable Decoder, or the raw bytes, to the chosen
 * packet class. Cycling power measurements go through create_CPMM_Packet instead, because they
 * need an extra flag to pick the format. Decoding failures, empty input and unsupported types all
 * come back as null.
 */
package com.ralrevio.connector.packets;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.atcp.ATCP_Packet;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.LevelStatePacket;
import com.ralrevio.connector.packets.batt.PowerStatePacket;
import com.ralrevio.connector.packets.bolt.cfg.BCfgPacket;
import com.ralrevio.connector.packets.bolt.file.BFilePacket;
import com.ralrevio.connector.packets.bolt.fit.BFitPacket;
import com.ralrevio.connector.packets.bolt.notif.BNotifPacket;
import com.ralrevio.connector.packets.bolt.sensors.BSensorPacket;
import com.ralrevio.connector.packets.bolt.share.BSharePacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmf.CPMCPF_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMMS_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMMW_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPS_Packet;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.device.SoftwareRevisionPacket;
import com.ralrevio.connector.packets.device.SystemIdPacket;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;
import com.ralrevio.connector.packets.fd.FD_Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.general.AppearancePacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;
import com.ralrevio.connector.packets.general.PeriphPrefConnParamPacket;
import com.ralrevio.connector.packets.general.SensorLocationPacket;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;
import com.ralrevio.connector.packets.gymconn.GCProgramNamePacket;
import com.ralrevio.connector.packets.gymconn.GCStateNamePacket;
import com.ralrevio.connector.packets.gymconn.GCStatePacket;
import com.ralrevio.connector.packets.gymconn.GCTypePacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCP_Packet;
import com.ralrevio.connector.packets.hcp.HCP_Packet;
import com.ralrevio.connector.packets.hrm.HRM_Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.packets.txcp.TXCP_Packet;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.packets.wccp.WCCP_Packet;
import com.ralrevio.connector.packets.weight.WeightScaleControlPointPacket;

/**
 * Base class for all packet types.
 */
public abstract class Packet {

    /**
     * Log tag passed to every Log.e call in the two factory methods, so their messages can be
     * filtered together.
     */
    @NonNull
    private static final String TAG = "Packet";

    /**
     * The static decoder.
     */
    @NonNull
    private final static ThreadLocal<Decoder> sDecoderRef = new ThreadLocal<Decoder>() {
        // Each thread that calls sDecoderRef.get() gets its own Decoder from this method the first
        // time. Concurrent create calls on different threads therefore never reset each other's
        // buffer.
        @Override
        protected Decoder initialValue() {
            // Starts with an empty buffer because create always calls reset with the real bytes
            // before any packet reads from it.
            return new Decoder(new byte[0]);
        }
    };
    /**
     * The type.
     */
    @NonNull
    private final Type mType;
    /**
     * The timestamp.
     */
    private final long mTimeMs;
    /**
     * The up time in ms when the packet was created.
     */
    private final long mUpTimeMs;
    /**
     * The date from mTimeMs.
     */
    private TimeInstant mTime;

    /**
     * Create a packet timestamped now.
     */
    protected Packet(@NonNull Type type) {
        // The type is stored as given. The constructor does no null check despite the annotation.
        mType = type;
        // Both clocks are sampled one after the other in this constructor, so the pair records the
        // same moment of creation on two different time bases.
        mTimeMs = TimeInstant.nowMs();
        mUpTimeMs = TimePeriod.upTimeMs();
    }

    /**
     * Create a packet with an explicit timestamp.
     */
    protected Packet(@NonNull Type type, long timeMs, long upTimeMs) {
        // Takes both times from the caller and stores them unchanged without validation. Nothing
        // here checks that timeMs and upTimeMs describe the same moment.
        mType = type;
        mTimeMs = timeMs;
        mUpTimeMs = upTimeMs;
    }

    /**
     * Redeclared abstract so that each concrete subclass must write its own text instead of
     * inheriting Object's default hash-based string.
     */
    @Override
    public abstract String toString();

    /**
     * @return the timestamp (derived from mTimeMs).
     */
    @Deprecated
    @NonNull
    public synchronized TimeInstant getTime() {
        // Lazy creation: mTime is built from mTimeMs on the first call only, and later calls
        // return that same instance. The method is synchronized so that two threads calling at
        // once cannot both build and assign it.
        if (mTime == null) {
            mTime = TimeInstant.fromMs(mTimeMs);
        }
        return mTime;
    }

    /**
     * @return the time in ms when the packet was created.
     */
    public long getTimeMs() {
        // Returns the stored primitive directly, with no object allocation and no locking, unlike
        // getTime.
        return mTimeMs;
    }

    /**
     * @return the packet type.
     */
    @NonNull
    public Type getType() {
        // The tag given to the constructor, which the concrete class uses to say what kind of
        // packet it is.
        return mType;
    }

    /**
     * @return the upTimeMs when the packet was created.
     */
    public long getUpTimeMs() {
        // Time since the device's uptime clock started, recorded when the packet was created, as
        // opposed to the wall-clock value from getTimeMs.
        return mUpTimeMs;
    }

    /**
     * @param type the type to check.
     * @return true if this is the supplied type.
     */
    public boolean isType(@NonNull Type type) {
        // Enum constants are singletons, so identity comparison with == is enough. For example, a
        // packet built with Type.HRM_Packet returns true only for Type.HRM_Packet.
        return this.mType == type;
    }

    /**
     * Create the correct type of Packet based on BTLEType.
     *
     * @param type      the BTLEType
     * @param byteArray the value to decode
     * @return the packet.
     */
    @Nullable
    public static Packet create(@NonNull BTLECharacteristic.Type type, byte[] byteArray) {
        // Null and zero-length input are rejected before the shared decoder is touched. For
        // example, new byte[0] for BATTERY_LEVEL logs "empty data" and returns null, so callers
        // must always null-check the result.
        if (byteArray == null || byteArray.length == 0) {
            Log.e(TAG, "create", type, "empty data");
            return null;
        }

        // On a given thread the same Decoder object is returned every time, and reset swaps in the
        // new bytes. If a packet from an earlier call on that thread still held this decoder, it
        // would now read the new bytes.
        Decoder decoder = sDecoderRef.get();
        decoder.reset(byteArray);

        // Any exception thrown by a packet constructor or factory inside the switch is caught
        // below, so it never reaches the caller and becomes a logged null result.
        try {
            // Three calling styles appear below: direct constructors that read from the decoder,
            // static create or decode factories that can choose a subclass from the content, and
            // two constructors that take the raw byte array.
            switch (type) {
                case BATTERY_LEVEL:
                    return new BatteryLevelPacket(decoder);
                case DEVICE_SOFTWARE_REV:
                    return new SoftwareRevisionPacket(decoder);
                case DEVICE_HARDWARE_REV:
                    return new HardwareRevisionPacket(decoder);
                case DEVICE_FIRMWARE_REV:
                    return new FirmwareRevisionPacket(decoder);
                case DEVICE_MANUFACTURER_NAME:
                    return new ManufacturerNamePacket(decoder);
                case DEVICE_MODEL_NUMBER:
                    return new ModelNumberPacket(decoder);
                case DEVICE_SERIAL_NUMBER:
                    return new SerialNumberPacket(decoder);
                case BATTERY_LEVEL_STATE:
                    return new LevelStatePacket(decoder);
                case BATTERY_POWER_STATE:
                    return new PowerStatePacket(decoder);
                case DEVICE_SYSTEM_ID:
                    return new SystemIdPacket(decoder);
                case HEARTRATE_MEASUREMENT:
                    // The heart rate packet is built from the raw byteArray, not the decoder, so
                    // the reset decoder goes unused on this branch.
                    return new HRM_Packet(byteArray);
                case CYC_SPEED_CADENCE_MEASUREMENT:
                    return new CSCM_Packet(decoder);
                case CYC_POWER_METER_CONTROL_POINT:
                    // The control point factory reads the content and returns whichever packet it
                    // decides on. Its result may be any subtype of Packet, or null if the factory
                    // returns null.
                    return CPMCPS_Packet.create(decoder);
                case CYC_POWER_METER_FEATURE:
                    return new CPMCPF_Packet(decoder);
                case CYC_POWER_METER_MEASUREMENT:
                    // This type cannot be decoded here, because choosing between the Wahoo and
                    // standard formats needs the isWahoo flag that only create_CPMM_Packet takes.
                    // This branch asserts and returns null.
                    Logger.assert_("Wrong function, use create_CPMM_Packet");
                    return null;
                case CYC_POWER_METER_WAHOO_CONTROL_POINT:
                    return CPMCPW_Packet.decode(decoder);
                case DATA_TRANSFER_CONTROL_POINT:
                    return DTCP_Packet.create(decoder);
                case DISPLAY_CONTROL_POINT:
                    return DCP_Packet.create(decoder);
                case DISPLAY_WAHOO_ENVIRONMENTAL:
                    return new DWE_Packet(decoder);
                case FIRMWARE_CONTROL_POINT:
                    return FCP_Packet.create(decoder);
                case FIRMWARE_DEBUG:
                    return new FD_Packet(decoder);
                case SCALE_CONTROL_POINT:
                    return new WeightScaleControlPointPacket(decoder);
                case NORDIC_DFU_CONTROL_POINT:
                    return DFUCP_Packet.create(decoder);
                case WAHOO_DFU_CONTROL_POINT:
                    return DFU4CP_Packet.create(decoder);
                case WAHOO_CONNECTION_CONTROL_POINT:
                    return WCCP_Packet.create(decoder);
                case TICKRX_CONTROL_POINT:
                    return TXCP_Packet.create(decoder);
                case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
                    return new TXMAC_Packet(decoder);
                case RUN_SPEED_CADENCE_MEASUREMENT:
                    // As with heart rate, running speed and cadence decoding works on the raw
                    // array rather than the shared decoder.
                    return new RSCM_Packet(byteArray);
                case BOLT_WIFI:
                    return BWifiPacket.create(decoder);
                case BOLT_SENSOR:
                    return BSensorPacket.create(decoder);
                case BOLT_CFG:
                    return BCfgPacket.create(decoder);
                case BOLT_SHARE:
                    return BSharePacket.create(decoder);
                case BOLT_WORKOUT:
                    return BWorkoutPacket.create(decoder);
                case BOLT_FIT:
                    return BFitPacket.create(decoder);
                case BOLT_FILE:
                    return BFilePacket.create(decoder);
                case BOLT_NOTIF:
                    return BNotifPacket.create(decoder);
                case MOTION_ANALYSIS_MEASUREMENT:
                    return new MAM_Packet(decoder);
                case SENSOR_LOCATION:
                    return SensorLocationPacket.decode(decoder);
                case GENERAL_PERIPHERAL_PREF_CONN_PARAMS:
                    return PeriphPrefConnParamPacket.decode(decoder);
                case GENERAL_APPEARANCE:
                    return new AppearancePacket(decoder);
                case GENERAL_DEVICE_NAME:
                    return new DeviceNamePacket(decoder);
                case GYMCONN_FE_MEASUREMENT:
                    return new GCMeasurementPacket(decoder);
                case GYMCONN_FE_TYPE:
                    return GCTypePacket.create(decoder);
                case GYMCONN_FE_STATE_NAME:
                    return new GCStateNamePacket(decoder);
                case GYMCONN_FE_STATE:
                    return new GCStatePacket(decoder);
                case GYMCONN_FE_PROGRAM_NAME:
                    return new GCProgramNamePacket(decoder);
                case GYMCONN_FE_SENSOR_MEASUREMENT_INPUT:
                case GYMCONN_FE_CONTROL_CONTROL_POINT:
                    // These two gym-connection characteristics are known but have no decoder. The
                    // type is logged as an error and null is returned.
                    Log.e(TAG, "create packet not supported", type);
                    return null;
                case GYMCONN_FE_USER_DATA_CONTROL_POINT:
                    return GCUDCP_Packet.create(decoder);
                case WAHOO_ADVANCED_TRAINER_CONTROL_POINT:
                    return ATCP_Packet.create(decoder);
                case WAHOO_HEADWIND_CONTROL_POINT:
                    return HCP_Packet.create(decoder);
                // The ANCS types return null without any log, unlike the unsupported types listed
                // next, so no error entry appears for them.
                case ANCS_CP:
                case ANCS_DATA:
                case ANCS_HEADER:
                    // ANCS characteristics are not decoded here
                    return null;
                // Every characteristic type in this group is recognised but has no packet class.
                // Each one logs "create packet not supported" with the type and returns null.
                case ALERT_NOTIFICATION_CONTROL_POINT:
                case BLOOD_GLUCOSE_FEATURE:
                case BLOOD_GLUCOSE_MEASUREMENT:
                case BLOOD_GLUCOSE_MEASUREMENT_CONTEXT:
                case BLOOD_GLUCOSE_RECORD_ACCESS_CONTROL_POINT:
                case BLOOD_PRESSURE_FEATURE:
                case BLOOD_PRESSURE_INTERMEDIATE_CUFF_PRESSURE:
                case BLOOD_PRESSURE_MEASUREMENT:
                case CURRENT_TIME:
                case CYC_SPEED_CADENCE_CONTROL_POINT:
                case CYC_SPEED_CADENCE_FEATURE:
                case CYC_SPEED_CADENCE_WAHOO_CONTROL_POINT:
                case DEVICE_PNP_ID:
                case DEVICE_REGULATORY_CERT_DATA_LIST:
                case DISPLAY_WAHOO_SERIAL_TRANSFER_CONTROL_POINT:
                case ENVIRONMENTAL_PRESSURE:
                case ENVIRONMENTAL_TEMPERATURE:
                case GENERAL_PERIPHERAL_PRIVACY_FLAG:
                case GENERAL_RECONNECTION_ADDRESS:
                case GENERIC_SERVICE_CHANGED:
                case HEARTRATE_BODY_SENSOR_LOCATION:
                case LINKLOSS_ALERT_LEVEL:
                case LOCAL_TIME_INFORMATION:
                case NEW_ALERT:
                case NORDIC_DFU_PACKET:
                case WAHOO_DFU_PACKET:
                case WAHOO_DFU_STATUS_REPORT:
                case WAHOO_DFU_REVISION:
                case RUN_SPEED_CADENCE_FEATURE:
                case RUN_SPEED_CADENCE_WAHOO_TREADMILL_CONTROL_POINT:
                case SCALE_MEASUREMENT:
                case SUPPORTED_NEW_ALERT_CATEGORY:
                case SUPPORTED_UNREAD_ALERT_CATEGORY:
                case THERMOMETER_INTERMEDIATE_TEMP:
                case THERMOMETER_MEASUREMENT:
                case THERMOMETER_MEASUREMENT_INTERVAL:
                case THERMOMETER_TYPE:
                case TICKRX_MOTION_ANALYSIS:
                case TX_POWER_LEVEL:
                case TICKRX_CONTROL_POINT_LEGACY:
                case CYC_POWER_METER_MEASUREMENT_DEPRECATED:
                    Log.e(TAG, "create packet not supported", type);
                    return null;
                // Reached for any enum constant not named in a case above. The type is passed to
                // Logger.assert_ to flag that it is missing from the switch, and null is returned.
                default:
                    Logger.assert_(type);
                    return null;
            }
        } catch (Exception e) {
            // The input is logged as a hex string together with the exception message, so a
            // decoding failure can be reproduced from the log. getMessage may be null for some
            // exception types.
            Log.e(TAG, "create", type, e.getMessage(), Convert.bytesToHexString(byteArray));
            e.printStackTrace();
            // A failed decode returns the same null as an unsupported type, so the caller cannot
            // tell them apart from the return value alone.
            return null;
        }
    }

    /**
     * Create the correct type of CPMM_Packet.
     *
     * @param byteArray the value to decode
     * @param isWahoo   if true then create a CPMMW_Packet else create a CPMMS_Packet.
     * @return the packet.
     */
    @Nullable
    public static CPMM_Packet create_CPMM_Packet(@NonNull byte[] byteArray, boolean isWahoo) {

        // Zero-length input is logged and returns null before any Decoder is created, matching the
        // empty-data handling in create.
        if (byteArray.length == 0) {
            Log.e(TAG, "create_CPMM_Packet CYC_POWER_METER_MEASUREMENT empty data");
            return null;
        }

        // A fresh Decoder is built for this call instead of using the thread-local one, so this
        // path never resets the decoder that create may be using on the same thread.
        Decoder decoder = new Decoder(byteArray);

        // Exceptions from either measurement factory are caught and turned into a logged null,
        // just as in create.
        try {
            // The caller's flag alone selects the format. The bytes are not inspected to choose
            // between CPMMW_Packet and CPMMS_Packet.
            if (isWahoo) {
                return CPMMW_Packet.create(decoder);
            } else {
                return CPMMS_Packet.create(decoder);
            }
        } catch (Exception e) {
            // Logs the failure message and the hex dump of the input, but not the isWahoo flag, so
            // the log does not show which format was attempted.
            Log.e(TAG, "create_CPMM_Packet", e.getMessage(), Convert.bytesToHexString(byteArray));
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The packet types.
     */
    public enum Type {

        /**
         * Type constants are the tags passed to the Packet constructors and compared by isType.
         * Many names match a packet class name, but the enum itself links to no class.
         */
        AppearencePacket,
        BatteryLevelPacket,
        CPMM_Packet,
        CSCM_Packet,

        DataTransferControlPointPacket,
        DeviceNamePacket,

        DFUCP_ReceiptNotificationPacket,
        DFUCP_RequestProductIdPacket,

        DFUCPR_InitDfuParamsPacket,
        DFUCPR_RecieveFirmwareImagePacket,
        DFUCPR_ReportReceivedSizePacket,
        DFUCPR_StartDfuPacket,
        DFUCPR_ValidateFirmwarePacket,

        DFU4CP_ReceiptNotificationPacket,
        DFU4CP_RequestDfuInfoPacket,
        DFU4CP_RequestProductInfoPacket,

        DFU4CPR_InitDfuParamsPacket,
        DFU4CPR_InitDfuParamsPacketWait,
        DFU4CPR_RecieveFirmwareImagePacket,
        DFU4CPR_ReportReceivedSizePacket,
        DFU4CPR_StartDfuPacket,
        DFU4CPR_ValidateFirmwarePacket,

        DisplayControlPointPacket,
        FCP_PacketResponsePacket,
        FCP_ReadDeviceInfoPacket,
        FCP_SelfTestInfoPacket,

        FCPR_BootloadVersionPacket,
        FCPR_DisableDebugPacket,
        FCPR_DisableJTAGPacket,
        FCPR_EnableDebugPacket,
        FCPR_EnableJTAGPacket,
        FCPR_EndTransferPacket,
        FCPR_GoToDfuModePacket,
        FCPR_InitDataTansferPacket,
        FCPR_ReadDeviceInfoPacket,
        FCPR_SelfTestCommandPacket,

        FirmwareControlPointPacket,
        FirmwareRevisionPacket,
        HardwareRevisionPacket,
        HRM_Packet,
        CrankSpeedPacket,
        LevelStatePacket,
        ManufacturerNamePacket,
        ModelNumberPacket,
        PowerStatePacket,
        SerialNumberPacket,
        SoftwareRevisionPacket,
        SystemIdPacket,
        FD_Packet,
        CPMCPW_SpindownResultPacket,
        CPMCPWR_AssignDeviceInfoPacket,
        CPMCPWR_FactoryCalibratePacket,
        CPMCPWR_InitSpindownPacket,
        CPMCPWR_SetBrakeStrengthFactorPacket,
        CPMCPWR_ReadAccelerometerPacket,
        CPMCPWR_ReadModePacket,
        CPMCPWR_ReadTemperaturePacket,
        CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket,
        CPMCPWR_SetModeErgPacket,
        CPMCPWR_SetGradePacket,
        CPMCPWR_SetModeResPacket,
        CPMCPWR_SetRollingResistancePacket,
        CPMCPWR_SetModeSimPacket,
        CPMCPWR_SetSlopePacket,
        CPMCPWR_SetModeStdPacket,
        CPMCPWR_SetTempSlopePacket,
        CPMCPWR_SetWheelCircumferencePacket,
        CPMCPWR_SetWindResistancePacket,
        CPMCPWR_SetWindSpeedPacket,
        CPMCPWR_TestOpPacket,
        CPMCPWR_ReadBrakeStrengthFactorPacket,
        WeightScaleControlPointPacket,
        CPMCPW_SetGradePacket,
        CPMCPW_SetRollingResistancePacket,
        DCP_DisplayStatePacket,
        DCPR_BacklightPacket,
        DCPR_DateDisplayOptionsPacket,
        DCPR_DatePacket,
        DCPR_PageIndexPacket,
        DCPR_ColorInvertedPacket,
        DCPR_ConfigVersionsPacket,
        DCPR_AutoPageScrollPacket,
        DCPR_SleepOnDisconnectPacket,
        DCPR_PlaySoundPacket,
        DTCPR_ConfigHashPacket,
        DTCPR_InitDataTransferPacket,
        DTCPR_EndTransferPacket,
        DTCP_PacketResponsePacket,
        CPMCPWR_EnableAntRadioPacket,
        CPMCPWR_ReadCalibrationPacket,
        CPMCPWR_ReadDeviceInfoPacket,
        CPMCPSR_StartSensorOffsetPacket,
        CPMCPSR_SetCrankLengthPacket,
        CPMCPSR_GetCrankLengthPacket,
        CPMCPWR_ReadDeviceCapabilitiesPacket,
        RSCM_Packet,
        WCCPR_ConnectionInitPacket,
        WCCPR_ConnectionAppNamePacket,
        WCCPR_ConnectionAppUuidPacket,
        WCCPR_ConnectionConfirmPacket,
        WCCPR_ConnectionDeviceNamePacket,
        WCCP_ConnectionConfirmPacket,
        TXMAC_Packet,
        MAM_Packet,
        CPMCPWR_ReadAcceleromoterPacket,
        FCP_RebootPacket,
        FCP_DataPacket,
        DFUCP_ExitDfuPacket,
        DFUCP_ActivateAndResetPacket,
        DFU_DataPacket,
        DFU4CP_ExitDfuPacket,
        DFU4CP_ActivateAndResetPacket,
        WF_DFU_DataPacket,
        FCP_GoToDfuModePacket,
        DTCP_DeleteConfigPacket,
        DTCP_ElementUpdatePacket,
        DTCPR_DataPacket,
        TXCPR_AbortOperationPacket,
        TXCPR_GetDumpPacket,
        TXCPR_EraseActivitiesPacket,
        TXCPR_GetActivityPacket,
        TXCPR_GetSummariesPacket,
        TXCPR_StopActivityPacket,
        TXCPR_GetActivityCalibrationPacket,
        TXCPR_GetActivityTypePacket,
        TXCPR_GetAppConfigPacket,
        TXCPR_GetCurrentSummaryPacket,
        TXCPR_GetDeviceTimePacket,
        TXCPR_VibratePacket,
        TXCPR_ResetActivityCalibrationPacket,
        TXCPR_ResetAppConfigPacket,
        TXCPR_SetActivityCalibrationPacket,
        TXCPR_SetActivityTypePacket,
        TXCPR_SetAppConfigPacket,
        TXCPR_SetDeviceTimePacket,
        TXCPE_ActivityPartPacket,
        TXCPE_SummariesPartPacket,
        TXCPE_DumpPartPacket,
        TXCPE_ActivityStartedPacket,
        TXCPE_ActivityEndedPacket,
        DFU_SizePacket,
        WF_DFU_SizePacket,
        WCCP_PingPacket,
        WCCP_ShutdownPacket,
        DWE_Packet,
        BStartWifiScanPacket,
        BStopWifiScanPacket,
        BWifiNetworkDataPacket,
        BWifiStatusPacket,
        BConnectWifiPacket,
        BForgetWifiPacket,
        BWifiNetworkNamePacket,
        BCompCfgPacketV1,
        BShareAuthDataPacket,
        BDeleteShareSitePacket,
        BAllowWifiPacket,
        BGetShareSiteAuthStatusPacket,
        BGetWorkoutStatusPacket,
        BSetWorkoutStatusPacket,
        BWorkoutDataPacket,
        BWorkoutStartTransferPacket,
        BWorkoutStopTransferPacket,
        BWorkoutSamplePacket,
        BNotifEventPacket,
        BBoltCfgPacketV1,
        BSensorCfgPacket,
        BDisplayCfgPacket,
        CruxBoltPrefsPacket,
        BStartDiscoveryPacket,
        BStopDiscoveryPacket,
        BSensorStatusPacket,
        BPairSensorPacket,
        BSensorManagerStatusPacket,
        GCMeasurementPacket,
        GCTypePacket,
        GCStatePacket,
        GCStateNamePacket,
        GCProgramNamePacket,
        GCSensorMeasurementInputPacket,
        SensorLocationPacket,
        PeriphPrefConnParamPacket,
        GCSendHeartratePacket,
        GCSendCadencePacket,
        GCSendHeartrateCadencePacket,
        CPMCPW_SetStdModePacket,
        CPMCPWR_SetModeFtpPacket,
        BNotifConnectAncs,
        BNotifAncsConnectResult,
        BDisplayCfgResetPacket,
        BSetRiderLocationPacket,
        BSetRiderNamePacket,
        BUnknownOpCodePacket,
        DCPR_NotificationDisplayPacket,
        AncsCommand,
        CPMCPWR_InitSpindownBrakeOnPacket,
        CPMCPWR_ReadModelBrakeStrengthPacket,
        CPMCPWR_SetTrainerFeatureEnabledPacket,
        CPMCPWR_ReadTrainerFeatureEnabledPacket,
        BUpgradeActionPacket,
        GCUDCPR_ItemUploadPacket,
        GCUDCPR_UploadIssuesPacket,
        GCUDCPR_UserDataInputPacket,
        GCUDCPR_RequestSupportedWorkoutPacket,
        GCUDCPE_UserInfoInEffectPacket,
        GCUDCPE_ItemUploadPacket,
        /**
         * Several constants are declared on one line here. Apart from layout they behave like
         * every other constant.
         */
        GCUDCPE_UploadIssuesPacket, BatteryStatePacket, BatteryPercentPacket, GearSelectionPacket,
        MuscleOxygenPacket, BFitDataPacket, BPartitionInfoCfgPacket, BMapActionCfgPacket,
        BMapStatusCfgPacket, BFitStartTransferPacket, BFitStopTransferPacket,

        BWorkoutDeletionsReqPart,
        BWorkoutDeletionsRsp,
        BConnectHiddenWifiReqPart,
        BConnectHiddenWifiRsp,
        CPMCPF_Packet,
        BFileGetInfosReqPart,
        BFileGetInfosRsp,
        BFileInfosPart,
        BFileStartTransferReqPart,
        BFileStartTransferRsp,
        BFileStopTransfer,
        BFileDataPacket,

        // Route Info
        BSendRouteInfoReqPart,
        BSendRouteInfoRsp,
        BGetRouteInfoReq,

        BWorkoutDisplayValuesPacket,
        BWorkoutEventPacket,

        CpmCtfCalibrationRequiredPacket,
        ANTManufacturerIdentificationPacket,
        FECGeneralDataPacket,
        FECCalibrationRequestResponsePacket,
        FECCalibrationInProgressPacket,
        FECSpecificTrainerDataPacket,
        FECCapabilitiesPacket,
        FECUserConfigurationPacket,
        BSendPlanIdReqPart,
        BSendPlanIdRsp,
        /**
         * Plan identifier constants continue on this line, followed by gym-connection control
         * point response tags.
         */
        BGetPlanIdReq, GCCCPR_GetControlFeaturesPacket, GCCCPR_ResetPacket, GCCCPR_SetValuePacket,
        GCCCPR_WorkoutControlPacket, GCCCPR_GetSpeedSettingsPacket,
        GCCCPR_GetInclineSettingsPacket, GCCCPR_GetResistanceSettingsPacket,
        GCCCPR_GetTargetPowerSettingsPacket, GCCCPR_GetTargetHeartRateSettingsPacket,
        GCCCPR_GetIndoorBikeValueSettingsPacket, ATCPR_GetHubHeightPacket, ATCPR_SetHubHeightPacket,
        ATCPR_GetWheelBasePacket, ATCPR_SetWheelBasePacket, ATCPR_GetTargetTiltPacket,
        ATCPR_SetTargetTiltPacket, ATCPR_GetTiltPacket, ATCPR_GetTiltLimitsPacket,
        ATCPR_GetTiltModePacket, ATCPE_HubHeightChangedPacket, ATCPE_WheelBaseChangedPacket,
        ATCPE_TargetTiltChangedPacket, ATCPE_TiltChangedPacket, ATCPE_TiltLimitsChangedPacket,
        ATCPE_TiltLimitsAvailablePacket, ATCPE_TiltModeChangedPacket,
        BGetAllBoltOwnedCfgPacketV2,
        BGetSensorCfgPacketV2, ANTTyrePressureMainPacket, ANTTyrePressureAlertPacket,
        ANTTyrePressureTempPacket,

        /**
         * Tags for Headwind control point responses, named with the HCPR prefix, and events, named
         * with the HCPE prefix, used by the packets HCP_Packet.create returns.
         */
        HCPR_GetFanSpeedPacket, HCPR_SetFanSpeedPacket, HCPR_GetConfigPacket, HCPR_SetConfigPacket,
        HCPR_ResetConfigPacket, HCPR_GetModePacket, HCPR_SetModePacket, HCPE_FanSpeedPacket,
        CruxInstantPacket, CruxDeltaPacket,

        PPM_ManualZeroCodec_Rsp, PPM_ForcePreviewCodec_Rsp, PPM_AutoZeroModeCodec_GetRsp,
        PPM_AutoZeroModeCodec_SetRsp, PPM_MagnetCalibModeCodec_EnterRsp,
        PPM_MagnetCalibModeCodec_ExitRsp, PPM_MagnetCalibModeCodec_GetRsp,
        PPM_SensorModeCodec_GetRsp, PPM_SensorModeCodec_SetRsp, PPM_CrankLengthCodec_GetRsp,
        PPM_MagnetStatusCodec_GetRsp, PPM_PayloadPacket0, PPM_PayloadPacket1, PPM_PayloadPacket2,
        PPM_CoastingPacket, HCPE_ModePacket, ManualZeroCalibrationResultPacket, HCPE_SettingsPacket,

        /**
         * Last constant in the enum. It has no trailing comma, so any constant added below it
         * needs a separator.
         */
        RawAntPacket
    }

    /**
     * Thrown on packet decoding errors eg invalid data.
     */
    public static class PacketDecodingError extends Exception {

        /**
         * Default constructor
         *
         * @param reason the reason to throw
         */
        public PacketDecodingError(String reason) {
            // The reason becomes the exception message. When this error escapes a decoder called
            // from create or create_CPMM_Packet, that message is what getMessage returns and what
            // the catch block logs.
            super(reason);
        }
    }
}
