/*
 * Shows an image loaded by the default Toolkit inside a hand-drawn gray bevel frame. The
 * constructor fixes the component size and derives the bevel's inner size from it. paint draws the
 * bevel at the origin and then draws the image offset into the frame. Loading is asynchronous:
 * drawImage registers this canvas as the observer, and imageUpdate repaints once all bits have
 * arrived. The static drawBevel works on any Graphics with explicit corners.
 */
package webm;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

class Pic extends Canvas
{
	public Image image;
	int innerWidth;
	int innerHeight;
	boolean bevelPending = true;
	int margin = 5;

	Pic(String imageFilename)
	{
		// Field initializers run before this body, so margin is already 5 and the size is 175 by
		// 263.
		setSize(new Dimension(170+margin, 263));
		setPreferredSize(getSize());
		// getImage returns at once; pixels arrive later and are reported through imageUpdate.
		image = Toolkit.getDefaultToolkit().getImage(imageFilename);
		
		Dimension d = getSize();
		// With the 175 by 263 size, innerWidth is 175-5-5 = 165 and innerHeight is 263-6 = 257.
		// Drawn at the origin, the bevel's right and bottom edges fall at x=165 and y=257.
		innerWidth = d.width-5-margin;
		innerHeight = d.height-6;
	}

	public void drawBevelAt(Graphics graphics, int left, int top)
	{
		// Turns the stored inner size into the inclusive right and bottom coordinates that
		// drawBevel expects.
		drawBevel(graphics,left,top,left+innerWidth,top+innerHeight);
	}
	/**
	 * Draws nested one-pixel lines, with right and bottom inclusive. White and light gray run
	 * along the outer left and top, and mid gray along the outer right and bottom. An inner groove
	 * of dark gray and white lines sits four to six pixels in, and single-pixel dots soften its
	 * corners.
	 */
	public static void drawBevel(Graphics graphics,int left, int top, int right, int bottom)
	{
		graphics.setColor(new Color(255,255,255));
		graphics.drawLine(left+0, top+0, left+0, bottom-1);
		graphics.setColor(new Color(200,200,200));
		graphics.drawLine(left+1, top+1, left+1, bottom-1);
		graphics.drawLine(left+2, top+1, left+2, bottom-1);
		graphics.setColor(new Color(96,96,96));
		graphics.drawLine(left+3, top+4, left+3, bottom-5);
		graphics.setColor(new Color(255,255,255));
		graphics.drawLine(left+4, top+5, left+4, bottom-6);
		graphics.setColor(new Color( 0xcf,0xcf,0xcf ));
		graphics.drawLine(left+4, bottom-5, left+4, bottom-5);
		graphics.drawLine(left+3, bottom-4, left+3, bottom-4);
		graphics.setColor(new Color( 0xff,0xff,0xff ));
		graphics.drawLine(left+0, top+0,right-1,top+0);
		graphics.setColor(new Color( 0xc8,0xc8,0xc8 ));
		graphics.drawLine(left+3, top+1,right-1,top+1);
		graphics.drawLine(left+3, top+2,right-1,top+2);
		graphics.drawLine(left+3, top+3,right-1,top+3);
		graphics.setColor(new Color( 0x60,0x60,0x60 ));
		graphics.drawLine(left+4, top+4,right-5,top+4);
		graphics.setColor(new Color( 0xff,0xff,0xff ));
		graphics.drawLine(left+5, top+5,right-6,top+5);
		graphics.setColor(new Color( 0xcf,0xcf,0xcf ));
		graphics.drawLine(right-4, top+4, right-4, top+4);
		graphics.setColor(new Color( 0xc0,0xc0,0xc0 ));
		graphics.drawLine(right-5, top+5, right-5, top+5);
		graphics.setColor(new Color( 0x7f,0x7f,0x7f ));
		graphics.drawLine(right, top+0,right,bottom);
		graphics.setColor(new Color( 0xc8,0xc8,0xc8 ));
		graphics.drawLine(right-1, top+1,right-1,bottom-1);
		graphics.drawLine(right-2, top+1,right-2,bottom-1);
		graphics.drawLine(right-3, top+1,right-3,bottom-1);
		graphics.setColor(new Color( 0xff,0xff,0xff ));
		graphics.drawLine(right-4, top+5,right-4,bottom-4);
		graphics.setColor(new Color( 0x60,0x60,0x60 ));
		graphics.drawLine(right-5, top+6,right-5,bottom-5);
		graphics.setColor(new Color( 0x7f, 0x7f, 0x7f ));
		graphics.drawLine(left, bottom,right-1,bottom);
		graphics.setColor(new Color( 0xc8,0xc8,0xc8 ));
		graphics.drawLine(left+3,bottom-1,right-4,bottom-1);
		graphics.drawLine(left+3,bottom-2,right-4,bottom-2);
		graphics.drawLine(left+3,bottom-3,right-4,bottom-3);
		graphics.setColor(new Color( 0xff,0xff,0xff ));
		graphics.drawLine(left+4,bottom-4,right-5,bottom-4);
		graphics.setColor(new Color( 0x60,0x60,0x60 ));
		graphics.drawLine(left+5,bottom-5,right-6,bottom-5);
	}

	//  Paint the image inside the bevel.  (The bevel's upper left corner is at the origin.)
	public void paint(Graphics graphics)
	{
		if (bevelPending) drawBevelAt(graphics,0,0);
    	// The (5,6) offset places the image just inside the groove. Passing this as the observer
    	// routes loading progress to imageUpdate.
    	graphics.drawImage(image, 5, 6, this);
	}

	//  Handle notifications from the Toolkit during image loading: repaint once the image is complete, and stop receiving updates when loading is complete or an error occurs.
	public boolean imageUpdate(Image img, int info, int x, int y, int width, int height)
	{
		if ((info & ImageObserver.ALLBITS) != 0)
		{
			bevelPending = true;
			repaint();
		}
		// Returning false tells the Toolkit to stop sending updates, on either an error or a
		// complete image. Returning true keeps them coming while loading continues.
		if ((info & (ImageObserver.ERROR | ImageObserver.ALLBITS)) != 0) return false;
		return true;
	}

}
