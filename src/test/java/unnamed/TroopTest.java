package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The troop menu (tabs, items, weapon panel, options) and the formation screens, driven
 * by keys in a new game in level 0.
 */
public class TroopTest extends GameTest {
    @Before
    public void inPlay() throws Exception {
        newGame();
    }

    // Paints the current screen off-screen on the event thread; returns what that throws
    private Throwable paintError() throws Exception {
        final Throwable[] error = new Throwable[1];
        final Graphics g = Image.createImage(176, 208).getGraphics();
        Display.getDisplay(emu.midlet()).callSerially(() -> {
            try {
                emu.call(game(), "paint", g);
            } catch (Throwable t) {
                error[0] = t;
            }
        });
        emu.sync();
        return error[0];
    }

    // FIRE on the item under the cursor, FIRE again on its confirm screen (39): the toast shown
    private String use() throws Exception {
        keyTo(FIRE, 39);
        return toast(FIRE);
    }

    @Test
    public void leftSoftOpensTroopMenuWhoseTabsWrapAndRightSoftReturns() throws Exception {
        keyTo(LSOFT, 18);
        assertTrue(is(G, "troopMenuOpen"));
        int[] tabs = { 17, 44, 31, 18 };
        for (int i = 0; i < tabs.length; i++) {
            keyTo(RIGHT, tabs[i]);
            assertEquals((i + 1) % 4, num(G, "tabIndex"));
        }
        keyTo(LEFT, 31);
        assertEquals(3, num(G, "tabIndex"));
        keyTo(RSOFT, 10);
        assertFalse(is(G, "troopMenuOpen"));
    }

    @Test
    public void potionFromItemTabHealsLeaderAndSpendsOneUnit() throws Exception {
        emu.set(hero(), "hp", 50);
        emu.set(hero(), "mp", 0);
        keyTo(LSOFT, 18);
        keyTo(RIGHT, 17);
        assertEquals("回复生命力 60", use());
        waitScreen(17);
        assertEquals(110, num(hero(), "hp"));
        assertEquals(0, held(0));
        // the list is rebuilt: the MP potion comes first now
        assertEquals("回复魔力 40", use());
        assertEquals(40, num(hero(), "mp"));
        assertEquals(0, held(1));
        waitScreen(17);
        keyTo(FIRE, 39);
        keyTo(RSOFT, 17);
        assertEquals(1, held(2));
    }

    @Test
    public void reviveIsRefusedOnTheLivingPotionsOnTheDeadKeyItemsAlways() throws Exception {
        emu.call(G, "obtainItem", 5, false);
        keyTo(LSOFT, 18);
        keyTo(RIGHT, 17);
        key(DOWN);
        key(DOWN);
        assertEquals("无法使用此物品", use());
        assertEquals(1, held(2));
        waitScreen(17);
        key(DOWN);
        assertEquals("无法使用此物品", toast(FIRE));
        assertEquals(17, screen());
        emu.set(hero(), "hp", 0);
        emu.set(hero(), "dead", true);
        for (int i = 0; i < 3; i++) {
            key(UP);
        }
        assertEquals("无法使用此物品", use());
        assertEquals(1, held(0));
    }

    @Test
    public void optionsGoBackToggleSoundShowHelpAndAskBeforeTheTitle() throws Exception {
        keyTo(LSOFT, 18);
        keyTo(LEFT, 31);
        keyTo(FIRE, 10);
        keyTo(LSOFT, 18);
        keyTo(LEFT, 31);
        key(DOWN);
        boolean sound = is(G, "soundEnabled");
        key(FIRE);
        assertEquals(!sound, is(G, "soundEnabled"));
        key(DOWN);
        keyTo(FIRE, 6);
        keyTo(RSOFT, 31);
        key(DOWN);
        keyTo(FIRE, 42);
        assertFalse(is(game(), "exitPrompt"));
        keyTo(RSOFT, 31);
        assertTrue(is(G, "troopMenuOpen"));
        key(UP);
        keyTo(FIRE, 42);
        keyTo(LSOFT, 40);
        assertFalse(is(G, "troopMenuOpen"));
        assertNull(player());
    }

