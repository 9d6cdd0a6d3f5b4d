/*
 * Checks in isolation the rules the scenes rest on: wrapping and line counting, panel layout,
 * sheet loading, the image slot cache, frame timing and the distance approximation. A local helper
 * builds small sheets whose animation i shows sprite i alone, so slot and timing cases can be set
 * up without resource files. Tests that draw, load the game's sheets or fill slots from images
 * call Game.start first, so the emulator is running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the scenes rest on: text wrapping and panel layout, sheet loading and the image slot
 * cache, animation timing, and the distance approximation.
 */
public class RulesTest
{
	@Test
	public void textWrapsAtSpacesAndBreaksAndCountsItsLines() throws Exception
	{
		ScrollTextPanel panel = new ScrollTextPanel();
		panel.loadResources("/font.png", "font.dat");	// 4-pixel glyphs, 5-pixel spaces
		
		// The break falls after the space following BBBB, so that space ends the first line; a
		// newline already in the text is kept, and text that fits is left alone.
		assertEquals("AAAA BBBB \nCCCC", panel.wrapText("AAAA BBBB CCCC", 40));
		assertEquals("AB\nCD", panel.wrapText("AB\nCD", 100));
		assertEquals("AB CD", panel.wrapText("AB CD", 100));
		
		// Lines are newlines plus one, so empty lines count and a leading newline makes two.
		assertEquals(1, ScrollTextPanel.countLines("AB"));
		assertEquals(3, ScrollTextPanel.countLines("A\nB\nC"));
		assertEquals(3, ScrollTextPanel.countLines("A\n\nB"));
		assertEquals(2, ScrollTextPanel.countLines("\nA"));
	}
	
	@Test
	public void panelLayoutFitsShortTextAndScrollsLongText() throws Exception
	{
		Game.start();
		ScrollTextPanel panel = new ScrollTextPanel();
		panel.loadResources("/font.png", "font.dat");
		Image image = Image.createImage(128, 160);
		
		panel.drawPanel(image.getGraphics(), 0, 0, 120, 6, "T", "A\nB\nC\nD", true);
		assertEquals(4, panel.visibleLines);
		assertEquals(0, panel.maxScroll);
		
		// With neither the last argument nor layoutPending set, the previous layout is kept, and
		// the nine lines still show four.
		panel.drawPanel(image.getGraphics(), 0, 0, 120, 6, "T", "A\nB\nC\nD\nE\nF\nG\nH\nI", false);
		assertEquals(4, panel.visibleLines);
		
		panel.layoutPending = true;
		panel.drawPanel(image.getGraphics(), 0, 0, 120, 6, "T", "A\nB\nC\nD\nE\nF\nG\nH\nI", false);
		assertEquals(6, panel.visibleLines);
		// Once laid out again, six lines show and the greatest scroll is 9 - 6 = 3.
		assertEquals(3, panel.maxScroll);
	}
	
	@Test
	public void sheetsLoadScaledAndSigned() throws Exception
	{
		SpriteSheet x = Game.start().spriteBank;
		
		assertEquals(1, x.animationCount);
		assertEquals(2, x.animationFrameCounts[0]);
		assertEquals(1, x.animationFrames[0][1]);
		assertEquals(4, x.frameDurations[0]);
		assertEquals(16, x.regionWidth[0]);
		assertEquals(2, x.spriteY[1][0]);
		
		SpriteSheet c = GameCanvas.specialSheet;
		
		assertEquals(12, c.animationCount);
		assertEquals(4, c.spriteImageIds[0]);
		// The negative offsets show the c sheet's coordinates are read as signed values.
		assertEquals(-4, c.spriteX[0][0]);
		assertEquals(-12, c.spriteY[0][0]);
	}
	
