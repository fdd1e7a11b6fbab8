/*
 * Identifies one workout by an app token plus a workout number, so several workouts can share one
 * token, and writes that pair into a Bundle or Intent under prefixed keys. equals and hashCode
 * both use the two fields, which lets the id serve as a hash-map key. fromBundle and fromIntent
 * read back what populateBundle and populateIntent wrote, given the same prefix.
 */
package com.ralrevio.support.stdworkout;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class StdWorkoutId {

    @NonNull
    private final String appToken;

    /**
     * Used to differentiate between multiple workouts with the same app token.
     */
    private final int workoutNum;

    public StdWorkoutId(@NonNull String appToken, int workoutNum) {
        this.appToken = appToken;
        this.workoutNum = workoutNum;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other)
            return true;

        if (other == null || getClass() != other.getClass())
            return false;

        StdWorkoutId that = (StdWorkoutId) other;

        if (workoutNum != that.workoutNum)
            return false;

        if (!appToken.equals(that.appToken))
            return false;

        return true;
    }

    /**
     * @return the app token
     */
    @NonNull
    public String getDeviceId() {
        // Returns the same value as getAppToken.
        return appToken;
    }

    @NonNull
    public String getAppToken() {
        return appToken;
    }

    public int getWorkoutNum() {
        return workoutNum;
    }

    @Override
    public int hashCode() {
        int result = appToken.hashCode();
        // Combines both fields as 31 * appToken.hashCode() + workoutNum, which agrees with equals
        // comparing both.
        result = 31 * result + workoutNum;
        return result;
    }

    /**
     * Compares only the token, so it is true for every workout number that shares that token.
     */
    public boolean matches(@NonNull String token) {
        return appToken.equals(token);
    }

    public void populateBundle(@NonNull Bundle bundle, @NonNull String prefix) {
        bundle.putString(prefix + ".StdWorkoutId.appToken", appToken);
        bundle.putInt(prefix + ".StdWorkoutId.workoutNum", workoutNum);
    }

    /**
     * The Bundle is stored as one extra named by the prefix itself, and its keys carry the prefix
     * too; with prefix "p" the token lands at "p.StdWorkoutId.appToken" inside extra "p".
     */
    public void populateIntent(@NonNull Intent intent, @NonNull String prefix) {
        Bundle bundle = new Bundle();
        populateBundle(bundle, prefix);
        intent.putExtra(prefix, bundle);
    }

    @Override
    @NonNull
    public String toString() {
        return appToken + ":" + workoutNum;
    }

    @Nullable
    public static StdWorkoutId fromBundle(@NonNull Bundle bundle, @NonNull String prefix) {
        String appToken = bundle.getString(prefix + ".StdWorkoutId.appToken", null);
        if (appToken == null)
            return null;

        int workoutNum = bundle.getInt(prefix + ".StdWorkoutId.workoutNum", -1);
        // -1 is the missing-key default, so a stored workout number of -1 also yields null.
        if (workoutNum == -1)
            return null;

        return new StdWorkoutId(appToken, workoutNum);
    }

    @Nullable
    public static StdWorkoutId fromIntent(@NonNull Intent intent, @NonNull String prefix) {
        Bundle bundle = intent.getBundleExtra(prefix);
        if (bundle == null)
            return null;
        return fromBundle(bundle, prefix);
    }
}
