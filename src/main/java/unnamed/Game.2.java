package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for the in-game HUD, the revive and save prompts, and the troop menu with its tabs. All
 * layout assumes a 176x208 screen. hitRate is used throughout as the index of the current
 * troop-menu tab.
 */
public final class Game extends Canvas implements Runnable {
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font largeFont = Font.getFont(0, 1, 16);
	public static Font textFont;
	public static final int screenWidth;
	public static final int lineHeight;
	public Main gameMain;
	public boolean started;
	public boolean dialogOpen2;
	public boolean threadRunning;
	public boolean paused;
	public boolean redrawNeeded;
	public static int listCapacity;
	public static int maxLevel;
	public EquipStats[] slots = new EquipStats[3];
	public static int playerIndex;
	public static int cursorX2;
	public static int actionIndex2;
	public static int[] expTable;
	public static int gold;
	public static int reserve;
	public static int counter;
	public static boolean loadingDone;
	public static boolean dialogOpen;
	public static int cameraX;
	public static int cameraY;
	public static int cursorX;
	public static int cursorY;
	public static Actor currentItem;
	public static Actor linkTo;
	public static boolean confirmed;
	public static int hpBarColor;
	public static int mpBarColor;
	public static int blinkFrame;
	public static String[] menuItems;
	public int menuCursor;
	/**
	 * This reads the static menuItems when an instance is built, so menuItems must be assigned
	 * before construction or this throws NullPointerException.
	 */
	public int menuCount = menuItems.length;
	public boolean menuShown;
	public static int cellSize;
	public static int cellRows;
	public static int cellCols;
	public static boolean hidden;
	public static boolean fighting;
	public static boolean reviveConfirm;
	public static boolean saveDialogShown;
	public static int offsetX;
	public static int offsetY;
	public static int hitRate;
	public static boolean troopMenuOpen;
	public static String[] tabNames;
	public static int lastTab;
	public static boolean nextPressed;
	public static boolean prevPressed;
	public Actor[] heroes = new Actor[3];
	public int heroCursor = 0;
	public int animFrame2;
	public int selectedSlot;
	public int subCursor;
	public int cursorCount = 3;
	public int cursorRow2;
	public int itemIndex;
	public int itemCursor;
	public static int confirmBoxWidth;
	public static int confirmBoxHeight;
	public static int confirmBoxX;
	public static int confirmBoxY;
	public int listPageSize = 3;
	public int soldierScroll;
	public int cursorItem;
	public Player currentRecord;
	public static String[] statLabels;
	public static String[] statHints;
	public static int barX;
	public static int barY;
	public static int statRowHeight;
	public static int statCount;
	public static int tickCount;
	public static int goodsIndex;
	public static boolean isLoadingGame;
	public static int soundState;
	public static final int saveBoxHeight;
	public static final int saveBoxTop;
	public static final int saveTextY;
	public static String itemDescription;
	public static ItemBag heroPack;
	public static ItemBag itemBag;
	public static Player[] actors;
	public static Player[] allies;
	public static byte activeStatus;
	public static boolean inEvent;
	public static int currentSoundId;
	public static int currentSoundLoops;

