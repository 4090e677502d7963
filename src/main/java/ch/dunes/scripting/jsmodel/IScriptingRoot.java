/*
 * Rhino Scriptable that also supplies an IVSOFactoryClient to code holding the scripting root.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.client.IVSOFactoryClient;

import org.mozilla.javascript.Scriptable;

public interface IScriptingRoot extends Scriptable {

	  public abstract IVSOFactoryClient getVSOFactoryClient();

}
