package ch.dunes.vso.app.views;

import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;

/**
 * Shows a plug-in object in the inventory view of a viewer pane.
 */
public class InventoryDataPathHelper {

	/**
	 * Selects the object in the "inventory" view. A FinderResult whose plug-in (the part of its
	 * type before the colon) is unknown to the factory or has no inventory is shown without a view.
	 */
	public static void setSelectedObject(IVSOFactoryClient factory, ViewerPane viewerPane, Object object) {
		String viewName = "inventory";
		if (object instanceof FinderResult && factory != null) {
			String type = ((FinderResult) object).getType();
			int index = type != null ? type.indexOf(':') : -1;
			if (index != -1) {
				try {
					ModuleInfo info = factory.getModuleInfoForName(type.substring(0, index));
					if (info == null || !info.hasInventory()) {
						viewName = null;
					}
				} catch (Exception e) {
					viewName = null;
				}
			}
		}
		viewerPane.setSelection(new ViewerSelection(viewName, object, null));
	}
}
