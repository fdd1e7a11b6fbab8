/*
 * Extends ArrayList so that index-based reads and removals give null or false instead of throwing.
 * It adds constructors and addAll overloads for iterators, SparseArray and plain arrays, along
 * with first/last accessors, pop helpers and two sorting modes. The first/last accessors go
 * through the overridden get, and the pop helpers go through the overridden remove, so a bad index
 * yields null; getOrThrow is the read that keeps the exception.
 */
package com.ralrevio.common.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * An extension of {@link ArrayList} whose accessors return null instead of throwing.
 */
public class Array<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	public Array() {
		super();
	}

	public Array(@NonNull Iterator<T> itr) {
		super();

		while (itr.hasNext()) {
			super.add(itr.next());
		}
	}

	public Array(@NonNull Collection<T> copy) {
		super(copy);
	}

	public Array(@NonNull SparseArray<T> copy) {
		super();
		addAll(copy);
	}

	public Array(@NonNull T[] copy) {
		super();
		addAll(copy);
	}

	@Override
	public void add(int index, @Nullable T element) {
		try {
			super.add(index, element);
		} catch (Exception e) {
			// invalid index: append instead
			this.add(element);
		}
	}

	/**
	 * Appends values in SparseArray index order, which is ascending key order, and drops the keys
	 * themselves.
	 */
	public Array<T> addAll(@NonNull SparseArray<T> copy) {
		int size = copy.size();
		for (int i = 0; i < size; i++) {
			this.add(copy.valueAt(i));
		}
		return this;
	}

	public Array<T> addAll(@NonNull T[] copy) {
		for (T t : copy) {
			this.add(t);
		}
		return this;
	}

	public boolean addUnique(T t) {
		if (this.contains(t) == false) {
			this.add(t);
			return true;
		}
		return false;
	}

	@Nullable
	@Override
	public T get(int index) {
		if (index < 0)
			return null;
		if (index >= this.size())
			return null;
		return super.get(index);
	}

	@Nullable
	public T getFirst() {
		if (this.size() > 0) {
			return this.get(0);
		}
		return null;
	}

	@Nullable
	public T getLast() {
		return getLast(0);
	}

	/**
	 * Counts back from the end: with size 5, offset 0 gives index 4 and offset 1 gives index 3. An
	 * offset equal to or beyond the size gives null.
	 */
	@Nullable
	public T getLast(int offset) {
		int size = this.size();
		if (size > offset) {
			return this.get(size - 1 - offset);
		}
		return null;
	}

	@Nullable
	public T getOrThrow(int index) {
		if (index < 0 || index >= this.size()) {
			throw new ArrayIndexOutOfBoundsException("Index " + index);
		}
		return super.get(index);
	}

	public boolean hasElements() {
		return !this.isEmpty();
	}

	public boolean isNotEmpty() {
		return !this.isEmpty();
	}

	@Nullable
	public T popFirst() {
		if (isNotEmpty()) {
			return this.remove(0);
		}
		return null;
	}

	@Nullable
	public T popLast() {
		if (isNotEmpty()) {
			int last = this.size() - 1;
			return this.remove(last);
		}
		return null;
	}

	@Nullable
	@Override
	public T remove(int index) {
		try {
			return super.remove(index);
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public boolean remove(Object object) {
		try {
			return super.remove(object);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Removes every occurrence that matches by equals, one per pass, and returns how many were
	 * removed; for [a, b, a] and a it returns 2.
	 */
	public int removeAll(@NonNull T elementData) {
		int removeCount = 0;
		while (contains(elementData)) {
			this.remove(elementData);
			removeCount += 1;
		}
		return removeCount;
	}

	/**
	 * Sorts the list - keeping any duplicates.
	 */
	public void sortKeepDups(@NonNull Comparator<T> comparator) {
		Collections.sort(this, comparator);
	}

	/**
	 * Sorts the list - dropping any duplicates.
	 */
	public void sortRemoveDups(@NonNull Comparator<T> comparator) {
		// Sorting first puts comparator-equal elements next to each other, so each element only
		// needs comparing with the last kept one; [3, 1, 3, 2, 1] becomes [1, 2, 3]. Duplicates
		// are judged by the comparator, not by equals.
		Collections.sort(this, comparator);
		Iterator<T> iterator = this.iterator();
		T prevElem = null;
		while (iterator.hasNext()) {
			T elem = iterator.next();
			if (prevElem != null && (comparator.compare(prevElem, elem) == 0)) {
				iterator.remove();
			} else {
				prevElem = elem;
			}
		}
	}

}
