package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The MIDlet starts in the emulator and its title menu takes keys.
 */
public class StartTest {
    private Emulator emu;

    @Before
    public void start() throws Exception {
        emu = Emulator.start("game.Main");
    }

    @After
    public void stop() throws Exception {
        emu.stop();
    }

    private Object game() throws Exception {
        return emu.get("game.Main", "game");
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
        emu.waitFor("screen " + mode, 10000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return screen() == mode && !((Boolean) emu.get(game(), "battleLost")).booleanValue();
            }
        });
    }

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
