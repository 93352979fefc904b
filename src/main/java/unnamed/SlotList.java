/*
 * A growable array where count is one past the highest index ever set, so skipped slots stay null;
 * get past the array's end returns null instead of throwing.
 */
package unnamed;

// Numbered slots of items or skills: the shortcut bars, the skills learnt.
public final class SlotList {
	public int count;
	private Object[] slots;

	public SlotList() {
		this(8);
	}

	public SlotList(int size) {
		slots = new Object[size];
	}

	public Object get(int i) {
		return i < slots.length ? slots[i] : null;
	}

	public void set(Object value, int i) {
		if (i >= slots.length) {
			resize(i + 1);
		}
		slots[i] = value;
		if (i >= count) {
			count = i + 1;
		}
	}

	public void add(Object value) {
		set(value, count);
	}

	public void clear() {
		slots = new Object[slots.length];
		count = 0;
	}

	public void resize(int size) {
		Object[] resized = new Object[size];
		System.arraycopy(slots, 0, resized, 0, Math.min(size, slots.length));
		slots = resized;
		// A size below count cuts count, dropping the slots beyond the new size.
		count = Math.min(count, size);
	}
}