	/**
	 * A sheet whose animation i shows sprite i alone, on image pImageIds[i]; a null pPrefix makes
	 * a default sheet.
	 */
	private static SpriteSheet sheet(int pSlots, String pPrefix, int[] pImageIds)
	{
		SpriteSheet sheet = pPrefix == null ? new SpriteSheet() : new SpriteSheet(pSlots, pPrefix);
		int n = pImageIds.length;
		
		sheet.spriteImageIds = pImageIds;
		sheet.spriteSlots = new int[n];
		sheet.animationFrameCounts = new int[n];
		sheet.animationFrames = new int[n][];
		sheet.animationLoops = new byte[n];
		sheet.frameSpriteCounts = new short[n];
		sheet.frameDurations = new short[n];
		sheet.frameOffsetX = new int[n];
		sheet.frameOffsetY = new int[n];
		sheet.spriteIndices = new int[n][];
		
		for (int i = 0; i < n; ++i)
		{
			sheet.animationFrameCounts[i] = 1;
			sheet.animationFrames[i] = new int[] {i};
			sheet.frameSpriteCounts[i] = 1;
			sheet.spriteIndices[i] = new int[] {i};
		}
		
		sheet.releaseAll();
		
		return sheet;
	}
	
	@Test
	public void slotCacheReusesFillsEvictsAndMarksMissingImages() throws Exception
	{
		Game.start();
		SpriteSheet sheet = sheet(2, "m", new int[] {4, 14, 4, 99});
		
		sheet.resolveSlots(0);
		sheet.resolveSlots(1);
		sheet.resolveSlots(2);
		assertEquals(0, sheet.spriteSlots[0]);
		assertEquals(1, sheet.spriteSlots[1]);
		// With two slots, image 4 takes slot 0, image 14 takes slot 1, and the second sprite on
		// image 4 reuses slot 0.
		assertEquals(0, sheet.spriteSlots[2]);
		
		sheet.resolveSlots(3);
		// An image that cannot be loaded leaves its sprite at slot -1.
		assertEquals(-1, sheet.spriteSlots[3]);
		
		sheet = sheet(1, "m", new int[] {4, 14});
		sheet.resolveSlots(0);
		sheet.resolveSlots(1);
		// With one slot, image 14 replaces image 4 in slot 0.
		assertEquals(0, sheet.spriteSlots[1]);
		assertEquals(14, sheet.slotImageIds[0]);
		
		sheet = sheet(5, null, new int[] {4});	// images from the root: /4.png
		sheet.resolveSlots(0);
		assertEquals(0, sheet.spriteSlots[0]);
	}
	
	@Test
	public void framesLastTheirDurationAndPlayOnceHoldsTheLastFrame()
	{
		SpriteSheet sheet = sheet(1, "m", new int[] {4, 4});
		sheet.animationFrames[0] = new int[] {0, 1};
		sheet.animationFrameCounts[0] = 2;
		sheet.frameDurations[0] = 2;
		sheet.frameOffsetX[1] = 3;
		
		SpritePlayer player = new SpritePlayer(0, 10, 0);
		
		player.advance(sheet, true);
		player.advance(sheet, true);
		assertEquals(0, player.frame);
		// With a duration of 2, frame 0 holds through two advances, and the third moves to frame
		// 1.
		player.advance(sheet, true);
		assertEquals(1, player.frame);
		
		player.advance(sheet, true);
		assertEquals(1, player.frame);
		assertTrue(player.finished);
		// On a play-once animation the last frame's x offset of 3 is added once: 10 + 3 = 13, and
		// later advances keep it.
		assertEquals(13, player.posX);
		
		player.advance(sheet, true);
		assertEquals(13, player.posX);
		
		sheet.animationLoops[0] = 1;
		player.reset(0, 10, 0);
		
		for (int i = 0; i < 4; ++i)
			player.advance(sheet, false);
		
		assertEquals(0, player.frame);
		assertFalse(player.finished);
		assertEquals(10, player.posX);
	}
	
	@Test
	public void approxDistanceIgnoresSignsAndOrder()
	{
		assertEquals(5, ApproxDistance.approxDistance(3, -4));
		assertEquals(5, ApproxDistance.approxDistance(-4, 3));
		// An exact distance would be 100, so the result is an approximation.
		assertEquals(96, ApproxDistance.approxDistance(0, -100));
		assertEquals(0, ApproxDistance.approxDistance(0, 0));
	}
}
