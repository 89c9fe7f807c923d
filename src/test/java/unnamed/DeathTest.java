package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * At 0 HP the hero dies unless a blocking screen is open, the
 * revive prompt (mode 41) offers the item tab or the shop, and game over (mode 13) leads back to
 * the title, from where a new game starts clean.
 */
public class DeathTest extends GameTest {
    @Before
    public void inPlay() throws Exception {
        newGame();
    }

    private boolean dead() throws Exception {
        return is(hero(), "dead");
    }

    private int hp() throws Exception {
        return num(hero(), "hp");
    }

    // Uses up the revive potion the new game gives, as applyItemEffect does (the item lists rebuilt)
    private void useUpRevivePotion() throws Exception {
        emu.call(G, "applyItemEffect", item(2), null);
        assertEquals(null, item(2));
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
        for (String blocking : new String[] {"shopOpen", "shopListOpen", "quantityDialogOpen"}) {
            emu.set(G, blocking, true);
            emu.set(hero(), "hp", 0);
            frames(8);
            assertFalse("died under " + blocking, dead());
            emu.set(hero(), "hp", 50);
            emu.set(G, blocking, false);
        }
        assertEquals(10, screen());
        key(-6);
        waitScreen(18);
        emu.set(hero(), "hp", 0);
        frames(8);
        assertEquals("died inside the troop menu", 18, screen());
        assertFalse(dead());
        key(-7);
        waitScreen(41);
        assertTrue(dead());
        // The open prompt is a blocking screen itself: it is not opened again
        frames(8);
        assertEquals(41, screen());
        assertFalse((Boolean) emu.get(game(), "inTransition"));
    }

    @Test
    public void revivesWithPotionFromItemTab() throws Exception {
        int power = ((Number) emu.get(item(2), "hpGain")).intValue();
        die();
        key(-6);
        waitScreen(17);
        key(-2);
        key(-2);
        assertEquals(2, ((Number) emu.get(emu.call(g("itemBag"), "selectedItem"), "id")).intValue());
        key(-5);
        waitScreen(39);
        key(-5);
        until("复活了", () -> "云天复活了".equals(g("toastText")));
        assertFalse(dead());
        assertEquals(power, hp());
        assertEquals(null, item(2));
        waitScreen(17);
        until("toast gone", () -> !is(G, "toastShowing"));
        key(-7);
        waitScreen(10);
        frames(8);
        assertEquals("alive again, no prompt", 10, screen());
    }

    @Test
    public void withoutPotionShopOrGameOverThenCleanNewGame() throws Exception {
        useUpRevivePotion();
        emu.set(G, "gold", 300);
        emu.set(G, "reserveMax", 100);
        emu.set(G, "reserve", 40);
        ((byte[]) emu.get(g("bag"), "levels"))[0] = 2;
        die();
        key(-6);
        waitScreen(28);
        assertTrue((Boolean) g("shopOpen"));
        // Leaving the shop still dead brings the prompt back; the right soft key gives up
        key(-7);
        waitScreen(41);
        key(-7);
        waitScreen(13);
        key(-1);
        waitScreen(40);
        title(0);
        assertFalse(dead());
        assertEquals(((Number) emu.get(hero(), "maxHp")).intValue(), hp());
        assertTrue(item(2) != null);
        assertEquals(0, ((Number) g("gold")).intValue());
        assertEquals("reserve", 0, ((Number) g("reserve")).intValue());
        assertEquals("reserve cap", 0, ((Number) g("reserveMax")).intValue());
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
        emu.set(hero(), "dead", false);
        key(-7);
        waitScreen(10);
        // No potion, and the shop's buy list (which sells it) was the last list shown
        useUpRevivePotion();
        emu.call(G, "openShopMenu", 0, 0);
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
