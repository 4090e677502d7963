/*
 * Local, non-remote counterpart of the entity view: get, set or delete its DunesObject.
 */
package ch.dunes.model.ejb.util;

import ch.dunes.model.dunes.DunesObject;

import javax.ejb.EJBLocalObject;

public interface IDunesObjectLocalEntity extends EJBLocalObject {

	public DunesObject getData();

	public void setData(DunesObject data);

	public void delete();	
}
