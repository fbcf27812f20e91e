/*
 * A login dialog that collects a username and passphrase for a NewFrame1 window. buildUi lays out
 * a server row, two input rows and an OK/Cancel row, and parks the dialog off screen. A caller
 * thread runs showAndWait, which shows and centers the dialog and then blocks on the dialog's
 * monitor. From AWT event handlers (OK button, Enter, window close), accept or cancel stores the
 * upper-cased entries, sets finished and accepted, hides the dialog and notifies the waiting
 * thread. cancel also resets authState on the owner's action handler.
 */
package webm;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

public class auth_frame extends Dialog
{
	/**
	 * showAndWait sets this false; accept and cancel set it true, which ends the wait loop.
	 */
	boolean finished = false;
	/**
	 * Tells the caller, after showAndWait returns, whether OK or Cancel ended the dialog.
	 */
	boolean accepted = false;
	boolean firstShow = true;
	boolean autoSubmit = false;
	String username = "";
	String passphrase = "";
	Label usernameLabel = new Label();
	Label passphraseLabel = new Label();
	TextField passphraseField = new TextField();
	TextField usernameField = new TextField();
	Button okButton = new Button();
	Button cancelButton = new Button();
	Label serverLabel = new Label();
	Label serverValue = new Label();
	Panel formPanel;
	/**
	 * Gives access to owner.controller.actionHandler, whose authState and resizeAuthFields this
	 * dialog reads and writes.
	 */
	NewFrame1 owner;	// ref to top level frame

