/**
 * Growable Object array: add doubles the capacity from 8 when full, get, intAt and stringAt read
 * items directly by index, and toArray copies the first size items.
 */
public class SpriteList {

	public Object[] items = new Object[8];

	public int size;

	public void add(Object o) {
		if (size == items.length) {
			Object[] grown = new Object[size * 2];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = o;
	}

	public Object get(int i) {
		return items[i];
	}

	public int intAt(int i) {
		return ((Integer) items[i]).intValue();
	}

	public String stringAt(int i) {
		return (String) items[i];
	}

	public void toArray(Object[] array) {
		System.arraycopy(items, 0, array, 0, size);
	}
}
