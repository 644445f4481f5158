/*
 * A MIDlet that hands its lifecycle to a MrGame: the constructor stores itself and its Display in
 * static fields, builds MrGame and starts its thread, startApp shows it and clears
 * MrGame.p_paused, pauseApp sets that flag, and destroyApp shuts MrGame down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet
{
		
    public static MrGame p_mrgame;
    public static Display p_display;
    public static MIDlet p_midlet;

    @Override
    public final void startApp() {		
        p_display.setCurrent(p_mrgame);
        MrGame.p_paused = false;
    }

    @Override
    public final void pauseApp() {
        if (p_mrgame != null) 
        {
                p_mrgame.hideNotify();
        }
        notifyPaused();
        MrGame.p_paused = true;
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        // After a first call both fields are null, so a repeated call only notifies destruction.
        if (p_mrgame != null)
            MrGame.p_exitMrgame();
        p_mrgame = null;
        if (p_display != null)
            p_display.setCurrent(null);
        p_display = null;
        notifyDestroyed();
    }

    public final void exit() {
        // destroyApp ignores its flag, so false behaves like true.
        destroyApp(false);
    }

    /**
     * Static fields are set before MrGame is built; if it throws, the MIDlet is not created and
     * the system reports the error.
     */
    public S() {
        p_midlet = this;
        p_display = Display.getDisplay(this);
        try {
                p_mrgame = new MrGame(this);
                p_mrgame.p_thread.start();
        } catch (Exception e) { 
            e.printStackTrace();
            // Rethrown unchecked, so the constructor declares no exception.
            throw new RuntimeException(e.toString());
        }
    }
    
}
