/*
 * Ties the MIDlet lifecycle to GameCanvas: the first start builds the canvas and runs it on its
 * own thread; pause and destroy set its flags.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{
	public static CMIDlet instance;
	
	public final void destroyApp(boolean pUnconditional)
    {
		Display.getDisplay(this).setCurrent(null);
  	    GameCanvas.running = false;
		notifyDestroyed();
    }
	
	public final void pauseApp()
    {
		GameCanvas.paused = true;
    }
	
	public final void startApp()
	{
		CMIDlet.instance = this;
		// Later starts reuse the existing canvas and thread and only show it again.
		if (GameCanvas.instance == null)
		{
			GameCanvas.instance = new GameCanvas();
			new Thread(GameCanvas.instance).start(); 
		}
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
	}
}
