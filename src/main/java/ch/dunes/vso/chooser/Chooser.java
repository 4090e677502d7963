package ch.dunes.vso.chooser;

import java.awt.Window;
import java.util.Collection;

/**
 * A modal chooser: show blocks until the user accepts (the chosen elements are returned) or
 * cancels (null).
 */
public interface Chooser {

	public Collection show(Window main);
}
