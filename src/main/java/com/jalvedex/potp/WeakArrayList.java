package com.jalvedex.potp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A list that holds its items weakly and compares them by identity. get(i) is null once the item
 * has been collected.
 */
public class WeakArrayList<T> {
	private final ArrayList<WeakReference<T>> items;

	public WeakArrayList(int capacity) {
		items = new ArrayList<WeakReference<T>>(capacity);
	}

	public void add(T item) {
		items.add(new WeakReference<T>(item));
	}

	public boolean remove(T item) {
		int i = indexOf(item);
		if (i >= 0) {
			// Removes only the first match.
			items.remove(i);
		}
		return i >= 0;
	}

	public boolean contains(T item) {
		return indexOf(item) >= 0;
	}

	private int indexOf(T item) {
		for (int i = 0; i < items.size(); i++) {
			// A null item matches the first collected entry, since a cleared reference returns
			// null.
			if (items.get(i).get() == item) {
				return i;
			}
		}
		return -1;
	}

	public void clear() {
		items.clear();
	}

	/**
	 * Collected entries still count until they are removed or cleared.
	 */
	public int size() {
		return items.size();
	}

	public T get(int i) {
		return items.get(i).get();
	}
}
