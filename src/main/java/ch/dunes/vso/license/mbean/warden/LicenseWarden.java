/*
 * Runs as a JBoss service MBean that publishes a JDBC-backed license warden in JNDI. On start it
 * opens a connection to the internal datasource, wraps it in a JdbcLicenseWarden, then binds that
 * object under JNDI_LICENSEWARDEN_NAME. init must run first, because bind publishes the field that
 * init fills. On stop it unbinds the name, then closes the connection.
 */
package ch.dunes.vso.license.mbean.warden;

import ch.dunes.mbean.util.DatasourceConnectionInternal;
import ch.dunes.model.annotation.VSOServerType;
import ch.dunes.model.license.LicenseConfigFile;
import ch.dunes.model.license.jdbc.JdbcLicenseWarden;
import ch.dunes.util.LicenseException;
import ch.dunes.util.jdbc.DatasourceConnection;

import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;

import org.jboss.system.ServiceMBeanSupport;
import org.jboss.util.naming.NonSerializableFactory;

public class LicenseWarden extends ServiceMBeanSupport implements
		LicenseWardenMBean {
	private DatasourceConnection dsConnection;
	private JdbcLicenseWarden jdbcLicenseWarden;

	@Override
	protected void startService() throws Exception {
		try {
			init();
			bind();
			log.debug("LicenseWarden started");
		} catch (Exception ex) {
			log.error("Unable to initialize the LicenseWarden MBean", ex);
		}
	}

	@Override
	protected void stopService() throws Exception {
		// Unbinding first removes the JNDI entry before the connection it depends on is closed.
		unbind();
		end();
		log.debug("LicenseWarden stopped");
	}

	public String getName() {
		return "LicenseWarden";
	}

	@Override
	protected ObjectName getObjectName(MBeanServer server, ObjectName name)
			throws MalformedObjectNameException {
		// Uses the OBJECT_NAME constant "dunes:name=LicenseWarden" when no name is supplied at
		// registration.
		return name == null ? OBJECT_NAME : name;
	}

	private void bind() throws NamingException {
		final InitialContext rootCtx = new InitialContext();
		final Name fullName = rootCtx.getNameParser("").parse(JNDI_LICENSEWARDEN_NAME);
		try {
			// NonSerializableFactory keeps the warden in memory and binds a reference to it, so
			// the warden need not be serializable; true asks it to create missing subcontexts.
			NonSerializableFactory.rebind(fullName, jdbcLicenseWarden, true);
		} catch (NamingException ex) {
			// Naming errors propagate to startService, which logs them; other failures are logged
			// here.
			throw ex;
		} catch (Exception ex) {
			log.error(
					"Fail to bind license warden, reason : " + ex.getMessage(),
					ex);
		}
	}

	private void unbind() {
		try {
			final InitialContext rootCtx = new InitialContext();
			rootCtx.unbind(JNDI_LICENSEWARDEN_NAME);
			// If the JNDI unbind throws, this second step is skipped and only the error is logged.
			NonSerializableFactory.unbind(JNDI_LICENSEWARDEN_NAME);
		} catch (NamingException ex) {
			log.error("Failed to unbind", ex);
		}
	}

	private void registerEndDeployementNotification() {
		try {
			final ObjectName deployer = new ObjectName(
					"jboss.system:type=Server");
			final ObjectName target = getServiceName();
			getServer().addNotificationListener(deployer, target, null,
					this.getClass().getName() + "-listener");
		} catch (final Exception ex) {
			log.error("Unable to add a notification listener");
		}
	}

	private void unregisterEndDeployementNotification() {
		try {
			final ObjectName deployer = new ObjectName(
					"jboss.system:type=Server");
			final ObjectName target = getServiceName();
			getServer().removeNotificationListener(deployer, target, null,
					this.getClass().getName() + "-listener");
		} catch (final Exception ex) {
			log.error("Unable to remove a notification listener");
		}
	}

	private void end() {
		// Null when init never ran or failed before creating the connection.
		if (dsConnection != null) {
			dsConnection.close();
		}
	}

	private void init() throws LicenseException {
		try {
			dsConnection = new DatasourceConnectionInternal();
		} catch (NamingException ex) {
			throw new LicenseException(
					"Unable to connect to the internal datasource");
		}
		jdbcLicenseWarden = new JdbcLicenseWarden(dsConnection);
	}

	private boolean containsAtLeastOne(Set<String> set,
			VSOServerType[] serverTypes) {
		for (VSOServerType serverType : serverTypes) {
			if (set.contains(serverType.getDisplayName())) {
				return true;
			}
		}
		return false;
	}

	public boolean isLicenseFromWebService() {
		final LicenseConfigFile licenseConfigFile = new LicenseConfigFile(
				"../..");
		return licenseConfigFile.isLicenseFromVcServer();
	}
}
