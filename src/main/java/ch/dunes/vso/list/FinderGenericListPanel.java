/*
 * Turns typing in the search field into debounced background queries and reports their progress
 * and results in the list's status bar. Every edit or Enter press stamps the time and, if none is
 * pending, queues one TypeChecker on the event thread, which waits until typing has paused for
 * more than 500 ms before calling checkLoading. checkLoading skips the server when the new text
 * only extends the last searched text and that search came back complete; otherwise it starts a
 * LoadingThread, or flags a refetch if one is already running. The worker calls the subclass's
 * findElements and posts awtLoadingEnded back to the event thread, which updates the status,
 * elements and selection, clears the running thread and then starts any queued refetch. Subclasses
 * supply computeQuery and findElements.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.application.Application;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class FinderGenericListPanel extends GenericListPanel {

	protected Action action_lookupGroups;

	/**
	 * The background load in progress, or null when idle; startLoading will not start another
	 * while this is set, and awtLoadingEnded clears it on the event thread.
	 */
	private LoadingThread loadingThread;

	/**
	 * Text the last query was built from, used as a prefix test: after searching 'sm', typing
	 * 'smi' counts as a refinement; null forces the next check to query the server.
	 */
	private String lastSearchedString;

	/**
	 * True when the last result was capped by the server, so a refinement of that text must query
	 * again.
	 */
	private boolean partialResult;

	/**
	 * Set when a new search is wanted while a load is still running; awtLoadingEnded then starts
	 * the next load with whatever the field holds at that point.
	 */
	private boolean shouldFetchAgain;

	/**
	 * Time of the last edit in milliseconds, read by TypeChecker to decide when typing has paused.
	 */
	private long lastTyped;

	/**
	 * The pending debounce task, or null; keeping a single instance stops each keystroke from
	 * queuing its own checker.
	 */
	private TypeChecker typeChecker;

	/**
	 * Called when load is requested
	 */
	protected abstract DunesQueryResult findElements(DunesQuery query) throws InterruptedException, FinderGenericException;

	/**
	 * Builds the query handed to findElements from the raw field text, which may be empty.
	 */
	protected abstract DunesQuery computeQuery(String val);

		
	protected void initialize() {
		super.initialize();

		// Insertions, removals and attribute changes all go through keyTyped, so every edit shares
		// the same debounce.
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				FinderGenericListPanel.this.keyTyped();
			}

			public void removeUpdate(DocumentEvent e) {
				FinderGenericListPanel.this.keyTyped();
			}

			public void changedUpdate(DocumentEvent e) {
				FinderGenericListPanel.this.keyTyped();
			}
		});
		searchField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FinderGenericListPanel.this.keyTyped();
			}
		});
	}

	/**
	 * @param basic
	 *            (unused)
	 */
	protected void setupSearchField(Action basic) {
		// setup "return" key
		searchField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FinderGenericListPanel.this.keyTyped();
			}
		});
	}

	/**
	 * Clearing the text comes last and goes through the document listener, so it can schedule a
	 * new debounced search.
	 */
	public void reset() {
		setStatus(new StatusElement(_localizator.getResourceString("INITIAL_STATUS_TEXT"),
				VCOColors.FILTERTOOLTIPBACKGROUND_DEFAULT));
		filteredElements.clear();
		reloadData();
		searchField.setText("");
	}

	protected String getFilterLabel() {
		return _localizator.getResourceString("SEARCH");
	}

	/**
	 * Only records the time; the first call since the last check also queues the TypeChecker, and
	 * later calls just push its deadline forward.
	 */
	private void keyTyped() {
		lastTyped = System.currentTimeMillis();
		if (typeChecker == null) {
			typeChecker = new TypeChecker();
			SwingUtilities.invokeLater(typeChecker);
		}
	}

	/**
	 * Forgetting the last search makes the next check query the server even for text that would
	 * otherwise count as a refinement.
	 */
	protected void onStartup() {
		super.onStartup();
		lastSearchedString = null;
		searchField.setText("");
	}

	/**
	 * Example: if 'jo' finished with a complete result and the user types 'joh', nothing loads and
	 * any queued refetch is dropped; if 'jo' is still loading, a refetch is flagged; the text 'ja'
	 * starts a new load or flags a refetch.
	 */
	protected synchronized void checkLoading() {
		boolean mustLoad = true;
		if (lastSearchedString != null) {
			String currentTypedQuery = searchField.getText();

			// Also true for unchanged text; a shorter or different text never matches, so deleting
			// characters always reloads.
			if (currentTypedQuery.startsWith(lastSearchedString)) {
				if (loadingThread != null) {
					shouldFetchAgain = true;
				} else {
					if (!partialResult) {
						mustLoad = false;
					}
				}
			}

		}

		if (mustLoad) {
			if (loadingThread == null) {
				startLoading();
			} else {
				shouldFetchAgain = true;
			}
		} else {
			shouldFetchAgain = false;
		}

	}

	/**
	 * The query and lastSearchedString are both read from the field now, so characters typed
	 * during the load are picked up only by a later refetch; the worker runs one step below normal
	 * priority.
	 */
	private synchronized void startLoading() {
		if (loadingThread == null) {
			shouldFetchAgain = false;
			setStatus(new StatusElement(_localizator.getResourceString("FINDER_LOADING"),
					VCOColors.FILTERTOOLTIPBACKGROUND_BLUE));
			DunesQuery q = computeQuery(searchField.getText());
			lastSearchedString = searchField.getText();

			loadingThread = new LoadingThread(q);
			loadingThread.setPriority(Thread.NORM_PRIORITY - 1);
			loadingThread.start();
		}
	}

	private synchronized void cancelLoading() {
		if (loadingThread != null) {
			loadingThread.interrupt();
			loadingThread = null;
			setStatus(new StatusElement(_localizator.getResourceString("FINDER_LOADING_CANCELED"),
					VCOColors.FILTERTOOLTIPBACKGROUND_ORANGE));
		}
	}

	/**
	 * Refreshes the count message after each filter or sort, but only when no load is running and
	 * the data is complete, so loading and partial messages stay visible. Example: 3 displayed
	 * rows give the COMPLETED text with 3, one row the _ONE text, and none the _EMPTY text.
	 */
	protected void doFilterAndSort() {
		super.doFilterAndSort();
		if (!partialResult) {
			if (loadingThread == null) {
				if (getDisplayedElementSize() > 1) {
					String message = MessageFormat.format(_localizator
							.getResourceString("FINDER_LOADING_COMPLETED"), new Object[] { new Integer(
							getDisplayedElementSize()) });
					setStatus(new StatusElement(message, VCOColors.FILTERTOOLTIPBACKGROUND_GREEN));
				} else if (getDisplayedElementSize() == 1) {
					String message = MessageFormat.format(_localizator
							.getResourceString("FINDER_LOADING_COMPLETED_ONE"), new Object[] { new Integer(
							getDisplayedElementSize()) });
					setStatus(new StatusElement(message, VCOColors.FILTERTOOLTIPBACKGROUND_GREEN));
				} else {
					setStatus(new StatusElement(_localizator.getResourceString("FINDER_LOADING_COMPLETED_EMPTY"),
							VCOColors.FILTERTOOLTIPBACKGROUND_GREEN));
				}

			}
		}
	}

	/**
	 * Runs on the event thread after the worker ends and checks, in order, for an error, an
	 * interruption, a result, and finally a null result. The finally block clears the running
	 * thread and the wait cursor set by the worker even if updating the view throws, which is what
	 * lets startLoading accept the queued refetch.
	 */
	private void awtLoadingEnded(DunesQueryResult result) {
		try {
			if (loadingThread.hasError()) {
				setStatus(new StatusElement(_localizator.getResourceString("FINDER_LOADING_ERROR") + " : "
						+ loadingThread.getError().getMessage(), Color.red));
			} else if (loadingThread.isInterrupted()) {
				setStatus(new StatusElement(_localizator.getResourceString("FINDER_LOADING_INTERRUPTED"),
						VCOColors.FILTERTOOLTIPBACKGROUND_ORANGE));
			} else if (result != null) {
				resetElements(result.getElements());

				// display message "partial result ..."
				if (result.isPartialResult()) {
					partialResult = true;
					int size = 0;
					if (result.getElements() != null)
						size = result.getElements().size();
					// A total of zero or less is shown as '??', so 100 loaded of an unknown total
					// formats with the arguments 100 and '??'.
					String total = (result.getTotalCount() > 0) ? ("" + result.getTotalCount()) : "??";
					String message = MessageFormat.format(_localizator
							.getResourceString("FINDER_RESULT_PARTIAL"),
							new Object[] { new Integer(size), total });
					setStatus(new StatusElement(message, VCOColors.FILTERTOOLTIPBACKGROUND_YELLOW));
				} else {
					partialResult = false;
					if (getDisplayedElementSize() > 1) {
						String message = MessageFormat.format(_localizator
								.getResourceString("FINDER_LOADING_COMPLETED"),
								new Object[] { new Integer(getDisplayedElementSize()) });
						setStatus(new StatusElement(message, VCOColors.FILTERTOOLTIPBACKGROUND_GREEN));
					} else if (getDisplayedElementSize() == 1) {
						String message = MessageFormat.format(_localizator
								.getResourceString("FINDER_LOADING_COMPLETED_ONE"),
								new Object[] { new Integer(getDisplayedElementSize()) });
						setStatus(new StatusElement(message, VCOColors.FILTERTOOLTIPBACKGROUND_GREEN));
					} else {
						setStatus(new StatusElement(_localizator
								.getResourceString("FINDER_LOADING_COMPLETED_EMPTY"),
								VCOColors.FILTERTOOLTIPBACKGROUND_GREEN));
					}
				}

				// Selects the first row and announces it; the array stays null when
				// getSelectedElements returns null.
				if (mainTable.getRowCount() > 0) {
					mainTable.getSelectionModel().setSelectionInterval(0, 0);
					Collection sel = getSelectedElements();
					Object[] thesel = null;
					if (sel != null) {
						thesel = new Object[sel.size()];
						sel.toArray(thesel);
					}
					fireSelectionChanged(thesel, null);
				}
			} else {
				setStatus(new StatusElement("Server error !", VCOColors.FILTERTOOLTIPBACKGROUND_RED));
			}
		} finally {
			loadingThread = null;
			setCursor(null);
		}
		// Sits outside the finally block, so if an exception escaped above, the queued refetch is
		// not started.
		if (shouldFetchAgain) {
			startLoading();
		}
	}

	/**
	 * Runs one query off the event thread and records its outcome in state, which awtLoadingEnded
	 * reads after the hand-off.
	 */
	private class LoadingThread extends Thread {

		/**
		 * Outcome codes: negative values mark a failure and 2 marks a finished query.
		 */
		private final int STATE_VIRGIN = 0;

		private final int STATE_LOADING = 1;

		private final int STATE_INTERUPTED = -1;

		private final int STATE_FINISHED = 2;

		private final int STATE_ERROR = -2;

		private DunesQuery query;

		private DunesQueryResult result;

		private int state;

		private Exception error;

		public LoadingThread(DunesQuery query) {
			super();
			this.query = query;
		}

		public boolean hasError() {
			return state == STATE_ERROR;
		}

		/**
		 * Reports the recorded STATE_INTERUPTED outcome, not the thread's interrupt flag, because
		 * it overrides Thread.isInterrupted.
		 */
		public boolean isInterrupted() {
			return state == STATE_INTERUPTED;
		}

		/**
		 * The state is set to loading before the thread can run, so isLoading is already true when
		 * start returns.
		 */
		public synchronized void start() {
			state = STATE_LOADING;
			super.start();
		}

		/**
		 * Any exception other than InterruptedException becomes STATE_ERROR, and the exception is
		 * kept for the status text. The hand-off is posted in every case, and after a failure
		 * result stays null.
		 */
		public void run() {
			try {
				FinderGenericListPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				result = findElements(query);
				state = STATE_FINISHED;
			} catch (InterruptedException ex) {
				state = STATE_INTERUPTED;
			} catch (Exception ex) {
				error = ex;
				state = STATE_ERROR;
			}

			// inform awt of end loading
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					awtLoadingEnded(result);
				}
			});
		}

		public DunesQueryResult getQueryResult() {
			return result;
		}

		public boolean isLoading() {
			return state == STATE_LOADING;
		}

		public int getLoadingState() {
			return state;
		}

		public Exception getError() {
			return error;
		}
	}

	/**
	 * Falls back to 100 when there is no default application; otherwise the DUNES_QUERY_MAX_SIZE
	 * preference decides, widened from int to long.
	 */
	protected long getApplcationDefaultFetchSize() {
		long result = 100;
		if (Application.getDefaultApplication() != null) {
			result = Application.getDefaultApplication().getIntegerPreference("DUNES_QUERY_MAX_SIZE");
		}
		return result;
	}
	
	/**
	 * Dropping lastSearchedString makes the next check reload rather than treat the new text as a
	 * refinement.
	 */
	protected void clearField() {
		super.clearField();
		lastSearchedString = null;
	}

	/**
	 * Debounce on the event thread that re-posts itself until more than 500 ms have passed since
	 * lastTyped. Example: with keystrokes at t=0 and t=300, every run before t=801 re-posts; the
	 * first later run clears typeChecker, so the next keystroke queues a fresh one, and then calls
	 * checkLoading.
	 */
	public class TypeChecker implements Runnable {

		public void run() {
			if (System.currentTimeMillis() - lastTyped > 500) {
				typeChecker = null;
				checkLoading();
			} else {
				SwingUtilities.invokeLater(this);
			}
		}

	}

	/**
	 * Re-runs the search on the current text through the same debounce.
	 */
	public void doSearch() {
		keyTyped();
	}
	
	/**
	 * Setting the text also fires the document listener; both routes only refresh lastTyped.
	 */
	public void doSearch(String val) {
		searchField.setText(val);
		keyTyped();
	}

	protected Thread getLoadingThread() {
		return loadingThread;
	}

}
