/*
 * Edits one object-valued field of a given type inside a Swing panel. An ElementComponent shows
 * the current value's display name and info, and its select and clear callbacks open a list
 * chooser or reset the value to TypeConverter.NULL_OBJECT. Type qualifiers handed in through
 * setupEditor(tqv, ognlMap) are only stored there; revalidateEditor evaluates them to derive the
 * enumeration of possible values and the default value, then validates the current value. Every
 * value change goes through setEditorValue, which rebuilds the title and recomputes errorString,
 * and refresh then shows or hides an error button whose popup displays that message. Choosing or
 * clearing an element notifies the registered ActionListeners with the configured action command.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.widget.ElementComponent;
import ch.dunes.gui.widget.ElementComponentListener;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQAbstractObjectFilter;
import ch.dunes.model.type.qualifier.TQDefaultValue;
import ch.dunes.model.type.qualifier.TQGenericEnumeration;
import ch.dunes.model.type.qualifier.TQMandatory;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowCategoryHelper;
import ch.dunes.util.Localizator;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelFactory;
import ch.dunes.vso.list.ListPanelWithFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.EventListenerList;

import org.jboss.logging.Logger;

/**
 * After initialize the value is never null: setEditorValue substitutes the default value and then
 * TypeConverter.NULL_OBJECT, so callers test for NULL_OBJECT rather than null.
 */
public class DunesObjectEditor extends BaseEditor implements FactoryEditor, ChooserEditor {

    /**
     * Holds TypeConverter.NULL_OBJECT when unset, a NotFoundObject when the referenced element is
     * missing, or the model object itself; invalidateTitle picks its display from which of these
     * it is.
     */
    protected Object internalValue;
    protected ElementComponent mainComponent;
    /**
     * Used to pick the list panel, and to keep only enumeration entries whose best matching type
     * equals it ignoring case; stays "any" with the protected constructor.
     */
    protected String type = "any";
    /**
     * Passed to list panels, object loading and qualifier evaluation, so setFactory should be
     * called before selection or revalidation.
     */
    protected IVSOFactoryClient factory;
    /**
     * Filled by setupEditor(tqv, ognlMap) and read by the private setupEditor, filterElements and
     * validateInput; its contents are replaced in place, so the reference never changes.
     */
    protected Vector<TypeQualifierValue> qualifierValues = new Vector<TypeQualifierValue>();
    /**
     * Set to a vector whenever the evaluated qualifiers contain a TQGenericEnumeration; the
     * chooser then lists these values instead of a search panel.
     */
    protected Vector possibleValues;
    /**
     * Message for the error button; null means no error. Written by validation, by a failed load
     * and by a failed qualifier evaluation.
     */
    private String errorString = null;
    private JButton errorComponent;
    /**
     * Mirrors the error button's visibility so refresh only toggles it when the state actually
     * changes.
     */
    private boolean errorActivated;
    private JPanel insidePanel;
    /**
     * Value of a TQDefaultValue qualifier; setEditorValue falls back to it when handed null.
     */
    private Object defaultValue;
    /**
     * Context map for evaluating qualifier values, so qualifiers can depend on other fields'
     * values.
     */
    private Map<String, ?> ognlMap;
    /**
     * Shared lookup for localized texts such as NOT_FOUND_TEXT and the info field labels.
     */
    private static Localizator _local = new Localizator(FileAttachmentEditor.class.getClassLoader(),
            "ch/dunes/gui/editor/Editors");

    /**
     * Keeps type as "any" and sets no tooltip.
     */
    protected DunesObjectEditor() {
        super(new BorderLayout());
        initialize();
    }

    public DunesObjectEditor(String type) {
        super(new BorderLayout());
        this.type = type;
        initialize();
        // Comes after initialize because mainComponent is created there.
        mainComponent.setElementToolTip(type);
    }

