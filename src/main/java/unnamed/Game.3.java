package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// This file holds part of the Game class: the menu, map, dialog and script handling,
// plus the drawing code for those screens.
public final class Game extends Canvas implements Runnable {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font largeFont = Font.getFont(0, 1, 16);
    public static Font textFont;
    public static final int screenWidth;
    public static final int lineHeight;
    public Main gameMain;
    public boolean shown;
    public boolean dirty;
    public boolean initialized;
    public boolean loaded;
    public static int currentMode;
    public SkillBar[] slots = new SkillBar[3];
    public static int playerIndex;
    public static int cursorX2;
    public static int actionIndex2;
    public static int[] values;
    public int menuIndex;
    public static int gold;
    public static int experience;
    public static int x;
    public static int y;
    public static int z;
    public static SpriteManager audio;
    public static boolean busy;
    public static int cameraX;
    public static int cameraY;
    public static int cursorX;
    public static int cursorY;
    public static Actor currentItem;
    public static Actor linkTo;
    public static boolean confirmed;
    public static boolean hidden;
    public static boolean helpShown;
    public static int tabIndex;
    public static int lastTab;
    public static boolean movedRight;
    public static boolean movedLeft;
    public int slotIndex;
    public int maxLives = 3;
    public int subCursor;
    public int itemIndex;
    public int pageIndex;
    public static int anchorX;
    public static int anchorY;
    public static int anchorWidth;
    public static int anchorHeight;
    public int cursorCount = 3;
    public int dialogLine;
    public int pageCount;
    public Player currentPlayer;
    public static String[] lines;
    public static int scriptPos;
    public static int scriptLine;
    public String[] itemNames = {"混沌之刃","放逐之斧","欲望之枪","审判之拳"};
    public String[] skillInfo = {"等级","攻击力","经验","升级"};
    public int[] itemPrices = {1000,1000,5000,10000};
    public static DialogBox bag;
    public byte menuState;
    public int attackBonus;
    public int defenseBonus;
    public int level;
    public Enemy[] enemies;
    public int itemCount;
    public int columns = 4;
    public int cursorCol;
    public int cursorRow;
    public static String[] menuItems2;
    public int rowHeight = 20;
    public static int optionCursor;
    public int menuCount2 = menuItems2.length;
    public int[][] hitBoxes = new int[100][2];
    public static int hotspotIndex;
    public static int hotspotX;
    public static int hotspotY;
    public int canvasWidth = 176;
    public int canvasHeight = 208;
    public int offsetX2 = 176 - canvasWidth >> 1;
    public int offsetY2 = 208 - canvasHeight >> 1;
    public int centerX = mapOriginX + offsetX2;
    public int centerY = mapOriginY + offsetY2;
    public static boolean placing;
    public static int[] effectBuffer;
    public static int buffTimer;
    public static int effectIndex;
    public static boolean autoPlay;
    public static long lastFrameTime;
    public static int frameIndex;
    public static int mapId;
    public static int mapPrev;
    public static int mapNext;
    public static short[][][] tileLayers;
    public static short[] scriptHeaders;
    public static boolean isLoadingGame;
    public static boolean fullScreen;
    public static int gridX;
    public static int gridY;
    public static int counter;
    public boolean battleLost;
    public static int trackIndex;
    public static boolean keysLocked;
    public static boolean introShown;
    public static boolean iconLoaded;
    public static boolean itemFlag;
    public static boolean bossFlag;
    public static boolean eventDone;
    public static boolean eventLoop;
    public static boolean fadeDone;
    public static boolean apBarShown;
    public static boolean cameraLocked;
    public static int currentLevel;
    public static boolean battleFlag;
    public static boolean actionDone;
    public static int enemyHp;
    public static int currentIndex;
    public static Dialog[] dialogs;
    public static Player[] players;
    public static boolean endFlag;
    public static byte[] chunkBytes;
    public static int chunkOffset;
    public static Actor[] sprites;
    public static boolean soundEnabled;
    public static int currentSoundId;
    public static int currentSoundLoops;

