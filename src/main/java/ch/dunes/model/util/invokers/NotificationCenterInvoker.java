/*
 * Sends change notices about DunesObject instances to the MBean registered as
 * dunes:name=NotificationCenter. Each public method invokes the operation of the same name with
 * one argument and returns nothing. That argument is either the DunesObject itself or, for a
 * parent update, only an id string. The MBean server is found once in the constructor and shared
 * by all calls. Every method maps the checked JMX exceptions to the same DunesMBeanException
 * codes, so callers handle one exception type.
 */
package ch.dunes.model.util.invokers;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.dunes.DunesObject;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * JMX Invoker, das mit dem NotificationCenter MBean der Sender und Empfänger von
 * Nachrichten ist
 */
public class NotificationCenterInvoker
{
    private MBeanServer mbeanServer = null;

    /**
     * Setzen den MBeanServer zum Benutzen.
     */
    public NotificationCenterInvoker() {
        // Takes the first MBean server registered in the JVM. If none is registered yet, next()
        // throws NoSuchElementException, so this object must be created after the server exists.
        mbeanServer =
            MBeanServerFactory.findMBeanServer(null).iterator().
            next();
    }

    /**
     * Invokes notifyDunesObjectInsertedInRoot. The signature names the DunesObject class itself,
     * so the operation declared for DunesObject is matched even when object is a subclass
     * instance.
     */
    public void notifyDunesObjectInsertedInRoot(DunesObject object)
        throws DunesMBeanException
    {
        try{
            ObjectName objName =
                new ObjectName("dunes:name=NotificationCenter");

            Object[] params = { object };

            String[] sig = { "ch.dunes.model.dunes.DunesObject" };

            mbeanServer.invoke(objName, "notifyDunesObjectInsertedInRoot",
                               params, sig);
        } catch (MalformedObjectNameException ex) {
            // The constant name is well formed, so this branch exists only because the ObjectName
            // constructor declares the checked exception. The branches below cover a missing MBean
            // (2), an exception from the operation (4) and a reflection failure (5).
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, 
                                          ex);
        } catch (MBeanException ex) {
            // MBeanException is raised when the NotificationCenter operation itself throws a
            // checked exception; it is handed with code 4 to DunesMBeanException.
            throw new DunesMBeanException(4L, 
                                          ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * Counterpart of the insert notice, for an object removed from the root. It uses the same
     * argument, signature and error mapping.
     */
    public void notifyDunesObjectRemovedInRoot(DunesObject object)
        throws DunesMBeanException
    {
        try{
            ObjectName objName =
                new ObjectName("dunes:name=NotificationCenter");

            Object[] params = { object };

            String[] sig = { "ch.dunes.model.dunes.DunesObject" };

            mbeanServer.invoke(objName, "notifyDunesObjectRemovedInRoot", 
                               params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, 
                                          ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, 
                                          ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * Nothing is returned, so apart from an exception the caller cannot tell what the update
     * notice caused.
     */
    public void notifyDunesObjectUpdated(DunesObject object)
        throws DunesMBeanException
    {
        try{
            ObjectName objName =
                new ObjectName("dunes:name=NotificationCenter");

            Object[] params = { object };

            String[] sig = { "ch.dunes.model.dunes.DunesObject" };

            mbeanServer.invoke(objName, "notifyDunesObjectUpdated",
                               params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, 
                                          ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, 
                                          ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * Same shape as the update notice; only the operation name string differs. Renaming an
     * operation on the MBean must be mirrored here, because these names are not checked at compile
     * time.
     */
    public void notifyDunesObjectDeleted(DunesObject object)
        throws DunesMBeanException
    {
        try{
            ObjectName objName =
                new ObjectName("dunes:name=NotificationCenter");
                    
            Object[] params = { object };

            String[] sig = { "ch.dunes.model.dunes.DunesObject" };

            mbeanServer.invoke(objName, "notifyDunesObjectDeleted",
                               params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, 
                                          ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, 
                                          ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

    /**
     * Only the parent's id is sent, so the signature is java.lang.String. A null parentId reaches
     * invoke as a null argument.
     */
    public void notifyDunesParentObjectUpdated(String parentId)
        throws DunesMBeanException
    {
        try{
            ObjectName objName =
                new ObjectName("dunes:name=NotificationCenter");

            Object[] params = { parentId };

            String[] sig = { "java.lang.String" };

            mbeanServer.invoke(objName, "notifyDunesParentObjectUpdated", 
                               params, sig);
        } catch (MalformedObjectNameException ex) {
            throw new DunesMBeanException(3L, ex);
        } catch (InstanceNotFoundException ex) {
            throw new DunesMBeanException(2L, 
                                          ex);
        } catch (MBeanException ex) {
            throw new DunesMBeanException(4L, 
                                          ex);
        } catch (ReflectionException ex) {
            throw new DunesMBeanException(5L, ex);
        }
    }

   
}