    /**
     * Builds the inner panel with the ElementComponent, adds the hidden error button on the east
     * side, and sets the value to NULL_OBJECT so the title starts with the not-set text. Must run
     * before the other methods, most of which use mainComponent.
     */
    protected void initialize() {
        insidePanel = new JPanel(new BorderLayout());
        insidePanel.setOpaque(false);
        setOpaque(false);
        mainComponent = new ElementComponent();
        mainComponent.addElementComponentListener(new ElementComponentListener() {

            // Clearing from the component resets the value and fires an action event.
            public void elementComponentClearing(ElementComponent ec) {
                unlinkElement();
            }

            // Selecting from the component opens the list chooser.
            public void elementComponentSelected(ElementComponent ec) {
                selectElement();
            }
        });

        insidePanel.add(mainComponent);
        add(insidePanel);
        setupErrorComponent();
        // With no qualifiers yet, validateInput returns null here, so the error button stays
        // hidden.
        setEditorValue(TypeConverter.NULL_OBJECT);
    }

    /**
     * Returns this panel itself, so one instance serves for both display and editing; a selected
     * row gets the blue selection background, otherwise the panel stays transparent.
     */
    public JComponent getComponent(boolean editableMode, boolean isSelected) {
        // Clears any border a previous use left on the inner panel.
        insidePanel.setBorder(null);
        mainComponent.setEnabled(editableMode);

        if (isSelected) {
            setOpaque(true);
            setBackground(UIUtils.dunesBlueSelection);
        } else {
            setOpaque(false);
        }
        return this;
    }

    /**
     * Null resolves to defaultValue, then to NULL_OBJECT; for example, with no default,
     * setEditorValue(null) stores NULL_OBJECT and disables the clear action. Fires no action
     * event; only choosing and clearing do.
     */
    public void setEditorValue(Object val) {
        if (val == null) {
            val = defaultValue;
        }

        if (val == null) {
            val = TypeConverter.NULL_OBJECT;
        }

        internalValue = val;
        mainComponent.setClearEnabled(internalValue != TypeConverter.NULL_OBJECT);
        invalidateTitle();
    }

    /**
     * A NotFoundObject shows the localized missing-element text and marks the component not found;
     * a NullObject shows the not-set text with no info; any other object shows its displayable
     * name, its best matching type as info title and the properties from getInfoProperties. Ends
     * by recomputing errorString, which replaces any earlier error message.
     */
    public void invalidateTitle() {
        String txt = getNotSetDisplayText();
        Object info = null;
        String infoTitle = null;
        Icon icon = null;
        // Cleared first so an error from an earlier load or qualifier evaluation does not stay
        // marked on the component.
        mainComponent.setError(null);
        boolean notFound = false;

        if (internalValue != null) {
            if (internalValue instanceof NotFoundObject) {
                txt = _local.getResourceString("NOT_FOUND_TEXT");
                infoTitle = _local.getResourceString("MISSING_ELEMENT");
                info = _local.getResourceString("MISSING_ELEMENT_TEXT");
                notFound = true;
            } else if (internalValue instanceof TypeConverter.NullObject) {
                txt = getNotSetDisplayText();
            } else {
                txt = ModelObjectInfo.getSharedInfo().getDisplayableName(internalValue);
                infoTitle = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(internalValue);
                info = getInfoProperties(internalValue);
            }
        }

        mainComponent.setNotFound(notFound);
        mainComponent.setText(txt);
        mainComponent.setInfoObject(infoTitle, info);
        errorString = validateInput(getEditorValue());
        refresh();
    }

    public Object getEditorValue() {
        return internalValue;
    }

    public void endEdition() {
    }

    /**
     * One click starts editing.
     */
    public int clickCount() {
        return 1;
    }

    public void setEditable(boolean editable) {
        mainComponent.setEnabled(editable);
    }

    public void selectElementByTree() {
        Window win = UIUtils.getParentWindow(mainComponent);
    }

