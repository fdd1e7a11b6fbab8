/*
 * Holds two final values and bases equals, hashCode and toString on both of them.
 */
package com.ralrevio.common.util;

import android.support.annotation.NonNull;

/**
 * Immutable pair of two non-null values, equal to another pair holding equal values.
 */
public class PairNonNull<F, S> {

    @NonNull
    public final F first;

    @NonNull
    public final S second;

    public PairNonNull(@NonNull F first, @NonNull S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Runtime classes are compared, so a subclass instance never equals a plain PairNonNull.
        if (o == null || getClass() != o.getClass()) return false;

        PairNonNull<?, ?> other = (PairNonNull<?, ?>) o;
        return first.equals(other.first) && second.equals(other.second);
    }

    @Override
    public int hashCode() {
        // For example, the pair ("a", "b") hashes to 31 * 97 + 98 = 3105. A null part passed
        // despite the annotations makes this method and equals throw NullPointerException.
        return 31 * first.hashCode() + second.hashCode();
    }

    @Override
    public String toString() {
        return "PairNonNull [" + first + ", " + second + "]";
    }
}
