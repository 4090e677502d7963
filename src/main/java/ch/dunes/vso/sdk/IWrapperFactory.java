package ch.dunes.vso.sdk;

import org.mozilla.javascript.Scriptable;

/** What wraps a plug-in's Java objects for scripts and unwraps them again (a plug-in module). */
public interface IWrapperFactory {

	Scriptable wrapObject(Object obj, Scriptable scope, String preferedResultType);

	Object unwrapObject(Object obj);

	ClassLoader getWrapperClassLoader();

	String getWrapperName();
}
