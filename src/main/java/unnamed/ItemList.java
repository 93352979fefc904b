package unnamed;

// Items with their counts, in order; the inventory, the bag, the shop's goods.
public final class ItemList {
	public Item[] items;
	public int count;
	public int top;
	public int columns;
	public int rowHeight;

	public ItemList() {
		this(8);
	}

	public ItemList(int capacity) {
		items = new Item[capacity];
	}

	public ItemList copy() {
		ItemList list = new ItemList(items.length);
		for (int i = 0; i < count; i++) {
			list.set(items[i], i);
		}
		return list;
	}

	// how a menu shows the list: first row, columns, row height
	public void layout(int top, int columns, int rowHeight) {
		this.top = top;
		this.columns = columns;
		this.rowHeight = rowHeight;
	}

	// one fewer of the item; gone from the list at none
	public void remove(Item item) {
		if (--item.count > 0) {
			return;
		}
		int i = indexOf(item.id);
		if (i < 0) {
			return;
		}
		count--;
		System.arraycopy(items, i + 1, items, i, count - i);
		items[count] = null;
	}

	public ItemList filterByType(int type) {
		ItemList list = new ItemList(items.length);
		for (int i = 0; i < count; i++) {
			if (items[i].type == type) {
				list.set(items[i], list.count);
			}
		}
		return list;
	}

	public void clear() {
		for (int i = 0; i < count; i++) {
			items[i] = null;
		}
		count = 0;
	}

	// one more of the item of GameScreen.itemList with that id
	public void addById(int id) {
		Item item = findById(id);
		if (item == null) {
			item = GameScreen.itemList[id].copy();
			set(item, count);
		}
		item.count++;
	}

	public Item findById(int id) {
		int i = indexOf(id);
		return i < 0 ? null : items[i];
	}

	public void set(Item item, int i) {
		if (i >= items.length) {
			Item[] grown = new Item[i * 2 + 1];
			System.arraycopy(items, 0, grown, 0, count);
			items = grown;
		}
		items[i] = item;
		if (i >= count) {
			count = i + 1;
		}
	}

	public int indexOf(int id) {
		for (int i = 0; i < count; i++) {
			if (items[i] != null && items[i].id == id) {
				return i;
			}
		}
		return -1;
	}
}
