/*
 * Wraps content in a beveled border. The constructor nests two panels inside this one: a
 * BevelPanel1 that paints the edge, and a content panel laid out with the caller's GridBagLayout.
 * Both are placed through NewFrame1.addCell with 5-pixel insets, and the add override sends later
 * children into the content panel.
 */
package webm;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;

class BevelPanel extends Panel {
	BevelPanel1 borderPanel;
	Panel contentPanel;

	BevelPanel(GridBagLayout gridbag) {
		GridBagLayout gbl0 = new GridBagLayout();
		GridBagLayout gbl1 = new GridBagLayout();
		GridBagConstraints gbc0 = new GridBagConstraints();
		this.setLayout(gbl0);
		borderPanel = new BevelPanel1(gbl1);
		contentPanel = new Panel(gridbag);
		gbc0.anchor = GridBagConstraints.NORTHWEST;
		gbc0.fill = GridBagConstraints.BOTH;
		gbc0.insets = new Insets(5, 5, 5, 5);
		GridBagConstraints gbc1 = new GridBagConstraints();
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbc1.fill = GridBagConstraints.BOTH;
		gbc1.insets = new Insets(5, 5, 5, 5);
		NewFrame1.addCell(gbl1, gbc1, 1, 1, 10, 10, borderPanel, contentPanel);
		NewFrame1.addCell(gbl0, gbc0, 1, 1, 10, 10, this,   borderPanel);
	}

	// Components other than the two inner panels go into the content panel
	public Component add(Component c) {
		// The two inner panels must reach this panel's own container. Without this check, adding
		// borderPanel here would send it into contentPanel. Every other component lands in
		// contentPanel, so callers can fill the panel as if it were a plain one.
		if (c == borderPanel || c == contentPanel)
			return super.add(c);
		else
			return contentPanel.add(c);
	}
}
