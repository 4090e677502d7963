/*
 * Remote home for these entities. Its one finder runs a DunesQuery and returns the query result.
 */
package ch.dunes.model.ejb.util;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface IDunesObjectHome extends EJBHome {
	public DunesQueryResult selectForQuery(DunesQuery query)
			throws FinderException, RemoteException;	
}
