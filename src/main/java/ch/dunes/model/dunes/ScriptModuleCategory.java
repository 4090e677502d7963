/*
 * Models a named category that groups script modules. The module list is fetched from the object
 * factory on first request, and each module is pointed back at this category. The list stays
 * cached until invalidate clears it. Lookup by name uses that list, and toString uses the stored
 * name and id.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringTruncator;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

/**
 * <p>
 * {@link ScriptModuleCategory} is a category, which contain a collection of
 * actions.
 * </p>
 */
public class ScriptModuleCategory extends DunesObject {

	// unique serial version UID
	private static final long serialVersionUID = 1L;

	/** the name of the category. */
	public String name;

	/** a description of the category. */
	public String description;

	/**
	 * the collection of action, which are a part of this category. This
	 * collection is lazy loaded.
	 */
	private transient Collection<ScriptModule> scriptModules;

	/**
	 * The constructor for {@link ScriptModuleCategory}.
	 * 
	 * @param id the id of this object.
	 */
	public ScriptModuleCategory(String id) {
		super(id);
	}

	/**
	 * The constructor for {@link ScriptModuleCategory}.
	 * 
	 * @param factory the factory for this object.
	 * @param id the id of this object.
	 */
	public ScriptModuleCategory(IObjectFactory factory, String id) {
		super(factory, id);
	}

	/**
	 * Gets the name of the category.
	 * 
	 * @return the name of the category.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the category.
	 * 
	 * @param newName the new name of the category.
	 */
	public void setName(String newName) {
		// Names longer than 100 characters are cut by the truncator.
		name = StringTruncator.truncate(newName, 100);
	}

	/**
	 * Gets the description of the category.
	 * 
	 * @return the description of the category.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description of the category.
	 * 
	 * @param newDescription the new description of the category.
	 */
	public void setDescription(String newDescription) {
		description = StringTruncator.truncate(newDescription, 1024);
	}

	/**
	 * Gets the collection of actions, which are a part of this category.
	 * 
	 * This collection is lazy loaded.
	 * 
	 * If this collection is <code>null</code> then it will be loaded, using
	 * the default object factory.
	 * 
	 * @return the related actions of this category.
	 */
	public Collection<ScriptModule> getScriptModules() {
		if (this.scriptModules == null) {
			try {
				// Setting each module's category fills its cache and its category id, so that
				// module's getScriptModuleCategory returns this instance without a factory call.
				// On a remote or server error the trace is printed, the list stays null and the
				// next call tries again.
				this.scriptModules = ((IDunesObjectFactory) getFactory()).getScriptModules(this);
				Iterator<ScriptModule> iterator = this.scriptModules.iterator();
				while (iterator.hasNext()) {
					ScriptModule scriptModule = iterator.next();
					scriptModule.setScriptModuleCategory(this);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (DunesServerException e) {
				e.printStackTrace();
			}
		}
		return this.scriptModules;
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// Only the module list is dropped. Name and description stay.
		this.scriptModules = null;
	}

	@Override
	public String getDunesObjectName() {
		return "ScriptModuleCategory";
	}

	/**
	 * Returns script module with specified name contained in this
	 * {@link ch.dunes.model.dunes.ScriptModuleCategory}.
	 * 
	 * @param scriptModuleName The name of the script module to be returned.
	 * 
	 * @return Returns a script module with given name, if no such module is
	 *         contained within this category, null will be returned.
	 */
	public ScriptModule getScriptModuleWithName(String scriptModuleName) {
		// Returns the first module whose name matches exactly and case-sensitively, in the order
		// the factory returned them. The list may be loaded by this call.
		Collection<ScriptModule> scriptModules = getScriptModules();
		if (scriptModules == null) {
			return null;
		}

		Iterator<ScriptModule> iterator = scriptModules.iterator();
		while (iterator.hasNext()) {
			ScriptModule scriptModule = iterator.next();
			if (scriptModule.getName().equals(scriptModuleName)) {
				return scriptModule;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		String name = this.name;

		// Example output: "<ScriptModuleCategory @name='Tools' @id='42'>". A subclass shows its
		// own simple class name.
		return String.format("<%s @name='%s' @id='%s'>", this.getClass()
		    .getSimpleName(), name, getId());
	}
}
