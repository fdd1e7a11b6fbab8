/*
 * Pairs a data definition with the sampling interval, in seconds, that its history uses. Equality
 * and hashing cover both fields, so the same definition with two intervals makes two separate map
 * keys and two separate histories.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;

import com.ralrevio.crux.track.CruxDefn;

public class StdValueHistoryDefn {

    @NonNull private final CruxDefn defn;
    /* package */ final int sampleTimeSec;

    public StdValueHistoryDefn(@NonNull CruxDefn defn, int sampleTimeSec) {
        this.defn = defn;
        this.sampleTimeSec = sampleTimeSec;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        StdValueHistoryDefn other = (StdValueHistoryDefn) o;
        if (!defn.equals(other.defn)) return false;
        return (sampleTimeSec == other.sampleTimeSec);
    }

    public @NonNull CruxDefn getDefn() {
        return defn;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + defn.hashCode();
        result = prime * result + sampleTimeSec;
        return result;
    }

    @Override
    public String toString() {
        return "StdValueHistoryDefn [defn=" + defn + ", sampleTimeSec=" + sampleTimeSec + "]";
    }
}
