/*
 * Provides the inspector and editor for one script module category: a tabbed panel for its name,
 * description and access rights, plus actions to add, import, delete and synchronize the modules
 * it holds. Controls are built in initialize, filled from the category by updateFields, and
 * written back by updateObject before doSave sends the category to its factory. The add, import
 * and delete steps first change the server through the category's factory client, then the local
 * module collection, then the viewer tree. After adding or importing, the scripting API
 * definitions are rebuilt. Menus and the toolbar are built lazily on first request and cached.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.io.FileHelper;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.dunes.xml.XmlScriptModuleReader;
import ch.dunes.model.pkg.PackageHelper;
import ch.dunes.util.Localizator;
import ch.dunes.util.URI;
import ch.dunes.vso.api.html.ScriptApiHelpHelper;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.ScriptModuleApiHelper;
import ch.dunes.vso.app.synch.SynchronizerHelper;
import ch.dunes.vso.app.util.LocallyModifiedDialog;
import ch.dunes.vso.app.util.ScriptModuleFileFilter;
import ch.dunes.vso.app.util.ScriptModuleFileManager;
import ch.dunes.vso.list.GenericListPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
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

/**
 * The edited object is the data object held by the base controller, so getScriptModuleCategory
 * returns null until one is set, and allowsDelete checks for that case.
 */
public class Controller_ScriptModuleCategory extends AccessRightsOwnerController {

    private JTabbedPane tabInspector;
    private JTextField  tfName;
    private JTextArea   taDescription;
    private JPopupMenu   popupMenu;
    private JToolBar    toolBar;

    /**
     * Read as a whole-string match, the pattern needs a letter or underscore first, then letters,
     * digits or underscores: "my_mod2" passes, "2mod" and "my-mod" do not.
     */
    public static final String ALLOWED_MODULE_CHARS = "[A-Za-z_]+[A-Za-z0-9_]*";

    public Controller_ScriptModuleCategory(Localizator local, ActionMap map) {
        super(local, map);
    }

    /**
     * Must run before any method that uses tabInspector, including the parent-frame lookups in the
     * add, delete and import actions. The general tab is added first, so it is the one shown
     * initially.
     */
    public void initialize() {
	tabInspector = UIUtils.getTabbedPane();

	tabInspector.setBackground(UIManager.getColor("title-background"));
	tabInspector.setOpaque(false);
	tabInspector.setBorder(null);

	JPanel general = createGeneralPanel();

	tabInspector.add(getResourceString("GENERAL_TAB"), general);
	tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"), getAccessRightsEditor());
    }

    private JPanel createGeneralPanel() {
	JPanel generalPanel = new JPanel(new BorderLayout());
	generalPanel.setUI(new VMOLightPanelUI());
        generalPanel.setOpaque(true);

	JPanel centerPanel = new JPanel();
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout layout = new GridBagLayout();
        centerPanel.setLayout(layout);
        centerPanel.setOpaque(false);

        c.fill = GridBagConstraints.HORIZONTAL;
        int pos = 0;

	c.insets = new Insets(4, 2, 4, 2);
        c.weighty = 0;

	// Each ControllerHelper call puts a label and a field on its own grid row, so pos moves from 0
	// to 1 to 2 across these calls.
	tfName = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("NAME_FIELD"), layout, c, null );
	taDescription = ControllerHelper.createTextArea(centerPanel, pos++, getResourceString("DESCRIPTION"), layout, c, null );

	// The separator goes on the last row with weighty 1.0 and fill NONE, so it takes up the spare
	// height and keeps the name and description rows at the top.
	JSeparator lower = new JSeparator();
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridwidth = 4;
        c.fill = GridBagConstraints.NONE ;
        c.weighty = 1.0;
        c.gridy = pos++;
        layout.setConstraints(lower, c);
        centerPanel.add (lower);

