/*
 * Remote EJB view of the log factory, adding removal of logs by originator id to ILogFactory.
 */
package ch.dunes.model.ejb.client.sessions;

import ch.dunes.model.ILogFactory;

import java.rmi.RemoteException;

public interface LogFactory extends javax.ejb.EJBObject, ILogFactory {
    public void removeLogForOriginatorId(String _originatorId)
            throws RemoteException;
}
