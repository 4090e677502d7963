package ch.dunes.vso.sdk;

import ch.dunes.vso.sdk.api.ErrorLevel;

/**
 * Plug-in notifications that carry the plug-in objects themselves rather than their type and id,
 * with the plug-in name for messages.
 */
public interface IPluginNotificationHandlerInternal {

	void notifyElementUpdated(Object element);

	void notifyElementDeleted(Object element);

	void notifyElementInvalidate(Object element);

	void notifyMessage(String pluginName, Object element, ErrorLevel error, String message);

	String getSessionID();
}
