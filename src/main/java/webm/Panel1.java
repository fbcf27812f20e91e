package webm;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;

/**
 * The details area: a grid of labels with a zone choice, a history list, settings and a progress
 * bar, drawn inside a raised bevel. The components stay package-visible so that NewFrame1 can
 * attach listeners to them.
 */
class Panel1 extends Panel
	{	Choice zoneList;
		Label stateLabel;
		List logList;
	    Checkbox refreshCheck;
	    Progress progress;
	    Label nameLabel;
	    Label stateTitleLabel;
	    Label historyTitleLabel;
	    Label settingsLabel;
	    Label progressTitleLabel;
	    Panel contentPanel;
		
	    Panel1( boolean altLayout )

	    {	//The layout manager for this whole panel
	        GridBagLayout gridbag = new GridBagLayout();
	        GridBagConstraints c = new GridBagConstraints();

	        setLayout(gridbag);

	        //The layout manager to use for the panel holding the content
	        GridBagLayout gridbag2 = new GridBagLayout();
	        GridBagConstraints c2 = new GridBagConstraints();

	        contentPanel = new Panel(gridbag2);

	        //The name label
	        nameLabel = new Label("Name            ");
	        NewFrame1.addFilled(gridbag2, c2, /* x */ 0, /* y */ 0, /* width */ 5, /* height */ 1, contentPanel, nameLabel);

	        //Add the zone choice
	        zoneList = createZoneChoice();
	        NewFrame1.addFilled(gridbag2, c2, /* x */ 5, /* y */ 0, /* width */ 5, /* height */ 1, contentPanel, zoneList);

	        stateTitleLabel = new Label("State");
	        NewFrame1.addFilled(gridbag2, c2, 0, 1, 5, 1, contentPanel, stateTitleLabel);

	        //Add the text next to the label
	        stateLabel = new Label("");
	        NewFrame1.addFilled(gridbag2, c2, 5, 1, 5, 1, contentPanel, stateLabel);

	        historyTitleLabel = new Label("History");
	        NewFrame1.addFilled(gridbag2, c2, 0, 2, 5, 1, contentPanel, historyTitleLabel);

	        //Add the history list
	        logList = createHistoryList();

	        NewFrame1.addFilled(gridbag2, c2, /* x */ 5, /* y */ 2, /* width */ 5, /* height */ 4, contentPanel, logList);

	        //Settings label and auto refresh checkbox
	        settingsLabel = new Label("Settings");

	        refreshCheck = new Checkbox("Refresh (auto Check-out following Check-in)");

	        // In the alternate layout, blank labels hold row 6 open at about the same size. The
	        // checkbox is still created because NewFrame1 reads its state and registers on it.
	        if (!altLayout)
	        {	NewFrame1.addFilled(gridbag2, c2, /* x */ 0, /* y */ 6, /* width */ 5, /* height */ 1, contentPanel, settingsLabel);
		        NewFrame1.addFilled(gridbag2, c2, /* x */ 5, /* y */ 6, /* width */ 5, /* height */ 1, contentPanel, refreshCheck);
	        }

	        else
	        {	NewFrame1.addFilled(gridbag2, c2, /* x */ 0, /* y */ 6, /* width */ 5, /* height */ 1, contentPanel, new Label("        "));
		        NewFrame1.addFilled(gridbag2, c2, /* x */ 5, /* y */ 6, /* width */ 5, /* height */ 1, contentPanel, new Label("                                                                                    "));
	        }

	        progressTitleLabel = new Label("Progress");
	        NewFrame1.addFilled(gridbag2, c2, 0, 7, 5, 1, contentPanel, progressTitleLabel);

	        // Progress bar 300 pixels wide.
	        progress = new Progress(/* width */ 300);
	        progress.hidePercent();

	        NewFrame1.addFilled(gridbag2, c2, /* x */ 5, /* y */ 7, /* width */ 5, /* height */ 1, contentPanel, progress);

	        //Set display parameters for content panel
	        c.anchor = GridBagConstraints.NORTHWEST;
	        c.fill = GridBagConstraints.BOTH;
	        c.insets.top = 5;
	        c.insets.bottom = 5;
	        c.insets.left = 5;
	        c.insets.right = 5;

	        //Place the content panel at 2,2 spanning 10 x 10 cells
	        NewFrame1.addCell(gridbag, c, 2, 2, 10, 10, this, contentPanel);
	    }


	    /**
	     * Draws white top and left edges and grey right and bottom edges, giving a raised look.
	     * The corners run to r-1 and b-1 so the light and dark lines do not overlap.
	     */
	    private void drawBevel(Graphics g, int l, int t, int r, int b)
	    {	g.setColor(new Color(255, 255, 255));
	        g.drawLine(l, t, l, b - 1);
	        g.drawLine(l, t, r - 1, t);
	
	        g.setColor(new Color(127, 127, 127));
	        g.drawLine(r, t, r, b);
	        g.drawLine(l, b, r - 1, b);
	    }

	    private Choice createZoneChoice()
	    {	return(new Choice());
	    }


	    private List createHistoryList()
	    {	List l = new List(/* rows */ 8);

	        l.setBackground(new Color(255, 255, 255));

	        //Make sure the last item is shown
	        int lastItem = l.getItemCount() - 1;

	        l.select(lastItem);
	        l.makeVisible(lastItem);

	        return(l);
	    }
	
		public void paint(Graphics g)
	    {	Dimension mySize = getSize();
	        // The size is reduced by 1 so that the right and bottom lines fall inside the panel's
	        // bounds.
	        drawBevel(g, 0, 0, mySize.width - 1, mySize.height - 1);
	    }
	
	}
