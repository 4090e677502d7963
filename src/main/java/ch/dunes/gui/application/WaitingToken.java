/*
 * Reports progress to a progress bar and a text label, updating both on the Swing event thread no
 * more than about once a second.
 */
package ch.dunes.gui.application;

import ch.dunes.gui.HyperTextArea;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class WaitingToken {
 	private JProgressBar progressBar;
	private HyperTextArea label;
	/**
	 * Starting at -1 makes the first call always update.
	 */
	private long oldGuiDisplay = -1;

	WaitingToken(JProgressBar progressBar, HyperTextArea label) {
		this.progressBar = progressBar;
		this.label = label;
	}

	public void setProgress(double percent, String information) {
	    // Update GUI only if more then 1 second has passed.
	    if((System.currentTimeMillis() - oldGuiDisplay) > 1000) {
		oldGuiDisplay = System.currentTimeMillis();

		Runnable r = new Runnable() {
			public void run() {
				// Values from 0 to 100 are sent in tenths, e.g. 42.37 becomes 424; anything else,
				// such as -1, switches the bar to indeterminate.
				if(percent>=0 && percent <= 100) {
				        progressBar.setIndeterminate(false);
				        progressBar.setValue((int) Math.round(percent*10));
				} else {
				        progressBar.setIndeterminate(true);
				        progressBar.setValue(1000);
				}
				if(information != null) {
				        label.setText(information);
				} else {
				        label.setText("");
				}
			}
		};
		try {
			// invokeAndWait cannot be called from the event thread, so the update runs directly
			// there; other callers block until it is done.
			if(SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeAndWait(r);
			}
		} catch(Exception e) {
			e.printStackTrace(); 
		}
	    }
	}
}