    @Test
    public void killOrbsGiveWeaponExpAndTheWeaponLevelsUpAtItsCost() throws Exception {
        Object bag = emu.get(G, "bag");
        int[] exps = (int[]) emu.get(bag, "exps");
        byte[] levels = (byte[]) emu.get(bag, "levels");
        exps[0] = 990;
        // the soldier dies: its two orbs (10 exp each) fly to the companion
        emu.call(emu.call(G, "findActorByKind", 3), "setState", 6, true);
        until("both orbs absorbed", () -> ((java.util.Vector) emu.get(G, "orbMotions")).isEmpty() && levels[0] == 1);
        assertEquals(10, exps[0]);
        keyTo(LSOFT, 18);
        keyTo(LEFT, 31);
        keyTo(LEFT, 44);
        frames(2);
        assertEquals(1, num(game(), "weaponLevel"));
        assertEquals(10, num(game(), "weaponAttack"));
        assertEquals(10, num(game(), "weaponExp"));
        assertEquals(1000, num(game(), "weaponLevelCost"));
        // the cost table's last level is the top one
        emu.call(bag, "addExp", 100000);
        assertEquals(3, levels[0]);
        assertNull(paintError());
    }

    // From the team screen (16): opens the general list (21) and picks general id
    private void pickGeneral(int id) throws Exception {
        keyTo(FIRE, 21);
        Object[] allies = (Object[]) emu.get(G, "allies");
        for (int i = 0; num(allies[i], "id") != id; i++) {
            key(DOWN);
        }
        keyTo(FIRE, 24);
        keyTo(FIRE, 16);
    }

    // 15 teams -> 16 team -> 21 generals -> 24 confirm; 16 position 3 -> 12 refill. Nothing in the
    // troop menu opens 15, so the test enters it through the game's openConfirmAction.
    @Test
    public void assigningAGeneralToATeamPositionRaisesTheTeamMaximum() throws Exception {
        Object[] generals = (Object[]) emu.get(G, "actors");
        emu.set(generals[3], "status", emu.get(G, "playerFaction"));
        keyTo(LSOFT, 18);
        emu.call(game(), "openConfirmAction");
        waitScreen(15);
        keyTo(FIRE, 16);
        assertEquals("本队主将无法变更", toast(FIRE));
        Object team = ((Object[]) emu.get(game(), "slots"))[0];
        int before = num(team, "maxEnergy");
        key(DOWN);
        pickGeneral(3);
        byte[] ids = (byte[]) emu.get(team, "equipIds");
        assertEquals(3, ids[1]);
        assertEquals(2, num(generals[3], "mode"));
        assertTrue("the general adds to the team's maximum", num(team, "maxEnergy") > before);
        // moved to position 2, the general leaves position 1
        key(DOWN);
        pickGeneral(3);
        assertEquals(-1, ids[1]);
        assertEquals(3, ids[2]);
        assertEquals(3, num(generals[3], "mode"));
        // position 3 refills the team from the reserve as far as it goes
        emu.set(team, "energy", 0);
        emu.set(G, "reserve", 100);
        key(DOWN);
        keyTo(FIRE, 12);
        assertEquals("后备兵数量不足", toast(FIRE));
        assertEquals(100, num(team, "energy"));
        assertEquals(0, num(G, "reserve"));
        emu.set(G, "reserve", 5000);
        waitScreen(16);
        keyTo(FIRE, 12);
        assertEquals("队伍兵力已加满", toast(FIRE));
        int max = num(team, "maxEnergy");
        assertEquals(max, num(team, "energy"));
        assertEquals(5000 - (max - 100), num(G, "reserve"));
    }
}
