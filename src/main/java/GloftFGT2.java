/*
 * The MIDlet: the program's start. It creates the one GameScreen, shows it, starts the thread
 * that runs GameScreen.run and then lets paint draw frames. destroyApp ends the frame loop the way
 * GameScreen.stop does, and run calls destroyApp again once the loop is over.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftFGT2 extends MIDlet {
    static GloftFGT2 instance;
    /** The game canvas, read by keyToAction for the phone's game actions. */
    static Object screen;
    /** The MIDlet as DeviceInfo and the credits' version line take it. */
    static Object midlet;
    /** The Display the canvas is shown on, handed to DeviceInfo. */
    static Object midletContext;

    public GloftFGT2() {
        instance = this;
        midlet = this;
    }

    protected void startApp() {
        // A resume after pauseApp finds the game already running.
        if (screen != null) {
            return;
        }
        Display display = Display.getDisplay(this);
        midletContext = display;
        GameScreen game = new GameScreen();
        screen = game;
        display.setCurrent(game);
        new Thread(game).start();
        GameScreen.started = true;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.stop();
        notifyDestroyed();
    }
}
