/*
 * Decodes raw ANT+ data pages from one sensor into packets and events for a Parent. addPacketAnt
 * hands each payload to add_packet_ant, which picks a decoder by the device type fixed at
 * construction and compares rolling counters with the last readings kept in fields to get deltas.
 * Results leave through instant, accum, rateAccum and event, and each calls the putCruxResponse*
 * methods in a fixed order: type codes first, then times and deltas, then values. That order is
 * needed because the value call reads the fields the earlier calls set and is the one that calls
 * Parent.onPacket. Manual zero calibration starts with sendStartManualZeroCalibration and ends
 * with the sensor's page 1 answer or an onPoll timeout, and setConnectionState restarts the
 * counters.
 */
package com.ralrevio.crux.sensor;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.ManualZeroCalibrationResultPacket;
import com.ralrevio.connector.packets.crux.CruxDeltaPacket;
import com.ralrevio.connector.packets.crux.CruxInstantPacket;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.workout.CruxWorkoutCfg;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensor extends CruxObject {

    @NonNull
    private static final String TAG = "CruxSensor";

    /**
     * One static Logger is shared by every instance, and L() returns it.
     */
    @NonNull
    private static final Logger L = new Logger(TAG);

    /**
     * Receives everything this sensor produces. All calls are made synchronously, inside
     * addPacketAnt, onPoll or sendStartManualZeroCalibration, on the caller's thread.
     */
    public interface Parent {
        /**
         * Receives CruxInstantPacket, CruxDeltaPacket and ManualZeroCalibrationResultPacket
         * objects.
         */
        void onPacket(@NonNull Packet packet);

        /**
         * Gets a CruxSensorCapabilityType code at most once per code for the life of this object,
         * because mCapabilities is never cleared, not even by setConnectionState.
         */
        void onCapability(int capabilityType);

        /**
         * Gets an 8-byte payload to send to the sensor as acknowledged data; the manual zero
         * request is the only such payload.
         */
        void onSendAcknowledgedData(@NonNull byte[] payload);
    }

    @NonNull
    private final Parent mParent;

    /**
     * Fixed at construction, this value picks the decoder in add_packet_ant on every packet.
     */
    private final int mAntDeviceType;

    //////////////////////////////////////////////////////////////////////
    // CallbackId
    //

    static class CallbackId {
        /**
         * Ids 1 to 3 describe one instant value, 21 to 24 one accumulated value, 11 to 16 a rate
         * and accumulation pair, and 30 to 32 events. Each put method acts only on the ids whose
         * kind matches its value type and hands the others to L.assert_.
         */
        public static final int ON_INSTANT_DATA_DATA_TYPE = 1;
        public static final int ON_INSTANT_DATA_TIME_MS = 2;
        public static final int ON_INSTANT_DATA_VALUE = 3;
        public static final int ON_ACCUM_DATA_DATA_TYPE = 21;
        public static final int ON_ACCUM_DATA_TIME_MS = 22;
        public static final int ON_ACCUM_DATA_DELTA_MS = 23;
        public static final int ON_ACCUM_DATA_VALUE = 24;
        public static final int ON_RATE_ACCUM_DATA_RATE_DATA_TYPE = 11;
        public static final int ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE = 12;
        public static final int ON_RATE_ACCUM_DATA_TIME_MS = 13;
        public static final int ON_RATE_ACCUM_DATA_DELTA_MS = 14;
        public static final int ON_RATE_ACCUM_DATA_RATE_VALUE = 15;
        public static final int ON_RATE_ACCUM_DATA_ACCUM_VALUE = 16;
        public static final int ON_SENSOR_EVENT = 30;
        public static final int ON_SENSOR_EVENT_DONE = 31;
        public static final int ON_SENSOR_SEND_ANT_ACK_DATA = 32;

        @IntDef({ON_INSTANT_DATA_DATA_TYPE, ON_INSTANT_DATA_TIME_MS, ON_INSTANT_DATA_VALUE,
                ON_ACCUM_DATA_DATA_TYPE, ON_ACCUM_DATA_TIME_MS, ON_ACCUM_DATA_DELTA_MS, ON_ACCUM_DATA_VALUE,
                ON_RATE_ACCUM_DATA_RATE_DATA_TYPE, ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE, ON_RATE_ACCUM_DATA_TIME_MS, ON_RATE_ACCUM_DATA_DELTA_MS,
                ON_RATE_ACCUM_DATA_RATE_VALUE, ON_RATE_ACCUM_DATA_ACCUM_VALUE, ON_SENSOR_EVENT, ON_SENSOR_EVENT_DONE, ON_SENSOR_SEND_ANT_ACK_DATA})
        @Retention(RetentionPolicy.SOURCE)
        public @interface CallbackIdEnum {}
    }

    /**
     * Set by the ON_INSTANT_DATA_DATA_TYPE integer and read by the ON_INSTANT_DATA_VALUE double
     * that follows. Until the first set it is null.
     */
    private CruxDataType mInstantDataType;
    private long mInstantTimeMs;

    /**
     * Type and delta of the accumulated value, both consumed when ON_ACCUM_DATA_VALUE arrives.
     */
    private CruxDataType mAccumDataType;
    private long mAccumTimeMs;
    private long mAccumDeltaMs;

    /**
     * Both types and the delta of a rate and accumulation pair, consumed when the accum value
     * arrives.
     */
    private CruxDataType mRateAccumRateDataType;
    private CruxDataType mRateAccumAccumDataType;
    private long mRateAccumRateTimeMs;
    private long mRateAccumRateDeltaMs;
    // Rate value is held until the matching accum value arrives
    private double mRateAccumRateValue;

    /**
     * Allocate internal C++ object
     *
     * @param iAntDeviceType ant DeviceType
     * @param parent         receiver of packets and events
     */
    public

    CruxSensor(
            int iAntDeviceType,
            @NonNull
    Parent parent) {
        mAntDeviceType=iAntDeviceType;
        mParent=parent;
        // The handle comes from create_cpp_obj, which is given the workout configuration's object
        // and the device type. The decoding state itself lives in this object's fields.
        initCppObj(
        create_cpp_obj(CruxWorkoutCfg.get().getCObj(),iAntDeviceType));
    }

    public

    void  addPacketAnt(long iUpTimeMs ,
            @NonNull byte[] oPayload){
        // The length is passed on separately, and add_packet_ant drops any payload shorter than 8
        // bytes.
        add_packet_ant(mCppObj,mAntDeviceType,iUpTimeMs,oPayload,oPayload.length);
    }

    public

    void  onPoll(){
        // Its only effect is the manual zero timeout check in on_poll.
        on_poll(mCppObj,TimePeriod.upTimeMs());
    }

    public

    void  onSensorEvent(){
        // Reads the "eventType" and "eventSubType" integers that event() handed to the base class
        // under ON_SENSOR_EVENT.
        final CruxResponse cruxResponse=getCruxResponse(CallbackId.ON_SENSOR_EVENT);
        if(cruxResponse==null){
            Log.e(TAG, "onSensorEvent no response data");
            return;
        }

        // A missing key reads as -1, which matches no case, so nothing is sent.
        int eventType=cruxResponse.getInteger("eventType",-1);
        int eventSubType=cruxResponse.getInteger("eventSubType",-1);
        switch(eventType){
            case CruxSensorEventType.MANUAL_ZERO:
                switch(eventSubType){
                    // Subtype 0 comes from sensor answer 0xAC and gives result 0. Subtype 1 comes
                    // from answer 0xAF, and subtype 2 from the on_poll timeout; both give -1.
                    case 0:
                        mParent.onPacket(new ManualZeroCalibrationResultPacket(0));
                        break;
                    case 1:
                        mParent.onPacket(new ManualZeroCalibrationResultPacket(-1));
                        break;
                    case 2:
                        mParent.onPacket(new ManualZeroCalibrationResultPacket(-1));
                        break;
                }
                break;
            case CruxSensorEventType.NEW_CAPABILITY:
                // For NEW_CAPABILITY the subtype carries the CruxSensorCapabilityType code.
                mParent.onCapability(eventSubType);
                break;
        }
    }

    /**
     * Receives a double value from the native sensor
     *
     * @param requestId One of CallbackId
     * @param key       Optional name
     * @param value     value
     * @return always 0
     */
    @Override
    public

    int  putCruxResponseDouble(
            int requestId,
            @Nullable
    String key,
            double value){
        // Only the value ids produce packets. Each one uses the type, and where needed the delta,
        // that the integer and long calls stored just before it.
        switch(requestId){
            case CallbackId.ON_INSTANT_DATA_DATA_TYPE : // fall-thru
            case CallbackId.ON_INSTANT_DATA_TIME_MS :{L.assert_(requestId);break;}
            case CallbackId.ON_INSTANT_DATA_VALUE : // Value is accompanied by the major data type
            {
                // If no type call came first, the packet gets whatever type was stored last, or
                // null on the first use.
                mParent.onPacket(new CruxInstantPacket(mInstantDataType, value))         ;
                break;
            }
            case CallbackId.ON_ACCUM_DATA_DATA_TYPE : // fall-thru
            case CallbackId.ON_ACCUM_DATA_TIME_MS : // fall-thru
            case CallbackId.ON_ACCUM_DATA_DELTA_MS : {L.assert_(requestId);break;}
            case CallbackId.ON_ACCUM_DATA_VALUE : // Value is accompanied by the major data type
            {
                // Example: type DISTANCE, delta 3000 and value 16 give a DISTANCE delta packet of
                // 16 over 3000 ms.
                mParent.onPacket(new CruxDeltaPacket(mAccumDataType, mAccumDeltaMs, value));
                break;
            }
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_DATA_TYPE : // fall-thru
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE : // fall-thru
            case CallbackId.ON_RATE_ACCUM_DATA_TIME_MS : // fall-thru
            case CallbackId.ON_RATE_ACCUM_DATA_DELTA_MS : {L.assert_(requestId);break;}
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_VALUE : // rate value is followed by accum value
            {
                // The rate is only held here; nothing is sent until the accum value arrives.
                mRateAccumRateValue=value;
                break;
            }
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_VALUE : // rate value is followed by accum value
            {
                // Two packets go out in this order, the rate as an instant value and then the
                // accumulation as a delta over the stored delta. For example, 72 bpm with 2 new
                // beats gives HEARTRATE 1.2 and then HEART_BEATS 2.
                mParent.onPacket(new CruxInstantPacket(this.mRateAccumRateDataType, this.mRateAccumRateValue));
                mParent.onPacket(new CruxDeltaPacket(this.mRateAccumAccumDataType, this.mRateAccumRateDeltaMs, value));
                break;
            }
            // Doubles for an event are left with the base class, where getCruxResponse can find
            // them.
            case CallbackId.ON_SENSOR_EVENT : {super.putCruxResponseDouble(requestId,key,value);break;}
            case CallbackId.ON_SENSOR_EVENT_DONE : // fall-thru
            case CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA : {
                L.assert_(requestId);
                break;
            }
        }
        return 0;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public

    int  putCruxResponseInteger(
            int requestId,
            @Nullable
    String key,
            int value){
        // Data type codes become CruxDataType values through fromCode and are stored for the value
        // call that follows.
        switch(requestId){
            case CallbackId.ON_INSTANT_DATA_DATA_TYPE:{
                mInstantDataType=CruxDataType.fromCode( value);
                break;
            }
            case CallbackId.ON_INSTANT_DATA_TIME_MS : // fall-thru
            case CallbackId.ON_INSTANT_DATA_VALUE:{L.assert_(requestId);break;}
            case CallbackId.ON_ACCUM_DATA_DATA_TYPE:{
                mAccumDataType=CruxDataType.fromCode( value);
                break;
            }
            case CallbackId.ON_ACCUM_DATA_TIME_MS : // fall-thru
            case CallbackId.ON_ACCUM_DATA_DELTA_MS : // fall-thru
            case CallbackId.ON_ACCUM_DATA_VALUE:{L.assert_(requestId);break;}
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_DATA_TYPE:{
                mRateAccumRateDataType=CruxDataType.fromCode( value);
                break;
            }
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE:{
                mRateAccumAccumDataType=CruxDataType.fromCode( value);
                break;
            }
            case CallbackId.ON_RATE_ACCUM_DATA_TIME_MS : // fall-thru
            case CallbackId.ON_RATE_ACCUM_DATA_DELTA_MS : // fall-thru
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_VALUE : // fall-thru
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_VALUE:{L.assert_(requestId);break;}
            // The keyed event integers must reach the base class, or onSensorEvent reads -1 for
            // them.
            case CallbackId.ON_SENSOR_EVENT : {super.putCruxResponseInteger(requestId,key,value);break;}
            case CallbackId.ON_SENSOR_EVENT_DONE : // fall-thru
            case CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA : {L.assert_(requestId);break;}
        }
        return 0;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public

    int  putCruxResponseLong(
            int requestId,
            @Nullable
    String key,
            long value){
        // Times and deltas are stored here. Only the deltas are read later, by the accum and
        // rate-accum value branches.
        switch(requestId){
            case CallbackId.ON_INSTANT_DATA_DATA_TYPE : // fall thru
            case CallbackId.ON_INSTANT_DATA_VALUE:{L.assert_(requestId);break;}
            case CallbackId.ON_INSTANT_DATA_TIME_MS:{
                mInstantTimeMs=value;
                break;
            }
            case CallbackId.ON_ACCUM_DATA_DATA_TYPE : // fall thru
            case CallbackId.ON_ACCUM_DATA_VALUE:{L.assert_(requestId);break;}
            case CallbackId.ON_ACCUM_DATA_TIME_MS:{
                mAccumTimeMs=value;
                break;
            }
            case CallbackId.ON_ACCUM_DATA_DELTA_MS:{
                mAccumDeltaMs=value;
                break;
            }
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_DATA_TYPE : // fall thru
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE : // fall thru
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_VALUE : // fall thru
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_VALUE:{L.assert_(requestId);break;}
            case CallbackId.ON_RATE_ACCUM_DATA_TIME_MS:{
                mRateAccumRateTimeMs=value;
                break;
            }
            case CallbackId.ON_RATE_ACCUM_DATA_DELTA_MS:{
                mRateAccumRateDeltaMs=value;
                break;
            }
            case CallbackId.ON_SENSOR_EVENT : {super.putCruxResponseLong(requestId,key,value);break;}
            case CallbackId.ON_SENSOR_EVENT_DONE : // FALL-THRU
            case CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA : {L.assert_(requestId);break;}
        }
        return 0;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public

    int  putCruxResponseVoid(
            int requestId,
            @Nullable
    String key){
        // Only ON_SENSOR_EVENT_DONE acts, and it must come after the event's keyed integers.
        switch(requestId){
            case CallbackId.ON_INSTANT_DATA_DATA_TYPE : {L.assert_(requestId);break;}
            case CallbackId.ON_INSTANT_DATA_TIME_MS : {L.assert_(requestId);break;}
            case CallbackId.ON_INSTANT_DATA_VALUE : {L.assert_(requestId);break;}
            case CallbackId.ON_ACCUM_DATA_DATA_TYPE : {L.assert_(requestId);break;}
            case CallbackId.ON_ACCUM_DATA_TIME_MS : {L.assert_(requestId);break;}
            case CallbackId.ON_ACCUM_DATA_DELTA_MS : // fall thru
            case CallbackId.ON_ACCUM_DATA_VALUE : {L.assert_(requestId);break;}
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_DATA_TYPE : {L.assert_(requestId);break;}
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE : {L.assert_(requestId);break;}
            case CallbackId.ON_RATE_ACCUM_DATA_TIME_MS : {L.assert_(requestId);break;}
            case CallbackId.ON_RATE_ACCUM_DATA_DELTA_MS : // fall thru
            case CallbackId.ON_RATE_ACCUM_DATA_RATE_VALUE : // fall thru
            case CallbackId.ON_RATE_ACCUM_DATA_ACCUM_VALUE : {L.assert_(requestId);break;}
            case CallbackId.ON_SENSOR_EVENT : {L.assert_(requestId);break;}
            case CallbackId.ON_SENSOR_EVENT_DONE:{
                // Event details were delivered before, read them now
                onSensorEvent();
                break;
            }
            case CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA : {L.assert_(requestId);break;}
        }
        return 0;
    }

    public

    boolean  sendStartManualZeroCalibration(){
        // Records when the request was made and queues the request payload. It returns true, the
        // value send_start_manual_zero_calibration gives.
        return send_start_manual_zero_calibration(mCppObj,TimePeriod.upTimeMs());
    }

    public

    void  setConnectionState(
            @NonNull
    HardwareConnectorEnums.SensorConnectionState connectionState){
        // The state code is passed on, but every state has the same effect: the rolling counters
        // restart.
        set_connection_state(mCppObj,TimePeriod.upTimeMs(), connectionState.getCode());
    }

    @Override
    public

    int  putCruxResponseBytes(
            int requestId,
            @Nullable
    String key,
            @NonNull
            byte[]value){
        // Only acknowledged-data requests are forwarded; bytes under any other id are dropped and
        // 0 is returned.
        switch(requestId){
            case CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA:{
                mParent.onSendAcknowledgedData(value);
                break;
            }
        }
        return 0;
    }

    @NonNull
    @Override
    protected

    Logger  L(){
        return L;
    }

    @Override
    protected

    void  onDestroyCppObj(
            long cppObj){
        destroy_cpp_obj(cppObj);
    }

    // Native methods

    // ANT+ device types decoded here; any other type is read as a bicycle power sensor.
    private static final int ANT_HEART_RATE = 120;
    private static final int ANT_FITNESS_EQUIPMENT = 17;
    // How long a manual zero request waits for the sensor's answer.
    private static final long MANUAL_ZERO_TIMEOUT_MS = 10000;

    // The last reading of each rolling counter (-1 before the first, and again after a
    // disconnect) with the uptime it came at, the capabilities already announced, and the uptime
    // of a manual zero request still waiting (0 for none).
    private int mHrEventTime = -1;
    private int mHrBeatCount = -1;
    private int mPowerEventCount = -1;
    private int mPowerAccumW = -1;
    private long mPowerUpTimeMs;
    private int mFeElapsedQuarterSec = -1;
    private int mFeDistanceM = -1;
    /**
     * Capability codes already announced; Set.add returning false keeps out a repeat.
     */
    private final java.util.Set<Integer> mCapabilities = new java.util.HashSet<>();
    /**
     * The uptime of the pending request; send_start_manual_zero_calibration never stores 0, so 0
     * always means no request is pending.
     */
    private long mManualZeroUpTimeMs;

    /**
     * Decodes one 8-byte ANT+ data page (byte 0 the page number) of the device type: heart rate
     * pages (beat time and count in bytes 4-6, rate in 7), fitness equipment pages 16 (elapsed
     * time, distance, speed) and 25 (cadence, accumulated and instant power), and bicycle power
     * pages 16 (power only) and 1 (calibration answer).
     */
    private void add_packet_ant(long lCppObj,int  iAntDeviceType,long  iUpTimeMs, @NonNull byte[] payload,int  iLen) {
        // A payload under 8 bytes is ignored and leaves all state unchanged.
        if (iLen < 8)
            return;
        // Bit 7 is masked off, so 0x90 and 0x10 both read as page 16.
        int page = payload[0] & 0x7F;
        // Heart rate fields are read from every page, whatever its number.
        if (iAntDeviceType == ANT_HEART_RATE) {
            int eventTime = u16(payload, 4);
            int count = payload[6] & 0xFF;
            int bpm = payload[7] & 0xFF;
            // The first packet after a reset only seeds the counters. A packet whose count did not
            // change sends nothing.
            if (mHrBeatCount >= 0 && count != mHrBeatCount) {
                // The 16-bit time difference, taken modulo 65536, is scaled by 1000/1024. For
                // example, a previous time of 65000 and a new one of 488 give (488 - 65000) &
                // 0xFFFF = 1024 ticks, which is 1000 ms.
                long deltaMs = ((eventTime - mHrEventTime) & 0xFFFF) * 1000L / 1024;
                // Nothing is sent when the time did not move or the rate is 0. The rate goes out
                // per second (72 bpm gives 1.2), and the beat count difference is taken modulo 256
                // (count 255 to 1 gives 2).
                if (deltaMs > 0 && bpm > 0)
                    rateAccum(CruxDataType.HEARTRATE, CruxDataType.HEART_BEATS, iUpTimeMs, deltaMs,
                            bpm / 60.0, (count - mHrBeatCount) & 0xFF);
            }
            mHrEventTime = eventTime;
            mHrBeatCount = count;
        } else if (iAntDeviceType == ANT_FITNESS_EQUIPMENT) {
            // Announced on every fitness equipment packet, but capability() passes it on only the
            // first time.
            capability(CruxSensorCapabilityType.TRAINER);
            if (page == 16) {
                int elapsed = payload[2] & 0xFF;
                int distanceM = payload[3] & 0xFF;
                // Bytes 4-5 are read as an unsigned little-endian value and divided by 1000, so
                // 5000 becomes 5.0.
                instant(CruxDataType.SPEED, iUpTimeMs, u16(payload, 4) / 1000.0);
                if (mFeDistanceM >= 0 && distanceM != mFeDistanceM) {
                    // Elapsed quarter seconds wrap at 256, so a change from 250 to 6 gives 12,
                    // which is 3000 ms; distance 250 to 10 gives 16. Elapsed is stored on every
                    // page 16 packet, so the delta spans only the time since the previous page 16
                    // packet.
                    long deltaMs = ((elapsed - mFeElapsedQuarterSec) & 0xFF) * 250L;
                    accum(CruxDataType.DISTANCE, iUpTimeMs, deltaMs, (distanceM - mFeDistanceM) & 0xFF);
                }
                mFeElapsedQuarterSec = elapsed;
                mFeDistanceM = distanceM;
            } else if (page == 25) {
                // Page 25 fields: event count in byte 1, cadence in byte 2, accumulated power in
                // bytes 3-4, and instant power in the low 12 bits of bytes 5-6.
                power(iUpTimeMs, payload[1] & 0xFF, payload[2] & 0xFF, u16(payload, 3), u16(payload, 5) & 0x0FFF);
            }
        } else if (page == 16) {
            capability(CruxSensorCapabilityType.MANUAL_ZERO);
            power(iUpTimeMs, payload[1] & 0xFF, payload[3] & 0xFF, u16(payload, 4), u16(payload, 6));
        } else if (page == 1 && mManualZeroUpTimeMs != 0) {
            int answer = payload[1] & 0xFF;
            if (answer == 0xAC || answer == 0xAF) {
                // Cleared before the event is sent, so each request ends at most once.
                mManualZeroUpTimeMs = 0;
                event(CruxSensorEventType.MANUAL_ZERO, answer == 0xAC ? 0 : 1);
            }
        }
    }

    /**
     * A new update event gives the mean power since the last one (from the accumulated power) as
     * POWER, and that power over the time since as WORK; a valid cadence (not 255) goes as
     * CADENCE in revolutions per second.
     */
    private void power(long upTimeMs, int eventCount, int cadenceRpm, int accumW, int instantW) {
        // A cadence of 255 means none is sent. Otherwise revolutions per minute become revolutions
        // per second, so 90 gives 1.5.
        if (cadenceRpm != 0xFF)
            instant(CruxDataType.CADENCE, upTimeMs, cadenceRpm / 60.0);
        // Example: count 10 to 12 with accumulated power 1000 to 1500 gives a mean of 500 / 2 =
        // 250 W. If 2000 ms have passed since the previous event's packet, WORK is 250 * 2000 /
        // 1000 = 500. Both differences wrap, modulo 256 and 65536.
        if (mPowerEventCount >= 0 && eventCount != mPowerEventCount) {
            int events = (eventCount - mPowerEventCount) & 0xFF;
            double meanW = ((accumW - mPowerAccumW) & 0xFFFF) / (double) events;
            long deltaMs = upTimeMs - mPowerUpTimeMs;
            if (deltaMs > 0)
                rateAccum(CruxDataType.POWER, CruxDataType.WORK, upTimeMs, deltaMs, meanW, meanW * deltaMs / 1000);
        } else if (mPowerEventCount < 0) {
            instant(CruxDataType.POWER, upTimeMs, instantW);
        }
        // The time is taken from packet arrival and moves only on a new event, so deltaMs runs
        // from the packet that carried the previous event.
        if (eventCount != mPowerEventCount)
            mPowerUpTimeMs = upTimeMs;
        mPowerEventCount = eventCount;
        mPowerAccumW = accumW;
    }

    /**
     * Little-endian unsigned 16-bit read: bytes 0x34, 0x12 give 0x1234, which is 4660. The caller
     * must make sure offset + 1 is within the array.
     */
    private static int u16(@NonNull byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    /**
     * The value call is the one that sends the packet, so the type call must come before it.
     */
    private void instant(@NonNull CruxDataType type, long timeMs, double value) {
        putCruxResponseInteger(CallbackId.ON_INSTANT_DATA_DATA_TYPE, null, type.getCode());
        putCruxResponseLong(CallbackId.ON_INSTANT_DATA_TIME_MS, null, timeMs);
        putCruxResponseDouble(CallbackId.ON_INSTANT_DATA_VALUE, null, value);
    }

    /**
     * The type and delta must be stored before the value call, which sends the packet.
     */
    private void accum(@NonNull CruxDataType type, long timeMs, long deltaMs, double value) {
        putCruxResponseInteger(CallbackId.ON_ACCUM_DATA_DATA_TYPE, null, type.getCode());
        putCruxResponseLong(CallbackId.ON_ACCUM_DATA_TIME_MS, null, timeMs);
        putCruxResponseLong(CallbackId.ON_ACCUM_DATA_DELTA_MS, null, deltaMs);
        putCruxResponseDouble(CallbackId.ON_ACCUM_DATA_VALUE, null, value);
    }

    /**
     * Six calls in order: both types, then time, then delta, then the rate (which is only held),
     * then the accumulation, which sends both packets.
     */
    private void rateAccum(@NonNull CruxDataType rateType, @NonNull CruxDataType accumType, long timeMs,
                           long deltaMs, double rate, double accum) {
        putCruxResponseInteger(CallbackId.ON_RATE_ACCUM_DATA_RATE_DATA_TYPE, null, rateType.getCode());
        putCruxResponseInteger(CallbackId.ON_RATE_ACCUM_DATA_ACCUM_DATA_TYPE, null, accumType.getCode());
        putCruxResponseLong(CallbackId.ON_RATE_ACCUM_DATA_TIME_MS, null, timeMs);
        putCruxResponseLong(CallbackId.ON_RATE_ACCUM_DATA_DELTA_MS, null, deltaMs);
        putCruxResponseDouble(CallbackId.ON_RATE_ACCUM_DATA_RATE_VALUE, null, rate);
        putCruxResponseDouble(CallbackId.ON_RATE_ACCUM_DATA_ACCUM_VALUE, null, accum);
    }

    /**
     * The key strings here must match those onSensorEvent reads, and the DONE call must come last,
     * since it triggers the read.
     */
    private void event(int eventType, int eventSubType) {
        putCruxResponseInteger(CallbackId.ON_SENSOR_EVENT, "eventType", eventType);
        putCruxResponseInteger(CallbackId.ON_SENSOR_EVENT, "eventSubType", eventSubType);
        putCruxResponseVoid(CallbackId.ON_SENSOR_EVENT_DONE, null);
    }

    private void capability(int capabilityType) {
        if (mCapabilities.add(capabilityType))
            event(CruxSensorEventType.NEW_CAPABILITY, capabilityType);
    }

    private long create_cpp_obj(long c_app_workout,int  iAntDeviceType) {
        return 1;
    }

    private void destroy_cpp_obj(long lCppObj) {
    }

    private void on_poll(long lCppObj,long  iUpTimeMs) {
        // An unanswered manual zero request times out.
        if (mManualZeroUpTimeMs != 0 && iUpTimeMs - mManualZeroUpTimeMs > MANUAL_ZERO_TIMEOUT_MS) {
            // Subtype 2 becomes ManualZeroCalibrationResultPacket(-1) in onSensorEvent.
            mManualZeroUpTimeMs = 0;
            event(CruxSensorEventType.MANUAL_ZERO, 2);
        }
    }

    /**
     * Sends the ANT+ calibration request (page 1, 0xAA); the sensor's answer or on_poll's timeout
     * ends it.
     */
    private
    boolean  send_start_manual_zero_calibration(long lCppObj,long  iUpTimeMs) {
        // Math.max keeps an uptime of 0 from reading as "no request", storing 1 instead.
        mManualZeroUpTimeMs = Math.max(iUpTimeMs, 1);
        // The first two bytes are the page and the request code, and the remaining six are 0xFF.
        // The payload reaches Parent.onSendAcknowledgedData.
        putCruxResponseBytes(CallbackId.ON_SENSOR_SEND_ANT_ACK_DATA, null,
                new byte[]{0x01, (byte) 0xAA, -1, -1, -1, -1, -1, -1});
        return true;
    }

    /**
     * Counters restart after any state change, so no delta spans a gap in the data.
     */
    private
    void  set_connection_state(long lCppObj,long  iUpTimeMs,int  connectionState) {
        // Only the count fields are reset. The times and accumulated values paired with them are
        // read only while a count is 0 or more, and the next packet overwrites them. A pending
        // manual zero request and the announced capabilities survive the reset.
        mHrBeatCount = -1;
        mPowerEventCount = -1;
        mFeDistanceM = -1;
    }
}
