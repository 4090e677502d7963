package ch.dunes.model.mbean.log;

import javax.management.ObjectName;

import org.jboss.mx.util.ObjectNameFactory;
import org.jboss.system.ServiceMBean;

/**
 * MBean interface of the LogEventWriter service.
 */
public interface LogEventWriterMBean extends ServiceMBean, ILogEventWriter
{
  /** The JNDI internal server name. */
  public static final String JNDI_INTERNAL_NAME = "java:/dunes/LogEventWriter";

  /** The MBean's object name. */
  public final static ObjectName OBJECT_NAME = ObjectNameFactory.create("dunes:name=LogEventWriter");
}
