package ch.dunes.model.util.invokers;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.jboss.logging.Logger;

/**
 * JMX Invoker für das LicenseWarden MBean
 */
public class LicenseWardenInvoker
{
    private Logger log =
        Logger.getLogger(LicenseWardenInvoker.class);

    private MBeanServer mbeanServer = null;

    /**
     * Setzen den MBeanServer zum Benutzen.
     */
    public LicenseWardenInvoker() {
        // Takes the first MBean server registered in this JVM; throws NoSuchElementException if
        // none exists yet.
        mbeanServer =
            MBeanServerFactory.findMBeanServer(null).iterator().
            next();
    }

   
}
