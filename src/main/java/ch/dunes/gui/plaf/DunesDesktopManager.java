/*
 * Desktop manager that, on activation, passes the maximized state from the previously active
 * internal frame to the new one and deselects the old frame, remembering the last activated frame.
 * A PropertyVetoException from any setter silently ends the remaining steps, leaving the
 * remembered frame unchanged.
 */
package ch.dunes.gui.plaf;

import java.beans.PropertyVetoException;
import java.io.Serializable;

import javax.swing.DefaultDesktopManager;
import javax.swing.JInternalFrame;

/**
 * Standard-Desktop-Manager der dunes Look&Feel Implementation.
 */
public class DunesDesktopManager extends DefaultDesktopManager implements Serializable {

	/**
	 * currentFrame is the last frame activated here, and is null until the first activation.
	 */
	JInternalFrame currentFrame, initialFrame;

	public void activateFrame(JInternalFrame f) {
		try {
			super.activateFrame(f);
			if(currentFrame!=null && f != currentFrame) {
				// A frame whose client property marks it as an option dialog does not take over
				// the maximized state.
				if(currentFrame.isMaximum() && f.getClientProperty(
							"JInternalFrame.frameType") != "optionDialog") {
					currentFrame.setMaximum(false);
					f.setMaximum(true);
				}
				if(currentFrame.isSelected())
					currentFrame.setSelected(false);
			}
			if(!f.isSelected()) {
				f.setSelected(true);
			}
			currentFrame = f;
		} catch ( PropertyVetoException pve ) {}
	}
}
