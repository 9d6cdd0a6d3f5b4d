import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game: one canvas whose thread runs the current scene. Keys and taps are recorded under the
 * lock that paint and each step of that thread hold, and the thread handles them.
 */
public class GameCanvas extends Canvas implements Runnable
{
	public static GameCanvas instance;
	
	public static boolean running;
	public static boolean paused;
	
	/**
	 * Game-action bits, 1 << getGameAction(keyCode): UP 2, DOWN 64, FIRE 256.
	 */
	public static int keys;
	
	public static int sceneId;
	public static int actionMode;
	public static String statusText = "";
	public static int[] flags = new int[350];
	
	public static Graphics sceneGraphics;
	public static Graphics menuGraphics;
	
	public static ScrollTextPanel textPanel;
	public static SpriteSheet specialSheet;
	
	// players, positions in 8-bit fixed point
	
	public static int[] playerScenes = new int[4];
	public static int[] playerX = new int[4];
	public static int[] playerY = new int[4];
	public static SpritePlayer[] players = new SpritePlayer[4];
	
	public static int localPlayer;
	public static int startNode;
	public static int currentNode;
	public static int targetNode;
	public static int pathStep;
	public static int moveCounter;
	
	public static int npcNode;
	public static int npcTargetNode;
	public static int npcNextNode;
	public static int npcActive;
	public static int npcX;
	public static int npcY;
	public static int npcState;
	
	public SpriteSheet spriteBank;
	public SceneMap sceneMap;
	
	private static String[] texts;
	
	/**
	 * Queued messages as int[] {type, title text, body text}; the first one is shown.
	 */
	static Vector events = new Vector();
	
	private static ImageSprite map = new ImageSprite();
	private static SpritePlayer npc = new SpritePlayer();
	
	public GameCanvas()
	{
		running = true;
		
		spriteBank = new SpriteSheet(5, "s");
		spriteBank.loadAnimations("x.anm");
		spriteBank.loadFrames("x.frm");
		spriteBank.loadSprites("x.ref");
		
		specialSheet = new SpriteSheet(5, "c");
		specialSheet.loadAnimations("c.anm");
		specialSheet.loadFrames("c.frm");
		specialSheet.loadSprites("c.ref");
		
		textPanel = new ScrollTextPanel();
		textPanel.loadResources("/font.png", "font.dat");
		
		loadTexts();
		
		int idx = 0;
		
		while (idx < 4)
		{
			players[idx] = new SpritePlayer(idx * 3, 0, 0);
			++idx;
		}
		
		sceneMap = new SceneMap();
	}
	
	/**
	 * x.txt is UTF-8 with one text a line; the two characters \n inside a line are a line break.
	 */
	private static void loadTexts()
	{
		String all = "";
		
		try
		{
			InputStream stream = GameCanvas.class.getResourceAsStream("/x.txt");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int length;
			
			while ((length = stream.read(buffer)) > 0)
				bytes.write(buffer, 0, length);
			
			stream.close();
			
			all = new String(bytes.toByteArray(), "UTF-8");
		}
		catch (Exception pEx) { }
		
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int idx = 0;
		
		while (idx < all.length())
		{
			char c = all.charAt(idx);
			
			if (c == '\n')
			{
				lines.addElement(line.toString());
				line.setLength(0);
			}
			else if (c == '\\' && idx + 1 < all.length() && all.charAt(idx + 1) == 'n')
			{
				line.append('\n');
				++idx;
			}
			else
			{
				line.append(c);
			}
			
			++idx;
		}
		
		lines.addElement(line.toString());
		
		texts = new String[lines.size()];
		lines.copyInto(texts);
	}
	
	public static String getText(int pId)
	{
		return texts[pId];
	}
	
	/**
	 * True when the point lies in the rectangle, far edges included.
	 */
	public static boolean pointInRect(int pX, int pY, int pRectX, int pRectY, int pWidth, int pHeight)
	{
		return pX >= pRectX && pX <= pRectX + pWidth && pY >= pRectY && pY <= pRectY + pHeight;
	}
	
	private static boolean isBoard(int pScene)
	{
		return pScene >= 4 && pScene <= 17;
	}
	
