/*
 * Waits for the ServerChecker MBean to announce that the server is valid, then asks the
 * ScriptingSDK MBean to install the packages shipped with plugins. startService registers this
 * object as a JMX notification listener on the ServerChecker name, and stopService removes that
 * same registration. handleNotification reads the ServerValid attribute again before acting, so
 * the install only runs when the checker reports true at that moment.
 */
package ch.dunes.vso.sdk.mbean;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.jboss.system.ServiceMBeanSupport;

/**
 * Install all SDK plugins. Will only be called if the server is valid.
 */
public class PluginServerInstaller extends ServiceMBeanSupport
    implements PluginServerInstallerMBean, NotificationListener {

  @Override
  protected void startService() throws Exception {
    super.startService();
    registerEndDeployementNotification();
  }

  @Override
  protected void stopService() throws Exception {
    unregisterEndDeployementNotification();
  }

  /**
   * Handle a notification.
   * Install all plugin packages if the server is valid
   * 
   * @param notif
   * @param handback associated object (might be <code>null</code>)
   */
  @Override
  public void handleNotification(Notification notif, Object handback) {
    // The type is matched ignoring case, and every other notification type from the checker is
    // silently ignored.
    if ("com.vmware.vco.server-valid".equalsIgnoreCase(notif.getType())) {
      try {
        ObjectName oName = new ObjectName("dunes:name=ServerChecker");
        String attribute = "ServerValid";
        // A null attribute value makes the unboxing in the next test throw, and the catch below
        // turns that into a warning.
        Boolean valid = (Boolean) getServer().getAttribute(oName, attribute);
        if (valid) {
          String operation = "performPluginServerInstallation";
          // The operation takes no arguments, so both the signature and the parameter arrays are
          // empty.
          String[] signature = new String[0];
          Object[] params = new Object[0];
          oName = new ObjectName("dunes:name=ScriptingSDK");
          getServer().invoke(oName, operation, params, signature);
        } else {
          log.warn("Server is not valid, unable to install packages from plugins");
        }
      } catch (Exception ex) {
        // Failures are logged, not rethrown, so a failed install never propagates back into
        // notification delivery.
        log.warn("Unable to handle server valid notification", ex);
      }
    }
  }

  private void registerEndDeployementNotification() {
    try {
      // The null filter delivers every notification from the checker; the class name is the
      // handback, and removal must pass the same listener, filter and handback to match.
      getServer().addNotificationListener(new ObjectName("dunes:name=ServerChecker"), this, null, getClass().getName());
    } catch (Exception ex) {
      log.error("Unable to add a notification listener");
    }
  }

  private void unregisterEndDeployementNotification() {
    try {
      getServer().removeNotificationListener(new ObjectName("dunes:name=ServerChecker"), this, null, getClass()
                                                                                                         .getName());
    } catch (Exception ex) {
      log.error("Unable to remove a notification listener");
    }

  }

}
