package unnamed;

/**
 * A list of goods with held counts and an on-screen cursor: the hero's inventory, the shop's
 * stock and the lists the menus show.
 */
public final class MapData {
    public ItemEntry[] entries = new ItemEntry[0];
    public int total;
    public int scrollOffset;
    public int pageSize = 3;
    public int selected;

    public final void reset() {
        entries = new ItemEntry[0];
        total = 0;
        scrollOffset = 0;
        selected = 0;
    }

    public final boolean isEmpty() {
        return total == 0;
    }

    public final ItemEntry findItem(int id) {
        for (int i = 0; i < total; i++) {
            if (entries[i].id == id) {
                return entries[i];
            }
        }
        return null;
    }

    // Adds one unit of entry's goods: a held entry counts up, a new one is appended as a copy.
    public final void add(ItemEntry entry) {
        ItemEntry held = findItem(entry.id);
        if (held == null) {
            held = entry.toItem();
            append(held);
        }
        held.count++;
    }

    private void append(ItemEntry entry) {
        ItemEntry[] grown = new ItemEntry[total + 1];
        System.arraycopy(entries, 0, grown, 0, total);
        grown[total] = entry;
        entries = grown;
        total++;
    }

    // At most 99 of one goods are held: false, adding nothing, when that many are.
    public final boolean addItem(int goodsId) {
        ItemEntry held = findItem(goodsId);
        if (held != null && held.count >= 99) {
            return false;
        }
        add(new ItemEntry(goodsId));
        return true;
    }

    // Removes one unit; an entry whose count reaches 0 leaves the list.
    public final boolean removeItem(ItemEntry entry) {
        if (entry == null) {
            return false;
        }
        for (int i = 0; i < total; i++) {
            if (entries[i].id == entry.id) {
                if (--entries[i].count <= 0) {
                    ItemEntry[] shrunk = new ItemEntry[total - 1];
                    System.arraycopy(entries, 0, shrunk, 0, i);
                    System.arraycopy(entries, i + 1, shrunk, i, total - 1 - i);
                    entries = shrunk;
                    total--;
                    if (selected >= total && selected > 0) {
                        selected = total - 1;
                    }
                    if (scrollOffset > selected) {
                        scrollOffset = selected;
                    }
                }
                return true;
            }
        }
        return false;
    }

    // The held entries whose category is one of categories, sharing their counts.
    public final MapData filter(int[] categories) {
        MapData list = new MapData();
        for (int i = 0; i < total; i++) {
            for (int j = 0; j < categories.length; j++) {
                if (entries[i].category == categories[j]) {
                    list.append(entries[i]);
                    break;
                }
            }
        }
        return list;
    }

    public final void setRange(int start, int pageSize, int rowHeight) {
        this.scrollOffset = start;
        this.pageSize = pageSize;
    }

    public final ItemEntry selectedItem() {
        return entries[selected];
    }

    // Up/2 and down/8 move the cursor, keeping it inside the visible page; true when it moved.
    public final boolean navigate() {
        if (Game.isKeyPressed(260) && selected > 0) {
            selected--;
        } else if (Game.isKeyPressed(2056) && selected < total - 1) {
            selected++;
        } else {
            return false;
        }
        if (selected < scrollOffset) {
            scrollOffset = selected;
        } else if (selected >= scrollOffset + pageSize) {
            scrollOffset = selected - pageSize + 1;
        }
        return true;
    }
}
