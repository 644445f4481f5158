/*
 * Connects the MIDlet lifecycle to a GameScreen held in static fields. The constructor gets the
 * Display, builds the engine and starts its game thread. startApp shows the engine and clears
 * GameScreen.paused, pauseApp hides it and sets the flag, and destroyApp stops the game and nulls
 * both statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

final public class GameMidlet extends MIDlet {
    public static GameScreen engine;
    public static Display display;

    public final void startApp() {
        display.setCurrent(engine);
        GameScreen.paused = false;
    }

    public final void pauseApp() {
        if (engine != null) {
            engine.hideNotify();
        }
        notifyPaused();
        GameScreen.paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        if (engine != null) {
            // The null check skips stopGame when construction never assigned an engine.
            GameScreen.stopGame();
        }
        engine = null;
        
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        
        notifyDestroyed();
    }
    
    public final void exitApp() {
        destroyApp(false);
    }
    
    /**
     * Sets display before startApp uses it. If GameScreen construction throws, the MIDlet is not
     * created and the system reports the error.
     */
    public GameMidlet() {
        display = Display.getDisplay(this);
        try {
            engine = new GameScreen(this);
            // The thread starts here, so it runs before startApp first shows the engine.
            GameScreen.gameThread.start();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }
}