	private void drawHud(Graphics graphics) {
        graphics.drawImage(getImage(24), 10, 5, 20);
        graphics.drawImage(getImage(50), 112, 10, 20);
        drawDigits(graphics, getImage(51), gold + "", 129, 15, 8, 0);
        Player leader = getActor(17);
        // the bar blinks while HP is low and no potion is left
        if (heroPack.itemAt(0) != null || !(leader.hp <= leader.maxHp / 2)) {
            hpBarColor = 0xFF0000;
        } else {
            // This gives a six-tick cycle: ticks 3 to 5 of each cycle show red and ticks 0 to 2
            // show the dark colour, so the bar blinks three on, three off.
            hpBarColor = tickCount % 6 > 2 && tickCount % 6 < 6 ? 0xFF0000 : 0x4F2130;
        }
        drawBox(graphics, 14, 9, 85, 5, 0, 0);
        // The clip width is the full bar minus the missing share, multiplied before dividing to
        // keep integer precision. For example, maxHp 200 and hp 50 give 85 - 85*150/200 = 85 - 63
        // = 22 px.
        graphics.setClip(14, 9, 85 - 85 * ((leader == null ? 1 : leader.maxHp) - (leader == null ? 0 : leader.hp))
                / (leader == null ? 1 : leader.maxHp), 5);
        drawBox(graphics, 14, 9, 85, 5, hpBarColor, hpBarColor);
        // Restore the full-screen clip so nothing drawn afterwards is cut to the bar.
        graphics.setClip(0, 0, 176, 208);
        if (heroPack.itemAt(1) != null || !(leader.mp <= leader.maxMp / 2)) {
            mpBarColor = 0x9DFF;
        } else {
            mpBarColor = tickCount % 6 > 2 && tickCount % 6 < 6 ? 0x9DFF : 0x4F2130;
        }
        drawBox(graphics, 14, 16, 85, 5, 0, 0);
        graphics.setClip(14, 16, 85 - 85 * ((leader == null ? 1 : leader.maxMp) - (leader == null ? 0 : leader.mp))
                / (leader == null ? 1 : leader.maxMp), 5);
        drawBox(graphics, 14, 16, 85, 5, mpBarColor, mpBarColor);
        graphics.setClip(0, 0, 176, 208);
        drawBox(graphics, 14, 25, 84, 2, 0, 0);
        // For example, expToNext 100 and exp 40 give 84 - 85*60/100 = 84 - 51 = 33 px of filled
        // bar.
        graphics.setClip(14, 25, 84 - 85 * ((leader == null ? 1 : leader.expToNext) - (leader == null ? 0 : leader.exp))
                / (leader == null ? 1 : leader.expToNext), 3);
        drawBox(graphics, 14, 25, 84, 2, 0xFFFFFF, 0xFFFFFF);
        graphics.setClip(0, 0, 176, 208);
        drawOutlinedString(graphics, "等级", 14, 37, 0, 0xFFFFFF);
        // The level is padded to two digits and placed just right of the width of the label plus a
        // space.
        drawDigits(graphics, getImage(51), padNumber(leader.level, 2) + "", 16 + textFont.stringWidth("等级 "),
                41, 8, 0);
        graphics.drawImage(getImage(20), 0, 191, 20);
        drawFrame(graphics, 0, getImage(20), 150, 191, 2, 20, 26, 17);
        drawFrame(graphics, 2, getImage(21), 0, 197, 0, 20, 23, 11);
        drawFrame(graphics, 3, getImage(21), 153, 197, 0, 20, 23, 11);
    }

    /**
     * Input is ignored during events and while loading. Key 64 returns early so the same tick
     * cannot also open the troop menu.
     */
    private void handleMainInput() {
        if (!inEvent && !isLoadingGame) {
            if (isKeyPressed(64)) {
                openGameMenu();
                resetFlags();
                return;
            }
            if (!isLoadingGame && isKeyPressed(32)) {
                enterTroopMenu();
                resetFlags();
            }
        }
    }

    private void openRevivePrompt() {
        reviveConfirm = true;
        setMode((byte) 41, 4, null);
    }

    /**
     * The prompt is drawn only while the player has no HP left. Its wording depends on whether
     * slot 2 of itemBag holds an item: if so it offers to use one, otherwise to buy one.
     */
    private void drawRevivePrompt(Graphics graphics, Player player) {
        drawGameScreen(graphics);
        if (player.hp <= 0) {
            int dialogHeight = textFont.getHeight() * 2;
            int dialogTop = (208 - dialogHeight) / 2;
            drawNineSlice(graphics, getImage(5), 0, dialogTop, 176, dialogHeight, 0);
            if (itemBag.itemAt(2) == null) {
                drawOutlinedString(graphics, "是否购买道具复活？", (176 - textFont.stringWidth("是否购买道具复活？"))
                        / 2, dialogTop + textFont.getHeight() / 2, 0x98753D, 0xFFFFFF);
            } else {
                drawOutlinedString(graphics, "是否使用道具复活？", (176 - textFont.stringWidth("是否使用道具复活？"))
                        / 2, dialogTop + textFont.getHeight() / 2, 0x98753D, 0xFFFFFF);
            }
            graphics.drawImage(getImage(20), 0, 191, 20);
            drawFrame(graphics, 0, getImage(20), 150, 191, 2, 20, 26, 17);
            drawFrame(graphics, 0, getImage(21), 0, 197, 0, 20, 23, 11);
            drawFrame(graphics, 1, getImage(21), 153, 197, 0, 20, 23, 11);
        }
    }

