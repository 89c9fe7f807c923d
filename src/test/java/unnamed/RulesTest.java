package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the build wrote: stat formulas (Decoder), the inventory list (MapData), the team
 * slots' energy maximum (EquipStats) and the level-up (Player.addExp, Game.onLevelUp); Game's random
 * draws and the entry sizes of its packed files.
 */
public class RulesTest extends GameTest {
    @Before
    public void inPlay() throws Exception {
        newGame();
    }

    // The hero's record is read from General.bin's formulas at lv 1; digits, lv, + and * are
    // evaluated with * first; anything else throws PathException
    @Test
    public void statsComeFromFormulas() throws Exception {
        Object hero = hero();
        int[] want = { 120, 40, 30, 13, 10, 6, 60, 11 };
        String[] stats = { "maxHp", "maxMp", "expToNext", "equipPower", "defense", "luck", "dodge", "magic" };
        for (int i = 0; i < stats.length; i++) {
            assertEquals(stats[i], want[i], num(hero, stats[i]));
        }
        Object player = emu.type("unnamed.Player").newInstance();
        emu.set(player, "level", (byte) 3);
        Object decoder = emu.type("unnamed.Decoder").getConstructor(emu.type("unnamed.Player")).newInstance(player);
        String[] formulas = { "100+lv*20", "2*lv*5+1", "7" };
        long[] values = { 160, 31, 7 };
        for (int i = 0; i < formulas.length; i++) {
            assertEquals(formulas[i], values[i], ((Long) emu.call(decoder, "decode", formulas[i])).longValue());
        }
        String[] bad = { "10+x", "lv*", "10-2", "(1)", "", "100 + lv" };
        for (int i = 0; i < bad.length; i++) {
            try {
                emu.call(decoder, "decode", bad[i]);
                fail("no PathException for \"" + bad[i] + "\"");
            } catch (Exception e) {
                assertEquals(bad[i], "unnamed.PathException", e.getClass().getName());
            }
        }
        emu.set(hero, "maxHpFormula", "100+lv*x");
        try {
            emu.call("unnamed.Game", "initGeneralStats", hero);
            fail("initGeneralStats read a bad formula");
        } catch (Exception e) {
            assertEquals("unnamed.PathException", e.getClass().getName());
        }
    }

    // Adding counts up a held entry or appends a new one, up to 99 held; removing counts down and
    // an entry at 0 leaves the list (the cursor stays inside it); absent entries are not removed
    @Test
    public void inventoryCountsAndDropsEmptyEntries() throws Exception {
        Object pack = emu.get("unnamed.Game", "heroPack");
        assertEquals("new game: goods 0, 1, 2", 3, num(pack, "total"));
        emu.call(pack, "addItem", 0);
        emu.call(pack, "addItem", 4);
        assertEquals(4, num(pack, "total"));
        assertEquals(2, num(emu.call(pack, "findItem", 0), "count"));
        Object[] entries = (Object[]) emu.get(pack, "entries");
        assertEquals(4, num(entries[3], "id"));
        assertEquals(1, num(entries[3], "count"));
        emu.set(entries[3], "count", (short) 99);
        assertEquals(Boolean.FALSE, emu.call(G, "obtainItem", 4, false));
        assertEquals(99, held(4));
        emu.set(entries[3], "count", (short) 1);

        emu.call(pack, "removeItem", emu.call(pack, "findItem", 0));
        assertEquals(1, num(emu.call(pack, "findItem", 0), "count"));
        emu.set(pack, "selected", 3);
        emu.call(pack, "removeItem", emu.call(pack, "findItem", 4));
        assertNull(emu.call(pack, "findItem", 4));
        assertEquals(3, num(pack, "total"));
        assertEquals("cursor pulled back", 2, num(pack, "selected"));
        emu.call(pack, "removeItem", emu.call(pack, "findItem", 0));
        assertNull(emu.call(pack, "findItem", 0));
        entries = (Object[]) emu.get(pack, "entries");
        assertEquals(2, num(pack, "total"));
        assertEquals(1, num(entries[0], "id"));
        assertEquals(2, num(entries[1], "id"));

        assertEquals(Boolean.FALSE, emu.call(pack, "removeItem", (Object) null));
        Object notHeld = emu.type("unnamed.ItemEntry").getConstructor(int.class).newInstance(3);
        assertEquals(Boolean.FALSE, emu.call(pack, "removeItem", notHeld));
        assertEquals(2, num(pack, "total"));
    }

    // maxEnergy = 1200 + 60 * (slot 0's power + slots 1 and 2's power / 4), powers from General.bin
    // (s5: hero 13, 赵武 12, 林青 10 at lv 1); empty (-1) or unknown ids add nothing; the energy
    // is pulled down to a lower maximum
    @Test
    public void slotGeneralsSetMaxEnergy() throws Exception {
        Object[] slots = (Object[]) emu.get(game(), "slots");
        assertEquals("new game: the hero leads slot 0", 1980, num(slots[0], "maxEnergy"));
        Object slot = slots[1];
        emu.set(slot, "equipIds", new byte[] { 0, 3, 4 });
        emu.set(slot, "energy", 5000);
        emu.call(slot, "updateMax");
        assertEquals(2280, num(slot, "maxEnergy"));
        assertEquals(2280, num(slot, "energy"));
        emu.set(slot, "equipIds", new byte[] { -1, 3, 40 });
        emu.set(slot, "energy", 100);
        emu.call(slot, "updateMax");
        assertEquals(1380, num(slot, "maxEnergy"));
        assertEquals(100, num(slot, "energy"));
    }

    // exp reaching expToNext: level + 1, exp 0 (the surplus is dropped), stats recomputed from the
    // formulas at the new level, hp and mp refilled, toast 等级提升
    @Test
    public void expReachingNextLevelRaisesLevel() throws Exception {
        Object hero = hero();
        emu.call(hero, "addExp", 29);
        assertEquals(1, num(hero, "level"));
        assertEquals(29, num(hero, "exp"));
        emu.set(hero, "hp", 10);
        emu.set(hero, "mp", 0);
        emu.call(hero, "addExp", 5);
        assertEquals(2, num(hero, "level"));
        assertEquals(0, num(hero, "exp"));
        assertEquals(40, num(hero, "expToNext"));
        assertEquals(140, num(hero, "maxHp"));
        assertEquals(140, num(hero, "hp"));
        assertEquals(50, num(hero, "mp"));
        assertEquals(12, num(hero, "defense"));
        assertEquals("等级提升", emu.get("unnamed.Game", "toastText"));
    }

    // Mode 3 draws the side apart from the value: min 2 and max 5 give 2..4 or -4..-2
    @Test
    public void rndModeThreeStaysOnEitherSide() throws Exception {
        for (int i = 0; i < 200; i++) {
            int v = (Integer) emu.call(G, "rnd", 3, 2, 5);
            assertTrue("rnd gave " + v, v >= 2 && v < 5 || v >= -4 && v <= -2);
        }
    }

    // A packed file's index (c.bin, sd.bin): entry 0 ends at 500; entry 1 is empty (end -1) and an
    // alias of entry 0, so it has entry 0's size; entry 2 ends at 820 and starts where entry 0 ended
    @Test
    public void packedEntrySizesFollowAliasesAndSkipEmptyEntries() throws Exception {
        byte[] index = { 0, 0, 1, -12, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 3, 52, -1, -1 };
        emu.set(G, "indexTable", index);
        assertEquals(500, emu.call(G, "getEntrySize", 1));
        assertEquals(320, emu.call(G, "getEntrySize", 2));
    }
}
