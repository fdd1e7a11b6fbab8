package com.ralrevio.connector.capabilities.pioneer;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Provides access to a ANT+ Pioneer pedal power meter.
 */
public interface PioneerPedalMonitor extends Capability {

    /**
     * Pedal event callbacks. Most callbacks carry the ANTSensorType, so a listener shared by
     * several pedals can tell which pedal each value came from.
     */
    interface Listener {

        void onConnectionStateChanged(boolean isConnected);

        void onPowerValues(
                @NonNull ANTSensorType antSensorType,
                long timeMs,
                long upTimeMs,
                double powerWatts,
                double torqueNm,
                double cadenceRps,
                int efficiencyPercent);

        /**
         * @param isAutoZeroModeSupported whether auto zero mode is supported.
         * @param isInAutoZeroMode whether the pedal calibrates zero offset automatically.
         */
        void onAutoZeroMode(boolean isAutoZeroModeSupported, boolean isInAutoZeroMode);

        /**
         * @see PioneerPedalMonitor#sendStartManualZeroCalibration()
         */
        void onManualZeroCalibrationResult(@NonNull ANTSensorType antSensorType, @NonNull ManualZeroCalibrationResult result);

        /**
         * @see PioneerPedalMonitor#sendGetSensorMode()
         */
        void onSensorMode(@NonNull ANTSensorType antSensorType, @SensorMode.SensorModeEnum int sensorMode);

        /**
         * @see PioneerPedalMonitor#sendEnterMagnetCalibMode()
         */
        void onMagnetCalibrationMode(@NonNull ANTSensorType antSensorType, @MagnetCalibMode.MagnetCalibModeEnum int mode);

        /**
         * @see PioneerPedalMonitor#sendGetMagnetStatus()
         */
        void onMagnetStatus(@NonNull ANTSensorType antSensorType, @MagnetStatus.MagnetStatusEnum int status);

        /**
         * @see PioneerPedalMonitor#sendGetCrankLength()
         */
        void onCrankLength(@NonNull ANTSensorType antSensorType, double crankLength);

        /**
         * The data argument may be null, so listeners must handle a missing value.
         */
        void onPioneerPedalMonitorData(@NonNull ANTSensorType antSensorType, @Nullable Data pioneerPedalMonitorData);
    }

    /**
     * One pedal's latest decoded values. isLeft reports which side they came from.
     */
    interface Data extends Capability.Data {

        @NonNull
        ANTSensorType getANTSensorType();

        double getAngleRad(int index);

        double getTorqueNm();

        short getCadenceRpm();

        short getEfficiencyPercent();

        double getForceFactor(int index);

        @NonNull
        float[] getNormals();

        @NonNull
        float[] getTangents();

        boolean isLeft();

    }

    /**
     * @see #removeListener(Listener)
     */
    void addListener(@NonNull Listener listener);

    /**
     * @see #addListener(Listener)
     */
    void removeListener(@NonNull Listener listener);

    boolean isConnected();

    /**
     * @return null if info not received
     */
    @Nullable
    ManualZeroCalibrationResult getManualZeroCalibrationResult();

    /**
     * Will return true or false if available, null if the value is not known
     *
     * @see #sendSetAutoZeroMode(boolean)
     */
    @Nullable Boolean isAutoZeroModeSupported();

    /**
     * @return null if the value is not known
     * @see #sendSetAutoZeroMode(boolean)
     */
    @Nullable
    Boolean isInAutoZeroMode();

    /**
     * The user can manually enable zero offset (auto calibration).
     *
     * @param enabled when enabled the ANT+ Pioneer pedal will calibrate zero offset automatically.
     * @return true if command sent successfully (i.e. there is an outstanding response to the command)
     * @see #sendStartManualZeroCalibration
     */
    boolean sendSetAutoZeroMode(boolean enabled);

    /**
     * @see #sendSetAutoZeroMode(boolean)
     */
    boolean sendGetAutoZeroMode();

    /**
     * If auto zero calibration is not available (i.e. {@link #isAutoZeroModeSupported isAutoZeroModeSupported()}
     * returns false) then the user can manually perform a zero offset.
     *
     * The calibration is completed asynchronously:
     * {@link Listener#onManualZeroCalibrationResult(ANTSensorType, ManualZeroCalibrationResult) onManualZeroCalibrationResult}
     * will be called with the result
     *
     * @return true if command sent successfully (i.e. there is an outstanding response to the command)
     * @see #sendSetAutoZeroMode
     */
    boolean sendStartManualZeroCalibration();

    boolean sendForcePreview(double torqueNm);

    /**
     * @return Whether command sent successfully.
     */
    boolean sendGetCrankLength();

    boolean sendGetFirmwareVersion();

    /**
     * @see MagnetCalibMode#ENTERING
     * @see Listener#onMagnetCalibrationMode
     */
    boolean sendEnterMagnetCalibMode();

    /**
     * Sends exit magnet calibration command to pedal.
     *
     * @param save whether to save the calibrated magnet values to the pedal.
     *
     * @see MagnetCalibMode#EXITING
     * @see Listener#onMagnetCalibrationMode
     */
    boolean sendExitMagnetCalibMode(boolean save);