    /**
     * Both keys clear reviveConfirm before leaving. Key 64 goes back to mode 13 without reviving.
     */
    private void handleReviveInput() {
        if (isKeyPressed(64)) {
            reviveConfirm = false;
            setMode((byte) 13, 4, null);
            return;
        }
        if (isKeyPressed(32)) {
            reviveConfirm = false;
            // When slot 2 is empty a purchase starts. Otherwise the troop menu is entered first,
            // which loads its images, stops the sound and opens tab 0. It is then switched to the
            // item tab so the player can pick the item.
            if (itemBag.itemAt(2) == null) {
                startPurchase(0, 0);
            } else {
                enterTroopMenu();
                switchState(1);
            }
        }
    }

    /**
     * These getImage calls preload the dialog images. releaseDialogImages frees the same three and
     * clears the flag.
     */
    private static void loadDialogImages() {
        getImage(5);
        getImage(20);
        getImage(21);
        saveDialogShown = true;
    }

    private static void releaseDialogImages() {
        releaseImage(5);
        releaseImage(20);
        releaseImage(21);
        saveDialogShown = false;
    }

    private static void drawSaveDialog(Graphics graphics) {
        drawNineSlice(graphics, getImage(5), 0, saveBoxTop, 176, saveBoxHeight, 0);
        drawOutlinedString(graphics, "是否保存?", 176 - textFont.stringWidth("是否保存?") >> 1, saveTextY,
                0x98753D, 0xFFFFFF);
        graphics.drawImage(getImage(20), 0, 191, 20);
        drawFrame(graphics, 0, getImage(20), 150, 191, 2, 20, 26, 17);
        drawFrame(graphics, 0, getImage(21), 0, 197, 0, 20, 23, 11);
        drawFrame(graphics, 1, getImage(21), 153, 197, 0, 20, 23, 11);
    }

    private void handleSaveInput() {
        // The game is saved before the images are released and the message is shown. Key 64 closes
        // the dialog without saving.
        if (isKeyPressed(176)) {
            saveGame();
            releaseDialogImages();
            showMessage("保存成功");
            return;
        }
        if (isKeyPressed(64)) {
            releaseDialogImages();
        }
    }

    /**
     * Maps a tab index to its screen: 0 hero list, 1 items, 2 stats, 3 menu. Any other value does
     * nothing.
     */
    private void switchState(int state) {
        switch (state) {
            case 0:
                openHeroList();
                return;
            case 1:
                openItemTab();
                return;
            case 2:
                openStatsView();
                return;
            case 3:
                openMenu();
                break;
            default:
                break;
        }
    }

    /**
     * The images loaded here are exactly the ones exitTroopMenu releases, so the two sets must
     * stay in step. The current sound is stopped here and resumed on exit with currentSoundId and
     * currentSoundLoops.
     */
    private void enterTroopMenu() {
        troopMenuOpen = true;
        getImage(20);
        getImage(52);
        getImage(21);
        getImage(6);
        getImage(57);
        stopCurrentSound();
        // The troop menu always opens on the first tab.
        hitRate = 0;
        switchState(hitRate);
    }

    private void exitTroopMenu() {
        troopMenuOpen = false;
        releaseImage(20);
        releaseImage(21);
        releaseImage(52);
        releaseImage(6);
        releaseImage(57);
        playSound(currentSoundId, currentSoundLoops);
        setMode((byte) 10, 2, null);
    }

