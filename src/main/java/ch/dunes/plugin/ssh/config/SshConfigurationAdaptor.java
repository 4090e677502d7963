package ch.dunes.plugin.ssh.config;

import ch.dunes.net.InetAddressChecker;
import ch.dunes.plugin.ssh.config.xml.Connection;
import ch.dunes.plugin.ssh.config.xml.Connections;
import ch.dunes.plugin.ssh.config.xml.Folder;
import ch.dunes.plugin.ssh.config.xml.Identity;
import ch.dunes.ssh2.SSH2Session;
import ch.dunes.vso.sdk.conf.ConfigurationError;
import ch.dunes.vso.sdk.conf.WebConfigurationAdaptor;
import ch.dunes.vso.sdk.helper.SDKHelper;

import com.jcraft.jsch.JSchException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

/**
 * Provides the SSH plugin's configuration editor: a tree of connections and their root folders
 * above an inspector panel, plus XML load and save and connectivity checks. JAXB reads the
 * configuration into the shared connections model, and createTree mirrors it as tree nodes. Each
 * node's user object is the model object itself, so edits in an inspector change the model
 * directly. Selecting a node swaps in the matching editor and updates which toolbar actions are
 * enabled, and the create and delete actions change the model list and the tree nodes together
 * before notifying the tree model. initialize must run before createTree or any action, and
 * connections must be set before createTree or the create and delete actions run.
 */
