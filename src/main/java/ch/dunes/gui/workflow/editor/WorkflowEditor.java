/*
 * Runs one standalone Swing window per workflow. Each frame hosts a WorkflowEditorPanel under a
 * title pane and above a status label, and actionPerformed routes its menu commands to open,
 * create, revert, save or close workflows. Opening a file or creating a new workflow builds a
 * fresh Workflow over a new VSOFactoryClient and shows it in a new frame, while revert replaces
 * the workflow inside the current frame. Saving serializes the workflow and its version history
 * through WorkflowFileManager. All frames share static state: the preferences holding recent files
 * and the last directory, the list of open windows, the single API browser and the splash screen.
 * The process exits once the window listener has removed the last open frame.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.DunesBevelBorder;
import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.ImagePanel;
import ch.dunes.gui.SplashScreen;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.exception.ExceptionDialogLauncher;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.help.DunesHelpDialog;
import ch.dunes.gui.workflow.util.WorkflowFileFilter;
import ch.dunes.gui.workflow.util.WorkflowFileManager;
import ch.dunes.io.FileHelper;
import ch.dunes.io.Preferences;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.xml.XmlVersionHistoryWriter;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.XmlWorkflowContentReader;
import ch.dunes.model.workflow.XmlWorkflowContentWriter;
import ch.dunes.util.DynamicInfo;
import ch.dunes.util.Localizator;
import ch.dunes.vso.api.html.ScriptApiHelpHelper;
import ch.dunes.vso.api.view.ApiFrame;
import ch.dunes.vso.app.VSOBrowserTitlePane;
import ch.dunes.vso.gui.ObfuscatorAccessory;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * The main frame for managing the workflow editor.
 * 
 */
@SuppressWarnings("serial")
public class WorkflowEditor extends JFrame implements ActionListener {

    private static Localizator        _localizator   = new Localizator(WorkflowEditor.class.getClassLoader(),
                                                             "ch/dunes/gui/workflow/editor/Editor");

    /**
     * Frames are added in windowOpened and removed in windowClosing, so this counts every shown
     * editor frame in the process. When it reaches zero the JVM exits.
     */
    private static Vector<Window>     _frames        = new Vector<Window>();
    private static Preferences        _preferences   = new Preferences("WorkflowEditor");

    static {
        try {
            // Preferences load once, at class initialization. A failed load is only printed, and
            // editing continues with whatever the store holds.
            _preferences.load();
        } catch (IOException e) {
            System.out.println("Cannot load preferences : " + e);
        }
    }

    /**
     * Upper bound on the recent-file list; didAddToRecents drops the oldest entries beyond it.
     */
    private static final int          MAX_RECENTS    = 5;

    /**
     * Static, so every editor frame shares one API browser, created on the first request.
     */
    private static ApiFrame           apiFrame;

    private WorkflowEditorPanel       mainEditor;

    private Workflow                  currentWorkflow;
    /**
     * Null while a new workflow is unsaved. computeTitle then shows NEW_TITLE, and a plain save is
     * routed to the save dialog.
     */
    private String                    currentPath;
    /**
     * Owner string picked in the last save dialog and reused by plain saves; it stays null until
     * the first save.
     */
    private String                    currentObfuscator;

    private JMenu                     recentMenu;
    private VSOBrowserTitlePane       titlePanel;

    /**
     * Holds paths oldest first and newest last, and the recent menu lists them in that order.
     */
    private Vector<String>            recentFileList = new Vector<String>();

    private JLabel                    statusLabel;

    private DunesHelpDialog           help;

    /**
     * Only set while main shows the splash; hideSplash clears it again.
     */
    private static SplashScreen       sc;

    /**
     * Creates a new workflow editor
     */
    public WorkflowEditor(Workflow workflow, String path) {
        currentPath = path;
        initialize();
        // Must follow initialize, because setCurrentWorkflow uses mainEditor and titlePanel from
        // it and computeTitle reads currentPath.
        setCurrentWorkflow(workflow);
        // Only workflows with a file join the recents; a new workflow joins on its first save.
        if (path != null) {
            didAddToRecents(path);
        }
        ImageIcon icon = UIUtils.getIconImage(this, VCOIcons.POLICYTEMPLATES.POLICYEDITOR);
        if (icon != null) {
            setIconImage(icon.getImage());
        }
    }

