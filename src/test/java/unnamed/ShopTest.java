package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The shop (buy, sell) and the barracks (reserve soldiers, search for a general, rest) of
 * level 0, reached by standing next to their keepers in a new game and pressing FIRE.
 */
public class ShopTest extends GameTest {
    @Before
    public void inPlay() throws Exception {
        newGame();
    }

    // Stands next to the keeper at x and talks to it
    private void visit(int x, int mode) throws Exception {
        emu.set(player(), "posX", x - 16);
        frames(2);
        keyTo(FIRE, mode);
    }

    // Talks to the shop keeper, picks menu entry (0 buy, 1 sell) and list entry: the quantity screen
    private void shop(int menu, int entry) throws Exception {
        visit(248, 28);
        for (int i = 0; i < menu; i++) {
            key(DOWN);
        }
        keyTo(FIRE, 32);
        for (int i = 0; i < entry; i++) {
            key(DOWN);
        }
        keyTo(FIRE, 33);
    }

    // FIRE on the quantity screen: the toast it shows, then back on the list (32)
    private String order() throws Exception {
        String text = toast(FIRE);
        waitScreen(32);
        return text;
    }

    @Test
    public void buyingPaysAndAddsTheGoods() throws Exception {
        emu.set(G, "gold", 100);
        shop(0, 1);
        key(DOWN);
        key(DOWN);
        assertEquals("获得 魔瓶×3", order());
        assertEquals(40, num(G, "gold"));
        assertEquals(4, held(1));
    }

    @Test
    public void buyingRefusesShortGoldAndStopsAtTheHeldLimit() throws Exception {
        emu.set(G, "gold", 30);
        shop(0, 0);
        key(DOWN);
        assertEquals("金钱不足", toast(FIRE));
        assertEquals(33, screen());
        assertEquals(30, num(G, "gold"));
        assertEquals(1, held(0));
        key(UP);
        key(UP);
        assertEquals(1, num(G, "buyQuantity"));
        order();
        assertEquals(10, num(G, "gold"));
        assertEquals(2, held(0));
        // 97 held: the quantity stops at 2, then nothing more can be bought
        emu.set(emu.call(emu.get(G, "heroPack"), "findItem", 0), "count", (short) 97);
        emu.set(G, "gold", 1000);
        keyTo(FIRE, 33);
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        assertEquals("获得 血瓶×2", toast(FIRE));
        assertEquals(99, held(0));
        waitScreen(32);
        keyTo(FIRE, 33);
        assertEquals("已经持有最大数量", toast(FIRE));
        assertEquals(99, held(0));
        assertEquals(960, num(G, "gold"));
    }

    @Test
    public void sellingPaysHalfThePriceUpToTheHeldCount() throws Exception {
        shop(1, 2);
        key(DOWN);
        assertEquals(1, num(G, "buyQuantity"));
        assertEquals("金钱增加40", order());
        assertEquals(40, num(G, "gold"));
        assertEquals(0, held(2));
    }

    // Six digits, the cursor starting on the ones; up -1, down +1 (wrapping), left/right move
    private void reserveOrder(int hundreds) throws Exception {
        keyTo(FIRE, 36);
        key(LEFT);
        key(LEFT);
        for (int i = 0; i < 10 - hundreds; i++) {
            key(UP);
        }
    }

    @Test
    public void reserveSoldiersNeedTheGoldAndStayWithinTheCap() throws Exception {
        emu.set(G, "reserveMax", 300);
        emu.set(G, "gold", 100);
        visit(312, 34);
        reserveOrder(2);
        assertEquals("金钱不足", toast(FIRE));
        emu.set(G, "gold", 1000);
        assertEquals("后备兵增加200", toast(FIRE));
        waitScreen(34);
        reserveOrder(2);
        assertEquals("超出最大后备兵数量", toast(FIRE));
        assertEquals(200, num(G, "reserve"));
        assertEquals(800, num(G, "gold"));
    }

    @Test
    public void searchChargesTheFeeAndInTimeRecruitsAGeneral() throws Exception {
        visit(312, 34);
        key(DOWN);
        keyTo(FIRE, 37);
        assertEquals("金钱不足", toast(FIRE));
        emu.set(G, "gold", 3000);
        for (int i = 0; i < 30 && !is(game(), "searchFound"); i++) {
            waitScreen(37);
            keyTo(FIRE, 26);
            assertEquals(3000 - 100 * (i + 1), num(G, "gold"));
            if (!is(game(), "searchFound")) {
                key(RSOFT);
            }
        }
        assertTrue("a general was found", is(game(), "searchFound"));
        Object general = emu.get(game(), "foundGeneral");
        assertEquals("招募到" + emu.get(general, "name"), toast(FIRE));
        waitScreen(34);
        assertEquals(num(G, "playerFaction"), num(general, "status"));
    }

    @Test
    public void restHealsThePartyForTheFee() throws Exception {
        emu.set(hero(), "hp", 50);
        emu.set(hero(), "mp", 0);
        emu.set(G, "gold", 60);
        visit(312, 34);
        key(DOWN);
        key(DOWN);
        keyTo(FIRE, 38);
        assertEquals("休息完成", toast(FIRE));
        assertEquals(120, num(hero(), "hp"));
        assertEquals(40, num(hero(), "mp"));
        assertEquals(10, num(G, "gold"));
        emu.set(hero(), "hp", 50);
        assertEquals("金钱不足", toast(FIRE));
        assertEquals(50, num(hero(), "hp"));
        assertEquals(10, num(G, "gold"));
    }
}
