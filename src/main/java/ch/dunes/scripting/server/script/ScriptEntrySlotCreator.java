/*
 * Builds the debugger's variable tree for a Rhino scope as ScriptSlotEntry nodes. Each entry id is
 * a slash-separated path of property keys starting at the scope, with array and set positions
 * written as "[n]", and findObjectForEntryId walks such a path back to the live value.
 * getChildrenEntry with a null parent lists the top-level names. Otherwise it resolves the parent
 * id and expands the value according to its kind. toDisplayType, toDisplayVariable and isLeaf
 * classify every value, so all entries are described the same way.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.scripting.jsmodel.JSProperties;
import ch.dunes.util.IPropertyBean;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.jboss.logging.Logger;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.debug.DebuggableScript;

public class ScriptEntrySlotCreator {

  private Logger log = Logger.getLogger(getClass());

  /**
   * Supplies the extra debug bindings listed at the root, and only for scripts that are not
   * functions.
   */
  private MainScriptingObject mainObject;

  private DebuggableScript debuggableScript;

  /**
   * Copied onto every entry built here, so the client can tell which debug location an entry
   * belongs to.
   */
  private String debugLocationId;

  public ScriptEntrySlotCreator(DebuggableScript debuggable, MainScriptingObject root, String debugLocationId) {
    mainObject = root;
    this.debuggableScript = debuggable;
    this.debugLocationId = debugLocationId;
  }

  /**
   * The key is the text after the last slash, so "order/items/[2]" gives "[2]" and an id without a
   * slash is its own key. Only the display value is set here; type, leaf flag and parent id stay
   * unset, unlike in createPropertyEntry. A path that cannot be resolved raises
   * IllegalArgumentException from _popStack rather than returning null.
   */
  public ScriptSlotEntry getEntryForId(Scriptable scope, String id) {
    Object obj = findObjectForEntryId(scope, id);
    if (obj != null) {
      String key = null;
      int index = id.lastIndexOf('/');
      if (index != -1) {
        key = id.substring(index + 1);
      } else {
        key = id;
      }

      ScriptSlotEntry slotEntry = new ScriptSlotEntry(id);
      slotEntry.setDebugLocationId(debugLocationId);
      slotEntry.setKey(key);
      slotEntry.setDisplayValue(toDisplayVariable(obj));
      return slotEntry;
    }
    return null;
  }

  /**
   * A null parentId means the top level of the tree; any other value is an entry id to expand.
   */
  public ScriptSlotEntry[] getChildrenEntry(Scriptable scope, String parentId) {
    if (parentId == null) {
      return getRootEntries(scope);
    }
    return getSubEntries(scope, parentId);
  }

  /**
   * The script's parameters and variables come first with origin 0, followed by the main object's
   * bindings with their own origins. A name found in both lists yields two entries. Names whose
   * lookup throws, or whose value is a function, are dropped by createPropertyEntry.
   */
  protected ScriptSlotEntry[] getRootEntries(Scriptable scope) {
    Vector<ScriptSlotEntry> entries = new Vector<ScriptSlotEntry>();
    int count = debuggableScript.getParamAndVarCount();
    for (int ii = 0; ii < count; ii++) {
      String varName = debuggableScript.getParamOrVarName(ii);
      ScriptSlotEntry entry = createPropertyEntry(varName, scope, null);
      if (entry != null) {
        entry.setOrigin(0);
        entries.add(entry);
      }
    }
    if (!debuggableScript.isFunction()) {
      List<DebugVariable> bindings = mainObject.getDebugVariables();
      if (bindings != null && bindings.size() > 0) {
        for (DebugVariable binding : bindings) {
          ScriptSlotEntry entry = createPropertyEntry(binding.getName(), scope, null);
          if (entry != null) {
            entry.setOrigin(binding.getOrigin());
            entries.add(entry);
          }
        }
      }
    }
    ScriptSlotEntry[] result = new ScriptSlotEntry[entries.size()];
    return entries.toArray(result);
  }

  /**
   * NativeArray and JSProperties are both Scriptable, so they must be tested before the generic
   * Scriptable branch, which would otherwise list their raw ids. Values of any other kind give
   * null.
   */
  protected ScriptSlotEntry[] getSubEntries(Scriptable scope, String parentId) {
    Object current = findObjectForEntryId(scope, parentId);
    if (current instanceof NativeArray) {
      return expandArray((NativeArray) current, parentId);
    }
    if (current instanceof JSProperties) {
      return expandMap(((JSProperties) current).getHashtable(), parentId);
    }
    if (current instanceof Map) {
      return expandMap((Map) current, parentId);
    }
    if (current instanceof Set) {
      return expandSet((Set) current, parentId);
    }
    if (current instanceof Scriptable) {
      return expandScriptable((Scriptable) current, parentId);
    }
    return null;
  }

  /**
   * ScriptableObject.getProperty also follows the prototype chain. A null return means the entry
   * is skipped: either the lookup threw or the value is a function, so functions never appear in
   * the tree. The id is the parent id plus "/" plus the key, for example "order" and "total" give
   * "order/total". If describing the value fails, the exception text becomes the display value and
   * the node is marked as a leaf so it cannot be expanded.
   */
  private ScriptSlotEntry createPropertyEntry(String key, Scriptable js, String parententryId) {
    Object varValue = null;
    try {
      varValue = ScriptableObject.getProperty(js, key);
    } catch (Exception ex) {
      return null;
    }

    if (varValue instanceof BaseFunction) {
      return null;
    }

    String id;
    if (parententryId != null) {
      id = parententryId + "/" + key;
    } else {
      id = key;
    }
    ScriptSlotEntry slotEntry = new ScriptSlotEntry(id);
    slotEntry.setDebugLocationId(debugLocationId);
    slotEntry.setKey(key);

    try {
      slotEntry.setType(toDisplayType(varValue));
      slotEntry.setDisplayValue(toDisplayVariable(varValue));
      slotEntry.setLeaf(isLeaf(varValue));
    } catch (Exception ex) {
      slotEntry.setDisplayValue(ex.getClass().getSimpleName() + " : " + ex.getMessage());
      slotEntry.setLeaf(true);
    }

    slotEntry.setParentSlotEntryId(parententryId);
    return slotEntry;
  }

  /**
   * The keys are copied into a Vector because the list from Arrays.asList has a fixed size and
   * _popStack removes from it.
   */
  protected Object findObjectForEntryId(Scriptable scope, String entryId) {
    String[] split = entryId.split("/");

    List<String> stack = new Vector<String>(Arrays.asList(split));
    return _popStack(stack, scope);
  }

  /**
   * Keys are consumed from the front, and each step must start from a Scriptable or an
   * IllegalArgumentException is thrown. A bracketed key such as "[3]" is read by index 3. A
   * bracketed key that is not a number is logged and becomes null. That null, or a null from
   * getProperty, then ends the walk with an IllegalArgumentException.
   */
  protected Object _popStack(List<String> stack, Object js) {
    Object current = js;
    while (!stack.isEmpty()) {
      String key = stack.remove(0);
      if (!(current instanceof Scriptable)) {
        throw new IllegalArgumentException("Not a Scriptable Object");
      }
      if (key.startsWith("[")) {
        int index = -1;
        try {
          index = Integer.parseInt(key.substring(1, key.length() - 1));
          current = ScriptableObject.getProperty((Scriptable) current, index);
        } catch (NumberFormatException ex) {
          current = null;
          log.debug("Unable to parse integer : '" + key + "'");
        }
      } else {
        current = ScriptableObject.getProperty((Scriptable) current, key);
      }
      if (current == null) {
        throw new IllegalArgumentException("Unable to find object for id : " + key);
      }
    }
    return current;
  }

  /**
   * The order of the checks decides the text. Containers show their size, so a three-element array
   * shows "3 element(s)". Strings are quoted, and NOT_FOUND shows "Not yet initialized". The
   * container checks come before the generic Scriptable branches so that arrays and property maps
   * are not shown by class name.
   */
  public static String toDisplayVariable(Object val) {
    if (val == null) {
      return "NULL";
    }
    if (val instanceof Undefined) {
      return "Undefined";
    }
    if (val instanceof NativeArray) {
      return "" + ((NativeArray) val).getLength() + " element(s)";
    }
    if (val instanceof JSProperties) {
      return "" + ((JSProperties) val).getHashtable().size() + " element(s)";
    }
    if (val instanceof Map) {
      return "" + ((Map) val).size() + " element(s)";
    }
    if (val instanceof Set) {
      return "" + ((Set) val).size() + " element(s)";
    }
    if (val == UniqueTag.NOT_FOUND) {
      return "Not yet initialized";
    }
    if (val instanceof String) {
      return "\"" + val.toString() + "\"";
    }
    if (val instanceof IdScriptableObject) {
      return ((String) ((IdScriptableObject) val).getDefaultValue(String.class));
    }
    if (val instanceof Scriptable) {
      // A wrapped Java object that has a prototype is shown by the converter's type name for the
      // unwrapped value, and any other Scriptable by its class name.
      if (val instanceof Wrapper && ((Scriptable) val).getPrototype() != null) {
        return TypeConverter.getSharedConverter().getBestMatchingTypeForObject(((Wrapper) val).unwrap());
      } else {
        return ((Scriptable) val).getClassName();
      }
    }
    return val.toString();
  }

  /**
   * Sets are reported as "Array" and JSProperties as "Map", which matches how getSubEntries
   * expands them. Null, undefined and not-found values have an empty type, and a Scriptable
   * without a prototype is typed "Prototype".
   */
  public static String toDisplayType(Object val) {
    if (val == null) {
      return "";
    }
    if (val instanceof Undefined) {
      return "";
    }
    if (val instanceof NativeArray) {
      return "Array";
    }
    if (val instanceof JSProperties) {
      return "Map";
    }
    if (val instanceof Map) {
      return "Map";
    }
    if (val instanceof Set) {
      return "Array";
    }
    if (val instanceof Number) {
      return "Number";
    }
    if (val == UniqueTag.NOT_FOUND) {
      return "";
    }
    if (val instanceof IdScriptableObject) {
      return ((IdScriptableObject) val).getClassName();
    }
    if (val instanceof Scriptable) {
      if (((Scriptable) val).getPrototype() != null) {
        return ((Scriptable) val).getPrototype().getClassName();
      } else {
        return "Prototype";
      }
    }
    return TypeConverter.getSharedConverter().getBestMatchingTypeForObject(val);
  }

  /**
   * Containers are expandable, while null, undefined, numbers, strings, booleans and not-found
   * values are leaves. Every other value falls through to false, including Java objects that are
   * not Scriptable and every Scriptable except Date.
   */
  protected boolean isLeaf(Object val) {
    if (val == null) {
      return true;
    }
    if (val instanceof Undefined) {
      return true;
    }
    if (val instanceof NativeArray) {
      return false;
    }
    if (val instanceof JSProperties) {
      return false;
    }
    if (val instanceof Map) {
      return false;
    }
    if (val instanceof Set) {
      return false;
    }
    if (val instanceof Number) {
      return true;
    }
    if (val == UniqueTag.NOT_FOUND) {
      return true;
    }
    if (val instanceof String) {
      return true;
    }
    if (val instanceof Boolean) {
      return true;
    }
    if (val instanceof Scriptable) {
      // Special exception for Date Objects :
      if ("date".equalsIgnoreCase(((Scriptable) val).getClassName())) {
        return true;
      }

    }
    return false;

  }

  /**
   * Own ids, getter names from ScriptablePropertiesExtractor and, for a wrapped IPropertyBean, its
   * property names are collected in turn. No de-duplication is done, so a key present in more than
   * one source is listed more than once. A wrapped Set discards everything collected so far and is
   * expanded as a set.
   */
  private ScriptSlotEntry[] expandScriptable(Scriptable scriptable, String parentId) {
    Vector<ScriptSlotEntry> entries = new Vector<ScriptSlotEntry>();
    Object[] keys = scriptable.getIds();
    if (keys != null) {
      for (Object key : keys) {
        ScriptSlotEntry subSlotEntry = createPropertyEntry(key.toString(), scriptable, parentId);
        if (subSlotEntry != null) {
          entries.add(subSlotEntry);
        }
      }
    }
    // Get all getters :
    String[] atts = ScriptablePropertiesExtractor.extractsGetters(scriptable);
    if (atts != null) {
      for (String key : atts) {
        ScriptSlotEntry subSlotEntry = createPropertyEntry(key.toString(), scriptable, parentId);
        if (subSlotEntry != null) {
          entries.add(subSlotEntry);
        }
      }
    }
    if (scriptable instanceof Wrapper) {
      Object unwrapped = ((Wrapper) scriptable).unwrap();
      if (unwrapped instanceof IPropertyBean) {
        Set<String> keySets = ((IPropertyBean) unwrapped).getProperties().keySet();
        for (String propertyName : keySets) {
          ScriptSlotEntry subSlotEntry = createPropertyEntry(propertyName, scriptable, parentId);
          if (subSlotEntry != null) {
            entries.add(subSlotEntry);
          }
        }
      } else if (unwrapped instanceof Set) {
        return expandSet((Set) unwrapped, parentId);
      }

    }

    ScriptSlotEntry[] result = new ScriptSlotEntry[entries.size()];
    return entries.toArray(result);
  }

  private ScriptSlotEntry[] expandArray(Scriptable array, String parentId) {
    Vector<ScriptSlotEntry> entries = new Vector<ScriptSlotEntry>();
    // The length is parsed as a double and then truncated to an int, so the value "3.0" gives 3.
    int length = (int) Double.parseDouble(array.get("length", null).toString());
    for (int ii = 0; ii < length; ii++) {
      // Elements are read by index on the array itself with get, not through
      // ScriptableObject.getProperty.
      Object currVal = array.get(ii, null);
      // For parent "list" and index 2 the id is "list/[2]", which _popStack later resolves by
      // index.
      ScriptSlotEntry subSlotEntry = new ScriptSlotEntry(parentId + "/[" + ii + "]");
      subSlotEntry.setDebugLocationId(debugLocationId);
      subSlotEntry.setKey("[" + ii + "]");
      try {
        subSlotEntry.setType(toDisplayType(currVal));
        subSlotEntry.setDisplayValue(toDisplayVariable(currVal));
        subSlotEntry.setLeaf(isLeaf(currVal));
      } catch (Exception ex) {
        subSlotEntry.setDisplayValue(ex.getClass().getSimpleName() + " : " + ex.getMessage());
        subSlotEntry.setLeaf(true);
      }
      subSlotEntry.setParentSlotEntryId(parentId);
      entries.add(subSlotEntry);
    }

    ScriptSlotEntry[] result = new ScriptSlotEntry[entries.size()];
    return entries.toArray(result);
  }

  private ScriptSlotEntry[] expandSet(Set<?> array, String parentId) {
    Vector<ScriptSlotEntry> entries = new Vector<ScriptSlotEntry>();
    Iterator<?> it = array.iterator();
    // Positions follow the set's iteration order, so the "[n]" labels depend on the set
    // implementation and are not stable across calls if that order changes.
    int ii = 0;
    while (it.hasNext()) {
      Object currVal = it.next();
      ScriptSlotEntry subSlotEntry = new ScriptSlotEntry(parentId + "/[" + ii + "]");
      subSlotEntry.setDebugLocationId(debugLocationId);
      subSlotEntry.setKey("[" + ii + "]");
      try {
        subSlotEntry.setType(toDisplayType(currVal));
        subSlotEntry.setDisplayValue(toDisplayVariable(currVal));
        subSlotEntry.setLeaf(isLeaf(currVal));
      } catch (Exception ex) {
        subSlotEntry.setDisplayValue(ex.getClass().getSimpleName() + " : " + ex.getMessage());
        subSlotEntry.setLeaf(true);
      }
      subSlotEntry.setParentSlotEntryId(parentId);
      ii++;
      entries.add(subSlotEntry);
    }

    ScriptSlotEntry[] result = new ScriptSlotEntry[entries.size()];
    return entries.toArray(result);
  }

  private ScriptSlotEntry[] expandMap(Map<?, ?> map, String parentId) {
    Vector<ScriptSlotEntry> entries = new Vector<ScriptSlotEntry>();
    Iterator<?> enumKeys = map.keySet().iterator();
    if (enumKeys != null) {
      while (enumKeys.hasNext()) {
        Object currKey = enumKeys.next();
        Object currVal = map.get(currKey);
        // The key's toString is used for both the id segment and the label, so the map key "a"
        // under parent "m" gives the id "m/a".
        ScriptSlotEntry subSlotEntry = new ScriptSlotEntry(parentId + "/" + currKey);
        subSlotEntry.setDebugLocationId(debugLocationId);
        subSlotEntry.setKey(currKey.toString());
        try {
          subSlotEntry.setType(toDisplayType(currVal));
          subSlotEntry.setDisplayValue(toDisplayVariable(currVal));
          subSlotEntry.setLeaf(isLeaf(currVal));
        } catch (Exception ex) {
          subSlotEntry.setDisplayValue(ex.getClass().getSimpleName() + " : " + ex.getMessage());
          subSlotEntry.setLeaf(true);
        }
        subSlotEntry.setParentSlotEntryId(parentId);
        entries.add(subSlotEntry);
      }
    }
    ScriptSlotEntry[] result = new ScriptSlotEntry[entries.size()];
    return entries.toArray(result);
  }

}
