package ch.dunes.gui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Shows a help page given by its address: in the system browser when there is one, otherwise in a
 * simple HTML window of the client.
 */
public class HelpPanel {

	private HelpPanel() {
	}

	/**
	 * @throws MalformedURLException when the address is not a URL
	 */
	public static void showHelpPanel(String address) throws MalformedURLException {
		URL url = new URL(address);
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(url.toURI());
				return;
			}
		} catch (Exception e) {
			// falls back to the client's own window
		}
		final JEditorPane pane = new JEditorPane();
		pane.setEditable(false);
		try {
			pane.setPage(url);
		} catch (Exception e) {
			pane.setContentType("text/html");
			pane.setText("<html><body><h2>Help not available</h2><p>" + address + "</p></body></html>");
		}
		pane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						pane.setPage(e.getURL());
					} catch (Exception ex) {
						// the current page stays
					}
				}
			}
		});
		JFrame frame = new JFrame(address);
		frame.getContentPane().add(new JScrollPane(pane), BorderLayout.CENTER);
		frame.setSize(800, 600);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
