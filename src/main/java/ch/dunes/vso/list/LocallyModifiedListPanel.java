/*
 * Lists model objects in a name, version and category table, marking each name with a trailing
 * asterisk and a state icon. Names come from the shared ModelObjectInfo and versions from
 * IPackageable. Categories and icons are chosen by testing the element against Workflow,
 * ScriptModule, PolicyTemplate, WebView and ResourceElement. The information pane stays empty, and
 * every column sorts by the plain name.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.IPackageable;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.vso.state.PolicyStateHelper;
import ch.dunes.vso.state.PolicyTemplateStateHelper;
import ch.dunes.vso.state.ResourceElementStateHelper;
import ch.dunes.vso.state.ScriptModuleStateHelper;
import ch.dunes.vso.state.WebViewStateHelper;
import ch.dunes.vso.state.WorkflowStateHelper;

import javax.swing.Icon;

public class LocallyModifiedListPanel extends GenericListPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fallback icon for elements of none of the handled types; loaded once by the static block
	 * below when the class is initialized.
	 */
	private static Icon emptyIcon=null;
	
	static
	{
		emptyIcon=UIUtils.getIconImage( PolicyStateHelper.class,VCOIcons.EMPTY);
	}

	/**
	 * @see ch.dunes.vso.list.GenericListPanel#getInformationKeys(Object)
	 */
	protected String[] getInformationKeys(Object value) {
		return new String[]{};
	}

	/**
	 * @see ch.dunes.vso.list.GenericListPanel#getInformationValues(Object)
	 */
	protected String[] getInformationValues(Object value) {
		return new String[]{};
	}

	protected Comparable getComparisonValue(int column,Object object)
	{
		// The column is ignored: each column sorts by the display name, without the asterisk.
		return getTitle(object);
	}
	protected String[] getColumnsTitle() {
		return new String[]{_localizator.getResourceString("NAME_COLUMN"),_localizator.getResourceString("VERSION_COLUMN"), _localizator.getResourceString("CATEGORY_COLUMN")}; /*$NON-NLS-1$*/ /*$NON-NLS-2$*/ /*$NON-NLS-3$*/ 
	}

	/**
	 * @see ch.dunes.vso.list.GenericListPanel#getObjectValue(Object, int)
	 */
	protected Object getObjectValue(Object value, int column) {
		switch (column) {
			case 0 :
				// The name cell is an icon and text pair; the asterisk is added for display only,
				// so search and sort still use the bare name.
				return new Object[] { getIconValue(value), getTitle(value)+" *"};

			case 1 :
				return getVersion(value);

			case 2 :
				return getCategoryDisplay(value);
		}
		return null;
	}

	/**
	 * Searches in display names only.
	 * 
	 * @see ch.dunes.vso.list.GenericListPanel#matchSearch(Object, String)
	 */
	protected boolean matchSearch(Object value, String search) {
		String title = getTitle(value);
		// Case-insensitive substring match, done by lower-casing both the name and the search
		// text.
		return title.toLowerCase().indexOf(search.toLowerCase()) != -1;
	}

	private String getTitle(Object value) {
		return ModelObjectInfo.getSharedInfo().getDisplayableName(value);
	}

	private String getVersion(Object value) {
			// Every listed element must implement IPackageable, or this cast fails when column 1
			// is rendered.
			return ((IPackageable) value).getVersion();
	}

	private String getCategoryDisplay(Object element)
	{
		// Elements of any other type, WebView included, get an empty category.
		String category="";
		
		if (element instanceof Workflow)
		{
			category = ((Workflow) element).getCategoryPath();	
		}
		else if (element instanceof ScriptModule)
		{
			category = ((ScriptModule) element).getScriptModuleCategoryName(); 
		}
		else if (element instanceof PolicyTemplate)
		{
			category = ((PolicyTemplate) element).getCategoryPath();
		}
		else if (element instanceof ResourceElement)
		{
			category = ((ResourceElement) element).getCategoryPath();
		}
		return category;
	}
	/**
	 * Public and static so other code can reuse the same icon choice. The first matching type
	 * wins; ResourceElement passes true to its helper where the other types pass false.
	 */
	public static Icon getIconValue(Object value)
	{
		Icon i=emptyIcon;

		if(value instanceof Workflow)
			i=WorkflowStateHelper.getIcon((Workflow)value,false);
		else
		if(value instanceof ScriptModule)
			i=ScriptModuleStateHelper.getIcon((ScriptModule)value,false);
		else
		if(value instanceof PolicyTemplate)
			i=PolicyTemplateStateHelper.getIcon((PolicyTemplate)value,false);
		else
		if(value instanceof WebView)
			i=WebViewStateHelper.getIcon((WebView)value,false);
		else
		if(value instanceof ResourceElement)
			i=ResourceElementStateHelper.getIcon((ResourceElement)value,true);

		return i;
	}
	
}