    /**
     * Sends get magnet calibration mode command to pedal.
     *
     * @see Listener#onMagnetCalibrationMode
     */
    boolean sendGetMagnetCalibMode();

    /**
     * Latest known magnet calibration mode. UNKNOWN is 255, not 0, so a zero value reads as READY.
     */
    @MagnetCalibMode.MagnetCalibModeEnum
    int getMagnetCalibMode();

    int getMagnetCalibTurns();

    /**
     * Sends get magnet status command to pedal.
     *
     * @see Listener#onMagnetStatus
     */
    boolean sendGetMagnetStatus();

    @MagnetStatus.MagnetStatusEnum
    int getMagnetStatus();

    /**
     * Sends enter connection mode command to pedal.
     *
     * @see ConnectionMode
     */
    boolean sendEnterConnectionMode(int connectionMode, int antSensorSpacingInteger);

    /**
     * Sends get sensor mode command to pedal.
     *
     * @see Listener#onSensorMode
     */
    boolean sendGetSensorMode();

    /**
     * Latest known sensor mode. UNKNOWN is 255, and 0 means ANT_PLUS_RIGHT.
     */
    @SensorMode.SensorModeEnum
    int getSensorMode();

    int getAntDeviceNumber();

    /**
     * @see #getAntDeviceNumber()
     */
    @NonNull
    ANTSensorType getANTSensorType();

    @NonNull
    ANTSensorType getAntSensorType();

    boolean sendSetAtmosphericPressure(double pressurePa);

    /**
     * Get the latest power values (may be null if no data has yet been received)
     *
     * @return null if no data has yet been received
     */
    @Nullable
    Data getData();

    /**
     * Magnet status codes. Unlike the other toString methods here, an unlisted value is also
     * passed to Logger.assert_ before the fallback string is returned.
     */
    @SuppressWarnings("PointlessBooleanExpression")
    class MagnetStatus {

        public static final int NOT_PRESENT = 0;
        public static final int PRESENT = 1;
        public static final int UNKNOWN = 2;

        /**
         * SOURCE retention means these values are checked by lint only, so any int can still reach
         * these methods at runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({NOT_PRESENT, PRESENT, UNKNOWN})
        public @interface MagnetStatusEnum {
        }

        @NonNull
        public static String toString(@MagnetStatusEnum int status) {
            switch (status) {
                case NOT_PRESENT:
                    return "NOT_PRESENT";
                case PRESENT:
                    return "PRESENT";
                case UNKNOWN:
                    return "UNKNOWN";
            }
            // Reached only for values outside the three constants. The "UNKNOWN_" prefix keeps the
            // raw number visible, e.g. 7 gives "UNKNOWN_7".
            Logger.assert_(status);
            return "UNKNOWN_" + status;
        }

    }

    /**
     * Magnet calibration states as delivered through Listener.onMagnetCalibrationMode and returned
     * by getMagnetCalibMode.
     */
    @SuppressWarnings("PointlessBooleanExpression")
    class MagnetCalibMode {

        /**
         * 255 rather than 0, because 0 is already READY.
         */
        public static final int UNKNOWN = 255;

        public static final int READY = 0;       // 读值模式

        public static final int ENTERING = 1;    // 进入磁极校准模式

        public static final int CALIBRATING = 2; // 磁极校准中

        public static final int CALIBRATED = 3;  // 磁极校准完成

        public static final int SAVING = 4;      // 保存数据中

        public static final int EXITING = 5;     // 退出磁极校准模式

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({UNKNOWN, READY, CALIBRATED, CALIBRATING, ENTERING, SAVING, EXITING})
        public @interface MagnetCalibModeEnum {
        }

        @NonNull
        public static String toString(@MagnetCalibModeEnum int mode) {
            switch (mode) {
                case UNKNOWN:
                    return "UNKNOWN";
                case READY:
                    return "READY";
                case ENTERING:
                    return "ENTERING";
                case CALIBRATING:
                    return "CALIBRATING";
                case CALIBRATED:
                    return "CALIBRATED";
                case SAVING:
                    return "SAVING";
                case EXITING:
                    return "EXITING";
            }
            // Unlisted values fall through without an assertion, e.g. 6 yields "UNKNOWN_6".
            return "UNKNOWN_" + mode;
        }

    }

    /**
     * Sensor modes reported through onSensorMode. UNKNOWN is 255, and 0 through 8 are pedal
     * configurations.
     */
    @SuppressWarnings("PointlessBooleanExpression")
    class SensorMode {

        public static final int UNKNOWN = 255;

        public static final int ANT_PLUS_RIGHT = 0;

        public static final int ANT_PLUS_LEFT = 1;

        public static final int ANT_PLUS_DUAL_MAIN = 2;

        public static final int ANT_PLUS_DUAL_SUB = 3;

        public static final int PEDALLING_SENSOR_RIGHT = 4;    // 脚踏学习，右单端

        public static final int PEDALLING_SENSOR_LEFT = 5;    // 脚踏学习， 左单端

        /**
         * Counted by neither isDual nor isSingle.
         */
        public static final int ANT_PLUS_DUAL_MAIN_NO_SUB = 6;

