/*
 * Drives the inspector for one script module: a tabbed Swing editor with general fields, a script
 * editor with parameters and return type, an event log, and access rights. initialize builds every
 * widget, so it must run before updateFields, setEditable or updateSignature, which all touch
 * those widgets. updateFields copies the current data object into the widgets. updateObject copies
 * edited values back, and doSave sends the module, its version history and access rights to the
 * server through its factory. The actions in the toolbar and menus each work on the same data
 * object, and after a change they refresh the viewer pane.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.HyperTextArea;
import ch.dunes.gui.MemberDocument;
import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.gui.application.WaitingDialog;
import ch.dunes.gui.application.WaitingProcess;
import ch.dunes.gui.application.WaitingToken;
import ch.dunes.gui.editor.TypeEditor;
import ch.dunes.gui.jedit.BreakpointListener;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.version.VersionField;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.VetoableEditionException;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.io.FileHelper;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IParameter;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.OperationsUtilities;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.BreakpointHelper;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleHelper;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.dunes.xml.XmlScriptModuleWriter;
import ch.dunes.model.dunes.xml.XmlVersionHistoryWriter;
import ch.dunes.model.pkg.PackageHelper;
import ch.dunes.model.type.OgnlParameterChangeHelper;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.util.URI;
import ch.dunes.vso.api.html.ScriptApiHelpHelper;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.ScriptModuleApiHelper;
import ch.dunes.vso.app.VSOApplicationFrame;
import ch.dunes.vso.app.ops.OperationsPanel;
import ch.dunes.vso.app.synch.SynchronizerHelper;
import ch.dunes.vso.app.tools.convertion.ScriptingConverterDialog;
import ch.dunes.vso.app.util.LockableHelper;
import ch.dunes.vso.app.util.ScriptModuleFileFilter;
import ch.dunes.vso.app.util.ScriptModuleFileManager;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.app.x509.ContentApprovalField;
import ch.dunes.vso.app.x509.ContentApprovalFieldDelegate;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.gui.ObfuscatorAccessory;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.ScriptModuleCategoryListPanel;
import ch.dunes.vso.list.VersionHistoryListPanel;
import ch.dunes.vso.log.LogListPanel;
import ch.dunes.vso.param.editor.FunctionParameterView;
import ch.dunes.vso.param.editor.FunctionParameterViewDelegate;
import ch.dunes.vso.script.editor.ScriptEditorView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Controller for the script module (action) inspector view.
 */
public class Controller_ScriptModule extends AccessRightsOwnerController implements FunctionParameterViewDelegate, ContentApprovalFieldDelegate, ListPanelListener {

    
    private static final boolean REFACTOR_ELEMENTS_USING_THIS_SCRIPT_MODULE = true;

    /**
     * Tabs are added in the order General, Script, Events, Access Rights, so index 1 is the script
     * tab. setSriptingTabEnabled and updateFields rely on that index, so reordering the tabs in
     * initialize would make them toggle the wrong tab.
     */
    private JTabbedPane tabInspector;

    // general
    private JTextField tfName;
    private JTextArea taDescription;

    // script editor
    private FunctionParameterView parameterView;
    private ScriptEditorView editorView;
    private HyperTextArea signatureArea;
    private TypeEditor typeEditor;

    private ContentApprovalField caField;

    private VersionField vfVersion;
    private JButton viewVersionHistoryButton;

    // operation
    private JPopupMenu popupMenu;
    private JToolBar toolBar;

    // operations widget
    private OperationsPanel operationsPanel;

    /**
     * Built lazily by getSelectionMenuItems and reused afterwards, so later changes to the action
     * set only take effect for controllers that have not built it yet.
     */
    private JComponent[] menuItems;

    private LogListPanel logsView;
    
