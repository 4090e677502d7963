package ch.dunes.vso.list;

/**
 * List of packageable elements of any kind (workflows, actions, policy templates, resources...)
 * with name, version and category, as VSOListPanel shows them.
 */
public class PackageableListPanel extends VSOListPanel {

	private static final long serialVersionUID = 1L;
}
