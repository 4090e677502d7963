/*
 * Runs policy operations on the MBean registered as dunes:name=PolicyCenter, naming the policy by
 * its id rather than passing the Policy object. executeAction lets the caller choose the operation
 * name. getPolicyState always calls getPolicyState and returns its String result. The MBean server
 * is located once in the constructor and reused by both methods.
 */
package ch.dunes.model.util.invokers;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.users.VSOUser;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * JMX Invoker, das mit dem PolicyCenter MBean der Sender und Empfänger von
 * Nachrichten ist
 */
public class PolicyCenterInvoker {
    private MBeanServer mbeanServer = null;

    /**
     * Setzen den MBeanServer zum Benutzen.
     */
    public PolicyCenterInvoker() {
        mbeanServer = MBeanServerFactory.findMBeanServer(null)
                .iterator().next();
    }

    /**
     * action is used as the operation name as given. It must name a PolicyCenter operation that
     * takes a VSOUser and a String id; any other name fails inside invoke and surfaces as one of
     * the DunesMBeanException codes below.
     */
    public void executeAction(VSOUser vsoUser, Policy policy, String action)
            throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=PolicyCenter");

            // policy.getId() runs before invoke. A null policy therefore throws
            // NullPointerException here, not a DunesMBeanException.
            Object[] params = { vsoUser, policy.getId() };

            // VSOUser.class.getName() yields "ch.dunes.model.users.VSOUser", which keeps the
            // signature in step if the class is moved.
            String[] sig = { VSOUser.class.getName(), "java.lang.String" };

            mbeanServer.invoke(objName, action, params, sig);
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

    public String getPolicyState(Policy policy) throws DunesMBeanException {
        try {
            ObjectName objName = new ObjectName("dunes:name=PolicyCenter");

            Object[] params = { policy.getId() };

            String[] sig = { "java.lang.String" };

            // The result is cast to String; whatever the operation returns, null included, is
            // passed to the caller.
            return (String) mbeanServer.invoke(objName, "getPolicyState",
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
