/*
 * Remote EJB view that adds nothing of its own; business methods come from IVSOFactory and EJB
 * methods from EJBObject.
 */
package ch.dunes.model.ejb.client.sessions;

import ch.dunes.model.IVSOFactory;

public interface VSOFactory extends javax.ejb.EJBObject, IVSOFactory {
}
