/*
 * Sends script log messages to MBeans on the first MBean server found in the JVM. doLog calls
 * generateLogMessage on PolicyLogCenter through MBeanInvoker, while doServerLog calls
 * insertLogEvent on LogEventWriter directly and turns the originator into a URI. Neither method
 * throws: failures are ignored, logged or printed, and then dropped.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.mbean.util.MBeanInvoker;
import ch.dunes.model.URIGenerator;

import java.util.NoSuchElementException;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.jboss.logging.Logger;

/**
 * Log helper class.
 *
 */
public class LogHelper {

	/**
	 * Does the log.
	 * 
	 * @param id
	 * @param text
	 * @param severity
	 */
	public static void doLog(String id, String text, int severity) {
		try {
			// findMBeanServer(null) returns every registered server; when there is none, next()
			// throws NoSuchElementException, which the first catch turns into a silent no-op.
			MBeanServer server = MBeanServerFactory.findMBeanServer(null).iterator().next();
			MBeanInvoker invoker = new MBeanInvoker(server);
			ObjectName target = new ObjectName("dunes:name=PolicyLogCenter");
			// Must line up with args: id, then severity as an int, then text, an order different
			// from the method's own parameters.
			String[] sign = { "java.lang.String", "int", "java.lang.String" };
			Object[] args = { id, new Integer(severity), text, };
			String action = "generateLogMessage";
			invoker.invokeMBean(target, action, args, sign);
		} catch (NoSuchElementException e) {
			// if no mbean server is found don't care
		} catch (Exception e) {
			Logger.getLogger(LogHelper.class).error("Unable to post policy log : reason : " + e, e);
		}
	}

	/**
	 * Adds the server log.
	 * 
	 * @param ownerId
	 * @param text
	 * @param priority
	 * @param originator
	 * @param uName
	 * @param desc
	 */
	public static void doServerLog(String ownerId, String text, int priority, Object originator, String uName, String desc) {
		try {
			// A missing description repeats the message text.
			if (desc == null) {
				desc = text;
			}

			// Unlike in doLog, a missing MBean server here lands in the outer catch and prints a
			// stack trace.
			MBeanServer server = MBeanServerFactory.findMBeanServer(null).iterator().next();
			try {
				ObjectName target = new ObjectName("dunes:name=LogEventWriter");
				// Six types matching the six args below in order; only priority is an int.
				String[] sign = { "int", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String" };
				String uri = null;
				if (originator != null) {
					// Stays null when no originator is given and is then passed as the elementRef
					// argument.
					uri = URIGenerator.toUri(originator).toString();
				}
				Object[] args = {
				// priority
				new Integer(priority),
				// message
				text,
				// description
				desc,
				// elementRef
				uri,
				// user name
				uName,
				// ownerId
				ownerId };
				String action = "insertLogEvent";
				server.invoke(target, action, args, sign);
			} catch (MalformedObjectNameException e) {
				e.printStackTrace();
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}
}
