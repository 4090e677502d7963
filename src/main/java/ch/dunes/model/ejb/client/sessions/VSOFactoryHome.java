/*
 * Remote home for VSOFactory; create takes an admin UserToken and a noDbCheck flag, and can fail
 * with login, server, creation or remote errors.
 */
package ch.dunes.model.ejb.client.sessions;

import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.security.auth.login.LoginException;

public interface VSOFactoryHome extends javax.ejb.EJBHome {
    public static final String COMP_NAME = "java:comp/env/ejb/VSOFactory";
    public static final String JNDI_NAME = "vso/VSOFactory";

    public VSOFactory create(final UserToken _adminToken, final boolean noDbCheck) throws CreateException, RemoteException,
            DunesServerException, LoginException, RemoteException;
}
