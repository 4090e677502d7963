/*
 * Provides a Swing editor for a value of one SDK type, shown as an ElementComponent with a hidden
 * error button to its right. setFactory finds the module and type description from the type
 * string. setupEditor(tqv, ognlMap) turns the type qualifiers into the choice mode, tree root,
 * filter expression, default value and optional fixed list of choices. Clicking the element calls
 * selectElement, which re-reads the qualifiers and opens a list or tree chooser. A chosen or
 * cleared value goes through setEditorValue and invalidateTitle, which update the shown text and
 * validation, and fireActionPerformed then notifies the registered listeners.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.exception.ExceptionCenter;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.ViewerViewDisplayFilter;
import ch.dunes.gui.widget.ElementComponent;
import ch.dunes.gui.widget.ElementComponentListener;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.authorization.AuthorizationElementHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.sdk.query.FinderResultComparison;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQAuthorizedOnly;
import ch.dunes.model.type.qualifier.TQCallerParameter;
import ch.dunes.model.type.qualifier.TQDefaultValue;
import ch.dunes.model.type.qualifier.TQGenericEnumeration;
import ch.dunes.model.type.qualifier.TQMandatory;
import ch.dunes.model.type.qualifier.TQSDKExpression;
import ch.dunes.model.type.qualifier.TQSDKRootObject;
import ch.dunes.model.type.qualifier.TQSDKSelectAs;
import ch.dunes.reflection.ReflectorException;
import ch.dunes.vso.app.sdk.ModuleInfoHelper;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.list.FinderResultListPanel;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.GenericListPanelAdaptor;
import ch.dunes.vso.list.SDKFinderGenericListPanel;
import ch.dunes.vso.tree.SDKTreeChooserDialog;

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
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.EventListenerList;

import org.jboss.logging.Logger;

/**
 * Acts as its own editing component: getComponent returns this panel, and the value is kept in
 * internalValue rather than in a child widget.
 */
public class SDKEditor extends BaseEditor implements FactoryEditor, ChooserEditor
{
    /**
     * Current value; setEditorValue stores TypeConverter.NULL_OBJECT instead of null, and
     * invalidateTitle derives the shown text from it.
     */
    private Object internalValue;
    private ElementComponent mainComponent;
    private String type;
    private IVSOFactoryClient factory;
    private ModuleInfo moduleInfo;
    private SDKTypeDescription typeDescription;

    /**
     * Set from a TQSDKExpression qualifier and used to filter both the list chooser and the tree
     * chooser; null means no filtering.
     */
    protected String filteringExpression;

    /**
     * Replaced as a whole under its own lock by setupEditor(tqv, ognlMap), and read by the private
     * setupEditor and validateInput.
     */
    private Vector<TypeQualifierValue> qualifierValues = new Vector<TypeQualifierValue>();

    /**
     * Null means the list chooser queries the factory itself; a non-null vector, even an empty
     * one, restricts the choice to its entries and forces list mode.
     */
    protected Vector<FinderResult> possibleValues;

    /**
     * A non-null message makes refresh show the error button, and the popup shows this text.
     */
    private String errorString = null;
    private JButton errorComponent;
    /**
     * Mirrors the button's visibility, so refresh only toggles it when the state changes.
     */
    private boolean errorActivated;

    private JPanel insidePanel;

    /**
     * Reset to true on every setupEditor call; only used when the type description says the type
     * is in the inventory.
     */
    private boolean showAsTree = false;

    private Object defaultValue;

    /**
     * When set, replaces moduleInfo as the root of the tree chooser.
     */
    private Object rootInventoryObject;

    /**
     * Passed to every qualifier evaluation and to the filter comparisons.
     */
    private Map<String, ?> ognlMap;

    /**
     * The type string is expected as "module:name"; setFactory reads the module name before the
     * first colon.
     */
    public SDKEditor(String type)
    {
        super(new BorderLayout());
        setOpaque(false);
        this.type = type;
        this.insidePanel = new JPanel(new BorderLayout());
        insidePanel.setOpaque(false);
        mainComponent = new ElementComponent();
        mainComponent.addElementComponentListener(new ElementComponentListener()
        {

            public void elementComponentClearing(ElementComponent ec)
            {
                // Clearing the element empties the value and notifies listeners.
                unlinkElement();
            }

            public void elementComponentSelected(ElementComponent ec)
            {
                // Selecting the element opens a chooser.
                selectElement();
            }

        });
        insidePanel.add(mainComponent);
        add(insidePanel);
        setupErrorComponent();
        // Starts with no value so the title shows the not-set text and validation runs once.
        setEditorValue(TypeConverter.NULL_OBJECT);
        mainComponent.setElementToolTip(type);
    }

