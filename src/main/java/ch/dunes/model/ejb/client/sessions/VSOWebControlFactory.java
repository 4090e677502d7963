/*
 * Remote EJB view that adds nothing of its own; business methods come from IVSOWebControlFactory.
 */
package ch.dunes.model.ejb.client.sessions;

import ch.dunes.model.webcontrol.IVSOWebControlFactory;

public interface VSOWebControlFactory extends javax.ejb.EJBObject,
        IVSOWebControlFactory {
}
