/*
 * Shows one of three fixed upgrade dialogs, chosen by the constructor's type. Type 0 is a
 * Proceed/Cancel prompt, type 1 a progress notice with no buttons, and type 2 a notice with a
 * single OK. A caller builds the dialog and then calls showAndWait, which blocks until a button
 * handler sets responded and notifies. The caller then reads cancelled to learn the answer. The
 * type 1 layout has no buttons, so nothing in this class sets responded for it.
 */
package webm;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class upgd_frame extends Dialog
{
  /**
   * Starts true, so a dialog left by an interrupt, rather than by a button, reads as cancelled.
   */
  boolean      cancelled    = true;
  /**
   * Set only by the button handlers; showAndWait loops on it so a notify sent before its wait
   * begins is not lost.
   */
  boolean      responded    = false;
  String       headerText   = "";
  String       footerText   = "";
  Label        label            = null;
  Label        label2           = null;
  Label        label3           = null;
  Label        label4           = null;
  /**
   * line1 through line7 hold the text rows of whichever layout was built; layouts use only as many
   * as they need.
   */
  Label        line1            = null;
  Label        line2            = null;
  Label        line3            = null;
  Label        line4            = null;
  Label        line5            = null;
  Label        line6            = null;
  Label        line7            = null;
  Panel        panel            = new Panel();
  BevelPanel   bevelPanel;
  Button       proceedBtn       = new Button();
  Button       cancelBtn        = new Button();
  GridBagLayout      gridBag          = new GridBagLayout();
  GridBagConstraints constraints      = new GridBagConstraints();

  public upgd_frame()
  {
    // No parent, non-modal, type 0 layout.
    this(null, "", false, 0);
  }

  public upgd_frame(Frame parent, String title, boolean modal, int type)
  {
    super(parent, title, modal);

    try
    {
      // Any type other than 0, 1 or 2 builds no layout and leaves an empty dialog.
      if(type == 0)
        buildUpgradeLayout();
      else if(type == 1)
        buildProgressLayout();
      else if(type == 2)
        buildOkLayout();
      // pack sizes the dialog to its components' preferred sizes. The builders' own centerOnScreen
      // runs before this, so it centres the pre-pack size.
      pack();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The shared constraints object is changed on every call. This works because
   * GridBagLayout.setConstraints stores a copy, so earlier components keep their own settings.
   * Each component also gets a blue foreground and 5-pixel left and right insets.
   */
  public static void addComponent(GridBagLayout gbl, GridBagConstraints c,
                            int x, int y, int width, int height, Container table, Component comp)
  { 
    comp.setForeground(new Color(20,20,255));
    c.gridx       = x;
    c.gridy       = y;
    c.gridwidth   = width;
    c.gridheight  = height;
    c.anchor      = GridBagConstraints.NORTHWEST;
    c.fill        = GridBagConstraints.BOTH;
    c.insets.top     = 0;  
    c.insets.bottom  = 0;
    c.insets.left    = 5;
    c.insets.right   = 5;
    gbl.setConstraints(comp, c);
    table.add(comp);
  }

  void onProceed(ActionEvent e)
  {
    // Both flags are set before the notify, so the woken showAndWait sees the answer. The OK
    // button of type 2 also routes here, leaving cancelled false.
    responded = true;
    cancelled = false;
    setVisible(false);
    // notify needs the monitor held; showAndWait holds it only inside its wait loop.
    synchronized(this)
    {
      notify();
    }
  }

  void onCancel(ActionEvent e)
  {
    responded = true;
    cancelled = true;
    setVisible(false);
    synchronized(this)
    {
      notify();
    }
  }

  public void centerOnScreen()
  {
    validate();
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension size   = this.getSize();
    // For a 1280x1024 screen and a 600x200 dialog, the top-left corner goes to (340, 412).
    this.setLocation((screen.width-size.width)/2, (screen.height-size.height)/2);
    validate();
    repaint();
  }

  void buildUpgradeLayout() throws Exception
  {
    // Removing panel first means a builder called again leaves only one copy in the dialog. On the
    // first build panel is not yet a child, and nothing changes.
    this.remove(panel);
    panel.setLayout(new BorderLayout());
    bevelPanel = new BevelPanel(gridBag);
    proceedBtn.setLabel(" Proceed ");
    proceedBtn.addActionListener(
      new ActionListener()
      {public void actionPerformed(ActionEvent e){onProceed(e);}});
    cancelBtn.setLabel(" Cancel  ");
    cancelBtn.addActionListener(
      new ActionListener()
      {public void actionPerformed(ActionEvent e){onCancel(e);}});

    this.add(panel);
    // With rows fixed at 1, GridLayout makes one column per component. The four blank labels fill
    // the left cells, pushing the buttons to the right with 20-pixel gaps.
    Panel buttPanel = new Panel(new GridLayout(1, 6, 20, 10));
    buttPanel.add(new Label(""));
    buttPanel.add(new Label(""));
    buttPanel.add(new Label(""));
    buttPanel.add(new Label(""));
    buttPanel.add(proceedBtn);
    buttPanel.add(cancelBtn);
    panel.add("Center", bevelPanel);
    panel.add("South",  buttPanel);

    line1 = new Label("A newer version of the Webmaster client was found on your server.  If you Proceed,    ");
    // Each text line spans three grid columns on its own row, 0 to 6, so the rows stack top to
    // bottom.
    addComponent(gridBag,constraints, 0, 0, 3, 1, bevelPanel ,line1);
    line2 = new Label("the current version Webmaster's webm.jar file will be renamed to webm-old.jar, and    ");
    addComponent(gridBag,constraints, 0, 1, 3, 1, bevelPanel ,line2);
    line3 = new Label("and the latest version downloaded and installed automatically.  Webmaster will exit,  ");
    addComponent(gridBag,constraints, 0, 2, 3, 1, bevelPanel ,line3);
    line4 = new Label("at which time you should simply restart Webmaster to use the new version.             ");
    addComponent(gridBag,constraints, 0, 3, 3, 1, bevelPanel ,line4);
    line5 = new Label("                                                                                      ");
    addComponent(gridBag,constraints, 0, 4, 3, 1, bevelPanel ,line5);
    line6 = new Label("If you Cancel, Webmaster will load normally, but you will continue to get this message");
    addComponent(gridBag,constraints, 0, 5, 3, 1, bevelPanel ,line6);
    line7 = new Label("each time you restart Webmaster.                                                      ");
    addComponent(gridBag,constraints, 0, 6, 3, 1, bevelPanel ,line7);
    this.centerOnScreen();
  }

  void buildProgressLayout() throws Exception
  {
    this.remove(panel);
    panel.setLayout(new BorderLayout());
    bevelPanel = new BevelPanel(gridBag);

    this.add(panel);
    // The four blank labels keep the same bottom strip as the other layouts, even though no button
    // is added.
    Panel buttPanel = new Panel(new GridLayout(1, 6, 20, 10));
    buttPanel.add(new Label(""));
    buttPanel.add(new Label(""));
    buttPanel.add(new Label(""));
    buttPanel.add(new Label(""));
    panel.add("Center", bevelPanel);
    panel.add("South",  buttPanel);

    line1 = new Label("Automatic upgrade is now in progress...         ");
    addComponent(gridBag,constraints, 0, 0, 3, 1, bevelPanel ,line1);
    line2 = new Label("");
    addComponent(gridBag,constraints, 0, 1, 3, 1, bevelPanel ,line2);
    line3 = new Label("Webmaster will exit when upgrade is complete.   ");
    addComponent(gridBag,constraints, 0, 2, 3, 1, bevelPanel ,line3);
    line4 = new Label("At that time you should simply restart Webmaster");
    addComponent(gridBag,constraints, 0, 3, 3, 1, bevelPanel ,line4);
    line5 = new Label("to begin using the new version.                 ");
    addComponent(gridBag,constraints, 0, 4, 3, 1, bevelPanel ,line5);
    this.centerOnScreen();
  }

  void buildOkLayout() throws Exception
  {
    this.remove(panel);
    panel.setLayout(new BorderLayout());
    bevelPanel = new BevelPanel(gridBag);
    // Only one button is added, and it reuses onProceed, so pressing OK reports not cancelled.
    proceedBtn.setLabel(" OK ");
    proceedBtn.addActionListener(
      new ActionListener()
      {public void actionPerformed(ActionEvent e){onProceed(e);}});

    this.add(panel);
    Panel buttPanel = new Panel(new GridLayout(1, 6, 20, 10));
    buttPanel.add(new Label(""));
    buttPanel.add(new Label(""));
    buttPanel.add(new Label(""));
    buttPanel.add(new Label(""));
    buttPanel.add(proceedBtn);
    panel.add("Center", bevelPanel);
    panel.add("South",  buttPanel);

    line1 = new Label("Webmaster has been successfully upgraded.  To start the new version, click 'OK'");
    addComponent(gridBag,constraints, 0, 0, 3, 1, bevelPanel ,line1);
    line2 = new Label("to exit, then restart Webmaster in the normal manner.                          ");
    addComponent(gridBag,constraints, 0, 1, 3, 1, bevelPanel ,line2);
    this.centerOnScreen();
  }

  /**
   * Holds the monitor only around wait, so the button handlers' notify never waits for it, even
   * while a modal setVisible(true) blocks; responded tells whether a button already answered.
   */
  public void showAndWait()
  {
    {
      // For a modal dialog, setVisible(true) blocks until a handler hides it. In that case
      // responded is already true when the wait below is reached.
      setVisible(true);
      try
      {
        // Re-centres ten times at 100 ms intervals, about one second in all, so the dialog is
        // centred again after it takes its displayed size.
        for(int jj=0;jj<10;jj++)
        {
          centerOnScreen();
          Thread.sleep(100);
        }
      }
      catch(InterruptedException ex) {}
      synchronized(this)
      {
      try
      {
        // An interrupt returns as if a button were pressed, with cancelled still true.
        while(!responded) wait();
      }
      catch(InterruptedException ex) {}
      }
      // Hides the dialog in case the wait ended by interrupt; if a button already hid it, this
      // changes nothing.
      setVisible(false);
    }
  }  
}
