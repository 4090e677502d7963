package ch.dunes.model.ejb.server.helper;

import ch.dunes.messaging.PolicyMessageHelper;
import ch.dunes.model.IModelObject;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.util.DunesServerException;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.jboss.logging.Logger;

/**
 * Delegate to notify the client about updates on <code>ServerDunesObject</code>  
 */
public class DunesObjectJMSHelper {
    
    private Logger log = Logger.getLogger(this.getClass().getName());
    private ServerDunesObject serverObject;
    private MessageProducer producer;
    private Session session;
    
    /**
     * Session id passed along with every message
     */
    private String factorySessionId;
    
    public DunesObjectJMSHelper( Session session, MessageProducer producer,
    			ServerDunesObject aSrvObj, String factorySessionId ) {
        this.producer = producer;
        this.session = session;
        serverObject = aSrvObj;
        this.factorySessionId = factorySessionId;
    }
    
    /**
     * Notify the client that an object has been added on this object 
     * @param object
     * @param notifyLocalClient 
     */
    protected void notifyDunesObjectInsertedInRoot( IModelObject object, boolean notifyLocalClient ) {
        try {
            postDunesObjectChanged( serverObject.getId() , "ins-root", 
                    "this", object, notifyLocalClient );
        }
        catch ( Exception ex ) {
            log.error( "Unable to notify insert root", ex );
        }
    }

    /**
     * Notify the client that an object has been removed on this object 
     * @param object
     * @param notifyLocalClient 
     */
    protected void notifyDunesObjectRemovedInRoot( IModelObject object, boolean notifyLocalClient ) {
        try {
            postDunesObjectChanged( serverObject.getId() , "rm-root", 
                    "this", object, notifyLocalClient );
        }
        catch ( Exception ex ) {
            log.error( "Unable to notify remove root", ex );
        }
    }    
    
    /**
     * Notify the client that an attribute has been updated on this object 
     * @param object
     * @param notifyLocalClient 
     */
    protected void notifyDunesObjectUpdated( IModelObject object, boolean notifyLocalClient ) {
        try {
            postDunesObjectChanged( object.getId(), "edit", 
                    "this", object, notifyLocalClient );
        }
        catch ( Exception ex ) {
            log.error( "Unable to notify update", ex );
        }
    }

    /**
     * Notify the client that this object has been removed 
     * @param object
     * @param notifyLocalClient 
     */
    protected void notifyDunesObjectDeleted( IModelObject object, boolean notifyLocalClient ) {
        try {
            postDunesObjectChanged( 	object.getId(), "del", 
                    					"this", null, notifyLocalClient );
        }
        catch ( Exception ex ) {
            log.error( "Unable to notify delete", ex );
        }
    }

    /**
     * Notify the client that the parent for this object has been updated 
     * @param parentId
     * @param notifyLocalClient 
     */
    protected void notifyDunesParentObjectUpdated( String parentId, boolean notifyLocalClient ) {
        try {
            postDunesObjectChanged( parentId, "edit", 
                    "this", null, notifyLocalClient );
        }
        catch ( Exception ex ) {
            log.error( "Unable to notify parent update", ex );
        }
    }
    
    protected void sendAdminMessage( int mode, String text )
    	throws RemoteException, DunesServerException {
		try {
			Message mess = PolicyMessageHelper.createAdminMessage( session, mode, text,  factorySessionId);
			producer.send( mess, 1, 8, 600000L );
		}
		catch ( Exception ex ) {
			log.warn( "Unable to send admin message (Reason : " + ex.getMessage() + ")" );
			log.debug("Unable to send admin message",ex);            
		}   
    }

    
    /**
     * Post a JMS message of an update on this object
     * @param objectId id of the object that was modified
     * @param op operator in the message (ie. del)
     * @param target targeted object in the policy change (ie. this)
     * @param value value in the message
     * @param notifyLocalClient notify the client on the same machine
     */
    private void postDunesObjectChanged( 	
                                           String objectId, String op, String target, 
                                           Serializable value, boolean notifyLocalClient ) {
        
        if ( producer != null ) {
	        try {
	            log.trace("-- notify dunes model changes : '" + op + "' on object : " + objectId);
	            Message mess = PolicyMessageHelper.createObjectChangedMessage(
	                    	session, objectId, op, target, value,  factorySessionId);
	
	            producer.send( mess, 1, 5, 600000L );
	            
	        } 
	        catch ( JMSException e ) {
	            log.error( "JMS Error : Cannot deliver object to client , reason : " + e , e);
	        }
        }
    }

    
}
