package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

// Level events (script waits, dialog, hint, map, cutscene, pickups, ending, music, pause)
public class EventsTest extends GameTest {
    // Field of the game object
    private Object game(String field) throws Exception {
        return emu.get(game(), field);
    }

    // posX of the actor (null: the hero)
    private int x(Object actor) throws Exception {
        return (Integer) emu.get(actor == null ? player() : actor, "posX");
    }

    // Into level 0's door, until the forest has faded in
    private void toForest() throws Exception {
        put(596, 176);
        until("level 1", () -> num(G, "levelId") == 1);
        waitScreen(10);
        ready();
    }

    // Waits for an open dialog; its text
    private String dialog() throws Exception {
        until("dialog", () -> g("dialogPage") != null && ((char[][]) g("dialogPage"))[1] != null);
        return ((String[]) g("dialogText"))[0];
    }

    private boolean playing(int track) throws Exception {
        Object[] a = (Object[]) g("audio");
        return a != null && a[track] != null && ((Player) a[track]).getState() == Player.STARTED;
    }

    // FIRE until the open dialog has closed
    private void read() throws Exception {
        until("dialog closed", () -> {
            if (is(G, "dialogShowing") && !is(G, "dialogClosed")) {
                key(FIRE);
            }
            return !is(G, "dialogShowing");
        });
    }

    // The image of portrait p (1, 2) as the game holds it: loaded or null
    private Object portrait(int p) throws Exception {
        return ((Object[]) g("images"))[((int[]) g("portraitImageIds"))[p - 1]];
    }

    // Level 0 villager: op 9 waits, FIRE pages the dialog, then the script gives the gift once.
    // The first dialog shows portrait 2 as the data has it, the second portrait 1 (set here); each
    // is loaded while its dialog is open and released after.
    @Test
    public void villagerTalkPagesThroughAndTheScriptGoesOn() throws Exception {
        newGame();
        ((short[][][]) g("scripts"))[1][5][3] = 1;
        put(112, 176);
        key(FIRE);
        assertTrue(dialog().startsWith("你好，旅行者"));
        assertEquals(2, num(G, "dialogPortrait"));
        assertNotNull(portrait(2));
        frames(20);
        assertEquals("op 9 waits for the dialog", 0, num(G, "scriptPos"));
        key(FIRE);
        int page = ((char[][]) g("dialogPage"))[0].length;
        assertEquals("FIRE completes the page", page, num(G, "visibleChars"));
        key(FIRE);
        assertTrue("FIRE turns the page or closes the last", is(G, "dialogClosed") || num(G, "pageStart") == page);
        read();
        until("gift toast", () -> g("toastText") != null);
        assertNull(portrait(2));
        assertEquals(500, num(G, "gold"));
        assertTrue(dialog().startsWith("这些金子"));
        assertEquals(1, num(G, "dialogPortrait"));
        assertNotNull(portrait(1));
        read();
        ready();
        assertNull(portrait(1));
        key(FIRE);
        dialog();
        read();
        ready();
        assertEquals("the gift is given once", 500, num(G, "gold"));
        assertEquals(1, held(3));
    }

    @Test
    public void dialogTextSplitsIntoPagesAndHighlightedSpans() throws Exception {
        int page = 2 * num(G, "dialogColumns");
        String rest = new String(new char[page]).replace('\0', '字');
        emu.call("unnamed.Game", "openDialog", "甲", "一\u2227二三\u2228四" + rest, 0);
        assertArrayEquals(new String[] { "一&&四" + rest, " 二三 " + rest.replace('字', ' ') },
                (String[]) g("dialogText"));
        assertEquals(page, ((char[][]) g("dialogPage"))[0].length);
        assertEquals('二', ((char[][]) g("dialogPage"))[1][1]);
        assertFalse(is(G, "lastPage"));
        emu.call("unnamed.Game", "nextDialogPage");
        assertEquals(4, ((char[][]) g("dialogPage"))[0].length);
        assertTrue(is(G, "lastPage"));
        emu.call("unnamed.Game", "openDialog", "甲", rest, 0);
        assertTrue("exactly one page is the last page", is(G, "lastPage"));
    }