	generalPanel.add(centerPanel, BorderLayout.CENTER);
	return generalPanel;
    }

    public ScriptModuleCategory getScriptModuleCategory() {
	return (ScriptModuleCategory) getDataObject();
    }

    public JComponent getEditorComponent() {
        return tabInspector;
    }

    public JComponent getInspector() {
        return tabInspector;
    }

    public void startEdition() {
	setEditable(true);
    }

    /**
     * There are no field checks here; any name or description is accepted and passed on to the
     * server.
     */
    public boolean validateContent() {
	return true;
    }

    /**
     * If the update or the access-rights save fails, the error is reported and cancelEdition
     * reverts only the access-rights changes. The name and description already copied into the
     * category stay as they are.
     */
    public void doSave() {
	ScriptModuleCategory pol = getScriptModuleCategory();
	try {
	    IVSOFactory f = (IVSOFactory) pol.getFactory();
	    f.updateScriptModuleCategory(pol);
	    saveAccessRights();
	} catch (Exception e) {
	    getViewerPane().errorHandler(e);
	    cancelEdition();
	}
    }

    /**
     * Editing needs two things: local edit rights on the category, and no exception when the
     * server is asked whether updateScriptModuleCategory is allowed. Any exception from that check
     * counts as a refusal.
     */
    public boolean isEditionAllowed() {
	boolean ok = AccessRightsHelper.canEdit(getScriptModuleCategory());
	if (ok) {
	    VSOFactoryClient factory = (VSOFactoryClient)getScriptModuleCategory().getFactory();
	    try {
		factory.checkIfMethodAllowed("updateScriptModuleCategory");
	    } catch (Exception ex) {
		ok = false;
	    }
	}
	return ok;
    }

    public void updateFields() {
	ScriptModuleCategory pol = getScriptModuleCategory();

	if ( pol != null ) {
	    tfName.setText( pol.getName() );
	    taDescription.setText( pol.getDescription() );
	}
    }

    /**
     * Copies the field text into the given category with no checks and always returns null.
     */
    public String updateObject(Object modelObject) {
	ScriptModuleCategory pol = (ScriptModuleCategory) modelObject;
	pol.setName( tfName.getText() );
	pol.setDescription( taDescription.getText() );
	return null;
    }

    public JComponent getInitialFocusOwner()
    {
	return tfName;
    }

    /**
     * Passes the flag to the base class first, so the access-rights editor follows it too, then
     * sets the state of the two local fields.
     */
    public void setEditable( boolean flag )
    {
	super.setEditable( flag );
	UIUtils.setComponentState( tfName, flag );
	UIUtils.setComponentState( taDescription, flag );
    }

    protected Action action_deleteThis = new AbstractAction( getResourceString("DELETE_MENU"), UIUtils.getIconImage( this, "/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png") )
    {
	public void actionPerformed(ActionEvent e) {
	    deleteThis ();
	}
    };

    /**
     * ret starts at 1, so an empty category is deleted without asking. A non-empty one is deleted
     * unless the confirmation dialog returns -1. The server delete comes first, so if it throws,
     * the local root list, the viewer selection and the list panels stay unchanged.
     */
    private void deleteThis () {
	ScriptModuleCategory smc = getScriptModuleCategory();
	Frame f = UIUtils.getParentFrame(tabInspector);
        int ret = 1;

	if ( ! allowsDelete() )
	    return;

	if (smc.getScriptModules().size() > 0) {
	    ret = DialogHelper.confirmeDelete(f, getResourceString( "SCRIPT_MODULE_CATEGORY" ));
        }

        if ( ret != -1 ) {
        	VSOFactoryClient factory = (VSOFactoryClient) smc.getFactory();
        	try {
				factory.deleteScriptModuleCategory(smc);
				factory.getServerObject().getRootScriptModuleCategorys().remove(smc);
				getViewerPane().deleteCurrentSelection();				
				GenericListPanel.notifyObjectDeleted(smc);
        	} catch (Exception e) {
        		getViewerPane().errorHandler(e);
        	}
        }
    }

    protected Action action_importScriptModule = new AbstractAction( getResourceString("IMPORT_SCRIPT_MODULE"), UIUtils.getIconImage( this, "/ch/dunes/gui/graphics/buttons/import_16x16.png") )
    {
	public void actionPerformed(ActionEvent e) {
	    importScriptModule();
	}
    };

    protected Action action_addScriptModule = new AbstractAction( getResourceString("ADD_SCRIPT_MODULE"), UIUtils.getIconImage( this, "/ch/dunes/gui/graphics/buttons/newAction_16x16.png") )
    {
	public void actionPerformed(ActionEvent e) {
	    addScriptModule ();
	}
    };

    /**
     * A null choice means the name dialog was cancelled. The new module gets result type "void"
     * and this category before insertion. The object returned by insertScriptModule replaces the
     * local one, so the category is set again on it before it is added to the category's
     * collection.
     */
    private void addScriptModule() {
	ScriptModuleCategory smc = getScriptModuleCategory();
	Frame f = UIUtils.getParentFrame(tabInspector);

	String choice = StringChooser.chooseString (f, getResourceString( "SCRIPT_MODULE_NAME_TITLE" ), getResourceString("NAME_FIELD"), getResourceString("NEW_MODULE"), ALLOWED_MODULE_CHARS);

	if (choice == null)
	    return;

	VSOFactoryClient factory = (VSOFactoryClient) smc.getFactory();

	if (moduleNameAlreadyExists(choice)) {
	    DialogHelper.elementAlreadyExist(f);
	    return;
	}

    	ScriptModule newModule = new ScriptModule(factory, null);
	newModule.setName(choice);
	newModule.setResultType("void");
	newModule.setScriptModuleCategory(getScriptModuleCategory());
	try {
	    newModule = factory.insertScriptModule(newModule);
	    newModule.setScriptModuleCategory(getScriptModuleCategory());
	    getScriptModuleCategory().getScriptModules().add(newModule);

		// The default module API is redefined, the help modules are reloaded and the scripting API
		// book is rebuilt, so the new module is visible to scripting and help without a restart.
		ScriptModuleApiHelper.defineDefaultScriptModuleInApi(factory);
		ScriptApiHelpHelper.reloadModules();
		ScriptApiHelpHelper.defineScriptingApiBook();

	    getViewerPane().insertObjectInSelection(newModule, true);
	} catch (Exception e) {
	    getViewerPane().errorHandler(e);
	}
    }

    /**
     * The comparison ignores case, so with an existing "Utils" a new name "utils" is rejected as a
     * duplicate.
     */
    private boolean moduleNameAlreadyExists(String choice) {
	Collection sms = getScriptModuleCategory().getScriptModules();
	for (Iterator iterator = sms.iterator(); iterator.hasNext();) {
	    ScriptModule sm = (ScriptModule) iterator.next();
	    if (sm.getName().equalsIgnoreCase(choice)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Import needs only local edit rights. Add and synchronize also need the server method check
     * in isEditionAllowed. Editing access rights needs admin rights.
     */
    public void validateActions() {
	action_deleteThis.setEnabled( allowsDelete() );
	action_addScriptModule.setEnabled(isEditionAllowed());
	action_importScriptModule.setEnabled(AccessRightsHelper.canEdit(getScriptModuleCategory()));
        action_synchronize.setEnabled(isEditionAllowed());
        action_editAccessRights.setEnabled(AccessRightsHelper.canAdmin(getScriptModuleCategory()));
    }

    /**
     * With the ALLOWS_DELETE_NON_EMPTY_CATEGORY preference set, any category may be deleted.
     * Otherwise only one with zero modules may be. In both cases edition must also be allowed.
     */
    private boolean allowsDelete() {
	if ( getScriptModuleCategory() == null) {
	    return false;
	}

	boolean deleteIt = false;
	if (
			Application.
	    	getDefaultApplication().
	    	getBooleanPreference("ALLOWS_DELETE_NON_EMPTY_CATEGORY")
			) {
	    deleteIt = true;
	} else {
    	    deleteIt = getScriptModuleCategory().getScriptModules().size() == 0;
	}

	if (deleteIt) {
	    deleteIt = isEditionAllowed();
	}

	return deleteIt;
    }

    public void cancelEdition() {
        revertAccessRights();
    }

    /**
     * The chooser opens at the directory saved under LAST_SAVE_LOCATION. Each selected file is
     * imported on its own, so one failing file does not stop the others. The directory of the last
     * file processed is then saved back under LAST_SAVE_LOCATION.
     */
    public void importScriptModule() {
	JFrame frame = (JFrame) UIUtils.getParentFrame(tabInspector);
	String filePath = Application.getDefaultApplication().getPreference("LAST_SAVE_LOCATION");
	JFileChooser chooser = new JFileChooser(filePath);
	chooser.addChoosableFileFilter(new ScriptModuleFileFilter());
	chooser.setMultiSelectionEnabled(true);
	int returnVal = chooser.showOpenDialog(frame);
	if (returnVal == JFileChooser.APPROVE_OPTION) {
	    File[] f = chooser.getSelectedFiles();
	    String fName = null;
	    ScriptModule sm = null;

	    for (int i = 0; i < f.length; i++) {
		File file = f[i];
		fName = file.getAbsolutePath();
		sm = importScriptModule (fName);
	    }
	    String dir = FileHelper.getDirectory(fName);
	    Application.getDefaultApplication().setPreference("LAST_SAVE_LOCATION", dir);
        }
    }

    /**
     * Reads the module XML and its version history from the file. A parse error shows a dialog and
     * returns null. Any exception is reported through the viewer pane and also returns null.
     */
    private ScriptModule importScriptModule(String path) {
        JFrame frame = (JFrame) UIUtils.getParentFrame(tabInspector);
        VSOFactoryClient factory = (VSOFactoryClient) getScriptModuleCategory().getFactory();

	XmlScriptModuleReader reader = new XmlScriptModuleReader();
        try {
	    ScriptModuleFileManager fm = new ScriptModuleFileManager(path);
            fm.readContent();
            String xmlContent		= fm.getContentAsString();
	    String xmlVersionHistory	= fm.getVersionHistoryContent();

	    ScriptModule scriptModule = (ScriptModule)reader.readFromXml(xmlContent);
	    if (reader.hasError()) {
		DialogHelper.importFileError(frame, "Not a valid action file");
		return null;
	    }

	    // puts the file owner into ScriptModuleContent
	    scriptModule.getScriptModuleContent().setObfuscationOwner(fm.getOwner());

	    scriptModule.setScriptModuleCategory(getScriptModuleCategory());
	    boolean doIt = true;

	    // This check runs only when the category already has a module with that name. A status of
	    // 0 asks the user, showing the server and file versions, and proceeds unless the answer is
	    // -1. A status of -1 refuses the import. Any other status imports without asking.
	    ScriptModule old = getScriptModuleCategory().getScriptModuleWithName(scriptModule.getName());
	    if (old != null) {
		URI uri = URIGenerator.toUri(old);
		int check = PackageHelper.getImportStatus(factory, uri, scriptModule.getVersion());
		if (check == 0) {
		    String message = 
					"Server version : " + old.getVersion() 
			          	+ "\nFile version : " + scriptModule.getVersion();

		    int ret = DialogHelper.confirmeImport(frame, message);
		    if (ret == -1) {
			doIt = false;
		    }
		} else if (check == -1) {
		    DialogHelper.importedVersionSamller(frame);
		    return null;
		}
	    }

    	if ( ! doIt ) {
    	    return null;
    	}

	    VersionHistory vh = VersionHistory.newWithXmlContent(xmlVersionHistory);

	    // The server returns the stored module. When a module that is already present is replaced,
	    // contains finds it, so no second tree node or collection entry is added.
	    ScriptModule toInsert = factory.importScriptModule(
				scriptModule, 
				scriptModule.getScriptModuleContent(), 
				vh, 
				null);

	    if (!getScriptModuleCategory().getScriptModules().contains(toInsert)) {
		getScriptModuleCategory().getScriptModules().add(toInsert);
		toInsert.setScriptModuleCategory(getScriptModuleCategory());
        getViewerPane().insertObjectInSelection(toInsert, true);
	    }

		// The API is redefined and the scripting API book rebuilt after every successful import,
		// whether the module was new or replaced an existing one.
		ScriptModuleApiHelper.defineDefaultScriptModuleInApi(factory);
		ScriptApiHelpHelper.defineScriptingApiBook();

            return toInsert;

        } catch (Exception e) {
	    getViewerPane().errorHandler(e);
        }
        return null;
    }

    /***** synchronize **********************
     */ 
    protected Action action_synchronize = new AbstractAction( getResourceString("SYNCHRONIZE_MENU"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/synchronize_16x16.png") )
    {
	// The modules are copied into a new Vector typed as IPackageable, which is the element type
	// synchronizeElements takes.
	public void actionPerformed(ActionEvent e) {
	    Collection<IPackageable> elements = new Vector<IPackageable>();
	    elements.addAll(getScriptModuleCategory().getScriptModules());
	    SynchronizerHelper.synchronizeElements(getViewerPane(), elements, (IVSOFactoryClient)getScriptModuleCategory().getFactory());
	}
    };

	/***** show locally modified *************************
     */ 
    protected Action action_showLocallyModified = new AbstractAction( getResourceString("SHOW_LOCALLY_MODIFIED"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/showLocallyModified_16x16.png") )
    {
	// Picks out the modules that VersionableHelper reports as locally modified and shows them in a
	// LocallyModifiedDialog.
	public void actionPerformed(ActionEvent e) {
	    Collection<ScriptModule> allElements = getScriptModuleCategory().getScriptModules();
	    Collection<IVersionable> locallyModifiedElements = VersionableHelper.getLocallyModifiedElements(allElements);
	    new LocallyModifiedDialog(locallyModifiedElements);
	}
    };

    /**
     * Cached on first call to getSelectionMenuItems, so later changes to the system property do
     * not change the items.
     */
    private JComponent[] menuItems;

    /**
     * Built once. Whether the locally-modified entry appears depends on the JVM system property as
     * read at that first build.
     */
    public JPopupMenu getPopupMenu() {
	if (popupMenu == null) {
	    popupMenu = UIUtils.getContextualMenu();
	    popupMenu.add(UIUtils.getMenuItem(action_importScriptModule, null));
	    popupMenu.add(UIUtils.getMenuItem(action_addScriptModule, null));
	    popupMenu.add(UIUtils.getMenuSeparator());
	    popupMenu.add(UIUtils.getMenuItem(action_deleteThis, null));
	    popupMenu.add(UIUtils.getMenuSeparator());
	    popupMenu.add(UIUtils.getMenuItem(action_synchronize, null));
	    popupMenu.add(UIUtils.getMenuSeparator());
	    if (Boolean.getBoolean("com.vmware.vmo.islocallymodified")) {
		popupMenu.add(UIUtils.getMenuItem(action_showLocallyModified, null));
		popupMenu.add(UIUtils.getMenuSeparator());
	    }
	    popupMenu.add(UIUtils.getMenuItem(action_editAccessRights, null));
	    popupMenu.add(UIUtils.getMenuItem(getEditAction(), null));
	}
	return popupMenu;
    }

    /**
     * No selection context is kept. The getter returns null and the setter ignores its argument.
     */
    public ViewerControllerContext getSelectionContext() {
        return null;
    }

    public void setSelectedContext(ViewerControllerContext context) {
    }

    /**
     * Built once, with only the import and add actions.
     */
    public JToolBar getToolBar() {
	if ( toolBar == null ) {
	    toolBar = UIUtils.createToolBar();
	    toolBar.add( createToolBarButton( action_importScriptModule ) );
	    toolBar.add( createToolBarButton( action_addScriptModule ) );
	}
	return toolBar;
    }

    /**
     * The "sep" entries mark separators in the same places as in the popup menu. The two arrays
     * differ only in the locally-modified action and the separator after it.
     */
    public JComponent[] getSelectionMenuItems() {
	if (menuItems == null) {
	    if (Boolean.getBoolean("com.vmware.vmo.islocallymodified")) {
		menuItems = MenuHelper.createMenuItems(new Object[] {action_importScriptModule,
			action_addScriptModule, 
			"sep",
			action_deleteThis,
			"sep",
			action_synchronize,
			"sep",
			action_showLocallyModified,
			"sep",
			action_editAccessRights,
			getEditAction()
		});
	    } else {
		menuItems = MenuHelper.createMenuItems(new Object[] {action_importScriptModule,
			action_addScriptModule, 
			"sep",
			action_deleteThis,
			"sep",
			action_synchronize,
			"sep",
			action_editAccessRights,
			getEditAction()
		});
	    } 
	}
	return menuItems;
    }
}
