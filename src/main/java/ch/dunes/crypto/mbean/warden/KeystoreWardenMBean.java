/*
 * Declares the management interface of KeystoreWarden, with its JNDI binding name and default
 * MBean object name.
 */
package ch.dunes.crypto.mbean.warden;

import javax.management.ObjectName;

import org.jboss.mx.util.ObjectNameFactory;
import org.jboss.system.ServiceMBean;

public interface KeystoreWardenMBean extends ServiceMBean, IKeystoreWarden
{
  static final String      JNDI_KEYSTOREMANAGER_NAME = "java:/dunes/KeystoreManager";


  ObjectName OBJECT_NAME = ObjectNameFactory.create("dunes:name=KeystoreWarden");
}
