/*
 * Groups create, read, update and delete on two remote types, AuthorizationElement and
 * AuthorizationReference, linked both ways. getAuthorizationElement resolves a reference to its
 * element, and getAuthorizationReferences lists an element's references. Each call is remote, may
 * throw RemoteException or DunesServerException, and carries a VSOAllowedLicense with no
 * arguments.
 */
package ch.dunes.model.authorization;

import java.rmi.RemoteException;
import java.util.List;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.util.DunesServerException;

/**
 * Remote factory of authorization elements and their references. Each method carries a
 * VSOMethodId equal to its own name.
 */
public interface IAuhtorizationFactory {

	@VSOMethodId("getAuthorizationElementForId")
	@VSOAllowedLicense
	public AuthorizationElement getAuthorizationElementForId(String id) throws RemoteException, DunesServerException;

	/**
	 * Returns an AuthorizationElement, while update and delete return nothing, so callers go on
	 * with the returned object; the declaration does not say whether it is the instance passed in.
	 */
	@VSOMethodId("insertAuthorizationElement")
	@VSOAllowedLicense
	public AuthorizationElement insertAuthorizationElement( AuthorizationElement authElt) throws RemoteException, DunesServerException;

	@VSOMethodId("updateAuthorizationElement")
	@VSOAllowedLicense
	public void updateAuthorizationElement(AuthorizationElement authElt) throws RemoteException, DunesServerException;

	@VSOMethodId("deleteAuthorizationElement")
	@VSOAllowedLicense
	public void deleteAuthorizationElement(AuthorizationElement authElt) throws RemoteException, DunesServerException;

	/**
	 * Resolves a reference to its element by taking the whole AuthorizationReference rather than
	 * an id.
	 */
	@VSOMethodId("getAuthorizationElement")
	@VSOAllowedLicense
	public AuthorizationElement getAuthorizationElement(AuthorizationReference authRef) throws RemoteException, DunesServerException;

	@VSOMethodId("getAuthorizationReferenceForId")
	@VSOAllowedLicense
	public AuthorizationReference getAuthorizationReferenceForId(String id) throws RemoteException, DunesServerException;

	@VSOMethodId("insertAuthorizationReference")
	@VSOAllowedLicense
	public AuthorizationReference insertAuthorizationReference( AuthorizationReference authRef) throws RemoteException, DunesServerException;

	@VSOMethodId("updateAuthorizationReference")
	@VSOAllowedLicense
	public void updateAuthorizationReference(AuthorizationReference authRef) throws RemoteException, DunesServerException;

	@VSOMethodId("deleteAuthorizationReference")
	@VSOAllowedLicense
	public void deleteAuthorizationReference(AuthorizationReference authRef) throws RemoteException, DunesServerException;

	/**
	 * Lists the references of one element, whereas getAuthorizationReferencesForReturnType selects
	 * them by a return type string instead.
	 */
	@VSOMethodId("getAuthorizationReferences")
	@VSOAllowedLicense
	public List<AuthorizationReference> getAuthorizationReferences(AuthorizationElement authElt) throws RemoteException, DunesServerException;

	@VSOMethodId("getAuthorizationReferencesForReturnType")
	@VSOAllowedLicense
	public List<AuthorizationReference> getAuthorizationReferencesForReturnType( String returnType) throws RemoteException, DunesServerException;

}
