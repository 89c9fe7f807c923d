/*
 * Runs a whole MIDP game on one full-screen canvas. run() loops on its own thread: it samples the
 * queued key state, sends input to the handler for the current screenState, then repaints and
 * sleeps to fill a 50 ms frame. Every screen change goes through startTransition, which records a
 * pending state. updateTransition later calls leaveScreen and enterScreen as the flag bits ask and
 * switches screenState, while paint draws the matching screen and then the fade, dialog, story,
 * hint, flash, toast and floating-text overlays. Entering play loads one scene entry, its
 * cutscenes and scripts, and a tile map from packed resources. Each frame after that updates and
 * sorts the actors and draws the tile layers through a back buffer, while a small script
 * interpreter (runScript, executeCommand, nextCommand) sequences dialogs, fades, shops and
 * variables. Nearly all state is static and shared by the game thread, the paint callback and the
 * loading-bar thread.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import game.Main;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas supplies paint, the key callbacks and the show and hide notices, and Runnable lets run()
 * serve as the game thread. Other code reaches the one instance through getInstance, which returns
 * Main.game.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * Name of the RecordStore with the single save record. saveGame adds or overwrites record 1,
     * and loadSavedGame reads record 1.
     */
    private static final String SAVE_STORE = "save";

    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style, small size. largeFont is bold
     * and large. The static block makes textFont the small font, and every layout metric below is
     * derived from it.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font largeFont = Font.getFont(0, 1, 16);
    public static Font textFont;
    /**
     * Width of one full-width glyph. Dialog columns, toast centring and dialog character placement
     * all assume every character is this wide.
     */
    public static final int charWidth;
    /**
     * Font height, used as the line pitch for dialogs, credits, story, hint and weapon rows.
     */
    public static final int lineHeight;
    public Main gameMain;
    /**
     * Set by hideNotify. While it is set, paint shows only the pause screen and handleScreenInput
     * only waits for key bit 64, which clears it and restarts the current track.
     */
    public boolean paused;
    /**
     * run() loops until this is set, then stops and frees the current sound and calls
     * gameMain.quit().
     */
    public boolean quitRequested;
    /**
     * loadSave, startFresh and reloadData are one-shot requests read by initializeGame, which
     * clears all three once the level is built.
     */
    public boolean loadSave;
    public boolean startFresh;
    public boolean reloadData;
    /**
     * Set on every paint of the game-over screen (13). While it is set, drawGameScreen returns
     * before drawing the HUD.
     */
    public boolean battleOver;
    /**
     * Scene index. It is the entry read from c.bin and p0.bin and the row of Resources.frameTable
     * used for tile images. It is saved and restored with the game.
     */
    public static int levelId;
    public static int maxLevel;
    /**
     * Three team slots. Each EquipStats keeps general ids in equipIds, where -1 is empty, and an
     * energy value that addReserveTroops tops up from the reserve.
     */
    public EquipStats[] slots = new EquipStats[3];
    /**
     * Set by script command 23, which then calls applyTier on every scene entity.
     */
    public static int enemyTier;
    /**
     * Player start position for the next level load. initializeGame moves Actor.player there after
     * the scene is built, and script command 27 only places the player while both are -1.
     */
    public static int entryX;
    public static int entryY;
    /**
     * Per-entity replacement positions. initializeGame reads them only for entities whose
     * overrideFlags entry is not -1, and it refills overrideFlags with -1 on every load.
     */
    public static int[] overrideX;
    public static int[] overrideZ;
    /**
     * Frame counter for the end screens: screen 13 blinks its text from it, and screen 14 counts
     * it up to 120.
     */
    public int endScreenFrame;
    /**
     * Money. addGold keeps it between 0 and 99999999.
     */
    public static int gold;
    /**
     * Upper bound for reserve. addReserve clamps reserve into 0..reserveMax, and script command 38
     * changes either value.
     */
    public static int reserveMax;
    public static int reserve;
    public static int markX;
    public static int markY;
    /**
     * Drawn over the tile map only while fighting is set.
     */
    public static SpriteManager spriteManager;
    public static Vector orbMotions;
    public static boolean loadingDone;
    public static boolean dialogOpen;
    /**
     * Set by script command 44. cameraY selects the downward view step in updateView and gates the
     * weapon and facing changes in commands 44 and 47. Both values are saved.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * currentWeapon indexes weaponNames and the per-weapon arrays in bag. lastWeapon + 1 is the
     * number of weapons the weapon tab scroll bar counts.
     */
    public static int lastWeapon;
    public static int currentWeapon;
    /**
     * Follow pairing set by script command 46. followActive is true when the command's third
     * argument is 0.
     */
    public static Actor follower;
    public static Actor followTarget;
    public static boolean followActive;
    /**
     * HUD bar colours. drawHud recomputes them every frame so they can blink.
     */
    public static int hpBarColor;
    public static int mpBarColor;
    /**
     * Counts paints of the press-any-key screen for its blink.
     */
    public static int blinkFrame;
    public static String[] menuItems;
    public int menuCursor;
    /**
     * Instance initialisers run after the static block, so menuItems already holds its 7 entries
     * here.
     */
    public int menuCount = menuItems.length;
    /**
     * True when the exit dialog is the title's quit prompt, false when it asks whether to return
     * to the main menu from the in-game options.
     */
    public boolean exitPrompt;
    /**
     * State for drawRevealImage: the strip count, the strip height and how many rows of each strip
     * are shown so far.
     */
    public static int stripCount;
    public static int stripHeight;
    public static int stripReveal;
    /**
     * Set by script command 34 when its argument is 0.
     */
    public static boolean hidden;
    public static boolean fighting;
    /**
     * Guards the revive prompt so checkAutoHeal opens it only once per death.
     */
    public static boolean revivePromptOpen;
    /**
     * While set, handleScreenInput routes keys to handleSaveInput and paint draws only the save
     * dialog.
     */
    public static boolean savePromptOpen;
    /**
     * Translation applied by drawMenuFrame and drawShopScreen before drawing panel contents. The
     * list drawers undo it again.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Troop-menu tab: 0 status, 1 items, 2 weapons, 3 options, following openTab. The tab handlers
     * wrap it between 0 and lastTab.
     */
    public static int tabIndex;
    /**
     * Set while the troop menu is open. paint then skips the fade, dialog, story, hint, flash,
     * wait and treasure-box overlays, and checkAutoHeal will not open the revive prompt.
     */
    public static boolean troopMenuOpen;
    public static String[] tabNames;
    public static int lastTab;
    /**
     * One-frame flags from a tab change. drawMenuFrame moves the matching arrow 5 px outward once
     * and clears the flag.
     */
    public static boolean nextPressed;
    public static boolean prevPressed;
    /**
     * Display actors for the three slots, rebuilt by handleGeneralConfirmInput from each slot's
     * first general.
     */
    public Actor[] heroes = new Actor[3];
    /**
     * Cursor shared by two screens: the team slot on the team list and the stat row on the status
     * tab.
     */
    public int heroCursor = 0;
    public int menuAnimFrame;
    /**
     * Slot chosen on the team list, used by assignArmy. subCursor picks a position 0..3 inside it.
     */
    public int selectedSlot;
    public int subCursor;
    public int cursorCount = 3;
    /**
     * Scroll offset and cursor for the general list. Both index allies.
     */
    public int generalScroll;
    public int generalCursor;
    /**
     * Index into allies of the general chosen to receive an item.
     */
    public int allyCursor;
    /**
     * The confirm box is 120x40 at (28, 84), which is centred across the 176-pixel width.
     */
    public static int confirmBoxWidth;
    public static int confirmBoxHeight;
    public static int confirmBoxX;
    public static int confirmBoxY;
    /**
     * Rows per visible page in the general and soldier lists.
     */
    public int listPageSize = 3;
    /**
     * Scroll offset and cursor for the soldier list, both indexes into actors.
     */
    public int soldierScroll;
    public int soldierCursor;
    public Player selectedSoldier;
    /**
     * Parallel arrays: statHints[i] is the scrolling help line for statLabels[i] on the status
     * tab.
     */
    public static String[] statLabels;
    public static String[] statHints;
    /**
     * scrollTextX is the x of the scrolling description line. The draw methods move it left 3 px
     * per paint and reset it to 150 once the text has passed x 22.
     */
    public static int scrollTextX;
    public static int scrollTextY;
    public static int statRowHeight;
    public static int statCount;
    /**
     * One name per weapon, indexed by currentWeapon.
     */
    public String[] weaponNames = new String[]{"混沌之刃", "放逐之斧", "欲望之枪", "审判之拳"};
    public String[] weaponStatLabels = {"等级","攻击力","经验","升级"};
    /**
     * Indexed by the current weapon's level. Only levels 0..3 have an entry.
     */
    public int[] weaponLevelExp = {1000,1000,5000,10000};
    /**
     * Holds per-weapon levels, exps and attacks. drawUpgradePanel calls refresh before reading
     * them, and loadSavedGame restores levels and exps and then calls refresh.
     */
    public static DialogBox bag;
    /**
     * Per-frame copies of the current weapon's values, filled by drawUpgradePanel before drawing
     * them.
     */
    public byte weaponLevel;
    public int weaponAttack;
    public int weaponExp;
    public int weaponLevelCost;
    /**
     * State for list screen 19: its entries, their count and a page of 4 columns.
     */
    public Enemy[] enemies;
    public int itemCount;
    public int columns = 4;
    /**
     * cursorCol is the first visible entry and cursorRow the selected one.
     */
    public int cursorCol;
    public int cursorRow;
    /**
     * Entries of the options tab. Index 1 is the sound toggle, whose on/off text drawOptions draws
     * on that row.
     */
    public static String[] optionItems;
    public int rowHeight = 20;
    public static int optionCursor;
    /**
     * Read from optionItems after the static block has filled it, so it is 4.
     */
    public int optionCount = optionItems.length;
    /**
     * Only the row at hotspotIndex is ever written, by openMapView.
     */
    public int[][] hitBoxes = new int[100][2];
    /**
     * Map marker set by script command 43: the hitBoxes row to use and the marker offset from the
     * map image's top-left.
     */
    public static int hotspotIndex;
    /**
     * With the canvas at the full 176 width, mapPanelX is (176 - 176) >> 1 = 0 and halfWidth is 88.
     */
    public static int hotspotX;
    public static int hotspotY;
    /**
     * Map panel geometry. With the full 176x208 panel, the frame fills the screen.
     */
    public int mapPanelWidth = 176;
    public int mapPanelHeight = 208;
    public int mapPanelX = (176 - mapPanelWidth) >> 1;
    /**
     * Shift binds looser than subtraction, so this is (208 - mapPanelHeight) >> 1, which is 0 for
     * the full height.
     */
    public int mapPanelY = 208 - mapPanelHeight >> 1;
    public int halfWidth = mapPanelWidth / 2;
    public int headerY = 63;
    /**
     * centerX and centerY are the on-screen top-left of the map image, 88 and 63 at first.
     * openMapView and handleMapInput move them, and they are never reset between views.
     */
    public int centerX = halfWidth + mapPanelX;
    public int centerY = headerY + mapPanelY;
    public static boolean mapViewOpen;
    /**
     * Image ids for the two map views. mapIndex selects one.
     */
    public static int[] effectBuffer;
    /**
     * Set by script command 43 and copied to mapIndex by openMapView, so it must be 0 or 1 to
     * index effectBuffer.
     */
    public static int buffTimer;
    public static int mapIndex;
    /**
     * Set by openTask and cleared by closeTask. currentTask is -1 when no task is open.
     */
    public static boolean taskOpen;
    public static boolean autoPlay;
    /**
     * Holds the frame start time from run(), then sleepRemaining overwrites it with the elapsed
     * milliseconds.
     */
    public static long lastFrameTime;
    /**
     * Global frame counter, wrapped to 0 after 5000. Blinking HUD bars and the map marker show
     * while frameIndex % 6 is 3, 4 or 5.
     */
    public static int frameIndex;
    /**
     * 64 script variables, addressed by index in script commands 0 and 1. They are saved and
     * loaded in full.
     */
    public static final short[] scriptVars;

    /**
     * New games start with variables 0 and 1 at 1 and all others at 0.
     */
    private static void resetScriptVars() {
        scriptVars[0] = 1;
        scriptVars[1] = 1;
        scriptVars[2] = 0;
        for (int i = 3; i < scriptVars.length; i++) {
            scriptVars[i] = 0;
        }
    }

    public static int scriptCount;
    /**
     * Running script and the index of its current command. stopScript sets both to -1.
     */
    public static int scriptId;
    public static int scriptPos;
    /**
     * scripts[script][command] is one command array: element 0 is the opcode and the rest are its
     * arguments, as built by loadScript.
     */
    public static short[][][] scripts;
    /**
     * One header short per script, read by loadScript.
     */
    public static short[] scriptHeaders;
    /**
     * Only while this is set does runScript execute a command. handleMainInput also ignores the
     * soft keys while it is set.
     */
    public static boolean scriptRunning;
    /**
     * Save-prompt box: one text line with 8 px padding above and below, centred vertically.
     */
    public static final int saveBoxHeight;
    public static final int saveBoxTop;
    public static final int saveTextY;
    /**
     * True on the first call of a command after startScript or nextCommand. Waiting commands do
     * their setup on that call, clear the flag, and poll a completion flag on later calls.
     */
    public static boolean scriptStepped;
    /**
     * Script command 33 waits until the sprite's animation has been reported done more than
     * animWaitLimit times.
     */
    public static int animWaitLimit;
    public static int animWaitCount;
    /**
     * Set by hideNotify and cleared by showNotify. playSound records the track but does not start
     * it while this is set.
     */
    public static boolean canvasHidden;
    /**
     * Current screen id, chosen by paint and handleScreenInput. It only changes at the end of
     * updateTransition.
     */
    public byte screenState;
    public byte previousState;
    /**
     * Screen to switch to when the running transition completes. previousState is the one being
     * left.
     */
    public byte pendingState;
    /**
     * Reset by each startTransition. drawTimedNotice counts it to 45 paints.
     */
    public static int transitionTimer;
    /**
     * Bits of the running transition: 1 loading bar, 2 leaveScreen, 4 enterScreen, 0x10 restart
     * music. Bit 8 acts in startTransition itself.
     */
    public int transitionFlags;
    /**
     * Becomes true once updateTransition has run the leave and enter steps. The loading-bar thread
     * then speeds up.
     */
    public boolean transitionSwitched;
    public boolean inTransition;
    /**
     * progress is the loading-bar width in pixels, 0..176. progressStep is how far it grows per 30
     * ms tick.
     */
    public boolean showProgress;
    public int progress = 0;
    public int progressStep = 1;
    public static String[] bagLabels;
    public static int bagCount;
    public static Image backgroundImage;
    /**
     * Scrolling text for the help and about screens. creditsY is the y of the first line, moving
     * up 2 px per paint.
     */
    public static String[] creditLines;
    public static int creditsHeight;
    public static int creditsY;
    public static boolean creditsBlackBackground;
    public static Image creditsImage;
    /**
     * Dialog overlay state. dialogClosed tells script command 9 that the last page was confirmed.
     */
    public static boolean dialogShowing;
    /**
     * 0 for no portrait, 1 for the left one, 2 for the right one. It also selects the entry of
     * portraitImageIds.
     */
    public static int dialogPortrait;
    public static boolean dialogClosed;
    /**
     * Index 0 is the plain text with '&' at highlighted positions, and index 1 holds the
     * highlighted characters at the same positions, as built by parseDialogText.
     */
    public static String[] dialogText;
    /**
     * The two rows of dialogText cut to the current page.
     */
    public static char[][] dialogPage;
    public static final int dialogColumns;
    /**
     * Bounds in dialogText of the current page.
     */
    public static int pageStart;
    public static int pageEnd;
    /**
     * How many characters of the page are shown. It grows as drawDialog types them out.
     */
    public static int visibleChars;
    /**
     * Paints between typed characters. drawDialog adds one character when charTimer exceeds it.
     */
    public static int charDelay;
    public static int charTimer;
    /**
     * Set when the current page reaches the end of the text. The next confirm then closes the
     * dialog.
     */
    public static boolean lastPage;
    public static final int dialogHeight;
    public static final int dialogTop;
    public static final int dialogTextTop;
    /**
     * Portrait shown above the dialog box, loaded from portraitImageIds by openDialog.
     */
    public static Image portraitImage;
    public static int[] portraitImageIds;
    /**
     * Toast state: one line centred in a framed box, closed by a key or after about 32 frames.
     */
    public static boolean toastShowing;
    public static String toastText;
    public static int toastTimer;
    public static boolean toastClosed;
    public static int toastX;
    public static final int toastHeight;
    public static final int toastTop;
    public static final int toastTextY;
    /**
     * Pickup text that rises 4 px per paint from near the bottom of the screen.
     */
    public static boolean floatingTextShowing;
    public static String floatingText;
    public static int floatingOffset;
    public static int hitCount;
    /**
     * Full-screen story text, revealed one pixel row per frame. storyDone tells script command 9
     * it was dismissed.
     */
    public static boolean storyShowing;
    public static boolean storyDone;
    public static int storyRevealHeight;
    public static String[] storyLines;
    public static int storyLineCount;
    public static int storyHeight;
    public static int storyTop;
    /**
     * Hint screen state: an optional image from "/hint" + id + ".png" and wrapped text below or
     * centred.
     */
    public static boolean hintShowing;
    public static String[] hintLines;
    public static int hintTimer;
    public static boolean hintClosed;
    public static boolean hintHasText;
    public static Image hintImage;
    public static int hintTextY;
    public static int hintImageX;
    public static int hintImageY;
    /**
     * Fade state. fadeLevel runs from 0 (clear) to 10 (black). fadeMode -1 is the inert fade that
     * resetFade sets.
     */
    public static boolean fadeRunning;
    public static boolean fadeDone;
    public static int fadeMode;
    public static int fadeLevel;
    /**
     * Set when a level is built. paint keeps the screen black until a script's startFade clears
     * it.
     */
    public static boolean fadeQueued;
    public static final int creditsBottom;
    /**
     * Flash overlay: alternates full-screen black and white for flashLength + 2 paints.
     */
    public static boolean flashActive;
    public static boolean flashDone;
    public static int flashTimer;
    public static int flashLength;
    /**
     * Screen shake: shakeStep walks through dirDx and dirDy until it passes shakeEnd.
     */
    public static boolean shakeActive;
    public static boolean shakeDone;
    public static int shakeStep;
    public static int shakeEnd;
    /**
     * Four shake offsets of 3 px, used in order: down, right, up, left.
     */
    public static final int[] dirDx;
    public static final int[] dirDy;
    /**
     * Script wait: counts frames in updateWait until waitTimer passes waitLength.
     */
    public static int waitTimer;
    public static int waitLength;
    public static boolean waitActive;
    public static boolean waitDone;
    /**
     * Slot in tasks of the open task, or -1. It is saved with the game.
     */
    public static int currentTask;
    /**
     * Set by closeShopMenu. Script command 18 waits for it before continuing.
     */
    public static boolean shopClosed;
    /**
     * Stock of the buy list, rebuilt by initShopGoods each time screen 28 is entered.
     */
    public MapData shopGoods;
    /**
     * 0 buying, 1 selling. It picks the list, the price rule and the quantity limits.
     */
    public static byte shopMode;
    public static boolean shopOpen;
    public String[] buyMenuItems;
    public int menuRowHeight;
    public static boolean shopListOpen;
    /**
     * Item the quantity dialog is for. unitPrice is its buy price, or half that when selling.
     */
    public ItemEntry tradeItem;
    /**
     * Quantity chosen in the dialog, at least 1.
     */
    public static int buyQuantity;
    public static int unitPrice;
    /**
     * Set while the quantity dialog is open. It stops checkAutoHeal from opening the revive
     * prompt.
     */
    public static boolean quantityDialogOpen;
    /**
     * Fees for the barracks search and rest entries, taken from script command 36.
     */
    public int searchFee;
    public int restFee;
    public int recruitCursor;
    public static boolean recruitOpen;
    public String[] recruitMenu;
    /**
     * While set, handleScreenInput ignores screen input and paint draws the locked-chest prompt.
     */
    public static boolean enemyTurn;
    /**
     * Six decimal digits for the reserve purchase, most significant first. digitCursor picks the
     * one edited.
     */
    public int[] reserveDigits;
    public int digitCursor;
    public String[] confirmMsgLines;
    public String[] searchResultLines;
    public boolean searchFound;
    public Player foundGeneral;
    public String[] restConfirmLines;
    public int enemyCount;
    public int enemyIndex;
    /**
     * Description of the selected entry in itemBag, shown by the marquee line.
     */
    public static String itemDescription;
    public static int enemyHp;
    public static int currentIndex;
    /**
     * The player's inventory. It is saved as pairs of (id, count) and refilled with three starter
     * items on a new game.
     */
    public static MapData heroPack;
    /**
     * The MapData shown by the current list. It is whichever bag openItemList last received:
     * filtered heroPack, shopGoods or the whole heroPack.
     */
    public static MapData itemBag;
    /**
     * Every item definition from goods.bin, where the array index is the item id.
     */
    public static ItemEntry[] goodsList;
    /**
     * One entry per task from task.bin. openTask and closeTask index it by slot, and its flags are
     * saved.
     */
    public static Dialog[] tasks;
    public static Enemy[] skillTable;
    public static NpcSkill[] npcSkillTable;
    /**
     * Every general from General.bin, where the array index equals the general's id.
     */
    public static Player[] actors;
    /**
     * Temporary list of player-faction generals for the general list and the item-use list. The
     * screens that close those lists set it back to null.
     */
    public static Player[] allies;
    /**
     * status values: 0 marks generals not yet recruited, and playerFaction marks those on the
     * player's side.
     */
    public static byte unrecruitedStatus;
    public static byte playerFaction;
    /**
     * When hasBounds is set, viewBounds holds {minX, minY, maxX, maxY} that replace the map edges
     * as limits in updateView.
     */
    public static boolean hasBounds;
    public static short[] viewBounds;
    /**
     * Top-left of the visible 176x208 window in map pixels.
     */
    public static int viewX;
    public static int viewY;
    /**
     * Map point the view centres on. updateView copies it from focusActor each call while one is
     * set.
     */
    public static int focusX;
    public static int focusY;
    /**
     * Remaining steps of the vertical jolt applied by updateView.
     */
    public static int viewJoltSteps;
    public static Actor focusActor;
    public static boolean viewSettled;
    /**
     * Pixel shifts from column and row indexes: 4 gives 16 px columns, and rows use 3 (8 px) on
     * layered maps and 4 (16 px) otherwise.
     */
    public static int tileShiftX;
    public static int tileShiftY;
    /**
     * mapCells[layer][row][col]. Layers 0 to 2 hold tile cells and layer 3 is the isometric grid,
     * as loadMap reads them.
     */
    public static short[][][] mapCells;
    public static Image[] tileImages;
    /**
     * How many tiles fit in one row of each layer's tile image, used to find a tile's source
     * position.
     */
    public static byte[] tilesPerRow;
    /**
     * True when the last map layer's flag is 1. It selects 8 px rows and the overlap-based sort in
     * sortScene.
     */
    public static boolean isLayered;
    public static int mapLayerCount;
    public static short[] layerRows;
    public static short[] layerCols;
    public static byte[] layerCellWidths;
    public static byte[] layerCellHeights;
    public static byte[] layerFlags;
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * Size of layer 0 in cells.
     */
    public static int sceneHeight;
    public static int sceneWidth;
    /**
     * Cell size in pixels of layer 0.
     */
    public static int cellW;
    public static int cellH;
    /**
     * Map size in pixels: cells times cell size.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Rows and columns of cells in the buffer size computed by initBuffers.
     */
    public static int bufferTileRows;
    public static int bufferTileCols;
    /**
     * Size and cell size of layer 3, the isometric grid.
     */
    public static int isoRows;
    public static int isoCols;
    public static int isoTileW;
    public static int isoTileH;
    public static int eventCountO;
    public static Graphics bufferGraphics;
    /**
     * Off-screen 176x208 image. paintMap draws tile layers 0 and 1 into it each frame, and
     * drawGameScreen copies it to the screen.
     */
    public static Image backBuffer;
    public static Random random;
    /**
     * When it is set, getStr indexes it directly. Otherwise each getStr call reads s.bin from the
     * start.
     */
    public static String[] stringTable;
    /**
     * Bytes of the current level's entry in c.bin. parseScene, parseCutscenes and loadScript read
     * consecutive sections of it.
     */
    public static byte[] sceneData;
    public static int sceneLayerByteCount;
    public static byte[] sceneLayerByte;
    public static int entityCount;
    /**
     * Animations the scene needs. initializeGame loads each of them and caches their images.
     */
    public static int sceneAnimCount;
    public static short[] sceneAnimIds;
    /**
     * -1 keeps an entity as loaded from data. Any other value replaces its flags and position with
     * the override values.
     */
    public static int[] overrideFlags;
    public static int[] chunkIndex;
    /**
     * Start offset in sceneData of each entity's record.
     */
    public static int[] entityOffsets;
    /**
     * Four shorts per entity, read from fixed offsets 14..28 of its record.
     */
    public static short[] entityRanges;
    public static short[] entityAreas;
    /**
     * Cutscene data from parseCutscenes. Each actor track is a run of 10-byte records.
     */
    public static int cutsceneCount;
    public static short[] cutsceneLengths;
    public static short[] cutsceneActorCounts;
    public static short[][] cutsceneActors;
    public static byte[][][] cutsceneTracks;
    public static int cutsceneIndex;
    public static int cutsceneFrame;
    public static boolean inEvent;
    public static boolean cutscenePaused;
    public static boolean cutsceneSkip;
    /**
     * Images shared by all animations, indexed by image id in Resources.imageNames. cacheSprite
     * fills it.
     */
    public static Image[] animImages;
    /**
     * Animations loaded on demand by getAnimation. animFlags mirrors each animation's flags.
     */
    public static Animation[] anims;
    public static int animCount;
    public static int[] animFlags;
    /**
     * UI image cache indexed like Resources.uiImagePaths. getImage loads an entry and releaseImage
     * drops it.
     */
    public static final Object[] images;
    /**
     * Fixed pool of maxActors actors. Slots 0..spriteCount-1 are active, and spawns are taken from
     * the top, below freeSpriteTop.
     */
    public static Actor[] sprites;
    /**
     * Active actors that can be drawn, in draw order after sortScene. Only the first visibleCount
     * entries are valid.
     */
    public static Actor[] visibleSprites;
    public static int visibleCount;
    public static int spriteCount;
    public static int maxActors;
    /**
     * Lowest pool slot handed out by activateNPC. It starts at maxActors and moves down with each
     * pooled spawn.
     */
    public static int freeSpriteTop;
    /**
     * Pooled spawns not yet moved into the active range. drawGameScreen absorbs them at the start
     * of the next frame.
     */
    public static int pendingSpawns;
    /**
     * Index of the packed file last opened by openEntry, 6 bytes per entry. Closing the stream
     * sets it back to null.
     */
    public static byte[] indexTable;
    public static int indexCount;
    /**
     * One Player per sound entry in sd.bin, created on first play and sized on the first playSound
     * call.
     */
    public static javax.microedition.media.Player[] audio;
    public static boolean soundEnabled;
    /**
     * Track that is current, or -1. It is kept while muted or hidden so the track can restart
     * later.
     */
    public static int currentSoundId;
    public static int currentSoundLoops;
    /**
     * Time of the last player operation. playSound waits 100 ms if another operation came sooner.
     */
    public static long lastSoundTime;
    /**
     * Key bits held in the current frame, as sampled by updateKeys.
     */
    public static int keyState;
    /**
     * Bits that went down this frame. keyReleased has the bits that went up.
     */
    public static int keyPressed;
    public static int keyReleased;
    /**
     * Bits pressed twice within 8 frames. It lasts until the next frame with no new press.
     */
    public static int doublePressed;
    public static int lastPressed;
    public static int repeatTimer;
    /**
     * Live key bits, updated by pressKey and releaseKey on the event thread.
     */
    public static int keyPending;
    /**
     * Ring buffer of key states that dequeueKeys reads before it falls back to keyPending.
     */
    public static int[] keyQueue;
    public static int keyQueueWrite;
    public static int keyQueueRead;

    // The blank finals and the statics that are read before anything assigns them.
    static {
        // textFont must be set first, because charWidth, lineHeight and every layout constant
        // below read it.
        textFont = smallFont;
        // Measured on a full-width character, so each glyph cell fits the widest characters of the
        // text.
        charWidth = textFont.charWidth('国');
        lineHeight = textFont.getHeight();
        scriptVars = new short[64];
        // Columns of dialog text: the screen width minus 36 px of margin, divided by the glyph
        // width. For example, a charWidth of 12 gives 140 / 12 = 11 columns.
        dialogColumns = (176 - 36) / charWidth;
        // Two text lines plus 24 px of frame. The box sits 17 px above the bottom edge, and its
        // text starts 12 px into it.
        dialogHeight = lineHeight * 2 + 24;
        dialogTop = 208 - 17 - dialogHeight;
        dialogTextTop = dialogTop + 12;
        toastHeight = lineHeight + 16;
        // Shift binds looser than subtraction, so this is (208 - toastHeight) >> 1, which centres
        // the toast vertically.
        toastTop = 208 - toastHeight >> 1;
        toastTextY = toastTop + 8;
        saveBoxHeight = lineHeight + 16;
        saveBoxTop = 208 - saveBoxHeight >> 1;
        saveTextY = saveBoxTop + 8;
        // Three lines above the bottom. drawTreasureBox uses it as its text y.
        creditsBottom = 208 - lineHeight * 3;
        dirDx = new int[]{0, 3, 0, -3};
        dirDy = new int[]{3, 0, -3, 0};
        // Sized to the path table, so each UI image id has one cache slot.
        images = new Object[Resources.uiImagePaths.length];
        menuItems = new String[]{"开始游戏", "继续游戏", "更多游戏", "声音", "帮助", "关于", "退出"};
        optionItems = new String[]{"返回游戏", "声音", "帮助", "返回主菜单"};
        tabNames = new String[]{"状态", "道具", "武器", "选项"};
        // Index of the last troop-menu tab, 3. The tab handlers wrap tabIndex around it.
        lastTab = tabNames.length - 1;
        statLabels = new String[]{"生命", "魔法", "幸运", "闪避", "会心"};
        statHints = new String[]{"当前生命力", "当前魔力", "影响受到的伤害", "影响被击中的机会", "影响暴击的机会"};
        statCount = statLabels.length;
        statRowHeight = 18;
        scrollTextY = 156;
        confirmBoxWidth = 120;
        confirmBoxHeight = 40;
        confirmBoxX = 28;
        confirmBoxY = 84;
        // Image ids of the two map views, indexed by mapIndex.
        effectBuffer = new int[]{2, 3};
        // Dialog portraits by number - 1: 1 the hero, 2 the one he talks to.
        portraitImageIds = new int[]{9, 10};
        // Pool size used by initSprites and resetSprites. It has to be set before either runs.
        maxActors = 40;
        random = new Random();
        keyQueue = new int[32];
        orbMotions = new Vector();
        heroPack = new MapData();
        itemBag = new MapData();
        bag = new DialogBox();
        // No track is current at start. playSound and stopSound return at once for negative ids.
        currentSoundId = -1;
        // Generals of the player's side; unrecruitedStatus (0) marks those not yet recruited.
        playerFaction = 1;
    }

    /**
     * Runs before run() starts. screenState 1 makes the first screen the timed white notice, which
     * moves on after 45 paints.
     */
    public Game() {
        setFullScreenMode(true);
        buyMenuItems = new String[]{"购买", "售出"};
        menuRowHeight = 20;
        recruitMenu = new String[]{"补充后备兵", "寻找将领", "休息"};
        // Screen 1 is the timed notice screen drawn by drawTimedNotice.
        screenState = 1;
    }

    /**
     * Main.game holds the one canvas. Static code such as script commands 28 and 36 calls instance
     * methods through it.
     */
    public static Game getInstance() {
        return Main.game;
    }

    /**
     * Fetches the images a command's screen needs. leaveScreen releases the same ids for the same
     * command (7→54, 13→8, 32→20/21/19/52, 43→5), so an image added here needs its matching
     * release there.
     */
    private void enterScreen(byte command) {
        switch (command) {
            // States 1 and 25 load nothing on entry.
            case 1:
            case 25:
                return;
            case 4:
            case 40:
                openMainMenu();
                return;
            case 5:
                // Screen 5 shows the second line of help.txt and screen 6 the first, each wrapped
                // on '^' into scrolling credits.
                this.startCredits(loadLines("/help.txt")[1], false, false, null);
                return;
            case 6:
                this.startCredits(loadLines("/help.txt")[0], false, false, null);
                return;
            case 7:
                // Screen 7, sound settings, draws its icons from image 54.
                getImage(54);
                return;
            case 10:
                // Entering play builds the whole level. Leaving state 10 tears it down again
                // through resetGameState.
                this.initializeGame();
                return;
            case 13:
                // The end screens restart their frame counter so the blink and the 120-frame count
                // begin at 0.
                this.endScreenFrame = 0;
                getImage(8);
                return;
            case 14:
                this.endScreenFrame = 0;
                return;
            case 28:
                // The shop menu rebuilds the buy stock on every entry.
                this.initShopGoods();
                return;
            case 31:
                optionCursor = 0;
                return;
            case 32:
                // Shop screen images. leaveScreen(32) drops the same four.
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
     * Counterpart of enterScreen: releases what that method fetched for the same command. It
     * always finishes with System.gc(), even for commands that release nothing.
     */
    private void leaveScreen(int command) {
        switch (command) {
            case 4:
            case 40:
                // Leaving the title or the press-any-key screen drops the title image and all
                // animation data.
                this.returnToMenu();
                break;
            case 5:
            case 6:
                // Leaving help or about frees the wrapped text and any credits image.
                this.closeCredits();
                break;
            case 7:
                releaseImage(54);
                break;
            case 10:
                // Covers both leaving play and a level reload, where leaveScreen(10) and
                // enterScreen(10) run in one transition.
                this.resetGameState();
                break;
            case 13:
                releaseImage(8);
                break;
            case 32:
                releaseImage(20);
                releaseImage(21);
                releaseImage(19);
                releaseImage(52);
                break;
            case 43:
                releaseImage(5);
                break;
            default:
                break;
        }

        System.gc();
    }

    /**
     * Loads the title image and starts track 0 with loop count -1, which makes MMAPI loop it
     * without end.
     */
    private static void openMainMenu() {
        getImage(1);
        playSound(0, -1);
    }

    /**
     * Undoes openMainMenu's image and also drops cached animations.
     */
    private static void returnToMenu() {
        releaseImage(1);
        clearAnims();
    }

    /**
     * Title art with a blinking line: shown for 4 paints out of every 8, three text lines above
     * the bottom.
     */
    private static void drawPressAnyKey(Graphics graphics) {
        clearScreen(graphics, 0);
        ++blinkFrame;
        graphics.drawImage(getImage(1), 0, 0, Graphics.TOP | Graphics.LEFT);
        if (blinkFrame % 8 >= 0 && blinkFrame % 8 < 4) {
            drawOutlinedString(graphics, "按任意键继续", (176 - graphics.getFont().stringWidth("按任意键继续")) / 2, 208 - graphics.getFont().getHeight() * 3, 0, 16777215);
        }

    }

    /**
     * Any new press goes to the title menu (40), with flag 4 so enterScreen reopens the title
     * image and music.
     */
    private void handlePressAnyKey() {
        if (anyKeyPressed()) {
            startTransition((byte)40, 4, null);
        }
    }

    /**
     * Only the selected entry is drawn, centred at y 147. Entry 2 is drawn in red (0xFF0000) and
     * the others in white.
     */
    private void drawTitle(Graphics graphics) {
        clearScreen(graphics, 0);
        graphics.drawImage(getImage(1), 0, 0, Graphics.TOP | Graphics.LEFT);
        // Measured with largeFont before the font is set, so the centring matches the font used
        // below.
        int textX = (176 - largeFont.stringWidth(menuItems[menuCursor])) / 2;
        graphics.setFont(largeFont);
        if (menuCursor == 2) {
            drawOutlinedString(graphics, menuItems[menuCursor], textX, 147, 0, 16711680);
        } else {
            drawOutlinedString(graphics, menuItems[menuCursor], textX, 147, 0, 16777215);
        }

    }

    /**
     * Masks come from mapKeyCode: 773 is LEFT, UP and keys 2 and 4, 3082 is RIGHT, DOWN and keys 6
     * and 8, and 176 is bits 16 and 32 plus key 5. The cursor stops at both ends instead of
     * wrapping.
     */
    private void handleTitleInput() {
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
                    // startFresh makes initializeGame build fresh game state. reloadData makes it
                    // reload the data tables first.
                    startFresh = true;
                    reloadData = true;
                    // Flags 7 show the loading bar and run both leaveScreen(40) and
                    // enterScreen(10), which calls initializeGame.
                    startTransition((byte)10, 7, null);
                    break;
                case 1:
                    // With a save present, loadSave makes initializeGame call loadSavedGame.
                    // Without one, this falls back to the same fresh state as entry 0.
                    if (hasSavedGame()) {
                        loadSave = true;
                    } else {
                        startFresh = true;
                    }

                    reloadData = true;
                    startTransition((byte)10, 7, null);
                    break;
                case 2:
                    // Entry 2 opens the visit-site prompt (46). Entry 6 opens the quit prompt,
                    // which leads to the more-games screen (45).
                    this.openVisitSitePrompt();
                    break;
                case 3:
                    this.openSoundSettings();
                    break;
                case 4:
                    // Help (6) and about (5) are the two scrolling text screens.
                    startTransition((byte)6, 4, null);
                    break;
                case 5:
                    startTransition((byte)5, 4, null);
                    break;
                case 6:
                    this.setExitConfirm(true);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Reached when the quit prompt is confirmed. Screen 45 then offers the site link or a plain
     * exit.
     */
    private void openMoreGamesScreen() {
        startTransition((byte)45, 4, null);
    }

    /**
     * Three lines centred around the vertical middle with 5 px gaps, and soft-key labels in the
     * bottom corners.
     */
    private static void drawMoreGamesScreen(Graphics graphics) {
        drawBox(graphics, 0, 0, 176, 208, 0, 0);
        graphics.drawImage(getImage(27), 0, 0, Graphics.TOP | Graphics.LEFT);
        // Shift binds looser than subtraction, so each x is (176 - width) >> 1.
        drawOutlinedString(graphics, "更多精彩游戏", 176 - textFont.stringWidth("更多精彩游戏") >> 1, (208 - textFont.getHeight() >> 1) - textFont.getHeight() - 5, 0, 16777215);
        drawOutlinedString(graphics, "尽在游戏频道", 176 - textFont.stringWidth("尽在游戏频道") >> 1, 208 - textFont.getHeight() >> 1, 0, 16777215);
        drawOutlinedString(graphics, "wap.games.example", 176 - textFont.stringWidth("wap.games.example") >> 1, (208 - textFont.getHeight() >> 1) + textFont.getHeight() + 5, 0, 16777215);
        drawOutlinedString(graphics, "确定", 0, 208 - graphics.getFont().getHeight(), 0, 16777215);
        drawOutlinedString(graphics, "退出", 176 - textFont.stringWidth("退出"), 208 - graphics.getFont().getHeight(), 0, 16777215);
    }

    /**
     * Both keys end the game. Bit 32 first hands the link to the platform, then stops and frees
     * the sound and calls quit itself.
     */
    private void handleMoreGamesInput() {
        if (isKeyPressed(64)) {
            quitRequested = true;
        } else if (isKeyPressed(32)) {
            openWebsite();
            stopSound(currentSoundId, true);
            gameMain.quit();
            quitRequested = true;
        }
    }

    /**
     * platformRequest asks the device to open the link. Any exception is printed and the game
     * carries on.
     */
    private static void openWebsite() {
        try {
            Main.instance.platformRequest("http://games.example/go");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Title entry 2 goes here. Screen 46 confirms before the link is opened and the game quits.
     */
    private void openVisitSitePrompt() {
        startTransition((byte)46, 4, null);
    }

    /**
     * Flags 6 leave this screen and enter the title, which reloads the title image and music.
     */
    private void returnToTitle() {
        startTransition((byte)40, 6, null);
    }

    /**
     * Same layout as the more-games screen, asking whether to open the link and quit.
     */
    private static void drawVisitSitePrompt(Graphics graphics) {
        drawBox(graphics, 0, 0, 176, 208, 0, 0);
        graphics.drawImage(getImage(27), 0, 0, Graphics.TOP | Graphics.LEFT);
        drawOutlinedString(graphics, "你确认访问游戏频道", 176 - textFont.stringWidth("你确认访问游戏频道") >> 1, (208 - textFont.getHeight() >> 1) - textFont.getHeight() - 5, 0, 16777215);
        drawOutlinedString(graphics, "并退出游戏么？", 176 - textFont.stringWidth("并退出游戏么？") >> 1, 208 - textFont.getHeight() >> 1, 0, 16777215);
        drawOutlinedString(graphics, "确定", 0, 208 - graphics.getFont().getHeight(), 0, 16777215);
        drawOutlinedString(graphics, "返回", 176 - textFont.stringWidth("返回"), 208 - graphics.getFont().getHeight(), 0, 16777215);
    }

    /**
     * Bit 64 returns to the title. Bit 32 opens the link and sets quitRequested, so run() exits
     * after this frame.
     */
    private void handleVisitSiteInput() {
        if (isKeyPressed(64)) {
            this.returnToTitle();
        } else if (isKeyPressed(32)) {
            openWebsite();
            quitRequested = true;
        }

    }

    /**
     * Both exit prompts use screen 42. show chooses the title's quit text or the back-to-menu
     * text.
     */
    private void setExitConfirm(boolean show) {
        exitPrompt = show;
        startTransition((byte)42, 4, null);
    }

    /**
     * Declining returns to where the prompt came from: the title for the quit prompt, the options
     * tab otherwise.
     */
    private void handleExitDeclined() {
        if (exitPrompt) {
            startTransition((byte)40, 6, null);
        } else {
            this.returnToOptions();
        }

    }

    // "否" on the in-game "是否返回主菜单" goes back to the options tab.
    private void returnToOptions() {
        startTransition((byte)31, 4, null);
    }

    /**
     * One centred question line with soft-key labels "是" and "否" in the bottom corners.
     */
    private void drawExitDialog(Graphics graphics) {
        clearScreen(graphics, 0);
        if (exitPrompt) {
            drawOutlinedString(graphics, "确定退出", (176 - textFont.stringWidth("确定退出")) / 2, (208 - textFont.getHeight()) / 2, 0, 16777215);
        } else {
            drawOutlinedString(graphics, "是否返回主菜单", (176 - textFont.stringWidth("是否返回主菜单")) / 2, (208 - textFont.getHeight()) / 2, 0, 16777215);
        }

        drawOutlinedString(graphics, "是", 0, 208 - textFont.getHeight(), 0, 16777215);
        drawOutlinedString(graphics, "否", 176 - textFont.stringWidth("否"), 208 - textFont.getHeight(), 0, 16777215);
    }

    /**
     * On confirm, the title's prompt goes to the more-games screen. The in-game prompt closes the
     * troop menu and returns to the title.
     */
    private void handleExitInput() {
        if (isKeyPressed(64)) {
            this.handleExitDeclined();
        } else if (isKeyPressed(32)) {
            if (exitPrompt) {
                this.openMoreGamesScreen();
            } else {
                // exitTroopMenu queues a transition to 10, and the call below replaces it, because
                // startTransition overwrites pendingState. Only its image releases and music
                // restart remain.
                this.closeOptionsTab();
                startTransition((byte)40, 7, null);
                this.resetGameState();
            }
        }

    }

    /**
     * Screen 7 toggles soundEnabled. Bit 64 returns to the title.
     */
    private void openSoundSettings() {
        startTransition((byte)7, 4, null);
    }

    private void closeSoundSettings() {
        startTransition((byte)40, 6, null);
    }

    /**
     * Both x positions are based on the width of "声音", with the label 15 px left of centre and its
     * on/off value 25 px right.
     */
    private void drawSoundSettings(Graphics graphics) {
        clearScreen(graphics, 0);
        drawOutlinedString(graphics, "声音", (176 - textFont.stringWidth("声音")) / 2 - 15, (208 - textFont.getHeight()) / 2, 0, 16777215);
        // Shows the live value of soundEnabled.
        drawOutlinedString(graphics, soundEnabled ? "开" : "关", (176 - textFont.stringWidth("声音")) / 2 + 25, (208 - textFont.getHeight()) / 2, 0, 16777215);
        this.drawLeftIcon(graphics, 0, 208);
        this.drawBottomIcon(graphics, 176, 208);
    }

    /**
     * Confirm toggles sound. Turning it on restarts track 0 with the stored loop count, and
     * turning it off stops the current track without freeing it.
     */
    private void handleSoundSettings() {
        if (isKeyPressed(176)) {
            soundEnabled = !soundEnabled;
            if (soundEnabled) {
                // With nothing played yet, track 0 becomes current, so stopping and starting below
                // have a valid id.
                if (currentSoundId == -1) {
                    currentSoundId = 0;
                }

                // Stopping first means the start below begins from the rewound track.
                stopCurrentSound();
                playSound(0, currentSoundLoops);
            } else {
                stopCurrentSound();
            }
        } else if (isKeyPressed(64)) {
            this.closeSoundSettings();
        }

    }

    /**
     * Three flags steer this method, in order: reloadData reloads data tables, loadSave calls
     * loadSavedGame, and startFresh resets to a fresh game. All three are cleared at the end, so a
     * later entry only rebuilds the scene.
     */
    private void initializeGame() {
        // The game-over screen (13) sets battleOver on every paint, on the event thread, so it can
        // be set again after its key cleared it; a level starting with it would never update.
        battleOver = false;
        if (reloadData) {
            // Rebuilds items, tasks, skills and generals from their resources, replacing the
            // arrays that saves and scripts index.
            loadGoods();
            loadTasks();
            loadSkills();
            loadNpcSkills();
            loadGenerals();
        }

        // loadSavedGame writes into actors, tasks and slots, so it needs the tables loaded just
        // above. The title menu always sets reloadData together with loadSave.
        if (loadSave) {
            loadSavedGame();
        }

        if (startFresh) {
            // Clears tasks, camera, dialog and weapons for a new game. levelId 0 is the first
            // scene.
            currentTask = -1;
            taskOpen = false;
            cameraY = 0;
            cameraX = 0;
            dialogOpen = false;
            loadingDone = false;
            lastWeapon = 0;
            currentWeapon = 0;
            levelId = 0;
            // -1 in entryX and entryY means "no stored player position". The player is
            // only moved further down when both are set.
            entryX = -1;
            entryY = -1;
            resetScriptVars();
            // A new pack holds one each of items 0, 1 and 2, added without a toast.
            heroPack.reset();
            obtainItem(0, false);
            obtainItem(1, false);
            obtainItem(2, false);
            gold = 0;
            reserve = 0;
            reserveMax = 0;
            // A fresh DialogBox resets all weapon progress.
            bag = new DialogBox();

            // Each slot starts empty except slot 0's first position, which gets general 0.
            // updateMax recomputes each slot's maximum.
            for (int i = 0; i < this.slots.length; ++i) {
                this.slots[i] = new EquipStats();
                if (i == 0) {
                    this.slots[0].equipIds[0] = 0;
                }

                this.slots[i].updateMax();
            }
        }

        // The pool has to exist before parsing, because later steps fill sprites[i] for each
        // entity.
        initSprites();
        loadSceneData(levelId);
        // Each parser returns the offset where the next section of sceneData starts: entities,
        // then cutscenes, then scripts.
        int cutsceneOffset = this.parseScene();
        int scriptOffset = this.parseCutscenes(cutsceneOffset);
        loadScript(scriptOffset);

        // Loads every animation the scene lists before any images are cached, since cacheSprite
        // reads anims[idx] directly.
        for (int i = 0; i < sceneAnimIds.length; ++i) {
            short animId = sceneAnimIds[i];
            getAnimation(animId);
        }

        // isScene false loads each image from its own file in Resources.imageNames, not from the
        // packed ai.bin.
        for (int i = 0; i < sceneAnimIds.length; ++i) {
            short animId = sceneAnimIds[i];
            cacheSprite(animId, false);
        }

        // Map entry levelId of p0.bin. initBuffers below needs the layer arrays this fills.
        loadMap(0, levelId);
        // Also loads the tile images and picks the pixel shifts.
        initBuffers();
        visibleCount = 0;
        spriteCount = 0;
        // New arrays each load. entityCount comes from parseScene above.
        overrideFlags = new int[entityCount];
        chunkIndex = new int[entityCount];

        // -1 in overrideFlags means "keep the flags and position loaded from data".
        for (int i = 0; i < entityCount; ++i) {
            overrideFlags[i] = -1;
            chunkIndex[i] = 0;
        }

        // Entities fill pool slots 0..entityCount-1 in file order. loadFromData(i) reads entity
        // i's record.
        for (int i = 0; i < entityCount; ++i) {
            Actor sprite = sprites[i];
            sprite.loadFromData(i);
            sprite.onEnter();
            // An override replaces flags and position, except for kind 2 sprites. posY copies
            // posZ. overrideX and overrideZ must hold at least entityCount entries.
            if (overrideFlags[i] != -1 && sprite.kind != 2) {
                sprite.flags = overrideFlags[i];
                sprite.posX = overrideX[i];
                sprite.posZ = overrideZ[i];
                sprite.posY = sprite.posZ;
            }

            // Adds drawable entities to visibleSprites. spriteCount ends equal to entityCount.
            collectVisible(i);
            ++spriteCount;
        }

        // A saved game or a scene change supplies the entry position. A new game keeps the data
        // position, which script command 27 may set.
        if (entryX != -1 && entryY != -1) {
            Actor.player.posX = entryX;
            Actor.player.posY = entryY;
        }

        // true snaps the view onto the player at once instead of easing toward it.
        setFocus(Actor.player, true);
        // The screen stays black until a script starts a fade, which clears fadeQueued.
        fadeQueued = true;
        startFresh = false;
        loadSave = false;
        reloadData = false;
        // Points itemBag at the potion list so the item tab and the auto-heal have a valid
        // selection.
        this.openItemList(heroPack.filter(new int[]{0, 1}), 3, 25);
        alignSpriteSide();
    }

    /**
     * Recomputes every stat from the formulas at the new level. initGeneralStats also refills hp
     * and mp to their new maxima.
     */
    public static void onLevelUp(Player player) throws PathException {
        initGeneralStats(player);
    }

    // One record holds the level, the hero's place and everything play changes that the game keeps.
    private void saveGame() {
        try {
            // Fields are written in a fixed order with no tags. loadSavedGame must read them in
            // exactly this order and with the same types.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Eleven ints first: level, player x and y, gold, reserve, reserve max, the two camera
            // values, the two weapons, current task.
            out.writeInt(levelId);
            out.writeInt(Actor.player.posX);
            out.writeInt(Actor.player.posY);
            out.writeInt(gold);
            out.writeInt(reserve);
            out.writeInt(reserveMax);
            out.writeInt(cameraX);
            out.writeInt(cameraY);
            out.writeInt(lastWeapon);
            out.writeInt(currentWeapon);
            out.writeInt(currentTask);
            // The pack is stored as a count followed by (id, count) shorts for each entry.
            out.writeInt(heroPack.total);
            for (int i = 0; i < heroPack.total; i++) {
                out.writeShort(heroPack.entries[i].id);
                out.writeShort(heroPack.entries[i].count);
            }
            // Each slot writes its equipIds bytes raw, then its energy. readFully on load relies
            // on equipIds having the same length.
            for (int i = 0; i < slots.length; i++) {
                out.write(slots[i].equipIds);
                out.writeInt(slots[i].energy);
            }
            // Actor and task arrays are written with their length first. Script variables and
            // weapon arrays follow with no count.
            out.writeInt(actors.length);
            for (int i = 0; i < actors.length; i++) {
                Player player = actors[i];
                out.writeByte(player.level);
                out.writeInt(player.exp);
                out.writeInt(player.hp);
                out.writeInt(player.mp);
                out.writeByte(player.status);
                out.writeByte(player.mode);
                out.writeBoolean(player.dead);
            }
            // Only the mutable task fields are stored. Their text comes from task.bin on load.
            out.writeInt(tasks.length);
            for (int i = 0; i < tasks.length; i++) {
                out.writeBoolean(tasks[i].shown);
                out.writeBoolean(tasks[i].closed);
                out.writeByte(tasks[i].dialogType);
                out.writeShort(tasks[i].dialogArg);
            }
            // Always 64 shorts, matching the fixed size of scriptVars.
            for (int i = 0; i < scriptVars.length; i++) {
                out.writeShort(scriptVars[i]);
            }
            // One level byte and one exp int per weapon, for the length of bag.levels.
            for (int i = 0; i < bag.levels.length; i++) {
                out.writeByte(bag.levels[i]);
                out.writeInt(bag.exps[i]);
            }
            byte[] record = bytes.toByteArray();
            // true creates the store on first use. The first save adds record 1 and later saves
            // overwrite it in place.
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False on any exception, including a store that has never been created.
     */
    private static boolean hasSavedGame() {
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
            boolean saved = store.getNumRecords() > 0;
            store.closeRecordStore();
            return saved;
        } catch (Exception e) {
            return false;
        }
    }

    // Loads the save, setting all that a fresh game would set from the record.
    private void loadSavedGame() {
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
            // The whole record is read into memory, so the store is closed right after.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            taskOpen = false;
            dialogOpen = false;
            loadingDone = false;
            // The saved player position goes into entryX and entryY, which initializeGame applies
            // after the scene is built.
            levelId = in.readInt();
            entryX = in.readInt();
            entryY = in.readInt();
            gold = in.readInt();
            reserve = in.readInt();
            reserveMax = in.readInt();
            cameraX = in.readInt();
            cameraY = in.readInt();
            lastWeapon = in.readInt();
            currentWeapon = in.readInt();
            currentTask = in.readInt();
            // Each pair is expanded by adding the same entry count times, e.g. (0, 3) adds item 0
            // three times.
            heroPack.reset();
            for (int i = in.readInt(); i > 0; i--) {
                ItemEntry entry = new ItemEntry(in.readShort());
                for (int n = in.readShort(); n > 0; n--) {
                    heroPack.add(entry);
                }
            }
            // Slots are rebuilt and updateMax runs before energy is read back, so the saved energy
            // is set after the maximum is recomputed.
            for (int i = 0; i < slots.length; i++) {
                slots[i] = new EquipStats();
                in.readFully(slots[i].equipIds);
                slots[i].updateMax();
                slots[i].energy = in.readInt();
            }
            // The count comes from the record. If it is larger than actors, the out-of-range
            // access is caught below and the fields read so far are kept.
            for (int i = in.readInt(), j = 0; j < i; j++) {
                Player player = actors[j];
                player.level = in.readByte();
                // initGeneralStats refills hp and mp to the maxima for the saved level, and the
                // saved hp and mp then overwrite them.
                initGeneralStats(player);
                player.exp = in.readInt();
                player.hp = in.readInt();
                player.mp = in.readInt();
                player.status = in.readByte();
                player.mode = in.readByte();
                player.dead = in.readBoolean();
            }
            // Restores each task's shown, closed and dialog fields by slot.
            for (int i = in.readInt(), j = 0; j < i; j++) {
                tasks[j].shown = in.readBoolean();
                tasks[j].closed = in.readBoolean();
                tasks[j].dialogType = in.readByte();
                tasks[j].dialogArg = in.readShort();
            }
            // All 64 variables, in the same order saveGame wrote them.
            for (int i = 0; i < scriptVars.length; i++) {
                scriptVars[i] = in.readShort();
            }
            for (int i = 0; i < bag.levels.length; i++) {
                bag.levels[i] = in.readByte();
                bag.exps[i] = in.readInt();
            }
            // Rebuilds the derived weapon values from the restored levels and exps.
            bag.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down a level: player, HUD images, dialog, view, scene tables, cutscenes, animations,
     * the sprite pool, the map and the script. resetSprites walks the pool, so initSprites must
     * have run before.
     */
    private static void resetGameState() {
        inEvent = false;
        // Other code checks Actor.player for null. Script command 27 only moves a non-null player.
        Actor.player = null;
        // Releases the images drawHud fetches.
        releaseImage(24);
        releaseImage(50);
        releaseImage(51);
        releaseImage(56);
        releaseImage(19);
        // Also releases frame image 5 and any portrait.
        closeDialog();
        resetScroll();
        clearScene();
        clearCutscenes();
        clearAnims();
        // Pool actors are cleared in place, not reallocated. initSprites makes a new pool on the
        // next load.
        resetSprites();
        clearMapData();
        releaseMapData();
        stopScript();
        System.gc();
    }

    private static void alignSpriteSide() {
        Actor actor;
        // Faces the type 17 sprite by which half of the width it is in, e.g. with mapWidth 20
        // the split is at x 10. A sprite exactly on the split keeps its facing.
        if ((actor = findActorByKind(17)).posX < mapWidth / 2) {
            actor.facing = Actor.FLAG_SIDE;
        } else if (actor.posX > mapWidth / 2) {
            actor.facing = Actor.FLAG_FACE_RIGHT;
        }

    }

    /**
     * Overlays take input first, in this order: pause, toast, save prompt, hint. While enemyTurn
     * is set, or while a transition runs, screens get no input.
     */
    private void handleScreenInput() {
        // Only bit 64 leaves the pause, restarting the current track with its stored loop count.
        if (this.paused) {
            if (isKeyPressed(64)) {
                this.paused = false;
                playSound(currentSoundId, currentSoundLoops);
            }
        } else if (toastShowing) {
            this.updateToast();
        } else if (savePromptOpen) {
            this.handleSaveInput();
        } else if (hintShowing) {
            this.updateHint();
        } else if (!enemyTurn) {
            // No screen handles keys during a transition. startTransition and updateTransition
            // also clear the key state.
            if (!this.inTransition) {
                switch (this.screenState) {
                    case 1:
                        return;
                    case 2:
                        // Left soft key keeps the sound on, the right one turns it off.
                        if (isKeyPressed(32) || isKeyPressed(64)) {
                            soundEnabled = isKeyPressed(32);
                            // Flags 6 leave screen 2 and enter screen 4, whose enterScreen opens
                            // the title image and music.
                            startTransition((byte)4, 6, null);
                        }
                        return;
                    case 4:
                        // Any new press leaves the press-any-key screen for the title menu.
                        this.handlePressAnyKey();
                        return;
                    case 5:
                    case 6:
                        // Leaving these screens returns to the options screen (31) when
                        // troopMenuOpen is set, otherwise to the title (40).
                        if (isKeyPressed(64)) {
                            if (troopMenuOpen) {
                                startTransition((byte)31, 2, null);
                            } else {
                                startTransition((byte)40, 2, null);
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
                        // The formation screen: confirm fills the selected slot from the reserve.
                        assignArmy();
                        return;
                    case 13:
                    case 14:
                        // Either end screen returns to the title after any key. The level is torn
                        // down first because flags 7 only leave state 13 or 14.
                        if (anyKeyPressed()) {
                            resetGameState();
                            // battleOver is cleared here, but screen 13 sets it again on every
                            // paint until the transition ends.
                            startTransition((byte)40, 7, null);
                            battleOver = false;
                        }
                        break;
                    case 15:
                        handleTeamListInput();
                        return;
                    case 16:
                        this.handleTeamDetailInput();
                        return;
                    case 17:
                        this.handleItemInput();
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
                        handleGeneralListInput();
                        return;
                    case 22:
                        this.handleSoldierDetailInput();
                        return;
                    case 23:
                        this.handleRestScreen();
                        return;
                    case 24:
                        this.handleGeneralConfirmInput();
                        return;
                    case 25:
                        this.handleTaskViewInput();
                        return;
                    case 26:
                        this.handleSearchInput();
                        return;
                    case 28:
                        this.handleShopMenuInput();
                        return;
                    case 31:
                        this.handleOptionsInput();
                        return;
                    case 32:
                        this.handleShopInput();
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
                        this.handleReserveBuyInput();
                        return;
                    case 37:
                        this.handleConfirmRecruit();
                        return;
                    case 38:
                        this.handleRestInput();
                        return;
                    case 39:
                        this.confirmItemUse();
                        return;
                    case 40:
                        this.handleTitleInput();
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
                        this.handleWeaponTabInput();
                        return;
                    case 45:
                        this.handleMoreGamesInput();
                        return;
                    case 46:
                        this.handleVisitSiteInput();
                        return;
                    case 100:
                        return;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Runs on the event thread, through repaint and serviceRepaints from run() and from the
     * loading-bar thread. Several screens also move counters and state here, so their animation
     * speed follows the paint rate.
     */
    public final void paint(Graphics graphics) {
        // Every paint starts with textFont. Screens that switch fonts do so after this.
        graphics.setFont(textFont);
        // During a transition only the loading bar is drawn, over black.
        if (this.inTransition) {
            clearScreen(graphics, 0);
            this.drawTransition(graphics);
        } else if (this.paused) {
            clearScreen(graphics, 0);
            graphics.setColor(16777215);
            graphics.drawString("暂停", 176 - graphics.getFont().stringWidth("暂停") >> 1, 104, Graphics.TOP | Graphics.LEFT);
            this.drawBottomIcon(graphics, 176, 208);
            stopSound(currentSoundId, false);
        } else if (savePromptOpen) {
            this.drawSaveDialog(graphics);
        } else {
            switch (this.screenState) {
                case 1:
                    // The white notice screen also counts down to the sound question.
                    drawTimedNotice(graphics);
                    break;
                case 2:
                    clearScreen(graphics, 0);
                    // Screen 2 asks whether to keep sound on, with both soft-key icons.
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
                    // The text moves 2 px per paint and wraps back to the bottom once it has fully
                    // left the top.
                    scrollCredits();
                    this.drawCredits(graphics);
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
                    // Keeps battleOver set while the game-over screen shows, which stops
                    // drawGameScreen from drawing the HUD.
                    battleOver = true;
                    ++this.endScreenFrame;
                    graphics.drawImage(getImage(8), 0, -6, Graphics.TOP | Graphics.LEFT);
                    if (this.endScreenFrame % 8 >= 0 && this.endScreenFrame % 8 < 4) {
                        drawOutlinedString(graphics, "任意键返回", (176 - textFont.stringWidth("任意键返回")) / 2, 208 - textFont.getHeight() * 3, 9991485, 16777215);
                    }
                    break;
                case 14:
                    // Screen 14 draws nothing and only counts to 120.
                    if (this.endScreenFrame < 120) {
                        ++this.endScreenFrame;
                    }
                    break;
                case 15:
                    this.drawTeamList(graphics);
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
                    this.drawGeneralList(graphics);
                    break;
                case 22:
                    this.drawSoldierDetail(graphics);
                    break;
                case 23:
                    this.drawRestScreen(graphics);
                    break;
                case 24:
                    this.drawGeneralConfirm(graphics);
                    break;
                case 25:
                    this.drawTaskView(graphics);
                    break;
                case 26:
                    this.drawSearch(graphics);
                    break;
                case 28:
                    this.drawShopMenu(graphics);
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
                    this.drawReserveBuy(graphics);
                    break;
                case 37:
                    this.drawConfirmRecruit(graphics);
                    break;
                case 38:
                    this.drawRestConfirm(graphics);
                    break;
                case 39:
                    this.drawConfirmUse(graphics);
                    break;
                case 40:
                    this.drawTitle(graphics);
                    break;
                case 41:
                    this.drawRevivePrompt(graphics, getActor(17));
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
                    drawMoreGamesScreen(graphics);
                    break;
                case 46:
                    drawVisitSitePrompt(graphics);
                    break;
                default:
                    break;
            }

            // Overlays are skipped while troopMenuOpen is set. The toast and the notice below still
            // draw.
            if (!troopMenuOpen) {
                if (fadeRunning) {
                    this.updateFade();
                    this.drawFade(graphics);
                }

                // Covers the whole screen in black while fading out, or once fadeLevel reaches
                // 10.
                if (fadeQueued || fadeLevel >= 10) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                }

                if (dialogShowing) {
                    this.updateDialog();
                    drawDialog(graphics);
                }

                if (storyShowing) {
                    this.updateStory();
                    this.drawStory(graphics);
                }

                if (hintShowing) {
                    this.drawHint(graphics);
                }

                if (flashActive) {
                    this.drawFlash(graphics);
                }

                if (waitActive) {
                    this.updateWait();
                }

                if (enemyTurn) {
                    this.drawTreasureBox(graphics);
                }
            }

            if (toastShowing) {
                this.drawToast(graphics);
            }

            if (floatingTextShowing) {
                drawFloatingText(graphics);
            }
        }

    }

    /**
     * Left-pads with zeros to width characters. For example, padNumber(7, 2) gives "07", and
     * longer text is returned unchanged.
     */
    private static String padNumber(int value, int width) {
        String text = String.valueOf(value);
        int missing;
        // Negative or zero shortfalls skip the loop.
        if ((missing = width - text.length()) > 0) {
            for(int i = 0; i < missing; ++i) {
                text = new StringBuffer("0").append(text).toString();
            }
        }

        return text;
    }

    /**
     * Order per frame: shake offset, absorb spawns, update every actor, sort, move the view, draw
     * tile layers into the back buffer, copy it, draw actors, draw overlay layer 2 in front, check
     * auto-heal, draw the HUD.
     */
    private void drawGameScreen(Graphics graphics) {
        // Applied first, so the shake offset moves everything drawn after it.
        if (shakeActive) {
            this.drawShake(graphics);
        }

        // Each pooled spawn is swapped from its top slot into the first slot after the active
        // range, and the actor it displaces is cleared at the top. For one spawn with spriteCount
        // 10 and freeSpriteTop 39, the new actor moves to slot 10, slot 39 is cleared, and
        // freeSpriteTop returns to 40.
        if (pendingSpawns > 0) {
            for(int i = 0; i < pendingSpawns; ++i) {
                int spriteIndex = i + spriteCount;
                // The spawned actor takes its new slot number as its index before collectVisible
                // checks it.
                swapSprites(sprites, spriteIndex, freeSpriteTop);
                sprites[spriteIndex].index = spriteIndex;
                sprites[freeSpriteTop].clear();
                collectVisible(spriteIndex);
                ++freeSpriteTop;
            }

            spriteCount += pendingSpawns;
            pendingSpawns = 0;
        }

        // Every active actor updates, including those that collectVisible left out of drawing.
        for(int i = 0; i < spriteCount; ++i) {
            sprites[i].update();
        }

        // Sorted in place each frame before drawing, so later actors draw over earlier ones.
        sortScene(visibleSprites, visibleCount);
        // false eases the view toward the focus point instead of snapping to it.
        updateView(false);
        // Draws layers 0 and 1 into backBuffer at the current view.
        paintMap();
        // Transform 0 and anchor 0 copy the whole back buffer unchanged to the top-left corner.
        graphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 0, 0, 0);
        // The sprite manager draws between the map and the actors while a fight is on.
        if (fighting) {
            spriteManager.render(graphics);
        }

        for(int i = 0; i < visibleCount; ++i) {
            visibleSprites[i].render(graphics);
        }

        // Layer 2 is drawn over the actors, straight onto the screen.
        this.paintOverlayLayer(graphics);
        // Runs after drawing, so a death or auto-heal shows up on the next frame.
        this.checkAutoHeal();
        // Levels 53 and 50 never draw the HUD. Other levels skip it while battleOver is set.
        if (levelId != 53 && levelId != 50) {
            if (battleOver) {
                return;
            }

            this.drawHud(graphics);
        }

        // A current weapon of -1 is reset to 0 before anything indexes weapon arrays with it.
        if (currentWeapon == -1) {
            currentWeapon = 0;
        }

    }

    /**
     * Watches the rank-17 general. A death opens the revive prompt unless a menu, shop or quantity
     * dialog is open, and low health uses item 0 automatically.
     */
    private void checkAutoHeal() {
        if (heroPack != null) {
            Player player;
            // getActor(17) is the same general whose bars drawHud shows.
            if ((player = getActor(17)).hp <= 0) {
                // With a menu or shop open, the death is acted on only once that screen closes and
                // this check runs again.
                if (!troopMenuOpen && !shopOpen && !shopListOpen && !quantityDialogOpen && !revivePromptOpen) {
                    player.dead = true;
                    this.openRevivePrompt();
                    return;
                }
                return;
            }

            // Below a quarter of max HP, use the first item on the lead actor automatically
            if ((player.hp > 0 || player.mp > 0) && player.hp < player.maxHp / 4 && heroPack.findItem(0) != null) {
                // The potion is applied to actors[0], and applyItemEffect also removes it from the
                // pack and refreshes the item list.
                applyItemEffect(heroPack.findItem(0), new Player[]{actors[0]});
                showToast("自动回血");
                // The type 30 sprite plays the heal effect. Both actions are set before
                // mode is forced to 2.
                Actor effect = findActorByKind(30);
                effect.setFlag(8, false);
                effect.setFlag(16, false);
                effect.mode = 2;
            }
        }

    }

	/**
	 * Draws the HUD: frame, gold, health, magic and exp bars, level digits, and the soft-key bar.
	 */
	private void drawHud(Graphics graphics) {
        graphics.drawImage(getImage(24), 10, 5, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(getImage(50), 112, 10, Graphics.TOP | Graphics.LEFT);
        // Gold is drawn with the digit strip in image 51, 8 px per glyph and no gap.
        drawDigits(graphics, getImage(51), gold + "", 129, 15, 8, 0);
        Player leader = getActor(17);
        // the bar blinks while HP is low and no potion is left
        if (heroPack.findItem(0) != null || !(leader.hp <= leader.maxHp / 2)) {
            hpBarColor = 0xFF0000;
        } else {
            // Blinks between red and a dark colour: red while frameIndex % 6 is 3, 4 or 5.
            hpBarColor = frameIndex % 6 > 2 && frameIndex % 6 < 6 ? 0xFF0000 : 0x4F2130;
        }
        // The black bar background is drawn first, and the clip then limits the coloured fill to
        // the filled part.
        drawBox(graphics, 14, 9, 85, 5, 0, 0);
        // Filled width is 85 minus the missing share. For example, maxHp 200 and hp 150 give 85 -
        // 85 * 50 / 200 = 85 - 21 = 64 px.
        graphics.setClip(14, 9, 85 - 85 * ((leader == null ? 1 : leader.maxHp) - (leader == null ? 0 : leader.hp))
                / (leader == null ? 1 : leader.maxHp), 5);
        drawBox(graphics, 14, 9, 85, 5, hpBarColor, hpBarColor);
        graphics.setClip(0, 0, 176, 208);
        if (heroPack.findItem(1) != null || !(leader.mp <= leader.maxMp / 2)) {
            mpBarColor = 0x9DFF;
        } else {
            mpBarColor = frameIndex % 6 > 2 && frameIndex % 6 < 6 ? 0x9DFF : 0x4F2130;
        }
        drawBox(graphics, 14, 16, 85, 5, 0, 0);
        graphics.setClip(14, 16, 85 - 85 * ((leader == null ? 1 : leader.maxMp) - (leader == null ? 0 : leader.mp))
                / (leader == null ? 1 : leader.maxMp), 5);
        drawBox(graphics, 14, 16, 85, 5, mpBarColor, mpBarColor);
        graphics.setClip(0, 0, 176, 208);
        drawBox(graphics, 14, 25, 84, 2, 0, 0);
        // The exp bar fills by exp out of expToNext in the same way as the hp and mp bars.
        graphics.setClip(14, 25, 84 - 85 * ((leader == null ? 1 : leader.expToNext) - (leader == null ? 0 : leader.exp))
                / (leader == null ? 1 : leader.expToNext), 3);
        drawBox(graphics, 14, 25, 84, 2, 0xFFFFFF, 0xFFFFFF);
        graphics.setClip(0, 0, 176, 208);
        drawOutlinedString(graphics, "等级", 14, 37, 0, 0xFFFFFF);
        // Level shown as two digits, after the width of "等级 ".
        drawDigits(graphics, getImage(51), padNumber(leader.level, 2), 16 + textFont.stringWidth("等级 "),
                41, 8, 0);
        // Soft-key bar: image 20 at both bottom corners, the right one mirrored with transform 2,
        // with image 21 icons on top.
        graphics.drawImage(getImage(20), 0, 191, Graphics.TOP | Graphics.LEFT);
        drawFrame(graphics, 0, getImage(20), 150, 191, 2, Graphics.TOP | Graphics.LEFT, 26, 17);
        drawFrame(graphics, 2, getImage(21), 0, 197, 0, Graphics.TOP | Graphics.LEFT, 23, 11);
        drawFrame(graphics, 3, getImage(21), 153, 197, 0, Graphics.TOP | Graphics.LEFT, 23, 11);
    }

    /**
     * Map and troop menu open only outside events and scripts. resetKeys keeps the press from
     * reaching the new screen.
     */
    private void handleMainInput() {
        if (!inEvent && !scriptRunning) {
            // Bit 64 opens the map view.
            if (isKeyPressed(64)) {
                openMapView();
                resetKeys();
                return;
            }
            // Bit 32 opens the troop menu.
            if (!scriptRunning && isKeyPressed(32)) {
                enterTroopMenu();
                resetKeys();
            }
        }
    }

    /**
     * The flag is set before the transition so checkAutoHeal does not open the prompt again on
     * later frames.
     */
    private void openRevivePrompt() {
        revivePromptOpen = true;
        startTransition((byte) 41, 4, null);
    }

    /**
     * Draws the level behind a two-line box, asking to buy or to use a revive item depending on
     * whether item 2 is in the pack.
     */
    private void drawRevivePrompt(Graphics graphics, Player player) {
        // The level keeps updating behind the prompt, because drawGameScreen updates actors as it
        // draws.
        drawGameScreen(graphics);
        if (player.hp <= 0) {
            int promptHeight = textFont.getHeight() * 2;
            int promptTop = (208 - promptHeight) / 2;
            drawFrame(graphics, getImage(5), 0, promptTop, 176, promptHeight, 0);
            // Item 2 is the revive item: without one the prompt offers to buy, with one it offers
            // to use.
            if (heroPack.findItem(2) == null) {
                drawOutlinedString(graphics, "是否购买道具复活？", (176 - textFont.stringWidth("是否购买道具复活？"))
                        / 2, promptTop + textFont.getHeight() / 2, 0x98753D, 0xFFFFFF);
            } else {
                drawOutlinedString(graphics, "是否使用道具复活？", (176 - textFont.stringWidth("是否使用道具复活？"))
                        / 2, promptTop + textFont.getHeight() / 2, 0x98753D, 0xFFFFFF);
            }
            graphics.drawImage(getImage(20), 0, 191, Graphics.TOP | Graphics.LEFT);
            drawFrame(graphics, 0, getImage(20), 150, 191, 2, Graphics.TOP | Graphics.LEFT, 26, 17);
            drawFrame(graphics, 0, getImage(21), 0, 197, 0, Graphics.TOP | Graphics.LEFT, 23, 11);
            drawFrame(graphics, 1, getImage(21), 153, 197, 0, Graphics.TOP | Graphics.LEFT, 23, 11);
        }
    }

    /**
     * Both keys clear revivePromptOpen before leaving. Key 64 goes back to mode 13 without reviving.
     */
    private void handleReviveInput() {
        if (isKeyPressed(64)) {
            revivePromptOpen = false;
            startTransition((byte) 13, 4, null);
            return;
        }
        if (isKeyPressed(32)) {
            revivePromptOpen = false;
            // Without item 2 the shop opens. With it, the troop menu opens at the item tab (1).
            if (heroPack.findItem(2) == null) {
                openShopMenu(0, 0);
            } else {
                enterTroopMenu();
                openTab(1);
            }
        }
    }

    /**
     * Opens the save prompt for script command 30. savePromptOpen makes paint and input go to the
     * save dialog.
     */
    private static void loadDialogImages() {
        getImage(5);
        getImage(20);
        getImage(21);
        savePromptOpen = true;
    }

    /**
     * Closing the prompt releases its images and clears savePromptOpen, which lets command 30
     * advance.
     */
    private static void releaseDialogImages() {
        releaseImage(5);
        releaseImage(20);
        releaseImage(21);
        savePromptOpen = false;
    }

    /**
     * One-line "是否保存?" box centred on screen, with the soft-key bar below.
     */
    private static void drawSaveDialog(Graphics graphics) {
        drawFrame(graphics, getImage(5), 0, saveBoxTop, 176, saveBoxHeight, 0);
        drawOutlinedString(graphics, "是否保存?", 176 - textFont.stringWidth("是否保存?") >> 1, saveTextY,
                0x98753D, 0xFFFFFF);
        graphics.drawImage(getImage(20), 0, 191, Graphics.TOP | Graphics.LEFT);
        drawFrame(graphics, 0, getImage(20), 150, 191, 2, Graphics.TOP | Graphics.LEFT, 26, 17);
        drawFrame(graphics, 0, getImage(21), 0, 197, 0, Graphics.TOP | Graphics.LEFT, 23, 11);
        drawFrame(graphics, 1, getImage(21), 153, 197, 0, Graphics.TOP | Graphics.LEFT, 23, 11);
    }

    /**
     * Confirm saves and closes. Bit 64 closes without saving.
     */
    private void handleSaveInput() {
        // releaseDialogImages drops image 5 and showToast fetches it again, so the toast still has
        // its frame.
        if (isKeyPressed(176)) {
            saveGame();
            releaseDialogImages();
            showToast("保存成功");
            return;
        }
        if (isKeyPressed(64)) {
            releaseDialogImages();
        }
    }

    /**
     * Each tab opens its own screen: 0 status (18), 1 items (17), 2 weapons (44), 3 options (31).
     */
    private void openTab(int state) {
        switch (state) {
            case 0:
                openStatusTab();
                return;
            case 1:
                openItemTab();
                return;
            case 2:
                openWeaponTab();
                return;
            case 3:
                openOptionsTab();
                break;
            default:
                break;
        }
    }

    /**
     * Loads the menu images and pauses music. exitTroopMenu releases the same images and restarts
     * the track.
     */
    private void enterTroopMenu() {
        troopMenuOpen = true;
        getImage(20);
        getImage(52);
        getImage(21);
        getImage(6);
        getImage(57);
        // Stops without freeing, so exitTroopMenu can restart the same track.
        stopCurrentSound();
        // The menu always opens on the status tab.
        tabIndex = 0;
        openTab(tabIndex);
    }

    /**
     * Back to play (10) with flags 2 only, so leaveScreen runs for the menu screen and
     * enterScreen(10) is not called again.
     */
    private void exitTroopMenu() {
        troopMenuOpen = false;
        releaseImage(20);
        releaseImage(21);
        releaseImage(52);
        releaseImage(6);
        releaseImage(57);
        // playSound does nothing when the current id is -1 or sound is off.
        playSound(currentSoundId, currentSoundLoops);
        startTransition((byte) 10, 2, null);
    }

    /**
     * Draws the soft-key bar, then translates by offsetX and offsetY for the panel. Callers that
     * need the original origin translate back.
     */
    private void drawMenuFrame(Graphics graphics) {
        graphics.drawImage(getImage(20), 0, 191, Graphics.TOP | Graphics.LEFT);
        drawFrame(graphics, 0, getImage(20), 150, 191, 2, Graphics.TOP | Graphics.LEFT, 26, 17);
        drawFrame(graphics, 0, getImage(21), 0, 197, 0, Graphics.TOP | Graphics.LEFT, 23, 11);
        drawFrame(graphics, 1, getImage(21), 153, 197, 0, Graphics.TOP | Graphics.LEFT, 23, 11);
        // Everything after this, including the caller's list drawing, is offset.
        graphics.translate(offsetX, offsetY);
        drawBox(graphics, 3, 4, 170, 200, 0x45384F, 0x907573);
        drawBox(graphics, 12, 12, 152, 184, 0x907573, 0x45384F);
        // Tab header frames are 31 px wide and 52 / 4 = 13 px tall. The frame shown follows
        // tabIndex.
        drawFrame(graphics, tabIndex, getImage(56), 73, 42, 0, Graphics.TOP | Graphics.LEFT, 31, 52 / tabNames.length);
        drawDigits(graphics, getImage(52), gold + "", 105, 15, 5, 0);
        int previousOffset = 0;
        int nextOffset = 0;
        // The arrow on the side just pressed moves 5 px outward for one paint.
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
        drawFrame(graphics, 0, getImage(6), leftArrowX, 38, 0, Graphics.TOP | Graphics.LEFT, 18, 20);
        drawFrame(graphics, 0, getImage(6), rightArrowX, 38, 2, Graphics.TOP | Graphics.LEFT, 18, 20);
    }

    /**
     * Leaving the team list closes the whole menu.
     */
    private void cancelTroopMenu() {
        exitTroopMenu();
    }

    /**
     * The team tab draws the menu over the running level.
     */
    private void drawTeamList(Graphics graphics) {
        drawGameScreen(graphics);
        drawMenuFrame(graphics);
        // Counts 0..100 and wraps, a frame counter for menu animation.
        if (menuAnimFrame++ > 99) {
            menuAnimFrame = 0;
        }
    }

    /**
     * Masks 513 (LEFT or key 4) and 1026 (RIGHT or key 6) change tabs with wrap-around. 260 (UP or
     * key 2) and 2056 (DOWN or key 8) move the slot cursor with wrap-around.
     */
    private void handleTeamListInput() {
        // Every tab screen handles tab changes the same way.
        if (isKeyPressed(513)) {
            tabIndex--;
            if (tabIndex < 0) {
                tabIndex = lastTab;
            }
            prevPressed = true;
            openTab(tabIndex);
            return;
        }
        if (isKeyPressed(1026)) {
            tabIndex++;
            if (tabIndex > lastTab) {
                tabIndex = 0;
            }
            nextPressed = true;
            openTab(tabIndex);
            return;
        }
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

    /**
     * Opens slot details with the position cursor at the first position.
     */
    private void openHeroDetail(int slot) {
        this.selectedSlot = slot;
        subCursor = 0;
        startTransition((byte) 16, 4, null);
    }

    /**
     * Back from slot details to the team list (15).
     */
    private void openConfirmAction() {
        startTransition((byte) 15, 4, null);
    }

    private void drawDetailScreen(Graphics graphics) {
        drawGameScreen(graphics);
        drawMenuFrame(graphics);
        graphics.setColor(0x11B1E6);
    }

    /**
     * Positions 0 to 2 open the general list for that position, and position 3 opens the formation
     * screen. Slot 0's first position holds the main general and cannot be changed.
     */
    private void handleTeamDetailInput() {
        if (isKeyPressed(176)) {
            // subCursor 3 is the last row.
            if (subCursor < 3) {
                if (subCursor == 0 && heroCursor == 0) {
                    showToast("本队主将无法变更");
                    return;
                } else {
                    openGeneralList();
                    return;
                }
            } else {
                openFormation();
                return;
            }
        }
        if (isKeyPressed(513)) {
            tabIndex--;
            if (tabIndex < 0) {
                tabIndex = lastTab;
            }
            prevPressed = true;
            openTab(tabIndex);
            return;
        }
        if (isKeyPressed(1026)) {
            tabIndex++;
            if (tabIndex > lastTab) {
                tabIndex = 0;
            }
            nextPressed = true;
            openTab(tabIndex);
            return;
        }
        // The position cursor wraps over 0..3.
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
            openConfirmAction();
        }
    }

    /**
     * The list starts at the top and leaves out actors[0], so the first general cannot be picked
     * here.
     */
    private void openGeneralList() {
        generalScroll = 0;
        generalCursor = 0;
        // Null when no other general is on the player's side. The handler then only accepts back.
        allies = collectFactionGenerals(true);
        startTransition((byte) 21, 4, null);
    }

    /**
     * Clears the list and returns to slot details.
     */
    private void closeGeneralList() {
        allies = null;
        startTransition((byte) 16, 4, null);
    }

    /**
     * Only the colour for the cursor row is set here.
     */
    private void drawGeneralList(Graphics graphics) {
        drawGameScreen(graphics);
        drawMenuFrame(graphics);
        if (allies != null) {
            for (int i = generalScroll; i < generalScroll + cursorCount && i < allies.length; i++) {
                if (i == generalCursor) {
                    graphics.setColor(0x11B1E6);
                }
            }
        }
    }

    /**
     * Bit 64 goes back. The list keys only act when allies is not null, and confirm asks before
     * assigning.
     */
    private void handleGeneralListInput() {
        if (isKeyPressed(64)) {
            closeGeneralList();
        } else if (allies != null) {
            if (isKeyPressed(260)) {
                // Moving above the window scrolls it by one row. Wrapping from the top jumps to
                // the last item and shows the last page, clamped to 0 when the list is shorter
                // than a page. For example, 5 allies with a page of 3 give generalCursor 4 and
                // generalScroll 2.
                if (generalCursor > 0) {
                    generalCursor--;
                    if (generalCursor < generalScroll) {
                        generalScroll--;
                    }
                } else {
                    generalCursor = allies.length - 1;
                    generalScroll = allies.length - listPageSize;
                    if (generalScroll < 0) {
                        generalScroll = 0;
                    }
                }
            } else if (isKeyPressed(2056)) {
                // Moving below the window scrolls it down one row. Past the last entry the cursor
                // wraps to the top and the scroll resets to 0.
                if (generalCursor < allies.length - 1) {
                    generalCursor++;
                    if (generalCursor > generalScroll + listPageSize - 1) {
                        generalScroll++;
                    }
                } else {
                    generalCursor = 0;
                    generalScroll = 0;
                }
            } else if (isKeyPressed(176)) {
                openGeneralConfirm();
            }
        }
    }

    /**
     * Asks before the chosen general is assigned.
     */
    private void openGeneralConfirm() {
        startTransition((byte) 24, 4, null);
	}

	private void returnToGeneralList() {
        startTransition((byte) 21, 4, null);
    }

    private void drawGeneralConfirm(Graphics graphics) {
        drawGameScreen(graphics);
        drawMenuFrame(graphics);
    }

    /**
     * Confirm assigns the general under generalCursor to the chosen slot and position, then
     * rebuilds the slot display actors.
     */
    private void handleGeneralConfirmInput() {
        if (isKeyPressed(64)) {
            returnToGeneralList();
        } else if (isKeyPressed(176)) {
            // The position is {heroCursor, subCursor}. assignGeneral removes the general from any
            // earlier position first.
            assignGeneral((byte) allies[generalCursor].id, new int[]{heroCursor, subCursor});
            // Each slot's display actor comes from its first general's animation. It is made
            // outside the pool (fromPool false), and an empty first position leaves null.
            for (int i = 0; i < slots.length; i++) {
                if (slots[i].equipIds[0] != -1) {
                    heroes[i] = activateNPC(getGeneral(slots[i].equipIds[0]).animId, 0, false);
                } else {
                    heroes[i] = null;
                }
            }
            closeGeneralList();
        }
    }

    /**
     * Screen 12 refills a slot's troops from the reserve.
     */
    private void openFormation() {
        startTransition((byte) 12, 4, null);
    }

    private void closeSubMenu() {
        startTransition((byte) 16, 4, null);
    }

    private void drawHeroInfo(Graphics graphics) {
        drawGameScreen(graphics);
        drawMenuFrame(graphics);
    }

    /**
     * Confirm tops up the selected slot from the reserve and goes back. Bit 64 goes back without
     * changing anything.
     */
    private void assignArmy() {
        if (isKeyPressed(64)) {
            closeSubMenu();
        } else if (isKeyPressed(176)) {
            closeSubMenu();
            addReserveTroops(slots[selectedSlot]);
        }
    }

    /**
     * Moves reserve into the slot up to its deficit. For example, a deficit of 300 with 120 in
     * reserve adds 120, sets reserve to 0, and shows the shortage toast.
     */
    private static void addReserveTroops(EquipStats slot) {
        int deficit = slot.getDeficit();
        // Enough reserve fills the slot exactly, and the rest stays in reserve.
        if (reserve >= deficit) {
            slot.addEnergy(deficit);
            reserve -= deficit;
            showToast("队伍兵力已加满");
        } else {
            slot.addEnergy(reserve);
            reserve = 0;
            showToast("后备兵数量不足");
        }
    }

    /**
     * Lists only the pack entries whose type is 0 or 1.
     */
    private void openItemTab() {
        // The type list passed to filter is {0, 1}.
        int[] types = new int[2];
        types[1] = 1;
        openItemList(heroPack.filter(types), 3, 25);
        startTransition((byte) 17, 4, null);
    }

    /**
     * Leaving the item tab closes the whole menu.
     */
    private void closeItemTab() {
        exitTroopMenu();
    }

    /**
     * Rows 25 px apart from y 71. The selected row gets a box and the scrolling description line.
     * An empty bag shows "无道具" centred on the untranslated screen.
     */
    private void drawItemList(Graphics graphics) {
        drawGameScreen(graphics);
        drawMenuFrame(graphics);
        // Local copies of the bag's paging state for this paint.
        ItemEntry[] entries = itemBag.entries;
        int itemScroll = itemBag.scrollOffset;
        int itemCount = itemBag.total;
        int pageSize = itemBag.pageSize;
        int cursorIndex = itemBag.selected;
        if (itemCount > 0) {
            // The highlight box is placed by the selected row's position within the visible page.
            drawBox(graphics, 22, 71 + (cursorIndex - itemScroll) * 25, 118, graphics.getFont().getHeight(), 0x45384F, 0x907573);
            for (int i = 0; i < pageSize; i++) {
                int j = itemScroll + i;
                if (j >= itemCount) {
                    break;
                }
                if (cursorIndex == j) {
                    // scroll the description of the selected item from right to left
                    if (scrollTextX > 22 - graphics.getFont().stringWidth(itemDescription)) {
                        scrollTextX -= 3;
                    } else {
                        scrollTextX = 150;
                    }
                    graphics.setClip(22, 156, 130, textFont.getHeight());
                    drawOutlinedString(graphics, itemDescription, scrollTextX, scrollTextY, 0x45384F, 0xFFFFFF);
                    graphics.setClip(0, 0, 176, 208);
                }
                entries[j].draw(graphics, 33, 71 + i * 25);
                drawOutlinedString(graphics, entries[j].name, 52, 71 + i * 25, 0x907573, 0xFFFFFF);
                drawOutlinedString(graphics, padNumber(entries[j].count, 2), 113, 71 + i * 25, 0x907573, 0xFFFFFF);
            }
            drawScrollBar(graphics, itemCount, cursorIndex);
        } else {
            graphics.translate(-offsetX, -offsetY);
            drawOutlinedString(graphics, "无道具", 176 - textFont.stringWidth("无道具") >> 1, 208 - textFont.getHeight() >> 1,
                    0x907573, 0xFFFFFF);
            graphics.translate(offsetX, offsetY);
        }
        // With the leader dead and no revive item in this list, the game-over screen (13) follows.
        if (itemBag.findItem(2) == null && getActor(17).hp <= 0) {
            showToast("没有可复活药品");
            startTransition((byte) 13, 4, null);
        }
        // Undoes drawMenuFrame's translate.
        graphics.translate(-offsetX, -offsetY);
    }

    /**
     * Bit 64 closes the menu and the tab keys switch tabs. List keys act only on a non-empty bag.
     */
    private void handleItemInput() {
        if (isKeyPressed(64)) {
            closeItemTab();
        } else if (isKeyPressed(513)) {
            tabIndex--;
            if (tabIndex < 0) {
                tabIndex = lastTab;
            }
            prevPressed = true;
            openTab(tabIndex);
        } else if (isKeyPressed(1026)) {
            tabIndex++;
            if (tabIndex > lastTab) {
                tabIndex = 0;
            }
            nextPressed = true;
            openTab(tabIndex);
        } else if (!itemBag.isEmpty()) {
            // navigate returns true when it handled a key. The description line is then refreshed
            // for the new selection.
            if (itemBag.navigate()) {
                updateSelectedGoods();
            } else if (isKeyPressed(176)) {
                ItemEntry selectedItem = itemBag.selectedItem();
                // Only items with category 0 can be used from this tab.
                if (selectedItem.category == 0) {
                    openItemUseList();
                } else {
                    showToast("无法使用此物品");
                }
            }
        }
    }

    /**
     * The receiver list includes actors[0] and every other player-faction general.
     */
    private void openItemUseList() {
        allyCursor = 0;
        // Null when no general is on the player's side. confirmItemUse then ignores confirm.
        allies = collectFactionGenerals(false);
        startTransition((byte) 39, 4, null);
    }

    /**
     * Back to the item tab.
     */
    private void closeItemUse() {
        allies = null;
        startTransition((byte) 17, 4, null);
    }

    /**
     * The item list stays visible under the confirm box.
     */
    private void drawConfirmUse(Graphics graphics) {
        drawItemList(graphics);
        drawFrame(graphics, getImage(5), confirmBoxX, confirmBoxY, confirmBoxWidth, confirmBoxHeight, 0);
        drawOutlinedString(graphics, "是否使用？", 176 - textFont.stringWidth("是否使用？") >> 1, confirmBoxY + 10, 0x98753D,
                0xFFFFFF);
    }

    /**
     * Bit 64 cancels. Confirm applies the selected item to the chosen ally and then closes the
     * list.
     */
    private void confirmItemUse() {
        if (isKeyPressed(64)) {
            closeItemUse();
        } else if (allies != null && isKeyPressed(176)) {
            ItemEntry selectedItem = itemBag.selectedItem();
            // Items with effectType 2 apply only when the chosen ally's dead flag is set, and all
            // others only when it is clear. An item with neither hpGain nor mpGain above 0 does
            // nothing here. The list closes after any confirm.
            if (allies[allyCursor].dead) {
                if (selectedItem.effectType == 2) {
                    applyItemEffect(selectedItem, new Player[] { allies[allyCursor] });
                    showToast(allies[allyCursor].name + "复活了");
                } else {
                    showToast("无法使用此物品");
                }
            } else if (selectedItem.effectType == 2) {
                showToast("无法使用此物品");
            } else {
                if (selectedItem.hpGain > 0 && selectedItem.mpGain > 0) {
                    applyItemEffect(selectedItem, new Player[] { allies[allyCursor] });
                    showToast("回复血和魔");
                } else if (selectedItem.hpGain > 0) {
                    applyItemEffect(selectedItem, new Player[] { allies[allyCursor] });
                    showToast("回复生命力 " + selectedItem.hpGain);
                } else if (selectedItem.mpGain > 0) {
                    applyItemEffect(selectedItem, new Player[] { allies[allyCursor] });
                    showToast("回复魔力 " + selectedItem.mpGain);
                }
            }
            closeItemUse();
        }
    }

    /**
     * Leaving the soldier list closes the whole menu.
     */
    private void exitSoldierList() {
        exitTroopMenu();
    }

    private void drawSoldierList(Graphics graphics) {
        drawGameScreen(graphics);
        drawMenuFrame(graphics);
        for (int i = soldierScroll; i < soldierScroll + listPageSize && i < actors.length; i++) {
            if (i == soldierCursor) {
                graphics.setColor(0x11B1E6);
            }
        }
    }

    /**
     * Same tab and wrap-around keys as the general list, over every general in actors.
     */
    private void handleSoldierInput() {
        if (isKeyPressed(513)) {
            tabIndex--;
            if (tabIndex < 0) {
                tabIndex = lastTab;
            }
            prevPressed = true;
            openTab(tabIndex);
        } else if (isKeyPressed(1026)) {
            tabIndex++;
            if (tabIndex > lastTab) {
                tabIndex = 0;
            }
            nextPressed = true;
            openTab(tabIndex);
        } else if (isKeyPressed(260)) {
            if (soldierCursor > 0) {
                soldierCursor--;
                if (soldierCursor < soldierScroll) {
                    soldierScroll--;
                }
            } else {
                soldierCursor = actors.length - 1;
                soldierScroll = actors.length - listPageSize;
                if (soldierScroll < 0) {
                    soldierScroll = 0;
                }
            }
        } else if (isKeyPressed(2056)) {
            if (soldierCursor < actors.length - 1) {
                soldierCursor++;
                if (soldierCursor > soldierScroll + listPageSize - 1) {
                    soldierScroll++;
                }
            } else {
                soldierCursor = 0;
                soldierScroll = 0;
            }
        } else if (isKeyPressed(64)) {
            exitSoldierList();
        } else if (isKeyPressed(176) && actors[soldierCursor].status == unrecruitedStatus) {
            selectSoldier(actors[soldierCursor]);
        }
    }

	/**
	 * Shows the chosen general's detail screen (22) and builds a display actor for it.
	 */
	private void selectSoldier(Player soldier) {
        this.selectedSoldier = soldier;
        // The actor is made outside the pool and is not kept here.
        activateNPC(this.selectedSoldier.animId, 0, false);
        startTransition((byte) 22, 4, null);
    }

    /**
     * Back to the soldier list.
     */
    private void closeSoldierDetail() {
        selectedSoldier = null;
        startTransition((byte) 20, 4, null);
    }

    private void drawSoldierDetail(Graphics graphics) {
        drawGameScreen(graphics);
        drawMenuFrame(graphics);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Only bit 64 leaves the detail screen.
     */
    private void handleSoldierDetailInput() {
        if (isKeyPressed(64)) {
            closeSoldierDetail();
        }
    }

    /**
     * Opens the status tab with the cursor on the first stat.
     */
    private void openStatusTab() {
        heroCursor = 0;
        menuAnimFrame = 0;
        startTransition((byte) 18, 4, null);
    }

    private void closeStatusTab() {
        exitTroopMenu();
    }

    /**
     * Draws the rank-17 general's five stats in rows 18 px apart, with numbers right of the labels
     * and a scrolling hint for the selected row.
     */
    private void drawStatsPanel(Graphics graphics) {
        Player leader = getActor(17);
        drawGameScreen(graphics);
        drawMenuFrame(graphics);
        // heroCursor is the stat row here.
        drawBox(graphics, 22, 61 + heroCursor * statRowHeight, 118, graphics.getFont().getHeight() - 3, 0x45384F, 0x907573);
        // Values are drawn with the small digit strip in image 52, 5 px glyphs with a 1 px gap.
        drawDigits(graphics, getImage(52), leader.hp + "", 113, 66, 5, 1);
        drawDigits(graphics, getImage(52), leader.mp + "", 113, 61 + statRowHeight + 5, 5, 1);
        drawDigits(graphics, getImage(52), leader.luck + "", 113, 61 + 2 * statRowHeight + 5, 5, 1);
        drawDigits(graphics, getImage(52), leader.dodge + "", 113, 61 + 3 * statRowHeight + 5, 5, 1);
        drawDigits(graphics, getImage(52), leader.magic + "", 113, 61 + 4 * statRowHeight + 5, 5, 1);
        for (int i = 0; i < statLabels.length; i++) {
            drawOutlinedString(graphics, statLabels[i], 33, 61 + i * statRowHeight, 0x907573, 0xFFFFFF);
        }
        drawScrollBar(graphics, statCount, heroCursor);
        // Same marquee rule as the item list, using the hint for the selected stat.
        if (scrollTextX > 22 - graphics.getFont().stringWidth(statHints[heroCursor])) {
            scrollTextX -= 3;
        } else {
            scrollTextX = 150;
        }
        graphics.setClip(22, 156, 130, textFont.getHeight());
        drawOutlinedString(graphics, statHints[heroCursor], scrollTextX, scrollTextY, 0x45384F, 0xFFFFFF);
        graphics.setClip(0, 0, 176, 208);
        if (menuAnimFrame++ > 99) {
            menuAnimFrame = 0;
        }
    }

    /**
     * The cursor wraps over the five stat rows.
     */
    private void handleStatsInput() {
        if (isKeyPressed(513)) {
            tabIndex--;
            if (tabIndex < 0) {
                tabIndex = lastTab;
            }
            prevPressed = true;
            openTab(tabIndex);
        } else if (isKeyPressed(1026)) {
            tabIndex++;
            if (tabIndex > lastTab) {
                tabIndex = 0;
            }
            nextPressed = true;
            openTab(tabIndex);
        } else if (isKeyPressed(260)) {
            heroCursor--;
            if (heroCursor < 0) {
                heroCursor = statCount - 1;
            }
        } else if (isKeyPressed(2056)) {
            heroCursor++;
            if (heroCursor > statCount - 1) {
                heroCursor = 0;
            }
        } else if (isKeyPressed(64)) {
            closeStatusTab();
        }
    }

    /**
     * The weapon tab is screen 44.
     */
    private void openWeaponTab() {
        startTransition((byte) 44, 4, null);
    }

    private void closeWeaponTab() {
        exitTroopMenu();
    }

    /**
     * Shows the current weapon: its frame in image 57, its name, and level, attack, exp and level
     * cost.
     */
    private void drawUpgradePanel(Graphics graphics) {
        this.drawGameScreen(graphics);
        this.drawMenuFrame(graphics);
        // refresh runs before every read, so the shown values are always current.
        bag.refresh();
        this.drawBox(graphics, 21, 156, 131, 22, 9467251, 9467251);
        this.weaponLevel = bag.levels[currentWeapon];
        this.weaponAttack = bag.attacks[currentWeapon];
        this.weaponExp = bag.exps[currentWeapon];
        // Level cost comes from weaponLevelExp, indexed by the weapon's level.
        this.weaponLevelCost = this.weaponLevelExp[this.weaponLevel];
        this.drawBox(graphics, 18, 63, 45, 110, 4536399, 4536399);
        this.drawFrame(graphics, currentWeapon, getImage(57), 15, 63, 0, Graphics.TOP | Graphics.LEFT, 51, 110);
        drawOutlinedString(graphics, weaponNames[currentWeapon], 66, 66, 9467251, 16777215);
        // One scroll-bar step per weapon up to lastWeapon, with currentWeapon marked.
        drawScrollBar(graphics, lastWeapon + 1, currentWeapon);
        for (int i = 0; i < this.weaponStatLabels.length; ++i) {
            drawOutlinedString(graphics, this.weaponStatLabels[i], 66, 73 + lineHeight + i * (lineHeight + 1), 9467251, 16777215);
        }
        this.drawDigits(graphics, getImage(52), new StringBuffer().append(this.weaponLevel).toString(), 124, 80 + lineHeight, 5, 1);
        this.drawDigits(graphics, getImage(52), new StringBuffer().append(this.weaponAttack).toString(), 124, 82 + lineHeight * 2, 5, 1);
        this.drawDigits(graphics, getImage(52), new StringBuffer().append(this.weaponExp).toString(), 124, 84 + lineHeight * 3, 5, 1);
        this.drawDigits(graphics, getImage(52), new StringBuffer().append(this.weaponLevelCost).toString(), 124, 86 + lineHeight * 4, 5, 1);
    }

    /**
     * Only tab changes and leaving are handled on the weapon tab.
     */
    private void handleWeaponTabInput() {
        if (isKeyPressed(513)) {
            tabIndex--;
            if (tabIndex < 0) {
                tabIndex = lastTab;
            }
            prevPressed = true;
            openTab(tabIndex);
        } else if (isKeyPressed(1026)) {
            tabIndex++;
            if (tabIndex > lastTab) {
                tabIndex = 0;
            }
            nextPressed = true;
            openTab(tabIndex);
        } else if (isKeyPressed(64)) {
            closeWeaponTab();
        }
    }

    /**
     * Clears list 19 and returns to the status tab.
     */
    private void resetItemList() {
        this.enemies = null;
        this.itemCount = 0;
        this.startTransition((byte) 18, 4, null);
    }

    /**
     * Walks the visible window of list 19.
     */
    private void drawItemList2(Graphics graphics) {
        this.drawGameScreen(graphics);
        this.drawMenuFrame(graphics);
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

    /**
     * Tab keys switch tabs and bit 64 clears the list. Up and down move the cursor with
     * wrap-around, scrolling one entry at a time.
     */
    private void handleListInput() {
        if (isKeyPressed(513)) {
            tabIndex--;
            if (tabIndex < 0) {
                tabIndex = lastTab;
            }
            prevPressed = true;
            openTab(tabIndex);
        } else if (isKeyPressed(1026)) {
            tabIndex++;
            if (tabIndex > lastTab) {
                tabIndex = 0;
            }
            nextPressed = true;
            openTab(tabIndex);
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

    /**
     * The options tab is screen 31.
     */
    private void openOptionsTab() {
        this.startTransition((byte) 31, 4, null);
    }

    private void closeOptionsTab() {
        exitTroopMenu();
    }

    /**
     * Rows 20 px apart from y 68, with a box behind the selected row and the sound value drawn on
     * row 1.
     */
    private void drawOptions(Graphics graphics) {
        this.drawGameScreen(graphics);
        this.drawMenuFrame(graphics);
        // optionCursor is static, so the selection survives closing and reopening the tab.
        this.drawBox(graphics, 22, 68 + optionCursor * this.rowHeight, 118, graphics.getFont().getHeight(), 4536399, 9467251);
        for (int i = 0; i < this.optionCount; ++i) {
            drawOutlinedString(graphics, optionItems[i], 33, 68 + i * this.rowHeight, 9467251, 16777215);
        }
        // Row 1 is the sound toggle.
        drawOutlinedString(graphics, soundEnabled ? "开" : "关", 113, 68 + this.rowHeight, 9467251, 16777215);
        drawScrollBar(graphics, this.optionCount, optionCursor);
    }

    /**
     * Confirm acts on the selected entry: 0 close, 1 toggle sound, 2 help, 3 ask to return to the
     * main menu.
     */
    private void handleOptionsInput() {
        if (isKeyPressed(513)) {
            tabIndex--;
            if (tabIndex < 0) {
                tabIndex = lastTab;
            }
            prevPressed = true;
            openTab(tabIndex);
        } else if (isKeyPressed(1026)) {
            tabIndex++;
            if (tabIndex > lastTab) {
                tabIndex = 0;
            }
            nextPressed = true;
            openTab(tabIndex);
        } else if (isKeyPressed(260)) {
            --optionCursor;
            if (optionCursor < 0) {
                optionCursor = this.optionCount - 1;
            }
        } else if (isKeyPressed(2056)) {
            ++optionCursor;
            if (optionCursor > this.optionCount - 1) {
                optionCursor = 0;
            }
        } else {
            // Confirm is checked before back, and it returns right after acting.
            if (isKeyPressed(176)) {
                switch (optionCursor) {
                    case 0: {
                        this.closeOptionsTab();
                        return;
                    }
                    case 1: {
                        // Only flips the flag. Music is resumed or not when the menu closes, since
                        // playSound returns early while sound is off.
                        Game.soundEnabled = !Game.soundEnabled;
                        return;
                    }
                    case 2: {
                        this.startTransition((byte) 6, 4, null);
                        return;
                    }
                    case 3: {
                        // false selects the "是否返回主菜单" text on screen 42.
                        this.setExitConfirm(false);
                        return;
                    }
                }
                return;
            }
            if (isKeyPressed(64)) {
                this.closeOptionsTab();
            }
        }
    }

    /**
     * Records the script's marker in hitBoxes and moves the map image horizontally so the marker
     * sits at the panel's middle. Then it loads the map image for mapIndex and opens screen 43.
     */
    private void openMapView() {
        this.hitBoxes[Game.hotspotIndex][0] = Game.hotspotX;
        this.hitBoxes[Game.hotspotIndex][1] = Game.hotspotY;
        // For example, with centerX 88 and a marker x of 40 the marker would sit at 128, past the
        // middle at 88, so centerX becomes 48. centerY is not adjusted.
        if (this.centerX + this.hitBoxes[Game.hotspotIndex][0] < this.mapPanelX + this.mapPanelWidth / 2) {
            this.centerX += this.mapPanelX + this.mapPanelWidth / 2 - (this.centerX + this.hitBoxes[Game.hotspotIndex][0]);
        } else if (this.centerX + this.hitBoxes[Game.hotspotIndex][0] > this.mapPanelX + this.mapPanelWidth / 2) {
            this.centerX -= this.centerX + this.hitBoxes[Game.hotspotIndex][0] - (this.mapPanelX + this.mapPanelWidth / 2);
        }
        // buffTimer, set by script command 43, picks which map image is used.
        mapIndex = buffTimer;
        Game.mapViewOpen = true;
        // Loaded before the transition so the first paint has it.
        getImage(Game.effectBuffer[mapIndex]);
        // Music pauses while the map is shown. closeMapView restarts it.
        stopCurrentSound();
        this.startTransition((byte) 43, 4, null);
    }

    /**
     * Releases the map image and restarts music. exitTroopMenu then returns to play.
     */
    private void closeMapView() {
        releaseImage(Game.effectBuffer[mapIndex]);
        Game.mapViewOpen = false;
        playSound(currentSoundId, currentSoundLoops);
        exitTroopMenu();
    }

    /**
     * Draws the framed panel, the map image clipped 16 px inside it, a blinking marker and a
     * three-entry legend.
     */
    private void drawMapPanel(Graphics graphics) {
        this.drawGameScreen(graphics);
        graphics.drawImage(getImage(20), 0, 191, Graphics.TOP | Graphics.LEFT);
        this.drawFrame(graphics, 0, getImage(20), 150, 191, 2, Graphics.TOP | Graphics.LEFT, 26, 17);
        this.drawFrame(graphics, 0, getImage(21), 0, 197, 0, Graphics.TOP | Graphics.LEFT, 23, 11);
        this.drawFrame(graphics, 1, getImage(21), 153, 197, 0, Graphics.TOP | Graphics.LEFT, 23, 11);
        drawFrame(graphics, getImage(5), this.mapPanelX, this.mapPanelY, this.mapPanelWidth, this.mapPanelHeight, 0);
        this.drawBox(graphics, this.mapPanelX + 15, this.mapPanelY + 15, this.mapPanelWidth - 30, this.mapPanelHeight - 30, 0, 0);
        // The clip keeps the panned map image inside the inner black box.
        graphics.setClip(this.mapPanelX + 16, this.mapPanelY + 16, this.mapPanelWidth - 32, this.mapPanelHeight - 32);
        graphics.drawImage(getImage(Game.effectBuffer[mapIndex]), this.centerX, this.centerY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16711680);
        // The 6 px red dot shows on 3 frames out of every 6.
        if (Game.frameIndex % 6 > 2 && Game.frameIndex % 6 < 6) {
            graphics.fillArc(this.centerX + this.hitBoxes[Game.hotspotIndex][0] - 3, this.centerY + this.hitBoxes[Game.hotspotIndex][1] - 3, 6, 6, 0, 360);
        }
        // Legend swatches are yellow, red and blue, stacked upward from four, three and two lines
        // above the panel bottom.
        this.drawBox(graphics, this.mapPanelX + 25, this.mapPanelY + this.mapPanelHeight - Game.textFont.getHeight() * 4, 8, 8, 16776960, 16777215);
        this.drawBox(graphics, this.mapPanelX + 25, this.mapPanelY + this.mapPanelHeight - Game.textFont.getHeight() * 3, 8, 8, 16711680, 16777215);
        this.drawBox(graphics, this.mapPanelX + 25, this.mapPanelY + this.mapPanelHeight - Game.textFont.getHeight() * 2, 8, 8, 255, 16777215);
        drawOutlinedString(graphics, "出口", this.mapPanelX + 25 + 10, this.mapPanelY + this.mapPanelHeight - Game.textFont.getHeight() * 4 - 6, 0, 16777215);
        drawOutlinedString(graphics, "关底", this.mapPanelX + 25 + 10, this.mapPanelY + this.mapPanelHeight - Game.textFont.getHeight() * 3 - 6, 0, 16777215);
        drawOutlinedString(graphics, "记录点", this.mapPanelX + 25 + 10, this.mapPanelY + this.mapPanelHeight - Game.textFont.getHeight() * 2 - 6, 0, 16777215);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * isKeyDown means a held key pans the map 3 px every frame. Only bit 64 is handled as a single
     * press.
     */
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
            this.closeMapView();
        }
    }

    /**
     * Scroll bar on the right of a list: a thumb 89 / count px tall, moved down by index. count
     * must be at least 1, and the list drawers only call it with entries present.
     */
    private static void drawScrollBar(Graphics graphics, final int count, final int index) {
        // For example, count 5 gives a 17 px thumb, and index 2 puts it at y 63 + 34 = 97.
        final int barHeight = 89 / count;
        final int barY = 63 + index * barHeight;
        final int lastY = 152 - barHeight - 1;
        // The last index is pinned so the thumb ends at y 151, making up for the rounding in
        // barHeight.
        if (count - 1 == index) {
            drawBox(graphics, 145, lastY, 7, barHeight, 9467251, 4536399);
        } else {
            drawBox(graphics, 145, barY, 7, barHeight, 9467251, 4536399);
        }
    }

    /**
     * Back to play, with flags 2 only.
     */
    private void closeTaskView() {
        autoPlay = false;
        this.startTransition((byte) 10, 2, null);
    }

    /**
     * Draws the level under the task view. Indexing tasks with currentTask requires a task to be
     * open.
     */
    private void drawTaskView(Graphics graphics) {
        this.drawGameScreen(graphics);
        Game.tasks[Game.currentTask].getClass();
    }

    /**
     * Bit 64 closes the task view and clears the keys.
     */
    private void handleTaskViewInput() {
        if (isKeyPressed(64)) {
            this.closeTaskView();
            resetKeys();
        }
    }

    /**
     * The first screen: white for 45 paints, then the sound question (2).
     */
    private void drawTimedNotice(Graphics graphics) {
        ++Game.transitionTimer;
        // The transition starts once. paint then draws only the transition until it ends.
        if (Game.transitionTimer > 45) {
            this.startTransition((byte) 2, 6, null);
        } else {
            clearScreen(graphics, 16777215);
        }
    }

    /**
     * One iteration per frame. Exceptions are printed and the loop goes on, so one bad frame does
     * not stop the game.
     */
    public final void run() {
        while (!this.quitRequested) {
            try {
                // Keys are sampled before input is handled, so each handler sees this frame's
                // presses.
                this.updateKeys();
                this.handleScreenInput();
                lastFrameTime = System.currentTimeMillis();
                // Wraps after 5000 so the blink arithmetic stays small.
                Game.frameIndex = ((Game.frameIndex + 1 > 5000) ? 0 : (Game.frameIndex + 1));
                // During a transition the loop only advances it, with no repaint and no sleep. The
                // loading-bar thread does the painting.
                if (this.inTransition) {
                    this.updateTransition();
                }
                else {
                    this.repaint();
                    this.serviceRepaints();
                    // Sleeps whatever is left of 50 ms after this frame's work.
                    sleepRemaining(50);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The exit path frees the current track before asking Main to quit.
        stopSound(currentSoundId, true);
        this.gameMain.quit();
    }

    /**
     * Sleeps the rest of frameTime since lastFrameTime. For example, work of 18 ms against 50
     * sleeps 32 ms, and an overrun only yields.
     */
    private static void sleepRemaining(final int frameTime) {
        // lastFrameTime is reused to hold the elapsed time from here on.
        lastFrameTime = System.currentTimeMillis() - Game.lastFrameTime;
        if (Game.lastFrameTime < frameTime) {
            try {
                Thread.sleep(frameTime - Game.lastFrameTime);
                return;
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
                return;
            }
        }
        Thread.yield();
    }

    // Runs one script command: most commands do their setup while scriptStepped is set,
    // then wait for a flag before advancing the script.
    private static void runScriptCommand(final short[] command) {
        // While a toast is showing no command runs, so a command stays at its current step until
        // the toast closes.
        if (Game.toastShowing) {
            return;
        }
        switch (command[0]) {
            // Command 9 shows text: [9, speaker string, text string, portrait, kind]. Kind 0 is a
            // dialog, 1 a toast, 2 a story, and the command waits until the player closes it.
            case 9: {
                final short kind = command[4];
                // The first call opens the overlay. Later calls poll its closed flag.
                if (Game.scriptStepped) {
                    switch (kind) {
                        case 0:
                            openDialog(getStr(command[1]), getStr(command[2]), command[3]);
                            break;
                        case 1:
                            showToast(getStr(command[2]));
                            break;
                        case 2:
                            showStory(getStr(command[2]));
                            break;
                        default:
                            break;
                    }
                    Game.scriptStepped = false;
                    return;
                }
                // Dialogs and stories are closed here before advancing. A toast has already closed
                // itself.
                switch (kind) {
                    case 0:
                        if (Game.dialogClosed) {
                            closeDialog();
                            nextCommand();
                            return;
                        }
                        return;
                    case 1:
                        if (Game.toastClosed) {
                            nextCommand();
                            return;
                        }
                        return;
                    case 2:
                        if (Game.storyDone) {
                            closeStory();
                            nextCommand();
                            break;
                        }
                        return;
                    default:
                        break;
                }
                return;
            }
            // Command 10 waits for a key bit: 1 << command[1], e.g. 7 gives 128, the key 5 bit.
            case 10:
                if (isKeyPressed(1 << command[1])) {
                    nextCommand();
                    return;
                }
                return;
            // Command 11 starts fade mode command[1] and waits until it is done.
            case 11:
                if (Game.scriptStepped) {
                    startFade(command[1]);
                    Game.scriptStepped = false;
                    return;
                }
                if (Game.fadeDone) {
                    nextCommand();
                    return;
                }
                return;
            // Command 12 focuses the view on a sprite, snapping when command[2] is 1, and waits
            // until the view has settled.
            case 12:
                if (Game.scriptStepped) {
                    // With a snap, setFocus leaves viewSettled true, so the next call advances.
                    setFocus(getSprite(command[1]), command[2] == 1);
                    Game.scriptStepped = false;
                    return;
                }
                if (Game.viewSettled) {
                    nextCommand();
                    return;
                }
                return;
            // Command 13 starts a flash, shake or wait of command[2] frames and waits until it
            // finishes.
            case 13: {
                final short kind = command[1];
                if (Game.scriptStepped) {
                    switch (kind) {
                        case 0:
                            startFlash(command[2]);
                            break;
                        case 1:
                            startShake(command[2]);
                            break;
                        case 2:
                            startWait(command[2]);
                            break;
                        default:
                            break;
                    }
                    Game.scriptStepped = false;
                    return;
                }
                switch (kind) {
                    case 0:
                        if (Game.flashDone) {
                            stopWait();
                            nextCommand();
                            return;
                        }
                        return;
                    case 1:
                        if (Game.shakeDone) {
                            stopShake();
                            nextCommand();
                            return;
                        }
                        return;
                    case 2:
                        if (Game.waitDone) {
                            stopFlash();
                            nextCommand();
                            break;
                        }
                        return;
                    default:
                        break;
                }
                return;
            }
            // Commands 14 and 15 always report success, so they advance at once.
            case 14:
                if (openTask(command[1], command[2], command[3])) {
                    nextCommand();
                    return;
                }
                return;
            case 15:
                if (closeTask(command[1])) {
                    nextCommand();
                    return;
                }
                return;
            // Command 16 adds an item with a toast. A false result from addItem leaves the command
            // to retry on the next call.
            case 16:
                if (obtainItem(command[1], true)) {
                    nextCommand();
                    return;
                }
                return;
            // Command 17 removes one of item command[1], retrying while that reports failure.
            case 17:
                if (useItem(command[1])) {
                    nextCommand();
                    return;
                }
                return;
            // Command 18 opens the shop and waits for shopClosed.
            case 18:
                if (Game.scriptStepped) {
                    openShopMenu(command[2], command[3]);
                    Game.scriptStepped = false;
                    return;
                }
                if (Game.shopClosed) {
                    nextCommand();
                    return;
                }
                return;
            // Commands 19, 41 and 45 just advance.
            case 19:
                nextCommand();
                return;
            // Command 20 moves to scene command[1] at (command[2], command[3]). nextCommand runs
            // first, so commands that finish at once also run before the level is left.
            case 20:
                nextCommand();
                enterScene(command[1], command[2], command[3]);
                return;
            // Command 21 plays track command[1] with endless looping when command[2] is 0, and
            // otherwise stops the current track.
            case 21: {
                final short scene = command[1];
                if (command[2] == 0) {
                    stopCurrentSound();
                    playSound(scene, -1);
                } else {
                    stopCurrentSound();
                }
                nextCommand();
                return;
            }
            // Command 23 sets enemyTier and applies it to every scene entity.
            case 23:
                Game.enemyTier = command[1];
                for (int i = 0; i < Game.entityCount; ++i) {
                    Game.sprites[i].applyTier();
                }
                nextCommand();
                return;
            // Command 24 sets a sprite's flags 8, 128 and 16 on its first call and advances on the
            // next. Command 25 does the same in one call.
            case 24: {
                final Actor sprite = getSprite(command[1]);
                if (Game.scriptStepped) {
                    sprite.setFlag(8, command[2] != 0);
                    sprite.setFlag(128, command[2] != 0);
                    sprite.setFlag(16, command[3] == 0);
                    Game.scriptStepped = false;
                    return;
                }
                nextCommand();
                return;
            }
            // Flags 8 and 128 follow command[2] being non-zero. Flag 16 is set when command[3] is
            // 0.
            case 25: {
                final Actor sprite = getSprite(command[1]);
                sprite.setFlag(8, command[2] != 0);
                sprite.setFlag(128, command[2] != 0);
                sprite.setFlag(16, command[3] == 0);
                nextCommand();
                return;
            }
            // Command 26 sets the first sprite's flags 8 and 128, then waits until it is lower on
            // the map than the second sprite (larger posY) before setting the rest.
            case 26: {
                final Actor first = getSprite(command[1]);
                final Actor second = getSprite(command[2]);
                first.setFlag(8, command[3] != 0);
                first.setFlag(128, command[3] != 0);
                // Until the condition holds, the command returns without advancing and is run
                // again on the next call.
                if (first.posY > second.posY) {
                    first.setFlag(16, command[4] == 0);
                    second.setFlag(8, command[5] != 0);
                    nextCommand();
                    return;
                }
                return;
            }
            // Command 27 places the player only when no entry position was given by a save or a
            // scene change.
            case 27:
                if (Actor.player != null && Game.entryX == -1 && Game.entryY == -1) {
                    Actor.player.posX = command[1];
                    Actor.player.posZ = command[2];
                    Actor.player.posY = Actor.player.posZ;
                }
                nextCommand();
                return;
            // Command 28 sets a general's status and removes it from any team position.
            case 28:
                Game.actors[command[1]].status = (byte) command[2];
                getInstance().unassignGeneral((byte) command[1]);
                nextCommand();
                return;
            // Command 29 sets a general's level, recomputes its stats, refills hp and mp, and
            // zeroes exp.
            case 29: {
                final short index = command[1];
                Game.actors[index].level = (byte) command[2];
                // A formula failure leaves the earlier stats in place, and the command still goes
                // on.
                try {
                    initGeneralStats(Game.actors[index]);
                }
                catch (PathException ex) {}
                Game.actors[index].changeHp(Game.actors[index].maxHp);
                Game.actors[index].changeMp(Game.actors[index].maxMp);
                Game.actors[index].exp = 0;
                // break reaches the nextCommand call after the switch.
                break;
            }
            // Command 30 opens the save prompt and waits until it is closed by either key.
            case 30:
                if (Game.scriptStepped) {
                    loadDialogImages();
                    Game.scriptStepped = false;
                    return;
                }
                if (!Game.savePromptOpen) {
                    break;
                }
                return;
            // Command 31 advances, then goes to the end screen (14) with the loading bar.
            case 31:
                nextCommand();
                Main.game.startTransition((byte) 14, 7, null);
                return;
            // Command 32 shows a hint (image command[1], text when command[2] is 0) and waits
            // until it closes.
            case 32:
                if (Game.scriptStepped) {
                    showHint(command[1], command[2] == 0, getStr(command[3]));
                    Game.scriptStepped = false;
                    return;
                }
                if (Game.hintClosed) {
                    break;
                }
                return;
            // Command 33 sets a sprite's state and waits until its animation has been seen done
            // more than command[3] times. For example, a limit of 2 needs three calls with
            // animationDone set, then one more call to advance.
            case 33: {
                final Actor sprite = getSprite(command[1]);
                if (Game.scriptStepped) {
                    Game.animWaitLimit = command[3];
                    Game.animWaitCount = 0;
                    sprite.setState(command[2], true);
                    Game.scriptStepped = false;
                    return;
                }
                // A missing sprite makes the command advance at once.
                if (sprite != null) {
                    if (Game.animWaitCount > Game.animWaitLimit) {
                        break;
                    }
                    if (sprite.animationDone) {
                        ++Game.animWaitCount;
                        return;
                    }
                    return;
                }
                nextCommand();
                return;
            }
            // Command 34 sets hidden when command[1] is 0 and clears it otherwise.
            case 34:
                Game.hidden = (command[1] == 0);
                break;
            // Command 35 adds command[2] gold when command[1] is 0 and subtracts it otherwise,
            // clamped by addGold.
            case 35: {
                final short amount = command[2];
                if (command[1] == 0) {
                    addGold(amount);
                }
                else {
                    addGold(-amount);
                }
                nextCommand();
                return;
            }
            // Command 36 opens the barracks with command[2] as the search fee and command[3] as
            // the rest fee, and waits until it is closed.
            case 36:
                if (Game.scriptStepped) {
                    Main.game.openRecruit(command[1], command[2], command[3]);
                    Game.scriptStepped = false;
                    return;
                }
                if (!Game.recruitOpen) {
                    break;
                }
                return;
            // Command 38 changes the reserve (command[1] 0) or its maximum (1) by command[3],
            // negated when command[2] is not 0. Only the reserve change is clamped.
            case 38: {
                int amount = (command[2] == 0) ? command[3] : (-command[3]);
                switch (command[1]) {
                    case 0:
                        addReserve(amount);
                        nextCommand();
                        return;
                    case 1:
                        Game.reserveMax += amount;
                        nextCommand();
                        return;
                    default:
                        nextCommand();
                        return;
                }
            }
            // Command 39 sets flag 8 on a sprite only while it is in state 2.
            case 39: {
                final Actor sprite = getSprite(command[1]);
                if (sprite.getState() == 2) {
                    sprite.setFlag(8, command[2] != 0);
                }
                nextCommand();
                return;
            }
            // Command 40 collects a pickup. The sprite's state picks the reward: 1 item 0, 2 item
            // 1, 3 to 5 gold from command[3] to command[5], 9 item 2.
            case 40: {
                final Actor sprite = getSprite(command[1]);
                sprite.setFlag(8, false);
                // A non-zero command[2] only clears flag 8, with no reward.
                if (command[2] == 0) {
                    switch (sprite.getState()) {
                        case 1: {
                            obtainItem(0, false);
                            showFloatingText("拾取1血瓶");
                            break;
                        }
                        case 2: {
                            obtainItem(1, false);
                            showFloatingText("拾取1魔瓶");
                            break;
                        }
                        case 3: {
                            showFloatingText(new StringBuffer("拾取").append(command[3]).append("金").toString());
                            addGold(command[3]);
                            break;
                        }
                        case 4: {
                            showFloatingText(new StringBuffer("拾取").append(command[4]).append("金").toString());
                            addGold(command[4]);
                            break;
                        }
                        case 5: {
                            showFloatingText(new StringBuffer("拾取").append(command[5]).append("金").toString());
                            addGold(command[5]);
                            break;
                        }
                        case 9: {
                            obtainItem(2, false);
                            showFloatingText("拾取1复活药瓶");
                            break;
                        }
                        default:
                            break;
                    }
                    // Kind 16 sprites move to state 6 after being collected.
                    if (sprite.kind == 16) {
                        sprite.setState(6, true);
                    }
                }
                nextCommand();
                return;
            }
            case 41:
                nextCommand();
                return;
            // Command 43 sets which map image the map view uses and the marker position.
            case 43:
                Game.buffTimer = command[1];
                Game.hotspotIndex = command[2];
                Game.hotspotX = command[3];
                Game.hotspotY = command[4];
                nextCommand();
                return;
            // Command 44 sets the camera and weapon values. With command[2] 0, cameraY follows
            // cameraX when it is 0 or 1.
            case 44:
                Game.cameraX = command[1];
                if (command[2] == 0) {
                    if (Game.cameraX == 0) {
                        Game.cameraY = 0;
                    }
                    else if (Game.cameraX == 1) {
                        Game.cameraY = 1;
                    }
                }
                // With command[4] 0 and cameraY 0, currentWeapon follows lastWeapon when it is 0,
                // 1 or 2.
                Game.lastWeapon = command[3];
                if (command[4] == 0 && Game.cameraY == 0) {
                    if (Game.lastWeapon == 0) {
                        Game.currentWeapon = 0;
                    }
                    else if (Game.lastWeapon == 1) {
                        Game.currentWeapon = 1;
                    }
                    else if (Game.lastWeapon == 2) {
                        Game.currentWeapon = 2;
                    }
                }
                nextCommand();
                return;
            case 45:
                nextCommand();
                return;
            // Command 46 sets which sprite follows which, and enables following when command[3] is
            // 0.
            case 46:
                Game.follower = getSprite(command[1]);
                Game.followTarget = getSprite(command[2]);
                Game.followActive = (command[3] == 0);
                nextCommand();
                return;
            // Command 47 turns the kind 17 sprite right (0) or to the side (1), and resets it to
            // state 0 when command[2] and cameraY are both 0.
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
                nextCommand();
                return;
            }
            default:
                return;
        }
        // Commands that break out of the switch advance here.
        nextCommand();
    }

    /**
     * Reads the script section: a count byte, then for each script a header short, a command count
     * short, and per command an opcode byte, an argument count byte and that many shorts. For
     * example, bytes 0A 01 00 07 become the command {10, 7}.
     */
    private static int loadScript(int offset) {
        // An offset of 0 means there is no script section, and the scripts array is left as it
        // was.
        if (offset == 0) {
            return offset + 1;
        }
        // The count is a signed byte, so at most 127 scripts can be read.
        Game.scriptCount = readByte(Game.sceneData, offset);
        offset++;
        Game.scripts = new short[Game.scriptCount][][];
        Game.scriptHeaders = new short[Game.scriptCount];
        for (int i = 0; i < Game.scripts.length; ++i) {
            // offset moves past each field as it is read, so the returned value points just past
            // the section.
            Game.scriptHeaders[i] = readShort(Game.sceneData, offset);
            offset += 2;
            final short count = readShort(Game.sceneData, offset);
            offset += 2;
            Game.scripts[i] = new short[count][];
            for (int j = 0; j < count; ++j) {
                final byte id = readByte(Game.sceneData, offset);
                offset++;
                // Length counts the opcode slot too, so element 0 is the opcode and elements 1..n
                // are the arguments.
                final int length = readByte(Game.sceneData, offset) + 1;
                offset++;
                Game.scripts[i][j] = new short[length];
                Game.scripts[i][j][0] = id;
                for (int k = 1; k < length; ++k) {
                    Game.scripts[i][j][k] = readShort(Game.sceneData, offset);
                    offset += 2;
                }
            }
        }
        // The offset after the last command.
        return offset;
    }

    /**
     * The first command is run with scriptStepped set, so it does its setup step.
     */
    public static void startScript(final int scriptId) {
        Game.scriptRunning = true;
        Game.scriptId = scriptId;
        Game.scriptPos = 0;
        Game.scriptStepped = true;
    }

    /**
     * -1 marks that no script is running. runScript then does nothing.
     */
    private static void stopScript() {
        Game.scriptRunning = false;
        Game.scriptPos = -1;
        Game.scriptId = -1;
        Game.scriptStepped = false;
    }

    /**
     * Runs the current command once per call. Commands that are waiting return without advancing
     * and run again on the next call.
     */
    public static void runScript() {
        if (!Game.scriptRunning) {
            return;
        }
        // scriptId and scriptPos must point inside scripts while scriptRunning is set.
        executeCommand(Game.scripts[Game.scriptId][Game.scriptPos]);
    }

	// Runs one script command; the first element is the opcode.
	private static void executeCommand(short[] command) {
		switch (command[0]) {
			case -1 :
				nextCommand();
				return;
			// Opcode 0 changes a variable: [0, index, operator, source, constant, other index].
			// Source 0 uses the constant and source 1 the value of variable command[5].
			case 0 : {
				short index = command[1];
				short operator = command[2];
				switch (command[3]) {
					case 0 :
						// applyOperation throws for results above 32767. The exception leaves this
						// method without advancing the script.
						scriptVars[index] = applyOperation(scriptVars[index], operator, command[4]);
						break;
					case 1 :
						scriptVars[index] = applyOperation(scriptVars[index], operator, scriptVars[command[5]]);
						break;
					default :
						break;
				}
				nextCommand();
				return;
			}
			// Opcode 1 compares a variable with a constant or another variable in the same layout,
			// using compare's operators.
			case 1 : {
				boolean passed = false;
				short index = command[1];
				short operator = command[2];
				switch (command[3]) {
					case 0 :
						passed = compare(scriptVars[index], operator, command[4]);
						break;
					case 1 :
						passed = compare(scriptVars[index], operator, scriptVars[command[5]]);
						break;
					default :
						break;
				}
				if (passed) {
					nextCommand();
					return;
				}
				// condition failed: jump to the target stored in the last element
				scriptPos = command[command.length - 1];
				nextCommand();
				return;
			}
			// Jumps set scriptPos to the target and nextCommand then adds one, so a jump to 4 runs
			// command 5 next. Opcodes 5 and 6 jump the same way.
			case 2 :
				scriptPos = command[1];
				nextCommand();
				return;
			case 3 :
				nextCommand();
				return;
			case 4 :
				nextCommand();
				return;
			case 5 :
				scriptPos = command[1];
				nextCommand();
				return;
			case 6 :
				scriptPos = command[1];
				nextCommand();
				return;
			// Opcode 7 ends the script.
			case 7 :
				stopScript();
				return;
			// Opcode 8 passes control to the sprite whose index equals the current script id,
			// without advancing here.
			case 8 :
				getSprite(scriptId).handOverScript(command[1]);
				return;
			default :
				runScriptCommand(command);
				return;
		}
	}

	/**
	 * Advances and runs the next command in the same call. Commands that finish at once therefore
	 * chain through recursion until one waits.
	 */
	private static void nextCommand() {
		scriptStepped = true;
		scriptPos++;
		// The script stops once scriptPos reaches the last entry, so that entry is never run
		// through here.
		if (scriptPos < scripts[scriptId].length - 1) {
			executeCommand(scripts[scriptId][scriptPos]);
			return;
		}
		stopScript();
	}

	// Operators: 0 <, 1 <=, 2 >, 3 >=, 4 ==, 5 !=
	private static boolean compare(int value, int operator, int operand) {
		switch (operator) {
			case 0 :
				return value < operand;
			case 1 :
				return value <= operand;
			case 2 :
				return value > operand;
			case 3 :
				return value >= operand;
			case 4 :
				return value == operand;
			case 5 :
				return value != operand;
			default :
				return false;
		}
	}

	/**
	 * Operators: 0 set, 1 and 6 add, 2 subtract, 3 multiply, 4 divide, 5 remainder, 7 absolute
	 * value of the operand, 8 to 10 and, or, xor, 11 not of the operand, 12 and 13 shifts. An
	 * operand of 0 with 4 or 5 throws ArithmeticException.
	 */
	private static short applyOperation(int value, int operator, int operand) {
		int result = value;
		switch (operator) {
			case 0 :
				result = operand;
				break;
			case 1 :
				result = value + operand;
				break;
			case 2 :
				result = value - operand;
				break;
			case 3 :
				result = value * operand;
				break;
			case 4 :
				result = value / operand;
				break;
			case 5 :
				result = value % operand;
				break;
			case 6 :
				result = value + operand;
				break;
			case 7 :
				result = Math.abs(operand);
				break;
			case 8 :
				result = value & operand;
				break;
			case 9 :
				result = value | operand;
				break;
			case 10 :
				result = value ^ operand;
				break;
			case 11 :
				result = ~operand;
				break;
			case 12 :
				result = value << operand;
				break;
			case 13 :
				result = value >> operand;
				break;
			default :
				break;
		}
		// Only results above 32767 throw. The result is then cast to short.
		if (result > 32767) {
			throw new NumberFormatException("\u6570\u636e\u6ea2\u51fa");
		}
		return (short) result;
	}

	/**
	 * Called when the canvas goes off screen. It pauses the game and stops the track without
	 * freeing it.
	 */
	public final void hideNotify() {
		canvasHidden = true;
		paused = true;
		stopSound(currentSoundId, false);
	}

	/**
	 * Only clears canvasHidden. The game stays paused until bit 64 is pressed.
	 */
	public final void showNotify() {
		canvasHidden = false;
	}

	/**
	 * Flag bits: 1 shows the loading bar, 2 runs leaveScreen on the old state, 4 runs enterScreen on
	 * the new one, 8 unloads resources first, 0x10 starts music when the transition finishes.
	 */
	private void startTransition(byte state, int flags, Object[] args) {
		// Cleared first so the key that started the transition is not seen again.
		resetKeys();
		this.transitionFlags = flags;
		if ((flags & 8) != 0) {
			resetGameState();
		}
		transitionTimer = 0;
		this.pendingState = state;
		// If a transition is already running, screenState is still the old screen, so that screen
		// is the one left.
		previousState = screenState;
		showProgress = (flags & 1) != 0;
		beginTransition();
	}

	/**
	 * Starts the transition. With the loading bar it also starts a thread that grows the bar and
	 * repaints every 30 ms.
	 */
	private void beginTransition() {
		transitionSwitched = false;
		inTransition = true;
		progress = 0;
		progressStep = 1;
		if (showProgress) {
			// animates the loading bar until it reaches the screen width
			new Thread() {
				public final void run() {
					// The bar grows 1 px per tick until updateTransition has switched. Then the
					// step becomes 8 px, so from 40 px it takes 17 ticks to reach 176.
					while (progress != 176) {
						progress += progressStep;
						if (transitionSwitched) {
							if (showProgress) {
								// Adding 8 and capping at 8 sets the step to 8 on the first tick
								// after the switch.
								progressStep += 8;
								if (progressStep > 8) {
									progressStep = 8;
								}
							} else {
								progress = 176;
							}
						}
						if (progress > 176) {
							progress = 176;
						}
						try {
							// Forces a collection when free memory drops below 10000 bytes while
							// loading.
							if (Runtime.getRuntime().freeMemory() < 10000L) {
								System.gc();
							}
							repaint();
							serviceRepaints();
							Thread.sleep(30L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Runs the leave and enter steps once, then ends the transition when the bar is full, or at
	 * once when there is no bar.
	 */
	private void updateTransition() {
		if (!transitionSwitched) {
			// The old screen releases its resources before the new one loads, so both are never
			// held at once.
			if ((transitionFlags & 2) != 0) {
				leaveScreen(previousState);
			}
			if ((transitionFlags & 4) != 0) {
				enterScreen(pendingState);
			}
			// Without a bar nothing needs to reach 176, so the condition below ends the transition
			// on this same call.
			if (!showProgress) {
				progress = 174;
			}
			transitionSwitched = true;
		}
		// Note the grouping: the transition ends when the switch is done and the bar is full, or
		// whenever there is no bar.
		if (transitionSwitched && progress >= 176 || !showProgress) {
			inTransition = false;
			resetKeys();
			screenState = pendingState;
			progress = 176;
			// resetFade sets mode -1. updateFade treats that as a fade-in (-1 % 2 is -1) that ends
			// on the next paint, and drawFade draws nothing for it.
			resetFade();
			// Bit 0x10 restarts the current track when the new screen shows.
			if ((transitionFlags & 0x10) != 0) {
				playSound(currentSoundId, currentSoundLoops);
			}
		}
	}

	/**
	 * Draws the bar 9 px tall at y 198, as wide as progress.
	 */
	private void drawTransition(Graphics graphics) {
		if (!showProgress) {
			return;
		}
		graphics.setColor(12196378);
		graphics.fillRect(0, 198, progress, 9);
	}

	/**
	 * Wraps the text to the screen width at '^' and starts it just below the bottom edge.
	 */
	private static void startCredits(String text, boolean blackBackground, boolean option, Image image) {
		creditLines = wrapText(text, textFont, 176, '^');
		creditsHeight = creditLines.length * lineHeight;
		creditsY = 208;
		creditsBlackBackground = blackBackground;
		creditsImage = image;
	}

	/**
	 * For example, 10 lines of 13 px give 130 px of text, which leaves the top after (208 + 130) /
	 * 2 = 169 paints and then starts again at the bottom.
	 */
	private static void scrollCredits() {
		creditsY -= 2;
		if (creditsY + creditsHeight < 0) {
			creditsY = 208;
		}
	}

	/**
	 * Frees the lines and drops the credits image from the UI cache if it is there.
	 */
	private static void closeCredits() {
		creditLines = null;
		releaseCachedImage(creditsImage);
		creditsImage = null;
	}

	/**
	 * Each line is centred on x 88, lineHeight apart, from creditsY down.
	 */
	private static void drawCredits(Graphics graphics) {
		if (creditsBlackBackground) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
		}
		if (creditsImage != null) {
			graphics.drawImage(creditsImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
		}
		for (int i = 0; i < creditLines.length; i++) {
			graphics.setColor(16777215);
			graphics.drawString(creditLines[i], 88, i * lineHeight + creditsY, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// Draws the image strip by strip, each strip growing one row per call.
	private static void drawRevealImage(Graphics graphics, Image image, int x, int y) {
		// Grows the strips one row per call until stripHeight, then draws the whole image. With
		// stripHeight 6 the reveal takes 6 calls.
		if (stripReveal < stripHeight) {
			stripReveal++;
			// The loop starts at stripCount - 2. For example, a 60 px portrait gives stripCount 12
			// and draws strips 10 down to 0.
			int strip = stripCount - 1;
			while (--strip >= 0) {
				drawImageRegion(graphics, image, x, y + strip * stripHeight, 0, strip * stripHeight, image.getWidth(), stripReveal);
			}
			return;
		}
		graphics.drawImage(image, x, y, 0);
	}

	/**
	 * Draws the part of image at (srcX, srcY) with the given size at (x, y), by clipping to the
	 * target and offsetting the whole image.
	 */
	private static void drawImageRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, 0);
		graphics.setClip(0, 0, 176, 208);
	}

	/**
	 * Opens the dialog overlay: loads the portrait, splits the text into plain and highlighted
	 * rows, prepares the first page, and resets the portrait reveal.
	 */
	private static void openDialog(String speaker, String text, int portrait) {
		if (portrait != 0) {
			// portrait 1 or 2 picks entry 0 or 1 of portraitImageIds.
			portraitImage = getImage(portraitImageIds[portrait - 1]);
		}
		dialogShowing = true;
		dialogClosed = false;
		dialogPortrait = portrait;
		textFont.stringWidth(speaker);
		dialogText = new String[2];
		dialogPage = new char[2][];
		pageStart = 0;
		pageEnd = 0;
		lastPage = false;
		// dialogText must be allocated before parsing fills it, and parsing must come before the
		// first page is cut.
		parseDialogText(text);
		nextDialogPage();
		if (portraitImage != null) {
			// The reveal uses 6 px strips, with one strip for every 5 px of portrait height.
			stripHeight = 6;
			stripCount = portraitImage.getHeight() / 5;
			stripReveal = 0;
		}
		// Clears keys so the press that led here does not skip the first page.
		resetKeys();
	}

	/**
	 * Releases frame image 5 and the portrait image id, and sets dialogClosed for script command
	 * 9.
	 */
	private static void closeDialog() {
		releaseImage(5);
		dialogShowing = false;
		dialogClosed = true;
		portraitImage = null;
		if (dialogPortrait != 0) {
			releaseImage(portraitImageIds[dialogPortrait - 1]);
		}
		dialogText = null;
		dialogPage = null;
	}

	/**
	 * Draws the frame, the portrait above its left or right end, and the typed characters in a
	 * grid dialogColumns wide, with highlighted characters in yellow.
	 */
	private static void drawDialog(Graphics graphics) {
		if (dialogShowing) {
			drawFrame(graphics, getImage(5), 0, dialogTop, 176, dialogHeight, 0);
			if (dialogPortrait != 0) {
				if (dialogPortrait == 1) {
					drawRevealImage(graphics, portraitImage, 0, dialogTop - portraitImage.getHeight());
				} else {
					drawRevealImage(graphics, portraitImage, 176 - portraitImage.getWidth(), dialogTop - portraitImage.getHeight());
				}
			}
			// Character i goes to column i % dialogColumns and row i / dialogColumns. For example,
			// with 11 columns, character 13 is at column 2 of the second line.
			for (int i = 0; i < visibleChars; i++) {
				if (dialogPage[0][i] == '&') {
					drawOutlinedChar(graphics, dialogPage[1][i], 18 + i % dialogColumns * charWidth, dialogTextTop + i / dialogColumns * lineHeight + 2, 9991485, 16776960);
				} else {
					drawOutlinedChar(graphics, dialogPage[0][i], 18 + i % dialogColumns * charWidth, dialogTextTop + i / dialogColumns * lineHeight + 2, 9991485, 16777215);
				}
			}
			// The post-increment means that with charDelay 0 one character is added every second
			// paint.
			if (charTimer++ > charDelay && visibleChars < dialogPage[0].length) {
				visibleChars++;
				charTimer = 0;
			}
		}
	}

	/**
	 * Key mask 144 is the key 5 bit plus bit 16. The first press shows the whole page, the next
	 * turns the page, and on the last page it closes the dialog.
	 */
	private static void updateDialog() {
		if (isKeyPressed(144)) {
			resetKeys();
			// A partly typed page is completed before any page turn.
			if (visibleChars < dialogPage[0].length) {
				visibleChars = dialogPage[0].length;
				return;
			}
			// Only dialogClosed is set. The script's command 9 does the closing.
			if (lastPage) {
				dialogClosed = true;
				return;
			}
			nextDialogPage();
		}
	}

	// '\u2227' starts and '\u2228' ends highlighted text; highlighted characters are
	// marked with '&' in the first line and stored in the second.
	private static void parseDialogText(String text) {
		// For example, "a∧bc∨d" gives the plain row "a&&d" and the highlighted row " bc ". Both
		// rows always have the same length, so pages cut them at the same places.
		StringBuffer source = new StringBuffer(text);
		StringBuffer plain = new StringBuffer();
		StringBuffer highlighted = new StringBuffer();
		boolean plainMode = true;
		for (int i = 0; i < source.length(); i++) {
			char ch = source.charAt(i);
			if (ch == '\u2227') {
				plainMode = false;
			} else if (ch == '\u2228') {
				plainMode = true;
			} else if (plainMode) {
				plain.append(ch);
				highlighted.append(' ');
			} else {
				plain.append('&');
				highlighted.append(ch);
			}
		}
		dialogText[0] = plain.toString();
		dialogText[1] = highlighted.toString();
	}

	/**
	 * Cuts the next page of up to two lines, dialogColumns * 2 characters, from both rows.
	 */
	private static void nextDialogPage() {
		visibleChars = 0;
		// This array only supplies the page size. It is replaced by the cut text below.
		dialogPage[0] = new char[dialogColumns * 2];
		pageStart = pageEnd;
		pageEnd += dialogPage[0].length;
		// For example, 11 columns and 30 characters give pages 0..22 and 22..30, and the second
		// one sets lastPage.
		if (pageEnd >= dialogText[0].length()) {
			pageEnd = dialogText[0].length();
			lastPage = true;
		}
		dialogPage[0] = dialogText[0].substring(pageStart, pageEnd).toCharArray();
		dialogPage[1] = dialogText[1].substring(pageStart, pageEnd).toCharArray();
	}

	private static void drawOutlinedChar(Graphics graphics, char ch, int x, int y, int outlineColor, int color) {
		graphics.setColor(outlineColor);
		// The four 1-pixel offsets draw the outline before the centre character.
		graphics.drawChar(ch, x - 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawChar(ch, x + 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawChar(ch, x, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawChar(ch, x, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(color);
		graphics.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The same four 1-pixel offsets as drawOutlinedChar, for a whole string.
	 */
	private static void drawOutlinedString(Graphics graphics, String text, int x, int y, int outlineColor, int color) {
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Fills the rectangle, then draws its border one pixel inside the same area.
	 */
	private static void drawBox(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor) {
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, width - 1, height - 1);
	}

	// Nine-slice frame: the image is a 3x3 grid of corner, edge and centre tiles.
	// A fill of 0 tiles the centre, -1 leaves it empty, any other value fills it with that colour.
	private static void drawFrame(Graphics graphics, Image image, int x, int y, int width, int height, int fill) {
		// Tile size is a third of the image in each direction.
		int[] tile = {image.getWidth() / 3, image.getHeight() / 3};
		if (fill == 0) {
			// Centre tiles are repeated across the inside. The last row and column are clipped to
			// what is left.
			for (int ty = y + tile[1]; ty < y + height - tile[1]; ty += tile[1]) {
				int clipHeight = tile[1];
				if (ty > y + height - 2 * tile[1]) {
					clipHeight = y + height - tile[1] - ty;
				}
				for (int tx = x + tile[0]; tx < x + width - tile[0]; tx += tile[0]) {
					int clipWidth = tile[0];
					if (tx > x + width - 2 * tile[0]) {
						clipWidth = x + width - tile[0] - tx;
					}
					graphics.setClip(tx, ty, clipWidth, clipHeight);
					graphics.drawImage(image, tx - tile[0], ty - tile[1], Graphics.TOP | Graphics.LEFT);
				}
			}
		} else if (fill != -1) {
			graphics.setColor(fill);
			graphics.setClip(x, y, width, height);
			graphics.fillRect(x, y, width, height);
		}
		// Top and bottom edges, clipped the same way.
		int edgeWidth = tile[0];
		for (int tx = x + tile[0]; tx < x + width - tile[0]; tx += tile[0]) {
			if (tx > x + width - 2 * tile[0]) {
				edgeWidth = x + width - tile[0] - tx;
			}
			graphics.setClip(tx, y, edgeWidth, tile[1]);
			graphics.drawImage(image, tx - tile[0], y, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(tx, y + height - tile[1], edgeWidth, tile[1]);
			// Drawing the image two tile heights up from the bottom edge puts its third row of
			// tiles under the clip.
			graphics.drawImage(image, tx - tile[0], y + height - tile[1] - 2 * tile[1], Graphics.TOP | Graphics.LEFT);
		}
		int edgeHeight = tile[1];
		for (int ty = y + tile[1]; ty < y + height - tile[1]; ty += tile[1]) {
			if (ty > y + height - 2 * tile[1]) {
				edgeHeight = y + height - tile[1] - ty;
			}
			graphics.setClip(x, ty, tile[0], edgeHeight);
			graphics.drawImage(image, x, ty - tile[1], Graphics.TOP | Graphics.LEFT);
			graphics.setClip(x + width - tile[0], ty, tile[0], edgeHeight);
			graphics.drawImage(image, x + width - tile[0] - 2 * tile[0], ty - tile[1], Graphics.TOP | Graphics.LEFT);
		}
		// Corners last, each clipped to one tile. The clip is reset to the full screen at the end.
		graphics.setClip(x, y, tile[0], tile[1]);
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(x + width - tile[0], y, tile[0], tile[1]);
		graphics.drawImage(image, x + width - tile[0] - 2 * tile[0], y, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(x, y + height - tile[1], tile[0], tile[1]);
		graphics.drawImage(image, x, y + height - tile[1] - 2 * tile[1], Graphics.TOP | Graphics.LEFT);
		graphics.setClip(x + width - tile[0], y + height - tile[1], tile[0], tile[1]);
		graphics.drawImage(image, x + width - tile[0] - 2 * tile[0], y + height - tile[1] - 2 * tile[1], Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, 176, 208);
	}

	/**
	 * Shows a one-line toast and clears the keys. Frame image 5 is fetched now and released by
	 * closeToast.
	 */
	public static void showToast(String text) {
		getImage(5);
		toastShowing = true;
		toastText = text;
		toastClosed = false;
		toastTimer = 0;
		// Centred as if every character were charWidth wide. For example, 4 characters at 12 px
		// give (176 - 48) >> 1 = 64.
		toastX = 176 - charWidth * text.length() >> 1;
		// Clearing keys keeps the press that caused the toast from closing it.
		resetKeys();
	}

	/**
	 * toastClosed lets script command 9 advance past a toast.
	 */
	private static void closeToast() {
		releaseImage(5);
		toastShowing = false;
		toastText = null;
		toastClosed = true;
		toastTimer = 0;
	}

	private static void drawToast(Graphics graphics) {
		drawFrame(graphics, getImage(5), 0, toastTop, 176, toastHeight, 0);
		drawOutlinedString(graphics, toastText, toastX, toastTextY, 9991485, 16777215);
	}

	/**
	 * A key closes it at once. Otherwise it closes on the 32nd call, after the timer passes 30.
	 */
	private static void updateToast() {
		if (isKeyPressed(144)) {
			resetKeys();
			closeToast();
			return;
		}
		// Post-increment: timer values 0..30 keep it open.
		if (toastTimer++ > 30) {
			closeToast();
		}
	}

	/**
	 * Restarts the rising text from offset 0, replacing any text still shown.
	 */
	public static void showFloatingText(String text) {
		floatingTextShowing = true;
		floatingOffset = 0;
		floatingText = text;
	}

	private static void clearFloatingText() {
		floatingTextShowing = false;
		floatingText = null;
	}

	/**
	 * Rises 4 px per paint for 10 paints, to 40 px above its start, and is cleared on the 11th.
	 */
	private static void drawFloatingText(Graphics graphics) {
		if (floatingOffset > -40) {
			floatingOffset -= 4;
			drawOutlinedString(graphics, floatingText, 20, 208 - textFont.getHeight() * 2 + floatingOffset, 5185840, 16760832);
			return;
		}
		clearFloatingText();
	}

	/**
	 * Wraps the story to 150 px and centres the block vertically, with lines lineHeight + 2 apart.
	 */
	private static void showStory(String text) {
		storyLines = wrapText(text, textFont, 150, '^');
		// Shift binds looser than subtraction, so this is (208 - blockHeight) >> 1.
		storyTop = 208 - storyLines.length * (lineHeight + 2) >> 1;
		storyHeight = storyLines.length * (lineHeight + 2);
		storyLineCount = storyLines.length;
		storyRevealHeight = 0;
		storyShowing = true;
		storyDone = false;
		resetKeys();
	}

	/**
	 * storyDone stays set so script command 9 can see it. The command calls this before advancing.
	 */
	private static void closeStory() {
		storyShowing = false;
		storyDone = true;
		storyRevealHeight = 0;
		storyLines = null;
		storyTop = 0;
	}

	/**
	 * Black screen with the story clipped to storyRevealHeight rows from its top, so it unrolls
	 * downward.
	 */
	private static void drawStory(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setColor(16777215);
		graphics.setClip(0, storyTop, 176, storyRevealHeight);
		for (int i = 0; i < storyLineCount; i++) {
			graphics.drawString(storyLines[i], 12, storyTop + (lineHeight + 2) * i, 0);
		}
		graphics.setClip(0, 0, 176, 208);
	}

	/**
	 * One pixel row per frame. The first key shows all of it and the next one marks it done.
	 */
	private static void updateStory() {
		if (isKeyPressed(144)) {
			if (storyRevealHeight < storyHeight) {
				storyRevealHeight = storyHeight;
			} else {
				storyDone = true;
			}
			resetKeys();
			return;
		}
		if (storyRevealHeight < storyHeight) {
			storyRevealHeight++;
		}
	}

	/**
	 * Loads the hint image if given. Text goes 5 px below the image, or is centred when there is
	 * no image.
	 */
	private static void showHint(int imageId, boolean withText, String text) {
		hintShowing = true;
		hintClosed = false;
		hintTimer = 0;
		if (imageId != -1) {
			hintImage = null;
			try {
				// A missing image file only leaves the hint without a picture.
				hintImage = Image.createImage("/hint" + imageId + ".png");
			} catch (IOException e) {
				// the hint is shown without an image
			}
			if (hintImage != null) {
				hintImageX = 176 - hintImage.getWidth() >> 1;
				hintImageY = 208 - hintImage.getHeight() >> 1;
			}
		}
		hintHasText = withText;
		// Text is wrapped only when withText is set, so hintLines must not be drawn otherwise.
		if (hintHasText) {
			hintLines = wrapText(text, textFont, 150, '^');
			if (hintImage != null) {
				hintTextY = hintImageY + hintImage.getHeight() + 5;
				return;
			}
			hintTextY = 208 - hintLines.length * (lineHeight + 2) >> 1;
		}
	}

	/**
	 * Clears the hint and sets hintClosed for script command 32.
	 */
	private static void closeHint() {
		// A full black fade is reset to clear, so paint's black cover does not stay after the
		// hint.
		if (fadeLevel >= 10) {
			fadeLevel = 0;
		}
		hintImage = null;
		hintTextY = 0;
		hintImageX = 0;
		hintImageY = 0;
		hintLines = null;
		hintClosed = true;
		hintShowing = false;
	}

	/**
	 * Draws on black, and closes itself on the 61st paint.
	 */
	private static void drawHint(Graphics graphics) {
		clearScreen(graphics, 0);
		if (hintImage != null) {
			graphics.drawImage(hintImage, hintImageX, hintImageY, Graphics.TOP | Graphics.LEFT);
		}
		if (hintHasText) {
			graphics.setColor(16777215);
			for (int i = 0; i < hintLines.length; i++) {
				graphics.drawString(hintLines[i], 10, hintTextY + (lineHeight + 2) * i, Graphics.TOP | Graphics.LEFT);
			}
		}
		// The timer counts paints. updateHint uses it to ignore keys for the first 21.
		hintTimer++;
		if (hintTimer > 60) {
			closeHint();
		}
	}

	/**
	 * A key closes the hint only after more than 20 paints, so it cannot be skipped by the press
	 * that opened it.
	 */
	private static void updateHint() {
		if (hintTimer > 20 && isKeyPressed(144)) {
			closeHint();
		}
	}

	/**
	 * Used at the end of every transition. Mode -1 draws nothing and finishes on the next paint.
	 */
	private static void resetFade() {
		fadeMode = -1;
		fadeLevel = 0;
		fadeRunning = true;
		fadeDone = false;
	}

	// Odd modes fade to black, even modes fade back in.
	private static void startFade(int mode) {
		fadeQueued = false;
		fadeMode = mode;
		fadeLevel = 10;
		if (mode % 2 == 1) {
			fadeLevel = 0;
		}
		fadeRunning = true;
		fadeDone = false;
	}

	/**
	 * A fade-out reaches 10 on its tenth call. A fade-in from 10 ends on its eleventh call,
	 * clamped back to 0.
	 */
	private static void updateFade() {
		if (fadeRunning) {
			if (fadeMode % 2 == 1) {
				fadeLevel++;
				if (fadeLevel >= 10) {
					fadeDone = true;
					fadeRunning = false;
					fadeLevel = 10;
					return;
				}
			} else {
				fadeLevel--;
				if (fadeLevel < 0) {
					fadeDone = true;
					fadeRunning = false;
					fadeLevel = 0;
				}
			}
		}
	}

	// Covers the screen with a grid of black cells whose size follows the fade level (16.16 fixed point).
	private static void drawFade(Graphics graphics) {
		// Mode -1 is the inert reset state.
		if (fadeMode == -1) {
			return;
		}
		graphics.setColor(0);
		// Coverage in 16.16 fixed point: fadeLevel 5 gives 32768, half size.
		int coverage = Math.min(fadeLevel * 65536 / 10, 65536);
		if (!fadeDone) {
			for (int row = 0; row < 11; row++) {
				for (int col = 0; col < 13; col++) {
					int x = col * 176 / 13;
					int y = row * 208 / 11;
					int cellWidth = (col + 1) * 176 / 13 - x;
					int cellHeight = (row + 1) * 208 / 11 - y;
					// Cells further right and down grow faster. For example, at coverage 32768,
					// the cell at row 4, column 8 gets 32768 + 2 * 32768 * 32 / 64 = 65536, full
					// size.
					int cellCoverage = Math.min(coverage + 2 * coverage * (row * col) / 64, 65536);
					graphics.fillRect(x, y, cellWidth * cellCoverage / 65536, cellHeight * cellCoverage / 65536);
				}
			}
			return;
		}
		// Once finished, a fade-out keeps the screen black and a fade-in draws nothing.
		if (fadeMode % 2 == 1) {
			graphics.fillRect(0, 0, 176, 208);
		}
	}

	/**
	 * Starts a black and white flash lasting flashLength + 2 paints.
	 */
	private static void startFlash(int type) {
		flashActive = true;
		flashDone = false;
		flashTimer = 0;
		flashLength = type;
	}

    private static void stopFlash() {
        flashActive = false;
        flashDone = true;
        flashTimer = -1;
        flashLength = -1;
    }

    /**
     * Even timer values draw black and odd ones white. For example, a length of 3 ends on the
     * fifth paint.
     */
    private static void drawFlash(Graphics graphics) {
        if (flashTimer % 2 == 0) {
            graphics.setColor(0);
        } else {
            graphics.setColor(16777215);
        }
        graphics.fillRect(0, 0, 176, 208);
        // drawFlash sets flashDone itself, which lets script command 13 advance.
        if (flashTimer++ > flashLength) {
            flashDone = true;
            stopFlash();
        }
    }

    public static void startShake(int steps) {
        shakeActive = true;
        // shakeActive and shakeDone are always set as opposites by this shake pair.
        shakeDone = false;
        shakeStep = 0;
        shakeEnd = steps;
    }

    private static void stopShake() {
        shakeActive = false;
        shakeDone = true;
        shakeStep = -1;
        shakeEnd = -1;
    }

    /**
     * Offsets the rest of the frame by the step's direction, cycling down, right, up, left.
     */
    private static void drawShake(Graphics graphics) {
        // shakeStep % 4 picks the offset.
        graphics.translate(dirDx[shakeStep % 4], dirDy[shakeStep % 4]);
        // Ends after shakeEnd + 2 paints, setting shakeDone for script command 13.
        if (shakeStep++ > shakeEnd) {
            shakeDone = true;
            stopShake();
            graphics.translate(0, 0);
        }
    }

    /**
     * Starts a wait that updateWait counts once per paint.
     */
    private static void startWait(int duration) {
        waitDone = false;
        waitActive = true;
        waitTimer = 0;
        waitLength = duration;
    }

    /**
     * The timer and length go to -1 once the wait ends.
     */
    private static void stopWait() {
        waitDone = true;
        waitActive = false;
        waitTimer = -1;
        waitLength = -1;
    }

    private static void updateWait() {
        // waitTimer counts up from 0, and the wait stops on the call where it exceeds waitLength. So
        // startWait(5) ends on the seventh update.
        if (waitTimer++ > waitLength) {
            stopWait();
            waitDone = true;
        }
    }

    private static boolean openTask(int slot, int type, int arg) {
        // A slot opens only once. After closeTask has closed it, this call leaves it alone, yet
        // still returns true.
        if (!tasks[slot].shown && !tasks[slot].closed) {
            tasks[slot].shown = true;
            tasks[slot].dialogType = (byte) type;
            tasks[slot].dialogArg = (short) arg;
            currentTask = slot;
            taskOpen = true;
        }
        return true;
    }

    /**
     * Closes only a task that is open and not yet closed, and always returns true so the script
     * advances.
     */
    private static boolean closeTask(int slot) {
        if (tasks[slot].shown && !tasks[slot].closed) {
            taskOpen = false;
            currentTask = -1;
            tasks[slot].closed = true;
        }
        return true;
    }

    /**
     * Changes scene. Since play is state 10, flags 7 run leaveScreen(10), which tears the level
     * down, and then enterScreen(10), which rebuilds it at levelId and the entry point.
     */
    private static void enterScene(int sceneId, int posX, int posY) {
        fighting = false;
        levelId = sceneId;
        entryX = posX;
        entryY = posY;
        // Runs through Main.game because this is a static method.
        Main.game.startTransition((byte) 10, 7, null);
    }

    private static boolean applyItemEffect(ItemEntry entry, Player[] targets) {
        // Kind 2 touches only targets[0], so a non-null array must then hold at least one element.
        // dead is cleared before hp and mp change.
        if (entry.subCategory == 2) {
            if (targets != null) {
                targets[0].dead = false;
                targets[0].changeHp(entry.hpGain);
                targets[0].changeMp(entry.mpGain);
            }
        } else {
            if (targets != null) {
                if (entry.hpGain > 0) {
                    // A single target gains hp only while dead is false. With several targets,
                    // only the first one gains hp.
                    if (targets.length <= 1) {
                        for (int i = 0; i < targets.length; i++) {
                            if (!targets[i].dead) {
                                targets[i].changeHp(entry.hpGain);
                            }
                        }
                    } else {
                        targets[0].changeHp(entry.hpGain);
                    }
                }
                if (entry.mpGain > 0) {
                    if (targets.length <= 1) {
                        for (int i = 0; i < targets.length; i++) {
                            if (!targets[i].dead) {
                                targets[i].changeMp(entry.mpGain);
                            }
                        }
                    } else {
                        targets[0].changeMp(entry.mpGain);
                    }
                }
            }
            // Only non-revive items add reserve troops, clamped by addReserve.
            if (entry.reserveDelta > 0) {
                addReserve(entry.reserveDelta);
            }
        }
        // The used item leaves the pack, and the item list is rebuilt so itemBag does not keep the
        // removed entry.
        heroPack.removeItem(entry);
        getInstance().openItemList(heroPack.filter(new int[]{0, 1}), 3, 25);
        return true;
    }

    /**
     * Adds one of itemId to the pack. With show set it first toasts "获得" and the item's name.
     */
    private static boolean obtainItem(int itemId, boolean show) {
        if (show) {
            showToast(new StringBuffer().append("获得").append(new ItemEntry(itemId).name).toString());
        }
        return heroPack.addItem(itemId);
    }

    /**
     * Removes one of itemId. The result tells script command 17 whether to advance.
     */
    private static boolean useItem(int itemId) {
        return heroPack.removeItem(heroPack.findItem(itemId));
    }

    /**
     * For example, a negative delta larger than gold leaves 0, and gold never goes above 99999999.
     */
    private static void addGold(int delta) {
        gold += delta;
        if (gold > 99999999) {
            gold = 99999999;
        }
        if (gold < 0) {
            gold = 0;
        }
    }

    /**
     * Clamps into 0..reserveMax, so raising reserveMax first lets the reserve grow further.
     */
    private static void addReserve(int delta) {
        reserve += delta;
        if (reserve > reserveMax) {
            reserve = reserveMax;
        }
        if (reserve < 0) {
            reserve = 0;
        }
    }

    /**
     * Builds the buy list from every goods entry with category 0, and starts in buy mode.
     */
    private void initShopGoods() {
        shopClosed = false;
        shopGoods = new MapData();
        for (int i = 0; i < goodsList.length; i++) {
            if (goodsList[i].category == 0) {
                shopGoods.add(goodsList[i].toItem());
            }
        }
        shopMode = 0;
    }

    /**
     * Script command 18 waits for this flag.
     */
    private static void markShopClosed() {
        shopClosed = true;
    }

    /**
     * Sets shopOpen, which also stops checkAutoHeal from opening the revive prompt, then opens
     * screen 28, whose enterScreen builds the stock.
     */
    private static void openShopMenu(int requestId, int requestArg) {
        shopOpen = true;
        Main.game.startTransition((byte) 28, 4, null);
    }

    /**
     * Back to play. Script command 18 advances once shopClosed is set.
     */
    private void closeShopMenu() {
        shopOpen = false;
        markShopClosed();
        startTransition((byte) 10, 2, null);
    }

    /**
     * Two-entry buy/sell box centred on the level, with pointer image 50 beside the selected
     * entry.
     */
    private void drawShopMenu(Graphics graphics) {
        drawGameScreen(graphics);
        int totalHeight = textFont.getHeight() * 4;
        int top = (208 - totalHeight) / 2;
        drawFrame(graphics, getImage(5), 44, top, 88, totalHeight, 0);
        int textX = (176 - textFont.stringWidth(buyMenuItems[0])) / 2;
        int rowY = top + 10;
        for (int i = 0; i < buyMenuItems.length; i++) {
            drawOutlinedString(graphics, buyMenuItems[i], textX + 10, rowY + i * menuRowHeight, 9991485, 16777215);
            // Rows are menuRowHeight (20) apart.
            if (shopMode == i) {
                graphics.drawImage(getImage(50), textX - 15, rowY + 2 + i * menuRowHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.drawImage(getImage(20), 0, 191, Graphics.TOP | Graphics.LEFT);
        drawFrame(graphics, 0, getImage(20), 150, 191, 2, Graphics.TOP | Graphics.LEFT, 26, 17);
        drawFrame(graphics, 0, getImage(21), 0, 197, 0, Graphics.TOP | Graphics.LEFT, 23, 11);
        drawFrame(graphics, 1, getImage(21), 153, 197, 0, Graphics.TOP | Graphics.LEFT, 23, 11);
    }

    /**
     * Mask 2316 (UP, DOWN, key 2 or key 8) flips between buy and sell.
     */
    private void handleShopMenuInput() {
        // Either direction toggles the mode, since there are only two entries.
        if (isKeyPressed(2316)) {
            if (shopMode == 0) {
                shopMode = 1;
            } else {
                shopMode = 0;
            }
        } else if (isKeyPressed(64)) {
            closeShopMenu();
        } else if (isKeyPressed(176)) {
            confirmShopMenu();
        }
    }

    /**
     * Buying lists the shop stock and selling lists the whole pack.
     */
    private void confirmShopMenu() {
        shopListOpen = true;
        switch (shopMode) {
            case 0:
                openItemList(shopGoods, 3, 25);
                break;
            case 1:
                openItemList(heroPack, 3, 25);
                break;
        }
        startTransition((byte) 32, 4, null);
    }

    /**
     * Back to the buy/sell menu with flags 2 only, so its stock is not rebuilt.
     */
    private void cancelMenu() {
        shopListOpen = false;
        startTransition((byte) 28, 2, null);
    }

    /**
     * Same panel as the troop menu, without tabs. Rows are 22 px apart, and in sell mode each row
     * shows how many are owned.
     */
    private void drawShopScreen(Graphics graphics) {
        drawGameScreen(graphics);
        graphics.drawImage(getImage(20), 0, 191, Graphics.TOP | Graphics.LEFT);
        drawFrame(graphics, 0, getImage(20), 150, 191, 2, Graphics.TOP | Graphics.LEFT, 26, 17);
        drawFrame(graphics, 0, getImage(21), 0, 197, 0, Graphics.TOP | Graphics.LEFT, 23, 11);
        drawFrame(graphics, 1, getImage(21), 153, 197, 0, Graphics.TOP | Graphics.LEFT, 23, 11);
        graphics.translate(offsetX, offsetY);
        drawBox(graphics, 3, 4, 170, 200, 4536399, 9467251);
        drawBox(graphics, 12, 12, 152, 184, 9467251, 4536399);
        drawOutlinedString(graphics, shopMode == 0 ? "购买" : "售出", 76, 41, 9467251, 16777215);
        drawDigits(graphics, getImage(52), new StringBuffer().append(gold).toString(), 105, 15, 5, 0);
        ItemEntry[] entries = itemBag.entries;
        int scroll = itemBag.scrollOffset;
        int total = itemBag.total;
        int capacity = itemBag.pageSize;
        int selected = itemBag.selected;
        if (total > 0) {
            // The highlight follows the selected row's place on the visible page.
            drawBox(graphics, 22, 71 + (selected - scroll) * 22, 118, graphics.getFont().getHeight(), 4536399, 9467251);
            for (int offset = 0; offset < capacity; offset++) {
                int index = scroll + offset;
                if (index >= total) {
                    break;
                }
                if (selected == index) {
                    // scroll the description text leftwards, wrapping around once it has left the clip area
                    if (scrollTextX > 22 - graphics.getFont().stringWidth(itemDescription)) {
                        scrollTextX -= 3;
                    } else {
                        scrollTextX = 150;
                    }
                    graphics.setClip(22, 156, 130, 20);
                    drawOutlinedString(graphics, itemDescription, scrollTextX, scrollTextY, 4536399, 16777215);
                    graphics.setClip(0, 0, 176, 208);
                }
                entries[index].draw(graphics, 33, 71 + offset * 22);
                drawOutlinedString(graphics, entries[index].name, 52, 71 + offset * 22, 9467251, 16777215);
                short stock = 0;
                // Owned count comes from the pack whichever list is shown.
                if (heroPack.findItem(entries[index].id) != null) {
                    stock = heroPack.findItem(entries[index].id).count;
                }
                if (shopMode != 0) {
                    drawOutlinedString(graphics, padNumber(stock, 2), 113, 71 + offset * 22, 9467251, 16777215);
                }
            }
            drawScrollBar(graphics, total, selected);
        } else {
            graphics.translate(-offsetX, -offsetY);
            drawOutlinedString(graphics, "无道具", (176 - textFont.stringWidth("无道具")) >> 1,
                    (208 - textFont.getHeight()) >> 1, 9467251, 16777215);
            graphics.translate(offsetX, offsetY);
        }
        graphics.translate(-offsetX, -offsetY);
    }

    /**
     * Bit 64 returns to the buy/sell menu. On a non-empty list, keys move the selection or open
     * the quantity dialog.
     */
    private void handleShopInput() {
        if (isKeyPressed(64)) {
            cancelMenu();
            resetKeys();
        } else if (!itemBag.isEmpty()) {
            if (itemBag.navigate()) {
                updateSelectedGoods();
            } else if (isKeyPressed(176)) {
                openBuyDialog(itemBag.selectedItem());
            }
        }
    }

    /**
     * Opens the quantity dialog with a quantity of 1.
     */
    private void openBuyDialog(ItemEntry entry) {
        quantityDialogOpen = true;
        buyQuantity = 1;
        // items sell for half their price
        unitPrice = (shopMode == 0) ? entry.price : (entry.price >> 1);
        tradeItem = entry;
        startTransition((byte) 33, 4, null);
    }

    /**
     * Clears the trade and returns to the list.
     */
    private void closeBuyDialog() {
        quantityDialogOpen = false;
        buyQuantity = 0;
        tradeItem = null;
        startTransition((byte) 32, 4, null);
    }

    /**
     * The shop list stays visible under the dialog, which shows the unit price, the quantity and
     * the total.
     */
    private void drawBuyDialog(Graphics graphics) {
        drawShopScreen(graphics);
        int totalHeight = textFont.getHeight() * 4;
        int top = (208 - totalHeight) / 2;
        drawFrame(graphics, getImage(5), 44, top, 103, totalHeight, 0);
        drawOutlinedString(graphics, "单价", 64, top + 5, 9991485, 16777215);
        // Numbers are right-aligned to x 144.
        drawDigitsRight(graphics, getImage(52), new StringBuffer().append(unitPrice).toString(), 144, top + 8, 5, 1);
        drawOutlinedString(graphics, "数量", 64, top + 10 + textFont.getHeight(), 9991485, 16777215);
        drawDigitsRight(graphics, getImage(52), padNumber(buyQuantity, 2), 144, top + 13 + textFont.getHeight(), 5, 1);
        drawOutlinedString(graphics, "总价", 64, top + 15 + 2 * textFont.getHeight(), 9991485, 16777215);
        drawDigitsRight(graphics, getImage(52), new StringBuffer().append(buyQuantity * unitPrice).toString(), 144, top + 18 + 2 * textFont.getHeight(), 5, 1);
    }

    /**
     * Up lowers the quantity to no less than 1. Down raises it within the mode's limit. Confirm
     * trades, and bit 64 cancels.
     */
    private void handleBuyDialogInput() {
        if (isKeyPressed(260)) {
            buyQuantity--;
            if (buyQuantity < 1) {
                buyQuantity = 1;
            }
        } else if (isKeyPressed(2056)) {
            // Buying keeps owned plus bought at no more than 99. For example, owning 95 allows a
            // quantity of 4.
            switch (shopMode) {
                case 0:
                    if (heroPack.findItem(tradeItem.id) == null) {
                        if (buyQuantity < 99) {
                            buyQuantity++;
                        }
                    } else if (buyQuantity + heroPack.findItem(tradeItem.id).count < 99) {
                        buyQuantity++;
                    }
                    break;
                case 1:
                    // Selling stops at the number owned.
                    if (buyQuantity < heroPack.findItem(tradeItem.id).count) {
                        buyQuantity++;
                    }
                    break;
            }
        } else if (isKeyPressed(176)) {
            // Total is quantity times unit price.
            int total = buyQuantity * unitPrice;
            switch (shopMode) {
                case 0:
                    // Buying is refused when 99 are already owned. Otherwise it needs enough gold
                    // and adds one entry per unit bought.
                    if ((heroPack.findItem(tradeItem.id) == null)
                            || (heroPack.findItem(itemBag.selectedItem().id).count < 99)) {
                        if (gold >= total) {
                            for (int i2 = 0; i2 < buyQuantity; i2++) {
                                heroPack.add(tradeItem);
                            }
                            showToast(new StringBuffer().append("获得 ").append(tradeItem.name).append("×").append(buyQuantity).toString());
                            addGold(-total);
                            closeBuyDialog();
                            break;
                        } else {
                            showToast("金钱不足");
                        }
                        break;
                    } else {
                        showToast("已经持有最大数量");
                        break;
                    }
                // Selling removes one unit per iteration and pays the total.
                case 1:
                    for (int i2 = 0; i2 < buyQuantity; i2++) {
                        useItem(tradeItem.id);
                    }
                    showToast(new StringBuffer().append("金钱增加").append(total).toString());
                    addGold(total);
                    closeBuyDialog();
                    break;
            }
        } else if (isKeyPressed(64)) {
            closeBuyDialog();
        }
    }

    /**
     * Opens the barracks menu. count becomes the search fee and max the rest fee.
     */
    private void openRecruit(int type, int count, int max) {
        searchFee = count;
        restFee = max;
        recruitOpen = true;
        recruitCursor = 0;
        startTransition((byte) 34, 4, null);
    }

    /**
     * Back to play. Script command 36 advances once recruitOpen is false.
     */
    private void closeRecruit() {
        recruitOpen = false;
        startTransition((byte) 10, 2, null);
    }

    /**
     * Three-entry framed menu with a box behind the selected entry.
     */
    private void drawRecruit(Graphics graphics) {
        drawGameScreen(graphics);
        graphics.setColor(1159654);
        drawFrame(graphics, getImage(5), 38, 60, 100, recruitMenu.length * menuRowHeight + 20, 0);
        drawBox(graphics, 44, 70 + recruitCursor * menuRowHeight, 88, lineHeight, 4536399, 9467251);
        for (int i = 0; i < recruitMenu.length; i++) {
            drawOutlinedString(graphics, recruitMenu[i], 50, 70 + i * menuRowHeight, 0, 16777215);
        }
    }

    // The barracks' question and result screens: their text lines in a box over the level.
    private void drawTextBox(Graphics graphics, String[] lines) {
        drawFrame(graphics, getImage(5), 8, 60, 160, lines.length * lineHeight + 24, 0);
        for (int i = 0; i < lines.length; i++) {
            drawOutlinedString(graphics, lines[i], 18, 72 + i * lineHeight, 0, 16777215);
        }
    }

    private void handleRecruitInput() {
        if (isKeyPressed(176)) {
            // recruitCursor is the menu cursor here. It wraps over recruitMenu, and entries 0, 1
            // and 2 open troops, search and rest.
            switch (recruitCursor) {
                case 0:
                    openReserveBuy();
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
            recruitCursor--;
            if (recruitCursor < 0) {
                recruitCursor = recruitMenu.length - 1;
            }
        } else if (isKeyPressed(2056)) {
            recruitCursor++;
            if (recruitCursor > recruitMenu.length - 1) {
                recruitCursor = 0;
            }
        }
    }

    /**
     * Starts with all six digits 0 and the cursor on the ones digit.
     */
    private void openReserveBuy() {
        reserveDigits = new int[6];
        // The last index is the least significant digit.
        digitCursor = reserveDigits.length - 1;
        startTransition((byte) 36, 4, null);
    }

    private void closeReserveBuy() {
        startTransition((byte) 34, 4, null);
    }

    /**
     * Shows reserve/reserveMax and the six digits, with a box behind the one being edited.
     */
    private void drawReserveBuy(Graphics graphics) {
        drawGameScreen(graphics);
        drawTextBox(graphics, new String[]{"后备兵 " + reserve + "/" + reserveMax, ""});
        for (int i = 0; i < reserveDigits.length; i++) {
            if (i == digitCursor) {
                drawBox(graphics, 40 + i * 16, 72 + lineHeight, 14, lineHeight, 4536399, 9467251);
            }
            drawOutlinedString(graphics, String.valueOf(reserveDigits[i]), 44 + i * 16, 72 + lineHeight, 0, 16777215);
        }
    }

    /**
     * Left and right pick a digit and up and down change it, both with wrap-around. Confirm buys
     * that many soldiers at 1 gold each if gold and reserveMax allow.
     */
    private void handleReserveBuyInput() {
        if (isKeyPressed(176)) {
            // The entered number is both the price and the number of soldiers. For example, digits
            // 0 0 1 2 5 0 cost 1250 gold and add 1250.
            int cost = computeTotalCost(reserveDigits);
            if (gold >= cost) {
                // Refused when the purchase would take the reserve past reserveMax.
                if (cost + reserve <= reserveMax) {
                    addGold(-cost);
                    addReserve(cost);
                    startTransition((byte) 34, 4, null);
                    showToast(new StringBuffer().append("后备兵增加").append(cost).toString());
                } else {
                    showToast("超出最大后备兵数量");
                }
            } else {
                showToast("金钱不足");
            }
        } else if (isKeyPressed(64)) {
            closeReserveBuy();
        } else if (isKeyPressed(513)) {
            // The digit cursor wraps over all six positions.
            digitCursor--;
            if (digitCursor < 0) {
                digitCursor = reserveDigits.length - 1;
            }
        } else if (isKeyPressed(1026)) {
            digitCursor++;
            if (digitCursor > reserveDigits.length - 1) {
                digitCursor = 0;
            }
        } else if (isKeyPressed(260)) {
            // Each digit wraps between 0 and 9.
            reserveDigits[digitCursor]--;
            if (reserveDigits[digitCursor] < 0) {
                reserveDigits[digitCursor] = 9;
            }
        } else if (isKeyPressed(2056)) {
            reserveDigits[digitCursor]++;
            if (reserveDigits[digitCursor] > 9) {
                reserveDigits[digitCursor] = 0;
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

    /**
     * Integer 10 to the given power, e.g. 3 gives 1000.
     */
    private static int powerOfTen(int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= 10;
        }
        return result;
    }

    /**
     * Asks whether to pay searchFee for the search, wrapped to 140 px.
     */
    private void openConfirmRecruit() {
        confirmMsgLines = wrapText(
                new StringBuffer().append("是否花费").append(searchFee).append("金打探将领消息").toString(),
                textFont, 140, '^');
        startTransition((byte) 37, 4, null);
    }

    private void closeConfirmRecruit() {
        confirmMsgLines = null;
        startTransition((byte) 34, 4, null);
    }

    private void drawConfirmRecruit(Graphics graphics) {
        drawGameScreen(graphics);
        drawTextBox(graphics, confirmMsgLines);
    }

    /**
     * The fee is taken before the search. An empty result does not refund it.
     */
    private void handleConfirmRecruit() {
        if (isKeyPressed(176)) {
            // Not enough gold only shows a toast.
            if (gold >= searchFee) {
                addGold(-searchFee);
                searchGeneral();
            } else {
                showToast("金钱不足");
            }
        } else if (isKeyPressed(64)) {
            closeConfirmRecruit();
        }
    }

    /**
     * Picks a random general and reports whether it can be recruited. In both cases the result
     * screen (26) opens.
     */
    private void searchGeneral() {
        // rnd(0, 0, n) gives an index from 0 to n - 1.
        foundGeneral = getGeneral(rnd(0, 0, actors.length));
        if (foundGeneral != null) {
            // A general is found only if status equals unrecruitedStatus, stance is no higher than
            // actors[0].level, and flags is 1. If getGeneral returns null, the previous result
            // lines and searchFound stay unchanged.
            if ((foundGeneral.status != unrecruitedStatus) || (foundGeneral.stance > actors[0].level)
                    || (foundGeneral.flags != 1)) {
                searchResultLines = wrapText("本次一无所获", textFont, 140, '^');
                searchFound = false;
            } else {
                searchResultLines = wrapText(
                        new StringBuffer().append("寻找到了").append(foundGeneral.name).append("其愿为您效犬马之劳，是否收纳此人？")
                                .toString(),
                        textFont, 140, '^');
                searchFound = true;
            }
        }
        startTransition((byte) 26, 4, null);
    }

    /**
     * Back to the search question (37).
     */
    private void closeSearch() {
        startTransition((byte) 37, 4, null);
    }

    private void drawSearch(Graphics graphics) {
        drawGameScreen(graphics);
        drawTextBox(graphics, searchResultLines);
    }

    private void handleSearchInput() {
        if (isKeyPressed(176) && searchFound) {
            // The status is written through actors at the general's id, not through foundGeneral.
            actors[foundGeneral.id].status = playerFaction;
            startTransition((byte) 34, 4, null);
            showToast(new StringBuffer().append("招募到").append(foundGeneral.name).toString());
        } else if (isKeyPressed(64)) {
            closeSearch();
        }
    }

    /**
     * Asks whether to pay restFee to restore every player-faction general.
     */
    private void openRestConfirm() {
        restConfirmLines = wrapText(
                new StringBuffer().append("是否花费").append(restFee).append("金全体将领回复体力和气力").toString(),
                textFont, 140, '^');
        startTransition((byte) 38, 4, null);
    }

    private void closeRestConfirm() {
        restConfirmLines = null;
        startTransition((byte) 34, 4, null);
    }

    private void drawRestConfirm(Graphics graphics) {
        drawGameScreen(graphics);
        drawTextBox(graphics, restConfirmLines);
    }

    /**
     * Confirm restores every player-faction general to full, if gold covers the fee.
     */
    private void handleRestInput() {
        if (isKeyPressed(176)) {
            if (gold >= restFee) {
                Player[] players;
                if ((players = collectFactionGenerals(false)) != null) {
                    for (int i = 0; i < players.length; i++) {
                        // Each general is restored by its own maxHp and maxMp. dead is cleared
                        // first, as for kind 2 items.
                        players[i].dead = false;
                        players[i].changeHp(players[i].maxHp);
                        players[i].changeMp(players[i].maxMp);
                    }
                    addGold(-restFee);
                    showToast("休息完成");
                } else {
                    showToast("没有将领");
                }
            } else {
                showToast("金钱不足");
            }
        } else if (isKeyPressed(64)) {
            closeRestConfirm();
        }
    }

    /**
     * Back to play.
     */
    private void closeRestPage() {
        startTransition((byte) 10, 2, null);
    }

    private void drawRestScreen(Graphics graphics) {
        drawGameScreen(graphics);
        graphics.setColor(1159654);
    }

    /**
     * Confirm leaves. Up and down move enemyIndex over enemyCount with wrap-around.
     */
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

    /**
     * One question line at creditsBottom, with the icons in the bottom corners.
     */
    private void drawTreasureBox(Graphics graphics) {
        drawOutlinedString(graphics, "宝箱有锁，是否开启",
                (176 - textFont.stringWidth("宝箱有锁，是否开启")) >> 1,
                creditsBottom, 2108462, 16777215);
        drawTopIcon(graphics, 2, 206);
        drawRightIcon(graphics, 174, 206);
    }

    /**
     * Makes bag the shown list. A non-empty bag gets its range set, its first entry selected and
     * the description refreshed, while an empty bag is only stored.
     */
    private void openItemList(MapData shop, int x, int y) {
        itemBag = shop;
        if (!itemBag.isEmpty()) {
            itemBag.setRange(0, x, y);
            itemBag.selected = 0;
            updateSelectedGoods();
        }
    }

    /**
     * Description of the selected entry, used by the marquee.
     */
    private static void updateSelectedGoods() {
        enemyHp = currentIndex;
        itemDescription = itemBag.entries[itemBag.selected].description;
    }

    /**
     * Layout: a header-length byte, that many bytes skipped, an unsigned short count, then one
     * record per item in the order read below.
     */
    private static void loadGoods() {
        DataInputStream inputStream = openResource("/goods.bin");
        try {
            // The header bytes are read only to skip them.
            int headerBytes = inputStream.readUnsignedByte();
            for(int i = 0; i < headerBytes; i++){
                inputStream.readByte();
            }
            // Count of items, so goodsList size.
            int count = inputStream.readUnsignedShort();
            goodsList = new ItemEntry[count];
            for(int i = 0; i < count; i++){
                ItemEntry item = new ItemEntry();
                // Ids follow file order, so goodsList[id] is the item with that id.
                item.id = (short)i;
                item.name = inputStream.readUTF();
                item.description = inputStream.readUTF();
                item.price = inputStream.readShort();
                item.category = inputStream.readByte();
                item.subCategory = inputStream.readByte();
                item.effectType = inputStream.readByte();
                item.level = inputStream.readByte();
                item.hpGain = inputStream.readShort();
                item.mpGain = inputStream.readShort();
                item.reserveDelta = inputStream.readByte();
                goodsList[i] = item;
            }
         }catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    /**
     * Same header layout as goods.bin. tasks gets one Dialog per record, which openTask and
     * closeTask index by slot.
     */
    private static void loadTasks() {
        DataInputStream stream = openResource("/task.bin");
        try {
            int headerSize = stream.readUnsignedByte();
            for (int i = 0; i < headerSize; i++) {
                stream.readByte();
            }

            int taskCount = stream.readUnsignedShort();
            // Sized from the file, so it must be loaded before a save's task count is read back.
            tasks = new Dialog[taskCount];

            for (int i = 0; i < taskCount; i++) {
                Dialog dialog = new Dialog();
                stream.readUTF();
                stream.readUTF();
                stream.readUTF();
                stream.readByte();
                tasks[i] = dialog;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Same header layout. skillTable gets one Enemy per record.
     */
    private static void loadSkills() {
        DataInputStream stream = openResource("/Skill.bin");
        try {
            int headerCount = stream.readUnsignedByte();
            for (int i = 0; i < headerCount; i++) {
                stream.readByte();
            }

            int skillCount = stream.readUnsignedShort();
            skillTable = new Enemy[skillCount];

            for (int i = 0; i < skillCount; i++) {
                Enemy enemy = new Enemy();
                stream.readUTF();
                stream.readUTF();
                stream.readByte();
                stream.readShort();
                stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readShort();
                stream.readByte();
                stream.readByte();
                stream.readShort();
                stream.readShort();
                skillTable[i] = enemy;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Same header layout. Each record has an array of value bytes whose length is set by NpcSkill.
     */
    private static void loadNpcSkills() {
        DataInputStream stream = openResource("/NpcSkill.bin");
        try {
            int headerCount = stream.readUnsignedByte();
            for (int i = 0; i < headerCount; i++) {
                stream.readByte();
            }

            int skillCount = stream.readUnsignedShort();
            npcSkillTable = new NpcSkill[skillCount];

            for (int i = 0; i < skillCount; i++) {
                NpcSkill npc = new NpcSkill();
                stream.readUTF();
                stream.readShort();
                stream.readByte();
                stream.readByte();
                for (int j = 0; j < npc.values.length; j++) {
                    npc.values[j] = stream.readByte();
                }
                stream.readByte();
                stream.readByte();
                npcSkillTable[i] = npc;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }


    /**
     * First general with the given rank, or null. The HUD, stats tab, auto-heal and revive prompt
     * use rank 17.
     */
    public static Player getActor(int rank) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].rank == rank)
                return actors[i];
        }
        return null;
    }

    /**
     * Same header layout. Each record has a name, ten formula strings, an animation id, a flags
     * byte and a rank.
     */
    private static void loadGenerals() {
        DataInputStream stream = openResource("/General.bin");
        try {
            int headerCount = stream.readUnsignedByte();
            for (int i = 0; i < headerCount; i++) {
                stream.readByte();
            }

            int generalCount = stream.readUnsignedShort();
            actors = new Player[generalCount];

            for (int i = 0; i < generalCount; i++) {
                Player player = new Player();
                // id equals the array index, which getGeneral and handleSearchInput rely on.
                player.id = i;
                player.name = stream.readUTF();
                player.maxHpFormula = stream.readUTF();
                player.maxMpFormula = stream.readUTF();
                player.expFormula = stream.readUTF();
                player.powerFormula = stream.readUTF();
                player.defenseFormula = stream.readUTF();
                player.speedFormula = stream.readUTF();
                player.luckFormula = stream.readUTF();
                player.critFormula = stream.readUTF();
                player.dodgeFormula = stream.readUTF();
                player.magicFormula = stream.readUTF();
                player.animId = stream.readShort();
                // The byte after the animation id marks a general the barracks search can find
                // (flags 1).
                player.flags = stream.readByte();
                // rank is what getActor searches for.
                player.rank = stream.readByte();
                initGeneralStats(player);
                // The first general always joins the current playerFaction group with mode 10.
                if (i == 0) {
                    player.status = playerFaction;
                    player.mode = 10;
                }
                actors[i] = player;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }


    /**
     * Each stat is decoded from one of the formula strings. hp and mp start equal to their maxima. A
     * PathException here ends loadGenerals' loop, leaving later entries null.
     */
    public static void initGeneralStats(Player player) throws PathException {
        Decoder decoder = new Decoder(player);
        // A general's power adds to its team's troop maximum (EquipStats.updateMax).
        player.equipPower = (int)decoder.decode(player.powerFormula);
        player.maxHp = (int)decoder.decode(player.maxHpFormula);
        player.hp = player.maxHp;
        player.maxMp = (int)decoder.decode(player.maxMpFormula);
        player.mp = player.maxMp;
        player.expToNext = (int)decoder.decode(player.expFormula);
        player.luck = (int)decoder.decode(player.luckFormula);
        player.critRate = (int)decoder.decode(player.critFormula);
        player.dodge = (int)decoder.decode(player.dodgeFormula);
        player.magic = (int)decoder.decode(player.magicFormula);
        player.defense = (int)decoder.decode(player.defenseFormula);
        player.speed = (int)decoder.decode(player.speedFormula);
    }



    /**
     * Indexes actors directly, so the value is a general id. -1 (an empty position) or an index
     * past the end gives null.
     */
    public static Player getGeneral(int rank) {
        if (rank != -1 && rank < actors.length) {
            return actors[rank];
        } else {
            return null;
        }
    }

    /**
     * Player-faction generals in actors order, optionally without actors[0]. Returns null rather
     * than an empty array.
     */
    private static Player[] collectFactionGenerals(boolean skipFirst) {
        Vector vector = new Vector();
        int startIndex = skipFirst ? 1 : 0;
        for (int i = startIndex; i < actors.length; i++) {
            if (actors[i].status == playerFaction) {
                vector.addElement(actors[i]);
            }
        }
        int count = vector.size();
        // Callers test for null, not for a length of zero.
        if (count <= 0) {
            return null;
        }
        Player result[] = new Player[count];
        for (int i = 0; i < count; i++) {
            result[i] = (Player) vector.elementAt(i);
        }
        return result;
    }


    private void assignGeneral(byte skillId, int[] targetSlot) {
        // Clearing first keeps a skill in at most one position, and unassignGeneral stops at the
        // first match on that basis.
        unassignGeneral(skillId);
        slots[targetSlot[0]].equipIds[targetSlot[1]] = skillId;
        // The mode value encodes slot and position: slot 1, position 2 gives 13. unassignGeneral
        // sets it back to 0.
        getGeneral(skillId).mode = (byte) (targetSlot[0] * 10 + targetSlot[1] + 1);
        slots[targetSlot[0]].updateMax();
    }

    /**
     * Clears the general from the first slot position holding it, resets its mode to 0 and
     * recomputes that slot's maximum.
     */
    private void unassignGeneral(byte skillId) {
        for (int i = 0; i < slots.length; i++) {
            for (int j = 0; j < slots[i].equipIds.length; j++) {
                if (slots[i].equipIds[j] == skillId) {
                    getGeneral(slots[i].equipIds[j]).mode = 0;
                    slots[i].equipIds[j] = -1;
                    slots[i].updateMax();
                    return;
                }
            }
        }
    }

    /**
     * Puts the view at the origin with no focus actor.
     */
    private static void resetScroll() {
        viewX = 0;
        viewY = 0;
        focusActor = null;
    }

    /**
     * Sets the focus actor and moves the view once. With flag true it snaps, which leaves
     * viewSettled true.
     */
    public static void setFocus(Actor actor, boolean flag) {
        focusActor = actor;
        viewSettled = flag;
        updateView(flag);
    }

    // Moves the view toward the focus point, clamped to the map or to the active bounds.
    private static void updateView(boolean finish) {
        // bottomMargin is the step used for large downward moves: 16 when cameraY is 0 or 1, and 0
        // otherwise.
        int bottomMargin = 0;
        if (cameraY == 0)
            bottomMargin = 16;
        else if (cameraY == 1)
            bottomMargin = 16;
        // A focused actor is followed every call. Without one, the last focusX and focusY stay
        // as the focus point.
        if (focusActor != null) {
            focusX = focusActor.posX;
            focusY = focusActor.posY;
        }
        // The focus point is aimed at the screen centre (88, 104). For example, a focus x of 50
        // gives -38, which the clamp below raises to 0.
        int targetX = focusX - 88;
        // Limits come from viewBounds when hasBounds is set, and from the map edges otherwise.
        short minX = hasBounds ? viewBounds[0] : 0;
        int maxX = hasBounds ? viewBounds[2] : mapWidth - 176;
        if (targetX < minX)
            targetX = minX;
        else if (targetX >= maxX)
            targetX = maxX - 1;
        // Same centring and clamping for y with half the screen height.
        int targetY = focusY - 104;
        int minY = hasBounds ? viewBounds[1] : 0;
        int maxY = hasBounds ? viewBounds[3] : mapHeight - 208;
        if (targetY < minY)
            targetY = minY;
        else if (targetY >= maxY)
            targetY = maxY - 1;
        // viewJoltSteps counts down one step per call, adding 4 to viewY on odd counts and
        // subtracting 4 on even ones, so the view jolts up and down. In the finish branch viewY
        // is overwritten, so the offset is lost there.
        if (viewJoltSteps > 0) {
            viewY += viewJoltSteps % 2 != 1 ? -4 : 4;
            viewJoltSteps--;
        }
        // Snapping places the view exactly, and sets the focus to the clamped view centre.
        if (finish) {
            viewX = targetX;
            viewY = targetY;
            focusX = targetX + 88;
            focusY = targetY + 104;
        } else {
            int deltaX = targetX - viewX;
            int deltaY = targetY - viewY;
            int absDeltaX = Math.abs(deltaX);
            int absDeltaY = Math.abs(deltaY);
            // Far moves are limited to 16 px on the main axis, with the other axis scaled by the
            // 8.8 ratio. For example, deltas (30, 6) become (16, 3), then are halved to (8, 2).
            if (absDeltaX > absDeltaY) {
                if (absDeltaX > 10) {
                    int ratio = (deltaY << 8) / deltaX;
                    deltaX = deltaX <= 0 ? -16 : 16;
                    deltaY = ratio * deltaX >> 8;
                }
            } else if (absDeltaX < absDeltaY && absDeltaY > 10) {
                int ratio = (deltaX << 8) / deltaY;
                // Downward steps use bottomMargin instead of 16.
                deltaY = deltaY <= 0 ? -16 : bottomMargin;
                deltaX = ratio * deltaY >> 8;
            }
            // Each axis moves half the remaining distance, rounded away from zero, so the view
            // eases in and always moves at least 1 px while it is off target.
            deltaX = (deltaX + (deltaX > 0 ? 1 : deltaX < 0 ? -1 : 0)) / 2;
            viewX += deltaX;
            deltaY = (deltaY + (deltaY > 0 ? 1 : deltaY < 0 ? -1 : 0)) / 2;
            viewY += deltaY;
        }
        // Only X is compared, and only to within a 4-pixel group. Example: target 101 and current
        // 98 both shift to 24, so viewSettled is true. With finish set, this is always true.
        viewSettled = targetX >> 2 == viewX >> 2;
    }

    /**
     * Drops the map arrays. layerFlags is kept.
     */
    private static void clearMapData() {
        tilesPerRow = null;
        layerRows = null;
        layerCols = null;
        layerCellWidths = null;
        layerCellHeights = null;
        mapCells = null;
    }

    /**
     * Reads entry key of "/p" + mapNumber + ".bin": a layer count, then for each layer its flags,
     * columns, rows, cell width, cell height and cells.
     */
    private static void loadMap(int mapNumber, int key) {
        DataInputStream stream = null;
        try {
            // initializeGame passes map 0 and levelId, so p0.bin holds one map entry per level.
            stream = openEntry((new StringBuffer()).append("/p").append(mapNumber).append(".bin").toString(), key);
            int currentLayer = 0;
            // Every layer array is sized by this count.
            mapLayerCount = stream.readUnsignedByte();
            layerFlags = new byte[mapLayerCount];
            layerRows = new short[mapLayerCount];
            layerCols = new short[mapLayerCount];
            layerCellWidths = new byte[mapLayerCount];
            layerCellHeights = new byte[mapLayerCount];
            mapCells = new short[mapLayerCount][][];
            while (currentLayer < mapLayerCount) {
                layerFlags[currentLayer] = stream.readByte();
                // Columns are read before rows, but the cell arrays are indexed [row][col].
                layerCols[currentLayer] = stream.readShort();
                layerRows[currentLayer] = stream.readShort();
                layerCellWidths[currentLayer] = stream.readByte();
                layerCellHeights[currentLayer] = stream.readByte();
                mapCells[currentLayer] = new short[layerRows[currentLayer]][layerCols[currentLayer]];
                // The last layer stores one byte per cell, the others one short
                if (currentLayer + 1 == mapLayerCount) {
                    for (int row = 0; row < layerRows[currentLayer]; row++) {
                        for (int col = 0; col < layerCols[currentLayer]; col++) {
                            mapCells[currentLayer][row][col] = stream.readByte();
                        }
                    }
                } else {
                    for (int row = 0; row < layerRows[currentLayer]; row++) {
                        for (int col = 0; col < layerCols[currentLayer]; col++) {
                            mapCells[currentLayer][row][col] = stream.readShort();
                        }
                    }
                }
                currentLayer++;
            }
        } catch (Exception e) {
            logError("plfd");
        } finally {
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException e) {
                }
        }
        return;
    }

    /**
     * Loads one tile image per layer from Resources.frameTable[levelId]. It is skipped while
     * tileImages is already set, and releaseMapData clears it for the next level.
     */
    private static void loadTileImages(boolean usePacked) {
        if (tileImages != null)
            return;
        // One image per entry of the level's frame table.
        tileImages = new Image[Resources.frameTable[levelId].length];
        tilesPerRow = new byte[tileImages.length];
        for (int i = 0; i < tileImages.length; i++) {
            try {
                int imageId = Resources.frameTable[levelId][i];
                // A layer that uses the same image id as the layer before shares that Image.
                if (i > 0 && Resources.frameTable[levelId][i - 1] == imageId) {
                    tileImages[i] = tileImages[i - 1];
                } else if (usePacked) {
                    DataInputStream stream = null;
                    try {
                        stream = openEntry("/bi.bin", imageId);
                        int size = stream.readUnsignedShort();
                        byte[] data = new byte[size];
                        stream.readFully(data);
                        tileImages[i] = Image.createImage(data, 0, size);
                    } catch (Exception e) {
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                } else {
                    tileImages[i] = Image.createImage((new StringBuffer()).append("/").append(Resources.effectImageNames[imageId]).toString());
                }
            } catch (IOException e) {
                logError((new StringBuffer()).append("!!! /").append(Resources.effectImageNames[Resources.frameTable[levelId][i]]).toString());
            }
            // Tiles per row in each layer's image is its width divided by that layer's cell width.
            tilesPerRow[i] = (byte) (tileImages[i].getWidth() / layerCellWidths[i]);
        }
    }

    /**
     * Sets up the back buffer and map metrics from the layers loadMap read. Layer 0 gives the grid
     * and layer 3 the isometric grid.
     */
    private static void initBuffers() {
        backBuffer = Image.createImage(176, 208);
        bufferGraphics = backBuffer.getGraphics();
        // The last layer's flag selects layered mode and 8 px rows.
        isLayered = layerFlags[mapLayerCount - 1] == 1;
        sceneHeight = layerRows[0];
        sceneWidth = layerCols[0];
        // layerCellWidths holds each layer's cell width and layerCellHeights its cell height, as
        // read by loadMap.
        cellW = layerCellWidths[0];
        cellH = layerCellHeights[0];
        mapWidth = sceneWidth * cellW;
        mapHeight = sceneHeight * cellH;
        isoRows = layerRows[3];
        isoCols = layerCols[3];
        isoTileW = layerCellWidths[3];
        isoTileH = layerCellHeights[3];
        eventCountO = isoRows * isoTileW;
        // The screen size rounded up to whole cells plus one more cell. For example, 16 px cells
        // give 192 x 224.
        bufferWidth = (176 + 176 % cellW) / cellW * cellW + cellW;
        bufferHeight = (208 + 208 % cellH) / cellH * cellH + cellH;
        bufferTileRows = bufferHeight / cellH;
        bufferTileCols = bufferWidth / cellW;
        loadTileImages(false);
        // Both modes use 16 px columns. Layered maps use 8 px rows.
        if (isLayered) {
            tileShiftX = 4;
            tileShiftY = 3;
        } else {
            tileShiftX = 4;
            tileShiftY = 4;
        }
    }

    /**
     * Drops the map arrays and tile images so the next level reloads them.
     */
    private static void releaseMapData() {
        mapCells = null;
        tileImages = null;
        layerCols = null;
        layerRows = null;
        layerCellWidths = null;
        layerCellHeights = null;
        System.gc();
    }

    /**
     * Fills the back buffer with the background colour and draws layers 0 and 1 for the visible
     * cells.
     */
    private void paintMap() {
        if (tileImages == null)
            return;
        int savedClipW = bufferGraphics.getClipWidth();
        int savedClipH = bufferGraphics.getClipHeight();
        int leftX = viewX;
        int topY = viewY;
        // Visible range in cells. For example, viewX 40 gives columns 2 to (40 + 176) >> 4 = 13,
        // clamped to the scene.
        int startCol = leftX >> tileShiftX;
        int endCol = leftX + 176 >> tileShiftX;
        int startRow = topY / cellH;
        int endRow = topY + 208 >> tileShiftY;
        if (startRow < 0)
            startRow = 0;
        if (endRow >= sceneHeight)
            endRow = sceneHeight - 1;
        if (startCol < 0)
            startCol = 0;
        if (endCol >= sceneWidth)
            endCol = sceneWidth - 1;
        // Background colour shows wherever both layers are empty.
        bufferGraphics.setColor(0x4759A1);
        bufferGraphics.fillRect(0, 0, 176, 208);
        // false draws at screen positions relative to the view.
        drawTileLayers(bufferGraphics, startCol, startRow, endCol, endRow, false, leftX, topY);
        bufferGraphics.setClip(0, 0, savedClipW, savedClipH);
    }

    // Each cell holds a 1-based tile index in its low 12 bits and a transform in its high 4 bits.
    private static void drawTileLayers(Graphics g, int startCol, int startRow, int endCol, int endRow, boolean useTileOffsets, int leftX, int topY) {
        // true places cells at wrapped positions in a buffer of bufferTileCols by bufferTileRows.
        // false places them at their map position minus the view origin.
        if (useTileOffsets) {
            for (int row = startRow; row <= endRow; row++) {
                for (int col = startCol; col <= endCol; col++) {
                    int cell = mapCells[0][row][col];
                    // A stored 0 gives -1 here, an empty cell that is skipped. A stored 3 gives
                    // tile 2, which with 8 tiles per row and 16 px cells has its source at (32,
                    // 0).
                    int srcIndex = (cell & 0xfff) - 1;
                    int flags = (cell & 0xf000) >> 12;
                    int dstX = col % bufferTileCols << tileShiftX;
                    int dstY = row % bufferTileRows << tileShiftY;
                    int srcX = srcIndex % tilesPerRow[0] << tileShiftX;
                    int srcY = srcIndex / tilesPerRow[0] << tileShiftY;
                    if (srcIndex >= 0) {
                        drawSprite(g, tileImages[0], srcX, srcY, cellW, cellH, flags, dstX, dstY, 0);
                    }
                    cell = mapCells[1][row][col];
                    srcIndex = (cell & 0xfff) - 1;
                    flags = (cell & 0xf000) >> 12;
                    dstX = col % bufferTileCols << tileShiftX;
                    dstY = row % bufferTileRows << tileShiftY;
                    srcX = srcIndex % tilesPerRow[1] << tileShiftX;
                    srcY = srcIndex / tilesPerRow[1] << tileShiftY;
                    if (srcIndex >= 0) {
                        drawSprite(g, tileImages[1], srcX, srcY, cellW, cellH, flags, dstX, dstY, 0);
                    }
                }
            }
        } else {
            // Draws layer 0 and then layer 1 for each cell, so layer 1 covers layer 0.
            for (int row = startRow; row <= endRow; row++) {
                for (int col = startCol; col <= endCol; col++) {
                    int cell = mapCells[0][row][col];
                    int srcIndex = (cell & 0xfff) - 1;
                    int flags = (cell & 0xf000) >> 12;
                    // Layer 0 places cells with cellW and cellH, layer 1 with the shifts. These
                    // agree while the cell size matches the shifts.
                    int dstX = col * cellW - leftX;
                    int dstY = row * cellH - topY;
                    int srcX = srcIndex % tilesPerRow[0] << tileShiftX;
                    int srcY = srcIndex / tilesPerRow[0] << tileShiftY;
                    if (srcIndex >= 0) {
                        drawSprite(g, tileImages[0], srcX, srcY, cellW, cellH, flags, dstX, dstY, 0);
                    }
                    cell = mapCells[1][row][col];
                    srcIndex = (cell & 0xfff) - 1;
                    flags = (cell & 0xf000) >> 12;
                    // Layer 1 uses the pixel shifts for placement.
                    dstX = (col << tileShiftX) - leftX;
                    dstY = (row << tileShiftY) - topY;
                    srcX = srcIndex % tilesPerRow[1] << tileShiftX;
                    srcY = srcIndex / tilesPerRow[1] << tileShiftY;
                    if (srcIndex >= 0) {
                        drawSprite(g, tileImages[1], srcX, srcY, cellW, cellH, flags, dstX, dstY, 0);
                    }
                }
            }
        }
    }


    /**
     * The 176x208 window at viewX/viewY must lie inside layer 2, because cells are not
     * clamped. The value 0x2005 gives tile 4 with transform 2. With 8 columns and 16-pixel cells,
     * that is source (64,0).
     */
    private static void paintOverlayLayer(final Graphics g) {
        if (tileImages == null)
            return;
        final int w2 = g.getClipWidth(), h2 = g.getClipHeight();
        // Cells from the view's top-left up to, but not including, the column and row at the right
        // and bottom screen edges.
        final int x1 = viewX >> tileShiftX, y1 = viewY / cellH, x2 = viewX + 176 >> tileShiftX, y2 = viewY + 208
                >> tileShiftY;
        int sx = 0, sy = 0;
        for (int cy = y1; cy < y2; cy++) {
            for (int cx = x1; cx < x2; cx++) {
                // low 12 bits: tile number + 1, high 4 bits: transform
                final short cell = mapCells[2][cy][cx];
                final int srcIndex = (cell & 4095) - 1;
                final int transform = (cell & 61440) >> 12;

                sx = (cx << tileShiftX) - viewX;
                sy = (cy << tileShiftY) - viewY;
                final int ox = srcIndex % tilesPerRow[2] << tileShiftX, oy = srcIndex / tilesPerRow[2] << tileShiftY;
                // Empty cells are skipped after the positions are worked out.
                if (srcIndex < 0)
                    continue;
                Game.drawSprite(g, tileImages[2], ox, oy, cellW, cellH, transform, sx, sy, 0);
            }
        }

        g.setClip(0, 0, w2, h2);
    }

    // Picks the isometric cell under a point: the diamond of the even row, else the offset odd row.
    private static int isoCellAt(final int x, final int y) {
        final int centerX = x / isoTileW * isoTileW + isoTileW / 2;
        final int centerY = y / isoTileH * isoTileH + isoTileH / 2;
        final int dx = (x - centerX) * isoTileH / 2;
        final int dy = (y - centerY) * isoTileW / 2;
        int col;
        int row;
        // Inside the diamond centred in the even-row cell when the scaled distances sum to at most
        // a quarter of the cell area. For example, with 32x16 cells, point (20, 10) gives 32 + 32
        // = 64 <= 128, so column 0, row 0.
        if (Math.abs(dx) + Math.abs(dy) <= isoTileW * isoTileH / 4) {
            col = x / isoTileW;
            row = y / isoTileH * 2;
        } else {
            final int shiftedX = x - isoTileW / 2;
            final int shiftedY = y - isoTileH / 2;
            col = shiftedX / isoTileW;
            row = shiftedY / isoTileH * 2 + 1;
        }
        // Packed as column << 16 | row, the same packing that getTileCode unpacks.
        return col << 16 | row;
    }

    /**
     * Cell under a pixel, packed as column << 16 | row.
     */
    private static int gridCellAt(int x, int y) {
        return x / cellW << 16 | y / cellH;
    }

    /**
     * Moves the point by the map size and half a tile, then projects it onto the two diagonal
     * axes. Results are packed like computeAnchor's, which sortScene unpacks.
     */
    private static int isoAxes(int x, int y) {
        x = x + mapWidth;
        y = y + (mapHeight + (isoTileH >> 1));
        final int halfTileW = isoTileW >> 1;
        final int halfX = x >> 1; // div isometric
        // Sum and difference of the shifted coordinates, divided by half a tile width, give the
        // two diagonal indexes.
        return ((y + halfX) / halfTileW << 16) + (y - halfX) / halfTileW;
    }

    /**
     * With inCells set, x and y are cell indices. Otherwise they are pixels. Layer 3 is bounded by
     * the isometric grid, and diamond chooses the diamond lookup. -1 means outside the map or an
     * empty cell, which is stored as 0.
     */
    public static int getTileCode(final int x, final int y, final int layer, final boolean diamond, final boolean inCells) {
        int tile = 0;
        // A cell-index lookup checks against layer 0's size whichever layer it reads.
        if (inCells) {
            if (x < 0 || y < 0 || x >= sceneWidth || y >= sceneHeight)
                return -1;
            tile = mapCells[layer][y][x] - 1;
        } else if (layer == 3) {
            int packedCell = gridCellAt(x, y);
            if (diamond)
                packedCell = isoCellAt(x, y);
            // The column is taken from the high half of the packed value.
            final int cellCol = (int) (packedCell & 4294901760L) >> 16;
            final int cellRow = packedCell & 65535;
            if (cellCol < 0 || cellRow < 0 || cellCol >= isoCols || cellRow >= isoRows)
                return -1;
            tile = mapCells[layer][cellRow][cellCol] - 1;
        } else {
            final int packedCell = gridCellAt(x, y);
            final int cellCol = (int) (packedCell & 4294901760L) >> 16;
            final int cellRow = packedCell & 65535;
            if (cellCol < 0 || cellRow < 0 || cellCol >= sceneWidth || cellRow >= sceneHeight)
                return -1;
            tile = mapCells[layer][cellRow][cellCol] - 1;
        }

        return tile;
    }

    /**
     * Draws a number string from a glyph strip. Each glyph is w px wide, and x advances by w + gap
     * per character.
     */
    private static void drawDigits(final Graphics g, final Image img, final String txt, final int x, final int y, final int w,
                              final int gap) {
        String glyph = null;
        int glyphIndex = 0;
        int charCode = 0;

        for (int p = 0; p < txt.length(); p++) {
            glyph = txt.substring(p, p + 1);
            // gap is added after each glyph width.
            final int glyphX = p * (w + gap) + x;

            // A one-character String's hashCode is its char value, so '/' (47) becomes 58, glyph
            // 10 once 48 is subtracted.
            switch (glyph.hashCode()) {
                case 47: {
                    charCode = 58;
                    break;
                }
                case 43: {
                    charCode = 59;
                    break;
                }
                case 45: {
                    charCode = 60;
                    break;
                }
                case 37: {
                    charCode = 61;
                    break;
                }
                default: {
                    charCode = glyph.hashCode();
                    break;
                }
            }

            // glyph strip: digits, then '/', '+', '-', '%'
            glyphIndex = charCode - 48;
            g.setClip(glyphX, y, w, img.getHeight());
            // Clipping to one glyph and shifting the strip left by glyphIndex * w shows only that
            // glyph.
            g.drawImage(img, glyphX - glyphIndex * w, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Right-aligns the string so it ends at stringX. For example, "120" with 5 px glyphs and a 1
     * px gap starts 18 px to the left.
     */
    private void drawDigitsRight(final Graphics g, final Image img, final String str, final int stringX, final int stringY,
                       final int glyphWidth, final int gap) {
        drawDigits(g, img, str, stringX - str.length() * (glyphWidth + gap), stringY, glyphWidth, gap);
    }

    /**
     * Random int by mode. Mode 0 gives min..max-1, mode 1 the negated range, and modes 2 and 3 a
     * random sign. max must be greater than min, or the modulo fails.
     */
    public static int rnd(final int mode, final int min, final int max) {
        // If both bounds are 0 or below, the result is 0 with no draw.
        if (min <= 0 & max <= 0)
            return 0;
        int result = 0;
        // The unsigned shift gives a non-negative value, so mode 0 never goes below min.
        final int positive = random.nextInt() >>> 1;
        switch (mode) {
            case 0: {
                // For example, min 0 and max 5 give 0 to 4.
                result = positive % (max - min) + min;
                break;
            }
            case 1: {
                result = -positive % (max - min) - min;
                break;
            }
            case 2: {
                final int signed = random.nextInt();
                if (signed < 0)
                    result = signed % (max - min) - min;
                else
                    result = signed % (max - min) + min;
                break;
            }
            case 3: {
                if (random.nextInt() < 0)
                    result = -positive % (max - min) - min;
                else
                    result = positive % (max - min) + min;
                break;
            }
        }
        return result;
    }

    /**
     * String by index. With no table loaded it reads s.bin from the start each call, and on
     * failure it returns "".
     */
    private static String getStr(final int id) {
        if (stringTable != null)
            return stringTable[id];

        String result = "";
        // getResourceAsStream on the String class, with a path from the jar root.
        final DataInputStream s = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
        try {
            // Skips the count, then skips id strings to reach the wanted one.
            s.readUnsignedShort();
            for (int j = 0; j < id; j++) {
                s.readUTF();
            }
            result = s.readUTF();
        } catch (final Exception e) {
            logError("s");
        } finally {
            try {
                s.close();
                indexTable = null;
                System.gc();
            } catch (final IOException e) {
            }
        }

        return result;
    }

    /**
     * Loads the level's whole entry from c.bin into sceneData.
     */
    private static void loadSceneData(final int id) {
        DataInputStream s = null;
        try {
            s = openEntry("/c.bin", id);
            // The size has to be read here, while the index loaded by openEntry is still present.
            sceneData = new byte[getEntrySize(id)];
            s.readFully(sceneData, 0, sceneData.length);
        } catch (final Exception ee) {
            logError("scene");
        } finally {
            if (s != null)
                try {
                    s.close();
                    indexTable = null;
                    System.gc();
                } catch (final IOException e) {
                }
        }
    }

    /**
     * Layout: byte count and bytes, 2-byte trigger count and triggers, 2-byte entity count and
     * entities. Returns the offset after the last entity, where parseCutscenes starts.
     */
    private static int parseScene() {
        int i = 0;
        // 1
        sceneLayerByteCount = readByte(sceneData, 0);
        i++;
        // 2
        sceneLayerByte = new byte[sceneLayerByteCount];
        for (int k = 0; k < sceneLayerByteCount; k++) {
            sceneLayerByte[k] = readByte(sceneData, i);
            i++;
        }
        // 3
        sceneAnimCount = readInt(sceneData, i, 2);
        i += 2;
        // 4
        sceneAnimIds = new short[sceneAnimCount];
        for (int k = 0; k < sceneAnimCount; k++) {
            sceneAnimIds[k] = (short) readInt(sceneData, i, 2);
            i += 2;
        }
        // 5
        entityCount = readInt(sceneData, i, 2);
        i += 2;
        entityOffsets = new int[entityCount];
        entityRanges = new short[entityCount * 4];
        entityAreas = new short[entityCount * 4];
        for (int entity = 0; entity < entityCount; entity++) {
            // offset of the data of this entity
            entityOffsets[entity] = i;
            // Eight shorts are read from fixed offsets 14 to 28 of each record: four into
            // entityRanges, four into entityAreas.
            entityRanges[entity * 4 + 0] = (short) readInt(sceneData, i + 10 + 3 + 1, 2);
            entityRanges[entity * 4 + 1] = (short) readInt(sceneData, i + 12 + 3 + 1, 2);
            entityRanges[entity * 4 + 2] = (short) readInt(sceneData, i + 14 + 3 + 1, 2);
            entityRanges[entity * 4 + 3] = (short) readInt(sceneData, i + 16 + 3 + 1, 2);
            entityAreas[entity * 4 + 0] = (short) readInt(sceneData, i + 18 + 3 + 1, 2);
            entityAreas[entity * 4 + 1] = (short) readInt(sceneData, i + 20 + 3 + 1, 2);
            entityAreas[entity * 4 + 2] = (short) readInt(sceneData, i + 22 + 3 + 1, 2);
            entityAreas[entity * 4 + 3] = (short) readInt(sceneData, i + 24 + 3 + 1, 2);

            // The first two bytes of each record give the length of its data after a 14-byte
            // header.
            i += 14 + readInt(sceneData, i, 2);// length of data for entity
        }
        // Sets spriteCount to the entity count. initializeGame resets it and counts it up again
        // while it fills the pool.
        spriteCount = entityCount;
        return i;
    }

    /**
     * Drops the scene tables. sceneData itself stays.
     */
    private static void clearScene() {
        sceneLayerByteCount = 0;
        sceneLayerByte = null;
        entityCount = 0;
        sceneAnimCount = 0;
        sceneAnimIds = null;
        entityOffsets = null;
        entityRanges = null;
    }

    /**
     * Drops all cutscene tables.
     */
    private static void clearCutscenes() {
        cutsceneCount = 0;
        cutsceneLengths = null;
        cutsceneActorCounts = null;
        cutsceneActors = null;
        cutsceneTracks = null;
    }

    /**
     * Cutscene section: a count byte, then for each cutscene its length, an actor count, and per
     * actor an id, a record count and that many 10-byte records.
     */
    private static int parseCutscenes(int i) {
        cutsceneCount = readByte(sceneData, i);
        // With no cutscenes only the count byte is consumed, and the arrays are left as they were.
        if (cutsceneCount == 0)
            return i + 1;
        i++;
        cutsceneLengths = new short[cutsceneCount];
        cutsceneActorCounts = new short[cutsceneCount];
        cutsceneActors = new short[cutsceneCount][];
        cutsceneTracks = new byte[cutsceneCount][][];
        for (int cutscene = 0; cutscene < cutsceneCount; cutscene++) {
            // Each cutscene's length is stored as a short.
            cutsceneLengths[cutscene] = readShort(sceneData, i);
            i += 2;
            final byte count = readByte(sceneData, i);
            i++;
            cutsceneActorCounts[cutscene] = count;
            cutsceneActors[cutscene] = new short[count];
            cutsceneTracks[cutscene] = new byte[count][];
            for (int k = 0; k < count; k++) {
                cutsceneActors[cutscene][k] = readShort(sceneData, i);
                i += 2;
                final byte size = readByte(sceneData, i);
                i++;
                // records of 10 bytes each
                cutsceneTracks[cutscene][k] = new byte[size * 10];
                copyInto(sceneData, i, cutsceneTracks[cutscene][k]);
                i += cutsceneTracks[cutscene][k].length;
            }
        }
        return i;
    }

    /**
     * Drops every loaded animation and its image cache.
     */
    private static void clearAnims() {
        animImages = null;
        anims = null;
        animCount = 0;
        animFlags = null;
    }

    /**
     * Loads animation idx once and returns the cached one after that. On failure it returns null.
     */
    private static Animation getAnimation(final int idx) {
        DataInputStream d = null;
        // The first call reads the animation count from a.bin and sizes both arrays.
        if (anims == null)
            try {
                d = openResource("/a.bin");
                animCount = d.readShort();
                anims = new Animation[animCount];
                animFlags = new int[animCount];
            } catch (final Exception ee) {

            } finally {
                if (d != null) {
                    try {
                        d.close();
                        d = null;
                        indexTable = null;
                        System.gc();
                    } catch (final IOException e) {
                    }
                }
            }

        try {
            // Each animation is read from its own entry in a.bin.
            if (anims[idx] == null) {
                d = openEntry("/a.bin", idx);
                // The first unsigned short of each entry is skipped before the Animation data.
                d.readUnsignedShort();
                final Animation p = new Animation();
                p.load(d);
                anims[idx] = p;
                animFlags[idx] = p.flags;
            }
        } catch (final Exception ee) {
            logError("anim");
        } finally {
            if (d != null)
                try {
                    d.close();
                    indexTable = null;
                    System.gc();
                } catch (final IOException e) {
                }
        }

        // Null if loading failed.
        return anims[idx];
    }

    /**
     * Loads each image of animation idx that is not cached, then gives the frames to active actors
     * whose kind is idx. isScene picks the packed ai.bin over separate files.
     */
    private static void cacheSprite(final int idx, final boolean isScene) {
        if (animImages == null)
            animImages = new Image[Resources.imageNames.length];
        final Animation anim = anims[idx];
        // nothing to cache for animations with bit 0 set
        if ((anim.flags & 1) != 0)
            return;
        // list of required sprites
        for (int j = 0; j < anim.imageIds.length; j++) {
            // sprite id
            final int imageId = anim.imageIds[j];
            if (animImages[imageId] == null) {
                // Packed images are stored as a length short and then the encoded image bytes.
                if (isScene) {
                    DataInputStream stream = null;
                    try {
                        stream = openEntry("/ai.bin", imageId);
                        final int sz = stream.readUnsignedShort();
                        final byte[] data = new byte[sz];
                        stream.readFully(data);
                        animImages[imageId] = Image.createImage(data, 0, sz);
                    } catch (final Exception ee) {
                        logError("   error animation image");
                    } finally {
                        if (stream != null)
                            try {
                                stream.close();
                                indexTable = null;
                                System.gc();
                            } catch (final IOException ee) {
                            }
                    }
                } else
                    try {
                        animImages[imageId] = Image.createImage("/" + Resources.imageNames[imageId]);
                    } catch (final Exception e) {
                        logError("   error animation image");
                    }
            }
        }
        // Active actors of this kind get their frames from the shared image cache.
        Actor actor;
        // Only the active range is scanned, so pooled actors get frames when they spawn.
        for (int j = 0; j < spriteCount; j++)
            if ((actor = sprites[j]) != null && actor.animation != null && actor.kind == idx) {
                actor.frames = new Image[anim.imageIds.length];
                for (int w = 0; w < anim.imageIds.length; w++)
                    actor.frames[w] = animImages[anim.imageIds[w]];
            }// reload sprite animation frames
    }

    /**
     * Loads a UI image once and caches it. A load failure logs the path and returns null.
     */
    public static Image getImage(final int i) {
        if (images[i] == null)
            try {
                images[i] = Image.createImage(Resources.uiImagePaths[i]);
            } catch (final IOException e2) {
                logError("!!! " + Resources.uiImagePaths[i]);
            }
        return (Image) images[i];
    }

    /**
     * Finds the cached image by equals and drops that cache slot.
     */
    private static void releaseCachedImage(Image i) {
        if (i != null)
            for (int k = 0; k < images.length; k++)
                if (i.equals(images[k])) {
                    images[k] = null;
                    break;
                }
    }

    /**
     * Drops the cache entry. getImage will load it again on the next request.
     */
    private static void releaseImage(final int i) {
        images[i] = null;
    }

    /**
     * Clears every pool actor in place and marks it unused.
     */
    private static void resetSprites() {
        visibleCount = 0;
        spriteCount = 0;
        for (int i = 0; i < maxActors; i++) {
            sprites[i].clear();
            sprites[i].frames = null;
            sprites[i].index = -1;
        }
    }

    /**
     * Makes a new pool of maxActors unused actors with an empty visible list and no pending
     * spawns.
     */
    private static void initSprites() {
        visibleCount = 0;
        spriteCount = 0;
        sprites = new Actor[maxActors];
        visibleSprites = new Actor[maxActors];
        for (int i = 0; i < maxActors; i++) {
            sprites[i] = new Actor();
            sprites[i].index = -1;
        }
        // Nothing is taken from the top of the pool yet.
        freeSpriteTop = maxActors;
        pendingSpawns = 0;
    }

    /**
     * Makes an actor for animation animId. fromPool takes the next free top slot and queues it for
     * drawGameScreen to activate.
     */
    private static Actor activateNPC(final int animId, final int idx, final boolean fromPool) {
        Actor actor = null;
        getAnimation(animId);
        cacheSprite(animId, true);
        if (fromPool) {
            // take the next pooled actor from the top
            freeSpriteTop--;
            actor = sprites[freeSpriteTop].spawn(freeSpriteTop, animId, idx);
            sprites[freeSpriteTop].onEnter();
            pendingSpawns++;
        } else {
            // Without fromPool the actor is outside the pool, and the caller keeps the only
            // reference.
            actor = new Actor();
            actor.spawn(freeSpriteTop, animId, idx);
            actor.onEnter();
        }
        return actor;
    }

    /**
     * Swaps two array slots.
     */
    private static void swapSprites(final Actor[] arr, final int idx1, final int idx2) {
        final Actor a = arr[idx2];
        arr[idx2] = arr[idx1];
        arr[idx1] = a;
    }

    /**
     * Plain array access with no range check. Scripts pass sprite indexes straight through.
     */
    public static Actor getSprite(final int idx) {
        return sprites[idx];
    }

    // Returns the last actor that uses the given animation.
    public static Actor findActorByKind(final int animId) {
        Actor r = null;
        for (int j = 0; j < sprites.length; j++) {
            if (sprites[j].kind == animId)
                r = sprites[j];
        }
        return r;
    }

    /**
     * Adds sprite j to visibleSprites if it is in use (index above -1), has an animation, does not
     * have flag 1 set on that animation, and hasFlag(80) is false.
     */
    private static void collectVisible(final int j) {
        Actor a;
        if ((a = sprites[j]).index > -1) {
            // Each skip case leaves visibleCount unchanged.
            if (a.hasFlag(80))
                ;
            else if (a.animation == null)
                ;
            else if ((a.animation.flags & 1) != 0)
                ;
            else {
                visibleSprites[visibleCount] = a;
                visibleCount++;
            }
        }
    }

    public static void collectAllVisible() {
        // visibleSprites is rebuilt on each call. Entries past visibleCount are stale.
        visibleCount = 0;
        for (int j = 0; j < spriteCount; j++) {
            collectVisible(j);
        }
    }

    /**
     * Errors go to standard output only.
     */
    private static void logError(final String msg) {
        System.out.println(msg);
    }

    /**
     * Opens a jar resource by absolute path.
     */
    private static DataInputStream openResource(final String res) {
        return new DataInputStream(res.getClass().getResourceAsStream(res));
    }

    // Packed resource: entry count, a 6-byte index entry per item (4-byte end offset, 2-byte alias),
    // then the data. Positions the stream at the start of item idx.
    private static DataInputStream openEntry(final String res, final int idx) throws Exception {
        // The index is read fully first, so skip below is counted from the start of the data.
        DataInputStream stream = openResource(res);
        indexCount = stream.readUnsignedShort();
        indexTable = new byte[indexCount * 6];
        stream.readFully(indexTable, 0, indexTable.length);

        int startOffset = 0;
        // An entry whose alias is not -1 shares the data of the entry it names.
        int alias = (short) readInt(indexTable, idx * 6 + 4, 2);
        // The data starts at the end of the previous entry. Empty entries hold -1 as their end, so
        // the search walks back. For example, ends 500, -1, 820 give entry 2 a start of 500.
        if (alias == -1) {
            startOffset = idx > 0 ? readInt(indexTable, (idx - 1) * 6, 4) : 0;
            for (int f = idx - 1; startOffset == -1; f--)
                startOffset = readInt(indexTable, f * 6, 4);
        } else {
            startOffset = alias > 0 ? readInt(indexTable, (alias - 1) * 6, 4) : 0;
            for (int f = alias - 1; startOffset == -1; f--)
                startOffset = readInt(indexTable, f * 6, 4);
        }
        // The stream then sits at the first byte of the entry.
        stream.skip(startOffset);
        return stream;
    }

    /**
     * This reads indexTable, so it must run after openEntry and before the close that sets
     * indexTable to null. The size is this entry's end minus the end of the last earlier entry that
     * is not empty (-1), e.g. 820 - 500 = 320 bytes. An alias has the size of the entry it names.
     */
    private static int getEntrySize(int idx) {
        final int alias = (short) readInt(indexTable, idx * 6 + 4, 2);
        if (alias != -1)
            idx = alias;
        int startOffset = 0;
        if (idx > 0)
            startOffset = readInt(indexTable, (idx - 1) * 6, 4);
        for (int f = idx - 1; startOffset == -1; f--)
            startOffset = readInt(indexTable, f * 6, 4);
        return readInt(indexTable, idx * 6, 4) - startOffset;
    }

    /**
     * Big-endian, len bytes. Bytes 0x01 0x2C with len 2 give 300. With len 4, four 0xFF bytes give
     * -1, the sentinel openEntry looks for.
     */
    public static final int readInt(final byte[] buff, int offs, final int len) {
        int r = 0;
        for (int i = 0; i < len; i++)
            r = r << 8 | buff[offs + i] & 255;
        return r;
    }

    /**
     * Signed big-endian short at offs.
     */
    public static short readShort(final byte[] buff, final int offs) {
        return (short) ((buff[offs] << 8) + (buff[offs + 1] & 255));
    }

    public static byte readByte(final byte[] buff, final int offs) {
        return buff[offs];
    }

    private static byte[] copyInto(final byte[] src, final int offset, final byte[] dst) {
        System.arraycopy(src, offset, dst, 0, dst.length);
        return dst;
    }

    /**
     * Loads sound entry soundId from sd.bin once, as a realized MIDI player at volume 80.
     */
    private static void loadSound(final int soundId) {
        if (audio[soundId] == null) {
            DataInputStream stream = null;
            try {
                stream = openEntry("/sd.bin", soundId);
                final byte[] data = new byte[getEntrySize(soundId)];
                stream.readFully(data);
                final InputStream r = new ByteArrayInputStream(data);
                // The entry's bytes are played as MIDI from memory.
                audio[soundId] = Manager.createPlayer(r, "audio/midi");
                // Realizing now saves work when the sound starts.
                audio[soundId].realize(); // preload

                final VolumeControl volume = (VolumeControl) audio[soundId].getControl("VolumeControl");
                // Volume is on the 0..100 scale of VolumeControl.
                volume.setLevel(80);
                r.close();
            } catch (final Exception ee) {
                ee.printStackTrace();
            } finally {
                if (stream != null)
                    try {
                        stream.close();
                        indexTable = null;
                        System.gc();
                    } catch (final IOException ee) {
                    }
            }
            // Recorded even after a failure, so the next operation is spaced 100 ms from this one.
            lastSoundTime = System.currentTimeMillis();
        }
    }

    /**
     * Plays a track. The track and loop count are recorded even while sound is off or the canvas
     * is hidden, so a later call can restart them.
     */
    private static void playSound(final int soundId, final int loops) {
        // Negative ids, including the -1 for no track, are ignored.
        if (soundId < 0)
            return;
        if (soundId != currentSoundId)
            stopCurrentSound();

        // Stored before the early return, so a resume plays with the loop count asked for.
        currentSoundLoops = loops;
        currentSoundId = soundId;

        if (!soundEnabled || canvasHidden)
            return;

        // The first call reads the sd.bin index only to size the player array.
        if (audio == null)
            try {
                final DataInputStream dt = openEntry("/sd.bin", 0);
                dt.close();
                audio = new javax.microedition.media.Player[indexCount];
            } catch (final Exception ee) {
                ee.printStackTrace();
            }

        loadSound(soundId);
        // currentSoundId is already soundId here, so this stops that track itself. A started
        // Player rejects setLoopCount.
        if (audio[soundId] == null || audio[soundId].getState() == javax.microedition.media.Player.STARTED) {
            stopCurrentSound();
        }

        try {
            // keep some time between two player operations
            if (System.currentTimeMillis() - lastSoundTime < 100)
                Thread.sleep(100);
            currentSoundLoops = loops;
            currentSoundId = soundId;
            // -1 loops without end, as openMainMenu and script command 21 pass.
            audio[soundId].setLoopCount(loops);
            audio[soundId].start();
        } catch (final Exception ee) {
            logError("pSd");
        }
    }

    /**
     * Stops and rewinds a track. free also closes the player and forgets the current track.
     */
    private static void stopSound(final int soundId, final boolean free) {
        if (soundId < 0)
            return;
        if (audio == null || audio[soundId] == null)
            return;
        try {
            audio[soundId].stop();
            // Rewinding lets the next start play from the beginning.
            audio[soundId].setMediaTime(0L);
            // The closed player stays in the array.
            if (free) {
                audio[soundId].close();
                currentSoundId = -1;
                currentSoundLoops = -1;
                System.gc();
            }
            lastSoundTime = System.currentTimeMillis();
        } catch (final Exception ee) {
            logError("sSd");
        }
    }

    /**
     * Stops without freeing, so the same track can resume.
     */
    private static void stopCurrentSound() {
        stopSound(currentSoundId, false);
    }

    public static void resetKeys() {
        // Keys held at reset are reported as released. keyQueue needs at least 32 entries.
        keyReleased |= keyPressed;
        lastPressed = 0;
        doublePressed = 0;
        keyPressed = 0;
        keyState = 0;
        repeatTimer = 0;
        keyPending = 0;
        for (int i = 0; i < 32; i++)
            keyQueue[i] = 0;
        keyQueueRead = 0;
        keyQueueWrite = 0;
    }

   // Takes the next queued key state from the 32-slot ring buffer, or the live state when it is empty.
   private static int dequeueKeys() {
      // Equal read (keyQueueRead) and write (keyQueueWrite) indices mean the queue is empty, so the
      // live keyPending is sampled instead.
      if (keyQueueWrite == keyQueueRead) {
         return keyPending;
      } else {
         int state = keyQueue[keyQueueRead];
         keyQueueRead = (keyQueueRead + 1) % 32;
         return state;
      }
   }

   // Derives newly pressed, released and double-pressed keys from the previous frame's state.
   private static void updateKeys() {
      // One state per frame, from the queue if it has entries.
      int state = dequeueKeys();
      // For example, 4 held before and 6 now give pressed 2 and released 0.
      keyPressed = ~keyState & state;
      keyReleased = keyState & ~state;
      keyState = state;
      ++repeatTimer;
      if (keyPressed != 0) {
         // The same key pressed again within 8 frames of its first press counts as a double press.
         // lastPressed is then cleared so a third press starts over.
         if (lastPressed != 0 && repeatTimer < 8 && lastPressed == keyPressed) {
            doublePressed = keyPressed;
            lastPressed = 0;
         } else {
            repeatTimer = 0;
            doublePressed = 0;
            lastPressed = keyPressed;
         }
      } else if (doublePressed != 0) {
         doublePressed = 0;
      }
   }

   /**
    * True while any bit of mask is held.
    */
   public static boolean isKeyDown(int mask) {
      return (keyState & mask) != 0;
   }

   /**
    * True when any key went down this frame.
    */
   private static boolean anyKeyPressed() {
      return keyPressed != 0;
   }

   public static boolean isKeyDoublePressed(int mask) {
      return (doublePressed & mask) != 0;
   }

   /**
    * True only in the frame the key goes down, so holding does not repeat.
    */
   public static boolean isKeyPressed(int mask) {
      return (keyPressed & mask) != 0;
   }

   public static boolean isKeyReleased(int mask) {
      return (keyReleased & mask) != 0;
   }

   /**
    * Event-thread callbacks only change keyPending. updateKeys reads it on the game thread.
    */
   public final void keyPressed(int keyCode) {
      pressKey(this.mapKeyCode(keyCode));
   }

   public final void keyReleased(int keyCode) {
      releaseKey(this.mapKeyCode(keyCode));
   }

   /**
    * Sets bits that stay until the matching release.
    */
   private static void pressKey(int mask) {
      keyPending |= mask;
   }

   /**
    * Clears the released bits.
    */
   private static void releaseKey(int mask) {
      keyPending &= ~mask;
   }

   // Maps a device key code to the game's key bit; soft keys are matched by their raw codes.
   private int mapKeyCode(int keyCode) {
      // '#', '*' and the digits 0 to 9 each map to their own bit.
      switch (keyCode) {
         case KEY_POUND:
            return 1048576;
         case KEY_STAR:
            return 524288;
         case KEY_NUM0:
            return 65536;
         case KEY_NUM1:
            return 4096;
         case KEY_NUM2:
            return 256;
         case KEY_NUM3:
            return 8192;
         case KEY_NUM4:
            return 512;
         case KEY_NUM5:
            return 128;
         case KEY_NUM6:
            return 1024;
         case KEY_NUM7:
            return 16384;
         case KEY_NUM8:
            return 2048;
         case KEY_NUM9:
            return 32768;
         default:
            // getGameAction may throw for unusual codes. The exception is ignored and the raw-code
            // checks run.
            try {
               switch (this.getGameAction(keyCode)) {
                  case UP:
                     return 4;
                  case LEFT:
                     return 1;
                  case RIGHT:
                     return 2;
                  case DOWN:
                     return 8;
               }
            } catch (Exception ignored) {
            }

            // Compared by absolute value, so -6 and 6 both map to bit 32.
            switch (Math.abs(keyCode)) {
               case 5:
               case 20:
                  return 16;
               case 6:
               case 22:
                  return 32;
               case 7:
               case 21:
                  return 64;
               default:
                  return 0;
            }
      }
   }

   // Draws a region of the image with the given transform (0-7) through Nokia's DirectGraphics.
   public static void drawSprite(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      // Transforms 0 to 7 are drawn with DirectGraphics flips and rotations.
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      // Transforms 4 to 7 turn the region a quarter, so its width and height swap on screen.
      boolean swapped = (transform & 4) != 0;
      int offset = computeAnchor(anchor, transform, width, height);
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // The anchor offset is unpacked from the high and low halves and subtracted from the target.
      x -= (short)(offset >> 16 & '\uffff');
      y -= (short)(offset & '\uffff');
      if (swapped) {
         int tmp = width;
         width = height;
         height = tmp;
      }

      // The clip is the on-screen region, and each case shifts the whole image so the source
      // region lands inside it.
      g.setClip(x, y, width, height);
      switch (transform) {
         case 0:
            directGraphics.drawImage(image, x - srcX, y - srcY, 0, 0);
            break;
         case 1:
            directGraphics.drawImage(image, x - srcX, y - (image.getHeight() - srcY - height), 0, DirectGraphics.FLIP_VERTICAL);
            break;
         case 2:
            directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
            break;
         case 3:
            directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - (image.getHeight() - srcY - height), 0, DirectGraphics.ROTATE_180);
            break;
         case 4:
            directGraphics.drawImage(image, x - srcY, y - srcX, 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
            break;
         case 5:
            directGraphics.drawImage(image, x - (image.getHeight() - srcY - width), y - srcX, 0, DirectGraphics.ROTATE_270);
            break;
         case 6:
            directGraphics.drawImage(image, x - srcY, y - (image.getWidth() - srcX - height), 0, DirectGraphics.ROTATE_90);
            break;
         case 7:
            directGraphics.drawImage(image, x - (image.getHeight() - srcY - width), y - (image.getWidth() - srcX - height), 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
            break;
         default:
            throw new IllegalArgumentException();
      }

      g.setClip(0, 0, clipWidth, clipHeight);
   }

   /**
    * Frame numbers run left to right, then top to bottom. For example, 18 px frames in a 54 px
    * wide image give 3 columns, so frame 4 is at (18, 18). Frame -1 draws nothing.
    */
   public static void drawFrame(Graphics g, int frame, Image image, int x, int y, int transform, int anchor, int frameWidth, int frameHeight) {
      if (frame != -1) {
         // Columns are counted from the image width.
         int columns = image.getWidth() / frameWidth;
         drawSprite(g, image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight, transform, x, y, anchor);
      }
   }

   /**
    * Fills the whole 176x208 screen with one colour.
    */
   private static void clearScreen(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(0, 0, 176, 208);
   }

   // Returns the anchor offset packed as (dx << 16 | dy).
   private static int computeAnchor(int anchor, int transform, int width, int height) {
      int offsetX = 0;
      int offsetY = 0;
      if ((transform & 4) != 0) {
         int tmp = width;
         width = height;
         height = tmp;
      }

      // BASELINE is rejected for images.
      if ((anchor & Graphics.BASELINE) != 0) {
         throw new IllegalArgumentException();
      } else {
         if ((anchor & Graphics.HCENTER) != 0) {
            offsetX = width >> 1;
         } else if ((anchor & Graphics.RIGHT) != 0) {
            offsetX = width;
         }

         if ((anchor & Graphics.VCENTER) != 0) {
            offsetY = height >> 1;
         } else if ((anchor & Graphics.BOTTOM) != 0) {
            offsetY = height;
         }

         // Example: a 20x10 region with HCENTER|VCENTER gives 10 << 16 | 5.
         return offsetX << 16 | offsetY;
      }
   }

   /**
    * Breaks text into lines no wider than maxWidth and at each delimiter, which is dropped. For
    * example, "ab^cd" with '^' gives "ab" and "cd".
    */
   private static String[] wrapText(String source, Font font, int maxWidth, char delimiter) {
      Vector lines = new Vector();

      try {
         // The added delimiter makes the last line emit the same way as the others.
         String text = source + delimiter;
         int breakPos = 0;
         int lineStart = 0;
         int pos = 0;

         while (pos < text.length()) {
            char ch;
            boolean isDelimiter = (ch = text.charAt(pos)) == delimiter;
            // Break candidates are ASCII space and comma, the delimiter, and characters that
            // isNarrowChar rejects.
            if ((ch == 32 || ch == 44) && isNarrowChar(ch) || isDelimiter || !isNarrowChar(ch)) {
               breakPos = pos;
            }

            // Each step measures the line so far including the current character.
            boolean tooWide = font.stringWidth(text.substring(lineStart, pos + 1)) > maxWidth;
            if (tooWide || isDelimiter) {
               if (tooWide) {
                  breakPos = pos;
               }

               // A too-wide line ends before the current character, which starts the next line.
               lines.addElement(text.substring(lineStart, breakPos));
               if (isDelimiter) {
                  // A delimiter is skipped. After an overflow the next line starts at the
                  // overflowing character.
                  lineStart = breakPos + 1;
               } else {
                  lineStart = breakPos;
               }
            }

            ++pos;
         }
      } catch (Exception e) {
         logError("subS");
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Characters whose code, cast to short, is below 255.
    */
   private static boolean isNarrowChar(char ch) {
      return (short)ch < 255;
   }

   // Reads a UTF-16 text resource (skipping its 2-byte BOM) and splits it into lines.
   private static String[] loadLines(String path) {
      // Reads a UTF-16 text resource, skipping its 2-byte mark. Each '\n' ends a line and the
      // character before it is dropped.
      StringBuffer buffer = new StringBuffer();
      Vector lines = new Vector();
      DataInputStream stream = null;

      try {
         stream = new DataInputStream(path.getClass().getResourceAsStream(path));
         // Skips the byte-order mark.
         stream.skip(2L);

         char ch;
         // The loop ends when readChar runs out of data and throws EOFException.
         while ((ch = stream.readChar()) != -1) {
            if (ch == '\n') {
               // Drops the character before each newline, so lines must end with "\r\n" to keep
               // their last character.
               buffer.deleteCharAt(buffer.length() - 1);
               lines.addElement(buffer.toString());
               buffer.delete(0, buffer.length());
            } else {
               buffer.append(ch);
            }
         }
      } catch (EOFException e) {
      } catch (IOException e) {
         logError(path);
      } finally {
         try {
            stream.close();
         } catch (IOException e) {
         }
      }

      // Text after the last newline is kept as a final line.
      if (buffer.length() > 0) {
         lines.addElement(buffer.toString());
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   private static void drawLeftIcon(Graphics g, int x, int y) {
      // Uses 18x18 frames. y is the icon's bottom edge and x its left edge.
      drawFrame(g, 1, getImage(54), x, y - 18, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
   }

   /**
    * x is the icon's right edge and y its bottom edge.
    */
   private static void drawRightIcon(Graphics g, int x, int y) {
      drawFrame(g, 2, getImage(54), x - 18, y - 18, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
   }

   private static void drawTopIcon(Graphics g, int x, int y) {
      drawFrame(g, 3, getImage(54), x, y - 18, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
   }

   /**
    * Bottom-right icon: x is the right edge and y the bottom edge, with frame 4 of image 54.
    */
   private static void drawBottomIcon(Graphics g, int x, int y) {
      drawFrame(g, 4, getImage(54), x - 18, y - 18, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
   }

   private static void drawSoundOff(Graphics g) {
      // 88,104 is the centre of the 176x208 screen, and the frame is centred there.
      drawFrame(g, 5, getImage(54), 88, 104, 0, Graphics.HCENTER | Graphics.VCENTER, 18, 18);
      drawOutlinedString(g, "<关闭声音更流畅>", (176 - textFont.stringWidth("<关闭声音更流畅>")) / 2, 124, 0, 16766216);
   }

   // Sorts actors for drawing: by depth, or by overlapping screen boxes when layered.
   private void sortScene(Actor[] items, int count) {
      // Splits the actors into halves and sorts each. Flat maps then merge them by depth, and
      // layered maps swap overlapping pairs.
      if (count > 1) {
         Actor[] left = new Actor[count >> 1];
         Actor[] right = new Actor[count - (count >> 1)];

         for (int i = 0; i < count >> 1; ++i) {
            left[i] = items[i];
         }

         for (int i = count >> 1; i < count; ++i) {
            right[i - (count >> 1)] = items[i];
         }

         this.sortScene(left, count >> 1);
         this.sortScene(right, count - (count >> 1));
         // Layered maps compare screen boxes from isoAxes and the hit-box sizes, pair by pair.
         if (isLayered) {
            for (int i = 0; i < count; ++i) {
               for (int j = i + 1; j < count; ++j) {
                  // The isoAxes result is unpacked as left in the high 16 bits and top in the
                  // low 16 bits, the same packing as computeAnchor.
                  int packedA = isoAxes(items[i].posX, items[i].posZ * items[i].priority);
                  short topA = (short)(packedA & '\uffff');
                  short leftA = (short)(packedA >> 16 & '\uffff');
                  int rightA = leftA + items[i].hitBox[2];
                  int bottomA = topA + items[i].hitBox[3];
                  int packedB = isoAxes(items[j].posX, items[j].posZ * items[j].priority);
                  short topB = (short)(packedB & '\uffff');
                  short leftB = (short)(packedB >> 16 & '\uffff');
                  int rightB = leftB + items[j].hitBox[2];
                  int bottomB = topB + items[j].hitBox[3];
                  // Swaps when the two boxes overlap down and to the right of each other and the
                  // first lies fully below or fully right of the second.
                  if (bottomA > topB && rightA > leftB && (topA >= bottomB || leftA >= rightB)) {
                     Actor tmp = items[j];
                     items[j] = items[i];
                     items[i] = tmp;
                  }
               }
            }

         } else {
            // Flat maps merge the two sorted halves back into items.
            this.mergeSorted(items, left, right, count >> 1, count - (count >> 1));
         }
      }
   }

   /**
    * Merges two sorted runs into target. Ties take the left run first, so equal depths keep their
    * order.
    */
   private void mergeSorted(Actor[] target, Actor[] left, Actor[] right, int leftCount, int rightCount) {
      int leftIndex = 0;
      int rightIndex = 0;

      for (int i = 0; i < leftCount + rightCount; ++i) {
         // Both runs still have entries: the one that isBefore picks goes next.
         if (leftIndex < leftCount && rightIndex < rightCount && isBefore(left[leftIndex], right[rightIndex])) {
            target[i] = left[leftIndex];
            ++leftIndex;
         } else if (leftIndex < leftCount && rightIndex < rightCount && !isBefore(left[leftIndex], right[rightIndex])) {
            target[i] = right[rightIndex];
            ++rightIndex;
         } else if (leftIndex >= leftCount) {
            target[i] = right[rightIndex];
            ++rightIndex;
         } else if (rightIndex >= rightCount) {
            target[i] = left[leftIndex];
            ++leftIndex;
         }
      }

   }

   /**
    * Depth is posY times priority. For example, posY 40 with priority 2 sorts after posY 70 with
    * priority 1.
    */
   private static boolean isBefore(Actor first, Actor second) {
      return first.posY * first.priority <= second.posY * second.priority;
   }
}
