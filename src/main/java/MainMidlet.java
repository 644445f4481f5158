/*
 * Wraps one GameCanvas in the MIDlet lifecycle: the constructor builds it and starts its static
 * game thread, startApp shows it and clears the shared GameCanvas.paused flag, pauseApp sets that
 * flag, and destroyApp cleans up and clears both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{

	public static GameCanvas game;
	public static Display display;

	
  
    public final void startApp()
    {
        display.setCurrent(game);
        GameCanvas.paused = false;

    }

    public final void pauseApp()
    {

        if(game != null)
        {
            game.hideNotify();
        }
        notifyPaused();
        GameCanvas.paused = true;
    }

    public final void destroyApp(boolean unconditional)
    {
        if(game != null)
        {
        	// cleanup is static, so this guard only skips it when construction never produced a
        	// canvas.
        	GameCanvas.cleanup();
        }
        game = null;
        if(display != null)
            display.setCurrent(null);
        display = null;
        notifyDestroyed();
    }

    public final void exitApp()
    {
        // Reuses the destroy path, which ends with notifyDestroyed.
        destroyApp(false);
    }
    
    public MainMidlet()
    {
        display = Display.getDisplay(this);
        try
        {
            game = new GameCanvas(this);
            // The thread is already running before startApp first displays the canvas.
            GameCanvas.gameThread.start();
            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // On failure the MIDlet is not created, and the system reports the error.
            throw new RuntimeException(ex.toString());
        }
    }
}