    private void drawMenuFrame(Graphics graphics) {
        graphics.drawImage(getImage(20), 0, 191, 20);
        drawFrame(graphics, 0, getImage(20), 150, 191, 2, 20, 26, 17);
        drawFrame(graphics, 0, getImage(21), 0, 197, 0, 20, 23, 11);
        drawFrame(graphics, 1, getImage(21), 153, 197, 0, 20, 23, 11);
        // The footer is drawn before this translate so it stays fixed on screen. Everything after
        // it is offset by offsetX and offsetY, and callers undo the translate themselves.
        graphics.translate(offsetX, offsetY);
        drawBox(graphics, 3, 4, 170, 200, 0x45384F, 0x907573);
        drawBox(graphics, 12, 12, 152, 184, 0x907573, 0x45384F);
        // The sheet height is split evenly per tab, for example 52/4 = 13 px per frame with four
        // tabs. tabNames must not be empty, or this divides by zero.
        drawFrame(graphics, hitRate, getImage(56), 73, 42, 0, 20, 31, 52 / tabNames.length);
        drawDigits(graphics, getImage(52), gold + "", 105, 15, 5, 0);
        int previousOffset = 0;
        int nextOffset = 0;
        // The press flags are one-shot. The arrow is pushed 5 px outward for a single frame (left
        // to 35, right to 124) and the flag is cleared.
        if (nextPressed) {
            nextOffset = 5;
            nextPressed = false;
        }
        if (prevPressed) {
            previousOffset = 5;
            prevPressed = false;
        }
        int leftArrowX = 40 - previousOffset;
        int rightArrowX = 119 + nextOffset;
        drawFrame(graphics, 0, getImage(6), leftArrowX, 38, 0, 20, 18, 20);
        drawFrame(graphics, 0, getImage(6), rightArrowX, 38, 2, 20, 18, 20);
    }

    private void cancelTroopMenu() {
        exitTroopMenu();
    }

    private void animateScreen(Graphics graphics) {
        drawGameScreen(graphics);
        drawMenuFrame(graphics);
        // The post-increment test lets the counter reach 100 before it resets to 0.
        if (animFrame2++ > 99) {
            animFrame2 = 0;
        }
    }

    private void handleListNavigation() {
        // Tabs wrap between 0 and lastTab. Each branch returns after switching so a cursor key is
        // not also handled in the same tick.
        if (isKeyPressed(513)) {
            hitRate--;
            if (hitRate < 0) {
                hitRate = lastTab;
            }
            prevPressed = true;
            switchState(hitRate);
            return;
        }
        if (isKeyPressed(1026)) {
            hitRate++;
            if (hitRate > lastTab) {
                hitRate = 0;
            }
            nextPressed = true;
            switchState(hitRate);
            return;
        }
        // The cursor wraps over the three slots.
        if (isKeyPressed(260)) {
            heroCursor--;
            if (heroCursor < 0) {
                heroCursor = slots.length - 1;
            }
        } else if (isKeyPressed(2056)) {
            heroCursor++;
            if (heroCursor > slots.length - 1) {
                heroCursor = 0;
            }
        } else if (isKeyPressed(64)) {
            cancelTroopMenu();
        } else if (isKeyPressed(176)) {
            openHeroDetail(heroCursor);
        }
    }

    private void openHeroDetail(int slot) {
        this.selectedSlot = slot;
        subCursor = 0;
        setMode((byte) 16, 4, null);
    }

    private void openConfirmAction() {
        setMode((byte) 15, 4, null);
    }

    private void drawDetailScreen(Graphics graphics) {
        drawGameScreen(graphics);
        drawMenuFrame(graphics);
        graphics.setColor(0x11B1E6);
    }

