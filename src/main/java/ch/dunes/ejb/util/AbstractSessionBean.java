package ch.dunes.ejb.util;

import ch.dunes.util.DunesServerException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public abstract class AbstractSessionBean {

	/**
	 * Return JNDI ReferenceFactory
	 * 
	 * @param name
	 * @param type
	 * @return OBJECT (<strong>MUST BE CASTED TO THE TYPE PASSED</strong>)
	 * @throws EJBException
	 */
    protected Object getHome(String name, Class type) {
        // Any lookup or narrowing failure, including an unbound name, is rethrown as an unchecked
        // EJBException with the cause kept, so callers need no checked naming handling.
        InitialContext jndiContext = null;
        try {
            jndiContext = new InitialContext();
            Object ref = jndiContext.lookup(name);
            // Narrowing is required for homes reached over RMI-IIOP, where a plain cast of the
            // looked-up reference may fail.
            return PortableRemoteObject.narrow(ref, type);
        } catch (Exception ex) {
            throw new EJBException(ex);
        } finally {
            if (jndiContext != null) {
                try {
                    jndiContext.close();
                } catch (NamingException ignored) {
                }
            }
        }
    }



    public SessionContext ejbContext;

    public void ejbActivate() throws EJBException, java.rmi.RemoteException {}

    public void ejbPassivate() throws EJBException, java.rmi.RemoteException {}


	/**
        * <p>
        * Do'nt forget to put <strong>throw DunesServerException</strong> 
        *</p>
        */
    public void ejbCreate() throws CreateException, java.rmi.RemoteException, DunesServerException {}

    public void ejbRemove() throws EJBException, java.rmi.RemoteException {}

    /**
	 * <p>
	 * Set the associated session context. The container calls this method after the instance creation.
	 *</p>
	 */
    public void setSessionContext(SessionContext ctx) throws EJBException, java.rmi.RemoteException {
        ejbContext = ctx;
    }
}
