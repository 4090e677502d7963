/*
 * The constructor builds a title and a multi-select list, then fills the list from the factory at
 * once. A failure leaves the list empty and shows the error in the title instead of throwing.
 * getTargetCertificates reads whatever the user has selected at the moment it is called.
 */
package ch.dunes.vso.app.x509;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.util.Localizator;
import ch.dunes.vso.list.X509CertificateListPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * File chooser accessory of the package export: lists the certificates the server knows so the user
 * can pick those the exported package is made for.
 */
public class CertificateAccessory extends JPanel {

	private static final long serialVersionUID = 1L;

	private static Localizator _localizator = new Localizator(CertificateAccessory.class.getClassLoader(),
			"ch/dunes/vso/app/x509/CertificatePanel");

	private X509CertificateListPanel listPanel;

	/**
	 * The factory must not be null; certificates are fetched once here, so later changes on the
	 * server are not shown.
	 */
	public CertificateAccessory(IVSOFactoryClient factory) {
		super(new BorderLayout());
		JLabel title = new JLabel(_localizator.getResourceString("TARGET_CERTIFICATES"));
		title.setBorder(new EmptyBorder(2, 2, 2, 2));
		add(title, BorderLayout.NORTH);
		listPanel = new X509CertificateListPanel();
		listPanel.setFilterPanelVisible(false);
		listPanel.setInfoPanelVisible(false);
		listPanel.setAllowsMultiselection(true);
		listPanel.setPreferredSize(new Dimension(250, 150));
		add(listPanel, BorderLayout.CENTER);
		try {
			X509Certificate[] certs = factory.getAvailableCertificates();
			// A null array from the server is passed on as null.
			listPanel.setElements(certs != null ? Arrays.asList(certs) : null);
		} catch (Exception e) {
			listPanel.setElements(null);
			// The title becomes the usual label followed by " : " and the exception message.
			title.setText(_localizator.getResourceString("TARGET_CERTIFICATES") + " : " + e.getMessage());
		}
	}

	/**
	 * The certificates selected in the list; null when none is selected.
	 */
	public X509Certificate[] getTargetCertificates() {
		Collection selection = listPanel.getSelectedElements();
		if (selection == null || selection.isEmpty())
			return null;
		// The typed array makes toArray return an X509Certificate[], which holds because the list
		// is filled only with certificates.
		return (X509Certificate[]) selection.toArray(new X509Certificate[selection.size()]);
	}
}
