/*
 * Drives the inspector and menus for one policy template category. A General tab edits the name
 * and description, and an Access Rights tab comes from the superclass. The actions create or
 * import templates, add, move and delete subcategories, synchronize nested templates and list
 * locally modified ones. Each action works on the category returned by getDataObject and reaches
 * the server through that category's factory. initialize must run before the field, inspector or
 * setEditable methods are used, because it builds the components they touch. After a server change
 * the code patches the cached parent lists and tells the viewer pane to refresh or reselect, and
 * exceptions go to the pane's error handler.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.chooser.ViewerViewChooser;
import ch.dunes.gui.viewer.chooser.ViewerViewChooserAdaptor;
import ch.dunes.io.FileHelper;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.PolicyTemplateCategoryHelper;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.dunes.xml.XmlPolicyContentReader;
import ch.dunes.model.pkg.PackageHelper;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.util.Localizator;
import ch.dunes.util.URI;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.synch.SynchronizerHelper;
import ch.dunes.vso.app.util.LocallyModifiedDialog;
import ch.dunes.vso.app.util.PolicyFileManager;
import ch.dunes.vso.app.util.PolicyTemplateFileFilter;
import ch.dunes.vso.app.views.PolicyTemplateView;
import ch.dunes.vso.list.GenericListPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;

public class Controller_PolicyTemplateCategory extends AccessRightsOwnerController {

	/**
	 * Built by initialize and returned as both the editor component and the inspector, so both are
	 * null until initialize has run.
	 */
	private JTabbedPane tabInspector;
	private JTextField tfName;
	private JTextArea taDescription;
	private JPopupMenu popupMenu;
	private JToolBar toolBar;
	/**
	 * Built on the first call to getSelectionMenuItems and reused after that.
	 */
	private JComponent[] menuItems;

	/**
	 * Enabled by validateActions only when allowsDelete passes; deleteThis runs the same check
	 * again before it does anything.
	 */
	protected Action action_deleteThis = new AbstractAction(
			getResourceString( "DELETE_MENU" ),
			UIUtils.getIconImage( this, 
					"/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png" ) ) {
		public void actionPerformed( ActionEvent e ) {
			deleteThis();
		}
	};
	
	protected Action action_newPolicyTemplate = new AbstractAction(
			getResourceString( "ADD_POLICY_TEMPLATE" ),
			UIUtils.getIconImage( this, 
					"/ch/dunes/gui/graphics/buttons/addPolicyTemplate_16x16.png" ) ) {
		public void actionPerformed( ActionEvent e ) {
			newPolicyTemplate();
		}
	};
	
	protected Action action_importPolicyTemplate = new AbstractAction(
			getResourceString( "IMPORT_POLICY_TEMPLATE" ),
			UIUtils.getIconImage( this, 
					"/ch/dunes/gui/graphics/buttons/import_16x16.png" ) ) {
		public void actionPerformed( ActionEvent e ) {
			importPolicyTemplate();
		}
	};
	
	
	protected Action action_addPolicyTemplateCategory = new AbstractAction(
			getResourceString( "ADD_POLICY_TEMPLATE_CATEGORY" ),
			UIUtils.getIconImage( this, 
					"/ch/dunes/gui/graphics/buttons/newTemplateCategory_16x16.png" ) ) {
		public void actionPerformed( ActionEvent e ) {
			addPolicyTemplateCategory();
		}
	};


	protected Action action_movePolicyTemplateCategory = new AbstractAction(
			getResourceString( "MOVE_POLICY_TEMPLATE_CATEGORY" ),
			UIUtils.getIconImage( this, 
					"/ch/dunes/gui/graphics/buttons/move_16x16.png" ) ) {
		public void actionPerformed( ActionEvent e ) {
			movePolicyTemplateCategory();
		}
	};


	/**
	 * Collects every template in this category and in all nested subcategories, then hands that
	 * flat collection to the synchronizer along with the category's factory.
	 */
	protected Action action_synchronize = new AbstractAction(
			getResourceString( "SYNCHRONIZE_MENU" ),
			UIUtils.getIconImage( this, 
					"/ch/dunes/gui/graphics/buttons/synchronize_16x16.png" ) ) {
		public void actionPerformed( ActionEvent e ) {
			Collection<IPackageable> elements = new Vector<IPackageable>();
			addCategory( elements, getPolicyTemplateCategory() );
			SynchronizerHelper.synchronizeElements( getViewerPane(), 
					elements, (IVSOFactoryClient)getPolicyTemplateCategory().getFactory() );
		}
		// Recurses depth-first: for a category holding templates T1 and T2 and one subcategory
		// holding T3, the result is T1, T2, T3. Categories themselves are never added, only their
		// templates.
		public void addCategory( Collection<IPackageable> elements, PolicyTemplateCategory cat ) {
			elements.addAll( cat.getPolicyTemplates() );
			Collection<PolicyTemplateCategory> subs = cat.getPolicyTemplateCategorys();
			for ( PolicyTemplateCategory cat2: subs ) {
				addCategory( elements, cat2 );
			}
		}
	};


	/**
	 * Shown in menus only when the JVM system property checked in getPopupMenu and
	 * getSelectionMenuItems is true; it opens a dialog with the templates of the whole subtree
	 * that the versioning helper reports as locally modified.
	 */
	protected Action action_showLocallyModified = new AbstractAction(
			getResourceString( "SHOW_LOCALLY_MODIFIED" ),
			UIUtils.getIconImage( this, 
					"/ch/dunes/gui/graphics/buttons/showLocallyModified_16x16.png" ) ) {
		public void actionPerformed( ActionEvent e ) {
			Collection<PolicyTemplate> allElements = 
				PolicyTemplateCategoryHelper.getAllPolicyTemplatesOfCategory(
						getPolicyTemplateCategory() );
			Collection<IVersionable> locallyModifiedElements = 
				VersionableHelper.getLocallyModifiedElements( allElements );
			new LocallyModifiedDialog( locallyModifiedElements );
		}
	};



	/**
	 * Constructor with a resource localizator and an action map.
	 * @param local the resource localizator
	 * @param map the action map to use
	 */
	public Controller_PolicyTemplateCategory( Localizator local, ActionMap map ) {
		super( local, map );
	}

	/**
	 * Builds the two-tab inspector. Until this runs, tfName and taDescription stay null, so
	 * updateFields, updateObject and setEditable depend on it having been called.
	 */
	public void initialize() {
		this.tabInspector = UIUtils.getTabbedPane();
		tabInspector.setBackground( UIManager.getColor( "title-background" ) );
		tabInspector.setOpaque( false );
		tabInspector.setBorder( null );
		JPanel general = createGeneralPanel(); 
		tabInspector.add( getResourceString( "GENERAL_TAB" ), general );
		tabInspector.add( getResourceString( "ACCESS_RIGHTS_TAB" ),
			getAccessRightsEditor() );
	}

	/**
	 * Lays out the name field in row 0 and the description area in row 1, then adds a separator in
	 * row 2.
	 */
	private JPanel createGeneralPanel() {
		JPanel generalPanel = new JPanel( new BorderLayout() );
		generalPanel.setUI( new VMOLightPanelUI() );
		generalPanel.setOpaque( true );

		JPanel centerPanel = new JPanel();
		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		centerPanel.setLayout( layout );
		centerPanel.setOpaque( false );
		c.fill = GridBagConstraints.HORIZONTAL;
		int pos = 0;
		c.insets = new Insets( 4, 2, 4, 2 );
		c.weighty = 0;
		tfName = ControllerHelper.createTextField( centerPanel, pos++, 
				getResourceString( "NAME_FIELD" ), layout, c, null );
		taDescription = ControllerHelper.createTextArea( centerPanel, pos++,
				getResourceString( "DESCRIPTION" ), 
				layout, c, null );
		JSeparator lower = new JSeparator();
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.NONE;
		// The separator row takes weighty 1.0 while the field rows keep 0, so all extra vertical
		// space goes to that last row and the fields stay packed at the top.
		c.weighty = 1.0;
		c.gridy = pos++;
		layout.setConstraints( lower, c );
		centerPanel.add( lower );

		generalPanel.add( centerPanel, BorderLayout.CENTER );

		return generalPanel;
	}

	/**
	 * Returns the edited policy template category.
	 * @return the edited policy template category
	 */
	public PolicyTemplateCategory getPolicyTemplateCategory() {
		return (PolicyTemplateCategory)getDataObject();
	}

	@Override
	public JComponent getEditorComponent() {
		return tabInspector;
	}

	public JComponent getInspector() {
		return tabInspector;
	}

	/**
	 * Entering edit mode only unlocks the two text fields and the superclass state; nothing is
	 * written until doSave.
	 */
	@Override
	public void startEdition() {
		setEditable( true );
	}

	/**
	 * Always accepts the content: an empty or duplicate name is not rejected at save time.
	 */
	public boolean validateContent() {
		return true;
	}

	/**
	 * Sends the category to the server first and saves access rights only if that succeeds. If
	 * either step throws, the error is shown and cancelEdition reverts the access rights; the name
	 * and description already copied onto the object are not rolled back here.
	 */
	public void doSave() {
		PolicyTemplateCategory pol = getPolicyTemplateCategory();
		try {
			((IVSOFactory)pol.getFactory()).updatePolicyTemplateCategory( pol );
			saveAccessRights();
		}
		catch ( Exception e ) {
			this.getViewerPane().errorHandler( e );
			this.cancelEdition();
		}
	}

	/**
	 * Editing needs two things: the user's edit right on the category and the server's permission
	 * for the update method. Any exception from the permission check counts as a refusal.
	 */
	@Override
	public boolean isEditionAllowed() {
		boolean ok = AccessRightsHelper.canEdit( this.getPolicyTemplateCategory() );
		if ( ok ) {
			VSOFactoryClient factory = 
				(VSOFactoryClient)this.getPolicyTemplateCategory().getFactory();
			try {
				factory.checkIfMethodAllowed( "updatePolicyTemplateCategory" );
			}
			catch ( Exception ex ) {
				ok = false;
			}
		}

		return ok;
	}

	/**
	 * Does nothing when no category is selected, so the fields keep their previous text.
	 */
	public void updateFields() {
		PolicyTemplateCategory pol = getPolicyTemplateCategory();
		if ( pol != null ) {
			tfName.setText( pol.getName() );
			taDescription.setText( pol.getDescription() );
		}
	}

	/**
	 * Copies both fields onto the given object and always returns null.
	 */
	public String updateObject( Object modelObject ) {
		PolicyTemplateCategory pol = (PolicyTemplateCategory)modelObject;
		pol.setName( tfName.getText() );
		pol.setDescription( taDescription.getText() );

		return null;
	}

	public JComponent getInitialFocusOwner() {
		return tfName;
	}

	/**
	 * Update the state of the tab components
	 */
	@Override
	public void setEditable( boolean flag ) {
		super.setEditable( flag );
		UIUtils.setComponentState( tfName, flag );
		UIUtils.setComponentState( taDescription, flag );
	}


	/**
	 * ret starts at 1 so that an empty category is deleted without a prompt; only a category with
	 * templates or subcategories asks for confirmation, and a result of -1 cancels.
	 */
	private void deleteThis() {
		PolicyTemplateCategory pt = getPolicyTemplateCategory();
		Frame f = UIUtils.getParentFrame( this.tabInspector );
		int ret = 1;
		if ( !allowsDelete() ) {
			return;
		}
		if ( (pt.getPolicyTemplates().size() > 0)
				|| (pt.getPolicyTemplateCategorys().size() > 0) ) {
			ret = DialogHelper.confirmeDelete( f,
					getResourceString( "POLICY_TEMPLATE_CATEGORY" ) );
		}

		// The delete request goes to the server first; the local lists and the viewer are changed
		// only after it returns without an exception.
		if ( ret != -1 ) {
			VSOFactoryClient factory = (VSOFactoryClient)pt.getFactory();
			try {
				factory.deletePolicyTemplateCategory( pt );
				// After the server delete, the category is also dropped from its parent's list, or
				// from the server object's root list at the top level, then from the viewer and from
				// any open list panels.
				if ( pt.getParentPolicyTemplateCategory() != null ) {
					pt.getParentPolicyTemplateCategory().getPolicyTemplateCategorys().remove( pt );
				}
				else {
					factory.getServerObject().getRootPolicyTemplateCategorys().remove( pt );
				}
				getViewerPane().deleteCurrentSelection();
				GenericListPanel.notifyObjectDeleted( pt );
			}
			catch ( Exception e ) {
				getViewerPane().errorHandler( e );
			}
		}
    }

    /**
     * Does nothing when no category is selected. Import needs only the edit right, while new,
     * move, add and synchronize also need the server permission check inside isEditionAllowed;
     * access-rights editing needs the admin right.
     */
    public void validateActions() {
    	if ( getPolicyTemplateCategory() != null ) {
			this.action_deleteThis.setEnabled( allowsDelete() );
			this.action_newPolicyTemplate.setEnabled( isEditionAllowed() );
			this.action_importPolicyTemplate.setEnabled(
					AccessRightsHelper.canEdit( getPolicyTemplateCategory() ) );
			this.action_movePolicyTemplateCategory.setEnabled( isEditionAllowed() );
			this.action_addPolicyTemplateCategory.setEnabled( isEditionAllowed() );
			this.action_synchronize.setEnabled( isEditionAllowed() );
			this.action_editAccessRights.setEnabled(
					AccessRightsHelper.canAdmin( getPolicyTemplateCategory() ) );
    	}
	}

	/**
	 * With the ALLOWS_DELETE_NON_EMPTY_CATEGORY preference set, any category may be deleted;
	 * otherwise it must have no templates and no subcategories. In both cases isEditionAllowed
	 * must also pass.
	 */
	private boolean allowsDelete() {
		boolean deleteIt = false;
		if ( Application.getDefaultApplication().getBooleanPreference(
			"ALLOWS_DELETE_NON_EMPTY_CATEGORY" ) ) {
			deleteIt = true;
		}
		else {
			deleteIt = (getPolicyTemplateCategory().getPolicyTemplates().size() == 0)
				&& (getPolicyTemplateCategory().getPolicyTemplateCategorys().size() == 0);
		}
		if ( deleteIt ) {
			deleteIt = this.isEditionAllowed();
		}
		return deleteIt;
	}
	
	/**
	 * Reverts only the access rights editor; the text fields are left as they are.
	 */
	@Override
	public void cancelEdition() {
		this.revertAccessRights();
	}

	/**
	 * Asks for a name; a null choice means the dialog was cancelled and nothing happens.
	 */
	protected void newPolicyTemplate() {
		JFrame frame = (JFrame)UIUtils.getParentFrame( this.tabInspector );
		PolicyTemplateCategory rootCategory = getPolicyTemplateCategory();
		VSOFactoryClient factory = (VSOFactoryClient)getPolicyTemplateCategory().getFactory();
		String choice = StringChooser.chooseString( frame,
				getResourceString( "POLICY_TEMPLATE_NAME_TITLE" ),
				getResourceString( "NAME_FIELD" ),
				getResourceString( "NEW_POLICY_TEMPLATE" ) );
		if ( choice != null ) {
			Collection col = rootCategory.getPolicyTemplates();
			Iterator iter = col.iterator();
			// The name must be unique only among this category's direct templates, compared with
			// case-sensitive equals; templates in subcategories are not checked.
			while( iter.hasNext() ) {
				PolicyTemplate pol = (PolicyTemplate)iter.next();
				if ( pol.getName().equals( choice ) ) {
					DialogHelper.elementAlreadyExist( frame );
					return;
				}
			}

			try {
				// A new template starts at version 0.0.0 and type 0 and is linked to this category
				// before insertion.
				PolicyTemplate policyTemplate = 
					new PolicyTemplate( null, null );
				policyTemplate.setName( choice );
				policyTemplate.setVersion( "0.0.0" );
				policyTemplate.setType( 0 );
				policyTemplate.setPolicyTemplateCategory( getPolicyTemplateCategory() );
				// The object returned by the factory replaces the local one, and that returned
				// object is what goes into the category's list and the viewer.
				policyTemplate = factory.insertPolicyTempate( policyTemplate );
				getPolicyTemplateCategory().getPolicyTemplates().add( policyTemplate );
				getViewerPane().insertObjectInSelection( policyTemplate, true );
				// With the AUTO_EDIT_NEW_CREATED preference on, the frame that has focus after the
				// insert is switched into edit mode.
				if ( Application.getDefaultApplication().getBooleanPreference(
						"AUTO_EDIT_NEW_CREATED" ) ) {
					Application.getDefaultApplication().getFocusFrame().startEdition();
				}
			}
			catch ( Exception ex ) {
				getViewerPane().errorHandler( ex );
			}
		}
	}

	/**
	 * Opens a multi-select chooser at the last saved location and imports each chosen file in
	 * order through the private overload. Each file succeeds or fails on its own, because the
	 * overload handles its own errors and returns null.
	 */
	public void importPolicyTemplate() {
		JFrame frame = (JFrame)UIUtils.getParentFrame( this.tabInspector );
		String filePath = Application.getDefaultApplication().getPreference(
				"RESOURCE_LAST_SAVE_LOCATION" );
		JFileChooser chooser = new JFileChooser( filePath );
		chooser.addChoosableFileFilter( new PolicyTemplateFileFilter() );
	    chooser.setMultiSelectionEnabled( true );
	    int returnVal = chooser.showOpenDialog( frame );
        if ( returnVal == JFileChooser.APPROVE_OPTION ) {
        	File[] f = chooser.getSelectedFiles();
        	String fName = null;
        	PolicyTemplate pt = null;
        	for ( int i = 0; i < f.length; i++ ) {
        		File file = f[i];
            	fName = file.getAbsolutePath();
            	pt = importPolicyTemplate( fName );
        	}
        	
            // The directory saved for next time is the one of the last file in the selection.
            String dir = FileHelper.getDirectory( fName );
            Application.getDefaultApplication().setPreference(
            	"RESOURCE_LAST_SAVE_LOCATION", dir );
        }
	}

	/**
	 * @param path the path to the file to import
	 * @return the imported policyTemplate if one has been imported, null otherwise
	 */
	private PolicyTemplate importPolicyTemplate( String path ) {
		JFrame frame = (JFrame)UIUtils.getParentFrame( this.tabInspector );
		VSOFactoryClient factory = (VSOFactoryClient)getPolicyTemplateCategory().getFactory();
		XmlPolicyContentReader reader = new XmlPolicyContentReader();
		try {
			PolicyFileManager fm = new PolicyFileManager( path );
			fm.readContent();
			String xmlContent = fm.getContentAsString();
			String xmlVersionHistory = fm.getVersionHistoryContent();
			PolicyTemplate policyTemplate = (PolicyTemplate)reader.readFromXml( xmlContent );
			// A parse error in the template XML shows an import error and stops before anything
			// reaches the server.
			if ( reader.hasError() ) {
				DialogHelper.importFileError( frame, "Not a valid policy template file" );
				return null;
			}
			policyTemplate.getPolicyContent().setObfuscationOwner( fm.getOwner() );
			policyTemplate.setPolicyTemplateCategory( getPolicyTemplateCategory() );
			boolean doIt = true;
			// Only a template that carries an id can already exist on the server. In that case the
			// server copy's category is invalidated and the import status for this id and version
			// decides what happens next.
			if ( policyTemplate.getId() != null ) {
				URI uri = URIGenerator.toUri( policyTemplate );
				PolicyTemplate old = (PolicyTemplate)URIGenerator.fromUri( 
						uri, factory, ConvertorContext.REMOTE_CONTEXT );
				if ( old != null ) {
					old.getPolicyTemplateCategory().invalidate();
				}
				int check = PackageHelper.getImportStatus( factory, uri, 
						policyTemplate.getVersion() );
				// A status of 0 asks the user to confirm and shows the server and file versions,
				// and -1 from that dialog cancels. A status of -1 shows a dialog and stops. Any
				// other value continues with the import.
				if ( check == 0 ) {
					String message = 
					"Server version : " + old.getVersion() + "\n"
					+ "File version : " + policyTemplate.getVersion();
					int ret = DialogHelper.confirmeImport( frame, message );
					if ( ret == -1 ) {
						doIt = false;
					}
				}
				else if ( check == -1 ) {
					DialogHelper.importedVersionSamller( frame );
					return null;
				}
			}

			if ( !doIt ) {
				return null;
			}

			// get the version history to import
			VersionHistory vh = VersionHistory.newWithXmlContent( xmlVersionHistory );

			// import the policyTemplate
			policyTemplate = factory.importPolicyTemplate( 
				policyTemplate, policyTemplate.getPolicyContent(), vh, null );

			// When the file carries version history XML, it is also written onto the imported
			// template's history and sent to the server in a separate update.
			if ( xmlVersionHistory != null ) {
				policyTemplate.getVersionHistory().setXmlContent( xmlVersionHistory );
				factory.updateVersionHistory( policyTemplate.getVersionHistory() );
			}
			// add the object to current category if imported not from this category
			if ( !getPolicyTemplateCategory().getPolicyTemplates().contains( policyTemplate ) ) {
				getPolicyTemplateCategory().getPolicyTemplates().add( policyTemplate );
				policyTemplate.setPolicyTemplateCategory( getPolicyTemplateCategory() );
			}

			policyTemplate.invalidate();
			getViewerPane().didModifyObject( getPolicyTemplateCategory() );
			ViewerSelection sel = new ViewerSelection( null, policyTemplate, null );
			getViewerPane().setSelection( sel );
			return policyTemplate;
		}
		catch ( Exception e ) {
			getViewerPane().errorHandler( e );
		}
		
		return null;
	}

	/**
	 * Creates a subcategory under the current category. Names must be unique only among the direct
	 * subcategories, using case-sensitive equals.
	 */
	private void addPolicyTemplateCategory() {
		Frame f = UIUtils.getParentFrame( this.tabInspector );
		String choice = StringChooser.chooseString( f,
				getResourceString( "CATEGORY_NAME_TITLE" ),
				getResourceString( "NAME_FIELD" ),
				getResourceString( "NEW_CATEGORY" ) );
		if ( choice != null ) {
			PolicyTemplateCategory currentCategory = getPolicyTemplateCategory();
			Collection col = currentCategory.getPolicyTemplateCategorys();
			Iterator iter = col.iterator();
			while ( iter.hasNext() ) {
				PolicyTemplateCategory ptc = (PolicyTemplateCategory)iter.next();
				if ( ptc.getName().equals( choice ) ) {
					DialogHelper.elementAlreadyExist( f );
					return;
				}
			}
			VSOFactoryClient factory = (VSOFactoryClient)currentCategory.getFactory();
			PolicyTemplateCategory newCategory = new PolicyTemplateCategory( factory, null );
			newCategory.setParentPolicyTemplateCategory( currentCategory );
			newCategory.setName( choice );
			try {
				// The factory's returned category is the one added and shown. The contains check
				// keeps the parent's list free of duplicates if the new category is already
				// present.
				newCategory = factory.insertPolicyTemplateCategory( newCategory );
				if ( !currentCategory.getPolicyTemplateCategorys().contains( newCategory ) ) { 
					currentCategory.getPolicyTemplateCategorys().add( newCategory );
				}
				getViewerPane().insertObjectInSelection( newCategory, true );
			}
			catch ( Exception e ) {
				getViewerPane().errorHandler( e );
			}
		}
	}

	/**
	 * Decides whether moving may go under target, where a null target means the top level. It
	 * refuses a move onto itself, a move to the top level of a category that is already there, and
	 * a move into its current parent. It also refuses any target inside moving's own subtree; in
	 * every other case the result is the edit right on the target. A null target passes without an
	 * access check once the category is not already at the top level.
	 */
	private boolean canBeMoved( PolicyTemplateCategory moving,
			PolicyTemplateCategory target ) {		
		if ( moving == target ) return false;
		if ( target == null && moving.getParentPolicyTemplateCategory() == null ) return false;
		if ( target == null ) return true;
		if ( target.getPolicyTemplateCategorys().contains( moving ) ) return false;
		// Guards against cycles: for A with child B and grandchild C, moving A into C calls the
		// overload with C and [B], which recurses into B's children [C] and finds C, so the move
		// is refused.
		if ( !this.canBeMoved( target, moving.getPolicyTemplateCategorys() ) ) {
			return false;
		}
		if ( target == null ) {
			VSOFactoryClient factory = (VSOFactoryClient)moving.getFactory();
			ServerDunesObject root = null;
			try {
				root = factory.getServerObject();
			}
			catch ( Exception ex ) {}
			if ( root != null ) {
				return AccessRightsHelper.canEdit( root );
			}
			return false;
		}
		else {
			return AccessRightsHelper.canEdit( target );
		}
	}
	
	/**
	 * Walks the whole subtree below the given categories depth-first and returns false as soon as
	 * it meets the first parameter. Here that parameter is the proposed target, not the category
	 * being moved.
	 */
	private boolean canBeMoved( PolicyTemplateCategory moving,
			Collection<PolicyTemplateCategory> categories ) {		
		for ( PolicyTemplateCategory category : categories ) {
			if ( category == moving ) return false;
			if ( !this.canBeMoved( moving, category.getPolicyTemplateCategorys() ) ) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Lets the user pick a new parent in a chooser tree that starts from the server object.
	 * Choosing the server object itself moves the category to the top level.
	 */
	private void movePolicyTemplateCategory() {
		PolicyTemplateCategory movingCategory = getPolicyTemplateCategory();
		Window win = FocusManager.getCurrentManager().getFocusedWindow();
		VSOFactoryClient factory = (VSOFactoryClient)movingCategory.getFactory();

		final PolicyTemplateCategory oldParent = 
			movingCategory.getParentPolicyTemplateCategory();
		try {
			ServerDunesObject root = factory.getServerObject();
			ViewerView view = PolicyTemplateView.createChooserView( root );
			ViewerViewChooserAdaptor adaptor = new ViewerViewChooserAdaptor() {
				// The current parent is never selectable, which offers only real destinations. The
				// server object and other categories are selectable when the user may edit them.
				public boolean isSelectable( ViewerViewChooser chooser, Object object ) {
					if ( object instanceof PolicyTemplateCategory ) {
						PolicyTemplateCategory cat = (PolicyTemplateCategory)object;
						if ( cat != oldParent ) {
							return AccessRightsHelper.canEdit( cat );
						}
					}
					else if ( object instanceof ServerDunesObject ) {
						ServerDunesObject sdo = (ServerDunesObject)object;
						return AccessRightsHelper.canEdit( sdo );
					}
					return false;
				}
			};
			Object result = 
				ViewerViewChooser.showChooser( win, view, 
						adaptor, oldParent );
			if ( result == null ) {
				return;
			}
			
			// Any result that is not a category, meaning the server object, leaves targetCategory
			// null and so means the top level.
			PolicyTemplateCategory targetCategory = null;
			if ( result instanceof PolicyTemplateCategory ) {
				targetCategory = (PolicyTemplateCategory)result;
			}

			// The category is first detached from its cached parent list, or from the server
			// object's root list at the top level. Then it gets its new parent, is saved on the
			// server, and the destination is invalidated so that its children reload.
			if ( this.canBeMoved( movingCategory, targetCategory ) ) {
				// first remove from the former parent list
				if ( movingCategory.getParentPolicyTemplateCategory() != null ) {
					movingCategory.getParentPolicyTemplateCategory().getPolicyTemplateCategorys().
						remove( movingCategory );
				}
				else {
					factory.getServerObject().getRootPolicyTemplateCategorys().
						remove( movingCategory );
				}
				// now sets the new parent
				movingCategory.setParentPolicyTemplateCategory( targetCategory );
				factory.updatePolicyTemplateCategory( movingCategory );
				if ( targetCategory != null ) {
					targetCategory.invalidate();
				}
				else {
					factory.getServerObject().invalidate();
				}
				
				// When the category had a parent, both the old parent and the destination node are
				// refreshed. When it came from the top level, only the server object node is
				// refreshed.
				if (oldParent != null) {
					getViewerPane().didModifyObject( oldParent );
					getViewerPane().didModifyObject( targetCategory != null ? targetCategory : root );
				} else {
					getViewerPane().didModifyObject( root );
				}
				ViewerSelection sel = new ViewerSelection( null, movingCategory, null );
				getViewerPane().setSelection( sel );
			}
			else {
				// show a dialog that the operation is not allowed
				DialogHelper.notAllowed( win, 
						getResourceString( "CATEGORY_CANNOT_BE_MOVED" ) ); 
			}
		}
		catch ( Exception e ) {
			getViewerPane().errorHandler( e );
		}
	}

	/**
	 * Provides no selection context, and setSelectedContext below ignores what it receives.
	 */
	public ViewerControllerContext getSelectionContext() {
		return null;
	}

	public void setSelectedContext( ViewerControllerContext context ) {
		// nothing
	}

	/**
	 * Built on the first call and reused; it holds only the import and new-template buttons.
	 */
	@Override
	public JToolBar getToolBar() {
		if ( toolBar == null ) {
			this.toolBar = UIUtils.createToolBar();
			toolBar.add( createToolBarButton( action_importPolicyTemplate ) );
			toolBar.add( createToolBarButton( action_newPolicyTemplate ) );
		}
		return toolBar;
	}

	/**
	 * Built once and cached, so the system property that adds the locally-modified entry is read
	 * only on the first call.
	 */
	public JPopupMenu getPopupMenu() {
		if ( popupMenu == null ) {
			popupMenu = UIUtils.getContextualMenu();
			popupMenu.add( UIUtils.getMenuItem( action_newPolicyTemplate, null ) );
			popupMenu.add( UIUtils.getMenuItem( action_importPolicyTemplate, null ) );

			popupMenu.add( UIUtils.getMenuSeparator() );

			popupMenu.add( UIUtils.getMenuItem( action_addPolicyTemplateCategory, null ) );
			popupMenu.add( UIUtils.getMenuItem( action_movePolicyTemplateCategory, null ) );

			popupMenu.add( UIUtils.getMenuSeparator() );

			popupMenu.add( UIUtils.getMenuItem( action_deleteThis, null ) );

			popupMenu.add( UIUtils.getMenuSeparator() );

			popupMenu.add( UIUtils.getMenuItem( action_synchronize, null ) );

			popupMenu.add( UIUtils.getMenuSeparator() );
			if ( Boolean.getBoolean( "com.vmware.vmo.islocallymodified" ) ) {
				popupMenu.add( UIUtils.getMenuItem( action_showLocallyModified, null ) );
				popupMenu.add( UIUtils.getMenuSeparator() );
			}
			popupMenu.add( UIUtils.getMenuItem( action_editAccessRights, null ) );
			popupMenu.add( UIUtils.getMenuItem( this.getEditAction(), null ) );
		}
		return popupMenu;
	}

	/**
	 * Builds the same entries in the same order as getPopupMenu, with "sep" where the popup puts
	 * separators. It is cached after the first call, so the system property is read only once here
	 * too.
	 */
	@Override
	public JComponent[] getSelectionMenuItems() {
        if (menuItems == null) {
        		if ( Boolean.getBoolean( "com.vmware.vmo.islocallymodified" ) ) {
				menuItems = MenuHelper.createMenuItems( new Object[] {
					action_newPolicyTemplate,
					action_importPolicyTemplate,
					"sep",
					action_addPolicyTemplateCategory,
					action_movePolicyTemplateCategory,
					"sep",
					action_deleteThis,
					"sep",
					action_synchronize,
					"sep",
					action_showLocallyModified,
					"sep",
					action_editAccessRights,
					getEditAction() } );
        		}
        		else {
				menuItems = MenuHelper.createMenuItems( new Object[] {
					action_newPolicyTemplate,
					action_importPolicyTemplate,
					"sep",
					action_addPolicyTemplateCategory,
					action_movePolicyTemplateCategory,
					"sep",
					action_deleteThis,
					"sep",
					action_synchronize,
					"sep",
					action_editAccessRights,
					getEditAction() } );
        		}
        }
        return menuItems;
	}
}
