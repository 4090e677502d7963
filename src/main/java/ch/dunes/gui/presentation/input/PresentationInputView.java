/*
 * Builds a scrollable Swing form from a parameter presentation tree and keeps it in step with user
 * input. initialize walks the tree recursively. It creates a StepPanel or GroupPanel for each
 * container and an editor row for each parameter, and records every element with its EditorHolder
 * in m_editorMap, the shared state that most other methods read. An editor's action event fires
 * viewDidChange to listeners and then revalidates the elements that depend on that parameter; each
 * EditorHolder re-evaluates its qualifiers against the map built by getEnteredInputValues. Callers
 * run setupPresentationInputView, place the view, call setup, and read results through
 * getEnteredInputValues or validatePresentation.
 */
package ch.dunes.gui.presentation.input;

import ch.dunes.array.ArrayUtil;
import ch.dunes.gui.HyperTextArea;
import ch.dunes.gui.Processable;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.editor.ArrayEditor;
import ch.dunes.gui.editor.Editor;
import ch.dunes.gui.editor.EditorFactory;
import ch.dunes.gui.editor.FactoryEditor;
import ch.dunes.gui.editor.MimeAttachmentEditor;
import ch.dunes.gui.editor.UneditableEditor;
import ch.dunes.gui.exception.ExceptionCenter;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.plaf.VCOStepLabelUI;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.model.presentation.LinkedPresentationParameterHelper;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.ParameterValidationProblem;
import ch.dunes.model.presentation.Presentation;
import ch.dunes.model.presentation.PresentationDescriptionFormat;
import ch.dunes.model.presentation.PresentationDescriptionFormatDelegate;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.presentation.PresentationSample;
import ch.dunes.model.presentation.PresentationStep;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.DynamicLinkedParameter;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQCallerParameter;
import ch.dunes.model.type.qualifier.TQDataBinding;
import ch.dunes.model.type.qualifier.TQDefaultValue;
import ch.dunes.model.type.qualifier.TQEditableEditor;
import ch.dunes.model.type.qualifier.TQNotVisibleEditor;
import ch.dunes.model.type.qualifier.TQVisibleEditor;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.EventListenerList;

import org.jboss.logging.Logger;

/**
 * Implementing ActionListener lets group description areas send their link commands here.
 * actionPerformed handles the mime download links that complexDescriptionFormat writes into
 * description text.
 */
public class PresentationInputView extends JPanel implements ActionListener {

    protected Logger log = Logger.getLogger(this.getClass());

    /**
     * Prefix of the link command written by complexDescriptionFormat. The rest of the command is
     * an additional attribute name, which actionPerformed cuts off again by taking the substring
     * after this prefix.
     */
    private static final String MIME_DOWNLOAD_CMD = "_mimeDownload.";

    /**
     * Horizontal indent, in pixels, placed to the left of the content of every group panel except
     * the root Presentation.
     */
    static final int GROUP_OFFSET = 24;

    static Icon infoIcon = UIUtils.getIconImage(PresentationInputView.class, VCOIcons.INFO_12);

    /**
     * The collection of IParameter
     */
    private Collection<IParameter> m_parameters;

    /**
     * The presentation.
     */
    private ParameterPresentation m_presentation;

    /**
     * The editor map
     *  (keys=PresentationElement, values=EditorHolder)
     */
    private Hashtable<PresentationElement, EditorHolder> m_editorMap = new Hashtable<PresentationElement, EditorHolder>();

    /**
     * Listeners collection
     */
    protected EventListenerList listenerList = new EventListenerList();

    /**
     * The action command
     */
    protected String actionCommand;

    /**
     * The scrollpane
     */
    protected JScrollPane scroll;

    /**
     * The panel that holds the presentation elements
     */
    protected JPanel presPanel;

    /**
     * The size of the description labels
     */
    private Dimension labelDimension;

    /**
     * Size of the whole form. computeMaximumWidth seeds it from measured label text and sets its
     * width. createPresentationPane then zeroes the height and adds the real preferred height of
     * the top-level panel. getPanelSize hands out this same object.
     */
    private Dimension preferredSize;

    /**
     * THe factory server.
     */
    private IVSOFactoryClient factory;

    /**
     * The additionnal attribute (created)
     */
    private Collection<Attribute> additionalAttributes;

    /**
     * The import directory
     */
    private String importDir;

    /**
     * Constructor.
     */
    public PresentationInputView() {
        // Starts with an empty parameter list and presentation so the panel can be built before
        // any setup call, and so later calls never find these fields null.
        super(new BorderLayout());
        m_parameters = new Vector<IParameter>();
        m_presentation = new ParameterPresentation();
        initialize(false);
    }

    /**
     * Setup the presentation input view.
     * @param presentation The presentation.
     * @param attributes A collection of additionnal attribute
     */
    public void setupPresentationInputView(ParameterPresentation presentation, Collection<Attribute> attributes) {
        // Old holders refer to the previous tree's elements and components, so they are dropped
        // before the rebuild. This overload keeps the current parameter list. When attributes is
        // null it also keeps the previous additional attributes, and it rebuilds without
        // synchronizing the presentation against the parameters.
        m_editorMap.clear();
        if (attributes != null) {
            additionalAttributes = new Vector<Attribute>(attributes);
        }
        m_presentation = presentation;
        initialize(false);
    }

    /**
     * Setup the presentation input view.
     * @param presentation The presentation.
     * @param parameters The collection of parameter.
     * @param attributes A collection of additionnal attribute
     */
    public void setupPresentationInputView(ParameterPresentation presentation, Collection<IParameter> parameters, Collection<Attribute> attributes) {
        m_editorMap.clear();
        // The caller's parameters are copied into a new Vector, so a null collection makes the
        // constructor throw. Attributes, by contrast, fall back to an empty list, which
        // setupStarterParameter and the description formats can then iterate.
        m_parameters = new Vector<IParameter>(parameters);
        if (attributes != null) {
            additionalAttributes = new Vector<Attribute>(attributes);
        } else {
            additionalAttributes = new Vector<Attribute>();
        }
        m_presentation = presentation;
        // true makes initialize call synchronizeWithParameterList on the presentation before any
        // panel is built.
        initialize(true);
    }

    /**
     * Revalidate all editors.
     */
    public void revalidateAllEditors() {
        // Passing null qualifier names keeps every qualifier, including defaultValue.
        // updateEditors, by contrast, strips defaultValue.
        revalidateEditors(getPresentation(), null);
    }

    /**
     * Revalidate editors.
     *
     * @param element The element.
     * @param qualifierNames An array of qualifier names to ignore.
     */
    protected void revalidateEditors(PresentationElement element, String[] qualifierNames) {
        // Depth-first walk: the element's own holder is revalidated before its children, in list
        // order. A null source parameter means no holder skips itself.
        EditorHolder holder = m_editorMap.get(element);
        if (holder != null) {
            holder.revalidate(null, qualifierNames);
        }
        // Only groups have children here; a parameter ends the recursion after its own holder.
        if (element instanceof PresentationGroup) {
            List<PresentationElement> elements = ((PresentationGroup) element).getElements();
            for (PresentationElement e : elements) {
                revalidateEditors(e, qualifierNames);
            }
        }
    }

    // ==========================================
    // Initialization stuff
    // ==========================================

    /**
     * Initlialize.
     *
     * @param synch If true then presentation is synchronized with parameter list.
     */
    private void initialize(boolean synch) {
        // Removes the previous scroll pane so repeated setup calls replace the view instead of
        // stacking new ones.
        removeAll();

        if (m_parameters != null) {
            if (synch) {
                m_presentation.synchronizeWithParameterList(m_parameters);
            }
        }

        // create panel
        this.computeMaximumWidth();
        // Must follow computeMaximumWidth. createPresentationPane sizes every description label
        // with labelDimension and resets preferredSize, and both objects are created by that
        // method.
        this.presPanel = createPresentationPane();

        JPanel scrollPanel = new JPanel(new BorderLayout());
        scrollPanel.setOpaque(false);
        // NORTH keeps the form at its preferred height at the top of the viewport instead of
        // stretching it over the full height.
        scrollPanel.add(presPanel, BorderLayout.NORTH);
        scrollPanel.setOpaque(true);
        scrollPanel.setBackground(UIUtils.dunesControlBackground);
        doLayout();
        // For an empty presentation a large light-grey "No parameters" label is added in the
        // center area below the (empty) form.
        if (m_presentation.getElementCount() == 0) {
            JLabel infoArea = new JLabel();

            infoArea.setFont(new Font(UIUtils.getFontFamilyName(), Font.BOLD, 30));
            infoArea.setForeground(new Color(200, 200, 200));
            infoArea.setOpaque(false);

            infoArea.setText("No parameters");
            infoArea.setHorizontalAlignment(SwingConstants.CENTER);
            scrollPanel.add(infoArea);
        }

        // The scroll pane wraps scrollPanel, so the form and the placeholder scroll as one piece.
        // A unit increment of twenty pixels makes arrow and wheel scrolling move in larger steps.
        scroll = new JScrollPane(scrollPanel);
        scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        setBackground(UIUtils.dunesControlBackground);
        setOpaque(false);
        add(scroll);
    }

