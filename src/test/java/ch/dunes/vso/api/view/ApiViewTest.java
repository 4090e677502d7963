/*
 * Builds an ApiView over the default ApiDatasource. It checks that selectElement, called first for
 * an object description and then for one of its methods, makes getSelectedDescription return that
 * very instance. It also checks that a double click on the view's tree passes the selected
 * description to the delegate set with setDelegate.
 */
package ch.dunes.vso.api.view;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import ch.dunes.scripting.api.BrowsableDescription;
import ch.dunes.scripting.api.MethodDescription;
import ch.dunes.scripting.api.ObjectDescription;

import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTree;

import org.junit.jupiter.api.Test;

/**
 * API explorer: the view browses the scripting API of the default datasource, selects a
 * description it is asked to show and hands a double click to its delegate.
 */
class ApiViewTest {

	@Test
	void selectsTheDescriptionItIsAskedToShow() {
		ApiView view = new ApiView(true);
		ObjectDescription system = ApiDatasource.getDefaultApiDatasource().getObjectWithName("System");
		assertNotNull(system);
		view.selectElement(system);
		assertSame(system, view.getSelectedDescription());

		// Finds the System object's "log" method by name. If no method matches, log stays null and
		// the check below compares against null.
		MethodDescription log = null;
		for (Object m : system.getMethods())
			if (((MethodDescription) m).getName().equals("log"))
				log = (MethodDescription) m;
		view.selectElement(log);
		assertSame(log, view.getSelectedDescription());
	}

	@Test
	void doubleClickGoesToTheDelegate() {
		ApiView view = new ApiView(false);
		// A one-element array lets the lambda record the clicked description, since a local
		// captured by a lambda must be effectively final.
		BrowsableDescription[] clicked = new BrowsableDescription[1];
		view.setDelegate((v, desc) -> clicked[0] = desc);
		ObjectDescription server = ApiDatasource.getDefaultApiDatasource().getObjectWithName("Server");
		view.selectElement(server);
		// The tree is reached as the viewport view of the scroll pane that is the view's first
		// child, so this depends on that layout.
		JTree tree = (JTree) ((JScrollPane) view.getComponent(0)).getViewport().getView();
		// A MOUSE_CLICKED event with button 1, at point (5,5) and with click count 2, is sent
		// straight to the tree and acts as a user's double click on the selected row.
		tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 5, 5, 2, false, MouseEvent.BUTTON1));
		assertSame(server, clicked[0]);
	}
}