    private void handleTroopSelect() {
        if (isKeyPressed(176)) {
            if (subCursor < 3) {
                // subCursor 0 to 2 pick a general position and 3 opens the formation. The first
                // position of the first team cannot be changed.
                if (subCursor == 0 && heroCursor == 0) {
                    showMessage("本队主将无法变更");
                    return;
                } else {
                    openTroopList();
                    return;
                }
            } else {
                openFormation();
                return;
            }
        }
        if (isKeyPressed(513)) {
            hitRate--;
            if (hitRate < 0) {
                hitRate = lastTab;
            }
            prevPressed = true;
            switchState(hitRate);
            return;
        }
        if (isKeyPressed(1026)) {
            hitRate++;
            if (hitRate > lastTab) {
                hitRate = 0;
            }
            nextPressed = true;
            switchState(hitRate);
            return;
        }
        // subCursor wraps within 0 to 3.
        if (isKeyPressed(260)) {
            subCursor--;
            if (subCursor < 0) {
                subCursor = 3;
            }
        } else if (isKeyPressed(2056)) {
            subCursor++;
            if (subCursor > 3) {
                subCursor = 0;
            }
        } else if (isKeyPressed(64)) {
            // Here key 64 opens the confirm screen (mode 15) rather than leaving directly.
            openConfirmAction();
        }
    }

    private void openTroopList() {
        cursorRow2 = 0;
        itemIndex = 0;
        allies = collectFactionGenerals(true);
        setMode((byte) 21, 4, null);
    }

    private void closeGeneralList() {
        allies = null;
        setMode((byte) 16, 4, null);
    }

    private void drawGeneralList(Graphics graphics) {
        drawGameScreen(graphics);
        drawMenuFrame(graphics);
        if (allies != null) {
            // Drawing windows the list with cursorCount, while scrolling in handleGeneralListInput
            // uses listPageSize. Both start at 3.
            for (int i = cursorRow2; i < cursorRow2 + cursorCount && i < allies.length; i++) {
                if (i == itemIndex) {
                    graphics.setColor(0x11B1E6);
                }
            }
        }
    }

    private void handleGeneralListInput() {
        if (isKeyPressed(64)) {
            closeGeneralList();
        } else if (allies != null) {
            if (isKeyPressed(260)) {
                // Moving above the window scrolls it by one row. Wrapping from the top jumps to
                // the last item and shows the last page, clamped to 0 when the list is shorter
                // than a page. For example, 5 allies with a page of 3 give itemIndex 4 and
                // cursorRow2 2.
                if (itemIndex > 0) {
                    itemIndex--;
                    if (itemIndex < cursorRow2) {
                        cursorRow2--;
                    }
                } else {
                    itemIndex = allies.length - 1;
                    cursorRow2 = allies.length - listPageSize;
                    if (cursorRow2 < 0) {
                        cursorRow2 = 0;
                    }
                }
            } else if (isKeyPressed(2056)) {
                // Moving past the last item wraps to the top and resets the window.
                if (itemIndex < allies.length - 1) {
                    itemIndex++;
                    if (itemIndex > cursorRow2 + listPageSize - 1) {
                        cursorRow2++;
                    }
                } else {
                    itemIndex = 0;
                    cursorRow2 = 0;
                }
            } else if (isKeyPressed(176)) {
                openGeneralConfirm();
            }
        }
    }

    private void openGeneralConfirm() {
        setMode((byte) 24, 4, null);
	}

	private void returnToGeneralList() {
        setMode((byte) 21, 4, null);
    }

    private void drawGeneralConfirm(Graphics graphics) {
        drawGameScreen(graphics);
        drawMenuFrame(graphics);
    }

    private void handleGeneralConfirmInput() {
        if (isKeyPressed(64)) {
            returnToGeneralList();
        } else if (isKeyPressed(176)) {
            // After the assignment every slot's sprite is rebuilt from its first equip id, and -1
            // marks an empty slot. This requires every entry of slots to be non-null.
            assignGeneral((byte) allies[itemIndex].id, new int[]{heroCursor, subCursor});
            for (int i = 0; i < slots.length; i++) {
                if (slots[i].equipIds[0] != -1) {
                    heroes[i] = spawnSprite(getGeneral(slots[i].equipIds[0]).weight, 0, false);
                } else {
                    heroes[i] = null;
                }
            }
            closeGeneralList();
        }
    }

    private void openFormation() {
        setMode((byte) 12, 4, null);
    }

