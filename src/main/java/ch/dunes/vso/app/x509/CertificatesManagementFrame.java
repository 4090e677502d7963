/*
 * Top-level window hosting a CertificatesPanel for one server connection, with the connection URL
 * in its title. At start it restores its bounds from the application's stored rectangle
 * preference, and on close it saves them back under the same key. It falls back to a centred
 * 640x480 window when no rectangle is stored or there is no default application. The panel is
 * refreshed each time the window is activated.
 */
package ch.dunes.vso.app.x509;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class CertificatesManagementFrame extends JFrame {

	protected Localizator _localizator = new Localizator(
			CertificatesPanel.class.getClassLoader(),
			"ch/dunes/vso/app/x509/CertificatePanel");

	private CertificatesPanel certificatesPanel;

	public CertificatesManagementFrame(JFrame parent, IVSOFactoryClient factory) {
		super();
		// parent must be non-null; its icon is reused for this window.
		setIconImage(parent.getIconImage());
		setTitle(_localizator.getResourceString("CERTIFICATES_MANAGER_TITLE")
				+ " : " + factory.getConnectionUrl());
		// initialize runs before the listener is added, so certificatesPanel already exists when
		// windowActivated first fires.
		initialize(factory);

		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (Application.getDefaultApplication() != null) {
					Rectangle rect = getBounds();
					Application.getDefaultApplication()
							.setRectanglePreferences(
									"CERTIFICATES_MANAGER_FRAME", rect);
				}
			}

			@Override
			public void windowActivated(WindowEvent e) {
				certificatesPanel.refresh();
			}
		});
	}

	public CertificatesPanel getCertificatesPanel() {
		return certificatesPanel;
	}

	protected void initialize(IVSOFactoryClient factory) {
		certificatesPanel = new CertificatesPanel();
		certificatesPanel.setFactory(factory);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(certificatesPanel);

		Rectangle rect = null;
		if (Application.getDefaultApplication() != null) {
			rect = Application.getDefaultApplication().getRectanglePreference(
					"CERTIFICATES_MANAGER_FRAME");
		}

		if (rect != null) {
			setBounds(rect);
		} else {
			setSize(640, 480);
			UIUtils.centerWindow(this);
		}
	}
}
