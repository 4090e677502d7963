/*
 * Opens two finder views for a model object. One is the reference search tab of the application's
 * finder dialog. The other shows a modal list of the sub-elements an object uses, found inside a
 * cancellable progress dialog; from that list the user can jump to one of the elements.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.model.IModelObject;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.pkg.PackageHelper;
import ch.dunes.vso.app.VSOApplicationFrame;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.PackageableListPanel;

import java.util.Collection;

import javax.swing.JFrame;

public class Action_DisplayReferences
{
	
	/**
	 * The frame is cast to VSOApplicationFrame, so any other frame type throws ClassCastException;
	 * the object is handed to the finder tab named ReferenceSearch.
	 */
	public static void displayReferencePanel(ApplicationFrame a_applicationFrame, IModelObject a_object)
	{
		((VSOApplicationFrame) a_applicationFrame).getFinderDialog().show( "ReferenceSearch", a_object);
	}
	
	/**
	 * Display a list of all sub elements used by an element.
	 * 
	 * @param a_viewerPane
	 * @param a_object
	 */
	public static void displaySubElements(ViewerPane a_viewerPane, final DunesObject a_object)
	{
		Collection subElements = null;
		try
		{
			// The lookup is wrapped in a Processable so that ProcessDialog can run it while
			// showing progress with the localized title and text.
			Processable searchElement = new Processable()
			{
				@Override
				public Object execute() throws Exception
				{
					return PackageHelper.findUsedSubElement(a_object);
				}
			};
			// On interruption the method returns at once. Any other failure is reported and leaves
			// subElements null, so no list is shown.
			subElements = (Collection)ProcessDialog.executeProcess((JFrame) UIUtils.getParentFrame(a_viewerPane), searchElement,a_viewerPane.getResourceString("FINDING_SUB_ELEMENT_TITLE"),a_viewerPane.getResourceString("FINDING_SUB_ELEMENT_TEXT"));
		}
		catch (InterruptedException e) 
		{
			// canceled by user ...nothing to do, just quit ...
			return;
		}
		catch (Exception e)
		{
			a_viewerPane.errorHandler(e);
		}

		if (subElements != null)
		{
			// Search succeed so display the used elements.
			
			// Create the list panel which will contains the elements
			final PackageableListPanel listPanel = new PackageableListPanel();

			// The same GO_TO string is a dialog button label and the value passed to
			// disposeInDialog on a pick, and it is compared with showInDialog's result below.
			final String goTo = a_viewerPane.getResourceString("GO_TO");
			listPanel.addListPanelListener(new ListPanelListener()
			{
				public void listPanelSelectionChanged(ListPanelEvent evt) {}
				public void listPanelDidSelect(ListPanelEvent evt)
				{
					listPanel.disposeInDialog(goTo);
				}
			});
			listPanel.setElements(subElements);
			
			final String[] buttons = {a_viewerPane.getResourceString("CLOSE"), goTo};
	
			// Show the list panel.
			if (goTo.equals(listPanel.showInDialog(a_viewerPane, a_viewerPane.getResourceString("SUB_ELEMENTS_DISPLAY"),buttons)))
			{
				// Only the GO_TO outcome moves the viewer to the chosen element; any other result
				// leaves the viewer as it was.
				VSOViewerHelper.setSelectedObject(a_viewerPane, listPanel.getSelectedElement());
			}
		}
	}
}
