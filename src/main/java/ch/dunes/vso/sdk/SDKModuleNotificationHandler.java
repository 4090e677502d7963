/*
 * Turns plugin notifications about elements and messages into JMS messages published through a
 * LocalPublisher. Each message is tagged with the session's id. Element types are qualified with
 * the module name, and a null publisher makes every post a no-op. JMS failures are logged inside
 * the post helpers. notifyElementUpdated and notifyMessage also catch and log any other exception,
 * while notifyElementDeleted and notifyElementInvalidate let them propagate.
 */
package ch.dunes.vso.sdk;

import ch.dunes.jms.LocalPublisher;
import ch.dunes.messaging.SDKMessageHelper;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.vso.sdk.api.ErrorLevel;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;

import org.jboss.logging.Logger;

public class SDKModuleNotificationHandler implements IPluginNotificationHandler {

	private static final Logger log = Logger.getLogger(SDKModuleNotificationHandler.class);
    
	private LocalPublisher notificationPublisher;

	private SDKSession session;
	
	private SDKModuleDescription module;

	public SDKModuleNotificationHandler (SDKModuleDescription module, SDKSession session, LocalPublisher publisher) {
		this.session = session;
		this.notificationPublisher = publisher;
		this.module = module;
	}
	
	private FinderResult createNotificationObject(String type,String id) {
		// A null type yields the module-level type "module:"
		String realType = module.getModuleName()+":";
		if (type!=null) {realType+=type;}
		return new FinderResult(realType,id);
	}
	
	/* (non-Javadoc)
	 * @see ch.dunes.vso.sdk.api.IPluginNotificationHandler#notifyElementUpdated(java.lang.String, java.lang.String)
	 */
	public void notifyElementUpdated(String type,String id) 
	{
		try {
			FinderResult result = createNotificationObject(type,id);
			
			// Both the id and the type sent come from the module-qualified FinderResult, and the
			// result itself travels as the message value.
			postObjectChanged(result.getDunesId(),result.getType(),"sdk-edit","this",result);
		} catch (Exception e) {
			log.warn("Notification for module '"+module.getModuleName()+"' cannot post 'notifyElementUpdated', reason : '"+e.getMessage()+"'");
		}
	}


	/* (non-Javadoc)
	 * @see ch.dunes.vso.sdk.api.IPluginNotificationHandler#notifyElementDeleted(java.lang.String, java.lang.String)
	 */
	public void notifyElementDeleted(String type,String id) 
	{
		// Sends no value, only the id built from the raw type and id plus the module-qualified
		// type.
		postObjectChanged(FinderResult.toDunesId(type, id),module.getModuleName()+":"+type,"sdk-del","this",null);
	}
	
	/* (non-Javadoc)
	 * @see ch.dunes.vso.sdk.api.IPluginNotificationHandler#notifyElementInvalidate(java.lang.String, java.lang.String)
	 */
	public void notifyElementInvalidate(String type,String id) 
	{
		// Invalidate magic FINDER : type:id
		if (id == null) {
			// A null id invalidates the whole module: the object id is the module name and the
			// type is the bare "module:" prefix.
			postObjectChanged(module.getModuleName(),module.getModuleName()+":", "sdk-invalidate", "this", null);
		} else {
			FinderResult magicFinderResult = createNotificationObject(type,id);
			// The id and type are sent as given, while the attached value carries the
			// module-qualified form.
			postObjectChanged(id,type, "sdk-invalidate", "this", magicFinderResult);
		}
	}


	/* (non-Javadoc)
	 * @see ch.dunes.vso.sdk.api.IPluginNotificationHandler#getSessionID()
	 */
	public String getSessionID() 
	{
		return session.getId();
	}
	
	/* (non-Javadoc)
	 * @see ch.dunes.vso.sdk.api.IPluginNotificationHandler#notifyMessage(ch.dunes.vso.sdk.api.ErrorLevel, java.lang.String, java.lang.String, java.lang.String)
	 */
	public void notifyMessage(ErrorLevel severity, String type, String id,String message) 
	{
		try {
			FinderResult result = createNotificationObject(type,id);
			
			postMessage(module.getModuleName(),result.getDunesId(),result.getType(),severity,message);
		} catch (Exception e) {
			log.warn("Notification for module '"+module.getModuleName()+"' cannot post 'notifyMessage', reason : '"+e.getMessage()+"'");
		}
	}


	private void postObjectChanged(String objectId,String objectType,String op,String target,Serializable value)
	{
		if ( notificationPublisher != null )
		{
			try {
				// Requires a session, because getSessionID dereferences it even just to build this
				// log text.
				log.debug("-- notify sdk element changed : '"+op+"' on object '"+objectId+"', session '"+getSessionID()+"'");
				String sessionId = session.getId();
				Message mess = SDKMessageHelper.createSDKElementChangedMessage(sessionId,
																																						notificationPublisher.getSession(),
																																						objectId,
																																						objectType,
																																						op,
																																						value);
				
				// The message is built against the publisher's own JMS session and tagged with the
				// SDK session's id, so both sessions must be open when a notification fires.
				notificationPublisher.publish(mess, 1, 5, 10 * 60 * 1000L);
			}
			catch (JMSException e) 
			{
				log.error("JMS Error : Cannot deliver object to client , reason : "+e,e);
			}
		}
	}

	private void postMessage(String moduleName, String objectId,String objectType,ErrorLevel level ,String message)
	{
		if ( notificationPublisher != null )
		{
			try {
				log.debug("-- notify sdk message : '"+level+"' text : "+message);
				String sessionId = session.getId();
				Message mess = SDKMessageHelper.createSDKMessage(sessionId,
																																						notificationPublisher.getSession(),
																																						moduleName,
																																						objectId,
																																						objectType,
																																						level.getSeverity(),																																						
																																						message);
				notificationPublisher.publish(mess, 1, 5, 10 * 60 * 1000L);

			}
			catch (JMSException e) 
			{
				log.error("JMS Error : Cannot deliver object to client , reason : "+e,e);
			}
		}		
	}

    

}
