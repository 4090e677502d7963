package ch.dunes.gui.viewer;

import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.UIUtils;
import ch.dunes.util.InvocationTask;
import ch.dunes.util.Localizator;

import java.awt.Image;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * Abstract Class upon which all viewer views must be based.
 */
public abstract class ViewerView
{
	private String viewName;
	private Icon viewIcon;
	private Icon smallIcon;
	/** map of association :
	 *  class <-> controller*/
	private Hashtable<Class, ViewerController> controllerMap = new Hashtable<Class, ViewerController>();
	private Timer loaderTimer;
	private Localizator localizator;
	protected EventListenerList listenerList = new EventListenerList();
	
	protected Vector<ViewerViewDisplayFilter> displayFilters = new Vector<ViewerViewDisplayFilter>();
	
	/**
	 * Lazily created, one per view. A java.util.Timer runs its tasks one at a time on its own
	 * background thread, never on the event dispatch thread.
	 */
	protected Timer getTimer()
	{
		if (loaderTimer == null)
			loaderTimer = new Timer("Loader:"+this.getClass());
		
		return loaderTimer;
	}
	
	public ViewerView(String name)
	{
		this(name, null);
	}
	
	public ViewerView(String name, Localizator localizator)
	{
		viewName = name;
		this.localizator = localizator;
	}
	
	/** Returns the actual component that makes the view. */
	public abstract JComponent getComponent();
	
	/** Returns the current selected object. */
	public abstract Object getSelectedObject();
	
	/** Selects an object in the view. */
	public abstract boolean setSelectedObject(Object obj, boolean notify);
	
	public abstract void activated();

	public abstract Collection<Action> getActions();
	
	public abstract void didModifyObject(Object obj);
	
	public abstract void didUpdateObject(Object obj);
	
	public abstract void didDeleteObject(Object obj);
	
	public abstract void insertObjectInSelection(Object obj, boolean top);
	
	public abstract void refreshSelection();
	
	public abstract void deleteSelection();
	
	public abstract void invalidateAll();
	
	public abstract void invalidateSelection();
	
	public abstract JComponent[] getViewMenuItems();
	
	public abstract JComponent getViewToolBar();
	
	public String getName()
	{
		return viewName;
	}
	
	public String getTitle()
	{
		// The key is "VIEWER_TITLE_" plus the view name. Without a localizator, the key itself is
		// returned.
		return getResourceString("VIEWER_TITLE_"+viewName);
	}

	public void setIcon(Icon i)
	{
		viewIcon = i;
	}
	
	public Icon getIcon()
	{
		return viewIcon;
	}
	
	public void setSmallIcon(Icon i)
	{
		smallIcon = i;
	}
	
	public Icon getSmallIcon()
	{
		// The derived 18 px icon is cached, so a later setIcon() does not change it. An explicitly
		// set small icon always takes precedence. getIcon() must be an ImageIcon here because of
		// the cast.
		if (smallIcon == null && getIcon() != null)
		{
			Image img = ((ImageIcon)getIcon()).getImage();
			img = UIUtils.getImageFittingSize(img, 18);
			smallIcon = new ImageIcon(img);
		}
		
		return smallIcon;
	}
	
	/**
	 * Registers a controller.
	 * Useful to bind the class of an object with a controller for
	 * that object.
	 */
	public void registerController(Class clazz, ViewerController controller)
	{
		// initialize() runs before the put, so a controller whose initialize() throws is never
		// registered. Registering the same class again replaces the earlier controller, and
		// Hashtable rejects null keys and values.
		controller.initialize();
		controllerMap.put(clazz, controller);
	}
	
	public void unregisterController(Class clazz)
	{
		controllerMap.remove(clazz);
	}
	
	/**
	 * Returns an associated controller depending on the <code>Class</code>
	 * passed to the method.
	 * First tries with a perfect match. Otherwise, if a key in the
	 * <code>controllerMap</code> is assignable from <code>clazz</code>,
	 * returns this controller.
	 */
	public ViewerController getControllerForClass(Class clazz)
	{
		// The exact-match pass runs first, so a controller registered for the class itself wins
		// over one registered for a supertype. In the second pass, Hashtable key order is
		// unspecified, so when several registered supertypes match, which one is returned is not
		// defined.
		Enumeration<Class> enumeration = controllerMap.keys();
		Class cClass;
		
		while(enumeration.hasMoreElements())
		{
			cClass = enumeration.nextElement();
			
			if (cClass.equals(clazz))
				return controllerMap.get(cClass);
		}
		
		enumeration = controllerMap.keys();
		while(enumeration.hasMoreElements())
		{
			cClass = enumeration.nextElement();
			
			if (cClass.isAssignableFrom(clazz))
				return controllerMap.get(cClass);
		}
		
		return null;
	}

