/*
 * Reaching the title's last entry by UP and pressing FIRE must end the game loop.
 */
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Game.start();
		
		Game.press(Canvas.UP);
		Game.press(Canvas.FIRE);
		
		assertFalse(GameCanvas.running);
	}
}