    private void closeSubMenu() {
        setMode((byte) 16, 4, null);
    }

    private void drawHeroInfo(Graphics graphics) {
        drawGameScreen(graphics);
        drawMenuFrame(graphics);
    }

    private void assignArmy() {
        if (isKeyPressed(64)) {
            closeSubMenu();
        } else if (isKeyPressed(176)) {
            closeSubMenu();
            // The screen returns to the hero detail first, then the reserve troops are added.
            addReserveTroops(slots[selectedSlot]);
        }
    }

    /**
     * Fills a slot's deficit from the shared reserve. If the reserve is short, all of it is given
     * and it drops to 0. For example, deficit 30 with reserve 20 adds 20 and leaves 0. Deficit 10
     * with reserve 50 leaves 40.
     */
    private static void addReserveTroops(EquipStats slot) {
        int k = slot.getDeficit();
        if (reserve >= k) {
            slot.addEnergy(k);
            reserve -= k;
            showMessage("队伍兵力已加满");
        } else {
            slot.addEnergy(reserve);
            reserve = 0;
            showMessage("后备兵数量不足");
        }
    }

    private void openItemTab() {
        ItemBag bag = heroPack;
        // The type list passed to build is {0, 1}.
        int[] types = new int[2];
        types[1] = 1;
        buildItemList(bag.build(types), 3, 25);
        setMode((byte) 17, 4, null);
    }

    private void backToTroopMenu() {
        exitTroopMenu();
    }

    private void drawItemList(Graphics graphics) {
        drawGameScreen(graphics);
        drawMenuFrame(graphics);
        Item[] menu = itemBag.items;
        int itemScroll = itemBag.scroll;
        int itemCount = itemBag.count;
        int pageSize = itemBag.pageSize;
        int cursorIndex = itemBag.cursor;
        if (itemCount > 0) {
            drawBox(graphics, 22, 71 + cursorIndex * 25, 118, graphics.getFont().getHeight(), 0x45384F, 0x907573);
            for (int i = 0; i < pageSize; i++) {
                int j = itemScroll + i;
                if (j >= itemCount) {
                    break;
                }
                if (cursorIndex == j) {
                    // scroll the description of the selected item from right to left
                    if (barX > 22 - graphics.getFont().stringWidth(itemDescription)) {
                        barX -= 3;
                    } else {
                        barX = 150;
                    }
                    graphics.setClip(22, 156, 130, textFont.getHeight());
                    drawOutlinedString(graphics, itemDescription, barX, barY, 0x45384F, 0xFFFFFF);
                    graphics.setClip(0, 0, 176, 208);
                }
                menu[j].draw(graphics, 33, 71 + i * 25);
                drawOutlinedString(graphics, menu[j].name, 52, 71 + i * 25, 0x907573, 0xFFFFFF);
                drawOutlinedString(graphics, padNumber(menu[j].price, 2), 113, 71 + i * 25, 0x907573, 0xFFFFFF);
            }
            drawScrollBar(graphics, itemCount, cursorIndex);
        } else {
            graphics.translate(-offsetX, -offsetY);
            drawOutlinedString(graphics, "无道具", 176 - textFont.stringWidth("无道具") >> 1, 208 - textFont.getHeight() >> 1,
                    0x907573, 0xFFFFFF);
        }
        // This check runs on every paint. With the leader dead and no item in slot 2, it leaves
        // the item tab for mode 13.
        if (itemBag.itemAt(2) == null && getActor(17).hp <= 0) {
            showMessage("没有可复活药品");
            setMode((byte) 13, 4, null);
        }
        graphics.translate(-offsetX, -offsetY);
    }