        public static final int PEDALLING_SENSOR_RIGHT_HIGH = 7;    // 脚踏学习， 右峰值

        public static final int PEDALLING_SENSOR_LEFT_HIGH = 8;    // 脚踏学习， 左峰值

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                UNKNOWN,
                ANT_PLUS_RIGHT,
                ANT_PLUS_LEFT,
                ANT_PLUS_DUAL_MAIN,
                ANT_PLUS_DUAL_SUB,
                PEDALLING_SENSOR_RIGHT,
                PEDALLING_SENSOR_LEFT,
                ANT_PLUS_DUAL_MAIN_NO_SUB,
                PEDALLING_SENSOR_RIGHT_HIGH,
                PEDALLING_SENSOR_LEFT_HIGH,
        })
        public @interface SensorModeEnum {
        }

        @NonNull
        public static String toString(@SensorModeEnum int mode) {
            switch (mode) {
                case ANT_PLUS_RIGHT:
                    return "ANT_PLUS_RIGHT";
                case ANT_PLUS_LEFT:
                    return "ANT_PLUS_LEFT";
                case ANT_PLUS_DUAL_MAIN:
                    return "ANT_PLUS_DUAL_MAIN";
                case ANT_PLUS_DUAL_SUB:
                    return "ANT_PLUS_DUAL_SUB";
                case PEDALLING_SENSOR_RIGHT:
                    return "PEDALLING_SENSOR_RIGHT";
                case PEDALLING_SENSOR_LEFT:
                    return "PEDALLING_SENSOR_LEFT";
                case ANT_PLUS_DUAL_MAIN_NO_SUB:
                    return "ANT_PLUS_DUAL_MAIN_NO_SUB";
                case PEDALLING_SENSOR_RIGHT_HIGH:
                    return "PEDALLING_SENSOR_RIGHT_HIGH";
                case PEDALLING_SENSOR_LEFT_HIGH:
                    return "PEDALLING_SENSOR_LEFT_HIGH";
                case UNKNOWN:
                    return "UNKNOWN";
            }
            return "UNKNOWN_" + mode;
        }

        /**
         * True only for DUAL_MAIN and DUAL_SUB. DUAL_MAIN_NO_SUB, every PEDALLING_SENSOR mode and
         * UNKNOWN all return false.
         */
        public static boolean isDual(@SensorModeEnum int mode) {
            switch (mode) {
                case ANT_PLUS_DUAL_MAIN:
                case ANT_PLUS_DUAL_SUB:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * True only for ANT_PLUS_RIGHT and ANT_PLUS_LEFT. The one-sided PEDALLING_SENSOR modes
         * return false, so a mode can be neither single nor dual.
         */
        public static boolean isSingle(@SensorModeEnum int mode) {
            switch (mode) {
                case ANT_PLUS_RIGHT:
                case ANT_PLUS_LEFT:
                    return true;
                default:
                    return false;
            }
        }

    }

    /**
     * Connection mode codes. Here UNKNOWN is 0, whereas in MagnetCalibMode and SensorMode it is
     * 255.
     */
    @SuppressWarnings("PointlessBooleanExpression")
    class ConnectionMode {

        public static final int UNKNOWN = 0;

        public static final int PEDAL_MONITOR = 1;

        public static final int ANTPLUS_SINGLE = 2;

        public static final int ANTPLUS_DUAL = 3;

        public static final int INVALID = 4;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                UNKNOWN,
                PEDAL_MONITOR,
                ANTPLUS_SINGLE,
                ANTPLUS_DUAL,
                INVALID,
        })
        public @interface ConnectionModeEnum {
        }

        @NonNull
        public static String toString(@ConnectionModeEnum int mode) {
            switch (mode) {
                case PEDAL_MONITOR:
                    return "PEDAL_MONITOR";
                case ANTPLUS_SINGLE:
                    // Short label, not the constant name: ANTPLUS_SINGLE prints as "SINGLE" and
                    // ANTPLUS_DUAL as "DUAL".
                    return "SINGLE";
                case ANTPLUS_DUAL:
                    return "DUAL";
                case INVALID:
                    return "INVALID";
                case UNKNOWN:
                    return "UNKNOWN";
            }
            return "UNKNOWN_" + mode;
        }

        /**
         * Only the three usable modes count as known. INVALID and UNKNOWN return false quietly.
         * Any other number also returns false, but first goes through Logger.assert_.
         */
        public static boolean isKnown(@ConnectionModeEnum int mode) {
            switch (mode) {
                case PEDAL_MONITOR:
                case ANTPLUS_SINGLE:
                case ANTPLUS_DUAL:
                    return true;
                case INVALID:
                case UNKNOWN:
                    return false;
            }
            Logger.assert_(mode);
            return false;
        }

    }

    /**
     * Result of a manual zero calibration. It is delivered through onManualZeroCalibrationResult
     * and is also returned by getManualZeroCalibrationResult.
     */
    interface ManualZeroCalibrationResult {
        boolean isSuccess();
        int getTangentialValue();
        int getRadialValue();
    }
}