    /**
     * Call this once the view is in a window and after setupPresentationInputView. It scrolls back
     * to the top, gives matching parameters the ":caller" attribute value and locks them, and then
     * revalidates every editor so visibility, editability and bindings see those values. Finally
     * it asks for keyboard focus.
     */
    public void setup() {
        presPanel.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
        setupStarterParameter();
        revalidateAllEditors();
        requestFocusInWindow();
    }

    /**
     * Returns the first PresentationParameter found depth-first, with children in list order. No
     * focusability test is made: any parameter counts. Returns null when the subtree holds no
     * parameter at all.
     */
    public PresentationParameter findFirstFocusablePresentationParameter(PresentationElement root) {
        if (root instanceof PresentationParameter) {
            return (PresentationParameter) root;
        } else if (root instanceof PresentationGroup) {
            PresentationGroup pg = (PresentationGroup) root;
            List<PresentationElement> subs = pg.getElements();
            for (PresentationElement element : subs) {
                PresentationParameter ret = findFirstFocusablePresentationParameter(element);
                if (ret != null) {
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * Create the presentation viewer pane.
     *
     * @return The main panel.
     */
    private JPanel createPresentationPane() {
        // The height is rebuilt from the real top-level panel and replaces the estimate that
        // computeMaximumWidth added. The width set there is kept.
        preferredSize.height = 0;

        // A null outer panel marks the root call. That call adds its panel's preferred height to
        // preferredSize but does not register the root in m_editorMap, which is why the next line
        // does.
        AbstractInnerPanel mainPanel = fillPresentationPane(m_presentation, null);
        putPrentationGroupElement(m_presentation, mainPanel);

        mainPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // Only a right-click with Shift held opens the import/export/reset menu. Other
                // clicks on the root panel are ignored, and the event is consumed only when the
                // menu is shown.
                if (evt.isPopupTrigger() || SwingUtilities.isRightMouseButton(evt)) {
                    if ((evt.getModifiers() & MouseEvent.SHIFT_MASK) > 0) {
                        // Contextual menu
                        PresentationInputView.this.showContextualMenu(evt.getSource(), evt.getX(), evt.getY());
                        evt.consume();
                    }
                }
            }
        });
        return mainPanel;
    }

    /**
     * Fill whith a step.
     *
     * @param step The step
     * @param panel Outer panel
     */
    private AbstractInnerPanel fillPresentationPane(PresentationStep step, AbstractInnerPanel panel) {
        // Nested calls add the new panel to the outer panel and register it with a placeholder
        // holder. The root call skips both steps and leaves them to createPresentationPane.
        AbstractInnerPanel innerPanel = new StepPanel(step);
        if (panel != null) {
            panel.addElementComponent(innerPanel);
            putPrentationGroupElement(step, innerPanel);
        }

        // Get the elements
        List<PresentationElement> elements = step.getElements();
        if (elements != null) {
            Iterator<PresentationElement> iter = elements.iterator();

            while (iter.hasNext()) {
                PresentationElement pe = iter.next();
                // Inside a step only groups and parameters are laid out. Any other element is
                // reported on standard output and skipped, so it gets no holder and is never
                // validated.
                if (pe instanceof PresentationGroup) {
                    fillPresentationPane((PresentationGroup) pe, innerPanel);
                } else if (pe instanceof PresentationParameter) {
                    fillPresentationPane((PresentationParameter) pe, innerPanel);
                } else {
                    System.out.println("Unknown element");
                }
            }
        }


        invalidate();
        // Only the root call adds to preferredSize. Nested panels are already part of the root's
        // preferred height, so counting them again would inflate the size.
        if (panel == null) {
            innerPanel.invalidate();
            double h = innerPanel.getPreferredSize().getHeight();
            preferredSize.height += h;
        }
        return innerPanel;
    }

    /**
     * Fill whith a group.
     *
     * @param group The group.
     * @param panel The view panel.
     */
    private AbstractInnerPanel fillPresentationPane(PresentationGroup group, AbstractInnerPanel panel) {
        // Same pattern as the step variant. A group can also contain steps, which are tested first
        // and get the titled StepPanel layout.
        AbstractInnerPanel innerPanel = new GroupPanel(group);
        if (panel != null) {
            panel.addElementComponent(innerPanel);
            putPrentationGroupElement(group, innerPanel);
        }

        // Get the elements
        List<PresentationElement> elements = group.getElements();
        if (elements != null) {
            Iterator<PresentationElement> iter = elements.iterator();

            while (iter.hasNext()) {
                PresentationElement pe = iter.next();
                if (pe instanceof PresentationStep) {
                    fillPresentationPane((PresentationStep) pe, innerPanel);
                } else if (pe instanceof PresentationParameter) {
                    fillPresentationPane((PresentationParameter) pe, innerPanel);
                } else if (pe instanceof PresentationGroup) {
                    fillPresentationPane((PresentationGroup) pe, innerPanel);
                } else {
                    // Unknown elements are logged with their title and class and then skipped;
                    // they get neither a panel nor a holder.
                    log.error("Unknown presentation element '"+pe.getTitle()+"' of class " + pe.getClass().getName());
                }
            }
        }

        invalidate();
        if (panel == null) {
            innerPanel.invalidate();
            double h = innerPanel.getPreferredSize().getHeight();
            preferredSize.height += h;
        }
        return innerPanel;
    }

    /**
     * Containers get a placeholder holder: an UneditableEditor, the literal type string "null" and
     * no parameter. With it, revalidation can still apply visibility qualifiers to the container's
     * panel and refresh its ${...} description, and getEnteredInputValues ignores it because the
     * element is not a parameter.
     */
    private void putPrentationGroupElement(PresentationGroup group, JComponent cmp) {
        String type = "null";
        Editor ed = new UneditableEditor();
        EditorHolder holder = new EditorHolder(type, ed, group);
        holder.component = cmp;
        holder.parameter = null;
        m_editorMap.put(group, holder);
    }

    /**
     * Fill with the presentation parameter.
     *
     * @param pp The presentation parameter.
     * @param panel Outer pnael panel.
     */
    private void fillPresentationPane(PresentationParameter pp, AbstractInnerPanel panel) {
        // Creates our panel
        JPanel elementPanel = new JPanel(new BorderLayout());
        elementPanel.setOpaque(false);

        // The label
        JComponent descCmp = createDescriptionComponent(pp);

        // The editor
        String type = pp.getParameter().getType();
        // The editor comes from the shared EditorFactory by parameter type and name and already
        // has the change listener that fires viewDidChange. The factory is set on it both before
        // and after the value is cleared.
        Editor ed = getEditorForParameter(pp.getParameter());
        if (ed instanceof FactoryEditor) {
            ((FactoryEditor) ed).setFactory(factory);
        }
        // Editors start empty. Values arrive later through setValue, setPreviousValue,
        // setupStarterParameter or a data binding evaluated during revalidation.
        ed.setEditorValue(null);
        if (ed instanceof FactoryEditor) {
            ((FactoryEditor) ed).setFactory(factory);
        }
        ed.setEditable(true);

        // The holder's type is the parameter's raw type string. getEnteredInputValues uses it as
        // the type of the Attribute it builds for this parameter.
        EditorHolder holder = new EditorHolder(type, ed, pp);
        holder.parameter = pp.getParameter();
        m_editorMap.put(pp, holder);

        // Layout stuff
        JComponent cmp = ed.getComponent(true, false);
        // The strut and the description panel both go to WEST. BorderLayout keeps only the last
        // component added for a position, so the label panel ends up directly left of the editor.
        elementPanel.add(Box.createHorizontalStrut(11), BorderLayout.WEST);
        elementPanel.add(cmp, BorderLayout.CENTER);
        elementPanel.add(descCmp, BorderLayout.WEST);
        // Parameters placed directly in a step are indented 26 pixels; those in a group are
        // indented 2, because the group panel already adds GROUP_OFFSET.
        int leftOffset = 2;
        if (panel instanceof StepPanel) {
            leftOffset = 26;
        }
        elementPanel.setBorder(new EmptyBorder(2, leftOffset, 6, 0));

        // Adds to the pane
        panel.addElementComponent(elementPanel);
        elementPanel.invalidate();
        // The holder keeps the whole row, so revalidation hides or shows the label and the editor
        // together.
        holder.component = elementPanel;
    }

    /**
     * Creates a fresh editor for each parameter. Every action event from it fires viewDidChange
     * with this parameter, which then revalidates the elements that depend on it.
     */
    private Editor getEditorForParameter(final IParameter param) {
        Editor editor = EditorFactory.getSharedFactory().createEditorForType(param.getType(), param.getName());
        editor.setEditable(true);
        editor.setEditorValue(null);
        editor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                PresentationInputView.this.fireViewDidChange(editor, param);
            }
        });
        // For an "Array/" type the element type is the rest of the string after its six
        // characters. For example, "Array/string" gives "string" as the array editor's generic
        // type.
        if (editor instanceof ArrayEditor) {
            if (param.getType().startsWith("Array/")) {
                String subtype = param.getType().substring(6);
                ((ArrayEditor) editor).setGenericType(subtype);
            }
        }

        return editor;
    }

    /**
     * Update editors.
     */
    public void updateEditors() {
        // Same walk as revalidateAllEditors, except that qualifiers named "defaultValue" are
        // removed before each editor is set up and evaluated.
        revalidateEditors(getPresentation(), new String[]{"defaultValue"});
    }

    /**
     * Label text falls back from the presentation description to the parameter description and
     * then to the parameter name. It runs through the complex format, so ${...} expressions show
     * current values, and the full text doubles as the tooltip. The fixed preferred size gives
     * every label the shared width from computeMaximumWidth.
     */
    private JComponent createDescriptionComponent(PresentationParameter pp) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);

        // The label
        JLabel ta = new JLabel();
        ta.setUI(new VMOLabelUI());
        ta.setOpaque(false);
        ta.setFocusable(false);
        ta.setForeground(VCOColors.WORKFLOWEXECUTION.FIELDLABEL);
        ta.setPreferredSize(labelDimension);

        // Set the description
        String desc = pp.getDescription();

        // Fall back to the parameter description
        if (desc == null || desc.length() == 0) {
            desc = pp.getParameter().getDescription();
        }

        // If still nothing use the parameter name
        if (desc == null || desc.length() == 0) {
            desc = pp.getParameterName();
        }

        // Set the description
        if (desc != null) {
            // Complex formatting evaluates ${...} arguments as OGNL against the current input map
            // at build time. Later changes refresh only group descriptions, not parameter labels.
            desc = formatDescriptionText(desc, true);
            ta.setText(desc.trim());
            ta.setToolTipText(desc.trim());
        } else {
            ta.setText("");
            ta.setToolTipText(null);
        }

        ta.setFont(VCOFonts.WORKFLOWEXECUTION.FIELDLABEL);
        ta.setVerticalAlignment(JLabel.TOP);
        ta.setBorder(new EmptyBorder(2, 0, 0, 0));
        panel.add(ta);

        // Puces
        JLabel bullet = new JLabel(new BulletIcon(Color.black));
        bullet.setVerticalAlignment(JLabel.TOP);
        bullet.setBorder(new EmptyBorder(1, 0, 0, 0));
        panel.setBorder(new EmptyBorder(0, 0, 2, 0));

        return panel;
    }

    /**
     * Get the current value of the name paramters.
     *
     * @param key The key.
     * @return The value.
     */
    public Object getValue(String key) {
        // Looks the parameter up by name. Returns null when no such parameter exists, when it has
        // no editor, or when the editor holds TypeConverter.NullObject, so callers cannot tell
        // these cases apart.
        PresentationParameter pp = getPresentation().getPresentationParameterNamed(key);
        if (pp != null) {
            // Get the editor holder
            EditorHolder eh = m_editorMap.get(pp);
            if (eh != null) {
                Object ret = eh.editor.getEditorValue();
                if (ret instanceof TypeConverter.NullObject) {
                    ret = null;
                }
                return ret;
            }
        }
        return null;
    }

    /**
     * Same NullObject-to-null mapping as getValue, but keyed by the element itself rather than by
     * its name.
     */
    public Object getPresentationParameterValue(PresentationParameter pp) {
        if (pp != null) {
            // Get the editor holder
            EditorHolder eh = m_editorMap.get(pp);
            if (eh != null) {
                Object ret = eh.editor.getEditorValue();
                if (ret instanceof TypeConverter.NullObject) {
                    ret = null;
                }
                return ret;
            }
        }
        return null;
    }

    /**
     * Set the current value of the name paramters.
     *
     * @param key The key.
     * @param value The new value
     */
    public void setValue(String key, Object value) {
        PresentationParameter pp = getPresentation().getPresentationParameterNamed(key);
        if (pp != null) {
            // Get the editor holder
            EditorHolder eh = m_editorMap.get(pp);
            if (eh != null) {
                try {
                    // The revalidate call passes this holder's own parameter as source.
                    // EditorHolder.revalidate returns at once when the source and holder names
                    // match, and no change event is fired here. Any exception while setting the
                    // value is swallowed, so the editor keeps its old value.
                    eh.editor.setEditorValue(value);
                    eh.revalidate(pp.getParameter(), null);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Update the given data binding.
     *
     * @param key The parameter key.
     */
    public void updateDataBinding(String key) {
        PresentationParameter pp = getPresentation().getPresentationParameterNamed(key);
        if (pp != null) {
            // Get the editor holder
            EditorHolder eh = m_editorMap.get(pp);
            eh.revalidate(pp.getParameter(), null);
        }
    }

    /**
     * Set the current value of the name paramters.
     *
     * @param key The key.
     * @param value The new value
     */
    public void setPreviousValue(String key, Object value) {
        // importFromFile uses this to restore values. A parameter with a data-binding qualifier is
        // left untouched, because revalidation computes its value. Unlike setValue, nothing is
        // revalidated afterwards, and editor errors are swallowed.
        PresentationParameter pp = getPresentation().getPresentationParameterNamed(key);
        if (pp != null) {
            // Get the editor holder
            EditorHolder eh = m_editorMap.get(pp);
            Collection<TypeQualifierValue> tqvs = pp.getTypeQualifierValues();
            for (TypeQualifierValue tqv : tqvs) {
                if (tqv.getTypeQualifier() instanceof TQDataBinding) {
                    return;
                }
            }
            if (eh != null) {
                try {
                    eh.editor.setEditorValue(value);
                } catch (Exception ex) {
                }
            }
        }
    }

    public void getEnteredInputValues(Map<String, Attribute> attribs) {
        Iterator<String> pnames = attribs.keySet().iterator();
        while (pnames.hasNext()) {
            try {
                // Each attribute's converted value goes to the editor of the same name through
                // setValue. A failure on one entry is printed, and the loop moves on to the next.
                String p = pnames.next();
                Attribute att = attribs.get(p);
                setValue(p, att.getValue(this.factory));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * Return every user input
     */

    public synchronized Map<String, Attribute> getEnteredInputValues() {
        Hashtable<String, Attribute> result = new Hashtable<String, Attribute>();
        if (additionalAttributes != null) {
            for (Attribute att : additionalAttributes) {
                result.put(att.getName(), att);
            }
        }
        Set<PresentationElement> elements = m_editorMap.keySet();
        for (PresentationElement element : elements) {
            if (element instanceof PresentationParameter) {
                PresentationParameter pp = (PresentationParameter) element;
                Object editingValue = getPresentationParameterValue(pp);
                // Look for default value or data binding
                boolean hasDefaultQualifier = false;
                for (TypeQualifierValue tqValue : pp.getTypeQualifierValues()) {
                    TypeQualifier qual = tqValue.getTypeQualifier();
                    // A default-value or data-binding qualifier makes the editor's value count
                    // even when it is an empty string. Without one, an empty value falls through
                    // to the additional-attribute fallback.
                    if (qual instanceof TQDefaultValue || qual instanceof TQDataBinding) {
                        hasDefaultQualifier = true;
                    }
                }
                String type = m_editorMap.get(pp).type;
                Attribute att = new Attribute(pp.getParameterName(), type);
                // Examples: "" in an editor with a defaultValue qualifier is stored as "". A null
                // value is never stored, and any additional attribute of the same name stays in
                // the map. "" without qualifiers goes to the else branch.
                if (hasDefaultQualifier || !(editingValue == null || editingValue.equals(""))) {
                    if (editingValue != null) {
                        try {
                            att.setValue(editingValue);
                            result.put(pp.getParameterName(), att);
                        } catch (ConvertorException e) {
                            // On a conversion error the parameter's own attribute is not added,
                            // and an additional attribute of the same name, if any, stays.
                            log.debug("Convertion error !", e);
                        }
                    }
                } else {
                    try {
                        // Falls back to an additional attribute only when its string form is
                        // non-empty. The editor is also set to that value, so the form shows what
                        // will be submitted.
                        if (!result.isEmpty() && result.get(pp.getParameterName()) != null) {
                            if (result.get(pp.getParameterName()).getStringValue().length() > 0) {
                                EditorHolder eh = m_editorMap.get(pp);
                                Object additionalValue = result.get(pp.getParameterName()).getValue(factory);
                                if (eh != null) {
                                    eh.editor.setEditorValue(additionalValue);
                                }
                                att.setValue(additionalValue);
                                result.put(pp.getParameterName(), att);
                            }
                        }
                    } catch (ConvertorException e) {
                        log.debug("Convertion error !", e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Subclasses must create innerPanel in their constructor before anything calls
     * addElementComponent, which stacks children into it.
     */
    private abstract static class AbstractInnerPanel extends JPanel {

        protected JPanel innerPanel;

        public AbstractInnerPanel() {
            super(new BorderLayout());
            setOpaque(false);
        }

        public void addElementComponent(JComponent cmp) {
            innerPanel.add(cmp);
        }

        public abstract void setDescription(String description);
    }

    /**
     * The root Presentation gets only the vertically stacked children. Nested groups also get a
     * titled header on top, a GROUP_OFFSET indent on the left and a scrolling description box on
     * the right.
     */
    private class GroupPanel extends AbstractInnerPanel {

       /**
        * Description area. Revalidation rewrites its text through setDescription when the group
        * description contains "${".
        */
       HyperTextArea hta = new LocalHyperTextArea();

        public GroupPanel(PresentationGroup pe) {
            setOpaque(false);

            // GroupElement values
            String title = pe.getTitle();
            String desc = pe.getDescription();

            // global panel
            JPanel globalPanel = new JPanel(new BorderLayout());
            globalPanel.setOpaque(false);
            add(globalPanel, BorderLayout.CENTER);

            // Create components
            JComponent titleComponent = createTitleComponent(title);
            JComponent descComponent = createDescriptionComponent(desc);

            // inner panel (outside is transparent)
            innerPanel = new JPanel();
            innerPanel.setOpaque(false);
            BoxLayout layout = new BoxLayout(innerPanel, BoxLayout.Y_AXIS);
            innerPanel.setLayout(layout);
            innerPanel.setBorder(new EmptyBorder(4, 0, 4, 0));

            // inner inner panel
            JPanel inside = new JPanel(new BorderLayout());
            inside.setOpaque(false);
            inside.add(innerPanel, BorderLayout.NORTH);

            // Layout stuff
            globalPanel.add(inside, BorderLayout.CENTER);
            // The description component is created for every group, but it is placed only for
            // non-root groups. The root presentation shows no title or description here.
            if(!(pe instanceof Presentation)){
                globalPanel.add(Box.createHorizontalStrut(PresentationInputView.GROUP_OFFSET), BorderLayout.WEST);
                globalPanel.add(titleComponent, BorderLayout.NORTH);
                GroupPanel.this.add(descComponent, BorderLayout.EAST);
                GroupPanel.this.add(Box.createGlue(), BorderLayout.SOUTH);
                globalPanel.add(Box.createHorizontalStrut(6), BorderLayout.EAST);
            }
        }

        public void setDescription(String value) {
            if (value != null) {
                this.hta.setText(value);
            } else {
                this.hta.setText("");
            }
        }

        /**
         * Link clicks are sent to PresentationInputView.actionPerformed, which downloads mime
         * attachments. The area is read-only and not focusable, so clicks do not move keyboard
         * focus away from the editors.
         */
        private JComponent createDescriptionComponent(String desc) {
            JPanel panel = new JPanel(new GridLayout(1, 1));
            panel.setOpaque(false);
            panel.setBorder(new EmptyBorder(4, 0, 4, 4));
            hta.addActionListener(PresentationInputView.this);
            hta.setFocusable(false);
            hta.setEditable(false);
            hta.setBackground(VCOColors.WORKFLOWEXECUTION.DESCRIPTIONBACKGROUND);
            hta.setFont(VCOFonts.WORKFLOWEXECUTION.DESCRIPTION);
            hta.setForeground(VCOColors.WORKFLOWEXECUTION.DESCRIPTIONTEXT);

            Border inBorder = new LineBorder(VCOColors.WORKFLOWEXECUTION.DESCRIPTIONBORDER);
            Border outBorder = new EmptyBorder(2, 0, 2, 2);
            Border border = new CompoundBorder(outBorder, inBorder);
            Border hBorder = new EmptyBorder(2, 2, 2, 2);
            hta.setBorder(hBorder);

            // Let the hta perform its layout, by first setting a small height
            double h = 100.0;
            if (desc != null) {
                desc = formatDescriptionText(desc, true);
                hta.setText("" + desc + "");
            } else {
                hta.setText("");
            }

            hta.setMinimumSize(new Dimension(220, 0));
            Dimension dim = hta.getPreferredSize();

            double w = dim.width;
            double desiredWidth = 300;
            h = dim.getHeight();
            // Narrowing keeps width times height constant, so the text box keeps roughly its area.
            // For example, a 660x20 preferred size goes 600x22, 545x24.2, 496x26.6 and on to
            // 280x47.2 after nine steps, giving a 300x47 box. A non-positive height falls back to
            // 100.
            if (h > 0) {
                // Narrow the width down to the desired one, growing the height accordingly
                while (w > desiredWidth) {
                    h *= 1.1;
                    w /= 1.1;
                }
            } else {
                h = 100;
            }

            panel.add(hta);
            JScrollPane scroll = new JScrollPane(hta);
            scroll.setOpaque(true);
            scroll.getViewport().setOpaque(true);
            scroll.getViewport().setBackground(UIManager.getColor("ToolTip.background"));
            scroll.setBackground(UIUtils.dunesControlBackground);

            // The scroll pane, not the text area, is returned with the compound border. Its fixed
            // preferred width makes the EAST position of the group's BorderLayout exactly 300
            // pixels wide.
            scroll.setPreferredSize(new Dimension((int) desiredWidth, (int) h));

            scroll.setBorder(border);
            return scroll;
        }

        /**
         * The title runs through the complex format so ${...} values appear. The SoloLineBorder
         * sits on the wrapping panel together with a small left inset, and the label only gets
         * padding. A null title shows "No title".
         */
        private JComponent createTitleComponent(String title) {
            JLabel label = new JLabel();
            label.setOpaque(false);
            label.setForeground(VCOColors.WORKFLOWEXECUTION.SUBTITLETEXT);
            label.setFont(VCOFonts.WORKFLOWEXECUTION.SUBTITLE);
            Border inBorder = new EmptyBorder(0, 2, 2, 2);
            Border outBorder = new SoloLineBorder(5, VCOColors.WORKFLOWEXECUTION.SUBTITLEBORDER);
            Border border = new CompoundBorder(outBorder, inBorder);
            label.setBorder(inBorder);

            FlowLayout layout = new FlowLayout(FlowLayout.LEFT);
            layout.setVgap(0);
            JPanel panel = new JPanel(layout);
            panel.setOpaque(false);
            inBorder = new EmptyBorder(0, 2, 0, 0);
            border = new CompoundBorder(outBorder, inBorder);
            panel.setBorder(border);
            // FlowLayout ignores the WEST constraint; the label is simply placed left-aligned with
            // no vertical gap.
            panel.add(label, BorderLayout.WEST);

            if (title != null) {
                title = formatDescriptionText(title, true);
                label.setText(title);
            } else {
                label.setText("No title");
            }
            return panel;
        }

        @Override
        public void addElementComponent(JComponent cmp) {
            innerPanel.add(cmp);
        }
    }

    /**
     * Steps show a full-width title bar with the description in smaller text below it.
     * setDescription is empty, so revalidation never rewrites a step's description.
     */
    private class StepPanel extends AbstractInnerPanel {

        public void setDescription(String valeu) {
        }

        public StepPanel(PresentationStep ps) {
            setOpaque(false);

            // Step Values
            String title = ps.getTitle();
            String desc = ps.getDescription();

            // global panel
            JPanel globalPanel = new JPanel(new BorderLayout());
            globalPanel.setOpaque(false);
            add(globalPanel, BorderLayout.CENTER);

            // Create components
            JComponent titleComponent = createTitleComponent(title, desc);

            // inner panel (outsite is transparent)
            innerPanel = new JPanel();
            innerPanel.setOpaque(false);
            BoxLayout layout = new BoxLayout(innerPanel, BoxLayout.Y_AXIS);
            innerPanel.setLayout(layout);
            innerPanel.setBorder(new EmptyBorder(4, 0, 4, 0));

            // inner inner panel
            JPanel inside = new JPanel(new BorderLayout());
            inside.setOpaque(false);
            inside.add(innerPanel, BorderLayout.NORTH);

            // Layout stuff
            globalPanel.add(inside, BorderLayout.CENTER);
            globalPanel.add(titleComponent, BorderLayout.NORTH);
            StepPanel.this.add(Box.createGlue(), BorderLayout.SOUTH);
            globalPanel.add(Box.createHorizontalStrut(6), BorderLayout.EAST);
        }

        private JComponent createTitleComponent(String title, String description) {
            JLabel label = new JLabel();
            label.setOpaque(true);
            label.setUI(new VCOStepLabelUI());
            label.setForeground(VCOColors.WORKFLOWEXECUTION.TITLE);
            label.setBackground(VCOColors.TITLEGRADIENT_COLOR2);
            label.setFont(VCOFonts.WORKFLOWEXECUTION.TITLE);
            Border inBorder = new EmptyBorder(4, 4, 4, 4);
            Border outBorder = new MatteBorder(1, 0, 1, 0, VCOColors.WORKFLOWEXECUTION.TITLEBORDER);
            Border border = new CompoundBorder(outBorder, inBorder);
            label.setBorder(border);


            FlowLayout layout = new FlowLayout(FlowLayout.LEFT);
            layout.setVgap(0);


            JPanel panel = new JPanel(new BorderLayout());
            panel.setOpaque(false);
            panel.setBorder(new EmptyBorder(0, 0, 0, 0));
            panel.add(label, BorderLayout.CENTER);

            // The step description uses the simple format, which only replaces ${name} with
            // additional attribute values. A null description stays null and gives an empty label.
            description = formatDescriptionText(description, false);
            JLabel infoLabel = new JLabel(description);
            infoLabel.setUI(new VMOLabelUI());
            infoLabel.setFont(VCOFonts.WORKFLOWEXECUTION.TITLEDESCRIPTION);
            infoLabel.setForeground(VCOColors.WORKFLOWEXECUTION.TITLEDESCRIPTION);
            infoLabel.setBorder(new EmptyBorder(2, 4, 2, 4));

            panel.add(infoLabel, BorderLayout.SOUTH);

            // The title is shown as given, without ${...} formatting, unlike group titles.
            if (title != null) {
                label.setText(title);
            } else {
                label.setText("No title");
            }
            return panel;
        }
    }

    /**
     * Our bullet icon
     */
    private static class BulletIcon implements Icon {

        Color color = Color.black;

        public BulletIcon(Color c) {
            color = c;
        }

        public int getIconHeight() {
            return 12;
        }

        public int getIconWidth() {
            return 12;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Draws a filled circle of 6 by 6 pixels centred in the 12 by 12 icon, with a 3 pixel
            // margin on each side.
            g.fillArc(x + 3, y + 3, getIconWidth() - 6, getIconHeight() - 6, 0, 360);
        }
    }

    // ==========================================
    // Misc stuff
    // ==========================================
    /**
     * Compute maximum width for labels in presentation.
     *
     */
    private void computeMaximumWidth() {
        // Labels are measured against this component with UIUtils.getTextSize, so the component's
        // font is set to the normal text font first.
        setFont(UIUtils.getNormalTextFont());
        labelDimension = new Dimension(0, 0);
        preferredSize = new Dimension(0, 0);
        computeMaximumWidth(m_presentation, labelDimension, preferredSize);
        // Adds 20 pixels of padding and then caps the width at half the screen width. For example,
        // a widest label of 180 gives 200; on a 1280-pixel screen the cap is 640, so 200 stays and
        // the form width becomes 200 + 600 = 800.
        labelDimension.width += 20;

        int mw = (int) Math.round(Toolkit.getDefaultToolkit().getScreenSize().width * 0.5);
        if (labelDimension.width > mw) {
            labelDimension.width = mw;
        }
        // The 50 pixels are added to the estimated height, which createPresentationPane later
        // replaces with the real panel height.
        preferredSize.height += 50;
        preferredSize.width = labelDimension.width + 600;
    }

    /**
     * Compute maximum width for labels.
     *
     * @param pe The current presentation element
     * @param boxSize The maximum box size.
     * @param prefSize The accumulated preferred size.
     */
    private void computeMaximumWidth(PresentationElement pe, Dimension boxSize, Dimension prefSize) {
        // Only parameters with their own presentation description are measured, using the simple
        // format; each adds 28 to the height estimate. Each group adds 30 after its children, and
        // a step adds nothing of its own. For example, a group with two described parameters adds
        // 28 + 28 + 30 = 86.
        if (pe instanceof PresentationParameter) {
            String txt = ((PresentationParameter) pe).getDescription();
            if (txt != null) {
                txt = formatDescriptionText(txt, false);
                Dimension dim = UIUtils.getTextSize(this, txt);
                boxSize.width = Math.max(boxSize.width, dim.width);
                boxSize.height = Math.max(boxSize.height, dim.height);
                prefSize.height += 28;
            }
        } else if (pe instanceof PresentationStep) {
            // Steps are tested before groups so that they take this branch, which recurses without
            // the 30-pixel group height.
            List<PresentationElement> elms = ((PresentationGroup) pe).getElements();
            if (elms != null) {
                Iterator<PresentationElement> iter = elms.iterator();
                while (iter.hasNext()) {
                    PresentationElement element = iter.next();
                    computeMaximumWidth(element, boxSize, prefSize);
                }
            }
        } else if (pe instanceof PresentationGroup) {
            List<PresentationElement> elms = ((PresentationGroup) pe).getElements();
            if (elms != null) {
                Iterator<PresentationElement> iter = elms.iterator();
                while (iter.hasNext()) {
                    PresentationElement element = iter.next();
                    computeMaximumWidth(element, boxSize, prefSize);
                }
            }
            prefSize.height += 30;
        }
    }

    /**
     * Set the action command.
     *
     */
    public void setActionCommand(String val) {
        actionCommand = val;
    }

//-----------------------------------------------------------------------
// Listener management
//-----------------------------------------------------------------------
    /**
     * Adds a PresentationInputViewListener.
     *
     * @param l the listener to be added
     */
    public void addPresentationInputViewListener(PresentationInputViewListener l) {
        listenerList.add(PresentationInputViewListener.class, l);
    }

    /**
     * Removes a PresentationInputViewListener.
     *
     * @param l the listener to be removed
     */
    public void removePresentationInputViewListener(PresentationInputViewListener l) {
        listenerList.remove(PresentationInputViewListener.class, l);
    }

    /**
     * Notify listeners.
     *
     * @param editor The editor being validated
     * @param parameter The parameter being validated
     */
    public void fireValidationStarted(Editor editor, IParameter parameter) {
        Object[] listeners = listenerList.getListenerList();
        PresentationInputViewChangedEvent event = new PresentationInputViewChangedEvent(this, editor, parameter);
        // EventListenerList stores class/listener pairs in one flat array. Walking backwards two
        // at a time from the last pair notifies the most recently added listener first, and all
        // listeners share one event object.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == PresentationInputViewListener.class) {
                ((PresentationInputViewListener) listeners[i + 1]).viewValidationStarted(event);
            }
        }
    }

    /**
     * Notify listeners.
     *
     * @param editor The editor being validated
     * @param parameter The parameter being validated
     */
    public void fireValidationEnded(Editor editor, IParameter parameter) {
        // Called from the finally block of EditorHolder.revalidate, so every started event is
        // followed by an ended event even when evaluation throws.
        Object[] listeners = listenerList.getListenerList();
        PresentationInputViewChangedEvent event = new PresentationInputViewChangedEvent(this, editor, parameter);
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == PresentationInputViewListener.class) {
                ((PresentationInputViewListener) listeners[i + 1]).viewValidationEnded(event);
            }
        }
    }

    /**
     * Notify listeners.
     *
     * @param editor The editor that changed
     * @param parameter The parameter that changed
     */
    public void fireViewDidChange(Editor editor, IParameter parameter) {
        Object[] listeners = listenerList.getListenerList();
        PresentationInputViewChangedEvent event = new PresentationInputViewChangedEvent(this, editor, parameter);
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == PresentationInputViewListener.class) {
                ((PresentationInputViewListener) listeners[i + 1]).viewDidChange(event);
            }
        }

        // Update depdendencies
        if (getPresentation() != null && parameter != null) {
            // After the listeners run, every element the presentation's dependency table lists for
            // this parameter's name is revalidated with the parameter as source, so an element for
            // the same parameter skips itself. A null parameter, as resetValuesToDefault passes,
            // only notifies listeners.
            Vector<PresentationElement> elements = getPresentation().getDependencies(true).getDependenciesForParameterName(parameter.getName());
            if (elements != null) {
                for (PresentationElement element : elements) {
                    EditorHolder holder = m_editorMap.get(element);
                    if (holder != null) {
                        holder.revalidate(parameter, null);
                    }
                }
            }
        }
    }

    /**
     * Set the factory interface.
     */
    public void setFactory(IVSOFactoryClient factory) {
        // Existing FactoryEditors get the new factory at once; editors created later receive it in
        // fillPresentationPane. The field is also used for attribute conversion and for every
        // qualifier evaluation.
        this.factory = factory;
        Enumeration<PresentationElement> keys = this.m_editorMap.keys();
        while (keys.hasMoreElements()) {
            PresentationElement pe = keys.nextElement();
            EditorHolder eh = this.m_editorMap.get(pe);
            if (eh.editor instanceof FactoryEditor) {
                ((FactoryEditor) eh.editor).setFactory(factory);
            }
        }
    }

    /**
     * Stand-alone demo. It builds the view from PresentationSample data, prints each listener
     * event, and calls setup only after the view has been added to the frame, in the order setup
     * expects.
     */
    public static void main(String[] args) {
        VSOUIUtils.setVSOLookAndFeel();
        JFrame f = new JFrame("TEST P");
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.getContentPane().setLayout(new BorderLayout());

        ParameterPresentation pp = PresentationSample.getPresentationTest();
        Collection<IParameter> params = PresentationSample.getScriptModuleParametersTest();

        PresentationInputView view = new PresentationInputView();
        // This overload turns null attributes into an empty list, which the scan of additional
        // attributes in setupStarterParameter needs.
        view.setupPresentationInputView(pp, params, null);
        view.addPresentationInputViewListener(
                new PresentationInputViewListener() {

                    @Override
                    public void viewDidChange(PresentationInputViewChangedEvent event) {
                        System.out.println("View changed !!");
                    }

                    @Override
                    public void viewValidationEnded(PresentationInputViewChangedEvent event) {
                        System.out.println("viewValidationEnded");
                    }

                    @Override
                    public void viewValidationStarted(PresentationInputViewChangedEvent event) {
                        System.out.println("viewValidationStarted");
                    }
                });
        f.getContentPane().add(view);
        f.setSize(640, 480);
        view.setup();
        UIUtils.centerWindow(f);
        f.setVisible(true);
    }

    /**
     * Asks every editor, including the placeholder editors of groups, to finish any edit in
     * progress before values are read.
     */
    public void endEdition() {
        Collection<EditorHolder> vals = m_editorMap.values();
        for (EditorHolder holder : vals) {
            holder.editor.endEdition();
        }
    }

    /**
     * Returns the view's own preferredSize object, so a later rebuild changes what the caller
     * holds, and changes the caller makes affect the view.
     */
    public Dimension getPanelSize() {
        return preferredSize;
    }

    /**
     * Helper method to get the datas.
     *
     * @param tqValue The ognl qualifier.
     * @param currentValue The current value of the qualifier.
     * @return The TQ value.
     */
    public Object getTypeQualifierDelegateValue(TypeQualifierValue tqValue, Object currentValue) {
        // Linked parameters are resolved against the current entered values. A runtime failure is
        // logged and null is returned.
        if (currentValue instanceof DynamicLinkedParameter) {
            try {
                DynamicLinkedParameter dlp = (DynamicLinkedParameter) currentValue;
                if (dlp == null) {
                    return null;
                }
                // getEnteredInputValues is rebuilt on each call, so the linked value reflects the
                // editors as they are at this moment.
                return LinkedPresentationParameterHelper.getLinkedValueAsArray(dlp, this.factory, getEnteredInputValues());
            } catch (RuntimeException e) {
                log.error("Cannot found linked presentation helper parameter: " + e.getMessage());
                return null;
            }
        }
        // For a caller-parameter qualifier, the ":caller" entry of the current input map replaces
        // the incoming value. When no such entry exists, or its conversion fails, currentValue is
        // returned unchanged.
        if (tqValue.getTypeQualifier() instanceof TQCallerParameter) {
            String name = ":caller";
            Map<String, Attribute> atts = getEnteredInputValues();
            Attribute att = atts.get(name);
            if (att != null) {
                try {
                    return att.getValue(this.factory);
                } catch (ConvertorException e) {
                    e.printStackTrace();
                    return currentValue;
                }
            }
        }
        return currentValue;
    }

    /**
     * For starter parameter setup.
     */
    public void setupStarterParameter() {
        // With a ":caller" additional attribute, each parameter that has a TQCallerParameter
        // qualifier and a type matching the caller's type, ignoring case, receives the caller
        // value and is locked. Every other parameter is made editable again. Without a caller
        // attribute nothing changes.
        Attribute caller = null;
        for (Attribute att : additionalAttributes) {
            if (att.getName().equals(":caller")) {
                caller = att;
                break;
            }
        }
        if (caller != null) {
            // Validate presentation
            Enumeration<PresentationElement> elements = m_editorMap.keys();
            while (elements.hasMoreElements()) {
                PresentationElement element = elements.nextElement();
                if (element instanceof PresentationParameter) {
                    PresentationParameter pp = (PresentationParameter) element;

                    // Test TQCaller and type ok
                    Collection<TypeQualifierValue> tqvs = pp.getTypeQualifierValues();
                    boolean editable = true;
                    for (TypeQualifierValue value : tqvs) {
                        if (value.getTypeQualifier() instanceof TQCallerParameter) {
                            if (pp.getParameter().getType().equalsIgnoreCase(caller.getType())) {
                                try {
                                    Object inVal = caller.getValue(factory);
                                    EditorHolder eh = m_editorMap.get(element);
                                    eh.editor.setEditorValue(inVal);
                                    eh.revalidate(pp.getParameter(), null);
                                } catch (ConvertorException e) {
                                    e.printStackTrace();
                                }
                                // The parameter is locked even when converting the caller value
                                // fails and the editor keeps its previous content.
                                editable = false;
                            }
                        }
                    }
                    m_editorMap.get(element).editor.setEditable(editable);
                }
            }
        }
    }

    /**
     * Editor holder class.
     *
     */
    class EditorHolder {

        public Editor editor;

        public String type;

        /**
         * The panel that revalidation shows or hides: a parameter row, or a step or group panel.
         */
        public JComponent component;

        /**
         * null for containers, so the source-skip test in revalidate never matches them.
         */
        public IParameter parameter;

        public PresentationElement presentationElement;

        /**
         * Constructor
         */
        public EditorHolder(String t, Editor e, PresentationElement presElement) {
            type = t;
            editor = e;
            presentationElement = presElement;
        }

        /**
         * Revalidate
         */
        public void revalidate(IParameter source, final String[] qualifierNames) {
            // Re-applies the element's qualifiers to its editor and component. When a source is
            // given and its name equals this holder's parameter name, the method returns at once,
            // so a change never revalidates its own editor. qualifierNames lists qualifier names
            // to drop before setup; if that filtering throws, an empty qualifier array is used.
            if (source != null) {
                // Skip the parameter that triggered the change
                if (parameter != null) {
                    if (ObjectCompare.equals(source.getName(), parameter.getName())) {
                        return;
                    }
                }
            }
            if (presentationElement != null) {
                // Wrapped as a Processable but run directly on the calling thread further down,
                // between the validation-started and validation-ended events.
                Processable proc = new Processable() {

                    @Override
                    public Object execute() throws Exception {
                        boolean showEditor = true;
                        // Three states: 0 means no editable qualifier, 1 means editable and -1
                        // means read-only. Only -1 disables the editor.
                        int editorEditable = 0;
                        TypeQualifierValue[] qualifiers = null;

                        TypeQualifierValue[] originalQualifiers = presentationElement.getTypeQualifierValuesAsArray();

                        if (qualifierNames != null) {
                            try {
                                List<TypeQualifierValue> temp = new Vector<TypeQualifierValue>(Arrays.asList(originalQualifiers));

                                Iterator<TypeQualifierValue> it = temp.iterator();
                                while (it.hasNext()) {
                                    TypeQualifierValue qual = it.next();
                                    if (ArrayUtil.contains(qualifierNames, qual.getName())) {
                                        it.remove();
                                    }
                                }
                                qualifiers = new TypeQualifierValue[temp.size()];
                                temp.toArray(qualifiers);
                            } catch (Exception ex) {
                                qualifiers = new TypeQualifierValue[0];
                            }
                        } else {
                            qualifiers = originalQualifiers;
                        }

                        // setupEditor receives the filtered qualifiers and the current input map.
                        // Every getOgnlMap call, here and for each qualifier below, rebuilds that
                        // map from the editors.
                        editor.setupEditor(qualifiers, getOgnlMap());
                        for (int i = 0; i < qualifiers.length; i++) {
                            try {
                                TypeQualifierValue qual = qualifiers[i];
                                // Errors count differently per qualifier: a failing visible
                                // qualifier hides the element, while a failing not-visible
                                // qualifier shows it. When several visibility qualifiers exist,
                                // the last one in the array wins.
                                if (qual.getTypeQualifier() instanceof TQVisibleEditor) {
                                    try {
                                        Object ret = qual.getValue(factory, getOgnlMap(), false, new ConvertorContext(ConvertorContext.Mode.Remote));
                                        showEditor = ((Boolean) ret).booleanValue();
                                    } catch (Exception ex) {
                                        showEditor = false;
                                    }
                                } else if (qual.getTypeQualifier() instanceof TQNotVisibleEditor) {
                                    try {
                                        Object ret = qual.getValue(factory, getOgnlMap(), false, new ConvertorContext(ConvertorContext.Mode.Remote));
                                        showEditor = !((Boolean) ret).booleanValue();
                                    } catch (Exception ex) {
                                        showEditor = true;
                                    }
                                } else if (qual.getTypeQualifier() instanceof TQEditableEditor) {
                                    // The evaluation sits outside the inner try, so an evaluation
                                    // error reaches the outer handler and leaves editorEditable
                                    // unchanged. Only a null or non-Boolean result sets it to -1.
                                    Object ret = qual.getValue(factory, getOgnlMap(), false, new ConvertorContext(ConvertorContext.Mode.Remote));
                                    try {
                                        editorEditable = ((Boolean) ret).booleanValue() ? 1 : -1;
                                    } catch (Exception ex) {
                                        editorEditable = -1;
                                    }
                                } else if (qual.getTypeQualifier() instanceof TQDataBinding) {
                                    // A data binding overwrites the editor value with the
                                    // evaluated result, or clears it to null when evaluation
                                    // fails.
                                    try {
                                        Object ret = qual.getValue(factory, getOgnlMap(), false, new ConvertorContext(ConvertorContext.Mode.Remote));
                                        editor.setEditorValue(ret);
                                    } catch (Exception ex) {
                                        System.err.println("OGNL Error : " + ex);
                                        editor.setEditorValue(null);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Hidden elements keep their last editable state. Only visible ones are
                        // revalidated and have setEditable applied.
                        if (component != null) {
                            component.setVisible(showEditor);
                        }
                        if (showEditor) {
                            if (editor != null) {
                                editor.revalidateEditor();
                                editor.setEditable(editorEditable > -1);
                            }
                        }
                        // Handle group
                        if (presentationElement instanceof PresentationGroup) {
                            // Only descriptions containing "${" are formatted again. Only
                            // GroupPanel shows the new text, since StepPanel.setDescription is
                            // empty.
                            String baseText = ((PresentationGroup) presentationElement).getDescription();
                            if (baseText != null) {
                                if (baseText.indexOf("${") != -1) {
                                    String newText = formatDescriptionText(baseText, true);
                                    if (component instanceof AbstractInnerPanel) {
                                        ((AbstractInnerPanel) component).setDescription(newText);
                                    }
                                }
                            }
                        }
                        return null;
                    }
                };


                try {
                    fireValidationStarted(editor, parameter);
                    proc.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    fireValidationEnded(editor, parameter);
                }
            }
        }
    }

    /**
     * get presentation
     */
    public Presentation getPresentation() {
        return m_presentation;
    }

    /*
     * Select the content of an editor (for edit/delete/modify)
     */
    public void selectEditor(String key) {
        // Looks the parameter up by name and selects its editor content; an unknown name is
        // ignored.
        PresentationParameter pp = getPresentation().getPresentationParameterNamed(key);
        EditorHolder hold = pp != null ? m_editorMap.get(pp) : null;
        if (hold != null) {
            hold.editor.selectAll();
        }
    }

    /*
     * Validate presentation
     */
    public String validatePresentation() {
        // Collects problems from all visible elements but reports only the first in detail, after
        // the count. With three problems, for example, the result reads "3 errors - [Label], "
        // followed by the first problem's complex description. Returns null when there are none.
        Vector<ParameterValidationProblem> errors = new Vector<ParameterValidationProblem>();
        validatePresentation(errors, getPresentation(), getOgnlMap());
        if (errors.size() > 0) {
            StringBuffer errString;
            if (errors.size() == 1) {
                errString = new StringBuffer("" + errors.size() + " error - ");
            } else {
                errString = new StringBuffer("" + errors.size() + " errors - ");
            }
            ParameterValidationProblem prob = errors.get(0);
            PresentationParameter pp = m_presentation.getPresentationParameterNamed(prob.getParameterName());
            // The bracketed label is the parameter's presentation description in the simple
            // format, looked up by the problem's parameter name.
            String desc = formatDescriptionText(pp.getDescription(), false);
            errString.append("[" + desc + "], ");
            errString.append(prob.getComplexDescription());
            return errString.toString();
        }
        return null;
    }

    /**
     * Validate presentation.
     *
     * @param errors The collected validation problems.
     * @param elm The element
     * @param map The map context
     */
    private void validatePresentation(Vector<ParameterValidationProblem> errors, PresentationElement elm, Map<String, ?> map) {
        // Elements without a holder are skipped, and hidden elements are skipped together with
        // their whole subtree. The editor value is read before the visibility test. An exception
        // from validate becomes a problem that carries the exception message and the parameter
        // name.
        EditorHolder holder = m_editorMap.get(elm);
        if (holder == null) {
            return;
        }
        Object val = holder.editor.getEditorValue();
        if (holder.component != null && holder.component.isVisible()) {
            if (elm instanceof PresentationParameter) {
                try {
                    Collection<ParameterValidationProblem> list = ((PresentationParameter) elm).validate(val, factory, getOgnlMap());
                    if (list != null) {
                        errors.addAll(list);
                    }
                } catch (Exception e) {
                    ParameterValidationProblem exProb = new ParameterValidationProblem(e.getMessage(), e.getMessage(), ((PresentationParameter) elm).getParameterName(), "validate");
                    errors.add(exProb);
                }
            } else if (elm instanceof PresentationGroup) {
                List<PresentationElement> elements = ((PresentationGroup) elm).getElements();
                if (elements != null) {
                    for (PresentationElement element : elements) {
                        validatePresentation(errors, element, map);
                    }
                }
            }
        }
    }
    /**
     * Description format
     */
    private final PresentationDescriptionFormat simpleDescriptionFormat = new PresentationDescriptionFormat(new PresentationDescriptionFormatDelegate() {

        // Replaces an argument with the display value of the additional attribute of exactly that
        // name. A conversion error gives "[ERROR:name]", and an unknown name is put back as
        // "${name}".
        public String convertTextArgument(String value) {
            for (Attribute att : additionalAttributes) {
                if (att.getName().equals(value)) {
                    try {
                        Object obj = att.getValue(PresentationInputView.this.factory);
                        return TypeConverter.getSharedConverter().toDisplayValue(obj);
                    } catch (Exception e) {
                        log.debug("Error while converting attribute : " + att.getName(), e);
                        return "[ERROR:" + value + "]";
                    }
                }
            }
            return "${" + value + "}";
        }
    });
    /**
     * Complex description format
     */
    private final PresentationDescriptionFormat complexDescriptionFormat = new PresentationDescriptionFormat(new PresentationDescriptionFormatDelegate() {

        // Arguments are OGNL expressions over the current input map, and a missing leading "#" is
        // added, so "host" becomes "#host". A MimeAttachment result becomes a link whose command
        // is MIME_DOWNLOAD_CMD plus the attribute name. If no additional attribute has that name,
        // the exception path returns the error marker.
        public String convertTextArgument(String value) {
            try {
                // Force to ognl
                if (!value.startsWith("#")) {
                    value = "#" + value;
                }
                // A temporary defaultValue qualifier of kind "ognl" evaluates the expression the
                // same way revalidation evaluates real qualifiers, in Remote convertor mode.
                TypeQualifierValue tqv = new TypeQualifierValue("defaultValue");
                tqv.setKind("ognl");
                tqv.setContentValue(value);
                Map<String, ?> map = PresentationInputView.this.getOgnlMap();
                Object obj = tqv.getValue(PresentationInputView.this.factory, map, false, new ConvertorContext(ConvertorContext.Mode.Remote));
                if (obj instanceof MimeAttachment) {
                    Attribute correctOne = null;
                    for (Attribute att : additionalAttributes) {
                        if (att.getName().equals(value.substring(1))) {
                            correctOne = att;
                            break;
                        }
                    }
                    return "<a cmd='" + MIME_DOWNLOAD_CMD + correctOne.getName() + "'>" + ((MimeAttachment) obj).getName() + "</a>";
                }
                return TypeConverter.getSharedConverter().toDisplayValue(obj);
            } catch (Exception e) {
                log.debug("Error while converting attribute ", e);
                return "<e>[OGN-ERROR:" + value + "]</e>";
            }
        }
    });

    /**
     * Format a description text
     *
     * @param text The description
     * @param complex If true the arguments are evaluated as ognl expressions.
     * @return The string.
     */
    public String formatDescriptionText(String text, boolean complex) {
        // A null text is returned as null. A formatter error is logged and the unformatted text is
        // returned.
        if (text != null) {
            try {
                if (complex) {
                    return complexDescriptionFormat.format(text);
                } else {
                    return simpleDescriptionFormat.format(text);
                }
            } catch (Exception ex) {
                log.error("PresentationDescriptionFormat error !", ex);
                return text;
            }
        }
        return text;
    }

    /**
     * Compute and return the color of label according to qualifier on presentation parameter.
     */
    private Color getLabelColorForParameterPresentation(PresentationParameter pp) {
        // Parameters with a caller qualifier get the blue selection color; all others, and a null
        // parameter, get black.
        if (pp != null) {
            Collection tqvs = pp.getTypeQualifierValues();
            Iterator it = tqvs.iterator();
            while (it.hasNext()) {
                TypeQualifierValue value = (TypeQualifierValue) it.next();
                if (value.getTypeQualifier() instanceof TQCallerParameter) {
                    return UIUtils.dunesBlueSelectionBorder;
                }
            }
        }
        return UIUtils.dunesBlackColor;
    }

    // ---------------------- Action Listener for mime attachment ----------------------
    public void actionPerformed(ActionEvent e) {
        // Only commands starting with MIME_DOWNLOAD_CMD are handled. Every additional attribute
        // whose name matches the rest of the command is converted and downloaded, and failures are
        // only logged at debug level.
        String cmd = e.getActionCommand();
        if (cmd.startsWith(MIME_DOWNLOAD_CMD)) {
            String attribute = cmd.substring(MIME_DOWNLOAD_CMD.length());
            for (Attribute att : additionalAttributes) {
                if (att.getName().equals(attribute)) {
                    try {
                        Object obj = att.getValue(this.factory);
                        downloadMimeAttachment((MimeAttachment) obj);
                    } catch (Exception ex) {
                        log.debug("Error while converting attribute : " + att.getName(), ex);
                    }
                }
            }
        }
    }

    private void downloadMimeAttachment(MimeAttachment attachment) {
        // downloadFile reports failure by returning the exception instead of throwing it, and the
        // exception is then shown over the parent window.
        Exception ex = MimeAttachmentEditor.downloadFile(this, attachment);
        if (ex != null) {
            ExceptionCenter.getDefaultCenter().raisesException(UIUtils.getParentWindow(this), ex, false);
        }
    }

    // ==================================================
    // Contextual menu
    // ------------------------------------------
    //
    private Action action_import = new AbstractAction("Import from file ...") {

        // The three actions are created once per view and reused each time the contextual menu is
        // built.
        public void actionPerformed(java.awt.event.ActionEvent e) {
            importFromFile();
        }
    };
    private Action action_export = new AbstractAction("Export to file ...") {

        public void actionPerformed(java.awt.event.ActionEvent e) {
            exportToFile();
        }
    };
    private Action action_resetValue = new AbstractAction("reset values") {

        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
            resetValuesToDefault();
        }
    };

    /**
     * Show the context menu.
     *
     * @param source The source.
     * @param posx The position x.
     * @param posy The position y.
     */
    private void showContextualMenu(Object source, int posx, int posy) {
        if (source instanceof Component) {
            // A fresh item for each action is added to the menu from UIUtils.getContextualMenu,
            // which is shown at the click position on the clicked component.
            JPopupMenu menu = UIUtils.getContextualMenu();
            menu.add(UIUtils.getMenuItem(action_import, null));
            menu.add(UIUtils.getMenuItem(action_export, null));
            menu.add(UIUtils.getMenuItem(action_resetValue, null));
            menu.show((Component) source, posx, posy);
        }
    }

    /**
     * Import values from file.
     */
    private void importFromFile() {
        //Create a file chooser
        JFileChooser chooser = new JFileChooser(importDir);
        // The chooser starts in importDir. When that is null, JFileChooser uses its default
        // directory.
        int ret = chooser.showOpenDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION) {
            try {
                File f = chooser.getSelectedFile();
                Properties prop = new Properties();
                FileInputStream in = new FileInputStream(f);
                try {
                    // The file is an XML properties file keyed by parameter name, the format
                    // exportToFile writes. The stream is closed even when parsing fails.
                    prop.loadFromXML(in);
                } finally {
                    in.close();
                }
                // Load the values
                Iterator<IParameter> it = m_parameters.iterator();
                while (it.hasNext()) {
                    IParameter param = it.next();
                    // Every parameter in m_parameters is assigned, so a name missing from the file
                    // is set from the converter's result for a null string. Values go through
                    // setPreviousValue, which skips data-bound parameters and does not revalidate.
                    String strVal = prop.getProperty(param.getName());
                    Object obj = TypeConverter.getSharedConverter().toObject(param.getType(), strVal, this.factory);
                    this.setPreviousValue(param.getName(), obj);
                }
            } catch (Exception e) {
                Window w = UIUtils.getParentWindow(this);
                e.printStackTrace();
                // Any failure, including a single conversion, stops the remaining imports and is
                // shown through ExceptionCenter.
                ExceptionCenter.getDefaultCenter().raisesException(w, e, false);
            }
        }
    }

    /**
     * Export to file.
     */
    private void exportToFile() {
        //Create a file chooser
        JFileChooser chooser = new JFileChooser(importDir);
        int ret = chooser.showSaveDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION) {
            try {
                File f = chooser.getSelectedFile();
                Properties prop = new Properties();
                // Collect the values
                Iterator<IParameter> it = m_parameters.iterator();
                while (it.hasNext()) {
                    IParameter param = it.next();
                    // Values are read through getValue, so an editor holding NullObject exports
                    // whatever the converter produces for null.
                    Object obj = this.getValue(param.getName());
                    String strVal = TypeConverter.getSharedConverter().toString(param.getType(), obj);
                    prop.setProperty(param.getName(), strVal);
                }
                FileOutputStream out = new FileOutputStream(f);
                try {
                    // Written with a null comment. The stream is closed even when writing fails,
                    // and a failure is shown like an import error.
                    prop.storeToXML(out, null);
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                Window w = UIUtils.getParentWindow(this);
                e.printStackTrace();
                ExceptionCenter.getDefaultCenter().raisesException(w, e, false);
            }
        }
    }

    /**
     * Clears every parameter editor and notifies listeners once with no parameter. Then it
     * reapplies the caller attribute and revalidates all editors, so qualifiers such as data
     * bindings are applied again.
     */
    public void resetValuesToDefault() {
        Enumeration<PresentationElement> enumeration = this.m_editorMap.keys();
        while (enumeration.hasMoreElements()) {
            PresentationElement element = enumeration.nextElement();
            if (element instanceof PresentationParameter) {
                PresentationParameter pp = (PresentationParameter) element;
                EditorHolder eh = m_editorMap.get(pp);
                eh.editor.setEditorValue(null);
            }
        }
        this.fireViewDidChange(null, null);
        this.setupStarterParameter();
        this.revalidateAllEditors();
    }

    private static class LocalHyperTextArea extends HyperTextArea implements Scrollable {

        /**
         * Tracking the viewport width makes the description text wrap inside the 300-pixel box.
         * Not tracking the height lets longer text grow and scroll vertically.
         */
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /**
     * Get the current ognl map.
     */
    protected Map<String, ?> getOgnlMap() {
        // Each call builds a fresh map through getEnteredInputValues, which can also copy
        // additional attribute values into empty editors.
        return getEnteredInputValues();
    }
}
