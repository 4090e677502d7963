package ch.dunes.gui.viewer;

/**
 * Tells a viewer view whether two objects stand for the same element (for instance two copies of
 * one model object fetched at different times).
 */
public interface ViewerComparisonAdaptor
{
	/**
	 * @return 1 when a and b are the same element, -1 when they are not, 0 when this adaptor
	 * cannot tell (the view then falls back to equals)
	 */
	public int isSameObject(Object a, Object b);
}