	/** 
	 * adds the listener to the viewer view so it
	 * can be notified of user actions.
	 */
	public void addViewerViewSelectionListener(ViewerViewSelectionListener l)
	{
		listenerList.add(ViewerViewSelectionListener.class, l);
	}
	
	public void removeViewerViewSelectionListener(ViewerViewSelectionListener l)
	{
		listenerList.remove(ViewerViewSelectionListener.class, l);
	}
	
	/** Notifies all listeners that changes in selected object. */
	protected void fireSelectionChanged(Object oldElement, Object newElement)
	{
		Object[] listeners = listenerList.getListenerList();
		// Each listener occupies two elements - the first is the listener class
		// and the second is the listener instance

		for (int i = listeners.length-2; i>=0; i-=2)
			if (listeners[i]==ViewerViewSelectionListener.class)
				((ViewerViewSelectionListener)listeners[i+1]).viewerViewDidSelectObject(this, oldElement, newElement);
	}

	/** Notifies all listeners that an object was double clicked. */
	protected void fireDoubleClick(Object element)
	{
		Object[] listeners = listenerList.getListenerList();
		// Each listener occupies two elements - the first is the listener class
		// and the second is the listener instance

		for (int i = listeners.length-2; i>=0; i-=2)
			if (listeners[i]==ViewerViewSelectionListener.class)
				((ViewerViewSelectionListener)listeners[i+1]).viewerViewDidDoubleClickObject(this, element);
	}

	protected String getResourceString(String value)
	{
		if (localizator != null)
			return localizator.getResourceString(value);

		return value;
	}
	
	/**
	 * schedules this task on the loader timer, to run after 10 ms.
	 */
	protected void scheduleLoadingTask(Object target, String selector)
	{
		getTimer().schedule(new InvocationTask(target, selector), 10);
	}
	
	/** 
	 * schedules this task for execution in the AWT Event Dispatch Thread.
	 */
	protected void scheduleAWTTask(Object target, String selector)
	{
		InvocationTask task = new InvocationTask(target, selector);
	
		// On the event dispatch thread the task runs before this method returns. From any other
		// thread it is queued, and this returns at once.
		if (SwingUtilities.isEventDispatchThread())
			task.run();
		else
		{
			try{
				SwingUtilities.invokeLater(task);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**************************************************/
	/********** Display Filtering Methods *************/
	/**************************************************/

	public void addDisplayFilter(ViewerViewDisplayFilter df)
	{
		displayFilters.add(df);
	}
	
	public void removeDisplayFilter(ViewerViewDisplayFilter df)
	{
		displayFilters.remove(df);
	}
	
	protected boolean shouldDisplayObject(Object obj)
	{
		// Null objects are always shown, and an empty filter list shows everything. Filters are
		// ANDed and stop at the first rejection. A filter that throws leaves the result unchanged,
		// so it counts as no vote.
		boolean should = true;
		
		if (obj != null)
		{
			for (ViewerViewDisplayFilter vf : displayFilters)
			{
				try
				{
					should = should && vf.shouldDisplayObject(this, obj);
					
					if (!should)
						break;
				} catch (Exception ex) {ex.printStackTrace();}
			}
		}
		
		return should;
	}
	
	public void dispose()
	{
		// A cancelled Timer rejects new tasks, so the field is cleared and getTimer() builds a
		// fresh one if loading is scheduled after dispose.
		if (loaderTimer != null)
			loaderTimer.cancel();
		loaderTimer = null;
	}
	
	public static RolloverButton createToolBarButton(Action action)
	{
		RolloverButton button = new RolloverButton(action);
		String text = (String)action.getValue(Action.NAME);
		// The button shows only its icon, and the action name moves into the tooltip.
		button.setText(null);
		button.setToolTipText(text);
		return button;
	}
}
