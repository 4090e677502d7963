/*
 * Covers the client list panels: the panel class ListPanelFactory picks for each type name, search
 * filtering on ObjectListPanel, the policy icon when the state is unknown, and ListPanelListener
 * events. Filtering is driven in two ways, by calling doFilterAndSort directly and by delivering a
 * synthetic key release to the search field's listeners as typing would.
 */
package ch.dunes.vso.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import ch.dunes.model.dunes.Policy;

/**
 * Lists of the client: the panel chosen for a type, filtering with the search field and the
 * selection events listeners receive.
 */
class ListPanelTest {

	@Test
	void factoryChoosesThePanelOfTheTypeIgnoringCase() {
		ListPanelFactory factory = ListPanelFactory.getSharedFactory();
		// Type names match regardless of case. For PolicyTemplateCategory the second argument does
		// not change the class, and string gets the plain ObjectListPanel.
		assertSame(PolicyListPanel.class, factory.createListPanelForType("policy", false).getClass());
		assertSame(PolicyTemplateCategoryFinderListPanel.class, factory.createListPanelForType("PolicyTemplateCategory", true).getClass());
		assertSame(LdapGroupListPanel.class, factory.createListPanelForType("LdapGroup", true).getClass());
		GenericListPanel plain = factory.createListPanelForType("string", false);
		assertSame(ObjectListPanel.class, plain.getClass());
		assertFalse(plain.getCrypted());
		// SecureString gives a crypted panel, while string does not.
		assertTrue(factory.createListPanelForType("SecureString", false).getCrypted());
	}

	@Test
	void searchTextFiltersTheShownElements() {
		ObjectListPanel panel = new ObjectListPanel();
		panel.setElements(new Vector<Object>(Arrays.asList("alpha", "beta", "alphabet")));
		assertEquals(3, panel.getDisplayedElementSize());
		// alp matches alpha and alphabet but not beta; clearing the text brings all three back.
		panel.searchField.setText("alp");
		panel.doFilterAndSort();
		assertEquals(2, panel.getDisplayedElementSize());
		panel.searchField.setText("");
		panel.doFilterAndSort();
		assertEquals(3, panel.getDisplayedElementSize());
	}

	@Test
	void categoryListPanelIsBuiltForPolicyTemplateCategories() {
		assertSame(PolicyTemplateCategoryFinderListPanel.class, ListPanelFactory.getSharedFactory().createListPanelForType("PolicyTemplateCategory", false).getClass());
	}

	@Test
	void sameTextTypedAgainAfterClearingFiltersAgain() {
		ObjectListPanel panel = new ObjectListPanel();
		panel.setElements(new Vector<Object>(Arrays.asList("alpha", "beta", "alphabet")));
		panel.searchField.setText("alp");
		releaseKey(panel);
		assertEquals(2, panel.getDisplayedElementSize());
		// clearField must empty the search and restore every element, so that typing the same text
		// again is seen and filters once more.
		panel.clearField();
		assertEquals(3, panel.getDisplayedElementSize());
		panel.searchField.setText("alp");
		releaseKey(panel);
		assertEquals(2, panel.getDisplayedElementSize());
	}

	@Test
	void policyWhoseStateTheServerCannotTellStillShowsItsIcon() {
		// Column 0 of a policy returns an array whose first element, the icon, must exist even
		// when the state is null.
		Policy policy = new Policy("p") {
			public String getRealState() {
				return null; // the server's answer when its lookup fails
			}
		};
		assertNotNull(((Object[]) new PolicyListPanel().getObjectValue(policy, 0))[0]);
	}

	private static void releaseKey(GenericListPanel panel) {
		// A fake key release on the search field, handed straight to its listeners so that no
		// window or focus is needed.
		KeyEvent e = new KeyEvent(panel.searchField, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_P, 'p');
		for (KeyListener l : panel.searchField.getKeyListeners())
			l.keyReleased(e);
	}

	@Test
	void listenersHearSelectionAndChoiceUnlessTheAdaptorRefuses() {
		ObjectListPanel panel = new ObjectListPanel();
		panel.setElements(new Vector<Object>(Arrays.asList("one", "two")));
		Vector<String> heard = new Vector<String>();
		panel.addListPanelListener(new ListPanelListener() {
			public void listPanelDidSelect(ListPanelEvent e) {
				heard.add("chose " + e.getElement());
			}

			public void listPanelSelectionChanged(ListPanelEvent e) {
				heard.add("selected " + e.getElement());
			}
		});
		// setSelectedElement raises selectionChanged and fireDidSelectOnElement raises didSelect,
		// and each event carries the element.
		panel.setSelectedElement("two");
		panel.fireDidSelectOnElement("two", 0);
		assertTrue(heard.contains("selected two"), heard.toString());
		assertTrue(heard.contains("chose two"), heard.toString());

		heard.clear();
		// An adaptor that refuses two makes the current selection invalid and stops the didSelect
		// event from reaching listeners.
		panel.setGenericListPanelAdaptor(new GenericListPanelAdaptor() {
			public boolean isElementSelectable(GenericListPanel p, Object element) {
				return !"two".equals(element);
			}
		});
		assertFalse(panel.isSelectionValid());
		panel.fireDidSelectOnElement("two", 0);
		assertFalse(heard.contains("chose two"), "an element the adaptor refuses is not chosen");
	}
}
