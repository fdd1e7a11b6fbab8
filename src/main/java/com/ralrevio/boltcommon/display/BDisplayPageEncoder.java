/*
 * Builds the byte message for one display page by reading the current value of each data field on
 * that page. encode() walks the page's CruxDefnType list in order and asks the value provider for
 * each field's StdValue. A field with no value or a stale value goes to a fail group as its 16-bit
 * code plus a status byte. Every other field is scaled, rounded and written after its code into a
 * 1-, 2- or 4-byte payload group, chosen by its type. The page id, each group's count and the
 * group bytes are then joined in a fixed order. The provider is queried afresh on every call, so
 * each encode reflects the latest values.
 */
package com.ralrevio.boltcommon.display;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * Encodes a CruxDisplayPage into byte[].
 */
public class BDisplayPageEncoder {

    @NonNull
    private static final Logger L = new Logger("BDisplayPageEncoder");

    /**
     * Status byte for the fail group, used when the provider returns no StdValue or when the
     * StdValue holds a null number.
     */
    private static final int NOT_SOURCED = 1;

    /**
     * Status byte for the fail group, used when a number exists but isFresh() reports it as not
     * fresh.
     */
    private static final int STALE = 2;

    /**
     * Supplies both the ordered field list and the page id written into the header.
     */
    @NonNull
    private final CruxDisplayPage mCruxDisplayPage;

    /**
     * Read once per field on each encode call.
     */
    @NonNull
    private final StdValue.IStdValueProvider mStdValueProvider;

    public BDisplayPageEncoder(@NonNull CruxDisplayPage page,
                               @NonNull StdValue.IStdValueProvider stdValueProvider) {
        mCruxDisplayPage = page;
        mStdValueProvider = stdValueProvider;
    }

