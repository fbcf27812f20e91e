/*
 * Draws a horizontal progress bar with a sunken edge, plus an optional percent label to its right.
 * setPercent stores the value and turns the label on when the value is positive. hidePercent turns
 * the label off. Each change requests a repaint within 1000 ms rather than at once.
 */
package webm;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;

public class Progress extends Panel
{
	int percent = 0;
	int minWidth = 10;
	boolean showPercentText = false;

	Progress(int minWidth)
	{
		this.minWidth = minWidth;
	}


	public Dimension getMinimumSize() { return new Dimension(minWidth, 10); }

	void hidePercent()
	{
		this.showPercentText = false;
		repaint(1000);
	}

	public void paint(Graphics graphics)
	{
		Dimension size = getSize();
		int left = 0;
		int top = 0;
		// The right 50 pixels are kept free for the percent text, which is drawn at right+10.
		int right = size.width-50;
		int bottom = size.height-1;

		// edge
		graphics.setColor(new Color(127,127,127));
		graphics.drawLine(left+0, top+0, left+0, bottom-1);
		graphics.drawLine(left+0, top+0,right-1,top+0);
		graphics.setColor(new Color(255,255,255));
		graphics.drawLine(right-0, top+0,right-0,bottom);
		graphics.drawLine(left+0, bottom,right,bottom);

		//  bar
		graphics.setColor(new Color(0, 0, 131));
		// The bar width scales the inner width by percent. For example, a 250-wide panel gives
		// right=200, so at 40% the bar is 199*40/100 = 79 pixels.
		graphics.fillRect(left+1, top+1, (right-left-1)*percent/100, bottom-top-1);

		//  text
		String s = "";
		if (showPercentText) s = percent + "%";
		graphics.setColor(new Color(0, 0, 0));
		graphics.drawString(s, right + 10, bottom-5);
	}

	void setPercent(int percent)
	{
		this.percent = percent;
		// A zero or negative value repaints the bar but leaves the label state as it was.
		if (percent>0)	showPercent();
		else	repaint(1000);
	}

	void showPercent()
	{
		this.showPercentText = true;
		repaint(1000);
	}

}
