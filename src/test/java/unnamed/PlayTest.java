package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * New game and playing level 0: the start from the title, and the rules play rests on (damage and
 * kill exp from General.bin, the script VM, the collision layer of p0.bin).
 */
public class PlayTest extends GameTest {
    // Game.rnd(0, 1, 100) gives (nextInt() >>> 1) % 99 + 1: hpAfter(r, ...) makes every such roll r
    static final class FixedRandom extends Random {
        int next;

        public int nextInt() {
            return next;
        }
    }

    private final FixedRandom random = new FixedRandom();

    private Object actorOfKind(int kind) throws Exception {
        Object[] sprites = (Object[]) emu.get("unnamed.Game", "sprites");
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && num(sprites[i], "kind") == kind) {
                return sprites[i];
            }
        }
        return null;
    }

    private int state(Object actor) throws Exception {
        return ((int[]) emu.get(actor, "cursor"))[1];
    }

    // Every roll r, then the actor's damage method; the hp of stats after it
    private int hpAfter(int r, Object actor, String method, Object stats) throws Exception {
        random.next = 2 * (r - 1);
        emu.set("unnamed.Game", "random", random);
        emu.call(actor, method);
        return num(stats, "hp");
    }

    @Test
    public void newGameReachesLevel0AndHeroWalks() throws Exception {
        newGame();
        assertEquals(0, num(G, "levelId"));
        Object hero = player();
        assertEquals(17, num(hero, "kind"));
        assertEquals(40, num(hero, "posX"));
        assertEquals(176, num(hero, "posY"));
        hold(RIGHT, "hero walking right", () -> num(player(), "posX") >= 80);
        assertEquals(176, num(hero, "posY"));
    }

    // FIRE next to the soldier: the hero's hits lower its hp until it dies, and the kill gives
    // the soldier's s4 (15) exp
    @Test
    public void fireNextToTheSoldierKillsItForExp() throws Exception {
        newGame();
        Object soldier = actorOfKind(3);
        Object stats = emu.get(soldier, "stats");
        Object heroStats = hero();
        until("the kill", () -> {
            if (num(stats, "hp") > 0) {
                put(num(soldier, "posX") - 24, 176);
                key(FIRE);
            }
            return num(heroStats, "exp") > 0;
        });
        assertEquals(15, num(heroStats, "exp"));
        assertTrue(num(stats, "hp") <= 0);
    }

    // Below a quarter of max hp in play, a held healing potion is used at once
    @Test
    public void lowHpUsesAHealingPotion() throws Exception {
        newGame();
        emu.set(hero(), "hp", 29);
        until("自动回血", () -> "自动回血".equals(g("toastText")));
        assertEquals(29 + 60, num(hero(), "hp"));
        assertEquals(0, held(0));
    }

    // Hero hits the soldier for hero s6 + weapon, x1.5 on a crit (roll < hero s11), if roll < soldier s10;
    // the soldier hits the hero for soldier s6 - hero s8 / 10 if roll < hero s10
    @Test
    public void hitsUseGeneralStats() throws Exception {
        newGame();
        Object hero = player();
        Object soldier = actorOfKind(3);
        assertNotNull(soldier);
        Object stats = emu.get(soldier, "stats");
        assertEquals(40, num(stats, "hp"));
        emu.set(soldier, "target", hero);
        assertEquals("10 + weapon 5", 25, hpAfter(50, soldier, "rollDamage", stats));
        assertEquals("crit: 15 + 7", 3, hpAfter(1, soldier, "rollDamage", stats));
        assertEquals("dodged at the soldier's s10", 3, hpAfter(90, soldier, "rollDamage", stats));

        Object heroStats = hero();
        emu.set(hero, "target", soldier);
        assertEquals("5 - 6 / 10", 115, hpAfter(59, hero, "applyHitDamage", heroStats));
        assertEquals("dodged at the hero's s10", 115, hpAfter(60, hero, "applyHitDamage", heroStats));
    }

    // A kill gives min(enemy s4, 100) exp while the hero lives
    @Test
    public void killsGiveExp() throws Exception {
        newGame();
        Object soldier = actorOfKind(3);
        Object heroStats = hero();
        emu.call(soldier, "die");
        assertEquals(15, num(heroStats, "exp"));

        // (quantityDialogOpen keeps the revive prompt from opening meanwhile)
        emu.set("unnamed.Game", "quantityDialogOpen", Boolean.TRUE);
        emu.set(heroStats, "hp", 0);
        emu.call(soldier, "die");
        assertEquals("no exp for a dead hero", 15, num(heroStats, "exp"));
        emu.set(heroStats, "hp", 50);
        emu.set("unnamed.Game", "quantityDialogOpen", Boolean.FALSE);
        emu.set(emu.call(G, "getActor", 3), "expToNext", 150);
        emu.set(heroStats, "expToNext", 1000);
        emu.call(soldier, "die");
        assertEquals("capped at 100", 115, num(heroStats, "exp"));
    }

    // Op 0: var = / * / - with a constant or a variable; op 1: go on if the test holds, else
    // jump; op 2: jump. A jump to n runs n + 1; the last command never runs.
    @Test
    public void scriptVmComputesAndJumps() throws Exception {
        newGame();
        short[][] script = {
                { 0, 10, 0, 0, 7 },
                { 0, 10, 3, 0, 6 },
                { 0, 11, 0, 1, 0, 10 },
                { 0, 11, 2, 0, 2 },
                { 1, 10, 4, 0, 42, 99 },
                { 0, 12, 0, 0, 1 },
                { 1, 11, 2, 1, 0, 10, 8 },
                { 0, 13, 0, 0, 1 },
                { 0, 14, 0, 0, 1 },
                { 2, 11 },
                { 0, 15, 0, 0, 1 },
                { 0, 16, 0, 0, 1 },
                { 0, 17, 0, 0, 1 },
                { 0, 18, 0, 0, 1 } };
        short[][][] scripts = (short[][][]) emu.get("unnamed.Game", "scripts");
        short[][][] more = new short[scripts.length + 1][][];
        System.arraycopy(scripts, 0, more, 0, scripts.length);
        more[scripts.length] = script;
        emu.set("unnamed.Game", "scripts", more);
        emu.call("unnamed.Game", "startScript", scripts.length);
        emu.call("unnamed.Game", "runScript");
        short[] vars = (short[]) emu.get("unnamed.Game", "scriptVars");
        assertEquals(42, vars[10]);
        assertEquals(40, vars[11]);
        assertEquals("test held: go on", 1, vars[12]);
        assertEquals("test failed: jump to 8 runs 9", 0, vars[13] + vars[14]);
        assertEquals("jump to 11 runs 12", 0, vars[15] + vars[16]);
        assertEquals(1, vars[17]);
        assertEquals("last command", 0, vars[18]);
        assertFalse((Boolean) emu.get("unnamed.Game", "scriptRunning"));
    }

    // p0.bin layer 3: 0 air, 1 platform, 2 ground, 3 wall, -1 off the map; the hero stops at the
    // wall, lands on a platform from below and drops through it with down, down
    @Test
    public void collisionLayerStopsLandsAndDrops() throws Exception {
        newGame();
        int[][] cells = { { 40, 100, 0 }, { 420, 130, 1 }, { 500, 100, 1 }, { 40, 180, 2 }, { 4, 100, 3 },
                { 632, 100, 3 }, { 700, 100, -1 }, { 40, 300, -1 } };
        for (int[] c : cells) {
            assertEquals(c[0] + "," + c[1], c[2],
                    ((Number) emu.call("unnamed.Game", "getTileCode", c[0], c[1], 3, false, false)).intValue());
        }
        Object hero = player();
        hold(LEFT, "the wall column", () -> num(player(), "posX") <= 16);
        until("hero standing", () -> state(player()) == 0);
        assertEquals("stopped by the wall column", 16, num(hero, "posX"));

        emu.set(hero, "posX", 432);
        key(UP);
        until("hero standing on the platform", () -> num(player(), "posY") == 128 && state(player()) == 0);
        key(DOWN);
        until("crouching", () -> state(player()) == 12);
        key(DOWN);
        until("hero back on the ground", () -> num(player(), "posY") == 176);
        assertEquals(432, num(hero, "posX"));
    }
}