    private void handleItemInput() {
        if (isKeyPressed(64)) {
            backToTroopMenu();
        } else if (isKeyPressed(513)) {
            hitRate--;
            if (hitRate < 0) {
                hitRate = lastTab;
            }
            prevPressed = true;
            switchState(hitRate);
        } else if (isKeyPressed(1026)) {
            hitRate++;
            if (hitRate > lastTab) {
                hitRate = 0;
            }
            nextPressed = true;
            switchState(hitRate);
        } else if (!itemBag.isEmpty()) {
            // navigate returns true when it handled a cursor move, and the description is then
            // refreshed. Confirm is checked only when navigate did not act.
            if (itemBag.navigate()) {
                updateSelectedGoods();
            } else if (isKeyPressed(176)) {
                Item selectedItem = itemBag.selected();
                // Only items with useType 0 can be used from this tab.
                if (selectedItem.useType == 0) {
                    openItemUseList();
                } else {
                    showMessage("无法使用此物品");
                }
            }
        }
    }

    private void openItemUseList() {
        itemCursor = 0;
        allies = collectFactionGenerals(false);
        setMode((byte) 39, 4, null);
    }

    private void closeItemUse() {
        allies = null;
        setMode((byte) 17, 4, null);
    }

    private void drawConfirmUse(Graphics graphics) {
        drawItemList(graphics);
        drawNineSlice(graphics, getImage(5), confirmBoxX, confirmBoxY, confirmBoxWidth, confirmBoxHeight, 0);
        drawOutlinedString(graphics, "是否使用？", 176 - textFont.stringWidth("是否使用？") >> 1, confirmBoxY + 10, 0x98753D,
                0xFFFFFF);
    }

    private void confirmItemUse() {
        if (isKeyPressed(64)) {
            closeItemUse();
        } else if (allies != null && isKeyPressed(176)) {
            Item selectedItem = itemBag.selected();
            // Items with targetType 2 apply only when the chosen ally's alive flag is set, and all
            // others only when it is clear. An item with neither healHp nor healMp above 0 does
            // nothing here. The list closes after any confirm.
            if (allies[itemCursor].alive) {
                if (selectedItem.targetType == 2) {
                    applyItemEffect(selectedItem, new Player[] { allies[itemCursor] });
                    showMessage(allies[itemCursor].name + "复活了");
                } else {
                    showMessage("无法使用此物品");
                }
            } else if (selectedItem.targetType == 2) {
                showMessage("无法使用此物品");
            } else {
                if (selectedItem.healHp > 0 && selectedItem.healMp > 0) {
                    applyItemEffect(selectedItem, new Player[] { allies[itemCursor] });
                    showMessage("回复血和魔");
                } else if (selectedItem.healHp > 0) {
                    applyItemEffect(selectedItem, new Player[] { allies[itemCursor] });
                    showMessage("回复生命力 " + selectedItem.healHp);
                } else if (selectedItem.healMp > 0) {
                    applyItemEffect(selectedItem, new Player[] { allies[itemCursor] });
                    showMessage("回复魔力 " + selectedItem.healMp);
                }
            }
            closeItemUse();
        }
    }

    private void exitSoldierList() {
        exitTroopMenu();
    }

    private void drawSoldierList(Graphics graphics) {
        drawGameScreen(graphics);
        drawMenuFrame(graphics);
        for (int i = soldierScroll; i < soldierScroll + listPageSize && i < actors.length; i++) {
            if (i == cursorItem) {
                graphics.setColor(0x11B1E6);
            }
        }
    }

    private void handleSoldierInput() {
        if (isKeyPressed(513)) {
            hitRate--;
            if (hitRate < 0) {
                hitRate = lastTab;
            }
            prevPressed = true;
            switchState(hitRate);
        } else if (isKeyPressed(1026)) {
            hitRate++;
            if (hitRate > lastTab) {
                hitRate = 0;
            }
            nextPressed = true;
            switchState(hitRate);
        } else if (isKeyPressed(260)) {
            if (cursorItem > 0) {
                cursorItem--;
                if (cursorItem < soldierScroll) {
                    soldierScroll--;
                }
            } else {
                // This uses the same wrap and window rules as the general list.
                cursorItem = actors.length - 1;
                soldierScroll = actors.length - listPageSize;
                if (soldierScroll < 0) {
                    soldierScroll = 0;
                }
            }
        } else if (isKeyPressed(2056)) {
            if (cursorItem < actors.length - 1) {
                cursorItem++;
                if (cursorItem > soldierScroll + listPageSize - 1) {
                    soldierScroll++;
                }
            } else {
                cursorItem = 0;
                soldierScroll = 0;
            }
        } else if (isKeyPressed(64)) {
            exitSoldierList();
        } else if (isKeyPressed(176) && actors[cursorItem].status == activeStatus) {
            selectSoldier(actors[cursorItem]);
        }
    }

