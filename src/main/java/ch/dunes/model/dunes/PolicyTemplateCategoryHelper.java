/*
 * Static helpers over the policy template category tree. Two methods build " / "-joined display
 * strings by walking parent links upward. One resolves a "/"-separated path downward, starting
 * from the client's root categories. The last gathers every template in a subtree by recursion.
 * All of them go through the lazy getters of the category objects, so any step may trigger a
 * factory load.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * <p>
 * {@link PolicyTemplateCategoryHelper} is a helper for management of policy template categories.
 * </p>
 */
public class PolicyTemplateCategoryHelper {

	/**
	 * Gets a string, which represents all parent categories of a category.
	 *
	 * @param policyTemplateCategory the category to translate to string.
	 * @return the parent categories as a string.
	 */
	public static String getCategoryDisplay(PolicyTemplateCategory policyTemplateCategory) {
		// The category's own name is left out. Example: for C under B under root A the result is
		// "A / B", and a root category yields an empty buffer.
		StringBuffer category = new StringBuffer("");
		PolicyTemplateCategory parentCategory = policyTemplateCategory.getParentPolicyTemplateCategory();

		while (parentCategory != null) {
			category.insert(0, parentCategory.getName());
			parentCategory = parentCategory.getParentPolicyTemplateCategory();
			// The separator goes in only when another ancestor follows, so the result never starts
			// or ends with " / ".
			if (parentCategory != null) {
				category.insert(0, " / ");
			}
		}
		return category.toString();
	}

	/**
	 * Gets a string, which represents a category including all its parent categories.
	 *
	 * @param policyTemplateCategory the category to translate to string.
	 * @return the category as a full path string.
	 */
	public static String getFullCategoryDisplay(PolicyTemplateCategory policyTemplateCategory) {
		StringBuffer category = new StringBuffer("");

		// The walk starts at the category itself, so for C under B under A the result is "A / B /
		// C".
		PolicyTemplateCategory displayCategory = policyTemplateCategory;
		while (displayCategory != null) {
			category.insert(0, displayCategory.getName());
			displayCategory = displayCategory.getParentPolicyTemplateCategory();
			if (displayCategory != null) {
				category.insert(0, " / ");
			}
		}
		return category.toString();
	}

	/**
	 * Gets the corresponding policy template category object for a given path.
	 * 
	 * <p>
	 * This method is the reverse method to {@link PolicyTemplateCategory#getPath()}. This method searches for a policy template category, which has the given path.
	 * </p>
	 * 
	 * <p>
	 * If such a policy template category does not exist, then this method returns null.
	 * </p>
	 *
	 * @param path the path to search for.
	 * @param client the factory for the search.
	 * @return the folder, which has the given path or null, if such a folder does not exist.
	 * @throws RemoteException probably a remote exception.
	 * @throws DunesServerException probably a server exception.
	 */
	public static PolicyTemplateCategory getPolicyTemplateCategoryForPath(String path, IVSOFactoryClient client) throws RemoteException, DunesServerException {
		PolicyTemplateCategory result = null;
		Collection<PolicyTemplateCategory> policyTemplateCategories = client.getRootPolicyTemplateCategorys();

		// Each segment must equal, exactly and case-sensitively, the name of a child of the
		// previous match, starting from the roots. Example: "A/B" finds root A, then B among A's
		// children. When siblings share a name, the first one in iteration order wins.
		String[] folderNames = path.split("/");
		for (String folderName : folderNames) {
			boolean matchFound = false;
			Iterator<PolicyTemplateCategory> policyTemplateCategorysIterator = policyTemplateCategories.iterator();
			while (policyTemplateCategorysIterator.hasNext()) {
				PolicyTemplateCategory currentPolicyTemplateCategory = policyTemplateCategorysIterator.next();
				if (currentPolicyTemplateCategory.getName().equals(folderName)) {
					matchFound = true;
					policyTemplateCategories = currentPolicyTemplateCategory.getPolicyTemplateCategorys();
					result = currentPolicyTemplateCategory;
					break;
				}
			}
			// One segment without a match makes the whole lookup return null, even if earlier
			// segments matched.
			if (!matchFound) {
				result = null;
				break;
			}
		}
		return result;
	}

	/**
	 * Gets all policy templates of a category.
	 * 
	 * <p>
	 * This method collects the policy templates of all sub categories too. It returns all policy templates below the <code>policyTemplateCategory</code>.
	 * </p>
	 *
	 * @param policyTemplateCategory the category to get policy templates from.
	 * @return the policy templates of <code>policyTemplateCategory</code>.
	 */
	public static Collection<PolicyTemplate> getAllPolicyTemplatesOfCategory(PolicyTemplateCategory policyTemplateCategory) {
		// The copy is made before subtree results are appended with addAll.
		Collection<PolicyTemplate> policyTemplates = policyTemplateCategory.getPolicyTemplates();
		// copy, so that the category's cached collection is not extended
		Collection<PolicyTemplate> returnPolicyTemplates = policyTemplates != null ? new ArrayList<PolicyTemplate>(policyTemplates) : new ArrayList<PolicyTemplate>();
		// The result holds this category's own templates first, then each subcategory's whole
		// subtree, depth first and in child order.
		Iterator<PolicyTemplateCategory> iterator = policyTemplateCategory.getPolicyTemplateCategorys().iterator();
		while (iterator.hasNext()) {
			PolicyTemplateCategory policyTemplateCategorySub = iterator.next();
			returnPolicyTemplates.addAll(getAllPolicyTemplatesOfCategory(policyTemplateCategorySub));
		}

		return returnPolicyTemplates;
	}
}
