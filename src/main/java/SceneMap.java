/*
 * Loads one scene from the x.scf resource, then draws it and handles its input. loadLevel seeks to
 * the scene's record and fills parallel per-object arrays with coordinates scaled from 176 to 128
 * pixels. It then reads a node graph into static arrays whose edge matrix holds approximate
 * distances, with -1 meaning no edge, and sets up players and per-scene state. paint draws each
 * object by type from state bits that GameCanvas.flags can override, and hitTest and handleKeys
 * choose among objects with state bit 2 set.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SceneMap
{
	/**
	 * Number of objects read from the scene record; for scene 1 the arrays hold one more.
	 */
	public int count;
	
	/**
	 * Selects how paint draws an object: 0 sprite, 1 text, 2 rectangle, 3 line, 4 triangle.
	 */
	public int[] types;
	/**
	 * Bit set: bit 1 makes paint draw the object, bit 2 makes it selectable, bit 4 draws it only
	 * in menu mode on the menu graphics.
	 */
	public int[] states;
	
	/**
	 * Positions after the 176-to-128 scaling, so a stored 88 becomes 64.
	 */
	public int[] xs = null;
	public int[] ys = null;
	public int[] spriteIds;
	/**
	 * Rectangles use these as a size; lines and triangles store the second point here; text uses
	 * widths as an alignment code and heights as a wrap width.
	 */
	public int[] widths;
	public int[] heights;
	public int[] colors;
	
	/**
	 * For triangles thirdX and thirdY are the third vertex; handleKeys also passes the focused
	 * object's thirdX to GameCanvas.runAction.
	 */
	public int[] thirdX;
	public int[] thirdY;
	/**
	 * Holds a SpritePlayer only for type-0 objects; every other slot stays null.
	 */
	public SpritePlayer[] objects;
	
	/**
	 * Object with keyboard focus, or -1 when the scene has none and handleKeys does nothing.
	 */
	public int focusIndex;
	
	/**
	 * Text id for the status line or for text objects; -1 means no text.
	 */
	public int[] textIds;
	
	/**
	 * A nonzero entry is an index into GameCanvas.flags whose value replaces the object's state on
	 * every paint.
	 */
	public int[] stateIndices;
	
	// map related
	
	public static byte[] nodeTypes;
	public static short[] nodeX;
	public static short[] nodeY;
	/**
	 * Symmetric matrix of edge lengths between nodes, -1 where no edge exists.
	 */
	public static int[][] edgeWeights;
	
	public static int nodeCount;
	
	public static int currentIndex = 0;
	/**
	 * Shared loop counter: hitTest leaves it at the hit index and paint reuses it for text
	 * alignment, so calls in between overwrite it.
	 */
	public static int scanIndex = 0;
	
	public static int defaultLimit = 14;
	
	/**
	 * Absolute byte position in x.scf, advanced by every read so loadLevel can skip to absolute
	 * offsets.
	 */
	private static int readOffset;
	
	public static Graphics screenGraphics = null;
	
	public SceneMap()
	{
		spriteIds = null;
		widths = null;
		heights = null;
		colors = null;
		thirdY = null;
		textIds = null;
		stateIndices = null;
		thirdX = null;
		count = 0;
		focusIndex = -1;
		objects = null;
	}
	
	/**
	 * Widens each 4-bit channel to 8 bits by moving it to the high nibble, so 0xF80 gives r 0xF0,
	 * g 0x80, b 0 and returns 0xF08000.
	 */
	private static int toColor(short pRGB)
	{
		int r = (pRGB & 0xf00) >> 8;
		int g = (pRGB & 0x0f0) >> 4;
		int b = (pRGB & 0x00f);
		
		r = r << 4;
		g = g << 4;
		b = b << 4;
		
		return ((r<<16) | (g<<8) | b);
	}
	
	/**
	 * Fills a triangle whose vertices must be ordered by y, top first. Slopes are x per row in 8.8
	 * fixed point, and the +1 in each divisor avoids division by zero on flat edges; from (0,0) to
	 * (10,10) the slope is 2560/11 = 232, so row 5 starts at 232*5 >> 8 = 4. Rows above the middle
	 * vertex span edges 1-2 and 1-3, rows below span 2-3 and 1-3, and row y3 is not drawn.
	 */
	private static void fillTriangle(Graphics pGC, int pX1, int pY1, int pX2, int pY2, int pX3, int pY3, int pColor)
	{
		// using 8-bit shift
		int x12Gradient = ((pX2 - pX1) << 8) / (pY2 - pY1 + 1);
		int x23Gradient = ((pX3 - pX2) << 8) / (pY3 - pY2 + 1);
		int x13Gradient = ((pX3 - pX1) << 8) / (pY3 - pY1 + 1);
		
		pGC.setColor(pColor);
		
		for (int v_idx = pY1; v_idx < pY2; ++v_idx)
		{
			int x = pX1 + ((x12Gradient * (v_idx - pY1)) >> 8);
			int x_end = pX1 + ((x13Gradient * (v_idx - pY1)) >> 8);
			
			pGC.drawLine(x,v_idx,x_end,v_idx);
		}
		
		for (int v_idx = pY2; v_idx < pY3; ++v_idx)
		{
			int x = pX2 + ((x23Gradient * (v_idx - pY2)) >> 8);
			int x_end = pX1 + ((x13Gradient * (v_idx - pY1)) >> 8);
			
			pGC.drawLine(x,v_idx,x_end,v_idx);
		}
	}
	
	/**
	 * Returns the first selectable object whose rectangle holds the point, or -1, and shows its
	 * text; in action mode 8 text 44 is appended on a new line.
	 */
	public final int hitTest(int pX, int pY)
	{
		scanIndex = 0;
		
		while (scanIndex < count)
		{
			if ((states[scanIndex] & 2) != 0 &&
				GameCanvas.pointInRect(pX,pY, xs[scanIndex], ys[scanIndex], widths[scanIndex], heights[scanIndex]))
			{
				if (textIds[scanIndex] != -1)
				{
					GameCanvas.statusText = GameCanvas.getText(textIds[scanIndex]);
				
					if (GameCanvas.actionMode == 8)
						GameCanvas.statusText += "\n" + GameCanvas.getText(44);
				}
				
				return scanIndex;
			}
			
			++scanIndex;
		}
		
		return -1;
	}
	
	/**
	 * Steps from focusIndex in the given direction, wrapping at both ends, and skips objects
	 * without state bit 2; with 5 objects, moving forward from 4 tries 0 next.
	 */
	private int moveFocus(boolean dir)
	{	
		if (dir)
			currentIndex = focusIndex + 1;
			else
		currentIndex = focusIndex - 1;
		
		if (currentIndex == count)
			currentIndex = 0;
		
		if (currentIndex == -1)
			currentIndex = count-1;
		
		while ((states[currentIndex] & 2) == 0)
		{
			if (dir)
				++currentIndex;
				else
			--currentIndex;
			
			if (dir)
			{
				if (currentIndex == count)
					currentIndex = 0;
			}
			else
			{
				if (currentIndex == -1)
					currentIndex = count-1;
			}
		}
		
		return currentIndex;
	}
	
	/**
	 * Drops every per-object array and the static graph and releases the sprite bank, so paint and
	 * handleKeys need loadLevel again.
	 */
	public final void release()
	{
		types = null;
		states = null;
		xs = null;
		ys = null;
		spriteIds = null;
		widths = null;
		heights = null;
		colors = null;
		thirdX = null;
		textIds = null;
		stateIndices = null;
		thirdY = null;
		nodeX = null;
		nodeY = null;
		edgeWeights = null;
		nodeTypes = null;
		
		scanIndex = 0;
		
		while (scanIndex < count)
		{
			objects[scanIndex] = null;
			
			++scanIndex;
		}
		
		objects = null;
		
		GameCanvas.instance.spriteBank.releaseAll();
		
		System.gc();
	}
	
	/**
	 * A failed read leaves 0; readOffset is still bumped so it tracks the stream position.
	 */
	private static byte readByte(InputStream pStream)
	{
		byte[] byte_array = new byte[1];
		
		try
		{
			pStream.read(byte_array);
		}
		catch (Exception pEx) {}
		
		++readOffset;
		
		return byte_array[0];
	}
	
	/**
	 * Unsigned little-endian 16-bit value: bytes 0x34, 0x12 give 0x1234.
	 */
	private static int readShort(InputStream pStream)
	{
		byte[] b_array = new byte[2];
		
		try
		{
			pStream.read(b_array);
		}
		catch (Exception pEx) { }
		
		int value = (b_array[0] & 0xff) + ((b_array[1] & 0xff) << 8);
		
		readOffset += 2;
		
		return value;
	}
	
	private static int readSignedShort(InputStream pStream)
	{
		byte[] b_array = new byte[2];
		
		try
		{
			pStream.read(b_array);
		}
		catch (Exception pEx) { }
		
		int value = (b_array[0] & 0xff) + ((b_array[1] & 0xff) << 8);
		
		readOffset += 2;
		
		// Only values up to 16384 stay positive; larger ones are taken as two's complement, so
		// 0xFFFE reads as -2.
		if (value > 16384)
			value -= 65536;
		
		return value;
	}
	
	/**
	 * Replaces the current scene with scene pScene. Any exception ends the load silently and keeps
	 * whatever was assigned so far.
	 */
	public final void loadLevel(int pScene)
	{
		GameCanvas.instance.spriteBank.releaseAll();
		
		try
		{
		
		// load Scene
		
		InputStream stream = null;
		
		try
		{
			// x.scf starts with a short, then one offset short per scene, each
			// pointing at that scene's data.
			stream = getClass().getResourceAsStream("x.scf");
		
			if (stream == null)
				throw new Exception("File Does Not Exist");
		}
		catch (Exception pEx) {return;}
		
		// scan to
		
		readOffset = 0;
		
		// The first header short is read only to advance past it.
		readShort(stream);
		
		// Scene n's offset sits at byte 2 + 2n; scene 3 skips 6 bytes and reads bytes 8 and 9.
		readOffset += pScene * 2;
		stream.skip(pScene * 2);
		
		int level_offset = readShort(stream);
		
		// Offsets are absolute, so the skip subtracts readOffset, which is 4 + 2n at this point.
		stream.skip(level_offset-readOffset);
		readOffset = level_offset;
		
		count = readShort(stream);
		
		// For scene 1 the arrays get one spare zeroed slot past count; being type 0, it also
		// gets a sprite-0 object below.
		if (pScene == 1)
			++count;
		
		types = new int[count];
		states = new int[count];
		xs = new int[count];
		ys = new int[count];
		spriteIds = new int[count];
		widths = new int[count];
		heights = new int[count];
		colors = new int[count];
		thirdX = new int[count];
		textIds = new int[count];
		stateIndices = new int[count];
		thirdY = new int[count];
		
		focusIndex = -1;		
		
		// Records are read for the real count, so the spare slot stays zero.
		if (pScene == 1)
			--count;
		
		int idx = 0;
		
		// Each object record is twelve shorts in the order read below, with stateIndices after
		// textIds and thirdY last.
		while (idx < count)
		{
			types[idx] = readShort(stream);
			states[idx] = readShort(stream);
			xs[idx] = readShort(stream) * 128 / 176;
			ys[idx] = readShort(stream) * 128 / 176;
			spriteIds[idx] = readShort(stream);
			widths[idx] = readShort(stream);
			heights[idx] = readShort(stream);
			colors[idx] = readShort(stream);
			thirdX[idx] = readSignedShort(stream);
			textIds[idx] = readShort(stream);
			
			// Keyed on GameCanvas.sceneId rather than pScene: object 10 in scenes 3 and 23 sits 5
			// pixels lower.
			if (idx == 10 && (GameCanvas.sceneId == 3 || GameCanvas.sceneId == 23))
				ys[idx] += 5;
			
			stateIndices[idx] = readShort(stream);
			
			thirdY[idx] = readSignedShort(stream);
			
			// offset/scale for certain object types
			
			if (GameCanvas.sceneId == 0 && types[idx] == 0)
			{
				widths[idx] = widths[idx] * 128 / 176;
				heights[idx] = heights[idx] * 128 / 176;
			}
			
			// Rectangle sizes, line end points and triangle second vertices get the same scaling;
			// lines also move down one pixel at both ends.
			if (types[idx] == 2 || types[idx] == 3 || types[idx] == 4)
			{
				widths[idx] = widths[idx] * 128 / 176;
				heights[idx] = heights[idx] * 128 / 176;
				
				if (types[idx] == 3) 
				{				
					++heights[idx];
					++ys[idx];
				}
			}
			
			// thirdX of other types stays unscaled, as handleKeys uses it as an action id.
			if (types[idx] == 4)
			{
				thirdX[idx] = thirdX[idx] * 128 / 176;
				thirdY[idx] = thirdY[idx] * 128 / 176;
			}
			
			// Initial focus is the first selectable object not bound to a flag.
			if ((states[idx] & 2) != 0
				&& focusIndex == -1
				&& stateIndices[idx] == 0)
			{
				focusIndex = idx;
			}
			
			++idx;
		}
		
		// graph relations
		
		nodeCount = readByte(stream);
		
		nodeTypes = new byte[nodeCount];
		nodeX = new short[nodeCount];
		nodeY = new short[nodeCount];
		edgeWeights = new int[nodeCount][nodeCount];
		
		int row_idx = 0;
		int col_idx = 0;
		
		// Each node record is scaled x and y shorts, then a type byte; its matrix row is set to -1
		// first.
		while (row_idx < nodeCount)
		{
			col_idx = 0;
		
			while (col_idx < nodeCount)
			{
				edgeWeights[row_idx][col_idx] = -1;
				++col_idx;
			}
			
			nodeX[row_idx] = (short) (readShort(stream) * 128 / 176);
			nodeY[row_idx] = (short) (readShort(stream) * 128 / 176);
			
			nodeTypes[row_idx] = readByte(stream);
			
			++row_idx;
		}
		
		// Each edge is two node-index bytes, weighted by approximate distance in both directions;
		// nodes (0,0) and (30,40) give (9840 + 3060) >> 8 = 50.
		byte edges = readByte(stream);
		int edge_idx = 0;
		
		while (edge_idx < edges)
		{
			short edgeStart = readByte(stream);
			short edgeEnd = readByte(stream);
			
			int weight = ApproxDistance.approxDistance(nodeX[edgeStart] - nodeX[edgeEnd], nodeY[edgeStart] - nodeY[edgeEnd]);
				 
			edgeWeights[edgeStart][edgeEnd] = weight;
			edgeWeights[edgeEnd][edgeStart] = weight;
			
			++edge_idx;
		}
		
		stream.close();
		
		if (pScene == 1)
			++count;
		
		// Each type-0 object's sprite id is also passed to the bank's resolveSlots.
		objects = new SpritePlayer[count];
		
		scanIndex = 0;
		
		while (scanIndex < count)
		{
			if (types[scanIndex] == 0)
			{			
				objects[scanIndex] = new SpritePlayer(spriteIds[scanIndex], 0, 0);
				GameCanvas.instance.spriteBank.resolveSlots(spriteIds[scanIndex]);
			}
			
			++scanIndex;
		}
		
		if (pScene == 1)
			--count;
		
		// In scenes 4 to 17 each of the four players assigned to this scene starts on the node
		// with its own index, with positions in 8.8 fixed point; the local player then goes to
		// startNode with path state cleared.
		if (pScene >= 4 && pScene <= 17)
		{
			scanIndex = 0;
			
			while (scanIndex < 4)
			{
				if (GameCanvas.playerScenes[scanIndex] == pScene)
				{
					GameCanvas.playerX[scanIndex] = nodeX[scanIndex] << 8;
					GameCanvas.playerY[scanIndex] = nodeY[scanIndex] << 8;
					
					GameCanvas.players[scanIndex].reset(scanIndex * 3, GameCanvas.playerX[scanIndex], GameCanvas.playerY[scanIndex]);
				}
				
				++scanIndex;
			}			
			
			GameCanvas.currentNode = GameCanvas.targetNode = GameCanvas.startNode;
			
			GameCanvas.playerX[GameCanvas.localPlayer] = nodeX[GameCanvas.startNode] << 8;
			GameCanvas.playerY[GameCanvas.localPlayer] = nodeY[GameCanvas.startNode] << 8;
			GameCanvas.pathStep = 0;
			GameCanvas.moveCounter = 0;
			
			GameCanvas.players[GameCanvas.localPlayer].reset(GameCanvas.localPlayer * 3, GameCanvas.players[GameCanvas.localPlayer].posX, GameCanvas.players[GameCanvas.localPlayer].posY);	
		}
		
		// Scene 4 queues its three events only once, guarded by flag 349; scene 14 puts the NPC on
		// node 44.
		switch (pScene)
		{
			case 4:
			{
				if (GameCanvas.flags[349] == 0)
				{
					GameCanvas.addEvent(0,165,166);
					GameCanvas.addEvent(0,165,167);
					GameCanvas.addEvent(0,165,168);
					
					GameCanvas.flags[349] = 1;
					
					GameCanvas.statusText = "";
				}
				
				break;
			}
			
			case 14:
			{
				GameCanvas.npcNode = 44;
				GameCanvas.npcTargetNode = 44;
				GameCanvas.npcNextNode = 44;
				GameCanvas.npcActive = 1;
				GameCanvas.npcX = nodeX[44] << 8;
				GameCanvas.npcY = nodeY[44] << 8;
				GameCanvas.npcState = 4;
				break;
			}
			
			case 18:
			{
				GameCanvas.startMultiplayer(true);
				break;
			}
			
			case 19:
			{
				GameCanvas.startPromotions();
				break;
			}
			
			case 21:
			{
				GameCanvas.startEnding();
				break;
			}
		}
		
		System.gc();
		
		}
		catch (Exception pEx) { }
	}
	
	public final void paint(boolean pMenu)
	{
		if (count <= 0)
			return;
		
		int idx = 0;
		
		while (idx < count)
		{
			// Flag-bound objects take their state from GameCanvas.flags every frame.
			if (stateIndices[idx] != 0)
				states[idx] = GameCanvas.flags[stateIndices[idx]];
			
			if ((states[idx] & 1) != 0
				&& ((states[idx] & 4) == 0 || pMenu))
			{
				if ((states[idx] & 4) != 0)
					screenGraphics = GameCanvas.menuGraphics;
					else
				screenGraphics = GameCanvas.sceneGraphics;
			
				switch (types[idx])
				{
					case 0: // object
					{
						if (objects[idx] != null)
						{
							objects[idx].advance(GameCanvas.instance.spriteBank, true);
							
							// In scenes 23 and 3 only object 11 is positioned, 18 pixels up; other
							// sprites there are not repositioned.
							if (GameCanvas.sceneId == 23 || GameCanvas.sceneId == 3)
							{
								if (idx == 11)
									objects[idx].setPosition(xs[idx],ys[idx]-18);
							}
							else
								objects[idx].setPosition(xs[idx],ys[idx]);
							
							objects[idx].draw(screenGraphics,GameCanvas.instance.spriteBank);
						}
						
						break;
					}
					
					case 1: // text display
					{
						// Width 0 maps to centered (1), width 2 to left (0), anything else to
						// right-aligned (2).
						String text;
						
						// the alignment is kept in the shared scan index
						if (widths[idx] == 0)
							scanIndex = 1;
						else if (widths[idx] == 2)
							scanIndex = 0;
							else
						scanIndex = 2;
					
						if (heights[idx] == 0)
						{
							text = GameCanvas.getText(textIds[idx]);
							
							// In scenes 23 and 3 only the indices handled below draw anything.
							if (GameCanvas.sceneId == 23)
							{
								if (idx == 10)
								{
									// BACK button
									GameCanvas.textPanel.drawText(screenGraphics,xs[idx],
												ys[idx]-17,"back",scanIndex);
								}
								else if (idx == 12)
								{
									// ABOUT button
									GameCanvas.textPanel.drawPanel(screenGraphics,xs[idx]-7,
												ys[8]+10,
												128-xs[idx]+7,6,"about",text,true);
								}
							}
							else if (GameCanvas.sceneId == 3)
							{
								if (idx == 10)
								{
									// BACK button
									GameCanvas.textPanel.drawText(screenGraphics,xs[idx],
												ys[idx]-17,"back",scanIndex);
								}
							}
							else
							{
								GameCanvas.textPanel.drawLines(text,xs[idx],
												ys[idx],
												screenGraphics,
												ScrollTextPanel.countLines(text),
												scanIndex);
							}
						}
						else
						{
							// A nonzero height is the wrap width in pixels.
							text = GameCanvas.getText(textIds[idx]);
							
							text = GameCanvas.textPanel.wrapText(text, heights[idx]);
							
							if (GameCanvas.sceneId == 3)
							{
								// The help panel sits below object 9 and stretches from 7 pixels
								// left of the object to x = 128.
								GameCanvas.textPanel.drawPanel(screenGraphics,xs[idx]-7,
												ys[9]+10,
												128-xs[idx]+7,6,"help",text,true);
							}
							else
							{
								GameCanvas.textPanel.drawLines(text,xs[idx],
											ys[idx],
											screenGraphics,
											ScrollTextPanel.countLines(text),
											scanIndex);
							}
						}
						
						break;
					}
					
					case 2: // rectangle
					{
						screenGraphics.setColor(toColor((short)colors[idx]));
						
						// textIds 1 fills the rectangle, other values outline it; both cover
						// widths+1 by heights+1 pixels.
						if (textIds[idx] == 1)
						{
							screenGraphics.fillRect(xs[idx],ys[idx],
														widths[idx]+1,heights[idx]+1);
						}
						else
						{
							screenGraphics.drawRect(xs[idx],ys[idx],
														widths[idx]+1,heights[idx]+1);
						}
						
						break;
					}
					
					case 3: // line
					{
						screenGraphics.setColor(toColor((short)colors[idx]));
						
						screenGraphics.drawLine(xs[idx],ys[idx],
													widths[idx],heights[idx]);
						
						break;
					}
					
					// Vertices must be stored top to bottom for fillTriangle.
					case 4: // triangle
					{
						fillTriangle(screenGraphics, xs[idx],ys[idx],widths[idx],heights[idx],
													thirdX[idx],thirdY[idx],
													toColor((short)colors[idx]));
						
						break;
					}
				}
			}
			
			++idx;
		}
	}
	
	/**
	 * Reads GameCanvas.keys as a bit mask: 64 moves focus forward, 2 back, 256 runs the focused
	 * object's thirdX; both moves can happen in one call.
	 */
	public final void handleKeys()
	{
		if (focusIndex == -1)
			return;
		
		if (textIds[focusIndex] != -1)
			GameCanvas.statusText = GameCanvas.getText(textIds[focusIndex]);
		
		if ((GameCanvas.keys & 64) != 0)
		{
			currentIndex = moveFocus(true);
			
			// Clearing bit 1 here and setting it on the new object hides the old one in paint and
			// shows the new one.
			states[focusIndex] = states[focusIndex] & ~1;
			
			focusIndex = currentIndex;
			
			states[focusIndex] = states[focusIndex] | 1;
			
			if (textIds[focusIndex] != -1)
				GameCanvas.statusText = GameCanvas.getText(textIds[focusIndex]);
		}
		
		if ((GameCanvas.keys & 2) != 0)
		{
			currentIndex = moveFocus(false);
			
			states[focusIndex] = states[focusIndex] & ~1;
			
			focusIndex = currentIndex;
			
			states[focusIndex] = states[focusIndex] | 1;
			
			if (textIds[focusIndex] != -1)
				GameCanvas.statusText = GameCanvas.getText(textIds[focusIndex]);
		}
		
		// event
		
		if ((GameCanvas.keys & 256) != 0)
		{
			GameCanvas.runAction(thirdX[focusIndex]);
		}
	}
}