    /**
     * Initializes the content of this window
     */
    private void initialize() {
        getContentPane().setLayout(new BorderLayout());

        ImageIcon icon = UIUtils.getIconImage(getClass(), "/ch/dunes/gui/graphics/images/VMware-Logo-Title.png");
        Image image = null;
        if (icon != null) {
            image = icon.getImage();
        }

        ImagePanel backPanel = UIUtils.getDunesImagePanel(image, 1.0, 1.0f);
        backPanel.setXOffset(10);
        backPanel.setYOffset(10);
        backPanel.setBackground(UIManager.getColor("title-background"));
        backPanel.setOpaque(true);
        backPanel.setLayout(new BorderLayout());
        getContentPane().add(backPanel);

        mainEditor = new WorkflowEditorPanel();
        mainEditor.setEditable(true);
        backPanel.add(mainEditor, BorderLayout.CENTER);
        titlePanel = new VSOBrowserTitlePane();
        titlePanel.setType(_localizator.getResourceString("WORKFLOW"));
        titlePanel.setOpaque(false);
        // currentWorkflow is still null here, because the constructor sets it only after
        // initialize; computeTitle later fills the title.
        titlePanel.setTitleObject(currentWorkflow);

        backPanel.add(titlePanel, BorderLayout.NORTH);

        // Recents are loaded before createMenu so that computeRecentMenu already finds the stored
        // paths.
        String prefs = _preferences.get("RECENT_FILES");
        String[] storedFiles = Preferences.extractPreferences(prefs);
        if (storedFiles != null) {
            for (int i = 0; i < storedFiles.length; i++) {
                String path = storedFiles[i];
                recentFileList.add(path);
            }
        }

        createMenu();

        setSize(1000, 800);
        UIUtils.centerWindow(this);
        // The frame does not close by itself; the listener below asks closeWindow, so a touched
        // workflow gets the save prompt and cancelling keeps the window.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                _frames.add(e.getWindow());
            }

