/*
 * Read access to a map: lookup by key, a fixed key list, and a mutable copy.
 */
package com.ralrevio.common.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/** Read-only map interface. */
public interface ReadOnlyMap<K, V> {

	@NonNull
	Map<K, V> copy();

	@Nullable
	V get(@NonNull K key);

	@NonNull
	ReadOnlyArray<K> keys();

}
