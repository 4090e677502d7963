/*
 * Provides a script editing panel: a syntax-highlighting text area with a message line, a status
 * field, a search panel and a caret-info line, plus an optional API explorer split. Every document
 * edit calls touched(), which cancels any pending compile task and schedules a new one on a shared
 * static Timer. When the task fires, a low-priority thread compiles the text, stores any error and
 * posts the message, status and erroneous-line update back to the Swing event thread. The editable
 * flag controls the read-only display, whether cut and paste are enabled, the API panel, and
 * whether compilation runs at all. One ApiView instance is shared by every editor and moves into
 * whichever editor becomes editable or gains focus.
 */
package ch.dunes.vso.script.editor;

import ch.dunes.gui.DunesBevelBorder;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.graphics.VCOBorders;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.jedit.BreakpointListener;
import ch.dunes.gui.jedit.BreakpointMarker;
import ch.dunes.gui.jedit.DefaultInputHandler;
import ch.dunes.gui.jedit.JEditTextArea;
import ch.dunes.gui.jedit.SyntaxDocument;
import ch.dunes.gui.jedit.SyntaxStyle;
import ch.dunes.gui.jedit.SyntaxUtilities;
import ch.dunes.gui.jedit.TextAreaDefaults;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOTextFieldUI;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.scripting.api.BrowsableDescription;
import ch.dunes.util.Localizator;
import ch.dunes.vso.api.view.ApiDatasource;
import ch.dunes.vso.api.view.ApiView;
import ch.dunes.vso.api.view.ApiViewDelegate;
import ch.dunes.vso.app.finder.ApiFound;
import ch.dunes.vso.app.finder.FCApiSearch;
import ch.dunes.vso.app.finder.FinderDelegate;
import ch.dunes.vso.app.finder.FinderDialog;
import ch.dunes.vso.gui.VMATableHeader;
import ch.dunes.vso.script.ScriptCompilerHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.mozilla.javascript.EvaluatorException;

/**
 * Implements ApiViewDelegate so the shared API view can call back into whichever editor currently
 * owns it.
 */
public class ScriptEditorView extends JPanel implements ApiViewDelegate, ActionListener {

    private static Localizator _localizator = new Localizator(ScriptEditorView.class.getClassLoader(),
            "ch/dunes/vso/script/editor/ScriptEditor");
    /**
     * Delay in milliseconds before a scheduled compile runs, used when no SCRIPT_COMPILATION_DELAY
     * preference is available.
     */
    private static long DEFAULT_COMPILATION_DELAY = 2000;

    private static final Color ERROR_COLOR = new Color(255, 200, 200);

    private static final String ERROR_DELIMITER_START = "(line ";
    private static final String ERROR_DELIMITER_END = ")";

    private static Border noFocusBorder = new LineBorder(UIUtils.dunesGrayBorder, 2);
    private static Border focusBorder = new LineBorder(UIUtils.dunesSelectionColor, 2);

    /**
     * Single ApiView shared by all editors and created lazily by getSharedApiView; a Swing
     * component has one parent, so adding it to one editor's apiPanel removes it from any other.
     */
    private static ApiView sharedApiView;
    
    /**
     * Passed to ScriptCompilerHelper.compileScript on every compile; changing it does not trigger
     * a recompile by itself, so it takes effect at the next scheduled compile.
     */
    private boolean functionMode;
	
    private JEditTextArea scriptEditor;
    private JLabel messageField;
    private JTextField statusField;
    /**
     * Disabled text field under the message row showing the editable state, insert/overwrite mode
     * and caret line, rebuilt by updateLineInfo.
     */
    private JTextField downField;
    private JPanel apiPanel;

    private JButton toggleViewButton;

    private JSplitPane split;

    /**
     * False until setEditable is called, so a new editor is read-only, compileScript returns at
     * once and the API panel stays hidden.
     */
    private boolean editable;
    /**
     * The compile task waiting on the timer, or null; it is replaced on each schedule and cleared
     * by the task itself once it has run.
     */
    private TimerTask currentTask;
    /**
     * Guards currentTask between the UI thread and the timer thread.
     */
    private final Object taskLock = new Object();
    /**
     * Static, so all editors share one timer thread and their compile tasks run one after another
     * on it; each task only starts a separate compile thread and returns quickly.
     */
    private static Timer _timer = new Timer();

    private String findString = null;
    /**
     * Holds the error from the last completed compile, or null when that compile succeeded;
     * hasError reads it right after compiling.
     */
    private Object highlightRef;