            public void windowClosing(WindowEvent e) {
                if (closeWindow()) {
                    _frames.remove(e.getWindow());
                    // Exit happens only when closeWindow agreed and this was the last registered
                    // frame.
                    if (_frames.size() == 0) {
                        System.exit(0);
                    }
                }
            }
        });

        Border inBorder = new EmptyBorder(2, 2, 2, 2);
        Border outBorder = new DunesBevelBorder(DunesBevelBorder.LOWERED);
        Border fullBorder = new CompoundBorder(outBorder, inBorder);
        statusLabel = new JLabel(_localizator.getResourceString("STATUS_DEFAULT_TEXT"));
        statusLabel.setBorder(fullBorder);
        statusLabel.setForeground(UIUtils.dunesGrayText);
        statusLabel.setOpaque(true);
        backPanel.add(statusLabel, BorderLayout.SOUTH);
    }

    /**
     * Creates and adds the menu for this frame
     */
    private void createMenu() {
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);

        JMenu fileMenu = UIUtils.getMenu(_localizator.getResourceString("FILE_MENU"), null);
        menuBar.add(fileMenu);

        JMenuItem newMenu = UIUtils.getMenuItem(_localizator.getResourceString("NEW_MENU"), null);
        newMenu.setActionCommand("cmd.file.new");
        newMenu.addActionListener(this);
        newMenu.setAccelerator(KeyStroke.getKeyStroke("control N"));
        fileMenu.add(newMenu);

        fileMenu.add(UIUtils.getMenuSeparator());

        JMenuItem openMenu = UIUtils.getMenuItem(_localizator.getResourceString("OPEN_MENU"), null);
        openMenu.setActionCommand("cmd.file.open");
        openMenu.addActionListener(this);
        openMenu.setAccelerator(KeyStroke.getKeyStroke("control O"));
        fileMenu.add(openMenu);

        JMenuItem revertMenu = UIUtils.getMenuItem(_localizator.getResourceString("REVERT_MENU"), null);
        revertMenu.setActionCommand("cmd.file.revert");
        revertMenu.addActionListener(this);
        revertMenu.setAccelerator(KeyStroke.getKeyStroke("control R"));
        fileMenu.add(revertMenu);

        recentMenu = UIUtils.getMenu(_localizator.getResourceString("RECENT_MENU"), null);
        fileMenu.add(recentMenu);

        // The submenu must exist before it is filled; later changes rebuild it through
        // didAddToRecents.
        computeRecentMenu();

        fileMenu.add(UIUtils.getMenuSeparator());

        JMenuItem saveMenu = UIUtils.getMenuItem(_localizator.getResourceString("SAVE_MENU"), null);
        saveMenu.setActionCommand("cmd.file.save");
        saveMenu.addActionListener(this);
        saveMenu.setAccelerator(KeyStroke.getKeyStroke("control S"));
        fileMenu.add(saveMenu);

        JMenuItem saveAsMenu = UIUtils.getMenuItem(_localizator.getResourceString("SAVE_AS_MENU"), null);
        saveAsMenu.setActionCommand("cmd.file.saveAs");
        saveAsMenu.addActionListener(this);
        saveAsMenu.setAccelerator(KeyStroke.getKeyStroke("control shift S"));
        fileMenu.add(saveAsMenu);

        fileMenu.add(UIUtils.getMenuSeparator());

        JMenuItem closeMenu = UIUtils.getMenuItem(_localizator.getResourceString("CLOSE_MENU"), null);
        closeMenu.setActionCommand("cmd.file.close");
        closeMenu.addActionListener(this);
        closeMenu.setAccelerator(KeyStroke.getKeyStroke("alt F4"));
        fileMenu.add(closeMenu);

        JMenu toolsMenu = UIUtils.getMenu(_localizator.getResourceString("TOOLS_MENU"), null);
        menuBar.add(toolsMenu);

        JMenuItem apiMenu = UIUtils.getMenuItem(_localizator.getResourceString("SHOW_API"), null);
        apiMenu.setActionCommand("cmd.tools.show-api");
        apiMenu.addActionListener(this);
        apiMenu.setAccelerator(KeyStroke.getKeyStroke("control F1"));
        toolsMenu.add(apiMenu);

        JMenu helpMenu = UIUtils.getMenu(_localizator.getResourceString("HELP_MENU"), null);
        menuBar.add(helpMenu);
        JMenuItem helpContentMenu = UIUtils.getMenuItem(_localizator.getResourceString("HEL_CONTENTS"), null);
        helpContentMenu.setActionCommand("cmd.show-help");
        helpContentMenu.addActionListener(this);
        helpContentMenu.setAccelerator(KeyStroke.getKeyStroke("F1"));
        helpMenu.add(helpContentMenu);
    }

    /**
     * Rebuilds the submenu from scratch after every change, so items always match recentFileList.
     */
    private void computeRecentMenu() {
        recentMenu.removeAll();
        Iterator<String> iter = recentFileList.iterator();
        while (iter.hasNext()) {
            String p = iter.next();

            JMenuItem recentItem = getRecentMenuItem(p);
            recentMenu.add(recentItem);
        }
    }

    private JMenuItem getRecentMenuItem(String path) {
        String displayTitle = path;
        int limit = 50;
        // Paths over 50 characters keep only their tail. For a 70-character path, tmp is its last
        // 50 characters, cut at the first '/' (or '\', tried only when no '/' exists) so that no
        // partial directory name shows. The label becomes "..." plus that tail; with no separator,
        // all 50 characters stay.
        if (displayTitle.length() > limit) {
            String tmp = path.substring(displayTitle.length() - limit);
            int index = tmp.indexOf('/');
            if (index == -1) {
                index = tmp.indexOf('\\');
            }
            if (index != -1) {
                tmp = tmp.substring(index);
            }
            displayTitle = "..." + tmp;
        }
        JMenuItem item = UIUtils.getMenuItem(displayTitle, null);
        item.addActionListener(this);
        // The full path rides in the action command behind "open.", which actionPerformed strips
        // with substring(5).
        item.setActionCommand("open." + path);
        return item;
    }

    private void didAddToRecents(String path) {
        // Remove-then-add moves a reopened path to the newest end without duplicates. Trimming
        // index 0 drops the oldest: five entries plus a new one give six, and one removal gives
        // five again.
        recentFileList.remove(path);
        recentFileList.add(path);
        while (recentFileList.size() > MAX_RECENTS) {
            recentFileList.remove(0);
        }
        String[] list = new String[recentFileList.size()];
        recentFileList.toArray(list);
        _preferences.put("RECENT_FILES", Preferences.computePreferences(list));
        try {
            // A failed store is only printed; the in-memory list and menu still update.
            _preferences.store();
        } catch (IOException e) {
            e.printStackTrace();
        }
        computeRecentMenu();
    }

    /**
     * Implementing the ActionListener interface
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        // The recent-file prefix is tested first; commands matching no branch are ignored.
        if (cmd.startsWith("open.")) {
            String path = cmd.substring(5);
            // Opens the file in a new frame and leaves this frame unchanged.
            openWorkflow(this, path);
        } else if (cmd.equals("cmd.file.open")) {
            showOpenPanel();
        } else if (cmd.equals("cmd.file.save")) {
            saveCurrentWorkflow();
        } else if (cmd.equals("cmd.file.saveAs")) {
            showSavePanel();
        } else if (cmd.equals("cmd.file.close")) {
            // Goes through the window listener, which drops the window from the shared list.
            dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        } else if (cmd.equals("cmd.file.new")) {
            newWorkflow();
        } else if (cmd.equals("cmd.file.revert")) {
            revertWorkflow();
        } else if (cmd.equals("cmd.tools.show-api")) {
            showApiFrame();
        } else if (cmd.equals("cmd.show-help")) {
            showHelp();
        }
    }

    /**
     * Read the workflow from file
     */
    private void revertWorkflow() {
        // Does nothing for an unsaved workflow. Otherwise it reloads the file straight through the
        // reader and discards unsaved edits without asking. A load error shows a dialog and keeps
        // the current workflow.
        if (currentPath != null) {
            XmlWorkflowContentReader reader = new XmlWorkflowContentReader();
            try {
                VSOFactoryClient factory = new VSOFactoryClient(false);
                Workflow wf = new Workflow(factory, currentPath);
                wf.initWorkflowContent();
                reader.loadWorkflowFromFile(wf, currentPath);
                setCurrentWorkflow(wf);
            } catch (Exception e) {
                ExceptionDialogLauncher diag = new ExceptionDialogLauncher();
                diag.treatException(this, e, false);
            }
        }
    }

    /**
     * Closes this window. Returns false if the used has cancelled the windows.
     */
    private boolean closeWindow() {
        // The options array maps the buttons in order: Cancel to -1, Close anyway to 0, and Save
        // and close to 1. -1 keeps the window open, and only a positive result saves before
        // disposing; a save that is cancelled or fails leaves the workflow touched and the window
        // open.
        if (currentWorkflow.isTouched()) {
            String title = _localizator.getResourceString("SAVE_WORKFLOW_ON_CLOSE_TITLE");
            String header = _localizator.getResourceString("SAVE_WORKFLOW_ON_CLOSE_HEADER");
            String body = _localizator.getResourceString("SAVE_WORKFLOW_ON_CLOSE_TEXT");
            String[] actions = { _localizator.getResourceString("CANCEL"), _localizator.getResourceString("CLOSE_ANYWAY"),
                _localizator.getResourceString("SAVE_AND_CLOSE") };
            int[] options = { -1, 0, 1 };
            int ret = DunesDialog2.runQuestionDialog(this, title, header, body, actions, options);
            if (ret == -1) {
                // user has cancelled closing
                return false;
            }
            if (ret > 0) {
                saveCurrentWorkflow();
                if (currentWorkflow.isTouched()) {
                    return false;
                }
            }
        }
        dispose();
        return true;
    }

    /**
     * Computes the window title
     */
    private void computeTitle() {
        StringBuffer title = new StringBuffer("");
        // A touched workflow gets a leading "*", giving "*" + frame title + " - " + path. The
        // title pane shows the workflow name instead.
        if (currentWorkflow.isTouched()) {
            title.append("*");
        }
        title.append(_localizator.getResourceString("WORKFLOW_FRAME_TITLE"));
        title.append(" - ");
        if (currentPath != null) {
            title.append(currentPath);
        } else {
            title.append(_localizator.getResourceString("NEW_TITLE"));
        }
        setTitle(title.toString());
        titlePanel.setTitle(currentWorkflow.getName());
    }

    /**
     * Opens a workflow file in a new editor window.
     */
    private static void openWorkflow(JFrame owner, String path) {
        XmlWorkflowContentReader reader = new XmlWorkflowContentReader();
        try {
            WorkflowFileManager wfm = new WorkflowFileManager(path);
            // Content is read through the file manager first. A non-null owner raises a
            // SecurityException, which the catch below turns into an error dialog, and no frame is
            // created.
            wfm.readContent();
            String xmlContent = wfm.getContentAsString();
            if (wfm.getOwner() != null) {
                throw new SecurityException("Cannot read obfuscated files !");
            }
            VSOFactoryClient factory = new VSOFactoryClient(false);
            Workflow wf = new Workflow(factory, path);
            wf.initWorkflowContent();
            reader.loadWorkflowFromFileContent(wf, xmlContent);
            // The new frame's constructor adds the path to the recents.
            WorkflowEditor editor = new WorkflowEditor(wf, path);
            editor.setVisible(true);
        } catch (Exception e) {
            ExceptionDialogLauncher diag = new ExceptionDialogLauncher();
            diag.treatException(owner, e, false);
        }
    }

    /**
     * Tries to save a workflow
     * 
     */
    private void saveWorkflow(JFrame owner, String path, String obfuscator) {
        try {
            // Pending edits in the panel are pushed into the model before it is serialized.
            mainEditor.saveEdition();
            XmlWorkflowContentWriter writer = new XmlWorkflowContentWriter();
            String xml = writer.getXmlContentFromWorkflow(currentWorkflow);
            // The extension is appended when missing, e.g. "/tmp/flow" becomes
            // "/tmp/flow.workflow", and that suffixed path becomes currentPath.
            if (!path.endsWith(".workflow")) {
                path += ".workflow";
            }
            XmlVersionHistoryWriter vhWriter = new XmlVersionHistoryWriter();
            String vhXml = vhWriter.writeAsXml(currentWorkflow.getVersionHistory());

            WorkflowFileManager wfm = new WorkflowFileManager(path);
            wfm.writeContent(xml, obfuscator, vhXml);
            // State changes only after writeContent returns. A failed write leaves path, owner and
            // touched flag as they were, which closeWindow relies on to keep the window open.
            currentObfuscator = obfuscator;
            currentPath = path;
            currentWorkflow.setTouched(false);
            computeTitle();
            didAddToRecents(currentPath);
        } catch (Exception e) {
            ExceptionDialogLauncher diag = new ExceptionDialogLauncher();
            diag.treatException(owner, e, false);
        }
    }

    private void saveCurrentWorkflow() {
        // An unsaved workflow goes through the save dialog, which also picks the owner string.
        if (currentPath == null) {
            showSavePanel();
        } else {
            saveWorkflow(this, currentPath, currentObfuscator);
        }
    }

    /**
     * A generic error handler for various window exacution actions.
     */
    private void errorHandler(Exception ex) {
        // pass to the exception launcher
        ExceptionDialogLauncher diag = new ExceptionDialogLauncher();
        diag.treatException(this, ex, false);
    }

    /**
     * Shows the save panel
     */
    private void showSavePanel() {
        // Boolean.getBoolean reads the system property, true only when it is set to "true" in any
        // case; otherwise the Swing dialog is used.
        if (Boolean.getBoolean("ch.dunes.gui.use-swt")) {
            swtShowSavePanel();
        } else {
            swingShowSavePanel();
        }
    }

    private void swingShowSavePanel() {
        // Starts in the last directory used for saving or opening, since both dialogs share this
        // key; with no entry the chooser uses its default directory.
        String filePath = _preferences.get("LAST_SAVE_LOCATION");
        JFileChooser chooser = new JFileChooser(filePath);
        chooser.addChoosableFileFilter(new WorkflowFileFilter());

        ObfuscatorAccessory ownerChooser = new ObfuscatorAccessory(_localizator.getResourceString("OBFUSCATOR_OWNER_FIELD"),
                _localizator.getResourceString("OBFUSCATOR_OWNER_TEXT"));
        chooser.setAccessory(ownerChooser);

        JFrame parentFrame = this;

        int returnVal = chooser.showSaveDialog(parentFrame);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            String owner = ownerChooser.getString();
            File f = chooser.getSelectedFile();
            String fName = f.getAbsolutePath();
            saveWorkflow(this, fName, owner);
            // The directory is recorded even when the save failed, because saveWorkflow handles
            // its own exceptions.
            String dir = FileHelper.getDirectory(fName);
            setPreferences("LAST_SAVE_LOCATION", dir);
        }
    }

    private void swtShowSavePanel() {
    }

    /**
     * Shows the openning panel
     */
    private void showOpenPanel() {
        if (Boolean.getBoolean("ch.dunes.gui.use-swt")) {
            swtShowOpenPanel();
        } else {
            swingShowOpenPanel();
        }
    }

    private void swtShowOpenPanel() {

    }

    /**
     * Shows the openning panel. Uses a regular Swing Filedialog
     */
    private void swingShowOpenPanel() {
        String filePath = _preferences.get("LAST_SAVE_LOCATION");
        JFileChooser chooser = new JFileChooser(filePath);
        chooser.addChoosableFileFilter(new WorkflowFileFilter());

        JFrame parentFrame = this;

        int returnVal = chooser.showOpenDialog(parentFrame);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            String fName = f.getAbsolutePath();
            // As with saving, the directory is recorded whatever the outcome of opening.
            openWorkflow(this, fName);
            String dir = FileHelper.getDirectory(fName);
            setPreferences("LAST_SAVE_LOCATION", dir);
        }
    }

    /**
     * Saves a preference setting
     */
    protected static void setPreferences(String key, String val) {
        // Locking the shared preferences keeps each put and store pair together when several
        // frames write settings. Failures are only printed.
        synchronized (_preferences) {
            try {
                _preferences.put(key, val);
                _preferences.store();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates a new workflow
     */
    private static void newWorkflow() {
        VSOFactoryClient factory = new VSOFactoryClient(false);
        // A null path marks the workflow as unsaved.
        Workflow wf = new Workflow(factory, null);
        wf.setName(_localizator.getResourceString("NEW_WORKFLOW_NAME"));
        wf.initWorkflowContent();
        // Clearing the touched flag after content setup means a fresh, unedited window closes
        // without the save prompt.
        wf.setTouched(false);

        WorkflowEditor editor = new WorkflowEditor(wf, null);
        editor.setVisible(true);
    }

    /**
     * Shows the VCO API Browser
     */
    protected void showApiFrame() {
        // The first frame to ask becomes the owner of the shared browser; later requests just show
        // it again.
        if (apiFrame == null) {
            apiFrame = new ApiFrame(this);
        }
        apiFrame.show();
    }

    public static void main(String[] args) {

        // Properties and look and feel are set before any frame or splash is built, so they apply
        // to all windows.
        System.setProperty("ch.dunes.debug.showstack", "true");
        System.setProperty("ch.dunes.gui.antialiasing", "true");
        VSOUIUtils.setVSOLookAndFeel();

        displaySplash();

        // newWorkflow shows its frame before returning, so the splash covers the first frame's
        // construction.
        newWorkflow();

        hideSplash();

    }

    private static void displaySplash() {
        String imagePath = DynamicInfo.getSplashName();
        if (imagePath == null) {
            imagePath = "ch/dunes/gui/graphics/images/splash.png";
        }
        // Guards against a second splash while one is showing.
        if (sc == null) {
            sc = new SplashScreen(imagePath);
            sc.run();
        }
    }

    private static void hideSplash() {
        if (sc != null) {
            sc.setVisible(false);
            sc = null;
        }
    }

    /**
     * Returns the currentWorkflow.
     * 
     * @return Workflow
     */
    public Workflow getCurrentWorkflow() {
        return currentWorkflow;
    }

    /**
     * Sets the currentWorkflow.
     * 
     * @param currentWorkflow
     *            The currentWorkflow to set
     */
    public void setCurrentWorkflow(Workflow currentWorkflow) {
        this.currentWorkflow = currentWorkflow;
        // The path is left unchanged, so revert keeps its file; the title is recomputed for the
        // new model.
        mainEditor.setCurrentWorkflow(currentWorkflow);
        computeTitle();
    }

    /**
     * Shows the generic help window
     */
    public void showHelp() {
        // Each frame creates its help dialog once, defining the scripting API book before the
        // dialog is built.
        if (help == null) {
            ScriptApiHelpHelper.defineScriptingApiBook();
            help = new DunesHelpDialog();
            help.setSize(800, 600);
            help.setIconImage(getIconImage());
            UIUtils.centerWindow(help);
        }
        help.show();
    }

    public void setDiagramBackground(Color c) {
    }

}
