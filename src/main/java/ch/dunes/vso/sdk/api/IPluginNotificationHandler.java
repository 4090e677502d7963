package ch.dunes.vso.sdk.api;

/** Where a plug-in tells the server that its objects changed, and sends messages to the session's user. */
public interface IPluginNotificationHandler {

	void notifyElementUpdated(String type, String id);

	void notifyElementDeleted(String type, String id);

	void notifyElementInvalidate(String type, String id);

	void notifyMessage(ErrorLevel severity, String type, String id, String message);

	String getSessionID();
}