    /**
     * Clears both borders on every call, enables the element only in editable mode, and paints the
     * selection colour only when selected.
     */
    public JComponent getComponent(boolean editableMode, boolean isSelected)
    {
        insidePanel.setBorder(null);
        setBorder(null);
        mainComponent.setEnabled(editableMode);
        if (isSelected)
        {
            setOpaque(true);
            setBackground(UIUtils.dunesBlueSelection);
        } else
        {
            setOpaque(false);
        }

        return this;
    }

    /**
     * A null value falls back to the qualifier default, then to NULL_OBJECT. While the component
     * holds an error the value is dropped and only a console message is printed.
     */
    public void setEditorValue(Object val)
    {

        if (val == null)
        {
            val = defaultValue;
        }

        if (val == null)
        {
            val = TypeConverter.NULL_OBJECT;
        }

        if (mainComponent.getError() != null)
        {
            System.out.println("Set value with error");
        } else
        {
            // invalidateTitle recomputes the text, error state and validation from this new value.
            internalValue = val;
            invalidateTitle();
            this.errorString = validateInput(getEditorValue());
            refresh();
        }

    }

    public Object getEditorValue()
    {
        return internalValue;
    }

    public void endEdition()
    {

    }

    public int clickCount()
    {
        return 1;
    }

    public void setEditable(boolean f)
    {
        mainComponent.setEnabled(f);
    }

    /**
     * Builds a list panel, shows it in a GenericChooser and stores the first chosen element. Any
     * failure while building the panel is reported through ExceptionCenter and leaves the value
     * unchanged.
     */
    public void selectElementByList()
    {
        Window win = UIUtils.getParentWindow(mainComponent);

        String oldText = mainComponent.getText();
        mainComponent.setLoading(true);
        GenericListPanel list = null;
        try
        {
            // Needs setFactory to have run; a null factory fails here and is reported by the catch
            // below.
            FinderAttribute[] finderAttributes = factory.getAttributesForType(type);

            Icon icon = ModuleInfoHelper.getIconForType(factory, type);
            // Without fixed choices the finder panel searches through the factory; with them the
            // panel shows only those results.
            if (possibleValues == null)
            {
                list = new SDKFinderGenericListPanel(type, finderAttributes, icon);
                ((SDKFinderGenericListPanel) list).setSdkFactory(factory);

            } else
            {
                list = new FinderResultListPanel(type, finderAttributes, icon);
                list.setElements(possibleValues);
            }

            if (filteringExpression != null)
            {
                // The adaptor's constructor throws on a bad expression, which the catch below
                // reports before any chooser is shown.
                list.setGenericListPanelAdaptor(new LocalGenericListPanelAdaptor(filteringExpression));
            }

        } catch (Exception ex)
        {
            ExceptionCenter.getDefaultCenter().raisesException(win, ex, false);
            invalidateTitle();
            mainComponent.setLoading(false);
            return;
        }
        try
        {
            GenericChooser chooser = new GenericChooser(list, false, type);
            // Preselects the current value in the list.
            list.setSelectedElement(this.internalValue);
            Collection result = chooser.show(win);
            // Puts back the text saved before loading started; setEditorValue then replaces it if
            // a choice was made.
            mainComponent.setText(oldText);
            if ((result != null) && (result.size() > 0))
            {
                // Only the first element of the result is used, so a selection of three keeps just
                // the first.
                setEditorValue(result.iterator().next());
                fireActionPerformed();
            }
        } finally
        {
            // Runs after both a choice and a cancel, so the text always matches internalValue
            // again.
            invalidateTitle();
            mainComponent.setLoading(false);
        }
    }

