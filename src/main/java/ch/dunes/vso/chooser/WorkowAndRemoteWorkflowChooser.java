/*
 * Builds a two-tab chooser for workflows: the first tab lists workflows from the factory passed
 * in, and the second lists workflows fetched from another server, named on a button and reached
 * with a credential from an editor. The constructor builds every component through initialize
 * before configuring the panels. show() wraps the tabs in a ChooserDialog, starts both panels once
 * the window opens, and returns the selection of whichever tab is active, or null on cancel.
 * Selection events from both lists enable or disable the accept action. Changing the server name
 * or the credential calls serverConnectionChanged, which refills the remote list and sets the
 * status text.
 */
package ch.dunes.vso.chooser;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.editor.CredentialEditor;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.webcontrol.VSOWebControlFactoryClient;
import ch.dunes.model.webcontrol.WorkflowData;
import ch.dunes.util.Localizator;
import ch.dunes.util.UserToken;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.RemoteWorkflowListPanel;
import ch.dunes.vso.list.WorkflowFinderListPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import layout.TableLayout;

public class WorkowAndRemoteWorkflowChooser implements ListPanelListener, Chooser {
	/**
	 * Shared by all instances; every text shown in this chooser is looked up by key through it.
	 */
	private static Localizator _localizator = new Localizator(WorkowAndRemoteWorkflowChooser.class.getClassLoader(),
			"ch/dunes/vso/chooser/resources/WorkflowAndRemoteWorkflowChooser");

	/**
	 * Tab index 0; show returns its selection when this tab is active.
	 */
	private WorkflowFinderListPanel wfListPanel;

	/**
	 * Tab index 1; its elements are set only by serverConnectionChanged.
	 */
	private RemoteWorkflowListPanel remoteWfListPanel;

	private JPanel serverConnectionPanel;

	/** Die URI auf die der uebergeordnete VCO-Client zugreifen kann. */
	private String clientFactoryConnectionUri;

	/** Die Tabs. */
	private JTabbedPane tabs;

	/** Der Dialog. */
	private ChooserDialog chooser;

	/** Actions */
	private String actions[] = new String[0];

	/** Che Optionen. */
	private int[] options;

	private JLabel serverRemoteLabel;

	/** Button fuer die Verbindung mit dem Server. */
	private JButton urlButton;

	/** Statustext. */
	private JLabel statusLabel = new JLabel(" ");

	private JLabel credentialStaticLabel;

	/** Editor fuer das Credential. */
	private CredentialEditor staticCredentialEditor;

	/**
	 * Konstruktor.
	 * 
	 * @param factory
	 *            Die WorkflowFactory.
	 * @param clientFactoryConnectionUri
	 *            Die URI fuer die Verbindung zum Server.
	 */
	public WorkowAndRemoteWorkflowChooser(IVSOFactoryClient factory, String clientFactoryConnectionUri, boolean multi) {
		// Kept for serverConnectionChanged, which connects through this URI before asking for
		// remote workflows.
		this.clientFactoryConnectionUri = clientFactoryConnectionUri;
		// Must run before the next lines, because it creates the panels they configure.
		initialize();
		wfListPanel.setAllowsMultiselection(multi);
		// Only the first tab gets a factory; the remote list is filled with plain elements
		// instead.
		wfListPanel.setVSOFactory(factory);
		remoteWfListPanel.setAllowsMultiselection(multi);
	}

