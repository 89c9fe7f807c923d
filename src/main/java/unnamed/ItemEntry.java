package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One goods record of /goods.bin, and an entry of a MapData list with the count held.
 */
public final class ItemEntry {
    public short id;
    public String name;
    public String description;
    public short price;
    public byte category;
    public byte subCategory;
    public byte effectType;
    public byte level;
    public short hpGain;
    public short mpGain;
    public byte reserveDelta;
    public short count;

    public ItemEntry() {
    }

    /**
     * A copy of goods record goodsId, holding none.
     */
    public ItemEntry(int goodsId) {
        copyFrom(Game.goodsList[goodsId]);
    }

    public final ItemEntry toItem() {
        ItemEntry copy = new ItemEntry();
        copy.copyFrom(this);
        return copy;
    }

    private void copyFrom(ItemEntry src) {
        id = src.id;
        name = src.name;
        description = src.description;
        price = src.price;
        category = src.category;
        subCategory = src.subCategory;
        effectType = src.effectType;
        level = src.level;
        hpGain = src.hpGain;
        mpGain = src.mpGain;
        reserveDelta = src.reserveDelta;
    }

    // The icon is frame id of the 16x16 goods strip, image 19.
    public final void draw(Graphics graphics, int x, int y) {
        Game.drawFrame(graphics, id, Game.getImage(19), x, y, 0, Graphics.TOP | Graphics.LEFT, 16, 16);
    }
}
