package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The MIDlet starts in the emulator and its title menu takes keys.
 */
public class StartTest extends GameTest {
    @Test
    public void reachesTitleAndOpensHelp() throws Exception {
        waitScreen(2);
        key(-7);
        waitScreen(4);
        assertEquals(Boolean.FALSE, emu.get("unnamed.Game", "soundEnabled"));
        key(-5);
        waitScreen(40);
        for (int i = 0; i < 4; i++) {
            key(-2);
        }
        assertEquals(4, ((Number) emu.get(game(), "menuCursor")).intValue());
        key(-5);
        waitScreen(6);
        key(-7);
        waitScreen(40);
    }
}