    /**
     * Reused for each caret-info update, being cleared to length 0 first, so no buffer is
     * allocated per caret move.
     */
    private StringBuffer infoBuffer = new StringBuffer();

    private Icon errorIcon;

    private ScriptingAPITokenMarker m_tokenMarker;

    private ScriptEditorSearchPanel searchPanel;
    private FinderDialog finder;

    private ScriptEditorAutocompletion autocompletionDelegate;

    /**
     * Field initializers, including the Action fields, run after super and before initialize, so
     * the actions already exist when setupMenu builds the popup.
     */
    public ScriptEditorView() {
        super(new BorderLayout());
        initialize();
    }

    /**
     * Build order matters: the inspector panel creates scriptEditor and m_tokenMarker, which the
     * search panel, menu and autocompletion need, and the top component creates downField, which
     * updateLineInfo writes to.
     */
    private void initialize() {
        errorIcon = UIUtils.getIconImage(this, VCOIcons.EVENTLOG.ERROR);

        add(createScriptInspectorPanel(), BorderLayout.CENTER);
        add(createTopComponent(), BorderLayout.SOUTH);

        // Fills the caret-info line once; afterwards the caret and document listeners keep it
        // current.
        updateLineInfo();
        
        setupMenu();
        // The search panel starts hidden and is shown by the find action.
        setSearchVisible(false);

        // autocompletion
        setAutocompletionDelegate(new ScriptEditorAutocompletion(ApiDatasource.getDefaultApiDatasource(),m_tokenMarker));
    }