    /**
     * Opens a tree chooser limited to this one type, rooted at rootInventoryObject if set, else at
     * the module. Nothing is shown when the module or server object is unknown.
     */
    public void selectElementByTree()
    {
        Window win = UIUtils.getParentWindow(mainComponent);
        Collection elements = null;

        String oldText = mainComponent.getText();
        mainComponent.setLoading(true);
        ServerDunesObject serverObject = null;
        try
        {
            // The module list is fetched here but not used. Any failure is reported, leaves
            // serverObject null, and the method then returns.
            serverObject = factory.getServerObject();
            factory.getAllModuleInfo();
        } catch (Exception e)
        {
            ExceptionCenter.getDefaultCenter().raisesException(win, e, false);

            elements = null;
        } finally
        {
            mainComponent.setLoading(false);
        }

        // moduleInfo is null when setFactory found no module or failed; the loading state is
        // already cleared by the finally block above.
        if (moduleInfo == null || serverObject == null)
        {
            return;
        }

        Object root = moduleInfo;
        if (this.rootInventoryObject != null)
        {
            root = this.rootInventoryObject;
        }

        // The single-entry array restricts selectable nodes to this editor's type.
        SDKTreeChooserDialog treeChooser = SDKTreeChooserDialog.createChooser(win, serverObject, root, new String[] { type });
        if (filteringExpression != null)
        {

            treeChooser.addTreeDisplayFilter(new LocalViewerViewDisplayFilter(filteringExpression));

        }
        Object result = treeChooser.showAndSelect();
        mainComponent.setText(oldText);
        if (result != null)
        {
            setEditorValue(result);
            fireActionPerformed();
        } else
        {
            // On cancel the title is rebuilt from the unchanged value.
            invalidateTitle();
        }

    }

    /**
     * Re-runs the qualifier evaluation first so the choice mode, filter and fixed choices match
     * the current ognlMap. Tree mode needs a known type description that is in the inventory,
     * showAsTree still true, and no fixed choices; for example a null typeDescription always gives
     * the list.
     */
    public void selectElement()
    {
        setupEditor();
        boolean useTree = false;

        if (typeDescription != null)
        {
            if (typeDescription.isInInventory())
            {
                useTree = showAsTree;
            } else
            {
                useTree = false;
            }
        }

        if (possibleValues != null)
        {
            useTree = false;
        }

        if (useTree)
        {
            selectElementByTree();
        } else
        {
            selectElementByList();
        }
    }

    /**
     * Rebuilds the shown text, not-found flag and info panel from internalValue, then recomputes
     * validation and the error button.
     */
    public void invalidateTitle()
    {
        String txt = getNotSetDisplayText();
        Object infoElement = null;
        String infoTitle = null;
        // Clears the component error first, so setEditorValue accepts values again afterwards.
        mainComponent.setError(null);
        boolean notFound = false;

        if (internalValue != null)
        {
            // A NotFoundObject shows localized missing-element texts and flags the component as
            // not found.
            if (internalValue instanceof NotFoundObject)
            {
                txt = _local.getResourceString("NOT_FOUND_TEXT");
                infoTitle = _local.getResourceString("MISSING_ELEMENT");
                infoElement = _local.getResourceString("MISSING_ELEMENT_TEXT");
                notFound = true;
            } else if (internalValue instanceof TypeConverter.NullObject)
            {
                txt = getNotSetDisplayText();
            } else
            {
                txt = ModelObjectInfo.getSharedInfo().getDisplayableName(internalValue);
                // For a FinderResult the info panel gets its properties, titled with its type.
                if (internalValue instanceof FinderResult)
                {
                    infoElement = ((FinderResult) internalValue).getProperties();
                    infoTitle = ((FinderResult) internalValue).getType();
                }
            }
        }
        mainComponent.setNotFound(notFound);
        mainComponent.setText(txt);
        mainComponent.setInfoObject(infoTitle, infoElement);
        this.errorString = validateInput(getEditorValue());
        refresh();
    }

    /**
     * Passing NULL_OBJECT rather than null keeps setEditorValue from substituting the default
     * value, so clearing really empties the field.
     */
    public void unlinkElement()
    {
        setEditorValue(TypeConverter.NULL_OBJECT);
        fireActionPerformed();
    }

    /**
     * Takes the text before the first colon as module name, for example "mod" from "mod:Item", and
     * matches the full type ignoring case against that module's declared types. A type without a
     * colon makes substring throw, which leaves moduleInfo null.
     */
    public void setFactory(IVSOFactoryClient factory)
    {
        this.factory = factory;
        moduleInfo = null;
        try
        {
            String moduleName = null;
            int index = type.indexOf(':');
            moduleName = type.substring(0, index);
            ModuleInfo[] infos = factory.getAllModuleInfo();
            for (ModuleInfo info : infos)
            {
                if (info.getModuleName().equals(moduleName))
                {
                    moduleInfo = info;
                    SDKTypeDescription[] typeDescs = moduleInfo.getDeclaredSDKTypes();
                    for (SDKTypeDescription td : typeDescs)
                    {
                        if (td.getType().equalsIgnoreCase(type))
                        {
                            typeDescription = td;
                            break;
                        }
                    }

                    break;
                }
            }
        } catch (Exception e)
        {
            moduleInfo = null;
        }

    }

