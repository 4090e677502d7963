/*
 * Modal dialog for building an ordered list of values of one type. An input editor chosen for that
 * type sits at the top and supplies values, and a list panel below holds them; the toolbar,
 * context menu and key bindings delete or reorder the selected entries. The static chooserArray
 * builds the dialog for a Dialog or Frame owner and calls setArray to install the editor and list
 * panel. It then blocks in the modal setVisible until Accept or Cancel disposes the dialog. The
 * list contents are read back only when Accept has set returnCode to 1.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQSameValues;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.sdk.ModuleInfoHelper;
import ch.dunes.vso.list.FinderResultListPanel;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelFactory;
import ch.dunes.vso.list.ListPanelListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class ArrayEditorElementsChooser extends JDialog
{
	/**
	 * Resource bundle for all labels and messages in this dialog, including the action names,
	 * which are resolved when each dialog is built.
	 */
	private static Localizator _localizator = new Localizator(ArrayEditorElementsChooser.class.getClassLoader(), "ch.dunes.gui.editor.Editors");
	
	private GenericListPanel		listPanel;
	private ListPanelListener		listPanelListener;
	
	private JPanel					listPanelHolder;
	private JButton					addButton;
	private JButton					cancelButton;
	private JButton					acceptButton;
	private Editor					inputEditor;
	private JPanel					editorPanel;
	
	private JPopupMenu				contextualMenu;
	private String					type;
	
	/**
	 * Holds -1 for cancelled or closed and 1 for accepted. chooserArray treats any value other
	 * than -1 as acceptance, so closing the window without pressing a button leaves -1 and yields
	 * null.
	 */
	private int						returnCode	= -1;
	/**
	 * Starts true, and setArray can only switch it to false. A caller's setAllowsDuplicata(false)
	 * made before setArray therefore survives, while true can still be overridden by a qualifier.
	 */
	private boolean 				allowsDuplicata = true;
	private IVSOFactoryClient						factory;
	
	public ArrayEditorElementsChooser(Frame frame, String title, IVSOFactoryClient factory)
	{
		super(frame, title, true);
		this.factory = factory;
		initialize();	
	}
	
	public ArrayEditorElementsChooser(Dialog dialog, String title, IVSOFactoryClient factory)
	{
		super(dialog, title, true);
		this.factory = factory;
		initialize();
	}
	
	/**
	 * Must run before the dialog is shown, because startup and the focus policy read the editor
	 * that this method places in editorPanel.
	 */
	public void setArray(String type, Object[] array, TypeQualifierValue[] qualifiers, Map<String, ?> ognlMap)
	{
		// Copying into a Vector makes a null array behave as an empty list.
		Vector elements = new Vector();

		if (array != null) { Collections.addAll(elements, array); }

		this.type = type;
		inputEditor = EditorFactory.getSharedFactory().createEditorForType(type);
		if(inputEditor instanceof FactoryEditor){
			((FactoryEditor)inputEditor).setFactory(factory);
		}
		// A ChooserEditor supplies its own add gesture: its action event adds the picked value at
		// once. Disabling actionAdd also turns off the Enter key binding, so each value is not
		// added twice.
		if (inputEditor instanceof ChooserEditor)
		{
			actionAdd.setEnabled(false);
			addButton.setVisible(false);
			((ChooserEditor)inputEditor).setNotSetText(_localizator.getResourceString("ADD_VALUE"));
			inputEditor.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					addElement();
				}
			});
		}
		else
		{
			actionAdd.setEnabled(true);
		}
		// The editor receives the same qualifiers and map before the duplicate rule is read.
		inputEditor.setupEditor(qualifiers, ognlMap);
		// The qualifiers array is iterated without a null check here, so callers must pass an
		// array, even an empty one.
		for (TypeQualifierValue tqv : qualifiers)
		{
			if (tqv.getTypeQualifier() instanceof TQSameValues)
			{
				try {
					// The TQSameValues value must convert to a Boolean; false forbids duplicates.
					// If conversion fails, the trace is printed and duplicates stay allowed.
					if (!(Boolean)tqv.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote))) {
						this.allowsDuplicata = false;
					}
				} catch (ValueConvertionException e) {
					e.printStackTrace();
				}
			}
		}
		editorPanel.removeAll();
		// The editable, unselected component becomes editorPanel's only child, which
		// getEditorComponent later returns as child 0.
		editorPanel.add(inputEditor.getComponent(true, false));

		listPanel = createListPanelForType(type);

		// createListPanelForType returns null when building a finder panel fails, so that failure
		// surfaces here as a RuntimeException.
		if (listPanel == null) { throw new RuntimeException("listPanel for type '" + type + "' is null"); }

		// The holder is rebuilt only when it is empty or shows a different panel, and validate
		// lays out the new panel inside the already-built window.
		if (listPanelHolder.getComponentCount() == 0 || listPanelHolder.getComponent(0) != listPanel)
		{
			listPanelHolder.removeAll();
			if (listPanel != null)
			{
				listPanelHolder.add(listPanel);
			}
			listPanelHolder.validate();
			validate();
		}
		if (listPanel != null)
		{
            listPanel.addListPanelListener(listPanelListener);
            // Multiselection lets deleteSelected remove several rows at once. Sorting is off so
            // that the order in the list is the order set with move up and move down.
            listPanel.setAllowsMultiselection(true);
            listPanel.setAllowSorting(false);
            listPanel.setFilterPanelVisible(false);
            listPanel.setElements(elements);
    	}
	}

	/**
	 * A type containing ':' gets a finder result panel built from the factory's attributes and
	 * icon for that type. Any exception is printed and produces null. Other types come from the
	 * shared ListPanelFactory.
	 */
	protected GenericListPanel createListPanelForType(String type)
	{
		if (type.indexOf(':') != -1)
		{
			try
			{
				FinderAttribute[] finderAttributes = factory.getAttributesForType(type);
		
				Icon icon = ModuleInfoHelper.getIconForType(this.factory, type);
		
				return new FinderResultListPanel(type, finderAttributes, icon);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		else
		{
			return ListPanelFactory.getSharedFactory().createListPanelForType(type, false);
		}
	}

	/**
	 * Copies the list panel's elements, in list order, into a new array of exactly their size. It
	 * requires setArray to have installed a list panel.
	 */
	public Object[] getArray()
	{
		Collection elements = listPanel.getElements();
		
		Object[] ret = new Object[elements.size()];
		
		elements.toArray(ret);
		
		return ret;
	}
	
	/**
	 * Runs when the window opens. No row is selected yet, so validateActions disables delete, move
	 * up and move down.
	 */
	public void startup()
	{
		getEditorComponent();
		
		validateActions();
	}
	
	/**
	 * Container.getComponent(0) throws if setArray has not yet put an editor into editorPanel.
	 */
	protected Component getEditorComponent()
	{
		return editorPanel.getComponent(0);
	}
	
	private void initialize()
	{
		setFocusTraversalPolicy(new LocalFocusPolicy());
		addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				startup();
			}
		});
		// This policy replaces the one set just above, so initial focus goes to the input editor
		// and the user can type a value at once.
		setFocusTraversalPolicy(new DefaultFocusTraversalPolicy()
		{
			public Component getFirstComponent(Container aContainer)
			{
				Component cmp = getEditorComponent();
				
				if (cmp != null) { return cmp; }
				
				return super.getFirstComponent(aContainer);
			}
		});
        getContentPane().setLayout(new BorderLayout());

        JPanel mainPanel = new JPanel(new BorderLayout());
	    getContentPane().add(mainPanel);

	    // A 1x1 grid makes the single list panel fill the whole holder.
	    listPanelHolder = new JPanel(new GridLayout(1, 1));
	    mainPanel.setFocusable(false);
	    listPanelHolder.setBackground(UIUtils.dunesControlBackground);
	    Border in = new LineBorder(UIUtils.dunesGrayBorder);
	    Border out = new EmptyBorder(4, 4, 0, 4);
	    JPanel insidePanel = new JPanel(new BorderLayout());
	    insidePanel.setOpaque(false);
	    insidePanel.add(listPanelHolder);
	    insidePanel.setBorder(new CompoundBorder(out, in));
	    JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.setBorder(null);
        tb.setRollover(true);
        tb.add(createToolBarButton(actionDelete));
        tb.add(createToolBarButton(actionMoveUp));
        tb.add(createToolBarButton(actionMoveDown));

	    insidePanel.add(tb, BorderLayout.NORTH);
	    
	    mainPanel.add(insidePanel);

	    JPanel topPanel = new JPanel(new BorderLayout());
	    topPanel.setBorder(new EmptyBorder(6, 6, 4, 6));
	    
	    editorPanel = new JPanel(new BorderLayout());
	    
	    topPanel.add(editorPanel);
	    
	    JLabel leftLabel = new JLabel(_localizator.getResourceString("INPUT_LABEL") + " : ");
	    
	    topPanel.add(leftLabel, BorderLayout.WEST);
	    addButton = UIUtils.getActionButton(actionAdd);
        addButton.setFocusable(false);
        addButton.setBorder(new EmptyBorder(0, 4, 0, 4));
        topPanel.add(addButton, BorderLayout.EAST);
	    
	    mainPanel.add(topPanel, BorderLayout.NORTH);
	    
	    createMenu();
        // Escape and Enter use the WHEN_IN_FOCUSED_WINDOW map, so they fire wherever focus is in
        // the dialog. Delete and Ctrl+Up/Down use the holder's default map and act only when the
        // holder itself has focus.
        listPanelHolder.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        listPanelHolder.getActionMap().put("cancel", actionCancel);
        listPanelHolder.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "add-element");
        listPanelHolder.getActionMap().put("add-element", actionAdd);
        listPanelHolder.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete-element");
        listPanelHolder.getActionMap().put("delete-element", actionDelete);
        listPanelHolder.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK), "move-up-element");
        listPanelHolder.getActionMap().put("move-up-element", actionMoveUp);
        listPanelHolder.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK), "move-down-element");
        listPanelHolder.getActionMap().put("move-down-element", actionMoveDown);
	    
        // Each selection change re-evaluates which of delete, move up and move down apply.
        // setArray attaches this listener to the list panel.
        listPanelListener = new ListPanelListener()
	    {
			public void listPanelDidSelect(ListPanelEvent e) { }
			public void listPanelSelectionChanged(ListPanelEvent e)
			{
				validateActions();
			}
	    };
	    
	    JPanel southPanel = new JPanel(new BorderLayout());
	    
	    this.acceptButton = getCommonButton(actionAccept);
	    this.cancelButton = getCommonButton(actionCancel);
	    
	    FlowLayout layout = new FlowLayout();

        layout.setVgap(0);
        layout.setHgap(10);

        JPanel buttonPanel = new JPanel(layout);
        buttonPanel.add(cancelButton);
        buttonPanel.add(acceptButton);
        
	    southPanel.add(buttonPanel, BorderLayout.EAST);
	    southPanel.add(Box.createGlue());
	    southPanel.setBorder(new EmptyBorder(0, 0, 6, 0));
        
	    mainPanel.add(southPanel, BorderLayout.SOUTH);
	    
        // The size is fixed here, before chooserArray centres the window, so centring uses these
        // dimensions.
        setSize(460, 480);
	} 
	
	/**
	 * Create a button to be added to the toolbar
	 */
    private AbstractButton createToolBarButton(Action action)
    {
        // Actions that have an icon show only the icon and move their name into the tooltip.
        // Text-only actions keep their label.
        RolloverButton button = new RolloverButton(action);

        if (button.getIcon() != null)
        {
            String txt = button.getText();

            button.setText(null);
            button.setToolTipText(txt);
        }
        return button;
    }

    /**
     * Builds the bottom Accept and Cancel buttons with left-aligned text, an empty tooltip, and a
     * line border around 8/4/0/4 inner padding.
     */
    private JButton getCommonButton(Action action) {
        JButton result = UIUtils.getActionButton(action);
        result.setToolTipText("");
        result.setHorizontalAlignment(JButton.LEFT);
        result.setBorderPainted(true);
        Border outB = null;
        outB = new SoloLineBorder(7, VCOColors.BUTTONAREA.BORDER, 1);
        Border intB = BorderFactory.createEmptyBorder(8, 4, 0, 4);
        Border fullBorder = BorderFactory.createCompoundBorder(outB, intB);
        result.setBorder(fullBorder);
        return result;
    }
    
    private void createMenu()
    {
        contextualMenu = UIUtils.getContextualMenu();
        JMenuItem deleteMenu = UIUtils.getMenuItem(actionDelete, null);
        contextualMenu.add(deleteMenu);
        contextualMenu.add(UIUtils.getMenuSeparator());
        contextualMenu.add(UIUtils.getMenuItem(actionMoveUp, null));
        contextualMenu.add(UIUtils.getMenuItem(actionMoveDown, null));
    }

    private void viewMousePressed(MouseEvent evt)
    {
        if (evt.getSource() instanceof Component && (evt.isPopupTrigger() || SwingUtilities.isRightMouseButton(evt)))
        {
            showContextualMenu((Component)evt.getSource(), evt.getX(), evt.getY());
        }
    }
    
    private void showContextualMenu(Component select, int posx, int posy)
    {
        setupMenu();
        contextualMenu.show(select, posx, posy);
    }
    
    private void setupMenu()
    {
    }
    
	/**
	 * The action fields are instance initializers, so they already exist when the constructor
	 * calls initialize, which wires them into buttons, menus and key bindings.
	 */
	private Action actionAdd = new AbstractAction(_localizator.getResourceString("ADD_VALUE"), null) {
		public void actionPerformed(ActionEvent e) {
			addElement();
		}
	};
	
	private Action actionDelete = new AbstractAction(_localizator.getResourceString("DELETE_VALUE"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/delete_12x12.png")) {
		public void actionPerformed(ActionEvent e) {
			deleteSelected();
		}
	};

    private Action actionMoveUp = new AbstractAction(_localizator.getResourceString("MOVE_UP"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/up_16x16.png")) {
        public void actionPerformed(ActionEvent e) {
            moveUp();
        }
    };
    
    private Action actionMoveDown = new AbstractAction(_localizator.getResourceString("MOVE_DOWN"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/down_16x16.png")) {
        public void actionPerformed(ActionEvent e) {
            moveDown();
        }
    };

	/**
	 * Dispose ends the modal setVisible call in chooserArray, which then reads returnCode.
	 */
	private Action actionCancel = new AbstractAction(_localizator.getResourceString("CANCEL"), null) {
		public void actionPerformed(ActionEvent e) {
			returnCode = -1;
			dispose();
		}
	};
	
	private Action actionAccept = new AbstractAction(_localizator.getResourceString("ACCEPT"), null) {
		public void actionPerformed(ActionEvent e) {
			returnCode = 1;
			dispose();
		}
	};
	
	/**
	 * Takes the editor's current value. When duplicates are forbidden, an equal element triggers
	 * an error dialog and the input is kept for correction. A null value is never added. Example:
	 * list [a, b], duplicates off, input b gives the error and the list stays [a, b].
	 */
	protected void addElement()
	{
		Object val = inputEditor.getEditorValue();
		
		if (!this.allowsDuplicata)
		{
			for (Object elm : listPanel.getElements())
			{
				if (elm != null && elm.equals(val))
				{
					DunesDialog2.runErrorDialog(this,
							  _localizator.getResourceString("ALREADY_IN_ARRAY_TITLE"),
							  _localizator.getResourceString("ALREADY_IN_ARRAY_TITLE"),
							  _localizator.getResourceString("ALREADY_IN_ARRAY_DESC"),
							  new String[] { _localizator.getResourceString("BTN_OK") },
							  new int[] { -1 });
					return;
				}
			}
		}
		if (val != null)
		{
			listPanel.addElement(val, allowsDuplicata);
			// Clearing the editor after a successful add readies it for the next value. An editor
			// with a default value, such as BooleanEditor, reverts to that default.
			inputEditor.setEditorValue(null);
		}
		validateActions();
	}
	
	/**
	 * Delete needs any selection. Move down needs a selected row before the last, and move up
	 * needs one after the first. Example: with 3 elements and row 2 selected, 2 < 2 is false, so
	 * down is disabled and up is enabled.
	 */
	protected void validateActions()
	{
		if (listPanel != null && listPanel.getSelectedElement() != null)
		{
			actionDelete.setEnabled(true);
			actionMoveDown.setEnabled(listPanel.getSelectedRow() < listPanel.getElementSize() - 1);
			actionMoveUp.setEnabled(listPanel.getSelectedRow() > 0);
		}
		else
		{
			actionDelete.setEnabled(false);
			actionMoveDown.setEnabled(false);
			actionMoveUp.setEnabled(false);
		}
	}
	
	/**
	 * Each selected element is removed by value, and the actions are then re-evaluated because
	 * nothing is selected any more.
	 */
	protected void deleteSelected()
	{
		Collection sel = listPanel.getSelectedElements();
		
		for (Object object : sel)
		{
			listPanel.removeElement(object);
		}
		validateActions();
	}
	
    /**
     * After the move the selected row index has changed, so the move actions must be re-evaluated.
     */
    protected void moveUp()
    {
        listPanel.moveSelectionUp();
        validateActions();
    }

    protected void moveDown()
    {
        listPanel.moveSelectionDown();
        validateActions();
    }
    
    class LocalFocusPolicy extends FocusTraversalPolicy
	{
		public Component getComponentAfter(Container aContainer, Component aComponent)
		{
			Component nextOne = acceptButton;
			
			if (aComponent == acceptButton) { nextOne = getEditorComponent(); }			
			
			return nextOne;
		}

		public Component getComponentBefore(Container aContainer, Component aComponent)
		{
			Component previousOne = getEditorComponent();

			if (aComponent == acceptButton) { previousOne = cancelButton; }			
			
			return previousOne;
		}

		public Component getFirstComponent(Container aContainer)
		{
			return getEditorComponent();
		}

		public Component getLastComponent(Container aContainer)
		{
			return acceptButton;
		}

		public Component getDefaultComponent(Container aContainer)
		{
			return getEditorComponent();
		}
	}
    
    /**
     * Any owner that is neither a Dialog nor a Frame, including null, is rejected. Returns null on
     * cancel or close and a new array on accept, so an accepted empty list comes back as a
     * zero-length array, not null.
     */
    public static Object[] chooserArray(Window win, String type, Object[] array, IVSOFactoryClient factory, TypeQualifierValue[] qualifiers, Map<String, ?> ognlMap)
	{
		ArrayEditorElementsChooser chooser = null;
		
		if (win instanceof Dialog)
		{
			chooser = new ArrayEditorElementsChooser((Dialog)win, "Array of " + type, factory);
		}
		else if (win instanceof Frame)
		{
			chooser = new ArrayEditorElementsChooser((Frame)win, "Array of " + type, factory);
		}
		else
		{
			throw new IllegalArgumentException("Unsupported owner : " + win);
		}
		
		UIUtils.centerWindow(chooser);
		
		chooser.setArray(type, array, qualifiers, ognlMap);
		
		chooser.setVisible(true);
		
		if (chooser.returnCode != -1)
		{
			return chooser.getArray();
		}
		else
		{
			return null;
		}
	}

	public boolean isAllowsDuplicata() {
		return allowsDuplicata;
	}

	public void setAllowsDuplicata(boolean allowsDuplicata) {
		this.allowsDuplicata = allowsDuplicata;
	}
}
