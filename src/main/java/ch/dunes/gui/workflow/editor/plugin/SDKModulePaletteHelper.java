/*
 * Adds workflow palette groups built from the server's module infos to a workflow editor panel.
 * The groups are built once per factory and kept on the factory under a fixed key as a custom
 * object. Later calls reuse them instead of fetching the module infos again. Nothing happens when
 * the factory is null or not connected.
 */
package ch.dunes.gui.workflow.editor.plugin;

import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.gui.workflow.editor.palette.PaletteGroup;
import ch.dunes.gui.workflow.editor.palette.PaletteGroupXmlReader;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.app.sdk.ModuleInfoHelper;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class SDKModulePaletteHelper {

	/**
	 * Key for getting/setting workflow palette object cached between calls
	 */
	private static final String PALETTES_GROUPS_KEY = "palette-groups"; // NOI18N 

	public static void defineSDKModulePalettes(WorkflowEditorPanel editionPane, IVSOFactoryClient factory) {
		if (factory != null && factory.isConnected()) {
			// A cached collection under the key is reused as is, even when empty; only a missing
			// one triggers a fetch.
			Collection paletteGroups = (Collection) factory.getCustomObject(PALETTES_GROUPS_KEY);
			if (paletteGroups == null) {
				paletteGroups = fillVSOFactoryPaletteGroup(factory);
			}

			// null when the module infos could not be fetched
			if (paletteGroups != null) {
				for (Iterator iter = paletteGroups.iterator(); iter.hasNext();) {
					PaletteGroup pg = (PaletteGroup) iter.next();
					editionPane.addPaletteGroup(pg);
				}
			}
		}
	}

	/**
	 * Builds one palette group for each module info that carries palette XML, then stores the
	 * collection in the factory cache.
	 */
	public static Collection fillVSOFactoryPaletteGroup(IVSOFactoryClient factory) {
		Vector result = null;
		try {
			ModuleInfo[] mis = factory.getAllModuleInfo();
			if (mis != null) {
				result = new Vector(mis.length);
				for (int i = 0; i < mis.length; i++) {
					ModuleInfo info = mis[i];
					PaletteGroup pg = createModuleInfoPaletteGroup(info);
					if (pg != null)
						result.add(pg);
				}
			} else {
				// With no module infos, an empty collection is cached, so later calls do not fetch
				// again.
				result = new Vector();
			}
			factory.setCusomObject(PALETTES_GROUPS_KEY, result);
		} catch (RemoteException e) {
			// On a remote or server error, nothing is cached and null is returned. The caller then
			// adds no groups, and the next call tries again.
			e.printStackTrace();
		} catch (DunesServerException e) {
			e.printStackTrace();
		}

		return result;
	}

	private static PaletteGroup createModuleInfoPaletteGroup(ModuleInfo mi) {
		PaletteGroup result = null;
		// Modules without palette XML yield null here and are left out of the result. Those that
		// have it get the module's icon set on the parsed group.
		if (mi.getXmlWorkflowPalette() != null) {
			PaletteGroup group = PaletteGroupXmlReader.readPaletteGroupFromContent(mi.getXmlWorkflowPalette());
			group.setIcon(ModuleInfoHelper.getModuleIcon(mi));
			result = group;
		}
		return result;
	}
}
