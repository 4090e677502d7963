/*
 * Static helpers that format category ancestry as text, resolve a slash-separated category path
 * from the root categories, and collect workflows across a category subtree. All navigation goes
 * through the lazy relation getters of WorkflowCategory, so each call may trigger factory loads.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IVSOFactory;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

public class WorkflowCategoryHelper {

    public static String getCategoryDisplay(WorkflowCategory aWorkflowCategoryObject) {
        // Lists only the ancestors, not the category itself; for a category C under B under root A
        // the result is "A / B", and a root category gives an empty string.
        StringBuffer categoryName = new StringBuffer("");
        WorkflowCategory pparent = aWorkflowCategoryObject.getParentWorkflowCategory();
        while (pparent != null) {
            categoryName.insert(0, pparent.getName());
            pparent = pparent.getParentWorkflowCategory();
            if (pparent != null) {
                categoryName.insert(0, " / ");
            }
        }
        return categoryName.toString();
    }

    public static String getFullCategoryDisplay(WorkflowCategory aWorkflowCategoryObject) {
        StringBuffer categoryName = new StringBuffer("");
        // Starts at the category itself, so the same C gives "A / B / C".
        WorkflowCategory pparent = aWorkflowCategoryObject;
        while (pparent != null) {
            categoryName.insert(0, pparent.getName());
            pparent = pparent.getParentWorkflowCategory();
            if (pparent != null) {
                categoryName.insert(0, " / ");
            }
        }
        return categoryName.toString();
    }

    public static WorkflowCategory getWorkflowCategoryForPath(String aPath, IVSOFactory aDunesConnection) throws RemoteException, DunesServerException {
        Collection wfcategoryColl = aDunesConnection.getRootWorkflowCategorys();

        WorkflowCategory wfcategoryObject = null;

        // Empty path segments never match a category name
        for (String pathElement : aPath.split("/")) {
            // Each segment is matched by exact name against the current level, and the match's
            // children become the next level; for "A/B" A is looked up among the roots, then B
            // among A's children. Any unmatched segment returns null.
            Iterator wfcategoryElements = wfcategoryColl.iterator();
            boolean found = false;
            while (wfcategoryElements.hasNext()) {
                WorkflowCategory wfcategory = (WorkflowCategory) wfcategoryElements.next();
                if (wfcategory.getName().equals(pathElement)) {
                    found = true;
                    wfcategoryColl = wfcategory.getWorkflowCategorys();
                    wfcategoryObject = wfcategory;
                    break;
                }
            }
            if (!found) {
                return null;
            }
        }
        return wfcategoryObject;
    }

    public static Collection<Workflow> getAllWorkflowsOfCategory(WorkflowCategory aWorkflowCategoryObject) {
        // Appends each subcategory's workflows, gathered recursively depth-first, into the
        // collection obtained from getWorkflows of this category, and returns that collection.
        Collection<Workflow> itemsColl = aWorkflowCategoryObject.getWorkflows();

        Collection subCategoryColl = aWorkflowCategoryObject.getWorkflowCategorys();
        Iterator subCategoryIter = subCategoryColl.iterator();

        WorkflowCategory tmp = null;
        while (subCategoryIter.hasNext()) {
            tmp = (WorkflowCategory) subCategoryIter.next();
            itemsColl.addAll(getAllWorkflowsOfCategory(tmp));
        }

        return itemsColl;
    }
}