    private void drawUpgradePanel(Graphics graphics) {
        this.drawGameScreen(graphics);
        this.drawFrame(graphics);
        bag.refresh();
        this.drawBox(graphics, 21, 156, 131, 22, 9467251, 9467251);
        this.menuState = bag.levels[cursorY];
        this.attackBonus = bag.attacks[cursorY];
        this.defenseBonus = bag.exps[cursorY];
        this.level = this.itemPrices[this.menuState];
        this.drawBox(graphics, 18, 63, 45, 110, 4536399, 4536399);
        this.drawRegion(graphics, cursorY, getImage(57), 15, 63, 0, 20, 51, 110);
        drawOutlinedString(graphics, itemNames[cursorY], 66, 66, 9467251, 16777215);
        drawScrollBar(graphics, cursorX + 1, cursorY);
        for (int i = 0; i < this.skillInfo.length; ++i) {
            drawOutlinedString(graphics, this.skillInfo[i], 66, 73 + lineHeight + i * (lineHeight + 1), 9467251, 16777215);
        }
        this.drawDigits(graphics, getImage(52), new StringBuffer().append(this.menuState).toString(), 124, 80 + lineHeight, 5, 1);
        this.drawDigits(graphics, getImage(52), new StringBuffer().append(this.attackBonus).toString(), 124, 82 + lineHeight * 2, 5, 1);
        this.drawDigits(graphics, getImage(52), new StringBuffer().append(this.defenseBonus).toString(), 124, 84 + lineHeight * 3, 5, 1);
        this.drawDigits(graphics, getImage(52), new StringBuffer().append(this.level).toString(), 124, 86 + lineHeight * 4, 5, 1);
    }

    private void handleMenuInput() {
        if (isKeyPressed(513)) {
            tabIndex--;
            if (tabIndex < 0) {
                tabIndex = lastTab;
            }
            movedLeft = true;
            switchState(tabIndex);
        } else if (isKeyPressed(1026)) {
            tabIndex++;
            if (tabIndex > lastTab) {
                tabIndex = 0;
            }
            movedRight = true;
            switchState(tabIndex);
        } else if (isKeyPressed(64)) {
            exitStatsView();
        }
    }

    private void resetItemList() {
        this.enemies = null;
        this.itemCount = 0;
        this.setMode((byte) 18, 4, null);
    }

    private void drawItemList2(Graphics graphics) {
        this.drawGameScreen(graphics);
        this.drawFrame(graphics);
        if (this.itemCount != 0) {
            for (int col = this.cursorCol; col < this.cursorCol + this.columns; ++col) {
                if (col >= this.enemies.length) {
                    return;
                }
                if (col == this.cursorRow) {
                    graphics.setColor(1159654);
                    graphics.setClip(0, 0, 176, 208);
                    enemyHp -= 3;
                }
            }
            return;
        }
    }

    private void handleListInput() {
        if (isKeyPressed(513)) {
            tabIndex--;
            if (tabIndex < 0) {
                tabIndex = lastTab;
            }
            movedLeft = true;
            switchState(tabIndex);
        } else if (isKeyPressed(1026)) {
            tabIndex++;
            if (tabIndex > lastTab) {
                tabIndex = 0;
            }
            movedRight = true;
            switchState(tabIndex);
        } else if (isKeyPressed(64)) {
            this.resetItemList();
        } else if (this.itemCount > 0) {
            if (isKeyPressed(260)) {
                if (this.cursorRow > 0) {
                    --this.cursorRow;
                    if (this.cursorRow < this.cursorCol) {
                        --this.cursorCol;
                    }
                } else {
                    this.cursorRow = this.itemCount - 1;
                    this.cursorCol = this.itemCount - this.columns;
                    if (this.cursorCol < 0) {
                        this.cursorCol = 0;
                    }
                }
                enemyHp = currentIndex;
            } else if (isKeyPressed(2056)) {
                if (this.cursorRow < this.itemCount - 1) {
                    ++this.cursorRow;
                    if (this.cursorRow > this.cursorCol + this.columns - 1) {
                        ++this.cursorCol;
                    }
                } else {
                    this.cursorRow = 0;
                    this.cursorCol = 0;
                }
                enemyHp = currentIndex;
            }
        }
    }

    private void openMenu() {
        this.setMode((byte) 31, 4, null);
    }