    /**
     * Encode the fields on this page.
     *
     * @return byte[] representing this page in this config.
     */
    @NonNull
    public byte[] encode() {
        // Each count matches the number of entries written to its buffer and is sent as a single
        // uint8 ahead of that buffer's bytes.
        int fails = 0, b08s = 0, b16s = 0, b32s = 0;
        final Encoder b08e = new Encoder(); // 1 byte payload
        final Encoder b16e = new Encoder(); // 2 byte payload
        final Encoder b32e = new Encoder(); // 4 byte payload
        // Each fail entry is three bytes: the uint16 field code followed by a uint8 status.
        final Encoder fae = new Encoder(); // fails

        // Within each group, entries keep the order in which the fields appear on the page.
        for (CruxDefnType cruxDefnType : mCruxDisplayPage.getCruxDefnTypes()) {
            final int code = cruxDefnType.getCode();
            final StdValue stdValue = mStdValueProvider.getValue(cruxDefnType.getStdDefn());
            // The checks run in a fixed order (missing StdValue, then null number, then
            // staleness), and the first one that matches sets the status. continue skips the
            // switch, so a failed field is written only to the fail group.
            if (stdValue == null) {
                L.v("encode", cruxDefnType, "value null");
                fails++;
                fae.uint16(code);
                fae.uint8(NOT_SOURCED);
                continue;
            }
            final Double v = stdValue.getValue();
            if (v == null) {
                L.v("encode", cruxDefnType, "value not sourced");
                fails++;
                fae.uint16(code);
                fae.uint8(NOT_SOURCED);
                continue;
            }
            // A stale value is reported as STALE even though a number is present; it is never sent
            // as data.
            if (!stdValue.isFresh()) {
                L.v("encode", cruxDefnType, "value stale");
                fails++;
                fae.uint16(code);
                fae.uint8(STALE);
                continue;
            }
            L.v("encode", cruxDefnType, v);
            // Each case sets the scale, the width and the signedness. A type not listed here falls
            // to default, so it is neither counted nor written in any group.
            switch (cruxDefnType) {
                case DURATION_ACTIVE:
                case DURATION_ACTIVE_BEST:
                case DURATION_ACTIVE_LAP:
                case DURATION_ACTIVE_LAST:
                case DURATION_PAUSED:
                case DURATION_TOTAL: {
                    // Rounded with no scaling into a 4-byte slot; for example, 3725.4 is sent as
                    // 3725.
                    final int iv = (int) Math.round(v);
                    b32s++;
                    b32e.uint16(code);
                    b32e.uint32_latch(iv);
                    break;
                }
                case TIZ_HR1:
                case TIZ_HR2:
                case TIZ_HR3:
                case TIZ_HR4:
                case TIZ_HR5:
                case TIZ_PWR1:
                case TIZ_PWR2:
                case TIZ_PWR3:
                case TIZ_PWR4:
                case TIZ_PWR5:
                case TIZ_PWR6:
                case TIZ_PWR7:
                case TIZ_PWR8: {
                    final int iv = (int) Math.round(v);
                    b32s++;
                    b32e.uint16(code);
                    b32e.uint32_latch(iv);
                    break;
                }
                case DISTANCE:
                case DISTANCE_LAP:
                case DISTANCE_LAST_LAP:
                case ROUTE_DISTANCE_NEXT_COURSE_POINT:
                case ROUTE_DISTANCE_REMAINING:
                case SEGMENT_DISTANCE_REMAINING: {
                    // Scaled by 100 before rounding, so 1234.567 becomes 123457 in the 4-byte
                    // group.
                    final int iv = (int) Math.round(v * 100.0);
                    b32s++;
                    b32e.uint16(code);
                    b32e.uint32_latch(iv);
                    break;
                }
                // Rounded with no scaling into the 2-byte group; 412.6 is sent as 413.
                case CALORIES: {
                    final int iv = (int) Math.round(v);
                    b16s++;
                    b16e.uint16(code);
                    b16e.uint16_latch(iv);
                    break;
                }
                case POWER_BIKE_LR_BALANCE:
                case POWER_BIKE_LR_BALANCE_03S:
                case POWER_BIKE_LR_BALANCE_05S:
                case POWER_BIKE_LR_BALANCE_20S:
                case POWER_BIKE_LR_BALANCE_30S:
                case POWER_BIKE_LR_BALANCE_AVG:
                case POWER_BIKE_LR_BALANCE_LAP_AVG:
                case POWER_BIKE_LR_BALANCE_LAST_LAP_AVG:
                case POWER_BIKE_PEDAL_SMOOTHNESS:
                case POWER_BIKE_PEDAL_SMOOTHNESS_AVG:
                case POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG:
                case POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG:
                case POWER_BIKE_TORQUE_EFFECTIVENESS:
                case POWER_BIKE_TORQUE_EFFECTIVENESS_AVG:
                case POWER_BIKE_TORQUE_EFFECTIVENESS_LAP_AVG:
                case POWER_BIKE_TORQUE_EFFECTIVENESS_LAST_LAP_AVG:
                case KICKR_RES: {
                    // Doubling gives half-unit steps within one byte; 51.3 becomes 102.6, which
                    // rounds to 103.
                    final int iv = (int) Math.round(v * 2.0);
                    b08s++;
                    b08e.uint16(code);
                    b08e.uint8_latch(iv);
                    break;
                }
                case BATTERY_LOCAL:
                case BATTERY_REMOTE: {
                    // Scaled by 2 like the balance fields above; 87.2 becomes 174.4, which rounds
                    // to 174.
                    final int iv = (int) Math.round(v * 2.0);
                    b08s++;
                    b08e.uint16(code);
                    b08e.uint8_latch(iv);
                    break;
                }
                case CADENCE:
                case CADENCE_AVG:
                case CADENCE_LAP_AVG:
                case CADENCE_LAP_MAX:
                case CADENCE_LAST_LAP_AVG:
                case CADENCE_MAX: {
                    // Scaled by 60 before rounding; a value of 1.5 is sent as 90.
                    final int iv = (int) Math.round(v * 60.0);
                    b08s++;
                    b08e.uint16(code);
                    b08e.uint8_latch(iv);
                    break;
                }
                case HEADING_GPS: {
                    // The remainder keeps a heading below 360. Halving it then fits the full
                    // circle into one byte: 359.9 becomes 179.95, which rounds to 180.
                    final double heading = v % 360.0;
                    final int iv = (int) Math.round((heading * 0.5)); // 2 degree resolution
                    b08s++;
                    b08e.uint16(code);
                    b08e.uint8_latch(iv);
                    break;
                }
                case HEARTRATE:
                case HEARTRATE_AVG:
                case HEARTRATE_LAP_AVG:
                case HEARTRATE_LAP_MAX:
                case HEARTRATE_LAST_LAP_AVG:
                case HEARTRATE_MAX: {
                    // Same scaling by 60 as cadence; 2.4 is sent as 144.
                    final int iv = (int) Math.round(v * 60.0);
                    b08s++;
                    b08e.uint16(code);
                    b08e.uint8_latch(iv);
                    break;
                }
                case HEARTRATE_ZONE: {
                    // Zone numbers, and the accuracy and level fields that follow, are rounded
                    // with no scaling into one unsigned byte.
                    final int iv = (int) Math.round(v);
                    b08s++;
                    b08e.uint16(code);
                    b08e.uint8_latch(iv);
                    break;
                }
                case HOR_ACC_GPS: {
                    final int iv = (int) Math.round(v);
                    b08s++;
                    b08e.uint16(code);
                    b08e.uint8_latch(iv);
                    break;
                }
                case KICKR_LVL: {
                    final int iv = (int) Math.round(v);
                    b08s++;
                    b08e.uint16(code);
                    b08e.uint8_latch(iv);
                    break;
                }
                case POWER_ZONE: {
                    final int iv = (int) Math.round(v);
                    b08s++;
                    b08e.uint16(code);
                    b08e.uint8_latch(iv);
                    break;
                }
                case ASCENT:
                case ASCENT_LAP:
                case ASCENT_LAST_LAP:
                case DESCENT:
                case DESCENT_LAP:
                case DESCENT_LAST_LAP: {
                    // Climb and descent totals are rounded into the 2-byte group with no scaling.
                    final int iv = (int) Math.round(v);
                    b16s++;
                    b16e.uint16(code);
                    b16e.uint16_latch(iv);
                    break;
                }
                case ELEVATION:
                case ELEVATION_MAX:
                case ELEVATION_MIN: {
                    // Offset by 500m so values below sea level stay positive
                    final double elevationCm = v + 500.0;
                    // The offset is added before scaling by 5. For example, -12.3 becomes 487.7,
                    // then 2438.5, which Math.round takes up to 2439.
                    final int iv = (int) Math.round(elevationCm * 5); // 0.2m resolution
                    b16s++;
                    b16e.uint16(code);
                    b16e.uint16_latch(iv);
                    break;
                }
                case LAP_NUMBER: {
                    // Sent unscaled in two bytes.
                    final int iv = (int) Math.round(v);
                    b16s++;
                    b16e.uint16(code);
                    b16e.uint16_latch(iv);
                    break;
                }
                case MECHANICAL_WORK_BIKE: {
                    // The only 4-byte field in the switch that is neither a duration, a
                    // time-in-zone nor a distance, rounded with no scaling.
                    final int iv = (int) Math.round(v);
                    b32s++;
                    b32e.uint16(code);
                    b32e.uint32_latch(iv);
                    break;
                }
                case POWER_03S:
                case POWER_03S_MAX:
                case POWER_05M:
                case POWER_05M_MAX:
                case POWER_05S:
                case POWER_05S_MAX:
                case POWER_20M:
                case POWER_20M_MAX:
                case POWER_20S:
                case POWER_20S_MAX:
                case POWER_30M:
                case POWER_30M_MAX:
                case POWER_30S:
                case POWER_30S_MAX:
                case POWER_60M:
                case POWER_60M_MAX:
                case POWER_60S:
                case POWER_60S_MAX:
                case POWER_AVG:
                case POWER_CMP_AVG:
                case POWER_CMP_LAP_AVG:
                case POWER_LAP_AVG:
                case POWER_LAP_MAX:
                case POWER_LAST_LAP_AVG:
                case POWER_MAX:
                case POWER_BIKE_NP:
                case POWER_BIKE_NP_LAP:
                case POWER_BIKE_NP_LAST_LAP:
                case POWER_KICKR:
                case KICKR_ERG:
                case ROUTE_TARGET_POWER: {
                    // Every power variant here shares one rule: round with no scaling into two
                    // bytes, so 250.4 is sent as 250.
                    final int iv = (int) Math.round(v);
                    b16s++;
                    b16e.uint16(code);
                    b16e.uint16_latch(iv);
                    break;
                }
                case POWER_BIKE_IF: {
                    // Three decimal places are kept; 0.853 is sent as 853.
                    final int iv = (int) Math.round(v * 1000.0);
                    b16s++;
                    b16e.uint16(code);
                    b16e.uint16_latch(iv);
                    break;
                }
                case POWER_BIKE_TSS: {
                    // One decimal place is kept; 87.46 becomes 874.6, which rounds to 875.
                    final int iv = (int) Math.round(v * 10.0);
                    b16s++;
                    b16e.uint16(code);
                    b16e.uint16_latch(iv);
                    break;
                }
                case SPEED:
                case SPEED_AVG:
                case SPEED_BEST_AVG:
                case SPEED_CMP_AVG:
                case SPEED_CMP_LAP_AVG:
                case SPEED_LAP_AVG:
                case SPEED_LAP_MAX:
                case SPEED_LAST_LAP_AVG:
                case SPEED_MAX:
                case GAP:
                case GAP_AVG:
                case GAP_LAP_AVG:
                case GAP_LAST_LAP_AVG:
                case ROUTE_TARGET_SPEED: {
                    // Speed and the listed GAP fields keep three decimals; 8.3333 becomes 8333.3,
                    // which rounds to 8333.
                    final int iv = (int) Math.round(v * 1000.0);
                    b16s++;
                    b16e.uint16(code);
                    b16e.uint16_latch(iv);
                    break;
                }
                case GRADE:
                case GRADE_AVG:
                case GRADE_LAP_AVG:
                case GRADE_LAST_LAP_AVG: {
                    // The value is converted from degrees to percent first. It is then scaled by
                    // 100 and written as signed 16-bit, so a percent of -4.56 is sent as -456.
                    final double percent = Angle.convertDegreesToPercent(v);
                    final int iv = (int) Math.round(percent * 100.0);
                    b16s++;
                    b16e.uint16(code);
                    b16e.sint16_latch(iv);
                    break;
                }
                case MUSCLE_OXYGEN_SATURATED_PERCENT:
                case MUSCLE_OXYGEN_SATURATED_PERCENT_AVG:
                case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_AVG:
                case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MAX:
                case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MIN:
                case MUSCLE_OXYGEN_SATURATED_PERCENT_MAX:
                case MUSCLE_OXYGEN_SATURATED_PERCENT_MIN: {
                    // One decimal is kept; 65.43 is sent as 654.
                    final int iv = (int) Math.round(v * 10.0);
                    b16s++;
                    b16e.uint16(code);
                    b16e.uint16_latch(iv);
                    break;
                }
                case MUSCLE_OXYGEN_TOTAL_CONCENTRATION:
                case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_AVG:
                case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_AVG:
                case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MAX:
                case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MIN:
                case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MAX:
                case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MIN: {
                    // Two decimals are kept; 12.345 becomes 1234.5, which rounds to 1235.
                    final int iv = (int) Math.round(v * 100.0);
                    b16s++;
                    b16e.uint16(code);
                    b16e.uint16_latch(iv);
                    break;
                }
                case TEMPERATURE:
                case TEMPERATURE_AVG:
                case TEMPERATURE_MAX:
                case TEMPERATURE_MIN: {
                    // Written as a signed byte so negative readings survive; -3.6 rounds to -4.
                    final int iv = (int) Math.round(v);
                    b08s++;
                    b08e.uint16(code);
                    b08e.sint8_latch(iv);
                    break;
                }
                case VERT_SPEED: {
                    // Signed 16-bit with three decimals, so -0.25 is sent as -250.
                    final int iv = (int) Math.round(v * 1000.0);
                    b16s++;
                    b16e.uint16(code);
                    b16e.sint16_latch(iv);
                    break;
                }
                // Types with no case are dropped without any log entry or fail record.
                default:
                    break;
            }
        }

        // FORMAT | PAGE ID [2] | BYTE FIELDS [n] | SHORT FIELDS [n] | LONG FIELDS [n] | FAIL FIELDS [n]
        final Encoder e = new Encoder();
        // The header is a format marker followed by the page id as uint16, so a receiver can match
        // the payload to its page.
        e.format(0);
        e.uint16_latch(mCruxDisplayPage.getId());
        // The group order is byte, short, long, fail. Each group's count is always written, and
        // its bytes follow only when the count is above zero, so an empty group takes one byte.
        e.uint8(b08s); // byte fields count
        if (b08s > 0) {
            e.bytes(b08e.toByteArray());
        }
        e.uint8(b16s); // short fields count
        if (b16s > 0) {
            e.bytes(b16e.toByteArray());
        }
        e.uint8(b32s); // long fields count
        if (b32s > 0) {
            e.bytes(b32e.toByteArray());
        }
        e.uint8(fails); // fail fields count
        if (fails > 0) {
            e.bytes(fae.toByteArray());
        }
        // Each call builds new encoders, so the returned array does not depend on any earlier
        // call.
        return e.toByteArray();
    }


}
