/*
 * Asks the user to confirm an operation that conflicts with the current status of a directory
 * structure, offering Proceed and Cancel. A caller builds the dialog and fills the operation,
 * status and two warning lines through the setters. It then calls showAndWait, which blocks until
 * a button handler sets responded and notifies, and reads cancelled afterwards. The layout is
 * built once, in the constructor, so the setters only change label text.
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

public class warn_frame extends Dialog
{
  /**
   * Starts true, so leaving the wait by interrupt counts as a cancel.
   */
  boolean      cancelled    = true;
  boolean      responded    = false;
  String       headerText   = "";
  String       footerText   = "";
  Label        warnLabel1       = null;
  Label        warnLabel2       = null;
  Label        statusLabel      = null;
  Label        operationLabel   = null;
  Panel        panel            = new Panel();
  BevelPanel   bevelPanel;
  Button       proceedBtn       = new Button();
  Button       cancelBtn        = new Button();
  GridBagLayout      gridBag          = new GridBagLayout();
  GridBagConstraints constraints      = new GridBagConstraints();

  /**
   * No parent and non-modal.
   */
  public warn_frame()
  {
    this(null, "", false);
  }

  public warn_frame(Frame parent, String title, boolean modal)
  {
    super(parent, title, modal);

    try
    {
      buildLayout();
      pack();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The shared constraints object is reused for every call; GridBagLayout.setConstraints keeps its
   * own copy, so later calls do not alter earlier components.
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
    // responded is set before notify, so showAndWait's loop ends even if the notify arrives before
    // its wait starts.
    responded = true;
    cancelled = false;
    setVisible(false);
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
    // Puts the dialog's top-left corner at half the spare screen width and height, centring it for
    // its current size.
    this.setLocation((screen.width-size.width)/2, (screen.height-size.height)/2);
    validate();
    repaint();
  }

  void buildLayout() throws Exception
  {
    // Unlike upgd_frame's builders, panel is not removed first, so this method is meant to run
    // once, from the constructor.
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
    Panel buttPanel = new Panel(new GridLayout(1, 6, 20, 10));
    buttPanel.add(new Label(""));
    buttPanel.add(new Label(""));
    buttPanel.add(new Label(""));
    buttPanel.add(new Label(""));
    buttPanel.add(proceedBtn);
    buttPanel.add(cancelBtn);
    panel.add("Center", bevelPanel);
    panel.add("South",  buttPanel);

    // Rows 2, 5, 6 and 9 hold no component. GridBagLayout gives empty rows no height, so the
    // skipped numbers leave no visible gaps.
    addComponent(gridBag,constraints, 0, 0, 3, 1, bevelPanel ,new Label("A conflict has been detected between the current status of the directory structure you"));
    addComponent(gridBag,constraints, 0, 1, 3, 1, bevelPanel ,new Label("are working with and the operation you have just requested.  Examine the following    "));
    addComponent(gridBag,constraints, 0, 3, 3, 1, bevelPanel ,new Label("information to determine whether it is OK to proceed.  If you are the user who set    "));
    addComponent(gridBag,constraints, 0, 4, 3, 1, bevelPanel ,new Label("the current status, it is generally OK to continue, but refer first to the final note below."));
    // Each caption sits in column 0 and its value label spans columns 1 and 2 on the same row, so
    // the two line up side by side.
    addComponent(gridBag,constraints, 0, 7, 1, 1, bevelPanel ,new Label("     Requested Operation"));
    operationLabel = new Label("");
    addComponent(gridBag,constraints, 1, 7, 2, 1, bevelPanel ,operationLabel);
    addComponent(gridBag,constraints, 0, 8, 1, 1, bevelPanel ,new Label("     Current Status"));
    statusLabel = new Label("");
    addComponent(gridBag,constraints, 1, 8, 2, 1, bevelPanel ,statusLabel);
    addComponent(gridBag,constraints, 0, 10, 3, 1, bevelPanel ,new Label("Proceeding with the status change may cause files to be lost and/or replaced.     "));
    warnLabel1 = new Label("");
    addComponent(gridBag,constraints, 0, 11, 3, 1, bevelPanel ,warnLabel1);
    warnLabel2 = new Label("");
    addComponent(gridBag,constraints, 0, 12, 3, 1, bevelPanel ,warnLabel2);
    this.centerOnScreen();
  }

  /**
   * Adds ": " so the text reads after its caption; setOperation("Get") shows ": Get". The null
   * check covers a layout that failed to build.
   */
  void setOperation(String text)
  {
    if(operationLabel != null)
      operationLabel.setText(": "+text);
    else
      System.out.println("operlabel was null!");
  }

  void setStatus(String text)
  {
    if(statusLabel != null)
      statusLabel.setText(": "+text);
    else
      System.out.println("statlabel was null!");
  }

  /**
   * Warning text is shown as given, without the ": " prefix. Each label is checked separately, so
   * one missing label does not stop the other from being set.
   */
  void setWarnings(String warn1, String warn2)
  {
    if(warnLabel1 != null)
      warnLabel1.setText(warn1);
    else
      System.out.println("warnlabel1 was null!");
    if(warnLabel2 != null)
      warnLabel2.setText(warn2);
    else
      System.out.println("warnlabel2 was null!");
  }

  /**
   * Holds the monitor only around wait; responded tells whether a button already answered.
   */
  public void showAndWait()
  {
    {
      // When the dialog is modal, this call returns only after a button handler has hidden it.
      setVisible(true);
      try
      {
        // Re-centres for about one second in total, ten times at 100 ms intervals, once the dialog
        // has its displayed size.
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
      // Hides the dialog in case the wait ended by interrupt rather than by a button.
      setVisible(false);
    }
  }  
}
