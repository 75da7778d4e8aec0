/*
 * Maps int keys to int values in two parallel arrays kept sorted by key in their first size slots.
 * put finds the key by binary search, overwrites the value when it exists, and otherwise shifts
 * the tail right by one and inserts. Callers then read entries by index through getIndex, getKey
 * and getValue. When full, growStep doubles before being added, so capacity goes 10, 14, 22, 38.
 */
package alvodor;

import java.io.Serializable;

public class IntMap implements Serializable {
	private int[] keys = null;
	private int[] values = null;
	private int capacity = 10;
	private int size;
	private int growStep;

	/**
	 * Searches array[startIndex..endIndex], both ends inclusive, with midpoint (start+end)>>1, and
	 * returns the key's index or -(insertion point) - 1. Example: with keys 10, 20, 30, key 25
	 * stops at index 2 where 30 > 25 and gives -3 (insert at 2), and key 35 stops at 2 with 30 <
	 * 35 and gives -4 (insert at 3).
	 */
	public static int recursiveBinarySearch(int[] array, int startIndex,
			int endIndex, int searchKey) {
		int index;
		while (true) {
			index = startIndex + endIndex >> 1;
			if ((array[index] > searchKey) && (startIndex <= index - 1)) {
				endIndex = index - 1;
			}

			else {
				if ((array[index] >= searchKey) || (index + 1 > endIndex)) {
					break;
				}
				startIndex = index + 1;
			}
		}

		if (array[index] == searchKey) {
			return index;
		}

		return array[index] > searchKey ? -index - 1 : -index - 2;
	}

	IntMap() {
		this(10);
	}

	private IntMap(int initialCapacity) {
		this.keys = new int[this.capacity];
		this.values = new int[this.capacity];
		this.size = 0;
		this.growStep = 2;
	}

	final void insertKey(int key) {
		if (this.size == this.capacity) {
			this.growStep <<= 1;
			this.capacity += this.growStep;

			int[] newKeys = new int[this.capacity];
			System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
			this.keys = newKeys;
		}

		int index = getIndex(key);
		if (index < 0) {
			index = -index - 1;

			if (this.size > 0) {
				System.arraycopy(this.keys, index, this.keys, index + 1,
						this.size - index);
			}
			this.size += 1;
		}

		this.keys[index] = key;
	}

	final void put(int key, int value) {
		if (this.size == this.capacity) {
			this.growStep <<= 1;
			this.capacity += this.growStep;

			int[] newKeys = new int[this.capacity];
			int[] newValues = new int[this.capacity];

			System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
			System.arraycopy(this.values, 0, newValues, 0, this.values.length);

			this.keys = newKeys;
			this.values = newValues;
		}

		int index = getIndex(key);
		if (index < 0) {
			index = -index - 1;

			if (this.size > 0) {
				System.arraycopy(this.keys, index, this.keys, index + 1,
						this.size - index);
				System.arraycopy(this.values, index, this.values, index + 1,
						this.size - index);
			}
			this.size += 1;
		}

		this.keys[index] = key;
		this.values[index] = value;
	}

	final int size() {
		return this.size;
	}

	/**
	 * Returns -1 for an empty map, which decodes to insertion point 0.
	 */
	int getIndex(int key) {
		if (this.size == 0) {
			return -1;
		}
		return recursiveBinarySearch(this.keys, 0, this.size - 1, key);
	}

	int getKey(int index) {
		return this.keys[index];
	}

	int getValue(int index) {
		return this.values[index];
	}
}
