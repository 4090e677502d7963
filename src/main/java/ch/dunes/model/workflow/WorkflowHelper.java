/*
 * Static utilities over Workflow objects that keep no state of their own. They validate the item
 * graph and pick its root, and copy a workflow's descriptive fields and XML content into another
 * workflow. They also check whether any token of a workflow is still active, format its category
 * path, and rename parameter references in item bindings. Each method works directly on the
 * objects passed in and changes them in place where it sets values.
 */
package ch.dunes.model.workflow;

import java.util.List;
import ch.dunes.query.QueryExpressionLike;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.DunesQuery;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class WorkflowHelper {
	/**
	 * Finds the single root item. Every item's outName, and a condition's altOutName, counts as a
	 * target, and the root is the one item whose name nothing targets. Items without a target are
	 * first given "_exit" as a side effect. Example: A->B, B->C, C with no outName gives targets
	 * {B, C, _exit}, so A becomes the root name.
	 */
	public static void validateWorkflow(Workflow workflow) throws InvalideWorkflowException {
		Vector usedOutNames = new Vector();
		Collection items = workflow.getWorkflowItems();
		Iterator it = items.iterator();
		while(it.hasNext()) {
			WorkflowItem item = (WorkflowItem)it.next();
			if (item.getOutName() != null) {
				usedOutNames.add(item.getOutName());
			} else {
				item.setOutName("_exit");
			}
			if (item instanceof WorkflowItemCondition) {
				String altName = ((WorkflowItemCondition)item).getAltOutName();
				if (altName != null) {
					usedOutNames.add(altName);
				} else {
					((WorkflowItemCondition)item).setAltOutName("_exit");
				}
			}
		}
		Vector begins = new Vector();
		it = items.iterator();
		while(it.hasNext()) {
			WorkflowItem item = (WorkflowItem)it.next();
			String inName = item.getName();
			if (!usedOutNames.contains(inName)) {
				begins.add(item);
			}
		}
		// No untargeted item means every item is reached from another, as in a cycle; more than
		// one means several entry points; both cases throw.
		if (begins.size() == 0) {
			throw new InvalideWorkflowException("Unable too find a root item");
		} else if (begins.size() > 1){
			throw new InvalideWorkflowException("Multiples items without");
		} else {
			workflow.setRootItemName(((WorkflowItem)begins.get(0)).getName());
		}
	}
	
	public static Workflow cloneWorkflow(Workflow src, String name, String objectName) {
		// The new workflow needs initWorkflowContent before copying, since the copy step writes
		// through getWorkflowContent().
		Workflow workflow = new Workflow(null, null);
		workflow.initWorkflowContent();
		WorkflowHelper.cloneWorkflow(src, workflow);
		workflow.setName(name);
		// A null objectName keeps the source's value, which the copy already holds; the name
		// always comes from the argument.
		if (objectName == null) {
			workflow.setObjectName(src.getObjectName());
		} else {
			workflow.setObjectName(objectName);
		}
		return workflow;
	}
	
	public static void cloneWorkflow(Workflow src, Workflow target) {
		target.setName(src.getName());
		target.setObjectName(src.getObjectName());
		target.setDescription(src.getDescription());
		target.getWorkflowContent().setObfuscationOwner(src.getWorkflowContent().getObfuscationOwner());
		target.getWorkflowContent().setXmlContent(src.getWorkflowContent().getXmlContent());
		target.setVersion(src.getVersion());
		// The version history is recreated from the source history's XML.
		target.setVersionHistory(VersionHistory.newWithXmlContent(src.getVersionHistory().getXmlContent()));
		target.setAllowedOperations(src.getAllowedOperations());
		target.setReferenceTypes(src.getReferenceTypes());
	}
	
	/**
	 * Returns false as soon as one token's global state is "running" or "waiting", and also when
	 * the lookup throws; with no tokens it returns true.
	 */
	public static boolean canRemoveWorkflow(Workflow wf) {
		boolean ok = true;
		try {
			Collection tokens = wf.getWorkflowTokens();
			Iterator it = tokens.iterator();
			while(it.hasNext()) {
				WorkflowToken token = (WorkflowToken)it.next();
				if (token.getGlobalState().equals("running")
						|| token.getGlobalState().equals("waiting")) {
					ok = false;
					break;
				}
			}
		} catch(RemoteException re) { ok = false; }
		catch(DunesServerException ex) {
			ex.printStackTrace();
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Uses the same active-token test as canRemoveWorkflow, so both give the same answer for the
	 * same tokens.
	 */
	public static boolean canEditWorkflow(Workflow wf) {
		boolean ok = true;
		try {
			Collection tokens = wf.getWorkflowTokens();
			Iterator it = tokens.iterator();
			while(it.hasNext()) {
				WorkflowToken token = (WorkflowToken)it.next();
				if (token.getGlobalState().equals("running")
						|| token.getGlobalState().equals("waiting")) {
					ok = false;
					break;
				}
			}
		} catch(RemoteException re) { ok = false; }
		catch(DunesServerException ex) {
			ex.printStackTrace();
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Walks up the parent chain and prepends each name, so the result reads root first. For
	 * example, "Mail" under "Tools" gives "Tools / Mail", and no category gives an empty string.
	 */
	public static String getCategoryDisplay(Workflow workflow) {
		StringBuffer categ = new StringBuffer("");
		WorkflowCategory cat = workflow.getWorkflowCategory();
		while(cat != null) {
			categ.insert(0, cat.getName());
			cat = cat.getParentWorkflowCategory();
			if (cat != null) categ.insert(0, " / ");
		}
		return categ.toString();
	}
	
	/**
	 * Visits every item's in and out bindings and renames those exporting originalParameter; null
	 * binding collections are skipped.
	 */
	public static void changeParameterBindings(Workflow targetWorkflow, IParameter originalParameter, IParameter targetParameter) {
		Vector items = targetWorkflow.getWorkflowItems();;
		if (items != null) {
			for(Iterator it = items.iterator(); it.hasNext(); ) {
				WorkflowItem item =(WorkflowItem)it.next();
				Collection bindings = item.getInBinding();
				if (bindings != null) {
					for(Iterator itBinding = bindings.iterator(); itBinding.hasNext(); ) {
						BindingElement binding = (BindingElement)itBinding.next();
						remapBindingElement(binding, originalParameter, targetParameter);
					}
				}
				bindings = item.getOutBinding();
				if (bindings != null) {
					for(Iterator itBinding = bindings.iterator(); itBinding.hasNext(); ) {
						BindingElement binding = (BindingElement)itBinding.next();
						remapBindingElement(binding, originalParameter, targetParameter);
					}
				}
			}
		}
	}
	
	public static void remapBindingElement(BindingElement binding, IParameter originalParameter, IParameter targetParameter) {
		// Only the export name is compared, by exact match; the local name is left alone, and both
		// the name and the type are taken from the target parameter.
		if (binding.getExportName() != null) {
			if (binding.getExportName().equals(originalParameter.getName())) {
				binding.setExportName(targetParameter.getName());
				binding.setType(targetParameter.getType());
			}
		}
	}

	/**
	 * The workflows that take the type as input: those whose reference types hold "(type)"; null
	 * when there is none (a result that matched nothing holds no list), as the callers take it.
	 */
	public static List<Workflow> getWorkflowForObjectType(IVSOFactory factory, String type) throws RemoteException, DunesServerException {
		DunesQueryResult result = factory.findForQuery("Workflow", new DunesQuery(new QueryExpressionLike("referenceTypes", "*(" + type + ")*")));
		return result == null ? null : (List<Workflow>) result.getElements();
	}
}
