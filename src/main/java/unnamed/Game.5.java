package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font largeFont = Font.getFont(0, 1, 16);
    public static Font textFont;
    public static final int screenWidth;
    public static final int lineHeight;
    // 游戏对象
    public Main gameMain;
    public boolean paused;
    public boolean dialogOpen2;
    public boolean active;
    public boolean dirty2;
    public static int listCapacity;
    public EquipStats[] slots = new EquipStats[3];
    public static int cursorX2;
    public static int actionIndex2;
    public static int[] expTable;
    public int animFrame4;
    public static int gold;
    public static int experience;
    public static int reserve;
    public static boolean loadingDone;
    public static Actor currentItem;
    public static Actor linkTo;
    public static boolean confirmed;
    public static int frameCount;
    public static int animFrame;
    public static int blinkFrame;
    public static String[] menuItems;
    public int menuCursor;
    /**
     * This instance initializer reads the static menuItems, so menuItems must be assigned before
     * any Game is constructed. The same holds for menuItems2 below.
     */
    public int menuCount = menuItems.length;
    public boolean pendingRedraw;
    public static int dialogX;
    public static int dialogY;
    public static boolean fighting;
    public static int offsetX;
    public static int offsetY;
    public static int barX;
    public static int barWidth;
    public int cursorCol;
    public int cursorRow;
    public static String[] menuItems2;
    public int rowHeight = 20;
    public static int lastKey;
    public int menuCount2 = menuItems2.length;
    public int[][] hitBoxes = new int[100][2];
    public static int hotspotIndex;
    public static int hotspotX;
    public static int hotspotY;
    public int canvasWidth = 176;
    public int canvasHeight = 208;
    /**
     * Subtraction binds tighter than the shift, so this is (176 - canvasWidth) / 2. With the
     * default 176 it is 0, which makes centerX 88 and centerY 63.
     */
    public int offsetX2 = 176 - canvasWidth >> 1;
    public int offsetY2 = 208 - canvasHeight >> 1;
    public int halfWidth = canvasWidth / 2;
    public int headerY = 63;
    public int centerX = halfWidth + offsetX2;
    public int centerY = headerY + offsetY2;
    public static boolean placing;
    public static int[] effectBuffer;
    public static int buffTimer;
    public static int effectIndex;
    public static boolean inBattle;
    public static boolean autoPlay;
    public static long lastFrameTime;
    public static int frameIndex;
    public static final short[] flags;
    public static int battleState;
    public static int mapId;
    public static int mapPrev;
    public static final int creditsBottom;
    public static boolean fadeActive;
    public static boolean fadeDone;
    public static int fadeLevel;
    public static int fadeMode;
    public static boolean mpBarShown;
    public static boolean apBarShown;
    public static int shakeStep;
    public static int shakeEnd;
    public static final int[] dirDx;
    public static final int[] dirDy;
    public static int cameraX2;
    public static int cameraY2;
    public static boolean cameraMoving;
    public static boolean cameraLocked;
    public static int currentLevel;
    public static boolean battleFlag;
    public MapData inventoryList2;
    public static byte difficulty;
    public static boolean blockedA;
    public String[] buyMenuItems;
    public int menuRowHeight;
    public static boolean buyMode;
    public ItemEntry lastBattleResult;
    public static int buyQuantity;
    public static int loadSlot;
    public static boolean autoSave;
    public int actionCount;
    public int actionIndex;
    public int actionMax;
    public static boolean actionDone;
    public String[] recruitMenu;
    public int[] recruitCosts;
    public int recruitCount;
    public String[] confirmMsgLines;
    public String[] searchResultLines;
    public boolean searchFound;
    public Player activeEnemy;
    public String[] enemyNames;
    public int enemyCount;
    public int enemyIndex;
    public static String enemyTitle;
    public static int enemyHp;
    public static int currentIndex;
    public static MapData heroPack;
    public static MapData itemBag;
    public static ItemEntry[] goodsList;
    public static Dialog[] dialogs;
    public static Player[] actors;
    public static byte recruitTypeBase;
    public static byte armorTier;

    private static void resetFlash2() {
        fadeActive = false;
        fadeDone = true;
        fadeLevel = -1;
        fadeMode = -1;
    }

    private static void drawFlash(Graphics graphics) {
        if (fadeLevel % 2 == 0) {
            graphics.setColor(0);
        } else {
            graphics.setColor(16777215);
        }
        graphics.fillRect(0, 0, 176, 208);
        // As with the shake, the level is tested before it is incremented, so the flash lasts
        // until fadeLevel has passed fadeMode. Even levels paint black and odd levels paint white,
        // so the screen alternates every frame.
        if (fadeLevel++ > fadeMode) {
            fadeDone = true;
            resetFlash2();
        }
    }

    public static void startShake(int steps) {
        mpBarShown = true;
        // mpBarShown and apBarShown are always set as opposites by this shake pair.
        apBarShown = false;
        shakeStep = 0;
        shakeEnd = steps;
    }

    private static void stopShake() {
        mpBarShown = false;
        apBarShown = true;
        shakeStep = -1;
        shakeEnd = -1;
    }

    private static void drawShake(Graphics graphics) {
        // Call this only after startShake. stopShake leaves shakeStep at -1, and -1 % 4 is -1 in
        // Java, which is not a valid index into dirDx or dirDy.
        graphics.translate(dirDx[shakeStep % 4], dirDy[shakeStep % 4]);
        // The step is tested before it is incremented, so the shake runs for steps 0 through
        // shakeEnd + 1. For example, startShake(3) shakes for five frames.
        if (shakeStep++ > shakeEnd) {
            apBarShown = true;
            stopShake();
            graphics.translate(0, 0);
        }
    }

    private static void startPulse(int duration) {
        cameraLocked = false;
        cameraMoving = true;
        cameraX2 = 0;
        cameraY2 = duration;
    }

    private static void stopPulse() {
        cameraLocked = true;
        cameraMoving = false;
        cameraX2 = -1;
        cameraY2 = -1;
    }

    private static void updatePulse() {
        // cameraX2 counts up from 0, and the pulse stops on the call where it exceeds cameraY2. So
        // startPulse(5) ends on the seventh update.
        if (cameraX2++ > cameraY2) {
            stopPulse();
            cameraLocked = true;
        }
    }

    private static boolean addEvent(int slot, int type, int arg) {
        // A slot opens only once. After removeEvent has closed it, this call leaves it alone, yet
        // still returns true.
        if (!dialogs[slot].shown && !dialogs[slot].closed) {
            dialogs[slot].shown = true;
            dialogs[slot].dialogType = (byte) type;
            dialogs[slot].dialogArg = (short) arg;
            currentLevel = slot;
            inBattle = true;
        }
        return true;
    }

    private static boolean removeEvent(int slot) {
        // Only a shown, still-open slot is closed, and closing is never undone here. The method
        // always returns true.
        if (dialogs[slot].shown && !dialogs[slot].closed) {
            inBattle = false;
            currentLevel = -1;
            dialogs[slot].closed = true;
        }
        return true;
    }

    private static void enterScene(int sceneId, int posX, int posY) {
        fighting = false;
        // The scene id and position are stored before the mode switch.
        listCapacity = sceneId;
        cursorX2 = posX;
        actionIndex2 = posY;
        Main.canvas.setMode((byte) 10, 7, null);
    }

    private static boolean applyItemEffect(ItemEntry entry, Player[] targets) {
        // Kind 2 touches only targets[0], so a non-null array must then hold at least one element.
        // alive is cleared before hp and mp change.
        if (entry.kind == 2) {
            if (targets != null) {
                targets[0].alive = false;
                targets[0].changeHp(entry.hpDelta);
                targets[0].changeMp(entry.mpDelta);
            }
        } else {
            if (targets != null) {
                if (entry.hpDelta > 0) {
                    // A single target gains hp only while alive is false. With several targets,
                    // only the first one gains hp.
                    if (targets.length <= 1) {
                        for (int i = 0; i < targets.length; i++) {
                            if (!targets[i].alive) {
                                targets[i].changeHp(entry.hpDelta);
                            }
                        }
                    } else {
                        targets[0].changeHp(entry.hpDelta);
                    }
                }
                // mp follows the same rule as hp above. Negative or zero deltas are ignored on
                // both.
                if (entry.mpDelta > 0) {
                    if (targets.length <= 1) {
                        for (int i = 0; i < targets.length; i++) {
                            if (!targets[i].alive) {
                                targets[i].changeMp(entry.mpDelta);
                            }
                        }
                    } else {
                        targets[0].changeMp(entry.mpDelta);
                    }
                }
            }
            if (entry.reserveDelta > 0) {
                addReserve(entry.reserveDelta);
            }
        }
        // The item is removed even when targets is null, and the shop list is then rebuilt from
        // categories 0 and 1 of heroPack.
        heroPack.removeItem(entry);
        Game game2 = getInstance();
        MapData mapData = heroPack;
        game2.openShop(mapData.filter(new int[]{0, 1}), 3, 25);
        return true;
    }

    private static boolean obtainItem(int itemId, boolean show) {
        if (show) {
            showMessage(new StringBuffer().append("获得").append(new ItemEntry(itemId).name).toString());
        }
        return heroPack.addItem(itemId);
    }

    private static boolean useItem(int itemId) {
        return heroPack.removeItem(heroPack.findItem(itemId));
    }

    private static void addGold(int delta) {
        gold += delta;
        // Gold is kept within 0..99999999, so it fits eight digits.
        if (gold > 99999999) {
            gold = 99999999;
        }
        if (gold < 0) {
            gold = 0;
        }
    }

    private static void addReserve(int delta) {
        reserve += delta;
        // The reserve never exceeds experience and never drops below 0.
        if (reserve > experience) {
            reserve = experience;
        }
        if (reserve < 0) {
            reserve = 0;
        }
    }

    private void initInventory() {
        battleFlag = false;
        inventoryList2 = new MapData();
        for (int i = 0; i < goodsList.length; i++) {
            // Only category 0 goods are offered for purchase.
            if (goodsList[i].category == 0) {
                inventoryList2.add(goodsList[i].toItem());
            }
        }
        // difficulty acts as the buy or sell switch: 0 is buy and 1 is sell.
        difficulty = 0;
    }

    private static void markInventoryReady() {
        battleFlag = true;
    }

    private static void sendRequest(int requestId, int requestArg) {
        blockedA = true;
        Main.canvas.setMode((byte) 28, 4, null);
    }

    private void cancelRequest() {
        blockedA = false;
        markInventoryReady();
        setMode((byte) 10, 2, null);
    }

    private void drawMainMenu(Graphics graphics) {
        drawGameScreen(graphics);
        // The box is four text lines tall and centred vertically. A 16-pixel font gives a height
        // of 64 and a top of 72.
        int totalHeight = textFont.getHeight() * 4;
        int top = (208 - totalHeight) / 2;
        drawNineSlice(graphics, getImage(5), 44, top, 88, totalHeight, 0);
        // The text column is centred on the first entry's width only.
        int textX = (176 - textFont.stringWidth(buyMenuItems[0])) / 2;
        int rowY = top + 10;
        for (int i = 0; i < buyMenuItems.length; i++) {
            drawOutlinedString(graphics, buyMenuItems[i], textX + 10, rowY + i * menuRowHeight, 9991485, 16777215);
            if (difficulty == i) {
                graphics.drawImage(getImage(50), textX - 15, rowY + 2 + i * menuRowHeight, 20);
            }
        }
        graphics.drawImage(getImage(20), 0, 191, 20);
        drawFrame(graphics, 0, getImage(20), 150, 191, 2, 20, 26, 17);
        drawFrame(graphics, 0, getImage(21), 0, 197, 0, 20, 23, 11);
        drawFrame(graphics, 1, getImage(21), 153, 197, 0, 20, 23, 11);
    }

    private void handleMainMenuInput() {
        if (isKeyPressed(2316)) {
            if (difficulty == 0) {
                difficulty = 1;
            } else {
                difficulty = 0;
            }
        } else if (isKeyPressed(64)) {
            cancelRequest();
        } else if (isKeyPressed(176)) {
            confirmMainMenu();
        }
    }

    private void confirmMainMenu() {
        buyMode = true;
        // Buying lists the shop goods, and selling lists what heroPack holds.
        switch (difficulty) {
            case 0:
                openShop(inventoryList2, 3, 25);
                break;
            case 1:
                openShop(heroPack, 3, 25);
                break;
        }
        setMode((byte) 32, 4, null);
    }

    private void cancelMenu() {
        buyMode = false;
        setMode((byte) 28, 2, null);
    }

    private void drawShopScreen(Graphics graphics) {
        drawGameScreen(graphics);
        graphics.drawImage(getImage(20), 0, 191, 20);
        drawFrame(graphics, 0, getImage(20), 150, 191, 2, 20, 26, 17);
        drawFrame(graphics, 0, getImage(21), 0, 197, 0, 20, 23, 11);
        drawFrame(graphics, 1, getImage(21), 153, 197, 0, 20, 23, 11);
        graphics.translate(offsetX, offsetY);
        drawBox(graphics, 3, 4, 170, 200, 4536399, 9467251);
        drawBox(graphics, 12, 12, 152, 184, 9467251, 4536399);
        drawOutlinedString(graphics, difficulty == 0 ? "购买" : "售出", 76, 41, 9467251, 16777215);
        drawDigits(graphics, getImage(52), new StringBuffer().append(gold).toString(), 105, 15, 5, 0);
        ItemEntry[] entries = itemBag.entries;
        int scroll = itemBag.scrollOffset;
        int total = itemBag.total;
        int capacity = itemBag.pageSize;
        int selected = itemBag.selected;
        if (total > 0) {
            drawBox(graphics, 22, 71 + selected * 22, 118, graphics.getFont().getHeight(), 4536399, 9467251);
            for (int offset = 0; offset < capacity; offset++) {
                int index = scroll + offset;
                if (index >= total) {
                    break;
                }
                if (selected == index) {
                    // scroll the description text leftwards, wrapping around once it has left the clip area
                    if (barX > 22 - graphics.getFont().stringWidth(enemyTitle)) {
                        barX -= 3;
                    } else {
                        barX = 150;
                    }
                    graphics.setClip(22, 156, 130, 20);
                    drawOutlinedString(graphics, enemyTitle, barX, barWidth, 4536399, 16777215);
                    graphics.setClip(0, 0, 176, 208);
                }
                entries[index].draw(graphics, 33, 71 + offset * 22);
                drawOutlinedString(graphics, entries[index].name, 52, 71 + offset * 22, 9467251, 16777215);
                short stock = 0;
                if (heroPack.findItem(entries[index].id) != null) {
                    stock = heroPack.findItem(entries[index].id).iconName;
                }
                // The held count is shown, padded to two digits, only in sell mode.
                if (difficulty != 0) {
                    drawOutlinedString(graphics, padNumber(stock, 2), 113, 71 + offset * 22, 9467251, 16777215);
                }
            }
            drawScrollBar(graphics, total, selected);
        } else {
            graphics.translate(-offsetX, -offsetY);
            drawOutlinedString(graphics, "无道具", (176 - textFont.stringWidth("无道具")) >> 1,
                    (208 - textFont.getHeight()) >> 1, 9467251, 16777215);
        }
        graphics.translate(-offsetX, -offsetY);
    }

    private void handleShopInput2() {
        if (isKeyPressed(64)) {
            cancelMenu();
            resetFlags();
        } else if (!itemBag.isEmpty()) {
            if (itemBag.hasNext()) {
                updateSelectedGoods();
            } else if (isKeyPressed(176)) {
                openBuyDialog(itemBag.selectedItem());
            }
        }
    }

    private void openBuyDialog(ItemEntry entry) {
        autoSave = true;
        buyQuantity = 1;
        // items sell for half their price
        loadSlot = (difficulty == 0) ? entry.price : (entry.price >> 1);
        lastBattleResult = entry;
        setMode((byte) 33, 4, null);
    }

    private void closeBuyDialog() {
        autoSave = false;
        buyQuantity = 0;
        lastBattleResult = null;
        setMode((byte) 32, 4, null);
    }

    private void drawBuyDialog(Graphics graphics) {
        drawShopScreen(graphics);
        int totalHeight = textFont.getHeight() * 4;
        int top = (208 - totalHeight) / 2;
        drawNineSlice(graphics, getImage(5), 44, top, 103, totalHeight, 0);
        drawOutlinedString(graphics, "单价", 64, top + 5, 9991485, 16777215);
        drawDigitsRight(graphics, getImage(52), new StringBuffer().append(loadSlot).toString(), 144, top + 8, 5, 1);
        drawOutlinedString(graphics, "数量", 64, top + 10 + textFont.getHeight(), 9991485, 16777215);
        drawDigitsRight(graphics, getImage(52), new StringBuffer().append(padNumber(buyQuantity, 2)).toString(), 144, top + 13 + textFont.getHeight(), 5, 1);
        drawOutlinedString(graphics, "总价", 64, top + 15 + 2 * textFont.getHeight(), 9991485, 16777215);
        drawDigitsRight(graphics, getImage(52), new StringBuffer().append(buyQuantity * loadSlot).toString(), 144, top + 18 + 2 * textFont.getHeight(), 5, 1);
    }

    private void handleBuyDialogInput() {
        if (isKeyPressed(260)) {
            buyQuantity--;
            // The quantity never drops below 1.
            if (buyQuantity < 1) {
                buyQuantity = 1;
            }
        } else if (isKeyPressed(2056)) {
            switch (difficulty) {
                case 0:
                    if (heroPack.findItem(lastBattleResult.id) == null) {
                        if (buyQuantity < 99) {
                            buyQuantity++;
                        }
                    } else if (buyQuantity + heroPack.findItem(lastBattleResult.id).iconName < 99) {
                        buyQuantity++;
                    }
                    break;
                case 1:
                    // When selling, the quantity is capped at the held count. The sell list comes
                    // from heroPack, so findItem finds the entry.
                    if (buyQuantity < heroPack.findItem(lastBattleResult.id).iconName) {
                        buyQuantity++;
                    }
                    break;
            }
        } else if (isKeyPressed(176)) {
            // The total is the quantity times the unit price, for example 3 × 25 = 75.
            int total = buyQuantity * loadSlot;
            switch (difficulty) {
                case 0:
                    if ((heroPack.findItem(lastBattleResult.id) == null)
                            || (heroPack.findItem(itemBag.selectedItem().id).iconName < 99)) {
                        if (gold >= total) {
                            // One add call is made per unit bought. Gold is deducted only after
                            // the items have been added.
                            for (int i2 = 0; i2 < buyQuantity; i2++) {
                                heroPack.add(lastBattleResult);
                            }
                            showMessage(new StringBuffer().append("获得 ").append(lastBattleResult.name).append("×").append(buyQuantity).toString());
                            addGold(-total);
                            closeBuyDialog();
                            break;
                        } else {
                            showMessage("金钱不足");
                        }
                        break;
                    } else {
                        showMessage("已经持有最大数量");
                        break;
                    }
                case 1:
                    // useItem removes one unit per call, so the loop sells exactly buyQuantity
                    // units.
                    for (int i2 = 0; i2 < buyQuantity; i2++) {
                        useItem(lastBattleResult.id);
                    }
                    showMessage(new StringBuffer().append("金钱增加").append(total).toString());
                    addGold(total);
                    closeBuyDialog();
                    break;
            }
        } else if (isKeyPressed(64)) {
            closeBuyDialog();
        }
    }

    private void openRecruit(int type, int count, int max) {
        // count is the fee for searching for a general, and max is the fee for resting, as used by
        // the confirm screens.
        actionCount = count;
        actionIndex = max;
        actionDone = true;
        actionMax = 0;
        setMode((byte) 34, 4, null);
    }

    private void closeRecruit() {
        actionDone = false;
        setMode((byte) 10, 2, null);
    }

    private void drawRecruit(Graphics graphics) {
        drawGameScreen(graphics);
        graphics.setColor(1159654);
    }

    private void handleRecruitInput() {
        if (isKeyPressed(176)) {
            // actionMax is the menu cursor here. It wraps over recruitMenu, and entries 0, 1 and 2
            // open troops, search and rest.
            switch (actionMax) {
                case 0:
                    openTroopSelect();
                    break;
                case 1:
                    openConfirmRecruit();
                    break;
                case 2:
                    openRestConfirm();
                    break;
            }
        } else if (isKeyPressed(64)) {
            closeRecruit();
        } else if (isKeyPressed(260)) {
            actionMax--;
            if (actionMax < 0) {
                actionMax = recruitMenu.length - 1;
            }
        } else if (isKeyPressed(2056)) {
            actionMax++;
            if (actionMax > recruitMenu.length - 1) {
                actionMax = 0;
            }
        }
    }

    private void openTroopSelect() {
        // Every digit starts at 0, and the cursor starts on the last digit, which is the ones
        // place.
        recruitCosts = new int[6];
        recruitCount = recruitCosts.length - 1;
        setMode((byte) 36, 4, null);
    }

    private void closeTroopSelect() {
        setMode((byte) 34, 4, null);
    }

    private void drawTroopSelect(Graphics graphics) {
        drawGameScreen(graphics);
    }

    private void handleTroopSelect2() {
        if (isKeyPressed(176)) {
            int cost = computeTotalCost(recruitCosts);
            if (gold >= cost) {
                // The gold and reserve checks both pass before either value changes. Because of
                // that, addReserve's clamp cannot cut the added amount. A cost of 0 passes both
                // checks.
                if (cost + reserve <= experience) {
                    addGold(-cost);
                    addReserve(cost);
                    setMode((byte) 34, 4, null);
                    showMessage(new StringBuffer().append("后备兵增加").append(cost).toString());
                } else {
                    showMessage("超出最大后备兵数量");
                }
            } else {
                showMessage("金钱不足");
            }
        } else if (isKeyPressed(64)) {
            closeTroopSelect();
        } else if (isKeyPressed(513)) {
            recruitCount--;
            if (recruitCount < 0) {
                recruitCount = recruitCosts.length - 1;
            }
        } else if (isKeyPressed(1026)) {
            recruitCount++;
            if (recruitCount > recruitCosts.length - 1) {
                recruitCount = 0;
            }
        } else if (isKeyPressed(260)) {
            recruitCosts[recruitCount]--;
            if (recruitCosts[recruitCount] < 0) {
                recruitCosts[recruitCount] = 9;
            }
        } else if (isKeyPressed(2056)) {
            recruitCosts[recruitCount]++;
            if (recruitCosts[recruitCount] > 9) {
                recruitCosts[recruitCount] = 0;
            }
        }
    }

    // the digits are read most significant first, the first one standing for 100000
    private int computeTotalCost(int[] digits) {
        int total = 0;
        for (int i = 0; i < digits.length; i++) {
            total += digits[i] * (100000 / powerOfTen(i));
        }
        return total;
    }

    private static int powerOfTen(int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= 10;
        }
        return result;
    }

    private void openConfirmRecruit() {
        confirmMsgLines = wrapText(
                new StringBuffer().append("是否花费").append(actionCount).append("金打探将领消息").toString(),
                textFont, 140, '^');
        setMode((byte) 37, 4, null);
    }

    private void closeConfirmRecruit() {
        confirmMsgLines = null;
        setMode((byte) 34, 4, null);
    }

    private void drawCharacterInfo(Graphics graphics) {
        drawGameScreen(graphics);
    }

    private void handleConfirmRecruit() {
        if (isKeyPressed(176)) {
            if (gold >= actionCount) {
                // The fee is charged before the search, whether or not a general is found.
                addGold(-actionCount);
                searchGeneral();
            } else {
                showMessage("金钱不足");
            }
        } else if (isKeyPressed(64)) {
            closeConfirmRecruit();
        }
    }

    private void searchGeneral() {
        activeEnemy = getGeneral(randomInRange(0, 0, actors.length));
        if (activeEnemy != null) {
            // A general is found only if status equals recruitTypeBase, stance is no higher than
            // actors[0].level, and flags is 1. If getGeneral returns null, the previous result
            // lines and searchFound stay unchanged.
            if ((activeEnemy.status != recruitTypeBase) || (activeEnemy.stance > actors[0].level)
                    || (activeEnemy.flags != 1)) {
                searchResultLines = wrapText("本次一无所获", textFont, 140, '^');
                searchFound = false;
            } else {
                searchResultLines = wrapText(
                        new StringBuffer().append("寻找到了").append(activeEnemy.name).append("其愿为您效犬马之劳，是否收纳此人？")
                                .toString(),
                        textFont, 140, '^');
                searchFound = true;
            }
        }
        setMode((byte) 26, 4, null);
    }

    private void closeSearch() {
        setMode((byte) 37, 4, null);
    }

    private void drawSearch(Graphics graphics) {
        drawGameScreen(graphics);
    }

    private void handleSearchInput() {
        if (isKeyPressed(176) && searchFound) {
            // The status is written through actors at the general's id, not through activeEnemy.
            actors[activeEnemy.id].status = armorTier;
            setMode((byte) 34, 4, null);
            showMessage(new StringBuffer().append("招募到").append(activeEnemy.name).toString());
        } else if (isKeyPressed(64)) {
            closeSearch();
        }
    }

    private void openRestConfirm() {
        enemyNames = wrapText(
                new StringBuffer().append("是否花费").append(actionIndex).append("金全体将领回复体力和气力").toString(),
                textFont, 140, '^');
        setMode((byte) 38, 4, null);
    }

    private void closeRestConfirm() {
        enemyNames = null;
        setMode((byte) 34, 4, null);
    }

    private void drawRestConfirm(Graphics graphics) {
        drawGameScreen(graphics);
    }

    private void handleRestInput() {
        if (isKeyPressed(176)) {
            if (gold >= actionIndex) {
                Player[] players;
                if ((players = collectFactionGenerals(false)) != null) {
                    for (int i = 0; i < players.length; i++) {
                        // Each general is restored by its own maxHp and maxMp. alive is cleared
                        // first, as for kind 2 items.
                        players[i].alive = false;
                        players[i].changeHp(players[i].maxHp);
                        players[i].changeMp(players[i].maxMp);
                    }
                    // The fee is charged only when at least one general exists.
                    addGold(-actionIndex);
                    showMessage("休息完成");
                } else {
                    showMessage("没有将领");
                }
            } else {
                showMessage("金钱不足");
            }
        } else if (isKeyPressed(64)) {
            closeRestConfirm();
        }
    }

    private void closeRestPage() {
        setMode((byte) 10, 2, null);
    }

    private void drawRestScreen(Graphics graphics) {
        drawGameScreen(graphics);
        graphics.setColor(1159654);
    }

    private void handleRestScreen() {
        if (isKeyPressed(176)) {
            closeRestPage();
        } else if (isKeyPressed(260)) {
            enemyIndex--;
            if (enemyIndex < 0) {
                enemyIndex = enemyCount - 1;
            }
        } else if (isKeyPressed(2056)) {
            enemyIndex++;
            if (enemyIndex > enemyCount - 1) {
                enemyIndex = 0;
            }
        }
    }

    private void drawTreasureBox(Graphics graphics) {
        drawOutlinedString(graphics, "宝箱有锁，是否开启",
                (176 - textFont.stringWidth("宝箱有锁，是否开启")) >> 1,
                creditsBottom, 2108462, 16777215);
        drawTopIcon(graphics, 2, 206);
        drawRightIcon(graphics, 174, 206);
    }

    private void openShop(MapData shop, int x, int y) {
        itemBag = shop;
        // An empty list keeps its old range and selection, and the description is not refreshed.
        if (!itemBag.isEmpty()) {
            itemBag.setRange(0, x, y);
            itemBag.selected = 0;
            updateSelectedGoods();
        }
    }

    private static void updateSelectedGoods() {
        ItemEntry[] entries = itemBag.entries;
        enemyHp = currentIndex;
        // This assumes selected indexes a filled entry, so callers check isEmpty first.
        enemyTitle = entries[itemBag.selected].label;
    }
}
