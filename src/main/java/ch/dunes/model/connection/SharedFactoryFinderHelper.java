/*
 * Finds the shared factory client for a user through the local SharedFactoryCenter MBean and JNDI.
 * findFactory first checks that the MBean is registered, calls getFactoryJndiNameForUser on it
 * with the user token and JMS flag, then looks up the instance by a name built with
 * SharedVSOFactoryClient.computeJndiName, so the lookup relies on the client being bound under
 * that same name.
 */
package ch.dunes.model.connection;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.mbean.util.MBeanInvoker;
import ch.dunes.util.UserToken;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class SharedFactoryFinderHelper {
    private static Logger log = Logger.getLogger(SharedFactoryFinderHelper.class);

    /**
     * Defaults to the JMS-enabled variant.
     */
    public static SharedVSOFactoryClient findFactory(MBeanServer server, UserToken user)
            throws DunesMBeanException, NamingException {
        return findFactory(server, user, true);
    }

    public static SharedVSOFactoryClient findFactory(MBeanServer server, UserToken user, boolean withJms)
            throws DunesMBeanException, NamingException {
        //Invoq local mbean :
        MBeanInvoker invoker = new MBeanInvoker(server);
        ObjectName target = null;
        try {
            target = new ObjectName("dunes:name=SharedFactoryCenter");
            if (target == null) {
                String error = "Cannot find object <dunes:name=SharedFactoryCenter>";
                log.error(error);
                throw new NullPointerException(error);
            }
        } catch (MalformedObjectNameException e) {
            log.error("An error occured while getting the SharedFactoryCenterMBean: " + e.getMessage());
            throw new RuntimeException(e);
        }

        // The signature strings must match the MBean operation's parameter types; the Boolean in
        // args is boxed from withJms and matched to the primitive boolean by this signature.
        String[] signature = {"ch.dunes.util.UserToken", "boolean"};
        Object[] args = {user, withJms};
        if (!invoker.isRegistered(target)) {
            throw new RuntimeException(String.format("The object <%s> is not registred", target));
        }
        try {
            invoker.invokeMBean(target, "getFactoryJndiNameForUser", args, signature);
        } catch (DunesMBeanException e) {
            // Logs the wrapped cause with its stack trace, then rethrows the wrapper unchanged to
            // the caller.
            log.error(e.getOriginalException().getMessage(), e.getOriginalException());
            throw e;
        }
        String name = SharedVSOFactoryClient.computeJndiName(user.getUserName(), withJms);
        InitialContext context = new InitialContext();
        return (SharedVSOFactoryClient) context.lookup(name);
    }
}
