/*
 * Snapshots a map into a private HashMap at construction and caches its key set once as a
 * ReadOnlyArray, in HashMap iteration order. Later changes to the source map are not seen, and
 * copy returns a fresh HashMap on each call.
 */
package com.ralrevio.common.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Read only {@link HashMap}.
 */
public class ReadOnlyHashMap<K, V> implements ReadOnlyMap<K, V> {

	@NonNull private final Map<K, V> inner;

	@NonNull private ReadOnlyArray<K> keys;

	public ReadOnlyHashMap() {
		inner = new HashMap<K, V>();
		keys = new ReadOnlyArray<K>();
	}

	public ReadOnlyHashMap(@NonNull Map<K, V> copy) {
		inner = new HashMap<K, V>(copy);
		keys = new ReadOnlyArray<K>(inner.keySet());
	}

	//
	// ReadOnlyMap
	//

	@NonNull
	@Override
	public Map<K, V> copy() {
		return new HashMap<K, V>(inner);
	}

	@Nullable
	@Override
	public V get(@NonNull K key) {
		return inner.get(key);
	}

	@NonNull
	@Override
	public ReadOnlyArray<K> keys() {
		return keys;
	}

}