    /**
     * The popup items reuse the same Action objects as the find key binding, so enabling or
     * disabling cut and paste in updateView also greys out their menu items. Accelerators use the
     * platform's menu shortcut key from the default Toolkit.
     */
    private void setupMenu() {
        JPopupMenu popup = UIUtils.getContextualMenu();
        JMenuItem copyMenu = UIUtils.getMenuItem(m_actionCopy, null);
        copyMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()));
        popup.add(copyMenu);

        JMenuItem cutMenu = UIUtils.getMenuItem(m_actionCut, null);
        cutMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()));
        popup.add(cutMenu);

        JMenuItem pastMenu = UIUtils.getMenuItem(m_actionPaste, null);
        pastMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()));
        popup.add(pastMenu);

        JComponent sep = UIUtils.getMenuSeparator();
        popup.add(sep);

        JMenuItem findMenu = UIUtils.getMenuItem(m_actionFind, null);
        findMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()));
        popup.add(findMenu);

        sep = UIUtils.getMenuSeparator();
        popup.add(sep);

        JMenuItem selectAllMenu = UIUtils.getMenuItem(m_actionSelectAll, null);
        selectAllMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()));
        popup.add(selectAllMenu);

        scriptEditor.setRightClickPopup(popup);
    }

    private Component createDownField() {
        downField = new JTextField();
        // Only a top line is drawn, separating the caret-info line from the message row above it.
        downField.setBorder(new SoloLineBorder(SwingConstants.TOP, UIUtils.dunesGrayBorder));
        downField.setEditable(false);
        downField.setEnabled(false);
        downField.setFont(UIUtils.getMiniTextFont());
        downField.setDisabledTextColor(UIUtils.dunesGrayText);
        return downField;
    }

    /**
     * Despite its name, this row sits at the bottom (SOUTH) of the panel: the message label fills
     * the centre, the status field is on the right, the search panel on the left and the
     * caret-info line beneath them all.
     */
    private Component createTopComponent() {
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.setBorder(new SoloLineBorder(SwingConstants.TOP, UIUtils.dunesGrayBorder));
        top.add(createMessageField(), BorderLayout.CENTER);
        top.add(createStatusField(), BorderLayout.EAST);
        top.add(createSearchComponent(), BorderLayout.WEST);
        top.add(createDownField(), BorderLayout.SOUTH);
        return top;
    }

    private Component createMessageField() {
        messageField = new JLabel();
        messageField.setUI(new VMOLabelUI());
        messageField.setFont(VCOFonts.INFOBARVALUE);
        messageField.setBorder(null);
        messageField.setEnabled(true);
        // A zero preferred width leaves the label's width to the BorderLayout centre slot, while
        // the height fixes the row at 18 pixels.
        messageField.setPreferredSize(new Dimension(0, 18));
        messageField.setBackground(VCOColors.INFOBACKGROUND);
        messageField.setOpaque(true);
        return messageField;
    }

    private Component createStatusField() {
        statusField = new JTextField();
        statusField.setUI(new VMOTextFieldUI());
        statusField.setBorder(new SoloLineBorder(SwingConstants.RIGHT | SwingConstants.LEFT | SwingConstants.TOP,
                UIUtils.dunesGrayBorder));
        statusField.setEditable(false);
        statusField.setEnabled(true);
        statusField.setFont(VCOFonts.FIELD);
        return statusField;
    }

    /**
     * Binds a key to the listener in the text area's own input handler, so it fires only while the
     * text area processes the key.
     */
    public void addKeyBinding(String key, ActionListener listener) {
        scriptEditor.getInputHandler().addKeyBinding(key, listener);
    }

    /**
     * Built fresh for each editor, so no document or input handler is shared between instances.
     */
    private TextAreaDefaults getTextAreaDefaults() {
        TextAreaDefaults defaults = new TextAreaDefaults();
        defaults.inputHandler = new DefaultInputHandler();
        defaults.inputHandler.addDefaultKeyBindings();
        defaults.document = new SyntaxDocument();
        defaults.editable = true;
        defaults.caretVisible = true;
        defaults.caretBlinks = true;
        // The text area's value is set to 0 later in createScriptInspectorPanel, which overrides
        // this default.
        defaults.electricScroll = 3;
        defaults.cols = 80;
        defaults.rows = 25;
        defaults.styles = SyntaxUtilities.getDefaultSyntaxStyles();
        defaults.caretColor = VCOColors.TEXTAREA.CARET;
        defaults.selectionColor = VCOColors.TEXTAREA.SELECTION;
        defaults.lineHighlightColor = VCOColors.TEXTAREA.LINE_SELECTED;
        defaults.lineHighlight = true;
        defaults.bracketHighlightColor = VCOColors.TEXTAREA.BRACKET_HIGHLIGHT;
        defaults.bracketHighlight = true;
        defaults.eolMarkerColor = VCOColors.TEXTAREA.EOLMARKERCOLOR;
        defaults.eolMarkers = false;
        defaults.paintInvalid = false;
        defaults.margingSize = 18;
        defaults.document.putProperty("tabSize", 4);
        return defaults;
    }

    // preferences
    private void setupDefaults() {
        // With no default application the text area keeps the values from getTextAreaDefaults;
        // otherwise the preferences are re-applied on every updateView.
        if ( Application.getDefaultApplication() == null  ) {
            return;
        }
        scriptEditor.getPainter().setLineHighlightEnabled(Application.getDefaultApplication()
                .getBooleanPreference("SCRIPT_EDITOR_LINE_HIGHLIGHT"));
        scriptEditor.getPainter().setBracketHighlightEnabled(Application.getDefaultApplication()
                .getBooleanPreference("SCRIPT_EDITOR_BRACKET_HIGHLIGHT"));
        scriptEditor.getPainter().setEOLMarkersPainted(
                Application.getDefaultApplication().getBooleanPreference("SCRIPT_EDITOR_EOL"));
        // Style slots are matched by array index, with the inline comments naming each slot's
        // role. Slot 0 and any slot past 9 keep their default colour, and both comment slots 1 and
        // 2 take the SCRIPT_EDITOR_COLOR_COMMENT1 preference.
        SyntaxStyle[] styles = scriptEditor.getPainter().getStyles();
        for (int i =0;i<styles.length;i++) {
            if (i == 1) { // comment 1
                styles[i].setColor(Application.getDefaultApplication().getColorPreference("SCRIPT_EDITOR_COLOR_COMMENT1"));
            } else if (i == 2) { // comment
                styles[i].setColor(Application.getDefaultApplication().getColorPreference("SCRIPT_EDITOR_COLOR_COMMENT1"));
            } else if (i == 6) { // keyword 1
                styles[i].setColor(Application.getDefaultApplication().getColorPreference("SCRIPT_EDITOR_COLOR_KEYWORD1"));
            } else if (i == 7) { // keyword 2
                styles[i].setColor(Application.getDefaultApplication().getColorPreference("SCRIPT_EDITOR_COLOR_KEYWORD2"));
            } else if (i == 8) { // keyword 3
                styles[i].setColor(Application.getDefaultApplication().getColorPreference("SCRIPT_EDITOR_COLOR_KEYWORD3"));
            } else if (i == 3) { // literal1
                styles[i].setColor(Application.getDefaultApplication().getColorPreference("SCRIPT_EDITOR_COLOR_LITERAL1"));
            } else if (i == 4) { // literal2
                styles[i].setColor(Application.getDefaultApplication().getColorPreference("SCRIPT_EDITOR_COLOR_LITERAL2"));
            } else if (i == 5) { // label
                styles[i].setColor(Application.getDefaultApplication().getColorPreference("SCRIPT_EDITOR_COLOR_LABEL"));
            } else if (i == 9) { // operator
                styles[i].setColor(Application.getDefaultApplication().getColorPreference("SCRIPT_EDITOR_COLOR_OPERATOR"));
            } 
        }
        // Because this runs inside updateView, a changed autocompletion preference takes effect
        // the next time setEditable is called.
        scriptEditor.setAutocompletionEnabled(Application.getDefaultApplication().getBooleanPreference("SCRIPT_EDITOR_AUTOCOMPLETION"));
    }

    private JComponent createScriptInspectorPanel() {

        // Created first, since every other part of the panel refers to scriptEditor.
        scriptEditor = new JEditTextArea(getTextAreaDefaults());
        m_tokenMarker = new ScriptingAPITokenMarker();
        scriptEditor.setTokenMarker( m_tokenMarker );
        scriptEditor.setMinimumSize(new Dimension(0, 60));
        scriptEditor.setPreferredSize(new Dimension(0, 200));
        // Caret moves only refresh the caret-info line; they never schedule a compile.
        scriptEditor.addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(CaretEvent e) {
                updateLineInfo();
            }
		});
		// Any insert, remove or attribute change counts as an edit and restarts the compile delay
		// through touched().
		scriptEditor.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				touched();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				touched();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				touched();
			}
		});
		scriptEditor.setElectricScroll(0);
		scriptEditor.setBorder(VCOBorders.FIELD_UNEDITABLE);
		
		scriptEditor.setOpaque(false);
		// The editable border shows only while the text area has focus and is editable; losing
		// focus always restores the uneditable border.
		scriptEditor.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				if (scriptEditor.isEditable()) {
					scriptEditor.setBorder(VCOBorders.FIELD_EDITABLE);
				} else {
					scriptEditor.setBorder(VCOBorders.FIELD_UNEDITABLE);
				}
			}
			@Override
			public void focusLost(FocusEvent e) {
				scriptEditor.setBorder(VCOBorders.FIELD_UNEDITABLE);
			}
		});
		
		// apiPanel
		apiPanel = new JPanel(new BorderLayout());

		// The split and apiPanel are built even when the explorer is off, because updateView and
		// setEditable use both in either case; only the returned component differs.
		split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
		
		// Boolean.getBoolean reads a JVM system property, so the explorer appears only when the
		// program starts with that property set to true.
		if (Boolean.getBoolean("com.vmware.vco.showapiexplorer")) {

            JButton search = UIUtils.getActionButton(m_actionSearchApi);
            Border out = new DunesBevelBorder(0, Color.white, UIUtils.dunesGrayBorder);
            Border in = new EmptyBorder(4, 4, 4, 4);
            search.setBorder(new CompoundBorder(out, in));
            search.setBorderPainted(true);
            apiPanel.add(search, BorderLayout.NORTH);

            // A second focus listener ties the shared ApiView to this editor while it has focus:
            // the view's delegate becomes this editor and, if the API panel is shown, the view
            // moves into it. On focus loss the delegate is cleared, so callbacks stop reaching an
            // editor the user has left.
            scriptEditor.addFocusListener(new FocusListener() {

                @Override
                public void focusGained(FocusEvent e) {
                    ApiView av = ScriptEditorView.getSharedApiView();
                    av.setDelegate(ScriptEditorView.this);
                    if (apiPanel.isVisible() && av.getParent() != apiPanel) {
                        apiPanel.add(av, BorderLayout.CENTER);
                        apiPanel.validate();
                    }
                }

                @Override
                public void focusLost(FocusEvent e) {
                    ApiView av = ScriptEditorView.getSharedApiView();
                    av.setDelegate(null);
                }
            });

            VMATableHeader cell = new VMATableHeader();
            cell.setFont(UIUtils.getNormalTextFont());
            cell.setText("API Explorer");
            cell.setPreferredSize(new Dimension(0, 18));

            // In a horizontal split the top component is placed on the left, so the API panel sits
            // left of the text area.
            split.setTopComponent(apiPanel);
            split.setBottomComponent(scriptEditor);
            split.setDividerSize(8);

            split.setBorder(null);
            split.setOpaque(false);
            
            return split;
        } else {
            return scriptEditor;
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls still produce a single shared instance.
     */
    protected synchronized static ApiView getSharedApiView() {
        if (sharedApiView == null) {
            sharedApiView = new ApiView(true);
            sharedApiView.setOrientation(SwingConstants.HORIZONTAL);
        }
        return sharedApiView;
    }

    /**
     * Called from the document listener on every edit, and from setText when the editor is
     * editable.
     */
    public void touched() {
        setNeedsCompile(true, false);
        updateLineInfo();
    }

    /**
     * The find key is registered on this panel with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the
     * shortcut opens the search panel while the text area or any other child has focus.
     */
    private ScriptEditorSearchPanel createSearchComponent() {
        searchPanel = new ScriptEditorSearchPanel(scriptEditor);

        // hack to add an action to a component without focus and without been
        // the frame default
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false),
                "find");
        getActionMap().put("find", m_actionFind);

        searchPanel.setBorder(new SoloLineBorder(3, UIUtils.dunesGrayBorder));
        return searchPanel;
    }

    /**
     * Showing the panel refreshes its state and moves focus into it; hiding it leaves focus where
     * it is.
     */
    private void setSearchVisible(boolean flag) {
        searchPanel.setVisible(flag);
        if (flag) {
            searchPanel.update();
            searchPanel.grabFocus();
        }
    }

    private void updateLineInfo() {
        int line = scriptEditor.getCaretLine();
        infoBuffer.setLength(0);
        // editable status
        if (editable) {
            infoBuffer.append(" editable  |");
        } else {
            infoBuffer.append(" read only |");
        }
        {
            infoBuffer.append(" ");
        }
        // insert/overwrite state
        {
            if (scriptEditor.isOverwriteEnabled()) {
                infoBuffer.append(" Overwrite |");
            } else {
                infoBuffer.append(" Insert    |");
            }
        }
        // linenumber status
        {
            infoBuffer.append(" " + (line));
        }
        downField.setText(infoBuffer.toString());
    }

    /**
     * A negative type shows the text in red with the error icon, a positive type shows it in blue,
     * and 0 uses the default border colour with no icon; compileScript passes -1 for errors and 0
     * to clear.
     */
    public void showMessage(int type, String string) {
        Color c = UIUtils.dunesControlBorder;
        Icon i = null;
        if (type < 0) {
            c = Color.red;
            i = errorIcon;
        } else if (type > 0) {
            c = Color.blue;
        }
        messageField.setForeground(c);
        messageField.setText(string);
        messageField.setIcon(i);
    }

    /**
     * The two leading spaces pad the text from the border. The parent panel is revalidated because
     * the status field's preferred width follows its text, and BorderLayout sizes the east slot
     * from that width.
     */
    public void showStatus(String string) {
        statusField.setText("  " + string);
        ((JPanel) statusField.getParent()).revalidate();
    }

    public void resetFields() {
        showMessage(0, "");
        showStatus("");
    }

    /**
     * After updateView applies the flag, an editable editor pulls the shared ApiView into its own
     * API panel, taking it from any other editor that held it; a read-only editor leaves it where
     * it is.
     */
    public void setEditable(boolean flag) {
        editable = flag;
        updateView();

        // show the shared API view
        ApiView av = getSharedApiView();
        if (editable && av.getParent()!=apiPanel) {
            apiPanel.add(av, BorderLayout.CENTER);
            apiPanel.validate();
        }
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Re-applies preferences, then brings the actions, text area and API panel in line with the
     * editable flag. A read-only editor hides the panel and uses a zero-width divider. A divider
     * location under 5 pixels counts as collapsed, so an editable editor resets it to 30 percent
     * of the split width.
     */
    private void updateView() {
        setupDefaults();

        m_actionCut.setEnabled(editable);
        m_actionPaste.setEnabled(editable);
        scriptEditor.setEditable(editable);
        scriptEditor.setBackground(UIUtils.dunesControlBackground);
        resetFields();
        showStatus("");
        showMessage(0, "");
        if (!editable) {
            showStatus("Read Only");
        }
        apiPanel.setVisible(editable);
        if (split.isVisible()) {
            split.revalidate();
        }
        split.setDividerSize(editable ? 8 : 0);
        if (editable) {
            if (split.getDividerLocation() < 5) {
                split.setDividerLocation(0.3);
            }
        }
    }

    public String getText() {
        return scriptEditor.getText();
    }

    /**
     * Double clicks in the API view take no action in this editor.
     */
    public void doubleClick(ApiView view, BrowsableDescription desc) {
    }

    /**
     * Replaces the whole text but keeps the user's place where possible: the old caret position
     * and, when the new text equals the old, the selection. For example, with the caret at offset
     * 50 and a new 30-character text, the caret goes to 0; with the caret at 10 it stays at 10.
     */
    public void setText(String string) {
        // remove highlight
        highlighLine(-1);
        showStatus("");
        showMessage(0, "");

        int carPos = scriptEditor.getCaretPosition();
        Dimension dim = null;
        // if text is same as previous (selection)
        if (scriptEditor.getText().equals(string)) {
            // keep selection
            int start = scriptEditor.getSelectionStart();
            int end = scriptEditor.getSelectionEnd();
            // The Dimension serves only as a pair: width holds the selection start and height
            // holds its end.
            dim = new Dimension(start, end);
        }

        scriptEditor.setText(string, false);
        // Read-only editors are not scheduled for compilation, and compileScript would return
        // early for them anyway.
        if (editable) {
            touched();
        }

        // Null or empty text skips the caret and selection restore entirely.
        if (string != null && string.length() > 0) {
            if (dim != null) {
                scriptEditor.setSelectionStart(dim.width);
                scriptEditor.setSelectionEnd(dim.height);
                scriptEditor.scrollTo(scriptEditor.getSelectionStartLine(), 0);
            } else if (carPos <= string.length()) {
                scriptEditor.setCaretPosition(carPos);
            } else {
                scriptEditor.setCaretPosition(0);
            }
        }

        // A caret that started at 0 is set back to 0 after the branches above, including when a
        // selection was restored.
        if (carPos == 0) {
            scriptEditor.setCaretPosition(0);
        }

        // The search panel is hidden after new text is loaded.
        setSearchVisible(false);
    }

    // will evaluate the script and show error if available
    private synchronized void compileScript() {

        // Runs on the compile thread started by Compiler, or on the caller's thread via hasError.
        // It is synchronized so that two compiles of one editor never overlap and highlightRef is
        // written by one at a time.
        if (!isEditable()) {
            return;
        }

        // The text is read when the task runs, not when it was scheduled, so edits made during the
        // delay are included.
        String script = scriptEditor.getText();
        if (script == null) {
            script = "";
        }

        // Returns the parse error, or null on success; the error's line number drives the
        // erroneous-line mark below.
        EvaluatorException error = ScriptCompilerHelper.compileScript(script, functionMode);
        // Set before the UI update is posted, so hasError sees the new result as soon as
        // compileScript returns.
        highlightRef = error;
        
        // Swing components are updated only on the event dispatch thread, so the result is shown
        // later through invokeLater.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // show results
                if (error != null) {

                    // compilation error
                    showStatus("Error");
                    showMessage(-1, error.getMessage());

                    int index = error.lineNumber();
                    // remove outside code
                    int offset = 0;
                    highlighLine(index - offset);
                } else {
                    // completed with no error
                    highlighLine(-1);
                    showStatus("");
                    showMessage(0, "");
                }
            }
        });
    }

    /**
     * Passing -1 clears the mark, as setText and a successful compile do.
     */
    private void highlighLine(int line) {
        scriptEditor.setErroneousLine(line);
    }

    // schedule compilation
    public void setNeedsCompile(boolean flag, boolean now) {
        // A disabled panel schedules nothing. Each call cancels the waiting task and schedules a
        // new one, so a burst of edits compiles only once. For example, keystrokes at 0, 0.5 and
        // 1.0 seconds with the 2000 ms default compile at 3.0 seconds.
        if (!isEnabled()) {
            return;
        }
        long time = getCompilationDelay();
        // When now is true, as from compile(), the delay is zero and the task runs as soon as the
        // timer thread is free.
        if (now) {
            time = 0;
        }
        // The lock covers cancel and replace together, so a Compiler clearing currentTask cannot
        // interleave and drop the newly scheduled task.
        synchronized (taskLock) {
            if (currentTask != null) {
                currentTask.cancel();
            }
            currentTask = new Compiler();
            _timer.schedule(currentTask, time);
        }
    }

    /**
     * The preference is read on each schedule and taken as milliseconds; with no application or no
     * preference the delay is 2000. A non-numeric value makes Long.parseLong throw
     * NumberFormatException out of setNeedsCompile.
     */
    public long getCompilationDelay() {
        long compilationDelay = DEFAULT_COMPILATION_DELAY;
        if (Application.getDefaultApplication() != null) {
            String pref = Application.getDefaultApplication().getPreference("SCRIPT_COMPILATION_DELAY");
            if (pref!=null) {
                compilationDelay = Long.parseLong(pref);
            }
        }
        return compilationDelay;
    }
    
    /**
     * Kept in a field as well so setHighlightedParameters can pass the parameter list to it.
     */
    public void setAutocompletionDelegate(ScriptEditorAutocompletion d) {
        autocompletionDelegate = d;
        scriptEditor.setAutocompletionDelegate(autocompletionDelegate);
    }
    
    /**
     * A TimerTask that hands the compile to a new thread, so a slow compile does not hold up the
     * shared timer thread or other editors' tasks.
     */
    public class Compiler extends TimerTask {
        public void run() {
            try {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        compileScript();
                    }
                });
                // Priority 2 is below Thread.NORM_PRIORITY (5), so compiling yields to the UI
                // threads.
                t.setPriority(2);
                t.start();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Clears currentTask only if no newer task has replaced it meanwhile; a newer task
            // must stay so the next setNeedsCompile can cancel it.
            synchronized (taskLock) {
                if (currentTask == this) {
                    currentTask = null;
                }
            }
        }
    }

    /**
     * Standalone harness; closing its window ends the program.
     */
    public static void main(String[] args) {

        // The look and feel is set before any component is created, so the editor picks it up.
        UIUtils.setDunesLookAndFeel();

        // Names the SAX parser class that XMLReaderFactory lookups use in this process.
        System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");

        JFrame f = new JFrame("TEST");
        f.getContentPane().setLayout(new GridLayout(1, 1));
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        final ScriptEditorView editor = new ScriptEditorView();

        editor.setEditable(true);
        // Keeps the panel enabled, which setNeedsCompile requires before it schedules anything.
        editor.setEnabled(true);

        Vector<IParameter> tests = new Vector<IParameter>();
        
        // Registers one sample parameter so its name is highlighted as a keyword and handed to
        // autocompletion.
        tests.add(new Attribute("zoro","string","myTest"));
        editor.setHighlightedParameters(tests);
        
        f.getContentPane().add(editor);
        f.setBounds(0, 0, 800, 600);
        // Each time the window is activated, focus goes to the text area through the overridden
        // requestFocus.
        f.addWindowListener(new WindowAdapter() {
            public void windowActivated(WindowEvent e) {
                editor.requestFocus();
            }
        });
        f.show();
    }

    /**
     * Focus requests on the panel go to the text area; before the text area exists, the panel
     * itself takes focus.
     */
    public void requestFocus() {
        if (scriptEditor != null) {
            scriptEditor.requestFocus();
        } else {
            super.requestFocus();
        }
    }

    /**
     * Reports true whenever the text area exists, since requestFocus returns no result to pass on.
     */
    public boolean requestFocusInWindow() {
        if (scriptEditor != null) {
            scriptEditor.requestFocus();
            return true;
        } else {
            return super.requestFocusInWindow();
        }
    }

    public boolean isFunctionMode() {
        return functionMode;
    }
    
    public void setFunctionMode(boolean b) {
        functionMode = b;
    }

    //
    // actions
    // 
    protected Action m_actionCopy = new AbstractAction(getResourceString("COPY"), UIUtils.getIconImage(this,
            "/ch/dunes/gui/graphics/buttons/copy_16x16.png")) {
        
    	public void actionPerformed(ActionEvent e) {
             scriptEditor.copy();
         }
     };

	/**
	 * updateView enables cut and paste only for editable editors; copy and select all stay
	 * available.
	 */
	protected Action m_actionCut = new AbstractAction(getResourceString("CUT"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/cut_16x16.png")) {

        public void actionPerformed(ActionEvent e) {
            scriptEditor.cut();
        }
    };

	protected Action m_actionPaste = new AbstractAction(getResourceString("PASTE"), UIUtils.getIconImage(this,
            "/ch/dunes/gui/graphics/buttons/paste_16x16.png")) {

        public void actionPerformed(ActionEvent e) {
            scriptEditor.paste();
        }
    };


    protected Action m_actionSelectAll = new AbstractAction(getResourceString("SELECT_ALL"), UIUtils.getIconImage(this,
            "/ch/dunes/gui/graphics/buttons/selectAll_16x16.png")) {

        public void actionPerformed(ActionEvent e) {
            scriptEditor.selectAll();
        }
    };

    /**
     * Bound both to the popup item and to the panel's find key; opening the search panel also
     * moves focus into it.
     */
    protected Action m_actionFind = new AbstractAction(getResourceString("FIND"), UIUtils.getIconImage(this,
            "/ch/dunes/gui/graphics/buttons/magnify_16x16.png")) {

        public void actionPerformed(ActionEvent e) {
            setSearchVisible(true);
        }
    };

    /**
     * Reached only through the search button that is built when the API explorer is on.
     */
    protected Action m_actionSearchApi = new AbstractAction(getResourceString("SEARCH_API"), UIUtils.getIconImage(this,
            "/ch/dunes/gui/graphics/buttons/magnify_12x12.png")) {

        public void actionPerformed(ActionEvent e) {
            showApiFinder();
        }
    };

    public void actionPerformed(ActionEvent e) {
        System.out.println("Action : "+e.getActionCommand());
        String action = e.getActionCommand();
        if (action.equals("cmd.find") || action.equals("cmd.find.next") || action.equals("cmd.find.previous") || action.equals("cmd.find.line") ) {
            // FIND
        }
    }
    
    /**
     * Keys are looked up through the static localizator, which is why the Action field
     * initializers can call this before the constructor body runs.
     */
    private String getResourceString(String string) {
        return _localizator.getResourceString(string);
    }

    /**
     * Puts the text at the current selection through the text area, then returns focus to it so
     * typing continues there.
     */
    public void insertTextAtCursor(String text) {
        scriptEditor.setOrReplaceAtSelection(text);
        scriptEditor.grabFocus();
    }

    /**
     * Compiles synchronously on the calling thread instead of waiting for the timer. For a
     * read-only editor compileScript returns at once, so the answer comes from the last compile
     * made while editable, or is false if none ran.
     */
    public synchronized boolean hasError() {
        compileScript();
        if (highlightRef != null) {
            return true;
        }
        return false;
    }

    /**
     * Parameter names become extra keywords for highlighting, and the full parameters go to
     * autocompletion; null clears both, leaving an empty keyword array. The repaint shows the new
     * highlighting at once.
     */
    public void setHighlightedParameters(Collection<IParameter> parameters) {
        Vector<String> highlights = new Vector<String>();
        Vector<IParameter> params = new Vector<IParameter>();
        if(parameters!=null) {
            params.addAll(parameters);
            for (IParameter param : parameters) {
                highlights.add(param.getName());
            }
        }
        if (autocompletionDelegate!=null) {
            autocompletionDelegate.setParameters(params);
        }
        String[] values = new String[highlights.size()];
        highlights.toArray(values);
        m_tokenMarker.setExtendedKeywords(values);
        scriptEditor.repaint();
    }

    /**
     * Skips the delay but still compiles asynchronously, through the timer and a compile thread.
     */
    public void compile() {
        setNeedsCompile(true, true);
    }

    public void setDebuggedLine(int line) {
        scriptEditor.setDebuggedLine(line);
    }
    
    public void setDebugEnabled(boolean flag) {
        scriptEditor.setDebugMode(flag);
    }
    
    /**
     * Rebuilds every marker from the list, replacing the previous set: active breakpoints use the
     * debugger colour and inactive ones a brighter shade of it. A null list is passed to the text
     * area as null.
     */
    public void setBreakpoints(List<Breakpoint> breakpoints) {
        if (breakpoints!=null) {
            BreakpointMarker[] bms = new BreakpointMarker[breakpoints.size()];
            int i = 0;
            for (Breakpoint bp : breakpoints) {
                bms[i] = new BreakpointMarker(bp.getLineNumber());
                bms[i].setColor(bp.isActive() ? UIUtils.dunesDebuggerColor
                        : UIUtils.dunesDebuggerColor.brighter());
                i++;
            }
            scriptEditor.setBreakpoints(bms);
        } else {
          scriptEditor.setBreakpoints(null);  
        }
    }
    
    public boolean hasBreakpointAtLine(int line) {
        return scriptEditor.hasBreakpointAtLine(line);
    }
    
    public void toggleBreakPoint(int linenumber) {
        scriptEditor.toggleBreakPoint(linenumber);
    }

    /**
     * The finder dialog is built once per editor on first use and reused afterwards. Choosing a
     * result casts it to ApiFound and selects its source in the shared API view, whichever editor
     * currently holds that view.
     */
    protected void showApiFinder() {
		if (finder == null) {

            Frame f = UIUtils.getParentFrame(this);
            // the potential contexts
			String[] contexts = { FCApiSearch.class.getName() };
            // set the delegate
			FinderDelegate del = new FinderDelegate() {

                public void navigateSelection(FinderDialog finder, Object element) {
					Object source = ((ApiFound) element).getSource();
                    ScriptEditorView.getSharedApiView().selectElement(source);
                }
                
				public IVSOFactoryClient getFinderFactory(FinderDialog finder) {
					return null;
				}
			};
            // create the finder
			finder = new FinderDialog(f, del, contexts);
        }

        finder.setVisible(true);
    }

    /**
     * Listeners are added to the text area itself; this panel keeps no list of them.
     */
    public final void addBreakpointListener(BreakpointListener listener) {
        scriptEditor.addBreakpointListener(listener);
    }
    
    public final void removeBreakpointListener(BreakpointListener listener) {
        scriptEditor.removeBreakpointListener(listener);
    }
}
