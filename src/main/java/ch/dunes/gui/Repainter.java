/*
 * Repaints one component at a fixed interval. A background thread posts a small Runnable to the
 * Swing event queue every delay ms, and that Runnable repaints only when the component is visible
 * and not in the middle of tile painting. start launches a thread only when none is held, and stop
 * clears the flag and drops the thread so a later start can launch a new one.
 */
package ch.dunes.gui;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/* 
 * Repaints automatically a component 
 * at a fixed delay
 */
public class Repainter implements Runnable {

	private volatile Thread t = null;
	private boolean running = true;
	private long delay = 1000;
	private JComponent component = null;
	private int priority = Thread.NORM_PRIORITY;
	
	private RepainterInternal _repainter = new RepainterInternal();
	
	public Repainter(JComponent toRepaint, long delay) {
		this(toRepaint, delay, Thread.NORM_PRIORITY);
	}
	
	public Repainter(JComponent toRepaint, long delay, int priority) {
		if (toRepaint == null) {
			throw new IllegalArgumentException("Component cannot be null !");
		}
		this.delay = delay;
		component = toRepaint;
		this.priority = priority; 
	}
	
	public void start() {
		if (t == null) {
			running = true;
			t = new Thread(this, "Repainter of " + component);
			t.setPriority(priority);
			t.start();
		}
	}
	
	public void stop() {
		running = false;
		t = null;
	}
	
	public void run() {
		while (running && t == Thread.currentThread()) {
			try {
				// Posting the repaint rather than calling it directly means the component is
				// touched only on the event thread.
				SwingUtilities.invokeLater(_repainter);
				// A negative delay makes sleep throw IllegalArgumentException, which the catch
				// turns into a stopped loop.
				Thread.sleep(delay);
			} catch (Exception e) {
				e.printStackTrace();
				running = false;
			}
		}
	}
	
	class RepainterInternal implements Runnable {
		public void run() {
			if (!component.isPaintingTile() && component.isVisible()) {
				component.repaint();
			}
		}
	}
	
}