    private void confirmMenu() {
        exitTroopMenu();
    }

    private void drawOptions(Graphics graphics) {
        this.drawGameScreen(graphics);
        this.drawFrame(graphics);
        this.drawBox(graphics, 22, 68 + optionCursor * this.rowHeight, 118, graphics.getFont().getHeight(), 4536399, 9467251);
        for (int i = 0; i < this.menuCount2; ++i) {
            drawOutlinedString(graphics, menuItems2[i], 33, 68 + i * this.rowHeight, 9467251, 16777215);
        }
        drawOutlinedString(graphics, soundEnabled ? "开" : "关", 113, 68 + this.rowHeight, 9467251, 16777215);
        drawScrollBar(graphics, this.menuCount2, optionCursor);
    }

    private void handleOptionsInput() {
        if (isKeyPressed(513)) {
            tabIndex--;
            if (tabIndex < 0) {
                tabIndex = lastTab;
            }
            movedLeft = true;
            switchState(tabIndex);
        } else if (isKeyPressed(1026)) {
            tabIndex++;
            if (tabIndex > lastTab) {
                tabIndex = 0;
            }
            movedRight = true;
            switchState(tabIndex);
        } else if (isKeyPressed(260)) {
            --optionCursor;
            if (optionCursor < 0) {
                optionCursor = this.menuCount2 - 1;
            }
        } else if (isKeyPressed(2056)) {
            ++optionCursor;
            if (optionCursor > this.menuCount2 - 1) {
                optionCursor = 0;
            }
        } else {
            if (isKeyPressed(176)) {
                switch (optionCursor) {
                    case 0: {
                        this.confirmMenu();
                        return;
                    }
                    case 1: {
                        Game.soundEnabled = !Game.soundEnabled;
                        return;
                    }
                    case 2: {
                        this.setMode((byte) 6, 4, null);
                        return;
                    }
                    case 3: {
                        this.setExitConfirm(false);
                        return;
                    }
                }
                return;
            }
            if (isKeyPressed(64)) {
                this.confirmMenu();
            }
        }
    }

    private void beginPlacement() {
        this.hitBoxes[Game.hotspotIndex][0] = Game.hotspotX;
        this.hitBoxes[Game.hotspotIndex][1] = Game.hotspotY;
        if (this.centerX + this.hitBoxes[Game.hotspotIndex][0] < this.offsetX2 + this.canvasWidth / 2) {
            this.centerX += this.offsetX2 + this.canvasWidth / 2 - (this.centerX + this.hitBoxes[Game.hotspotIndex][0]);
        } else if (this.centerX + this.hitBoxes[Game.hotspotIndex][0] > this.offsetX2 + this.canvasWidth / 2) {
            this.centerX -= this.centerX + this.hitBoxes[Game.hotspotIndex][0] - (this.offsetX2 + this.canvasWidth / 2);
        }
        effectIndex = buffTimer;
        Game.placing = true;
        getImage(Game.effectBuffer[effectIndex]);
        stopCurrentSound();
        this.setMode((byte) 43, 4, null);
    }

    private void endPlacement() {
        loadScene(Game.effectBuffer[effectIndex]);
        Game.placing = false;
        goToScene(currentSoundId, currentSoundLoops);
        exitTroopMenu();
    }

