/*
 * Copies policy templates. One entry point builds a new template from an existing one and gives it
 * a new name. The other copies name, description, content, version, version history and allowed
 * operations onto a given target. A third method renders a template's category chain as a " /
 * "-joined string.
 */
package ch.dunes.model.dunes;

import java.rmi.RemoteException;

import ch.dunes.model.IVSOFactory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ObjectCompare;

/**
 * <p>
 * {@link PolicyTemplateHelper} is a helper for general management of policy templates.
 * </p>
 */
public class PolicyTemplateHelper {

	public static PolicyTemplate clonePolicyTemplate(PolicyTemplate oldPolicyTemplate, String name, String description) {
		PolicyTemplate policyTemplate = new PolicyTemplate(null, null);
		policyTemplate.initPolicyContent();

		clonePolicyTemplate(oldPolicyTemplate, policyTemplate);

		// This runs after the copy, so the given name replaces the source name that
		// clonePolicyTemplate(source, target) wrote; a null description keeps the source's.
		policyTemplate.setName(name);
		if (description != null) {
			policyTemplate.setDescription(description);
		}

		return policyTemplate;
	}

	public static void clonePolicyTemplate(PolicyTemplate source, PolicyTemplate target) {
		target.setName(source.getName());
		target.setDescription(source.getDescription());
		// The target's content is initialised before the next two lines write into
		// getPolicyContent(), so both writes land on the object this call sets up.
		target.initPolicyContent();
		target.getPolicyContent().setObfuscationOwner(source.getPolicyContent().getObfuscationOwner());
		target.getPolicyContent().setXmlContent(source.getPolicyContent().getXmlContent());
		target.setVersion(source.getVersion());
		// The history is rebuilt from the source's XML through VersionHistory.newWithXmlContent,
		// not by passing the source's history object to the setter.
		target.setVersionHistory(VersionHistory.newWithXmlContent(source.getVersionHistory().getXmlContent()));
		target.setAllowedOperations(source.getAllowedOperations());
	}

	/**
	 * Gets the category path for a given policy template.
	 * 
	 * <p>
	 * Policy templates have no path themselves, they belong to a category, which may belong to a parent category, and so on. All
	 * together, they make up a tree structure. This method is a convenience method, which gets all parents of the category of a given policy template.
	 * </p>
	 *
	 * @param policyTemplate the policy template for which we want to get the full category.
	 * @return the category for a given policy template as a string with separators.
	 */
	protected static String getCategroyPath(PolicyTemplate policyTemplate) {
		// Example: a template in C under B under A gives "A / B / C". A template with no category
		// gives an empty string.
		StringBuffer category = new StringBuffer("");
		PolicyTemplateCategory policyTemplateCategory = policyTemplate.getPolicyTemplateCategory();
		while (policyTemplateCategory != null) {
			category.insert(0, policyTemplateCategory.getName());
			policyTemplateCategory = policyTemplateCategory.getParentPolicyTemplateCategory();
			if (policyTemplateCategory != null) {
				category.insert(0, " / ");
			}
		}
		return category.toString();
	}

	/**
	 * Whether another policy template (another id) of the template's category already has the
	 * name. A template without category has no sibling.
	 */
	public static boolean nameAlreadyExists(String name, IVSOFactory factory, PolicyTemplate template) throws RemoteException, DunesServerException {
		PolicyTemplateCategory category = template.getPolicyTemplateCategory();
		if (category == null || category.getPolicyTemplates() == null) {
			return false;
		}
		for (PolicyTemplate other : category.getPolicyTemplates()) {
			if (ObjectCompare.equals(other.getName(), name) && !ObjectCompare.equals(other.getId(), template.getId())) {
				return true;
			}
		}
		return false;
	}
}
