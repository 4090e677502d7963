/*
 * Edits a presentation as a tree of steps, groups and parameters, with a description tab and a
 * qualifier tab for the selected element, a toolbar, a context menu, key bindings and drag and
 * drop for reordering. Selection drives everything: valueChanged writes the old element's
 * description back, saves the qualifier tab and loads the new element into both tabs, and
 * fillInspector also enables or disables the create and delete actions by element kind and
 * editability. Structural edits go through the PresentationTreeModel and then reselect the
 * affected node. Group creation and group deletion record undo edits. The view can also open a
 * modal input preview of the presentation and rebuild it from another workflow's presentation.
 */
package ch.dunes.gui.presentation.editor;

import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.TreeHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOBorders;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.plaf.VMOTextAreaUI;
import ch.dunes.gui.plaf.VMOViewPortUI;
import ch.dunes.gui.policy.editor.PolicyTemplateEditorPanel;
import ch.dunes.gui.presentation.input.PresentationInputView;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.Presentation;
import ch.dunes.model.presentation.PresentationClipboard;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.presentation.PresentationStep;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.Localizator;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.list.WorkflowFinderListPanel;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

public class PresentationView extends JPanel 
	implements DragGestureListener, DragSourceListener, DropTargetListener, 
				TreeSelectionListener, PresentationQualifiersViewDelegate
{
	/**
	 * Resource strings are looked up under this view's bundle path through the class loader of
	 * PolicyTemplateEditorPanel.
	 */
	private static Localizator _localizator = new Localizator(PolicyTemplateEditorPanel.class.getClassLoader(), 
			"ch/dunes/gui/presentation/editor/PresentationView");
	
	private PresentationTree mainTree;
	private PresentationTreeModel treeModel;
	
	private DragSource dragSource;
	private DropTarget dropTarget;
	
	/**
	 * Element picked up by the current drag. dragGestureRecognized sets it and dragDropEnd clears
	 * it. drop moves this element, not the data carried by the transferable, so only drags started
	 * in this view can be placed.
	 */
	private PresentationElement draggingElement;
	
	private JPopupMenu contextualMenu;
	
	private JTextArea descArea;
	private JLabel nameField;
	
	private PresentationQualifiersView qualifiersView;
	/**
	 * Map handed to the qualifier tab with each selected element; its values also feed the test
	 * dialog. It can be set through setPresentation or setOgnlMap.
	 */
	private Hashtable<String,?> ognlMap;
	
	/**
	 * Title forced onto the root presentation by setPresentation and setRootTitle.
	 */
	private String rootTitle = _localizator.getResourceString("ROOT_TITLE");
	
	/**
	 * Holds the edits recorded by createNewGroup and deleteSelectedGroup; actionUndo reverts the
	 * latest one.
	 */
	private UndoManager undoManager = new UndoManager();
	
	/**
	 * Supplies the factory client that the qualifier tab and the workflow chooser use.
	 */
	private PresentationViewDelegate delegate;
	
	private Action actionNewGroup = new AbstractAction(_localizator.getResourceString("CREATE_GROUP") ,
			UIUtils.getIconImage(this,"/ch/dunes/gui/graphics/buttons/createDisplayGroup_16x16.png"))
	{
		public void actionPerformed(ActionEvent e)
		{
			createNewGroup();
		}
	};
	
	private Action actionNewStep = new AbstractAction(_localizator.getResourceString("CREATE_STEP"),
			UIUtils.getIconImage(this,"/ch/dunes/gui/graphics/buttons/createNewStep_16x16.png")) 
	{
		public void actionPerformed(ActionEvent e)
		{
			createNewStep();
		}
	};
	
	private Action actionDeleteGroup = new AbstractAction(_localizator.getResourceString("DELETE_GROUP"),
			UIUtils.getIconImage(this,"/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png")) 
	{
		public void actionPerformed(ActionEvent e)
		{
			deleteSelectedGroup();
		}
	};
	
	private Action actionMoveSelectedUp = new AbstractAction(_localizator.getResourceString("MOVE_UP"),
			UIUtils.getIconImage(this,"/ch/dunes/gui/graphics/buttons/up_16x16.png")) 
	{
		public void actionPerformed(ActionEvent e)
		{
			moveSelectedUp();
		}
	};
	
	private Action actionMoveSelectedDown = new AbstractAction(_localizator.getResourceString("MOVE_DOWN"),
			UIUtils.getIconImage(this,"/ch/dunes/gui/graphics/buttons/down_16x16.png")) 
	{
		public void actionPerformed(ActionEvent e)
		{
			moveSelectedDown();
		}
	};
	
	/**
	 * Ctrl+Z is bound to this action. It checks canUndo first because UndoManager.undo throws when
	 * nothing is left to undo.
	 */
	private Action actionUndo = new AbstractAction(_localizator.getResourceString("UNDO"),null)
	{
		public void actionPerformed(ActionEvent e)
		{
			if ( undoManager.canUndo() )
			{
				undoManager.undo();
			}
		}
	};
	
	private Action actionTestPresentation = new AbstractAction(_localizator.getResourceString("SYNCHRONIZE_PRESENTATION"),null)
	{
		public void actionPerformed(ActionEvent e)
		{
			testPresentation();
		}
	};

	private Action synchronizePresentation = new AbstractAction(_localizator.getResourceString("REST_PRSENTATION"),null)
	{
		public void actionPerformed(ActionEvent e)
		{
			synchronizePresentation();
		}
	};
	
	/**
	 * Bound to Enter. It opens the cell editor on the selected row, but only while the tree is
	 * editable.
	 */
	private Action actionEditCurrent = new AbstractAction()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (mainTree.isEditable())
			{
				TreePath path = treeModel.getPathToRoot(getSelectedElement());
				if ( path != null )
				{
					mainTree.startEditingAtPath(path);
				}
			}
		}
	};

	
	public PresentationView(PresentationViewDelegate del)
	{
		super(new BorderLayout());
		setOpaque(false);
		this.delegate = del;
		initialize();
	}
	
	private void initialize()
	{	
		// The model starts with no presentation; setPresentation supplies one later.
		treeModel = new PresentationTreeModel(null);
		mainTree = new PresentationTree(treeModel);
		mainTree.setOpaque(false);
		mainTree.setCellRenderer(new PresentationTreeCell(false));
		// A second PresentationTreeCell built with true serves as the in-place editor, while the
		// one built with false only renders.
		mainTree.setCellEditor(new PresentationTreeCell(true));
		mainTree.addTreeSelectionListener(this);
		
		mainTree.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
			}
		});
		
		// These bindings go in the tree's default input map, so they fire only while the tree has
		// focus. Each maps a key stroke name to one of the actions above, and most of those
		// actions return early when the tree is not editable.
		mainTree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit-current");
		mainTree.getActionMap().put("edit-current", actionEditCurrent);

		mainTree.getInputMap().put(KeyStroke.getKeyStroke("control N"), "new-group");
		mainTree.getActionMap().put("new-group", actionNewGroup);
		
		mainTree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete-group");
		mainTree.getActionMap().put("delete-group", actionDeleteGroup);
		
		mainTree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK), "move-up");
		mainTree.getActionMap().put("move-up", actionMoveSelectedUp);
		
		mainTree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_DOWN_MASK), "move-down");
		mainTree.getActionMap().put("move-down", actionMoveSelectedDown);
		
		mainTree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK), "undo");
		mainTree.getActionMap().put("undo", actionUndo);
		
		// Expanding is always allowed. Collapsing is vetoed when the path has length one, which
		// keeps the root's children visible.
		mainTree.addTreeWillExpandListener(new TreeWillExpandListener()
		{
			@Override
			public void treeWillExpand(TreeExpansionEvent event) {}
			
			@Override
			public void treeWillCollapse(TreeExpansionEvent event)
					throws ExpandVetoException {
				// the root is never collapsed
				if (event.getPath().getPathCount() == 1)
					throw new ExpandVetoException(event);
			}
		});
		
		JScrollPane scroll = new JScrollPane(mainTree);
		
		scroll.setMinimumSize(new Dimension(40,40));
		scroll.setPreferredSize(new Dimension(100,100));
		// The top and left insets keep tree rows off the scroll pane's edge; the bottom and right
		// insets are zero.
		scroll.setBorder(new EmptyBorder(4, 4, 0, 0));
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		
		// Drag and drop and the context menu must be set up before the mouse listener below, whose
		// handler shows that menu.
		enableDragAndDrop();
		createMenu();
		mainTree.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent evt)
			{
				treeViewMousePressed(evt);
			}
		});
		
		final JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		split.setBorder(null);
		split.setBackground(UIUtils.dunesControlBackground);
		split.setOpaque(false);
		
		split.setTopComponent(scroll);
		split.setBottomComponent(getInsepctorPanel());
		split.setDividerSize(8);
		split.revalidate();
		
		add(split);
		// The first time the split pane lays out, its old divider location is -1 (never set). At
		// that moment the divider moves to half the height, and later user moves keep their
		// position.
		split.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				if ( evt.getPropertyName().equals("dividerLocation") )
				{
					int oldVal = ((Number)evt.getOldValue()).intValue();
					if (oldVal == -1)
					{
						split.setDividerLocation(0.5);
					}
				}
			};
		});
		
		// The toolbar's buttons share the action objects above, so enabling or disabling an action
		// changes the menu entry, the button and the key binding together.
		add(getTopPanel(),BorderLayout.NORTH);
	}
	
	/**
	 * The menu holds only the create and delete actions. Their enabled state is set by
	 * fillInspector and, for delete, by setupMenu just before the menu is shown.
	 */
	private void createMenu()
	{
		contextualMenu = UIUtils.getContextualMenu();
		
		JMenuItem createGroupMenu = UIUtils.getMenuItem(actionNewGroup,null);
		contextualMenu.add(createGroupMenu);
		
		JMenuItem createStepMenu = UIUtils.getMenuItem(actionNewStep,null);
		contextualMenu.add(createStepMenu);
		
		contextualMenu.add(UIUtils.getMenuSeparator());
		
		JMenuItem deleteMenu = UIUtils.getMenuItem(actionDeleteGroup,null);
		contextualMenu.add(deleteMenu);
		
		contextualMenu.add(UIUtils.getMenuSeparator());
	}
	
	private void enableDragAndDrop()
	{
		// The default drag source watches the tree for move gestures and reports them to
		// dragGestureRecognized. A separate DragSource instance, with this view as listener,
		// actually starts each drag.
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(mainTree,
				DnDConstants.ACTION_MOVE,
				this);
		dragSource = new DragSource();
		dragSource.addDragSourceListener(this);
		
		// The tree is also the drop target, so elements can only be moved within this tree.
		dropTarget = new DropTarget(mainTree, DnDConstants.ACTION_MOVE, this);
	} 
	
	/**
	 * The popup opens on the platform popup trigger or on a right press over the tree, and only
	 * while the tree is editable.
	 */
	private void treeViewMousePressed(MouseEvent evt)
	{
		if (! mainTree.isEditable() )
			return;
		
		if(evt.isPopupTrigger() || (evt.getSource().equals(mainTree) && SwingUtilities.isRightMouseButton(evt)))
		{
			showContextualMenu(true, evt.getX(), evt.getY());
		}
	}
	
	/**
	 * @param select
	 * @param posx
	 * @param posy
	 */
	private void showContextualMenu(boolean select, int posx, int posy)
	{
		// With select true, the row under the point becomes the selection first, and a click on
		// empty space shows nothing. With select false, the current selection is used as it is.
		TreePath path = null;
		if (select) {
			path = mainTree.getPathForLocation(posx, posy);
			if (path == null)
				return;
			mainTree.setSelectionPath(path);
		} else {
			path = mainTree.getSelectionPath();
		}
		
		if(path == null)
			return;
		
		PresentationElement pe = (PresentationElement) path.getLastPathComponent();
		
		// Only PresentationGroup elements get the menu, and that includes the root Presentation.
		// Parameters get none.
		if (pe instanceof PresentationGroup)
		{
			setupMenu();
			contextualMenu.show(mainTree, posx, posy);
		}
		else if (pe instanceof PresentationParameter)
		{
		}
	}
	
	/**
	 * Runs just before the menu is shown and recomputes the delete state from the current
	 * selection.
	 */
	private void setupMenu()
	{
		if (getSelectedElement() instanceof Presentation)
		{
			// no delete on root
			actionDeleteGroup.setEnabled(false);
		}
		else
		{
			actionDeleteGroup.setEnabled(true);
		}
	}
	
	/**
	 * Returns the key unchanged; this class reads its labels from _localizator instead.
	 */
	protected String getResourceString(String key)
	{
		return key;
	}
	
	private JComponent getInsepctorPanel()
	{
		JTabbedPane tabs = VSOUIUtils.getTabbedPane();
		tabs.add(_localizator.getResourceString("GENERAL_TAB") , getGeneralInsepctorPanel());
		tabs.add(_localizator.getResourceString("QUALIFIER_TAB"), getQualifierInsepctorPanel());
		return tabs;
	}
	
	private JComponent getQualifierInsepctorPanel()
	{
		qualifiersView = new PresentationQualifiersView(this);
		// Begins empty because nothing is selected yet; fillInspector loads an element later.
		qualifiersView.setPresentationElement(null , null , null);
		return qualifiersView;
	}
	
	private JComponent getGeneralInsepctorPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(4, 4, 4, 4));
		panel.setUI(new VMOLightPanelUI());
		
		descArea = new JTextArea();
		descArea.setFont(VCOFonts.FIELD);
		descArea.setForeground(VCOColors.FIELDTEXT_EDITABLE);
		descArea.setOpaque(false);
		descArea.setUI(new VMOTextAreaUI());
		descArea.setMinimumSize(new Dimension(40,40));
		descArea.setBorder(new EmptyBorder(0,0,0,0));
		// Word wrapping only applies if line wrap is also switched on for the area.
		descArea.setWrapStyleWord(true);
		
		JScrollPane scroll = new JScrollPane(descArea);
		scroll.setOpaque(false);
		scroll.setBorder(VCOBorders.FIELD_EDITABLE);
		scroll.getViewport().setOpaque(false);
		// The viewport is made transparent just above, so this green background only shows if its
		// UI paints it.
		scroll.getViewport().setBackground(Color.GREEN);
		scroll.getViewport().setUI(new VMOViewPortUI(true));
		
		JLabel label = new JLabel(_localizator.getResourceString("DESCRIPTION") + " : ");
		label.setUI(new VMOLabelUI());
		label.setVerticalAlignment(SwingConstants.TOP);
		label.setFont(VCOFonts.FIELDLABEL);
		label.setForeground(VCOColors.FIELDLABEL);
		label.setBorder(new EmptyBorder(0, 0, 0, 4));
		panel.add(label,BorderLayout.WEST);
		panel.add(scroll);
		return panel;
	}
	
	public boolean isEditable()
	{
		return mainTree.isEditable();
	}
	
	//********************************************************************************
	// Tree data management
	
	/**
	 * Receives the PresentationElement selected in the tree to be used in the inspector.
	 * 
	 * @param pe
	 */
	private void fillInspector(PresentationElement pe)
	{
		if(pe != null)
		{
			descArea.setText(pe.getDescription());
			UIUtils.setComponentState(descArea, mainTree.isEditable());
			
			if (pe instanceof PresentationParameter )
			{
				actionNewGroup.setEnabled(false);
				actionNewStep.setEnabled(false);
				actionDeleteGroup.setEnabled(false);
			}
			else if (pe instanceof Presentation )
			{
				actionNewGroup.setEnabled(true&isEditable());
				actionNewStep.setEnabled(true&isEditable());
				actionDeleteGroup.setEnabled(false);
			}
			else if (pe instanceof PresentationStep )
			{
				actionNewGroup.setEnabled(true&isEditable());
				// false & isEditable() is always false, so steps never offer New step, and groups
				// never offer either create action.
				actionNewStep.setEnabled(false&isEditable());
				actionDeleteGroup.setEnabled(true);
			}
			else if (pe instanceof PresentationGroup )
			{
				actionNewGroup.setEnabled(false&isEditable());
				actionNewStep.setEnabled(false&isEditable());
				actionDeleteGroup.setEnabled(true);
			}
		}
		else
		{
			descArea.setText(null);
			UIUtils.setComponentState(descArea, false);
			actionNewGroup.setEnabled(false);
			actionNewStep.setEnabled(false);
			actionDeleteGroup.setEnabled(false);
		}
		if (pe instanceof Presentation)
		{
			qualifiersView.setPresentationElement(treeModel.getPresentation(), pe , ognlMap);
		}
		else if (pe != null )
		{
			qualifiersView.setPresentationElement(treeModel.getPresentation(), pe , ognlMap);
		}
		else
		{
			qualifiersView.setPresentationElement(null ,null , null);
		}
	}
	
	/**
	 * Fills the given PE with the content of the inspector text areas.
	 * 
	 * @param pe
	 */
	private void fillObject(PresentationElement pe)
	{
		if (pe != null )
		{
			if (mainTree.isEditable() )
			{
				if(!descArea.getText().equals(pe.getDescription()))
					pe.setDescription(descArea.getText());
			}
		}
	}
	
	/**
	 * Must run before any element is selected, since the tree's model has no presentation until
	 * then. The incoming root's title is overwritten with rootTitle.
	 */
	public void setPresentation(Presentation pres , Hashtable<String,?> ognlMap)
	{
		this.ognlMap = ognlMap;
		pres.setTitle(rootTitle);
		treeModel.setPresentation(pres);
	}
	

	/**
	 * On the root, a new step is appended and the new group goes inside it. Two separate undo
	 * edits are recorded, so the first Ctrl+Z removes the group and the second removes the step.
	 * On a step, the group is inserted at index 0. Either way the group is selected and its title
	 * opened for editing.
	 */
	private void createNewGroup()
	{
		if (! mainTree.isEditable() )
			return;
		 
		final PresentationGroup group = new PresentationGroup();
		group.setTitle("New group");
		PresentationElement sel = getSelectedElement();
		
		if (sel instanceof Presentation)
		{
			// groups live inside steps, so a new step is created first
			final PresentationStep step = new PresentationStep();
			step.setTitle("New step");
			((Presentation) sel).addElement(step);
			treeModel.didAddElement(step, (Presentation) sel);
			TreePath path = treeModel.getPathToRoot(step);
			mainTree.setSelectionPath(path);
			
			undoManager.addEdit(new AbstractUndoableEdit()
			{
				public void undo() throws javax.swing.undo.CannotUndoException {
					super.undo();
					treeModel.performRemoveElement(step, (Presentation) sel);
				};
			});

			step.addElement(group);
			treeModel.didAddElement(group, step);
			path = treeModel.getPathToRoot(group);
			mainTree.setSelectionPath(path);
			mainTree.startEditingAtPath(path);
			undoManager.addEdit(new AbstractUndoableEdit()
			{
				public void undo() throws javax.swing.undo.CannotUndoException {
					super.undo();
					treeModel.performRemoveElement(group, step);
				};
			});
		}	
		else if (sel instanceof PresentationStep)
		{
			((PresentationGroup)sel).insertElement(0,group);
			treeModel.didAddElement(group, (PresentationStep) sel);
			TreePath path = treeModel.getPathToRoot(group);
			mainTree.setSelectionPath(path);
			mainTree.startEditingAtPath(path);
			undoManager.addEdit(new AbstractUndoableEdit()
			{
				public void undo() throws javax.swing.undo.CannotUndoException {
					super.undo();
					treeModel.performRemoveElement(group, (PresentationGroup) sel);
				};
			});
		}
	}
	
	/**
	 * Steps can only be added under the root; any other selection does nothing. Unlike group
	 * creation, this records no undo edit.
	 */
	private void createNewStep()
	{
		if (! mainTree.isEditable() )
			return;
		
		PresentationStep step = new PresentationStep();
		step.setTitle("New step");
		PresentationElement sel = getSelectedElement();
		
		if (sel instanceof Presentation)
		{
			((Presentation) sel).addElement(step);
			treeModel.didAddElement(step, ((Presentation) sel));
			TreePath path = treeModel.getPathToRoot(step);
			mainTree.setSelectionPath(path);
			mainTree.startEditingAtPath(path);
		}
	}
	
	/**
	 * Removes the selected group; its children are moved to the parent group.
	 */
	private void deleteSelectedGroup()
	{
		// Deleting moves each child of the selected group into the group's parent and then removes
		// the group. Every move is recorded in one CompoundEdit. CompoundEdit undoes its parts in
		// reverse order, so undo first returns the children to the group and only then puts the
		// group back into its parent, reloads the structure and selects the group.
		if (! mainTree.isEditable() )
			return;
		
		PresentationElement sel = getSelectedElement();
		
		if (sel instanceof PresentationGroup)
		{
			// The root has no parent, so it can never be deleted here.
			final PresentationGroup parent = treeModel.getPresentation().findParent(sel);
			if (parent != null)
			{
				CompoundEdit multiUndo = new CompoundEdit();
				
				final PresentationElement sel2 = sel;
				multiUndo.addEdit(new AbstractUndoableEdit()
				{
					public void undo() throws javax.swing.undo.CannotUndoException {
						super.undo();
						parent.addElement(sel2);
						treeModel.reloadStructure();
						
						TreePath path = treeModel.getPathToRoot(sel2);
						mainTree.setSelectionPath(path);
					};
				});
				
				List sub = ((PresentationGroup)sel).getElements();
				if (sub != null)
				{
					// The loop walks a copy of the child list because it removes children from the
					// group while it runs.
					Iterator iter = new Vector(sub).iterator();
					while (iter.hasNext()) 
					{
						final PresentationElement element = (PresentationElement) iter.next();
						((PresentationGroup)sel).removeElement(element);
						
						parent.addElement(element);
						multiUndo.addEdit(new AbstractUndoableEdit()
						{
							public void undo() throws javax.swing.undo.CannotUndoException {
								super.undo();
								parent.removeElement(element);
								((PresentationGroup)sel2).addElement(element);
							};
						});
					}
				}
				// The structure is reloaded once, after all the moves, and then the parent becomes
				// the selection.
				parent.removeElement(sel);
				treeModel.reloadStructure();
				
				TreePath path = treeModel.getPathToRoot(parent);
				mainTree.setSelectionPath(path);
				// The compound edit must be ended before it goes to the undo manager, or it would
				// keep absorbing later edits.
				multiUndo.end();
				
				undoManager.addEdit(multiUndo);
			}
		}
	}
	
	/**
	 * Returns null when nothing is selected. Callers such as fillInspector and the create actions
	 * treat null as "no selection".
	 */
	public PresentationElement getSelectedElement()
	{
		if(mainTree.getSelectionPath() != null)
		{
			return (PresentationElement) mainTree.getSelectionPath().getLastPathComponent();
		}
		else
		{
			return null;
		}
	}
	
	//********************************************************************************
	// Events Management
	/* (non-Javadoc)
	 * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
	 */
	public void valueChanged(TreeSelectionEvent e)
	{
		// Lead paths are used, so with several rows selected only the lead row is loaded into the
		// inspector.
		TreePath old = e.getOldLeadSelectionPath();
		TreePath n = e.getNewLeadSelectionPath();
		
		// Pending qualifier edits are saved before the selection moves, so they land on the
		// element that was being edited.
		qualifiersView.saveEdition();
		
		if(old != null)
		{
			// This is a reference comparison. The description is only written back when the lead
			// path object actually changed.
			if(old != n)
				fillObject((PresentationElement) old.getLastPathComponent());
		}
		
		if(n != null)
		{
			fillInspector((PresentationElement) n.getLastPathComponent());
		}
		else
		{
			fillInspector(null);
		}
	}
	
	public void resetMap()
	{
	}



	/**
	 * A drag starts only from a left-button gesture on a selected row while editable. The root
	 * cannot be dragged. Any cell edit is stopped first so the edit is not lost mid-drag.
	 */
	public void dragGestureRecognized(DragGestureEvent dge)
	{
		if(mainTree.getSelectionPath() != null && mainTree.isEditable())
		{
			if(dge.getTriggerEvent() instanceof MouseEvent)
			{
				if(((MouseEvent) dge.getTriggerEvent()).getButton() != MouseEvent.BUTTON1)
					return;
			}
			
			mainTree.stopEditing();
			// dragging
			draggingElement = (PresentationElement)mainTree.getSelectionPath().getLastPathComponent() ;
			
			if (draggingElement instanceof Presentation) // the root cannot be dragged
				return;
			
			Transferable transferable = new TreeTransferable(draggingElement);
		
			// On macOS a drag image is drawn: the whole tree is painted at 40% opacity, shifted so
			// the selected row lands at the image origin. With row bounds at (20,36) and a drag
			// origin of (50,40), the offset is (-30,-4), so the image sits 30 pixels left of and 4
			// above the cursor.
			if (UIUtils.isMacOs())
			{
				Component cmp = mainTree.getCellRenderer().getTreeCellRendererComponent(mainTree, draggingElement, true, false, false, 0, false);
				cmp.validate();
				
				int row = mainTree.getRowForPath(mainTree.getSelectionPath());
				Rectangle rec = mainTree.getRowBounds(row);
				BufferedImage img = new BufferedImage(rec.width,rec.height,BufferedImage.TYPE_4BYTE_ABGR);
				Graphics2D g = img.createGraphics();
				cmp.setSize(rec.width, rec.height);
				cmp.doLayout();
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
				g.translate(-rec.x, -rec.y - 2);
				mainTree.paintAll(g);
				g.dispose();
				
				Point po = dge.getDragOrigin();
				Point p = new Point(rec.x - po.x, rec.y - po.y);
				
				dragSource.startDrag(dge, null, img, p, transferable, this);
			}
			else
			{
				dragSource.startDrag(dge,null,transferable, this);
			}
		}
	}
	
	private Cursor selectCursor(int action)
	{
		return ((action == DnDConstants.ACTION_MOVE) ? DragSource.DefaultMoveDrop : DragSource.DefaultCopyDrop);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.dnd.DragSourceListener#dragEnter(java.awt.dnd.DragSourceDragEvent)
	 */
	public void dragEnter(DragSourceDragEvent dsde)
	{
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DragSourceListener#dragOver(java.awt.dnd.DragSourceDragEvent)
	 */
	public void dragOver(DragSourceDragEvent dsde)
	{
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DragSourceListener#dropActionChanged(java.awt.dnd.DragSourceDragEvent)
	 */
	public void dropActionChanged(DragSourceDragEvent dsde)
	{
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DragSourceListener#dragDropEnd(java.awt.dnd.DragSourceDropEvent)
	 */
	public void dragDropEnd(DragSourceDropEvent dsde)
	{
		// Runs after every drag, dropped or cancelled. It clears the drop highlight and the
		// dragging element so the next drag starts fresh.
		setDropTargetElement(null);
		draggingElement = null;
	}
	

	/* (non-Javadoc)
	 * @see java.awt.dnd.DragSourceListener#dragExit(java.awt.dnd.DragSourceEvent)
	 */
	public void dragExit(DragSourceEvent dse)
	{
	}
	
	// Drop Target
	
	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dragEnter(DropTargetDragEvent dtde)
	{
		// The drag is rejected on entry; dragOver decides for each row the pointer passes over.
		dtde.acceptDrag(DnDConstants.ACTION_NONE);
	}
	

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dragOver(DropTargetDragEvent dtde)
	{
		// The row under the pointer is highlighted and accepted only when it is not the dragged
		// element itself and isDragAccepted allows the pair. Anything else clears the highlight
		// and refuses the drop.
		Point loc = dtde.getLocation();
		
		TreePath tp = mainTree.getPathForLocation(loc.x, loc.y);
		
		if (tp != null )
		{
			PresentationElement last = (PresentationElement) tp.getLastPathComponent();
		
			if(last != draggingElement && isDragAccepted(getDraggingElement() , last) )
			{
				setDropTargetElement(last);
				dtde.acceptDrag(DnDConstants.ACTION_MOVE);
				return;
			}
		}
		setDropTargetElement(null);
		dtde.acceptDrag(DnDConstants.ACTION_NONE);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dropActionChanged(DropTargetDragEvent dtde)
	{		
	}
	
	private PresentationElement getDraggingElement()
	{
		return draggingElement;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
	 */
	public void drop(DropTargetDropEvent dtde)
	{
		// The target group and index come from the pair of dragged element and row. A step dropped
		// on a step goes right after it in that step's parent. A group dropped on a group, or on
		// the root, goes right after the target in the target's parent. A parameter dropped on a
		// parameter goes right after it. Anything else is placed into the target row itself at
		// index 0. For example, a group dropped on the third child of a step gets index 3 in that
		// step.
		Point loc = dtde.getLocation();
		
		TreePath tp = mainTree.getPathForLocation(loc.x, loc.y);
		
		if (tp != null )
		{
			PresentationElement last = (PresentationElement) tp.getLastPathComponent();
		
			PresentationGroup targetGroup = null;
			int targetPosition = 0;

			if(last == draggingElement)
				return;
			
			if (last instanceof PresentationStep)
			{
				// into new position
				if (draggingElement instanceof PresentationStep)
				{
					targetGroup = treeModel.getPresentation().findParent(last);
					targetPosition = targetGroup.getElements().indexOf(last);
					targetPosition++;
				}
				else
				{
					targetGroup = (PresentationGroup) last;
				}
			}
			else if (last instanceof Presentation)
			{
				if( draggingElement instanceof PresentationStep)
				{
					targetGroup = getPresentation();
					targetPosition = 0;
				}
				if ( draggingElement instanceof PresentationGroup )
				{
					targetGroup = treeModel.getPresentation().findParent(last);
					if (targetGroup == null)
					{
						targetGroup = getPresentation();
					}
					if (targetGroup != null && targetGroup.getElements() != null)
						targetPosition = targetGroup.getElements().indexOf(last);
					else 
					{
						targetPosition = 0;
					}
					targetPosition++;
				}
				else
				{
					targetGroup = (PresentationGroup) last;
				}
			}
			else if (last instanceof PresentationGroup)
			{
				if( draggingElement instanceof PresentationStep)
				{
					return;
				}
				if (draggingElement instanceof PresentationGroup)
				{
					targetGroup = treeModel.getPresentation().findParent(last);
					if (targetGroup == null)
						targetGroup = getPresentation();
					if (targetGroup != null && targetGroup.getElements() != null)
						targetPosition = targetGroup.getElements().indexOf(last);
					else targetPosition = 0;
					targetPosition++;
				}
				else
				{
					targetGroup = (PresentationGroup) last;
				}
			}
			else if (last instanceof PresentationParameter)
			{
				// findParent is assumed to find a parent for a parameter row, since the index is
				// read from its list right away.
				if( draggingElement instanceof PresentationGroup)
					return;
				targetGroup = treeModel.getPresentation().findParent(last);
				targetPosition = targetGroup.getElements().indexOf(last);
				targetPosition++;
			}
			
			// The model does the move and the dragged element is reselected, which reloads the
			// inspector for it.
			treeModel.moveElement( draggingElement, targetGroup, targetPosition);
			TreePath path = treeModel.getPathToRoot(draggingElement);
			mainTree.setSelectionPath(path);
			
			dtde.dropComplete(true);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
	 */
	public void dragExit(DropTargetEvent dte)
	{
	}
	
	/**
	 * The tree is repainted only when the highlighted element changes, not on every dragOver
	 * event.
	 */
	private void setDropTargetElement(PresentationElement elm)
	{
		if(elm != mainTree.getPresentationGroupDropTarget())
		{
			mainTree.setPresentationGroupDropTarget(elm);
			mainTree.repaint();
		}
	}
	
	
	//********************************************************************************
	
	public void setEditable(boolean flag)
	{	
		mainTree.setEditable(flag);
		UIUtils.setComponentState(descArea,flag);
		qualifiersView.setEditable(flag);
		actionTestPresentation.setEnabled(flag);
		synchronizePresentation.setEnabled(flag);
		
		fillInspector(getSelectedElement());
	}
	
	/**
	 * Selects the parameter with the given name, or the root when the name is null.
	 * 
	 * @param name
	 */
	public void selectParameterNamed(String name)
	{
		if (name != null)
		{
			PresentationParameter pp = getPresentation().getPresentationParameterNamed(name);
			if (pp != null)
			{
				TreePath path = treeModel.getPathToRoot(pp);
				mainTree.setSelectionPath(path);
			}
		}
		else
		{
			TreePath path = treeModel.getPathToRoot(getPresentation());
			mainTree.setSelectionPath(path);
		}
	}
	
	// -------------------------------------------------------------------------------------
	
	private static class TreeTransferable implements Transferable
	{
		/**
		 * isDataFlavorSupported compares flavors by identity, so only this exact static instance
		 * is recognized. For any other flavor, getTransferData returns null rather than throwing.
		 */
		private static DataFlavor _dataFlavor = new DataFlavor(PresentationElement.class,"vso-presentation");
		private PresentationElement pElement;
		
		public TreeTransferable(PresentationElement element)
		{
			pElement = element;
		}
		
		/* (non-Javadoc)
		 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
		 */
		public DataFlavor [] getTransferDataFlavors()
		{
			return new DataFlavor[]{_dataFlavor};
		}
		
		/* (non-Javadoc)
		 * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
		 */
		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			if(flavor == _dataFlavor)
				return true;
			else
				return false;
		}
		
		/* (non-Javadoc)
		 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
		 */
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
		{
			if(flavor == _dataFlavor)
				return pElement;
			else
				return null;
		}
	}
	
	/**
	 * Commits every pending edit to the model: the tree's cell editor, the qualifier tab and the
	 * selected element's description. Call it before reading the presentation.
	 */
	public void endEdition()
	{
		if(mainTree.isEditing())
		{
			mainTree.getCellEditor().stopCellEditing();
		}
		qualifiersView.saveEdition();
		fillObject(getSelectedElement());
	}
	
	public Presentation getPresentation()
	{
		return treeModel.getPresentation();
	}

	public String getRootTitle()
	{
		return rootTitle;
	}

	/**
	 * The new title also goes to the root of an already loaded presentation. Otherwise it is
	 * applied by the next setPresentation.
	 */
	public void setRootTitle(String rootTitle)
	{
		this.rootTitle = rootTitle;
		if (treeModel.getPresentation() != null)
		{
			treeModel.getPresentation().setTitle(rootTitle);
		}
	}
	
	/**
	 * The qualifier tab is reloaded for the selected element before the model reloads its
	 * structure.
	 */
	public void reloadStructure()
	{
		TreePath sel = mainTree.getSelectionPath();
		mainTree.setSelectionPath(sel);
		PresentationElement pe = getSelectedElement();
		if (pe != null)
		{
			qualifiersView.setPresentationElement(treeModel.getPresentation(), pe , ognlMap);
		}
		treeModel.reloadStructure();
	}

	protected void moveSelectedUp()
	{
		moveSelect(-1);
	}

	protected void moveSelectedDown()
	{
		moveSelect(1);
	}
	
	/**
	 * dir is -1 for up and 1 for down. The element's own move call changes its position within the
	 * presentation. The structure is then reloaded and the element reselected so it stays selected
	 * at its new row.
	 */
	protected void moveSelect(int dir)
	{
		if (! mainTree.isEditable() )
			return;
		
		PresentationElement sel = getSelectedElement();
		if (sel == null)
			return;
		treeModel.getPresentation().findParent(sel);
		
		sel.move(treeModel.getPresentation(), dir);
		
		treeModel.reloadStructure();
		TreePath path = treeModel.getPathToRoot(sel);
		mainTree.setSelectionPath(path);
	}

	public void explandAll()
	{
		TreeHelper.explandAll(mainTree);
	}

	public void collapseAll()
	{
		TreeHelper.collapseAll(mainTree);
	}

	private Component getTopPanel()
	{
		JToolBar topPanel = new JToolBar();
		topPanel.setRollover(true);
		topPanel.setFloatable(false);
		
		JButton expandAllButton = new RolloverButton(
				UIUtils.getIconImage(getClass(), "/ch/dunes/gui/graphics/buttons/expandAll_16x16.png"));
		expandAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				explandAll();
			}
		});
		expandAllButton.setToolTipText(_localizator.getResourceString("EXPAND_ALL"));//$NON-NLS-1$
		topPanel.add(expandAllButton);
		
		JButton collapseAllButton = new RolloverButton(
				UIUtils.getIconImage(getClass(), "/ch/dunes/gui/graphics/buttons/collapseAll_16x16.png"));
		collapseAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				collapseAll();
			}
		});
		collapseAllButton.setToolTipText(_localizator.getResourceString("COLLAPSE_ALL"));//$NON-NLS-1$
		topPanel.add(collapseAllButton);
		
		// These two-space labels act as gaps between the button groups.
		topPanel.add(new JLabel("  "));
		
		JButton newStepButton = new RolloverButton(this.actionNewStep);
		newStepButton.setIcon(
			UIUtils.getIconImage(getClass(),"/ch/dunes/gui/graphics/buttons/createNewStep_16x16.png") );
		// Buttons built from an action take the action's name as text. That name becomes the
		// tooltip and the text is cleared, so only the icon shows.
		newStepButton.setToolTipText(newStepButton.getText());
		newStepButton.setText("");
		newStepButton.setFont(UIUtils.getMiniTextFont());
		newStepButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		newStepButton.setVerticalTextPosition(SwingConstants.CENTER);
		newStepButton.setIconTextGap(0);
		topPanel.add(newStepButton);
		
		JButton newGroupButton = new RolloverButton(this.actionNewGroup);
		newGroupButton.setToolTipText(newGroupButton.getText());
		newGroupButton.setIcon(
			UIUtils.getIconImage(getClass(),"/ch/dunes/gui/graphics/buttons/createDisplayGroup_16x16.png") );
		newGroupButton.setText("");
		newGroupButton.setFont(UIUtils.getMiniTextFont());
		newGroupButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		newGroupButton.setVerticalTextPosition(SwingConstants.CENTER);
		newGroupButton.setIconTextGap(0);
		topPanel.add(newGroupButton);
		
		JButton deleteButton = new RolloverButton(actionDeleteGroup);
		deleteButton.setIcon(
				UIUtils.getIconImage(getClass(),"/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png") );
		deleteButton.setToolTipText(deleteButton.getText());
		deleteButton.setText(null);
		deleteButton.setFont(UIUtils.getMiniTextFont());
		deleteButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		deleteButton.setVerticalTextPosition(SwingConstants.CENTER);
		deleteButton.setIconTextGap(0);
		topPanel.add(deleteButton);
		
		topPanel.add(new JLabel("  "));

		JButton synchButton = new RolloverButton(this.synchronizePresentation);
		synchButton.setIcon(
			UIUtils.getIconImage(getClass(),"/ch/dunes/gui/graphics/buttons/synchronize_16x16.png") );
		synchButton.setToolTipText(_localizator.getResourceString("COPY_PRESENTATION_FROM_TT"));
		synchButton.setText(null);
		synchButton.setFont(UIUtils.getMiniTextFont());
		synchButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		synchButton.setVerticalTextPosition(SwingConstants.CENTER);
		synchButton.setIconTextGap(0);
		topPanel.add(synchButton);
		
		return  topPanel;
	}
	
	/**
	 * Placement rules used while dragging. A parameter may go onto anything except the root. A
	 * step only onto the root or another step. A group only onto a step or another group. Any
	 * other element type is refused.
	 */
	protected static boolean isDragAccepted(PresentationElement moving , PresentationElement target)
	{
		boolean result = false;
		
		if (moving instanceof PresentationParameter)
		{
			result= true;
			if (target instanceof Presentation)
			{
				result = false;
			}
		}
		else if (moving instanceof PresentationStep)
		{
			result = false;
			if (target instanceof Presentation) 
				result = true;
			if (target instanceof PresentationStep)
				result = true;
		}
		else if (moving instanceof PresentationGroup)
		{
			result = false;
			if (target instanceof PresentationStep)
				result = true;
			if (target instanceof PresentationGroup)
				result = true;
		}
		return result;
	}
	
	//-----------------------------------------------------------
	
	protected void copyQualifierValues()
	{
		PresentationElement pe = getSelectedElement();
		
		if (pe instanceof PresentationParameter)
		{
			Collection values = ((PresentationParameter) pe).getTypeQualifierValues();
			if (values != null)
				PresentationClipboard.getSharedClipboard().setQualifierValuesToClipboard( values );
		}
	}
	
	/**
	 * Pastes clipboard qualifier values onto the selected parameter. A value is skipped when its
	 * qualifier is not among those available for the parameter's type. If the parameter already
	 * holds a value for that qualifier (the last match when several exist), only its content is
	 * replaced. Otherwise a new value with the same name is added and filled. For example, pasting
	 * two values where one qualifier is not available for the type changes or adds only the other.
	 */
	protected void pasteQualifierValues()
	{
		PresentationElement pe = getSelectedElement();
		if (pe instanceof PresentationParameter)
		{
			PresentationParameter pp = (PresentationParameter) pe;
			
			List<TypeQualifierValue> values = PresentationClipboard.getSharedClipboard().getQualifierValuesFromClipboard();
			
			if (values != null)
			{
		        TypeQualifier[] quals = TypeConverter.getSharedConverter().getAvailableTypeQualifierForType(pp.getParameter().getType());
				
				for (TypeQualifierValue value : values)
				{
					// only qualifiers available for the parameter type are pasted
					boolean good = false;
					for (TypeQualifier qualifier : quals)
					{
						if (qualifier.equals(value.getTypeQualifier()))
						{
							good = true;
							break;
						}
					}
					
					if (good)
					{
						TypeQualifierValue found = null;
						
						Collection<TypeQualifierValue> already =  pp.getTypeQualifierValues();
						if (already != null)
						{
							for (TypeQualifierValue value2 : already)
							{
								if (value2.getTypeQualifier().equals(value.getTypeQualifier()))
								{
									found = value2;
								}
							}
						}
						
						if (found == null)
						{
							found = new TypeQualifierValue(value.getName());
							pp.addTypeQualifierValue(found);
						}
						
						found.setContentValue(value.getContentValue());
					}
				}
			}
		}
	}

	/**
	 * The view argument is ignored. The request goes to the delegate with this view, and null is
	 * returned when there is no delegate.
	 */
	public IVSOFactoryClient getFactory(PresentationQualifiersView view)
	{
		if (delegate != null)
			return delegate.getFactory(this);
		else 
			return null;
	}
	
	/**
	 * Shows a modal preview of the presentation as an input form, built from the ognlMap values.
	 * setVisible blocks until Close hides the dialog, and then the dialog is disposed.
	 */
	private void testPresentation()
	{
		final JDialog dialog = new JDialog(UIUtils.getParentFrame(this),true);
		dialog.setTitle(_localizator.getResourceString("TEST_PRESETATION_DIALOG"));
		dialog.getContentPane().setLayout(new BorderLayout());
		
		JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton close = UIUtils.getActionButton(new AbstractAction(_localizator.getResourceString("CLOSE")){
			public void actionPerformed(ActionEvent e)
			{
				dialog.setVisible(false);
			}
		});
		southPanel.add(close);
		
		southPanel.setBorder(new SoloLineBorder(SwingConstants.NORTH));
		dialog.add(southPanel, BorderLayout.SOUTH);
		
		PresentationInputView inputView = new PresentationInputView();
		Collection atts = ognlMap.values();
		// The cast requires the current presentation to be a ParameterPresentation.
		inputView.setupPresentationInputView((ParameterPresentation) getPresentation(), atts);
		
		dialog.add(inputView);
		
		Dimension size = inputView.getPanelSize();
		// The height is the form's height plus 100, at least 200 and at most 70% of the screen
		// height; the width is capped at 70% of the screen width. For a 1080-pixel screen, an
		// 80-pixel form gives 180, raised to 200, and any form taller than 656 is clipped to 756.
		size.height = (int) (size.height + 100.0);
		if (size.height < 200)
			size.height = 200;
		// must not be bigger than 70% of screen
		int mh = (int) Math.round(Toolkit.getDefaultToolkit().getScreenSize().height * 0.7);
		if (size.height > mh)
			size.height = mh;
		// size width
		int mw = (int) Math.round(Toolkit.getDefaultToolkit().getScreenSize().width * 0.7);
		if (size.width > mw)
			size.width = mw;
		dialog.setSize(size);
		
		UIUtils.centerWindow(dialog);
		dialog.setVisible(true);
		dialog.dispose();
	}
	
	public void setOgnlMap(Hashtable<String, ?> ognlParameters)
	{
		this.ognlMap = ognlParameters;
	}
	
	/**
	 * The user picks a workflow. Its content is loaded, and the current presentation is rebuilt
	 * from that workflow's presentation. Cancelling or choosing nothing leaves everything
	 * unchanged. When several workflows come back, only the first is used.
	 */
	private void synchronizePresentation()
	{
		Presentation sourcePresentation = null;
		
    	final WorkflowFinderListPanel list = new WorkflowFinderListPanel();
    	list.setVSOFactory(delegate.getFactory(this));
    	
		final GenericChooser chooser = new GenericChooser(list, false,_localizator.getResourceString("CHOOSE_SOURCE_PRESENTATION_WORKFLOW"));
		
		Frame win = UIUtils.getParentFrame(this);
		Collection result = chooser.show(win);
		
		if( result != null && result.size() > 0)
		{
			Workflow workflow = (Workflow) result.iterator().next();
			workflow.loadContent();
			sourcePresentation = workflow.getPresentation();
			
			PresentationSynchronizer synch = new PresentationSynchronizer(sourcePresentation);
			synch.execute();
			
			// The synchronizer changes the current presentation in place. Setting it on the model
			// again makes the tree pick up the new structure.
			treeModel.setPresentation(synch.targetPresentaiotn);
		}
	}
	
	/**
	 * Copies the structure of a source presentation into the current one, dropping parameters
	 * the current one does not have and keeping those the source does not know.
	 */
	private class PresentationSynchronizer
	{
		/**
		 * Captured when the synchronizer is built, so it is the presentation shown at that moment.
		 */
		Presentation targetPresentaiotn = getPresentation();
		Presentation sourcePresentation = null;
		
		PresentationSynchronizer(Presentation src)
		{
			sourcePresentation= src;
		}
		
		/**
		 * The order matters. Parameter names and orphans, meaning parameters the source lacks, are
		 * collected from the old tree before the elements are swapped for a clone of the source's.
		 * Then parameters that are not among the old names are dropped, and the orphans are
		 * appended at the root. For example, target a,b and source b,c give orphans [a] and copied
		 * elements b,c; c is removed, then a is added, leaving b,a.
		 */
		public void execute()
		{
			Vector<String> allParameterName = new Vector<String>(targetPresentaiotn.getAllParameterNames());
			List<PresentationParameter> toKeep = new Vector<PresentationParameter>();
			
			keepOrphanParameters(toKeep,targetPresentaiotn);
			
			// The source is cloned, so later edits to the target do not reach the workflow the
			// structure was copied from.
			List<PresentationElement> copySourceElements = ((Presentation)sourcePresentation.clone()).getElements();
			targetPresentaiotn.setElements(copySourceElements);
			
			removeUnused(targetPresentaiotn, allParameterName);

			for (PresentationParameter toKeepElement : toKeep)
			{
				targetPresentaiotn.addElement(toKeepElement);
			}
		}
		
		/**
		 * Walks groups recursively and returns true for a parameter whose name is not in
		 * originalNames. The parent then removes it. Removals are gathered first and applied after
		 * the loop, so the list being iterated is never changed. Groups themselves are never
		 * removed, even when they end up empty.
		 */
		private boolean removeUnused(PresentationElement targetElement,  Vector<String> originalNames)
		{
			if (targetElement instanceof PresentationGroup)
			{
				List<PresentationElement> targetElements = ((PresentationGroup) targetElement).getElements();
				if( targetElements != null)
				{
					Vector<PresentationElement> toRemove = new Vector<PresentationElement>();
					for (PresentationElement childTargetElement : targetElements)
					{
						boolean removeIt = removeUnused(childTargetElement, originalNames);
						if(removeIt)
							toRemove.add(childTargetElement);
					}
					for (PresentationElement element : toRemove)
					{
						((PresentationGroup)targetElement).removeElement(element);
					}
				}
			}
			else if (targetElement instanceof PresentationParameter)
			{
				PresentationParameter pp = (PresentationParameter) targetElement;
				if (! originalNames.contains(pp.getParameterName()) )
				{
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * Collects, depth first, every target parameter that has no parameter of the same name in
		 * the source. These are later re-added at the root.
		 */
		private void keepOrphanParameters(List<PresentationParameter> toKeep, PresentationElement targetElement) 
		{
			if (targetElement instanceof PresentationGroup)
			{
				List<PresentationElement> targetElements = ((PresentationGroup) targetElement).getElements();
				if( targetElements != null)
				{
					for (PresentationElement childTargetElement : targetElements)
					{
						keepOrphanParameters(toKeep, childTargetElement);
					}
				}
			}
			else if (targetElement instanceof PresentationParameter)
			{
				PresentationParameter pp = (PresentationParameter) targetElement;
				PresentationParameter sourcePP = sourcePresentation.getPresentationParameterNamed(pp.getParameterName());
				if(sourcePP == null)
				{
					toKeep.add(pp);
				}
			}
		}
	}
}
