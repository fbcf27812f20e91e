/*
 * Modal dialog with a message label and a single OK button that hides it. The dialog is packed to
 * fit its contents, then centered over the owner frame. It is not shown here, so the caller must
 * make it visible, and that call blocks until OK is pressed.
 */
package webm;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MessageBox extends Dialog implements ActionListener {
	public MessageBox(Frame frame, String title, String message) {
		// call superclass and set modality
		super(frame, title, true);

		// add the label
		Container p1 = new Panel();
		p1.add(new Label(message));
		add(p1, "Center");

		// add the button
		Container p2 = new Panel();
		Button bOk = new Button("  OK  ");
		p2.add(bOk);
		bOk.addActionListener(this);
		add(p2, "South");

		// intialize size
		pack();

		// center the dialog
		Rectangle rectDialog = getBounds();
		Rectangle rectFrame = frame.getBounds();
		// The centers of the dialog and the frame line up. For a frame at x=100, width 400, and a
		// dialog 200 wide, x=100+200-100=200.
		setLocation(rectFrame.x + rectFrame.width/2-rectDialog.width/2,
		            rectFrame.y + rectFrame.height/2-rectDialog.height/2);
	}

	// close the dialog
	public void actionPerformed(ActionEvent ev) {
		// Hiding the modal dialog releases the caller blocked in setVisible(true).
		setVisible(false);
	}
}
