import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per JVM in MicroEmulator's Headless and drives it as a player would:
 * keys and taps go through the canvas, and each call returns once the game thread handled them.
 */
final class Game
{
	static GameCanvas start() throws Exception
	{
		if (GameCanvas.instance == null)
		{
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "CMIDlet"});
			
			long end = System.currentTimeMillis() + 10000;
			
			while (!(GameCanvas.instance != null && GameCanvas.instance.sceneMap.count > 0))
			{
				if (System.currentTimeMillis() > end)
					throw new AssertionError("the game did not start");
				
				Thread.sleep(20);
			}
		}
		
		return GameCanvas.instance;
	}
	
	static GameCanvas title() throws Exception
	{
		start();
		goTo(0);
		
		return GameCanvas.instance;
	}
	
	/**
	 * Waits until the game thread has handled the pending keys.
	 */
	static void settle() throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		
		while (System.currentTimeMillis() < end)
		{
			synchronized (GameCanvas.instance)
			{
				if (GameCanvas.keys == 0)
					return;
			}
			
			Thread.sleep(10);
		}
		
		throw new AssertionError("keys were not handled");
	}
	
	static void press(int pGameAction) throws Exception
	{
		GameCanvas.instance.keyPressed(GameCanvas.instance.getKeyCode(pGameAction));
		settle();
	}
	
	static void tap(int pX, int pY) throws Exception
	{
		GameCanvas.instance.pointerPressed(pX, pY);
		settle();
	}
	
	/**
	 * Goes to a scene on the game thread's lock, as a menu entry would, and returns after the
	 * game's next step (LEFT is a key the game ignores).
	 */
	static void goTo(int pScene) throws Exception
	{
		synchronized (GameCanvas.instance)
		{
			GameCanvas.runAction(pScene);
		}
		
		press(Canvas.LEFT);
	}
	
	/**
	 * Paints one frame into an image; the 0xRRGGBB colour of (x, y) is at x + y * 128.
	 */
	static int[] screen()
	{
		Image image = Image.createImage(128, 160);
		GameCanvas.instance.paint(image.getGraphics());
		
		int[] rgb = new int[128 * 160];
		image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
		
		for (int i = 0; i < rgb.length; ++i)
			rgb[i] &= 0xFFFFFF;
		
		return rgb;
	}
}
