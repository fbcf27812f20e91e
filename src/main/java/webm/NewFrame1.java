/*
 * Builds the main AWT window: a logo on the left, and on the right a details panel above a status
 * and button strip, plus an Options popup menu. Button, choice and menu events are passed to
 * whatever object Webmaster.actionHandler holds when the event fires, so replaceActions can swap
 * that object without registering the listeners again. The frame listens for mouse events on every
 * component and sends each release to showPopup, which shows the menu only when a base directory
 * and a server are set and no action is running. The constructor leaves the frame hidden;
 * fitWindow sizes, centres and shows it. Closing goes through tryExit, which refuses while a check
 * out or check in is pending.
 */
package webm;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;

public class NewFrame1 extends Frame implements MouseListener
	{	Panel1 detailsPanel;
		/**
		 * Holds the logo in column 0 and rightPanel in columns 1 and 2; it is also one of the
		 * popup sources.
		 */
		Panel mainPanel;
		Pic logoPic;
		Panel rightPanel;
		Panel statusPanel;
		Label statusLabel;
		/**
		 * Created in buildStatusPanel, so it is null until initComponents has run; initComponents
		 * adds listeners to it straight after building.
		 */
		ButtonControl checkOutButton;
		ButtonControl checkInButton;
		/**
		 * Always created and given listeners, but placed on screen only when
		 * Webmaster.refreshButton is true.
		 */
		ButtonControl refreshButton;
		/**
		 * Placed on screen only when both Webmaster.refreshButton and Webmaster.getButton are
		 * true; otherwise it exists but is never shown.
		 */
		ButtonControl zoneButton;

		//Main class so we know who to send needed notify messages to
		Webmaster controller;
		
		//Pop up menu stuff
	    PopupMenu optionsMenu = new PopupMenu();
	    /**
	     * The items get their labels and listeners in initComponents. nextServerItem is added to
	     * the menu only when Webmaster.hasNextServer is true.
	     */
	    MenuItem updateZoneItem = new MenuItem();
	    MenuItem reauthItem = new MenuItem();
	    MenuItem nextServerItem = new MenuItem();
	    MenuItem debugItem = new MenuItem();
	    MenuItem aboutItem = new MenuItem();
	    
	    //Construct the frame
	    public NewFrame1(Webmaster c)
	    {	controller = c;
	    	
	    	//Make the frame invisible until fully built
	        setVisible(false);
	                
	        //Turn window events on
	        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	        
	        //Build main GUI
	        try
	        {	initComponents();
	        }
	        
	        catch(Exception e)
	        {	e.printStackTrace();
	        }
	        
	        //Keep the frame hidden until it is sized
	        setVisible(false);
	    }
	
	    /**
	     * Writes anchor NORTHWEST and fill BOTH into the caller's constraints object, and these
	     * values stay in it. A later addCell call with the same object therefore inherits them,
	     * because addCell only sets position and span.
	     */
	    public static void addFilled(GridBagLayout gridbag, GridBagConstraints c, int x, int y, int width, int height, Container con, Component item)
	    {	//Set up for the component we are about to add
	        c.gridx = x;
	        c.gridy = y;
	        c.gridwidth = width;
	        c.gridheight = height;
	        c.anchor = GridBagConstraints.NORTHWEST;
	        c.fill = GridBagConstraints.BOTH;

	        //Make a temp copy of the constraints and add the component to the parts list
	        gridbag.setConstraints(item, c);
	        con.add(item);
	    }

	    /**
	     * Sets only grid position and span; anchor, fill, insets and weights keep whatever the
	     * caller last left in c. GridBagLayout.setConstraints stores a clone, so changing c
	     * afterwards does not move components already added.
	     */
	    public static void addCell(GridBagLayout gridbag, GridBagConstraints c, int x, int y, int width, int height, Container con, Component item)
	    {	//Set up for the component we are about to add
	        c.gridx = x;
	        c.gridy = y;
	        c.gridwidth = width;
	        c.gridheight = height;

	        //Make a temp copy of the constraints and add the component to the parts list
	        gridbag.setConstraints(item, c);
	        con.add(item);
	    }

	    /**
	     * Returns a BorderLayout panel that holds the status label and a GridBag row of buttons.
	     * The layout depends on Webmaster.refreshButton, and in refresh mode also on
	     * Webmaster.getButton.
	     */
	    private Panel buildStatusPanel()
	    {	//The layout manager to control the components onscreen
	        GridBagLayout gridbag = new GridBagLayout();
	        GridBagConstraints c = new GridBagConstraints();

	        Panel holdingPanel = new Panel(new BorderLayout());
	        
	        // In refresh mode the label sits North rather than Center, so it would not stretch
	        // sideways; the trailing spaces widen its preferred size instead.
	        if (!Webmaster.refreshButton) statusLabel = new Label("Ready.");
	        else statusLabel = new Label("Ready.                                                                                             ");
	        Panel buttonPanel = new Panel(gridbag);
	        
	        //Set display parameters for parts list
	        c.anchor = GridBagConstraints.NORTHWEST;
	        c.fill = GridBagConstraints.BOTH;

	        // Each button gets 5 pixels above and below and 10 to its left, which sets a 10 pixel
	        // gap between neighbouring buttons and none after the last.
	        c.insets.top = 5;
	        c.insets.bottom = 5;
	        c.insets.left = 10;
	        c.insets.right = 0;

	        // All four buttons are built whatever the mode, so the listener wiring in
	        // initComponents never meets a null button.
	        checkOutButton = new ButtonControl(" Check Out ");
	        checkInButton = new ButtonControl(" Check In  ");
	        refreshButton = new ButtonControl(" Refresh   ");
	        zoneButton = new ButtonControl(" Get Zone  ");
	        
	        // GridBagLayout skips empty columns, so columns 7 and 8 here, or 6 to 9 below, only
	        // fix the left-to-right order: zone, check out, check in, refresh.
	        if (!Webmaster.refreshButton)
	        {	//Build the components between and below the content panel and the edge
		        addCell(gridbag, c, 7, 0, 1, 1, buttonPanel, checkOutButton);
		        addCell(gridbag, c, 8, 0, 1, 1, buttonPanel, checkInButton);
		        
		        // Center gives the label all width left over after the East button panel takes its
		        // preferred width.
		        holdingPanel.add("Center", statusLabel);
		        holdingPanel.add("East", buttonPanel);
	        }
	        
	        else
	        {	if (Webmaster.getButton) addCell(gridbag, c, 6, 0, 1, 1, buttonPanel, zoneButton);
		        addCell(gridbag, c, 7, 0, 1, 1, buttonPanel, checkOutButton);
		        addCell(gridbag, c, 8, 0, 1, 1, buttonPanel, checkInButton);
		        addCell(gridbag, c, 9, 0, 1, 1, buttonPanel, refreshButton);
		        
		        // North spans the full width, so in this mode the label gets its own row above the
		        // buttons.
		        holdingPanel.add("North", statusLabel);
		        holdingPanel.add("East", buttonPanel);
	        }
	        
	        return(holdingPanel);

	    }
	
	    //Component initialization
	    private void initComponents() throws Exception
	    {	System.out.println("\n\n******************************************************************************");
	    	// Prints JVM, operating system and user properties to standard output before the
	    	// window is built, as a startup record.
	    	System.out.println("Java version number           : " + System.getProperty("java.version"));
		    System.out.println("Java-vendor-specific string   : " + System.getProperty("java.vendor"));
		    System.out.println("Java vendor URL               : " + System.getProperty("java.vendor.url"));
		    System.out.println("Java installation directory   : " + System.getProperty("java.home"));
		    System.out.println("Java class format version #   : " + System.getProperty("java.class.version"));
		    System.out.println("Java classpath                : " + System.getProperty("java.class.path"));
		    System.out.println("Operating system name         : " + System.getProperty("os.name"));
		    System.out.println("Operating system architecture : " + System.getProperty("os.arch"));
		    System.out.println("Operating system version      : " + System.getProperty("os.version"));
		    System.out.println("File separator                : " + System.getProperty("file.separator"));
		    System.out.println("Path separator                : " + System.getProperty("path.separator"));
		    System.out.println("Line separator                : " + System.getProperty("line.separator"));
		    System.out.println("User account name             : " + System.getProperty("user.name"));
		    System.out.println("User home directory           : " + System.getProperty("user.home"));
		    System.out.println("User's current working dir    : " + System.getProperty("user.dir"));
		    System.out.println("******************************************************************************\n\n");
	    	
	    	//Set the frame colour
	        setBackground(new Color(192, 192, 192));
	
	        //The layout manager to control the components onscreen
            GridBagLayout gridbag = new GridBagLayout();
            // Each container needs its own layout and constraints: gridbag and c for mainPanel,
            // gridbag2 and c2 for rightPanel.
            GridBagConstraints c = new GridBagConstraints();
            GridBagLayout gridbag2 = new GridBagLayout();
	        GridBagConstraints c2 = new GridBagConstraints();

	        //This panel made holds the whole GUI
	        mainPanel = new Panel(gridbag);
	        
	        // The logo is an image component loaded from the named file; its preferred size later
	        // drives the window height in fitWindow.
	        logoPic = new Pic("webm.jpg");
	        addFilled(gridbag, c, 0, 0, 1, 1, mainPanel, logoPic);
	
	        rightPanel = new Panel(gridbag2);
	        
	        // The flag selects Panel1's alternative layout, which places blank labels where the
	        // settings label and refresh checkbox would go. The checkbox is still created, so
	        // replaceActions can read its state in either mode.
	        detailsPanel = new Panel1(Webmaster.refreshButton);
	        // Inside rightPanel the details panel spans columns 3 to 8 and rows 0 to 7. The status
	        // panel takes row 8 across the same columns, so both share one width.
	        addFilled(gridbag2, c2, 3, 0, 6, 8, rightPanel, detailsPanel);
	        
	        statusPanel = buildStatusPanel();
	        addFilled(gridbag2, c2, 3, 8, 6, 1, rightPanel, statusPanel);
	        
	        // The shared constraints c still hold the anchor and fill set for the logo, and
	        // addFilled sets them again anyway.
	        addFilled(gridbag, c, 1, 0, 2, 1, mainPanel, rightPanel);
	        add(mainPanel);
	
	        setTitle("BusinessLink/WEBMASTER");
	
	        //Actions
	
	        checkOutButton.addActionListener(new CheckOutListener());	
	
	        checkInButton.addActionListener(new CheckInListener());
	
	        refreshButton.addActionListener(new RefreshListener());
	
	        zoneButton.addActionListener(new ZoneButtonListener());
	
	        // Selecting a zone in the choice is sent to the action handler as an item event,
	        // separate from the Get Zone button.
	        detailsPanel.zoneList.addItemListener(new ZoneChoiceListener());
	        
	        //Set up the pop-up menu
	    	optionsMenu.setLabel("Options");
	    	// The shortcut is stored on the menu object; the menu is opened by showPopup, not by
	    	// this key.
	    	optionsMenu.setShortcut(new MenuShortcut('O'));
	    	
	    	updateZoneItem.setLabel("Update Zone List");
	        updateZoneItem.addActionListener(new UpdateZoneListener());
	        
	        reauthItem.setLabel("Re-Authenticate");
	        reauthItem.addActionListener(new ReauthListener());
	        
	        nextServerItem.setLabel("Next Server");
	        nextServerItem.addActionListener(new NextServerListener());
	        
	        debugItem.setLabel("Toggle Debug Mode");
	        debugItem.addActionListener(new DebugToggleListener());
	        
	        aboutItem.setLabel("About Webmaster");
	        aboutItem.addActionListener(new AboutListener());
	        
	        optionsMenu.add(updateZoneItem);
	        optionsMenu.add(reauthItem);
	        // The Next Server item is added only when the controller reports another server, so
	        // its listener can only fire in that case.
	        if (Webmaster.hasNextServer) optionsMenu.add(nextServerItem);
	        optionsMenu.add(debugItem);
	        optionsMenu.add(aboutItem);
	        
	        // PopupMenu.show needs its origin component inside the hierarchy of the menu's parent.
	        // Adding the menu to the frame lets showPopup open it at any child component.
	        add(optionsMenu);
	        
	        repaint();
			
	        //Set up popup events for all controls and associated memos
	        addMouseListener(this);
	        // AWT sends a mouse event to the component under the pointer, not to its containers,
	        // so every visible component needs its own registration for the popup to work anywhere
	        // on the window.
	        detailsPanel.addMouseListener(this);
	        mainPanel.addMouseListener(this);
	        logoPic.addMouseListener(this);
        	rightPanel.addMouseListener(this);
        	statusPanel.addMouseListener(this);
	        detailsPanel.zoneList.addMouseListener(this);
	        detailsPanel.stateLabel.addMouseListener(this);
	        detailsPanel.logList.addMouseListener(this);
	        detailsPanel.refreshCheck.addMouseListener(this);
	        detailsPanel.progress.addMouseListener(this);
	        checkOutButton.addMouseListener(this);
	        checkInButton.addMouseListener(this);
	        refreshButton.addMouseListener(this);
	        zoneButton.addMouseListener(this);
	        statusLabel.addMouseListener(this);
	        detailsPanel.nameLabel.addMouseListener(this);
	        detailsPanel.stateTitleLabel.addMouseListener(this);
	        detailsPanel.historyTitleLabel.addMouseListener(this);
	        detailsPanel.settingsLabel.addMouseListener(this);
	        detailsPanel.progressTitleLabel.addMouseListener(this);
	        detailsPanel.contentPanel.addMouseListener(this);
	    }


	    //The 'multiplexer' for right-or-ctrl-clicks
	    public void mouseReleased(MouseEvent e)
	    {	showPopup((Component) e.getSource(), e);
	    }
	
	    /**
	     * Press, click, enter and exit do nothing; only a release can open the popup.
	     */
	    public void mouseClicked(MouseEvent e) {}
	
	    public void mousePressed(MouseEvent e) {}
	
	    public void mouseEntered(MouseEvent e) {}
	
	    public void mouseExited(MouseEvent e) {}

	    
	    //Exit unless a check in or out is running
	    public void tryExit(Object object)
	    {	String action;
	    	// pendingAction 1 means a check out and 2 a check in. For example, pendingAction 2
	    	// gives "Can't exit: Check in in progress." on the console and in the handler's log,
	    	// and the window stays open. Any other value exits.
	    	String text;
	    	//If a check is running, say so and stay open
    		if ((Webmaster.actionHandler.pendingAction == 1) || (Webmaster.actionHandler.pendingAction == 2))
			{	if (Webmaster.actionHandler.pendingAction == 1) action = "out";
			    else if (Webmaster.actionHandler.pendingAction == 2) action = "in";
			    else action = "(BUG!)";
	    		text = "Can't exit: Check " + action + " in progress.";
	    		System.out.println(text);
				Webmaster.actionHandler.log(text);
	    	}
	    	
	    	//Nothing running, just exit
	    	else
			{	System.out.println("Exiting.");
				// The action handler is shut down before the JVM is ended.
				Webmaster.actionHandler.shutdown();
				
				System.exit(0);
			}
	    }
	    
	    //Try to exit when the window is closing
	    protected void processWindowEvent(WindowEvent e)
	    {	super.processWindowEvent(e);
	        // The superclass is called first so any other window listeners still receive the
	        // event. An AWT Frame does not close by itself, so when tryExit refuses, the window
	        // simply stays.
	        if (e.getID() == WindowEvent.WINDOW_CLOSING)
	        {	tryExit(null);
	        }
	    }
	
	    //Handle popup events from anything on the form
	    void showPopup(Component comp, MouseEvent e)
	    {	//The popup menu needs a valid baseDir and server
	    	// Nothing is shown until both Webmaster.baseDir and Webmaster.server are non-empty.
	    	// Even with a popup trigger, the menu stays hidden while actionHandler.running is
	    	// true, so no menu command can start during an action.
	    	if (!Webmaster.baseDir.equals("") && !Webmaster.server.equals(""))
		    {	//Only pop up if right or ctrl clicked
		        // isPopupTrigger depends on the platform and is not true on release everywhere
		        // (X11 sets it on the press), so the right button's release is checked too.
		        if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3)
		        {	if (!Webmaster.actionHandler.running) optionsMenu.show(comp, e.getX(), e.getY());
		        }
		    }
	    }
	    
	    //Fix the window to the displayed components
	    void fitWindow()
	    {	Dimension detailsSize;
	    	// Works out the window size from the preferred sizes of the details panel and logo,
	    	// limits it to the screen, centres it and shows the frame.
	    	Dimension logoSize;
	    	Dimension screenSize;
	    	int width, height, scaleHeight;
	    	//Setting this to true lets AWT do the bulk of the work
	    	boolean useJavaSizes = false;
		
			// The example in the next comment puts a 570x240 window at (355, 264) on a 1280x768
			// screen.
			detailsSize = detailsPanel.getPreferredSize();
			logoSize = logoPic.getPreferredSize();
			// Width is the details panel plus the logo plus 20 pixels of frame border, and height
			// is the logo plus 40. For example, a 400x300 panel with a 150x200 logo gives a
			// 570x240 window. Preferred sizes are used, since the hidden frame was laid out at
			// zero size.
			width = detailsSize.width + logoSize.width + 20;
			height = logoSize.height + 40;
		
			// useJavaSizes is fixed at false, so validate runs. Either branch only lays out the
			// components, because setSize below replaces any size pack would choose.
			if (useJavaSizes)
			{	pack();
			}

			else
			{	validate();
			}
			
			//Make sure the window is not too big
			screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Each dimension is clamped separately. For example, a width of 1400 on a 1280 pixel
			// wide screen becomes 1280, so the centring sets x to (1280 - 1280) / 2 = 0.
			if (height > screenSize.height)
			{	height = screenSize.height;
			}
			if (width > screenSize.width)
			{	width = screenSize.width;
			}
			
			//Size and display this window
			setLocation((screenSize.width - width) / 2, (screenSize.height - height) / 2);
		
			// Only here does the frame become visible; until now it was kept hidden.
			setSize(new Dimension(width, height));
			setVisible(true);
			repaint();
	    }

	    //Reload the server list and rebuild the actions object
	    void restartAuth()
	    {	if (Webmaster.actionHandler.loadServerList())
			{	Webmaster.actionHandler.shutdown();
				// Rebuilds only when loadServerList returns true. The old handler is shut down
				// first, and the new one starts at server index 0, taking its state from the old
				// handler's fields.
				replaceActions(0);
			}
	    }
	
	    //Delete any existing actions object and build a new one
	    void replaceActions(int serverIndex)
	    {	boolean doShowButtons;
	    	// Copies session and settings state from the current handler into locals, then builds
	    	// a new actions object. replaceActions does not shut down the old one; restartAuth
	    	// does that before calling it.
	    	boolean doVerbose;
			String user, password, token, expectedStatus;
			boolean doForceRefresh, doShowRefresh;
			actions oldActions;

			//Save the important state variables so they can be restored in the new actions class
			doShowButtons = Webmaster.actionHandler.success;
			doVerbose = Webmaster.actionHandler.verbose;
			user = Webmaster.actionHandler.user;
			password = Webmaster.actionHandler.password;
			token = Webmaster.actionHandler.sessionToken;
			expectedStatus = Webmaster.actionHandler.sessionCode;
			doForceRefresh = Webmaster.actionHandler.forceRefresh;
			// The refresh setting comes from the checkbox's on-screen state, not from the old
			// handler.
			doShowRefresh = detailsPanel.refreshCheck.getState();

			//Create the new actions instance
			oldActions = Webmaster.actionHandler;
			// The listeners read Webmaster.actionHandler on every event, so from the next event
			// onwards they reach the new instance. The authentication frame is passed on from the
			// old handler.
			Webmaster.actionHandler = new actions(controller, user, password, token, doVerbose, doShowButtons, serverIndex, doShowRefresh, expectedStatus, doForceRefresh, oldActions.authFrame);
	    }

	    //Popup handlers for single components (not registered)
	    private final class StatusLabelPopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(statusLabel, event);
	    	}
	    }

	    /**
	     * Each of these classes sends a release to showPopup with one fixed component as the
	     * origin. The frame's own mouseReleased does the same, using the event source instead.
	     */
	    private final class ZoneButtonPopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(zoneButton, event);
	    	}
	    }

	    private final class RefreshButtonPopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(refreshButton, event);
	    	}
	    }

	    private final class CheckInPopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(checkInButton, event);
	    	}
	    }

	    private final class CheckOutPopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(checkOutButton, event);
	    	}
	    }

	    private final class ProgressBarPopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(detailsPanel.progress, event);
	    	}
	    }

	    private final class RefreshCheckboxPopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(detailsPanel.refreshCheck, event);
	    	}
	    }

	    private final class HistoryListPopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(detailsPanel.logList, event);
	    	}
	    }
	    
	    private final class StateLabelPopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(detailsPanel.stateLabel, event);
	    	}
	    }

	    private final class ZoneChoicePopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(detailsPanel.zoneList, event);
	    	}
	    }

	    private final class RightPanelPopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(rightPanel, event);
	    	}
	    }

	    private final class LogoPicPopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(logoPic, event);
	    	}
	    }

	    private final class DetailsPanelPopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(detailsPanel, event);
	    	}
	    }

	    private final class MainPanelPopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(mainPanel, event);
	    	}
	    }

	    private final class StatusPanelPopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(statusPanel, event);
	    	}
	    }

	    private final class NameLabelPopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(detailsPanel.nameLabel, event);
	    	}
	    }

	    private final class StateTitlePopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(detailsPanel.stateTitleLabel, event);
	    	}
	    }

	    private final class HistoryLabelPopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(detailsPanel.historyTitleLabel, event);
	    	}
	    }

	    private final class SettingsLabelPopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(detailsPanel.settingsLabel, event);
	    	}
	    }

	    private final class ProgressLabelPopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(detailsPanel.progressTitleLabel, event);
	    	}
	    }

	    private final class ContentPanelPopupHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(detailsPanel.contentPanel, event);
	    	}
	    }

	    private final class MainPanelContextHandler extends MouseAdapter
	    {	public void mouseReleased(MouseEvent event)
	    	{	showPopup(mainPanel, event);
	    	}
		}
	    	
	    
	    //Button, choice and popup menu pick events
		private final class CheckOutListener implements ActionListener
	    {   public void actionPerformed(ActionEvent event)
	        {   Webmaster.actionHandler.onCheckout(event);
	        }
	    }
		
		/**
		 * Each listener looks up Webmaster.actionHandler when the event fires rather than keeping
		 * a reference, which is what lets replaceActions swap the handler without wiring the
		 * listeners again.
		 */
		private final class CheckInListener implements ActionListener
	    {   public void actionPerformed(ActionEvent event)
	        {   Webmaster.actionHandler.onCheckin(event);
	        }
	    }
		
		private final class RefreshListener implements ActionListener
	    {   public void actionPerformed(ActionEvent event)
	        {   Webmaster.actionHandler.onRefresh(event);
	        }
	    }
		
		private final class ZoneButtonListener implements ActionListener
	    {   public void actionPerformed(ActionEvent event)
	        {   Webmaster.actionHandler.onGetZone(event);
	        }
	    }
		
		/**
		 * Fires on every item change of the zone choice, including a change made by the user
		 * picking a new zone.
		 */
		private final class ZoneChoiceListener implements ItemListener
	    {   public void itemStateChanged(ItemEvent event)
	        {   Webmaster.actionHandler.onZoneSelected(event);
	        }
	    }
		
	    private final class UpdateZoneListener implements ActionListener
	    {	public void actionPerformed(ActionEvent event)
	    	{	Webmaster.actionHandler.onZoneList(event);
	    	}
	    }

		private final class ReauthListener implements ActionListener
	    {	public void actionPerformed(ActionEvent event)
	    	{	Webmaster.actionHandler.onReauthenticate(event);
	    	}
	    }
		
		/**
		 * Reachable only when the Next Server item was added to the menu.
		 */
		private final class NextServerListener implements ActionListener
	    {	public void actionPerformed(ActionEvent event)
	    	{	Webmaster.actionHandler.onNextServer(event);
	    	}
	    }

	    /**
	     * The menu item is labelled as a debug toggle; it calls the handler's onToggleLog.
	     */
	    private final class DebugToggleListener implements ActionListener
	    {	public void actionPerformed(ActionEvent event)
	    	{	Webmaster.actionHandler.onToggleLog(event);
	    	}
	    }

	    private final class AboutListener implements ActionListener
	    {	public void actionPerformed(ActionEvent event)
	    	{	Webmaster.actionHandler.onAbout(event);
	    	}
	    }
	    
	}
