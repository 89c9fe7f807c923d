package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests (no test itself): runs game.Main in the emulator around each test and holds
 * the helpers they share to read the game and drive it by keys.
 */
public abstract class GameTest {
    protected static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
    protected static final String G = "unnamed.Game";
    protected Emulator emu;

    @Before
    public void start() throws Exception {
        emu = Emulator.start("game.Main");
    }

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    protected Object game() throws Exception {
        return emu.get("game.Main", "game");
    }

    // Static field of Game
    protected Object g(String field) throws Exception {
        return emu.get(G, field);
    }

    // Field of a game object, or static field of the class a String target names
    private Object get(Object target, String field) throws Exception {
        return target instanceof String ? emu.get((String) target, field) : emu.get(target, field);
    }

    protected boolean is(Object target, String field) throws Exception {
        return ((Boolean) get(target, field)).booleanValue();
    }

    protected int num(Object target, String field) throws Exception {
        return ((Number) get(target, field)).intValue();
    }

    protected int screen() throws Exception {
        return num(game(), "screenState");
    }

    // The hero's sprite in play (null outside of it)
    protected Object player() throws Exception {
        return emu.get("unnamed.Actor", "player");
    }

    // The hero's record: getActor(17), record 0 of General.bin
    protected Object hero() throws Exception {
        return emu.call(G, "getActor", 17);
    }

    // The hero's entry of goods id, or null
    protected Object item(int id) throws Exception {
        return emu.call(g("heroPack"), "findItem", id);
    }

    // Held count of goods id
    protected int held(int id) throws Exception {
        Object e = item(id);
        return e == null ? 0 : num(e, "count");
    }

    // Waits for the game's own state, with room for a busy machine
    protected void until(String what, Emulator.Condition condition) throws Exception {
        emu.waitFor(what, 60000, condition);
    }

    // Holds the key until the condition holds, then lets it go
    protected void hold(int code, String what, Emulator.Condition condition) throws Exception {
        emu.keyDown(code);
        try {
            until(what, condition);
        } finally {
            emu.keyUp(code);
        }
    }

    // Puts the hero's feet at x, y
    protected void put(int x, int y) throws Exception {
        Object hero = player();
        emu.set(hero, "posX", x);
        emu.set(hero, "posY", y);
        emu.set(hero, "posZ", y);
    }

    // Holds each key for two game frames, then waits two more
    protected void key(int... codes) throws Exception {
        for (int code : codes) {
            emu.keyDown(code);
            frames(2);
            emu.keyUp(code);
            frames(2);
        }
    }

    protected void frames(final int n) throws Exception {
        emu.sync();
        final int start = num(G, "frameIndex");
        emu.waitFor(n + " frames", 30000, () -> (num(G, "frameIndex") - start + 5001) % 5001 >= n);
    }

    protected void waitScreen(final int mode) throws Exception {
        until("screen " + mode, () -> screen() == mode && !is(game(), "inTransition"));
    }

    protected void keyTo(int code, int mode) throws Exception {
        key(code);
        waitScreen(mode);
    }

    // Presses the key, returns the toast it shows and closes that with FIRE
    protected String toast(int code) throws Exception {
        key(code);
        until("a toast", () -> is(G, "toastShowing"));
        String text = (String) g("toastText");
        key(FIRE);
        until("the toast closed", () -> !is(G, "toastShowing"));
        return text;
    }

    // Sound prompt (left soft on, right soft off), press-any-key, then the title menu
    protected void toTitle(boolean sound) throws Exception {
        waitScreen(2);
        keyTo(sound ? LSOFT : RSOFT, 4);
        keyTo(FIRE, 40);
    }

    // Picks a title entry (0 开始游戏, 1 继续游戏) and waits until play runs
    protected void title(int entry) throws Exception {
        while (num(game(), "menuCursor") < entry) {
            key(DOWN);
        }
        assertEquals(entry, num(game(), "menuCursor"));
        keyTo(FIRE, 10);
        ready();
    }

    // A new game with the sound off, in play in level 0
    protected void newGame() throws Exception {
        toTitle(false);
        title(0);
    }

    // Until play runs: the level faded in, no script, no cutscene
    protected void ready() throws Exception {
        until("play", () -> player() != null && !is(G, "inEvent") && !is(G, "scriptRunning")
                && !is(G, "fadeQueued") && !is(G, "fadeRunning") && num(G, "fadeLevel") == 0);
    }
}
