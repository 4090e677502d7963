package ch.dunes.gui.workflow.editor;

/**
 * Lets the owner of an {@link InOutElementCreator} accept or refuse the name typed for the new
 * element.
 */
public interface InOutElementCreatorDelegate {

	/**
	 * @return false to keep the creator from accepting the name, e.g. when it is already used
	 */
	boolean isElementNameValid(InOutElementCreator creator, String name);
}