    private void drawMapPanel(Graphics graphics) {
        this.drawGameScreen(graphics);
        graphics.drawImage(getImage(20), 0, 191, 20);
        this.drawRegion(graphics, 0, getImage(20), 150, 191, 2, 20, 26, 17);
        this.drawRegion(graphics, 0, getImage(21), 0, 197, 0, 20, 23, 11);
        this.drawRegion(graphics, 1, getImage(21), 153, 197, 0, 20, 23, 11);
        drawNineSlice(graphics, getImage(5), this.offsetX2, this.offsetY2, this.canvasWidth, this.canvasHeight, 0);
        this.drawBox(graphics, this.offsetX2 + 15, this.offsetY2 + 15, this.canvasWidth - 30, this.canvasHeight - 30, 0, 0);
        graphics.setClip(this.offsetX2 + 16, this.offsetY2 + 16, this.canvasWidth - 32, this.canvasHeight - 32);
        graphics.drawImage(getImage(Game.effectBuffer[effectIndex]), this.centerX, this.centerY, 20);
        graphics.setColor(16711680);
        if (Game.frameIndex % 6 > 2 && Game.frameIndex % 6 < 6) {
            graphics.fillArc(this.centerX + this.hitBoxes[Game.hotspotIndex][0] - 3, this.centerY + this.hitBoxes[Game.hotspotIndex][1] - 3, 6, 6, 0, 360);
        }
        this.drawBox(graphics, this.offsetX2 + 25, this.offsetY2 + this.canvasHeight - Game.textFont.getHeight() * 4, 8, 8, 16776960, 16777215);
        this.drawBox(graphics, this.offsetX2 + 25, this.offsetY2 + this.canvasHeight - Game.textFont.getHeight() * 3, 8, 8, 16711680, 16777215);
        this.drawBox(graphics, this.offsetX2 + 25, this.offsetY2 + this.canvasHeight - Game.textFont.getHeight() * 2, 8, 8, 255, 16777215);
        drawOutlinedString(graphics, "出口", this.offsetX2 + 25 + 10, this.offsetY2 + this.canvasHeight - Game.textFont.getHeight() * 4 - 6, 0, 16777215);
        drawOutlinedString(graphics, "关底", this.offsetX2 + 25 + 10, this.offsetY2 + this.canvasHeight - Game.textFont.getHeight() * 3 - 6, 0, 16777215);
        drawOutlinedString(graphics, "记录点", this.offsetX2 + 25 + 10, this.offsetY2 + this.canvasHeight - Game.textFont.getHeight() * 2 - 6, 0, 16777215);
        graphics.setClip(0, 0, 176, 208);
    }

    private void handleMapInput() {
        if (this.isKeyDown(513)) {
            this.centerX -= 3;
        } else if (this.isKeyDown(1026)) {
            this.centerX += 3;
        } else if (this.isKeyDown(260)) {
            this.centerY -= 3;
        } else if (this.isKeyDown(2056)) {
            this.centerY += 3;
        } else if (isKeyPressed(64)) {
            this.endPlacement();
        }
    }

    private static void drawScrollBar(Graphics graphics, final int count, final int index) {
        final int barHeight = 89 / count;
        final int barY = 63 + index * barHeight;
        final int lastY = 152 - barHeight - 1;
        if (count - 1 == index) {
            drawBox(graphics, 145, lastY, 7, barHeight, 9467251, 4536399);
        } else {
            drawBox(graphics, 145, barY, 7, barHeight, 9467251, 4536399);
        }
    }

    private void closeDialog() {
        autoPlay = false;
        this.setMode((byte) 10, 2, null);
    }

    private void drawLevel(Graphics graphics) {
        this.drawGameScreen(graphics);
        int line = 0;
        Dialog dialog;
        (dialog = Game.dialogs[Game.currentLevel]).getClass();
    }

    private void handleDialogInput() {
        if (isKeyPressed(64)) {
            this.closeDialog();
            resetFlags();
        }
    }

    private void drawTimedNotice(Graphics graphics) {
        ++Game.counter;
        if (Game.counter > 45) {
            this.setMode((byte) 2, 6, null);
        } else {
            clearScreen(graphics, 16777215);
        }
    }

    public final void run() {
        while (!this.dirty) {
            try {
                this.updateKeys();
                this.handleScreenInput();
                lastFrameTime = System.currentTimeMillis();
                Game.frameIndex = ((Game.frameIndex + 1 > 5000) ? 0 : (Game.frameIndex + 1));
                if (this.battleLost) {
                    this.finishTransition();
                }
                else {
                    this.repaint();
                    this.serviceRepaints();
                    sleepRemaining(50);
                }
            }
            catch (Exception ex) {
                Exception err = ex;
                ex.printStackTrace();
            }
        }
        setFlag(currentSoundId, true);
        this.gameMain.quit();
    }

    private static void sleepRemaining(final int frameTime) {
        lastFrameTime = System.currentTimeMillis() - Game.lastFrameTime;
        if (Game.lastFrameTime < frameTime) {
            try {
                Thread.sleep(frameTime - Game.lastFrameTime);
                return;
            }
            catch (InterruptedException ex) {
                InterruptedException err = ex;
                ex.printStackTrace();
                return;
            }
        }
        Thread.yield();
    }