    /**
     * Holds class/listener pairs as a Swing EventListenerList.
     */
    protected EventListenerList listenerList = new EventListenerList();
    protected String actionCommand;

    public void setActionCommand(String val)
    {
        actionCommand = val;
    }

    public void addActionListener(ActionListener l)
    {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l)
    {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * Notifies listeners from the most recently added to the first, with actionCommand as command,
     * which is null until setActionCommand is called.
     */
    public void fireActionPerformed()
    {
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);

        Object[] listeners = listenerList.getListenerList();
        // The listener array alternates class and listener, hence the step of two starting at the
        // last pair.
        for (int i = (listeners.length - 2); i >= 0; i -= 2)
        {
            if (listeners[i] == ActionListener.class)
            {
                ((ActionListener) listeners[i + 1]).actionPerformed(event);
            }
        }
    }

    /**
     * Replaces the stored qualifiers with a copy of tqv, or with none when tqv is null, then
     * evaluates them.
     */
    public void setupEditor(TypeQualifierValue[] tqv, Map<String, ?> ognlMap)
    {

        synchronized (qualifierValues)
        {
            qualifierValues.clear();
            if (tqv != null)
            {
                Collections.addAll(qualifierValues, tqv);
            }
        }
        this.ognlMap = ognlMap;
        setupEditor();
    }

    /**
     * showAsTree, rootInventoryObject, defaultValue and filteringExpression are reset on every
     * call. Only a TQSDKSelectAs of "list"
     * or "drop-down" turns off the tree.
     */
    private void setupEditor()
    {
        Object[] arrayOfPossible = null;

        // These are reset here so qualifiers removed since the last call no longer apply.
        showAsTree = true;
        rootInventoryObject = null;
        defaultValue = null;
        filteringExpression = null;
        mainComponent.setError(null);
        errorString = null;

        if (qualifierValues != null)
        {
            for (TypeQualifierValue tqv : qualifierValues)
            {
                try
                {
                    // Each qualifier is evaluated with a remote ConvertorContext; a failure in one
                    // only sets the error state below and the loop goes on with the next.
                    if (tqv.getTypeQualifier() instanceof TQSDKRootObject)
                    {
                        rootInventoryObject = tqv.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
                    } else if (tqv.getTypeQualifier() instanceof TQGenericEnumeration)
                    {
                        // Normalises the enumeration: null gives an empty array, an array is used
                        // as is, a Collection is copied, and any single object becomes a
                        // one-element array.
                        Object o = tqv.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
                        if (o == null)
                        {
                            arrayOfPossible = new Object[0];
                        } else
                        {
                            if (o instanceof Object[])
                            {
                                arrayOfPossible = (Object[]) o;
                            } else if (o instanceof Collection)
                            {
                                arrayOfPossible = ((Collection) o).toArray();
                            } else
                            {
                                arrayOfPossible = new Object[] { o };
                            }
                        }
                    } else if (tqv.getTypeQualifier() instanceof TQSDKExpression)
                    {
                        filteringExpression = (String) tqv.getValue(factory, ognlMap, true, new ConvertorContext(ConvertorContext.Mode.Remote));
                    } else if (tqv.getTypeQualifier() instanceof TQSDKSelectAs)
                    {
                        // Any other value, including null, keeps the tree.
                        String showAs = (String) tqv.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
                        if ("list".equalsIgnoreCase(showAs))
                        {
                            showAsTree = false;
                        } else if ("drop-down".equalsIgnoreCase(showAs))
                        {
                            showAsTree = false;
                        }
                    } else if (tqv.getTypeQualifier() instanceof TQCallerParameter)
                    {
                        // caller parameters are ignored here
                    }
                    
                    else if (tqv.getTypeQualifier() instanceof TQDefaultValue)
                    {
                        try{
                            // A failing default is dropped silently and does not set the error
                            // state.
                            defaultValue = tqv.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
                        }catch(Exception ex){
                            defaultValue = null;
                        }

                    } else if (tqv.getTypeQualifier() instanceof TQAuthorizedOnly)
                    {
                        try
                        {
                            // Both this and the enumeration assign arrayOfPossible, so whichever
                            // comes later in the qualifier list wins. A failure gives an empty
                            // array, leaving nothing to choose.
                            arrayOfPossible = AuthorizationElementHelper.findAllForCurrentUserAndType(factory, type, ConvertorContext.REMOTE_CONTEXT);
                            if (arrayOfPossible == null)
                            {
                                arrayOfPossible = new Object[0];
                            }
                        } catch (Exception ex)
                        {
                            arrayOfPossible = new Object[0];
                        }
                    }

                } catch (Exception e)
                {
                    // Records the message and marks the component as failed, then shows the error
                    // button; arrayOfPossible is not cleared, so the block below can still rebuild
                    // the choices.
                    errorString = e.getMessage();
                    mainComponent.setError(e);
                    possibleValues = null;
                    defaultValue = null;
                    refresh();
                }
            }
        }

        // Only FinderResult entries are kept; others are logged and dropped. An empty array still
        // yields an empty vector rather than null.
        if (arrayOfPossible != null)
        {
            possibleValues = new Vector<FinderResult>();
            for (Object object : arrayOfPossible)
            {
                if (object instanceof FinderResult)
                {
                    possibleValues.add((FinderResult) object);
                } else
                {
                    Logger.getLogger(getClass()).warn("Array of possible with a NULL value inside");
                }
            }
        } else
        {
            possibleValues = null;
        }

        // Applied after every qualifier is read, only while no value is set. setEditorValue
        // ignores it while the component holds an error.
        if (defaultValue != null && (internalValue == null || TypeConverter.NULL_OBJECT.equals(internalValue)))
        {
            // Applied only after every qualifier is read, so a default from any position in the
            // list is used.
            setEditorValue(defaultValue);
        }

        // Refreshes text and validation after the choices and default may have changed.
        invalidateTitle();
    }

