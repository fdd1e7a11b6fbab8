/*
 * Wraps a private Array that is filled only in the constructors and exposes only reads, so its
 * contents stay fixed after construction. copy hands out a separate Array that callers may change.
 */
package com.ralrevio.common.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;

/** 
 * A read-only {@link Array}. 
 */
public class ReadOnlyArray<T> {

	@NonNull private final Array<T> inner;

	public ReadOnlyArray() {
		inner = new Array<T>();
	}

	public ReadOnlyArray(@NonNull T element) {
		inner = new Array<T>();
		inner.add(element);
	}

	public ReadOnlyArray(@NonNull Collection<T> copy) {
		inner = new Array<T>();
		inner.addAll(copy);
	}

	@NonNull
	public Array<T> copy() {
		return new Array<T>(inner);
	}

	@Nullable
	public T get(int index) {
		// An out-of-range index gives null, through Array.get.
		return inner.get(index);
	}

	@Nullable
	public T getFirst() {
		return inner.getFirst();
	}

	@Nullable
	public T getLast() {
		return inner.getLast();
	}

	@NonNull
	public T getNonNull(int index) {
		return inner.get(index);
	}

	public int indexOf(@Nullable T o) {
		return inner.indexOf(o);
	}

	public boolean isEmpty() {
		return inner.isEmpty();
	}

	public int size() {
		return inner.size();
	}
}