    // actions
    protected Action action_deleteThis = new AbstractAction(getResourceString("DELETE_MENU"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png")) {
        private static final long serialVersionUID = 1L;
        public void actionPerformed(ActionEvent e) {
            deleteThis();
        }
    };

    // actions
    protected Action action_renameScriptModule = new AbstractAction(getResourceString("RENAME_SCRIPT_MODULE"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/edit_16x16.png")) {
        private static final long serialVersionUID = 1L;
        public void actionPerformed(ActionEvent e) {
            renameScriptModule();
        }
    };

    // actions
    protected Action action_moveScriptModule = new AbstractAction(getResourceString("MOVE_SCRIPT_MODULE"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/move_16x16.png")) {
        private static final long serialVersionUID = 1L;
        public void actionPerformed(ActionEvent e) {
            moveScriptModule();
        }
    };

    protected Action action_duplicateScriptModule = new AbstractAction(getResourceString("DUPLICATE_SCRIPT_MODULE"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/duplicate_16x16.png")) {
        private static final long serialVersionUID = 1L;
        public void actionPerformed(ActionEvent e) {
            Action_DuplicateScriptModule.duplicateScriptModule(getViewerPane(),getScriptModule());
        }
    };

    // actions
    protected Action action_exportScriptModule = new AbstractAction(getResourceString("EXPORT_SCRIPT_MODULE"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/export_16x16.png")) {
        private static final long serialVersionUID = 1L;
        public void actionPerformed(ActionEvent e) {
            exportScriptModule();
        }
    };

    // actions
    protected Action action_findReferences = new AbstractAction(getResourceString("FIND_REFERENCES"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/magnify_16x16.png")) {
        private static final long serialVersionUID = 1L;
        public void actionPerformed(ActionEvent e) {
            findReferences();
        }
    };

    // actions
    protected Action action_showVersionHistory = new AbstractAction(getResourceString("SHOW_VERSION_HISTORY"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/showVersionHistory_16x16.png")) {
        private static final long serialVersionUID = 1L;
        public void actionPerformed(ActionEvent e) {
            showVersionHistory();
        }
    };

    // actions
    protected Action action_convertToVersion3ForVMware = new AbstractAction(getResourceString("CONVERT_SCRIPTING_FOR_VMWARE"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/convert_16x16.png")) {
        private static final long serialVersionUID = 1L;
        public void actionPerformed(ActionEvent e) {
            convertToVersion3(1);
        }
    };

    // actions
    protected Action action_convertToVersion3ForMicrosoft = new AbstractAction(getResourceString("CONVERT_SCRIPTING_FOR_MICROSOFT"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/convert_16x16.png")) {
        private static final long serialVersionUID = 1L;
        public void actionPerformed(ActionEvent e) {
            convertToVersion3(0);
        }
    };

    protected Action action_lock = new AbstractAction(getResourceString("LOCK_MENU"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/lock_16x16.png")) {
        private static final long serialVersionUID = 1L;
        public void actionPerformed(ActionEvent e) {
            setLocked(true);
        }
    };

    protected Action action_unlock = new AbstractAction(getResourceString("UNLOCK_MENU"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/unlock_16x16.png")) {
        private static final long serialVersionUID = 1L;
        public void actionPerformed(ActionEvent e) {
            setLocked(false);
        }
    };

    /**
     * Wraps the single module in a one-element collection because the synchronizer works on a
     * collection of packageable elements, and it uses the module's own factory as the server
     * connection.
     */
    protected Action action_synchronize = new AbstractAction(getResourceString("SYNCHRONIZE_MENU"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/synchronize_16x16.png")) {
        private static final long serialVersionUID = 1L;
        public void actionPerformed(ActionEvent e) {
        	Collection<IPackageable> elements = new Vector<IPackageable>();
        	elements.add(getScriptModule());
            SynchronizerHelper.synchronizeElements(getViewerPane(), elements, (IVSOFactoryClient) getScriptModule().getFactory());
        }
    };


    public Controller_ScriptModule(Localizator local, ActionMap map) {
        super(local,map);
    }

    /**
     * The General panel is created first because it creates the version field, name field and
     * operations panel that updateFields and setEditable use. The log view is created before the
     * script panel but added after it, so the tab order stays General, Script, Events, Access
     * Rights.
     */
    public void initialize() {

        // init tabs

        tabInspector = UIUtils.getTabbedPane();
        tabInspector.setBackground(UIManager.getColor("title-background"));
        tabInspector.setOpaque(false);

        tabInspector.setBorder(null);

        JPanel general = createGeneralPanel();
        tabInspector.add(getResourceString("GENERAL_TAB"), general);

        // log view
        logsView = new LogListPanel();
        // The controller listens to the log list so that a double selection in the event log can
        // jump to the originating workflow token in listPanelDidSelect.
        logsView.addListPanelListener(this);

        // scripting
        JComponent scripts = createScriptPanel();
        tabInspector.add(getResourceString("SCRIPT_TAB"), scripts);

        tabInspector.add(getResourceString("EVENTS_TAB"), logsView);
        

        // access rights
        tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"), getAccessRightsEditor());

    }

    private JComponent createScriptPanel() {
        JPanel globalPanel = new JPanel(new BorderLayout());
        globalPanel.setUI(new VMOLightPanelUI());
        globalPanel.setOpaque(true);

        JPanel generalPanel = new JPanel(new BorderLayout());

        generalPanel.setOpaque(false);

        // script editor
        editorView = new ScriptEditorView();
        // Function mode makes the editor treat the text as a function body whose parameters come
        // from the parameter view; updateSignature later passes those parameters for highlighting.
        editorView.setFunctionMode(true);

        // Ctrl+S compiles the editor text first and then saves, so the script is checked before
        // doSave sends it to the server.
        editorView.addKeyBinding("C+s", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editorView.compile();
                doSave();
            }
        });

        // debugger
        editorView.setDebugEnabled(true);

        editorView.addBreakpointListener(new BreakpointListener() {

            // When a breakpoint is set, it is registered on the server for this module and line.
            // When one is cleared, every server breakpoint for this module on that line is
            // removed. If the server call fails, the editor marker is toggled back so the display
            // matches the server. Either way, the frame is notified so other views can refresh
            // their breakpoints.
            public void setBreakpointAtLine(int linenumber, boolean state) {
                ScriptModule wModule = getScriptModule();
                if (state) {
                    try {
                        ((IVSOFactoryClient) getScriptModule().getFactory()).addBreakpoint(getScriptModule().getId(), "ScriptModule", null, linenumber);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Reverts the marker the user just added, because the server did not
                        // record it.
                        editorView.toggleBreakPoint(linenumber);
                    }

                } else {

                    try {
                        // The server returns breakpoints for all elements, so they are filtered
                        // down to this module's id before matching the line number.
                        List<Breakpoint> breakpoints = ((IVSOFactoryClient) getScriptModule().getFactory()).getAllBreakpoints();

                        if (breakpoints != null) {
                            breakpoints = BreakpointHelper.getReleventBreakpoints(breakpoints, getScriptModule().getId(), null);
                            for (Breakpoint breakpoint : breakpoints) {
                                // Uses a loop instead of stopping at the first match, so duplicate
                                // breakpoints on the same line are all removed.
                                if (breakpoint.getLineNumber() == linenumber) {
                                    ((IVSOFactoryClient) getScriptModule().getFactory()).removeBreakpoint(breakpoint.getId());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Puts the marker back, because the server breakpoint may still exist
                        // after a failed removal.
                        editorView.toggleBreakPoint(linenumber);
                    }
                }
                VSOApplicationFrame.breakpointChanged(editorView);

            }
        });

        editorView.setOpaque(false);

        generalPanel.add(editorView, BorderLayout.CENTER);
        signatureArea = new HyperTextArea();
        signatureArea.setOpaque(false);

        signatureArea.setBorder(new EmptyBorder(4, 4, 4, 4));
        generalPanel.add(signatureArea, BorderLayout.NORTH);

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setOpaque(false);

        // Parameters are named from the base "arg", and this controller is the delegate, so add,
        // remove and modify events come back to didAddParameter, didRemoveParameter and
        // didModifyParameter.
        parameterView = new FunctionParameterView(false, true);
        parameterView.setBaseParameterName("arg");
        parameterView.setDelegate(this);
        parameterView.setOpaque(false);
        topPanel.add(parameterView);

        JPanel returnPanel = new JPanel(new BorderLayout());
        returnPanel.setOpaque(false);
        returnPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        JLabel label = new JLabel(getResourceString("RETURN_TYPE_FIELD") + "  :  ");
        label.setFont(UIUtils.getNormalTextFont());
        label.setForeground(UIUtils.dunesGrayText);
        typeEditor = new TypeEditor(TypeEditor.TypeEditorMode.MODE_OUTPUT);
        // Any change of the return type rebuilds the signature line so it shows the new type at
        // once.
        typeEditor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateSignature();
            }
        });

        returnPanel.add(label, BorderLayout.WEST);
        returnPanel.add(typeEditor);
        topPanel.add(returnPanel, BorderLayout.NORTH);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        split.setTopComponent(topPanel);
        split.setBottomComponent(generalPanel);
        // A proportional divider location is computed from the pane's current size, so a size is
        // set first. With 600 by 600, the 0.5 ratio places the divider near 300 pixels instead of
        // at 0.
        split.setSize(new Dimension(600, 600));
        split.revalidate();
        split.setDividerLocation(0.5);
        split.setDividerSize(8);
        split.setBorder(new EmptyBorder(0, 0, 0, 0));
        split.setOpaque(false);

        globalPanel.add(split);

        return globalPanel;
    }

    /**
     * Rows are placed with an increasing grid row counter: name 0, version 1, owner 2, operations
     * 3, description 4.
     */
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
        tfName = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("NAME_FIELD"), layout, c, null);

        vfVersion = new VersionField();
        viewVersionHistoryButton = UIUtils.getActionButton(action_showVersionHistory);

        // The version row also carries the button that opens the version history dialog.
        ControllerHelper.placeSpecialComponents(centerPanel, pos++, getResourceString("VERSION_FIELD"), vfVersion, layout, c, viewVersionHistoryButton);

        // Installs member-name rules on the name field; the exact rules come from MemberDocument.
        MemberDocument.installInJTextField(tfName);

        caField = new ContentApprovalField();
        ControllerHelper.placeSpecialComponent(centerPanel, pos++, getResourceString("OWNER_FIELD"), layout, c, caField);

        // operations
        operationsPanel = new OperationsPanel(0);
        // Allowed operations are display only here; updateFields fills them from the module.
        operationsPanel.setEditable(false);
        operationsPanel.setShowHeader(false);
        ControllerHelper.placeSpecialComponents(centerPanel, pos++, getResourceString("ALLOWED_OPERATIONS_FIELD"), operationsPanel, layout, c, null);

        taDescription = ControllerHelper.createTextArea(centerPanel, pos++, getResourceString("DESCRIPTION"), layout, c, null);

        // fill the panel
        JSeparator lower = new JSeparator();
        // The separator sits on the last row with weighty 1, so it takes the spare vertical space
        // and keeps the rows above packed at the top.
        c.weightx = 1;
        c.gridx = 0;
        c.gridwidth = 4;
        c.fill = GridBagConstraints.NONE;
        c.weighty = 1;
        c.gridy = pos++;
        layout.setConstraints(lower, c);
        centerPanel.add(lower);

        generalPanel.add(centerPanel, BorderLayout.NORTH);

        return generalPanel;
    }

    /**
     * Disabling the tab does not move the selection by itself, so if the script tab is showing it
     * switches back to General (index 0) to avoid leaving a disabled tab on screen.
     */
    private void setSriptingTabEnabled(boolean flag) {
        int scriptingIndex = 1;
        tabInspector.setEnabledAt(1, flag);
        if (!flag && tabInspector.getSelectedIndex() == 1) {
            tabInspector.setSelectedIndex(0);
        }

    }

    /**
     * Offers every output type known to the shared type converter as a possible return type.
     */
    protected String[] getAllReturnType() {
        return TypeConverter.getSharedConverter().getAvailableOutputTypes();
    }

    /**
     * The data object is cast without a check, so this controller must only be given ScriptModule
     * objects.
     */
    public ScriptModule getScriptModule() {
        return (ScriptModule) getDataObject();
    }

    @Override
    public JComponent getEditorComponent() {
        return tabInspector;
    }

    public JComponent getInspector() {
        return tabInspector;
    }

    @Override
    public void startEdition() throws VetoableEditionException {
        super.startEdition();
        setEditable(true);
    }

    /**
     * No field-level check happens here; name uniqueness is checked in updateObject instead.
     */
    public boolean validateContent() {
        return true;
    }

    public void doSave() {
        // Ends any parameter edit still in progress first, so a half-typed parameter is committed
        // before the module is saved.
        parameterView.endEdition();
        ScriptModule sm = getScriptModule();
        try {
            IVSOFactory factory = (IVSOFactory) sm.getFactory();
            
            VersionHistory versionHistory = vfVersion.getVersionHistory();
            // Saves the module together with the version history currently held by the version
            // field, which may differ from the one loaded in updateFields.
            VersionableHelper.saveVersionableElement(sm, (IVSOFactoryClient)factory, versionHistory);
            // Refreshes the scripting API definitions after the save, so the saved module is
            // reflected in the API.
            ScriptModuleApiHelper.defineDefaultScriptModuleInApi((IVSOFactory) sm.getFactory());
            saveAccessRights(); 
        } catch (Exception e) {
            getViewerPane().errorHandler(e);
            // After any failure the edit is cancelled, which reloads the module from the server
            // and discards the unsaved widget values.
            cancelEdition();
        }
    }

    @Override
    public boolean isEditionAllowed() {
    	// Each check runs only while the previous ones have passed: edit right, not locked,
    	// operations allow editing, and finally the server accepting the method
    	// updateScriptModuleOnly. Any exception from that last check counts as not allowed.
    	if (!AccessRightsHelper.canEdit(getScriptModule()) ) return false;
    	
        // check if editable
    	boolean ok = true;
        
            if (ok)
                ok = !getScriptModule().isLocked();

        if (ok)
            ok = OperationsUtilities.isEditable(getScriptModule());
        
        if (ok){
            VSOFactoryClient factory = (VSOFactoryClient) getScriptModule().getFactory();
            try {
            	// Asks the server whether the current user may call updateScriptModuleOnly; a
            	// refusal arrives as an exception, which the catch turns into false.
            	factory.checkIfMethodAllowed("updateScriptModuleOnly");
            } catch (Exception ex) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Does nothing to the fields when there is no module, except clearing breakpoints. The
     * tab-enable step at the end still runs in both cases.
     */
    public void updateFields() {
        ScriptModule sm = getScriptModule();
        if (sm != null) {
            // general
            vfVersion.setFactory((VSOFactoryClient)sm.getFactory());
            // The version field also shows whether the module has local changes not yet on the
            // server.
            vfVersion.setVersion(sm.getVersion(), VersionableHelper.isLocallyModified(sm));
            vfVersion.setVersionHistory(sm.getVersionHistory());
            vfVersion.setElement(sm);
            tfName.setText(sm.getName());
            taDescription.setText(sm.getDescription());
            // script
            typeEditor.setEditorValue(sm.getResultType());
            // The editor text is replaced only when content exists, so with no content it keeps
            // whatever the previous module left there.
            if (sm.getScriptModuleContent() != null) {
                editorView.setText(sm.getScriptModuleContent().getScript());
                // Scrolls to the top left so a newly loaded script starts at its first line.
                editorView.scrollRectToVisible(new Rectangle(0,0,1,1));
            }

            // The parameter view reloads through getParameters, which reads from the module, so
            // the module must already be the data object here.
            parameterView.reloadAll();
            updateSignature();

           

            if (sm.getScriptModuleContent() != null && sm.getScriptModuleContent().getObfuscationOwner() != null) {
                setSriptingTabEnabled(false);
            } else
                setSriptingTabEnabled(true);

            // operations
            operationsPanel.setAllowedOperations(sm.getAllowedOperations());

            // The approval field calls back into getContentApproval on this controller to get the
            // module content.
            caField.setContentApproval((VSOFactoryClient) sm.getFactory(), this);

            // Stays null when debugging is off, when the server returns no list, or when the fetch
            // fails; setBreakpoints then receives null.
            List<Breakpoint> realBreakpoints = null;
            // breakpoints
            if (VSOApplicationFrame.isDebugEnabled(editorView)) {
                editorView.setDebugEnabled(true);
                try {
                    List<Breakpoint> breakpoints = ((IVSOFactoryClient) getScriptModule().getFactory()).getAllBreakpoints();

                    if (breakpoints != null) {
                        realBreakpoints = BreakpointHelper.getReleventBreakpoints(breakpoints, getScriptModule().getId(), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                editorView.setDebugEnabled(false);

            editorView.setBreakpoints(realBreakpoints);

            logsView.loadForOwner(sm);

        } else {
            editorView.setBreakpoints(null);
        }

        UIUtils.setTabbedPaneEnable(tabInspector, 1, AccessRightsHelper.canInspect(sm));
    }

    @Override
    public IContentApproval getContentApproval(ContentApprovalField field) {
        return getScriptModule().getScriptModuleContent();
    }

    /**
     * Builds a small HTML signature from the current editor return type, not the saved one. With
     * return type number, name foo and parameters (string a, boolean b), the text is "number
     * <b>foo</b>(<i>string</i> a,<i>boolean</i> b)". With no return type chosen, it reads "void
     * <b>foo</b>()".
     */
    protected void updateSignature() {
        ScriptModule sm = getScriptModule();
        if (sm != null) {
            StringBuffer buffer = new StringBuffer();
            Object retType = typeEditor.getEditorValue();
            if (retType != null)
                buffer.append(retType.toString());
            else
                buffer.append("void");
            buffer.append(" <b>" + sm.getName() + "</b>(");
            Collection params = sm.getParameters();
            // An empty or null parameter collection leaves the parentheses empty.
            if (params != null && params.size() > 0) {
                Iterator iter = params.iterator();
                while (iter.hasNext()) {
                    ScriptModuleParameter smp = (ScriptModuleParameter) iter.next();
                    buffer.append(("<i>" + smp.getType() + "</i> " + smp.getName()));
                    // A comma is written only between parameters, never after the last one.
                    if (iter.hasNext()) {
                        buffer.append(",");
                    }
                }
            }
            buffer.append(")");
            signatureArea.setText(buffer.toString());
        } else
            signatureArea.setText("");
        
        if (sm != null) {
            Collection params = sm.getParameters();
            // Parameters are passed to the editor so their names are highlighted in the script.
            editorView.setHighlightedParameters(params);
        }
    }

    /**
     * Returns null on success, or the key "NAME_ALREADY_EXISTS" when another module already has
     * the name; the name field then blinks. If the name check itself throws, the error is shown
     * and returned, so nothing is saved.
     */
    public String updateObject(Object modelObject) {
        ScriptModule sm = getScriptModule();
        // general
        String newName = tfName.getText();
        try {
            if (ScriptModuleHelper.nameAlreadyExists(newName, (IVSOFactory) sm.getFactory(), sm)) {
                ComponentBlinker.doBlinking(tfName, getResourceString("NAME_ALREADY_EXISTS"));
                return "NAME_ALREADY_EXISTS";
            }
        } catch (Exception e) {
            getViewerPane().errorHandler(e);
            return e.toString();
        }

        // Fields are copied into the module only after the name check passes, so a rejected name
        // leaves the module unchanged.
        sm.setVersion(vfVersion.getVersion());
        sm.setName(tfName.getText());
        sm.setDescription(taDescription.getText());
        // script
        sm.getScriptModuleContent().setScript(editorView.getText());
        // An empty type editor (a module stored without a result type) is saved as "void", as
        // the signature shows it.
        Object retType = typeEditor.getEditorValue();
        sm.setResultType(retType != null ? retType.toString() : ScriptModuleHelper.TYPE_VOID);

        return null;
    }

    public JComponent getInitialFocusOwner() {
        return tfName;
    }

    @Override
    public void setEditable(boolean flag) {
        // The editor opacity is set again after changing its editable state, so it keeps showing
        // the panel background in both states.
        super.setEditable(flag);
        vfVersion.setEnabled(flag);
        UIUtils.setComponentState(tfName, flag);
        UIUtils.setComponentState(taDescription, flag);
        typeEditor.setEditable(flag);
        parameterView.setEditable(flag);

        editorView.setEditable(flag);
        editorView.setOpaque(false);

    }

    /**
     * The deletion flow is: an optional dependency check behind a waiting dialog, then a
     * confirmation dialog, then deletion on the server and removal from the local category, the
     * API and the viewer. A return value of -1 means cancel. ret starts at 1, so a module that is
     * not used and has an empty or null script is deleted without asking.
     */
    private void deleteThis() {
        final ScriptModule sm = getScriptModule();
        Frame f = UIUtils.getParentFrame(tabInspector);
        int ret = 1;

        boolean used = false;

        // The dependency check runs only when the user preference asks for it; otherwise the
        // module is treated as unused.
        if (Application.getDefaultApplication().getBooleanPreference("CHECK_DEPENDENCIES_BEFORE_DELETE")) {
            // check for dependencies. May take a while => display a waiting
            // dialog
            WaitingProcess process = new WaitingProcess() {

                public Object execute(WaitingToken token) throws Exception {
                    // A progress of -1.0 asks the waiting dialog to show indeterminate progress
                    // while the check runs.
                    token.setProgress(-1.0, getResourceString("CHECKING_DEPENDENCIES_TEXT"));

                    boolean used = checkWorkflowScriptModule(sm);

                    return new Boolean(used);
                }

            };

            String pTitle = getResourceString("CHECKING_DEPENDENCIES_TITLE");

            Boolean bUsed = false;

            try {
                // Any Throwable from the waiting dialog is swallowed, so bUsed stays false and the
                // module counts as unused.
                bUsed = (Boolean) WaitingDialog.executeProcess(f, process, pTitle, pTitle);
            } catch (Throwable ex){
                
            }

            used = bUsed.booleanValue();

        }

        if (used) {
            String title = getResourceString("SCRIPT_MODULE_USED_BY_OTHER_TITLE");
            String header = getResourceString("SCRIPT_MODULE_USED_BY_OTHER_HEADER");
            String text = getResourceString("SCRIPT_MODULE_USED_BY_OTHER_TEXT");
            String actions[] = { getResourceString("CANCEL_ACTION"), getResourceString("DELETE_ACTION") };
            // Cancel maps to -1 and Delete to 1, which matches the ret != -1 test below.
            int options[] = { -1, 1 };
            ret = DunesDialog2.runQuestionDialog(f, title, header, text, actions, options);
        } else {
            if (sm.getScriptModuleContent().getScript() != null && sm.getScriptModuleContent().getScript().length() > 0)
                ret = DialogHelper.confirmeDelete(f, getResourceString("SCRIPT_MODULE"));
        }

        if (ret != -1) {
            VSOFactoryClient factory = (VSOFactoryClient) sm.getFactory();
            try {
                factory.deleteScriptModule(sm);
                // The local category list is updated by hand after the server deletion, so the
                // tree no longer shows the module without a reload.
                sm.getScriptModuleCategory().getScriptModules().remove(sm);
                ScriptModuleApiHelper.defineDefaultScriptModuleInApi(factory); // remove this entry.
                // The scripting API and its help book are rebuilt so they no longer list the
                // deleted module.
                ScriptApiHelpHelper.defineScriptingApiBook(); // taking care of the helpbooks
                getViewerPane().deleteCurrentSelection();

                // Other open list panels are told about the deletion so they can drop the module.
                GenericListPanel.notifyObjectDeleted(sm);
            } catch (Exception e) {
                getViewerPane().errorHandler(e);
            }
        }
    }

    /**
     * Delete, move, convert and synchronize each need both edit permission and an unlocked module.
     * Export depends on the module's operations. Lock and unlock each ask LockableHelper for the
     * target state. Duplicate needs only the view right, and editing access rights needs the admin
     * right. Nothing changes while no module is set.
     */
    public void validateActions() {
        if (getScriptModule() != null) {
            action_exportScriptModule.setEnabled(OperationsUtilities.isExportable(getScriptModule()));
            action_deleteThis.setEnabled(isEditionAllowed() && !getScriptModule().isLocked());
            action_moveScriptModule.setEnabled(isEditionAllowed() && !getScriptModule().isLocked());
            action_lock.setEnabled(LockableHelper.isLockStateAllowed(getScriptModule(), true));
            action_unlock.setEnabled(LockableHelper.isLockStateAllowed(getScriptModule(), false));

            action_convertToVersion3ForVMware.setEnabled(isEditionAllowed() && !getScriptModule().isLocked());
            action_convertToVersion3ForMicrosoft.setEnabled(isEditionAllowed() && !getScriptModule().isLocked());

            action_synchronize.setEnabled(isEditionAllowed() && !getScriptModule().isLocked());

            action_duplicateScriptModule.setEnabled(AccessRightsHelper.canView(getScriptModule()));
            action_editAccessRights.setEnabled(AccessRightsHelper.canAdmin(getScriptModule()));
        }
    }

    @Override
    public void cancelEdition() {
        // Invalidates the module, reloads its content, restores the access rights and refreshes
        // the widgets, so unsaved edits are dropped. doSave also calls this after a failed save.
        ScriptModule module = getScriptModule();
        if(module != null){
            module.invalidate();
            module.loadContent();
            revertAccessRights();
            updateFields();
        }
    }

    @Override
    public void didAddParameter(FunctionParameterView view, ScriptModuleParameter parameter) {
        // Parameters are saved on the module as soon as they change, separately from doSave.
        getScriptModule().saveParameters();
        updateSignature();
    }

    @Override
    public void didRemoveParameter(FunctionParameterView view, Collection parameters) {
        getScriptModule().saveParameters();
        updateSignature();
    }
    
    @Override
    public void didModifyParameter(FunctionParameterView view, ScriptModuleParameter parameter, ScriptModuleParameter oldValue) {

        // After saving, the script text is rewritten for the changed parameter:
        // OgnlParameterChangeHelper receives the old and new parameter and returns the updated
        // script, which replaces the editor content and is scrolled to the top.
        getScriptModule().saveParameters();
        updateSignature();
        
        // refactor scripting
        String script = editorView.getText();
        String newScript = OgnlParameterChangeHelper.computeStringForParameterChange(script, oldValue, parameter,false);
        editorView.setText(newScript);
        editorView.scrollRectToVisible(new Rectangle(0,0,1,1));
    }

    @Override
    public List<ScriptModuleParameter> getParameters(FunctionParameterView view) {
        ScriptModule sm = getScriptModule();
        // The parameter collection is returned as a List through an unchecked cast.
        if (sm != null)
            return (List) sm.getParameters();
        else
            return null;
    }

    /**
     * The flow is: ask for the new name with the current one prefilled, stop on cancel or an
     * unchanged name, refuse a name already used in the category, then rename on the server and
     * optionally offer to update references. Any exception, including from the server update, goes
     * to the viewer's error handler.
     */
    private void renameScriptModule() {
        try {
            ScriptModule scriptModule = (ScriptModule) getDataObject();
            Window win = FocusManager.getCurrentManager().getFocusedWindow();
            VSOFactoryClient factory = (VSOFactoryClient) scriptModule.getFactory();

            String oldName = scriptModule.getName();
            String newName = (String) JOptionPane.showInputDialog(win, getResourceString("RENAME_ACTION_INPUT_MESSAGE"), getResourceString("RENAME_ACTION_DIALOG_HEADER"), JOptionPane.PLAIN_MESSAGE, null, null, scriptModule.getName());
            // dialog cancelled or name unchanged
            if (newName == null || newName.equals(oldName))
                return;

            if (!canBeRenamed(factory,scriptModule,newName)) {
                DialogHelper.notAllowed(win, getResourceString("SCRIPT_MODULE_CANNOT_BE_RENAMED"));
                return;
            }

            // The local name is changed before the server update, so if updateScriptModuleOnly
            // throws, the local object keeps the new name.
            scriptModule.setName(newName);
            factory.updateScriptModuleOnly(scriptModule);

            // ask for changing workflow references
            int doRelink = JOptionPane.showConfirmDialog(win, getResourceString("REFACTOR_AFTER_ACTION_RENAME_MESSAGE"), getResourceString("REFACTOR_AFTER_ACTION_RENAME_HEADER"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (JOptionPane.YES_OPTION == doRelink) {
                relinkForNewActionName(scriptModule, oldName, newName);
            }
        } catch (Exception e) {
            getViewerPane().errorHandler(e);
        }
    }

    /**
     * The rename is allowed only when the factory finds no module with newName in the same
     * category; any match blocks it.
     */
    private boolean canBeRenamed(VSOFactoryClient factory, ScriptModule scriptModule, String newName) throws RemoteException, DunesServerException {
        
        Object search = factory.getScriptModule(scriptModule.getScriptModuleCategoryName(), newName);
        
        if (search != null)
            return false;
        
        return true;
    }

    
    
    /**
     * Shows a chooser over the root categories. An empty or cancelled choice does nothing.
     * Otherwise the module moves only when canBeMoved accepts the target: it is removed from its
     * old category list, given the new category, updated on the server, and both categories are
     * refreshed in the viewer before the moved module is selected again.
     */
    private void moveScriptModule() {
        final ScriptModule scriptModule = (ScriptModule) getDataObject();
        Window win = FocusManager.getCurrentManager().getFocusedWindow();
        VSOFactoryClient factory = (VSOFactoryClient) scriptModule.getFactory();

        ScriptModuleCategoryListPanel panel = new ScriptModuleCategoryListPanel();
        // The old category is kept so the viewer can refresh it after the module leaves it.
        ScriptModuleCategory parent = scriptModule.getScriptModuleCategory();
        String oldCategoryName = scriptModule.getScriptModuleCategory().getName();

        try {
            // accessory panel of the category chooser
            JPanel askForRelinkPanel = new JPanel();
            askForRelinkPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

            panel.setAccesoryComponent(askForRelinkPanel);

            panel.setElements(factory.getRootScriptModuleCategorys());

            GenericChooser chooser = new GenericChooser(panel, false, getResourceString("MOVE_SCRIPT_MODULE_HEADER"));
            Collection result = chooser.show(win);
            
            
            if (result == null || result.size()<=0) return;
            
            ScriptModuleCategory newCat = (ScriptModuleCategory) result.iterator().next();
            if (canBeMoved(scriptModule, newCat)) {
                String newCategoryName = newCat.getName();

                // The module is removed from the old category's local list before its category
                // changes, because afterwards getScriptModuleCategory would return the new one.
                scriptModule.getScriptModuleCategory().getScriptModules().remove(scriptModule);
                scriptModule.setScriptModuleCategory(newCat);
                factory.updateScriptModuleOnly(scriptModule);
                // The target category is invalidated so its module list is reloaded and includes
                // the moved module.
                newCat.invalidate();
                getViewerPane().didModifyObject(parent);
                getViewerPane().didModifyObject(newCat);

                ViewerSelection selection = new ViewerSelection(null, scriptModule, null);
                getViewerPane().setSelection(selection);
            } else {
                DialogHelper.notAllowed(win, getResourceString("SCRIPT_MODULE_CANNOT_BE_MOVED"));
            }
        } catch (Exception e) {
            getViewerPane().errorHandler(e);
        }
    }

    private void relinkForMovedAction(final ScriptModule scriptModule, final String oldPackageName, final String newPackageName) {
        throw new IllegalStateException("refactor for action modification not implemented.");
    }

    private void relinkForNewActionName(final ScriptModule scriptModule, final String oldName, final String newName) {
        throw new IllegalStateException("refactor for action modification not implemented.");
    }

    /**
     * Rejects a target that already holds this module or another module with the same name.
     * Otherwise the move depends on edit rights for the target.
     */
    private boolean canBeMoved(ScriptModule moving, ScriptModuleCategory target) {
        if (target.getScriptModules().contains(moving))
            return false;

        if (target.getScriptModuleWithName(moving.getName()) != null)
            return false;

        if (target == null) {
            VSOFactoryClient factory = (VSOFactoryClient) moving.getFactory();

            ServerDunesObject root = null;
            try {
                root = factory.getServerObject();
            } catch (Exception ex) {
            }

            if (root != null)
                return AccessRightsHelper.canEdit(root);

            return false;
        }

        return AccessRightsHelper.canEdit(target);
    }

    /**
     * Proposes a file named after the module with the .action extension, using the last save
     * location as the chooser directory. The chooser's accessory collects an owner string. After
     * approval, .action is appended when missing, an existing file is overwritten only after
     * confirmation (-1 means refuse), and the directory is stored as the new last save location.
     */
    private void exportScriptModule() {
        // show the chooser dialog
        String filePath = Application.getDefaultApplication().getPreference("LAST_SAVE_LOCATION");

        String fileName = "";
        
        if (filePath != null)
            fileName += filePath;  
        
        
        fileName += getScriptModule().getName() + "." + "action";
        
            JFileChooser chooser = new JFileChooser(filePath);
            chooser.setSelectedFile(new File(fileName));
            
        
            // add the special filter
            chooser.addChoosableFileFilter(new ScriptModuleFileFilter());
            
            
            // add the obfuscation owner
            ObfuscatorAccessory ownerChooser = new ObfuscatorAccessory(getResourceString("OBFUSCATOR_OWNER_FIELD"),getResourceString("OBFUSCATOR_OWNER_TEXT"));
            
            chooser.setAccessory(ownerChooser);
            JFrame parentFrame = (JFrame)UIUtils.getParentFrame(tabInspector);
            int returnVal = chooser.showSaveDialog(parentFrame);
        
            if(returnVal == JFileChooser.APPROVE_OPTION) {
                // The owner text from the accessory is passed to the file writer together with the
                // module XML.
                String owner =   ownerChooser.getString();

                File f = chooser.getSelectedFile();
                String fName = f.getAbsolutePath();
                
                // Example: choosing "backup" becomes "backup.action", while "backup.action" is
                // kept as is.
                if (!fName.endsWith(".action"))
                    fName += "." + "action";
                
                if (new File(fName).exists()){
                    int ret = DialogHelper.confirmeOverwrite(parentFrame);
                    if (ret == -1) return;
                }
                
                exportScriptModule(fName, owner);
                
                String dir = FileHelper.getDirectory(fName);
                Application.getDefaultApplication().setPreference("LAST_SAVE_LOCATION", dir);
            }
            
        
    }

    /**
     * Writes the module XML, the owner string and the version history XML into one file through
     * ScriptModuleFileManager. Errors go to the viewer's error handler and do not reach the
     * caller.
     */
    private void exportScriptModule(String path, String owner) {
        try {
            // convert script into xml
            String xml = XmlScriptModuleWriter.getXmlString(getScriptModule());
            
            // Paths from the public export flow already end with ".action", so this check leaves
            // them unchanged.
            if (!path.endsWith("action"))
                path+= "action";
            
            ScriptModuleFileManager fm = new ScriptModuleFileManager(path);
            
            XmlVersionHistoryWriter vhWriter = new XmlVersionHistoryWriter();
            String vhXml = vhWriter.writeAsXml(getScriptModule().getVersionHistory());
            fm.writeContent(xml, owner, vhXml);

        } catch (Exception e) {
            getViewerPane().errorHandler(e);
        }
    }

    /**
     * Proposes the first free name of the form name_N in the same category. For module foo, when
     * foo_1 and foo_2 exist, it offers foo_3. The chosen name must match the pattern: a letter or
     * underscore first, then letters, digits or underscores. The clone is imported on the server,
     * and the server's returned instance is added to the category and selected.
     */
    private void duplicateScriptModule() {
        final ScriptModule sm = getScriptModule();
        String categoryName = sm.getScriptModuleCategoryName();
        Frame f = UIUtils.getParentFrame(getInspector());
        VSOFactoryClient factory = (VSOFactoryClient) sm.getFactory();
        try {
            // find a name
            String name = sm.getName() + "_1";
            int pos = 2;
            while (ScriptModuleHelper.findScriptModule(factory, categoryName, name) != null) {
                name = sm.getName() + "_" + pos;
                pos++;
            }
            String newName = StringChooser.chooseString(f, getResourceString("SCRIPT_MODULE_NAME_FIELD"), getResourceString("NAME_FIELD"), name, "[A-Za-z_]+[A-Za-z0-9_]*");
            if (newName != null) {
                ScriptModuleCategory newCat = sm.getScriptModuleCategory();
                Collection<ScriptModule> actions = newCat.getScriptModules();
                ScriptModule newSm = ScriptModuleHelper.cloneScriptModule(sm, newName);
                newSm.setScriptModuleCategory(newCat);
                // The object returned by importScriptModule replaces the local clone, so the
                // category holds the server's instance.
                newSm = factory.importScriptModule(newSm, newSm.getScriptModuleContent(), newSm.getVersionHistory(), null);
                newCat.getScriptModules().add(newSm);

                // update
                getViewerPane().didModifyObject(newCat);
                ViewerSelection sel = new ViewerSelection(null, newSm, null);
                getViewerPane().setSelection(sel);
            }
        } catch (Exception e) {
            getViewerPane().errorHandler(e);
        }
    }

    /**
     * Returns whether any package element uses the module. On failure it shows the error and
     * returns false, so the caller treats the module as unused.
     */
    public boolean checkWorkflowScriptModule(ScriptModule toCheck) {
        try {
            return PackageHelper.checkForUsed(toCheck);
        } catch (Exception e) {
            getViewerPane().errorHandler(e);
            return false;
        }
    }

    private void findReferences() {
        ApplicationFrame af = Application.getDefaultApplication().getFocusFrame();
        Object obj = getDataObject();
        Action_DisplayReferences.displayReferencePanel(af, (IModelObject)obj);
    }

    public void showVersionHistory() {
        VersionHistoryListPanel versionHistoryListPanel = new VersionHistoryListPanel();
        // A new history is attached when the module has none, so the list panel always gets a
        // collection to show.
        if (getScriptModule().getVersionHistory() == null) {
            getScriptModule().setVersionHistory(new VersionHistory(""));
        }
        versionHistoryListPanel.setElements(getScriptModule().getVersionHistory().getVersionHistoryItems());

        versionHistoryListPanel.showMeInDialog((JFrame) UIUtils.getParentFrame(getInspector()));

    }

    /**
     * No selection context is kept for this inspector, and setting one has no effect.
     */
    public ViewerControllerContext getSelectionContext() {
        return null;
    }

    public void setSelectedContext(ViewerControllerContext context) {
    }

    @Override
    public JToolBar getToolBar() {
        // The toolbar is built once on first request and reused, so the same two buttons stay
        // bound to their actions for the controller's life.
        if (toolBar == null) {
            toolBar = UIUtils.createToolBar();
            toolBar.add(createToolBarButton(action_exportScriptModule));
            toolBar.add(createToolBarButton(action_duplicateScriptModule));

        }

        return toolBar;
    }

    public JPopupMenu getPopupMenu() {
        // Built once and cached. Lock and unlock share a submenu, and the inherited
        // edit-access-rights and edit actions come last.
        if (popupMenu == null) {
            popupMenu = UIUtils.getContextualMenu();
            popupMenu.add(UIUtils.getMenuItem(action_duplicateScriptModule, null));
            popupMenu.add(UIUtils.getMenuItem(action_moveScriptModule, null));
            popupMenu.add(UIUtils.getMenuItem(action_exportScriptModule, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_showVersionHistory, null));
            popupMenu.add(UIUtils.getMenuItem(action_findReferences, null));
            popupMenu.add(UIUtils.getMenuSeparator());

            JMenu menuLock = UIUtils.getMenu(getResourceString("LOCKING_MENU"), null);
            menuLock.add(UIUtils.getMenuItem(action_lock, null));
            menuLock.add(UIUtils.getMenuItem(action_unlock, null));

            popupMenu.add(menuLock);
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_deleteThis, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_synchronize, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_editAccessRights, null));
            popupMenu.add(UIUtils.getMenuItem(getEditAction(), null));

        }
        return popupMenu;
    }

    /**
     * When the converter dialog reports a change, the parameters are saved and the module is
     * updated on the server together with its content, then the current selection is refreshed to
     * show the converted script.
     */
    private void convertToVersion3(int type) {
        boolean saveIt = false;

        Frame f = UIUtils.getParentFrame(tabInspector);
        if (type == 1)
            saveIt = ScriptingConverterDialog.convertScriptModuleForVMware(f, getScriptModule());
        else
            saveIt = ScriptingConverterDialog.convertScriptModuleForVMware(f, getScriptModule());

        if (saveIt) {
            try {
                ScriptModule sm = getScriptModule();
                sm.saveParameters();
                ((IVSOFactory)sm.getFactory()).updateScriptModuleWithContent(sm, sm.getScriptModuleContent());
                getViewerPane().refreshCurrentSelection();
            } catch (Exception e) {
                getViewerPane().errorHandler(e);
            }
        }
    }

    @Override
    public JComponent[] getSelectionMenuItems() {
        // Lists the same actions in the same order as the popup menu, with "sep" entries where the
        // popup has separators.
        if (menuItems == null) {
            JMenu menuLock = UIUtils.getMenu(getResourceString("LOCKING_MENU"), null);
            menuLock.add(UIUtils.getMenuItem(action_lock, null));
            menuLock.add(UIUtils.getMenuItem(action_unlock, null));
            menuItems = MenuHelper.createMenuItems(new Object[] { action_duplicateScriptModule, action_moveScriptModule, action_exportScriptModule, "sep", action_showVersionHistory, action_findReferences, "sep", menuLock,  "sep", action_deleteThis, "sep", action_synchronize, "sep", action_editAccessRights, getEditAction() });
        }
        return menuItems;
    }

    protected void setLocked(boolean b) {
        try {
            // The view is refreshed only when LockableHelper reports that the lock state actually
            // changed.
            if (LockableHelper.setElementLocked(getScriptModule(), b)) {
                getViewerPane().refreshCurrentSelection();
            }
        } catch (Exception e) {
            getViewerPane().errorHandler(e);
        }
    }
    
    
    @Override
    public boolean isParameterNameValid(IParameter original, String newName) {
        // The module itself decides whether newName clashes with another of its parameters, with
        // the original parameter passed so it is not counted against itself.
        return getScriptModule().checkDuplicateParameterName(original, newName);
    }
    
    @Override
    public void listPanelSelectionChanged(ListPanelEvent e) {}
    
    @Override
    public void listPanelDidSelect(ListPanelEvent e) {
        
        // if there is an editor open, do nothing to avoid deselection of the current entry
        if(Application.getDefaultApplication().getFocusFrame().isEditing())
            return;
        
        Object target = e.getElement();
        if(target instanceof LogEvent){

            try {
                IModelObject mo = (IModelObject) getDataObject();
                
                // A log event leads to the workflow token named by the id in its originator URI.
                // Events with a null or empty URI, or whose token is not found, change nothing.
                String uriString = ((LogEvent)target).getOriginatorUri();
                if(uriString != null && uriString.length()>0){
                    URI uri = new URI(uriString);
                    
                    Object pol =((VSOFactoryClient)mo .getFactory()).getWorkflowTokenForId(uri.getId());
                    if(pol != null)
                        VSOViewerHelper.setSelectedObject(getViewerPane(), pol);
                        
                }
                
                
            } catch (Exception e1) {
                getViewerPane().errorHandler(e1);
            }
            
        } else if (target != null) {
            // Any other element from the log list is selected directly in the viewer.
            VSOViewerHelper.setSelectedObject(getViewerPane(), target);
        }
    }
}
