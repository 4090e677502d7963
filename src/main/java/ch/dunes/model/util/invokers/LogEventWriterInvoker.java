/*
 * Inserts a log event by calling the insertLogEvent operation of the MBean registered as
 * dunes:name=LogEventWriter, and returns the LogEvent that the operation hands back. The MBean
 * server is found once in the constructor and kept in a field. Each call builds the object name
 * again and turns the four checked JMX exceptions into DunesMBeanException codes.
 */
package ch.dunes.model.util.invokers;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.dunes.LogEvent;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * JMX Invoker, das mit dem LogEventWriter MBean der Sender und Empfänger von
 * Nachrichten ist
 */
public class LogEventWriterInvoker
{
    private MBeanServer mbeanServer = null;

    /**
     * Setzen den MBeanServer zum Benutzen.
     */
    public LogEventWriterInvoker() {
        // findMBeanServer(null) lists every MBean server registered in the JVM. Taking the first
        // one means the constructor throws NoSuchElementException if no server exists yet.
        mbeanServer =
            MBeanServerFactory.findMBeanServer(null).iterator().
            next();
    }

    /**
     * Fügt ein LogEvent über das LogEventWriter MBean ein
     */
    public LogEvent insertLogEvent(int severity, String shortDescription, 
                                   String longDescription, String originatorUri,
                                   String originatorUserName,
                                   String originatorId) 
        throws DunesMBeanException
    {
        try {
            ObjectName objName =
                new ObjectName("dunes:name=LogEventWriter");

            Object[] params = {
                new Integer(severity),
                shortDescription,
                longDescription,
                originatorUri,
                originatorUserName,
                originatorId
            };

            // The signature must list the operation's declared parameter types in order. "int"
            // names the primitive, so the boxed severity is matched against an int parameter, not
            // an Integer one.
            String[] sig = {
                "int",
                "java.lang.String",
                "java.lang.String",
                "java.lang.String",
                "java.lang.String",
                "java.lang.String",
            };
            return (LogEvent)mbeanServer.invoke(objName, "insertLogEvent",
                                                params, sig);
        } catch (MalformedObjectNameException ex) {
            // Codes: malformed name 3, missing MBean 2, exception from the operation 4, reflection
            // failure 5. Unchecked exceptions from invoke pass through unchanged.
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