    public void selectElement() {
        selectElementByList();
    }

    /**
     * Builds a list panel for the type, loads the candidates under a ProcessDialog, applies the
     * object-filter qualifiers, then shows a GenericChooser preselected with the current value.
     * The first chosen element becomes the value and fires an action; cancelling or an empty
     * result only rebuilds the title.
     */
    public void selectElementByList() {
        Window win = UIUtils.getParentWindow(mainComponent);
        // A search panel is requested only when no enumeration limits the choices.
        boolean useSearchPanel = possibleValues == null;
        final GenericListPanel list = ListPanelFactory.getSharedFactory().createListPanelForType(getType(), useSearchPanel);

        // Without a list panel for the type the editor is disabled and shows the message in place
        // of the value.
        if (list == null) {
            mainComponent.setText("No finder available, unable to select element !");
            mainComponent.setEnabled(false);
            return;
        }

        Collection elements = null;
        // Saved because the loading state may change the text; it is put back after a failed load
        // and after the chooser closes.
        String oldText = mainComponent.getText();
        mainComponent.setLoading(true);
        Processable proc = new Processable() {

            // Three sources: enumeration values filtered by type; a ListPanelWithFactory that
            // loads its own elements; otherwise all objects of the type from the shared factory.
            // For example, with type "Workflow" and possible values of one Workflow and one
            // String, only the Workflow is kept and the String is printed as rejected.
            public Object execute() throws Exception {
                Thread.sleep(1000);
                Collection objects;

                if (possibleValues != null) {
                    // keep only the possible values matching the editor type
                    objects = new Vector();
                    @SuppressWarnings("unchecked")
                    Iterator i = possibleValues.iterator();

                    while (i.hasNext()) {
                        Object object = i.next();
                        String objectType = TypeConverter.getSharedConverter().getBestMatchingTypeForClass(object.getClass());

                        // A null best matching type is rejected too.
                        if ((objectType != null) && objectType.equalsIgnoreCase(type)) {
                            objects.add(object);
                        } else {
                            System.out.println("Not a good object : " + object + " needs : " + type);
                        }
                    }
                } else if (list instanceof ListPanelWithFactory) {
                    ((ListPanelWithFactory) list).setVSOFactory(factory);
                    // The panel received the factory and loads its own elements, so no collection
                    // is returned.
                    objects = null;
                } else {
                    objects = ListPanelFactory.getSharedFactory().getAllObjectsForType(getType(), factory);
                }
                return objects;
            }
        };

        try {
            // A failed load shows the error on the editor and the chooser is not opened.
            elements = (Collection) ProcessDialog.executeProcess(win, proc, "Loading...", "");
        } catch (Exception e) {
            elements = null;
            mainComponent.setText(oldText);
            // errorString stays set until the next invalidateTitle or revalidation recomputes it.
            errorString = e.getMessage();
            mainComponent.setError(e);
            refresh();
            return;
        } finally {
            // Runs on success and on failure, so the component never stays in the loading state.
            mainComponent.setLoading(false);
        }

        // A ListPanelWithFactory keeps the elements it loads itself; other panels get the loaded
        // collection.
        if (!(list instanceof ListPanelWithFactory))
        	list.setElements(elements);
        // Each TQAbstractObjectFilter qualifier receives the loaded collection after it has been
        // handed to the list.
        filterElements(elements);

        GenericChooser chooser = new GenericChooser(list, false, getType());
        // Preselects the current value, which may be NULL_OBJECT.
        list.setSelectedElement(internalValue);
        Collection result = chooser.show(win);
        // Puts back the text saved before loading; the value update below then rewrites it.
        mainComponent.setText(oldText);
        DunesObject object = null;

        // Only the first element of the result is used, even if several were chosen.
        if ((result != null) && (result.size() > 0)) {
            setEditorValue(result.iterator().next());
            fireActionPerformed();
        } else {
            invalidateTitle();
        }
    }

