/*
 * Forwards window-closing events to the auth_frame dialog, which treats them as Cancel.
 */
package webm;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class auth_frame_this_windowAdapter extends WindowAdapter {
	auth_frame frame;

	auth_frame_this_windowAdapter(auth_frame frame) {
		this.frame = frame;
	}

	public void windowClosing(WindowEvent windowevent) {
		frame.onWindowClosing(windowevent);
	}
}
