/*
 * Shows a single large message in an undecorated window owned by the given frame. The window is
 * sized to 295x57 and centered on the screen. It stays hidden until setVisible(true), and errors
 * during setup are printed rather than thrown.
 */
package webm;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Undecorated window, centered on the screen, that shows a single message.
 */

public class Info1 {
	Window window;
	Frame owner;
	Label messageLabel= new Label();

	public Info1(Frame owner, String message) {
		try {
			window = new Window(owner);
			this.owner = owner;
			window.setBackground(Color.lightGray.darker());
			window.setSize(new Dimension(295, 57));
			// Style 0 is Font.PLAIN.
			messageLabel.setFont(new Font("Dialog", 0, 24));
			messageLabel.setText(message);
			window.add(messageLabel, null);
			// Window does not need pack, already sized
			Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
			// Integer centering: on a 1280x1024 screen, x=(1280-295)/2=492 and y=(1024-57)/2=483.
			window.setLocation((s.width-window.getSize().width)/2, (s.height-window.getSize().height)/2);
		}
		catch (Exception ex) {
			System.out.println("Info1 Error: "+ex);
		}
	}

	public void setVisible(boolean vis) {
		window.setVisible(vis);
	}
}
