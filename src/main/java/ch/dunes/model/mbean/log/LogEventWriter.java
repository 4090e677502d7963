package ch.dunes.model.mbean.log;

import ch.dunes.ejb.util.EJBHomeFactory;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.ejb.client.entities.local.ConfigItemLocal;
import ch.dunes.model.ejb.client.entities.local.ConfigItemLocalHome;
import ch.dunes.model.ejb.client.sessions.LogFactory;
import ch.dunes.model.ejb.client.sessions.LogFactoryHome;
import ch.dunes.model.util.VersionReader;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;

import org.jboss.naming.NonSerializableFactory;
import org.jboss.system.ServiceMBeanSupport;

/**
 * JBoss service that exposes log insertion through JNDI and listens for ServerChecker
 * notifications.
 */
public class LogEventWriter extends ServiceMBeanSupport implements LogEventWriterMBean, NotificationListener
{

  /**
   * Null until a server-valid notification arrives or the first insert looks it up.
   */
  private LogFactory logFactory = null;

  // Javadoc inherited from ServiceMBeanSupport
  @Override
  protected void startService() throws Exception
  {
    // Any failure here is only logged, so the service still starts, possibly unbound.
    try
    {
      // The listener is registered before binding, so a bind failure does not stop notification
      // handling.
      registerEndDeployementNotification();

      bind();
      log.debug("LogEventWriter started");
    }
    catch (Exception ex)
    {
      log.error("Unable to initialize the LogEventWriter MBean", ex);
    }
  }

  // Javadoc inherited from ServiceMBeanSupport
  @Override
  protected void stopService() throws Exception
  {
    // Both calls catch and log their own errors, so stopping always reaches the end.
    unbind();
    unregisterEndDeployementNotification();

    end();
    log.debug("LogEventWriter stopped");
  }

  /* (non-Javadoc)
   * @see ch.dunes.model.mbean.log.ILogEventWriter#insertLogEvent(int, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  public LogEvent insertLogEvent(int severity,
                                 String shortDescription,
                                 String longDescription,
                                 String originatorUri,
                                 String originatorUserName,
                                 String originatorId)
  {
    LogEvent retLogEvent = null;

    try
    {
      // If the lookup fails, logFactory stays null and the call below throws, which the catch
      // turns into a null return.
      checkLogFactory();
      retLogEvent = logFactory.insertLogEvent(severity,
                                              shortDescription,
                                              longDescription,
                                              originatorUri,
                                              originatorUserName,
                                              originatorId);
    }
    catch (Exception ex)
    {
      log.error("Unable to insert a LogEvent", ex);
      // Null means the event was not stored; callers must handle it.
      retLogEvent = null;
    }

    return retLogEvent;
  }

  public String getName()
  {
    return "LogEventWriter";
  }

  @Override
  protected ObjectName getObjectName(MBeanServer server, ObjectName name)
    throws MalformedObjectNameException
  {
    // Falls back to dunes:name=LogEventWriter when the deployer gives no name.
    return name == null ? OBJECT_NAME : name;
  }

  /**
   * Bind the service interface to the JNDI tree.
   */
  private void bind() throws NamingException
  {
    // Create the jndi name
    InitialContext rootCtx = new InitialContext();
    // The true argument creates missing subcontexts, and the live instance is bound rather than a
    // serialized copy.
    Name fullName = rootCtx.getNameParser("").parse(JNDI_INTERNAL_NAME);
    // Rebind the non-serializable version
    NonSerializableFactory.rebind(fullName, this, true);
  }

  /**
   * Unbind the service interface from the JNDI tree.
   */
  private void unbind()
  {
    try
    {
      InitialContext rootCtx = new InitialContext();
      // Both the JNDI entry and the factory's own registration must go; if the first throws, the
      // second is skipped.
      rootCtx.unbind(JNDI_INTERNAL_NAME);
      NonSerializableFactory.unbind(JNDI_INTERNAL_NAME);
    }
    catch (NamingException ex)
    {
      log.error("Failed to unbind", ex);
    }
  }