public class SshConfigurationAdaptor implements WebConfigurationAdaptor,
		KeyListener {

	protected Logger log = Logger.getLogger(SshConfigurationAdaptor.class);

	/**
	 * Shared by every instance and by the tree renderer; they are set by initialize, so they stay
	 * null until an instance is first initialized.
	 */
	private static Icon sshIcon;
	private static Icon directoryIcon;

	protected String pluginName;

	protected Connections connections;

	protected JSplitPane splitPane;
	protected JPanel inpsectorPanel;

	protected JTree tree;
	protected DefaultMutableTreeNode rootTreeNode;
	protected ConnectionEditorPanel connectionInspector;
	protected FolderEditorPanel folderInspector;
	protected Object currentSelection;
	/**
	 * Holds connectionInspector, folderInspector or null, and is set together with
	 * currentSelection in changeInspector, so keyReleased can cast the selection to the type that
	 * matches this panel.
	 */
	protected Component currentInspector;

	private static String WEB_APP = "/o11nplugin-ssh-config";

	public String getWebAppContext() {
		return WEB_APP;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	private boolean webConfiguration = false;

	/**
	 * Built when the instance is created, when sshIcon may still be null, so initialize sets the
	 * icon again through putValue.
	 */
	private Action action_createConnection = new AbstractAction(
			"New connection", sshIcon) {
		public void actionPerformed(ActionEvent e) {
			createConnection();
		}
	};

	private Action action_createRootFolder = new AbstractAction(
			"New root folder", directoryIcon) {
		public void actionPerformed(ActionEvent e) {
			createRootFolder();
		}
	};

	private Action action_deleteSeletion = new AbstractAction(
			"Delete selection") {
		public void actionPerformed(ActionEvent e) {
			deleteSelection();
		}
	};

	/**
	 * Builds the UI on the first call and returns the same split pane on later calls.
	 */
	public Component getConfigurationComponent() throws ClassNotFoundException {
		if (splitPane == null) {
			initialize();
		}

		return splitPane;
	}

	/**
	 * Creates the tree, the toolbar and both inspector panels but loads no data; createTree fills
	 * the tree once connections is set.
	 */
	public void initialize() {
		// Load icons
		sshIcon = loadIcon("/o11nplugin-ssh-config-16x16.png");
		directoryIcon = loadIcon("/directory-16x16.png");
		action_createConnection.putValue(Action.SMALL_ICON, sshIcon);
		action_createRootFolder.putValue(Action.SMALL_ICON, directoryIcon);

		// Initialize the spit pane
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setDividerSize(8);

		// Build up the tree
		rootTreeNode = new DefaultMutableTreeNode();

		tree = new JTree(rootTreeNode);

		tree.setCellRenderer(new LocalTreeCellRenderer());
		tree.setShowsRootHandles(true);
		tree.setRootVisible(false);
		tree.setBackground(Color.white);

		JScrollPane scrollPane = new JScrollPane(tree);
		scrollPane.getViewport().setBackground(Color.white);
		scrollPane.setPreferredSize(new Dimension(50, 50)); // Small as possible, will be handled by the splitpane
		scrollPane.setMinimumSize(new Dimension(20, 20));
		scrollPane.setBorder(new LineBorder(Color.darkGray));

		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(createToolBar(), BorderLayout.NORTH);

		topPanel.add(scrollPane);

		splitPane.setTopComponent(topPanel);

		inpsectorPanel = new JPanel(new GridLayout()); // GridLayout, because the component should occupy all the space
		splitPane.setBottomComponent(inpsectorPanel);

		splitPane.setBorder(new EmptyBorder(0,0,0,0));
		
		connectionInspector = createConnectionInspector();
		connectionInspector.setEditable(true);
		
		folderInspector = createFolderInspector();
		folderInspector.setEditable(true);
		
		// Every selection change, including those made by the create and delete actions, swaps the
		// inspector first, so currentSelection is up to date when validateActions reads it.
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				changeInspector();
				validateActions();
			}
		});
	}

	/**
	 * Takes the user object of the selected node and shows the matching editor after filling it
	 * from the model; with no selection or any other object, the bottom panel is left empty.
	 */
	private void changeInspector() {

		Object sel = null;
	
		Object oldSelection = currentSelection;
		
		if (tree.getSelectionPath() != null) {
			sel = ((DefaultMutableTreeNode) tree.getSelectionPath()
					.getLastPathComponent()).getUserObject();
			if (sel instanceof Connection) {
				currentInspector = connectionInspector;
				connectionInspector.updateField((Connection) sel);
			} else if (sel instanceof Folder) {
				currentInspector = folderInspector;
				folderInspector.updateField((Folder) sel);
			} else {
				currentInspector = null;
			}
		} else {
			currentInspector = null;
		}

		currentSelection = sel;

		// Removing and adding children of a panel that is already shown does not lay it out again,
		// hence the revalidate and repaint that follow.
		inpsectorPanel.removeAll();
		
		if (currentInspector != null) {
			inpsectorPanel.add(currentInspector);
		}

		inpsectorPanel.revalidate();
		inpsectorPanel.repaint();
	}

	/**
	 * New connection is never disabled here; adding a folder needs a selected connection because
	 * folders sit directly under connections, and delete needs a selected connection or folder.
	 */
	private void validateActions() {

		if (currentSelection instanceof Connection) {
			action_createRootFolder.setEnabled(true);
			action_deleteSeletion.setEnabled(true);
		} else if (currentSelection instanceof Folder) {
			action_createRootFolder.setEnabled(false);
			action_deleteSeletion.setEnabled(true);
		} else {
			action_createRootFolder.setEnabled(false);
			action_deleteSeletion.setEnabled(false);
		}
		
	}

	private ConnectionEditorPanel createConnectionInspector() {

		return new ConnectionEditorPanel(this);
	
	}

	private FolderEditorPanel createFolderInspector() {

		return new FolderEditorPanel(this);
	
	}

	/**
	 * Returns null when the resource is not found, leaving the buttons and tree nodes without an
	 * icon.
	 */
	private static Icon loadIcon(String resourceName) {

		URL url = SshConfigurationAdaptor.class.getResource(resourceName);

		Image img = null;
		if (url != null) {
			img = Toolkit.getDefaultToolkit().getImage(url);
		}

		if (img != null) {
			return new ImageIcon(img);
		}

		return null;
	}

	/**
	 * Appends one node per connection and one child per root folder, using the model objects as
	 * user objects, then tells the model that the whole structure changed. Because the root is
	 * hidden, row 0 is the first connection, so selecting it opens that connection's editor; with
	 * no connections nothing is selected.
	 */
	public void createTree() {

		for (Connection connection : connections.getConnection()) {
			DefaultMutableTreeNode connectionNode = new DefaultMutableTreeNode(
					connection);
			rootTreeNode.add(connectionNode);

			if (connection.getRootFolders() != null) {
				for (Folder folder : connection.getRootFolders().getRootFolder()) {
					DefaultMutableTreeNode folderNode = new DefaultMutableTreeNode(folder);
					connectionNode.add(folderNode);
				}
			}
		}

		((DefaultTreeModel) tree.getModel()).nodeStructureChanged(rootTreeNode);
		tree.setSelectionRow(0);
	}

	/* (non-Javadoc)
	 * @see ch.dunes.vso.sdk.conf.WebConfigurationAdaptor#loadConfiguration(java.io.InputStream)
	 */
	public void loadConfiguration(InputStream stream) throws IOException {

		// Only a stream opened here is closed here; a stream passed in by the caller stays open.
		boolean closeIt = false;

		if (stream == null) {
			// Retrieve the data for local plugin configuration
			String path = SDKHelper
					.getConfigurationPathForPluginName(pluginName);

			if (new File(path).exists() == false) {
				// Create a new empty configuration if not found
				log
						.info("loadConfiguration() --> Unable to find xml configuration file '"
								+ path + "'");
				connections = new Connections();
				return;
			}

			stream = new FileInputStream(path);
			closeIt = true;
		}

		try {

			JAXBContext jc = JAXBContext
					.newInstance("ch.dunes.plugin.ssh.config.xml", getClass()
							.getClassLoader());

			// create an Unmarshaller
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			// The JAXB context is given this class's loader, so the classes of the xml package are
			// looked up through the plugin's own loader.
			connections = (Connections) unmarshaller.unmarshal(stream);

			if (connections == null) {
				// Create a new empty configuration if nothing was read
				connections = new Connections();
			}

		} catch (Exception e) {
			// Error when parsing the xml file
			log
					.warn("loadConfiguration() --> Unable to parse xml configuration content, error '"
							+ e.getMessage() + "'");
			// Any failure while reading is logged and replaced by an empty configuration instead
			// of being thrown, so a corrupt file looks empty to the caller.
			connections = new Connections();
		}

		if (closeIt) {
			stream.close();
		}
	}

	/* (non-Javadoc)
	 * @see ch.dunes.vso.sdk.conf.WebConfigurationAdaptor#saveConfiguration(java.io.OutputStream)
	 */
	public void saveConfiguration(OutputStream stream) throws IOException {

		boolean closeIt = false;

		// As in loadConfiguration, a null stream targets the plugin's local configuration file,
		// which FileOutputStream creates or truncates before marshalling starts.
		if (stream == null) {
			// Retrieve the data for local plugin configuration
			String path = SDKHelper
					.getConfigurationPathForPluginName(pluginName);
			stream = new FileOutputStream(path);
			closeIt = true;
		}

		try {

			JAXBContext jc = JAXBContext
					.newInstance("ch.dunes.plugin.ssh.config.xml", getClass()
							.getClassLoader());

			Marshaller m = jc.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			m.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, "http://schemas.example/vs-o/o11nplugin-ssh-config-plugin.xsd");

			m.marshal(connections, stream);

		} catch (Exception e) {
			// Error when writing the xml file
			String message = "saveConfiguration() --> Unable to parse xml configuration file , error '"
					+ e.getMessage() + "'";

			log.error(message);

			// Closes the stream opened here before throwing; an error on close is dropped, so the
			// marshalling error is the one reported.
			if (closeIt) {
				try {
					stream.close();
				} catch (IOException ignored) {
				}
			}

			throw new IOException(message);
		}

		if (closeIt) {
			stream.close();
		}
	}

	/**
	 * The buttons share the Action objects, so enabling or disabling an action in validateActions
	 * also changes its button.
	 */
	public JToolBar createToolBar() {

		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		toolbar.setRollover(true);

		JButton button;

		button = new JButton(action_createConnection);
		toolbar.add(button);

		button = new JButton(action_createRootFolder);
		toolbar.add(button);

		button = new JButton(action_deleteSeletion);
		toolbar.add(button);

		return toolbar;
	}

	/**
	 * Adds a placeholder connection at the end of both the model list and the root node, so the
	 * new child index is the child count minus one, for example 2 when two connections existed
	 * before.
	 */
	public void createConnection() {

		Connection newConnection = new Connection();
		newConnection.setHostName("New host");

		connections.getConnection().add(newConnection);

		DefaultMutableTreeNode	connectionNode = new DefaultMutableTreeNode(newConnection);
		rootTreeNode.add(connectionNode);
		
		int[] inserted = new int[] { rootTreeNode.getChildCount() - 1 };

		((DefaultTreeModel) tree.getModel()).nodesWereInserted(rootTreeNode, inserted);
		
		// Select the new node
        TreePath path = new TreePath(new Object[] {rootTreeNode, connectionNode});
        // Selecting the new path fires the selection listener, which opens the connection editor
        // on the new entry.
        tree.setSelectionPath(path);
	}

	/**
	 * Does nothing unless a connection is selected; the RootFolders holder is created on first use
	 * because a loaded connection may have none.
	 */
	public void createRootFolder() {

		if (currentSelection instanceof Connection) {
			
			Connection connection = (Connection)currentSelection;
			
			Connection.RootFolders rootFolders = connection.getRootFolders();
			
			if (rootFolders == null) {
				rootFolders = new Connection.RootFolders();
				connection.setRootFolders(rootFolders);
			}
			
			Folder newFolder = new Folder();
			newFolder.setPath("New path");
			
			rootFolders.getRootFolder().add(newFolder);
			
			DefaultMutableTreeNode	folderNode = new DefaultMutableTreeNode(newFolder);
	        		
			TreePath path = tree.getSelectionPath();

			// The selected node is the connection's node, so the folder becomes its last child, at
			// index child count minus one.
			DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent();
	        parentNode.add(folderNode);

			int[] inserted = new int[] { parentNode.getChildCount() - 1 };

			((DefaultTreeModel) tree.getModel()).nodesWereInserted(parentNode, inserted);
		
			// Select the new node
	        path = path.pathByAddingChild( folderNode );
	        // Selecting the new folder's path switches the inspector to the folder editor and
	        // disables New root folder.
	        tree.setSelectionPath(path);
	        
		}
	
	}

	/**
	 * Removes the selected object from the model and its node from the tree, then selects the row
	 * above: deleting at row 3 selects row 2, and deleting at row 0 selects row 0, which is the
	 * next node if one remains.
	 */
	public void deleteSelection() {
		
		DefaultMutableTreeNode node = tree.getSelectionPath() == null ? null : (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent();

		if (node != null) {
			
			Object obj = node.getUserObject();
			
			if (obj instanceof Connection) {
				
			   // The row is read before removal, because once the node is removed it has no row.
			   int row = tree.getSelectionRows()[0];
			   
			   Connection sshConnection = (Connection) obj;
			   
			   this.connections.getConnection().remove(sshConnection);			   
			   
			   // The index must be read before remove detaches the node, since nodesWereRemoved
			   // needs both the old index and the removed node.
			   int[] deleted = new int[] { rootTreeNode.getIndex( node ) };
			   
			   rootTreeNode.remove(node);
			   
			   Object[] removed = new Object[] { node };
			   			   
			   ((DefaultTreeModel) tree.getModel()).nodesWereRemoved(rootTreeNode, deleted, removed);
			   
			   row--;
			   row = row < 0 ? 0 : row;
			   tree.setSelectionRow(row);
			   
			} else if (obj instanceof Folder) {

				// A folder node's parent is its connection node, as createTree and
				// createRootFolder build it.
				DefaultMutableTreeNode connectionNode = (DefaultMutableTreeNode)node.getParent();
				Connection connection = (Connection)connectionNode.getUserObject();
				   
			   int row = tree.getSelectionRows()[0];
			   
			   Folder rootFolder = (Folder) obj;
			   
			   connection.getRootFolders().getRootFolder().remove(rootFolder);			   
			   
			   int[] deleted = new int[] { connectionNode.getIndex( node ) };
			   
			   connectionNode.remove(node);
			   
			   Object[] removed = new Object[] { node };
			   			   
			   ((DefaultTreeModel) tree.getModel()).nodesWereRemoved(connectionNode, deleted, removed);
			   
			   row--;
			   row = row < 0 ? 0 : row;
			   tree.setSelectionRow(row);
			}
		}
			
	}


	public void keyPressed(KeyEvent e) {
		
	}

	/**
	 * Called from both editor text fields: writes the field into the selected model object on
	 * every key release, then marks the node changed so the renderer shows the new label at once.
	 */
	public void keyReleased(KeyEvent e) {

		if (currentInspector instanceof ConnectionEditorPanel) {
			((ConnectionEditorPanel)currentInspector).fillObject((Connection)currentSelection);
		} else if (currentInspector instanceof FolderEditorPanel) {
			((FolderEditorPanel)currentInspector).fillObject((Folder)currentSelection);
		}

		DefaultMutableTreeNode seletedNode = (DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent();
		
		((DefaultTreeModel) tree.getModel()).nodeChanged( seletedNode );
		
	}

	public void keyTyped(KeyEvent e) {

	}
	
	/**
	 * Returns a single warning when nothing is loaded; otherwise it returns one error per failed
	 * check, and an empty array when every connection passes.
	 */
	public ConfigurationError[] validateConfiguration() {
	
		if (connections == null || connections.getConnection() == null) {
			return new ConfigurationError[] { 
					new ConfigurationError(
							ConfigurationError.Severity.Warning,
							"No SSH connection defined",
							null)
					};
		}
		
		Vector<ConfigurationError> errors = new Vector<ConfigurationError>();
		Connection connection;
		InetAddress hostAddress;
		
		// Scan each connection and test if they can be reached
		for (int i=0; i<connections.getConnection().size(); i++) {
			
			connection = connections.getConnection().get(i);
			
			// Test ip connectivity first
			try {
 			    // A failed lookup or reachability check is recorded but does not skip the SSH
 			    // login test below.
 			    hostAddress = Inet4Address.getByName( connection.getHostName());
				InetAddressChecker.isReachable(hostAddress, connection.getPort());
				
			} catch (UnknownHostException e) {
				errors.add(
						   new ConfigurationError(
								    ConfigurationError.Severity.Error,
								    "Unable to find the host name '"+ connection.getHostName() +"'",
								    null)
							);
				log.error(e);
			} catch (IOException e) {
				errors.add(
						   new ConfigurationError(
								    ConfigurationError.Severity.Error,
								    "Unable to reach the host name '"+ connection.getHostName() +"', reason : " + e.getMessage(),
								    null)
							);
				log.error(e);
			}
			
			if (connection.getIdentity() != null) {
				
				Identity identity = connection.getIdentity();

				// Test if we can connect to the SSH server
				try {

					// Password login is tried when a standard identity exists, and the certificate
					// is used only when there is no standard identity; a connection with no
					// identity gets only the network check.
					if (identity.getStandard() != null) {

						SSH2Session ssh2Session = new SSH2Session(connection.getHostName(), 
																  identity.getStandard().getUserName(), 
																  connection.getPort());

						ssh2Session.connectWithPassword(identity.getStandard().getPassword());
						// Each test session is closed right after a successful connect, because it
						// is opened only to prove that login works.
						ssh2Session.disconnect();
						
					} else if (identity.getCertificate() != null) {
						
						SSH2Session ssh2Session = new SSH2Session(connection.getHostName(), 
																  identity.getCertificate().getUserName(), 
																  connection.getPort());

						ssh2Session.connectWithIdentity(identity.getCertificate().getCertificatePath(), 
																	  identity.getCertificate().getPassphrase());
						
						ssh2Session.disconnect();
					}
					
				} catch (JSchException e) {
					errors.add(
							   new ConfigurationError(
									   	ConfigurationError.Severity.Error,
									   	"Unable to find a SSH server on the host name '"+ connection.getHostName() +"', reason : " + e.getMessage(),
									   	null)
							  );
					log.error(e);
					
				} catch (FileNotFoundException e) {
					errors.add(
							   new ConfigurationError(
									   	ConfigurationError.Severity.Error,
									   	"Unable to find the certificate file '"+ identity.getCertificate().getCertificatePath() +"' for the host name '" + connection.getHostName() + "', reason : " + e.getMessage(),
									   	null)
							  );
					log.error(e);
				}

			}
		}

		return errors.toArray(new ConfigurationError[errors.size()]);
	}

	// 
	// <<-- Inner classes
	//
	
	protected class LocalTreeCellRenderer extends DefaultTreeCellRenderer {

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {

			Object content = ((DefaultMutableTreeNode) value).getUserObject();

			// DefaultTreeCellRenderer returns itself from this call, so the cast is to this same
			// renderer, which then gets the model's icon and text; nodes holding other objects
			// keep the default look.
			LocalTreeCellRenderer result = (LocalTreeCellRenderer) super
					.getTreeCellRendererComponent(tree, value, sel, expanded,
							leaf, row, hasFocus);

			if (content instanceof Connection) {
				result.setIcon(sshIcon);
				String text = ((Connection) content).getHostName();
				result.setText(text);
			} else if (content instanceof Folder) {
				result.setIcon(directoryIcon);
				String text = ((Folder) content).getPath();
				result.setText(text);
			}

			return result;
		}
	}

	// ===================================
	// Used only for local test
	public static void main(String[] args) {
		// Shows the editor in a window without loading any configuration, so the tree starts
		// empty.
		JFrame frame = new JFrame("SshConfigurationAdaptor Test");

		try {
			System.setProperty("jboss.server.home.dir", "C:/VS-O.v3.0");
			SshConfigurationAdaptor adaptor = new SshConfigurationAdaptor();
			frame.getContentPane().add(adaptor.getConfigurationComponent());
			frame.setSize(640, 480);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setVisible(true);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public Connections getConnections() {
		return connections;
	}

	public void setConnections(Connections connections) {
		this.connections = connections;
	}

	public boolean isWebConfiguration() {
		return webConfiguration;
	}

	public void setWebConfiguration(boolean webConfiguration) {
		this.webConfiguration = webConfiguration;
	}
	

}
