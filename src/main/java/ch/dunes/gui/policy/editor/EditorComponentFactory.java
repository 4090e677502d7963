/*
 * Maps model classes to one editor component each and picks the editor for an object by its class.
 * Every registered editor is created and initialized once, when the factory is built. The same
 * component instance is reused for all objects of that class, and objects matching no registered
 * class get the ECDefault editor.
 */
package ch.dunes.gui.policy.editor;

import ch.dunes.model.dunes.PolicyGaugeEventDescriptor;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.model.dunes.PolicyTriggerEventDescriptor;

import java.util.Enumeration;
import java.util.Hashtable;

public class EditorComponentFactory {
  private Hashtable<Class, EditorComponent> componentsTable = new Hashtable<Class, EditorComponent>();
  private EditorComponent defaultComponent;

  private static EditorComponentFactory _default;

  public static EditorComponentFactory getDefault() {
    if (_default == null)
      _default = new EditorComponentFactory();
    return _default;
  }

  public EditorComponentFactory() {
    initialize();
  }

  private void initialize() {
    defaultComponent = new ECDefault();

    componentsTable.put(PolicyGeneric.class, new ECPolicyGeneric());

    componentsTable.put(PolicyItemSchedule.class, new ECPolicyItemSchedule());
    componentsTable.put(PolicyItemObject.class, new ECPolicyItemObject());

    componentsTable.put(PolicyTriggerEventDescriptor.class, new ECTrigger());
    componentsTable.put(PolicyGaugeEventDescriptor.class, new ECGauge());

    // Editors are initialized only after all of them are registered, once each.
    for (EditorComponent c : componentsTable.values())
      c.initizlize();
  }

  /**
   * Matching uses isAssignableFrom, so subclasses of a registered class get its editor. Hashtable
   * key order is unspecified, so when a class is assignable to more than one key, which editor
   * wins is not fixed.
   */
  public EditorComponent getEditorForObject(Object obj) {
    for (Enumeration e = componentsTable.keys(); e.hasMoreElements();) {
      Class cls = (Class) e.nextElement();
      if (cls.isAssignableFrom(obj.getClass())) {
        return componentsTable.get(cls);
      }
    }
    return defaultComponent;
  }
}
