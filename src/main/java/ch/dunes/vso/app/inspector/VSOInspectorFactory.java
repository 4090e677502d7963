/*
 * Supplies inspector panels per class, building each one through the inherited createPanelForClass
 * on first request and reusing it from a per-class table afterwards. A lazily created shared
 * instance serves callers that keep no factory of their own.
 */
package ch.dunes.vso.app.inspector;

import ch.dunes.gui.inspector.ObjectInspectorFactory;
import ch.dunes.gui.inspector.ObjectInspectorPanel;

import java.util.Hashtable;

public class VSOInspectorFactory extends ObjectInspectorFactory {
	private static VSOInspectorFactory _shared;

	private Hashtable<Class, ObjectInspectorPanel> panels = new Hashtable<Class, ObjectInspectorPanel>();

	public VSOInspectorFactory() {
		super("/ch/dunes/vso/app/inspector/VSOInspector.xml",
				"ch/dunes/vso/app/resources/VSO");
	}

	public static VSOInspectorFactory getSharedFactory() {
		if (_shared == null)
			_shared = new VSOInspectorFactory();
		return _shared;
	}

	public ObjectInspectorPanel getObjectInspectorPanelForClass(Class clazz) {
		ObjectInspectorPanel returnPanel = panels.get(clazz);
		if (returnPanel == null) {
			returnPanel = createPanelForClass(clazz);
			// A failed build is not stored, so the next request for the same class tries to build
			// the panel again.
			if (returnPanel != null)
				panels.put(clazz, returnPanel);
			else
				System.err
						.println("Unable to create inspector panel for class : "
								+ clazz);
		}
		return returnPanel;
	}

}
