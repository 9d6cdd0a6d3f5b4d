/*
 * Holds one optional image drawn at its position plus a fixed offset; a failed load leaves the
 * image null, so draw then does nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite
{
	public Image image = null;
	
	public int x = 0;
	public int y = 0;
	
	public short offsetX = 0;
	public short offsetY = 0;
	
	public ImageSprite()
	{
		image = null;
	}
	
	public final void draw(Graphics pGC)
	{
		if (image != null)
			pGC.drawImage(image, x+offsetX, y+offsetY, 0);
	}
	
	public final void loadImage(String pFileName)
	{
		try
		{
			image = Image.createImage("/" + pFileName);
		}
		catch (Exception pEx) { }
	}
	
	public final void setPosition(int pX, int pY)
	{
		x = pX;
		y = pY;
	}
}
