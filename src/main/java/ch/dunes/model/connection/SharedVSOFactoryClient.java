/*
 * Shared factory client bound in JNDI per user name and JMS flag, whose lifetime is tracked by the
 * SharedFactoryCenter MBean. connect logs in against the local JBoss server and binds the
 * instance; retain and release report its JNDI name to the MBean, and doRelease unbinds then
 * disconnects. retainLock keeps connect with its bind and the unbind in doRelease from
 * interleaving, while disconnect runs outside the lock.
 */
package ch.dunes.model.connection;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.mbean.util.MBeanInvoker;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.users.VSOUser;
import ch.dunes.net.NetworkPort;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import java.rmi.RemoteException;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

import org.jboss.naming.NonSerializableFactory;

public class SharedVSOFactoryClient extends VSOFactoryClient {
    /**
     * Guards connect and the unbind step of doRelease; retain and release do not take it.
     */
    private final Object retainLock = new Object();
    private UserToken user;
    private boolean withJms;

    public SharedVSOFactoryClient(UserToken user, boolean withJms) {
        super(false);
        this.user = user;
        this.withJms = withJms;
    }

    /**
     * Example: user admin with withJms true gives java:/dunes/VSOFactoryClient/admin-true, so one
     * user can have two bindings, one per flag value.
     */
    static public String computeJndiName(String username, boolean withJms) {
        return "java:/dunes/VSOFactoryClient/" + username + "-" + withJms;
    }

    public void connect()
            throws RemoteException, LoginException, DunesServerException, NamingException {
        log.debug("<< connecting shared factory !");
        synchronized (retainLock) {
            // The address comes from the jboss.bind.address system property and the port from
            // NetworkPort, so the client always connects to the local server.
            String localServer = System.getProperty("jboss.bind.address");
            int port = NetworkPort.getJbossServerPort();
            String url = localServer + ":" + port;
            connectInternal(url, user);
            // Binding only after connectInternal returns means a failed connect throws before
            // anything is published under the JNDI name.
            bind();
        }
    }

    public String getJndiName() {
        return computeJndiName(user.getUserName(), withJms);
    }

    public void retain() {
        try {
            // Takes the first MBean server reported by findMBeanServer(null), which lists every
            // server in this JVM.
            MBeanServer server = MBeanServerFactory.findMBeanServer(null).iterator().next();
            MBeanInvoker invoker = new MBeanInvoker(server);
            ObjectName target = new ObjectName("dunes:name=SharedFactoryCenter");
            String[] signature = {"java.lang.String"};
            Object[] args = {getJndiName()};
            // Failures below are logged and not rethrown, so callers get no signal that the retain
            // did not reach the MBean.
            invoker.invokeMBean(target, "retainJndiName", args, signature);
        } catch (MalformedObjectNameException e) {
            log.error("Cannot retain shared factory : " + getJndiName() + " reason : " + e, e);
        } catch (NullPointerException e) {
            log.error("Cannot retain shared factory : " + getJndiName() + " reason : " + e, e);
        } catch (DunesMBeanException e) {
            log.error("Cannot retain shared factory : " + getJndiName() + " reason : " + e, e);
        }
    }

    public void release() {
        try {
            MBeanServer server = MBeanServerFactory.findMBeanServer(null).iterator().next();
            MBeanInvoker invoker = new MBeanInvoker(server);
            ObjectName target = new ObjectName("dunes:name=SharedFactoryCenter");
            String[] signature = {"java.lang.String"};
            Object[] args = {getJndiName()};
            invoker.invokeMBean(target, "releaseJndiName", args, signature);

        } catch (MalformedObjectNameException e) {
            log.error("Cannot release shared factory : " + getJndiName() + " reason : " + e, e);
        } catch (NullPointerException e) {
            log.error("Cannot release shared factory : " + getJndiName() + " reason : " + e, e);
        } catch (DunesMBeanException e) {
            log.error("Cannot release shared factory : " + getJndiName() + " reason : " + e, e);
        }

    }

    /**
     * If unbind fails the method returns and the factory stays connected; disconnect runs outside
     * the lock only after a successful unbind.
     */
    public void doRelease() {
        synchronized (retainLock) {
            log.debug("<< release : " + this.getVSOUser().getInputUserToken().getUserName());
            try {
                unbind();
            } catch (Exception e) {
                log.error("<< Unable to unbind, factory will not be disconnected : " + e);
                return;
            }
        }

        try {
            log.debug("<< Disconnecting Shared Factory !");
            disconnect();
        } catch (Exception e) {
            log.warn("Unable to disconnect a shared connection factory !");
        }

        log.debug("<< Unbinding Shared Factory !");
    }

    void bind() throws NamingException {
        InitialContext rootCtx = new InitialContext();
        Name fullName = rootCtx.getNameParser("").parse(getJndiName());
        // Keeps this instance in the in-memory map and binds a reference under the parsed name,
        // replacing any earlier binding; true creates missing subcontexts.
        NonSerializableFactory.rebind(fullName, this, true);
    }

    void unbind() throws NamingException {
        InitialContext rootCtx = new InitialContext();
        // Removes the JNDI entry first and then the in-memory instance held for that name.
        rootCtx.unbind(getJndiName());
        NonSerializableFactory.unbind(getJndiName());
    }

    protected void checkCredential(VSOUser user) throws LoginException {}

    protected boolean disableKeepAlive() {
        return true;
    }
}
