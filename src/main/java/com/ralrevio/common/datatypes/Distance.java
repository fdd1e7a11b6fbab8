/*
 * Immutable distance value stored as a single double count of meters. Each from* factory converts
 * its unit to meters, and each as* accessor converts back, both through the static unit helpers
 * near the bottom. add, subtract and fromSpeed return new instances instead of changing one. Text
 * output goes through formatMeters, which fills bracketed tags in a template; formatKm and
 * formatMile pick one of two templates by a size threshold. The shared static DecimalFormat fields
 * are locked while in use because one instance serves every caller.
 */
package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Represents a distance
 */
public class Distance implements Comparable<Distance> {

    /**
     * Holds 0.0 and, being immutable, can be shared by any caller.
     */
    @NonNull
    public static final Distance ZERO = fromMeters(0);

    /**
     * The only state, and every unit is derived from it on demand; e.g. fromKm(1.5) stores 1500.0,
     * and asMiles() then computes 1500 / 1609.344 ≈ 0.932.
     */
    private final double meters;

    /**
     * Private, so instances come only from the static factories.
     */
    private Distance(double meters) {
        this.meters = meters;
    }

    @NonNull
    public Distance add(@NonNull Distance that) {
        // No range check: negative or NaN operands pass straight into the sum.
        return fromMeters(this.meters + that.meters);
    }

    /**
     * asCentimeters and asCm are aliases with the same result, as are the other long/short
     * accessor pairs below.
     */
    public double asCentimeters() {
        return m_to_cm(meters);
    }

    public double asCm() {
        return m_to_cm(meters);
    }

    public double asDecameters() {
        // Divides by 10, the inverse of fromDecameters: 250 m gives 25.0.
        return meters / 10;
    }

    public double asFeet() {
        return m_to_ft(meters);
    }

    public double asFt() {
        return m_to_ft(meters);
    }

    public double asIn() {
        return m_to_in(meters);
    }

    public double asInches() {
        return m_to_in(meters);
    }

    public double asKilometers() {
        return m_to_km(meters);
    }

    public double asKm() {
        return m_to_km(meters);
    }

    public double asM() {
        return meters;
    }

    public double asMeters() {
        return meters;
    }

    public double asMi() {
        return m_to_mi(meters);
    }

    public double asMiles() {
        return m_to_mi(meters);
    }

    public double asMillimeters() {
        return m_to_mm(meters);
    }

    public double asMm() {
        return m_to_mm(meters);
    }

    @Override
    public int compareTo(@NonNull Distance o) {
        // Double.compare orders -0.0 before 0.0 and puts NaN above every number, which agrees with
        // equals and hashCode since all three go by the bit pattern.
        return Double.compare(this.meters, o.meters);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (super.getClass() != obj.getClass())
            return false;

        Distance other = (Distance) obj;
        // Compares raw bits rather than using ==, so NaN equals NaN while 0.0 and -0.0 are
        // unequal; this keeps equals consistent with compareTo and hashCode.
        return Double.doubleToLongBits(this.meters) == Double.doubleToLongBits(other.meters);
    }

    /**
     * Returns the {@link Distance} as a formatted string.
     *
     * <pre>
     * Replaces the following tags
     *  [M0] - {@link #asMeters()}
     *  [M1] - {@link #asMeters()}
     *  [M2] - {@link #asMeters()}
     *  [KM0] - {@link #asKilometers()}
     *  [KM1] - {@link #asKilometers()}
     *  [KM2] - {@link #asKilometers()}
     *  [MI0] - {@link #asMiles()}
     *  [MI1] - {@link #asMiles()}
     *  [MI2] - {@link #asMiles()}
     *  [FT0] - {@link #asFeet()}
     *  [FT1] - {@link #asFeet()}
     *  [FT2] - {@link #asFeet()}
     * </pre>
     */
    public String format(@NonNull String template) {
        // formatMeters also recognizes trimmed tags such as [KM2-], which drop trailing zeros.
        return formatMeters(this, template);
    }

    public String formatKm(@NonNull String kmFormat, @NonNull String mFormat) {
        // The threshold is inclusive: 1000.0 m uses kmFormat, and 999.9 m uses mFormat.
        if (meters >= 1000) {
            return formatMeters(this, kmFormat);
        } else {
            return formatMeters(this, mFormat);
        }
    }

