package ch.dunes.scripting.common;

/**
 * A scripting object contributed by a plug-in; tells which plug-in it comes from.
 */
public interface ISDKObject {

	public String getPluginName();
}