    /**
     * Reruns validation against the current value without changing it, e.g. after the ognlMap
     * values changed.
     */
    public void revalidateEditor()
    {
        this.errorString = validateInput(getEditorValue());
        refresh();
    }

    public void selectAll()
    {

    }

    /**
     * invalidate marks the layout dirty so the east button's space is added or removed.
     */
    private void setErrorButtonAnbled(boolean b)
    {
        errorActivated = b;
        errorComponent.setVisible(b);
        invalidate();
    }

    /**
     * Shows the button when a message exists and hides it when none does, touching it only on a
     * change.
     */
    public void refresh()
    {

        if (errorString != null)
        {
            if (!errorActivated)
            {
                setErrorButtonAnbled(true);
            }
        } else if (errorActivated)
        {
            setErrorButtonAnbled(false);
        }
    }

    /**
     * The button sits in the BorderLayout east slot, starts hidden, is not focusable, and opens
     * the message popup when clicked.
     */
    private void setupErrorComponent()
    {
        errorComponent = new JButton(UIUtils.getIconImage(this, VCOIcons.EVENTLOG.ERROR));

        errorComponent.setBorder(new EmptyBorder(2, 4, 0, 0));

        errorComponent.setHorizontalAlignment(JButton.CENTER);
        errorComponent.setVerticalAlignment(JButton.CENTER);
        errorComponent.setForeground(UIUtils.dunesControlBackground);
        errorComponent.setVisible(false);
        errorComponent.setBackground(UIUtils.dunesControlBackground);
        errorComponent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        errorComponent.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                popupMenuButton();
            }
        });
        errorComponent.setFocusable(false);
        add(errorComponent, BorderLayout.EAST);
    }

    /**
     * Shows errorString in red inside a bordered label, placed just right of the error button and
     * moved back on screen when needed.
     */
    private void popupMenuButton()
    {

        JPopupMenu popupMenu = UIUtils.getContextualMenu();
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

        Rectangle bnd = this.errorComponent.getBounds();
        Insets in = errorComponent.getInsets();
        // Example: button x 100, width 20, left inset 2 gives popup x 100 - 2 + 20 + 5 = 123 in
        // editor coordinates.
        Point pos = new Point(bnd.x - in.left + bnd.width + 5, bnd.y + 0 - in.bottom);
        popupMenu.revalidate();
        popupMenu.setSize(popupMenu.getPreferredSize());
        // The popup's bottom-right corner is converted to screen coordinates and compared with the
        // screen size; on overflow the popup moves left or up by its own size.
        Point test = new Point(pos.x + popupMenu.getWidth(), pos.y + popupMenu.getHeight());
        // Keep the popup inside the screen
        SwingUtilities.convertPointToScreen(test, this);
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        if (test.x >= d.width)
            pos.x -= popupMenu.getWidth();
        if (test.y >= d.height)
            pos.y -= popupMenu.getHeight();
        popupMenu.show(this, pos.x, pos.y);
        popupMenu.grabFocus();
    }

    /**
     * Returns the first problem found, or null when the input is valid. A component error wins;
     * then each TQMandatory is evaluated, and a true value with a null or NULL_OBJECT input gives
     * the required message.
     */
    public String validateInput(Object input)
    {
        if (mainComponent.getError() != null)
        {
            return mainComponent.getError().getMessage();
        }
        for (TypeQualifierValue qualifierValue : qualifierValues)
        {
            TypeQualifier qualifier = qualifierValue.getTypeQualifier();
            if (qualifier instanceof TQMandatory)
            {
                try
                {
                    boolean mandatory = qualifierValue.getBooleanValue(factory, ognlMap);
                    if (mandatory && (input == null || TypeConverter.NULL_OBJECT.equals(input)))
                    {

                        return "This field is required.";

                    }
                } catch (ValueConvertionException e)
                {
                    // A mandatory flag that cannot be evaluated is reported as an error rather
                    // than ignored.
                    return "OGNL Error : " + e.getMessage();
                }
            } else if (qualifier == null)
            {
                Logger.getLogger(ValidatedDocument.class).warn("Unable to find TypeQualifier with name : " + qualifierValue.getName());
            }
        }

        return null;
    }

    /**
     * Tree filter for the chooser. The comparison is built from the outer ognlMap and factory when
     * the filter is created; a bad expression is only printed and the filter is still installed.
     */
    private class LocalViewerViewDisplayFilter implements ViewerViewDisplayFilter
    {

        FinderResultComparison comparison = new FinderResultComparison(ognlMap, factory);

        public LocalViewerViewDisplayFilter(String exp)
        {
            super();
            try
            {
                comparison.setExpression(exp);

            } catch (ReflectorException e)
            {
                e.printStackTrace();
            }

        }

        /**
         * Results of other types and non-FinderResult nodes are always shown; results of this type
         * only when the expression is true for them.
         */
        public boolean shouldDisplayObject(ViewerView viewrView, Object object)
        {
            if (object instanceof FinderResult)
            {
                FinderResult fr = (FinderResult) object;
                if (fr.getType().equalsIgnoreCase(type))
                {
                    // The shared comparison is pointed at the current result before each
                    // evaluation.
                    comparison.setThis(fr);
                    return comparison.computeResult();
                }
            }

            return true;
        }

        /**
         * Uses the same rule as display, so a hidden result of this type is also disabled.
         */
        public boolean shouldEnableObject(ViewerView viewrView, Object object)
        {
            if (object instanceof FinderResult)
            {
                FinderResult fr = (FinderResult) object;
                if (fr.getType().equalsIgnoreCase(type))
                {
                    comparison.setThis(fr);
                    return comparison.computeResult();
                }
            }

            return true;
        }

    }

    /**
     * List filter for the chooser; unlike the tree filter, a bad expression throws at
     * construction, which selectElementByList catches and reports.
     */
    public class LocalGenericListPanelAdaptor implements GenericListPanelAdaptor
    {

        FinderResultComparison comparison = new FinderResultComparison(ognlMap, factory);

        public LocalGenericListPanelAdaptor(String exp)
        {
            super();
            try
            {
                comparison.setExpression(exp);

            } catch (Exception e)
            {
                throw new RuntimeException("Bad OGNL syntax : " + exp + "\nCheck presentation properties.", e);
            }

        }

        /**
         * Results of this editor's type are selectable only when the expression holds for them;
         * anything else stays selectable.
         */
        public boolean isElementSelectable(GenericListPanel panel, Object object)
        {
            if (object instanceof FinderResult)
            {
                FinderResult fr = (FinderResult) object;
                if (fr.getType().equalsIgnoreCase(type))
                {
                    comparison.setThis(fr);
                    return comparison.computeResult();
                }
            }

            return true;
        }

    }

}
