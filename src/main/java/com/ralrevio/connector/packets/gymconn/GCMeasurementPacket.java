/*
 * Decodes a fitness-equipment measurement whose leading flag bytes say which optional fields
 * follow, and exposes those fields through the FEMeasurement.Data lookup by data type. The
 * decoding constructor reads the flags, then each present field in a fixed order, scaling raw
 * integers into typed values held in an unmodifiable enum map. Start and last bits mark a
 * measurement spread over several packets. The merging constructor lays a newer packet's values
 * over a previous one's so callers can accumulate them.
 */
package com.ralrevio.connector.packets.gymconn;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.EnergyConverter;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement.FEMeasurementDataType;
import com.ralrevio.connector.packets.Packet;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class GCMeasurementPacket extends Packet implements FEMeasurement.Data {

    private static final int GC_FLAGS_1_BIT = 1 << 0; // If set a second flags byte follows

    private static final int GC_FLAGS_2_BIT = 1 << 1; // If set a third flags byte follows

    private static final int GC_FLAGS_3_BIT = 1 << 2; // If set a fourth flags byte follows

    private static final int GC_FLAGS_4_BIT = 1 << 3; // If set a fifth flags byte follows

    private static final int GC_FLAGS_FIRST_PKT_BIT = 1 << 4; // true => first pkt in measurement

    private static final int GC_FLAGS_LAST_PKT_BIT = 1 << 5; // true => last pkt in measurement

    @NonNull
    private final Map<FEMeasurementDataType, Object> mValues;

    private final boolean packetStart;

    private final boolean packetEnd;

    /**
     * If a previous measurement is passed - its values will be over-ridden by this measurement
     * (allows a measurement to be created that contains the previous and current values)
     */
    public GCMeasurementPacket(@Nullable GCMeasurementPacket previousGCMeasurementPacket,
            @NonNull GCMeasurementPacket gcMeasurementPacket) {
        super(Type.GCMeasurementPacket);

        Map<FEMeasurementDataType, Object> values = new EnumMap<>(FEMeasurementDataType.class);

        // Previous values go in first, so putAll with the current packet replaces any type both
        // contain. For example, previous SPEED 10 and POWER 150 merged with current SPEED 12 gives
        // SPEED 12 and POWER 150.
        if (previousGCMeasurementPacket != null) {
            values.putAll(previousGCMeasurementPacket.mValues);
        }

        values.putAll(gcMeasurementPacket.mValues);

        mValues = Collections.unmodifiableMap(values);
        // Start and end markers come only from the current packet, not from the previous one.
        packetStart = gcMeasurementPacket.isPacketStart();
        packetEnd = gcMeasurementPacket.isPacketEnd();
    }

    public GCMeasurementPacket(@NonNull Decoder decoder) {
        super(Type.GCMeasurementPacket);

        Map<FEMeasurementDataType, Object> map = new EnumMap<>(FEMeasurementDataType.class);

        // Five slots hold the first byte plus up to four extra bytes. A slot whose byte is absent
        // stays 0, so its bits read as unset.
        byte[] flags = new byte[5];

        flags[0] = (byte) decoder.uint8();

        // Each extra byte is gated by a bit of the first byte alone, and bytes are read in slot
        // order. For example, a first byte of 0x05 reads two more bytes into slots 1 and 3.
        if ((flags[0] & GC_FLAGS_1_BIT) > 0) {
            flags[1] = (byte) decoder.uint8();
        }
        if ((flags[0] & GC_FLAGS_2_BIT) > 0) {
            flags[2] = (byte) decoder.uint8();
        }
        if ((flags[0] & GC_FLAGS_3_BIT) > 0) {
            flags[3] = (byte) decoder.uint8();
        }
        if ((flags[0] & GC_FLAGS_4_BIT) > 0) {
            flags[4] = (byte) decoder.uint8();
        }

        // Both markers can be set at once, for a measurement that fits in one packet.
        packetStart = (flags[0] & GC_FLAGS_FIRST_PKT_BIT) == GC_FLAGS_FIRST_PKT_BIT;
        packetEnd = (flags[0] & GC_FLAGS_LAST_PKT_BIT) == GC_FLAGS_LAST_PKT_BIT;

        // Indexes 6 to 26 of this array are the field-presence bits used below.
        boolean[] bits = Decoder.flags(flags);

        boolean elapsedWorkoutTime = bits[6];
        boolean remainingWorkoutTime = bits[7];
        boolean heartrate = bits[8];
        boolean levelIntensity = bits[9];
        boolean resistance = bits[10];
        boolean speed = bits[11];
        boolean cadence = bits[12];
        boolean movements = bits[13];
        boolean horizontalDistance = bits[14];
        boolean verticalDistance = bits[15];
        boolean verticalDistanceNegative = bits[16];
        boolean energy = bits[17];
        boolean energyRate = bits[18];
        boolean mets = bits[19];
        boolean power = bits[20];
        boolean torque = bits[21];
        boolean gear = bits[22];
        boolean grade = bits[23];
        boolean angle = bits[24];
        boolean floorRate = bits[25];
        boolean floors = bits[26];

        // Fields must be read in exactly this order, because each read advances the decoder.
        // Moving or skipping a block would shift every later field.
        if (elapsedWorkoutTime) {
            // in seconds
            TimePeriod value = TimePeriod.fromSeconds(decoder.uint16());
            map.put(FEMeasurementDataType.ELAPSED_WORKOUT_TIME, value);
        }

        if (remainingWorkoutTime) {
            // in seconds
            TimePeriod value = TimePeriod.fromSeconds(decoder.uint16());
            map.put(FEMeasurementDataType.REMAINING_WORKOUT_TIME, value);
        }

        if (heartrate) {
            // in bpm
            int value = decoder.uint8();
            map.put(FEMeasurementDataType.HEARTRATE_BPM, value);
        }

        if (levelIntensity) {
            int value = decoder.uint8();
            map.put(FEMeasurementDataType.LEVEL_INTENSITY, value);
        }

        if (resistance) {
            // Fixed divisors scale raw values: resistance and cadence are in tenths, and speed is
            // in hundredths of km/h, so raw 1234 gives 12.34 km/h.
            double value = decoder.uint16() / 10.0;
            map.put(FEMeasurementDataType.RESISTANCE, value);
        }

        if (speed) {
            Speed value = Speed.fromKilometersPerHour(decoder.uint16() / 100.0);
            map.put(FEMeasurementDataType.SPEED, value);
        }

        if (cadence) {
            Rate value = Rate.fromEventsPerMinute(decoder.uint16() / 10.0);
            map.put(FEMeasurementDataType.CADENCE, value);
        }

        if (movements) {
            int value = decoder.uint16();
            map.put(FEMeasurementDataType.MOVEMENTS, value);
        }

        if (horizontalDistance) {
            // in m
            Distance value = Distance.fromMeters(decoder.uint24());
            map.put(FEMeasurementDataType.HORIZONTAL_DISTANCE, value);
        }

        if (verticalDistance) {
            // in m
            Distance value = Distance.fromMeters(decoder.uint16() / 10.0);
            map.put(FEMeasurementDataType.VERTICAL_DISTANCE, value);
        }

        if (verticalDistanceNegative) {
            // in m
            Distance value = Distance.fromMeters(decoder.uint16() / 10.0);
            map.put(FEMeasurementDataType.VERTICAL_DISTANCE_NEGATIVE, value);
        }

        if (energy) {
            // The raw 16-bit energy count goes through EnergyConverter into joules before it is
            // stored.
            Energy value = Energy
                    .fromJoules(EnergyConverter.Cal_to_metabolicJoules(decoder.uint16()));
            map.put(FEMeasurementDataType.ENERGY, value);
        }

        if (energyRate) {
            Rate value = Rate.fromEventsPerHour(decoder.uint16());
            map.put(FEMeasurementDataType.ENERGY_RATE, value);
        }

        if (mets) {
            // One byte in tenths, so raw 45 gives 4.5.
            double value = decoder.uint8() / 10.0;
            map.put(FEMeasurementDataType.METS, value);
        }

        if (power) {
            Power value = Power.fromWatts(decoder.uint16());
            map.put(FEMeasurementDataType.POWER, value);
        }

        if (torque) {
            Torque value = Torque.fromNewtonMeters(decoder.uint16() / 10.0);
            map.put(FEMeasurementDataType.TORQUE, value);
        }

        if (gear) {
            int value = decoder.uint8();
            map.put(FEMeasurementDataType.GEAR, value);
        }

        if (grade) {
            // in %
            Angle value = Angle.fromPercent(decoder.uint16() / 10.0);
            map.put(FEMeasurementDataType.GRADE, value);
        }

        if (angle) {
            // in degrees
            Angle value = Angle.fromDegrees(decoder.uint16() / 100.0);
            map.put(FEMeasurementDataType.ANGLE, value);
        }

        if (floorRate) {
            // in floors/min
            Rate value = Rate.fromEventsPerMinute(decoder.uint16() / 100.0);
            map.put(FEMeasurementDataType.FLOOR_RATE, value);
        }

        if (floors) {
            double value = decoder.uint16() / 100.0;
            map.put(FEMeasurementDataType.FLOORS, value);
        }

        mValues = Collections.unmodifiableMap(map);
    }

    @Override
    @Nullable
    public Object getValue(@NonNull FEMeasurementDataType dataType) {
        // Returns null when the packet lacks the type. Otherwise the caller must know the stored
        // class for each type, such as Speed for SPEED or Integer for HEARTRATE_BPM.
        return mValues.get(dataType);
    }

    @Override
    public boolean hasValue(@NonNull FEMeasurementDataType dataType) {
        return getValue(dataType) != null;
    }

    public boolean isPacketStart() {
        return packetStart;
    }

    public boolean isPacketEnd() {
        return packetEnd;
    }

    @Override
    public String toString() {
        return "GCMeasurementPacket []";
    }
}
