/*
 * Elements occupy items[0..count), and slots past count are always null.
 */
package unnamed;

/**
 * Growable list in insertion order, over an Object array.
 */
public class ObjectList {
	private Object[] items;
	private int count;

	public ObjectList(int capacity) {
		// There is at least one slot, so doubling never stays at zero: capacity 0 grows 1, 2, 4.
		items = new Object[capacity > 0 ? capacity : 1];
	}

	public void add(Object o) {
		if (count == items.length) {
			Object[] grown = new Object[count * 2];
			System.arraycopy(items, 0, grown, 0, count);
			items = grown;
		}
		items[count++] = o;
	}

	public Object get(int i) {
		if (i >= count)
			throw new ArrayIndexOutOfBoundsException(i);
		return items[i];
	}

	public int size() {
		return count;
	}

	public void clear() {
		for (int i = 0; i < count; i++)
			items[i] = null;
		count = 0;
	}

	// removes element i; the later ones move down one place
	public void remove(int i) {
		if (i >= count)
			throw new ArrayIndexOutOfBoundsException(i);
		System.arraycopy(items, i + 1, items, i, count - i - 1);
		// The freed last slot is nulled so the list holds no stale reference.
		items[--count] = null;
	}
}