	/**
	 * Below 0 exits; any other value is the scene to go to.
	 */
	public static void runAction(int pAction)
	{
		if (pAction < 0)
		{
			CMIDlet.instance.destroyApp(true);
			return;
		}
		
		instance.sceneMap.release();
		
		sceneId = pAction;
		npcActive = 0;
		
		if (isBoard(pAction))
			playerScenes[localPlayer] = pAction;
		
		textPanel.layoutPending = true;
		statusText = "";
		
		instance.sceneMap.loadLevel(pAction);
		
		if (isBoard(pAction))
		{
			map.loadImage("m" + pAction + ".png");
			
			int idx = 0;
			
			while (idx < 4)
			{
				if (playerScenes[idx] == pAction)
					specialSheet.resolveSlots(players[idx].animId);
				
				++idx;
			}
			
			if (npcActive != 0)
			{
				npc.reset(npcState, npcX >> 8, npcY >> 8);
				specialSheet.resolveSlots(npcState);
			}
		}
	}
	
	/**
	 * Queues a message; type 0, a message panel, is the only type.
	 */
	public static void addEvent(int pType, int pTitle, int pText)
	{
		events.addElement(new int[] {pType, pTitle, pText});
	}
	
	/**
	 * Every player but the local one joins the first board scene, or leaves the game.
	 */
	public static void startMultiplayer(boolean pJoin)
	{
		int idx = 0;
		
		while (idx < 4)
		{
			if (idx != localPlayer)
				playerScenes[idx] = pJoin ? 4 : 0;
			
			++idx;
		}
	}
	
	public static void startPromotions()
	{
		addEvent(0, 169, 170);
	}
	
	public static void startEnding()
	{
		addEvent(0, 171, 172);
	}
	
	public void run()
	{
		synchronized (this)
		{
			runAction(0);
		}
		
		while (running)
		{
			synchronized (this)
			{
				if (!paused)
					handleKeys();
			}
			
			repaint();
			serviceRepaints();
			
			try
			{
				Thread.sleep(50);
			}
			catch (Exception pEx) { }
		}
	}
	
	private void handleKeys()
	{
		if ((keys & 2) != 0)
			textPanel.scrollUp();
		
		if ((keys & 64) != 0)
			textPanel.scrollDown();
		
		// A message waits in front of the scene: UP and DOWN scroll it, and FIRE drops it.
		if (events.isEmpty())
			sceneMap.handleKeys();
		else if ((keys & 256) != 0)
		{
			events.removeElementAt(0);
			textPanel.layoutPending = true;
		}
		
		keys = 0;
	}
	
	protected synchronized void keyPressed(int pKeyCode)
	{
		// While paused, a key only resumes the game.
		if (paused)
			paused = false;
		else
			keys |= 1 << getGameAction(pKeyCode);
	}
	
	protected synchronized void pointerPressed(int pX, int pY)
	{
		int idx = sceneMap.hitTest(pX, pY);
		
		if (idx != -1)
		{
			sceneMap.focusIndex = idx;
			keys |= 256;
		}
	}
	
	protected synchronized void paint(Graphics pGC)
	{
		sceneGraphics = pGC;
		menuGraphics = pGC;
		
		pGC.setColor(0x000000);
		pGC.fillRect(0, 0, 128, 160);
		
		if (isBoard(sceneId))
			map.draw(pGC);
		
		sceneMap.paint(paused);
		
		if (isBoard(sceneId))
		{
			int idx = 0;
			
			while (idx < 4)
			{
				if (playerScenes[idx] == sceneId)
				{
					players[idx].setPosition(playerX[idx] >> 8, playerY[idx] >> 8);
					players[idx].advance(specialSheet, false);
					players[idx].draw(pGC, specialSheet);
				}
				
				++idx;
			}
			
			if (npcActive != 0)
			{
				npc.setPosition(npcX >> 8, npcY >> 8);
				npc.advance(specialSheet, false);
				npc.draw(pGC, specialSheet);
			}
		}
		
		textPanel.drawLines(statusText, 2, 160 - ScrollTextPanel.countLines(statusText) * 8, pGC,
							ScrollTextPanel.countLines(statusText), 0);
		
		if (!events.isEmpty())
		{
			int[] event = (int[]) events.elementAt(0);
			
			textPanel.drawPanel(pGC, 4, 30, 120, 6, getText(event[1]),
								textPanel.wrapText(getText(event[2]), 92), false);
		}
	}
}