	private javax.swing.JPanel createCredentialsPanel() {
		JPanel credentialsPanel = new JPanel();
		// Columns are 4px margins around a preferred-width label column (1) and a filling editor
		// column (3). Row 3 holds the server and row 7 the credential, with a MINIMUM-sized spacer
		// row 4 between them.
		double[][] layoutSizes = new double[][] { { 4.0f, TableLayout.PREFERRED, 4.0f, TableLayout.FILL, 4.0f },
				{ 4.0f, TableLayout.PREFERRED, 0.0f, TableLayout.PREFERRED, TableLayout.MINIMUM, TableLayout.PREFERRED,
						5.0f, TableLayout.PREFERRED, 4.0f } };
		TableLayout layout = new TableLayout(layoutSizes);
		credentialsPanel.setLayout(layout);
		credentialsPanel.setOpaque(false);
		JPanel serverLabelPanel = new JPanel(new BorderLayout());
		serverLabelPanel.setOpaque(false);
		JLabel serverLabel = new JLabel(_localizator.getResourceString("SERVER_PART"));
		serverLabel.setHorizontalAlignment(SwingConstants.LEFT);
		serverLabelPanel.setBorder(new SoloLineBorder(5, UIUtils.dunesGraySeparation));
		serverLabelPanel.add(serverLabel, BorderLayout.WEST);
		serverRemoteLabel = new JLabel(_localizator.getResourceString("SERVER_REMOTE"));
		credentialsPanel.add(serverRemoteLabel, "1,3");
		// Button fuer die Verbindung mit dem Server.
		urlButton = UIUtils.getActionButton("Not set", null, null, null);
		urlButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				Frame parentFrame = UIUtils.getParentFrame(WorkowAndRemoteWorkflowChooser.this.urlButton);
				// The prompt is prefilled with the current text; a null result means the user
				// cancelled, so nothing changes.
				String serverName = StringChooser.chooseString(parentFrame, "Server Name", "Name", urlButton.getText());
				if (serverName != null) {
					urlButton.setText(serverName);
					serverConnectionChanged();
				}

			}
		});
		credentialsPanel.add(urlButton, "3,3");
		JPanel helpPanel = new JPanel();
		helpPanel.setMinimumSize(new Dimension(2, 2));
		helpPanel.setOpaque(false);
		// Spans columns 2 to 3 of the MINIMUM row, so its 2x2 minimum size sets that row's height.
		credentialsPanel.add(helpPanel, "2,4,3,4");
		JPanel credentialLabelPanel = new JPanel(new BorderLayout());
		credentialLabelPanel.setOpaque(false);
		JLabel credentialLabel = new JLabel(_localizator.getResourceString("CREDENTIAL_PART"));
		credentialLabel.setHorizontalAlignment(SwingConstants.LEFT);
		credentialLabelPanel.setBorder(new SoloLineBorder(5, UIUtils.dunesGraySeparation));
		credentialLabelPanel.add(credentialLabel, BorderLayout.WEST);
		credentialStaticLabel = new JLabel(_localizator.getResourceString("STATIC_CREDENTIAL"));
		credentialsPanel.add(credentialStaticLabel, "1,7");
		staticCredentialEditor = new CredentialEditor();
		staticCredentialEditor.setBorder(new EmptyBorder(0, 0, 0, 0));
		staticCredentialEditor.setButtonBorder(new EmptyBorder(0, 0, 0, 0));
		staticCredentialEditor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A changed credential reloads the remote list with the new token.
				serverConnectionChanged();
			}
		});
		credentialsPanel.add(staticCredentialEditor, "3,7");
		return credentialsPanel;
	}

	/**
	 * Erzeugt das Fenster und legt die Eigenschaften fest.
	 */
	private void initialize() {
		// Erste Liste mit lokalen Workflows.
		wfListPanel = new WorkflowFinderListPanel();
		// Both lists report to this object, so a selection on either tab drives the accept action.
		wfListPanel.addListPanelListener(this);
		// Zweite Liste mit Workflows auf einem anderen Server.
		remoteWfListPanel = new RemoteWorkflowListPanel();
		remoteWfListPanel.addListPanelListener(this);
		tabs = UIUtils.getTabbedPane();
		tabs.addTab(_localizator.getResourceString("WORKFLOWS_TAB"), wfListPanel);
		JPanel remotePanel = new JPanel(new BorderLayout());
		remotePanel.setBackground(UIUtils.dunesControlBackground);
		serverConnectionPanel = createCredentialsPanel();
		statusLabel.setUI(new VMOLabelUI());
		// Starts in the error state because the remote list stays empty until a connection
		// succeeds.
		statusLabel.setText(_localizator.getResourceString("SERVER_ERROR"));
		statusLabel.setForeground(VCOColors.REDSTATUSTEXT);
		statusLabel.setBorder(new EmptyBorder(0, 3, 0, 3));
		statusLabel.setOpaque(false);
		JPanel statusPanel = new JPanel(new BorderLayout());
		statusPanel.setBackground(VCOColors.INFOBACKGROUND);
		statusPanel.setBorder(new EmptyBorder(0, 0, 3, 0));
		statusPanel.add(statusLabel, BorderLayout.CENTER);
		remotePanel.add(serverConnectionPanel, BorderLayout.NORTH);
		remotePanel.add(remoteWfListPanel, BorderLayout.CENTER);
		remotePanel.add(statusPanel, BorderLayout.SOUTH);
		tabs.addTab(_localizator.getResourceString("REMOTE_WORKFLOWS_TAB"), remotePanel);
		tabs.setBackground(UIManager.getColor("title-background"));
		tabs.setOpaque(true);
		tabs.setBorder(null);
		// Parallel to options: CANCEL maps to -1 and ACCEPT to 1, and show treats a result of -1
		// as cancel.
		actions = new String[] { _localizator.getResourceString("CANCEL"), _localizator.getResourceString("ACCEPT") };
		options = new int[] { -1, 1 };
	}

	@Override
	public Collection show(Window main) {
		if (main instanceof Frame) {
			chooser = new ChooserDialog((Frame) main, true, actions, options);
		}
		if (main instanceof Dialog) {
			chooser = new ChooserDialog((Dialog) main, true, actions, options);
		}
		chooser.setTitle(_localizator.getResourceString("WORKFLOW_REMOTEWORKFLOW_TITLE"));
		chooser.setContent(tabs);
		chooser.setSize(640, 480);
		chooser.setHeaderText(_localizator.getResourceString("WORKFLOW_REMOTEWORKFLOW_HEADER"));
		// Accept stays disabled until listPanelSelectionChanged reports a non-empty selection.
		chooser.setActionEnabled(1, false);
		chooser.addWindowListener(new WindowAdapter() {

			// Loading is deferred until the dialog window is actually open.
			public void windowOpened(WindowEvent e) {
				wfListPanel.startup();
				remoteWfListPanel.startup();
			}

		});
		UIUtils.centerWindow(chooser);
		if (chooser.showChooser() != -1) {
			// Only the active tab counts; a selection left on the other tab is ignored.
			if (tabs.getSelectedIndex() == 0) {
				return wfListPanel.getSelectedElements();
			} else {
				return remoteWfListPanel.getSelectedElements();
			}
		} else {
			return null;
		}
	}

	@Override
	public void listPanelSelectionChanged(ListPanelEvent e) {
		// chooser is null until show runs, so events arriving earlier are ignored.
		if (chooser != null) {
			// A null or empty selection array disables accept; one or more elements enable it.
			if (e.getNewSelectedElements() != null && e.getNewSelectedElements().length > 0) {
				chooser.setActionEnabled(1, true);
			} else {
				chooser.setActionEnabled(1, false);
			}
		}
	}

	@Override
	public void listPanelDidSelect(ListPanelEvent e) {
		// Closes with value 1, as if ACCEPT were pressed, so show returns the active tab's
		// selection.
		chooser.disposeWithValue(1);
	}

	/**
	 * Laedt die Workflows des entfernten Servers mit der aktuellen
	 * Server-URI und dem aktuellen Credential neu.
	 */
	public void serverConnectionChanged() {
		try {
			// Erzeugt die Factory.
			VSOWebControlFactoryClient factory = new VSOWebControlFactoryClient();
			factory.connectRemoteProxy(clientFactoryConnectionUri);
			// Verbindet und listet alle Workflows auf.
			WorkflowData[] workflows = factory.getAllWorkflows(getRemoteServerUri(), getUserToken());

			// A null result is taken as rejected credentials: the list is cleared and
			// CREDENTIAL_ERROR is shown. On success the status text is cleared.
			if (workflows != null) {
				remoteWfListPanel.setElements(Arrays.asList(workflows));
				statusLabel.setText(null);
			} else {
				remoteWfListPanel.setElements(null);
				statusLabel.setText(_localizator.getResourceString("CREDENTIAL_ERROR"));
			}
		} catch (Exception e) {
			// Any failure, including a connection error, empties the list and shows the
			// exception's message.
			remoteWfListPanel.setElements(null);
			statusLabel.setText(e.getLocalizedMessage());
		}
	}

	/**
	 * liefert die Server-URI
	 * 
	 * @return
	 */
	public String getRemoteServerUri() {
		if (urlButton != null) {
			// Still the initial "Not set" until the user picks a server or setRemoteServerUri is
			// called.
			return urlButton.getText();
		}
		return null;
	}

	/**
	 * Setzt die Ziel-Server-URI (der Workflow)
	 * 
	 * @param remoteServerUri
	 */
	public void setRemoteServerUri(String remoteServerUri) {
		if (urlButton != null) {
			// Setting the text fires no action, so the remote list reloads only when
			// serverConnectionChanged is called.
			urlButton.setText(remoteServerUri);
		}
	}

	/**
	 * liefert das Token
	 * 
	 * @return
	 */
	public UserToken getUserToken() {
		if (staticCredentialEditor != null) {
			Object editorValue = staticCredentialEditor.getEditorValue();
			// Any other editor value, including null, yields null.
			if (editorValue instanceof UserToken) {
				return (UserToken) editorValue;
			}
		}
		return null;
	}

	/**
	 * Setzt das UserToken
	 * 
	 * @param userToken
	 */
	public void setUserToken(UserToken userToken) {
		if (staticCredentialEditor != null) {
			staticCredentialEditor.setEditorValue(userToken);
		}

	}

}
