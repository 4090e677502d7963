/*
 * Declares the operations for announcing changes to DunesObject instances and for raising named
 * custom events with properties. Each operation may throw DunesServerException.
 */
package ch.dunes.notif.mbean;

import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.DunesServerException;

import java.util.Properties;

public interface INotificationCenter
{
	public void notifyDunesObjectInsertedInRoot(DunesObject obj) throws DunesServerException;
	public void notifyDunesObjectRemovedInRoot(DunesObject obj) throws DunesServerException;
	public void notifyDunesObjectUpdated(DunesObject obj) throws DunesServerException;
	public void notifyDunesObjectDeleted(DunesObject obj) throws DunesServerException;
	/**
	 * Takes only the parent's id, not the parent object itself.
	 */
	public void notifyDunesParentObjectUpdated(String parentObjId) throws DunesServerException;
	public void generateCustomEvent(String id, String name, Properties props) throws DunesServerException;
}
