/*
 * Home interface the UUID generator looks up under JNDI_NAME, calling create() in its singleton
 * constructor.
 */
package ch.dunes.ejb.util.uuid;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface UUIDHighKeyGeneratorHome extends EJBHome {
	public static final String JNDI_NAME ="ejbutil/UUIDHighKeyGenerator";
	
	public UUIDHighKeyGenerator create() throws CreateException, RemoteException;
}
