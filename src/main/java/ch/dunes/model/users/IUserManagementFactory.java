/*
 * Remote interface for looking up directory elements: one method runs a query and returns its
 * result, the other fetches a single element by object id. Both may throw remote or server
 * exceptions.
 */
package ch.dunes.model.users;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

public interface IUserManagementFactory
{
	@VSOMethodId ("searchLdapElements")
	@VSOAllowedLicense
	DunesQueryResult searchLdapElements (DunesQuery dunesQuery) throws RemoteException,DunesServerException;

	@VSOMethodId ("getLdapElement")
	@VSOAllowedLicense
	LdapElement getLdapElement (String objectId) throws RemoteException,DunesServerException;
}
