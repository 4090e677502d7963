/*
 * A Swing panel pairs a list of named views on the left with an inspector on the right, and picks
 * the inspector controller from the class of whichever object the selected view reports. Selection
 * changes flow through setSelection, which updates back and forward history stacks, switches view,
 * selects the object and then notifies listeners. Views call back through
 * viewerViewDidSelectObject, and the historyMode flag keeps navigation-driven changes from being
 * recorded twice. Refresh requests are coalesced on a daemon timer and replayed on the event
 * thread. Listeners for selection, controller and view changes share one EventListenerList.
 */
package ch.dunes.gui.viewer;

import ch.dunes.gui.MenuButton;
import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.gui.application.EditionPane;
import ch.dunes.gui.exception.ExceptionCenter;
import ch.dunes.gui.viewer.defaults.EmptyViewerController;
import ch.dunes.gui.viewer.defaults.SimpleViewerController;
import ch.dunes.reflection.Reflector;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.log4j.Logger;

public class ViewerPane extends JPanel
	implements ViewerViewSelectionListener
{
	protected static Localizator _localizator = new Localizator(ViewerPane.class.getClassLoader(), "ch/dunes/gui/viewer/Viewer");
	/**
	 * Maximum number of entries kept in historyBackward; pushHistoryBackward drops the oldest
	 * entry once this is exceeded.
	 */
	private static final int HISTORY_SIZE = 50;
	/**
	 * Maximum number of entries shown in the back or forward drop-down menus built by getToolBar.
	 */
	private static final int HISTORY_DISPLAY_SIZE = 10;
	/**
	 * Registered views in registration order; names are unique because registerView removes any
	 * earlier view with the same name.
	 */
	private Vector<ViewerView> viewers = new Vector<ViewerView>();

	private ViewerSelectionPane selectionPane;
	private ViewerInspectionPane inspectionPane;
	/**
	 * Controllers keyed by class. getControllerForClass matches keys with isAssignableFrom, so a
	 * key also serves its subclasses.
	 */
	private Hashtable<Class,ViewerController> controllerMap = new Hashtable<Class,ViewerController>();
	/**
	 * The constructor replaces these two initial instances with new ones on which initialize() has
	 * been called.
	 */
	private ViewerController emptyController = new EmptyViewerController();
	private ViewerController defaultController = new SimpleViewerController();
	private EditionPane editionPane = null;
	private boolean modalMode = false;
	private int modalResult;
	private JComponent viewerModeComponent;
	private JToolBar toolBar;
	private Localizator localizator;

	/**
	 * Both stacks keep the most recent entry at the end, which is the entry the pop methods
	 * remove.
	 */
	private Vector<ViewerSelection> historyBackward = new Vector<ViewerSelection>();
	private Vector<ViewerSelection> historyForward = new Vector<ViewerSelection>();

	protected EventListenerList listenerList = new EventListenerList();
	/**
	 * True only while a navigation action runs setSelection, so that viewerViewDidSelectObject
	 * does not record history or clear the forward stack during it.
	 */
	private boolean historyMode;
	private ViewerPaneHistoryRenderer viewerPaneHistoryRenderer;

	private Hashtable<String,Object> userObjects = new Hashtable<String,Object>();
	/**
	 * The second argument makes the timer thread a daemon, so a pending refresh does not keep the
	 * JVM alive.
	 */
	private Timer refreshTimer = new Timer("ViewerPane refresh", true);
	/**
	 * Non-null while a refresh is scheduled but has not yet run on the event thread; guarded by
	 * refreshLocker.
	 */
	private RefreshCurrentSelectionTask refreshTask;
	private Object refreshLocker = new Object();

	/**
	 * Field initializers run before the constructor body and before setLocalizator can be called,
	 * so the action names always come from the shared static _localizator.
	 */
	public Action action_navigateBack = new AbstractAction(getResourceString("BACK"),
		UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/back_16x16.png"))
	{
		public void actionPerformed(ActionEvent e)
		{
			// The popped entry is no longer on the back stack; setSelection with mode -1 then
			// pushes the current selection onto the forward stack.
			ViewerSelection sel = popHistoryBackward();
			if (sel != null)
			{
				// The finally block resets the flag even if setSelection throws, so later user
				// selections are still recorded.
				historyMode = true;
				try
				{
					setSelection(sel, -1);
				}
				finally
				{
					historyMode = false;
				}
			}
		}
	};
	public Action action_navigateForward = new AbstractAction(getResourceString("FORWARD"),
		UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/forward_16x16.png"))
	{
		public void actionPerformed(ActionEvent e)
		{
			// Mirror of navigate back: mode 1 pushes the current selection onto the back stack and
			// leaves the rest of the forward stack intact.
			ViewerSelection sel = popHistoryForward();
			if (sel != null)
			{
				historyMode = true;
				try
				{
					setSelection(sel, 1);
				}
				finally
				{
					historyMode = false;
				}
			}
		}
	};

	private Action action_invalidateSelection = new AbstractAction(getResourceString("REFRESH_SELECTION"),
		UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/reload_16x16.png"))
	{
		public void actionPerformed(ActionEvent e)
		{
			invalidateSelection();
		}
	};

	private Action action_invalidateAll = new AbstractAction(getResourceString("REFRESH_ALL"),
		UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/reloadAll_16x16.png"))
	{
		public void actionPerformed(ActionEvent e)
		{
			invalidateAll();
		}
	};

	private Action action_showInNewWindow = new AbstractAction(getResourceString("SHOW_IN_NEW_WINDOW"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/newWindow_16x16.png"))
	{
		public void actionPerformed(ActionEvent e)
		{
			detachCurrentViewerInNewWindow();
		}
	};


	public ViewerPane(ActionMap map)
	{
		// A 1x1 grid makes the single split pane fill the whole panel.
		super(new GridLayout(1, 1));

		this.emptyController = new EmptyViewerController();
		emptyController.initialize();
		this.defaultController = new SimpleViewerController();
		defaultController.initialize();
		selectionPane = createViewerSelectionPane();
		inspectionPane = createInspectionPane();

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, selectionPane, inspectionPane);
		split.setBorder(null);
		split.setDividerSize(8);
		split.setOpaque(false);
		split.setContinuousLayout(false);
		// setSplitViewLocation and getSplitViewLocation cast this field back to JSplitPane, which
		// holds because it is only assigned here.
		viewerModeComponent = split;
		registerKeyboardActions();
		add(viewerModeComponent);

		// Both navigation actions start disabled; the push and pop methods re-enable them as
		// entries appear.
		action_navigateBack.setEnabled(false);
		action_navigateForward.setEnabled(false);

		// With the given map as parent, keys not found in this pane's own ActionMap are resolved
		// in the parent.
		this.getActionMap().setParent(map);
		setupActions();
	}

	protected void setupActions()
	{
		// Keys registered here can be looked up later through getActionNamed; action_invalidateAll
		// is not registered under any key.
		registerAction("cmd.viewer.refreshSelection", action_invalidateSelection);
		registerAction("cmd.viewer.navigateBack", action_navigateBack);
		registerAction("cmd.viewer.navigateForward", action_navigateForward);
		registerAction("cmd.viewer.showInNewWindow", action_showInNewWindow);
	}


	public void setSplitViewLocation(int div)
	{
		((JSplitPane) viewerModeComponent).setDividerLocation(div);
	}

	public int getSplitViewLocation()
	{
		return ((JSplitPane) viewerModeComponent).getDividerLocation();
	}

	public void activated()
	{
		// Selects the default view only when no view has been chosen yet, so an earlier choice
		// survives reactivation.
		if (selectionPane.getSelectedViewName() == null)
		{
			this.selectionPane.selectDefaultView();
		}
	}

	private void registerKeyboardActions()
	{
	}

	public void setSelection(ViewerSelection sel)
	{
		this.setSelection(sel, 0);
	}

	/**
	 * appendMode values: -1 pushes the current selection forward (going back), 1 pushes it
	 * backward (going forward), 0 pushes it backward and clears the forward stack (new
	 * navigation), 2 leaves history untouched. Any other value is logged and treated like 2.
	 */
	protected void setSelection(ViewerSelection sel, int appendMode)
	{
		boolean viewChanged = false;
		ViewerView oldView = null;

		// History is recorded from getSelection before anything changes, so it captures the
		// selection being left.
		if (appendMode == -1)
		{
			this.pushHistoryForward(getSelection());
		}
		else if (appendMode == 1)
		{
			this.pushHistoryBackward(getSelection());
		}
		else if (appendMode == 0)
		{
			this.pushHistoryBackward(getSelection());
			this.emptyHistoryForward();
		}
		else if (appendMode == 2)
		{
			// nothing to do
		}
		else
		{
			Logger.getLogger(this.getClass()).error("Unknown mode : " + appendMode);
		}

		if (sel.getViewName() != null)
		{
			String old = this.selectionPane.getSelectedViewName();
			// The old view is captured only when the name really changes, so fireViewerViewChanged
			// below gets both old and new views.
			if (!ObjectCompare.equals(old, sel.getViewName()))
			{
				oldView = this.getSelectedView();
				selectionPane.setSelectedView(sel.getViewName());
				viewChanged = true;
			}
		}
		// A null object in the selection means keep whatever the now-selected view already has
		// selected.
		Object toSelect = sel.getObject();
		if (toSelect == null)
		{
			// keep the old one
			toSelect = this.getSelectedView().getSelectedObject();
		}
		ViewerView view = getSelectedView();
		ViewerControllerContext context = sel.getContext();

		if (view != null)
		{
			view.getSelectedObject();
			// Identity comparison: if the same instance is already selected, the view is not asked
			// to reselect it and the inspector is rebuilt directly instead.
			if (toSelect != view.getSelectedObject())
			{
				view.setSelectedObject(toSelect, true);
			}
			else
			{
				setupInpspector(toSelect);
			}
		}
		// The context is applied after the object, so it is set on the controller installed for
		// the new object; a null context leaves the inspector's context unchanged.
		if (context != null)
		{
			inspectionPane.setSelectedContext(context);
		}

		// The view change is announced before the selection change.
		if (viewChanged)
		{
			fireViewerViewChanged(oldView, getSelectedView());
		}
		fireSelectionChanged(sel);
	}

	public boolean isCurrentSelectionEditionAllowed()
	{
		if (inspectionPane.getViewerController() == null)
		{
			return false;
		}
		else
		{
			return inspectionPane.getViewerController().isEditionAllowed();
		}
	}

	/**
	 * With no view selected, returns a selection whose name, object and context are all null,
	 * which the history push methods then ignore.
	 */
	public ViewerSelection getSelection()
	{
		String viewName = selectionPane.getSelectedViewName();
		if (viewName != null)
		{
			ViewerView view = getViewNamed(viewName);
			Object object = view.getSelectedObject();
			ViewerControllerContext context = inspectionPane.getSelectionContext();
			return new ViewerSelection(viewName, object, context);
		}
		else
		{
			return new ViewerSelection(null, null, null);
		}
	}

	/**
	 * Returns null when no view is selected or when the selected name is not registered.
	 */
	public ViewerView getSelectedView()
	{
		String viewName = selectionPane.getSelectedViewName();
		return getViewNamed(viewName);
	}

	public ViewerSelectionPane createViewerSelectionPane()
	{
		// The named class needs a public constructor taking a ViewerPane. Any failure, from an
		// unknown class to an exception inside the constructor, is logged and the list
		// implementation is used instead.
		String className = System.getProperty("ch.dunes.gui.viewer.selection-pane-class");
		if (className == null)
		{
			className = ViewerSelectionPaneList.class.getName();
		}

		try
		{
			Class clazz = Class.forName(className);
			Class[] params = new Class[] {ViewerPane.class};
			Constructor constructor = clazz.getConstructor(params);
			Object[] args = new Object[] {this};
			return (ViewerSelectionPane) constructor.newInstance(args);
		}
		catch (Exception e)
		{
			Logger.getLogger(this.getClass()).error("Unable to create 'ViewerSelectionPane' of class : " + className, e);
			return new ViewerSelectionPaneList(this);
		}
	}

	protected ViewerInspectionPane createInspectionPane()
	{
		// Same reflective pattern as the selection pane: the system property picks the class, and
		// on any failure it falls back to a plain ViewerInspectionPane.
		String className = System.getProperty("ch.dunes.gui.viewer.inspector-pane-class");
		if (className == null)
		{
			className = ViewerInspectionPane.class.getName();
		}

		try
		{
			Class clazz = Class.forName(className);
			Class[] params = new Class[] {ViewerPane.class};
			Constructor constructor = clazz.getConstructor(params);
			Object[] args = new Object[] {this};
			return (ViewerInspectionPane) constructor.newInstance(args);
		}
		catch (Exception e)
		{
			Logger.getLogger(this.getClass()).error("Unable to create 'ViewerInspectionPane' of class : " + className, e);
			return new ViewerInspectionPane(this);
		}
	}

	public void addViewerSelectionListener(ViewerSelectionListener l)
	{
		listenerList.add(ViewerSelectionListener.class, l);
	}

	public void removeViewerSelectionListener(ViewerSelectionListener l)
	{
		listenerList.remove(ViewerSelectionListener.class, l);
	}

	protected void fireSelectionChanged(ViewerSelection newOne)
	{
		Object[] listeners = listenerList.getListenerList();
		// EventListenerList stores alternating class and listener entries; stepping back two at a
		// time from the end notifies the most recently added listener first, and the class check
		// skips other listener types.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == ViewerSelectionListener.class)
			{
				((ViewerSelectionListener) listeners[i + 1]).selectionChanged(this, newOne);
			}
		}
	}

	protected void fireInspectorSelectionChanged(Object targett)
	{
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == ViewerSelectionListener.class)
			{
				((ViewerSelectionListener) listeners[i + 1]).inspectorSelectionChanged(this, targett);
			}
		}
	}

	public void addViewerControllerChangedListener(ViewerControllerChangedListener l)
	{
		listenerList.add(ViewerControllerChangedListener.class, l);
	}

	public void removeViewerControllerChangedListener(ViewerControllerChangedListener l)
	{
		listenerList.remove(ViewerControllerChangedListener.class, l);
	}

	protected void fireViewerControllerChanged(ViewerController controller)
	{
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == ViewerControllerChangedListener.class)
			{
				((ViewerControllerChangedListener) listeners[i + 1]).viewerControllerChanged(this, controller);
			}
		}
	}

	public void addViewerViewChangedListener(ViewerViewChangedListener l)
	{
		listenerList.add(ViewerViewChangedListener.class, l);
	}

	public void removeViewerViewChangedListener(ViewerViewChangedListener l)
	{
		listenerList.remove(ViewerViewChangedListener.class, l);
	}

	protected void fireViewerViewChanged(ViewerView oldOne, ViewerView newOne)
	{
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == ViewerViewChangedListener.class)
			{
				((ViewerViewChangedListener) listeners[i + 1]).viewerViewChanged(this, oldOne, newOne);
			}
		}
	}

	public void registerView(ViewerView view)
	{
		// Replacing a view of the same name first detaches the old one as a listener, so only one
		// view per name ever calls back into this pane.
		if (getViewNamed(view.getName()) != null)
		{
			unregisterViewNamed(view.getName());
		}
		viewers.add(view);
		view.addViewerViewSelectionListener(this);
		selectionPane.reload();
	}

	public void unregisterViewNamed(String name)
	{
		ViewerView view = getViewNamed(name);
		if (view != null)
		{
			view.removeViewerViewSelectionListener(this);
			viewers.remove(view);
			selectionPane.reload();
		}
	}

	public ViewerView getViewNamed(String name)
	{
		Iterator it = viewers.iterator();
		while (it.hasNext())
		{
			ViewerView view = (ViewerView) it.next();

			// Case-sensitive match; a null name finds nothing unless a view itself returns a null
			// name.
			if (view.getName().equals(name))
			{
				return view;
			}
		}
		return null;
	}

	public void setSelectedView(String name)
	{
		this.selectionPane.setSelectedView(name);
	}

	public Iterator<String> views()
	{
		// Copies the names into a new list, so the returned iterator is not affected by later
		// register or unregister calls.
		Vector<String> result = new Vector<String>(viewers.size());
		Iterator it = viewers.iterator();
		while (it.hasNext())
		{
			ViewerView view = (ViewerView) it.next();
			result.add(view.getName());
		}
		return result.iterator();
	}

	public void registerController(Class clazz, ViewerController controller)
	{
		// The controller is initialized when it is registered. Registering again for the same
		// class replaces the earlier entry without tearing it down.
		controller.initialize();
		controllerMap.put(clazz, controller);
	}

	public void unregisterController(Class clazz)
	{
		controllerMap.remove(clazz);
	}

	/**
	 * Get an appropriate controller according to this class
	 */
	public ViewerController getControllerForClass(Class clazz)
	{
		// The selected view's own controller takes priority over the pane-wide map.
		ViewerView view = getSelectedView();
		if (view != null)
		{
			ViewerController result = view.getControllerForClass(clazz);
			if (result != null)
			{
				return result;
			}
		}
		// Hashtable key order is not defined, so when several registered classes match, for
		// example both Object and String for a String, which one is returned can vary. Returns
		// null when nothing matches.
		Enumeration<Class> enumeration = controllerMap.keys();
		while (enumeration.hasMoreElements())
		{
			Class cClass = enumeration.nextElement();
			if (cClass.isAssignableFrom(clazz))
			{
				return controllerMap.get(cClass);
			}
		}
		return null;
	}

	public void setupInpspector(Object elementSelected)
	{
		// A null element gets the empty controller, and a class with no match gets the default
		// controller, so the inspector always receives a non-null controller.
		ViewerController controller = null;
		if (elementSelected == null)
		{
			controller = emptyController;
		}
		else
		{
			controller = getControllerForClass(elementSelected.getClass());
		}
		if (controller == null)
		{
			controller = defaultController;
		}
		// Only a real change tears down the previous controller and notifies listeners;
		// reselecting with the same controller just sets it up again for the new element.
		if (inspectionPane.getViewerController() != controller)
		{
			if (inspectionPane.getViewerController() != null)
			{
				inspectionPane.getViewerController().tearDown();
			}
			fireViewerControllerChanged(controller);
		}
		inspectionPane.setViewerController(controller);
		// The inspector is reset to read-only on every setup, whatever editing state the
		// controller had before.
		controller.setEditable(false);
		inspectionPane.setUpController(this, elementSelected);
	}

	public ViewerController getCurrentViewerController()
	{
		return inspectionPane.getViewerController();
	}

	public String getResourceString(String key)
	{
		// A key missing from the per-pane localizator falls back to the shared bundle, so a
		// partial override bundle is enough.
		if (localizator != null && localizator.hasKey(key))
		{
			return localizator.getResourceString(key);
		}
		return _localizator.getResourceString(key);
	}

	public void setLocalizator(Localizator local)
	{
		localizator = local;
	}

	public boolean isSelectionEditable()
	{
		if (getCurrentViewerController() != null)
		{
			return getCurrentViewerController().isEditionAllowed();
		}
		return false;
	}

	public void beginEdition()
	{

	}

	public void viewerViewDidSelectObject(ViewerView view, Object oldElement, Object newElement)
	{
		// Selection events from views that are not currently displayed are ignored.
		if (view == getViewNamed(selectionPane.getSelectedViewName()))
		{
			ViewerControllerContext context = inspectionPane.getSelectionContext();
			// The element being left is recorded with the inspector's current context, so
			// navigating back to it can restore that context.
			ViewerSelection selection = new ViewerSelection(selectionPane.getSelectedViewName(), oldElement, context);
			if (!historyMode)
			{
				this.pushHistoryBackward(selection);
				this.emptyHistoryForward();
			}
			// Mode 2 stops setSelection from pushing history again, and the null context keeps the
			// inspector context as it is.
			this.setSelection(new ViewerSelection(view.getName(), newElement, null), 2);
		}
	}

	public void viewerViewDidDoubleClickObject(ViewerView view, Object element)
	{
	}

	protected void pushHistoryBackward(ViewerSelection sel)
	{
		// Entries with no object, such as the empty selection from getSelection, are never
		// recorded.
		if (sel.getObject() == null)
		{
			return;
		}
		// Removes an earlier equal entry so each selection appears at most once and moves to the
		// top. Example: [A, B, C] plus B gives [A, C, B].
		if (historyBackward.size() > 0)
		{
			Iterator iterator = historyBackward.iterator();
			while (iterator.hasNext())
			{
				ViewerSelection stackSelection = (ViewerSelection) iterator.next();
				if (stackSelection.isSameSelection(sel))
				{
					historyBackward.remove(stackSelection);
					break;
				}
			}
		}

		historyBackward.add(sel);
		// Example: the 51st distinct push makes the size 51, which is over 50, so index 0, the
		// oldest entry, is dropped.
		if (historyBackward.size() > HISTORY_SIZE)
		{
			historyBackward.remove(0);
		}

		this.action_navigateBack.setEnabled(historyBackward.size() > 0);
	}

	protected ViewerSelection popHistoryBackward()
	{
		ViewerSelection result = null;
		if (historyBackward.size() > 0)
		{
			// Returns null on an empty stack; the enabled state is refreshed in either case.
			result = historyBackward.remove(historyBackward.size() - 1);
		}
		this.action_navigateBack.setEnabled(historyBackward.size() > 0);
		return result;
	}

	protected void pushHistoryForward(ViewerSelection sel)
	{
		if (sel.getObject() == null)
		{
			return;
		}
		if (historyForward.size() > 0)
		{
			// If the top entry is already the same selection, the stack is left as it is.
			ViewerSelection stackSelection = historyForward.get(historyForward.size() - 1);
			if (stackSelection.isSameSelection(sel))
			{
				return;
			}
		}
		if (historyForward.size() > 0)
		{
			Iterator iterator = historyForward.iterator();
			while (iterator.hasNext())
			{
				ViewerSelection stackSelection = (ViewerSelection) iterator.next();
				if (stackSelection.isSameSelection(sel))
				{
					historyForward.remove(stackSelection);
					break;
				}
			}
		}

		// No size cap is applied to the forward stack here.
		historyForward.add(sel);
		this.action_navigateForward.setEnabled(historyForward.size() > 0);
	}

	protected ViewerSelection popHistoryForward()
	{
		ViewerSelection result = null;
		if (historyForward.size() > 0)
		{
			result = historyForward.remove(historyForward.size() - 1);
		}
		this.action_navigateForward.setEnabled(historyForward.size() > 0);
		return result;
	}

	protected void emptyHistoryForward()
	{
		historyForward.clear();
		this.action_navigateForward.setEnabled(false);
	}

	/**
	 * The item's label comes from NavigateAction; an installed history renderer can then adjust
	 * the item for this selection.
	 */
	private JMenuItem createNavigateSelectionMenuItem(ViewerSelection sel)
	{
		Action a = new NavigateAction(sel);
		Icon icon = null;
		JMenuItem item = UIUtils.getMenuItem(a, icon);
		if (viewerPaneHistoryRenderer != null)
		{
			viewerPaneHistoryRenderer.setupHistoryMenuItem(item, sel);
		}
		return item;
	}

	public JToolBar getToolBar()
	{
		// Built lazily once and cached, so every call returns the same toolbar.
		if (toolBar == null)
		{
			toolBar = UIUtils.createToolBar();
			toolBar.setOpaque(false);

			final MenuButton backButton = new MenuButton(action_navigateBack);
			backButton.setIcon((Icon) action_navigateBack.getValue(Action.SMALL_ICON));
			backButton.setToolTipText((String) action_navigateBack.getValue(Action.NAME));
			backButton.setText(null);
			backButton.addPopupMenuListener(new PopupMenuListener()
			{
				public void popupMenuWillBecomeVisible(PopupMenuEvent e)
				{
					// The menu is rebuilt from the live stack each time it opens. It walks from
					// the newest entry at the end backwards and stops at HISTORY_DISPLAY_SIZE
					// items.
					backButton.removeAllMenuItems();
					for (int i = historyBackward.size() - 1; i >= 0; i--)
					{
						ViewerSelection selection = historyBackward.get(i);
						backButton.add(createNavigateSelectionMenuItem(selection));
						if (backButton.getMenuSize() >= HISTORY_DISPLAY_SIZE)
						{
							break;
						}
					}
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
				{

				}

				public void popupMenuCanceled(PopupMenuEvent e)
				{

				}

			});

			final MenuButton forwardButton = new MenuButton(action_navigateForward);
			forwardButton.setIcon((Icon) action_navigateForward.getValue(Action.SMALL_ICON));
			forwardButton.setToolTipText((String) action_navigateForward.getValue(Action.NAME));
			forwardButton.setText(null);
			forwardButton.addPopupMenuListener(new PopupMenuListener()
			{
				public void popupMenuWillBecomeVisible(PopupMenuEvent e)
				{
					forwardButton.removeAllMenuItems();
					for (int i = historyForward.size() - 1; i >= 0; i--)
					{
						ViewerSelection selection = historyForward.get(i);
						forwardButton.add(createNavigateSelectionMenuItem(selection));
						if (forwardButton.getMenuSize() >= HISTORY_DISPLAY_SIZE)
						{
							break;
						}
					}
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
				{

				}

				public void popupMenuCanceled(PopupMenuEvent e)
				{

				}

			});

			RolloverButton refreshAllButton = new RolloverButton(action_invalidateAll);
			refreshAllButton.setToolTipText((String) action_invalidateAll.getValue(Action.NAME));
			refreshAllButton.setText(null);
			RolloverButton showInNewWindowButton = new RolloverButton(action_showInNewWindow);
			showInNewWindowButton.setToolTipText((String) action_showInNewWindow.getValue(Action.NAME));
			showInNewWindowButton.setText(null);

			toolBar.add(refreshAllButton);
			toolBar.add(backButton);
			toolBar.add(forwardButton);

			toolBar.setRollover(true);
		}
		return toolBar;
	}

	public void didModifyObject(Object object)
	{
		// Vector's own methods lock on the vector itself, so holding that lock keeps add and
		// remove calls from other threads from running during the iteration.
		synchronized (viewers)
		{
			Iterator it = viewers.iterator();
			while (it.hasNext())
			{
				ViewerView view = (ViewerView) it.next();
				view.didModifyObject(object);
			}
		}
	}

	public void didDeleteObject(Object object)
	{
		synchronized (viewers)
		{
			Iterator it = viewers.iterator();
			while (it.hasNext())
			{
				ViewerView view = (ViewerView) it.next();
				view.didDeleteObject(object);
			}
		}
	}

	/**
	 * Jumps straight to any entry shown in the back or forward drop-down, moving the skipped
	 * entries to the opposite stack so stepwise navigation stays consistent.
	 */
	public class NavigateAction extends AbstractAction
	{
		private ViewerSelection selection;

		public NavigateAction(ViewerSelection sel)
		{
			super(sel.getViewName() + " - " + sel.getObject() + "");
			this.selection = sel;
		}

		public void actionPerformed(ActionEvent e)
		{
			int mode = 0;
			// Example: back [A, B, C, D], current E, jump to B. E goes forward, then D and C are
			// moved forward, leaving forward [E, D, C] and back [A]. Going forward then visits C,
			// D, E.
			if (historyBackward.contains(selection))
			{
				pushHistoryForward(getSelection());
				for (int i = historyBackward.size() - 1; i >= 0; i--)
				{
					ViewerSelection sel = historyBackward.get(i);
					historyBackward.remove(i);
					// The target instance comes from the stack itself, so an identity match finds
					// it; it is removed and not copied.
					if (sel == selection)
					{
						break;
					}
					historyForward.add((ViewerSelection) sel.clone());
				}
				mode = 2;
			}
			// Example: forward [X, Y, Z] with Z next, current C, jump to X. C, Z and Y are pushed
			// back in that order, matching the order in which stepping forward would have visited
			// them.
			if (historyForward.contains(selection))
			{
				pushHistoryBackward(getSelection());
				for (int i = historyForward.size() - 1; i >= 0; i--)
				{
					ViewerSelection sel = historyForward.get(i);
					historyForward.remove(i);
					if (sel == selection)
					{
						break;
					}
					pushHistoryBackward(sel);
				}
				mode = 2;
			}

			action_navigateForward.setEnabled(historyForward.size() > 0);
			action_navigateBack.setEnabled(historyBackward.size() > 0);
			// The history was already rearranged above, so mode 2 and historyMode together stop
			// setSelection and the view callback from recording it again.
			historyMode = true;
			try
			{
				setSelection(selection, mode);
			}
			finally
			{
				historyMode = false;
			}
		}
	}

	public void refreshCurrentSelection()
	{
		synchronized (refreshLocker)
		{
			// Coalesces bursts: three calls within 100 ms schedule a single task, because later
			// calls see a pending task and return.
			if (refreshTask == null)
			{
				refreshTask = new RefreshCurrentSelectionTask();
				refreshTimer.schedule(refreshTask, 100);
			}
		}
	}

	public void errorHandler(Throwable ex)
	{
		Frame frame = UIUtils.getParentFrame(this);
		ex.printStackTrace();
		ExceptionCenter.getDefaultCenter().raisesException(frame, ex, false);
	}

	public Logger getLogger()
	{
		return Logger.getLogger(this.getClass());
	}

	public void insertObjectInSelection(Object newObject, boolean selectIt)
	{
		this.getSelectedView().insertObjectInSelection(newObject, selectIt);
	}

	public void deleteCurrentSelection()
	{
		getSelectedView().deleteSelection();
	}

	public JPopupMenu getContextualMenuForObject(Object source)
	{
		if (source != null)
		{
			ViewerController controller = this.getControllerForClass(source.getClass());
			if (controller == null)
			{
				controller = this.defaultController;
			}
			return controller.getPopupMenu();
		}
		else
		{
			return null;
		}
	}

	public JComponent[] getSelectionMenuItems()
	{
		Vector<JComponent> allMenuItems = new Vector<JComponent>();
		JComponent[] menuItems = MenuHelper.createMenuItems(action_invalidateSelection);
		((JMenuItem) menuItems[0]).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		Collections.addAll(allMenuItems, menuItems);
		if (getCurrentViewerController().getSelectionMenuItems() != null)
		{
			allMenuItems.add(UIUtils.getMenuSeparator());
			Collections.addAll(allMenuItems, getCurrentViewerController().getSelectionMenuItems());
		}
		JComponent[] result = new JComponent[allMenuItems.size()];
		return allMenuItems.toArray(result);
	}

	public JComponent[] getViewMenuItem()
	{
		Vector<JComponent> allMenuItems = new Vector<JComponent>();

		JComponent[] menuItems = MenuHelper.createMenuItems(action_navigateBack,
                                                            action_navigateForward,
                                                            "sep",
                                                            action_invalidateAll);
		Collections.addAll(allMenuItems, menuItems);
		if (getSelectedView() != null && getSelectedView().getViewMenuItems() != null)
		{
			allMenuItems.add(UIUtils.getMenuSeparator());
			Collections.addAll(allMenuItems, getSelectedView().getViewMenuItems());
		}
		JComponent[] result = new JComponent[allMenuItems.size()];
		return allMenuItems.toArray(result);
	}

	
	public void invalidateAll()
	{
		Iterator it = viewers.iterator();
		while (it.hasNext())
		{
			ViewerView view = (ViewerView) it.next();
			view.invalidateAll();
		}
	}

	public void invalidateSelection()
	{
		if (getSelectedView() != null)
		{
			getSelectedView().invalidateSelection();
			refreshCurrentSelection();
		}
	}

	public void registerAction(String key, Action action)
	{
		getActionMap().put(key, action);
	}

	public void unregisterAction(String key)
	{
		getActionMap().remove(key);
	}

	public Action getActionNamed(String name)
	{
		return getActionMap().get(name);
	}

	public ViewerPaneHistoryRenderer getViewerPaneHistoryRenderer()
	{
		return viewerPaneHistoryRenderer;
	}

	public void setViewerPaneHistoryRenderer(ViewerPaneHistoryRenderer viewerPaneHistoryRenderer)
	{
		this.viewerPaneHistoryRenderer = viewerPaneHistoryRenderer;
	}

	public void invalidateViewer(String name)
	{
		Iterator it = viewers.iterator();
		while (it.hasNext())
		{
			ViewerView view  = (ViewerView) it.next();
			if (view.getName().equalsIgnoreCase(name))
			{
				view.invalidateAll();
			}
		}
	}

	public void setUserObject(String name, Object obj)
	{
		// Hashtable rejects null values, so a null object is stored by removing the key instead.
		if (obj == null)
		{
			userObjects.remove(name);
		}
		else
		{
			userObjects.put(name, obj);
		}
	}

	public Object getUserObject(String name)
	{
		return userObjects.get(name);
	}

	public void setInspectorPaneVisible(boolean b)
	{
		this.inspectionPane.setVisible(b);
	}

	public void inspectorDidSelectObject(Object element)
	{
		this.fireInspectorSelectionChanged(element);
	}

	
	/**
	 * Opens the current inspector content in a separate frame by building a new instance of the
	 * current controller's class through reflection.
	 */
	public void detachCurrentViewerInNewWindow()
	{
		final JFrame frame = new JFrame();
		ViewerController controller = this.getCurrentViewerController();
		if (controller != null)
		{
			try
			{
				// The localizator is read from the current controller by evaluating the
				// getLocalizator() expression on it through Reflector.
				Object local = Reflector.invokeExpressionOnTarget("getLocalizator()", controller);
				Object data = this.getSelection().getObject();
				Class[] params = new Class[] {Localizator.class, ActionMap.class};
				// Requires a public (Localizator, ActionMap) constructor. Controller classes
				// without one raise NoSuchMethodException, which is caught below, so no window
				// opens and no error is shown.
				Constructor c = controller.getClass().getConstructor(params);
				Object[] args = new Object[] {local, null};
				ViewerController viewer = (ViewerController) c.newInstance(args);
				viewer.initialize();
				// The copy is given the object from the current selection rather than sharing the
				// original controller's state, and a null action map is passed to it.
				viewer.setUp(null, data);
				frame.setTitle(inspectionPane.getTitle());
				frame.setBounds(10, 10, 100, 100);
				frame.getContentPane().setLayout(new BorderLayout());
				frame.getContentPane().add(viewer.getEditorComponent());
				viewer.setEditable(false);

				// pack replaces the 100x100 size set above with the preferred size, while the
				// 10,10 location is kept.
				frame.pack();
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter()
				{
					public void windowClosing(WindowEvent e)
					{
						// The detached controller is torn down when its window closes,
						// independently of the inspector's own controller.
						viewer.tearDown();
					}
				});
				frame.setVisible(true);
			}
			catch (NoSuchMethodException e)
			{
				// ignore => ok
			}
			catch (Exception e)
			{
				// Any other reflective or setup failure goes to errorHandler, which prints the
				// stack trace and passes the error to the exception center with the parent frame.
				this.errorHandler(e);
			}
		}
	}
	
	/**
	 * Runs on the timer thread and only schedules the real work with invokeLater, because the
	 * refresh touches Swing components.
	 */
	private class RefreshCurrentSelectionTask extends TimerTask
	{
		public void run()
		{
			Runnable run = new Runnable()
			{

				public void run()
				{
					synchronized (refreshLocker)
					{
						// Cleared before the checks below, so even a skipped refresh lets the next
						// refreshCurrentSelection call schedule a new task.
						refreshTask = null;
						Frame f = UIUtils.getParentFrame(ViewerPane.this);
						// Refreshing happens only inside an ApplicationFrame that is not editing,
						// so an edit in progress is never overwritten by reloaded data.
						if (f instanceof ApplicationFrame)
						{
							if (((ApplicationFrame) f).isEditing())
							{
								return;
							}
	
							((ApplicationFrame) f).setEditable(isCurrentSelectionEditionAllowed());
							getSelectedView().refreshSelection();
							// Rebuilding the inspector after the view refresh shows the refreshed
							// object, and setupInpspector leaves the controller read-only.
							setupInpspector(getSelectedView().getSelectedObject());
						}
					}
				}
			};

			SwingUtilities.invokeLater(run);
		}
	}	
}
