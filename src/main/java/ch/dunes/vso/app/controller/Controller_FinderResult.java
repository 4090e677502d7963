/*
 * Shows one FinderResult read-only in a tabbed viewer and offers workflow and authorization
 * actions on it. getEditorComponent builds the pane with its general tab. updateFields then fills
 * that tab with the object's described attributes and adds a custom property tab plus one tab per
 * inventory tab of its SDK type. Tab contents load only when a tab is selected: stateChanged
 * fetches relation elements or custom properties in a background ProcessDialog. The toolbar, popup
 * and selection menus start associated workflows with the object as the ":caller" input, or link
 * the object to an authorization element. updateFields must not run before getEditorComponent,
 * since it uses the attribute view and pane that createUI makes.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.SimpleAttributeView;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.viewer.VetoableEditionException;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.model.Attribute;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKInventoryTab;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowHelper;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryAnd;
import ch.dunes.query.QueryElement;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.sdk.ModuleInfoHelper;
import ch.dunes.vso.app.views.InventoryDataPathHelper;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.list.AuthorizationElementListPanel;
import ch.dunes.vso.list.CustomPropertyListPanel;
import ch.dunes.vso.list.FinderResultListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.SDKFinderGenericListPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Controller_FinderResult extends DefaultViewerController implements ChangeListener
{
	/**
	 * Key/value list of the general tab, cleared and refilled by each updateFields call.
	 */
	private SimpleAttributeView attributeView;
	/**
	 * Tab 0 is always the general panel; every later tab is dropped and rebuilt per object by
	 * updateFields.
	 */
	private JTabbedPane tabbedPane;
	/**
	 * Supplies the factory used for every server call and the authorization elements offered by
	 * addToAuthorizationElement; getFactory dereferences it, so it must not be null.
	 */
	private ServerDunesObject root;
	
	/**
	 * Replaced by a new contextual menu on each getPopupMenu call.
	 */
	private JPopupMenu popupMenu;
	private JComponent[] menuItems;
	/**
	 * Built once on first getToolBar call and then reused.
	 */
	private JToolBar toolBar;
	
	/**
	 * One panel shared by every instance of this controller; Swing removes a component from its
	 * old parent when it is added to another, so it shows in one pane at a time.
	 */
	private static CustomPropertyListPanel commonCustomPropertyListPanel;
	
	/* workflow starter of FinderResult */
	protected Action action_executeAssociatedWorkflow = new AbstractAction(getResourceString("EXECUTE_ASSOCIATED_WORKFLOW"),
	UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/inventorySendDebugCommand_16x16.png")) 
    {
        // Lists the type's workflows under a progress dialog, then starts one or shows an info
        // dialog.
        public void actionPerformed(ActionEvent e)
        {
            executeAssociatedWorkflow();
        }
    };
    
    // button to add object to an authorization element
    protected Action action_addToAuthorizationElement = new AbstractAction(getResourceString("ADD_TO_AUTHORIZATION_ELEMENT"),
    		UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addAuthorization_16x16.png")) 
    {
        // Opens the authorization element chooser for the shown object.
        public void actionPerformed(ActionEvent e)
        {
            addToAuthorizationElement();
        }
    };
	
    
	/**
	 * Besides the localizer and action map, keeps the root object whose factory serves all later
	 * lookups.
	 */
	public Controller_FinderResult(Localizator local, ActionMap map, ServerDunesObject root)
	{
		super(local, map);
		this.root = root;
	}
	
    

	/**
	 * Builds the pane on the first call only; later calls return that same pane.
	 */
	public JComponent getEditorComponent()
	{
		if (tabbedPane == null)
		{
			createUI();
		}

		return tabbedPane;
	}

	/**
	 * Creates only the fixed general tab; the data tabs are added per object in updateFields.
	 */
	private void createUI()
    {
		tabbedPane = UIUtils.getTabbedPane();
		tabbedPane.setOpaque(false);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setUI(new VMOLightPanelUI());
		panel.setOpaque(true);

		attributeView = new SimpleAttributeView();
		attributeView.setOpaque(false);
		panel.add(attributeView, BorderLayout.NORTH);

		tabbedPane.add(getResourceString("GENERAL_TAB"), panel);

		// The listener sits on the selection model, so stateChanged checks its event source
		// against this model.
		tabbedPane.getModel().addChangeListener(this);

    }

	/**
	 * Throws ClassCastException when the root's factory is not an IVSOFactoryClient.
	 */
	private IVSOFactoryClient getFactory()
	{
		return ((IVSOFactoryClient)this.root.getFactory());
	}
	
	/**
	 * The viewer is read-only: edition is refused and locking, saving and selection context do
	 * nothing.
	 */
	public boolean isEditionAllowed()   { return false; }
	public ViewerControllerContext getSelectionContext() { return null;}
	public void setSelectedContext(ViewerControllerContext context) {}
	public void tryLockResource() throws VetoableEditionException { }
	public void unlockResource() {}
	public boolean isResourceLocked() {  return false; }
	public String updateObject(Object data) { return null; }
	public void setEditable(boolean flag) { }
	public void doSave(){ }
	public void initialize(){ }
	public void validateActions() { }
	
	/**
	 * Creates the shared panel on the first call; later calls return that instance.
	 */
	public static CustomPropertyListPanel getCommonCustomPropertyListPanel()
	{
		if (commonCustomPropertyListPanel==null)  {
			commonCustomPropertyListPanel = new CustomPropertyListPanel();
		}
		return commonCustomPropertyListPanel;
	}

	public void updateFields()
	{

		attributeView.clearAttributes();
		FinderResult fr = (FinderResult)getDataObject();
		// The listener is detached while tabs are removed, so a selection change caused by a
		// removal does not start a load through stateChanged.
		tabbedPane.getModel().removeChangeListener(this);
		while (tabbedPane.getTabCount()>1) tabbedPane.remove(1);
		tabbedPane.getModel().addChangeListener(this);
		
		// With no object, only the emptied general tab remains.
		if (fr == null) return;

		// The custom property tab goes at index 1; its rows are fetched only when it is selected.
		CustomPropertyListPanel customPropertyListPanel = getCommonCustomPropertyListPanel();
		tabbedPane.add(getResourceString("CUSTOM_PROPERTY_TAB"), customPropertyListPanel);

		try {
			
			// Fetched once here and passed to addRelationTabs so relation tabs can resolve their
			// target type.
			FinderAttribute []attributes = getFactory().getAttributesForType(fr.getType());
			Vector<String> titles = new Vector<String>();
			Vector<String> values = new Vector<String>();
			
			// Titles and values are added in pairs in attribute order, so entry i of both arrays
			// describes one attribute. For shown attributes name, vmRef (a relation) and state,
			// the view gets two rows: name and state.
			for (int i=0;i<attributes.length;i++) {
				FinderAttribute attribute = attributes[i];
				// relation attributes (type 1) are shown in their own tabs
				if (attribute.isShowInDescription() && attribute.getType()!=FinderAttribute.TYPE_RELATION) {
					
					values.add(fr.get(attribute.getName()));
					titles.add(attribute.getDisplayName());
					
				}
			}
			
			String[] titlesResult = new String[titles.size()];
			titles.toArray(titlesResult);
			
			String[] valuesResult = new String[values.size()];
			values.toArray(valuesResult);
			
			attributeView.setAttributes(titlesResult, valuesResult);
			
			
			// --- Additional tabs for relations ---------------------------
			SDKTypeDescription selfTd = getFactory().getSDKTypeDescription(fr.getType());
			// One tab per declared inventory tab; addRelationTabs catches its own errors, so one
			// bad tab does not stop the following ones.
			SDKInventoryTab tabs[] = selfTd.getInventoryTabs();
			for (SDKInventoryTab tab : tabs) {
				addRelationTabs(fr, tab, attributes);
			}

		} catch (RemoteException e) {
			
			// A server failure becomes an ERROR row in the general tab; rows and tabs added before
			// the failure stay.
			attributeView.addAttribute("ERROR", e.getMessage());
			e.printStackTrace();
			
		} catch (SDKNoSuchTypeException e) {

			attributeView.addAttribute("ERROR", e.getMessage());
			e.printStackTrace();
			
		} catch (DunesServerException e) {
			
			attributeView.addAttribute("ERROR", e.getMessage());
			e.printStackTrace();
			
		}
		
	} // updateFields
	
	/**
	 * Reads the tab's properties and adds a relation or query list tab to the pane; tab types
	 * other than "relation" and "query" add nothing.
	 */
	private void addRelationTabs(FinderResult fr, SDKInventoryTab tab, FinderAttribute []attributes) {
		
		try {
		
			String title = tab.getProperty("short-description");
			tab.getProperty("long-description");
			String type  = tab.getProperty("sdk-type");
			String relationName = tab.getProperty("relation-name");
			String sBrowsable = tab.getProperty("follow-selection");

			// Only a follow-selection value of "true", in any case, turns on double-click
			// navigation; a missing or other value leaves it off.
			boolean doubleClickSelect = false;
			if (sBrowsable != null) {
				try {
					doubleClickSelect = Boolean.parseBoolean(sBrowsable);
				} catch (Exception e) {}
			}

			ListPanelListener listener = new LocalListPanelListener(doubleClickSelect);

			// For relation tabs the listed type comes from the relation attribute, not from
			// sdk-type.
			if (tab.getType().equals("relation")) {
				
				// Lookup the attribute type
				String matchedRelation = null;
				// If no attribute is both named relation-name and of relation type, the tab falls
				// back to sdk-type and matchedRelation stays null.
				for (int i=0;i<attributes.length;i++) {
					
					FinderAttribute attribute = attributes[i];
					if (attribute.getName().equals(relationName) && attribute.getType() == FinderAttribute.TYPE_RELATION) {
						type = attribute.getRelationType();
						matchedRelation = relationName;
						break;
					}
				}

				FinderAttribute attrs[] = getFactory().getAttributesForType(type);
				Icon i = getIconForType(type);					
				FinderResultListPanel listPanel = new FinderResultListPanel(type, attrs, i);
				listPanel.addListPanelListener(listener);
				// stateChanged reads this property to pick the relation to follow; null there
				// means any relation attribute whose target type matches the panel's type.
				listPanel.putClientProperty("relation-name", matchedRelation);

				Icon relationIcon = UIUtils.getIconImage(this, "/ch/dunes/gui/resources/images/Commit_12.gif"); 
				
				tabbedPane.addTab(title, relationIcon, listPanel);
					
			} else if (tab.getType().equals("query")) {
				
				// Query tabs use sdk-type as given and hand the panel the factory.
				FinderAttribute attrs[] = getFactory().getAttributesForType(type);								
				Icon i = getIconForType(type);					
				SDKFinderGenericListPanel listPanel = new SDKFinderGenericListPanel(
						type, 
						attrs, 
						i);
				listPanel.addListPanelListener(listener);
				listPanel.setSdkFactory(getFactory());

				Icon queryIcon = UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/magnify_12x12.png"); 

				tabbedPane.addTab(title, queryIcon, listPanel);
				
			}
						
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	} // addRelationTabs
	
	
	/**
	 * Loads the selected tab's rows each time the selection changes, so reselecting a tab queries
	 * the server again.
	 */
	public void stateChanged(ChangeEvent event)
	{
		// Only events from the tab model count; the pane itself may fire others.
		if (event.getSource() == tabbedPane.getModel()) {

			Component composant = tabbedPane.getSelectedComponent();

			if (composant instanceof FinderResultListPanel) {

				final FinderResultListPanel listPanel = (FinderResultListPanel) composant;
				final FinderResult finderResult = (FinderResult) getDataObject();
				final String finderType = listPanel.getType();
				final String relationName = (String) listPanel.getClientProperty("relation-name");

				Collection <FinderResult>elements = null;

				Processable proc = new Processable() {

					// Runs under ProcessDialog; returns the first non-null relation list found, or
					// null.
					public Object execute() throws Exception {

						FinderAttribute attributes[] =  getFactory().getAttributesForType(finderResult.getType());
						for (int i=0;i<attributes.length;i++) {

							FinderAttribute attribute = attributes[i];
							// The tab's relation attribute is followed; without a known name, the
							// first attribute whose relation type equals the panel's type is. If
							// none matches, or findRelation returns null, the panel gets null.
							if (attribute.getRelationType() != null && attribute.getRelationType().equals(finderType)
									&& (relationName == null || attribute.getName().equals(relationName))) {

								// Fetches the elements of this relation for the shown object by
								// its type and id.
								List elements = getFactory().findRelation(finderResult.getType(), finderResult.getId(), attribute.getName(), ConvertorContext.REMOTE_CONTEXT);

								if (elements != null) {
									
									// Copies into a typed Vector; an element that is not a
									// FinderResult throws here and reaches errorHandler.
									Vector<FinderResult> v = new Vector <FinderResult>(elements.size());
									for (Object finder : elements) {
										v.add((FinderResult)finder);
									}
									return v;
								}
							}
						}
						
						return null;
						
					} // execute

				}; // Processable

				Window w = UIUtils.getParentWindow(tabbedPane);
				try {
					// When the process fails, elements stays null after the error is reported, and
					// the panel is set to null below.
					elements = (Collection)ProcessDialog.executeProcess(w, proc, getResourceString("LOADING_HEADER"), getResourceString("LOADING_TEXT"));
				} catch (Exception ex) {
					getViewerPane().errorHandler(ex);
				}
				listPanel.setElements(elements);
				

			} else if (composant instanceof CustomPropertyListPanel) {

				
				final CustomPropertyListPanel listPanel = (CustomPropertyListPanel) composant;
				final FinderResult finderResult = (FinderResult) getDataObject();
				Collection elements = null;
				
				Processable proc = new Processable() {

					public Object execute() throws Exception {

						// Matches CustomProperty objects whose refObjId equals this object's id
						// and whose refObjType equals its type.
						QueryElement elm1 = new QueryExpressionEqual("refObjId", finderResult.getId());
						QueryElement elm2 = new QueryAnd(elm1, new QueryExpressionEqual("refObjType", finderResult.getType()));
						DunesQuery query = new DunesQuery(elm2);
						DunesQueryResult result = getFactory().findForQuery("CustomProperty", query);

						// A null query result leaves the panel set to null rather than empty.
						if (result == null) return null;
						return result.getElements();
						
					} // execute

				}; // Processable

				Window w = UIUtils.getParentWindow(tabbedPane);

				try {
					elements = (Collection)ProcessDialog.executeProcess(w, proc, getResourceString("LOADING_HEADER"), getResourceString("LOADING_TEXT"));
				} catch (Exception ex) {
					getViewerPane().errorHandler(ex);
				}
				listPanel.setElements(elements);
				
				
			}
		}

	} // stateChanged

	
	/**
	 * Returns the first module icon registered for the type, or null when none exists or the
	 * lookup fails. For type "A:B" the key is "type:A:B" and a module qualifies when it holds data
	 * under "icon:type:A:B".
	 */
	private Icon getIconForType(String type) {

		String key = "type:"+type;

		try {
			ModuleInfo infos[] = getFactory().getAllModuleInfo();

			for (int i=0;i<infos.length;i++) {
				ModuleInfo info = infos[i];
				if (info.getData("icon:"+key) != null) {
					Icon icon = ModuleInfoHelper.getModulIconForName(info, key);
					// A module whose data names the icon but yields no icon is skipped, and the
					// search continues with the next module.
					if (icon != null) {
						return icon;
					}
				}
			}
			
			return null;
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}		
	}
	
	public JToolBar getToolBar()
    {
        if  (toolBar == null)
        {
            // The toolbar holds only the workflow action; authorization is reached through the
            // menus.
            toolBar = UIUtils.createToolBar();
            // --- added for workflow
            toolBar.add(createToolBarButton(action_executeAssociatedWorkflow));
        }
        
        return toolBar;
    }
	
	/**
	 * Rebuilds the menu on each call. With the workflow-menu preference on, each call queries the
	 * workflows under a progress dialog; a null result makes the whole method return null, while
	 * an empty list leaves the menu ending in a separator.
	 */
	public JPopupMenu getPopupMenu()
    {
        JMenuItem menuItem;
        boolean useMenu = Application.getDefaultApplication().getBooleanPreference("INVENTORY_USE_MENU_FOR_WORKFLOW");
        popupMenu = UIUtils.getContextualMenu();
        
        // added for workflow 
        popupMenu.add(UIUtils.getMenuItem(action_executeAssociatedWorkflow, null));
        // button to add object to an authorization element 
        popupMenu.add(UIUtils.getMenuItem(action_addToAuthorizationElement, null));
        
        if (useMenu)
        {
            popupMenu.add(UIUtils.getMenuSeparator());
            
            Collection<Workflow> workflows = getAssociatedWorkflows();
            if (workflows!=null)
            {
                for (Workflow workflow: workflows)
                {
                    final Workflow wf = workflow;
                    Action action = new AbstractAction(workflow.getName())
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            Vector<Attribute> starters = new Vector<Attribute>();
                            FinderResult fr = (FinderResult) getDataObject();
                    		// The ":caller" input is typed with the finder type and holds the
                    		// object; a conversion error is only printed and the attribute is
                    		// still passed.
                    		Attribute thisAtt = new Attribute(":caller", fr.getType());
                    		try {
                                thisAtt.setValue(fr);
                            } catch (ConvertorException ex) {
                                ex.printStackTrace();
                            }
                    		starters.add(thisAtt);
                    		Action_ExecuteWorkflow.executeWorkflow(getViewerPane(), wf, getFactory(), false, starters, false);
                        }
                    };
                    menuItem = UIUtils.getMenuItem(action, null);
                    menuItem.setToolTipText(wf.getDescription());
                    popupMenu.add(menuItem);
                }
            }
            else
            {
                return null;
            }
        }
        
        return popupMenu;
    }
	
	/**
	 * Runs the workflow lookup for the shown object's type under a blocking progress dialog.
	 * Returns null when the lookup yields null or fails; on failure errorHandler is called first.
	 */
	private Collection<Workflow> getAssociatedWorkflows()
    {        
        Window win = UIUtils.getParentWindow(getViewerPane());
        Processable proc = new Processable()
        {
            public Object execute() throws Exception
            {                
                IVSOFactoryClient factory = (IVSOFactoryClient) root.getFactory();
                List<Workflow> result = WorkflowHelper.getWorkflowForObjectType(factory, ((FinderResult)getDataObject()).getType());
                
                if (result != null)
                {
                    return result;
                }
                
                return null;
            }
        };
        
        Collection<Workflow> workflows = null;
        try
        {
            workflows = (Collection) ProcessDialog.executeProcess(win, proc, "Loading...", "");
        }
        catch (Exception e)
        {
            getViewerPane().errorHandler(e);
            workflows = null;
        }
        
        return workflows;
    }
	
	/**
	 * A non-null collection, even an empty one, goes to startWorkflowFrom. A null one, from no
	 * result or from a failed lookup, shows the no-workflow info dialog, so a failure shows that
	 * dialog after the error.
	 */
	private void executeAssociatedWorkflow() 
    { 
	    Collection<Workflow> workflows = getAssociatedWorkflows();

        if (workflows != null) 
        {
            // pass the selected object as the caller attribute
    		Vector<Attribute> starters = new Vector<Attribute>();
    		FinderResult fr = (FinderResult) getDataObject();
    		Attribute thisAtt = new Attribute(":caller", fr.getType());
    		try {
                thisAtt.setValue(fr);
            } catch (ConvertorException e) {
                e.printStackTrace();
            }
    		starters.add(thisAtt);

    		Action_StartWorkflow.startWorkflowFrom(getViewerPane(), workflows, starters);
        } 
        else 
        {
            // no associated workflow is not an error, show an info dialog
            Frame f = UIUtils.getParentFrame(getViewerPane());
            String text = getViewerPane().getResourceString("NO_WORKFLOW_ASSOCIATED_TEXT");
            String header= getViewerPane().getResourceString("NO_WORKFLOW_ASSOCIATED_HEADER");
            DialogHelper.infoDialog(f, header, text);
        }
    }
	
	// --- reuse the popup menu entries as selection menu items
	public JComponent[] getSelectionMenuItems()
    {
        // Same entries as getPopupMenu, returned as an array. When the workflow lookup returns
        // null with the preference on, every item is cleared and an empty array is returned
        // instead of null.
        JMenuItem menuItem;
        boolean useMenu = Application.getDefaultApplication().getBooleanPreference("INVENTORY_USE_MENU_FOR_WORKFLOW");
        
        Vector<JComponent> allItems = new Vector<JComponent>();
        
        // added for workflow 
        allItems.add(UIUtils.getMenuItem(action_executeAssociatedWorkflow, null));
        
        // button to add object to an authorization element 
        allItems.add(UIUtils.getMenuItem(action_addToAuthorizationElement, null));
        
        if (useMenu)
        {
            allItems.add(UIUtils.getMenuSeparator());
            
            Collection<Workflow> workflows = getAssociatedWorkflows();
            if (workflows!=null)
            {
                for (Workflow workflow: workflows)
                {
                    final Workflow wf = workflow;
                    Action action = new AbstractAction(workflow.getName())
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            Vector<Attribute> starters = new Vector<Attribute>();
                            FinderResult fr = (FinderResult) getDataObject();
                    		Attribute thisAtt = new Attribute(":caller", fr.getType());
                    		try {
                                thisAtt.setValue(fr);
                            } catch (ConvertorException ex) {
                                ex.printStackTrace();
                            }
                    		starters.add(thisAtt);
                    		Action_ExecuteWorkflow.executeWorkflow(getViewerPane(), wf, getFactory(), false, starters, false);
                        }
                    };
                    menuItem = UIUtils.getMenuItem(action, null);
                    menuItem.setToolTipText(wf.getDescription());
                    allItems.add(menuItem);
                }
            }
            else
            {
                allItems.clear();
            }
        }
        
        JComponent[] ret = new JComponent[allItems.size()];
        return allItems.toArray(ret);
    }
	
	
	/**
	 * Lets the user pick one authorization element and stores a reference to the shown object in
	 * it. Cancelling or choosing nothing does nothing; server errors go to errorHandler.
	 */
	protected void addToAuthorizationElement()  {

		// The focused window owns the chooser, so it opens over whichever window has focus.
		Window win = FocusManager.getCurrentManager().getFocusedWindow();
		
		AuthorizationElementListPanel list = new  AuthorizationElementListPanel();
		list.setElements(root.getAllAuthorizationElements());
		GenericChooser chooser = new GenericChooser(list, true, getResourceString("CHOOSE_AUTHORIZATION_ELEMENT"));
		list.setAllowsMultiselection(false);
		Collection result = chooser.show(win);
		
		if (result != null && result.size() > 0) {
		
			AuthorizationElement ae =(AuthorizationElement)result.iterator().next();
			
			try{
				
				// The reference stores the object by its type and string form, with the return
				// type set to the same type.
				AuthorizationReference reference = new AuthorizationReference("new");
				reference.setAuthorizationElement(ae);
				
				StringRepresentation rep = new StringRepresentation(getDataObject());
				reference.setObjType(rep.getType());
				reference.setObjStringRep(rep.getStringValue());
				reference.setReturnType(rep.getType());
				// The reference returned by the factory replaces the local one, so the server's
				// version is the one stored in the element's list.
				reference = getFactory().insertAuthorizationReference(reference);
				
				// Adds the reference only when the list lacks an equal one, which keeps a second
				// insert from listing it twice.
				if (!ae.getAuthorizationReferences().contains(reference))
					ae.getAuthorizationReferences().add(reference);
				
				getViewerPane().didModifyObject(ae);
				// Selects the element's "reference" tab so the new link is visible in the viewer.
				ViewerSelection sel = new ViewerSelection("authorization",ae,new ViewerControllerContext("tab","reference"));
				getViewerPane().setSelection(sel);
				
			}catch (Exception e){
				getViewerPane().errorHandler(e);
			}
		}
	}

	/**
	 * Forwards single selections in relation and query tabs to the inspector; double-clicks
	 * navigate to the element only when the tab enabled follow-selection.
	 */
	private class LocalListPanelListener implements ListPanelListener {
		
		boolean notifyDoubleClick = false;
		
		public LocalListPanelListener(boolean doubleClick) {
			this.notifyDoubleClick = doubleClick;
		}
		
		public void listPanelSelectionChanged(ListPanelEvent e) {
			getViewerPane().inspectorDidSelectObject( e.getElement());
		}

		public void listPanelDidSelect(ListPanelEvent e) {
			if (this.notifyDoubleClick) {
		        Object obj = e.getElement(); 
				// Jumps the inventory to the double-clicked element through the factory and viewer
				// pane.
				InventoryDataPathHelper.setSelectedObject(getFactory(), getViewerPane(), obj);
			}
		}
	}

}
