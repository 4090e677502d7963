/*
 * Supplies the scripting API model read by the inherited XML reader to views and to the editor's
 * autocompletion. The constructor loads the data at once, and a lazily created shared instance
 * serves callers that do not need their own. A completion request is matched on the typed text and
 * turned into items built from object, method and attribute descriptions by the addToCompletion
 * overloads. Registered listeners are told of a change whenever didChange runs, through
 * fireApiDatasourceChanged.
 */
package ch.dunes.vso.api.view;

import ch.dunes.gui.jedit.AutocompletionItem;
import ch.dunes.scripting.api.AttributeDescription;
import ch.dunes.scripting.api.MethodDescription;
import ch.dunes.scripting.api.ObjectDescription;
import ch.dunes.scripting.api.SDKModule;
import ch.dunes.scripting.api.xml.ApiXmlReader;

import java.util.Iterator;
import java.util.Vector;

public class ApiDatasource extends ApiXmlReader implements ViewDatasource {

	/**
	 * Created on the first call to getDefaultApiDatasource and reused by every later call.
	 */
	private static ApiDatasource _default = null;
	
	/**
	 * A Vector, so each add and remove call is synchronized on the list itself.
	 */
	private Vector<ViewDatasourceListener> listeners = new Vector<ViewDatasourceListener>();
	
	public static ApiDatasource getDefaultApiDatasource(){
		if(_default==null) {
			_default = new ApiDatasource();
		}
		return _default;
	}

	/**
	 * Calls load right after the superclass constructor, so any instance, shared or not, answers
	 * queries from loaded data.
	 */
	public ApiDatasource(){
		super();
		load();
	}
	
	/*
	 * ********************* AutoCompletion ************************
	 */
	public Vector<AutocompletionItem> getAllPossibleCompletion(String code) {
		// Chooses items by the exact text typed. "Server." and "System." list that object's
		// methods and attributes. "System.getModule(" lists module names as plain strings. Any
		// other text ending in a dot is looked up as an object name. Anything else, null included,
		// falls through to the top-level entries. The exact matches are tested before the generic
		// trailing-dot case.
		Vector<AutocompletionItem> result = new Vector<AutocompletionItem>();
		if(code!=null && code.equals("Server.")){
			
			ObjectDescription desc = getObjectWithName("Server");
			addToCompletion(result, desc, false);
			
		} else if(code!=null && code.equals("System.")){
			
			ObjectDescription desc = getObjectWithName("System");
			addToCompletion(result, desc, false);
			
		} else if(code!=null && code.equals("System.getModule(")){
			
			// type 4: server module
			for (Iterator<ObjectDescription> iterator = getAllObjects().iterator(); iterator.hasNext();) {
				ObjectDescription m = iterator.next();
				if(m.getType()==ObjectDescription.TYPE_MODULE){
					result.add(AutocompletionItem.createStringItem(m.getName()));
				}
			}
		
		} else if(code!=null && code.endsWith(".")) {
			
			// Strips only the final dot, e.g. "Foo." becomes "Foo". An unknown name leaves the
			// result empty.
			String className = code.substring(0, code.length()-1);
			
			ObjectDescription desc = getObjectWithName(className);
			if(desc!=null){
				addToCompletion(result, desc, false);
			}
		
		} else {
	
			/*
			 * Globale Objekte hinzufuegen
			 */
			ObjectDescription desc = getObjectWithName("System");
			// The name with a dot appended is passed as the second argument, the same form the
			// trailing-dot branch recognises on a later request.
			result.add(AutocompletionItem.createClassItem(desc.getName(), desc.getName()+".", desc.getDescrption()));
			
			desc = getObjectWithName("Server");
			result.add(AutocompletionItem.createClassItem(desc.getName(), desc.getName()+".", desc.getDescrption()));

			/*
			 * Methoden der Module (Typ 4) und Klassen vom Typ 3
			 */
			for (Iterator<ObjectDescription> iterator = getAllObjects().iterator(); iterator.hasNext();) {
				ObjectDescription o = iterator.next();
				if(o.getType()==ObjectDescription.TYPE_MODULE){
					
					// Module methods are offered at top level, each with its autocompletion code
					// and description, as action items rather than method items.
					for (Iterator iter = o.getMethods().iterator(); iter.hasNext();) {
						MethodDescription me = (MethodDescription)iter.next();
						result.add(AutocompletionItem.createActionItem(me.getName(), me.getAutocompletionCode(), me.getDescrption()));
					}
					
				} else if(o.getType()==ObjectDescription.TYPE_OBJECT){
					//FIXME: brauchen wir diesen ?
					String n = o.getName(); 
					// Type-3 classes are listed by bare name, without the trailing dot used for
					// System and Server.
					result.add(AutocompletionItem.createClassItem(n, n, o.getDescrption()));
				}
			}
	
			
			// SDK module objects come last, so the order is System, Server, then module methods
			// and type-3 classes in object order, then SDK objects.
			Iterator<SDKModule> iterator = getAllSKDModules().iterator();
			while (iterator.hasNext()){
				Vector<ObjectDescription> oDesc = iterator.next().getObjectDescriptions();
				for (Iterator iterator2 = oDesc.iterator(); iterator2.hasNext();) {
					desc = (ObjectDescription)iterator2.next();
					result.add(AutocompletionItem.createClassItem(desc.getName(), desc.getName()+".", desc.getDescrption()));
				}
				
			}
		}

		return result;
		
	}
	
	/**
	 * Adds one item per method and then one per attribute. When includeClassItem is set, an item
	 * for the object itself comes first; every caller here passes false.
	 */
	private void addToCompletion(Vector<AutocompletionItem> vector, ObjectDescription description,
			boolean includeClassItem){
		
		if(includeClassItem){
			vector.add(AutocompletionItem.createClassItem(description.getName(), description.getName()+".", description.getDescrption()));
		}
		
		for (Iterator iterator = description.getMethods().iterator(); iterator.hasNext();) {
			addToCompletion(vector, (MethodDescription)iterator.next());
		}
		
		for (Iterator iterator = description.getAttributes().iterator(); iterator.hasNext();) {
			addToCompletion(vector, (AttributeDescription)iterator.next());
		}
	}
	
	
	private void addToCompletion(Vector<AutocompletionItem> vector, MethodDescription desc){
		vector.add(AutocompletionItem.createMethodItem(desc.getName(), desc.getAutocompletionCode(), 
				desc.getDescrption()));
	}
	
	/**
	 * Attributes contribute only their name, with no description.
	 */
	private void addToCompletion(Vector<AutocompletionItem> vector, AttributeDescription desc){
		vector.add(AutocompletionItem.createAttributeItem(desc.getName()));
	}

	
	/*
	 * ******************* ViewDatasource **********************
	 */
	
	public void addApiDatasourceListener(ViewDatasourceListener listener) {
		listeners.add(listener);
	}
	
	public void removeApiDatasourceListener(ViewDatasourceListener listener) {
		listeners.remove(listener);
	}
	
	protected void fireApiDatasourceChanged(){
		// Walks from the end so that a listener removing itself while being notified does not make
		// the loop skip the next one.
		for(int i=listeners.size()-1; i>=0 ; i--){
			ViewDatasourceListener listener = listeners.get(i);
			listener.datasourceChanged(this);
		}
	}
	
	/**
	 * Forwards to fireApiDatasourceChanged, so each listener receives this datasource as the
	 * changed source.
	 */
	protected void didChange() {
		fireApiDatasourceChanged();
	}
}