    public String formatMile(@NonNull String mileFormat, @NonNull String otherFormat) {
        // Switches at exactly one mile, 1609.344 m; 1609.3 m still goes to otherFormat.
        if (meters >= mi_to_m(1)) {
            return formatMeters(this, mileFormat);
        } else {
            return formatMeters(this, otherFormat);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp = Double.doubleToLongBits(meters);
        // Folds the 64-bit pattern of meters into an int by XORing its high and low halves, then
        // adds it to 31. These are the same bits equals compares, so equal Distances hash alike.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean isPositive() {
        // False for zero, for negatives and for NaN, since any comparison with NaN is false.
        return 0.0 < meters;
    }

    /**
     * @param that the {@link Distance} object to subtract.
     * @return A new {@link Distance} representing the difference of this object and that
     * {@link Distance} object.
     */
    @NonNull
    public Distance subtract(@NonNull Distance that) {
        // The result can be negative; e.g. 100 m minus 250 m gives -150 m, which isPositive
        // reports as false.
        return fromMeters(this.meters - that.meters);
    }

    /**
     * @return The {@link Distance} as a formatted string maintaining two decimal places.
     */
    @Override
    public String toString() {
        // DecimalFormat is not safe for concurrent use and DF2a is shared, so the lock is held
        // while formatting. "#.00" always prints two decimals but no leading zero below one: 1500
        // m gives "1500.00 meters" and 0.5 m gives ".50 meters".
        synchronized (DF2a) {
            return DF2a.format(meters) + " meters";
        }
    }

    // ////////////////////////////
    // ///// STATIC METHODS //////
    // //////////////////////////

    @Deprecated
    public static double convertInchesToMeters(double inches) {
        return in_to_m(inches);
    }

    @Deprecated
    public static double convertMetersToInches(double meters) {
        // Goes via centimeters: 1 m → 100 cm → 100 / 2.54 ≈ 39.37 in.
        return cm_to_in(m_to_cm(meters));
    }

    /**
     * Creates a string representation of the specified distance using the given format string.
     *
     * @see {@link #format}
     */

    @NonNull
    public static String formatMeters(@NonNull Distance dist, @NonNull String sFormat) {

        // All four units are computed once and reused by every tag below.
        double km = dist.asKilometers();
        double mi = dist.asMiles();
        double m = dist.asMeters();
        double ft = dist.asFeet();

        // These tags use Locale.US, so the decimal point is always '.', whatever the device
        // locale. The 0 variants cast to int, which truncates toward zero: 1999.9 m gives "1999"
        // for [M0]. The brackets keep tags distinct ("[M1]" cannot match inside "[KM1]" or
        // "[M1-]"), so replace order does not matter. Example: 1500 m with "[KM1] km ([MI2] mi)"
        // gives "1.5 km (0.93 mi)".
        sFormat = sFormat.replace("[M0]", String.format(Locale.US, "%d", (int) m));
        sFormat = sFormat.replace("[M1]", String.format(Locale.US, "%.1f", m));
        sFormat = sFormat.replace("[M2]", String.format(Locale.US, "%.2f", m));
        sFormat = sFormat.replace("[KM0]", String.format(Locale.US, "%d", (int) km));
        sFormat = sFormat.replace("[KM1]", String.format(Locale.US, "%.1f", km));
        sFormat = sFormat.replace("[KM2]", String.format(Locale.US, "%.2f", km));
        sFormat = sFormat.replace("[MI0]", String.format(Locale.US, "%d", (int) mi));
        sFormat = sFormat.replace("[MI1]", String.format(Locale.US, "%.1f", mi));
        sFormat = sFormat.replace("[MI2]", String.format(Locale.US, "%.2f", mi));
        sFormat = sFormat.replace("[FT0]", String.format(Locale.US, "%d", (int) ft));
        sFormat = sFormat.replace("[FT1]", String.format(Locale.US, "%.1f", ft));
        sFormat = sFormat.replace("[FT2]", String.format(Locale.US, "%.2f", ft));

        // The "-" tags use patterns with optional fraction digits, so trailing zeros are dropped:
        // 1500 m gives "1500" for [M1-], and 1.5 km gives "1.5" for [KM2-]. Unlike the tags above,
        // these follow the default locale's decimal separator. Each shared format is locked while
        // it is used.
        synchronized (DF1) {
            sFormat = sFormat.replace("[M1-]", DF1.format(m));
            sFormat = sFormat.replace("[KM1-]", DF1.format(km));
            sFormat = sFormat.replace("[MI1-]", DF1.format(mi));
            sFormat = sFormat.replace("[FT1-]", DF1.format(ft));
        }

        synchronized (DF2) {
            sFormat = sFormat.replace("[M2-]", DF2.format(m));
            sFormat = sFormat.replace("[KM2-]", DF2.format(km));
            sFormat = sFormat.replace("[MI2-]", DF2.format(mi));
            sFormat = sFormat.replace("[FT2-]", DF2.format(ft));
        }

        synchronized (DF3) {
            sFormat = sFormat.replace("[M3-]", DF3.format(m));
            sFormat = sFormat.replace("[KM3-]", DF3.format(km));
            sFormat = sFormat.replace("[MI3-]", DF3.format(mi));
            sFormat = sFormat.replace("[FT3-]", DF3.format(ft));
        }

        return sFormat;
    }

    @NonNull
    public static Distance fromCentimeters(double centimeters) {
        return new Distance(cm_to_m(centimeters));
    }

    @NonNull
    public static Distance fromCm(double cm) {
        return new Distance(cm_to_m(cm));
    }

    @NonNull
    public static Distance fromDecameters(double decameters) {
        // Multiplies by 10: 2.5 dam becomes 25 m.
        return new Distance(decameters * 10);
    }

    @NonNull
    public static Distance fromInches(double inches) {
        return new Distance(in_to_m(inches));
    }

    @NonNull
    public static Distance fromKilometers(double kilometers) {
        return new Distance(km_to_m(kilometers));
    }

    @NonNull
    public static Distance fromKm(int kilometers) {
        // The int argument widens to double, so the result matches the double overload; fromKm(2)
        // gives 2000 m.
        return new Distance(km_to_m(kilometers));
    }

    @NonNull
    public static Distance fromKm(double kilometers) {
        return new Distance(km_to_m(kilometers));
    }

    @NonNull
    public static Distance fromMeters(double meters) {
        return new Distance(meters);
    }

    public static Distance fromM(double meters) {
        return new Distance(meters);
    }

    public static Distance fromMiles(double miles) {
        return new Distance(mi_to_m(miles));
    }

    @NonNull
    public static Distance fromMillimeters(double millimeters) {
        return new Distance(mm_to_m(millimeters));
    }

    @NonNull
    public static Distance fromMm(double mm) {
        return new Distance(mm_to_m(mm));
    }

    @NonNull
    public static Distance fromSpeed(@NonNull Speed speed, @NonNull TimePeriod timePeriod) {
        // Distance is speed times time in SI units: 5 m/s over 60 s gives 300 m.
        return fromMeters(speed.asMetersPerSecond() * timePeriod.asSeconds());
    }

    public static double in_to_m(double inches) {
        // Goes via centimeters: 12 in → 30.48 cm → 0.3048 m.
        return in_to_cm(inches) / 100;
    }

    public static double m_to_in(double meters) {
        return cm_to_in(m_to_cm(meters));
    }

    public static double cm_to_in(double cm) {
        return cm / 2.54;
    }

    public static double cm_to_m(double cm) {
        return cm / 100.0;
    }

    @Deprecated
    public static double convertCentimetersToInches(double centimeters) {
        // The deprecated converters repeat the arithmetic of the short-name helpers; this one
        // equals cm_to_in.
        return centimeters / 2.54;
    }

    @Deprecated
    public static double convertCentimetersToMeters(double centimeters) {
        return centimeters / 100;
    }

    @Deprecated
    public static double convertInchesToCentimeters(double inches) {
        return inches * 2.54;
    }

    @Deprecated
    public static double convertKilometersToMeters(double km) {
        return km * 1000;
    }

    @Deprecated
    public static double convertMetersToCentimeters(double meters) {
        return meters * 100;
    }

    @Deprecated
    public static double convertMetersToFeet(double meters) {
        return meters * 3.2808399;
    }

    @Deprecated
    public static double convertMetersToKilometers(double meters) {
        return meters / 1000;
    }

    @Deprecated
    public static double convertMetersToMiles(double meters) {
        return meters / 1609.344;
    }

    @Deprecated
    public static double convertMetersToMillimeters(double meters) {
        return meters * 1000.0;
    }

    @Deprecated
    public static double convertMilesToMeters(double miles) {
        return miles * 1609.344;
    }

    @Deprecated
    public static double convertMillimetersToMeters(double millimeters) {
        return millimeters / 1000.0;
    }

    @Deprecated
    public static double convertsInchesToCentimeter(double inches) {
        return inches * 2.54;
    }

    public static double in_to_cm(double inches) {
        return inches * 2.54;
    }

    public static double km_to_m(double km) {
        return km * 1000;
    }

    public static double m_to_cm(double meters) {
        return meters * 100.0;
    }

    public static double m_to_ft(double meters) {
        // Uses 3.2808399 ft per meter: 100 m gives about 328.08 ft.
        return meters * 3.2808399;
    }

    public static double m_to_km(double meters) {
        return meters / 1000.0;
    }

    public static double m_to_mi(double meters) {
        // Uses 1609.344 m per mile: 5000 m gives about 3.107 mi.
        return meters / 1609.344;
    }

    public static double m_to_mm(double meters) {
        return meters * 1000.0;
    }

    public static double mi_to_m(double miles) {
        return miles * 1609.344;
    }

    public static double mm_to_m(double millimeters) {
        return millimeters / 1000.0;
    }

    /**
     * These static formats are shared by all callers. Every use above synchronizes on the instance
     * it touches, because DecimalFormat holds mutable state while formatting.
     */
    private final static DecimalFormat DF1 = new DecimalFormat("##.#");
    private final static DecimalFormat DF2 = new DecimalFormat("##.##");
    private final static DecimalFormat DF2a = new DecimalFormat("#.00");
    private final static DecimalFormat DF3 = new DecimalFormat("##.###");

}
