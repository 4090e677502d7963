/*
 * Tracks a wait cursor for each window with a retain count, so nested setWindowWaiting and
 * resetWindowCursor pairs keep the wait cursor until the last reset. All state lives in m_table,
 * keyed by window. A reset only lowers the count. A background thread started by scheduleRefresh
 * later restores the default cursor for windows whose count has reached zero, once more than
 * DISMISS_TIMEOUT milliseconds have passed since their last retain. The thread reschedules itself
 * while entries remain, so the table is swept until it is empty.
 */
package ch.dunes.gui;

import java.awt.Cursor;
import java.awt.Window;
import java.util.Hashtable;
import java.util.Iterator;

public class CursorManager {
	/**
	 * Milliseconds the sweep thread sleeps, and how long a released window must stay past its last
	 * retain before its cursor is reset.
	 */
	private final static long DISMISS_TIMEOUT = 100;

	private Hashtable m_table = new Hashtable();

	static private CursorManager s_shared = null;

	private Cursor defaultCursor = Cursor.getDefaultCursor();

	private Thread refreshThread;

	/**
	 * Creates the shared instance lazily on the first call; the constructor is private, so this is
	 * the only way to obtain one.
	 */
	static public CursorManager getDefaultManager() {
		if (s_shared == null) {
			CursorManager result = new CursorManager();
			s_shared = result;
		}
		return s_shared;
	}

	private CursorManager() {
	}

	public void setWindowWaiting(Window window) {
		Cursor waitingCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		synchronized (m_table) {
			WindowCursorState state = (WindowCursorState) m_table.get(window);
			// Only the first wait for a window sets the cursor. A window that was released but not
			// yet swept still shows the wait cursor, so retaining it again just cancels the
			// pending reset.
			if (state == null) {
				WindowCursorState waitingSate = WindowCursorState
						.createWaitingState();
				window.setCursor(waitingCursor);
				m_table.put(window, waitingSate);
			} else {
				state.retainWaiting();
			}
		}
	}

	public void resetWindowCursor(Window window) {
		synchronized (m_table) {
			synchronized (m_table) {
				WindowCursorState state = (WindowCursorState) m_table
						.get(window);
				// Resets on unknown or already released windows are ignored, so the count never
				// drops below zero; for example, two waits then two resets take the count 2, 1, 0,
				// the mode becomes normal, and the sweep restores the default cursor.
				if (state != null && state.isWaiting()) {
					state.releaseWaiting();
					scheduleRefresh();
				}
			}
		}
	}

	/**
	 * Starts a thread that restores the default cursor of released windows
	 * after the dismiss timeout.
	 */
	private synchronized void scheduleRefresh() {
		// Only one sweep thread is pending at a time; the null check under the instance lock keeps
		// repeated resets from starting extra threads.
		if (refreshThread == null) {
			refreshThread = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(DISMISS_TIMEOUT);
						processTable();
					} catch (InterruptedException ex) {
					}
				}
			}, "");
			refreshThread.start();
		}
	}

	private synchronized void unscheduleRefresh() {
		if (refreshThread != null) {
			refreshThread = null;
		}
	}

	/**
	 * Runs on the sweep thread. It clears refreshThread before rescheduling, so a new sweep starts
	 * while any window, waiting or released, is still in the table.
	 */
	private void processTable() {
		synchronized (m_table) {
			Iterator i = m_table.keySet().iterator();
			while (i.hasNext()) {
				Window w = (Window) i.next();
				if (((WindowCursorState) m_table.get(w)).needsResetCursor()) {
					w.setCursor(Cursor.getDefaultCursor());
					i.remove();
				}
			}
			unscheduleRefresh();
			if (m_table.size() > 0) {
				scheduleRefresh();
			}
		}
	}

	private static class WindowCursorState {
		public static final int TYPE_NORMAL = 0;

		public static final int TYPE_WAITING = 1;

		public long when;

		public int mode;

		public int retainCount;

		public boolean isNormal() {
			return mode == TYPE_NORMAL;
		}

		public void releaseWaiting() {
			--retainCount;
			if (retainCount == 0) {
				mode = TYPE_NORMAL;
			}
		}

		public boolean isWaiting() {
			return mode == TYPE_WAITING;
		}

		public void retainWaiting() {
			mode = TYPE_WAITING;
			when = System.currentTimeMillis();
			++retainCount;
		}

		public static WindowCursorState createWaitingState() {
			WindowCursorState result = new WindowCursorState();
			result.mode = TYPE_WAITING;
			result.when = System.currentTimeMillis();
			result.retainCount = 1;
			return result;
		}

		/**
		 * True only after a release has brought the count to zero and more than DISMISS_TIMEOUT ms
		 * have passed since the last retain; for example, retained at t=0, released at t=50 and
		 * swept at t=101 gives true.
		 */
		public boolean needsResetCursor() {
			if (mode == TYPE_NORMAL
					&& System.currentTimeMillis() - when > DISMISS_TIMEOUT) {
				return true;
			}
			return false;
		}
	}
}