  /**
   * @see javax.management.NotificationListener#handleNotification(javax.management.Notification, java.lang.Object)
   */
  public void handleNotification(Notification notif, Object handback)
  {
    // Only this type, compared case-insensitively, is handled; each one replaces the current
    // factory and logs the product info again.
    if ("com.vmware.vco.server-valid".equalsIgnoreCase(notif.getType()))
    {
      try
      {
        LogFactoryHome home = (LogFactoryHome) EJBHomeFactory.getFactory()
          .lookUpHome(LogFactoryHome.class, "vso/LogFactory");
        logFactory = home.create();

        logProductInfo();
      }
      catch (final Exception ex)
      {
        log.warn("Unable to initialize LogEventWriter", ex);
      }
    }
  }

  /**
   * Register this class to the notifications sent by the ServerChecker MBean.
   */
  private void registerEndDeployementNotification()
  {
    try
    {
      // The handback is the class name, and removal must pass the same filter and handback to
      // match this registration.
      getServer().addNotificationListener(new ObjectName("dunes:name=ServerChecker"),
                                          this,
                                          null,
                                          getClass().getName());
    }
    catch (Exception ex)
    {
      log.error("Unable to add a notification listener");
    }
  }

  /**
   * Unregister this class from the notifications sent by the ServerChecker MBean.
   */
  private void unregisterEndDeployementNotification()
  {
    try
    {
      getServer().removeNotificationListener(new ObjectName("dunes:name=ServerChecker"),
                                             this,
                                             null,
                                             getClass().getName());
    }
    catch (Exception ex)
    {
      log.error("Unable to remove a notification listener");
    }
  }

  private void end()
  {
  }

  /**
   * Check the reference to the LogFactory EJB.
   * If the reference is null a new reference is taken and stored in this class.
   */
  private void checkLogFactory()
  {
    try
    {
      if (logFactory == null)
      {
        LogFactoryHome home = (LogFactoryHome) EJBHomeFactory.getFactory()
          .lookUpHome(LogFactoryHome.class, "vso/LogFactory");
        logFactory = home.create();
      }
    }
    catch (Exception ex)
    {
      // logFactory stays null, so the next insert tries the lookup again.
      log.warn("Unable to lookup LogFactory", ex);
    }
  }

  /**
   * Get the product version currently installed.
   * @return the current installed version. NOT NULL
   */
  private String getInstalledVersion()
  {
    final String version = VersionReader.getVersion();
    // Never returns null, so the boot message prints an empty version instead of null.
    return version != null ? version : "";
  }

  /**
   * @return the current license key installed.
   */
  private String getLicenseKey()
  {
    String lic = null;
    try
    {
      final ConfigItemLocal licItem = findConfigItemForId("item_lic_key");
      if (licItem != null)
      {
        lic = licItem.getItemValue();
      }
    }
    catch (Exception ex)
    {
      log.warn("Unable to get config item", ex);
    }

    return lic;
  }

  /**
   * @return the customer name of the current license.
   */
  private String getLicenseCustomerName()
  {
    String lic = null;
    try
    {
      final ConfigItemLocal licItem = findConfigItemForId("item_lic_customername");
      if (licItem != null)
      {
        lic = licItem.getItemValue();
      }
    }
    catch (Exception ex)
    {
      log.warn("Unable to get config item", ex);
    }

    return lic;
  }

  /**
   * Find a config item for a given ID.
   * @param anId the ID to look for.
   * @return a configItem instance or null if the item is not found.
   */
  private ConfigItemLocal findConfigItemForId(String anId)
  {
    ConfigItemLocal entity = null;

    // A null id, a missing item or any lookup failure all yield null.
    if (anId != null)
    {
      try
      {
        final ConfigItemLocalHome home = (ConfigItemLocalHome) EJBHomeFactory.getFactory()
          .lookUpHome(ConfigItemLocalHome.class, "vso-local/ConfigItem");
        entity = home.findByPrimaryKey(anId);
      }
      catch (Exception ex)
      {
        entity = null;
      }
    }

    return entity;
  }

  /**
   * Log out the versions of the product
   */
  private void logProductInfo()
  {
    log.info("============================= VMO server booted =============================");
    log.info("VMO server version '" + getInstalledVersion() + "'");
  }
}
