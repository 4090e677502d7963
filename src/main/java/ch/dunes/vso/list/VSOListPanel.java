/*
 * Shows model elements in a three-column table of name with icon, version and category. It appends
 * a trailing asterisk to names of five versionable kinds when VersionableHelper reports them as
 * locally modified. It supplies no information entries, compares every column by display name, and
 * searches by a case-insensitive substring of that name. getIconValue chooses icons by element
 * type, branch for branch as in the check list panel.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.IPackageable;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.task.Task;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.state.ConfigurationElementStateHelper;
import ch.dunes.vso.state.PolicyStateHelper;
import ch.dunes.vso.state.PolicyTemplateStateHelper;
import ch.dunes.vso.state.ResourceElementStateHelper;
import ch.dunes.vso.state.ScriptModuleStateHelper;
import ch.dunes.vso.state.TaskStateHelper;
import ch.dunes.vso.state.WebViewStateHelper;
import ch.dunes.vso.state.WorkflowStateHelper;

import javax.swing.Icon;

/**
 * This class implements a generic list for VSO
 * 
 * 
 */
public class VSOListPanel extends GenericListPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Fallback icon that getIconValue returns when the value matches none of its types.
	 */
	private final static Icon emptyIcon = UIUtils.getIconImage(
			PolicyStateHelper.class, VCOIcons.EMPTY);

	/**
	 * Icons for types whose picture does not depend on the element's state; they are loaded once
	 * per class and shared by every instance.
	 */
	private static Icon icon_workflowGroup = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.WORKFLOWS.CATEGORY);
	private static Icon icon_scriptModuleGroup = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.ACTIONS.MODULE);
	private static Icon icon_server = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.VSOSERVER);
	private static Icon icon_package = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.PACKAGES.PACKAGE);
	private static Icon icon_policyTemplateGroup = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.POLICYTEMPLATES.CATEGORY);
	private static Icon icon_authorizationElement = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.AUTHORIZATIONS.AUTHORIZATION);
	private static Icon icon_authorizationReference = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.AUTHORIZATIONS.AUTHORIZATIONREFERENCE);
	private static Icon icon_resourceElementCategory = UIUtils.getIconImage(FinderListPanel.class, VCOIcons.RESOURCES.CATEGORY);

	public VSOListPanel() {
		super();
	}

	@Override
	protected String[] getInformationKeys(Object value) {
		// Both information methods return empty arrays rather than null, so this panel has zero
		// information entries.
		return new String[0];
	}

	@Override
	protected String[] getInformationValues(Object value) {
		return new String[0];
	}

	@Override
	protected Comparable getComparisonValue(int column, Object object) {
		// The column is ignored, so the version and category columns also compare by display name.
		return getTitle(object);
	}

	@Override
	protected String[] getColumnsTitle() {
		return new String[] { _localizator.getResourceString("NAME_COLUMN"), _localizator.getResourceString("VERSION_COLUMN"), _localizator.getResourceString("CATEGORY_COLUMN")};
	}

	@Override
	protected Object getObjectValue(Object value, int column) {
		switch (column) {
		case 0:
			String objectName = getTitle(value);
			// Only WebView, Workflow, ScriptModule, ResourceElement and PolicyTemplate are cast to
			// IVersionable and checked, and the instanceof tests run first so the cast never sees
			// another type. For example, a modified workflow named Deploy shows as "Deploy *".
			if ((value instanceof WebView || value instanceof Workflow
					|| value instanceof ScriptModule
					|| value instanceof ResourceElement || value instanceof PolicyTemplate)
					&& VersionableHelper.isLocallyModified((IVersionable) value)) {

				objectName = objectName + " *";
			}
			// The icon and name travel together as a two-element array for the first column's
			// cell.
			return new Object[] { getIconValue(value), objectName }; 
		case 1:
			return getVersion(value); 

		case 2:
			return getCategoryDisplay(value);
		}
		// Columns past 2 have no value.
		return null;
	}

	@Override
	protected boolean matchSearch(Object value, String string) {
		String title = getTitle(value);
		// Case-insensitive substring match on the display name alone; the version and category are
		// not searched, and an empty search string matches every element.
		return title.toLowerCase().indexOf(string.toLowerCase()) != -1;
	}

	private String getTitle(Object value) {
		return ModelObjectInfo.getSharedInfo().getDisplayableName(value);
	}

	private String getVersion(Object value) {
		// Only IPackageable elements have a version; anything else shows an empty cell.
		if (value instanceof IPackageable) {
			
			return ((IPackageable) value).getVersion();
		}
		
		return "";
	}

	private String getCategoryDisplay(Object element) {
		// Workflow, PolicyTemplate and ResourceElement give their category path, and ScriptModule
		// gives its category name. Category objects and every other type leave the cell empty.
		String category = "";
		if (element instanceof Workflow) {
			category = ((Workflow) element).getCategoryPath();
		} else if (element instanceof ScriptModule) {
			category = ((ScriptModule) element).getScriptModuleCategoryName();
		} else if (element instanceof PolicyTemplate) {
			category = ((PolicyTemplate) element).getCategoryPath();
		} else if (element instanceof ResourceElement) {
			category = ((ResourceElement) element).getCategoryPath();
		}
		
		return category;
	}	

	/**
	 * Retrieves the Icon for the value
	 * 
	 * @param value
	 *            the object
	 * @return the object's icon, or the empty icon for unknown types
	 */
	public static Icon getIconValue(Object value) {

		// Starts from the empty icon, so unmatched types, null included, fall through to it.
		Icon icon = emptyIcon;

		// The first matching branch wins. Stateful types ask their state helper, passing false,
		// except ResourceElement and ConfigurationElement, which pass true.
		if (value instanceof Workflow) {
			icon = WorkflowStateHelper.getIcon((Workflow) value, false);
		} else if (value instanceof ScriptModule) {
			icon = ScriptModuleStateHelper
					.getIcon((ScriptModule) value, false);
		} else if (value instanceof Policy) {
			icon = PolicyStateHelper.getPolicyIcon((Policy) value, false);
		} else if (value instanceof PolicyTemplate) {
			icon = PolicyTemplateStateHelper
					.getIcon((PolicyTemplate) value, false);			
		} else if (value instanceof WebView) {
			icon = WebViewStateHelper
					.getIcon((WebView) value, false);			
		} else if (value instanceof WorkflowCategory) {
			icon = icon_workflowGroup;
		} else if (value instanceof ScriptModuleCategory) {
			icon = icon_scriptModuleGroup;
		} else if (value instanceof ServerDunesObject) {
			icon = icon_server;
		} else if (value instanceof ch.dunes.model.pkg.Package) {
			icon = icon_package;
		} else if (value instanceof PolicyTemplateCategory) {
			icon = icon_policyTemplateGroup;
		}  else if (value instanceof Task) {
			icon = TaskStateHelper.getTaskIcon((Task) value);
		} else if (value instanceof ResourceElement) {
			icon = ResourceElementStateHelper.getIcon((ResourceElement) value, true);
		} else if (value instanceof ConfigurationElement) {
			icon = ConfigurationElementStateHelper.getIcon((ConfigurationElement) value, true);			
		} else if (value instanceof AuthorizationElement) {
			icon = icon_authorizationElement;	
		} else if (value instanceof AuthorizationReference) {
			icon = icon_authorizationReference;
		} else if (value instanceof ResourceElementCategory) {
			icon = icon_resourceElementCategory;
		}

		return icon;
	}

}
