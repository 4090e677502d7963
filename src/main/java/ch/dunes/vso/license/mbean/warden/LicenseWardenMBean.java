package ch.dunes.vso.license.mbean.warden;

import javax.management.ObjectName;

import org.jboss.mx.util.ObjectNameFactory;
import org.jboss.system.ServiceMBean;

/**
 * MBean interface for the license warden. It extends the ServiceMBean
 * interface.
 * 
 */
public interface LicenseWardenMBean extends ServiceMBean, ILicenseWarden {
	// Constants ////////////////////////////////////////

	String JNDI_LICENSEWARDEN_NAME = "java:/dunes/LicenseWarden";
	/**
	 * Default MBean name, used by getObjectName when the deployment supplies none.
	 */
	ObjectName OBJECT_NAME = ObjectNameFactory
			.create("dunes:name=LicenseWarden");

}
