/*
 * Panel that draws a one-pixel raised bevel around its edge while laying out its children with the
 * given GridBagLayout.
 */
package webm;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Panel;

class BevelPanel1 extends Panel {
	BevelPanel1(GridBagLayout gridbag) {
		super(gridbag);
	}

	/**
	 * Top and left edges are white, right and bottom gray. For a width of 100, the top edge runs
	 * to x=98 and the gray right edge sits at x=99.
	 */
	public void paint (Graphics g) {
		Dimension s = this.getSize();
		g.setColor(new Color(255, 255, 255));
		g.drawLine(0, 0, 0, s.height-2);
		g.drawLine(0, 0, s.width-2, 0);
		g.setColor(new Color(127, 127, 127));
		g.drawLine(s.width-1, 0, s.width-1, s.height-1);
		g.drawLine(0, s.height-1, s.width-2, s.height-1);
	}
}
