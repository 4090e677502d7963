/*
 * Remote home for LogFactory, found under COMP_NAME or JNDI_NAME; create takes no arguments and
 * may fail with CreateException or RemoteException.
 */
package ch.dunes.model.ejb.client.sessions;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

public interface LogFactoryHome extends javax.ejb.EJBHome {
    public static final String COMP_NAME = "java:comp/env/ejb/LogFactory";
    public static final String JNDI_NAME = "vso/LogFactory";

    public LogFactory create() throws CreateException, RemoteException,
            RemoteException;
}