	private void selectSoldier(Player soldier) {
        this.currentRecord = soldier;
        spawnSprite(this.currentRecord.weight, 0, false);
        setMode((byte) 22, 4, null);
    }

    private void closeSoldierDetail() {
        currentRecord = null;
        setMode((byte) 20, 4, null);
    }

    private void drawSoldierDetail(Graphics graphics) {
        drawGameScreen(graphics);
        drawMenuFrame(graphics);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(0, 0, 176, 208);
    }

    private void handleSoldierDetailInput() {
        if (isKeyPressed(64)) {
            closeSoldierDetail();
        }
    }

    private void openHeroList() {
        heroCursor = 0;
        animFrame2 = 0;
        setMode((byte) 18, 4, null);
    }

    private void exitHeroList() {
        exitTroopMenu();
    }

    private void drawStatsPanel(Graphics graphics) {
        Player leader = getActor(17);
        drawGameScreen(graphics);
        drawMenuFrame(graphics);
        // On this tab heroCursor indexes stat rows 0 to statCount-1, and statHints needs at least
        // statCount entries.
        drawBox(graphics, 22, 61 + heroCursor * statRowHeight, 118, graphics.getFont().getHeight() - 3, 0x45384F, 0x907573);
        drawDigits(graphics, getImage(52), leader.hp + "", 113, 66, 5, 1);
        // Each value is drawn 5 px below its row's top.
        drawDigits(graphics, getImage(52), leader.mp + "", 113, 61 + statRowHeight + 5, 5, 1);
        drawDigits(graphics, getImage(52), leader.luck + "", 113, 61 + 2 * statRowHeight + 5, 5, 1);
        drawDigits(graphics, getImage(52), leader.dodge + "", 113, 61 + 3 * statRowHeight + 5, 5, 1);
        drawDigits(graphics, getImage(52), leader.magic + "", 113, 61 + 4 * statRowHeight + 5, 5, 1);
        for (int i = 0; i < statLabels.length; i++) {
            drawOutlinedString(graphics, statLabels[i], 33, 61 + i * statRowHeight, 0x907573, 0xFFFFFF);
        }
        drawScrollBar(graphics, statCount, heroCursor);
        if (barX > 22 - graphics.getFont().stringWidth(statHints[heroCursor])) {
            barX -= 3;
        } else {
            barX = 150;
        }
        graphics.setClip(22, 156, 130, textFont.getHeight());
        drawOutlinedString(graphics, statHints[heroCursor], barX, barY, 0x45384F, 0xFFFFFF);
        graphics.setClip(0, 0, 176, 208);
        if (animFrame2++ > 99) {
            animFrame2 = 0;
        }
    }

    private void handleStatsInput() {
        if (isKeyPressed(513)) {
            hitRate--;
            if (hitRate < 0) {
                hitRate = lastTab;
            }
            prevPressed = true;
            switchState(hitRate);
        } else if (isKeyPressed(1026)) {
            hitRate++;
            if (hitRate > lastTab) {
                hitRate = 0;
            }
            nextPressed = true;
            switchState(hitRate);
        } else if (isKeyPressed(260)) {
            heroCursor--;
            if (heroCursor < 0) {
                // The cursor wraps over statCount rows, not over slots.
                heroCursor = statCount - 1;
            }
        } else if (isKeyPressed(2056)) {
            heroCursor++;
            if (heroCursor > statCount - 1) {
                heroCursor = 0;
            }
        } else if (isKeyPressed(64)) {
            exitHeroList();
        }
    }

    private void openStatsView() {
        setMode((byte) 44, 4, null);
    }

    private void exitStatsView() {
        exitTroopMenu();
    }
}
