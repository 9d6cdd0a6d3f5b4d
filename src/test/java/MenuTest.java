/*
 * Drives the title scene through key presses, taps and painted pixels, and checks the menu focus,
 * the status line, help and about scrolling, and the pause overlay. Each test starts from scene 0
 * through Game.title, where the focus rests on entry 9; the entries run from 9 to 14, the focus
 * wraps at both ends, and bit 0 of the focused entry's state is set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The title scene, its menu, the help and about panels and the pause overlay.
 */
public class MenuTest
{
	static final int GOLD = 0xF0B000;
	static final int WHITE = 0xFFFFFF;
	
	GameCanvas game;
	
	@Before
	public void title() throws Exception
	{
		game = Game.title();
	}
	
	@Test
	public void titleSceneIsDrawnAndItsSpriteAnimates() throws Exception
	{
		int[] s = Game.screen();
		
		assertEquals(0xFFCC00, s[63 + 14 * 128]);	// sprite
		assertEquals(GOLD, s[64 + 27 * 128]);		// line
		assertEquals(GOLD, s[20 + 14 * 128]);		// triangle
		assertEquals(WHITE, s[50 + 38 * 128]);		// "NEW GAME" label
		assertEquals(GOLD, s[30 + 40 * 128]);		// its focus rectangle
		assertEquals(0, s[30 + 54 * 128]);			// the next one is not focused
		assertEquals(WHITE, s[3 + 154 * 128]);		// status line
		assertEquals(GameCanvas.getText(6), GameCanvas.statusText);
		
		SpritePlayer sprite = game.sceneMap.objects[0];
		int first = sprite.frame;
		long end = System.currentTimeMillis() + 3000;
		
		// The sprite's frame changes on the game thread, so the test polls for up to three seconds
		// instead of reading it once.
		while (sprite.frame == first && System.currentTimeMillis() < end)
			Thread.sleep(20);
		
		assertTrue(sprite.frame != first);
	}
	
	@Test
	public void upAndDownMoveTheFocusAndWrap() throws Exception
	{
		Game.press(Canvas.UP);
		assertEquals(14, game.sceneMap.focusIndex);
		assertEquals("Leave the game", GameCanvas.statusText);
		assertEquals(0, game.sceneMap.states[9] & 1);
		assertEquals(1, game.sceneMap.states[14] & 1);
		
		Game.press(Canvas.DOWN);
		Game.press(Canvas.DOWN);
		// From 14, DOWN wraps to 9 and then moves to 10.
		assertEquals(10, game.sceneMap.focusIndex);
		assertEquals("Play with friends", GameCanvas.statusText);
	}
	
	@Test
	public void aTapRunsTheItemAndAMissChangesNothing() throws Exception
	{
		// A miss leaves keys at zero, so nothing runs and settle returns at once.
		Game.tap(5, 100);
		assertEquals(0, GameCanvas.sceneId);
		assertEquals(9, game.sceneMap.focusIndex);
		assertEquals(GameCanvas.getText(6), GameCanvas.statusText);
		
		// pointInRect includes the far edges, so this corner still hits HELP, which takes the
		// focus and a FIRE press.
		Game.tap(97, 72);	// the far corner of HELP's rectangle
		assertEquals(3, GameCanvas.sceneId);
	}
	
	@Test
	public void helpScrollsBetweenItsEndsAndGoesBack() throws Exception
	{
		Game.press(Canvas.DOWN);
		Game.press(Canvas.DOWN);
		Game.press(Canvas.FIRE);
		assertEquals(3, GameCanvas.sceneId);
		
		int[] s = Game.screen();
		assertEquals(0x0BA7E0, s[127 + 53 * 128]);	// scroll bar thumb at the top
		assertEquals(WHITE, s[8 + 52 * 128]);		// first line of the help text
		assertEquals(11, ScrollTextPanel.countLines(GameCanvas.textPanel.wrapText(GameCanvas.getText(13), 108)));
		
		scrollsBetweenItsEndsAndGoesBack(5);
	}
	
	@Test
	public void aboutScrollsAndGoesBack() throws Exception
	{
		Game.press(Canvas.UP);
		Game.press(Canvas.UP);
		Game.press(Canvas.UP);
		Game.press(Canvas.FIRE);
		assertEquals(23, GameCanvas.sceneId);
		
		// Paints one frame so the about panel is laid out before the scroll presses are counted.
		Game.screen();
		scrollsBetweenItsEndsAndGoesBack(2);
	}
	
	private void scrollsBetweenItsEndsAndGoesBack(int pMaxScroll) throws Exception
	{
		// Two presses past the greatest scroll show the position held at each end; FIRE then
		// leaves for the title.
		for (int i = 0; i < pMaxScroll + 2; ++i)
			Game.press(Canvas.DOWN);
		
		assertEquals(pMaxScroll, GameCanvas.textPanel.scrollPos);
		
		for (int i = 0; i < pMaxScroll + 2; ++i)
			Game.press(Canvas.UP);
		
		assertEquals(0, GameCanvas.textPanel.scrollPos);
		
		Game.press(Canvas.FIRE);
		assertEquals(0, GameCanvas.sceneId);
	}
	
	@Test
	public void pauseStopsTheGameAndShowsTheOverlayUntilAKey() throws Exception
	{
		assertEquals(0, Game.screen()[62 + 128 * 128]);
		
		CMIDlet.instance.pauseApp();
		assertEquals(WHITE, Game.screen()[62 + 128 * 128]);
		
		// The first key only clears paused and sets no key bits, so the focus stays at 9.
		Game.press(Canvas.DOWN);
		assertFalse(GameCanvas.paused);
		assertEquals(9, game.sceneMap.focusIndex);
		
		Game.press(Canvas.DOWN);
		assertEquals(10, game.sceneMap.focusIndex);
	}
}
