/*
 * Base for one finder tab. It builds the tab's padded panel once, runs the subclass search on a
 * background thread at low priority, and allows only one search at a time. Results, errors and the
 * end of each run are relayed to the owning finder dialog. Subclasses supply the widgets, setup,
 * validity check and search. finderDidEndSearching follows every run, with a flag that is true
 * only when the run was interrupted.
 */
package ch.dunes.vso.app.finder;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.pkg.PackageImportView;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Base class for implementing finder tabs.
 */
public abstract class FinderContext
{
	/** Localizator for all the dialog components. */
	protected static final Localizator _localizator = new Localizator(  PackageImportView.class.getClassLoader(), "ch/dunes/vso/app/finder/Finder");

	/**
	 * The finder wrapper.
	 */
	private FinderDialog finder;

	/**
	 * Indicate if a search is being done.
	 */
	private boolean searching;

	/**
	 * The thread were the search is done
	 */
	private Thread searchThread;

	/**
	 * The panel that display the context
	 */
	private JPanel contentPanel;

	/**
	 * Returns the name of this filter context.
	 *
	 * @return the name.
	 */
	public abstract String getName();

	/**
	 * Returns icon to use in the finder panel.
	 *
	 * @return the icon.
	 */
	public abstract Icon getIcon();
	
	/**
	 * Subclasses must create the component for the finder context
	 *
	 */
	public abstract void createComponent(JPanel a_content);

	/**
	 * Setup the search context.
	 *
	 * @param a_settings the custom settings.
	 */
	public abstract void setup(Object a_settings);

	/**
	 * Indicate if this context is valid. The valid state is computed from the search
	 * fields.
	 *
	 * @return true is the context is valid.
	 */
	public abstract boolean isFindValid();

	/**
	 * Executes search
	 */
	public abstract void executeSearch() throws InterruptedException;

	/**
	 * Build a finder context.
	 */
	public FinderContext(FinderDialog a_finder)
	{
		// The finder is assigned before getComponent, which calls the abstract createComponent
		// from this constructor. Subclass field initializers have not run yet at that point, so
		// createComponent must not rely on them.
		this.finder = a_finder;
		getComponent();
	}

	public JComponent getComponent()
	{
		// The panel is built once; later calls return the same panel.
		if(contentPanel == null)
		{
			contentPanel = new JPanel();
			contentPanel.setLayout(new BorderLayout());
			contentPanel.setOpaque(true);
			contentPanel.setBackground(UIUtils.dunesControlBackground);
			contentPanel.setBorder(new EmptyBorder(8,8,8,8));

			// Layout, background and padding are set before the subclass fills the panel.
			createComponent(contentPanel);
		}

		return contentPanel;
	}

	/**
	 * Chsck if the search could be started and start it.
	 */
	public void startSearch()
	{
		// the search could only be launched one at a time
		if(searching)
		{
			// A request made while a search is running is dropped rather than queued.
			return;
		}

		startSearching();

		// Interruption counts as a cancel, while any other exception is reported and counts as an
		// uncancelled end. The finally block always clears the flag and notifies the dialog.
		searchThread = new Thread(new Runnable()
			{
				public void run()
				{
					boolean canceled = false;
					try
					{
						executeSearch();
					}
					catch(InterruptedException ex)
					{
						canceled = true;
						// Canceled normaly
					}
					catch(Exception ex)
					{
						canceled = false;
						notifyError(ex);
					}
					finally
					{
						stopSearching(canceled);
					}
				}
			}, "Searching : "+getName());
		// The thread runs just one step above the lowest thread priority.
		searchThread.setPriority(Thread.MIN_PRIORITY+1);
		searchThread.start();
	}

	/**
	 * When the search is running the user can cancel the search.
	 */
	public void cancelSearch()
	{
		// The interrupt only stops a search that checks for interruption or blocks in a call such
		// as sleep, which then throws InterruptedException and ends the run as cancelled.
		searchThread.interrupt();
	}

	/**
	 * Indicate that a search has begin
	 * 
	 */
	private void startSearching()
	{
		searching = true;
	}

	/**
	 * Indicate that the search has end
	 *
	 */
	private void stopSearching(final boolean a_canceled)
	{
		// The flag is cleared on the search thread, while the dialog callback is queued to the
		// event thread.
		searching = false;
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					finder.finderDidEndSearching(FinderContext.this, a_canceled);
				}
			});
	}

	/**
	 * Called when a new element is discovered in the model.
	 * All found elements have to be notifies through this method.
	 * The given element is passed to the finder on the event thread.
	 * 
	 * @param a_element
	 */
	public synchronized void elementFound(final Object a_element)
	{
		// Each element is posted on its own to the event queue, which runs them in order, so the
		// dialog receives results in the order they were found.
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					finder.elementFound( a_element);
				}
			});
	}

	/**
	 * Notify the finder that an error has occured while searching 
	 * for a new element
	 * 
	 * @param a_ex
	 */
	protected void notifyError(Exception a_ex)
	{
		// Reached from the search thread, not the event thread, when executeSearch throws.
		finder.notifyError(a_ex);
	}

	/**
	 * Provides a convenience method to the subclasses to access 
	 * the VSOFactory of the finder dialog
	 */
	protected IVSOFactoryClient getFactory()
	{
		return finder.getFactory();
	}

	/**
	 * Allows to directly ask from the subview a search to be restarted
	 */
	protected void askFinderToSearch()
	{
		finder.startSearch();
	}
}
