/*
 * Forwards a named custom event and its properties to the notification center MBean by finding the
 * first MBean server in this JVM and invoking its generateCustomEvent operation through
 * MBeanInvoker.
 */
package ch.dunes.vso.webservice;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.mbean.util.MBeanInvoker;

import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Helper to send custom events to the notification center MBean.
 */
public class InvokerHelper {
  /**
   * Constructor for InvokerHelper.
   */
  public InvokerHelper() {
    super();
  }

  public static void sendCustomEvent(String eventName, Properties eventProperties)
   throws DunesMBeanException, MalformedObjectNameException {
     // Takes the first server found in this JVM; if none is registered, next() throws
     // NoSuchElementException.
     MBeanServer server = MBeanServerFactory.findMBeanServer(null).iterator().next();
     MBeanInvoker invoker = new MBeanInvoker(server);

     ObjectName mbean = new ObjectName("dunes:name=NotificationCenter");

     // Each type name here must match the argument at the same index in params, in the same order.
     String[] sign = new String[]{"java.lang.String","java.lang.String","java.util.Properties"};
     Object[] params = new Object[]{"external",eventName,eventProperties};

     String methodName = "generateCustomEvent";

     invoker.invokeMBean(mbean,methodName,params,sign);
  }
}
