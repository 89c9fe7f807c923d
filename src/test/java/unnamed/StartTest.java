package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;

import org.junit.Test;

/**
 * The MIDlet starts in the emulator and its title menu takes keys.
 */
public class StartTest extends GameTest {
    @Test
    public void reachesTitleAndOpensHelp() throws Exception {
        toTitle(false);
        assertFalse(is(G, "soundEnabled"));
        entry(4, 6);
        keyTo(RSOFT, 40);
    }

    // Moves the title cursor down to entry and picks it: the screen it opens
    private void entry(int entry, int mode) throws Exception {
        while (num(game(), "menuCursor") < entry) {
            key(DOWN);
        }
        keyTo(FIRE, mode);
    }

    // 声音: FIRE turns the sound on and off, the right soft key goes back
    @Test
    public void soundEntryTogglesTheSound() throws Exception {
        toTitle(false);
        entry(3, 7);
        key(FIRE);
        assertTrue(is(G, "soundEnabled"));
        key(FIRE);
        assertFalse(is(G, "soundEnabled"));
        keyTo(RSOFT, 40);
    }

    // 更多游戏 asks before leaving for the site; 返回 goes back to the title
    @Test
    public void moreGamesAsksAndGoesBack() throws Exception {
        toTitle(false);
        entry(2, 46);
        keyTo(RSOFT, 40);
    }

    // 退出: 确定退出 → 是 → the closing page, whose right soft key ends the MIDlet
    @Test
    public void quitEndsTheMidletAfterTheClosingPage() throws Exception {
        toTitle(false);
        entry(6, 42);
        assertTrue(is(game(), "exitPrompt"));
        keyTo(LSOFT, 45);
        emu.keyDown(RSOFT);
        until("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != emu.midlet());
    }
}