    /**
     * Iterates the qualifiers in order; qualifiers of other kinds are ignored here.
     */
    private void filterElements(Collection elements) {
        if (qualifierValues != null) {
            Iterator<TypeQualifierValue> iter = qualifierValues.iterator();

            while (iter.hasNext()) {
                TypeQualifierValue tqv = iter.next();

                if (tqv.getTypeQualifier() instanceof TQAbstractObjectFilter) {
                    TQAbstractObjectFilter abstractFilter = (TQAbstractObjectFilter) tqv.getTypeQualifier();
                    abstractFilter.filterCollection(tqv, elements);
                }
            }
        }
    }

    /**
     * Sets NULL_OBJECT rather than null, so the default value is not substituted and the field
     * really becomes empty.
     */
    public void unlinkElement() {
        setEditorValue(TypeConverter.NULL_OBJECT);
        fireActionPerformed();
    }

    /**
     * Must be set before selecting or revalidating, since both pass it on.
     */
    public void setFactory(IVSOFactoryClient factory) {
        this.factory = factory;
    }
    /**
     * EventListenerList stores listeners as alternating class and listener entries.
     */
    protected EventListenerList listenerList = new EventListenerList();
    protected String actionCommand;

    public void setActionCommand(String val) {
        actionCommand = val;
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * Walks the pairs from the end, so later-added listeners are notified first. With listeners A
     * then B the array is [ActionListener.class, A, ActionListener.class, B]: i starts at 2 for B,
     * then 0 for A.
     */
    public void fireActionPerformed() {
        ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        Object[] listeners = listenerList.getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                ((ActionListener) listeners[i + 1]).actionPerformed(ae);
            }
        }
    }

    /**
     * Only stores the qualifiers and map; nothing is evaluated until revalidateEditor. A null
     * array leaves the editor with no qualifiers.
     */
    public void setupEditor(TypeQualifierValue[] tqv, Map<String, ?> ognlMap) {
        synchronized (qualifierValues) {
            qualifierValues.clear();

            if (tqv != null) {
                for (TypeQualifierValue t : tqv) {
                    qualifierValues.add(t);
                }
            }
        }

        this.ognlMap = ognlMap;
    }

    /**
     * Evaluates each qualifier remotely with the factory and ognlMap. A TQGenericEnumeration
     * supplies the possible values and a TQDefaultValue the default; an exception records the
     * error and clears both fields, and the loop goes on with the remaining qualifiers.
     */
    private void setupEditor() {
        Object[] arrayOfPossible = null;
        Exception qualifierError = null;
        mainComponent.setError(null);
        // Resets the text so a value from the previous setup is not shown while evaluating.
        mainComponent.setText(getNotSetDisplayText());

        if (qualifierValues != null) {
            Iterator<TypeQualifierValue> iter = qualifierValues.iterator();

            while (iter.hasNext()) {
                TypeQualifierValue tqv = iter.next();

                try {
                    if (tqv.getTypeQualifier() instanceof TQGenericEnumeration) {
                        arrayOfPossible = (Object[]) tqv.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));

                        // An enumeration that yields null becomes an empty array, so the chooser
                        // shows an empty list rather than a search panel.
                        if (arrayOfPossible == null) {
                            arrayOfPossible = new Object[0];
                        }
                    }

                    if (tqv.getTypeQualifier() instanceof TQDefaultValue) {
                        defaultValue = tqv.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
                    }
                } catch (Exception e) {
                    qualifierError = e;
                    errorString = e.getMessage();
                    mainComponent.setError(e);
                    possibleValues = null;
                    defaultValue = null;
                    refresh();
                }
            }
        }

        // possibleValues is rebuilt from the last enumeration array evaluated, or cleared when
        // there was none.
        if (arrayOfPossible != null) {
            possibleValues = new Vector();
            Collections.addAll(possibleValues, arrayOfPossible);
        } else {
            possibleValues = null;
        }

        // A default value replaces the current value whenever one is present.
        if (defaultValue != null) {
            setEditorValue(defaultValue);
        }

        // invalidateTitle recomputes errorString from validation, which would hide a qualifier
        // error.
        invalidateTitle();

        // Reapplies the qualifier error after invalidateTitle so it takes precedence over the
        // validation message.
        if (qualifierError != null) {
            errorString = qualifierError.getMessage();
            mainComponent.setError(qualifierError);
            refresh();
        }
    }

    /**
     * Re-evaluates the qualifiers, which may depend on other editors' values through ognlMap, then
     * revalidates unless a qualifier error is already set.
     */
    public void revalidateEditor() {
        setupEditor();
        if (errorString == null) {
            errorString = validateInput(getEditorValue());
        }
        refresh();
    }

    public void selectAll() {
    }

    protected String getType() {
        return type;
    }

    /**
     * Invalidates the layout so the BorderLayout east slot is given to or taken from the button.
     */
    private void setErrorButtonAnbled(boolean b) {
        errorActivated = b;
        errorComponent.setVisible(b);
        invalidate();
    }

    /**
     * Only touches the button when errorString and the shown state disagree.
     */
    public void refresh() {
        if (errorString != null) {
            if (!errorActivated) {
                setErrorButtonAnbled(true);
            }
        } else if (errorActivated) {
            setErrorButtonAnbled(false);
        }
    }

    private void setupErrorComponent() {
        errorComponent = new JButton(UIUtils.getIconImage(this, VCOIcons.EVENTLOG.ERROR));

        errorComponent.setBorder(new EmptyBorder(2, 4, 0, 0));
        errorComponent.setHorizontalAlignment(SwingConstants.CENTER);
        errorComponent.setVerticalAlignment(SwingConstants.CENTER);
        errorComponent.setForeground(UIUtils.dunesControlBackground);
        errorComponent.setVisible(false);
        errorComponent.setBackground(UIUtils.dunesControlBackground);
        errorComponent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        errorComponent.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                popupMenuButton();
            }
        });

        // Not focusable, so clicking it leaves keyboard focus where it was.
        errorComponent.setFocusable(false);
        add(errorComponent, BorderLayout.EAST);
    }

    /**
     * Shows errorString as red text on white with a black line border, placed 5 pixels right of
     * the error button and flipped left or up when it would leave the screen.
     */
    private void popupMenuButton() {
        final JPopupMenu popupMenu = UIUtils.getContextualMenu();
        popupMenu.setBorder(new EmptyBorder(0, 0, 0, 0));

        Color base = new Color(255, 255, 255);
        JLabel label = new JLabel(errorString);
        label.setForeground(new Color(255, 0, 0));
        label.setBackground(base);
        label.setOpaque(true);

        Border inB = new EmptyBorder(0, 4, 0, 4);
        Border outB = new LineBorder(Color.black);
        label.setBorder(new CompoundBorder(outB, inB));
        label.setFont(UIUtils.getNormalTextFont());

        popupMenu.add(label);

        Rectangle bnd = errorComponent.getBounds();
        Insets in = errorComponent.getInsets();

        // With the button at x=200, width 20 and left inset 4 from its empty border, x = 200 - 4 +
        // 20 + 5 = 221; the bottom inset is 0, so y is the button's y.
        Point pos = new Point(bnd.x - in.left + bnd.width + 5, bnd.y + 0 - in.bottom);

        // keep the popup inside the screen
        popupMenu.revalidate();
        // Sizing to the preferred size makes the width and height known before the popup is shown.
        popupMenu.setSize(popupMenu.getPreferredSize());
        Point test = new Point(pos.x + popupMenu.getWidth(), pos.y + popupMenu.getHeight());
        // Converts the popup's far corner to screen coordinates so it can be compared with the
        // screen size.
        SwingUtilities.convertPointToScreen(test, this);
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

        // Moves the popup left by its own width when its right edge would reach the screen edge.
        if (test.x >= d.width) {
            pos.x -= popupMenu.getWidth();
        }

        if (test.y >= d.height) {
            pos.y -= popupMenu.getHeight();
        }

        popupMenu.show(this, pos.x, pos.y);
        popupMenu.grabFocus();
    }

    /**
     * Only TQMandatory qualifiers are checked, and the first failing one returns its message. When
     * the qualifier evaluates to true, null or NULL_OBJECT yields "This field is required."; an
     * evaluation failure returns the OGNL error text. Null means valid.
     */
    public String validateInput(Object input) {
        Iterator<TypeQualifierValue> iter = qualifierValues.iterator();

        while (iter.hasNext()) {
            TypeQualifierValue qualifierValue = iter.next();
            TypeQualifier qualifier = qualifierValue.getTypeQualifier();

            if (qualifier instanceof TQMandatory) {
                try {
                    boolean mandatory = qualifierValue.getBooleanValue(factory, getOgnlMap());
                    if (mandatory && ((input == null) || TypeConverter.NULL_OBJECT.equals(input))) {
                        return "This field is required.";

                    }

                } catch (ValueConvertionException e) {
                    return "OGNL Error : " + e.getMessage();
                }

            } else if (qualifier == null)
            {
                // A qualifier with no TypeQualifier is logged and skipped, so it never fails
                // validation.
                Logger.getLogger(ValidatedDocument.class).warn(
                        "Unable to find TypeQualifier with name : " + qualifierValue.getName());
            }
        }

        return null;
    }

    /**
     * Builds a label-to-value map for the info display; the type checks run in order and the first
     * match fills it, and an unmatched object yields empty Properties. Labels are localized texts,
     * so two labels with the same text would overwrite each other.
     */
    public Object getInfoProperties(Object obj) {
        Properties prop = new Properties();

        if (obj instanceof Workflow) {
            setProperty(prop, _local.getResourceString("NAME_FIELD"), ((Workflow) obj).getName());
            setProperty(prop, _local.getResourceString("VERSION_FIELD"), ((Workflow) obj).getVersion());
            setProperty(prop, _local.getResourceString("CATEGORY_FIELD"), ((Workflow) obj).getCategoryPath());
            setProperty(prop, _local.getResourceString("DESCRIPTION_FIELD"), ((Workflow) obj).getDescription());

        } else if (obj instanceof LdapGroup) {
            setProperty(prop, _local.getResourceString("NAME_FIELD"), ((LdapGroup) obj).getCommonName());
            setProperty(prop, _local.getResourceString("EMAIL_FIELD"), ((LdapGroup) obj).getEmailAddress());
            setProperty(prop, _local.getResourceString("DN_FIELD"), ((LdapGroup) obj).getDistinguishedName());
            setProperty(prop, _local.getResourceString("DESCRIPTION_FIELD"), ((LdapGroup) obj).getDisplayInfo());

        } else if (obj instanceof LdapUser) {
            setProperty(prop, _local.getResourceString("NAME_FIELD"), ((LdapUser) obj).getGivenName());
            setProperty(prop, _local.getResourceString("EMAIL_FIELD"), ((LdapUser) obj).getEmailAddress());
            setProperty(prop, _local.getResourceString("DN_FIELD"), ((LdapUser) obj).getDistinguishedName());
            setProperty(prop, _local.getResourceString("DESCRIPTION_FIELD"), ((LdapUser) obj).getDisplayInfo());

        } else if (obj instanceof ScriptModuleCategory) {
            setProperty(prop, _local.getResourceString("NAME_FIELD"), ((ScriptModuleCategory) obj).getName());
            setProperty(prop, _local.getResourceString("DESCRIPTION_FIELD"), ((ScriptModuleCategory) obj).getDescription());

        } else if (obj instanceof WorkflowCategory) {
            setProperty(prop, _local.getResourceString("NAME_FIELD"), ((WorkflowCategory) obj).getName());
            setProperty(prop, _local.getResourceString("CATEGORY_FIELD"), WorkflowCategoryHelper.getCategoryDisplay((WorkflowCategory) obj));
            setProperty(prop, _local.getResourceString("DESCRIPTION_FIELD"), ((WorkflowCategory) obj).getDescription());

        } else if (obj instanceof ScriptModule) {
            setProperty(prop, _local.getResourceString("NAME_FIELD"), ((ScriptModule) obj).getName());
            setProperty(prop, _local.getResourceString("CATEGORY_FIELD"), ((ScriptModule) obj).getScriptModuleCategory().getName());
            setProperty(prop, _local.getResourceString("SIGNATURE_FIELD"), ((ScriptModule) obj).getSignature());
            setProperty(prop, _local.getResourceString("DESCRIPTION_FIELD"), ((ScriptModule) obj).getDescription());

        } else if (obj instanceof ch.dunes.model.pkg.Package) {
            setProperty(prop, _local.getResourceString("NAME_FIELD"), ((ch.dunes.model.pkg.Package) obj).getName());
            setProperty(prop, _local.getResourceString("VERSION_FIELD"), ((ch.dunes.model.pkg.Package) obj).getVersion());
            setProperty(prop, _local.getResourceString("OWNER_FIELD"), ((ch.dunes.model.pkg.Package) obj).getOwner());
            setProperty(prop, _local.getResourceString("DESCRIPTION_FIELD"), ((ch.dunes.model.pkg.Package) obj).getDescription());

        } else if (obj instanceof AuthorizationElement) {
            setProperty(prop, _local.getResourceString("NAME_FIELD"), ((AuthorizationElement) obj).getName());
            // The owner field shows the element's LDAP DN.
            setProperty(prop, _local.getResourceString("OWNER_FIELD"), ((AuthorizationElement) obj).getLdapDn());
            setProperty(prop, _local.getResourceString("DESCRIPTION_FIELD"), ((AuthorizationElement) obj).getDescription());

        } else if (obj instanceof ResourceElement) {
            setProperty(prop, _local.getResourceString("NAME_FIELD"), ((ResourceElement) obj).getName());
            setProperty(prop, _local.getResourceString("VERSION_FIELD"), ((ResourceElement) obj).getVersion());
            setProperty(prop, _local.getResourceString("DESCRIPTION_FIELD"), ((ResourceElement) obj).getDescription());

        } else if (obj instanceof ConfigurationElement) {
            setProperty(prop, _local.getResourceString("NAME_FIELD"), ((ConfigurationElement) obj).getName());
            setProperty(prop, _local.getResourceString("VERSION_FIELD"), ((ConfigurationElement) obj).getVersion());
            setProperty(prop, _local.getResourceString("DESCRIPTION_FIELD"), ((ConfigurationElement) obj).getDescription());

        } else if (obj instanceof PolicyGeneric) {
            setProperty(prop, _local.getResourceString("NAME_FIELD"), ((PolicyGeneric) obj).getName());
            setProperty(prop, _local.getResourceString("DESCRIPTION_FIELD"), ((PolicyGeneric) obj).getDescription());

        } else if (obj instanceof NotFoundObject) {
            // invalidateTitle handles NotFoundObject itself and does not call this method for it,
            // so this branch serves only direct callers.
            setProperty(prop, _local.getResourceString("TYPE_FIELD"), ((NotFoundObject) obj).getOriginalType());

        }

        return prop;
    }

    /**
     * Properties, being a Hashtable, rejects null values, so a missing value is stored as an empty
     * string.
     */
    private static void setProperty(Properties prop, String key, String value) {
        prop.setProperty(key, value != null ? value : "");
    }
}