    // Runs one script command: most commands do their setup while fullScreen is set,
    // then wait for a flag before advancing the script.
    private static void runScriptCommand(final short[] command) {
        if (Game.iconLoaded) {
            return;
        }
        switch (command[0]) {
            case 9: {
                final short kind = command[4];
                if (Game.fullScreen) {
                    switch (kind) {
                        case 0:
                            showTip(readString(command[1]), readString(command[2]), command[3]);
                            break;
                        case 1:
                            showMessage(readString(command[2]));
                            break;
                        case 2:
                            showCredits(readString(command[2]));
                            break;
                        default:
                            break;
                    }
                    Game.fullScreen = false;
                    return;
                }
                switch (kind) {
                    case 0:
                        if (Game.introShown) {
                            hideTip();
                            advanceScript();
                            return;
                        }
                        return;
                    case 1:
                        if (Game.itemFlag) {
                            advanceScript();
                            return;
                        }
                        return;
                    case 2:
                        if (Game.bossFlag) {
                            hideCredits();
                            advanceScript();
                            break;
                        }
                        return;
                    default:
                        break;
                }
                return;
            }
            case 10:
                if (isKeyPressed(1 << command[1])) {
                    advanceScript();
                    return;
                }
                return;
            case 11:
                if (Game.fullScreen) {
                    startFlash(command[1]);
                    Game.fullScreen = false;
                    return;
                }
                if (Game.eventLoop) {
                    advanceScript();
                    return;
                }
                return;
            case 12:
                if (Game.fullScreen) {
                    setFocus(getSprite(command[1]), command[2] == 1);
                    Game.fullScreen = false;
                    return;
                }
                if (Game.endFlag) {
                    advanceScript();
                    return;
                }
                return;
            case 13: {
                final short kind = command[1];
                if (Game.fullScreen) {
                    switch (kind) {
                        case 0:
                            startFade(command[2]);
                            break;
                        case 1:
                            triggerEffect(command[2]);
                            break;
                        case 2:
                            startPulse(command[2]);
                            break;
                        default:
                            break;
                    }
                    Game.fullScreen = false;
                    return;
                }
                switch (kind) {
                    case 0:
                        if (Game.fadeDone) {
                            stopPulse();
                            advanceScript();
                            return;
                        }
                        return;
                    case 1:
                        if (Game.apBarShown) {
                            stopShake();
                            advanceScript();
                            return;
                        }
                        return;
                    case 2:
                        if (Game.cameraLocked) {
                            resetFlash2();
                            advanceScript();
                            break;
                        }
                        return;
                    default:
                        break;
                }
                return;
            }
            case 14:
                if (addEventCheck(command[1], command[2], command[3])) {
                    advanceScript();
                    return;
                }
                return;
            case 15:
                if (removeEvent(command[1])) {
                    advanceScript();
                    return;
                }
                return;
            case 16:
                if (obtainItem(command[1], true)) {
                    advanceScript();
                    return;
                }
                return;
            case 17:
                if (useItem(command[1])) {
                    advanceScript();
                    return;
                }
                return;
            case 18:
                if (Game.fullScreen) {
                    sendRequest(command[2], command[3]);
                    Game.fullScreen = false;
                    return;
                }
                if (Game.battleFlag) {
                    advanceScript();
                    return;
                }
                return;
            case 19:
                advanceScript();
                return;
            case 20:
                advanceScript();
                enterScene(command[1], command[2], command[3]);
                return;
            case 21: {
                final short scene = command[1];
                if (command[2] == 0) {
                    stopCurrentSound();
                    goToScene(scene, -1);
                } else {
                    stopCurrentSound();
                }
                advanceScript();
                return;
            }
            case 23:
                Game.playerIndex = command[1];
                for (int i = 0; i < Game.chunkOffset; ++i) {
                    Game.sprites[i].onUse();
                }
                advanceScript();
                return;
            case 24: {
                final Actor sprite = getSprite(command[1]);
                if (Game.fullScreen) {
                    sprite.setFlag(8, command[2] != 0);
                    sprite.setFlag(128, command[2] != 0);
                    sprite.setFlag(16, command[3] == 0);
                    Game.fullScreen = false;
                    return;
                }
                advanceScript();
                return;
            }
            case 25: {
                final Actor sprite = getSprite(command[1]);
                sprite.setFlag(8, command[2] != 0);
                sprite.setFlag(128, command[2] != 0);
                sprite.setFlag(16, command[3] == 0);
                advanceScript();
                return;
            }
            case 26: {
                final Actor first = getSprite(command[1]);
                final Actor second = getSprite(command[2]);
                first.setFlag(8, command[3] != 0);
                first.setFlag(128, command[3] != 0);
                if (first.Y > second.Y) {
                    first.setFlag(16, command[4] == 0);
                    second.setFlag(8, command[5] != 0);
                    advanceScript();
                    return;
                }
                return;
            }
            case 27:
                if (Actor.player != null && Game.cursorX2 == -1 && Game.actionIndex2 == -1) {
                    Actor.player.X = command[1];
                    Actor.player.Z = command[2];
                    Actor.player.Y = Actor.player.Z;
                }
                advanceScript();
                return;
            case 28:
                Game.players[command[1]].status = (byte) command[2];
                getInstance().triggerEffect((byte) command[1]);
                advanceScript();
                return;
            case 29: {
                final short index = command[1];
                Game.players[index].level = (byte) command[2];
                try {
                    initGeneralStats(Game.players[index]);
                }
                catch (PathException ex) {}
                Game.players[index].changeHp(Game.players[index].maxHp);
                Game.players[index].changeMp(Game.players[index].maxMp);
                Game.players[index].exp = 0;
                break;
            }
            case 30:
                if (Game.fullScreen) {
                    loadDialogImages();
                    Game.fullScreen = false;
                    return;
                }
                if (!Game.helpShown) {
                    break;
                }
                return;
            case 31:
                advanceScript();
                Main.game.setMode((byte) 14, 7, null);
                return;
            case 32:
                if (Game.fullScreen) {
                    showHint(command[1], command[2] == 0, readString(command[3]));
                    Game.fullScreen = false;
                    return;
                }
                if (Game.eventDone) {
                    break;
                }
                return;
            case 33: {
                final Actor sprite = getSprite(command[1]);
                if (Game.fullScreen) {
                    Game.gridX = command[3];
                    Game.gridY = 0;
                    sprite.setState(command[2], true);
                    Game.fullScreen = false;
                    return;
                }
                if (sprite != null) {
                    if (Game.gridY > Game.gridX) {
                        break;
                    }
                    if (sprite.animationDone) {
                        ++Game.gridY;
                        return;
                    }
                    return;
                }
                advanceScript();
                return;
            }
            case 34:
                Game.hidden = (command[1] == 0);
                break;
            case 35: {
                final short amount = command[2];
                if (command[1] == 0) {
                    addGold(amount);
                }
                else {
                    addGold(-amount);
                }
                advanceScript();
                return;
            }
            case 36:
                if (Game.fullScreen) {
                    Main.game.startAnimation(command[1], command[2], command[3]);
                    Game.fullScreen = false;
                    return;
                }
                if (!Game.actionDone) {
                    break;
                }
                return;
            case 38: {
                int amount = (command[2] == 0) ? command[3] : (-command[3]);
                switch (command[1]) {
                    case 0:
                        addReserve(amount);
                        advanceScript();
                        return;
                    case 1:
                        Game.experience += amount;
                        advanceScript();
                        return;
                    default:
                        advanceScript();
                        return;
                }
            }
            case 39: {
                final Actor sprite = getSprite(command[1]);
                if (sprite.getKind() == 2) {
                    sprite.setFlag(8, command[2] != 0);
                }
                advanceScript();
                return;
            }
            case 40: {
                final Actor sprite = getSprite(command[1]);
                sprite.setFlag(8, false);
                if (command[2] == 0) {
                    switch (sprite.getKind()) {
                        case 1: {
                            obtainItem(0, false);
                            showNotice("拾取1血瓶");
                            break;
                        }
                        case 2: {
                            obtainItem(1, false);
                            showNotice("拾取1魔瓶");
                            break;
                        }
                        case 3: {
                            showNotice(new StringBuffer("拾取").append(command[3]).append("金").toString());
                            addGold(command[3]);
                            break;
                        }
                        case 4: {
                            showNotice(new StringBuffer("拾取").append(command[4]).append("金").toString());
                            addGold(command[4]);
                            break;
                        }
                        case 5: {
                            showNotice(new StringBuffer("拾取").append(command[5]).append("金").toString());
                            addGold(command[5]);
                            break;
                        }
                        case 9: {
                            obtainItem(2, false);
                            showNotice("拾取1复活药瓶");
                            break;
                        }
                        default:
                            break;
                    }
                    if (sprite.kind == 16) {
                        sprite.setState(6, true);
                    }
                }
                advanceScript();
                return;
            }
            case 41:
                advanceScript();
                return;
            case 43:
                Game.buffTimer = command[1];
                Game.hotspotIndex = command[2];
                Game.hotspotX = command[3];
                Game.hotspotY = command[4];
                advanceScript();
                return;
            case 44:
                Game.cameraX = command[1];
                if (command[2] == 0) {
                    Object o = null;
                    if (Game.cameraX == 0) {
                        Game.cameraY = 0;
                    }
                    else if (Game.cameraX == 1) {
                        Game.cameraY = 1;
                    }
                }
                Game.cursorX = command[3];
                if (command[4] == 0 && Game.cameraY == 0) {
                    if (Game.cursorX == 0) {
                        Game.cursorY = 0;
                    }
                    else if (Game.cursorX == 1) {
                        Game.cursorY = 1;
                    }
                    else if (Game.cursorX == 2) {
                        Game.cursorY = 2;
                    }
                }
                advanceScript();
                return;
            case 45:
                advanceScript();
                return;
            case 46:
                Game.currentItem = getSprite(command[1]);
                Game.linkTo = getSprite(command[2]);
                Game.confirmed = (command[3] == 0);
                advanceScript();
                return;
            case 47: {
                final Actor sprite = getSprite(command[1]);
                if (sprite.kind == 17) {
                    if (command[3] == 0) {
                        sprite.facing = Actor.FLAG_FACE_RIGHT;
                    }
                    else if (command[3] == 1) {
                        sprite.facing = Actor.FLAG_SIDE;
                    }
                    if (command[2] == 0 && Game.cameraY == 0) {
                        sprite.setState(0, true);
                    }
                }
                advanceScript();
                return;
            }
            default:
                return;
        }
        advanceScript();
    }

