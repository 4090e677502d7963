/*
 * Shows a modal dialog where the user picks a script module whose return type matches a wanted
 * type, fills in its arguments, and gets back an expression of the form
 * GetAction("category","name").call(args). chooseLinkedElement creates the dialog for a Dialog or
 * Frame owner. It then calls setup, which records the type, OGNL map and factory, and
 * setSelection, which parses a previous expression into oldSelection and oldValues. Finally it
 * calls choose, which blocks until accept or cancel disposes the window. When the window opens,
 * the finder searches by the restored module's name. Each selection change rebuilds InputsPanel
 * with one editor per parameter. After an accept, getOgnlInvocation turns those editors back into
 * the expression text.
 */
package ch.dunes.gui.presentation.editor;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.editor.TypeQualifierValueEditor;
import ch.dunes.model.IParameter;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeQualifierFactory;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.QueryAnd;
import ch.dunes.query.QueryElement;
import ch.dunes.query.QueryExpression;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.util.Localizator;
import ch.dunes.vso.attributes.editor.ConfigurationElementChooser;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.ScriptModuleFinderListPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class LinkedScriptModuleChooser extends JDialog implements ListPanelListener {
    /**
     * Supplies the button labels and the title prefix, read from the PresentationView bundle
     * through ConfigurationElementChooser's class loader.
     */
    private static Localizator _localizator = new Localizator(ConfigurationElementChooser.class.getClassLoader(),
            "ch/dunes/gui/presentation/editor/PresentationView");
    private static Border selBorder = new LineBorder(UIUtils.dunesSelectionColor, 2);
    private static Border noselBorder;
    private LocalScriptModuleFinderListPanel finder;
    private InputsPanel inputsPanel;
    /**
     * Element type with any "Array/" prefix removed by setup; isArray records whether that prefix
     * was present.
     */
    private String wantedType;
    private boolean isArray;
    /**
     * Handed to every argument editor and used when evaluating argument values into text.
     */
    private Map<String, ?> ognlMap;
    /**
     * Arguments restored by setSelection, indexed by parameter position; dropped once a different
     * module gets selected.
     */
    private TypeQualifierValue[] oldValues;
    private IVSOFactoryClient factory;
    /**
     * Module restored from a previous expression; it is consumed by the first selection change so
     * it is reselected only once.
     */
    private ScriptModule oldSelection = null;
    /**
     * -1 means no accept happened, including closing the window, so choose returns null; accept
     * sets it to 1.
     */
    private int resultCode = -1;
    /**
     * Starts disabled in initialize and is then enabled only while the finder reports a valid
     * selection (see validateComponents).
     */
    private Action actionAccept = (new AbstractAction(_localizator.getResourceString("SELECT"))
    {
        public void actionPerformed(ActionEvent e)
        {
            LinkedScriptModuleChooser.this.accept();
        }
    });
    /**
     * Also bound to Escape in initialize.
     */
    private Action actionCancel = (new AbstractAction(_localizator.getResourceString("CANCEL"))
    {
        public void actionPerformed(ActionEvent e)
        {
            cancel();
        }
    });

    static {
        Border in = new LineBorder(UIUtils.dunesGrayBorder);
        Border out = new EmptyBorder(1, 1, 1, 1);
        noselBorder = new CompoundBorder(out, in);
    }

    /**
     * Created on first use by allowsStaticEdition and holds lowercase type names only.
     */
    private static Vector<String> _allowedStaticEdition;

    /**
     * Modal with an empty title, which setup replaces once the wanted type is known.
     */
    public LinkedScriptModuleChooser(Frame parent) {
        super(parent, "", true);
        initialize();
    }

    public LinkedScriptModuleChooser(Dialog parent) {
        super(parent, "", true);
        initialize();
    }

    /**
     * Returns false when the array-ness differs, or when wantedType is null or "any". The "Array/"
     * prefix is matched case-insensitively, and when present it is stripped from attType before
     * the element types are compared.
     */
    public boolean isTypeMatching(String attType) {
        boolean attIsArray = false;
        // Both prefixes have the same length, so the cut works for any casing. For example, with
        // wantedType "string", isArray true and attType "ARRAY/String", the remainder "String" is
        // left, both flags are true, and the result is true.
        if (attType.toLowerCase().startsWith("Array/".toLowerCase())) {
            attType = attType.substring("Array/".length());
            attIsArray = true;
        }
        if (attIsArray != isArray) return false;
        if (wantedType == null || wantedType.toLowerCase().equals("any")) return false;
        if (wantedType.equalsIgnoreCase(attType)) return true;
        return false;
    }

    /**
     * Places the finder above the inputs panel in a vertical split, with a cancel/accept bar
     * below.
     */
    protected void initialize() {
        finder = new LocalScriptModuleFinderListPanel();
        finder.addListPanelListener(this);
        inputsPanel = new InputsPanel();
        inputsPanel.setBackground(UIUtils.dunesControlBackground);
        actionAccept.setEnabled(false);
        final JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, finder, inputsPanel);
        split.setDividerSize(8);
        split.setBorder(new SoloLineBorder(5, UIUtils.dunesGrayBorder));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(split);
        // Proportional divider placement only takes effect once the split pane is on screen, which
        // is why it is done in windowOpened rather than here.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }

            public void windowOpened(WindowEvent e) {
                split.setDividerLocation(0.5);
                // An empty string reaches computeQuery as a "*" name pattern, so with no restored
                // module every module of the wanted type is listed.
                finder.doSearch((oldSelection != null ? oldSelection.getName() : ""));
            }

            public void windowActivated(WindowEvent e) {
            }
        });
        JPanel bottomPanel = new JPanel(new BorderLayout());
        {
            GridLayout layout = new GridLayout(1, 2);
            layout.setHgap(10);
            JPanel buttonPanel = new JPanel(layout);
            buttonPanel.setBorder(new EmptyBorder(0, 0, 0, 10));
            JButton but = UIUtils.getActionButton(actionCancel);
            // WHEN_IN_FOCUSED_WINDOW lets Escape cancel whichever component has focus.
            but.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
            but.getActionMap().put("cancel", actionCancel);
            buttonPanel.add(but);
            but = UIUtils.getActionButton(actionAccept);
            buttonPanel.add(but);
            bottomPanel.add(buttonPanel, BorderLayout.EAST);
        }
        getContentPane().add(bottomPanel, BorderLayout.SOUTH);


        // With nothing selected yet, this leaves accept disabled.
        validateComponents();

    }

    /**
     * Must run before setSelection, which calls the factory stored here. For example,
     * "Array/string" gives wantedType "string", isArray true, and a title ending " :
     * Array/string". Calling it with a null type fails.
     */
    private void setup(String type, Map<String, ?> ognlMap, IVSOFactoryClient factory) {
        this.ognlMap = ognlMap;
        wantedType = type;
        if (wantedType.toLowerCase().startsWith("Array/".toLowerCase())) {
            wantedType = wantedType.substring("Array/".length());
            isArray = true;
        }
        this.factory = factory;
        finder.setVSOFactory(factory);
        String queryResultType = wantedType;
        if (isArray) queryResultType = "Array/" + wantedType;
        setTitle(_localizator.getResourceString("SCRIPT_MODULE_CHOOSER_TITLE") + " : " + queryResultType);
        // Sets up the finder's info label for the new wanted type.
        finder.updateInfo();
    }

    /**
     * setVisible blocks because the dialog is modal, and it returns after accept or cancel calls
     * dispose.
     */
    public String choose(){
        setSize(new Dimension(640, 640));
        UIUtils.centerWindow(this);
        setVisible(true);
        if (resultCode != -1) {
            // Accept is enabled only while the finder's selection is valid, and that selection is
            // what InputsPanel was last synchronized with.
            return inputsPanel.getOgnlInvocation();
        }
        return null;
    }

    public void listPanelDidSelect(ListPanelEvent e) {
    }

    /**
     * Restores the old module first, then rebuilds the argument editors for whatever the finder
     * now has selected.
     */
    public void listPanelSelectionChanged(ListPanelEvent e) {
        if (e.getSource() == finder) {
            if (oldSelection != null) {
                Object toSel = oldSelection;
                // Cleared before setSelectedElement so the restore runs only once, even if that
                // call notifies this listener again.
                oldSelection = null;
                finder.setSelectedElement(toSel);
            }
            ScriptModule element = (ScriptModule) finder.getSelectedElement();
            // On the first rebuild the panel has no module yet, so restored values survive and
            // fill the restored module's editors.
            if (inputsPanel.scriptModule != null && !inputsPanel.scriptModule.equals(element)) {
                oldValues = null;
            }
            // Restored argument values are applied by position only while the restored module
            // stays selected.
            inputsPanel.synchronize(element, oldValues);
        }
        validateComponents();
    }

    private void validateComponents() {
        boolean enabled = finder.isSelectionValid();
        actionAccept.setEnabled(enabled);
    }

    protected void cancel() {
        resultCode = -1;
        dispose();
    }

    protected void accept() {
        resultCode = 1;
        dispose();
    }

    /**
     * The owner must be a Dialog or a Frame, otherwise IllegalArgumentException is thrown. setup
     * has to precede setSelection because the lookup there needs the factory. Returns the built
     * expression, or null when the dialog was cancelled or closed.
     */
    public static String chooseLinkedElement(Window win, String type, String selection, Map<String, ?> attributes, IVSOFactoryClient factory) {
        LinkedScriptModuleChooser chooser = null;
        if (win instanceof Dialog) {
            chooser = new LinkedScriptModuleChooser((Dialog) win);
        } else if (win instanceof Frame) {
            chooser = new LinkedScriptModuleChooser((Frame)win);
        }else{
        	throw new IllegalArgumentException("Unsupported owner : " + win);        	
        }
        UIUtils.centerWindow(chooser);
        chooser.setup(type, attributes, factory);
        chooser.setSelection(selection);

        return chooser.choose();
    }

    /*
     * Parses an expression of the form GetAction("module","action").call(arg1, arg2, ...)
     * and restores the selected script module and its argument values.
     */
    public void setSelection(String value) {
        // value must not be null. Text that does not match the expected shape leaves oldSelection
        // and oldValues untouched.
        ScriptModule scriptModule = null;
        String module, action;
        if (value.startsWith("GetAction(")) {
            // The first ')' closes the GetAction arguments. For GetAction("util","log").call("hi",
            // #x), args is "util","log", giving module util and action log once the quotes are
            // removed.
            int end = value.indexOf(')');
            if (end != -1) {
                String args = value.substring("GetAction(".length(), end);
                StringTokenizer tokenizer = new StringTokenizer(args, ",");
                if (tokenizer.countTokens() == 2) {
                    module = tokenizer.nextToken().replace("\"", "");
                    action = tokenizer.nextToken().replace("\"", "");
                    try {
                        // A failed lookup is only printed; scriptModule stays null and nothing is
                        // restored.
                        scriptModule = factory.getScriptModule(module, action);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (tokenizer.countTokens() == 1) {
                }
                if (scriptModule != null) {
                    oldSelection = scriptModule;
                    int start = value.indexOf("call(");
                    if (start != -1) {
                        // In the example the text between "call(" and the next ')' is "hi", #x,
                        // which splits into two tokens.
                        end = value.indexOf(")", start);
                        if (end != -1) {
                            String subs = value.substring(start + "call(".length(), end);
                            tokenizer = new StringTokenizer(subs, ",");
                            int cnt = tokenizer.countTokens();
                            //get the inputs
                            if (cnt == scriptModule.getParameters().size()) {
                                oldValues = new TypeQualifierValue[cnt];
                                for (int i = 0; i < cnt; i++) {
                                    ScriptModuleParameter param = (ScriptModuleParameter) ((List) scriptModule.getParameters()).get(i);
                                    String argVal = tokenizer.nextToken().trim();
                                    // A token starting with '#' is kept as a dynamic OGNL value,
                                    // for example #x.
                                    if(argVal.startsWith("#")){//this is a dynamic parameter
                                        oldValues[i] = TypeQualifierValue.createOgnlTypeQualifierValue(TypeQualifierFactory.getDefaultFactory().getTypeQualifier("defaultValue"), param.getType(), argVal);
                                    } else {
                                        if("string".equalsIgnoreCase(param.getType())){
                                            // Static string arguments lose their quotes, so "hi"
                                            // becomes hi, matching how getOgnlInvocation adds them
                                            // back.
                                            argVal = argVal.replace("\"", "");
                                        }
                                        oldValues[i] = TypeQualifierValue.createStaticTypeQualifierValue("defaultValue", param.getType(), argVal);
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Scroll pane with one row per parameter. editors holds their editors in parameter order,
     * which getOgnlInvocation relies on.
     */
    private class InputsPanel extends JScrollPane {
        private ScriptModule scriptModule;
        private Vector<TypeQualifierValueEditor> editors = new Vector<TypeQualifierValueEditor>();
        private JPanel innerPanel;

        public InputsPanel(){
            innerPanel = new InnerPanel();
            innerPanel.setOpaque(false);
            setViewportView(innerPanel);
            setBorder(new EmptyBorder(0, 0, 0, 0));
            getViewport().setBackground(UIUtils.dunesControlBackground);
        }

        /**
         * Discards all rows and editors, then rebuilds them. A null module, or one without
         * parameters, leaves the panel empty. oldValues apply by index, so a shorter array leaves
         * the remaining editors at their defaults.
         */
        public synchronized void synchronize (ScriptModule scriptModule, TypeQualifierValue[] oldValues){
            this.scriptModule = scriptModule;
            innerPanel.removeAll();
            editors.clear();
            if(this.scriptModule != null){
                Collection params = scriptModule.getParameters();
                if(params != null && params.size() > 0){
                    int i = 0;
                    // One column with as many equal-height rows as there are parameters.
                    innerPanel.setLayout(new GridLayout(params.size(),1));
                    for (Object object : params) {
                        IParameter p = (IParameter)object;
                        TypeQualifierValue old = null;
                        if(oldValues != null && oldValues.length > i ){
                            old = oldValues[i];
                        }
                        JComponent cmp = createComponent(p, i+1, old);
                        if(p.getDescription() != null)
                            cmp.setToolTipText(p.getDescription());
                        innerPanel.add(cmp);
                        i++;
                    }
                }
            }
            validate();
            // Repaints the parent, the split pane, so removed rows do not linger on screen.
            getParent().repaint();
        }

        /**
         * Row label numbering starts at 1, e.g. "1 ) name : ", with the parameter's type shown at
         * the right.
         */
        private JComponent createComponent(IParameter param, int pos, TypeQualifierValue old){
            JPanel panel = new JPanel(new BorderLayout());
            panel.setOpaque(true);
            JLabel iLabel = new JLabel(""+pos+" ) "+param.getName()+" : ");
            iLabel.setPreferredSize(new Dimension(100, 18));
            iLabel.setForeground(UIUtils.dunesGrayText);
            panel.add(iLabel, BorderLayout.WEST);

            JLabel typeLabel = new JLabel(param.getType());
            typeLabel.setBorder(new EmptyBorder(1,2,1,2));
            typeLabel.setFont(UIUtils.getMiniTextFont());
            panel.add(typeLabel, BorderLayout.EAST);

            TypeQualifierValueEditor editor = new TypeQualifierValueEditor();
            editor.setFactory(factory);
            editor.setOgnlMap(ognlMap);
            editor.setAllowActionLinking(false);
            // Static input is offered only for the types accepted by allowsStaticEdition; any
            // other type has to be given a dynamic value.
            editor.setAllowStaticValue(allowsStaticEdition(param.getType()));
            editors.add(editor);
            panel.add(editor, BorderLayout.CENTER);
            //setup the editor with old values if any
            if(old != null){
                editor.setEditorValue(old);
            } else {
                // Without a restored value, the editor starts from an empty static value of the
                // parameter's type.
                TypeQualifierValue val = TypeQualifierValue.createStaticTypeQualifierValue("defaultValue", param.getType(), "");
                editor.setEditorValue(val);
            }
            panel.setBorder(new ElementBorder());
            return panel;
        }

        /**
         * Reads scriptModule, so synchronize must already have been called with a module. For
         * category "util", module "log", a static string hi and a number 3, the result is
         * GetAction("util","log").call( "hi" , 3 ).
         */
        public String getOgnlInvocation() {
            StringBuffer buffer = new StringBuffer("GetAction(\"" + scriptModule.getScriptModuleCategory().getName() + "\",\"" + scriptModule.getName() + "\").call(");
            for (Iterator i = editors.iterator(); i.hasNext();) {
                TypeQualifierValueEditor editor = (TypeQualifierValueEditor) i.next();
                TypeQualifierValue val = (TypeQualifierValue) editor.getEditorValue();
                try {
                    String arg = val.getValue(null, ognlMap, true, new ConvertorContext(ConvertorContext.Mode.Remote)).toString();
                    // Only static strings are quoted; OGNL values are written as evaluated.
                    if ("string".equalsIgnoreCase(val.getType()) && "static".equalsIgnoreCase(val.getKind())) {
                        arg = "\""+arg+"\"";
                    }
                    buffer.append(" " + arg + " ");
                } catch (Exception e) {
                    // An argument that fails to evaluate is written as ? so the argument positions
                    // stay aligned.
                    buffer.append(" ? ");
                }
                if (i.hasNext()) {
                    buffer.append(",");
                }
            }
            buffer.append(")");
            return buffer.toString();
        }
    }

    /**
     * The 5-pixel insets leave room for the gray rectangle drawn 2 pixels inside the row's edge.
     */
    private class ElementBorder implements Border {
        Insets insets = new Insets(5,5,5,5);

        public Insets getBorderInsets(Component c) {
            return insets;
        }

        public boolean isBorderOpaque() {
            return true;
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            g.setColor(UIUtils.dunesGrayBorder);
            g.drawRect(x + 2, y + 2, width - 4, height - 4);
        }

    }

    /**
     * Follows the viewport width but not its height, so rows stretch horizontally and a vertical
     * scrollbar appears when they overflow; scrolling steps are 10 px per unit and 30 px per
     * block.
     */
    private class InnerPanel extends JPanel implements Scrollable {
        public Dimension getPreferredScrollableViewportSize() {
            return null;
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 30;
        }

        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 10;
        }
    }

    private class LocalScriptModuleFinderListPanel extends ScriptModuleFinderListPanel {
        private JLabel infoLabel;

        /**
         * Adds the info label as the finder's accessory component after the base panel is built.
         */
        protected void initialize() {
            super.initialize();
            infoLabel = new JLabel("");
            infoLabel.setForeground(UIUtils.dunesGrayText);
            infoLabel.setBorder(new EmptyBorder(2, 2, 2, 2));
            setAccesoryComponent(infoLabel);
        }

        public void updateInfo() {
            if (wantedType == null) {
                infoLabel.setText("");
                return;
            }
        }

        /**
         * For input "log", wantedType "string" and isArray true, this builds name like "*log*" AND
         * returnType like "Array/string". A null or "any" wanted type filters by name only, and
         * empty input becomes "*".
         */
        protected DunesQuery computeQuery(String inputText) {
            String pattern = ((inputText != null && inputText.length() > 0) ? ("*" + inputText + "*") : "*");
            QueryElement totalExp = null;
            QueryExpression exp = new QueryExpressionLike("name", pattern);
            boolean queryIt = (wantedType != null);
            if (wantedType != null && "any".equalsIgnoreCase(wantedType)) {
                queryIt = false;
            }
            if (queryIt) {
                String queryResultType = wantedType;
                if (isArray) {
                    queryResultType = "Array/" + wantedType;
                }
                QueryExpression exp2 = new QueryExpressionLike("returnType", queryResultType);
                totalExp = new QueryAnd(exp, exp2);
            } else {
                totalExp = exp;
            }
            return new DunesQuery(totalExp, getApplcationDefaultFetchSize());
        }
    }

    /**
     * Matching is case-insensitive, so "String" is accepted while "Array/string" is not. type must
     * not be null.
     */
    public static boolean allowsStaticEdition(String type) {
        if (_allowedStaticEdition == null) {
            _allowedStaticEdition = new Vector<String>();
            _allowedStaticEdition.add("string");
            _allowedStaticEdition.add("number");
            _allowedStaticEdition.add("boolean");
            _allowedStaticEdition.add("path");
        }
        if (_allowedStaticEdition.contains(type.toLowerCase())) {
            return true;
        }
        return false;
    }
}
