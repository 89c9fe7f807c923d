package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import unnamed.Game;

/**
 * The MIDlet: creates the Game canvas, makes it current and starts its thread.
 */
public final class Main extends MIDlet {
    public static Main instance;
    public static Game game;

    public Main() {
        instance = this;
    }

    protected void startApp() {
        if (game == null) {
            game = new Game();
            game.gameMain = this;
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        } else {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    protected void pauseApp() {
    }

    // Ends the game loop; a later quit() from the ending loop then does nothing.
    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.quitRequested = true;
            game = null;
        }
    }

    public final void quit() {
        if (game != null) {
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