    private static int loadScript(int offset) {
        if (offset == 0) {
            return offset + 1;
        }
        Game.mapId = readByte(Game.chunkBytes, offset);
        offset++;
        Game.tileLayers = new short[Game.mapId][][];
        Game.scriptHeaders = new short[Game.mapId];
        for (int i = 0; i < Game.tileLayers.length; ++i) {
            Game.scriptHeaders[i] = readShort2(Game.chunkBytes, offset);
            offset += 2;
            final short count = readShort2(Game.chunkBytes, offset);
            offset += 2;
            Game.tileLayers[i] = new short[count][];
            for (int j = 0; j < count; ++j) {
                final byte id = readByte(Game.chunkBytes, offset);
                offset++;
                final int length = readByte(Game.chunkBytes, offset) + 1;
                offset++;
                Game.tileLayers[i][j] = new short[length];
                Game.tileLayers[i][j][0] = id;
                for (int k = 1; k < length; ++k) {
                    Game.tileLayers[i][j][k] = readShort2(Game.chunkBytes, offset);
                    offset += 2;
                }
            }
        }
        return offset;
    }

    public static void startScript(final int mapPrev) {
        Game.isLoadingGame = true;
        Game.mapPrev = mapPrev;
        Game.mapNext = 0;
        Game.fullScreen = true;
    }

    private static void stopScript() {
        Game.isLoadingGame = false;
        Game.mapNext = -1;
        Game.mapPrev = -1;
        Game.fullScreen = false;
    }

    public static void runScript() {
        if (!Game.isLoadingGame) {
            return;
        }
        runOp(Game.tileLayers[Game.mapPrev][Game.mapNext]);
    }
}
