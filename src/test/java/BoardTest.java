/*
 * Plays the board scenes through Game's key presses and pixel captures, and checks the state
 * GameCanvas keeps in its static fields: scene ids, player and npc positions in 8-bit fixed point,
 * and the queued messages. The game runs once per JVM, so before each test this class returns to
 * the title scene, drops any waiting message and clears flag 349, which keeps one test's progress
 * from reaching the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The board scenes with their players, npc and messages, multiplayer, more games and the ending.
 */
public class BoardTest
{
	static final int PANEL = 0xEDDFB5;
	static final int PLAYER = 0xDD2222;
	static final int WHITE = 0xFFFFFF;
	
	GameCanvas game;
	
	@Before
	public void title() throws Exception
	{
		game = Game.title();
		dropMessages();
		GameCanvas.flags[349] = 0;
	}
	
	private void dropMessages() throws Exception
	{
		// Each FIRE press removes the front message while one waits; with an empty queue FIRE
		// would reach the scene instead, so the check comes before each press.
		while (!GameCanvas.events.isEmpty())
			Game.press(Canvas.FIRE);
	}
	
	@Test
	public void newGameShowsTheIntroOnceAndThePlayerOnTheStartNode() throws Exception
	{
		Game.press(Canvas.FIRE);
		assertEquals(4, GameCanvas.sceneId);
		// Positions are stored shifted left by 8, so 64 << 8 is pixel 64.
		assertEquals(64 << 8, GameCanvas.playerX[0]);
		assertEquals(80 << 8, GameCanvas.playerY[0]);
		
		for (int left = 3; left > 0; --left)
		{
			assertEquals(left, GameCanvas.events.size());
			// The front message's body text counts up as the queue shrinks: 166 with three left,
			// 167 with two, 168 with one.
			assertEquals(168 - left + 1, ((int[]) GameCanvas.events.elementAt(0))[2]);
			assertEquals(PANEL, Game.screen()[10 + 35 * 128]);
			
			// the scene under the message waits
			Game.press(Canvas.DOWN);
			// While a message waits, DOWN only scrolls the panel, so the focus stays at 3.
			assertEquals(3, game.sceneMap.focusIndex);
			
			Game.press(Canvas.FIRE);
		}
		
		assertEquals(4, GameCanvas.sceneId);
		int[] s = Game.screen();
		assertEquals(0x226633, s[10 + 35 * 128]);	// the map
		// The sampled pixel is one left of and six above the node at (64, 80), as in the
		// multiplayer check below.
		assertEquals(PLAYER, s[63 + 74 * 128]);		// the player above its node
		
		Game.press(Canvas.DOWN);
		Game.press(Canvas.FIRE);
		assertEquals(0, GameCanvas.sceneId);
		
		Game.press(Canvas.FIRE);
		assertEquals(4, GameCanvas.sceneId);
		assertEquals(0, GameCanvas.events.size());
		assertEquals(WHITE, Game.screen()[44 + 6 * 128]);	// the entry shown by flag 349
	}
	
	@Test
	public void theForestHoldsTheNpcUntilLeft() throws Exception
	{
		Game.press(Canvas.FIRE);
		dropMessages();
		Game.press(Canvas.FIRE);
		assertEquals(14, GameCanvas.sceneId);
		
		assertEquals(1, GameCanvas.npcActive);
		assertEquals(120 << 8, GameCanvas.npcX);
		assertEquals(118 << 8, GameCanvas.npcY);
		assertEquals(PLAYER, Game.screen()[120 + 110 * 128]);
		
		Game.press(Canvas.FIRE);
		assertEquals(4, GameCanvas.sceneId);
		// runAction clears npcActive on every scene change, so returning to scene 4 leaves no npc.
		assertEquals(0, GameCanvas.npcActive);
	}
	
	@Test
	public void multiplayerPutsAllFourPlayersOnTheirOwnNodes() throws Exception
	{
		Game.press(Canvas.DOWN);
		Game.press(Canvas.FIRE);
		// Scene 18 lies outside the board range 4 to 17, so no player is drawn there.
		assertEquals(18, GameCanvas.sceneId);
		
		Game.press(Canvas.FIRE);
		dropMessages();
		assertEquals(4, GameCanvas.sceneId);
		
		int[] s = Game.screen();
		
		for (int i = 0; i < 4; ++i)
		{
			int x = SceneMap.nodeX[i];
			int y = SceneMap.nodeY[i];
			
			assertEquals(4, GameCanvas.playerScenes[i]);
			assertEquals(x << 8, GameCanvas.playerX[i]);
			assertEquals(y << 8, GameCanvas.playerY[i]);
			assertEquals(PLAYER, s[x - 1 + (y - 6) * 128]);
		}
	}
	
	@Test
	public void moreGamesAndTheEndingShowTheirMessagesAndLeadBack() throws Exception
	{
		for (int i = 0; i < 4; ++i)
			Game.press(Canvas.DOWN);
		
		Game.press(Canvas.FIRE);
		assertEquals(19, GameCanvas.sceneId);
		assertEquals(169, ((int[]) GameCanvas.events.elementAt(0))[1]);
		assertEquals(PANEL, Game.screen()[10 + 35 * 128]);
		
		Game.press(Canvas.FIRE);
		assertEquals(0, GameCanvas.events.size());
		Game.press(Canvas.FIRE);
		assertEquals(0, GameCanvas.sceneId);
		
		Game.press(Canvas.FIRE);
		dropMessages();
		Game.press(Canvas.FIRE);
		Game.press(Canvas.DOWN);
		Game.press(Canvas.FIRE);
		assertEquals(21, GameCanvas.sceneId);
		assertEquals(171, ((int[]) GameCanvas.events.elementAt(0))[1]);
		
		Game.press(Canvas.FIRE);
		Game.press(Canvas.FIRE);
		assertEquals(0, GameCanvas.sceneId);
	}
	
	@Test
	public void theBoardGraphHasScaledNodesAndSymmetricWeights() throws Exception
	{
		Game.goTo(4);
		
		assertEquals(40, SceneMap.nodeX[1]);
		assertEquals(60, SceneMap.nodeY[1]);
		
		int weight = ApproxDistance.approxDistance(64 - 40, 80 - 60);
		assertEquals(weight, SceneMap.edgeWeights[0][1]);
		assertEquals(weight, SceneMap.edgeWeights[1][0]);
		assertEquals(-1, SceneMap.edgeWeights[1][3]);
		assertEquals(-1, SceneMap.edgeWeights[0][0]);
		assertTrue(weight > 0);
	}
}
