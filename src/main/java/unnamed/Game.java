package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    /**
     * Font.getFont(face, style, size): 0,0,8 is the system face, plain style, small size;
     * largeFont below is the system face, bold, large.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font largeFont = Font.getFont(0, 1, 16);
    public static Font textFont;
    public static final int screenWidth;
    public static final int lineHeight;
    public Main gameMain;
    public boolean paused;
    public boolean dirty;
    public boolean dialogOpen2;
    public boolean active;
    public boolean dirty2;
    public boolean battleOver;
    public static int listCapacity;
    public static int maxLevel;
    public EquipStats[] slots = new EquipStats[3];
    public static int playerIndex;
    public static int cursorX2;
    public static int actionIndex2;
    public static int[] levelTable;
    public static int[] expTable;
    public int animFrame4;
    public static int gold;
    public static int experience;
    public static int reserve;
    public static int kills;
    public static int counter;
    public static SpriteManager audio;
    public static Vector messages;
    public static boolean loadingDone;
    public static boolean dialogOpen;
    public static int cameraX;
    public static int cameraY;
    public static int cursorX;
    public static int cursorY;
    public static Actor currentItem;
    public static Actor linkTo;
    public static boolean confirmed;
    public static int frameCount;
    public static int animFrame;
    public static int blinkFrame;
    public static String[] menuItems;
    public int menuCursor;
    /**
     * Runs when each Game is constructed, so menuItems must already be assigned by then or this
     * line throws a NullPointerException.
     */
    public int menuCount = menuItems.length;
    public boolean exitPrompt;
    public static int dialogX;
    public static int dialogY;
    public static int cellSize;
    public static boolean hidden;
    public static boolean fighting;
    public static boolean confirmExit;
    public static boolean helpShown;
    public static int offsetX;
    public static boolean critical;
    public static int bonusGold;
    public static boolean loading;
    public int animFrame2;
    public int maxLives = 3;
    public int cursorRow2;
    public int itemCursor;
    public static int boxWidth;
    public static int bestScore;
    public int cursorCount = 3;
    public int cursorItem;
    public Player currentRecord;
    public static int barWidth;
    public static int barHeight;
    public static int statCount;
    public String[] itemNames = new String[]{"混沌之刃", "放逐之斧", "欲望之枪", "审判之拳"};
    public static DialogBox bag;
    public int defenseBonus;
    public Enemy[] enemies;
    public int columns = 4;
    public int rowHeight = 20;
    public static int lastKey;
    public static int hotspotIndex;
    /**
     * With the canvas at the full 176 width, offsetX2 is (176 - 176) >> 1 = 0 and halfWidth is 88.
     */
    public int canvasWidth = 176;
    public int offsetX2 = (176 - canvasWidth) >> 1;
    public int halfWidth = canvasWidth / 2;
    public int centerY = headerY + offsetY2;
    public static int buffTimer;
    public static boolean inBattle;
    public static boolean autoPlay;
    public static final short[] passableFlags;

    /**
     * Only entries 0 and 1 start as 1. Every other entry is reset to 0, so a new game clears flags
     * left by an earlier one. The array needs at least three entries.
     */
    private static void initPassableFlags() {
        passableFlags[0] = 1;
        passableFlags[1] = 1;
        passableFlags[2] = 0;
        for (int i = 3; i < passableFlags.length; i++) {
            passableFlags[i] = 0;
        }
    }

    public static int mapPrev;
    public static short[][][] tileLayers;
    public static short[] scriptHeaders;
    public static boolean isLoadingGame;
    public static boolean fullScreen;
    public static int gridX;
    public static int gridY;
    public static boolean cursorVisible;
    public byte screenState;
    public static int encounterStep;
    public int animFrame3;
    public boolean battleLost;
    public boolean animated;
    public int menuCursor2 = 0;
    public int activeSkill = 1;
    public static String[] bagLabels;
    public static int bagCount;
    public static Image backgroundImage;
    public static boolean shopOpen;
    public static boolean iconLoaded;
    public static boolean creditsDone;
    public static boolean creditsActive;
    public static boolean hintActive;
    public static boolean eventWait;
    public static int fadeCounter;
    public static boolean fadeOut;
    public static boolean fadeActive;
    public static boolean mpBarShown;
    public static boolean cameraMoving;
    public static int currentLevel;
    public static boolean blockedA;
    public static boolean buyMode;
    public static boolean autoSave;
    public static boolean enemyTurn;
    public static MapData heroPack;
    public static Player[] actors;
    public static int eventCountG;
    public static Image backBuffer;
    public static int chunkOffset;
    public static short[] chunkShorts;
    public static int[] chunkInts;
    public static int[] chunkIndex;
    public static boolean cellVisible;
    public static Actor[] sprites;
    public static Actor[] effectSprites;
    public static int effectCount;
    public static int spriteCount;
    public static int freeSpriteTop;
    public static int pendingSpawns;
    public static boolean soundEnabled;
    public static int currentSoundId;
    public static int currentSoundLoops;

    /**
     * Fetches the images a command's screen needs. endCommand releases the same ids for the same
     * command (7→54, 13→8, 32→20/21/19/52, 43→5), so an image added here needs its matching
     * release there.
     */
    private void handleCommand(byte command) {
        switch (command) {
            case 1:
            case 25:
                return;
            case 4:
            case 40:
                openMainMenu();
                return;
            case 5:
                this.showDialog(loadLines("/help.txt")[1], false, false, null);
                return;
            case 6:
                this.showDialog(loadLines("/help.txt")[0], false, false, null);
                return;
            case 7:
                getImage(54);
                return;
            case 10:
                this.initializeGame();
                return;
            case 13:
                this.animFrame4 = 0;
                getImage(8);
                return;
            case 14:
                this.animFrame4 = 0;
                return;
            case 28:
                this.initInventory();
                return;
            case 31:
                lastKey = 0;
                return;
            case 32:
                getImage(20);
                getImage(21);
                getImage(19);
                getImage(52);
                return;
            case 43:
                getImage(5);
                break;
            default:
                break;
        }

    }

    /**
     * Counterpart of handleCommand: releases what that method fetched for the same command. It
     * always finishes with System.gc(), even for commands that release nothing.
     */
    private void endCommand(int command) {
        switch (command) {
            case 4:
            case 40:
                this.returnToMenu();
                break;
            case 5:
            case 6:
                this.openAboutScreen();
                break;
            case 7:
                loadScene(54);
                break;
            case 10:
                this.resetGameState();
                break;
            case 13:
                loadScene(8);
                break;
            case 32:
                loadScene(20);
                loadScene(21);
                loadScene(19);
                loadScene(52);
                break;
            case 43:
                loadScene(5);
                break;
            default:
                break;
        }

        System.gc();
    }

    private static void openMainMenu() {
        getImage(1);
        goToScene(0, -1);
    }

    private static void returnToMenu() {
        loadScene(1);
        clearAnims();
    }

    private static void drawPressAnyKey(Graphics graphics) {
        clearScreen(graphics, 0);
        ++blinkFrame;
        graphics.drawImage(getImage(1), 0, 0, 20);
        // The text shows on 4 of every 8 frames. A negative remainder after blinkFrame wraps
        // around fails the >= 0 test and counts as the hidden half.
        if (blinkFrame % 8 >= 0 && blinkFrame % 8 < 4) {
            // Centred horizontally and placed three text lines above the bottom of the 208-pixel
            // screen. 16777215 is 0xFFFFFF, white.
            drawOutlinedString(graphics, "按任意键继续", (176 - graphics.getFont().stringWidth("按任意键继续")) / 2, 208 - graphics.getFont().getHeight() * 3, 0, 16777215);
        }

    }

    private void checkStartBattle() {
        if (anyKeyPressed()) {
            setMode((byte)40, 4, null);
        }
    }

    private void drawTitle(Graphics graphics) {
        clearScreen(graphics, 0);
        graphics.drawImage(getImage(1), 0, 0, 20);
        // Only the selected entry is drawn. It is centred, e.g. a 64-pixel-wide label gives x =
        // (176 - 64) / 2 = 56.
        int textX = (176 - largeFont.stringWidth(menuItems[menuCursor])) / 2;
        graphics.setFont(largeFont);
        // Entry 2 is drawn in 0xFF0000 red; every other entry is white.
        if (menuCursor == 2) {
            drawOutlinedString(graphics, menuItems[menuCursor], textX, 147, 0, 16711680);
        } else {
            drawOutlinedString(graphics, menuItems[menuCursor], textX, 147, 0, 16777215);
        }

    }

    private void handleMainMenuInput2() {
        // The cursor stops at 0 and at menuCount - 1 and does not wrap.
        if (isKeyPressed(773)) {
            if (menuCursor > 0) {
                --menuCursor;
            }
        } else if (isKeyPressed(3082)) {
            if (menuCursor < menuCount - 1) {
                ++menuCursor;
            }
        } else if (isKeyPressed(176)) {
            switch (menuCursor) {
                case 0:
                    // active makes initializeGame build fresh game state. dirty2 makes it reload
                    // the data tables first.
                    active = true;
                    dirty2 = true;
                    setMode((byte)10, 7, null);
                    break;
                case 1:
                    // With a save present, dialogOpen2 makes initializeGame call startNewGame.
                    // Without one, this falls back to the same fresh state as entry 0.
                    if (hasSavedGame()) {
                        dialogOpen2 = true;
                    } else {
                        active = true;
                    }

                    dirty2 = true;
                    setMode((byte)10, 7, null);
                    break;
                case 2:
                    this.openOptions();
                    break;
                case 3:
                    this.openHelp();
                    break;
                case 4:
                    setMode((byte)6, 4, null);
                    break;
                case 5:
                    setMode((byte)5, 4, null);
                    break;
                case 6:
                    this.setExitConfirm(true);
                    break;
                default:
                    break;
            }
        }

    }

    private void openQuitPrompt() {
        setMode((byte)45, 4, null);
    }

    private static void drawAboutScreen(Graphics graphics) {
        drawBox(graphics, 0, 0, 176, 208, 0, 0);
        graphics.drawImage(getImage(27), 0, 0, 20);
        // Subtraction binds tighter than >>, so this is (176 - width) / 2. With a 16-pixel font,
        // the three lines sit at y 75, 96 and 117.
        drawOutlinedString(graphics, "更多精彩游戏", 176 - textFont.stringWidth("更多精彩游戏") >> 1, (208 - textFont.getHeight() >> 1) - textFont.getHeight() - 5, 0, 16777215);
        drawOutlinedString(graphics, "尽在游戏频道", 176 - textFont.stringWidth("尽在游戏频道") >> 1, 208 - textFont.getHeight() >> 1, 0, 16777215);
        drawOutlinedString(graphics, "wap.games.example", 176 - textFont.stringWidth("wap.games.example") >> 1, (208 - textFont.getHeight() >> 1) + textFont.getHeight() + 5, 0, 16777215);
        drawOutlinedString(graphics, "确定", 0, 208 - graphics.getFont().getHeight(), 0, 16777215);
        drawOutlinedString(graphics, "退出", 176 - textFont.stringWidth("退出"), 208 - graphics.getFont().getHeight(), 0, 16777215);
    }

    private void handleAboutInput() {
        if (isKeyPressed(64)) {
            dirty = true;
        } else if (isKeyPressed(32)) {
            openWebsite();
            setFlag(currentSoundId, true);
            gameMain.quit();
            dirty = true;
        }
    }

    private static void openWebsite() {
        // Any failure of the request is only printed. Callers carry on as if it had succeeded.
        try {
            Main.instance.platformRequest("http://games.example/go");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void openOptions() {
        setMode((byte)46, 4, null);
    }

    private void returnToTitle() {
        setMode((byte)40, 6, null);
    }

    private static void drawConfirmExit(Graphics graphics) {
        drawBox(graphics, 0, 0, 176, 208, 0, 0);
        graphics.drawImage(getImage(27), 0, 0, 20);
        drawOutlinedString(graphics, "你确认访问游戏频道", 176 - textFont.stringWidth("你确认访问游戏频道") >> 1, (208 - textFont.getHeight() >> 1) - textFont.getHeight() - 5, 0, 16777215);
        drawOutlinedString(graphics, "并退出游戏么？", 176 - textFont.stringWidth("并退出游戏么？") >> 1, 208 - textFont.getHeight() >> 1, 0, 16777215);
        drawOutlinedString(graphics, "确定", 0, 208 - graphics.getFont().getHeight(), 0, 16777215);
        drawOutlinedString(graphics, "返回", 176 - textFont.stringWidth("返回"), 208 - graphics.getFont().getHeight(), 0, 16777215);
    }

    private void handleConfirmExit() {
        if (isKeyPressed(64)) {
            this.returnToTitle();
        } else if (isKeyPressed(32)) {
            // Unlike the about screen, this opens the site without quitting.
            openWebsite();
            dirty = true;
        }

    }

    /**
     * exitPrompt picks both the wording of mode 42 and what each key does there.
     */
    private void setExitConfirm(boolean show) {
        exitPrompt = show;
        setMode((byte)42, 4, null);
    }

    private void handleExitConfirmed() {
        if (exitPrompt) {
            setMode((byte)40, 6, null);
        } else {
            this.resumeGame();
        }

    }

    private void drawExitDialog(Graphics graphics) {
        clearScreen(graphics, 0);
        if (exitPrompt) {
            drawOutlinedString(graphics, "确定退出", (176 - textFont.stringWidth("确定退出？")) / 2, (208 - textFont.getHeight()) / 2, 0, 16777215);
        } else {
            drawOutlinedString(graphics, "是否返回主菜单", (176 - textFont.stringWidth("是否返回主菜单")) / 2, (208 - textFont.getHeight()) / 2, 0, 16777215);
        }

        drawOutlinedString(graphics, "是", 0, 208 - textFont.getHeight(), 0, 16777215);
        drawOutlinedString(graphics, "否", 176 - textFont.stringWidth("否"), 208 - textFont.getHeight(), 0, 16777215);
    }

    private void handleExitInput() {
        if (isKeyPressed(64)) {
            this.handleExitConfirmed();
        } else if (isKeyPressed(32)) {
            // When leaving a running game, the menu is confirmed and the mode switched before
            // resetGameState releases the scene.
            if (exitPrompt) {
                this.openQuitPrompt();
            } else {
                this.confirmMenu();
                setMode((byte)40, 7, null);
                this.resetGameState();
            }
        }

    }

    private void openHelp() {
        setMode((byte)7, 4, null);
    }

    private void cancelExit() {
        setMode((byte)40, 6, null);
    }

    private void drawSoundSettings(Graphics graphics) {
        clearScreen(graphics, 0);
        // The label and the value are both placed from the width of "声音", at -15 and +25 around
        // the centre, so they sit side by side.
        drawOutlinedString(graphics, "声音", (176 - textFont.stringWidth("声音")) / 2 - 15, (208 - textFont.getHeight()) / 2, 0, 16777215);
        drawOutlinedString(graphics, soundEnabled ? "开" : "关", (176 - textFont.stringWidth("声音")) / 2 + 25, (208 - textFont.getHeight()) / 2, 0, 16777215);
        this.drawLeftIcon(graphics, 0, 208);
        this.drawBottomIcon(graphics, 176, 208);
    }

    private void handleSoundSettings() {
        if (isKeyPressed(176)) {
            soundEnabled = !soundEnabled;
            if (soundEnabled) {
                // A sound id of -1 means none has been chosen; 0 is used in that case.
                if (currentSoundId == -1) {
                    currentSoundId = 0;
                }

                // The current sound is stopped before anything starts, so two never play at once.
                // Track 0 restarts whatever currentSoundId holds.
                stopCurrentSound();
                goToScene(0, currentSoundLoops);
            } else {
                stopCurrentSound();
            }
        } else if (isKeyPressed(64)) {
            this.cancelExit();
        }

    }

    /**
     * Three flags steer this method, in order: dirty2 reloads data tables, dialogOpen2 calls
     * startNewGame, and active resets to a fresh game. All three are cleared at the end, so a
     * later entry only rebuilds the scene.
     */
    private void initializeGame() {
        if (dirty2) {
            loadStrings();
            runScript();
            loadGoods();
            loadTasks();
            loadSkills();
        }

        if (dialogOpen2) {
            startNewGame();
        }

        if (active) {
            currentLevel = -1;
            inBattle = false;
            cameraY = 0;
            cameraX = 0;
            dialogOpen = false;
            loadingDone = false;
            cursorX = 0;
            cursorY = 0;
            listCapacity = 0;
            // -1 in cursorX2 and actionIndex2 means "no stored player position". The player is
            // only moved further down when both are set.
            cursorX2 = -1;
            actionIndex2 = -1;
            initPassableFlags();
            heroPack.reset();
            obtainItem(0, false);
            obtainItem(1, false);
            obtainItem(2, false);
            gold = 0;

            // Each of the three slots gets a new EquipStats. Only slot 0 starts with equipIds[0] =
            // 0, and updateMax runs after the equipment is set.
            for (int i = 0; i < this.slots.length; ++i) {
                this.slots[i] = new EquipStats();
                if (i == 0) {
                    this.slots[0].equipIds[0] = 0;
                }

                this.slots[i].updateMax();
            }
        }

        initSprites();
        alignSpriteSide2(listCapacity);
        int sceneId = this.parseScene();
        int layerId = this.parseLayers(sceneId);
        loadScript(layerId);

        // Every animation is loaded before any animation images are loaded.
        for (int i = 0; i < chunkShorts.length; ++i) {
            short animId = chunkShorts[i];
            loadAnim(animId);
        }

        for (int i = 0; i < chunkShorts.length; ++i) {
            short animId = chunkShorts[i];
            loadAnimImages(animId, false);
        }

        loadMap(0, listCapacity);
        initBuffers();
        effectCount = 0;
        spriteCount = 0;
        chunkInts = new int[chunkOffset];
        chunkIndex = new int[chunkOffset];

        // -1 in chunkInts means "keep the flags and position loaded from data".
        for (int i = 0; i < chunkOffset; ++i) {
            chunkInts[i] = -1;
            chunkIndex[i] = 0;
        }

        for (int i = 0; i < chunkOffset; ++i) {
            Actor sprite = sprites[i];
            sprite.loadFromData(i);
            sprite.onEnter();
            // An override replaces flags and position, except for kind 2 sprites. posY copies
            // posZ. levelTable and expTable must hold at least chunkOffset entries.
            if (chunkInts[i] != -1 && sprite.kind != 2) {
                sprite.flags = chunkInts[i];
                sprite.posX = levelTable[i];
                sprite.posZ = expTable[i];
                sprite.posY = sprite.posZ;
            }

            collectVisible(i);
            // spriteCount grows only as each sprite finishes loading, so it always equals the
            // number of initialised sprites.
            ++spriteCount;
        }

        if (cursorX2 != -1 && actionIndex2 != -1) {
            Actor.player.posX = cursorX2;
            Actor.player.posY = actionIndex2;
        }

        setFocus(Actor.player, true);
        fadeOut = true;
        active = false;
        dialogOpen2 = false;
        dirty2 = false;
        this.openShop(heroPack.findItem(new int[]{0, 1}), 3, 25);
        alignSpriteSide();
    }

    /**
     * Actor.player is dropped first. Scene, sprite, map and script data are then released, with a
     * collection at the end to return the memory.
     */
    private static void resetGameState() {
        cellVisible = false;
        Actor.player = null;
        loadScene(24);
        loadScene(50);
        loadScene(51);
        loadScene(56);
        loadScene(19);
        hideTip();
        resetScroll();
        clearScene();
        clearSprites();
        clearAnims();
        resetSprites();
        clearMapData();
        releaseMapData();
        stopScript();
        System.gc();
    }

    private static void alignSpriteSide() {
        Actor actor;
        // Faces the type 17 sprite by which half of the width it is in, e.g. with eventCountG 20
        // the split is at x 10. A sprite exactly on the split keeps its facing.
        if ((actor = findSpriteByType(17)).posX < eventCountG / 2) {
            actor.facing = Actor.FLAG_SIDE;
        } else if (actor.posX > eventCountG / 2) {
            actor.facing = Actor.FLAG_FACE_RIGHT;
        }

    }

    private void handleScreenInput() {
        // Overlays take input in priority order: pause, toast, help, hint. While it is the enemy's
        // turn or a battle is lost, no screen input is handled at all.
        if (this.paused) {
            if (isKeyPressed(64)) {
                this.paused = false;
                goToScene(currentSoundId, currentSoundLoops);
            }
        } else if (iconLoaded) {
            this.updateToast();
        } else if (helpShown) {
            this.backToTroopMenu();
        } else if (hintActive) {
            this.updateHint();
        } else if (!enemyTurn) {
            if (!this.battleLost) {
                switch (this.screenState) {
                    case 1:
                        return;
                    case 2:
                        return;
                    case 4:
                        this.checkStartBattle();
                        return;
                    case 5:
                    case 6:
                        // Leaving these screens returns to the options screen (31) when critical
                        // is set, otherwise to the title (40).
                        if (isKeyPressed(64)) {
                            if (critical) {
                                setMode((byte)31, 2, null);
                            } else {
                                setMode((byte)40, 2, null);
                            }
                        }
                        break;
                    case 7:
                        this.handleSoundSettings();
                        return;
                    case 10:
                        this.handleMainInput();
                        return;
                    case 12:
                        assignArmy();
                        return;
                    case 13:
                    case 14:
                        // battleOver is cleared only after the reset and the switch to the title.
                        // The ending screen (13) sets it again on every paint.
                        if (anyKeyPressed()) {
                            resetGameState();
                            setMode((byte)40, 7, null);
                            battleOver = false;
                        }
                        break;
                    case 15:
                        handleListNavigation();
                        return;
                    case 16:
                        this.handleTroopSelect();
                        return;
                    case 17:
                        this.updateScout();
                        return;
                    case 18:
                        handleStatsInput();
                        return;
                    case 19:
                        handleListInput();
                        return;
                    case 20:
                        this.handleSoldierInput();
                        return;
                    case 21:
                        handleShopInput();
                        return;
                    case 22:
                        this.handleSoldierDetailInput();
                        return;
                    case 23:
                        this.handleRestScreen();
                        return;
                    case 24:
                        this.confirmItemUse();
                        return;
                    case 25:
                        this.handleDialogInput();
                        return;
                    case 26:
                        this.handleSearchInput();
                        return;
                    case 28:
                        this.handleMainMenuInput();
                        return;
                    case 31:
                        this.handleOptionsInput();
                        return;
                    case 32:
                        this.handleShopInput2();
                        return;
                    case 33:
                        this.handleBuyDialogInput();
                        return;
                    case 34:
                        this.handleRecruitInput();
                        return;
                    case 35:
                        return;
                    case 36:
                        this.handleTroopSelect2();
                        return;
                    case 37:
                        this.handleConfirmRecruit();
                        return;
                    case 38:
                        this.handleRestInput();
                        return;
                    case 39:
                        this.confirmUseInput();
                        return;
                    case 40:
                        this.handleMainMenuInput2();
                        return;
                    case 41:
                        this.handleReviveInput();
                        return;
                    case 42:
                        this.handleExitInput();
                        return;
                    case 43:
                        this.handleMapInput();
                        break;
                    case 44:
                        this.handleMenuInput();
                        return;
                    case 45:
                        this.handleAboutInput();
                        return;
                    case 46:
                        this.handleConfirmExit();
                        return;
                    case 100:
                        return;
                    default:
                        break;
                }
            }
        }

    }

    public final void paint(Graphics graphics) {
        graphics.setFont(textFont);
        // A lost battle, then pause, then help take over the whole screen, in that order. The
        // screen switch and overlays are skipped.
        if (this.battleLost) {
            clearScreen(graphics, 0);
            this.paintProgress(graphics);
        } else if (this.paused) {
            clearScreen(graphics, 0);
            graphics.setColor(16777215);
            // Centred as (176 - width) >> 1 at y 104, half of the 208 height.
            graphics.drawString("暂停", 176 - graphics.getFont().stringWidth("暂停") >> 1, 104, 20);
            this.drawBottomIcon(graphics, 176, 208);
            // Repeated on every paused paint, not only once.
            setFlag(currentSoundId, false);
        } else if (helpShown) {
            this.drawSaveDialog(graphics);
        } else {
            switch (this.screenState) {
                case 1:
                    drawTimedNotice(graphics);
                    break;
                case 2:
                    clearScreen(graphics, 0);
                    drawSoundOff(graphics);
                    this.drawLeftIcon(graphics, 0, 208);
                    this.drawBottomIcon(graphics, 176, 208);
                    break;
                case 4:
                    drawPressAnyKey(graphics);
                    break;
                case 5:
                case 6:
                    clearScreen(graphics, 0);
                    graphics.setColor(0);
                    scrollDialog();
                    this.paintDialog(graphics);
                    this.drawBottomIcon(graphics, 176, 208);
                    break;
                case 7:
                    this.drawSoundSettings(graphics);
                    break;
                case 10:
                    this.drawGameScreen(graphics);
                    break;
                case 12:
                    drawHeroInfo(graphics);
                    break;
                case 13:
                    battleOver = true;
                    ++this.animFrame4;
                    graphics.drawImage(getImage(8), 0, -6, 20);
                    if (this.animFrame4 % 8 >= 0 && this.animFrame4 % 8 < 4) {
                        drawOutlinedString(graphics, "任意键返回", (176 - textFont.stringWidth("任意键返回")) / 2, 208 - textFont.getHeight() * 3, 9991485, 16777215);
                    }
                    break;
                case 14:
                    // The counter stops at 120 so it can never overflow. This state draws nothing.
                    if (this.animFrame4 < 120) {
                        ++this.animFrame4;
                    }
                    break;
                case 15:
                    this.drawAnimatedScreen(graphics);
                    break;
                case 16:
                    this.drawDetailScreen(graphics);
                    break;
                case 17:
                    this.drawItemList(graphics);
                    break;
                case 18:
                    drawStatsPanel(graphics);
                    break;
                case 19:
                    this.drawItemList2(graphics);
                    break;
                case 20:
                    this.drawSoldierList(graphics);
                    break;
                case 21:
                    this.drawShopList(graphics);
                    break;
                case 22:
                    this.drawSoldierDetail(graphics);
                    break;
                case 23:
                    this.drawRestScreen(graphics);
                    break;
                case 24:
                    this.drawItemScreen(graphics);
                    break;
                case 25:
                    this.drawLevel(graphics);
                    break;
                case 26:
                    this.drawSearch(graphics);
                    break;
                case 28:
                    this.drawMainMenu(graphics);
                    break;
                case 31:
                    this.drawOptions(graphics);
                    break;
                case 32:
                    this.drawShopScreen(graphics);
                    break;
                case 33:
                    this.drawBuyDialog(graphics);
                    break;
                case 34:
                    this.drawRecruit(graphics);
                    break;
                case 36:
                    this.drawTroopSelect(graphics);
                    break;
                case 37:
                    this.drawCharacterInfo(graphics);
                    break;
                case 38:
                    this.drawSkillPanel(graphics);
                    break;
                case 39:
                    this.drawConfirmUse(graphics);
                    break;
                case 40:
                    this.drawTitle(graphics);
                    break;
                case 41:
                    this.drawActor(graphics, getActor(17));
                    break;
                case 42:
                    this.drawExitDialog(graphics);
                    break;
                case 43:
                    this.drawMapPanel(graphics);
                    break;
                case 44:
                    this.drawUpgradePanel(graphics);
                    break;
                case 45:
                    drawAboutScreen(graphics);
                    break;
                case 46:
                    drawConfirmExit(graphics);
                    break;
                default:
                    break;
            }

            // Overlays are skipped while critical is set. The toast and the notice below still
            // draw.
            if (!critical) {
                if (eventWait) {
                    this.updateFlash();
                    this.drawEventEffect(graphics);
                }

                // Covers the whole screen in black while fading out, or once fadeCounter reaches
                // 10.
                if (fadeOut || fadeCounter >= 10) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                }

                if (shopOpen) {
                    this.updateTip();
                    drawLoadingScreen(graphics);
                }

                if (creditsActive) {
                    this.updateCredits();
                    this.paintCredits(graphics);
                }

                if (hintActive) {
                    this.paintHint(graphics);
                }

                if (fadeActive) {
                    this.paintFlash(graphics);
                }

                if (cameraMoving) {
                    this.updatePulse();
                }

                if (enemyTurn) {
                    this.drawTreasureBox(graphics);
                }
            }

            if (iconLoaded) {
                this.paintToast(graphics);
            }

            if (creditsDone) {
                paintNotice(graphics);
            }
        }

    }

    /**
     * Pads on the left with zeros, e.g. (7, 3) gives "007". Longer numbers are returned whole:
     * (1234, 3) gives "1234".
     */
    private static String padNumber(int value, int width) {
        String text = String.valueOf(value);
        int missing;
        if ((missing = width - text.length()) > 0) {
            for(int i = 0; i < missing; ++i) {
                text = new StringBuffer("0").append(text).toString();
            }
        }

        return text;
    }

    private void drawGameScreen(Graphics graphics) {
        if (mpBarShown) {
            this.drawShake(graphics);
        }

        // Pending sprites are brought in before the update loop, so they update and draw in the
        // frame they appear. Each is swapped from freeSpriteTop to just past the active ones,
        // renumbered, and the vacated slot cleared.
        if (pendingSpawns > 0) {
            for(int i = 0; i < pendingSpawns; ++i) {
                int spriteIndex = i + spriteCount;
                swapSprites(sprites, spriteIndex, freeSpriteTop);
                sprites[spriteIndex].index = spriteIndex;
                sprites[freeSpriteTop].clear();
                collectVisible(spriteIndex);
                ++freeSpriteTop;
            }

            spriteCount += pendingSpawns;
            pendingSpawns = 0;
        }

        for(int i = 0; i < spriteCount; ++i) {
            sprites[i].update();
        }

        // Effects are sorted before drawing, so the array order is the draw order.
        sortScene(effectSprites, effectCount);
        setSoundEnabled(false);
        paintMap();
        // The map is painted into backBuffer first and then copied in one call. Transform 0 draws
        // the image unchanged, and anchor 0 counts as top-left.
        graphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 0, 0, 0);
        if (fighting) {
            audio.render(graphics);
        }

        for(int i = 0; i < effectCount; ++i) {
            effectSprites[i].render(graphics);
        }

        this.drawTileLayer(graphics);
        this.checkAutoHeal();
        if (listCapacity != 53 && listCapacity != 50) {
            // The HUD is left out once the ending screen has set battleOver.
            if (battleOver) {
                return;
            }

            this.drawHud(graphics);
        }

        if (cursorY == -1) {
            cursorY = 0;
        }

    }

    private void checkAutoHeal() {
        if (heroPack != null) {
            Player player;
            // Zero HP only counts as death when none of the five blocking flags is set. Otherwise
            // the check waits for a later frame.
            if ((player = getActor(17)).hp <= 0) {
                if (!critical && !blockedA && !buyMode && !autoSave && !confirmExit) {
                    player.dead = true;
                    this.onPlayerDead();
                    return;
                }
                return;
            }

            // Below a quarter of max HP, use the first item on the lead actor automatically
            if ((player.hp > 0 || player.mp > 0) && player.hp < player.maxHp / 4 && heroPack.getItem(0) != null) {
                useItem(heroPack.getItem(0), new Player[]{actors[0]});
                showTip("自动回血");
                // The type 30 sprite plays the heal effect. Both actions are set before
                // actionState is forced to 2.
                Actor effect = findSpriteByType(30);
                effect.setAction(8, false);
                effect.setAction(16, false);
                effect.actionState = 2;
            }
        }

    }
}