    // Fades, flash, shake, pause, toast and camera move each hold the script for their length
    @Test
    public void scriptWaitsForEachTimedCommand() throws Exception {
        newGame();
        put(216, 176);
        frames(5);
        short[][] script = { { 11, 1 }, { 11, 0 }, { 13, 0, 4 }, { 13, 1, 4 }, { 13, 2, 6 }, { 9, 0, 3, 0, 1 },
                { 12, 0, 0 }, { 7 } };
        int[] frames = { 10, 11, 6, 6, 8, 32 };
        // re-arms the start trigger (entity 1) of the runner (entity 2) owning script 0
        assertEquals(2, ((short[]) g("scriptHeaders"))[0]);
        ((short[][][]) g("scripts"))[0] = script;
        // the frame at which each command is first seen, sampled at every frame's paint
        int[] seen = new int[script.length];
        Arrays.fill(seen, -1);
        emu.onPaint = () -> {
            try {
                int pos = num(G, "scriptPos");
                if (pos >= 0 && seen[pos] < 0) {
                    seen[pos] = num(G, "frameIndex");
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        emu.set(((Object[]) g("sprites"))[1], "flags", 0);
        until("script start", () -> is(G, "scriptRunning"));
        until("script end", () -> num(G, "scriptPos") < 0);
        emu.onPaint = null;
        for (int i = 0; i < frames.length; i++) {
            int waited = (seen[i + 1] - seen[i] + 5001) % 5001;
            assertTrue("command " + i + " waited " + waited, seen[i] >= 0 && waited >= frames[i] - 1);
        }
        assertEquals(0, num(G, "fadeLevel"));
    }

    // The sign: op 32 waits for the hint, which closes by itself, and on FIRE at every reading
    @Test
    public void signHintClosesByItselfThenOnFire() throws Exception {
        newGame();
        put(184, 176);
        until("hint", () -> g("hintLines") != null);
        assertTrue(((String[]) g("hintLines")).length > 1);
        assertTrue(is(G, "scriptRunning"));
        until("hint closes by itself", () -> !is(G, "hintShowing"));
        ready();
        put(120, 176);
        frames(4);
        put(184, 176);
        until("second hint", () -> is(G, "hintShowing"));
        until("FIRE accepted", () -> num(G, "hintTimer") > 20);
        assertTrue("a second hint stays up for its time", is(G, "hintShowing"));
        key(FIRE);
        assertFalse(is(G, "hintShowing"));
        ready();
    }

    // The right soft key in play opens the map with op 43's marker; arrows scroll it
    @Test
    public void mapViewShowsMarkerScrollsAndCloses() throws Exception {
        newGame();
        key(RSOFT);
        waitScreen(43);
        assertArrayEquals(new int[] { 40, 30 }, ((int[][]) game("hitBoxes"))[num(G, "hotspotIndex")]);
        assertNotNull("the map image loads",
                emu.call("unnamed.Game", "getImage", ((int[]) g("effectBuffer"))[num(G, "buffTimer")]));
        int centerX = (Integer) game("centerX");
        key(LEFT);
        assertTrue((Integer) game("centerX") < centerX);
        key(RSOFT);
        waitScreen(10);
    }

    // Level 1's cutscene plays its keyframes; an actor whose track starts later (here the enemy's,
    // moved from frame 0 to 1) waits for it; the right soft key skips to the end
    @Test
    public void cutsceneSkipsAndPlayGoesOn() throws Exception {
        newGame();
        toForest();
        short[] actors = ((short[][]) g("cutsceneActors"))[0];
        for (int k = 0; k < actors.length; k++) {
            if (actors[k] == 5) {
                ((byte[][][]) g("cutsceneTracks"))[0][k][1] = 1;
            }
        }
        put(124, 176);
        emu.keyDown(RIGHT);
        until("cutscene", () -> is(G, "inEvent"));
        emu.keyUp(RIGHT);
        Object enemy = ((Object[]) g("sprites"))[5];
        until("enemy walks in", () -> x(enemy) < 430);
        assertTrue(num(G, "cutsceneFrame") < 40);
        key(RSOFT);
        until("cutscene ends", () -> !is(G, "inEvent"));
        assertEquals(40, num(G, "cutsceneFrame"));
        assertEquals("last keyframe", 340, x(enemy));
        until("dialog after the cutscene", () -> is(G, "dialogShowing"));
        int heroX = x(null);
        frames(10);
        assertEquals("the hero does not walk on with no key held", heroX, x(null));
    }

    // Level 1: the potion and the chest give their goods; the goal shows the story, mode 14, title
    @Test
    public void forestPickupsAndGoalEndTheGame() throws Exception {
        toTitle(true);
        title(0);
        toForest();
        int potions = held(0), revives = held(2);
        put(480, 128);
        until("potion", () -> held(0) == potions + 1);
        assertEquals("拾取1血瓶", g("floatingText"));
        put(568, 176);
        until("chest", () -> held(2) == revives + 1);
        assertEquals("拾取1复活药瓶", g("floatingText"));
        put(606, 176);
        until("story", () -> is(G, "storyShowing"));
        assertTrue(((String[]) g("storyLines"))[0].startsWith("你打倒了敌将"));
        frames(10);
        assertEquals("op 9 waits for the story", 0, num(G, "scriptPos"));
        key(FIRE, FIRE);
        waitScreen(14);
        key(LEFT);
        waitScreen(40);
        assertTrue(playing(0));
        assertFalse("the level track stops at the title", playing(2));
    }

    @Test
    public void noMusicWhenSoundIsOff() throws Exception {
        newGame();
        assertEquals("op 21 ran", 1, num(G, "currentSoundId"));
        assertNull("no player", g("audio"));
    }

    // hideNotify pauses and stops the music; the right soft key resumes both
    @Test
    public void hiddenCanvasPausesUntilRightSoftKey() throws Exception {
        toTitle(true);
        title(0);
        assertTrue(playing(1));
        assertFalse(playing(0));
        Displayable canvas = (Displayable) emu.current();
        Display.getDisplay(emu.midlet()).setCurrent(new Form("other"));
        emu.sync();
        Display.getDisplay(emu.midlet()).setCurrent(canvas);
        until("pause", () -> game("paused").equals(true));
        assertFalse(playing(1));
        int heroX = x(null);
        key(RIGHT, RIGHT);
        assertEquals("the game stands still", heroX, x(null));
        key(RSOFT);
        assertEquals(false, game("paused"));
        assertTrue(playing(1));
    }
}
