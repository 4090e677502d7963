/*
 * Remote home for VSOWebControlFactory, looked up under COMP_NAME or JNDI_NAME; its no-argument
 * create returns a new remote reference.
 */
package ch.dunes.model.ejb.client.sessions;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

public interface VSOWebControlFactoryHome extends javax.ejb.EJBHome {
    public static final String COMP_NAME = "java:comp/env/ejb/VSOWebControlFactory";
    public static final String JNDI_NAME = "vso/VSOWebControlFactory";

    public VSOWebControlFactory create() throws CreateException,
            RemoteException, RemoteException;
}