	public auth_frame(NewFrame1 owner)
	{
		super(owner);
		this.owner = owner;	// ref to top level frame

		try
		{
			// A layout failure is printed, and construction still completes with a partly built
			// dialog.
			buildUi();
		}catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Places component at cell (x,y), spanning w by h cells, with fixed anchor, fill and padding,
	 * then adds it to panel. setConstraints copies the constraints, so one GridBagConstraints
	 * object can be reused for every call.
	 */
	public static void addToLayout(GridBagLayout gbl, GridBagConstraints gbc, int x, int y, int w, int h,Container panel,Component component)
	{
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = w;
		gbc.gridheight = h;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets.top = 5;
		gbc.insets.bottom = 5;
		gbc.insets.left = 20;
		gbc.insets.right = 30;
		gbl.setConstraints(component, gbc);
		panel.add(component);
	}

	void accept(ActionEvent actionEvent)
	{
		// Both entries are upper-cased before they are stored, so callers only ever see upper-case
		// text.
		username = usernameField.getText().toUpperCase();
		passphrase = passphraseField.getText().toUpperCase();
		finished = true;
		accepted = true;
		setVisible(false);
		// notify must run while holding the same monitor that showAndWait waits on.
		synchronized(this)
		{
			notify();
		}
	}


	void acceptOnEnter(KeyEvent keyEvent)
	{
		// Only the Enter key triggers; other key presses on the focused OK button are ignored.
		if(keyEvent.getKeyCode() == KeyEvent.VK_ENTER) accept(null);
	}

	void cancel(ActionEvent actionEvent)
	{
		username = usernameField.getText().toUpperCase();
		passphrase = passphraseField.getText().toUpperCase();
		finished = true;
		accepted = false;
		setVisible(false);
		// Unlike accept, cancel also resets the owner's authState to 0.
		owner.controller.actionHandler.authState = 0;

		synchronized(this)
		{
			notify();
		}
	}

	void cancelOnEnter(KeyEvent keyEvent)
	{
		if(keyEvent.getKeyCode() == KeyEvent.VK_ENTER)cancel(null);
	}

	/**
	 * Sizes the dialog to the laid-out form plus 50 pixels each way. The first validate computes
	 * formPanel's size, and the second lays the dialog out again at the new size.
	 */
	public void resizeToFit() {
	validate();
	Dimension frameSize = formPanel.getSize();
    setSize(frameSize.width + 50, frameSize.height + 50);
    validate();
	repaint();
	}

	private void buildUi() throws Exception {
		setBackground(new Color(192, 192, 192));
		GridBagLayout gridbaglayout = new GridBagLayout();
		GridBagConstraints gridbagconstraints = new GridBagConstraints();
		formPanel = new Panel(gridbaglayout);
		// A FlowLayout lets formPanel keep its preferred size instead of stretching to fill the
		// dialog.
		setLayout(new FlowLayout());
		setTitle("Webmaster: Enter Username and Passphrase");
		addWindowListener(new auth_frame_this_windowAdapter(this));
		usernameLabel.setText("Username:");
		usernameField.setBackground(Color.white);
		// A TextField fires its action on Enter, so Enter in either field submits just like OK.
		usernameField.addActionListener(
			new ActionListener(){
				public void actionPerformed(ActionEvent e) { onUsernameEnter(e); }
			});
		passphraseLabel.setText("Passphrase:");
		passphraseField.setBackground(Color.white);
		passphraseField.setEchoChar('*');
		passphraseField.addActionListener(
			new ActionListener(){
				public void actionPerformed(ActionEvent e) { onPassphraseEnter(e); }
			});
		okButton.setActionCommand("");
		okButton.setLabel("   OK   ");
		okButton.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) { acceptOnEnter(e); }});
		okButton.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	                accept(e);
	            }
	        });
		cancelButton.setLabel(" Cancel ");
		cancelButton.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {cancelOnEnter(e); }});
		serverLabel.setText("Server:");
		cancelButton.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	                cancel(e);
	            }
	        });
		// Labels take columns 0-1 and values or fields take columns 2-3 on rows 0-2. The button
		// row goes on row 3 under the fields.
		addToLayout(gridbaglayout, gridbagconstraints, 0, 0, 2, 1, formPanel, serverLabel);
		addToLayout(gridbaglayout, gridbagconstraints, 2, 0, 2, 1, formPanel, serverValue);
		addToLayout(gridbaglayout, gridbagconstraints, 0, 1, 2, 1, formPanel, usernameLabel);
		addToLayout(gridbaglayout, gridbagconstraints, 2, 1, 2, 1, formPanel, usernameField);
		addToLayout(gridbaglayout, gridbagconstraints, 0, 2, 2, 1, formPanel, passphraseLabel);
		addToLayout(gridbaglayout, gridbagconstraints, 2, 2, 2, 1, formPanel, passphraseField);
		Container container = new Panel(new GridLayout(1, 3, 10, 10));
		// The empty label fills the first of three equal cells, pushing OK and Cancel to the
		// right.
		container.add(new Label(""));
		container.add(okButton);
		container.add(cancelButton);
		addToLayout(gridbaglayout, gridbagconstraints, 2, 3, 2, 1, formPanel, container);
		add(formPanel);
		setLocation(-10000,-10000);// keep off screen until it has been shown and its size is known
		resizeToFit();
	}

	/**
	 * This blocks the caller until accept or cancel sets finished and notifies. The monitor is
	 * held only around wait, not through the settling loop of about 1 second (10 x 100 ms), so an
	 * accept or cancel in that time is seen when the loop ends.
	 */
	public void showAndWait()
	{
		// The flag is reset so that a reused dialog blocks again on the next prompt.
		finished = false;
		setVisible(true);
		try
		{
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			for (int i=0;i<10;i++)// repeatedly re-layout, center and focus while the dialog settles
			{
				resizeToFit();
				Dimension size = getSize();
				setLocation((screen.width-size.width)/2,(screen.height-size.height)/2);
				// Focus goes to the username field while it is empty, and otherwise to the
				// passphrase field.
				if (usernameField.getText().equals("")) usernameField.requestFocus();
				else passphraseField.requestFocus();
				Thread.sleep(100);

				// The action handler can request fixed 150x20 field sizes through this flag.
				// Clearing it here applies the request only once.
				if (owner.controller.actionHandler.resizeAuthFields)
				{
					owner.controller.actionHandler.resizeAuthFields = false;
					usernameField.setSize(150,20);
					passphraseField.setSize(150,20);
				}
			}
		}
		catch (InterruptedException e) {}

		synchronized(this)
		{
		try
		{
	 		while (!finished) wait();
		}
		catch (InterruptedException e) {}
		}
		// Hides the dialog again for the case where an interrupt, rather than accept or cancel,
		// ended the wait.
		setVisible(false);

	}


	void onUsernameEnter(ActionEvent e) {
		accept(e);
	}

	void onPassphraseEnter(ActionEvent e) {
		accept(e);
	}

	/**
	 * Closing the window counts as Cancel.
	 */
	void onWindowClosing(WindowEvent e) {
		cancel(null);
	}

}
