/*
 * Draws text with a bitmap font: an image plus a glyph table for '!' to '^', text being
 * upper-cased and other characters advancing 5 pixels. wrapText breaks text to a pixel width,
 * countLines and lineAt split it on newlines, and drawText draws one aligned line. drawPanel shows
 * a clipped, scrollable window whose range is computed once while layoutPending is true; scrollUp
 * and scrollDown move within it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ScrollTextPanel
{
	public int glyphCount;
	
	/**
	 * Indexed by character minus '!', so 'A' is entry 32.
	 */
	public short[] glyphX;
	public short[] glyphY;
	public short[] glyphWidths;
	public short[] glyphHeights;
	
	public Image image;
	
	/**
	 * Set true to make the next drawPanel recompute its scroll range for new text.
	 */
	public boolean layoutPending;
	public int visibleLines;
	public int maxScroll;
	public int scrollPos;
	
	public ScrollTextPanel()
	{
		image = null;
		
		layoutPending = true;
		
		System.gc();
	}
	
	/**
	 * Sums glyph widths, 5 per character outside the table; "A B" is glyphWidths[32] + 5 +
	 * glyphWidths[33].
	 */
	private int textWidth(String pText)
	{
		if (pText == "")
			return 0;
		
		pText = pText.toUpperCase();
		
		int totalWidth = 0;
		int char_idx = 0;
		
		// measure text
			
		while (char_idx < pText.length())
		{
			char c = pText.charAt(char_idx);
			
			if (c >= '!' && c <= '^')
			{
				int glyphIndex = c - '!';
				
				totalWidth += glyphWidths[glyphIndex];
			}
			else
			{
				totalWidth += 5;
			}
			
			++char_idx;
		}
		
		return totalWidth;
	}
	
	/**
	 * Greedy wrap: endIdx marks the last break that fitted, and when text up to the current break
	 * is too wide the line up to endIdx, ending with its space, is emitted.
	 */
	public final String wrapText(String pText, int pLineWidth)
	{
		if (pText == "")
			return pText;
		
		String wrappedText = "";
		
		int width;
		int startIdx = 0;
		int endIdx = 0;
		int idx = 0;
		
		while (idx < pText.length())
		{
			// A break point is a space, a newline or the last character; the text before a space or
			// newline is measured without it, and a last character is measured with the text.
			if (pText.charAt(idx) == ' ' || idx == pText.length()-1 || pText.indexOf("\n",idx) == idx)
			{
				if ((width = textWidth(pText.substring(startIdx,pText.charAt(idx) > ' ' ? idx+1 : idx))) > pLineWidth)
				{
					wrappedText += pText.substring(startIdx,endIdx) + "\n";
					startIdx = endIdx;
				}
				
				endIdx = idx+1;
			}
			
			// An explicit newline always ends the line and moves both markers past it.
			if (pText.indexOf("\n",idx) == idx)
			{
				wrappedText += pText.substring(startIdx,idx) + "\n";
				
				startIdx = idx+1;
				endIdx = idx+1;
			}
			
			++idx;
		}
		
		if (startIdx < pText.length())
			wrappedText += pText.substring(startIdx,pText.length());
		
		return wrappedText;
	}
	
	/**
	 * One more than the number of newlines.
	 */
	public static int countLines(String pText)
	{
		int lines = 1;
		int newLine = pText.indexOf("\n");
		
		while (newLine >= 0)
		{
			++lines;
			
			newLine = pText.indexOf("\n", newLine+1);
		}
		
		return lines;
	}
	
	private static String lineAt(String pText, int pLineAt)
	{
		if (pLineAt == 0)
		{
			int newLine = pText.indexOf("\n");
			
			if (newLine == -1)
				return pText;
			
			return pText.substring(0, newLine);
		}
		
		int startIdx = pText.indexOf("\n");
		int endIdx = startIdx;
		
		for(int i = 0; i < pLineAt; ++i)
		{
			startIdx = endIdx+1;
			endIdx = pText.indexOf("\n", startIdx);
		}
		
		if (endIdx == -1)
			endIdx = pText.length();
		
		return pText.substring(startIdx, endIdx);
	}
	
	/**
	 * Alignment 0 starts at pX, 1 centers on pX, other values right-align so the text ends at pX.
	 */
	public final void drawText(Graphics pGC, int pX, int pY, String pText, int pAlign)
	{
		if (pText == "")
			return;
		
		pText = pText.toUpperCase();
		
		//__________________________________________________________________________
		// determine align offset
		
		int totalWidth = 0;
		int char_idx = 0;
		
		if (pAlign != 0)
		{
			while (char_idx < pText.length())
			{
				char c = pText.charAt(char_idx);
				
				if (c >= '!' && c <= '^')
				{
					int glyphIndex = c - '!';
					
					totalWidth += glyphWidths[glyphIndex];
				}
				else
				{
					totalWidth += 5;
				}
				
				++char_idx;
			}
			
			if (pAlign == 1)
				totalWidth /= 2;
		}
		
		char_idx = 0;
		
		//__________________________________________________________________________
		// draw text
			
		pX -= totalWidth;
		
		while (char_idx < pText.length())
		{
			char c = pText.charAt(char_idx);
			
			if (c >= '!' && c <= '^')
			{
				int glyphIndex = c - '!';
				
				try
				{
					pGC.drawRegion(image, glyphX[glyphIndex], glyphY[glyphIndex],
								   glyphWidths[glyphIndex], glyphHeights[glyphIndex], Sprite.TRANS_NONE, pX, pY, 0);
					
					// If drawing throws, the pen does not advance.
					pX += glyphWidths[glyphIndex];
				}
				catch (Exception pEx) { }
			}
			else
			{
				pX += 5;
			}
			
			++char_idx;
		}
	}
	
	/**
	 * The glyph file is a short count, then per glyph an ignored short and x, y, width and height
	 * bytes.
	 */
	final void loadResources(String pImageFileName, String pGlyphInfoFileName)
	{
		try
		{
			image = Image.createImage(pImageFileName);
		}
		catch (Exception pEx) {}
		
		InputStream stream = null;
		
		try
		{
			stream = getClass().getResourceAsStream(pGlyphInfoFileName);
		}
		catch (Exception pEx) {return;}
		
		SpriteSheet.bytesRead = 0;
		
		glyphCount = SpriteSheet.readShort(stream);
		
		glyphX = new short[glyphCount];
		glyphY = new short[glyphCount];
		glyphWidths = new short[glyphCount];
		glyphHeights = new short[glyphCount];
		
		int i = 0;
		
		while (i < glyphCount)
		{
			SpriteSheet.readShort(stream);
			
			glyphX[i] = SpriteSheet.readByte(stream);
			glyphY[i] = SpriteSheet.readByte(stream);
			
			glyphWidths[i] = SpriteSheet.readByte(stream);
			glyphHeights[i] = SpriteSheet.readByte(stream);
			
			++i;
		}
		
		try { stream.close(); } catch (Exception pEx) { }
	}
	
	public final void scrollDown()
	{
		++scrollPos;
		
		if (scrollPos > maxScroll)
			scrollPos = maxScroll;
	}
	
	public final void scrollUp()
	{
		--scrollPos;	
			
		if (scrollPos < 0)
			scrollPos = 0;
	}
	
	public final void drawLines(String pText, int pX, int pY, Graphics pGC, int pLineCount, int pAlign)
	{
		for (int l = 0; l < pLineCount; ++l)
		{	
			drawText(pGC, pX, pY + l * 8, lineAt(pText,l), pAlign);
		}
	}
	
	/**
	 * maxScroll is text lines minus pLineCount; shorter text shrinks visibleLines, so 4 lines in 6
	 * rows show 4. The thumb is pLineCount*8 / (maxScroll+1) tall: 9 lines in 6 rows give
	 * maxScroll 3, a 12-pixel thumb, offset 25 at scrollPos 2.
	 */
	public final void drawPanel(Graphics pGC, int pX, int pY, int boxWidth, int pLineCount, String pTitle, String pText, boolean pSimplePanel)
	{
		if (layoutPending)
		{
			visibleLines = pLineCount;
			
			scrollPos = 0;
			
			maxScroll = countLines(pText) - pLineCount;
			
			if (maxScroll <= 0)
			{
				visibleLines = pLineCount + maxScroll;
				maxScroll = 0;
			}
			
			layoutPending = false;
		}
		
		if (!pSimplePanel)
		{
			pGC.setColor(0xEDDFB5);
			pGC.fillRoundRect(pX,pY,boxWidth,pLineCount*8+30,18,18);
			
			pGC.setColor(0xDDCB96);
			pGC.fillRect(pX+5,pY+15,boxWidth-10,pLineCount*8+2);
			
			pGC.setColor(0xC89805);
			pGC.drawLine(pX+5,pY+15,pX+boxWidth-5,pY+15);
			pGC.drawLine(pX+5,pY+15+pLineCount*8+2,pX+boxWidth-5,pY+15+pLineCount*8+2);
			
			pGC.setClip(pX+5,pY+15,boxWidth-10,pLineCount*8+2);
					 
			for (int l = 0; l < visibleLines; ++l)
				drawText(pGC, pX+6, pY+16 + l * 8, lineAt(pText, l+scrollPos), 0);			
		}
		
		else
		{
			pGC.setClip(pX+5,pY+15,boxWidth-2,pLineCount*8+2);
					 
			for (int l = 0; l < visibleLines; ++l)
				drawText(pGC, pX+6, pY+16 + l * 8, lineAt(pText, l+scrollPos), 0);
		}
		
		int scrollHeight = (pLineCount*8) / (maxScroll+1);
		int scrollStart = (scrollPos*(pLineCount*8)) / (maxScroll+1) + 1;
		
		// Resets the clip to the full 128 by 160 area before the bar and title.
		pGC.setClip(0,0,128,160);
		
		if (!pSimplePanel)
		{
			if (maxScroll > 0)
			{
				pGC.setColor(0xC89805);
				pGC.fillRect(pX+boxWidth-15,pY+15,10,pLineCount*8+2);
				
				pGC.setColor(0xEDDFB5);
				pGC.fillRect(pX+boxWidth-15+1,pY+16+scrollStart,8,scrollHeight);
			}
			
			drawText(pGC, pX+boxWidth-15+1, pY+20 + pLineCount * 8, "&", 0);
		}
		
		else
		{
			// The simple panel's scrollbar is a one-pixel track at its right edge.
			if (maxScroll > 0)
			{
				pGC.setColor(0x225F75);
				pGC.fillRect(pX+boxWidth-1,pY+15,1,pLineCount*8+2);
				
				pGC.setColor(0x0BA7E0);
				pGC.fillRect(pX+boxWidth-1,pY+16+scrollStart,1,scrollHeight);
			}
		}
		
		drawText(pGC, pX + boxWidth / 2, pY+3, pTitle, 1);
	}
}
