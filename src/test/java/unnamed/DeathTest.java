package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Issue 6: at 0 HP the hero dies (Player.alive means dead) unless a blocking screen is open, the
 * revive prompt (mode 41) offers the item tab or the shop, and game over (mode 13) leads back to
 * the title, from where a new game starts clean.
 */
public class DeathTest {
    private static final String G = "unnamed.Game";
    private Emulator emu;

    @Before
    public void start() throws Exception {
        emu = Emulator.start("game.Main");
        waitScreen(2);
        key(-7);
        waitScreen(4);
        key(-5);
        waitScreen(40);
        newGame();
    }

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    private Object game() throws Exception {
        return emu.get("game.Main", "game");
    }

    private Object g(String field) throws Exception {
        return emu.get(G, field);
    }

    private int screen() throws Exception {
        return ((Number) emu.get(game(), "screenState")).intValue();
    }

    private void key(int code) throws Exception {
        emu.keyDown(code);
        Thread.sleep(120);
        emu.keyUp(code);
        Thread.sleep(120);
    }

    private void waitScreen(final int mode) throws Exception {
        emu.waitFor("screen " + mode, 10000, () -> screen() == mode && !((Boolean) emu.get(game(), "battleLost")));
    }

    // 开始游戏, then waits until play runs (faded in, no script)
    private void newGame() throws Exception {
        key(-5);
        waitScreen(10);
        emu.waitFor("play", 5000, () -> emu.get("unnamed.Actor", "player") != null && !(Boolean) g("inEvent")
                && !(Boolean) g("isLoadingGame") && !(Boolean) g("fadeQueued") && !(Boolean) g("fadeRunning"));
    }

    // getActor(17): record 0 of General.bin is the hero
    private Object hero() throws Exception {
        return ((Object[]) g("actors"))[0];
    }

    private boolean dead() throws Exception {
        return (Boolean) emu.get(hero(), "alive");
    }

    private int hp() throws Exception {
        return ((Number) emu.get(hero(), "hp")).intValue();
    }

    private Object held(int goodsId) throws Exception {
        Object pack = g("heroPack");
        Object[] items = (Object[]) emu.get(pack, "entries");
        for (int i = 0; i < ((Number) emu.get(pack, "total")).intValue(); i++) {
            if (((Number) emu.get(items[i], "id")).intValue() == goodsId) {
                return items[i];
            }
        }
        return null;
    }

    // Uses up the revive potion the new game gives, as applyItemEffect does (the item lists rebuilt)
    private void useUpRevivePotion() throws Exception {
        emu.call(G, "applyItemEffect", held(2), null);
        assertEquals(null, held(2));
    }

    // HP to 0 in play: the death check opens the revive prompt
    private void die() throws Exception {
        emu.set(hero(), "hp", 0);
        waitScreen(41);
        assertTrue(dead());
    }

    @Test
    public void deathWaitsUntilNoBlockingScreenIsOpen() throws Exception {
        // The shop's menu, list and quantity screens
        for (String blocking : new String[] {"blockedA", "buyMode", "autoSave"}) {
            emu.set(G, blocking, true);
            emu.set(hero(), "hp", 0);
            Thread.sleep(400);
            assertFalse("died under " + blocking, dead());
            emu.set(hero(), "hp", 50);
            emu.set(G, blocking, false);
        }
        assertEquals(10, screen());
        key(-6);
        waitScreen(18);
        emu.set(hero(), "hp", 0);
        Thread.sleep(400);
        assertEquals("died inside the troop menu", 18, screen());
        assertFalse(dead());
        key(-7);
        waitScreen(41);
        assertTrue(dead());
        // The open prompt is a blocking screen itself: it is not opened again
        Thread.sleep(400);
        assertEquals(41, screen());
        assertFalse((Boolean) emu.get(game(), "battleLost"));
    }

    @Test
    public void revivesWithPotionFromItemTab() throws Exception {
        int power = ((Number) emu.get(held(2), "power")).intValue();
        die();
        key(-6);
        waitScreen(17);
        key(-2);
        key(-2);
        assertEquals(2, ((Number) emu.get(emu.call(g("itemBag"), "selectedItem"), "id")).intValue());
        key(-5);
        waitScreen(39);
        key(-5);
        emu.waitFor("复活了", 3000, () -> "云天复活了".equals(g("toastText")));
        assertFalse(dead());
        assertEquals(power, hp());
        assertEquals(null, held(2));
        waitScreen(17);
        emu.waitFor("toast gone", 5000, () -> !(Boolean) g("toastShowing"));
        key(-7);
        waitScreen(10);
        Thread.sleep(400);
        assertEquals("alive again, no prompt", 10, screen());
    }

    @Test
    public void withoutPotionShopOrGameOverThenCleanNewGame() throws Exception {
        useUpRevivePotion();
        emu.set(G, "gold", 300);
        emu.set(G, "experience", 100);
        emu.set(G, "reserve", 40);
        ((byte[]) emu.get(g("bag"), "levels"))[0] = 2;
        die();
        key(-6);
        waitScreen(28);
        assertTrue((Boolean) g("blockedA"));
        // Leaving the shop still dead brings the prompt back; the right soft key gives up
        key(-7);
        waitScreen(41);
        key(-7);
        waitScreen(13);
        // Image 8 is drawn at (0, -6)
        File shot = new File("target/death-gameover.png");
        emu.screenshot(shot);
        BufferedImage art = ImageIO.read(new File("src/main/resources/ui8.png"));
        assertEquals("image 8", art.getRGB(88, 46), ImageIO.read(shot).getRGB(88, 40));
        key(-1);
        waitScreen(40);
        newGame();
        assertFalse(dead());
        assertEquals(((Number) emu.get(hero(), "maxHp")).intValue(), hp());
        assertTrue(held(2) != null);
        assertEquals(0, ((Number) g("gold")).intValue());
        assertEquals("reserve", 0, ((Number) g("reserve")).intValue());
        assertEquals("reserve cap", 0, ((Number) g("experience")).intValue());
        assertEquals("weapon level", 0, ((byte[]) emu.get(g("bag"), "levels"))[0]);
    }

    @Test
    public void revivePromptFollowsTheHerosBag() throws Exception {
        // A potion picked up (chest, op 40) after the item list was last built
        useUpRevivePotion();
        emu.call(G, "obtainItem", 2, false);
        die();
        key(-6);
        waitScreen(17);
        emu.set(hero(), "hp", 100);
        emu.set(hero(), "alive", false);
        key(-7);
        waitScreen(10);
        // No potion, and the shop's buy list (which sells it) was the last list shown
        useUpRevivePotion();
        emu.call(G, "sendRequest", 0, 0);
        waitScreen(28);
        key(-5);
        waitScreen(32);
        key(-7);
        waitScreen(28);
        key(-7);
        waitScreen(10);
        die();
        key(-6);
        waitScreen(28);
    }
}
