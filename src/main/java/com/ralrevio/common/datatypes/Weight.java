package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

/**
 * Weight representation.
 */
public class Weight {

    /**
     * Return a new Weight instance that corresponds to the specified hectograms.
     *
     * @param hectograms
     * @return a new Weight instance that corresponds to the specified hectograms.
     */
    @NonNull
    public static Weight fromHg(double hectograms) {
        // 10 hectograms make 1 kilogram. Example: 25 hg gives 2.5 kg.
        return new Weight(hg_to_kg(hectograms));
    }

    /**
     * Return a new Weight instance that corresponds to the specified kilograms.
     *
     * @param kilograms
     * @return a new Weight instance that corresponds to the specified kilograms.
     */
    @NonNull
    public static Weight fromKg(double kilograms) {
        // Same as fromKilograms; both are kept as aliases.
        return new Weight(kilograms);
    }

    /**
     * Return a new Weight instance that corresponds to the specified kilograms.
     *
     * @param kilograms
     * @return a new Weight instance that corresponds to the specified kilograms.
     */
    @NonNull
    public static Weight fromKilograms(double kilograms) {
        return new Weight(kilograms);
    }

    /**
     * Return a new Weight instance that corresponds to the specified pounds.
     *
     * @param pounds
     * @return a new Weight instance that corresponds to the specified pounds.
     */
    @NonNull
    public static Weight fromLbs(double pounds) {
        return new Weight(convertLbsToKg(pounds));
    }

    @Deprecated
    public static double convertKgToLbs(double kgs) {
        // 2.20462 pounds per kilogram. Example: 70 kg gives about 154.32 lbs. This gives the same
        // result as kg_to_lbs.
        return kgs * 2.20462;
    }

    @Deprecated
    public static double convertLbsToKg(double lbs) {
        // Same result as lbs_to_kg.
        return lbs / 2.20462;
    }

    public static double hg_to_kg(double hgs) {
        return hgs / 10;
    }

    public static double kg_to_hg(double kgs) {
        return kgs * 10;
    }

    public static double kg_to_lbs(double kgs) {
        return kgs * 2.20462;
    }

    public static double lbs_to_kg(double lbs) {
        return lbs / 2.20462;
    }

    /**
     * Kilograms are the single stored unit; every other unit is converted on read. No range check,
     * so negative values are kept.
     */
    private final double kilograms;

    private Weight(double kilograms) {
        this.kilograms = kilograms;
    }

    /**
     * Returns hectograms.
     *
     * @return weight in hectograms.
     */
    public double asHg() {
        return kg_to_hg(kilograms);
    }

    /**
     * Returns kilograms.
     *
     * @return weight in kilograms.
     */
    public double asKg() {
        return kilograms;
    }

    /**
     * Returns kilograms.
     *
     * @return weight in kilograms.
     */
    public double asKilograms() {
        return kilograms;
    }

    /**
     * Returns pounds.
     *
     * @return weight in pounds.
     */
    public double asLbs() {
        // Uses the deprecated conversion, which gives the same result as kg_to_lbs.
        return convertKgToLbs(kilograms);
    }

    @Override
    public String toString() {
        return "Weight [kilograms=" + kilograms + "]";
    }
}
