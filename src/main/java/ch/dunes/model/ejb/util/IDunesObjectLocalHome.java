/*
 * Local home offering the same DunesQuery finder as the remote home, plus findAll, which returns a
 * collection of local entity views.
 */
package ch.dunes.model.ejb.util;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.util.Collection;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface IDunesObjectLocalHome extends EJBLocalHome {

	public DunesQueryResult selectForQuery(DunesQuery query)
			throws FinderException;
	
	public Collection<IDunesObjectLocalEntity> findAll() throws FinderException;	
}
