package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Before;
import org.junit.Test;

/**
 * The save point's prompt (script op 30) saves on confirm only, and 继续游戏 on the title
 * loads the save (or starts a fresh game when there is none).
 * The emulator keeps record stores in memory per start, so a save does not outlive emu.stop():
 * each test saves and loads within one run, going back to the title through the game's own exit.
 */
public class SaveTest extends GameTest {
    @Before
    public void atTitle() throws Exception {
        toTitle(false);
    }

    // The hero walks right onto the save crystal (X 376), whose trigger runs op 30; the key is let
    // go while the prompt shows
    private void toSavePoint() throws Exception {
        emu.set(player(), "posX", 330);
        hold(RIGHT, "save prompt", () -> is(G, "savePromptOpen"));
        frames(4);
    }

    // Everything a save holds, as one string
    private String state() throws Exception {
        StringBuilder s = new StringBuilder();
        s.append("level ").append(g("levelId")).append(" hero ").append(emu.get(player(), "posX")).append(',')
                .append(emu.get(player(), "posY")).append(" gold ").append(g("gold")).append(" reserve ")
                .append(g("reserve")).append('/').append(g("reserveMax")).append("\nitems");
        Object pack = g("heroPack");
        Object[] items = (Object[]) emu.get(pack, "entries");
        for (int i = 0; i < num(pack, "total"); i++) {
            s.append(' ').append(emu.get(items[i], "id")).append('x').append(emu.get(items[i], "count"));
        }
        s.append("\nslots");
        for (Object slot : (Object[]) emu.get(game(), "slots")) {
            s.append(' ').append(bytes(emu.get(slot, "equipIds"))).append(':').append(emu.get(slot, "energy"));
        }
        for (Object p : (Object[]) g("actors")) {
            s.append("\ngeneral");
            for (String f : new String[] {"level", "exp", "hp", "mp", "status", "mode", "dead"}) {
                s.append(' ').append(emu.get(p, f));
            }
        }
        s.append("\ntasks");
        for (Object d : (Object[]) g("tasks")) {
            s.append(' ').append(emu.get(d, "shown")).append(',').append(emu.get(d, "closed")).append(',')
                    .append(emu.get(d, "dialogType")).append(',').append(emu.get(d, "dialogArg"));
        }
        s.append("\nvars ").append(bytes(g("scriptVars")));
        Object bag = g("bag");
        s.append("\nweapons ").append(bytes(emu.get(bag, "levels"))).append(' ').append(bytes(emu.get(bag, "exps")))
                .append(' ').append(bytes(emu.get(bag, "attacks")));
        return s.toString();
    }

    private static String bytes(Object array) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < Array.getLength(array); i++) {
            s.append(i == 0 ? "" : ",").append(Array.get(array, i));
        }
        return s.toString();
    }

    private void setAll(Object target, Object... fieldValues) throws Exception {
        for (int i = 0; i < fieldValues.length; i += 2) {
            emu.set(target, (String) fieldValues[i], fieldValues[i + 1]);
        }
    }

    @Test
    public void savePromptSavesOnConfirmOnly() throws Exception {
        title(0);
        toSavePoint();
        Object x = emu.get(player(), "posX");
        key(-7);
        until("prompt closed", () -> !is(G, "savePromptOpen"));
        assertFalse("right soft key saved", (Boolean) emu.call(G, "hasSavedGame"));
        frames(8);
        assertEquals(10, screen());
        assertEquals("hero walks on with no key held", x, emu.get(player(), "posX"));
        // Walked off and on again, FIRE saves
        toSavePoint();
        key(-5);
        until("保存成功", () -> "保存成功".equals(g("toastText")));
        assertFalse((Boolean) g("savePromptOpen"));
        assertTrue((Boolean) emu.call(G, "hasSavedGame"));
        assertEquals(10, screen());
    }

    @Test
    public void continueLoadsEveryValueTheSaveHolds() throws Exception {
        title(0);
        // Play leaves its marks on every part of the state the save holds
        setAll(game(), "gold", 1234, "reserve", 77, "reserveMax", 500);
        emu.call(G, "obtainItem", 3, false);
        emu.call(G, "obtainItem", 3, false);
        emu.call(G, "useItem", 1);
        Object[] slots = (Object[]) emu.get(game(), "slots");
        setAll(slots[1], "equipIds", new byte[] {3, 4, -1}, "energy", 900);
        setAll(slots[2], "energy", 5);
        Object[] actors = (Object[]) g("actors");
        setAll(actors[0], "level", (byte) 3, "exp", 12, "hp", 90, "mp", 20);
        setAll(actors[3], "level", (byte) 4, "exp", 7, "hp", 50, "mp", 9, "status", (byte) 1, "mode", (byte) 11,
                "dead", true);
        Object[] tasks = (Object[]) g("tasks");
        setAll(tasks[0], "shown", true, "closed", true, "dialogType", (byte) 3, "dialogArg", (short) 300);
        setAll(tasks[5], "shown", true);
        short[] vars = (short[]) g("scriptVars");
        vars[2] = 1;
        vars[63] = -7;
        Object bag = g("bag");
        ((byte[]) emu.get(bag, "levels"))[1] = 2;
        ((int[]) emu.get(bag, "exps"))[1] = 3;
        emu.call(bag, "refresh");
        toSavePoint();
        String saved = state();
        key(-6);
        until("保存成功", () -> "保存成功".equals(g("toastText")));

        // Back to the title: troop menu, options tab, 返回主菜单, 是
        until("toast gone", () -> !is(G, "toastShowing") && !is(G, "savePromptOpen"));
        key(-6);
        waitScreen(18);
        key(-3);
        waitScreen(31);
        for (int i = 0; i < 3; i++) {
            key(-2);
        }
        key(-5);
        waitScreen(42);
        key(-6);
        waitScreen(40);

        // A new run holds none of it (the record store alone keeps it)
        setAll(game(), "gold", 0, "reserve", 0, "reserveMax", 0, "levelId", 1);
        emu.call(g("heroPack"), "reset");
        for (Object slot : slots) {
            setAll(slot, "equipIds", new byte[3], "energy", 0);
        }
        for (int i = 0; i < vars.length; i++) {
            vars[i] = 0;
        }
        emu.set(G, "bag", emu.type("unnamed.DialogBox").newInstance());
        title(1);
        assertEquals(saved, state());
    }

    @Test
    public void continueWithoutSaveStartsFreshGame() throws Exception {
        setAll(game(), "gold", 999, "levelId", 1);
        title(1);
        assertEquals(0, num(game(), "levelId"));
        assertEquals(40, num(player(), "posX"));
        assertEquals(0, num(game(), "gold"));
        assertTrue(state(), state().contains("items 0x1 1x1 2x1\n"));
        assertFalse((Boolean) emu.call(G, "hasSavedGame"));
    }
}
